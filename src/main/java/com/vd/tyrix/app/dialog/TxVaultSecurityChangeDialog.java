/*
 * Builds and runs a modal Swing form that collects a request to change a vault's security mode and
 * size mode, re-authenticating with the current password and, for a super-secure vault, the
 * current keyfile. The static show method creates the form, wires a validation callback that
 * enables the Apply button, and blocks until the dialog closes, returning the built request or
 * null. Every input change reruns the static validate chain, which checks password, current
 * keyfile, fixed size, target keyfile and acknowledgements in that order and reports only the
 * first failing message key. Visibility of the optional rows follows the selected radio buttons,
 * and the panel pins its preferred width so toggling rows does not change the dialog's width.
 */
package com.vd.tyrix.app.dialog;

import com.vd.txvault.TxVaultSecurityMode;
import com.vd.txvault.TxVaultSizeMode;
import com.vd.txvault.TxVaultStorageReport;
import com.vd.txvault.TxVaultStore;
import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.SizeUnitSystem;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.table.FileFormatters;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Form panel; instances are built only through show, which places the panel in a JDialog and reads
 * the result from request().
 */
final class TxVaultSecurityChangeDialog extends JPanel {
    /**
     * Extension appended to new keyfile names and used as the file chooser filter; matching
     * ignores case.
     */
    private static final String KEYFILE_EXTENSION = "txkey";
    /**
     * Fixed pixel width of the error label, so long messages cannot widen the whole dialog.
     */
    private static final int VALIDATION_LABEL_WIDTH = 320;

    /**
     * Absolute, normalized vault path, or null; it seeds the default directory and keyfile name
     * and is shown above the form.
     */
    private final Path vaultPath;
    private final Path initialDirectory;
    private final TxVaultSecurityMode currentSecurityMode;
    private final TxVaultSizeMode currentSizeMode;
    private final long currentOuterSize;
    /**
     * Bytes the vault currently uses; validation uses it as the lowest fixed outer size allowed,
     * and it stays 0 when no storage report is given.
     */
    private final long currentLogicalUsedBytes;
    /**
     * Existing fixed outer size, or 0 when the vault is variable-sized; selectedFixedOuterSize
     * returns it unchanged while the user has not touched the size inputs.
     */
    private final long currentFixedOuterSize;

    private final JPasswordField currentPasswordField = new JPasswordField(18);
    private final JTextField currentKeyfilePathField = new JTextField(28);
    private final JButton currentKeyfileBrowseButton = new JButton(I18n.tr("button.browse"));
    private final JLabel currentKeyfileLabel = new JLabel(I18n.tr("dialog.txvault_current_keyfile"));
    private final JRadioButton basicSecurityButton = new JRadioButton(I18n.tr("dialog.txvault_security_basic"));
    private final JRadioButton superSecureSecurityButton = new JRadioButton(I18n.tr("dialog.txvault_security_super_secure"));
    private final JRadioButton variableSizeButton = new JRadioButton(I18n.tr("dialog.txvault_size_variable"));
    private final JRadioButton fixedSizeButton = new JRadioButton(I18n.tr("dialog.txvault_size_fixed"));
    private final SizeUnitSystem sizeUnitSystem = FileFormatters.sizeUnitSystem();
    /**
     * Spinner counts whole units; its upper bound is Long.MAX_VALUE divided by the large unit's
     * byte count, so that the product with the large unit cannot overflow a long.
     */
    private final JSpinner fixedSizeSpinner = new JSpinner(new SpinnerNumberModel(
            1.0d,
            1.0d,
            Long.MAX_VALUE / sizeUnitSystem.largeInputUnit().bytes(),
            1.0d
    ));
    /**
     * Choices come from the size unit system; selectedFixedOuterSize falls back to the large unit
     * if nothing is selected.
     */
    private final JComboBox<SizeUnitSystem.SizeUnit> fixedSizeUnit = new JComboBox<>(sizeUnitSystem.fixedSizeInputUnits());
    /**
     * Starts selected; the constructor then chooses between create and existing based on the
     * vault's current mode.
     */
    private final JRadioButton createKeyfileButton = new JRadioButton(I18n.tr("dialog.txvault_keyfile_create"), true);
    private final JRadioButton existingKeyfileButton = new JRadioButton(I18n.tr("dialog.txvault_keyfile_existing"));
    private final JTextField keyfilePathField = new JTextField(28);
    private final JButton keyfileBrowseButton = new JButton(I18n.tr("button.browse"));
    private final JCheckBox keyfileLossAcknowledgement = new JCheckBox(I18n.tr("dialog.txvault_keyfile_loss_ack"));
    private final JCheckBox downgradeAcknowledgement = new JCheckBox(I18n.tr("dialog.txvault_security_downgrade_ack"));
    private final JPanel currentKeyfilePathPanel = new JPanel(new GridBagLayout());
    private final JPanel keyfileModePanel = new JPanel(new GridBagLayout());
    private final JPanel keyfilePathPanel = new JPanel(new GridBagLayout());
    private final JPanel fixedSizePanel = new JPanel(new GridBagLayout());
    private final JLabel validationLabel = new JLabel(" ");
    /**
     * Width measured with every optional row shown; 0 means not measured yet, and getPreferredSize
     * then reports the natural width.
     */
    private int stablePreferredWidth;
    /**
     * Set by any spinner or unit change after the constructor's initial setup, so an untouched
     * fixed size is returned exactly rather than rebuilt from the rounded spinner value.
     */
    private boolean fixedSizeEdited;

