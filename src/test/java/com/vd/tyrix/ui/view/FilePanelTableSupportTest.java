/*
 * Checks the sorting and column layout that FilePanelTableSupport puts on a JTable over a
 * FileTableModel. The first test configures the table and loads a mixed list. It then reads rows
 * back through the row sorter in the default order, by size and by name in both directions, and
 * checks that the parent entry stays first each time. The second test switches the details view
 * with and without the extension column and compares the modified column's fixed width. The
 * helpers map each view row to its model row, because the sorter reorders rows without touching
 * the model.
 */
package com.vd.tyrix.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.settings.model.FilePanelColumnSettings;
import com.vd.tyrix.ui.state.FilePanelState;
import com.vd.tyrix.ui.table.FileTableColumn;
import com.vd.tyrix.ui.table.FileTableModel;
import com.vd.tyrix.ui.table.FileTableSortState;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class FilePanelTableSupportTest {

    @Test
    void tableSortsByTheChosenColumnAndDirectionWithTheParentEntryOnTop() {
        FileTableModel model = new FileTableModel();
        JTable table = new JTable(model);
        FilePanelTableSupport tableSupport = new FilePanelTableSupport();
        // configureTable takes a drop support; this one offers no items and no move, which is
        // enough for sorting.
        FilePanelDropSupport dropSupport = new FilePanelDropSupport(
                () -> null, new FilePanelRowLookupSupport(), new FilePanelState(), List::of, () -> false, null);
        tableSupport.configureTable(table, model, dropSupport, new FilePanelActions() { }, () -> { },
                () -> { }, () -> { }, () -> { }, () -> { });
        model.setItems(List.of(
                file("b.txt", 300),
                file("a.zip", 10),
                directory("docs"),
                FileItem.parent(null, null),
                file("c.txt", 20)));

        // The default order puts the folder right after the parent entry, then b.txt and c.txt
        // ahead of a.zip.
        assertEquals(List.of("..", "docs", "b.txt", "c.txt", "a.zip"), names(table, model));

        tableSupport.applySortState(table, FileTableSortState.explicit(FileTableColumn.SIZE.index(), FileTableSortState.Direction.DESCENDING));
        // By size descending the order is 300, 20, 10, then the folder with size -1 last, while
        // the parent entry stays on top.
        assertEquals(List.of("..", "b.txt", "c.txt", "a.zip", "docs"), names(table, model));
        assertEquals(FileTableSortState.explicit(FileTableColumn.SIZE.index(), FileTableSortState.Direction.DESCENDING),
                tableSupport.sortState(table));

        // A header click on another column sorts ascending by it; the second click reverses it.
        table.getRowSorter().toggleSortOrder(FileTableColumn.NAME.index());
        // Display names drop the extension, so a.zip shows as a; in name order ascending the
        // folder falls after c.
        assertEquals(List.of("..", "a", "b", "c", "docs"), displayNames(table, model));
        table.getRowSorter().toggleSortOrder(FileTableColumn.NAME.index());
        assertEquals(FileTableSortState.Direction.DESCENDING, tableSupport.sortState(table).direction());
        // Reversed, the parent entry still leads instead of moving to the end.
        assertEquals(List.of("..", "docs", "c", "b", "a"), displayNames(table, model));
    }

    @Test
    void fixedColumnWidthsStayOnTheirOwnColumnsWhenAnotherColumnIsHidden() {
        JTable table = new JTable(new FileTableModel());
        FilePanelTableSupport tableSupport = new FilePanelTableSupport();
        FilePanelColumnSizingSupport sizingSupport = new FilePanelColumnSizingSupport();
        tableSupport.applyViewMode(table, FilePanelViewMode.DETAILS, false, FilePanelColumnSettings.defaults());
        // The same null second argument is passed before and after the change, so only the set of
        // visible columns differs between the two measurements.
        sizingSupport.applyFixedColumnWidths(table, null);
        int modifiedWidth = widthOf(table, FileTableColumn.MODIFIED);

        // Hiding the extension column can change where other columns sit in the view, which
        // widthOf accounts for.
        tableSupport.applyViewMode(table, FilePanelViewMode.DETAILS, false, FilePanelColumnSettings.defaults().withExtension(false));
        sizingSupport.applyFixedColumnWidths(table, null);

        assertEquals(modifiedWidth, widthOf(table, FileTableColumn.MODIFIED));
    }

    private static int widthOf(JTable table, FileTableColumn column) {
        // Looks the column up by its model index converted to a view index, so the same logical
        // column is measured even when a hidden column shifts view positions.
        return table.getColumnModel().getColumn(table.convertColumnIndexToView(column.index())).getWidth();
    }

    private static FileItem file(String fileName, long size) {
        return FileItem.from(null, null, fileName, size, Instant.EPOCH, "", false);
    }

    private static FileItem directory(String fileName) {
        // Folders carry size -1, which puts them below every file in a size-descending sort.
        return FileItem.from(null, null, fileName, -1, Instant.EPOCH, "", true);
    }

    private static List<String> names(JTable table, FileTableModel model) {
        List<String> names = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            names.add(model.getItemAt(table.convertRowIndexToModel(row)).fileName());
        }
        return names;
    }

    private static List<String> displayNames(JTable table, FileTableModel model) {
        List<String> names = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            // name() is the display form the assertions compare, such as a for a.zip, while
            // fileName() in names keeps the full name.
            names.add(model.getItemAt(table.convertRowIndexToModel(row)).name());
        }
        return names;
    }
}
