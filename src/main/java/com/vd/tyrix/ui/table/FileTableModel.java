package com.vd.tyrix.ui.table;

import com.vd.tyrix.model.FileItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Rows of a file panel in listing order, one column per FileTableColumn. Sorting happens in the
 * table's row sorter, so model rows never move.
 */
public final class FileTableModel extends AbstractTableModel {
    private List<FileItem> items = List.of();

    /**
     * Unmodifiable, in model order.
     */
    public List<FileItem> items() {
        return items;
    }

    /**
     * The list is copied; null stands for an empty listing.
     */
    public void setItems(List<FileItem> items) {
        this.items = items == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(items));
        fireTableDataChanged();
    }

    /**
     * Null for a row outside the model.
     */
    public FileItem getItemAt(int modelRow) {
        return modelRow < 0 || modelRow >= items.size() ? null : items.get(modelRow);
    }

    @Override
    public int getRowCount() {
        return items.size();
    }

    @Override
    public int getColumnCount() {
        return FileTableColumn.values().length;
    }

    @Override
    public String getColumnName(int column) {
        return FileTableColumn.byIndex(column).title();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return FileTableColumn.byIndex(columnIndex).columnClass();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return FileTableColumn.byIndex(columnIndex).valueOf(getItemAt(rowIndex));
    }
}
