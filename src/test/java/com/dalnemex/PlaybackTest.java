/*
 * Drives playback: the channel OSD and buffering HUD, the player controls and what they save, and
 * failover across dead and unplayable channels. It also covers the no-signal watchdog, typed
 * channel numbers and the sleep timer. Tests wait for a channel with waitPlaying, which expects
 * its title with an EXCELLENT state. Long timers are private fields of App, reached through
 * AppDriver.field and jumped close to their end rather than waited out.
 */
package com.dalnemex;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.animation.Animation;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.util.Duration;

import org.junit.jupiter.api.Test;

import static com.dalnemex.AppDriver.assertSoon;
import static com.dalnemex.AppDriver.fx;
import static com.dalnemex.AppDriver.prefs;
import static com.dalnemex.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlaybackTest {
    @Test
    void clickingACardPlaysItWithOsdAndBufferingHud() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.click(app.labeled("Reel One"));
            // The OSD shows the channel's number, its name, and its category with LIVE.
            assertSoon(List.of("003", "Reel One", "MOVIES  •  LIVE"), () -> app.texts(".channel-osd .label"));
            app.waitPlaying("Reel One");
            // Once playing, the buffering HUD is hidden, though its message still names the
            // channel.
            assertFalse(fx(() -> app.visible(".buffering-hud")));
            assertTrue(app.text(".buffering-message").contains("Reel One"));
        }
    }

    @Test
    void playerControlsWorkAndAreRemembered() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // T toggles the sidebar, and C on leaving the player brings it back even after T has
            // hidden it.
            app.key(KeyCode.T);
            assertSoon(false, () -> app.visible(".side-bar"));
            app.click(app.labeled("Reel One"));
            app.waitPlaying("Reel One");
            app.key(KeyCode.C);
            assertSoon(true, () -> app.visible(".side-bar"));
            app.key(KeyCode.T);
            assertSoon(false, () -> app.visible(".side-bar"));
            app.key(KeyCode.T);
            assertSoon(true, () -> app.visible(".side-bar"));
            app.click(app.labeled("Harbour News"));
            app.waitPlaying("Harbour News");
            // Space pauses and then resumes.
            app.key(KeyCode.SPACE);
            assertSoon("PAUSED", () -> app.text(".state"));
            app.key(KeyCode.SPACE);
            app.waitPlaying("Harbour News");
            // Page Down goes to the next channel, LEFT goes back, and › in the controls goes
            // forward again.
            app.key(KeyCode.PAGE_DOWN);
            app.waitPlaying("Fieldside Sport");
            app.key(KeyCode.LEFT);
            app.waitPlaying("Harbour News");
            app.moveTo(app.stage.getScene().getRoot());
            app.click("›");
            app.waitPlaying("Fieldside Sport");

            Slider volume = (Slider) app.shown(".slider").get(0);
            // UP adds 5 to the volume, from 100 to 105; one wheel notch takes it back to 100 and
            // DOWN to 95, which is saved.
            app.key(KeyCode.UP);
            assertSoon(105.0, volume::getValue);
            app.wheel(1);
            assertSoon(100.0, volume::getValue);
            app.key(KeyCode.DOWN);
            assertSoon(95.0, () -> prefs.getDouble("volume", 0));
            // M mutes the sound and saves muted.
            app.key(KeyCode.M);
            assertSoon(true, () -> prefs.getBoolean("muted", false));
            // Choosing Stable restarts the stream under that profile, shows it in the HUD, and
            // plays again.
            app.click(app.shown(".buffer-profile").get(0));
            app.click("Stable");
            assertSoon("Applying Stable…", () -> app.text(".buffering-message"));
            app.waitPlaying("Fieldside Sport");
            // F toggles full screen and P sets always on top.
            app.key(KeyCode.F);
            assertSoon(true, app.stage::isFullScreen);
            app.key(KeyCode.F);
            assertSoon(false, app.stage::isFullScreen);
            app.key(KeyCode.P);
            assertSoon(true, app.stage::isAlwaysOnTop);

            Animation hide = app.field("hideTimer");
            // Jumping the hide timer to 3.99 s lets it fire and hide the controls; moving the
            // pointer brings them back so ▤ can be clicked, which stops playback and returns home.
            fx(() -> hide.jumpTo(Duration.seconds(3.99)));
            assertSoon(false, () -> app.visible(".player-controls"));
            app.moveTo(app.stage.getScene().getRoot());
            app.click("▤");
            assertSoon(true, () -> app.visible(".home"));
            assertSoon("STOPPED", () -> app.text(".state"));

            app.restart();
            // After the restart, volume 95, Stable and always on top come back, and a control
            // button reading ● is also expected.
            assertEquals(List.of(95.0, "Stable", true), fx(() -> List.of(((Slider) app.stage.getScene().lookup(".slider")).getValue(),
                    ((ComboBox<?>) app.stage.getScene().lookup(".buffer-profile")).getValue().toString(), app.stage.isAlwaysOnTop())));
            assertTrue(app.stage.getScene().getRoot().lookupAll(".control-button").stream().anyMatch(b -> "●".equals(((Labeled) b).getText())));
        }
    }

    @Test
    void failoverSkipsVideoSitesStopsAfterThreeAndTheWatchdogHandsOver() throws Exception {
        // Opens a loopback socket for the Silent channel, and the thread below answers each client
        // with headers only.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Answers with headers and then sends nothing, like a stream with no signal.
            Thread.startVirtualThread(() -> {
                try {
                    while (true) {
                        Socket client = silent.accept();
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\n\r\n".getBytes());
                    }
                } catch (Exception ignored) { }
            });
            // Only the free-tv playlist loads; it mixes missing files, two video-site links, one
            // working clip and the silent stream.
            AppDriver.statuses.put("/iptv-org.m3u", 404);
            AppDriver.bodies.put("/free-tv.m3u8", String.join("\n", "#EXTM3U",
                    "#EXTINF:-1,Dead One", "http://127.0.0.1:8765/missing/1.ts",
                    "#EXTINF:-1,Tube", "https://www.youtube.com/watch?v=x",
                    "#EXTINF:-1,Dead Two", "http://127.0.0.1:8765/missing/2.ts",
                    "#EXTINF:-1,Twitch", "https://www.twitch.tv/x",
                    "#EXTINF:-1,Dead Three", "http://127.0.0.1:8765/missing/3.ts",
                    "#EXTINF:-1,Dead Four", "http://127.0.0.1:8765/missing/4.ts",
                    "#EXTINF:-1,Good", "http://127.0.0.1:8765/clips/news.ts",
                    "#EXTINF:-1,Silent", "http://127.0.0.1:" + silent.getLocalPort() + "/live.ts"));
            try (AppDriver app = AppDriver.start()) {
                // Records every HUD message, so a message that shows only briefly is still caught.
                List<String> hud = new CopyOnWriteArrayList<>();
                fx(() -> ((Labeled) app.stage.getScene().lookup(".buffering-message")).textProperty().addListener((o, old, text) -> hud.add(text)));
                // From Dead One, failover skips the two video-site links and tries Dead Two, Dead
                // Three and Dead Four as 1/3 to 3/3. Once Dead Four fails it stops there and shows
                // the retry message.
                app.click(app.labeled("Dead One"));
                waitUntil("three failovers", () -> hud.contains("That network stream did not respond. Trying next channel 3/3…"));
                assertSoon(true, () -> app.visible(".playback-status"));
                assertEquals("Dead Four", app.text(".control-title"));
                assertEquals("That network stream did not respond. Retry it or choose the next channel.", app.text(".playback-message"));
                // NEXT CHANNEL moves on to Good, which plays.
                app.click("NEXT CHANNEL  ›");
                app.waitPlaying("Good");

                app.key(KeyCode.C);
                app.click(app.labeled("Silent"));
                assertSoon("Silent", () -> app.text(".control-title"));
                Animation watchdog = app.field("playbackWatchdog");
                // Jumping the watchdog to 15.99 s lets it fire while Silent still has no video,
                // which starts failover at 1/3.
                fx(() -> watchdog.jumpTo(Duration.seconds(15.99)));
                waitUntil("the watchdog's failover", () -> hud.contains("No video signal arrived. Trying next channel 1/3…"));
            }
        }
    }

    @Test
    void typedChannelNumbersPlayThatChannel() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // A typed digit shows in the number HUD and plays channel 7, Little Orbit.
            app.key(KeyCode.DIGIT7);
            assertSoon("7", () -> app.visible(".number-hud") ? app.text(".number-hud") : "");
            app.waitPlaying("Little Orbit");
            // 99 names none of the nine channels, so the HUD clears and Little Orbit keeps
            // playing.
            app.key(KeyCode.DIGIT9);
            app.key(KeyCode.DIGIT9);
            assertSoon("99", () -> app.text(".number-hud"));
            assertSoon(false, () -> app.visible(".number-hud"));
            assertEquals("Little Orbit", app.text(".control-title"));
        }
    }

    @Test
    void theSleepTimerStopsPlaybackAndShowsHome() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.click(app.labeled("Reel One"));
            app.waitPlaying("Reel One");
            app.moveTo(app.stage.getScene().getRoot());
            // A 15-minute sleep relabels the button ☾ 15m; jumping its timer to 10 ms short of 15
            // minutes lets it finish, which stops playback, shows home and sets the status.
            app.click("☾  SLEEP");
            app.click("15 minutes");
            assertSoon(true, () -> app.shown(".sleep-button").stream().anyMatch(b -> ((Labeled) b).getText().equals("☾  15m")));
            Animation sleep = app.field("sleepTimer");
            fx(() -> sleep.jumpTo(Duration.minutes(15).subtract(Duration.millis(10))));
            assertSoon("Sleep timer finished — playback stopped", () -> app.text(".source-status"));
            assertTrue(fx(() -> app.visible(".home")));
            assertSoon("STOPPED", () -> app.text(".state"));
        }
    }
}
