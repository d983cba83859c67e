/*
 * Covers the channel library: loading a playlist file through the file chooser, the box-art grid
 * and its keyboard movement, category buttons, chips, search and sort, the guide list, and the
 * source library's copy action. Each test runs against the stub playlists AppDriver serves, which
 * give nine channels. The private helpers count grid columns, read the selected card's title, and
 * type a path into the file chooser.
 */
package com.dalnemex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static com.dalnemex.AppDriver.assertSoon;
import static com.dalnemex.AppDriver.fx;
import static com.dalnemex.AppDriver.prefs;
import static com.dalnemex.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LibraryTest {
    @Test
    void addSourceReplacesTheLibraryWithAPlaylistFile() throws Exception {
        // The file holds two channels, in the Kids and Music groups, whose URLs point at the local
        // stub server.
        Path file = Files.createTempDirectory("aether").resolve("list.m3u");
        Files.writeString(file, "#EXTM3U\n#EXTINF:-1 group-title=\"Kids\",Cartoon One\nhttp://127.0.0.1:8765/clips/kids.ts?cartoon\n"
                + "#EXTINF:-1 group-title=\"Music\",Radio Two\nhttp://127.0.0.1:8765/clips/music.ts\n");
        AppDriver.serve();
        // lastChannel names a channel that only the file contains, so CONTINUE stays disabled
        // until the file loads and makes that channel known.
        prefs.put("lastChannel", "http://127.0.0.1:8765/clips/kids.ts?cartoon");
        try (AppDriver app = AppDriver.start()) {
            // The NEWS chip is set first, so the test can check that loading resets the view to
            // All.
            app.click("NEWS");
            assertTrue(app.labeled("▶  CONTINUE").isDisabled());
            choose(app, file.toString());
            waitUntil("the file's channels", () -> app.text(".source-status").equals("2 channels ready from list.m3u"));
            assertEquals(List.of("Cartoon One", "Radio Two"), app.cards());
            assertEquals("All live channels", app.text(".section-title"));
            assertEquals(List.of("All"), app.texts(".category-button.selected"));
            assertFalse(app.labeled("▶  CONTINUE").isDisabled());

            // /proc/self/mem cannot be read like a normal file, so loading it fails and the error
            // dialog appears.
            choose(app, "/proc/self/mem");
            waitUntil("the error dialog", () -> Window.getWindows().stream().anyMatch(w -> w.isShowing()
                    && w.getScene().getRoot() instanceof DialogPane pane && pane.getHeaderText().equals("Playlist could not be opened")));
            // The dialogs are hidden so that no window stays open after the test.
            fx(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).toList().forEach(Window::hide));
        }
    }

    @Test
    void theGridShowsBoxArtAndMovesWithTheKeys() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // The first card is channel 001, marked live and in News.
            assertEquals(List.of("001", "LIVE", "NEWS"), List.of(app.texts(".box-art-number").get(0),
                    app.texts(".box-art-live").get(0), app.texts(".box-art-meta").get(0)));
            // The image view must hold a loaded image, not merely exist.
            assertNotNull(fx(() -> ((ImageView) app.shown(".box-art-image > .image-view").get(0)).getImage()));
            // The second card, Fieldside Sport, shows the monogram F.
            assertEquals("F", app.texts(".box-art-monogram").get(1));
            // Five columns fit at the starting width and four at the minimum width.
            assertEquals(5, columns(app));
            fx(() -> app.stage.setWidth(app.stage.getMinWidth()));
            waitUntil("fewer columns", () -> columns(app) == 4);

            // Arrow keys and the letters D and A move the selection; the expected titles follow
            // from the four-column layout set just above.
            app.key(KeyCode.RIGHT);
            app.key(KeyCode.D);
            assertSoon("Reel One", () -> selected(app));
            app.key(KeyCode.A);
            app.key(KeyCode.LEFT);
            app.key(KeyCode.LEFT);
            assertSoon("Studio Nine", () -> selected(app));
            app.key(KeyCode.DOWN);
            assertSoon("Lantern Live", () -> selected(app));
            app.key(KeyCode.UP);
            assertSoon("Studio Nine", () -> selected(app));
            app.key(KeyCode.ENTER);
            app.waitPlaying("Studio Nine");
        }
    }

    /**
     * Counts the cards whose top edge matches the first card's, which is the number of cards in
     * the first row.
     */
    private static int columns(AppDriver app) throws Exception {
        double top = fx(() -> app.shown(".box-art-card").get(0).localToScene(0, 0).getY());
        return (int) app.shown(".box-art-card").stream().filter(n -> n.localToScene(0, 0).getY() == top).count();
    }

    private static String selected(AppDriver app) throws Exception {
        // Waits until a card carries the selected class, then reads its title.
        waitUntil("a selected card", () -> app.stage.getScene().getRoot().lookup(".box-art-card.selected") != null);
        return app.texts(".box-art-card.selected .box-art-title").get(0);
    }

    @Test
    void categoriesChipsSearchAndSortNarrowAndOrderTheView() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // The Sports category holds one channel.
            app.click("Sports");
            assertSoon(List.of("Sports", "1 SIGNALS"), () -> List.of(app.text(".section-title"), app.text(".section-meta")));
            // The NEWS chip narrows the grid to the two news channels and also selects the News
            // category button.
            app.click("NEWS");
            assertSoon(List.of("Harbour News", "Lost Signal"), () -> app.cards());
            assertSoon(List.of("News"), () -> app.texts(".category-button.selected"));
            // SAVED shows Favourites, which is empty with fresh preferences.
            app.click("SAVED");
            assertSoon(List.of("Favourites", "0 SIGNALS"), () -> List.of(app.text(".section-title"), app.text(".section-meta")));
            app.click("ALL");

            // Ctrl+F focuses the search field; typing narrows the grid to the match, and Escape
            // clears the search back to all nine channels.
            app.key(KeyCode.CONTROL, KeyCode.F);
            waitUntil("search focus", () -> app.stage.getScene().getFocusOwner() instanceof javafx.scene.control.TextField);
            app.type("orbit");
            waitUntil("a search match", () -> app.cards().equals(List.of("Little Orbit")));
            app.key(KeyCode.ESCAPE);
            waitUntil("search cleared", () -> app.cards().size() == 9);

            // The first sort button opens the sort menu; choosing A–Z reorders the grid and
            // relabels the button, and the choice survives a restart.
            app.click(app.shown(".sort-button").get(0));
            app.click("NAME A–Z");
            waitUntil("name order", () -> app.cards().get(0).equals("Fieldside Sport"));
            assertSoon("SORT  •  A–Z", () -> app.texts(".sort-button").get(0));
            app.restart();
            assertEquals(List.of("Fieldside Sport", "Harbour News", "Lantern Live", "Little Orbit", "Lost Signal",
                    "Night Owl Radio", "Reel One", "Studio Nine", "Tempo Music"), app.cards());
        }
    }

    @Test
    void theGuideListsTheViewAndPlaysARow() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.click("NEWS");
            // G opens the guide, which lists the current view: the two news channels.
            app.key(KeyCode.G);
            ListView<?> guide = (ListView<?>) app.shown(".guide-list").get(0);
            assertSoon(2, () -> guide.getItems().size());
            // Enter plays the guide's selected row.
            app.key(KeyCode.ENTER);
            app.waitPlaying("Harbour News");
            app.key(KeyCode.C);
            app.click("ALL");
            app.click("GUIDE");
            // After C and ALL, the guide lists every channel, and a double click on its second row
            // plays Fieldside Sport.
            app.click(app.shown(".guide-list .list-cell").get(1), MouseButton.PRIMARY, 2);
            app.waitPlaying("Fieldside Sport");
            app.key(KeyCode.G);
            // Down keys move the guide's row selection, and Enter plays that row.
            app.key(KeyCode.DOWN);
            app.key(KeyCode.DOWN);
            app.key(KeyCode.ENTER);
            app.waitPlaying("Reel One");
            // Reads App's private volume slider: the Down keys above went to the guide, so the
            // volume must still be 100.
            assertEquals(100.0, fx(() -> app.<Slider>field("volume").getValue()));
        }
    }

    @Test
    void theSourceLibraryCopiesTheSelectedLink() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // The source library lists the two configured sources, and COPY LINK puts the selected
            // one's URL on the clipboard, here the first.
            app.click("MANAGE SOURCES  →");
            assertSoon(List.of("Free-TV Master", "IPTV-org Global"), () -> app.texts(".source-name"));
            app.click("COPY LINK");
            assertSoon("http://127.0.0.1:8765/free-tv.m3u8", () -> Clipboard.getSystemClipboard().getString());
        }
    }

    /** Types the path into the file chooser's location entry, which the first / opens. */
    private static void choose(AppDriver app, String path) throws Exception {
        app.click("ADD SOURCE");
        // Waits for the file chooser to open; the first / typed opens its location entry.
        Thread.sleep(1500);
        app.type("/");
        Thread.sleep(700);
        // The rest of the path follows without its leading slash, which was already typed.
        app.type(path.substring(1));
        Thread.sleep(300);
        // Enter accepts the typed path.
        app.key(KeyCode.ENTER);
    }
}