    private TxVaultSecurityChangeDialog(
            Path vaultPath,
            TxVaultSecurityMode currentSecurityMode,
            TxVaultSizeMode currentSizeMode,
            long currentFixedOuterSize,
            TxVaultStorageReport currentStorage,
            Path initialDirectory
    ) {
        super(new GridBagLayout());
        // Normalizing here makes the default keyfile directory and the header text absolute
        // regardless of how the caller passed the path.
        this.vaultPath = vaultPath == null ? null : vaultPath.toAbsolutePath().normalize();
        this.currentSecurityMode = currentSecurityMode == null ? TxVaultSecurityMode.BASIC : currentSecurityMode;
        // The separate size-mode and fixed-size arguments are used only when no storage report is
        // given; a report overrides them in the four assignments below.
        TxVaultSizeMode safeCurrentSizeMode = currentSizeMode == null ? TxVaultSizeMode.VARIABLE : currentSizeMode;
        // A fixed size only makes sense for a fixed vault, and negatives are clamped to 0, which
        // later reads as "no known size".
        long safeCurrentFixedOuterSize = safeCurrentSizeMode == TxVaultSizeMode.FIXED
                ? Math.max(0L, currentFixedOuterSize)
                : 0L;
        this.currentSizeMode = currentStorage == null ? safeCurrentSizeMode : currentStorage.sizeMode();
        this.currentOuterSize = currentStorage == null ? safeCurrentFixedOuterSize : currentStorage.outerSize();
        this.currentLogicalUsedBytes = currentStorage == null ? 0L : currentStorage.logicalUsedBytes();
        this.currentFixedOuterSize = currentStorage == null ? safeCurrentFixedOuterSize : currentStorage.fixedOuterSize();
        // Must run after vaultPath is set because the fallback directory is the vault's parent
        // folder.
        this.initialDirectory = defaultInitialDirectory(initialDirectory, this.vaultPath);

        // A super-secure vault preselects "existing keyfile" since it already has one; a basic
        // vault preselects creating a new keyfile.
        if (this.currentSecurityMode == TxVaultSecurityMode.SUPER_SECURE) {
            superSecureSecurityButton.setSelected(true);
            existingKeyfileButton.setSelected(true);
        } else {
            basicSecurityButton.setSelected(true);
            createKeyfileButton.setSelected(true);
        }
        // The spinner is seeded from the current fixed size, or from the current outer size for a
        // variable vault, never below the store's minimum fixed size; e.g. a variable vault whose
        // outer size is under that minimum starts at the minimum.
        if (this.currentSizeMode == TxVaultSizeMode.FIXED) {
            fixedSizeButton.setSelected(true);
            setFixedSizeValue(Math.max(this.currentFixedOuterSize, TxVaultStore.minimumFixedOuterSize()));
        } else {
            variableSizeButton.setSelected(true);
            setFixedSizeValue(Math.max(this.currentOuterSize, TxVaultStore.minimumFixedOuterSize()));
        }
        // Both keyfile fields start at the same default, a file named after the vault in the
        // initial directory.
        currentKeyfilePathField.setText(defaultKeyfilePath(this.initialDirectory, this.vaultPath).toString());
        keyfilePathField.setText(defaultKeyfilePath(this.initialDirectory, this.vaultPath).toString());
        validationLabel.setForeground(resolveErrorColor());
        validationLabel.setFont(validationLabel.getFont().deriveFont(Font.BOLD));
        // Must run while the label still holds the single space, so its height is that of one line
        // of text.
        fixValidationLabelSize();

        ButtonGroup securityGroup = new ButtonGroup();
        securityGroup.add(basicSecurityButton);
        securityGroup.add(superSecureSecurityButton);
        basicSecurityButton.addActionListener(event -> updateSecurityFields());
        superSecureSecurityButton.addActionListener(event -> updateSecurityFields());

        ButtonGroup sizeGroup = new ButtonGroup();
        sizeGroup.add(variableSizeButton);
        sizeGroup.add(fixedSizeButton);
        variableSizeButton.addActionListener(event -> updateSizeFields());
        fixedSizeButton.addActionListener(event -> updateSizeFields());

        ButtonGroup keyfileGroup = new ButtonGroup();
        keyfileGroup.add(createKeyfileButton);
        keyfileGroup.add(existingKeyfileButton);
        createKeyfileButton.addActionListener(event -> updateSecurityFields());
        existingKeyfileButton.addActionListener(event -> updateSecurityFields());
        currentKeyfileBrowseButton.addActionListener(event -> chooseCurrentKeyfilePath(this));
        keyfileBrowseButton.addActionListener(event -> chooseKeyfilePath(this));
        // These two listeners are registered after setFixedSizeValue above, so the constructor's
        // own spinner and unit changes do not count as user edits.
        fixedSizeSpinner.addChangeListener(event -> fixedSizeEdited = true);
        fixedSizeUnit.addActionListener(event -> fixedSizeEdited = true);

        // Layout must exist before stabilizePreferredWidth measures it, and the width is measured
        // before updateSecurityFields hides rows, while every component still has its default
        // visible state.
        buildLayout();
        stabilizePreferredWidth();
        updateSecurityFields();
        updateSizeFields();
    }

