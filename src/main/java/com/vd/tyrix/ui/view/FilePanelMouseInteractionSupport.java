package com.vd.tyrix.ui.view;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * File panel mouse interaction helper.
 *
 * <p><code>FilePanel</code> owns the concrete view components and panel wiring; this helper interprets mouse
 * events on top of them.</p>
 *
 * <p>Responsibilities:
 *   <li>arm or reset mouse-drag state from press/release/drag events</li>
 *   <li>translate primed interactions into drag exports or deferred selection updates</li>
 *   <li>show panel context menus and prepare the selection they act on</li>
 * </p>
 */
final class FilePanelMouseInteractionSupport {
    private final Supplier<FilePanelItemView> itemViewSupplier;
    private final FilePanelSelectionSupport selectionSupport;
    private final FilePanelCursorController cursorController;
    private final FilePanelPointerState pointerState;
    private final FilePanelContextMenu contextMenu;
    private final Runnable activationListener;
    private final Runnable requestPanelFocusNow;
    private final BooleanSupplier activeSupplier;
    private final IntPredicate rowTargetsParentEntry;

    private Point dragOrigin;
    private int dragOriginViewRow = -1;
    private static final int DRAG_THRESHOLD = 5;

    /**
     * Create mouse interaction support.
     *
     * <p>Notes:
     *   <li>drag export still needs access to the live panel view component, which is why the constructor accepts
     *       an item-view supplier instead of a raw component reference</li>
     * </p>
     *
     * @param itemViewSupplier current panel view backend
     * @param selectionSupport explicit-selection helper
     * @param cursorController current-row controller
     * @param pointerState reusable pointer interpretation state
     * @param contextMenu context-menu controller
     * @param activationListener activation callback
     * @param requestPanelFocusNow focus callback
     * @param activeSupplier focus-state supplier
     * @param rowTargetsParentEntry parent-entry row predicate
     */
    FilePanelMouseInteractionSupport(
            Supplier<FilePanelItemView> itemViewSupplier,
            FilePanelSelectionSupport selectionSupport,
            FilePanelCursorController cursorController,
            FilePanelPointerState pointerState,
            FilePanelContextMenu contextMenu,
            Runnable activationListener,
            Runnable requestPanelFocusNow,
            BooleanSupplier activeSupplier,
            IntPredicate rowTargetsParentEntry
    ) {
        this.itemViewSupplier = itemViewSupplier;
        this.selectionSupport = selectionSupport;
        this.cursorController = cursorController;
        this.pointerState = pointerState;
        this.contextMenu = contextMenu;
        // Missing callbacks become no-ops so later code never null-checks them. A missing active
        // supplier reports inactive, so every press then takes the activation path.
        this.activationListener = activationListener == null ? () -> { } : activationListener;
        this.requestPanelFocusNow = requestPanelFocusNow == null ? () -> { } : requestPanelFocusNow;
        this.activeSupplier = activeSupplier == null ? () -> false : activeSupplier;
        this.rowTargetsParentEntry = rowTargetsParentEntry == null ? viewRow -> false : rowTargetsParentEntry;
    }

    /**
     * Arm pointer interaction state from a mouse-press event.
     *
     * <p>Notes:
     *   <li>parent-entry rows never arm drag</li>
     *   <li>regular file rows are primed for later drag or deferred click-selection release</li>
     *   <li>modifier clicks keep the established selection-aware activation behavior</li>
     * </p>
     *
     * @param viewRow viewport row under the pointer
     * @param mouseEvent originating mouse-press event, or <code>null</code>
     */
    void handlePointerPress(int viewRow, MouseEvent mouseEvent) {
        // Arming comes first and clears itself for modifier presses, so only plain presses on
        // regular rows can turn into a drag.
        armPotentialDrag(viewRow, mouseEvent);

        boolean toggle = isPointerToggleSelection(mouseEvent);
        boolean range = mouseEvent != null && mouseEvent.isShiftDown();
        if (!toggle && !range) {
            // An active panel only moves the cursor. The move is queued so it runs after the
            // current mouse event has been dispatched.
            if (activeSupplier.getAsBoolean()) {
                // Pressing a regular row that is already explicitly selected keeps the selection
                // and only moves the cursor, so the whole selection can then be dragged.
                if (selectionSupport.isViewRowExplicitlySelected(viewRow) && !rowTargetsParentEntry.test(viewRow)) {
                    SwingUtilities.invokeLater(() -> cursorController.moveCursorToVisibleRow(viewRow));
                } else {
                    SwingUtilities.invokeLater(() -> cursorController.applyPointerCursorMove(viewRow));
                }
                return;
            }
            if (selectionSupport.isViewRowExplicitlySelected(viewRow) && !rowTargetsParentEntry.test(viewRow)) {
                // Inactive panel: the activation listener runs now, and focus plus the cursor move
                // are queued to run after activation.
                pointerState.prepareActivationOnly();
                activationListener.run();
                SwingUtilities.invokeLater(() -> {
                    requestPanelFocusNow.run();
                    cursorController.moveCursorToVisibleRow(viewRow);
                });
            } else {
                // The click target is recorded in the pointer state before the selection is
                // cleared, and the queued task applies it once the panel has focus.
                pointerState.prepareActivation(viewRow, false, false);
                selectionSupport.clearExplicitSelection();
                activationListener.run();
                SwingUtilities.invokeLater(() -> {
                    requestPanelFocusNow.run();
                    cursorController.applyPendingPointerSelection(pointerState);
                });
            }
            return;
        }
        activateAndSelectAtPoint(viewRow, toggle, range);
    }

