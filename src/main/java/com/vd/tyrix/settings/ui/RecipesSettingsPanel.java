/*
 * Edits an ordered, in-memory list of recipe definitions shown in a four-column table. loadFrom
 * fills the list from a settings object, the buttons and double-click change it, and
 * operationRecipeSettings hands back a copy. The table model reads the outer list directly, so
 * each change is followed by a model event and then a selection step that recomputes which buttons
 * are enabled. Adding and editing go through RecipeEditorDialog.edit, where a null result leaves
 * everything unchanged. Removing a recipe also deletes the secret-store entries named by its
 * steps, and updateTexts rebuilds the whole page so it can run again after the language changes.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.recipes.OperationRecipeSettings;
import com.vd.tyrix.operations.recipes.RecipeDefinition;
import com.vd.tyrix.operations.recipes.RecipeDisplayContext;
import com.vd.tyrix.operations.recipes.RecipeExecutionMode;
import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.settings.storage.SecretStore;
import com.vd.tyrix.settings.storage.SystemSecretStore;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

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

public final class RecipesSettingsPanel extends JPanel {

    private static final int TABLE_PREFERRED_WIDTH = 820;
    private static final int TABLE_PREFERRED_HEIGHT = 280;

    /**
     * The model reads this list by index, and no row sorter is installed, so a table row index is
     * used directly as a list index throughout.
     */
    private final List<RecipeDefinition> recipes = new ArrayList<>();
    private final RecipesTableModel tableModel = new RecipesTableModel();
    private final JTable table = new JTable(tableModel);
    private final JButton addButton = new JButton();
    private final JButton editButton = new JButton();
    private final JButton removeButton = new JButton();
    private final JButton moveUpButton = new JButton();
    private final JButton moveDownButton = new JButton();
    private final JPanel page = SettingsLayoutSupport.createPage();
    /**
     * Shared by the editor dialog and by deleteRecipeSecrets, so secrets written while editing and
     * those deleted on removal use the same store.
     */
    private final SecretStore secretStore = SystemSecretStore.DEFAULT;

    public RecipesSettingsPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        add(page);

        configureTable();
        configureButtons();

        // The table and buttons must be configured before this call, because updateTexts builds
        // the layout and then sizes the columns the table creates.
        updateTexts();
    }

    public void loadFrom(OperationRecipeSettings settings) {
        recipes.clear();
        // A null argument loads the default recipes instead of leaving the panel empty.
        OperationRecipeSettings effective = settings == null ? OperationRecipeSettings.defaults() : settings;
        recipes.addAll(effective.recipes());
        tableModel.fireTableDataChanged();
        // Selecting row 0 fires the selection listener, but an empty list fires nothing, so the
        // direct updateButtonState call below is what disables the buttons in that case.
        if (!recipes.isEmpty()) {
            table.setRowSelectionInterval(0, 0);
        }
        updateButtonState();
    }

    public OperationRecipeSettings operationRecipeSettings() {
        // A snapshot: later edits in the panel do not change settings already returned.
        return new OperationRecipeSettings(List.copyOf(recipes));
    }

    public void updateTexts() {
        addButton.setText(I18n.tr("settings.recipes.add"));
        editButton.setText(I18n.tr("settings.recipes.edit"));
        removeButton.setText(I18n.tr("settings.recipes.remove"));
        moveUpButton.setText(I18n.tr("settings.recipes.move_up"));
        moveDownButton.setText(I18n.tr("settings.recipes.move_down"));

        page.removeAll();
        JPanel body = SettingsLayoutSupport.createFormColumn();
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(TABLE_PREFERRED_WIDTH, TABLE_PREFERRED_HEIGHT));
        body.add(scrollPane);
        body.add(Box.createVerticalStrut(8));
        body.add(DialogUi.buttonRow(addButton, editButton, removeButton, moveUpButton, moveDownButton));
        page.add(SettingsLayoutSupport.createSection(
            "settings.recipes.section.recipes",
            "settings.recipes.section.recipes_description",
            body));
        // Rebuilding the columns from the model picks up the translated header names but drops any
        // column widths set earlier, which is why the widths are applied again right after.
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
                // The first click of the pair has already selected the row, so the editor opens on
                // the row that was double-clicked.
                if (event.getClickCount() == 2 && selectedRow() >= 0) {
                    editSelected();
                }
            }
        });
        table.getSelectionModel().addListSelectionListener(event -> {
            // Skips the intermediate events fired while a selection is still being dragged.
            if (!event.getValueIsAdjusting()) {
                updateButtonState();
            }
        });
    }

    private void configureButtons() {
        addButton.addActionListener(event -> addNew());
        editButton.addActionListener(event -> editSelected());
        removeButton.addActionListener(event -> removeSelected());
        // Delta -1 moves the selected recipe one row up and +1 one row down.
        moveUpButton.addActionListener(event -> moveSelected(-1));
        moveDownButton.addActionListener(event -> moveSelected(1));
    }

    private void addNew() {
        RecipeDefinition edited = RecipeEditorDialog.edit(ownerWindow(), RecipeDefinition.blank(), recipes, secretStore);
        if (edited == null) {
            return;
        }
        recipes.add(edited);
        tableModel.fireTableDataChanged();
        // New recipes go at the end and become the selection.
        selectRow(recipes.size() - 1);
    }

    private void editSelected() {
        int row = selectedRow();
        if (row < 0 || row >= recipes.size()) {
            return;
        }
        RecipeDefinition edited = RecipeEditorDialog.edit(ownerWindow(), recipes.get(row), recipes, secretStore);
        if (edited == null) {
            return;
        }
        recipes.set(row, edited);
        // The row count is unchanged, so only that row is repainted and the index stays valid.
        tableModel.fireTableRowsUpdated(row, row);
        selectRow(row);
    }

    private void removeSelected() {
        int row = selectedRow();
        if (row < 0 || row >= recipes.size()) {
            return;
        }
        // The step secrets are deleted as soon as the recipe is removed, not when the settings are
        // read back.
        deleteRecipeSecrets(recipes.remove(row));
        tableModel.fireTableDataChanged();
        if (!recipes.isEmpty()) {
            // The selection stays at the same index, or moves to the new last row: removing row 4
            // of 5 leaves 4 rows, so min(4, 3) selects row 3.
            selectRow(Math.min(row, recipes.size() - 1));
        }
        // Still needed when the list has just become empty, because selectRow is skipped then.
        updateButtonState();
    }

    private void moveSelected(int delta) {
        int row = selectedRow();
        if (row < 0 || row >= recipes.size()) {
            return;
        }
        int target = row + delta;
        // Moves past either end are ignored; for example row 0 with delta -1 gives target -1.
        if (target < 0 || target >= recipes.size()) {
            return;
        }
        // Removing and then inserting at the target swaps two neighbours: for [A, B, C], moving B
        // down gives [A, C] and then [A, C, B].
        RecipeDefinition definition = recipes.remove(row);
        recipes.add(target, definition);
        tableModel.fireTableDataChanged();
        selectRow(target);
    }

    private void deleteRecipeSecrets(RecipeDefinition recipe) {
        if (recipe == null || recipe.steps() == null || secretStore == null) {
            return;
        }
        // Every non-blank step key is deleted once per step, so a key used by two steps is deleted
        // twice.
        recipe.steps().stream()
            .map(RecipeStep::secretKey)
            .filter(key -> key != null && !key.isBlank())
            .forEach(secretStore::delete);
    }

    private int selectedRow() {
        return table.getSelectedRow();
    }

    private void selectRow(int row) {
        if (row < 0 || row >= recipes.size()) {
            return;
        }
        table.setRowSelectionInterval(row, row);
        // Scrolling is deferred so it runs after the table has handled the model event and laid
        // out its rows.
        SwingUtilities.invokeLater(() -> table.scrollRectToVisible(table.getCellRect(row, 0, true)));
        updateButtonState();
    }

    private void updateButtonState() {
        int row = selectedRow();
        boolean hasSelection = row >= 0 && row < recipes.size();
        editButton.setEnabled(hasSelection);
        removeButton.setEnabled(hasSelection);
        moveUpButton.setEnabled(hasSelection && row > 0);
        // With three recipes, row 0 enables only move down, row 2 only move up, and row 1 both.
        moveDownButton.setEnabled(hasSelection && row < recipes.size() - 1);
    }

    private void configureTableColumns() {
        // Widths are applied only when the column model holds exactly the four model columns.
        if (table.getColumnModel().getColumnCount() != 4) {
            return;
        }
        configureColumn(table.getColumnModel().getColumn(0), 260, 160);
        configureColumn(table.getColumnModel().getColumn(1), 120, 80);
        configureColumn(table.getColumnModel().getColumn(2), 210, 140);
        configureColumn(table.getColumnModel().getColumn(3), 160, 120);
    }

    private static void configureColumn(TableColumn column, int preferredWidth, int minWidth) {
        column.setPreferredWidth(preferredWidth);
        column.setMinWidth(minWidth);
    }

    private Window ownerWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }

    private final class RecipesTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return recipes.size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case 0 -> I18n.tr("settings.recipes.column_name");
                case 1 -> I18n.tr("settings.recipes.column_steps");
                case 2 -> I18n.tr("settings.recipes.column_locations");
                case 3 -> I18n.tr("settings.recipes.column_mode");
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            RecipeDefinition recipe = recipes.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> recipe.name();
                // The steps column shows the number of steps, not the steps themselves.
                case 1 -> recipe.steps().size();
                case 2 -> describeContexts(recipe.contexts());
                case 3 -> label(recipe.executionMode());
                default -> "";
            };
        }
    }

    /**
     * Labels always appear in the order main menu, then context menu, separated by a comma; a null
     * or empty set gives an empty string.
     */
    private static String describeContexts(Set<RecipeDisplayContext> contexts) {
        List<String> labels = new ArrayList<>();
        if (contexts != null && contexts.contains(RecipeDisplayContext.MAIN_MENU)) {
            labels.add(I18n.tr("settings.recipes.context.main_menu"));
        }
        if (contexts != null && contexts.contains(RecipeDisplayContext.CONTEXT_MENU)) {
            labels.add(I18n.tr("settings.recipes.context.context_menu"));
        }
        return String.join(", ", labels);
    }

    private static String label(RecipeExecutionMode mode) {
        // A null mode is shown as FOREGROUND, and the key is lowercased with Locale.ROOT so it
        // stays the same whatever the default locale; FOREGROUND becomes
        // settings.recipes.execution.foreground.
        return I18n.tr("settings.recipes.execution." + (mode == null ? RecipeExecutionMode.FOREGROUND : mode).name().toLowerCase(Locale.ROOT));
    }
}
