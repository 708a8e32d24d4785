/*
 * Builds the Swing form that collects the settings for creating an archive: destination side, file
 * name, format, compression method and level, encryption with password, a split size for
 * zip-family formats, and named presets. Selecting a format runs updateModeState, which rebuilds
 * the method and encryption choices for that format and then enables or disables the controls that
 * depend on them. The encryption and method listeners refresh the password and level controls.
 * Presets are loaded from ArchiveCreatePresetPreferences, cached in presets, and applied through
 * applyPresetOptions, while loadingPreset stops combo rebuilds from applying them again. Callers
 * read the result through targetSide, archiveFileName and createOptions, which throw
 * IllegalArgumentException with a localized message on invalid input.
 */
package com.vd.tyrix.app.archive;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.archive.ArchiveCompressionLevel;
import com.vd.tyrix.operations.archive.ArchiveCompressionMethod;
import com.vd.tyrix.operations.archive.ArchiveCreateOptions;
import com.vd.tyrix.operations.archive.ArchiveCreatePreset;
import com.vd.tyrix.operations.archive.ArchiveCreatePresetOptions;
import com.vd.tyrix.operations.archive.ArchiveEncryption;
import com.vd.tyrix.operations.archive.ArchiveFormat;
import com.vd.tyrix.settings.model.SizeUnitSystem;
import com.vd.tyrix.settings.storage.ArchiveCreatePresetPreferences;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.table.FileFormatters;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class ArchiveCompressOptionsPanel extends JPanel {
    /**
     * Placeholder item placed first in the preset combo; selectedPresetName treats it as no
     * preset, and the renderer shows a localized label for it.
     */
    private static final String NO_PRESET_VALUE = "";
    /**
     * Offered for every format outside the 7z family, so zip-family formats get the full
     * ArchiveEncryption list.
     */
    private static final ArchiveEncryption[] ZIP_ENCRYPTION_OPTIONS = ArchiveEncryption.values();
    /**
     * The 7z family offers only no encryption or AES-256.
     */
    private static final ArchiveEncryption[] SEVEN_Z_ENCRYPTION_OPTIONS = {
            ArchiveEncryption.NONE,
            ArchiveEncryption.AES_256
    };

    private final JComboBox<ArchiveTargetSideOption> targetSideCombo;
    /**
     * Loaded once when the panel is built, then replaced from preferences after each save or
     * delete so that lookups by name match the stored list.
     */
    private final AtomicReference<List<ArchiveCreatePreset>> presets =
            new AtomicReference<>(ArchiveCreatePresetPreferences.getPresets());
    /**
     * Set while reloadPresetCombo swaps the model, because setModel and setSelectedItem fire the
     * combo's action listener, which would otherwise apply a preset in the middle of a rebuild.
     */
    private final AtomicBoolean loadingPreset = new AtomicBoolean(false);
    private final JComboBox<String> presetCombo = new JComboBox<>();
    private final JButton savePresetButton = new JButton(I18n.tr("button.save"));
    private final JButton deletePresetButton = new JButton(I18n.tr("button.delete"));
    private final JComboBox<String> archiveNameCombo = new JComboBox<>();
    private final JLabel archiveExtensionLabel = new JLabel();
    private final JComboBox<ArchiveFormat> formatCombo = new JComboBox<>(ArchiveFormat.values());
    private final JComboBox<ArchiveCompressionMethod> compressionMethodCombo =
            new JComboBox<>(ArchiveCompressionMethod.values());
    private final JComboBox<ArchiveCompressionLevel> compressionLevelCombo =
            new JComboBox<>(ArchiveCompressionLevel.values());
    private final JComboBox<ArchiveEncryption> encryptionCombo = new JComboBox<>(ArchiveEncryption.values());
    private final JCheckBox includeRootFolderCheck = new JCheckBox(I18n.tr("dialog.archive_include_root"));
    private final JPasswordField passwordField = new JPasswordField(18);
    private final JPasswordField confirmPasswordField = new JPasswordField(18);
    private final JTextField splitSizeField = new JTextField(8);
    private final JLabel splitHintLabel = new JLabel();
    /**
     * Fixed for the panel's lifetime; typed split sizes are multiplied by its byte count, and its
     * symbol appears in the split-size label.
     */
    private final SizeUnitSystem.SizeUnit splitSizeUnit = FileFormatters.sizeUnitSystem().mediumInputUnit();
    private final boolean splitSupported;
    /**
     * The format seen by the last updateModeState call. It starts as null, so the first call
     * counts as a format change.
     */
    private ArchiveFormat currentFormat;

    ArchiveCompressOptionsPanel(
            String initialArchiveName,
            List<ArchiveTargetSideOption> targetSideOptions,
            ArchiveTargetSide initialTargetSide,
            boolean splitSupported
    ) {
        super(new GridBagLayout());
        this.splitSupported = splitSupported;
        // A null option list gives an empty combo, and targetSide then throws because nothing can
        // be selected.
        this.targetSideCombo = new JComboBox<>(targetSideOptions == null
                ? new ArchiveTargetSideOption[0]
                : targetSideOptions.toArray(ArchiveTargetSideOption[]::new));
        // Editable so the user can type any base name; the text is read back through the editor
        // rather than the selected item.
        archiveNameCombo.setEditable(true);
        selectInitialTargetSide(initialTargetSide);
        // Shows the name without a known archive extension, because the extension label beside the
        // field supplies it.
        archiveNameCombo.getEditor().setItem(displayArchiveName(initialArchiveName));
        compressionMethodCombo.setSelectedItem(ArchiveCompressionMethod.defaultFor(ArchiveFormat.ZIP));
        includeRootFolderCheck.setSelected(true);
        splitSizeField.setText("");
        // Filled before installPresetActions attaches the combo listener, so this first selection
        // applies no preset.
        reloadPresetCombo(NO_PRESET_VALUE);
        installPresetActions();
        installLayout();
        // Computes the initial enabled states and option lists before the listeners below are
        // attached, so this setup does not trigger them.
        updateModeState();
        encryptionCombo.addActionListener(event -> updateEncryptionState());
        compressionMethodCombo.addActionListener(event -> updateCompressionLevelState());
        splitSizeField.getDocument().addDocumentListener(documentListener(this::updateSplitHint));
        archiveNameEditorField().getDocument().addDocumentListener(documentListener(this::updateSplitHint));
        formatCombo.addActionListener(event -> updateModeState());
        updateSplitHint();
    }

    /**
     * Throws when no option is selected, which happens when the constructor received an empty or
     * null option list.
     */
    ArchiveTargetSide targetSide() {
        ArchiveTargetSideOption option = (ArchiveTargetSideOption) targetSideCombo.getSelectedItem();
        if (option == null) {
            throw new IllegalArgumentException(I18n.tr("error.invalid_destination"));
        }
        return option.side();
    }

    /**
     * Builds the final name from the editor text plus the selected format's extension. For
     * example, with "reports" typed and ZIP selected, it returns "reports" followed by ZIP's
     * defaultExtension. Blank text is rejected.
     */
    String archiveFileName() {
        String text = currentArchiveNameText();
        if (text.isBlank()) {
            throw new IllegalArgumentException(I18n.tr("error.archive_target_missing"));
        }
        return createArchiveFileName(text, selectedFormat());
    }

    /**
     * Encryption is forced to NONE for formats outside the zip and 7z families, and a password is
     * read only when the chosen encryption is encrypted. In that case validatedPassword(true)
     * throws if the password is empty or does not match the confirmation. The split size is sent
     * only for zip-family formats and may throw on invalid text.
     */
    ArchiveCreateOptions createOptions() {
        ArchiveFormat format = selectedFormat();
        boolean zipFormat = format.zipFamily();
        boolean encryptionAvailable = encryptionAvailable(format);
        ArchiveEncryption encryption = encryptionAvailable ? selectedEncryption() : ArchiveEncryption.NONE;
        char[] password = encryption.encrypted() ? validatedPassword(true) : null;
        return new ArchiveCreateOptions(
                format,
                selectedCompressionMethod(),
                (ArchiveCompressionLevel) compressionLevelCombo.getSelectedItem(),
                encryption,
                password,
                includeRootFolderCheck.isSelected(),
                zipFormat ? parseSplitSizeBytes() : null
        );
    }

    /**
     * Same settings as createOptions but without a password, since a preset keeps only options.
     * The split size is read only when splitting is supported, and invalid split text throws here
     * as well.
     */
    private ArchiveCreatePresetOptions presetOptions() {
        ArchiveFormat format = selectedFormat();
        boolean encryptionAvailable = encryptionAvailable(format);
        return new ArchiveCreatePresetOptions(
                format,
                selectedCompressionMethod(),
                (ArchiveCompressionLevel) compressionLevelCombo.getSelectedItem(),
                encryptionAvailable ? selectedEncryption() : ArchiveEncryption.NONE,
                includeRootFolderCheck.isSelected(),
                format.zipFamily() && splitSupported ? parseSplitSizeBytes() : null
        );
    }

    private void installPresetActions() {
        // Selecting a named preset applies its options right away; choosing the placeholder only
        // refreshes the delete button and leaves the current settings as they are.
        presetCombo.addActionListener(event -> {
            if (loadingPreset.get()) {
                return;
            }
            ArchiveCreatePreset preset = selectedPreset();
            updatePresetButtonState();
            if (preset != null) {
                applyPresetOptions(preset.options());
            }
        });
        savePresetButton.addActionListener(event -> saveCurrentPreset());
        deletePresetButton.addActionListener(event -> deleteSelectedPreset());
        updatePresetButtonState();
    }

    /**
     * Reads the current options first, so an invalid split size shows an error dialog before the
     * user is asked for a name.
     */
    private void saveCurrentPreset() {
        ArchiveCreatePresetOptions options;
        try {
            options = presetOptions();
        } catch (IllegalArgumentException ex) {
            showOptionMessage(ex.getMessage(), I18n.tr("dialog.archive_create_title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Suggests the selected preset's name so that saving again can reuse it; with no preset
        // selected, a localized default name is suggested.
        String initialName = selectedPresetName();
        if (initialName.isBlank()) {
            initialName = I18n.tr("dialog.archive_default_preset_name");
        }
        String presetName = promptPresetName(initialName);
        // Cancel, closing the dialog, or a blank name aborts without saving.
        if (presetName == null || presetName.isBlank()) {
            return;
        }
        ArchiveCreatePreset preset = new ArchiveCreatePreset(presetName, options);
        ArchiveCreatePresetPreferences.savePreset(preset);
        // Reloads the stored list before rebuilding the combo, so the new name is present and can
        // be selected.
        presets.set(ArchiveCreatePresetPreferences.getPresets());
        reloadPresetCombo(preset.name());
    }

    /**
     * Does nothing when the placeholder is selected; otherwise it asks for OK/Cancel confirmation,
     * deletes by name and resets the combo to the placeholder.
     */
    private void deleteSelectedPreset() {
        String selectedName = selectedPresetName();
        if (selectedName.isBlank()) {
            return;
        }
        JOptionPane optionPane = new JOptionPane(
                I18n.tr("dialog.archive_delete_preset_confirm", selectedName),
                JOptionPane.WARNING_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION
        );
        JDialog dialog = createOptionPaneDialog(
                this,
                optionPane,
                I18n.tr("dialog.archive_delete_preset_title")
        );
        // The dialog from JOptionPane.createDialog is modal, so this call blocks until the user
        // answers. Only after that is the pane's value read.
        dialog.setVisible(true);
        dialog.dispose();
        int response = selectedOption(optionPane);
        if (response != JOptionPane.OK_OPTION) {
            return;
        }
        ArchiveCreatePresetPreferences.deletePreset(selectedName);
        presets.set(ArchiveCreatePresetPreferences.getPresets());
        reloadPresetCombo(NO_PRESET_VALUE);
    }

    /**
     * Returns the trimmed text typed into an input dialog. It returns null when the user does not
     * press OK or when no input value was set.
     */
    private String promptPresetName(String initialName) {
        String effectiveInitialName = initialName == null ? "" : initialName;
        JOptionPane optionPane = new JOptionPane(
                I18n.tr("dialog.archive_preset_name"),
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION
        );
        optionPane.setWantsInput(true);
        optionPane.setInitialSelectionValue(effectiveInitialName);
        optionPane.setInputValue(effectiveInitialName);
        JDialog dialog = createOptionPaneDialog(
                this,
                optionPane,
                I18n.tr("dialog.archive_save_preset_title")
        );
        // Puts focus on the input field, which is already filled with the suggested name.
        optionPane.selectInitialValue();
        dialog.setVisible(true);
        dialog.dispose();
        if (selectedOption(optionPane) != JOptionPane.OK_OPTION) {
            return null;
        }
        Object inputValue = optionPane.getInputValue();
        // JOptionPane reports UNINITIALIZED_VALUE when input was never committed; this is treated
        // like null.
        return inputValue == null || inputValue == JOptionPane.UNINITIALIZED_VALUE
                ? null
                : inputValue.toString().trim();
    }

    /**
     * A null options object falls back to the stored defaults. The format is set first and
     * updateModeState runs at once, so the method and encryption combos hold that format's choices
     * before the preset's method and encryption are selected.
     */
    private void applyPresetOptions(ArchiveCreatePresetOptions options) {
        ArchiveCreatePresetOptions safeOptions = options == null ? ArchiveCreatePresetOptions.defaults() : options;
        formatCombo.setSelectedItem(safeOptions.format());
        updateModeState();
        selectCompressionMethod(safeOptions.compressionMethod());
        compressionLevelCombo.setSelectedItem(safeOptions.compressionLevel());
        selectEncryption(safeOptions.encryption());
        includeRootFolderCheck.setSelected(safeOptions.includeRootFolder());
        setSplitSizeText(splitSizeText(safeOptions));
        // Presets carry no password, so both password fields are cleared to avoid keeping a
        // password typed for other settings.
        passwordField.setText("");
        confirmPasswordField.setText("");
        // Runs again to refresh the enabled states. Because the contains checks run again, a
        // preset method or encryption that this format does not offer falls back to the format
        // default or NONE.
        updateModeState();
    }

    /**
     * Converts stored bytes back into whole input units for display. It returns blank when
     * splitting is unsupported, the format is not zip-family, or no size is stored.
     */
    private String splitSizeText(ArchiveCreatePresetOptions options) {
        if (options == null || !splitSupported || !options.format().zipFamily() || options.splitSizeBytes() == null) {
            return "";
        }
        long unitBytes = splitSizeUnit.bytes();
        // Round up to whole input units, at least one.
        long units = Math.max(1, (options.splitSizeBytes() + unitBytes - 1) / unitBytes);
        return Long.toString(units);
    }

    /**
     * Looks up the cached preset whose name equals the selected text exactly. It returns null for
     * the placeholder or for a name not present in the cache.
     */
    private ArchiveCreatePreset selectedPreset() {
        String selectedName = selectedPresetName();
        if (selectedName.isBlank()) {
            return null;
        }
        return presets.get().stream()
                .filter(preset -> preset.name().equals(selectedName))
                .findFirst()
                .orElse(null);
    }

    private String selectedPresetName() {
        Object selected = presetCombo.getSelectedItem();
        // Any non-String selection is treated as no preset, and surrounding spaces are trimmed
        // before comparing.
        String selectedName = selected instanceof String value ? value.trim() : "";
        return NO_PRESET_VALUE.equals(selectedName) ? "" : selectedName;
    }

    /**
     * Rebuilds the model with the placeholder first, followed by preset names in stored order,
     * then selects the given name. A null or blank name selects the placeholder.
     */
    private void reloadPresetCombo(String selectedName) {
        loadingPreset.set(true);
        try {
            DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
            model.addElement(NO_PRESET_VALUE);
            for (ArchiveCreatePreset preset : presets.get()) {
                model.addElement(preset.name());
            }
            presetCombo.setModel(model);
            // The placeholder is rendered with the localized no-preset text; every other item
            // shows its own name.
            presetCombo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(
                        JList<?> list,
                        Object value,
                        int index,
                        boolean isSelected,
                        boolean cellHasFocus
                ) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    setText(Objects.equals(value, NO_PRESET_VALUE)
                            ? I18n.tr("dialog.archive_no_preset")
                            : String.valueOf(value));
                    return this;
                }
            });
            presetCombo.setSelectedItem(selectedName == null || selectedName.isBlank()
                    ? NO_PRESET_VALUE
                    : selectedName);
        } finally {
            // Runs in finally so the guard is cleared and the delete button is updated even if the
            // rebuild throws.
            loadingPreset.set(false);
            updatePresetButtonState();
        }
    }

    private void updatePresetButtonState() {
        // Delete is enabled only when the selection names a cached preset; the save button is
        // never disabled here.
        deletePresetButton.setEnabled(selectedPreset() != null);
    }

    private void showOptionMessage(Object message, String title, int messageType) {
        JOptionPane optionPane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION);
        JDialog dialog = createOptionPaneDialog(this, optionPane, title);
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Wraps JOptionPane.createDialog with the application's dialog styling, Escape handling and
     * focus restore, then sizes it, centers it on the parent and keeps it on screen.
     */
    private static JDialog createOptionPaneDialog(Component parent, JOptionPane optionPane, String title) {
        JDialog dialog = optionPane.createDialog(parent, title);
        // Focus is restored to the dialog's default button; the supplier is evaluated by
        // FocusSupport.
        FocusSupport.installDialogFocusRestore(dialog, () -> dialog.getRootPane().getDefaultButton());
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        return dialog;
    }

    /**
     * JOptionPane.getValue holds an Integer only after a button press. Null or any other object,
     * such as after closing the window, is reported as CLOSED_OPTION.
     */
    private static int selectedOption(JOptionPane optionPane) {
        Object value = optionPane == null ? null : optionPane.getValue();
        return value instanceof Integer selected ? selected : JOptionPane.CLOSED_OPTION;
    }

    /**
     * Two-column grid: localized labels sit in column 0 with no fill, and controls fill column 1
     * horizontally. Because the first three controls carry weightx 1, column 1 takes the extra
     * width.
     */
    private void installLayout() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        // The bottom and right insets give an 8-pixel gap between rows and between label and
        // control.
        gbc.insets = new Insets(0, 0, 8, 8);
        add(new JLabel(I18n.tr("dialog.archive_preset")), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        add(presetPanel(), gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr("dialog.archive_target_side")), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        add(targetSideCombo, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr("dialog.archive_file_name")), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        add(archiveNamePanel(), gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr("dialog.archive_format")), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(formatCombo, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr("dialog.archive_compression_method")), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(compressionMethodCombo, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr("dialog.archive_compression_level")), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(compressionLevelCombo, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr("dialog.archive_encryption")), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(encryptionCombo, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr("dialog.archive_password_label")), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(passwordField, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr("dialog.archive_password_confirm_label")), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(confirmPasswordField, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr("dialog.archive_split_size", splitSizeUnit.symbol())), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(splitSizeField, gbc);

        // Hint row with no label: it sits under the split-size field and describes the parts that
        // splitting will produce.
        gbc.gridy++;
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(splitHintLabel, gbc);

        gbc.gridy++;
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        add(includeRootFolderCheck, gbc);

        // The help text spans both columns and gets a top gap in place of the bottom gap used by
        // the rows above.
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(8, 0, 0, 0);
        add(new JLabel(I18n.tr("dialog.archive_create_help")), gbc);
    }

    /**
     * Central refresh after a format change. The option lists are rebuilt before enabled states
     * are computed, because updateCompressionLevelState and updateEncryptionState read the newly
     * selected method and encryption.
     */
    private void updateModeState() {
        ArchiveFormat format = selectedFormat();
        boolean formatChanged = format != currentFormat;
        currentFormat = format;
        // Compression method, level and encryption apply only to zip-family and 7z-family formats;
        // for others these controls are disabled.
        boolean compressionOptionsAvailable = format.zipFamily() || format.sevenZFamily();
        boolean encryptionAvailable = encryptionAvailable(format);
        formatCombo.setEnabled(true);
        updateArchiveExtensionLabel();
        updateCompressionMethodOptions(format, formatChanged);
        updateEncryptionOptions(format);
        compressionMethodCombo.setEnabled(compressionOptionsAvailable);
        updateCompressionLevelState();
        // Split sizes need both a zip-family format and the splitSupported flag passed to the
        // constructor.
        splitSizeField.setEnabled(format.zipFamily() && splitSupported);
        encryptionCombo.setEnabled(encryptionAvailable);
        updateEncryptionState();
        updateSplitHint();
    }

    private void updateEncryptionState() {
        boolean encryptionAvailable = encryptionAvailable(selectedFormat());
        // The password fields are enabled only when the format allows encryption and the selected
        // encryption actually encrypts.
        boolean requirePassword = encryptionAvailable && selectedEncryption().encrypted();
        passwordField.setEnabled(requirePassword);
        confirmPasswordField.setEnabled(requirePassword);
    }

    private void updateCompressionLevelState() {
        ArchiveFormat format = selectedFormat();
        boolean compressionOptionsAvailable = format.zipFamily() || format.sevenZFamily();
        // STORE writes data uncompressed, so a level has no effect and its combo is disabled.
        compressionLevelCombo.setEnabled(
                compressionOptionsAvailable
                        && selectedCompressionMethod() != ArchiveCompressionMethod.STORE
        );
    }

    /**
     * On a format change, the format's default method is always chosen, even when the old method
     * is also offered. Without a change, the current method is kept if the new list still contains
     * it.
     */
    private void updateCompressionMethodOptions(ArchiveFormat format, boolean formatChanged) {
        ArchiveCompressionMethod selected = selectedCompressionMethod();
        ArchiveCompressionMethod[] options = ArchiveCompressionMethod.optionsFor(format);
        if (formatChanged || !contains(options, selected)) {
            selected = ArchiveCompressionMethod.defaultFor(format);
        }
        // Replacing the model clears the selection, so the chosen method is set again right after.
        compressionMethodCombo.setModel(new DefaultComboBoxModel<>(options));
        compressionMethodCombo.setSelectedItem(selected);
    }

    private void updateEncryptionOptions(ArchiveFormat format) {
        ArchiveEncryption selected = selectedEncryption();
        ArchiveEncryption[] options = format.sevenZFamily()
                ? SEVEN_Z_ENCRYPTION_OPTIONS
                : ZIP_ENCRYPTION_OPTIONS;
        // An encryption the new list lacks, for example a non-AES choice when switching to 7z,
        // falls back to NONE.
        if (!contains(options, selected)) {
            selected = ArchiveEncryption.NONE;
        }
        encryptionCombo.setModel(new DefaultComboBoxModel<>(options));
        encryptionCombo.setSelectedItem(selected);
    }

    /**
     * Compares by identity, which matches here because it is used only with enum constants.
     */
    private static <T> boolean contains(T[] options, T value) {
        for (T option : options) {
            if (option == value) {
                return true;
            }
        }
        return false;
    }

    private static boolean encryptionAvailable(ArchiveFormat format) {
        return format.zipFamily() || format.sevenZFamily();
    }

    private void updateArchiveExtensionLabel() {
        archiveExtensionLabel.setText(selectedFormat().defaultExtension());
        archiveExtensionLabel.setVisible(true);
    }

    /**
     * Falls back to ZIP when the combo has no selection, so callers never receive null.
     */
    private ArchiveFormat selectedFormat() {
        ArchiveFormat format = (ArchiveFormat) formatCombo.getSelectedItem();
        return format == null ? ArchiveFormat.ZIP : format;
    }

    private ArchiveEncryption selectedEncryption() {
        ArchiveEncryption encryption = (ArchiveEncryption) encryptionCombo.getSelectedItem();
        return encryption == null ? ArchiveEncryption.NONE : encryption;
    }

    private ArchiveCompressionMethod selectedCompressionMethod() {
        ArchiveCompressionMethod method = (ArchiveCompressionMethod) compressionMethodCombo.getSelectedItem();
        // With no selection, it reports the default method for the current format instead of null.
        return method == null ? ArchiveCompressionMethod.defaultFor(selectedFormat()) : method;
    }

    /**
     * Reads both fields into copies and always zeroes the confirmation copy. The password copy is
     * returned to the caller. Both fields empty gives null only when a password is not required;
     * otherwise an empty password, or one that differs from its confirmation, throws.
     */
    private char[] validatedPassword(boolean requirePassword) {
        char[] password = copy(passwordField.getPassword());
        char[] confirmation = copy(confirmPasswordField.getPassword());
        try {
            if (!requirePassword && password.length == 0 && confirmation.length == 0) {
                return null;
            }
            if (password.length == 0) {
                throw new IllegalArgumentException(I18n.tr("error.archive_password_required"));
            }
            if (!Arrays.equals(password, confirmation)) {
                throw new IllegalArgumentException(I18n.tr("error.archive_password_mismatch"));
            }
            return password;
        } finally {
            Arrays.fill(confirmation, '\0');
        }
    }

    /**
     * Returns null when splitting does not apply or the field is blank. Otherwise it converts
     * whole input units to bytes: with a unit of 1,048,576 bytes, "10" gives 10,485,760.
     */
    private Long parseSplitSizeBytes() {
        if (!selectedFormat().zipFamily() || !splitSupported) {
            return null;
        }
        String text = splitSizeField.getText() == null ? "" : splitSizeField.getText().trim();
        if (text.isBlank()) {
            return null;
        }
        try {
            long size = Long.parseLong(text);
            // Rejects zero, negative values and any count whose byte product would exceed
            // Long.MAX_VALUE. Non-numeric text and these cases all surface as the same localized
            // IllegalArgumentException.
            if (size <= 0 || size > Long.MAX_VALUE / splitSizeUnit.bytes()) {
                throw new NumberFormatException(text);
            }
            return size * splitSizeUnit.bytes();
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(I18n.tr("error.archive_split_size_invalid"));
        }
    }

    private static char[] copy(char[] value) {
        return value == null ? new char[0] : Arrays.copyOf(value, value.length);
    }

    /**
     * Selects the first option whose side matches. When the side is null or not found, the combo
     * keeps its default selection.
     */
    private void selectInitialTargetSide(ArchiveTargetSide initialTargetSide) {
        if (initialTargetSide == null) {
            return;
        }
        for (int index = 0; index < targetSideCombo.getItemCount(); index++) {
            ArchiveTargetSideOption option = targetSideCombo.getItemAt(index);
            if (option != null && option.side() == initialTargetSide) {
                targetSideCombo.setSelectedIndex(index);
                return;
            }
        }
    }

    /**
     * Strips a recognized archive extension for display. If stripping leaves a blank name, the
     * original text is kept so the field is not emptied.
     */
    private String displayArchiveName(String archiveName) {
        if (archiveName == null || archiveName.isBlank()) {
            return "";
        }
        String stripped = ArchiveFormat.stripKnownExtension(archiveName);
        return stripped.isBlank() ? archiveName : stripped;
    }

    /**
     * Path.of keeps only the last name element, so "backups/daily" becomes "daily" before the
     * extension is appended. Input that is not a valid path makes Path.of throw
     * InvalidPathException, which is an IllegalArgumentException. A path with no file name, such
     * as a root, keeps the text unchanged.
     */
    private String createArchiveFileName(String baseName, ArchiveFormat format) {
        Path path = Path.of(baseName);
        String fileName = path.getFileName() == null ? baseName : path.getFileName().toString();
        return fileName + (format == null ? ArchiveFormat.ZIP : format).defaultExtension();
    }

    private String currentArchiveNameText() {
        // Reads the editor's current text, which may not have been committed to the combo's
        // selected item.
        Object item = archiveNameCombo.getEditor().getItem();
        return item == null ? "" : item.toString().trim();
    }

    /**
     * The accessors below expose widget state directly, without the validation performed by
     * createOptions.
     */
    String splitHintText() {
        return splitHintLabel.getText();
    }

    String archiveNameText() {
        return currentArchiveNameText();
    }

    String archiveExtensionText() {
        return archiveExtensionLabel.getText();
    }

    boolean splitSizeEnabled() {
        return splitSizeField.isEnabled();
    }

    boolean methodLevelAndEncryptionControlsEnabled() {
        return compressionMethodCombo.isEnabled()
                && compressionLevelCombo.isEnabled()
                && encryptionCombo.isEnabled();
    }

    boolean compressionOptionControlsEnabled() {
        return compressionMethodCombo.isEnabled() && compressionLevelCombo.isEnabled();
    }

    boolean encryptionControlEnabled() {
        return encryptionCombo.isEnabled();
    }

    boolean passwordFieldEnabled() {
        return passwordField.isEnabled();
    }

    boolean confirmPasswordFieldEnabled() {
        return confirmPasswordField.isEnabled();
    }

    int encryptionOptionCount() {
        return encryptionCombo.getItemCount();
    }

    int compressionMethodOptionCount() {
        return compressionMethodCombo.getItemCount();
    }

    ArchiveCompressionMethod compressionMethodOptionAt(int index) {
        return compressionMethodCombo.getItemAt(index);
    }

    ArchiveCompressionMethod selectedCompressionMethodForTest() {
        return selectedCompressionMethod();
    }

    ArchiveCompressionLevel selectedCompressionLevelForTest() {
        ArchiveCompressionLevel level = (ArchiveCompressionLevel) compressionLevelCombo.getSelectedItem();
        // Reports NORMAL when no level is selected.
        return level == null ? ArchiveCompressionLevel.NORMAL : level;
    }

    ArchiveEncryption selectedEncryptionForTest() {
        return selectedEncryption();
    }

    boolean includeRootFolderSelectedForTest() {
        return includeRootFolderCheck.isSelected();
    }

    String splitSizeTextForTest() {
        return splitSizeField.getText();
    }

    void setPasswordTextForTest(String password, String confirmation) {
        passwordField.setText(password == null ? "" : password);
        confirmPasswordField.setText(confirmation == null ? "" : confirmation);
    }

    int passwordLengthForTest() {
        // getPassword returns a new array, which is zeroed in finally after its length is read.
        char[] password = passwordField.getPassword();
        try {
            return password.length;
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    int confirmPasswordLengthForTest() {
        char[] password = confirmPasswordField.getPassword();
        try {
            return password.length;
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Also refreshes the level combo, since choosing STORE disables it. A null method selects the
     * current format's default.
     */
    void selectCompressionMethod(ArchiveCompressionMethod method) {
        compressionMethodCombo.setSelectedItem(method == null
                ? ArchiveCompressionMethod.defaultFor(selectedFormat())
                : method);
        updateCompressionLevelState();
    }

    ArchiveEncryption encryptionOptionAt(int index) {
        return encryptionCombo.getItemAt(index);
    }

    /**
     * A null encryption selects NONE; the password fields are then re-enabled or disabled to
     * match.
     */
    void selectEncryption(ArchiveEncryption encryption) {
        encryptionCombo.setSelectedItem(encryption == null ? ArchiveEncryption.NONE : encryption);
        updateEncryptionState();
    }

    /**
     * The split field's document listener refreshes the hint, so no explicit call is needed here.
     */
    void setSplitSizeText(String text) {
        splitSizeField.setText(text == null ? "" : text);
    }

    void setArchiveNameText(String text) {
        // Editor setItem may not fire the field's document events, so the hint is refreshed
        // explicitly.
        archiveNameCombo.getEditor().setItem(text == null ? "" : text);
        updateSplitHint();
    }

    void applyPresetOptionsForTest(ArchiveCreatePresetOptions options) {
        applyPresetOptions(options);
    }

    /**
     * A null format selects ZIP. updateModeState then rebuilds the method and encryption options
     * and enabled states.
     */
    void selectFormat(ArchiveFormat format) {
        formatCombo.setSelectedItem(format == null ? ArchiveFormat.ZIP : format);
        updateModeState();
    }

    /**
     * Checks run in order: not zip-family, splitting unsupported, blank size, then a preview of
     * part names. The size text is not validated here; any non-blank text produces the preview.
     */
    private void updateSplitHint() {
        if (!selectedFormat().zipFamily()) {
            splitHintLabel.setText(I18n.tr("dialog.archive_split_hint_zip_only"));
            return;
        }
        if (!splitSupported) {
            splitHintLabel.setText(I18n.tr("dialog.archive_split_hint_unsupported"));
            return;
        }
        String splitText = splitSizeField.getText() == null ? "" : splitSizeField.getText().trim();
        if (splitText.isBlank()) {
            splitHintLabel.setText(I18n.tr("dialog.archive_split_hint_single"));
            return;
        }
        String archiveName = splitPreviewArchiveName();
        // Removes the last dot-suffix of the preview name. For example, "backup.zip" gives
        // "backup", so the hint lists "backup.z01", "backup.z02" and "backup.zip".
        String companionBaseName = archiveName.replaceFirst("(?i)\\.[^.]+$", "");
        splitHintLabel.setText(I18n.tr(
                "dialog.archive_split_hint_parts",
                companionBaseName + ".z01",
                companionBaseName + ".z02",
                archiveName
        ));
    }

    /**
     * Uses a localized default base name while the field is blank, so the preview always has a
     * name to show.
     */
    private String splitPreviewArchiveName() {
        String currentText = currentArchiveNameText();
        String fallbackName = currentText.isBlank() ? I18n.tr("dialog.archive_default_name") : currentText;
        return createArchiveFileName(fallbackName, selectedFormat());
    }

    /**
     * Returns the combo's editor text field so typing in the name field can refresh the split
     * hint. For any other editor component, a separate field holding the current text is returned.
     */
    private JTextField archiveNameEditorField() {
        Object editorComponent = archiveNameCombo.getEditor().getEditorComponent();
        if (editorComponent instanceof JTextField textField) {
            return textField;
        }
        JTextField fallback = new JTextField();
        fallback.setText(currentArchiveNameText());
        return fallback;
    }

    /**
     * Places the extension label to the right of the editable name combo, so the final file name
     * reads as one line.
     */
    private JPanel archiveNamePanel() {
        JPanel panel = new JPanel(new BorderLayout(6, 0));
        panel.setOpaque(false);
        panel.add(archiveNameCombo, BorderLayout.CENTER);
        panel.add(archiveExtensionLabel, BorderLayout.EAST);
        return panel;
    }

    /**
     * Places the save and delete buttons to the right of the preset combo, which takes the
     * remaining width.
     */
    private JPanel presetPanel() {
        JPanel panel = new JPanel(new BorderLayout(6, 0));
        panel.setOpaque(false);
        panel.add(presetCombo, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        buttons.setOpaque(false);
        buttons.add(savePresetButton);
        buttons.add(deletePresetButton);
        panel.add(buttons, BorderLayout.EAST);
        return panel;
    }

    /**
     * Adapts one action to insert, remove and attribute-change events, so any edit to the watched
     * document triggers it.
     */
    private static DocumentListener documentListener(Runnable action) {
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                action.run();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                action.run();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                action.run();
            }
        };
    }
}
