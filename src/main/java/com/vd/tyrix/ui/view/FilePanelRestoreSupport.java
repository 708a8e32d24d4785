/*
 * Restores cursor and explicit selection from remembered stable keys, and applies pending
 * navigation, after the panel's items change. Keys live in FilePanelState and are resolved to view
 * rows through FilePanelRowLookupSupport against the current item view, so sort and filter order
 * decide positions. Cursor moves, scrolling and summary refreshes go out through injected
 * callbacks. While the coordinator reports a refresh in progress, the remembered-restore calls are
 * deferred back to it and the other repairs do nothing. When nothing remembered matches, the
 * cursor falls back to a parent entry at row 0 or the first selectable row.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.state.FilePanelState;
import com.vd.tyrix.ui.state.PendingNavigation;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Отвечает за восстановление курсора, selection и pending-навигации после рефрёша панели.
 */
final class FilePanelRestoreSupport {
    private final Supplier<FilePanelItemView> itemViewSupplier;
    private final FilePanelState state;
    private final FilePanelRefreshCoordinator refreshCoordinator;
    private final FilePanelRowLookupSupport rowLookupSupport;
    private final FilePanelSelectionModel selectionModel;
    private final FilePanelSelectionSupport selectionSupport;
    private final BooleanSupplier activeSupplier;
    private final IntSupplier currentViewRowSupplier;
    private final IntConsumer moveCurrentRowTo;
    private final IntConsumer scrollToViewRow;
    private final Runnable refreshSummary;

    FilePanelRestoreSupport(Supplier<FilePanelItemView> itemViewSupplier,
                            FilePanelState state,
                            FilePanelRefreshCoordinator refreshCoordinator,
                            FilePanelRowLookupSupport rowLookupSupport,
                            FilePanelSelectionModel selectionModel,
                            FilePanelSelectionSupport selectionSupport,
                            BooleanSupplier activeSupplier,
                            IntSupplier currentViewRowSupplier,
                            IntConsumer moveCurrentRowTo,
                            IntConsumer scrollToViewRow,
                            Runnable refreshSummary) {
        this.itemViewSupplier = itemViewSupplier;
        this.state = state;
        this.refreshCoordinator = refreshCoordinator;
        this.rowLookupSupport = rowLookupSupport;
        this.selectionModel = selectionModel;
        this.selectionSupport = selectionSupport;
        this.activeSupplier = activeSupplier;
        this.currentViewRowSupplier = currentViewRowSupplier;
        this.moveCurrentRowTo = moveCurrentRowTo;
        this.scrollToViewRow = scrollToViewRow;
        this.refreshSummary = refreshSummary;
    }

    void applyPendingNavigation(List<FileItem> items) {
        PendingNavigation pendingNavigation = state.consumePendingNavigation();
        if (pendingNavigation == null) {
            return;
        }
        // Parent-entry navigation ignores the target entry: it clears explicit selection and puts
        // the cursor on the initial row, and an empty or missing view (row -1) leaves everything
        // as it was.
        if (pendingNavigation.positionsCursorOnParentEntry()) {
            int initialCursorRow = rowLookupSupport.initialCursorViewRow(itemView());
            if (initialCursorRow >= 0) {
                selectionSupport.clearExplicitSelection();
                moveCurrentRowTo.accept(initialCursorRow);
                scrollToViewRow.accept(initialCursorRow);
            }
            return;
        }
        // The scan matches stable keys in model order, then maps the match to a view row, because
        // model and view indexes can differ. Null items are skipped, a null target entry skips
        // every item, and a match hidden in the view (row -1) ends the scan without moving
        // anything.
        for (int modelRow = 0; modelRow < items.size(); modelRow++) {
            FileItem item = items.get(modelRow);
            if (item == null || pendingNavigation.entry() == null
                    || !item.stableKey().equals(pendingNavigation.entry().stableKey())) {
                continue;
            }
            int viewRow = rowLookupSupport.findViewRowByStableKey(itemView(), item.stableKey());
            if (viewRow >= 0) {
                // Cursor-only navigation clears the explicit selection; otherwise the target
                // becomes the single selected row. Both scroll the row into view.
                if (pendingNavigation.cursorOnly()) {
                    selectionSupport.clearExplicitSelection();
                    moveCurrentRowTo.accept(viewRow);
                } else {
                    selectionSupport.setExplicitSelectionToViewRow(viewRow);
                    moveCurrentRowTo.accept(viewRow);
                }
                scrollToViewRow.accept(viewRow);
            }
            return;
        }
    }

    /**
     * An active panel may fall back to the initial cursor row; an inactive one only restores
     * remembered keys and never invents a cursor.
     */
    void updateSelectionAfterRefresh() {
        if (activeSupplier.getAsBoolean()) {
            ensureActivePanelSelection();
            return;
        }
        restoreRememberedSelectionIfPresent();
    }

    void restoreRememberedSelectionIfPresent() {
        // During a refresh the restore is recorded with the coordinator instead of being applied
        // now.
        if (refreshCoordinator.inProgress()) {
            refreshCoordinator.requestSelectionRestoreAfterRefresh();
            return;
        }
        if (itemCount() == 0) {
            return;
        }
        List<Integer> rememberedRows = findRememberedViewRows();
        if (rememberedRows.isEmpty()) {
            return;
        }
        applyRememberedSelection(rememberedRows);
    }

