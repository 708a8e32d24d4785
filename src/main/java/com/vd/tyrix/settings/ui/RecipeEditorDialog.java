/*
 * A modal editor for a single recipe: its name, execution mode, the menus it shows in, and an
 * ordered list of steps. The static edit entry point builds the dialog, shows it modally and
 * returns the confirmed definition, or null when no OK was accepted. Steps are held in a local
 * working list that the inner table model reads directly, so each change to that list is followed
 * by a table event and a reselection that refreshes which step buttons are enabled. Secret keys of
 * removed steps are only collected while editing and are deleted from the secret store once submit
 * succeeds, so closing without OK leaves them in place.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.recipes.RecipeDefinition;
import com.vd.tyrix.operations.recipes.RecipeDisplayContext;
import com.vd.tyrix.operations.recipes.RecipeExecutionMode;
import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.operations.recipes.StepOutputKind;
import com.vd.tyrix.settings.storage.SecretStore;
import com.vd.tyrix.settings.storage.SystemSecretStore;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

final class RecipeEditorDialog extends JDialog {
    /**
     * Fixed preferred width for the page scroll pane; buildBody keeps the height computed from the
     * content and replaces only the width.
     */
    private static final int BODY_WIDTH = 900;

    private final JTextField nameField = new JTextField(28);
    private final JCheckBox mainMenuCheckBox = new JCheckBox();
    private final JCheckBox contextMenuCheckBox = new JCheckBox();
    private final JComboBox<ExecutionModeItem> executionModeCombo = new JComboBox<>();
    /**
     * Working copy of the recipe's steps; table row i is always steps.get(i), because the table
     * model reads this list directly.
     */
    private final List<RecipeStep> steps = new ArrayList<>();
    private final StepsTableModel stepsTableModel = new StepsTableModel();
    private final JTable stepsTable = new JTable(stepsTableModel);

    private final JButton addStepButton = new JButton();
    private final JButton editStepButton = new JButton();
    private final JButton removeStepButton = new JButton();
    private final JButton moveStepUpButton = new JButton();
    private final JButton moveStepDownButton = new JButton();
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();

    /**
     * Never null once the constructor has run. Its id is carried into the result and is used to
     * exclude this recipe from the duplicate-name check.
     */
    private final RecipeDefinition initialDefinition;
    /**
     * Null entries are filtered out here, so duplicateName can call recipe.id() without a null
     * check.
     */
    private final List<RecipeDefinition> existingRecipes;
    private final SecretStore secretStore;
    /**
     * Stays null unless submit passes every validation, which is how edit tells a confirmed edit
     * from a cancelled one.
     */
    private RecipeDefinition result;
    private final List<String> removedSecretKeys = new ArrayList<>();

    private RecipeEditorDialog(
            Window owner,
            RecipeDefinition initialDefinition,
            List<RecipeDefinition> existingRecipes,
            SecretStore secretStore
    ) {
        // DOCUMENT_MODAL makes setVisible(true) in edit block until dispose, so result is read
        // only after the user has finished.
        super(owner, I18n.tr("dialog.recipe_editor_title"), ModalityType.DOCUMENT_MODAL);
        this.initialDefinition = initialDefinition == null ? RecipeDefinition.blank() : initialDefinition;
        this.existingRecipes = existingRecipes == null
                ? List.of()
                : existingRecipes.stream().filter(Objects::nonNull).toList();
        this.secretStore = secretStore == null ? SystemSecretStore.DEFAULT : secretStore;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(true);
        // Order matters: configureFields adds the combo items before loadInitialValues tries to
        // select the initial execution mode, and the texts are set before pack measures the
        // buttons.
        configureFields();
        updateTexts();
        loadInitialValues();
        setContentPane(DialogUi.contentPanel(null, buildBody(), DialogUi.buttonRow(okButton, cancelButton)));
        DialogUi.applyDialogChrome(this);
        DialogUi.registerCloseOnEscape(this);
        FocusSupport.installDialogFocus(this, () -> nameField);
        pack();
        // Uses the packed size as the minimum, so the dialog can grow but cannot shrink below its
        // initial layout.
        setMinimumSize(getSize());
    }

    static RecipeDefinition edit(
            Window owner,
            RecipeDefinition initialDefinition,
            List<RecipeDefinition> existingRecipes,
            SecretStore secretStore
    ) {
        RecipeEditorDialog dialog = new RecipeEditorDialog(owner, initialDefinition, existingRecipes, secretStore);
        dialog.setLocationRelativeTo(owner);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        // Null unless submit ran to completion; closing the dialog any other way leaves the field
        // at its initial value.
        return dialog.result;
    }

    private void configureFields() {
        stepsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stepsTable.setFillsViewportHeight(true);
        stepsTable.getTableHeader().setReorderingAllowed(false);
        stepsTable.getSelectionModel().addListSelectionListener(event -> {
            // Skips the intermediate events fired while a selection change is still in progress,
            // so the buttons refresh once per settled selection.
            if (!event.getValueIsAdjusting()) {
                updateStepButtons();
            }
        });
        stepsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // A double click edits only when a row is selected, which matches the guard inside
                // editStep.
                if (event.getClickCount() == 2 && selectedStepRow() >= 0) {
                    editStep();
                }
            }
        });
        // Only these two modes are offered; selectExecutionMode finds the matching item by
        // scanning these entries.
        executionModeCombo.addItem(new ExecutionModeItem(RecipeExecutionMode.FOREGROUND));
        executionModeCombo.addItem(new ExecutionModeItem(RecipeExecutionMode.BACKGROUND));
        addStepButton.addActionListener(event -> addStep());
        editStepButton.addActionListener(event -> editStep());
        removeStepButton.addActionListener(event -> removeStep());
        moveStepUpButton.addActionListener(event -> moveStep(-1));
        moveStepDownButton.addActionListener(event -> moveStep(1));
        okButton.addActionListener(event -> submit());
        cancelButton.addActionListener(event -> dispose());
    }

    private void updateTexts() {
        mainMenuCheckBox.setText(I18n.tr("settings.recipes.context.main_menu"));
        contextMenuCheckBox.setText(I18n.tr("settings.recipes.context.context_menu"));
        addStepButton.setText(I18n.tr("settings.recipes.step.add"));
        editStepButton.setText(I18n.tr("settings.recipes.step.edit"));
        removeStepButton.setText(I18n.tr("settings.recipes.step.remove"));
        moveStepUpButton.setText(I18n.tr("settings.recipes.move_up"));
        moveStepDownButton.setText(I18n.tr("settings.recipes.move_down"));
        okButton.setText(I18n.tr("option_pane.ok"));
        cancelButton.setText(I18n.tr("option_pane.cancel"));
    }

    private void loadInitialValues() {
        nameField.setText(initialDefinition.name());
        mainMenuCheckBox.setSelected(initialDefinition.contexts().contains(RecipeDisplayContext.MAIN_MENU));
        contextMenuCheckBox.setSelected(initialDefinition.contexts().contains(RecipeDisplayContext.CONTEXT_MENU));
        selectExecutionMode(initialDefinition.executionMode());
        // Clear before addAll so that calling this again cannot leave stale steps in the list.
        steps.clear();
        steps.addAll(initialDefinition.steps());
        stepsTableModel.fireTableDataChanged();
        // Selects the first step so the edit and move buttons are usable straight away; with no
        // steps, updateStepButtons disables them.
        if (!steps.isEmpty()) {
            stepsTable.setRowSelectionInterval(0, 0);
        }
        updateStepButtons();
    }

    private JPanel buildBody() {
        JPanel page = SettingsLayoutSupport.createPage();

        JPanel general = SettingsLayoutSupport.createFormColumn();
        general.add(SettingsLayoutSupport.createFormRow("settings.recipes.field.name", nameField));
        general.add(SettingsLayoutSupport.createFormRow("settings.recipes.field.execution_mode", executionModeCombo));
        general.add(SettingsLayoutSupport.createStandaloneRow(mainMenuCheckBox));
        general.add(SettingsLayoutSupport.createStandaloneRow(contextMenuCheckBox));
        page.add(SettingsLayoutSupport.createSection("settings.recipes.section.general", null, general));

        JPanel stepBody = SettingsLayoutSupport.createFormColumn();
        JScrollPane scrollPane = new JScrollPane(stepsTable);
        scrollPane.setPreferredSize(new java.awt.Dimension(820, 260));
        stepBody.add(scrollPane);
        stepBody.add(javax.swing.Box.createVerticalStrut(8));
        stepBody.add(DialogUi.buttonRow(addStepButton, editStepButton, removeStepButton, moveStepUpButton, moveStepDownButton));
        page.add(SettingsLayoutSupport.createSection("settings.recipes.section.steps", null, stepBody));

        JScrollPane pageScrollPane = SettingsLayoutSupport.createWidePageScrollPane(page);
        java.awt.Dimension preferred = pageScrollPane.getPreferredSize();
        pageScrollPane.setPreferredSize(new java.awt.Dimension(BODY_WIDTH, preferred.height));

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.add(pageScrollPane, BorderLayout.CENTER);
        return wrapper;
    }

    private void addStep() {
        // With three steps this passes row 3 and gets the output kind of step index 2, the step
        // the new one will follow; with an empty list it gets null.
        StepOutputKind previous = previousOutputKind(steps.size());
        RecipeStep edited = RecipeStepEditorDialog.edit(this, RecipeStep.copyStep(), previous, secretStore);
        // A null return from the step editor means the step dialog was not confirmed, and the list
        // is left untouched.
        if (edited == null) {
            return;
        }
        steps.add(edited);
        stepsTableModel.fireTableDataChanged();
        selectStepRow(steps.size() - 1);
    }

    private void editStep() {
        int row = selectedStepRow();
        if (row < 0 || row >= steps.size()) {
            return;
        }
        // The step's input depends on the step before it; for row 0 there is none, so null is
        // passed.
        StepOutputKind previous = previousOutputKind(row);
        RecipeStep edited = RecipeStepEditorDialog.edit(this, steps.get(row), previous, secretStore);
        if (edited == null) {
            return;
        }
        steps.set(row, edited);
        // The row count is unchanged, so a row-update event is enough and the current selection
        // survives it.
        stepsTableModel.fireTableRowsUpdated(row, row);
        selectStepRow(row);
    }

    private void removeStep() {
        int row = selectedStepRow();
        if (row < 0 || row >= steps.size()) {
            return;
        }
        // The step's secret key is recorded before the table is refreshed, since the removed step
        // can no longer be reached afterwards.
        RecipeStep removed = steps.remove(row);
        // The step's stored secret is deleted when the recipe is confirmed with OK; steps with no
        // key never touch the store.
        if (removed.secretKey() != null && !removed.secretKey().isBlank()) {
            removedSecretKeys.add(removed.secretKey());
        }
        // A data-changed event can drop the table selection, so a row is chosen again below.
        // Removing row 2 of three leaves two rows and selects min(2, 1) = 1, the new last row.
        stepsTableModel.fireTableDataChanged();
        if (!steps.isEmpty()) {
            selectStepRow(Math.min(row, steps.size() - 1));
        }
        updateStepButtons();
    }

    private void moveStep(int delta) {
        int row = selectedStepRow();
        int target = row + delta;
        // Both the source and target rows must be in range. For example, row 0 with delta -1 gives
        // target -1, so the move is ignored; this matches the disabled Up button.
        if (row < 0 || row >= steps.size() || target < 0 || target >= steps.size()) {
            return;
        }
        // Remove followed by add at the target swaps neighbours. For example, moving row 1 up
        // takes it out and inserts it at index 0, which shifts the old row 0 down to 1.
        RecipeStep step = steps.remove(row);
        steps.add(target, step);
        stepsTableModel.fireTableDataChanged();
        selectStepRow(target);
    }

    // Output kind of the step just before the given row, or null when there is none.
    private StepOutputKind previousOutputKind(int row) {
        // A row equal to steps.size() is allowed, because addStep asks about the position just
        // after the last step.
        if (row <= 0 || row > steps.size()) {
            return null;
        }
        return steps.get(row - 1).outputKind();
    }

    private int selectedStepRow() {
        return stepsTable.getSelectedRow();
    }

    private void selectStepRow(int row) {
        // Out-of-range rows are ignored, so callers can pass computed indexes without checking
        // them first.
        if (row < 0 || row >= steps.size()) {
            return;
        }
        stepsTable.setRowSelectionInterval(row, row);
        updateStepButtons();
    }

    private void updateStepButtons() {
        int row = selectedStepRow();
        boolean hasSelection = row >= 0 && row < steps.size();
        editStepButton.setEnabled(hasSelection);
        removeStepButton.setEnabled(hasSelection);
        // Up is disabled on the first row and Down on the last; with one step both are disabled
        // while Edit and Remove stay enabled.
        moveStepUpButton.setEnabled(hasSelection && row > 0);
        moveStepDownButton.setEnabled(hasSelection && row < steps.size() - 1);
    }

    private void submit() {
        // The name is trimmed before both validation and storage, so a name made only of spaces
        // counts as missing.
        String name = nameField.getText() == null ? "" : nameField.getText().trim();
        if (name.isBlank()) {
            new AppDialogService().showMessage(this, I18n.tr("settings.recipes.error.name_required"),
                    I18n.tr("dialog.recipe_editor_title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (duplicateName(name)) {
            new AppDialogService().showMessage(this, I18n.tr("settings.recipes.error.duplicate_name"),
                    I18n.tr("dialog.recipe_editor_title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (steps.isEmpty()) {
            new AppDialogService().showMessage(this, I18n.tr("settings.recipes.error.steps_required"),
                    I18n.tr("dialog.recipe_editor_title"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Both boxes may be unchecked; an empty set of contexts is accepted.
        EnumSet<RecipeDisplayContext> contexts = EnumSet.noneOf(RecipeDisplayContext.class);
        if (mainMenuCheckBox.isSelected()) {
            contexts.add(RecipeDisplayContext.MAIN_MENU);
        }
        if (contextMenuCheckBox.isSelected()) {
            contexts.add(RecipeDisplayContext.CONTEXT_MENU);
        }

        // List.copyOf makes an unmodifiable snapshot, so the returned definition cannot change
        // through the working list. The original id is kept, so an edit updates the same recipe.
        result = new RecipeDefinition(
                initialDefinition.id(),
                name,
                List.copyOf(steps),
                contexts,
                selectedExecutionMode()
        );
        // Secrets are deleted only here, after all checks have passed, so removing a step and then
        // cancelling keeps its secret.
        for (String key : removedSecretKeys) {
            secretStore.delete(key);
        }
        dispose();
    }

    /**
     * Skips the recipe being edited by matching its id, so re-saving under its own name is
     * allowed. The comparison ignores case, so "Backup" clashes with an existing "backup".
     */
    private boolean duplicateName(String name) {
        return existingRecipes.stream()
                .filter(recipe -> !recipe.id().equals(initialDefinition.id()))
                .anyMatch(recipe -> recipe.name().equalsIgnoreCase(name));
    }

    private RecipeExecutionMode selectedExecutionMode() {
        Object selected = executionModeCombo.getSelectedItem();
        // Falls back to FOREGROUND when nothing in the combo is selected.
        return selected instanceof ExecutionModeItem item ? item.mode() : RecipeExecutionMode.FOREGROUND;
    }

    private void selectExecutionMode(RecipeExecutionMode mode) {
        // A null mode is treated as FOREGROUND; if no item matches, the combo keeps its current
        // selection.
        RecipeExecutionMode effective = mode == null ? RecipeExecutionMode.FOREGROUND : mode;
        for (int index = 0; index < executionModeCombo.getItemCount(); index++) {
            if (executionModeCombo.getItemAt(index).mode() == effective) {
                executionModeCombo.setSelectedIndex(index);
                return;
            }
        }
    }

    /**
     * Holds no data of its own and reads the dialog's steps list on every call, so each mutation
     * must be followed by a matching fire call or the table goes stale.
     */
    private final class StepsTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return steps.size();
        }

        @Override
        public int getColumnCount() {
            // Must stay in step with the column cases of getColumnName and getValueAt.
            return 4;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case 0 -> I18n.tr("settings.recipes.step.column_type");
                case 1 -> I18n.tr("settings.recipes.step.column_source");
                case 2 -> I18n.tr("settings.recipes.step.column_target");
                case 3 -> I18n.tr("settings.recipes.step.column_conflict");
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            RecipeStep step = steps.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> RecipeStepEditorDialog.typeLabel(step.type());
                case 1 -> RecipeStepEditorDialog.locationLabel(step.source());
                // A step can have no target; such rows show an empty cell instead of a location
                // label.
                case 2 -> step.target() == null ? "" : RecipeStepEditorDialog.locationLabel(step.target());
                case 3 -> RecipeStepEditorDialog.conflictLabel(step.conflictPolicy());
                default -> "";
            };
        }
    }

    /**
     * Wraps an execution mode so the combo shows a translated label. JComboBox renders its items
     * through toString, which builds the key from the lowercased enum name, for example BACKGROUND
     * becomes settings.recipes.execution.background. Locale.ROOT keeps the lowercasing independent
     * of the default locale.
     */
    private record ExecutionModeItem(RecipeExecutionMode mode) {
        @Override
        public String toString() {
            return I18n.tr("settings.recipes.execution." + mode.name().toLowerCase(java.util.Locale.ROOT));
        }
    }
}
