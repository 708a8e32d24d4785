/*
 * Checks that a column width dragged in one file table reaches every table coupled through the
 * same ColumnLayoutModel. This includes a table attached later by a second
 * TableColumnSynchronizer.
 */
package com.vd.tyrix.ui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.junit.jupiter.api.Test;

class TableColumnSynchronizerTest {

    @Test
    void aColumnWidthDraggedInOneTableIsTakenOverByTheCoupledTable() {
        ColumnLayoutModel layoutModel = new ColumnLayoutModel();
        JTable left = new JTable(new FileTableModel());
        JTable right = new JTable(new FileTableModel());
        // Both tables share one layout model through this synchronizer.
        new TableColumnSynchronizer(layoutModel).attach(left, right);

        TableColumn leftName = left.getColumnModel().getColumn(FileTableColumn.NAME.index());
        // The width is changed while the header reports a resizing column, the way it does during
        // a mouse drag.
        left.getTableHeader().setResizingColumn(leftName);
        leftName.setWidth(240);
        left.getTableHeader().setResizingColumn(null);

        assertEquals(240, right.getColumnModel().getColumn(FileTableColumn.NAME.index()).getWidth());
        // A table coupled later, as a new panel is, starts with the same width, and a width dragged
        // on it reaches every table of the model.
        JTable later = new JTable(new FileTableModel());
        // A second synchronizer shares the same model, so it sees the 240 already stored there.
        TableColumnSynchronizer laterSynchronizer = new TableColumnSynchronizer(layoutModel);
        laterSynchronizer.attach(later, left);
        // applySavedLayout copies the stored width into the new table's preferred width.
        laterSynchronizer.applySavedLayout(later);
        TableColumn laterName = later.getColumnModel().getColumn(FileTableColumn.NAME.index());
        assertEquals(240, laterName.getPreferredWidth());
        later.getTableHeader().setResizingColumn(laterName);
        laterName.setWidth(200);
        later.getTableHeader().setResizingColumn(null);

        // Both left and right take 200, including right, which was coupled only by the first
        // synchronizer, so the change travels through the shared model.
        assertEquals(200, left.getColumnModel().getColumn(FileTableColumn.NAME.index()).getWidth());
        assertEquals(200, right.getColumnModel().getColumn(FileTableColumn.NAME.index()).getWidth());
    }
}
