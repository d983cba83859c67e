/*
 * Tests ChannelSwitchService against a MediaEngine stub that records each play and stop call in a
 * synchronized list. A URL ending in "slow" counts down entered and then blocks in play until the
 * test counts down release. This lets the second test hold a play in flight while cancel runs on
 * another thread. Profiles appear in the list as their display names, such as "Low Latency" and
 * "Stable".
 */
package com.dalnemex.service;

import com.dalnemex.media.MediaEngine;
import com.dalnemex.model.BufferProfile;
import com.dalnemex.model.Channel;
import com.dalnemex.model.PlayerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChannelSwitchServiceTest {
    /**
     * Synchronized because the play thread and the cancel thread both append to this list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
    private final ChannelSwitchService switcher = new ChannelSwitchService(new MediaEngine() {
        public void play(String url, BufferProfile profile) {
            // A "slow" stream holds the engine call until the test releases it.
            if (url.endsWith("slow")) {
                entered.countDown();
                try { release.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            }
            calls.add(url + " " + profile);
        }
        public void stop() { calls.add("stop"); }
        public void attach(ImageView view) { }
        public void pause() { }
        public void resume() { }
        public void setVolume(int volume) { }
        public void setMuted(boolean muted) { }
        public void setAudioDelay(long milliseconds) { }
        public ReadOnlyObjectProperty<PlayerState> stateProperty() { return null; }
        public boolean available() { return true; }
        public String unavailableReason() { return ""; }
        public void close() { }
    });

    @Test
    void eachUncontendedPlayReachesTheEngineAndCancelStopsIt() {
        // The expected list shows that each play reaches the engine at once and that a cancel
        // after a finished play calls stop.
        switcher.play(new Channel(1, "A", "http://x/a", null, null, null), BufferProfile.LOW);
        switcher.cancel();
        switcher.play(new Channel(2, "B", "http://x/b", null, null, null), BufferProfile.STABLE);
        assertEquals(List.of("http://x/a Low Latency", "stop", "http://x/b Stable"), calls);
    }

    @Test
    void aCancelOnAnotherThreadStopsThePlayInFlightInsteadOfRacingIt() throws Exception {
        Thread play = new Thread(() -> switcher.play(new Channel(1, "A", "http://x/slow", null, null, null), BufferProfile.LOW));
        play.start();
        entered.await();
        Thread cancel = new Thread(switcher::cancel);
        cancel.start();
        // The timed join gives cancel up to 300 ms to act before the slow play is released. The
        // expected order then shows that stop came only after the play finished.
        cancel.join(300);
        release.countDown();
        // Both threads are joined before the list is compared, so every recorded call is already
        // in it.
        play.join();
        cancel.join();
        assertEquals(List.of("http://x/slow Low Latency", "stop"), calls);
    }
}
