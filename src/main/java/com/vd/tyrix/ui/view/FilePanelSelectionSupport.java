package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.state.FilePanelState;
import com.vd.tyrix.ui.table.FileTableModel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Покрывает explicit selection, remembered selection snapshot и selection-aware распознавание parent entry.
 */
final class FilePanelSelectionSupport {
    private final FileTableModel tableModel;
    private final Supplier<FilePanelItemView> itemViewSupplier;
    private final FilePanelRowLookupSupport rowLookupSupport;
    private final FilePanelSelectionModel selectionModel;
    private final IntSupplier currentViewRowSupplier;
    private final FilePanelState state;
    private final BooleanSupplier activeSupplier;
    private final BooleanSupplier refreshInProgressSupplier;
    private final Runnable refreshSummaryAndRepaintTable;
    private Runnable stateChangeListener = () -> {
    };

    /**
     * Создаёт selection-support для одной панели.
     */
    FilePanelSelectionSupport(FileTableModel tableModel,
                              Supplier<FilePanelItemView> itemViewSupplier,
                              FilePanelRowLookupSupport rowLookupSupport,
                              FilePanelSelectionModel selectionModel,
                              IntSupplier currentViewRowSupplier,
                              FilePanelState state,
                              BooleanSupplier activeSupplier,
                              BooleanSupplier refreshInProgressSupplier,
                              Runnable refreshSummaryAndRepaintTable) {
        this.tableModel = tableModel;
        this.itemViewSupplier = itemViewSupplier;
        this.rowLookupSupport = rowLookupSupport;
        this.selectionModel = selectionModel;
        this.currentViewRowSupplier = currentViewRowSupplier;
        this.state = state;
        // A null supplier falls back to "inactive", so an empty selection never clears the
        // remembered snapshot of such a panel.
        this.activeSupplier = activeSupplier == null ? () -> false : activeSupplier;
        // A null supplier falls back to "no refresh running".
        this.refreshInProgressSupplier = refreshInProgressSupplier == null ? () -> false : refreshInProgressSupplier;
        // A null callback falls back to a no-op, so selection changes still update remembered
        // state and notify the listener, just without a repaint.
        this.refreshSummaryAndRepaintTable = refreshSummaryAndRepaintTable == null ? () -> {
        } : refreshSummaryAndRepaintTable;
    }

    /**
     * Возвращает explicit-selected пути без синтетического parent entry "..".
     */
    List<Path> selectedPaths() {
        List<Path> selected = new ArrayList<>();
        // Iterates in visible row order, so the result follows the table order, not the order keys
        // were added. Keys of items filtered out of the view are dropped even if the selection
        // model still holds them.
        for (FileItem item : selectionSourceItems()) {
            if (item == null || !selectionModel.contains(item.stableKey())) {
                continue;
            }
            // The parent entry is recognised by name only. Items with a null path are also
            // skipped, so this list can be shorter than selectedStableKeys().
            if (!"..".equals(item.name()) && item.path() != null) {
                selected.add(item.path());
            }
        }
        return selected;
    }

    /**
     * Возвращает explicit-selected stableKey без синтетического parent entry "..".
     */
    List<String> selectedStableKeys() {
        List<String> selected = new ArrayList<>();
        for (FileItem item : selectionSourceItems()) {
            if (item == null || !selectionModel.contains(item.stableKey())) {
                continue;
            }
            if (!"..".equals(item.name())) {
                selected.add(item.stableKey());
            }
        }
        return selected;
    }

    /**
     * Проверяет explicit selection для строки по view-row.
     */
    boolean isViewRowExplicitlySelected(int viewRow) {
        return selectionModel.contains(stableKeyAtViewRow(viewRow));
    }

    /**
     * Проверяет, удерживает ли панель хотя бы одну explicit-selected строку.
     */
    boolean hasExplicitSelection() {
        // Counts through selectedStableKeys(), so a held key that is not visible, or that belongs
        // to "..", does not count.
        return !selectedStableKeys().isEmpty();
    }

    /**
     * Явно записывает текущий explicit-selection snapshot по путям.
     */
    void rememberExplicitSelectionPaths(List<Path> paths) {
        state.rememberSelection(paths);
    }

    /**
     * Явно записывает snapshot explicit-selection по stableKey.
     */
    void rememberExplicitSelectionKeys(List<String> keys) {
        state.rememberSelectionKeys(keys);
    }

    /**
     * Явно записывает remembered cursor по пути.
     */
    void rememberCursor(Path path) {
        state.rememberCursor(path);
    }

    /**
     * Явно записывает remembered cursor по stableKey.
     */
    void rememberCursorKey(String stableKey) {
        state.rememberCursorKey(stableKey);
    }

