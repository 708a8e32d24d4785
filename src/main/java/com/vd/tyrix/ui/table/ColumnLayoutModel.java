package com.vd.tyrix.ui.table;

import java.util.HashMap;
import java.util.Map;

/**
 * Column widths shared by coupled file tables, keyed by model column index. Only widths the user
 * set are held; a column without one keeps the width its table gives it.
 */
public final class ColumnLayoutModel {
    private final Map<Integer, Integer> widthsByModelIndex = new HashMap<>();

    /**
     * -1 when no width was stored for the column.
     */
    public synchronized int width(int modelIndex) {
        return widthsByModelIndex.getOrDefault(modelIndex, -1);
    }

    /**
     * Widths below 1 are ignored.
     */
    public synchronized void setWidth(int modelIndex, int width) {
        if (width > 0) {
            widthsByModelIndex.put(modelIndex, width);
        }
    }
}
