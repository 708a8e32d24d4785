/*
 * Modal Swing editor for a single recipe step. It lays out routing rows (type, source, target,
 * conflict) and option rows (archive, secret, rename, timestamp, delete), and shows only the rows
 * that apply to the selected type and location kinds. The constructor must run in a fixed order:
 * configureFields fills the combos and wires listeners, updateTexts, loadInitialValues, buildBody,
 * then a final updateTypeSpecificState before pack. Listeners on type, format, method, encryption
 * and location kinds rerun the rebuild and update methods, so combo contents and row visibility
 * stay consistent. Static edit shows the dialog and returns the step built by submit, or null when
 * it closes any other way.
 */
package com.vd.tyrix.settings.ui;

import com.vd.tyrix.app.PanelPersistenceService;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.archive.ArchiveCompressionLevel;
import com.vd.tyrix.operations.archive.ArchiveCompressionMethod;
import com.vd.tyrix.operations.archive.ArchiveEncryption;
import com.vd.tyrix.operations.recipes.RecipeConflictPolicy;
import com.vd.tyrix.operations.recipes.RecipeLocationKind;
import com.vd.tyrix.operations.recipes.RecipeLocationSpec;
import com.vd.tyrix.operations.recipes.RecipeSecretMode;
import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.operations.recipes.RecipeStepType;
import com.vd.tyrix.operations.recipes.StepOutputKind;
import com.vd.tyrix.settings.storage.SecretStore;
import com.vd.tyrix.settings.storage.SystemSecretStore;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Controls are final fields created up front. The row panels are mutable fields that stay null
 * until buildBody assigns them. The result stays null unless submit passes validation.
 */
final class RecipeStepEditorDialog extends JDialog {
    /**
     * 7z-family formats offer only these two choices, while zip-family formats get every
     * ArchiveEncryption value; encryptionOptionsFor picks between them.
     */
    private static final ArchiveEncryption[] SEVEN_Z_ENCRYPTION_OPTIONS = {
            ArchiveEncryption.NONE,
            ArchiveEncryption.AES_256
    };
    /**
     * Changing this selection triggers rebuildLocationCombos, which repopulates both location-kind
     * combos because the allowed kinds depend on the step type.
     */
    private final JComboBox<TypeItem> typeCombo = new JComboBox<>();
    private final JComboBox<LocationKindItem> sourceKindCombo = new JComboBox<>();
    private final JTextField sourcePathField = new JTextField(32);
    private final JButton sourceBrowseButton = new JButton();
    private final JComboBox<SavedRemoteConnectionItem> sourceSavedRemoteCombo = new JComboBox<>();
    private final JComboBox<LocationKindItem> targetKindCombo = new JComboBox<>();
    private final JTextField targetPathField = new JTextField(32);
    private final JButton targetBrowseButton = new JButton();
    private final JComboBox<SavedRemoteConnectionItem> targetSavedRemoteCombo = new JComboBox<>();
    private final JComboBox<ConflictItem> conflictCombo = new JComboBox<>();
    private final JTextField nameTemplateField = new JTextField(32);
    private final JComboBox<com.vd.tyrix.operations.archive.ArchiveFormat> archiveFormatCombo = new JComboBox<>();
    /**
     * Its model is replaced by rebuildArchiveOptionCombos whenever the format changes, so the
     * items always match the selected format.
     */
    private final JComboBox<ArchiveCompressionMethod> compressionMethodCombo = new JComboBox<>();
    /**
     * Filled once with every level and never rebuilt. Only its enabled state changes, depending on
     * the compression method.
     */
    private final JComboBox<ArchiveCompressionLevel> compressionLevelCombo = new JComboBox<>(ArchiveCompressionLevel.values());
    /**
     * Like the method combo, its model is swapped per format. Its selection also decides whether
     * the secret controls appear for ARCHIVE steps.
     */
    private final JComboBox<ArchiveEncryption> encryptionCombo = new JComboBox<>();
    private final JComboBox<SecretModeItem> secretModeCombo = new JComboBox<>();
    private final JButton saveSecretButton = new JButton();
    private final JTextField renameTemplateField = new JTextField(32);
    private final JTextField timestampField = new JTextField(32);
    private final JCheckBox includeDirectoryContentsCheckBox = new JCheckBox();
    private final JCheckBox permanentDeleteCheckBox = new JCheckBox();
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();
    /**
     * Never null, because the constructor substitutes a default copy step. Its id is reused for
     * the result and for a derived secret key.
     */
    private final RecipeStep initialStep;
    /**
     * Passed to the step type's acceptsPreviousSource and acceptsPreviousTarget to decide whether
     * PREVIOUS_RESULT is offered as a kind.
     */
    private final StepOutputKind previousOutputKind;
    /**
     * Falls back to SystemSecretStore.DEFAULT when the caller passes null. Its available() result
     * gates the save-secret button and saveSecret.
     */
    private final SecretStore secretStore;
    private final PanelPersistenceService panelPersistenceService = new PanelPersistenceService();
    private final AppDialogService dialogService = new AppDialogService();
    /**
     * These rows are assigned only in buildBody. updateTypeSpecificState null-checks each one
     * because listeners can fire before the body exists.
     */
    private JPanel sourcePathRow;
    private JPanel sourceSavedRemoteRow;
    private JPanel targetKindRow;
    private JPanel targetPathRow;
    private JPanel targetSavedRemoteRow;
    private JPanel conflictRow;
    private JPanel optionsSection;
    private JPanel nameTemplateRow;
    private JPanel archiveFormatRow;
    private JPanel compressionMethodRow;
    private JPanel compressionLevelRow;
    private JPanel encryptionRow;
    private JPanel secretModeRow;
    private JPanel saveSecretRow;
    private JPanel renameTemplateRow;
    private JPanel timestampRow;
    private JPanel includeDirectoryContentsRow;
    private JPanel permanentDeleteRow;
    /**
     * Remains null on cancel, Escape or window close. Only submit assigns it, and edit returns it
     * once the modal dialog is gone.
     */
    private RecipeStep result;
    /**
     * Starts as the initial step's key. saveSecret derives one from the step id when it is blank,
     * and submit only emits it when the mode is STORED.
     */
    private String secretKey;

