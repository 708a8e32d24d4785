/*
 * Drives keyboard, pointer and wildcard selection through a chain of supports that share one table
 * model, cursor model and panel state. The selection and restore supports read the cursor position
 * through cursorRow, so every assertion on the cursor sees the same value the supports use. The
 * cursor controller turns each key or click into cursor moves and selection changes, and the panel
 * state mirrors the cursor and marked entries as stable keys. In these tests the stable keys are
 * the file names.
 */
package com.vd.tyrix.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.state.FilePanelState;
import com.vd.tyrix.ui.table.FileTableModel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Cursor and explicit selection of a panel, wired as FilePanelSupportAssembly wires them.
 */
class FilePanelSelectionTest {
    private final FileTableModel model = new FileTableModel();
    private final FilePanelState state = new FilePanelState();
    private final FilePanelCursorModel cursorModel = new FilePanelCursorModel();
    /**
     * Collects the messages the wildcard support reports, so a pattern that cannot be used can be
     * counted.
     */
    private final List<String> statusMessages = new ArrayList<>();
    private FilePanelTableItemView itemView;
    private FilePanelSelectionSupport selectionSupport;
    private FilePanelCursorController cursorController;

    @BeforeEach
    void assemblePanelSelection() {
        JTable table = new JTable(model);
        itemView = new FilePanelTableItemView(table, model, new JScrollPane(table));
        Supplier<FilePanelItemView> itemViewSupplier = () -> itemView;
        FilePanelRowLookupSupport rowLookupSupport = new FilePanelRowLookupSupport();
        FilePanelSelectionModel selectionModel = new FilePanelSelectionModel();
        FilePanelRefreshCoordinator refreshCoordinator = new FilePanelRefreshCoordinator();
        selectionSupport = new FilePanelSelectionSupport(model, itemViewSupplier, rowLookupSupport, selectionModel,
                this::cursorRow, state, () -> true, refreshCoordinator::inProgress, () -> { });
        FilePanelRestoreSupport restoreSupport = new FilePanelRestoreSupport(itemViewSupplier, state, refreshCoordinator,
                rowLookupSupport, selectionModel, selectionSupport, () -> true, this::cursorRow, cursorModel::moveTo,
                row -> { }, () -> { });
        cursorController = new FilePanelCursorController(itemViewSupplier, rowLookupSupport, cursorModel,
                selectionSupport, restoreSupport, () -> { }, () -> { });
        // The table has no sorter, so view rows equal model rows: 0 is the parent entry, and 1 to
        // 4 are a.txt, b.txt, c.log and d.txt.
        model.setItems(List.of(FileItem.parent(null, null), file("a.txt"), file("b.txt"), file("c.log"), file("d.txt")));
    }

    @Test
    void keyboardMovesTheCursorAndMarksEntries() {
        // The first move lands on row 0, the parent entry.
        cursorController.moveCursorDown();
        assertEquals(0, cursorRow());
        // The parent entry is never marked, but the cursor still advances past it.
        cursorController.toggleSelectionAndAdvance();
        cursorController.toggleSelectionAndAdvance();
        assertEquals(List.of("a.txt"), selectionSupport.selectedStableKeys());
        assertEquals(2, cursorRow());

        // Extending down from row 2 adds b.txt and c.log to the already marked a.txt.
        cursorController.extendSelectionDown();
        assertEquals(List.of("a.txt", "b.txt", "c.log"), selectionSupport.selectedStableKeys());
        // With only five rows, a page down stops on the last row, 4; the panel state then
        // remembers d.txt as the cursor key and the three marked names.
        cursorController.moveCursorPageDown();
        assertEquals(4, cursorRow());
        assertEquals("d.txt", state.rememberedCursorKey());
        assertEquals(List.of("a.txt", "b.txt", "c.log"), state.rememberedSelectionKeys());

        // Selecting all marks the four files but not the parent entry.
        cursorController.selectAllEntries();
        assertEquals(List.of("a.txt", "b.txt", "c.log", "d.txt"), selectionSupport.selectedStableKeys());
        cursorController.moveCursorToTopRow();
        assertEquals(0, cursorRow());
    }

    @Test
    void clicksMoveTheCursorAndShiftOrControlClicksSelect() {
        // With the first flag set each click adds one row, so rows 1 and 3 end up marked together.
        cursorController.applySelectionAtViewRow(1, true, false);
        cursorController.applySelectionAtViewRow(3, true, false);
        assertEquals(List.of("a.txt", "c.log"), selectionSupport.selectedStableKeys());

        // A plain pointer move drops the explicit selection and only moves the cursor.
        cursorController.applyPointerCursorMove(2);
        assertFalse(selectionSupport.hasExplicitSelection());
        assertEquals(2, cursorRow());

        // With the second flag set the click selects the range from the cursor at row 2 through
        // row 4, and leaves the cursor on row 4.
        cursorController.applySelectionAtViewRow(4, false, true);
        assertEquals(List.of("b.txt", "c.log", "d.txt"), selectionSupport.selectedStableKeys());
        assertEquals(4, cursorRow());
    }

    @Test
    void wildcardSelectsAndUnselectsMatchingNames() {
        FilePanelWildcardSelectionSupport wildcardSupport =
                new FilePanelWildcardSelectionSupport(() -> itemView, selectionSupport, statusMessages::add);

        // The return value is the number of entries the pattern matched: the three .txt files
        // here.
        assertEquals(3, wildcardSupport.adjustSelectionByWildcard("*.txt", true));
        assertEquals(List.of("a.txt", "b.txt", "d.txt"), selectionSupport.selectedStableKeys());
        // Unselecting by [ab]* matches a.txt and b.txt, which leaves only d.txt marked.
        assertEquals(2, wildcardSupport.adjustSelectionByWildcard("[ab]*", false));
        assertEquals(List.of("d.txt"), selectionSupport.selectedStableKeys());
        // An unclosed bracket matches nothing and is reported through exactly one status message
        // instead of an exception.
        assertEquals(0, wildcardSupport.adjustSelectionByWildcard("[", true));
        assertEquals(1, statusMessages.size());
    }

    /**
     * Reads the cursor as a view row against the current item count; the supports receive this
     * method as their cursor-row source.
     */
    private int cursorRow() {
        return cursorModel.currentViewRow(itemView.itemCount());
    }

    private static FileItem file(String fileName) {
        // Each test entry is a one-byte file whose last argument, false, marks it as not a
        // directory, so only its name tells entries apart.
        return FileItem.from(null, null, fileName, 1, Instant.EPOCH, "", false);
    }
}
