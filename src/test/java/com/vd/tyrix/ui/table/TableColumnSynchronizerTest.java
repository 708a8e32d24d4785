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
        new TableColumnSynchronizer(layoutModel).attach(left, right);

        TableColumn leftName = left.getColumnModel().getColumn(FileTableColumn.NAME.index());
        left.getTableHeader().setResizingColumn(leftName);
        leftName.setWidth(240);
        left.getTableHeader().setResizingColumn(null);

        assertEquals(240, right.getColumnModel().getColumn(FileTableColumn.NAME.index()).getWidth());
        // A table coupled later starts with the same width.
        JTable later = new JTable(new FileTableModel());
        new TableColumnSynchronizer(layoutModel).applySavedLayout(later);
        assertEquals(240, later.getColumnModel().getColumn(FileTableColumn.NAME.index()).getPreferredWidth());
    }
}