    /**
     * Show the panel context menu if the supplied mouse event is a context-menu trigger.
     *
     * <p>Notes:
     *   <li>right-clicking an individual regular row inside a larger explicit selection preserves that selection</li>
     *   <li>control-left-click is not treated as a context-menu trigger, even when the platform reports it as one</li>
     *   <li>ordinary left/middle click behavior remains handled by the panel press/release path</li>
     * </p>
     *
     * @param mouseEvent originating mouse event
     * @return <code>true</code> when the context menu handled the event
     */
    boolean showContextMenuIfTriggered(MouseEvent mouseEvent) {
        if (!isContextMenuTrigger(mouseEvent)) {
            return false;
        }

        // A context-menu press must not leave a drag armed for the drag events that may follow.
        clearPotentialDrag();

        activationListener.run();
        FilePanelItemView itemView = itemView();
        // -1 when there is no view or the point is outside every cell; preparation then leaves
        // selection and cursor alone.
        int viewRow = itemView == null ? -1 : itemView.viewIndexAtPoint(mouseEvent.getPoint());
        prepareContextMenuSelection(viewRow);
        requestPanelFocusNow.run();

        contextMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
        return true;
    }

    /**
     * The control-left exclusion only applies when no middle or right button is reported together
     * with the left one.
     */
    static boolean isContextMenuTrigger(MouseEvent mouseEvent) {
        return mouseEvent != null
                && mouseEvent.isPopupTrigger()
                && !isControlPrimaryClick(mouseEvent);
    }

    /**
     * Apply the pointer interaction armed by the last mouse press while preserving the established
     * click-selection behavior.
     */
    void applyPendingPointerSelection() {
        cursorController.applyPendingPointerSelection(pointerState);
    }

    /**
     * Handle drag detection from a mouse-drag event and start the transfer export immediately when the drag
     * threshold is actually exceeded.
     *
     * <p>Plain primary-button drag is required here so control-left-click does not become a drag trigger by
     * accident, and the drag threshold is checked here rather than on press-and-release.</p>
     *
     * @param mouseEvent originating mouse-drag event
     * @return <code>true</code> when the drag gesture was recognized and handled
     */
    boolean handlePointerDrag(MouseEvent mouseEvent) {
        // Only a press that armed the drag counts, and a drag that began on the parent entry is
        // never exported.
        if (!isDragGesture(mouseEvent) || dragOrigin == null || dragOriginViewRow < 0
                || rowTargetsParentEntry.test(dragOriginViewRow)) {
            return false;
        }

        // Distance is Euclidean in pixels from the press point: moving 3 right and 4 down gives
        // exactly 5, which is not below the threshold, so export starts. Below it the event is
        // still reported as handled and the drag stays armed.
        if (dragOrigin.distance(mouseEvent.getPoint()) < DRAG_THRESHOLD) {
            return true;
        }

        // Export needs the component's transfer handler, so events from any other kind of
        // component drop the armed drag.
        if (!(mouseEvent.getComponent() instanceof JComponent component)) {
            clearPotentialDrag();
            return false;
        }

        TransferHandler transferHandler = component.getTransferHandler();
        if (transferHandler == null || transferHandler.getSourceActions(component) == TransferHandler.NONE) {
            clearPotentialDrag();
            return false;
        }

        requestPanelFocusNow.run();
        int dragAction = dragActionFor(mouseEvent, transferHandler.getSourceActions(component));
        // Disarm before exporting so later drag events of the same gesture return false instead of
        // starting a second export.
        clearPotentialDrag();
        transferHandler.exportAsDrag(component, mouseEvent, dragAction);
        return true;
    }

