/*
 * Modal Swing editor that loads one external operation definition into form fields, lets the user
 * change it, and returns a rebuilt definition only when the user confirms valid input. The static
 * edit entry point builds the dialog and shows it, then reads the result field after the dialog
 * closes. The constructor fills the combo boxes, sets the translated texts, loads the initial
 * values and only then lays out the body, because several layout sizes are measured from
 * components that already carry text. On OK, submit runs validateInputs, which checks required
 * fields, the selection range, the placeholders in every template and shortcut conflicts. Only a
 * passing submit assigns result before disposing. The captured shortcut lives in shortcutKeyStroke
 * and is shared by the capture and clear buttons, the display field, validation and submit.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.shortcuts.ShortcutId;
import com.vd.tyrix.app.shortcuts.ShortcutKeyStrokes;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.ExternalOperationContext;
import com.vd.tyrix.settings.model.ExternalOperationDefinition;
import com.vd.tyrix.settings.model.ExternalOperationPreviewPolicy;
import com.vd.tyrix.settings.model.ExternalOperationRefreshPolicy;
import com.vd.tyrix.settings.model.ExternalOperationRunMode;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

/**
 * Modal editor dialog for configuring one external operation definition.
 *
 * <p>The editor keeps the executable configuration together: command template,
 * accepted selections, execution mode, and shortcut configuration.</p>
 */
final class ExternalOperationEditorDialog extends JDialog {
    /**
     * Group 1 captures the text between "${" and the first following "}", so "--in=${inputPath}"
     * yields "inputPath"; at least one character is required, so "${}" is not matched at all and
     * passes validation as plain text.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)}");
    /**
     * Names are stored in lower case and validateTemplate lower-cases each token with Locale.ROOT
     * before the lookup, so "${InputPath}" and "${inputpath}" are both accepted; "prompt:" tokens
     * are handled before this set is consulted.
     */
    private static final Set<String> SUPPORTED_PLACEHOLDERS = Set.copyOf(Arrays.asList(
            "activedir",
            "activepath",
            "inactivedir",
            "inactivepath",
            "leftdir",
            "leftpath",
            "rightdir",
            "rightpath",
            "currentpath",
            "currentname",
            "selectedpath1",
            "selectedpath2",
            "selectedpaths",
            "inputpath",
            "inputdir",
            "inputname",
            "inputext",
            "outputpath"
    ));

