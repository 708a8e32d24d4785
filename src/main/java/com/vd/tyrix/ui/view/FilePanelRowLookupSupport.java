/*
 * Stateless lookups that translate between view rows, items and stable keys through a
 * FilePanelItemView, treating a null view as empty: item lookups give null and row lookups give
 * -1. The parent entry is recognised by the name "..". The initial cursor row prefers a parent
 * entry at row 0, otherwise the first non-null row that is not a parent entry.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Выполняет чистые lookup-операции от строки панели, stable key и доступных представлений списка.
 */
final class FilePanelRowLookupSupport {
    FileItem itemAtViewRow(FilePanelItemView itemView, int viewRow) {
        return itemView == null ? null : itemView.itemAtViewIndex(viewRow);
    }

    String stableKeyAtViewRow(FilePanelItemView itemView, int viewRow) {
        FileItem item = itemAtViewRow(itemView, viewRow);
        return item == null ? null : item.stableKey();
    }

    boolean rowTargetsParentEntry(FilePanelItemView itemView, int viewRow) {
        FileItem item = itemAtViewRow(itemView, viewRow);
        return item != null && "..".equals(item.name());
    }

    int findViewRowByStableKey(FilePanelItemView itemView, String stableKey) {
        return itemView == null ? -1 : itemView.findViewIndexByStableKey(stableKey);
    }

    /**
     * Rows follow the order of rememberedKeys and unmatched keys are dropped: keys [x, y, z] with
     * y absent, x at row 3 and z at row 1 give [3, 1].
     */
    List<Integer> findRememberedViewRows(FilePanelItemView itemView, List<String> rememberedKeys) {
        List<Integer> rowsToSelect = new ArrayList<>();
        for (String rememberedKey : rememberedKeys) {
            int viewRow = findViewRowByStableKey(itemView, rememberedKey);
            if (viewRow >= 0) {
                rowsToSelect.add(viewRow);
            }
        }
        return rowsToSelect;
    }

    /**
     * Skips parent entries and null items; -1 when every row is one of those or the view has no
     * rows.
     */
    int firstSelectableViewRow(FilePanelItemView itemView) {
        if (itemView == null) {
            return -1;
        }
        for (int viewRow = 0; viewRow < itemView.itemCount(); viewRow++) {
            if (!rowTargetsParentEntry(itemView, viewRow) && itemAtViewRow(itemView, viewRow) != null) {
                return viewRow;
            }
        }
        return -1;
    }

    /**
     * Rows ["..", a] give 0 through the parent check; rows [a, b] also give 0, but through
     * firstSelectableViewRow.
     */
    int initialCursorViewRow(FilePanelItemView itemView) {
        if (itemView == null || itemView.itemCount() == 0) {
            return -1;
        }
        if (rowTargetsParentEntry(itemView, 0)) {
            return 0;
        }
        return firstSelectableViewRow(itemView);
    }
}