    private RecipeStepEditorDialog(
            Window owner,
            RecipeStep initialStep,
            StepOutputKind previousOutputKind,
            SecretStore secretStore
    ) {
        // Document modality blocks the owner's window tree while visible, which is why setVisible
        // in edit does not return until the dialog is disposed.
        super(owner, I18n.tr("dialog.recipe_step_editor_title"), Dialog.ModalityType.DOCUMENT_MODAL);
        // A null step means a brand-new step, so a fresh copy step provides the id and default
        // field values.
        this.initialStep = initialStep == null ? RecipeStep.copyStep() : initialStep;
        this.previousOutputKind = previousOutputKind;
        this.secretStore = secretStore == null ? SystemSecretStore.DEFAULT : secretStore;
        this.secretKey = this.initialStep.secretKey();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(true);

        // Listeners are wired here, before the initial values are loaded. Selections made while
        // loading can therefore run the rebuild and update methods while the row panels are still
        // null.
        configureFields();
        updateTexts();
        // Needs the combos already filled by configureFields. Otherwise the selectCombo calls
        // would find nothing to select.
        loadInitialValues();

        // Assigns every row field. Only after this can updateTypeSpecificState actually show and
        // hide rows.
        JPanel body = buildBody();
        JPanel buttons = DialogUi.buttonRow(okButton, cancelButton);
        setContentPane(DialogUi.contentPanel(null, body, buttons));
        DialogUi.applyDialogChrome(this);
        DialogUi.registerCloseOnEscape(this);
        // The supplier makes the type combo the initially focused control.
        FocusSupport.installDialogFocus(this, () -> typeCombo);

        // The first pass with all rows built. Visibility changes requested during loading were
        // skipped because the rows were null then.
        updateTypeSpecificState();
        // Sizes the dialog to the rows visible for the initial type. Later visibility changes only
        // revalidate, and the minimum size stays at this packed size.
        pack();
        // Prevents the user from shrinking the dialog below its initial packed size.
        setMinimumSize(getSize());
    }

    static RecipeStep edit(
            Window owner,
            RecipeStep initialStep,
            StepOutputKind previousOutputKind,
            SecretStore secretStore
    ) {
        // Construction already loads the initial step and builds the layout, so the dialog is
        // fully populated before it is positioned and shown.
        RecipeStepEditorDialog dialog = new RecipeStepEditorDialog(owner, initialStep, previousOutputKind, secretStore);
        dialog.setLocationRelativeTo(owner);
        DialogUi.fitToScreen(dialog);
        // Blocks here because the dialog is modal. Control returns after submit or cancel disposes
        // it.
        dialog.setVisible(true);
        // Null unless submit completed. Callers must treat null as a cancelled edit.
        return dialog.result;
    }

    /**
     * Fills the combos and wires the control listeners.
     */
    private void configureFields() {
        // One item per step type in enum declaration order. The items display through typeLabel.
        for (RecipeStepType type : RecipeStepType.values()) {
            typeCombo.addItem(new TypeItem(type));
        }
        // Loads the saved connections once per dialog and puts the same list into both the source
        // and the target combo.
        refreshSavedRemoteConnections();
        for (RecipeConflictPolicy policy : RecipeConflictPolicy.values()) {
            conflictCombo.addItem(new ConflictItem(policy));
        }
        for (com.vd.tyrix.operations.archive.ArchiveFormat format : com.vd.tyrix.operations.archive.ArchiveFormat.values()) {
            archiveFormatCombo.addItem(format);
        }
        // Only PROMPT and STORED are offered. submit forces PROMPT whenever the secret controls
        // are hidden.
        secretModeCombo.addItem(new SecretModeItem(RecipeSecretMode.PROMPT));
        secretModeCombo.addItem(new SecretModeItem(RecipeSecretMode.STORED));

        // A type change alters which source and target kinds exist, and rebuildLocationCombos then
        // refreshes visibility and path state.
        typeCombo.addActionListener(event -> rebuildLocationCombos());
        // A format change swaps the method and encryption models, keeping earlier choices only
        // where the new format still offers them.
        archiveFormatCombo.addActionListener(event -> rebuildArchiveOptionCombos());
        // Encryption matters for visibility because ARCHIVE steps show the secret controls only
        // when the chosen encryption is encrypted.
        encryptionCombo.addActionListener(event -> updateTypeSpecificState());
        // A change in method can enable or disable the level, which STORE does not use.
        compressionMethodCombo.addActionListener(event -> updateTypeSpecificState());
        // A kind change toggles the path field, browse button and saved-connection row for that
        // side.
        sourceKindCombo.addActionListener(event -> updateTypeSpecificState());
        targetKindCombo.addActionListener(event -> updateTypeSpecificState());
        sourceBrowseButton.addActionListener(event -> chooseSourcePath());
        targetBrowseButton.addActionListener(event -> chooseTargetPath());
        saveSecretButton.addActionListener(event -> saveSecret());
        okButton.addActionListener(event -> submit());
        // Disposing without setting result makes edit return null.
        cancelButton.addActionListener(event -> dispose());
    }

    /**
     * Clears both combos first, so repeated calls do not duplicate entries. Each combo gets its
     * own item wrapping the same location.
     */
    private void refreshSavedRemoteConnections() {
        sourceSavedRemoteCombo.removeAllItems();
        targetSavedRemoteCombo.removeAllItems();
        for (PanelPersistenceService.SavedRemoteConnectionLocation location :
                panelPersistenceService.savedRemoteConnectionLocations()) {
            sourceSavedRemoteCombo.addItem(new SavedRemoteConnectionItem(location));
            targetSavedRemoteCombo.addItem(new SavedRemoteConnectionItem(location));
        }
    }

    /**
     * Updates texts.
     */
    private void updateTexts() {
        sourceBrowseButton.setText(I18n.tr("button.browse"));
        targetBrowseButton.setText(I18n.tr("button.browse"));
        saveSecretButton.setText(I18n.tr("settings.recipes.secret.save"));
        includeDirectoryContentsCheckBox.setText(I18n.tr("settings.recipes.field.include_directory_contents"));
        permanentDeleteCheckBox.setText(I18n.tr("settings.recipes.field.permanent_delete"));
        okButton.setText(I18n.tr("option_pane.ok"));
        cancelButton.setText(I18n.tr("option_pane.cancel"));
    }

