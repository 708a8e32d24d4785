package com.vd.tyrix.ui.view;

import java.util.function.Supplier;

/**
 * Moves the keyboard cursor of a panel and applies the selection gestures of keys and pointer.
 * Steps come from the active item view, so up and down move one row in a list and one line of
 * icons in the grid. Plain cursor moves keep the explicit selection but drop the range anchor, so
 * the next Shift move starts at the cursor.
 */
final class FilePanelCursorController {
    private final Supplier<FilePanelItemView> itemViewSupplier;
    private final FilePanelRowLookupSupport rowLookupSupport;
    private final FilePanelCursorModel cursorModel;
    private final FilePanelSelectionSupport selectionSupport;
    private final FilePanelRestoreSupport restoreSupport;
    private final Runnable refreshSummaryAndRepaintTable;
    private final Runnable notifyStateChanged;

    FilePanelCursorController(Supplier<FilePanelItemView> itemViewSupplier,
                              FilePanelRowLookupSupport rowLookupSupport,
                              FilePanelCursorModel cursorModel,
                              FilePanelSelectionSupport selectionSupport,
                              FilePanelRestoreSupport restoreSupport,
                              Runnable refreshSummaryAndRepaintTable,
                              Runnable notifyStateChanged) {
        this.itemViewSupplier = itemViewSupplier;
        this.rowLookupSupport = rowLookupSupport;
        this.cursorModel = cursorModel;
        this.selectionSupport = selectionSupport;
        this.restoreSupport = restoreSupport;
        this.refreshSummaryAndRepaintTable = refreshSummaryAndRepaintTable == null ? () -> { } : refreshSummaryAndRepaintTable;
        this.notifyStateChanged = notifyStateChanged == null ? () -> { } : notifyStateChanged;
    }

    void selectFirstRow() {
        moveCursorToTopRow();
    }

    void moveCursorToTopRow() {
        moveCursorPlain(0);
    }

    void selectLastRow() {
        moveCursorPlain(itemCount() - 1);
    }

    void moveCursorUp() {
        moveCursorPlainBy(-itemView().verticalStep());
    }

    void moveCursorDown() {
        moveCursorPlainBy(itemView().verticalStep());
    }

    void moveCursorLeft() {
        moveCursorPlainBy(-itemView().horizontalStep());
    }

    void moveCursorRight() {
        moveCursorPlainBy(itemView().horizontalStep());
    }

    void moveCursorPageUp() {
        moveCursorPlainBy(-itemView().pageStep());
    }

    void moveCursorPageDown() {
        moveCursorPlainBy(itemView().pageStep());
    }

    /**
     * Adds the rows from the range anchor, or the cursor, to the row above; nothing is deselected.
     */
    void extendSelectionUp() {
        extendSelectionBy(-itemView().verticalStep());
    }

    void extendSelectionDown() {
        extendSelectionBy(itemView().verticalStep());
    }

    /**
     * The parent entry is never selected, but the cursor still moves past it.
     */
    void toggleSelectionAndAdvance() {
        int row = currentRowOrFirst();
        if (row < 0) {
            return;
        }
        selectionSupport.toggleExplicitSelectionAtViewRow(row);
        moveCursorTo(Math.min(row + 1, itemCount() - 1));
    }

    void selectAllEntries() {
        if (itemCount() > 0) {
            selectionSupport.setExplicitSelectionForInterval(0, itemCount() - 1, false);
        }
    }

    /**
     * A plain click or drag: the row becomes the cursor and the explicit selection is dropped.
     */
    void applyPointerCursorMove(int viewRow) {
        if (!isValidRow(viewRow)) {
            return;
        }
        selectionSupport.clearExplicitSelection();
        moveCursorTo(viewRow);
    }

    /**
     * Moves only the cursor; selection and range anchor stay.
     */
    void moveCursorToVisibleRow(int viewRow) {
        if (isValidRow(viewRow)) {
            moveCursorTo(viewRow);
        }
    }

    /**
     * Control toggles the row, Shift selects the range from the anchor to it, and both together add
     * that range to the selection. Without either it is a plain cursor move.
     */
    void applySelectionAtViewRow(int viewRow, boolean toggleSelection, boolean extendSelection) {
        if (!isValidRow(viewRow)) {
            return;
        }
        if (extendSelection) {
            selectionSupport.extendExplicitSelectionToViewRow(viewRow, toggleSelection);
        } else if (toggleSelection) {
            selectionSupport.toggleExplicitSelectionAtViewRow(viewRow);
        } else {
            applyPointerCursorMove(viewRow);
            return;
        }
        moveCursorTo(viewRow);
    }

    /**
     * Applies the selection a press recorded while the panel was inactive. A row that is gone from
     * the view by now is ignored.
     */
    void applyPendingPointerSelection(FilePanelPointerState pointerState) {
        PendingPointerSelection pending = pointerState == null ? PendingPointerSelection.none() : pointerState.consumePendingSelection();
        if (!pending.isValidFor(itemCount())) {
            return;
        }
        if (pending.isCursorOnly()) {
            moveCursorToVisibleRow(pending.viewRow());
            return;
        }
        applySelectionAtViewRow(pending.viewRow(), pending.toggleSelection(), pending.extendSelection());
    }

    private void extendSelectionBy(int step) {
        int row = currentRowOrFirst();
        if (row < 0) {
            return;
        }
        int target = clampRow(row + step);
        selectionSupport.extendExplicitSelectionToViewRow(target, true);
        moveCursorTo(target);
    }

    private void moveCursorPlainBy(int step) {
        int row = cursorModel.currentViewRow(itemCount());
        // Without a cursor the first move lands on the initial row instead of stepping from it.
        moveCursorPlain(row < 0 ? rowLookupSupport.initialCursorViewRow(itemView()) : row + step);
    }

    private void moveCursorPlain(int viewRow) {
        if (itemCount() == 0) {
            return;
        }
        selectionSupport.clearRangeSelectionAnchor();
        moveCursorTo(clampRow(viewRow));
    }

    private void moveCursorTo(int viewRow) {
        FilePanelItemView itemView = itemView();
        int previousRow = cursorModel.currentViewRow(itemView.itemCount());
        cursorModel.moveTo(viewRow);
        restoreSupport.rememberCursorAtViewRow(viewRow);
        itemView.scrollToViewIndex(viewRow);
        itemView.repaintViewIndex(previousRow);
        itemView.repaintViewIndex(viewRow);
        refreshSummaryAndRepaintTable.run();
        notifyStateChanged.run();
    }

    private int currentRowOrFirst() {
        int row = cursorModel.currentViewRow(itemCount());
        return row >= 0 ? row : rowLookupSupport.initialCursorViewRow(itemView());
    }

    private int clampRow(int viewRow) {
        return Math.max(0, Math.min(viewRow, itemCount() - 1));
    }

    private boolean isValidRow(int viewRow) {
        return viewRow >= 0 && viewRow < itemCount();
    }

    private int itemCount() {
        return itemView().itemCount();
    }

    private FilePanelItemView itemView() {
        return itemViewSupplier.get();
    }
}
