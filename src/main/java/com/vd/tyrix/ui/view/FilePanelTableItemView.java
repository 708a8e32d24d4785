/*
 * Adapts a JTable backed by a FileTableModel to the FilePanelItemView interface, so callers work
 * only with view indexes (rows in sorted display order) while item lookups go through the model.
 * Each lookup converts between view and model rows with the table's row sorter. Paging comes from
 * the visible height divided by the row height. Out-of-range indexes give null or -1, or are
 * ignored, and never throw.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.table.FileTableModel;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;

final class FilePanelTableItemView implements FilePanelItemView {
    private final JTable table;
    private final FileTableModel tableModel;
    private final JScrollPane scrollPane;

    FilePanelTableItemView(JTable table, FileTableModel tableModel, JScrollPane scrollPane) {
        this.table = table;
        this.tableModel = tableModel;
        this.scrollPane = scrollPane;
    }

    @Override
    public JComponent component() {
        return table;
    }

    @Override
    public int itemCount() {
        return table.getRowCount();
    }

    @Override
    public FileItem itemAtViewIndex(int viewIndex) {
        if (viewIndex < 0 || viewIndex >= table.getRowCount()) {
            return null;
        }
        // A view index stops matching the model row once the row sorter reorders rows, so it must
        // be converted before reading the model.
        int modelRow = table.convertRowIndexToModel(viewIndex);
        return tableModel.getItemAt(modelRow);
    }

    @Override
    public int findViewIndexByStableKey(String stableKey) {
        if (stableKey == null) {
            return -1;
        }
        // Scans in model order and converts only the first matching item to a view index; a null
        // key or no match gives -1.
        for (int modelRow = 0; modelRow < tableModel.getRowCount(); modelRow++) {
            FileItem item = tableModel.getItemAt(modelRow);
            if (item != null && stableKey.equals(item.stableKey())) {
                return table.convertRowIndexToView(modelRow);
            }
        }
        return -1;
    }

    @Override
    public int viewIndexAtPoint(Point point) {
        if (point == null) {
            return -1;
        }
        // rowAtPoint already yields -1 for points below the last row or outside the table.
        return table.rowAtPoint(point);
    }

    @Override
    public int dropViewIndex(TransferHandler.TransferSupport support) {
        // Only a JTable drop location carries a row; a null support or any other location kind
        // gives -1.
        if (support != null
                && support.getDropLocation() instanceof JTable.DropLocation tableDropLocation) {
            return tableDropLocation.getRow();
        }
        return -1;
    }

    @Override
    public int pageStep() {
        // Clamped to at least 1 so the division below can never divide by zero.
        int rowHeight = Math.max(1, table.getRowHeight());
        // Takes the larger of the viewport extent and the table's visible rectangle, e.g. 480 px
        // at a row height of 24 gives a page of 20 rows; when both are zero or less, as before
        // layout, a fixed 10 is used.
        int extentHeight = Math.max(scrollPane.getViewport().getExtentSize().height, table.getVisibleRect().height);
        if (extentHeight <= 0) {
            return 10;
        }
        return Math.max(1, extentHeight / rowHeight);
    }

    @Override
    public int verticalStep() {
        return 1;
    }

    @Override
    public int horizontalStep() {
        return 0;
    }

    @Override
    public List<FileItem> visibleItems() {
        List<FileItem> items = new ArrayList<>();
        for (int viewIndex = 0; viewIndex < table.getRowCount(); viewIndex++) {
            FileItem item = itemAtViewIndex(viewIndex);
            if (item != null) {
                items.add(item);
            }
        }
        // Returns an unmodifiable snapshot in view (sorted) order, skipping rows whose item is
        // null.
        return List.copyOf(items);
    }

    @Override
    public void scrollToViewIndex(int viewIndex) {
        if (viewIndex < 0 || viewIndex >= table.getRowCount()) {
            return;
        }
        table.scrollRectToVisible(table.getCellRect(viewIndex, 0, true));
    }

    @Override
    public void repaintViewIndex(int viewIndex) {
        if (viewIndex < 0 || viewIndex >= table.getRowCount()) {
            return;
        }
        Rectangle rowBounds = table.getCellRect(viewIndex, 0, true);
        // Widens the column-0 cell rectangle to the full table width so the whole row repaints,
        // not just its first cell.
        rowBounds.x = 0;
        rowBounds.width = table.getWidth();
        table.repaint(rowBounds);
    }

    @Override
    public void repaintView() {
        table.repaint();
    }

    @Override
    public void setActive(boolean active) {
        // Both flags are switched together, so an inactive table takes focus neither from
        // traversal nor from a mouse click.
        table.setFocusable(active);
        table.setRequestFocusEnabled(active);
    }
}