    void restoreRememberedCursorIfPresent() {
        if (refreshCoordinator.inProgress()) {
            refreshCoordinator.requestCursorRestoreAfterRefresh();
            return;
        }
        if (itemCount() == 0) {
            return;
        }
        // Yields -1 when no remembered cursor key exists or its item is not in the current view.
        int rememberedCursorRow = resolveRememberedCursorViewRow();
        if (rememberedCursorRow < 0) {
            return;
        }
        moveCurrentRowTo.accept(rememberedCursorRow);
        scrollToViewRow.accept(rememberedCursorRow);
        refreshSummary.run();
    }

    void ensureActiveSelectionLater() {
        // All conditions are read when the task runs, not when it is queued, so a panel that
        // became inactive, started refreshing or emptied in the meantime is left untouched. An
        // existing selection is kept and only the cursor is repaired.
        SwingUtilities.invokeLater(() -> {
            if (!activeSupplier.getAsBoolean() || refreshCoordinator.inProgress() || itemCount() == 0) {
                return;
            }
            if (!selectionModel.isEmpty()) {
                ensureCurrentRowPresent();
                return;
            }
            ensureActivePanelSelection();
            ensureCurrentRowPresent();
        });
    }

    /**
     * Priority is remembered selection first, then remembered cursor, then the initial cursor row.
     * For example, remembered keys found at rows 4 and 7 select both rows and put the cursor on
     * the remembered cursor row, or on row 4 when there is none.
     */
    void ensureActivePanelSelection() {
        List<Integer> rememberedRows = findRememberedViewRows();
        if (!shouldUpdateSelection(!rememberedRows.isEmpty())) {
            return;
        }
        if (!rememberedRows.isEmpty()) {
            applyRememberedSelection(rememberedRows);
            return;
        }
        // Computed up front but used only when no remembered cursor row exists.
        int initialCursorRow = rowLookupSupport.initialCursorViewRow(itemView());
        int rememberedCursorRow = resolveRememberedCursorViewRow();
        if (rememberedCursorRow >= 0) {
            selectionSupport.clearExplicitSelection();
            moveCurrentRowTo.accept(rememberedCursorRow);
            scrollToViewRow.accept(rememberedCursorRow);
            refreshSummary.run();
            return;
        }
        if (initialCursorRow < 0) {
            return;
        }
        selectionSupport.clearExplicitSelection();
        moveCurrentRowTo.accept(initialCursorRow);
        scrollToViewRow.accept(initialCursorRow);
        refreshSummary.run();
    }

    void ensureCurrentRowPresent() {
        if (!activeSupplier.getAsBoolean() || refreshCoordinator.inProgress() || itemCount() == 0) {
            return;
        }
        int currentRow = currentViewRowSupplier.getAsInt();
        // A current row inside [0, itemCount) is kept; -1, or a row past the end after the list
        // shrank, triggers the fallback. Unlike ensureActivePanelSelection this only moves the
        // cursor: no scroll, no summary refresh, no selection change.
        if (currentRow >= 0 && currentRow < itemCount()) {
            return;
        }
        int rememberedCursorRow = resolveRememberedCursorViewRow();
        if (rememberedCursorRow >= 0) {
            moveCurrentRowTo.accept(rememberedCursorRow);
            return;
        }
        int initialCursorRow = rowLookupSupport.initialCursorViewRow(itemView());
        if (initialCursorRow >= 0) {
            moveCurrentRowTo.accept(initialCursorRow);
        }
    }

    void rememberCursorAtViewRow(int viewRow) {
        // With no view or no item at that row nothing is recorded, and the previous remembered
        // cursor key stays.
        FileItem item = rowLookupSupport.itemAtViewRow(itemView(), viewRow);
        if (item != null) {
            state.rememberCursorKey(item.stableKey());
        }
    }

    private void applyRememberedSelection(List<Integer> rowsToSelect) {
        selectionSupport.setExplicitSelectionForViewRows(rowsToSelect);
        // Cursor fallback takes the first row in remembered-key order, not view order: keys [b, a]
        // found at rows 5 and 2 put the cursor on row 5.
        int cursorRow = resolveRememberedCursorViewRow();
        if (cursorRow < 0) {
            cursorRow = rowsToSelect.get(0);
        }
        moveCurrentRowTo.accept(cursorRow);
        scrollToViewRow.accept(cursorRow);
        refreshSummary.run();
    }

    private boolean shouldUpdateSelection(boolean hasRememberedMatches) {
        // No update for an inactive, refreshing or empty panel, or when a selection already
        // exists. Without remembered matches, a current row already in range also blocks the
        // update so the user's cursor is not moved.
        if (!activeSupplier.getAsBoolean() || refreshCoordinator.inProgress() || itemCount() == 0) {
            return false;
        }
        if (!selectionModel.isEmpty()) {
            return false;
        }
        int currentRow = currentViewRowSupplier.getAsInt();
        if (!hasRememberedMatches && currentRow >= 0 && currentRow < itemCount()) {
            return false;
        }
        return hasRememberedMatches || itemCount() > 0;
    }

    private List<Integer> findRememberedViewRows() {
        return rowLookupSupport.findRememberedViewRows(itemView(), state.rememberedSelectionKeys());
    }

    private int resolveRememberedCursorViewRow() {
        return rowLookupSupport.findViewRowByStableKey(itemView(), state.rememberedCursorKey());
    }

    private int itemCount() {
        FilePanelItemView itemView = itemView();
        return itemView == null ? 0 : itemView.itemCount();
    }

    private FilePanelItemView itemView() {
        return itemViewSupplier == null ? null : itemViewSupplier.get();
    }
}
