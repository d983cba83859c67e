/*
 * Buffering presets: millis is the cache duration VlcOptionsBuilder passes to VLC, and label is
 * the text toString() returns.
 */
package com.dalnemex.model;

public enum BufferProfile {
    ULTRA_LOW(400, "Ultra Low Latency"),
    LOW(900, "Low Latency"),
    BALANCED(2_000, "Balanced"),
    STABLE(4_000, "Stable"),
    MAXIMUM(8_000, "Maximum Stability");

    public final int millis;
    public final String label;
    BufferProfile(int millis, String label) { this.millis = millis; this.label = label; }
    @Override public String toString() { return label; }
}
