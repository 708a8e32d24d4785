package com.vd.tyrix.ui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JTable;

/**
 * Column widths shared by coupled file tables, keyed by model column index, and the tables that
 * share them. Only widths the user set are held; a column without one keeps the width its table
 * gives it. A table is held weakly, so a closed panel's table is let go.
 */
public final class ColumnLayoutModel {
    private final Map<Integer, Integer> widthsByModelIndex = new HashMap<>();
    private final Set<JTable> coupledTables = Collections.newSetFromMap(new WeakHashMap<>());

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

    /**
     * False when the table was coupled already.
     */
    synchronized boolean couple(JTable table) {
        return coupledTables.add(table);
    }

    synchronized List<JTable> coupledTablesOtherThan(JTable table) {
        List<JTable> others = new ArrayList<>(coupledTables);
        others.remove(table);
        return others;
    }
}
