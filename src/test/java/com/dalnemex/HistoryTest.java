/*
 * Exercises favourites, recently watched, and the continue and last-channel controls, with the
 * saved preferences that carry them across runs. Each test starts the app through AppDriver and
 * drives it with clicks and keys. Where saving matters, a test restarts the app on the same
 * preferences and checks that the lists come back. The last test writes damaged or unknown values
 * into the preferences before start and expects the defaults.
 */
package com.dalnemex;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.Test;

import static com.dalnemex.AppDriver.assertSoon;
import static com.dalnemex.AppDriver.fx;
import static com.dalnemex.AppDriver.prefs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HistoryTest {
    @Test
    void favouritesFromCardHeartRightClickAndControlsAreSaved() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            Labeled heart = (Labeled) app.shown(".box-art-favourite").get(0);
            app.click(heart);
            assertSoon("♥", heart::getText);
            // A right click on a card is a second way to favourite it; the second card's heart in
            // reading order shows the result.
            app.click(app.labeled("Fieldside Sport"), MouseButton.SECONDARY, 1);
            assertSoon("♥", () -> ((Labeled) app.shown(".box-art-favourite").get(1)).getText());
            app.click(app.labeled("Reel One"));
            app.waitPlaying("Reel One");
            // The pointer is moved over the window before the controls' heart is clicked, since
            // the controls can be hidden.
            app.moveTo(app.stage.getScene().getRoot());
            app.click("♡");
            assertSoon(true, () -> app.shown(".control-button").stream().anyMatch(b -> "♥".equals(((Labeled) b).getText())));
            // C leaves the player for the home view, where the SAVED chip can be clicked.
            app.key(KeyCode.C);
            app.click("SAVED");
            // Favourites keep the order they were added: the two grid hearts first, then the
            // controls' heart.
            assertSoon(List.of("Harbour News", "Fieldside Sport", "Reel One"), app::cards);
            app.restart();
            app.click("Favourites");
            assertSoon(List.of("Harbour News", "Fieldside Sport", "Reel One"), app::cards);
        }
    }

    @Test
    void recentlyWatchedIsNewestFirstWithoutDuplicatesAndSaved() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // Harbour News is played twice, so the list must hold it once, at the front, ahead of
            // Reel One.
            for (String name : List.of("Harbour News", "Reel One", "Harbour News")) {
                app.click(app.labeled(name));
                app.waitPlaying(name);
                app.key(KeyCode.C);
            }
            app.click("Recently Watched");
            assertSoon(List.of("Harbour News", "Reel One"), app::cards);
            app.restart();
            app.click("Recently Watched");
            assertSoon(List.of("Harbour News", "Reel One"), app::cards);
        }
    }

    @Test
    void recentlyWatchedKeepsTheNewestForty() throws Exception {
        // Serves a playlist of Ch 1 to Ch 45 with distinct URLs in place of the stub file, and a
        // 404 for the other source, so only these channels load.
        AppDriver.bodies.put("/free-tv.m3u8", IntStream.rangeClosed(1, 45)
                .mapToObj(i -> "#EXTINF:-1,Ch " + i + "\nhttp://127.0.0.1:8765/clips/news.ts?n=" + i).collect(Collectors.joining("\n")));
        AppDriver.statuses.put("/iptv-org.m3u", 404);
        try (AppDriver app = AppDriver.start()) {
            app.click(app.labeled("Ch 1"));
            // Forty Page Down presses step from Ch 1 to Ch 41, so 41 channels pass through the
            // player, one more than the list keeps.
            for (int i = 0; i < 40; i++) app.key(KeyCode.PAGE_DOWN);
            app.waitPlaying("Ch 41");
            app.key(KeyCode.C);
            app.click("Recently Watched");
            assertSoon("40 SIGNALS", () -> app.text(".section-meta"));
            assertSoon(List.of("Ch 41", "Ch 40"), () -> app.cards().subList(0, 2));
        }
    }

    @Test
    void continueAndLastChannelReturnToEarlierChannels() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // With fresh preferences nothing has been watched, so CONTINUE starts disabled.
            assertTrue(app.labeled("▶  CONTINUE").isDisabled());
            app.click(app.labeled("Harbour News"));
            app.waitPlaying("Harbour News");
            app.key(KeyCode.C);
            app.click(app.labeled("Reel One"));
            app.waitPlaying("Reel One");
            // L goes back to the previous channel, and ↶ in the controls then swaps back again.
            app.key(KeyCode.L);
            app.waitPlaying("Harbour News");
            app.moveTo(app.stage.getScene().getRoot());
            app.click("↶");
            app.waitPlaying("Reel One");
            app.key(KeyCode.C);
            app.click("▶  CONTINUE");
            app.waitPlaying("Reel One");
            app.restart();
            // After the restart CONTINUE is enabled and resumes the last channel, Reel One.
            assertFalse(app.labeled("▶  CONTINUE").isDisabled());
            app.click("▶  CONTINUE");
            app.waitPlaying("Reel One");
        }
    }

    @Test
    void damagedOrUnknownSavedValuesFallBack() throws Exception {
        AppDriver.serve();
        // Saved links are stored as unpadded URL-safe Base64 joined by |; %%% is not valid Base64
        // and must be dropped while the valid entry still loads.
        String saved = Base64.getUrlEncoder().withoutPadding().encodeToString("http://127.0.0.1:8765/clips/movie.ts".getBytes(StandardCharsets.UTF_8));
        prefs.put("favourites", "%%%|" + saved);
        // Unknown names for the buffer profile and sort mode must fall back to Balanced and
        // editorial order.
        prefs.put("bufferProfile", "TURBO");
        prefs.put("sortMode", "RANDOM");
        try (AppDriver app = AppDriver.start()) {
            app.click("SAVED");
            assertSoon(List.of("Reel One"), app::cards);
            assertEquals("SORT  •  EDITORIAL", app.texts(".sort-button").get(0));
            assertEquals("Balanced", fx(() -> ((ComboBox<?>) app.stage.getScene().lookup(".buffer-profile")).getValue().toString()));
        }
    }
}
