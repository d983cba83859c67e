/*
 * Drives the undecorated main window with mouse drags, clicks and keys, then checks the stage's
 * position, size and state. The window moves when the brand name is dragged. It resizes when a
 * .resize-handle node is dragged, and each handle is found by its StackPane alignment. Every
 * expected size builds on the size the previous drag left, so the steps must run in this order.
 * The second test closes the application and checks that the certificate directory is gone and the
 * slideshow timer has stopped.
 */
package com.dalnemex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.animation.Animation;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

import static com.dalnemex.AppDriver.assertSoon;
import static com.dalnemex.AppDriver.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WindowTest {
    @Test
    void theUndecoratedWindowMovesResizesAndReactsToItsControls() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // The clock must read as HH:MM, and the date as three capitals, a one- or two-digit
            // day and three capitals.
            assertTrue(app.text(".clock").matches("\\d\\d:\\d\\d") && app.text(".date-label").matches("[A-Z]{3} \\d{1,2} [A-Z]{3}"));
            double x = app.stage.getX(), y = app.stage.getY();
            Point2D grip = centre(app.shown(".brand-name").get(0));
            app.drag(grip, grip.add(40, 30));
            assertSoon(new Point2D(x + 40, y + 30), () -> new Point2D(app.stage.getX(), app.stage.getY()));

            double height = app.stage.getHeight();
            Point2D edge = centre(handle(app, Pos.CENTER_RIGHT));
            app.drag(edge, edge.add(-500, 0));
            // Dragging the right edge 500 px to the left goes past the limit, so the width stops
            // at the stage's minimum width.
            assertSoon(app.stage.getMinWidth(), app.stage::getWidth);
            Point2D corner = centre(handle(app, Pos.BOTTOM_RIGHT));
            app.drag(corner, corner.add(60, -40));
            // The corner moves 60 px right and 40 px up, giving a width of min + 60 and a height
            // of the original height − 40.
            assertSoon(List.of(app.stage.getMinWidth() + 60, height - 40), () -> List.of(app.stage.getWidth(), app.stage.getHeight()));
            app.click("CHANNELS");
            corner = centre(handle(app, Pos.TOP_LEFT));
            app.drag(corner, corner.add(100, 30));
            // The top-left corner moves 100 px right and 30 px down. The width would fall from min
            // + 60 to min − 40, so it is clamped to min. The height falls from height − 40 to
            // height − 70.
            assertSoon(List.of(app.stage.getMinWidth(), height - 70), () -> List.of(app.stage.getWidth(), app.stage.getHeight()));
            edge = centre(handle(app, Pos.BOTTOM_CENTER));
            app.drag(edge, edge.add(0, -500));
            assertSoon(app.stage.getMinHeight(), app.stage::getHeight);
            corner = centre(handle(app, Pos.TOP_RIGHT));
            app.drag(corner, corner.add(100, -50));
            // Dragging the top-right corner upward grows the height, so from the minimum height a
            // 50 px lift gives min + 50, while 100 px to the right gives min + 100.
            assertSoon(List.of(app.stage.getMinWidth() + 100, app.stage.getMinHeight() + 50), () -> List.of(app.stage.getWidth(), app.stage.getHeight()));
            assertTrue(fx(app.stage::isShowing));
            // The grab point has the Close button's x and the top handle's y. Dragging it 30 px up
            // takes the height from min + 50 to min + 80, and the window stays open, so the press
            // counts as a resize and not as a close.
            Point2D aboveClose = new Point2D(centre(app.accessible("Close")).getX(), centre(handle(app, Pos.TOP_CENTER)).getY());
            app.drag(aboveClose, aboveClose.add(0, -30));
            assertSoon(app.stage.getMinHeight() + 80, app.stage::getHeight);
            assertTrue(fx(app.stage::isShowing));

            // A double-click on the brand name maximizes the window, and the Maximize button then
            // restores it.
            app.click(app.shown(".brand-name").get(0), MouseButton.PRIMARY, 2);
            assertSoon(true, app.stage::isMaximized);
            app.click(app.accessible("Maximize"));
            assertSoon(false, app.stage::isMaximized);

            app.click(app.accessible("Show or hide sidebar"));
            assertSoon(false, () -> app.visible(".side-bar"));
            app.click(app.accessible("Show or hide sidebar"));
            assertSoon(true, () -> app.visible(".side-bar"));

            app.key(KeyCode.G);
            edge = centre(handle(app, Pos.BOTTOM_CENTER));
            // After G, the bottom handle still resizes: dragging it 40 px down takes the height
            // from min + 80 to min + 120.
            app.drag(edge, edge.add(0, 40));
            assertSoon(app.stage.getMinHeight() + 120, app.stage::getHeight);
            app.key(KeyCode.F);
            assertSoon(true, app.stage::isFullScreen);
            // The first Escape only leaves full screen and keeps .guide-list visible; the second
            // Escape hides the list.
            app.key(KeyCode.ESCAPE);
            assertSoon(false, app.stage::isFullScreen);
            assertTrue(app.visible(".guide-list"));
            app.key(KeyCode.ESCAPE);
            assertSoon(false, () -> app.visible(".guide-list"));

            app.click(app.accessible("Minimize"));
            assertSoon(true, app.stage::isIconified);
        }
    }

    @Test
    void shuttingDownStopsTimersAndPlaybackAndDeletesTheCertificateBundle() throws Exception {
        // No try-with-resources here, because the test closes the app itself and then inspects
        // state after the close.
        AppDriver app = AppDriver.start();
        Path trust = readField(app.field("engine"), "trustDirectory");
        assertTrue(Files.exists(trust.resolve("ca-bundle.pem")));
        app.click(app.labeled("Reel One"));
        app.waitPlaying("Reel One");
        // The timer is captured before close, because its status is checked after the application
        // has shut down.
        Animation slideshow = app.field("slideshowTimer");
        app.close();
        // The whole trust directory must be gone, not just ca-bundle.pem.
        assertFalse(Files.exists(trust));
        assertEquals(Animation.Status.STOPPED, slideshow.getStatus());
    }

    /**
     * Converts the node's local bounds to screen coordinates on the FX thread and returns their
     * centre point.
     */
    private static Point2D centre(Node node) throws Exception {
        Bounds b = fx(() -> node.localToScreen(node.getBoundsInLocal()));
        return new Point2D(b.getCenterX(), b.getCenterY());
    }

    /**
     * Returns the first shown resize handle whose StackPane alignment equals pos; it throws
     * NoSuchElementException if there is none.
     */
    private static Node handle(AppDriver app, Pos pos) throws Exception {
        return app.shown(".resize-handle").stream().filter(n -> StackPane.getAlignment(n) == pos).findFirst().orElseThrow();
    }

    /**
     * getDeclaredField only looks at the runtime class itself and not its superclasses, and the
     * cast to T is unchecked until the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T readField(Object owner, String name) throws Exception {
        var f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