    /**
     * Loads initial values.
     */
    private void loadInitialValues() {
        // Selecting the type can fire the type listener. The location combos are still rebuilt
        // explicitly below, after the other fields are set.
        selectType(initialStep.type());
        nameTemplateField.setText(initialStep.nameTemplate());
        // The format must be set before rebuildArchiveOptionCombos, so the method and encryption
        // models match it before the initial method and encryption are selected.
        archiveFormatCombo.setSelectedItem(initialStep.archiveFormat());
        rebuildArchiveOptionCombos();
        // A null method becomes the format's default. A method the format does not offer leaves
        // the first option selected, following the selectCombo fallback.
        selectCompressionMethod(initialStep.compressionMethod());
        compressionLevelCombo.setSelectedItem(initialStep.compressionLevel());
        selectEncryption(initialStep.encryption());
        selectSecretMode(initialStep.secretMode());
        renameTemplateField.setText(initialStep.renameTemplate());
        timestampField.setText(initialStep.timestamp());
        includeDirectoryContentsCheckBox.setSelected(initialStep.includeDirectoryContents());
        permanentDeleteCheckBox.setSelected(initialStep.permanentDelete());
        // When the stored policy is not present, the first conflict item is selected instead.
        selectConflict(initialStep.conflictPolicy());
        // Rebuilds the kind combos for the loaded type and previous output kind before the initial
        // source and target kinds are selected into them.
        rebuildLocationCombos();
        selectLocation(sourceKindCombo, sourcePathField, sourceSavedRemoteCombo, initialStep.source());
        // Steps without a target keep whatever kind rebuildLocationCombos chose:
        // OTHER_PANEL_FOLDER for types that need a target, nothing for types whose target combo is
        // empty.
        if (initialStep.target() != null) {
            selectLocation(targetKindCombo, targetPathField, targetSavedRemoteCombo, initialStep.target());
        }
        // Applies the enabled state for the path fields and buttons now that the source and target
        // kinds are selected.
        updatePathFieldState();
    }

    /**
     * Builds the body.
     */
    private JPanel buildBody() {
        // Type and source rows are added directly and never hidden. Every other row is kept in a
        // field so updateTypeSpecificState can toggle it.
        JPanel page = SettingsLayoutSupport.createPage();

        JPanel routing = SettingsLayoutSupport.createFormColumn();
        routing.add(SettingsLayoutSupport.createFormRow("settings.recipes.step.field.type", typeCombo));
        routing.add(SettingsLayoutSupport.createFormRow("settings.recipes.step.field.source", sourceKindCombo));
        sourcePathRow = SettingsLayoutSupport.createFormRow(
                "settings.recipes.step.field.source_path",
                buildPathEditor(sourcePathField, sourceBrowseButton));
        // The source and target saved-connection rows share one label key. Only the combo they
        // wrap differs.
        sourceSavedRemoteRow = SettingsLayoutSupport.createFormRow(
                "settings.recipes.step.field.saved_remote_connection",
                sourceSavedRemoteCombo);
        targetKindRow = SettingsLayoutSupport.createFormRow("settings.recipes.step.field.target", targetKindCombo);
        targetPathRow = SettingsLayoutSupport.createFormRow(
                "settings.recipes.step.field.target_path",
                buildPathEditor(targetPathField, targetBrowseButton));
        targetSavedRemoteRow = SettingsLayoutSupport.createFormRow(
                "settings.recipes.step.field.saved_remote_connection",
                targetSavedRemoteCombo);
        conflictRow = SettingsLayoutSupport.createFormRow("settings.recipes.step.field.conflict", conflictCombo);
        routing.add(sourcePathRow);
        routing.add(sourceSavedRemoteRow);
        routing.add(targetKindRow);
        routing.add(targetPathRow);
        routing.add(targetSavedRemoteRow);
        routing.add(conflictRow);
        page.add(SettingsLayoutSupport.createSection("settings.recipes.step.section.routing", null, routing));

        JPanel optionsContent = SettingsLayoutSupport.createFormColumn();
        nameTemplateRow = SettingsLayoutSupport.createFormRow("settings.recipes.step.field.name_template", nameTemplateField);
        archiveFormatRow = SettingsLayoutSupport.createFormRow("settings.recipes.step.field.archive_format", archiveFormatCombo);
        compressionMethodRow = SettingsLayoutSupport.createFormRow("dialog.archive_compression_method", compressionMethodCombo);
        compressionLevelRow = SettingsLayoutSupport.createFormRow("dialog.archive_compression_level", compressionLevelCombo);
        encryptionRow = SettingsLayoutSupport.createFormRow("dialog.archive_encryption", encryptionCombo);
        secretModeRow = SettingsLayoutSupport.createFormRow("settings.recipes.step.field.secret_mode", secretModeCombo);
        saveSecretRow = SettingsLayoutSupport.createStandaloneRow(saveSecretButton);
        renameTemplateRow = SettingsLayoutSupport.createFormRow("settings.recipes.step.field.rename_template", renameTemplateField);
        timestampRow = SettingsLayoutSupport.createFormRow("settings.recipes.step.field.timestamp", timestampField);
        includeDirectoryContentsRow = SettingsLayoutSupport.createStandaloneRow(includeDirectoryContentsCheckBox);
        permanentDeleteRow = SettingsLayoutSupport.createStandaloneRow(permanentDeleteCheckBox);
        optionsContent.add(nameTemplateRow);
        optionsContent.add(archiveFormatRow);
        optionsContent.add(compressionMethodRow);
        optionsContent.add(compressionLevelRow);
        optionsContent.add(encryptionRow);
        optionsContent.add(secretModeRow);
        optionsContent.add(saveSecretRow);
        optionsContent.add(renameTemplateRow);
        optionsContent.add(timestampRow);
        optionsContent.add(includeDirectoryContentsRow);
        optionsContent.add(permanentDeleteRow);
        // The whole options section is kept in a field so it can be hidden for types that use none
        // of these rows.
        optionsSection = SettingsLayoutSupport.createSection("settings.recipes.step.section.options", null, optionsContent);
        page.add(optionsSection);

        JScrollPane scrollPane = SettingsLayoutSupport.createWidePageScrollPane(page);
        Dimension preferredSize = scrollPane.getPreferredSize();
        // Forces a 900-pixel preferred width while keeping the scroll pane's own preferred height.
        // pack then uses this width.
        scrollPane.setPreferredSize(new Dimension(900, preferredSize.height));
        JPanel body = new JPanel(new BorderLayout());
        body.setOpaque(false);
        body.add(scrollPane, BorderLayout.CENTER);
        return body;
    }

