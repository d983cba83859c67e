/*
 * Checks the overlay panels: keyboard shortcuts, system health, about, and the spotlight slideshow
 * on the home view. Each test opens a panel by its sidebar label or a key, reads the labels it
 * shows, and closes it where a close is expected. The spotlight test reaches App's private
 * slideshow timer, both to skip ahead and to read whether hovering or the pause button has paused
 * it.
 */
package com.dalnemex;

import java.util.List;

import javafx.animation.Animation;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.util.Duration;

import org.junit.jupiter.api.Test;

import static com.dalnemex.AppDriver.assertSoon;
import static com.dalnemex.AppDriver.fx;
import static com.dalnemex.AppDriver.prefs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OverlaysTest {
    @Test
    void keyboardShortcutsOpenFromTheSidebarAndQuestionMark() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.click("Keyboard shortcuts");
            // The shortcuts panel shows 16 keycaps; Escape closes it, and Shift with slash, the
            // question mark, opens it again.
            assertSoon(16, () -> app.shown(".keycap").size());
            app.key(KeyCode.ESCAPE);
            assertSoon(0, () -> app.shown(".keycap").size());
            app.key(KeyCode.SHIFT, KeyCode.SLASH);
            assertSoon(16, () -> app.shown(".keycap").size());
        }
    }

    @Test
    void systemHealthReportsAndCopiesDiagnostics() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.click("System health");
            // The first five health values are engine ready, player idle, two configured sources,
            // nine channels and the Balanced profile; the sixth begins with TODAY.
            assertSoon(List.of("READY", "IDLE", "2 CONFIGURED", "9", "BALANCED"), () -> app.texts(".health-value").subList(0, 5));
            assertTrue(app.texts(".health-value").get(5).startsWith("TODAY • "));
            app.click("COPY DIAGNOSTICS");
            // COPY DIAGNOSTICS relabels the second playback action COPIED and puts a report on the
            // clipboard.
            assertSoon("COPIED", () -> app.texts(".playback-action").get(1));
            String report = fx(() -> Clipboard.getSystemClipboard().getString());
            assertTrue(report.contains("Video engine: ready") && report.contains("Indexed channels: 9"), report);
        }
    }

    @Test
    void aboutShowsVersionAndPublisherUntilDone() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.click("About Aether TV");
            assertSoon(List.of("FINAL DESKTOP RELEASE  •  VERSION 2.7", "Designed and developed by Kestrel Labs"),
                    () -> List.of(app.text(".about-version"), app.text(".about-company")));
            assertTrue(app.visible(".about-panel"));
            app.click("DONE");
            assertSoon(false, () -> app.visible(".about-panel"));
        }
    }

    @Test
    void theSpotlightAdvancesNavigatesPausesAndOpensItsCategory() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            List<Node> dots = app.shown(".slide-dot");
            // Clicking the first dot puts the slideshow at slide 1, a known starting point.
            app.click(dots.get(0));
            assertSoon("01 / 05", () -> app.text(".slide-counter"));
            Timeline slideshow = app.field("slideshowTimer");
            // Jumping the timer to 7.49 seconds lets its cycle complete and advance to slide 2;
            // the progress bar then restarts, so it reads under half.
            fx(() -> slideshow.jumpTo(Duration.seconds(7.49)));
            assertSoon("02 / 05", () -> app.text(".slide-counter"));
            assertTrue(fx(() -> ((ProgressBar) app.shown(".slide-progress").get(0)).getProgress() < 0.5));
            app.click(app.accessible("Next spotlight"));
            assertSoon("03 / 05", () -> app.text(".slide-counter"));
            app.click(app.accessible("Previous spotlight"));
            assertSoon("02 / 05", () -> app.text(".slide-counter"));
            // From the fifth dot, Next wraps round to slide 1.
            app.click(dots.get(4));
            app.click(app.accessible("Next spotlight"));
            assertSoon("01 / 05", () -> app.text(".slide-counter"));

            // Hovering the grid leaves the slideshow running, while hovering the spotlight panel
            // pauses it.
            app.moveTo(app.shown(".box-art-grid").get(0));
            assertSoon(Animation.Status.RUNNING, slideshow::getStatus);
            app.moveTo(app.shown(".hero-panel").get(0));
            assertSoon(Animation.Status.PAUSED, slideshow::getStatus);

            app.click(dots.get(1));
            app.click("OPEN THE NEWSROOM");
            assertSoon("News", () -> app.text(".section-title"));

            // The pause button saves slideshowPaused; once paused this way, the slideshow stays
            // paused even after the pointer leaves the panel.
            app.click(app.accessible("Pause spotlight slideshow"));
            assertSoon(true, () -> prefs.getBoolean("slideshowPaused", false));
            app.moveTo(app.shown(".box-art-grid").get(0));
            assertEquals(Animation.Status.PAUSED, slideshow.getStatus());
            // After the restart the saved pause leaves the new timer stopped until Resume is
            // clicked.
            app.restart();
            Timeline restarted = app.field("slideshowTimer");
            assertEquals(Animation.Status.STOPPED, restarted.getStatus());
            app.click(app.accessible("Resume spotlight slideshow"));
            assertSoon(Animation.Status.RUNNING, restarted::getStatus);
        }
    }
}
