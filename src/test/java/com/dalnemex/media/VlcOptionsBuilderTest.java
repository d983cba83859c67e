/*
 * Checks that the ULTRA_LOW profile sets both network and live caching to 400 ms and asks for HTTP
 * reconnect, ignoring option order.
 */
package com.dalnemex.media;

import com.dalnemex.model.BufferProfile;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class VlcOptionsBuilderTest {
    @Test
    void bothCachesTakeTheProfileDelay() {
        List<String> options = List.of(new VlcOptionsBuilder().forNetwork(BufferProfile.ULTRA_LOW));
        assertTrue(options.containsAll(List.of(":network-caching=400", ":live-caching=400", ":http-reconnect")), options.toString());
    }
}