    /**
     * Rebuilds the location combos.
     */
    private void rebuildLocationCombos() {
        // Captures the current kinds before removeAllItems discards the selection. They are
        // reselected below if the new lists still contain them.
        RecipeStepType selectedType = selectedType();
        RecipeLocationKind selectedSource = selectedLocationKind(sourceKindCombo);
        RecipeLocationKind selectedTarget = selectedLocationKind(targetKindCombo);
        sourceKindCombo.removeAllItems();
        sourceKindCombo.addItem(new LocationKindItem(RecipeLocationKind.SELECTED_ENTRIES));
        sourceKindCombo.addItem(new LocationKindItem(RecipeLocationKind.CURRENT_FOLDER));
        sourceKindCombo.addItem(new LocationKindItem(RecipeLocationKind.FIXED_LOCATION));
        sourceKindCombo.addItem(new LocationKindItem(RecipeLocationKind.SAVED_REMOTE_CONNECTION));
        // PREVIOUS_RESULT is added last, and only when the type accepts the previous step's output
        // kind. Without it, a source that was PREVIOUS_RESULT falls back to the first item,
        // SELECTED_ENTRIES.
        if (selectedType.acceptsPreviousSource(previousOutputKind)) {
            sourceKindCombo.addItem(new LocationKindItem(RecipeLocationKind.PREVIOUS_RESULT));
        }

        targetKindCombo.removeAllItems();
        // Types without a target leave this combo empty, so selectedLocationKind returns null for
        // it and the target rows stay hidden.
        if (selectedType.requiresTarget()) {
            targetKindCombo.addItem(new LocationKindItem(RecipeLocationKind.FIXED_LOCATION));
            targetKindCombo.addItem(new LocationKindItem(RecipeLocationKind.SAVED_REMOTE_CONNECTION));
            targetKindCombo.addItem(new LocationKindItem(RecipeLocationKind.CURRENT_FOLDER));
            targetKindCombo.addItem(new LocationKindItem(RecipeLocationKind.OTHER_PANEL_FOLDER));
            targetKindCombo.addItem(new LocationKindItem(RecipeLocationKind.TMP));
            if (selectedType.acceptsPreviousTarget(previousOutputKind)) {
                targetKindCombo.addItem(new LocationKindItem(RecipeLocationKind.PREVIOUS_RESULT));
            }
        }
        // On the first call both captures are null, giving SELECTED_ENTRIES for the source and
        // OTHER_PANEL_FOLDER for the target. A missing kind falls back to the combo's first item.
        selectLocationKind(sourceKindCombo, selectedSource == null ? RecipeLocationKind.SELECTED_ENTRIES : selectedSource);
        selectLocationKind(targetKindCombo, selectedTarget == null ? RecipeLocationKind.OTHER_PANEL_FOLDER : selectedTarget);
        updateTypeSpecificState();
        updatePathFieldState();
    }

    /**
     * Updates the type specific state.
     */
    private void updateTypeSpecificState() {
        // Recomputes every row's visibility and every control's enabled state from the current
        // type, format, method, encryption and kinds. It keeps no state of its own, so it can run
        // any number of times.
        RecipeStepType selectedType = selectedType();
        boolean archiveStep = selectedType == RecipeStepType.ARCHIVE;
        boolean txvaultStep = selectedType == RecipeStepType.TXVAULT;
        boolean packagingStep = archiveStep || txvaultStep;
        // This is the same test as archiveStep. It governs the format combo and the archive option
        // rows.
        boolean zipStep = selectedType == RecipeStepType.ARCHIVE;
        com.vd.tyrix.operations.archive.ArchiveFormat selectedArchiveFormat = selectedArchiveFormat();
        // Compression rows appear only for an ARCHIVE step whose format is in the zip or 7z
        // family. For example, ARCHIVE with a 7z format shows them, and a TXVAULT step never does.
        boolean archiveCompressionControlsVisible = zipStep
                && (selectedArchiveFormat.zipFamily() || selectedArchiveFormat.sevenZFamily());
        boolean archiveEncryptionControlsVisible = zipStep
                && (selectedArchiveFormat.zipFamily() || selectedArchiveFormat.sevenZFamily());
        // True for every TXVAULT step, and for ARCHIVE only when the selected encryption reports
        // encrypted().
        boolean secretControlsVisible = secretControlsAvailable();
        boolean renameStep = selectedType == RecipeStepType.RENAME;
        boolean timestampStep = selectedType == RecipeStepType.TIMESTAMP;
        boolean deleteStep = selectedType == RecipeStepType.DELETE;
        boolean hasTarget = selectedType.requiresTarget();
        RecipeLocationKind selectedSourceKind = selectedLocationKind(sourceKindCombo);
        boolean selectedFixedSource = selectedSourceKind == RecipeLocationKind.FIXED_LOCATION;
        boolean selectedSourceSavedRemote = selectedSourceKind == RecipeLocationKind.SAVED_REMOTE_CONNECTION;
        RecipeLocationKind selectedTargetKind = selectedLocationKind(targetKindCombo);
        // Target flags are forced false when the type has no target, so a leftover kind selection
        // cannot reveal target rows.
        boolean selectedFixedTarget = hasTarget && selectedTargetKind == RecipeLocationKind.FIXED_LOCATION;
        boolean selectedTargetSavedRemote = hasTarget && selectedTargetKind == RecipeLocationKind.SAVED_REMOTE_CONNECTION;
        // Rows are null while the constructor is still configuring fields, before buildBody runs.
        if (sourcePathRow != null) {
            // Shown for both FIXED_LOCATION and SAVED_REMOTE_CONNECTION. For a saved connection
            // the field carries the remote path rather than a local one.
            sourcePathRow.setVisible(selectedFixedSource || selectedSourceSavedRemote);
        }
        if (sourceSavedRemoteRow != null) {
            sourceSavedRemoteRow.setVisible(selectedSourceSavedRemote);
        }
        if (targetKindRow != null) {
            targetKindRow.setVisible(hasTarget);
        }
        if (targetPathRow != null) {
            targetPathRow.setVisible(hasTarget && (selectedFixedTarget || selectedTargetSavedRemote));
        }
        if (targetSavedRemoteRow != null) {
            targetSavedRemoteRow.setVisible(selectedTargetSavedRemote);
        }
        if (conflictRow != null) {
            conflictRow.setVisible(hasTarget);
        }
        if (optionsSection != null) {
            // Hidden unless the type is ARCHIVE, TXVAULT, RENAME, TIMESTAMP or DELETE. Those are
            // the only types that show any option row.
            optionsSection.setVisible(packagingStep || renameStep || timestampStep || deleteStep);
        }
        if (nameTemplateRow != null) {
            // The name template applies to both ARCHIVE and TXVAULT. The format row below applies
            // only to ARCHIVE.
            nameTemplateRow.setVisible(packagingStep);
        }
        if (archiveFormatRow != null) {
            archiveFormatRow.setVisible(archiveStep);
        }
        if (compressionMethodRow != null) {
            compressionMethodRow.setVisible(archiveCompressionControlsVisible);
        }
        if (compressionLevelRow != null) {
            compressionLevelRow.setVisible(archiveCompressionControlsVisible);
        }
        if (encryptionRow != null) {
            encryptionRow.setVisible(archiveEncryptionControlsVisible);
        }
        if (secretModeRow != null) {
            secretModeRow.setVisible(secretControlsVisible);
        }
        if (saveSecretRow != null) {
            saveSecretRow.setVisible(secretControlsVisible);
        }
        if (renameTemplateRow != null) {
            renameTemplateRow.setVisible(renameStep);
        }
        if (timestampRow != null) {
            timestampRow.setVisible(timestampStep);
        }
        if (includeDirectoryContentsRow != null) {
            // The include-directory-contents checkbox belongs to TIMESTAMP steps, alongside the
            // timestamp field.
            includeDirectoryContentsRow.setVisible(timestampStep);
        }
        if (permanentDeleteRow != null) {
            permanentDeleteRow.setVisible(deleteStep);
        }
        // Applies the same path-control rules as updatePathFieldState: the browse button exists
        // only for fixed locations, and a saved-connection combo is disabled while it has no
        // entries.
        sourcePathField.setEnabled(selectedFixedSource || selectedSourceSavedRemote);
        sourceBrowseButton.setEnabled(selectedFixedSource);
        sourceBrowseButton.setVisible(selectedFixedSource);
        sourceSavedRemoteCombo.setEnabled(selectedSourceSavedRemote && sourceSavedRemoteCombo.getItemCount() > 0);
        targetKindCombo.setEnabled(hasTarget);
        targetPathField.setEnabled(selectedFixedTarget || selectedTargetSavedRemote);
        targetBrowseButton.setEnabled(selectedFixedTarget);
        targetBrowseButton.setVisible(selectedFixedTarget);
        targetSavedRemoteCombo.setEnabled(selectedTargetSavedRemote && targetSavedRemoteCombo.getItemCount() > 0);
        conflictCombo.setEnabled(hasTarget);
        nameTemplateField.setEnabled(packagingStep);
        archiveFormatCombo.setEnabled(zipStep);
        compressionMethodCombo.setEnabled(archiveCompressionControlsVisible);
        // On top of the visibility rule, the level is disabled when the method is STORE.
        compressionLevelCombo.setEnabled(archiveCompressionControlsVisible && selectedCompressionMethod() != ArchiveCompressionMethod.STORE);
        encryptionCombo.setEnabled(archiveEncryptionControlsVisible);
        secretModeCombo.setEnabled(secretControlsVisible);
        // The mode combo follows visibility alone, but saving also requires the secret store to
        // report itself available.
        saveSecretButton.setEnabled(secretControlsVisible && secretStore.available());
        renameTemplateField.setEnabled(renameStep);
        timestampField.setEnabled(timestampStep);
        includeDirectoryContentsCheckBox.setEnabled(timestampStep);
        permanentDeleteCheckBox.setEnabled(deleteStep);
        // Revalidation lets the layout account for rows that appeared or disappeared. The dialog
        // itself is not repacked.
        revalidate();
        repaint();
    }

