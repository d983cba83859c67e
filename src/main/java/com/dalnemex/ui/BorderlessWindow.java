/*
 * Makes an undecorated stage movable and resizable with the mouse. Filters on the title bar store
 * the pointer's offset from the window origin on press and keep that offset while dragging, and a
 * double click toggles maximize. Eight handle regions are stacked on the root, one per edge and
 * corner; each stores the window geometry on press and rebuilds size and position from the
 * pointer's total travel. Presses inside a button or text field are left to that control.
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

/** Title bar drag, maximize and eight-way resize handling. */
public final class BorderlessWindow{
    private BorderlessWindow(){}

    public static void install(Stage stage,StackPane root,Node titleBar){
        // Pointer offset from the window's top-left corner at press, shared by both filters; a
        // drag sets the origin to pointer minus this offset.
        final double[]drag=new double[2];
        titleBar.addEventFilter(MouseEvent.MOUSE_PRESSED,e->{if(interactive(e.getTarget()))return;
            if(e.getClickCount()==2){stage.setMaximized(!stage.isMaximized());return;}drag[0]=e.getScreenX()-stage.getX();drag[1]=e.getScreenY()-stage.getY();});
        // Moving is skipped while maximized or full screen, so a drag in those states leaves the
        // window where it is.
        titleBar.addEventFilter(MouseEvent.MOUSE_DRAGGED,e->{if(interactive(e.getTarget())||stage.isMaximized()||stage.isFullScreen())return;stage.setX(e.getScreenX()-drag[0]);stage.setY(e.getScreenY()-drag[1]);});
        handle(stage,root,Pos.CENTER_LEFT,Cursor.H_RESIZE,true,false,false,false);
        handle(stage,root,Pos.CENTER_RIGHT,Cursor.H_RESIZE,false,true,false,false);
        handle(stage,root,Pos.TOP_CENTER,Cursor.V_RESIZE,false,false,true,false);
        handle(stage,root,Pos.BOTTOM_CENTER,Cursor.V_RESIZE,false,false,false,true);
        handle(stage,root,Pos.TOP_LEFT,Cursor.NW_RESIZE,true,false,true,false);
        handle(stage,root,Pos.TOP_RIGHT,Cursor.NE_RESIZE,false,true,true,false);
        handle(stage,root,Pos.BOTTOM_LEFT,Cursor.SW_RESIZE,true,false,false,true);
        handle(stage,root,Pos.BOTTOM_RIGHT,Cursor.SE_RESIZE,false,true,false,true);
    }

    private static void handle(Stage stage,StackPane root,Pos pos,Cursor cursor,boolean left,boolean right,boolean top,boolean bottom){Region hit=new Region();
        // Edges are 6 px thick and stretch along their side, while corners are 11 by 11. Corners
        // are added after edges, so they sit above them in the StackPane and take hits first. The
        // view order keeps every handle above content that is brought to the front later.
        hit.getStyleClass().add("resize-handle");hit.setViewOrder(-1);hit.setCursor(cursor);boolean corner=(left||right)&&(top||bottom);hit.setMaxWidth(left||right?(corner?11:6):Double.MAX_VALUE);hit.setMaxHeight(top||bottom?(corner?11:6):Double.MAX_VALUE);StackPane.setAlignment(hit,pos);
        // Pointer position and window x, y, width and height at press; each drag measures from
        // these rather than from the previous event. Consuming keeps the press from reaching
        // content below.
        final double[]start=new double[6];hit.setOnMousePressed(e->{start[0]=e.getScreenX();start[1]=e.getScreenY();start[2]=stage.getX();start[3]=stage.getY();start[4]=stage.getWidth();start[5]=stage.getHeight();e.consume();});
        hit.setOnMouseDragged(e->{if(stage.isMaximized()||stage.isFullScreen())return;double dx=e.getScreenX()-start[0],dy=e.getScreenY()-start[1];
            // A left drag shifts x so the right edge stays put: from x 100 and width 800, dx -50
            // gives width 850 and x 50; with a minimum width of 400 and dx 500 the width stops at
            // 400 and x becomes 500, keeping the right edge at 900.
            if(left){double w=Math.max(stage.getMinWidth(),start[4]-dx);stage.setX(start[2]+start[4]-w);stage.setWidth(w);}if(right)stage.setWidth(Math.max(stage.getMinWidth(),start[4]+dx));
            if(top){double h=Math.max(stage.getMinHeight(),start[5]-dy);stage.setY(start[3]+start[5]-h);stage.setHeight(h);}if(bottom)stage.setHeight(Math.max(stage.getMinHeight(),start[5]+dy));e.consume();});
        root.getChildren().add(hit);}

    /**
     * Walks up from the hit node through its parents, so a click on a label inside a button still
     * counts as the button.
     */
    private static boolean interactive(Object target){if(!(target instanceof Node node))return false;for(Node n=node;n!=null;n=n.getParent())if(n instanceof ButtonBase||n instanceof TextInputControl)return true;return false;}
}
