/*
 * Builds the per-media VLC options for one stream, using the profile's millis for both caches;
 * BALANCED gives ":network-caching=2000" and ":live-caching=2000".
 */
package com.dalnemex.media;

import com.dalnemex.model.BufferProfile;

public final class VlcOptionsBuilder {
    public String[] forNetwork(BufferProfile profile) {
        int millis = profile.millis;
        return new String[]{
                ":network-caching=" + millis,
                ":live-caching=" + millis,
                ":http-reconnect",
                ":http-user-agent=Aether TV/2.7",
                ":clock-jitter=0",
                ":drop-late-frames",
                ":skip-frames"
        };
    }
}
