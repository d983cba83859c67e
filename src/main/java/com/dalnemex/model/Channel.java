/*
 * Immutable playlist entry whose constructor normalizes input: blank or null names and categories
 * get defaults, others are trimmed, and a null logo or tvg-id becomes an empty string.
 */
package com.dalnemex.model;

public record Channel(int number, String name, String streamUrl, String logoUrl, String category, String tvgId) {
    public Channel {
        name = name == null || name.isBlank() ? "Untitled channel" : name.trim();
        category = category == null || category.isBlank() ? "Other" : category.trim();
        logoUrl = logoUrl == null ? "" : logoUrl;
        tvgId = tvgId == null ? "" : tvgId;
    }
}
