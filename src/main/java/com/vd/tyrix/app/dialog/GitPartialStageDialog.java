/*
 * Shows a modeless dialog that lists one file's hunks in a two-column table of a check box and the
 * hunk header, with every hunk checked at the start. Selecting a row puts that hunk's preview text
 * into a read-only monospaced area. Pressing stage passes the `index()` values of the checked
 * hunks to the caller's consumer, then closes the dialog. The table model holds the per-row check
 * state. A model listener keeps the stage button and the header check box in step with it, and the
 * header renderer reads the model's all-checked state each time it paints.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.git.GitPartialStageFile;
import com.vd.tyrix.git.GitPartialStageHunk;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

final class GitPartialStageDialog {
    /**
     * Applied to the split pane, not the dialog, so `pack()` sizes the dialog around it plus the
     * header and button row.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(920, 560);
    private static final int CHECK_COLUMN = 0;
    private static final int HUNK_COLUMN = 1;

    private final GitPartialStageFile partialStageFile;
    private final Consumer<List<Integer>> stageHandler;
    private final HunkTableModel model;
    private final JTable table;
    private final JTextArea previewArea = new JTextArea();
    private final JButton stageButton = new JButton(I18n.tr("button.git_stage_selected_hunks"));

    private GitPartialStageDialog(GitPartialStageFile partialStageFile, Consumer<List<Integer>> stageHandler) {
        this.partialStageFile = partialStageFile;
        this.stageHandler = stageHandler;
        // A null file gives an empty model, though the static entry point returns before building
        // a dialog for a null or empty file.
        this.model = new HunkTableModel(partialStageFile == null ? List.of() : partialStageFile.hunks());
        this.table = new JTable(model);
    }

    /**
     * Does nothing for a null or empty file. A null `stageHandler` is allowed and keeps the stage
     * button disabled.
     */
    static void show(Component parent, GitPartialStageFile partialStageFile, Consumer<List<Integer>> stageHandler) {
        if (partialStageFile == null || partialStageFile.empty()) {
            return;
        }
        new GitPartialStageDialog(partialStageFile, stageHandler).show(parent);
    }

    private void show(Component parent) {
        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(owner, I18n.tr("dialog.git_partial_stage_title", partialStageFile.path()), Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel header = new JPanel(new GridLayout(0, 1, 0, 4));
        JLabel pathLabel = DialogUi.cappedWidthLabel(I18n.tr("dialog.git_partial_stage_path", partialStageFile.path()), 820);
        JLabel repositoryLabel = DialogUi.cappedWidthLabel(I18n.tr("dialog.git_partial_stage_repository", partialStageFile.repositoryRoot()), 820);
        header.add(pathLabel);
        header.add(repositoryLabel);

        configureTable();
        configurePreview();

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(table), new JScrollPane(previewArea));
        splitPane.setResizeWeight(0.32);
        splitPane.setPreferredSize(PREFERRED_SIZE);
        // Selecting the first row shows its preview as soon as the dialog opens, rather than an
        // empty preview area.
        if (table.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
            updatePreview();
        }
        // All rows start checked, so the button starts enabled whenever there is at least one hunk
        // and a handler.
        stageButton.setEnabled(!model.selectedHunkIndices().isEmpty() && stageHandler != null);
        // The consumer receives each hunk's own `index()` value, not its row position. The dialog
        // is disposed even when nothing was checked.
        stageButton.addActionListener(event -> {
            List<Integer> selected = model.selectedHunkIndices();
            if (!selected.isEmpty() && stageHandler != null) {
                stageHandler.accept(selected);
            }
            dialog.dispose();
        });

        JButton closeButton = new JButton(I18n.tr("button.close"));
        closeButton.addActionListener(event -> dialog.dispose());

        dialog.setContentPane(DialogUi.contentPanel(
                header,
                splitPane,
                DialogUi.buttonRow(stageButton, closeButton)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> table);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    private void configureTable() {
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Equal minimum and maximum widths pin the check column at 44 pixels.
        table.getColumnModel().getColumn(CHECK_COLUMN).setMinWidth(44);
        table.getColumnModel().getColumn(CHECK_COLUMN).setMaxWidth(44);
        table.getColumnModel().getColumn(CHECK_COLUMN).setHeaderRenderer(new CheckBoxHeaderRenderer());
        table.getColumnModel().getColumn(HUNK_COLUMN).setPreferredWidth(250);
        // With reordering off, the view column index from `columnAtPoint` always equals the model
        // index that `CHECK_COLUMN` names.
        table.getTableHeader().setReorderingAllowed(false);
        // Clicking the checkbox column header toggles all hunks at once.
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                // If every row is checked, a click unchecks all rows; if even one is unchecked, a
                // click checks all rows.
                if (table.getTableHeader().columnAtPoint(event.getPoint()) == CHECK_COLUMN) {
                    model.setAllSelected(!model.allSelected());
                }
            }
        });
        table.getModel().addTableModelListener(event -> {
            // A single toggle arrives with column 0, `setAllSelected` arrives with column -1 (all
            // columns), and a first row of -1 marks a header or structure change. Each of these
            // can change the checked set, so the button state and header check box are refreshed.
            if (event.getColumn() == CHECK_COLUMN || event.getColumn() == -1 || event.getFirstRow() == -1) {
                stageButton.setEnabled(!model.selectedHunkIndices().isEmpty() && stageHandler != null);
                table.getTableHeader().repaint();
            }
        });
        table.getSelectionModel().addListSelectionListener(event -> {
            // Skips intermediate events while a selection drag is still in progress.
            if (!event.getValueIsAdjusting()) {
                updatePreview();
            }
        });
    }

    private void configurePreview() {
        previewArea.setEditable(false);
        previewArea.setLineWrap(false);
        previewArea.setWrapStyleWord(false);
        // Keeps the area's current font size but switches to a monospaced face so diff columns
        // line up.
        previewArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, previewArea.getFont().getSize()));
    }

    private void updatePreview() {
        int row = table.getSelectedRow();
        // Maps the view row to a model row before the lookup. With no selection the preview is
        // cleared.
        GitPartialStageHunk hunk = row < 0 ? null : model.hunkAt(table.convertRowIndexToModel(row));
        previewArea.setText(hunk == null ? "" : hunk.preview());
        // Moves the caret to the start so the preview is scrolled to its first line, not left
        // where the previous text ended.
        previewArea.setCaretPosition(0);
    }

    /**
     * Keeps `selected` as a list parallel to `hunks`, with one flag per row, in the same order and
     * of the same size.
     */
    private static final class HunkTableModel extends AbstractTableModel {
        private final List<GitPartialStageHunk> hunks;
        private final List<Boolean> selected;

        private HunkTableModel(List<GitPartialStageHunk> hunks) {
            // `List.copyOf` takes a fixed snapshot and throws on null elements.
            this.hunks = hunks == null ? List.of() : List.copyOf(hunks);
            this.selected = new ArrayList<>();
            for (int index = 0; index < this.hunks.size(); index++) {
                selected.add(Boolean.TRUE);
            }
        }

        @Override
        public int getRowCount() {
            return hunks.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            if (column == HUNK_COLUMN) {
                return I18n.tr("dialog.git_partial_stage_column_hunk");
            }
            return "";
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columnIndex == CHECK_COLUMN ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == CHECK_COLUMN;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            GitPartialStageHunk hunk = hunks.get(rowIndex);
            // The check column shows the row's flag; every other column shows the hunk header
            // text.
            return columnIndex == CHECK_COLUMN ? selected.get(rowIndex) : hunk.header();
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            // Edits to the header column or to out-of-range rows are ignored.
            if (columnIndex != CHECK_COLUMN || rowIndex < 0 || rowIndex >= selected.size()) {
                return;
            }
            // Any value other than `Boolean.TRUE`, including null, stores false.
            selected.set(rowIndex, Boolean.TRUE.equals(value));
            fireTableCellUpdated(rowIndex, columnIndex);
        }

        private GitPartialStageHunk hunkAt(int rowIndex) {
            return rowIndex < 0 || rowIndex >= hunks.size() ? null : hunks.get(rowIndex);
        }

        /**
         * Returns `index()` values in row order. For example, with three hunks whose indices are
         * 0, 1 and 2 and the second one unchecked, the result is [0, 2].
         */
        private List<Integer> selectedHunkIndices() {
            List<Integer> result = new ArrayList<>();
            for (int index = 0; index < hunks.size(); index++) {
                if (index < selected.size() && Boolean.TRUE.equals(selected.get(index))) {
                    result.add(hunks.get(index).index());
                }
            }
            return result;
        }

        private boolean allSelected() {
            // An empty model counts as not all checked, so the header box shows unchecked when
            // there are no rows.
            return !selected.isEmpty() && selected.stream().allMatch(Boolean.TRUE::equals);
        }

        private void setAllSelected(boolean value) {
            if (selected.isEmpty()) {
                return;
            }
            for (int index = 0; index < selected.size(); index++) {
                selected.set(index, value);
            }
            // Fires a single update covering every row. The listener sees column -1 and refreshes
            // the button and header once.
            fireTableRowsUpdated(0, selected.size() - 1);
        }
    }

    /**
     * An inner, non-static class so it can read the enclosing dialog's model. The same instance is
     * returned for every header paint.
     */
    private final class CheckBoxHeaderRenderer extends JCheckBox implements TableCellRenderer {
        private CheckBoxHeaderRenderer() {
            setHorizontalAlignment(JCheckBox.CENTER);
            setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            // Copies the header's colours and font so the check box matches the other header
            // cells. Without a table, the check box keeps its own defaults.
            JTableHeader header = table == null ? null : table.getTableHeader();
            if (header != null) {
                setForeground(header.getForeground());
                setBackground(header.getBackground());
                setFont(header.getFont());
            }
            setSelected(GitPartialStageDialog.this.model.allSelected());
            // Greys out the header box when there are no hunks to toggle.
            setEnabled(GitPartialStageDialog.this.model.getRowCount() > 0);
            return this;
        }
    }
}
