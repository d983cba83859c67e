/*
 * Checks that a click on a grid card plays that card even where an invisible next-channel button
 * lies under the same screen point. The test finds that hidden button, picks a card whose bounds
 * overlap it, clicks the shared point with the robot and waits for the card's title to become the
 * playing title.
 */
package com.dalnemex;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.Test;

import static com.dalnemex.AppDriver.fx;
import static com.dalnemex.AppDriver.waitUntil;

class ClickRoutingTest {
    @Test
    void aCardClickWhereAHiddenButtonLiesPlaysThatCard() throws Exception {
        AppDriver app = AppDriver.start();
        try {
            Node hiddenNext = fx(() -> app.stage.getScene().getRoot().lookupAll(".button").stream()
                    .filter(n -> ((Labeled) n).getText().startsWith("NEXT CHANNEL")).findFirst().orElseThrow());
            Bounds under = fx(() -> hiddenNext.localToScreen(hiddenNext.getBoundsInLocal()));
            Point2D point = null;
            String name = null;
            for (Node card : app.shown(".box-art-card")) {
                Bounds b = fx(() -> card.localToScreen(card.getBoundsInLocal()));
                // Takes the top-left corner of the overlap between card and button, two pixels
                // inward, so the point lies inside both.
                double x = Math.max(b.getMinX(), under.getMinX()) + 2, y = Math.max(b.getMinY(), under.getMinY()) + 2;
                if (b.contains(x, y) && under.contains(x, y) && !fx(() -> ((Labeled) card.lookup(".box-art-number")).getText()).equals("001")) {
                    point = new Point2D(x, y);
                    name = fx(() -> ((Labeled) card.lookup(".box-art-title")).getText());
                    break;
                }
            }
            // The lambda below needs an effectively final copy of name.
            String expected = name;
            app.clickAt(point, MouseButton.PRIMARY, 1);
            waitUntil("the clicked card to play", () -> app.text(".control-title").equals(expected));
        } finally {
            app.close();
        }
    }
}