    /**
     * Очищает remembered selection/cursor snapshot текущей панели без удаления session-state.
     */
    void clearRememberedNavigationState() {
        // Empty values are written instead of removing the panel state itself.
        state.rememberSelectionKeys(List.of());
        state.rememberCursorKey(null);
    }

    /**
     * Подключает listener локального изменения remembered state текущей панели.
     */
    void setStateChangeListener(Runnable stateChangeListener) {
        this.stateChangeListener = stateChangeListener == null ? () -> {
        } : stateChangeListener;
    }

    /**
     * Сообщает владельцу session-state, что selection/cursor конкретной панели изменились.
     */
    void notifyStateChanged() {
        stateChangeListener.run();
    }

    /**
     * Явно очищает весь selection-state.
     */
    void clearExplicitSelection() {
        // clear() reports whether anything changed, so clearing an already empty selection causes
        // no repaint and no notification.
        if (selectionModel.clear()) {
            selectionChanged();
        }
    }

    /**
     * Сбрасывает range anchor без очистки текущего explicit selection.
     */
    void clearRangeSelectionAnchor() {
        selectionModel.clearRangeAnchor();
    }

    /**
     * Явно заменяет selection текущей строкой.
     */
    void setExplicitSelectionToViewRow(int viewRow) {
        String stableKey = stableKeyAtViewRow(viewRow);
        // A missing key or the parent row clears the whole selection instead of keeping the old
        // one. Setting the selection to ".." therefore deselects everything.
        if (stableKey == null || rowTargetsParentEntry(viewRow)) {
            clearExplicitSelection();
            return;
        }
        selectionModel.replaceWith(stableKey);
        selectionChanged();
    }

    /**
     * Явно добавляет строку по view-row в explicit selection.
     */
    void addExplicitSelectionAtViewRow(int viewRow) {
        String stableKey = stableKeyAtViewRow(viewRow);
        // Unlike the replace variant, a missing key or the parent row leaves the selection
        // untouched.
        if (stableKey == null || rowTargetsParentEntry(viewRow)) {
            return;
        }
        if (selectionModel.add(stableKey)) {
            selectionChanged();
        }
    }

    /**
     * Явно убирает строку по view-row из explicit selection.
     */
    void removeExplicitSelectionAtViewRow(int viewRow) {
        String stableKey = stableKeyAtViewRow(viewRow);
        // Only an actual removal fires selectionChanged.
        if (selectionModel.remove(stableKey)) {
            selectionChanged();
        }
    }

    /**
     * Переключает explicit-selected flag конкретной строки по view-row.
     */
    void toggleExplicitSelectionAtViewRow(int viewRow) {
        // For the parent row this takes the add branch, which ignores it.
        if (isViewRowExplicitlySelected(viewRow)) {
            removeExplicitSelectionAtViewRow(viewRow);
        } else {
            addExplicitSelectionAtViewRow(viewRow);
        }
    }

    /**
     * Синхронизирует explicit selection по диапазону view-row выделения таблицы.
     */
    void setExplicitSelectionForInterval(int index0, int index1, boolean additive) {
        List<String> intervalKeys = selectionKeysForInterval(index0, index1);
        // Unlike the single-row methods, selectionChanged fires here even when the keys did not
        // change.
        if (!additive) {
            selectionModel.replaceWithKeys(intervalKeys);
        } else {
            selectionModel.addAll(intervalKeys);
        }
        selectionChanged();
    }

    /**
     * Расширяет explicit selection по диапазону view-row от текущей строки или anchor shift-диапазона.
     */
    void extendExplicitSelectionToViewRow(int viewRow, boolean additive) {
        // The anchor is chosen in this order: the stored range anchor if its item is still in the
        // view, then the current row, then the target row itself. The last case gives a one-row
        // range. For example, with the anchor item at row 3 and a target of row 7, rows 3..7 are
        // used.
        int anchorRow = resolveSelectionAnchorViewRow();
        if (anchorRow < 0) {
            anchorRow = currentViewRowSupplier.getAsInt();
        }
        if (anchorRow < 0) {
            anchorRow = viewRow;
        }
        // This key is null when the anchor row has no key, and it is passed on unchanged.
        String anchorKey = stableKeyAtViewRow(anchorRow);
        List<String> intervalKeys = selectionKeysForInterval(anchorRow, viewRow);
        selectionModel.extendInterval(intervalKeys, anchorKey, additive);
        selectionChanged();
    }

