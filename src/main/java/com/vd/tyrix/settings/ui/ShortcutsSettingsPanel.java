/*
 * Shows every keyboard shortcut in a three-column table (section, action, current keys) and lets
 * the user edit, clear or reset the selected binding, or reset them all. The panel holds one
 * ShortcutSettings value. Each button action replaces it with the result of withBinding, clear,
 * reset or resetAll, notifies the table model so the affected rows repaint, and then recomputes
 * which buttons are enabled. Callers push settings in with loadFrom and read them back with
 * shortcutSettings(). Editing runs a capture dialog, then a reserved-key check and a conflict
 * check, before anything is stored.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.shortcuts.ShortcutDisplaySections;
import com.vd.tyrix.app.shortcuts.ShortcutId;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.ShortcutSettings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Optional;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public final class ShortcutsSettingsPanel extends JPanel {

    private static final int TABLE_PREFERRED_WIDTH = 780;
    private static final int TABLE_PREFERRED_HEIGHT = 320;
    private static final int SECTION_COLUMN_WIDTH = 150;
    private static final int ACTION_COLUMN_WIDTH = 390;
    private static final int SHORTCUT_COLUMN_WIDTH = 220;

    /**
     * Row order of the table: row index i is always shortcuts.get(i). The list is fixed at
     * construction, so the row count never changes afterwards.
     */
    private final List<ShortcutId> shortcuts;
    private final ShortcutTableModel tableModel = new ShortcutTableModel();
    private final JTable table = new JTable(tableModel);
    private final JButton editButton = new JButton();
    private final JButton clearButton = new JButton();
    private final JButton resetButton = new JButton();
    private final JButton resetAllButton = new JButton();
    private final JPanel page = SettingsLayoutSupport.createPage();
    private final AppDialogService dialogService = new AppDialogService();
    /**
     * Starts at the defaults so the table model and the button state have a value to read before
     * loadFrom is called.
     */
    private ShortcutSettings shortcutSettings = ShortcutSettings.defaults();

    public ShortcutsSettingsPanel() {
        this(true);
    }

    /**
     * When focusMenuShortcutAvailable is false, FOCUS_MENU_BAR is filtered out of the rows and
     * cannot be edited here; all other ids keep their orderedValues order.
     */
    public ShortcutsSettingsPanel(boolean focusMenuShortcutAvailable) {
        this.shortcuts = ShortcutId.orderedValues().stream()
                .filter(shortcutId -> focusMenuShortcutAvailable || shortcutId != ShortcutId.FOCUS_MENU_BAR)
                .toList();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        add(page);
        configureTable();
        configureButtons();
        // Runs last because it lays out the table and buttons that the two calls above have just
        // configured, and it also sets the first button state.
        updateTexts();
    }

    public void updateTexts() {
        editButton.setText(I18n.tr("settings.shortcuts.edit"));
        clearButton.setText(I18n.tr("settings.shortcuts.clear"));
        resetButton.setText(I18n.tr("settings.shortcuts.reset"));
        resetAllButton.setText(I18n.tr("settings.shortcuts.reset_all"));
        // A structure change makes the JTable rebuild its columns, which picks up the translated
        // header names. That rebuild discards the column widths, so they are applied again right
        // after.
        tableModel.fireTableStructureChanged();
        configureTableColumns();
        updateButtonState();

        // A fresh scroll pane is built on every call and the table moves into it; page.removeAll
        // below drops the previous layout, so repeated calls do not stack sections.
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.setPreferredSize(new Dimension(TABLE_PREFERRED_WIDTH, TABLE_PREFERRED_HEIGHT));

        JPanel actions = DialogUi.buttonRow(editButton, clearButton, resetButton, resetAllButton);

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        body.add(scrollPane, BorderLayout.CENTER);
        body.add(actions, BorderLayout.SOUTH);

        page.removeAll();
        page.add(SettingsLayoutSupport.createSection(
                "settings.shortcuts.section.keyboard",
                "settings.shortcuts.hint",
                body));

        revalidate();
        repaint();
    }

    public void loadFrom(ShortcutSettings shortcutSettings) {
        // Null falls back to the defaults, so the table and the buttons never read a null settings
        // value.
        this.shortcutSettings = shortcutSettings == null ? ShortcutSettings.defaults() : shortcutSettings;
        tableModel.fireTableDataChanged();
        // Selects the first row so Edit is usable at once. The guard matters because
        // setRowSelectionInterval(0, 0) throws IllegalArgumentException on a table with no rows.
        if (!shortcuts.isEmpty()) {
            table.setRowSelectionInterval(0, 0);
        }
        updateButtonState();
    }

    public ShortcutSettings shortcutSettings() {
        return shortcutSettings;
    }

    JTable tableComponent() {
        return table;
    }

    void refreshUiMetrics() {
        // Row height is the font's line height plus 8 pixels of padding, never below 22. For
        // example, a height of 17 gives 25, and a height of 12 gives 20, which is raised to 22.
        int preferredRowHeight = Math.max(22, table.getFontMetrics(table.getFont()).getHeight() + 8);
        table.setRowHeight(preferredRowHeight);
        configureTableColumns();
    }

    private void configureTable() {
        table.setModel(tableModel);
        table.setFillsViewportHeight(true);
        table.setRowSelectionAllowed(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With this mode, dragging a column border takes or gives width only from the columns to
        // its right.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.setPreferredScrollableViewportSize(new Dimension(TABLE_PREFERRED_WIDTH, TABLE_PREFERRED_HEIGHT));
        refreshUiMetrics();
        table.getSelectionModel().addListSelectionListener(event -> {
            // Skips the intermediate events fired while a selection is still being dragged, so the
            // buttons update once per final selection.
            if (!event.getValueIsAdjusting()) {
                updateButtonState();
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // A left double-click does the same thing as the Edit button.
                if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
                    editSelectedShortcut();
                }
            }
        });
    }

    private void configureButtons() {
        editButton.addActionListener(event -> editSelectedShortcut());
        clearButton.addActionListener(event -> clearSelectedShortcut());
        resetButton.addActionListener(event -> resetSelectedShortcut());
        resetAllButton.addActionListener(event -> resetAllShortcuts());
    }

    private void editSelectedShortcut() {
        ShortcutId shortcutId = selectedShortcutId();
        if (shortcutId == null) {
            return;
        }

        Window owner = SwingUtilities.getWindowAncestor(this);
        KeyStroke captured = ShortcutCaptureDialog.capture(
                owner,
                I18n.tr(shortcutId.labelKey()),
                shortcutSettings.primaryKeyStroke(shortcutId));
        // A null result means the capture was cancelled, and the binding stays as it was.
        if (captured == null) {
            return;
        }

        // The reserved check runs before the conflict check. On either warning the method returns
        // and shortcutSettings is left unchanged.
        if (shortcutSettings.isReserved(shortcutId, captured)) {
            dialogService.showMessage(owner, I18n.tr("error.shortcut_reserved"), I18n.tr("settings.shortcuts.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        Optional<ShortcutId> conflict = shortcutSettings.conflictingShortcut(shortcutId, captured);
        if (conflict.isPresent()) {
            dialogService.showMessage(owner,
                    I18n.tr("error.shortcut_conflict", I18n.tr(conflict.get().labelKey())),
                    I18n.tr("settings.shortcuts.title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        shortcutSettings = shortcutSettings.withBinding(shortcutId, captured);
        // Only the edited row changes, so only that row is repainted. The selection is still the
        // same row, because the dialog did not touch the table.
        tableModel.fireTableRowsUpdated(selectedRow(), selectedRow());
        updateButtonState();
    }

    private void clearSelectedShortcut() {
        ShortcutId shortcutId = selectedShortcutId();
        if (shortcutId == null) {
            return;
        }
        shortcutSettings = shortcutSettings.clear(shortcutId);
        tableModel.fireTableRowsUpdated(selectedRow(), selectedRow());
        updateButtonState();
    }

    private void resetSelectedShortcut() {
        ShortcutId shortcutId = selectedShortcutId();
        if (shortcutId == null) {
            return;
        }
        shortcutSettings = shortcutSettings.reset(shortcutId);
        tableModel.fireTableRowsUpdated(selectedRow(), selectedRow());
        updateButtonState();
    }

    private void resetAllShortcuts() {
        shortcutSettings = shortcutSettings.resetAll();
        // A whole-data change can clear the JTable selection, so the first row is selected again
        // only when nothing is left selected.
        tableModel.fireTableDataChanged();
        if (!shortcuts.isEmpty() && selectedRow() < 0) {
            table.setRowSelectionInterval(0, 0);
        }
        updateButtonState();
    }

    private ShortcutId selectedShortcutId() {
        int row = selectedRow();
        // The bounds check turns -1 (no selection) and any index outside the list into null, which
        // every action treats as "do nothing".
        return row >= 0 && row < shortcuts.size() ? shortcuts.get(row) : null;
    }

    private int selectedRow() {
        return table.getSelectedRow();
    }

    private void updateButtonState() {
        ShortcutId shortcutId = selectedShortcutId();
        boolean hasSelection = shortcutId != null;
        editButton.setEnabled(hasSelection);
        // Clear is enabled only when the selected action shows some key text, and Reset only when
        // it differs from its default. Reset all depends only on whether any override exists, not
        // on the selection.
        clearButton.setEnabled(hasSelection && !shortcutSettings.displayText(shortcutId).isBlank());
        resetButton.setEnabled(hasSelection && shortcutSettings.isCustomized(shortcutId));
        resetAllButton.setEnabled(!shortcutSettings.asOverrides().isEmpty());
    }

    private void configureTableColumns() {
        // Skips width setup unless the column model holds exactly the three model columns, so
        // getColumn(0..2) below cannot go out of range.
        if (table.getColumnModel().getColumnCount() != 3) {
            return;
        }
        // Each column gets a preferred width and a smaller minimum, for example 150 and 110 for
        // the section column, so the user cannot shrink it below 110.
        configureColumn(table.getColumnModel().getColumn(0), SECTION_COLUMN_WIDTH, 110);
        configureColumn(table.getColumnModel().getColumn(1), ACTION_COLUMN_WIDTH, 240);
        configureColumn(table.getColumnModel().getColumn(2), SHORTCUT_COLUMN_WIDTH, 160);
    }

    private void configureColumn(TableColumn column, int preferredWidth, int minWidth) {
        column.setPreferredWidth(preferredWidth);
        column.setMinWidth(minWidth);
    }

    /**
     * Reads live from the shortcuts list and the current shortcutSettings field, so replacing that
     * field and firing an event is enough to refresh the view.
     */
    private final class ShortcutTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return shortcuts.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            // Header names are translated each time they are requested, which is why a structure
            // change in updateTexts is enough to relabel them.
            return switch (column) {
                case 0 -> I18n.tr("settings.shortcuts.column_section");
                case 1 -> I18n.tr("settings.shortcuts.column_action");
                case 2 -> I18n.tr("settings.shortcuts.column_shortcut");
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            ShortcutId shortcutId = shortcuts.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> I18n.tr(ShortcutDisplaySections.displayLabelKey(shortcutId));
                case 1 -> I18n.tr(shortcutId.labelKey());
                case 2 -> {
                    String value = shortcutSettings.displayText(shortcutId);
                    // A blank display text, for example after Clear, is shown as the translated
                    // "unassigned" label instead of an empty cell.
                    yield value.isBlank() ? I18n.tr("settings.shortcuts.unassigned") : value;
                }
                default -> "";
            };
        }
    }
}