    /**
     * Blocks on the modal dialog and returns the validated request, or null when the user cancels,
     * presses Escape or closes the window.
     */
    static TxVaultSecurityChangeRequest show(
            Component parent,
            Path vaultPath,
            TxVaultSecurityMode currentSecurityMode,
            TxVaultSizeMode currentSizeMode,
            long currentFixedOuterSize,
            TxVaultStorageReport currentStorage,
            Path initialDirectory
    ) {
        // Holder the Apply lambda can write to, read after setVisible returns once the modal
        // dialog has been disposed.
        AtomicReference<TxVaultSecurityChangeRequest> result = new AtomicReference<>();
        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(owner, I18n.tr("dialog.txvault_security_change_title"), Dialog.ModalityType.APPLICATION_MODAL);
        TxVaultSecurityChangeDialog content = new TxVaultSecurityChangeDialog(
                vaultPath,
                currentSecurityMode,
                currentSizeMode,
                currentFixedOuterSize,
                currentStorage,
                initialDirectory
        );

        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        JButton applyButton = new JButton(I18n.tr("button.apply"));
        Runnable updateValidation = () -> content.updateValidation(applyButton);
        content.installValidationListeners(updateValidation);
        // Runs once so the Apply button and error text are correct before the user types anything.
        updateValidation.run();

        cancelButton.addActionListener(event -> dialog.dispose());
        // request() validates again at click time; the Apply button may still be triggered as the
        // root pane's default button, so a null result keeps the dialog open and returns focus to
        // the password field.
        applyButton.addActionListener(event -> {
            TxVaultSecurityChangeRequest request = content.request();
            if (request == null) {
                content.updateValidation(applyButton);
                FocusSupport.requestFocus(content.currentPasswordField);
                return;
            }
            result.set(request);
            dialog.dispose();
        });

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The vault path is shown as a width-capped label above the form; an empty string stands
        // in when no vault path was given.
        dialog.setContentPane(DialogUi.contentPanel(
                DialogUi.cappedWidthLabel(content.vaultPath == null ? "" : content.vaultPath.toString(), 620),
                content,
                DialogUi.buttonRow(cancelButton, applyButton)
        ));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        dialog.getRootPane().setDefaultButton(applyButton);
        FocusSupport.installDialogFocus(dialog, () -> content.currentPasswordField);
        // Focus is requested again after the dialog is shown, since a request made before it
        // becomes visible may not take effect.
        SwingUtilities.invokeLater(() -> FocusSupport.requestFocus(content.currentPasswordField));

        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        return result.get();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if (stablePreferredWidth > 0) {
            size.width = Math.max(size.width, stablePreferredWidth);
        }
        return size;
    }