    /**
     * Явно выбирает строки по набору view-row, исключая "..".
     */
    void setExplicitSelectionForViewRows(List<Integer> rowsToSelect) {
        List<String> selectedKeys = new java.util.ArrayList<>();
        // Unboxing means a null element in the list throws NullPointerException.
        for (int viewRow : rowsToSelect) {
            String stableKey = stableKeyAtViewRow(viewRow);
            if (stableKey == null || rowTargetsParentEntry(viewRow)) {
                continue;
            }
            selectedKeys.add(stableKey);
        }
        selectionModel.replaceWithKeys(selectedKeys);
        selectionChanged();
    }

    /**
     * Явно инвертирует текущий explicit selection.
     */
    void reverseExplicitSelection() {
        // Only view rows are walked, so selected items hidden by a filter are dropped from the
        // selection rather than kept.
        List<String> reversedKeys = new java.util.ArrayList<>();
        FilePanelItemView itemView = itemView();
        int itemCount = itemView == null ? 0 : itemView.itemCount();
        for (int viewRow = 0; viewRow < itemCount; viewRow++) {
            String stableKey = stableKeyAtViewRow(viewRow);
            if (stableKey == null || rowTargetsParentEntry(viewRow)) {
                continue;
            }
            if (!selectionModel.contains(stableKey)) {
                reversedKeys.add(stableKey);
            }
        }
        selectionModel.replaceWithKeys(reversedKeys);
        selectionChanged();
    }

    /**
     * Обновляет summary, repaint и remembered selection после локального изменения selection-model.
     */
    private void selectionChanged() {
        // The keys are read back through selectedStableKeys(), so the snapshot holds only visible,
        // non-parent keys in row order.
        List<String> selectedKeys = selectedStableKeys();
        // Пустой selection очищает remembered snapshot только в активной панели вне refresh.
        if (!selectedKeys.isEmpty()) {
            state.rememberSelectionKeys(selectedKeys);
        } else if (activeSupplier.getAsBoolean() && !refreshInProgressSupplier.getAsBoolean()) {
            state.rememberSelectionKeys(List.of());
        }
        // The repaint runs before the listener, so the listener already sees the updated
        // remembered state.
        refreshSummaryAndRepaintTable.run();
        notifyStateChanged();
    }

    /**
     * Возвращает stableKey-последовательность для диапазона промежуточных строк по двум view-row.
     */
    private List<String> selectionKeysForInterval(int index0, int index1) {
        List<String> keys = new java.util.ArrayList<>();
        // Both ends are clamped to 0..itemCount-1 and may come in either order. Example: (5, 2)
        // with 4 rows gives rows 2..3. With no item view, end is -1 and the list is empty.
        int start = Math.max(0, Math.min(index0, index1));
        FilePanelItemView itemView = itemView();
        int end = Math.min(itemView == null ? -1 : itemView.itemCount() - 1, Math.max(index0, index1));
        for (int viewRow = start; viewRow <= end; viewRow++) {
            String stableKey = stableKeyAtViewRow(viewRow);
            if (stableKey == null || rowTargetsParentEntry(viewRow)) {
                continue;
            }
            keys.add(stableKey);
        }
        return keys;
    }

    /**
     * Находит текущую view-row по stableKey anchor shift-диапазона или возвращает -1.
     */
    private int resolveSelectionAnchorViewRow() {
        String selectionAnchorKey = selectionModel.rangeAnchorKey();
        if (selectionAnchorKey == null) {
            return -1;
        }
        // The anchor is kept as a key, so it follows its item when rows are re-sorted or reloaded.
        return rowLookupSupport.findViewRowByStableKey(itemView(), selectionAnchorKey);
    }

    /**
     * Возвращает stableKey строки по view-row.
     */
    private String stableKeyAtViewRow(int viewRow) {
        return rowLookupSupport.stableKeyAtViewRow(itemView(), viewRow);
    }

    /**
     * Проверяет, относится ли view-row к synthetic parent entry.
     */
    private boolean rowTargetsParentEntry(int viewRow) {
        return rowLookupSupport.rowTargetsParentEntry(itemView(), viewRow);
    }

    /**
     * Возвращает актуальную read-model вкладки, если она уже подключена.
     */
    private FilePanelItemView itemView() {
        return itemViewSupplier == null ? null : itemViewSupplier.get();
    }

    /**
     * Возвращает список items для explicit selection, предпочитая filtered read-model вкладки.
     */
    private List<FileItem> selectionSourceItems() {
        // Prefers the filtered item view. Without one it falls back to every non-null model row,
        // unfiltered.
        FilePanelItemView itemView = itemView();
        if (itemView != null) {
            return itemView.visibleItems();
        }
        List<FileItem> items = new ArrayList<>();
        for (int modelRow = 0; modelRow < tableModel.getRowCount(); modelRow++) {
            FileItem item = tableModel.getItemAt(modelRow);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }
}