    /**
     * Updates the path field state.
     */
    private void updatePathFieldState() {
        // Touches only the enabled and visible state of the path fields, browse buttons and
        // saved-connection combos. Row visibility is left to updateTypeSpecificState.
        boolean selectedFixedSource = selectedLocationKind(sourceKindCombo) == RecipeLocationKind.FIXED_LOCATION;
        boolean selectedSourceSavedRemote = selectedLocationKind(sourceKindCombo) == RecipeLocationKind.SAVED_REMOTE_CONNECTION;
        boolean selectedFixedTarget = selectedType().requiresTarget()
                && selectedLocationKind(targetKindCombo) == RecipeLocationKind.FIXED_LOCATION;
        boolean selectedTargetSavedRemote = selectedType().requiresTarget()
                && selectedLocationKind(targetKindCombo) == RecipeLocationKind.SAVED_REMOTE_CONNECTION;
        sourcePathField.setEnabled(selectedFixedSource || selectedSourceSavedRemote);
        sourceBrowseButton.setEnabled(selectedFixedSource);
        sourceBrowseButton.setVisible(selectedFixedSource);
        sourceSavedRemoteCombo.setEnabled(selectedSourceSavedRemote && sourceSavedRemoteCombo.getItemCount() > 0);
        targetPathField.setEnabled(selectedFixedTarget || selectedTargetSavedRemote);
        targetBrowseButton.setEnabled(selectedFixedTarget);
        targetBrowseButton.setVisible(selectedFixedTarget);
        targetSavedRemoteCombo.setEnabled(selectedTargetSavedRemote && targetSavedRemoteCombo.getItemCount() > 0);
    }

    /**
     * Rebuilds the archive option combos.
     */
    private void rebuildArchiveOptionCombos() {
        // Reads the current choices before setModel discards them. On the very first call these
        // are the fallback values, because the combos are still empty.
        com.vd.tyrix.operations.archive.ArchiveFormat format = selectedArchiveFormat();
        ArchiveCompressionMethod selectedMethod = selectedCompressionMethod();
        ArchiveEncryption selectedEncryption = selectedEncryption();
        ArchiveCompressionMethod[] methods = ArchiveCompressionMethod.optionsFor(format);
        ArchiveEncryption[] encryptions = encryptionOptionsFor(format);
        compressionMethodCombo.setModel(new DefaultComboBoxModel<>(methods));
        encryptionCombo.setModel(new DefaultComboBoxModel<>(encryptions));
        // Keeps the previous method if the new format offers it, otherwise uses the format's
        // default.
        selectCompressionMethod(supportsCompressionMethod(methods, selectedMethod)
                ? selectedMethod
                : ArchiveCompressionMethod.defaultFor(format));
        // Keeps the previous encryption if the new format offers it, otherwise uses NONE. For
        // example, AES_256 survives a switch from zip to 7z because both option lists contain it.
        selectEncryption(supportsEncryption(encryptions, selectedEncryption)
                ? selectedEncryption
                : ArchiveEncryption.NONE);
        // Format, method and encryption all affect which archive and secret rows are shown.
        updateTypeSpecificState();
    }

    /**
     * Returns the selected archive format.
     */
    private com.vd.tyrix.operations.archive.ArchiveFormat selectedArchiveFormat() {
        Object selected = archiveFormatCombo.getSelectedItem();
        // ZIP is the fallback when nothing is selected, so callers always get a non-null format.
        return selected instanceof com.vd.tyrix.operations.archive.ArchiveFormat format
                ? format
                : com.vd.tyrix.operations.archive.ArchiveFormat.ZIP;
    }