    // Layout
    private void buildLayout() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 8, 8);
        gbc.weightx = 0;

        gbc.gridx = 0;
        gbc.gridy = 0;
        add(new JLabel(I18n.tr("dialog.txvault_current_security_mode")), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        add(new JLabel(securityModeText(currentSecurityMode)), gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        add(new JLabel(I18n.tr("dialog.txvault_current_password")), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        add(currentPasswordField, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        add(currentKeyfileLabel, gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        // Text field and Browse button share a nested grid so the field stretches and the button
        // keeps its natural size.
        currentKeyfilePathPanel.setOpaque(false);
        GridBagConstraints currentKeyfileGbc = new GridBagConstraints();
        currentKeyfileGbc.gridx = 0;
        currentKeyfileGbc.gridy = 0;
        currentKeyfileGbc.fill = GridBagConstraints.HORIZONTAL;
        currentKeyfileGbc.weightx = 1;
        currentKeyfileGbc.insets = new Insets(0, 0, 0, 8);
        currentKeyfilePathPanel.add(currentKeyfilePathField, currentKeyfileGbc);
        currentKeyfileGbc.gridx = 1;
        currentKeyfileGbc.fill = GridBagConstraints.NONE;
        currentKeyfileGbc.weightx = 0;
        currentKeyfileGbc.insets = new Insets(0, 0, 0, 0);
        currentKeyfilePathPanel.add(currentKeyfileBrowseButton, currentKeyfileGbc);
        add(currentKeyfilePathPanel, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        add(new JLabel(I18n.tr("dialog.txvault_current_size_mode")), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        // Shows the current size mode, with the formatted fixed size appended only when the vault
        // is fixed and that size is above 0.
        add(new JLabel(sizeModeText(currentSizeMode, currentFixedOuterSize)), gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        add(new JLabel(I18n.tr("dialog.txvault_new_security_mode")), gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        add(basicSecurityButton, gbc);
        gbc.gridy++;
        add(superSecureSecurityButton, gbc);

        gbc.gridy++;
        add(new JLabel(I18n.tr("dialog.txvault_new_size_mode")), gbc);
        gbc.gridy++;
        add(variableSizeButton, gbc);
        gbc.gridy++;
        add(fixedSizeButton, gbc);

        fixedSizePanel.setOpaque(false);
        GridBagConstraints sizeGbc = new GridBagConstraints();
        sizeGbc.gridx = 0;
        sizeGbc.gridy = 0;
        sizeGbc.fill = GridBagConstraints.HORIZONTAL;
        sizeGbc.weightx = 1;
        sizeGbc.insets = new Insets(0, 0, 0, 8);
        fixedSizePanel.add(fixedSizeSpinner, sizeGbc);
        sizeGbc.gridx = 1;
        sizeGbc.weightx = 0;
        sizeGbc.insets = new Insets(0, 0, 0, 0);
        fixedSizePanel.add(fixedSizeUnit, sizeGbc);

        // The 22-pixel left inset indents the size inputs beneath the Fixed radio button; the
        // default insets are restored right after.
        gbc.gridy++;
        gbc.insets = new Insets(0, 22, 8, 8);
        add(fixedSizePanel, gbc);
        gbc.insets = new Insets(0, 0, 8, 8);

        // Keyfile mode, path, and acknowledgement rows span all three columns and are shown or
        // hidden by updateSecurityFields.
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        keyfileModePanel.setOpaque(false);
        GridBagConstraints keyfileModeGbc = new GridBagConstraints();
        keyfileModeGbc.gridx = 0;
        keyfileModeGbc.gridy = 0;
        keyfileModeGbc.anchor = GridBagConstraints.WEST;
        keyfileModeGbc.fill = GridBagConstraints.HORIZONTAL;
        keyfileModeGbc.weightx = 1;
        keyfileModeGbc.insets = new Insets(0, 0, 4, 0);
        keyfileModePanel.add(createKeyfileButton, keyfileModeGbc);
        keyfileModeGbc.gridy++;
        keyfileModePanel.add(existingKeyfileButton, keyfileModeGbc);
        gbc.gridy++;
        gbc.insets = new Insets(0, 0, 8, 8);
        add(keyfileModePanel, gbc);
        keyfilePathPanel.setOpaque(false);
        GridBagConstraints keyfileGbc = new GridBagConstraints();
        keyfileGbc.gridx = 0;
        keyfileGbc.gridy = 0;
        keyfileGbc.fill = GridBagConstraints.HORIZONTAL;
        keyfileGbc.weightx = 1;
        keyfileGbc.insets = new Insets(0, 0, 0, 8);
        keyfilePathPanel.add(keyfilePathField, keyfileGbc);
        keyfileGbc.gridx = 1;
        keyfileGbc.fill = GridBagConstraints.NONE;
        keyfileGbc.weightx = 0;
        keyfileGbc.insets = new Insets(0, 0, 0, 0);
        keyfilePathPanel.add(keyfileBrowseButton, keyfileGbc);
        gbc.gridy++;
        add(keyfilePathPanel, gbc);

        gbc.gridy++;
        add(keyfileLossAcknowledgement, gbc);
        gbc.insets = new Insets(0, 0, 8, 8);
        gbc.gridy++;
        add(downgradeAcknowledgement, gbc);

        gbc.gridy++;
        // A small top inset separates the error line from the last checkbox.
        gbc.insets = new Insets(4, 0, 0, 8);
        add(validationLabel, gbc);
    }

    /**
     * Adds a second set of listeners that only rerun validation, alongside the constructor's
     * visibility listeners; text edits in the password and both path fields count as well as
     * button, spinner and combo changes.
     */
    private void installValidationListeners(Runnable listener) {
        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                listener.run();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                listener.run();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                listener.run();
            }
        };
        currentPasswordField.getDocument().addDocumentListener(documentListener);
        currentKeyfilePathField.getDocument().addDocumentListener(documentListener);
        keyfilePathField.getDocument().addDocumentListener(documentListener);
        basicSecurityButton.addActionListener(event -> listener.run());
        superSecureSecurityButton.addActionListener(event -> listener.run());
        variableSizeButton.addActionListener(event -> listener.run());
        fixedSizeButton.addActionListener(event -> listener.run());
        fixedSizeSpinner.addChangeListener(event -> listener.run());
        fixedSizeUnit.addActionListener(event -> listener.run());
        createKeyfileButton.addActionListener(event -> listener.run());
        existingKeyfileButton.addActionListener(event -> listener.run());
        keyfileLossAcknowledgement.addActionListener(event -> listener.run());
        downgradeAcknowledgement.addActionListener(event -> listener.run());
    }

    /**
     * Current-keyfile row depends only on the vault's present mode, new-keyfile rows on the
     * selected target mode, and the downgrade checkbox appears only when moving from super secure
     * to basic.
     */
    private void updateSecurityFields() {
        boolean superSecure = selectedSecurityMode() == TxVaultSecurityMode.SUPER_SECURE;
        boolean currentSuperSecure = currentSecurityMode == TxVaultSecurityMode.SUPER_SECURE;
        boolean downgrade = currentSecurityMode == TxVaultSecurityMode.SUPER_SECURE && !superSecure;

        currentKeyfileLabel.setVisible(currentSuperSecure);
        currentKeyfilePathPanel.setVisible(currentSuperSecure);
        currentKeyfilePathField.setEnabled(currentSuperSecure);
        currentKeyfileBrowseButton.setEnabled(currentSuperSecure);

        createKeyfileButton.setEnabled(superSecure);
        existingKeyfileButton.setEnabled(superSecure);
        keyfilePathField.setEnabled(superSecure);
        keyfileBrowseButton.setEnabled(superSecure);
        keyfileLossAcknowledgement.setEnabled(superSecure);
        keyfileModePanel.setVisible(superSecure);
        keyfilePathPanel.setVisible(superSecure);
        keyfileLossAcknowledgement.setVisible(superSecure);
        downgradeAcknowledgement.setEnabled(downgrade);
        downgradeAcknowledgement.setVisible(downgrade);
        revalidate();
        repaint();
        // No-op until the dialog is showing, so calls made from the constructor only set
        // visibility.
        repackOwnerWindow();
    }

    /**
     * The size panel is always visible; only its inputs are enabled or disabled, so choosing
     * Variable still shows the seeded size greyed out.
     */
    private void updateSizeFields() {
        boolean fixedSize = selectedSizeMode() == TxVaultSizeMode.FIXED;
        fixedSizeSpinner.setEnabled(fixedSize);
        fixedSizeUnit.setEnabled(fixedSize);
        fixedSizePanel.setVisible(true);
        revalidate();
        repaint();
        repackOwnerWindow();
    }

    /**
     * Passes the current used bytes as the minimum fixed size, so a fixed size below the data
     * already stored is rejected.
     */
    private void updateValidation(JButton applyButton) {
        char[] currentPassword = currentPasswordField.getPassword();
        try {
            Validation validation = validate(
                    currentPassword,
                    currentSecurityMode,
                    selectedSecurityMode(),
                    selectedSizeMode(),
                    selectedFixedOuterSize(),
                    currentLogicalUsedBytes,
                    selectedCurrentKeyfilePath(),
                    selectedKeyfilePath(),
                    createKeyfileButton.isSelected(),
                    keyfileLossAcknowledgement.isSelected(),
                    downgradeAcknowledgement.isSelected()
            );
            applyButton.setEnabled(validation.valid());
            setValidationText(validation.valid() ? " " : I18n.tr(validation.errorKey()));
        } finally {
            // The password copy from getPassword is zeroed in finally, on success or exception, so
            // it does not linger in memory.
            Arrays.fill(currentPassword, '\0');
        }
    }

    /**
     * Builds the change request only when the full validation passes, otherwise returns null so
     * the caller keeps the dialog open.
     */
    private TxVaultSecurityChangeRequest request() {
        char[] currentPassword = currentPasswordField.getPassword();
        try {
            TxVaultSecurityMode securityMode = selectedSecurityMode();
            Validation validation = validate(
                    currentPassword,
                    currentSecurityMode,
                    securityMode,
                    selectedSizeMode(),
                    selectedFixedOuterSize(),
                    currentLogicalUsedBytes,
                    selectedCurrentKeyfilePath(),
                    selectedKeyfilePath(),
                    createKeyfileButton.isSelected(),
                    keyfileLossAcknowledgement.isSelected(),
                    downgradeAcknowledgement.isSelected()
            );
            if (!validation.valid()) {
                return null;
            }
            // The current keyfile is sent only for a super-secure vault; for a basic vault
            // whatever sits in the hidden field is ignored.
            Path currentKeyfilePath = currentSecurityMode == TxVaultSecurityMode.SUPER_SECURE
                    ? selectedCurrentKeyfilePath()
                    : null;
            return new TxVaultSecurityChangeRequest(
                    currentKeyfilePath,
                    currentPassword,
                    securityMode,
                    selectedSizeMode(),
                    selectedFixedOuterSize(),
                    selectedKeyfilePath(),
                    createKeyfileButton.isSelected()
            );
        } finally {
            Arrays.fill(currentPassword, '\0');
        }
    }

    private void setValidationText(String text) {
        // Null or blank text becomes a single space so the label keeps its one-line height and no
        // empty tooltip appears.
        String safeText = text == null || text.isBlank() ? " " : text;
        validationLabel.setText(safeText);
        // The tooltip repeats the message, since the fixed-width label may cut off long text.
        validationLabel.setToolTipText(" ".equals(safeText) ? null : safeText);
    }

    /**
     * Pins minimum, preferred and maximum size to the same value so the grid cannot grow or shrink
     * the label as messages change.
     */
    private void fixValidationLabelSize() {
        Dimension naturalSize = validationLabel.getPreferredSize();
        Dimension fixedSize = new Dimension(VALIDATION_LABEL_WIDTH, naturalSize.height);
        validationLabel.setMinimumSize(fixedSize);
        validationLabel.setPreferredSize(fixedSize);
        validationLabel.setMaximumSize(fixedSize);
    }

    // Measures the width with every optional row shown so the dialog does not resize when rows toggle.
    private void stabilizePreferredWidth() {
        ComponentState currentKeyfileLabelState = ComponentState.capture(currentKeyfileLabel);
        ComponentState currentKeyfilePathState = ComponentState.capture(currentKeyfilePathPanel);
        ComponentState keyfileModeState = ComponentState.capture(keyfileModePanel);
        ComponentState keyfilePathState = ComponentState.capture(keyfilePathPanel);
        ComponentState keyfileLossState = ComponentState.capture(keyfileLossAcknowledgement);
        ComponentState downgradeState = ComponentState.capture(downgradeAcknowledgement);
        // Reset first so a failed measurement leaves 0 and getPreferredSize falls back to the
        // natural width.
        stablePreferredWidth = 0;
        try {
            currentKeyfileLabel.setVisible(true);
            currentKeyfilePathPanel.setVisible(true);
            keyfileModePanel.setVisible(true);
            keyfilePathPanel.setVisible(true);
            keyfileLossAcknowledgement.setVisible(true);
            downgradeAcknowledgement.setVisible(true);
            // Calls super directly to get the raw layout width, skipping this class's own
            // override.
            stablePreferredWidth = super.getPreferredSize().width;
        } finally {
            // Original visibility is put back in finally so the measurement leaves no visible side
            // effect.
            currentKeyfileLabelState.restore();
            currentKeyfilePathState.restore();
            keyfileModeState.restore();
            keyfilePathState.restore();
            keyfileLossState.restore();
            downgradeState.restore();
        }
    }

    /**
     * Repacks the dialog only when it is already on screen, so rows that appear or disappear
     * resize the window and it stays within the screen.
     */
    private void repackOwnerWindow() {
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window == null || !window.isShowing()) {
            return;
        }
        window.pack();
        DialogUi.fitToScreen(window);
    }

    private TxVaultSecurityMode selectedSecurityMode() {
        return superSecureSecurityButton.isSelected()
                ? TxVaultSecurityMode.SUPER_SECURE
                : TxVaultSecurityMode.BASIC;
    }

    private TxVaultSizeMode selectedSizeMode() {
        return fixedSizeButton.isSelected() ? TxVaultSizeMode.FIXED : TxVaultSizeMode.VARIABLE;
    }

    /**
     * Returns the existing fixed size untouched when fixed stays fixed and the user has not edited
     * the inputs, avoiding drift from the rounding in setFixedSizeValue; otherwise it multiplies
     * the spinner's whole units by the unit's byte count.
     */
    private long selectedFixedOuterSize() {
        if (currentSizeMode == TxVaultSizeMode.FIXED
                && selectedSizeMode() == TxVaultSizeMode.FIXED
                && !fixedSizeEdited
                && currentFixedOuterSize > 0L) {
            return currentFixedOuterSize;
        }
        Number number = (Number) fixedSizeSpinner.getValue();
        // longValue drops any fraction of the spinner value; e.g. 2.9 units of 1024 bytes gives 2
        // * 1024 = 2048.
        long value = number == null ? 0L : number.longValue();
        SizeUnitSystem.SizeUnit unit = (SizeUnitSystem.SizeUnit) fixedSizeUnit.getSelectedItem();
        long multiplier = unit == null ? sizeUnitSystem.largeInputUnit().bytes() : unit.bytes();
        // Clamps to Long.MAX_VALUE instead of letting the multiplication overflow into a negative
        // size.
        if (value > Long.MAX_VALUE / multiplier) {
            return Long.MAX_VALUE;
        }
        return value * multiplier;
    }

    /**
     * Shows a byte count in the large unit when it divides evenly, otherwise in the medium unit
     * rounded to the nearest whole unit; inputs below one medium unit are raised to one. With a
     * large unit of 1024 medium units, 3072 medium units display as 3 large, while 3073 display as
     * 3073 medium.
     */
    private void setFixedSizeValue(long bytes) {
        SizeUnitSystem.SizeUnit mediumUnit = sizeUnitSystem.mediumInputUnit();
        SizeUnitSystem.SizeUnit largeUnit = sizeUnitSystem.largeInputUnit();
        long safeBytes = Math.max(mediumUnit.bytes(), bytes);
        if (safeBytes >= largeUnit.bytes() && safeBytes % largeUnit.bytes() == 0L) {
            fixedSizeUnit.setSelectedItem(largeUnit);
            fixedSizeSpinner.setValue((double) Math.max(1L, safeBytes / largeUnit.bytes()));
            return;
        }
        fixedSizeUnit.setSelectedItem(mediumUnit);
        fixedSizeSpinner.setValue((double) Math.max(1L, Math.round((double) safeBytes / mediumUnit.bytes())));
    }

    /**
     * When creating a keyfile, the extension is added here too, so validation checks the name that
     * will actually be written.
     */
    private Path selectedKeyfilePath() {
        return normalizeKeyfilePath(keyfilePathField.getText(), createKeyfileButton.isSelected());
    }

    /**
     * The current keyfile must already exist, so no extension is added to it.
     */
    private Path selectedCurrentKeyfilePath() {
        return normalizeKeyfilePath(currentKeyfilePathField.getText(), false);
    }

    private void chooseCurrentKeyfilePath(Component parent) {
        JFileChooser chooser = new TyrixFileChooser();
        chooser.setDialogTitle(I18n.tr("dialog.txvault_choose_keyfile"));
        chooser.setApproveButtonText(I18n.tr("button.open"));
        chooser.setFileFilter(new FileNameExtensionFilter(
                I18n.tr("dialog.txvault_keyfile_filter"),
                KEYFILE_EXTENSION
        ));
        // Starts in the initial directory, then preselects the file already typed when its text
        // parses as a path.
        chooser.setCurrentDirectory(initialDirectory.toFile());
        Path current = selectedCurrentKeyfilePath();
        if (current != null) {
            chooser.setSelectedFile(current.toFile());
        }
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
            // Stores the chosen file as an absolute normalized path; the text change fires the
            // document listener, which reruns validation.
            currentKeyfilePathField.setText(chooser.getSelectedFile().toPath().toAbsolutePath().normalize().toString());
        }
    }

    private void chooseKeyfilePath(Component parent) {
        JFileChooser chooser = new TyrixFileChooser();
        chooser.setDialogTitle(I18n.tr("dialog.txvault_choose_keyfile"));
        // Creating uses a Save dialog and choosing an existing keyfile uses an Open dialog, with
        // matching approve text.
        chooser.setApproveButtonText(I18n.tr(createKeyfileButton.isSelected() ? "button.save" : "button.open"));
        chooser.setFileFilter(new FileNameExtensionFilter(I18n.tr("dialog.txvault_keyfile_filter"), KEYFILE_EXTENSION));
        chooser.setCurrentDirectory(initialDirectory.toFile());
        Path current = selectedKeyfilePath();
        if (current != null) {
            chooser.setSelectedFile(current.toFile());
        }
        int result = createKeyfileButton.isSelected()
                ? chooser.showSaveDialog(parent)
                : chooser.showOpenDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
            Path selected = chooser.getSelectedFile().toPath().toAbsolutePath().normalize();
            // A newly created keyfile gets the extension appended if the user typed a name without
            // it.
            keyfilePathField.setText((createKeyfileButton.isSelected() ? ensureKeyfileExtension(selected) : selected).toString());
        }
    }

    // Validation
    static Validation validate(
            char[] currentPassword,
            TxVaultSecurityMode currentSecurityMode,
            TxVaultSecurityMode targetSecurityMode,
            String currentKeyfilePathText,
            String keyfilePathText,
            boolean createKeyfile,
            boolean keyfileLossAcknowledged,
            boolean downgradeAcknowledged
    ) {
        return validate(
                currentPassword,
                currentSecurityMode,
                targetSecurityMode,
                TxVaultSizeMode.VARIABLE,
                0L,
                0L,
                normalizeKeyfilePath(currentKeyfilePathText, false),
                normalizeKeyfilePath(keyfilePathText, createKeyfile),
                createKeyfile,
                keyfileLossAcknowledged,
                downgradeAcknowledged
        );
    }

    /**
     * Overload that takes path text plus size arguments; the current keyfile text is never given
     * the extension, while the new keyfile text gets it only when creating.
     */
    static Validation validate(
            char[] currentPassword,
            TxVaultSecurityMode currentSecurityMode,
            TxVaultSecurityMode targetSecurityMode,
            TxVaultSizeMode targetSizeMode,
            long targetFixedOuterSize,
            long minimumRequiredFixedOuterSize,
            String currentKeyfilePathText,
            String keyfilePathText,
            boolean createKeyfile,
            boolean keyfileLossAcknowledged,
            boolean downgradeAcknowledged
    ) {
        return validate(
                currentPassword,
                currentSecurityMode,
                targetSecurityMode,
                targetSizeMode,
                targetFixedOuterSize,
                minimumRequiredFixedOuterSize,
                normalizeKeyfilePath(currentKeyfilePathText, false),
                normalizeKeyfilePath(keyfilePathText, createKeyfile),
                createKeyfile,
                keyfileLossAcknowledged,
                downgradeAcknowledged
        );
    }

    /**
     * Path-based overload without size arguments; size checks are skipped because the target is
     * treated as variable.
     */
    static Validation validate(
            char[] currentPassword,
            TxVaultSecurityMode currentSecurityMode,
            TxVaultSecurityMode targetSecurityMode,
            Path currentKeyfilePath,
            Path keyfilePath,
            boolean createKeyfile,
            boolean keyfileLossAcknowledged,
            boolean downgradeAcknowledged
    ) {
        return validate(
                currentPassword,
                currentSecurityMode,
                targetSecurityMode,
                TxVaultSizeMode.VARIABLE,
                0L,
                0L,
                currentKeyfilePath,
                keyfilePath,
                createKeyfile,
                keyfileLossAcknowledged,
                downgradeAcknowledged
        );
    }

    /**
     * Checks run in a fixed order and the first failure wins; e.g. with an empty password and a
     * missing keyfile only the password error is returned. Null modes are treated as basic and a
     * null size mode as variable.
     */
    static Validation validate(
            char[] currentPassword,
            TxVaultSecurityMode currentSecurityMode,
            TxVaultSecurityMode targetSecurityMode,
            TxVaultSizeMode targetSizeMode,
            long targetFixedOuterSize,
            long minimumRequiredFixedOuterSize,
            Path currentKeyfilePath,
            Path keyfilePath,
            boolean createKeyfile,
            boolean keyfileLossAcknowledged,
            boolean downgradeAcknowledged
    ) {
        TxVaultSecurityMode safeCurrentMode = currentSecurityMode == null ? TxVaultSecurityMode.BASIC : currentSecurityMode;
        TxVaultSecurityMode safeTargetMode = targetSecurityMode == null ? TxVaultSecurityMode.BASIC : targetSecurityMode;
        TxVaultSizeMode safeTargetSizeMode = targetSizeMode == null ? TxVaultSizeMode.VARIABLE : targetSizeMode;
        // An empty password fails before any keyfile is touched on disk.
        if (currentPassword == null || currentPassword.length == 0) {
            return Validation.error("error.txvault_current_password_missing");
        }
        if (safeCurrentMode == TxVaultSecurityMode.SUPER_SECURE) {
            Validation currentKeyfileValidation = validateExistingKeyfile(currentKeyfilePath);
            if (!currentKeyfileValidation.valid()) {
                return currentKeyfileValidation;
            }
        }
        if (safeTargetSizeMode == TxVaultSizeMode.FIXED) {
            // Both lower bounds apply only to a fixed target: the store's absolute minimum first,
            // then the caller's floor, which the dialog sets to the bytes already in use.
            if (targetFixedOuterSize < TxVaultStore.minimumFixedOuterSize()) {
                return Validation.error("error.txvault_fixed_size_too_small");
            }
            if (targetFixedOuterSize < minimumRequiredFixedOuterSize) {
                return Validation.error("error.txvault_fixed_size_below_current");
            }
        }
        if (safeTargetMode == TxVaultSecurityMode.SUPER_SECURE) {
            if (keyfilePath == null) {
                return Validation.error("error.txvault_keyfile_missing");
            }
            // When creating, the target must not exist yet; the parent folder may be missing, but
            // if it exists it must be a directory.
            if (createKeyfile && Files.exists(keyfilePath)) {
                return Validation.error("error.txvault_keyfile_target_exists");
            }
            // An existing keyfile used as the new one must pass the same checks as the current
            // one.
            if (!createKeyfile) {
                Validation keyfileValidation = validateExistingKeyfile(keyfilePath);
                if (!keyfileValidation.valid()) {
                    return keyfileValidation;
                }
            }
            Path keyfileParent = keyfilePath.getParent();
            if (createKeyfile && keyfileParent != null && Files.exists(keyfileParent) && !Files.isDirectory(keyfileParent)) {
                return Validation.error("error.txvault_keyfile_parent_not_directory");
            }
            // The loss acknowledgement is checked last in this block, after every path problem, so
            // path errors take priority over it.
            if (!keyfileLossAcknowledged) {
                return Validation.error("error.txvault_keyfile_loss_not_acknowledged");
            }
        }
        // Basic-to-basic and any change that ends in super secure never need the downgrade
        // acknowledgement.
        if (safeCurrentMode == TxVaultSecurityMode.SUPER_SECURE
                && safeTargetMode == TxVaultSecurityMode.BASIC
                && !downgradeAcknowledged) {
            return Validation.error("error.txvault_security_downgrade_not_acknowledged");
        }
        return Validation.success();
    }

    // Shared helpers
    private static Validation validateExistingKeyfile(Path keyfilePath) {
        if (keyfilePath == null) {
            return Validation.error("error.txvault_keyfile_missing");
        }
        if (!Files.isRegularFile(keyfilePath)) {
            return Validation.error("error.txvault_keyfile_not_file");
        }
        try {
            if (Files.size(keyfilePath) == 0L) {
                return Validation.error("error.txvault_keyfile_not_file");
            }
        } catch (IOException | SecurityException ex) {
            return Validation.error("error.txvault_keyfile_not_file");
        }
        return Validation.success();
    }

    /**
     * Snapshot of one component's visibility; a null component is captured as hidden and ignored
     * on restore.
     */
    private record ComponentState(Component component, boolean visible) {
        static ComponentState capture(Component component) {
            return new ComponentState(component, component != null && component.isVisible());
        }

        void restore() {
            if (component != null) {
                component.setVisible(visible);
            }
        }
    }

    /**
     * Blank or null text, and text that cannot form a path on this file system, both give null,
     * which validation reports as a missing keyfile. E.g. "keys/my" with createKeyfile becomes the
     * absolute path of keys/my.txkey under the working directory.
     */
    static Path normalizeKeyfilePath(String text, boolean createKeyfile) {
        String safeText = text == null ? "" : text.trim();
        if (safeText.isBlank()) {
            return null;
        }
        try {
            Path path = Path.of(safeText).toAbsolutePath().normalize();
            return createKeyfile ? ensureKeyfileExtension(path) : path;
        } catch (InvalidPathException ex) {
            return null;
        }
    }

    /**
     * Appends the extension unless the name already ends with it in any letter case, so "a.TXKEY"
     * stays as is and "a" becomes "a.txkey"; a path with no file name, such as a root, is returned
     * unchanged.
     */
    private static Path ensureKeyfileExtension(Path path) {
        if (path == null || path.getFileName() == null) {
            return path;
        }
        String fileName = path.getFileName().toString();
        if (fileName.toLowerCase(Locale.ROOT).endsWith("." + KEYFILE_EXTENSION)) {
            return path;
        }
        return path.resolveSibling(fileName + "." + KEYFILE_EXTENSION);
    }

    private static String securityModeText(TxVaultSecurityMode securityMode) {
        return securityMode == TxVaultSecurityMode.SUPER_SECURE
                ? I18n.tr("dialog.txvault_status_security_mode_super_secure")
                : I18n.tr("dialog.txvault_status_security_mode_basic");
    }

    private static String sizeModeText(TxVaultSizeMode sizeMode) {
        return sizeMode == TxVaultSizeMode.FIXED
                ? I18n.tr("dialog.txvault_status_size_mode_fixed")
                : I18n.tr("dialog.txvault_status_size_mode_variable");
    }

    private static String sizeModeText(TxVaultSizeMode sizeMode, long fixedOuterSize) {
        if (sizeMode != TxVaultSizeMode.FIXED) {
            return sizeModeText(sizeMode);
        }
        String text = sizeModeText(sizeMode);
        return fixedOuterSize > 0L ? text + " (" + FileFormatters.formatSize(fixedOuterSize) + ")" : text;
    }

    /**
     * Prefers the caller's directory, then the vault's parent, then the user.home property, and
     * finally the working directory when that property is missing.
     */
    private static Path defaultInitialDirectory(Path initialDirectory, Path vaultPath) {
        if (initialDirectory != null) {
            return initialDirectory.toAbsolutePath().normalize();
        }
        if (vaultPath != null && vaultPath.getParent() != null) {
            return vaultPath.getParent().toAbsolutePath().normalize();
        }
        return Path.of(System.getProperty("user.home", ".")).toAbsolutePath().normalize();
    }

    /**
     * Names the keyfile after the vault with its last extension removed, e.g. "data.tar.vault"
     * becomes "data.tar.txkey". A name starting with its only dot, such as ".vault", keeps that
     * dot, and a missing vault name gives "vault.txkey".
     */
    private static Path defaultKeyfilePath(Path initialDirectory, Path vaultPath) {
        Path baseDirectory = defaultInitialDirectory(initialDirectory, vaultPath);
        String baseName = "vault";
        if (vaultPath != null && vaultPath.getFileName() != null) {
            baseName = vaultPath.getFileName().toString();
            int dot = baseName.lastIndexOf('.');
            if (dot > 0) {
                baseName = baseName.substring(0, dot);
            }
        }
        return baseDirectory.resolve(baseName + "." + KEYFILE_EXTENSION).toAbsolutePath().normalize();
    }

    /**
     * Uses the look-and-feel's error border color when defined, otherwise the app's own validation
     * error color.
     */
    private static Color resolveErrorColor() {
        Color uiColor = UIManager.getColor("Component.error.focusedBorderColor");
        return uiColor == null ? UiStateColors.validationErrorText() : uiColor;
    }

    /**
     * Outcome of validation: a null errorKey means success, otherwise the key is an I18n message
     * to show.
     */
    record Validation(String errorKey) {
        static Validation success() {
            return new Validation(null);
        }

        static Validation error(String errorKey) {
            return new Validation(errorKey);
        }

        boolean valid() {
            return errorKey == null;
        }
    }
}
