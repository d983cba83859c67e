/*
 * Lists the states a media engine reports through its state property.
 */
package com.dalnemex.model;

public enum PlayerState { IDLE, CONNECTING, BUFFERING, RECONNECTING, PLAYING, PAUSED, STOPPED, FAILED }