    /**
     * Returns the selected compression method.
     */
    private ArchiveCompressionMethod selectedCompressionMethod() {
        Object selected = compressionMethodCombo.getSelectedItem();
        // With no selection, the default method for the current format is returned.
        return selected instanceof ArchiveCompressionMethod method
                ? method
                : ArchiveCompressionMethod.defaultFor(selectedArchiveFormat());
    }

    /**
     * Returns the selected compression level.
     */
    private ArchiveCompressionLevel selectedCompressionLevel() {
        Object selected = compressionLevelCombo.getSelectedItem();
        // NORMAL is the fallback when the level combo has no selection.
        return selected instanceof ArchiveCompressionLevel level
                ? level
                : ArchiveCompressionLevel.NORMAL;
    }

    /**
     * Returns the selected encryption.
     */
    private ArchiveEncryption selectedEncryption() {
        Object selected = encryptionCombo.getSelectedItem();
        // An empty or unselected encryption combo counts as NONE, which keeps the secret controls
        // hidden for ARCHIVE steps.
        return selected instanceof ArchiveEncryption encryption
                ? encryption
                : ArchiveEncryption.NONE;
    }

    /**
     * Reports whether secret controls are available.
     */
    private boolean secretControlsAvailable() {
        RecipeStepType type = selectedType();
        // && binds tighter than ||. So TXVAULT qualifies on its own, while ARCHIVE also needs an
        // encrypted selection.
        return type == RecipeStepType.TXVAULT
                || type == RecipeStepType.ARCHIVE && selectedEncryption().encrypted();
    }

    /**
     * Selects the compression method.
     */
    private void selectCompressionMethod(ArchiveCompressionMethod method) {
        // Null maps to the format's default. If the method is not in the current model,
        // selectCombo leaves the first option selected.
        ArchiveCompressionMethod selectedMethod = method == null
                ? ArchiveCompressionMethod.defaultFor(selectedArchiveFormat())
                : method;
        selectCombo(compressionMethodCombo, item -> item == selectedMethod);
    }

    /**
     * Selects the encryption.
     */
    private void selectEncryption(ArchiveEncryption encryption) {
        // Null maps to NONE. A value absent from the model likewise ends with the first option
        // selected.
        ArchiveEncryption selectedEncryption = encryption == null ? ArchiveEncryption.NONE : encryption;
        selectCombo(encryptionCombo, item -> item == selectedEncryption);
    }

    /**
     * Returns encryption options for format.
     */
    private static ArchiveEncryption[] encryptionOptionsFor(com.vd.tyrix.operations.archive.ArchiveFormat format) {
        // The 7z check runs first. A null format or one outside both families gets a single NONE
        // option.
        if (format != null && format.sevenZFamily()) {
            return SEVEN_Z_ENCRYPTION_OPTIONS;
        }
        if (format != null && format.zipFamily()) {
            return ArchiveEncryption.values();
        }
        return new ArchiveEncryption[]{ArchiveEncryption.NONE};
    }

