/*
 * Turns raw left-button mouse events over the file item view into row indexes passed to
 * caller-supplied handlers. The boolean result tells the caller whether the event was taken. Rows
 * come from viewIndexAtPoint, and an event outside any row (a negative index) or a null view is
 * never taken. The class keeps no state between calls.
 */
package com.vd.tyrix.ui.view;

import java.awt.event.MouseEvent;
import java.util.function.IntConsumer;

import javax.swing.SwingUtilities;

final class FilePanelPointerController {
    /**
     * Shift, Control and Alt presses are let through, so selection handlers can inspect the
     * modifiers themselves; Meta or AltGraph rule the event out. A press goes to the press
     * handler, and a double click to the double-click handler. A release is reported as taken
     * without calling anything, while a single click returns false.
     */
    boolean handleMouseEvent(FilePanelItemView itemView,
                             MouseEvent event,
                             IntConsumer plainPressHandler,
                             IntConsumer plainDoubleClickHandler) {
        if (!isHandledLeftPointerEvent(event)) {
            return false;
        }
        int viewRow = itemView == null ? -1 : itemView.viewIndexAtPoint(event.getPoint());
        if (viewRow < 0) {
            return false;
        }
        if (event.getID() == MouseEvent.MOUSE_PRESSED) {
            plainPressHandler.accept(viewRow);
            return true;
        }
        if (event.getID() == MouseEvent.MOUSE_CLICKED && event.getClickCount() == 2) {
            plainDoubleClickHandler.accept(viewRow);
            return true;
        }
        return event.getID() == MouseEvent.MOUSE_RELEASED;
    }

    /**
     * Unlike handleMouseEvent, this checks the row before the button. A drag with the left button
     * alone goes to the plain handler, and a drag with Shift alone to the shift handler. Any other
     * modifier mix, such as a Control drag, returns false.
     */
    boolean handleMouseMotionEvent(FilePanelItemView itemView,
                                   MouseEvent event,
                                   IntConsumer plainDragHandler,
                                   IntConsumer shiftDragHandler) {
        int viewRow = itemView == null ? -1 : itemView.viewIndexAtPoint(event.getPoint());
        if (viewRow < 0) {
            return false;
        }
        if (isPlainLeftPointerEvent(event) && event.getID() == MouseEvent.MOUSE_DRAGGED) {
            plainDragHandler.accept(viewRow);
            return true;
        }
        if (isShiftLeftPointerEvent(event) && event.getID() == MouseEvent.MOUSE_DRAGGED) {
            shiftDragHandler.accept(viewRow);
            return true;
        }
        return false;
    }

    private boolean isPlainLeftPointerEvent(MouseEvent event) {
        return SwingUtilities.isLeftMouseButton(event)
                && !event.isShiftDown()
                && !event.isControlDown()
                && !event.isMetaDown()
                && !event.isAltDown()
                && !event.isAltGraphDown();
    }

    private boolean isHandledLeftPointerEvent(MouseEvent event) {
        return SwingUtilities.isLeftMouseButton(event)
                && !event.isMetaDown()
                && !event.isAltGraphDown();
    }

    private boolean isShiftLeftPointerEvent(MouseEvent event) {
        return SwingUtilities.isLeftMouseButton(event)
                && event.isShiftDown()
                && !event.isControlDown()
                && !event.isMetaDown()
                && !event.isAltDown()
                && !event.isAltGraphDown();
    }
}