    private final JTextField nameField = new JTextField(28);
    private final JTextField programField = new JTextField(28);
    private final JButton browseProgramButton = new JButton();
    private final JTextArea argumentsArea = new JTextArea(7, 28);
    private final JTextField workingDirectoryField = new JTextField(28);
    private final JTextField outputPathTemplateField = new JTextField(28);
    private final JCheckBox mainMenuCheckBox = new JCheckBox();
    private final JCheckBox contextMenuCheckBox = new JCheckBox();
    private final JCheckBox activityCenterCheckBox = new JCheckBox();
    private final JCheckBox previewCheckBox = new JCheckBox();
    private final JCheckBox allowFilesCheckBox = new JCheckBox();
    private final JCheckBox allowDirectoriesCheckBox = new JCheckBox();
    private final JTextField extensionsField = new JTextField(28);
    /**
     * Minimum defaults to 1; both spinners are limited to 0..999 when the user edits them.
     */
    private final JSpinner minSelectionSpinner = new JSpinner(new SpinnerNumberModel(1, 0, 999, 1));
    /**
     * A maximum of 0 is skipped by the range check in validateInputs, so it acts as "no upper
     * limit"; e.g. min 3 with max 0 passes, while min 3 with max 2 is rejected.
     */
    private final JSpinner maxSelectionSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 999, 1));
    private final JComboBox<RunModeItem> runModeCombo = new JComboBox<>();
    private final JComboBox<RefreshPolicyItem> refreshPolicyCombo = new JComboBox<>();
    private final JTextField shortcutField = new JTextField(14);
    private final JButton captureShortcutButton = new JButton();
    private final JButton clearShortcutButton = new JButton();
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final AppDialogService dialogService = new AppDialogService();

    /**
     * Never null: the constructor substitutes a blank definition, and its id is carried into the
     * result so that an edit keeps its identity.
     */
    private final ExternalOperationDefinition initialDefinition;
    /**
     * Copy made without null elements, used only for the custom shortcut conflict check.
     */
    private final List<ExternalOperationDefinition> existingCommands;
    private final ShortcutSettings shortcutSettings;

    /**
     * Currently chosen shortcut, or null when none; changed only by loading, capturing and
     * clearing, and read by validation and submit.
     */
    private KeyStroke shortcutKeyStroke;
    /**
     * Stays null unless submit passes validation, so closing by Cancel, Escape or the window
     * button makes edit return null.
     */
    private ExternalOperationDefinition result;

    private ExternalOperationEditorDialog(
            Window owner,
            ExternalOperationDefinition initialDefinition,
            List<ExternalOperationDefinition> existingCommands,
            ShortcutSettings shortcutSettings
    ) {
        // Document-modal, so setVisible(true) in edit blocks until the dialog is disposed and
        // input to the owner's document windows is blocked meanwhile.
        super(owner, I18n.tr("dialog.external_operation_editor_title"), Dialog.ModalityType.DOCUMENT_MODAL);
        this.initialDefinition = initialDefinition == null ? ExternalOperationDefinition.blank() : initialDefinition;
        this.existingCommands = existingCommands == null ? List.of() : existingCommands.stream().filter(Objects::nonNull).toList();
        this.shortcutSettings = shortcutSettings == null ? ShortcutSettings.defaults() : shortcutSettings;

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(true);
        // The order matters: configureFields fills the combos that loadInitialValues selects from,
        // and updateTexts must run before buildBody because buildProgramEditor measures the browse
        // button's preferred size from its text.
        configureFields();
        updateTexts();
        loadInitialValues();
        JPanel content = DialogUi.contentPanel(
                null,
                buildBody(),
                DialogUi.buttonRow(okButton, cancelButton)
        );
        setContentPane(content);
        DialogUi.applyDialogChrome(this);
        DialogUi.registerCloseOnEscape(this);
        // The packed size becomes the minimum size, so the dialog can be enlarged but never shrunk
        // below its initial layout.
        pack();
        setMinimumSize(getSize());
        // The name field receives the initial focus.
        FocusSupport.installDialogFocus(this, () -> nameField);
    }

    /**
     * Shows the editor and returns the confirmed definition, or null when the user cancels or
     * closes it; a null initial definition opens a blank editor.
     */
    static ExternalOperationDefinition edit(
            Window owner,
            ExternalOperationDefinition initialDefinition,
            List<ExternalOperationDefinition> existingCommands,
            ShortcutSettings shortcutSettings
    ) {
        ExternalOperationEditorDialog dialog = new ExternalOperationEditorDialog(
                owner,
                initialDefinition,
                existingCommands,
                shortcutSettings
        );
        dialog.setLocationRelativeTo(owner);
        DialogUi.fitToScreen(dialog);
        // Blocks here until the dialog is disposed by submit, Cancel or a close action.
        dialog.setVisible(true);
        // Read after the dialog is closed; only submit assigns it.
        return dialog.result;
    }

    private void configureFields() {
        argumentsArea.setLineWrap(false);
        argumentsArea.setWrapStyleWord(false);
        // The shortcut field is display-only and cannot take focus; its text changes only through
        // updateShortcutField, driven by the capture and clear buttons.
        shortcutField.setEditable(false);
        shortcutField.setFocusable(false);
        shortcutField.setRequestFocusEnabled(false);

        // The items are added in display order; loadInitialValues later selects by enum value, not
        // by index, so reordering them here is harmless.
        refreshPolicyCombo.removeAllItems();
        refreshPolicyCombo.addItem(new RefreshPolicyItem(
                ExternalOperationRefreshPolicy.NONE,
                "settings.external_operations.refresh.none"
        ));
        refreshPolicyCombo.addItem(new RefreshPolicyItem(
                ExternalOperationRefreshPolicy.ACTIVE_PANEL,
                "settings.external_operations.refresh.active_panel"
        ));
        refreshPolicyCombo.addItem(new RefreshPolicyItem(
                ExternalOperationRefreshPolicy.BOTH_PANELS,
                "settings.external_operations.refresh.both_panels"
        ));

        runModeCombo.removeAllItems();
        runModeCombo.addItem(new RunModeItem(
                ExternalOperationRunMode.ONCE,
                "settings.external_operations.run_mode.once"
        ));
        runModeCombo.addItem(new RunModeItem(
                ExternalOperationRunMode.PER_ENTRY,
                "settings.external_operations.run_mode.per_entry"
        ));

        browseProgramButton.addActionListener(event -> chooseProgram());
        captureShortcutButton.addActionListener(event -> captureShortcut());
        // Clearing sets the stroke to null, and the refresh then blanks the field and disables
        // this button until a new shortcut is captured.
        clearShortcutButton.addActionListener(event -> {
            shortcutKeyStroke = null;
            updateShortcutField();
        });
        okButton.addActionListener(event -> submit());
        // Disposes without touching result, so edit returns null.
        cancelButton.addActionListener(event -> dispose());
    }

    private void updateTexts() {
        mainMenuCheckBox.setText(I18n.tr("settings.external_operations.context.main_menu"));
        contextMenuCheckBox.setText(I18n.tr("settings.external_operations.context.context_menu"));
        activityCenterCheckBox.setText(I18n.tr("settings.external_operations.field.show_in_activity_center"));
        previewCheckBox.setText(I18n.tr("settings.external_operations.field.preview"));
        allowFilesCheckBox.setText(I18n.tr("settings.external_operations.field.allow_files"));
        allowDirectoriesCheckBox.setText(I18n.tr("settings.external_operations.field.allow_directories"));
        browseProgramButton.setText(I18n.tr("button.browse"));
        captureShortcutButton.setText(I18n.tr("settings.external_operations.shortcut.capture"));
        clearShortcutButton.setText(I18n.tr("settings.external_operations.shortcut.clear"));
        okButton.setText(I18n.tr("option_pane.ok"));
        cancelButton.setText(I18n.tr("option_pane.cancel"));
    }

    private void loadInitialValues() {
        nameField.setText(initialDefinition.name());
        programField.setText(initialDefinition.program());
        // Arguments are shown one per line; parseArguments splits on any line break and strips
        // each line, so empty lines and surrounding spaces are not preserved on save.
        argumentsArea.setText(String.join(System.lineSeparator(), initialDefinition.arguments()));
        workingDirectoryField.setText(initialDefinition.workingDirectoryTemplate());
        outputPathTemplateField.setText(initialDefinition.outputPathTemplate());
        // The two checkboxes mirror membership of the two menu contexts in the definition's
        // context set.
        mainMenuCheckBox.setSelected(initialDefinition.contexts().contains(ExternalOperationContext.MAIN_MENU));
        contextMenuCheckBox.setSelected(initialDefinition.contexts().contains(ExternalOperationContext.CONTEXT_MENU));
        activityCenterCheckBox.setSelected(initialDefinition.showInActivityCenter());
        previewCheckBox.setSelected(initialDefinition.previewPolicy() == ExternalOperationPreviewPolicy.PREVIEW);
        allowFilesCheckBox.setSelected(initialDefinition.allowFiles());
        allowDirectoriesCheckBox.setSelected(initialDefinition.allowDirectories());
        // Shown comma-separated; parseExtensions accepts both commas and whitespace as separators,
        // so this format reads back to the same list.
        extensionsField.setText(String.join(", ", initialDefinition.extensions()));
        minSelectionSpinner.setValue(initialDefinition.minSelectionCount());
        maxSelectionSpinner.setValue(initialDefinition.maxSelectionCount());
        shortcutKeyStroke = initialDefinition.shortcutKeyStroke();
        updateShortcutField();

        // Selects the item whose enum equals the stored run mode; with no match the combo keeps
        // its current selection, the first added item (ONCE).
        for (int index = 0; index < runModeCombo.getItemCount(); index++) {
            RunModeItem item = runModeCombo.getItemAt(index);
            if (item != null && item.runMode() == initialDefinition.runMode()) {
                runModeCombo.setSelectedIndex(index);
                break;
            }
        }
        // Same lookup for the refresh policy; with no match NONE, the first added item, stays
        // selected.
        for (int index = 0; index < refreshPolicyCombo.getItemCount(); index++) {
            RefreshPolicyItem item = refreshPolicyCombo.getItemAt(index);
            if (item != null && item.policy() == initialDefinition.refreshPolicy()) {
                refreshPolicyCombo.setSelectedIndex(index);
                break;
            }
        }
    }

    /**
     * Builds six sections in order: general, condition, execution, placement, arguments and
     * placeholders help, then wraps the page in a scroll pane.
     */
    private JPanel buildBody() {
        JPanel page = SettingsLayoutSupport.createPage();

        JPanel generalBody = SettingsLayoutSupport.createFormColumn();
        generalBody.add(SettingsLayoutSupport.createFormRow("settings.external_operations.field.name", nameField));
        generalBody.add(SettingsLayoutSupport.createFormRow("settings.external_operations.field.program", buildProgramEditor()));
        generalBody.add(SettingsLayoutSupport.createFormRow("settings.external_operations.field.working_directory", workingDirectoryField));
        generalBody.add(SettingsLayoutSupport.createFormRow("settings.external_operations.field.output_template", outputPathTemplateField));
        generalBody.add(SettingsLayoutSupport.createFormRow("settings.external_operations.field.refresh_policy", refreshPolicyCombo));
        page.add(SettingsLayoutSupport.createSection("settings.external_operations.section.general", null, generalBody));

        JPanel conditionBody = SettingsLayoutSupport.createFormColumn();
        conditionBody.add(SettingsLayoutSupport.createFormRow("settings.external_operations.field.min_selection", minSelectionSpinner));
        conditionBody.add(SettingsLayoutSupport.createFormRow("settings.external_operations.field.max_selection", maxSelectionSpinner));
        // Left alignment keeps these checkbox rows lined up with the form rows in the column.
        allowFilesCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        allowDirectoriesCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        conditionBody.add(SettingsLayoutSupport.createStandaloneRow(allowFilesCheckBox));
        conditionBody.add(SettingsLayoutSupport.createStandaloneRow(allowDirectoriesCheckBox));
        conditionBody.add(SettingsLayoutSupport.createFormRow("settings.external_operations.field.extensions", extensionsField));
        conditionBody.add(SettingsLayoutSupport.createHintLabel(I18n.tr("settings.external_operations.extensions_hint")));
        page.add(SettingsLayoutSupport.createSection("settings.external_operations.section.condition", null, conditionBody));

        JPanel executionBody = SettingsLayoutSupport.createFormColumn();
        executionBody.add(SettingsLayoutSupport.createFormRow("settings.external_operations.field.run_mode", runModeCombo));
        previewCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        activityCenterCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        executionBody.add(SettingsLayoutSupport.createStandaloneRow(previewCheckBox));
        executionBody.add(SettingsLayoutSupport.createStandaloneRow(activityCenterCheckBox));
        page.add(SettingsLayoutSupport.createSection("settings.external_operations.section.execution", null, executionBody));

        // The shortcut field sits at its preferred width on the left, with the capture and clear
        // buttons beside it, 8 pixels apart.
        JPanel shortcutEditor = new JPanel(new BorderLayout(8, 0));
        shortcutEditor.setOpaque(false);
        shortcutEditor.add(shortcutField, BorderLayout.WEST);
        JPanel shortcutButtons = new JPanel(new BorderLayout(8, 0));
        shortcutButtons.setOpaque(false);
        shortcutButtons.add(captureShortcutButton, BorderLayout.WEST);
        shortcutButtons.add(clearShortcutButton, BorderLayout.CENTER);
        shortcutEditor.add(shortcutButtons, BorderLayout.CENTER);

        JPanel placementBody = SettingsLayoutSupport.createFormColumn();
        mainMenuCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        contextMenuCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        placementBody.add(SettingsLayoutSupport.createStandaloneRow(mainMenuCheckBox));
        placementBody.add(SettingsLayoutSupport.createStandaloneRow(contextMenuCheckBox));
        placementBody.add(SettingsLayoutSupport.createFormRow("settings.external_operations.field.shortcut", shortcutEditor));
        page.add(SettingsLayoutSupport.createSection("settings.external_operations.section.placement", null, placementBody));

        JPanel argumentsBody = SettingsLayoutSupport.createFormColumn();
        JScrollPane argumentsScrollPane = new JScrollPane(argumentsArea);
        // Only the height of 150 matters here; a width of 0 leaves the width to the surrounding
        // layout.
        argumentsScrollPane.setPreferredSize(new Dimension(0, 150));
        JPanel argumentsEditor = new JPanel(new BorderLayout(0, 4));
        argumentsEditor.setOpaque(false);
        argumentsEditor.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel argumentsHintRow = new JPanel(new BorderLayout());
        argumentsHintRow.setOpaque(false);
        argumentsHintRow.add(
                SettingsLayoutSupport.createHintLabel(I18n.tr("settings.external_operations.arguments_hint")),
                BorderLayout.WEST
        );
        argumentsEditor.add(argumentsHintRow, BorderLayout.NORTH);
        argumentsEditor.add(argumentsScrollPane, BorderLayout.CENTER);
        // The editor's maximum height is capped at its preferred height so the column cannot
        // stretch the text area vertically, while the width may grow without limit.
        Dimension argumentsEditorPreferredSize = argumentsEditor.getPreferredSize();
        argumentsEditor.setMaximumSize(
                new Dimension(Integer.MAX_VALUE, argumentsEditorPreferredSize.height)
        );
        argumentsBody.add(argumentsEditor);
        page.add(SettingsLayoutSupport.createSection("settings.external_operations.section.arguments", null, argumentsBody));

        JPanel placeholdersBody = SettingsLayoutSupport.createFormColumn();
        JLabel placeholdersLabel = SettingsLayoutSupport.createHintLabel(I18n.tr("settings.external_operations.placeholders_help"));
        placeholdersBody.add(placeholdersLabel);
        page.add(SettingsLayoutSupport.createSection("settings.external_operations.section.placeholders", null, placeholdersBody));

        JScrollPane scrollPane = SettingsLayoutSupport.createWidePageScrollPane(page);
        Dimension scrollPreferred = scrollPane.getPreferredSize();
        // Keeps the scroll pane's natural height but fixes its preferred width to
        // BODY_PREFERRED_WIDTH (900).
        scrollPane.setPreferredSize(new Dimension(BODY_PREFERRED_WIDTH, scrollPreferred.height));

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.add(scrollPane, BorderLayout.CENTER);
        return wrapper;
    }

    /**
     * Places the browse button left of the program field and pins the editor to a fixed size:
     * width is button width + 8-pixel gap + field width, height the larger of the two; e.g. a
     * 90-wide button and a 300-wide field give 398.
     */
    private JPanel buildProgramEditor() {
        JPanel editor = new JPanel(new BorderLayout(8, 0));
        editor.setOpaque(false);
        // The field's preferred and maximum sizes are both set to this size so it keeps a fixed
        // width inside the row.
        Dimension textFieldSize = SettingsLayoutSupport.textFieldEditorSize(programField);
        programField.setPreferredSize(textFieldSize);
        programField.setMaximumSize(textFieldSize);
        editor.add(browseProgramButton, BorderLayout.WEST);
        editor.add(programField, BorderLayout.CENTER);
        Dimension buttonSize = browseProgramButton.getPreferredSize();
        Dimension editorSize = new Dimension(
                buttonSize.width + 8 + textFieldSize.width,
                Math.max(buttonSize.height, textFieldSize.height)
        );
        editor.setPreferredSize(editorSize);
        editor.setMaximumSize(editorSize);
        SettingsLayoutSupport.preserveEditorWidth(editor);
        return editor;
    }

    /**
     * Preferred width of the scrolling body, applied in buildBody.
     */
    private static final int BODY_PREFERRED_WIDTH = 900;

    /**
     * Opens the program chooser at the path currently typed; a cancelled choice yields null and
     * leaves the field unchanged, otherwise it receives the absolute, normalized path.
     */
    private void chooseProgram() {
        Path selectedPath = dialogService.chooseProgramFile(
                this,
                I18n.tr("dialog.external_operation_choose_program_title"),
                currentProgramPath()
        );
        Path resolvedPath = resolveSelectedProgramPath(selectedPath);
        if (resolvedPath != null) {
            programField.setText(resolvedPath.toString());
        }
    }

    /**
     * Returns null for blank text and for text Path.of rejects (InvalidPathException is a
     * RuntimeException), so the chooser then opens without a start path.
     */
    private Path currentProgramPath() {
        String text = programField.getText();
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return Path.of(text.trim());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Makes a chosen path absolute against the process working directory and removes "." and ".."
     * segments; e.g. "tools/../bin/app" becomes "<cwd>/bin/app". A null selection stays null.
     */
    static Path resolveSelectedProgramPath(Path selectedPath) {
        if (selectedPath == null) {
            return null;
        }
        return selectedPath.toAbsolutePath().normalize();
    }

    private void captureShortcut() {
        // The capture dialog is labelled with the trimmed operation name, or with a default label
        // while the name is blank.
        String actionLabel = nameField.getText().isBlank()
                ? I18n.tr("settings.external_operations.capture_default_label")
                : nameField.getText().trim();
        KeyStroke captured = ShortcutCaptureDialog.capture(this, actionLabel, shortcutKeyStroke);
        // A null result means the capture was cancelled, so the previous shortcut is kept.
        if (captured != null) {
            shortcutKeyStroke = captured;
            updateShortcutField();
        }
    }

    private void updateShortcutField() {
        // The clear button is enabled only while there is a shortcut to clear.
        shortcutField.setText(shortcutKeyStroke == null ? "" : ShortcutKeyStrokes.display(shortcutKeyStroke));
        clearShortcutButton.setEnabled(shortcutKeyStroke != null);
    }

    /**
     * Validates first; on error a message is shown and the dialog stays open with all edits
     * intact, otherwise the definition is built from the fields and the dialog is disposed so that
     * edit can return it.
     */
    private void submit() {
        String validationError = validateInputs();
        if (validationError != null) {
            dialogService.showMessage(this, validationError, I18n.tr("dialog.external_operation_error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Starts empty and adds only the ticked menus; validation has already ensured that at
        // least one is ticked.
        EnumSet<ExternalOperationContext> contexts = EnumSet.noneOf(ExternalOperationContext.class);
        if (mainMenuCheckBox.isSelected()) {
            contexts.add(ExternalOperationContext.MAIN_MENU);
        }
        if (contextMenuCheckBox.isSelected()) {
            contexts.add(ExternalOperationContext.CONTEXT_MENU);
        }

        // A null selection falls back to NONE and ONCE, the same defaults used by selectedRunMode.
        RefreshPolicyItem refreshPolicyItem = (RefreshPolicyItem) refreshPolicyCombo.getSelectedItem();
        RunModeItem runModeItem = (RunModeItem) runModeCombo.getSelectedItem();
        // Texts are trimmed before storing; the id is taken from the initial definition so the
        // edited operation replaces the same entry and the self-skip in the conflict check stays
        // correct.
        result = new ExternalOperationDefinition(
                initialDefinition.id(),
                nameField.getText().trim(),
                programField.getText().trim(),
                parseArguments(),
                workingDirectoryField.getText().trim(),
                contexts,
                refreshPolicyItem == null ? ExternalOperationRefreshPolicy.NONE : refreshPolicyItem.policy(),
                ShortcutKeyStrokes.serialize(shortcutKeyStroke),
                activityCenterCheckBox.isSelected(),
                runModeItem == null ? ExternalOperationRunMode.ONCE : runModeItem.runMode(),
                intValue(minSelectionSpinner),
                intValue(maxSelectionSpinner),
                allowFilesCheckBox.isSelected(),
                allowDirectoriesCheckBox.isSelected(),
                parseExtensions(),
                previewCheckBox.isSelected()
                        ? ExternalOperationPreviewPolicy.PREVIEW
                        : ExternalOperationPreviewPolicy.DIRECT,
                outputPathTemplateField.getText().trim()
        );
        dispose();
    }

    /**
     * Checks run in a fixed order and the first failure's translated message is returned; null
     * means every check passed.
     */
    private String validateInputs() {
        if (nameField.getText().trim().isBlank()) {
            return I18n.tr("dialog.external_operation_invalid_name");
        }
        if (programField.getText().trim().isBlank()) {
            return I18n.tr("dialog.external_operation_invalid_program");
        }
        if (!mainMenuCheckBox.isSelected() && !contextMenuCheckBox.isSelected()) {
            return I18n.tr("dialog.external_operation_invalid_contexts");
        }
        if (!allowFilesCheckBox.isSelected() && !allowDirectoriesCheckBox.isSelected()) {
            return I18n.tr("dialog.external_operation_invalid_entry_kind");
        }
        int minSelection = intValue(minSelectionSpinner);
        int maxSelection = intValue(maxSelectionSpinner);
        // A positive maximum below the minimum is rejected; a maximum of 0 skips this check.
        if (maxSelection > 0 && maxSelection < minSelection) {
            return I18n.tr("dialog.external_operation_invalid_selection_range");
        }
        String placeholderError = validatePlaceholders();
        if (placeholderError != null) {
            return placeholderError;
        }
        // Without a shortcut there is nothing to compare, so the conflict checks are skipped.
        if (shortcutKeyStroke == null) {
            return null;
        }
        // Any built-in shortcut bound to the same stroke is a conflict, and the message names that
        // built-in by its translated label.
        for (ShortcutId shortcutId : ShortcutId.orderedValues()) {
            if (shortcutSettings.keyStrokesFor(shortcutId).stream().anyMatch(shortcutKeyStroke::equals)) {
                return I18n.tr("dialog.external_operation_shortcut_conflicts_builtin", I18n.tr(shortcutId.labelKey()));
            }
        }
        for (ExternalOperationDefinition command : existingCommands) {
            // Skips the operation being edited, matched by id, so saving it again with its own
            // shortcut is not reported as a conflict with itself.
            if (command == null || Objects.equals(command.id(), initialDefinition.id())) {
                continue;
            }
            if (shortcutKeyStroke.equals(command.shortcutKeyStroke())) {
                return I18n.tr("dialog.external_operation_shortcut_conflicts_custom", command.name());
            }
        }
        return null;
    }

    /**
     * Validates the program, each parsed argument, the working directory and the output template
     * in that order and returns the first error; only arguments are checked with argumentTemplate
     * set to true.
     */
    private String validatePlaceholders() {
        String error = validateTemplate(programField.getText().trim(), false);
        if (error != null) {
            return error;
        }
        for (String argument : parseArguments()) {
            error = validateTemplate(argument, true);
            if (error != null) {
                return error;
            }
        }
        error = validateTemplate(workingDirectoryField.getText().trim(), false);
        if (error != null) {
            return error;
        }
        return validateTemplate(outputPathTemplateField.getText().trim(), false);
    }

    /**
     * Scans every ${...} token and returns the first error; blank templates and text without
     * tokens pass.
     */
    private String validateTemplate(String template, boolean argumentTemplate) {
        if (template == null || template.isBlank()) {
            return null;
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        while (matcher.find()) {
            String token = matcher.group(1) == null ? "" : matcher.group(1).trim();
            // "prompt:" tokens need a non-blank label after the prefix; e.g. "${prompt: Target}"
            // passes, "${prompt:  }" is reported as an unknown placeholder.
            if (token.startsWith("prompt:")) {
                String promptLabel = token.substring("prompt:".length()).trim();
                if (promptLabel.isBlank()) {
                    return I18n.tr("dialog.external_operation_unknown_placeholder", token);
                }
                continue;
            }
            String normalized = token.toLowerCase(Locale.ROOT);
            if (!SUPPORTED_PLACEHOLDERS.contains(normalized)) {
                return I18n.tr("dialog.external_operation_unknown_placeholder", token);
            }
            // The selected-paths token may appear only as a whole argument line; "--files
            // ${selectedPaths}" is rejected, and so is the token in the program, working directory
            // or output template.
            if ("selectedpaths".equals(normalized)) {
                if (!argumentTemplate || !"${selectedPaths}".equals(template.strip())) {
                    return I18n.tr("dialog.external_operation_selected_paths_must_stand_alone");
                }
            }
            // Per-entry tokens are checked against the run mode selected in the combo at
            // validation time, so switching the mode to ONCE makes previously valid arguments
            // fail.
            if (isPerEntryPlaceholder(normalized) && selectedRunMode() != ExternalOperationRunMode.PER_ENTRY) {
                return I18n.tr("dialog.external_operation_per_entry_placeholder");
            }
            // The output path token requires a non-blank output template to resolve against.
            if ("outputpath".equals(normalized) && outputPathTemplateField.getText().trim().isBlank()) {
                return I18n.tr("dialog.external_operation_output_template_required");
            }
        }
        return null;
    }

    /**
     * Current run mode, falling back to ONCE when nothing is selected.
     */
    private ExternalOperationRunMode selectedRunMode() {
        RunModeItem selected = (RunModeItem) runModeCombo.getSelectedItem();
        return selected == null ? ExternalOperationRunMode.ONCE : selected.runMode();
    }

    /**
     * True only for the four input* tokens, which validateTemplate allows only in PER_ENTRY mode.
     */
    private static boolean isPerEntryPlaceholder(String normalized) {
        return "inputpath".equals(normalized)
                || "inputdir".equals(normalized)
                || "inputname".equals(normalized)
                || "inputext".equals(normalized);
    }

    /**
     * Splits the text on any line break (\R), strips each line and drops empty ones; e.g. "-v\n\n
     * ${inputPath}  " gives ["-v", "${inputPath}"]. Arguments therefore cannot keep leading or
     * trailing whitespace.
     */
    private List<String> parseArguments() {
        List<String> arguments = new ArrayList<>();
        for (String line : argumentsArea.getText().split("\\R")) {
            if (line == null) {
                continue;
            }
            String argument = line.strip();
            if (!argument.isEmpty()) {
                arguments.add(argument);
            }
        }
        return arguments;
    }

    /**
     * Splits on runs of commas and whitespace, drops empty pieces and removes one leading dot;
     * e.g. " .txt, md  log" gives ["txt", "md", "log"], while "..x" keeps ".x".
     */
    private List<String> parseExtensions() {
        // A leading separator makes split produce an empty first piece, which the blank filter
        // removes.
        return Arrays.stream(extensionsField.getText().split("[,\\s]+"))
                .map(String::strip)
                .filter(value -> !value.isBlank())
                .map(value -> value.startsWith(".") ? value.substring(1) : value)
                .toList();
    }

    /**
     * Reads a spinner value as an int, returning 0 when the value is not a Number.
     */
    private static int intValue(JSpinner spinner) {
        Object value = spinner.getValue();
        return value instanceof Number number ? number.intValue() : 0;
    }

    /**
     * Combo item pairing a run mode with its label key; toString supplies the translated text that
     * the combo's default renderer shows.
     */
    private record RunModeItem(ExternalOperationRunMode runMode, String labelKey) {
        @Override
        public String toString() {
            return I18n.tr(labelKey);
        }
    }

    /**
     * Combo item pairing a refresh policy with its label key; like RunModeItem, the translated
     * label comes from toString.
     */
    private record RefreshPolicyItem(ExternalOperationRefreshPolicy policy, String labelKey) {
        @Override
        public String toString() {
            return I18n.tr(labelKey);
        }
    }
}