    /**
     * Reports whether the method is one of the given options.
     */
    private static boolean supportsCompressionMethod(ArchiveCompressionMethod[] methods, ArchiveCompressionMethod method) {
        // A null array or method counts as unsupported, so the caller substitutes the default.
        if (methods == null || method == null) {
            return false;
        }
        for (ArchiveCompressionMethod candidate : methods) {
            if (candidate == method) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports whether the encryption is one of the given options.
     */
    private static boolean supportsEncryption(ArchiveEncryption[] options, ArchiveEncryption encryption) {
        if (options == null || encryption == null) {
            return false;
        }
        for (ArchiveEncryption candidate : options) {
            if (candidate == encryption) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the path editor.
     */
    private JPanel buildPathEditor(JTextField field, JButton browseButton) {
        // Places the browse button on the left and the field in the centre, with an 8-pixel gap.
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        Dimension fieldSize = SettingsLayoutSupport.textFieldEditorSize(field);
        field.setPreferredSize(fieldSize);
        field.setMaximumSize(fieldSize);
        row.add(browseButton, BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        Dimension buttonSize = browseButton.getPreferredSize();
        // The row's fixed size adds the button width, the gap and the field width, and takes the
        // taller of the two heights. For example, an 80-pixel button and a 300-pixel field give
        // 388 pixels.
        Dimension rowSize = new Dimension(
                buttonSize.width + 8 + fieldSize.width,
                Math.max(buttonSize.height, fieldSize.height));
        row.setPreferredSize(rowSize);
        row.setMaximumSize(rowSize);
        SettingsLayoutSupport.preserveEditorWidth(row);
        return row;
    }

    private void chooseSourcePath() {
        // The source picker asks for a file, while the target picker asks for a directory. A
        // cancelled picker returns null and leaves the field unchanged.
        Path selected = dialogService.chooseProgramFile(
                this,
                I18n.tr("settings.recipes.step.field.source_path"),
                currentPath(sourcePathField));
        if (selected != null) {
            // Stores the absolute, normalized path, so relative segments such as ".." are resolved
            // before the path is saved in the step.
            sourcePathField.setText(selected.toAbsolutePath().normalize().toString());
        }
    }

    private void chooseTargetPath() {
        Path selected = dialogService.chooseDirectory(
                this,
                I18n.tr("settings.recipes.step.field.target_path"),
                currentPath(targetPathField));
        if (selected != null) {
            targetPathField.setText(selected.toAbsolutePath().normalize().toString());
        }
    }

    /**
     * Returns a starting path for the choosers. Blank or unparsable text gives null, because
     * Path.of throws a RuntimeException subclass for invalid strings.
     */
    private Path currentPath(JTextField field) {
        String text = field == null || field.getText() == null ? "" : field.getText().trim();
        if (text.isBlank()) {
            return null;
        }
        try {
            return java.nio.file.Path.of(text);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Saves the secret.
     */
    private void saveSecret() {
        // Repeats the visibility check because the button's listener stays wired even when the row
        // is hidden.
        if (!secretControlsAvailable()) {
            return;
        }
        if (!secretStore.available()) {
            new AppDialogService().showMessage(
                    this,
                    I18n.tr("settings.recipes.secret.unavailable"),
                    I18n.tr("dialog.recipe_step_editor_title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A null result means the user cancelled the prompt. Nothing is stored and the mode stays
        // as it was.
        char[] chars = dialogService.promptPassword(
                this,
                I18n.tr("recipe.dialog.password_title"),
                I18n.tr("recipe.dialog.password_message"),
                I18n.tr("dialog.archive_password_label"));
        if (chars == null) {
            return;
        }
        // Derives a key from the step id the first time, then reuses it for later saves in this
        // dialog.
        if (secretKey == null || secretKey.isBlank()) {
            secretKey = "tyrix.recipe." + initialStep.id() + ".secret";
        }
        try {
            secretStore.save(secretKey, new String(chars));
        } finally {
            // Wipes the prompted characters even if saving throws.
            Arrays.fill(chars, '\0');
        }
        // Switches the mode to STORED so that submit emits the key for the saved secret.
        selectSecretMode(RecipeSecretMode.STORED);
    }

    private void submit() {
        RecipeStepType type = selectedType();
        RecipeLocationSpec source = selectedSourceLocation();
        RecipeLocationSpec target = type.requiresTarget() ? selectedTargetLocation() : null;
        // The target is checked first, then the source. A fixed location needs path text and a
        // saved connection needs an id; a blank remote path is accepted. Any failure shows a
        // warning and keeps the dialog open with result unset.
        if (type.requiresTarget() && ((target.kind() == RecipeLocationKind.FIXED_LOCATION
                && target.location().isBlank())
                || (target.kind() == RecipeLocationKind.SAVED_REMOTE_CONNECTION
                && target.savedRemoteConnectionId().isBlank()))) {
            new AppDialogService().showMessage(
                    this,
                    I18n.tr("settings.recipes.error.target_required"),
                    I18n.tr("dialog.recipe_step_editor_title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (source.kind() == RecipeLocationKind.FIXED_LOCATION && source.location().isBlank()) {
            new AppDialogService().showMessage(
                    this,
                    I18n.tr("settings.recipes.error.source_required"),
                    I18n.tr("dialog.recipe_step_editor_title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // As with the target, the saved-connection id comes from the combo and is empty when that
        // combo has no selection.
        if (source.kind() == RecipeLocationKind.SAVED_REMOTE_CONNECTION && source.savedRemoteConnectionId().isBlank()) {
            new AppDialogService().showMessage(
                    this,
                    I18n.tr("settings.recipes.error.source_required"),
                    I18n.tr("dialog.recipe_step_editor_title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        boolean secretControlsVisible = secretControlsAvailable();
        // Hidden secret controls force PROMPT and an empty key. For example, an ARCHIVE step with
        // NONE encryption saves PROMPT even if STORED was chosen earlier.
        RecipeSecretMode secretMode = secretControlsVisible ? selectedSecretMode() : RecipeSecretMode.PROMPT;
        String resultSecretKey = secretMode == RecipeSecretMode.STORED && secretControlsVisible
                ? (secretKey == null ? "" : secretKey)
                : "";
        // Every field is copied whatever the type, so hidden fields keep their loaded values. The
        // rename template of an ARCHIVE step is one example.
        result = new RecipeStep(
                initialStep.id(),
                type,
                source,
                target,
                selectedConflict(),
                nameTemplateField.getText(),
                (com.vd.tyrix.operations.archive.ArchiveFormat) archiveFormatCombo.getSelectedItem(),
                selectedCompressionMethod(),
                selectedCompressionLevel(),
                selectedEncryption(),
                secretMode,
                resultSecretKey,
                renameTemplateField.getText(),
                timestampField.getText(),
                includeDirectoryContentsCheckBox.isSelected(),
                permanentDeleteCheckBox.isSelected());
        // Disposing ends the modal wait in edit, which then returns this result.
        dispose();
    }

    /**
     * Returns the selected source location.
     */
    private RecipeLocationSpec selectedSourceLocation() {
        RecipeLocationKind kind = selectedLocationKind(sourceKindCombo);
        // For a saved connection, the connection id comes from the combo and the path field
        // supplies the remote path. Any other kind uses the field text as the location, even where
        // the field was disabled.
        if (kind == RecipeLocationKind.SAVED_REMOTE_CONNECTION) {
            return RecipeLocationSpec.savedRemoteConnection(
                    selectedSavedRemoteConnectionId(sourceSavedRemoteCombo),
                    sourcePathField.getText());
        }
        return new RecipeLocationSpec(kind, sourcePathField.getText());
    }

    /**
     * Returns the selected target location.
     */
    private RecipeLocationSpec selectedTargetLocation() {
        RecipeLocationKind kind = selectedLocationKind(targetKindCombo);
        if (kind == RecipeLocationKind.SAVED_REMOTE_CONNECTION) {
            return RecipeLocationSpec.savedRemoteConnection(
                    selectedSavedRemoteConnectionId(targetSavedRemoteCombo),
                    targetPathField.getText());
        }
        return new RecipeLocationSpec(kind, targetPathField.getText());
    }

    /**
     * Returns the selected type.
     */
    private RecipeStepType selectedType() {
        Object selected = typeCombo.getSelectedItem();
        // COPY is the fallback when no type item is selected.
        return selected instanceof TypeItem item ? item.type() : RecipeStepType.COPY;
    }

    /**
     * Returns the selected conflict.
     */
    private RecipeConflictPolicy selectedConflict() {
        Object selected = conflictCombo.getSelectedItem();
        // ASK is the fallback when no conflict item is selected.
        return selected instanceof ConflictItem item ? item.policy() : RecipeConflictPolicy.ASK;
    }

    /**
     * Returns the selected secret mode.
     */
    private RecipeSecretMode selectedSecretMode() {
        Object selected = secretModeCombo.getSelectedItem();
        // PROMPT is the fallback, matching what submit uses when the secret controls are hidden.
        return selected instanceof SecretModeItem item ? item.mode() : RecipeSecretMode.PROMPT;
    }

    /**
     * Returns the selected location kind.
     */
    private static RecipeLocationKind selectedLocationKind(JComboBox<LocationKindItem> combo) {
        Object selected = combo.getSelectedItem();
        // Returns null for an empty combo, which is normal for the target combo of types that need
        // no target.
        return selected instanceof LocationKindItem item ? item.kind() : null;
    }

    private String selectedSavedRemoteConnectionId(JComboBox<SavedRemoteConnectionItem> combo) {
        Object selected = combo == null ? null : combo.getSelectedItem();
        // An empty string here makes submit's blank-id check reject a saved-connection location.
        return selected instanceof SavedRemoteConnectionItem item ? item.location().id() : "";
    }

    /**
     * Selects the type.
     */
    private void selectType(RecipeStepType type) {
        // Null or unknown types end with the first type item selected, following the selectCombo
        // fallback.
        selectCombo(typeCombo, item -> item.type() == type);
    }

    /**
     * Selects the conflict.
     */
    private void selectConflict(RecipeConflictPolicy policy) {
        selectCombo(conflictCombo, item -> item.policy() == policy);
    }

    /**
     * Selects the secret mode.
     */
    private void selectSecretMode(RecipeSecretMode mode) {
        selectCombo(secretModeCombo, item -> item.mode() == mode);
    }

    /**
     * Selects the location.
     */
    private void selectLocation(
            JComboBox<LocationKindItem> combo,
            JTextField pathField,
            JComboBox<SavedRemoteConnectionItem> savedRemoteCombo,
            RecipeLocationSpec location
    ) {
        // A null location leaves the kind combo and the fields as they were.
        if (location == null) {
            return;
        }
        selectLocationKind(combo, location.kind());
        // A saved-connection location fills the combo and puts the remote path in the field. Any
        // other kind puts its location text in the field.
        if (location.kind() == RecipeLocationKind.SAVED_REMOTE_CONNECTION && savedRemoteCombo != null) {
            selectSavedRemoteConnection(savedRemoteCombo, location.savedRemoteConnectionId());
            pathField.setText(location.savedRemotePath());
        } else {
            pathField.setText(location.location());
        }
    }

    /**
     * Selects the location kind.
     */
    private void selectLocationKind(JComboBox<LocationKindItem> combo, RecipeLocationKind kind) {
        selectCombo(combo, item -> item.kind() == kind);
    }

    private void selectSavedRemoteConnection(
            JComboBox<SavedRemoteConnectionItem> combo,
            String connectionId
    ) {
        // Matches the trimmed id against the loaded connections and selects the first match.
        String normalizedConnectionId = connectionId == null ? "" : connectionId.trim();
        for (int index = 0; index < combo.getItemCount(); index++) {
            SavedRemoteConnectionItem item = combo.getItemAt(index);
            if (item.location().id().equals(normalizedConnectionId)) {
                combo.setSelectedIndex(index);
                return;
            }
        }
        // An id with no loaded match is added as a placeholder entry built from the id alone, so
        // the stored reference survives a save. A blank id selects the first connection, if there
        // is one.
        if (!normalizedConnectionId.isBlank()) {
            combo.addItem(new SavedRemoteConnectionItem(new PanelPersistenceService.SavedRemoteConnectionLocation(
                    normalizedConnectionId,
                    "",
                    normalizedConnectionId)));
            combo.setSelectedIndex(combo.getItemCount() - 1);
        } else if (combo.getItemCount() > 0) {
            combo.setSelectedIndex(0);
        }
    }

    /**
     * Selects the first item matching the predicate, or the first item if none matches.
     */
    private static <T> void selectCombo(JComboBox<T> combo, java.util.function.Predicate<T> predicate) {
        // The first match wins. With no match, a non-empty combo falls back to index 0, and an
        // empty combo is left untouched.
        for (int index = 0; index < combo.getItemCount(); index++) {
            T item = combo.getItemAt(index);
            if (predicate.test(item)) {
                combo.setSelectedIndex(index);
                return;
            }
        }
        if (combo.getItemCount() > 0) {
            combo.setSelectedIndex(0);
        }
    }

    /**
     * Returns the type label.
     */
    static String typeLabel(RecipeStepType type) {
        // Builds the key from the lowercased enum name using Locale.ROOT, so TIMESTAMP becomes
        // "recipe.step_type.timestamp" whatever the default locale.
        return I18n.tr("recipe.step_type." + (type == null ? RecipeStepType.COPY : type).name().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Returns the location label.
     */
    static String locationLabel(RecipeLocationSpec location) {
        if (location == null) {
            return "";
        }
        // Every kind starts from its translated name. Non-blank details are appended after a
        // colon.
        String label = I18n.tr("recipe.location." + location.kind().name().toLowerCase(java.util.Locale.ROOT));
        // The connection-specific form is used only when location() is non-blank. It yields
        // "label: connection" or "label: connection path", depending on whether a remote path
        // exists.
        if (location.kind() == RecipeLocationKind.SAVED_REMOTE_CONNECTION && !location.location().isBlank()) {
            String connectionLabel = savedRemoteConnectionLabel(location.savedRemoteConnectionId());
            String remotePath = location.savedRemotePath();
            return remotePath.isBlank() ? label + ": " + connectionLabel : label + ": " + connectionLabel + " " + remotePath;
        }
        return location.location().isBlank() ? label : label + ": " + location.location();
    }

    /**
     * Reads the saved connections afresh on each call. An unknown id is shown as the id itself,
     * and a blank id gives an empty string.
     */
    private static String savedRemoteConnectionLabel(String connectionId) {
        String normalizedConnectionId = connectionId == null ? "" : connectionId.trim();
        if (normalizedConnectionId.isBlank()) {
            return "";
        }
        for (PanelPersistenceService.SavedRemoteConnectionLocation location :
                new PanelPersistenceService().savedRemoteConnectionLocations()) {
            if (location.id().equals(normalizedConnectionId)) {
                return location.label();
            }
        }
        return normalizedConnectionId;
    }

    /**
     * Returns the conflict label.
     */
    static String conflictLabel(RecipeConflictPolicy policy) {
        // Null maps to ASK and then follows the same lowercase key scheme as typeLabel.
        return I18n.tr("recipe.conflict." + (policy == null ? RecipeConflictPolicy.ASK : policy).name().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * The default combo renderer displays an item's toString, so these records supply the
     * translated label while carrying the enum value.
     */
    private record TypeItem(RecipeStepType type) {
        @Override
        public String toString() {
            return typeLabel(type);
        }
    }

    /**
     * Uses the same key scheme as locationLabel but shows only the kind, without path details.
     */
    private record LocationKindItem(RecipeLocationKind kind) {
        @Override
        public String toString() {
            return I18n.tr("recipe.location." + kind.name().toLowerCase(java.util.Locale.ROOT));
        }
    }

    /**
     * Shows the saved connection's label, which for a placeholder entry comes from the id.
     */
    private record SavedRemoteConnectionItem(PanelPersistenceService.SavedRemoteConnectionLocation location) {
        @Override
        public String toString() {
            return location.label();
        }
    }

    private record ConflictItem(RecipeConflictPolicy policy) {
        @Override
        public String toString() {
            return conflictLabel(policy);
        }
    }

    /**
     * The secret mode label uses a "recipe.secret." key built from the lowercased mode name.
     */
    private record SecretModeItem(RecipeSecretMode mode) {
        @Override
        public String toString() {
            return I18n.tr("recipe.secret." + mode.name().toLowerCase(java.util.Locale.ROOT));
        }
    }
}
