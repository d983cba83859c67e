/*
 * Drives the whole application through AppDriver to check start-up and directory sync. The first
 * test checks the splash message, the window title, the source status line and the first two
 * health values. The second test checks the merged nine-channel list. It then makes each served
 * playlist fail in turn through AppDriver.statuses and checks the status line, the card count and
 * the OFFLINE metric. A status stays set for the rest of the test, so the second failure comes on
 * top of the first.
 */
package com.dalnemex;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.dalnemex.AppDriver.assertSoon;
import static com.dalnemex.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartAndSyncTest {
    @Test
    void startShowsTheSplashThenTheMainWindowWithTheEngineReady() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.splash.contains("Starting the television engine…"), app.splash.toString());
            assertEquals("Aether TV 2.7 — Kestrel Labs", app.stage.getTitle());
            assertEquals("9 unique channels ready from 2 live sources", app.text(".source-status"));
            // Only the first two health values are compared, so any further values the panel shows
            // are left unchecked.
            app.click("System health");
            assertSoon(List.of("READY", "IDLE"), () -> app.texts(".health-value").subList(0, 2));
        }
    }

    @Test
    void syncMergesBothDirectoriesAndSurvivesFailingSources() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertEquals(List.of("Harbour News", "Fieldside Sport", "Reel One", "Lantern Live", "Lost Signal",
                    "Tempo Music", "Little Orbit", "Night Owl Radio", "Studio Nine"), app.cards());
            // Numbers are three-digit and zero-padded, and they run on without gaps across both
            // sources in the merged order.
            assertEquals(List.of("001", "002", "003", "004", "005", "006", "007", "008", "009"), app.texts(".box-art-number"));

            // Failing the iptv-org path drops the cards from 9 to 5, so the other directory alone
            // supplies five of the nine channels.
            AppDriver.statuses.put("/iptv-org.m3u", 500);
            app.click("↻  SYNC GUIDE");
            waitUntil("one source", () -> app.text(".source-status").equals("5 unique channels ready from 2 live sources"));
            assertEquals(5, app.cards().size());

            // With both paths failing, the status line switches to the unavailable message and the
            // health metrics show OFFLINE.
            AppDriver.statuses.put("/free-tv.m3u8", 404);
            app.click("System health");
            app.click("↻  REFRESH DIRECTORY");
            waitUntil("no source", () -> app.text(".source-status").equals("Built-in network sources are temporarily unavailable"));
            assertTrue(app.texts(".metric-value").contains("OFFLINE"));
            // Five cards remain after the panel closes, so the failed refresh keeps the list from
            // the last sync that worked.
            app.click("×");
            assertSoon(5, () -> app.cards().size());
        }
    }
}
