package com.dalnemex.service;

import com.dalnemex.media.MediaEngine;
import com.dalnemex.model.BufferProfile;
import com.dalnemex.model.Channel;
import com.dalnemex.model.PlayerState;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChannelSwitchServiceTest {
    @Test
    void eachUncontendedPlayReachesTheEngineAndCancelStopsIt() {
        List<String> calls = new ArrayList<>();
        MediaEngine engine = new MediaEngine() {
            public void play(String url, BufferProfile profile) { calls.add(url + " " + profile); }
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
        };
        ChannelSwitchService switcher = new ChannelSwitchService(engine);
        switcher.play(new Channel(1, "A", "http://x/a", null, null, null), BufferProfile.LOW);
        switcher.cancel();
        switcher.play(new Channel(2, "B", "http://x/b", null, null, null), BufferProfile.STABLE);
        assertEquals(List.of("http://x/a Low Latency", "stop", "http://x/b Stable"), calls);
    }
}
