/*
 * Gives an undecorated Stage its window behaviour. Dragging the title bar moves the stage, and
 * double-clicking it toggles maximized. Eight thin Regions laid over the root's edges and corners
 * resize the stage. Presses on buttons or text inputs are left to those controls. Each resize
 * handle takes its own snapshot of the pointer and stage bounds on press, and each drag measures
 * against that snapshot.
 */
package com.dalnemex.ui;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public final class BorderlessWindow {

    private BorderlessWindow() {
    }

    public static void install(Stage stage,
                               StackPane appRoot,
                               Node titleBar) {
        // Shared by the press and drag filters. It holds the pointer's offset from the stage
        // origin, so the same point of the bar stays under the cursor while dragging.
        double[] press = new double[2];

        // A filter runs before the title bar's children see the press, so the interactive-target
        // check is what lets its buttons still work.
        titleBar.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (isInteractive(event.getTarget())) {
                return;
            }
            if (event.getClickCount() == 2) {
                stage.setMaximized(!stage.isMaximized());
            } else {
                press[0] = event.getScreenX() - stage.getX();
                press[1] = event.getScreenY() - stage.getY();
            }
        });

        titleBar.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            // A maximized or full-screen stage is sized by the platform, so dragging it is
            // ignored.
            if (isInteractive(event.getTarget())
                    || stage.isMaximized()
                    || stage.isFullScreen()) {
                return;
            }
            stage.setX(event.getScreenX() - press[0]);
            stage.setY(event.getScreenY() - press[1]);
        });

        // Edges are added before corners; later StackPane children sit on top, so corners win
        // where they overlap an edge strip.
        handle(stage, appRoot, Pos.CENTER_LEFT, Cursor.H_RESIZE, true, false, false, false);
        handle(stage, appRoot, Pos.CENTER_RIGHT, Cursor.H_RESIZE, false, true, false, false);
        handle(stage, appRoot, Pos.TOP_CENTER, Cursor.V_RESIZE, false, false, true, false);
        handle(stage, appRoot, Pos.BOTTOM_CENTER, Cursor.V_RESIZE, false, false, false, true);
        handle(stage, appRoot, Pos.TOP_LEFT, Cursor.NW_RESIZE, true, false, true, false);
        handle(stage, appRoot, Pos.TOP_RIGHT, Cursor.NE_RESIZE, false, true, true, false);
        handle(stage, appRoot, Pos.BOTTOM_LEFT, Cursor.SW_RESIZE, true, false, false, true);
        handle(stage, appRoot, Pos.BOTTOM_RIGHT, Cursor.SE_RESIZE, false, true, false, true);
    }

    private static void handle(Stage stage,
                               StackPane appRoot,
                               Pos alignment,
                               Cursor cursor,
                               boolean left,
                               boolean right,
                               boolean top,
                               boolean bottom) {
        Region handle = new Region();
        handle.getStyleClass().add("resize-handle");
        handle.setCursor(cursor);
        // Edge handles are 6 px thick and stretch along their side; corners are 11 by 11. The left
        // edge gets maxWidth 6 and maxHeight Double.MAX_VALUE, a full-height strip.
        boolean corner = (left || right) && (top || bottom);
        handle.setMaxWidth(left || right
                ? (corner ? 11 : 6)
                : Double.MAX_VALUE);
        handle.setMaxHeight(top || bottom
                ? (corner ? 11 : 6)
                : Double.MAX_VALUE);
        StackPane.setAlignment(handle, alignment);

        double[] start = new double[6]; // mouse x/y, stage x/y/w/h
        handle.setOnMousePressed(event -> {
            start[0] = event.getScreenX();
            start[1] = event.getScreenY();
            start[2] = stage.getX();
            start[3] = stage.getY();
            start[4] = stage.getWidth();
            start[5] = stage.getHeight();
            event.consume();
        });
        handle.setOnMouseDragged(event -> {
            if (stage.isMaximized() || stage.isFullScreen()) {
                return;
            }
            double dx = event.getScreenX() - start[0];
            double dy = event.getScreenY() - start[1];
            // Left and top resizes move the origin so the opposite edge stays put. With start x
            // 100 and width 800, dx -50 gives width 850 and x 50. With min width 600 and dx 300,
            // width clamps to 600 and x becomes 300, so the right edge stays at 900.
            if (left) {
                double width = Math.max(stage.getMinWidth(), start[4] - dx);
                stage.setX(start[2] + start[4] - width);
                stage.setWidth(width);
            }
            if (right) {
                stage.setWidth(Math.max(stage.getMinWidth(), start[4] + dx));
            }
            if (top) {
                double height = Math.max(stage.getMinHeight(), start[5] - dy);
                stage.setY(start[3] + start[5] - height);
                stage.setHeight(height);
            }
            if (bottom) {
                stage.setHeight(Math.max(stage.getMinHeight(), start[5] + dy));
            }
            event.consume();
        });

        appRoot.getChildren().add(handle);
    }

    /**
     * Walks up the parent chain, so a label inside a button still counts as the button.
     */
    private static boolean isInteractive(Object target) {
        if (!(target instanceof Node node)) {
            return false;
        }
        for (Node current = node; current != null; current = current.getParent()) {
            if (current instanceof ButtonBase
                    || current instanceof TextInputControl) {
                return true;
            }
        }
        return false;
    }
}