    /**
     * Clear potential drag state on mouse release.
     */
    void handlePointerRelease() {
        clearPotentialDrag();
    }

    /**
     * Prepare explicit selection semantics for a context-menu trigger.
     *
     * <p>Regular-file right-clicks keep an existing explicit selection intact when the clicked row is already
     * selected. Right-clicking an unselected regular row while an explicit selection exists replaces it with that
     * one row, and parent rows intentionally act as implicit-current targets.</p>
     *
     * @param viewRow panel viewport row targeted by the right-click, or <code>-1</code>
     */
    void prepareContextMenuSelection(int viewRow) {
        // No row under the pointer: the menu opens without touching selection or cursor.
        if (viewRow < 0) {
            return;
        }
        // The parent entry is never part of an explicit selection, so clearing makes the menu act
        // on the current row.
        if (rowTargetsParentEntry.test(viewRow)) {
            selectionSupport.clearExplicitSelection();
        } else if (selectionSupport.hasExplicitSelection()
                && !selectionSupport.isViewRowExplicitlySelected(viewRow)) {
            selectionSupport.setExplicitSelectionToViewRow(viewRow);
        }
        cursorController.moveCursorToVisibleRow(viewRow);
    }

    private void activateAndSelectAtPoint(int viewRow, boolean toggle, boolean range) {
        if (activeSupplier.getAsBoolean()) {
            SwingUtilities.invokeLater(() -> cursorController.applySelectionAtViewRow(viewRow, toggle, range));
            return;
        }
        pointerState.prepareActivation(viewRow, toggle, range);
        selectionSupport.clearExplicitSelection();
        activationListener.run();
        SwingUtilities.invokeLater(() -> {
            requestPanelFocusNow.run();
            cursorController.applyPendingPointerSelection(pointerState);
        });
    }

    private boolean isPointerToggleSelection(MouseEvent mouseEvent) {
        return mouseEvent != null && mouseEvent.isControlDown();
    }

    private static boolean isControlPrimaryClick(MouseEvent mouseEvent) {
        return mouseEvent.isControlDown()
                && SwingUtilities.isLeftMouseButton(mouseEvent)
                && !SwingUtilities.isMiddleMouseButton(mouseEvent)
                && !SwingUtilities.isRightMouseButton(mouseEvent);
    }

    private void armPotentialDrag(int viewRow, MouseEvent mouseEvent) {
        // Shift and Control presses are range and toggle selection gestures and never arm a drag.
        if (mouseEvent == null || rowTargetsParentEntry.test(viewRow) || mouseEvent.isShiftDown() || mouseEvent.isControlDown()) {
            clearPotentialDrag();
            return;
        }
        dragOrigin = mouseEvent.getPoint();
        dragOriginViewRow = viewRow;
    }

    private void clearPotentialDrag() {
        dragOrigin = null;
        dragOriginViewRow = -1;
    }

    private boolean isDragGesture(MouseEvent mouseEvent) {
        // Alt is allowed here because it picks the copy action in dragActionFor.
        return mouseEvent != null
                && mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED
                && (mouseEvent.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0
                && !mouseEvent.isShiftDown()
                && !mouseEvent.isControlDown()
                && !mouseEvent.isMetaDown()
                && !mouseEvent.isAltGraphDown();
    }

    static int defaultDragAction(int sourceActions) {
        // Move wins whenever the source supports it; otherwise copy is returned even if the source
        // lacks it.
        return (sourceActions & DnDConstants.ACTION_MOVE) != 0 ? DnDConstants.ACTION_MOVE : DnDConstants.ACTION_COPY;
    }

    static int dragActionFor(MouseEvent mouseEvent, int sourceActions) {
        // Alt forces copy only when the source supports copy; otherwise the default rule applies.
        if (mouseEvent != null && mouseEvent.isAltDown() && (sourceActions & DnDConstants.ACTION_COPY) != 0) {
            return DnDConstants.ACTION_COPY;
        }
        return defaultDragAction(sourceActions);
    }

    private FilePanelItemView itemView() {
        return itemViewSupplier == null ? null : itemViewSupplier.get();
    }
}
