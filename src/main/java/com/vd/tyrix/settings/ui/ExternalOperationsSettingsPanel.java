/*
 * Keeps an ordered, editable list of external operation definitions and shows it in a six-column
 * table. loadFrom replaces the list and the shortcut supplier, and externalOperationSettings hands
 * back a snapshot. The add, edit, remove and move buttons, plus a double-click, change the list,
 * with the editor dialog supplying new or changed entries. The table model reads the list
 * directly, so each change is followed by a table-model event, then selectRow and
 * updateButtonState keep the selection and the enabled buttons in step. updateTexts rebuilds the
 * layout and the translated column headers.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.ExternalOperationContext;
import com.vd.tyrix.settings.model.ExternalOperationDefinition;
import com.vd.tyrix.settings.model.ExternalOperationRunMode;
import com.vd.tyrix.settings.model.ExternalOperationSettings;
import com.vd.tyrix.settings.model.ShortcutSettings;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public final class ExternalOperationsSettingsPanel extends JPanel {
    private static final int TABLE_PREFERRED_WIDTH = 980;
    private static final int TABLE_PREFERRED_HEIGHT = 280;
    private static final int NAME_COLUMN_WIDTH = 180;
    private static final int CONDITION_COLUMN_WIDTH = 210;
    private static final int RUN_COLUMN_WIDTH = 110;
    private static final int LOCATION_COLUMN_WIDTH = 150;
    private static final int SHORTCUT_COLUMN_WIDTH = 130;
    private static final int PROGRAM_COLUMN_WIDTH = 250;

    /**
     * Backing list shared with the table model. No row sorter is installed, so a table row index
     * is the same as an index here.
     */
    private final List<ExternalOperationDefinition> commands = new ArrayList<>();
    private final ExternalOperationsTableModel tableModel = new ExternalOperationsTableModel();
    private final JTable table = new JTable(tableModel);
    private final JButton addButton = new JButton();
    private final JButton editButton = new JButton();
    private final JButton removeButton = new JButton();
    private final JButton moveUpButton = new JButton();
    private final JButton moveDownButton = new JButton();
    private final JPanel page = SettingsLayoutSupport.createPage();
    /**
     * Queried each time the editor opens rather than once, so the dialog gets whatever shortcut
     * settings the supplier returns at that moment.
     */
    private java.util.function.Supplier<ShortcutSettings> shortcutSettingsSupplier = ShortcutSettings::defaults;

    /**
     * Listeners are wired once here; updateTexts builds the layout and sizes the columns, and can
     * run again later without adding duplicate listeners.
     */
    public ExternalOperationsSettingsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        add(page);
        configureTable();
        configureButtons();
        updateTexts();
    }

    /**
     * A null settings object or a null operations list leaves the list empty, and a null supplier
     * falls back to the defaults. updateButtonState runs at the end because with an empty list no
     * selection event fires to refresh the buttons.
     */
    public void loadFrom(ExternalOperationSettings settings, java.util.function.Supplier<ShortcutSettings> shortcutSettingsSupplier) {
        commands.clear();
        if (settings != null && settings.operations() != null) {
            commands.addAll(settings.operations());
        }
        this.shortcutSettingsSupplier = shortcutSettingsSupplier == null ? ShortcutSettings::defaults : shortcutSettingsSupplier;
        tableModel.fireTableDataChanged();
        if (!commands.isEmpty()) {
            table.setRowSelectionInterval(0, 0);
        }
        updateButtonState();
    }

    public ExternalOperationSettings externalOperationSettings() {
        // List.copyOf gives an unmodifiable snapshot, so later edits in this panel do not change
        // the returned settings; it rejects null elements.
        return new ExternalOperationSettings(List.copyOf(commands));
    }

    public void updateTexts() {
        addButton.setText(I18n.tr("settings.external_operations.add"));
        editButton.setText(I18n.tr("settings.external_operations.edit"));
        removeButton.setText(I18n.tr("settings.external_operations.remove"));
        moveUpButton.setText(I18n.tr("settings.external_operations.move_up"));
        moveDownButton.setText(I18n.tr("settings.external_operations.move_down"));

        // The page is cleared first so that repeated calls replace the section instead of stacking
        // a second copy.
        page.removeAll();
        JPanel body = SettingsLayoutSupport.createFormColumn();
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(TABLE_PREFERRED_WIDTH, TABLE_PREFERRED_HEIGHT));
        body.add(scrollPane);
        body.add(Box.createVerticalStrut(8));
        body.add(DialogUi.buttonRow(addButton, editButton, removeButton, moveUpButton, moveDownButton));
        page.add(SettingsLayoutSupport.createSection(
                "settings.external_operations.section.operations",
                "settings.external_operations.section.operations_description",
                body));
        // A structure change makes the JTable recreate its columns, which re-reads the translated
        // headers but drops any custom widths, so the widths are set again straight after.
        tableModel.fireTableStructureChanged();
        configureTableColumns();
        updateButtonState();
        revalidate();
        repaint();
    }

    private void configureTable() {
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowSelectionAllowed(true);
        table.setFillsViewportHeight(true);
        table.getTableHeader().setReorderingAllowed(false);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // The first click of a double-click has already selected the row, so the editor
                // opens on the clicked entry.
                if (event.getClickCount() == 2 && selectedRow() >= 0) {
                    editSelected();
                }
            }
        });
        table.getSelectionModel().addListSelectionListener(event -> {
            // Adjusting events are skipped so the buttons update once, after the selection
            // settles.
            if (!event.getValueIsAdjusting()) {
                updateButtonState();
            }
        });
    }

    private void configureButtons() {
        addButton.addActionListener(event -> addNew());
        editButton.addActionListener(event -> editSelected());
        removeButton.addActionListener(event -> removeSelected());
        moveUpButton.addActionListener(event -> moveSelected(-1));
        moveDownButton.addActionListener(event -> moveSelected(1));
    }

    private void addNew() {
        // The editor gets a blank definition plus the current list. A null result leaves the list
        // unchanged; otherwise the entry is appended and its new last row is selected.
        ExternalOperationDefinition edited = ExternalOperationEditorDialog.edit(ownerWindow(), ExternalOperationDefinition.blank(), commands, shortcutSettingsSupplier.get());
        if (edited == null) {
            return;
        }
        commands.add(edited);
        tableModel.fireTableDataChanged();
        selectRow(commands.size() - 1);
    }

    private void editSelected() {
        int row = selectedRow();
        if (row < 0 || row >= commands.size()) {
            return;
        }
        ExternalOperationDefinition edited = ExternalOperationEditorDialog.edit(ownerWindow(), commands.get(row), commands, shortcutSettingsSupplier.get());
        if (edited == null) {
            return;
        }
        // Replaces the entry in place, so its position and selection stay the same.
        commands.set(row, edited);
        tableModel.fireTableRowsUpdated(row, row);
        selectRow(row);
    }

    private void removeSelected() {
        int row = selectedRow();
        if (row < 0 || row >= commands.size()) {
            return;
        }
        // After removal the same index is selected, or the new last row if the last one went: with
        // 3 rows, removing row 2 selects min(2, 1) = 1.
        commands.remove(row);
        tableModel.fireTableDataChanged();
        if (!commands.isEmpty()) {
            selectRow(Math.min(row, commands.size() - 1));
        }
        // Still needed when the list becomes empty, because selectRow is then never called.
        updateButtonState();
    }

    /**
     * delta is -1 (up) or +1 (down). A move past either end is ignored, so the first row cannot
     * move up. Example: row 0 moving down is removed, then reinserted at index 1.
     */
    private void moveSelected(int delta) {
        int row = selectedRow();
        if (row < 0 || row >= commands.size()) {
            return;
        }
        int target = row + delta;
        if (target < 0 || target >= commands.size()) {
            return;
        }
        ExternalOperationDefinition definition = commands.remove(row);
        commands.add(target, definition);
        tableModel.fireTableDataChanged();
        selectRow(target);
    }

    private void selectRow(int row) {
        if (row < 0 || row >= commands.size()) {
            return;
        }
        table.setRowSelectionInterval(row, row);
        // The scroll is deferred to a later event, so the cell rectangle is measured after the
        // table has handled the data change.
        SwingUtilities.invokeLater(() -> table.scrollRectToVisible(table.getCellRect(row, 0, true)));
        updateButtonState();
    }

    private int selectedRow() {
        return table.getSelectedRow();
    }

    private void updateButtonState() {
        int row = selectedRow();
        // The bounds check against the list as well as the sign guards against a selection index
        // left over from a longer list.
        boolean hasSelection = row >= 0 && row < commands.size();
        addButton.setEnabled(true);
        editButton.setEnabled(hasSelection);
        removeButton.setEnabled(hasSelection);
        moveUpButton.setEnabled(hasSelection && row > 0);
        // Down is enabled only when the selected row is not the last one; up only when it is not
        // the first.
        moveDownButton.setEnabled(hasSelection && row >= 0 && row < commands.size() - 1);
    }

    private void configureTableColumns() {
        // Widths are applied only when the column model holds exactly the model's six columns.
        if (table.getColumnModel().getColumnCount() != 6) {
            return;
        }
        // The third argument is the minimum width, which stops a column from being squeezed below
        // it when the table is resized.
        configureColumn(table.getColumnModel().getColumn(0), NAME_COLUMN_WIDTH, 150);
        configureColumn(table.getColumnModel().getColumn(1), CONDITION_COLUMN_WIDTH, 160);
        configureColumn(table.getColumnModel().getColumn(2), RUN_COLUMN_WIDTH, 90);
        configureColumn(table.getColumnModel().getColumn(3), LOCATION_COLUMN_WIDTH, 120);
        configureColumn(table.getColumnModel().getColumn(4), SHORTCUT_COLUMN_WIDTH, 110);
        configureColumn(table.getColumnModel().getColumn(5), PROGRAM_COLUMN_WIDTH, 220);
    }

    private static void configureColumn(TableColumn column, int preferredWidth, int minWidth) {
        column.setPreferredWidth(preferredWidth);
        column.setMinWidth(minWidth);
    }

    private Window ownerWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }

    /**
     * Reads the panel's list live, without a copy. The column order here must match the width
     * order in configureTableColumns.
     */
    private final class ExternalOperationsTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return commands.size();
        }

        @Override
        public int getColumnCount() {
            return 6;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case 0 -> I18n.tr("settings.external_operations.column_name");
                case 1 -> I18n.tr("settings.external_operations.column_condition");
                case 2 -> I18n.tr("settings.external_operations.column_run");
                case 3 -> I18n.tr("settings.external_operations.column_locations");
                case 4 -> I18n.tr("settings.external_operations.column_shortcut");
                case 5 -> I18n.tr("settings.external_operations.column_program");
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            ExternalOperationDefinition definition = commands.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> definition.name();
                case 1 -> describeCondition(definition);
                case 2 -> describeRunMode(definition.runMode());
                case 3 -> describeContexts(definition);
                case 4 -> definition.shortcutDisplayText();
                case 5 -> definition.program();
                default -> "";
            };
        }

        private String describeCondition(ExternalOperationDefinition definition) {
            // A maximum of 0 means no upper bound. For example min 1, max 3 gives "1-3", while min
            // 1, max 0 gives "1+". With files only and extensions jpg and png, the parts are the
            // count text, the files label and "jpg, png", joined by " / ".
            String count = definition.maxSelectionCount() > 0
                    ? definition.minSelectionCount() + "-" + definition.maxSelectionCount()
                    : definition.minSelectionCount() + "+";
            java.util.List<String> parts = new java.util.ArrayList<>();
            parts.add(I18n.tr("settings.external_operations.condition.count", count));
            if (definition.allowFiles() && definition.allowDirectories()) {
                parts.add(I18n.tr("settings.external_operations.condition.files_and_dirs"));
            } else if (definition.allowFiles()) {
                parts.add(I18n.tr("settings.external_operations.condition.files"));
            } else {
                parts.add(I18n.tr("settings.external_operations.condition.dirs"));
            }
            if (!definition.extensions().isEmpty()) {
                parts.add(String.join(", ", definition.extensions()));
            }
            return String.join(" / ", parts);
        }

        private String describeRunMode(ExternalOperationRunMode runMode) {
            // Any mode other than PER_ENTRY is shown as "once".
            return runMode == ExternalOperationRunMode.PER_ENTRY
                    ? I18n.tr("settings.external_operations.run_mode.per_entry")
                    : I18n.tr("settings.external_operations.run_mode.once");
        }

        /**
         * Labels always come out main menu first, then context menu, whatever order the contexts
         * are stored in; with neither present the cell is an empty string.
         */
        private String describeContexts(ExternalOperationDefinition definition) {
            java.util.List<String> labels = new java.util.ArrayList<>();
            if (definition.contexts().contains(ExternalOperationContext.MAIN_MENU)) {
                labels.add(I18n.tr("settings.external_operations.context.main_menu"));
            }
            if (definition.contexts().contains(ExternalOperationContext.CONTEXT_MENU)) {
                labels.add(I18n.tr("settings.external_operations.context.context_menu"));
            }
            return String.join(", ", labels);
        }
    }
}
