/*
 * Builds a modal Swing form that collects what is needed to create a new vault file: target path,
 * password and confirmation, basic or super-secure mode with a keyfile to create or reuse, and
 * variable or fixed outer size. show wraps a panel instance in a dialog and wires every input to
 * updateValidation, so the Create button and the error label follow the static validate chain on
 * each edit. Create validates again and hands back a TxVaultCreateRequest; any other way of
 * closing leaves the result null. The security and size radio buttons switch which fields are
 * enabled or visible. The panel keeps a width floor measured with the keyfile rows shown.
 */
package com.vd.tyrix.app.dialog;

import com.vd.txvault.TxVaultSecurityMode;
import com.vd.txvault.TxVaultSizeMode;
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
 * Form panel whose constructor is private, so it is only built by show, which owns the surrounding
 * dialog and buttons.
 */
final class TxVaultCreateDialog extends JPanel {
    private static final String EXTENSION = "txvault";
    private static final String KEYFILE_EXTENSION = "txkey";
    /**
     * Used by weakPassword: passwords shorter than this are rejected before distinct characters
     * are counted.
     */
    private static final int MIN_PASSWORD_LENGTH = 12;
    /**
     * The validation label gets this as its minimum, preferred and maximum width, so a long or
     * empty error text does not change the layout width.
     */
    private static final int VALIDATION_LABEL_WIDTH = 360;

    private final Path initialDirectory;
    private final JTextField pathField = new JTextField(34);
    private final JPasswordField passwordField = new JPasswordField(18);
    private final JPasswordField confirmField = new JPasswordField(18);
    private final JRadioButton basicSecurityButton =
            new JRadioButton(I18n.tr("dialog.txvault_security_basic"), true);
    private final JRadioButton superSecureSecurityButton =
            new JRadioButton(I18n.tr("dialog.txvault_security_super_secure"));
    private final JRadioButton createKeyfileButton =
            new JRadioButton(I18n.tr("dialog.txvault_keyfile_create"), true);
    private final JRadioButton existingKeyfileButton =
            new JRadioButton(I18n.tr("dialog.txvault_keyfile_existing"));
    private final JTextField keyfilePathField = new JTextField(28);
    private final JButton keyfileBrowseButton = new JButton(I18n.tr("button.browse"));
    private final JCheckBox keyfileLossAcknowledgement =
            new JCheckBox(I18n.tr("dialog.txvault_keyfile_loss_ack"));
    private final JPanel keyfileModePanel = new JPanel(new GridBagLayout());
    private final JPanel keyfilePathPanel = new JPanel(new GridBagLayout());
    private final JRadioButton variableSizeButton =
            new JRadioButton(I18n.tr("dialog.txvault_size_variable"), true);
    private final JRadioButton fixedSizeButton =
            new JRadioButton(I18n.tr("dialog.txvault_size_fixed"));
    /**
     * Read once per panel; it fixes both the spinner's upper bound and the units the combo offers.
     */
    private final SizeUnitSystem sizeUnitSystem = FileFormatters.sizeUnitSystem();
    /**
     * The maximum is Long.MAX_VALUE divided by the large input unit's byte count, so a spinner
     * value in that unit times its bytes still fits in a long. For a unit of 1,000,000 bytes the
     * cap is about 9.22e12. The minimum and start value are 1.
     */
    private final JSpinner fixedSizeSpinner = new JSpinner(new SpinnerNumberModel(
            1.0, 1.0, Long.MAX_VALUE / sizeUnitSystem.largeInputUnit().bytes(), 1.0));
    private final JComboBox<SizeUnitSystem.SizeUnit> fixedSizeUnit =
            new JComboBox<>(sizeUnitSystem.fixedSizeInputUnits());
    private final JLabel validationLabel = new JLabel(" ");
    /**
     * Zero until stabilizePreferredWidth runs; after that getPreferredSize never reports a
     * narrower width.
     */
    private int stablePreferredWidth;

    /**
     * Resolves the start directory, fills default file names, wires the toggle listeners and adds
     * the grid rows top to bottom. The width must be measured before updateSecurityFields hides
     * the keyfile rows for the default basic mode.
     */
    private TxVaultCreateDialog(Path initialDirectory) {
        super(new GridBagLayout());
        this.initialDirectory = defaultInitialDirectory(initialDirectory);
        // The default target is "vault.txvault" inside the resolved start directory; the keyfile
        // default is "vault.txkey" beside it.
        pathField.setText(this.initialDirectory.resolve("vault." + EXTENSION).toString());
        keyfilePathField.setText(this.initialDirectory.resolve("vault." + KEYFILE_EXTENSION).toString());
        validationLabel.setForeground(resolveErrorColor());
        validationLabel.setFont(validationLabel.getFont().deriveFont(Font.BOLD));
        // Runs while the label holds " ", so the fixed height is that of one line of bold text.
        fixValidationLabelSize();
        var securityGroup = new ButtonGroup();
        securityGroup.add(basicSecurityButton);
        securityGroup.add(superSecureSecurityButton);
        basicSecurityButton.addActionListener(event -> updateSecurityFields());
        superSecureSecurityButton.addActionListener(event -> updateSecurityFields());
        var keyfileGroup = new ButtonGroup();
        keyfileGroup.add(createKeyfileButton);
        keyfileGroup.add(existingKeyfileButton);
        createKeyfileButton.addActionListener(event -> updateSecurityFields());
        existingKeyfileButton.addActionListener(event -> updateSecurityFields());
        keyfileBrowseButton.addActionListener(event -> chooseKeyfilePath(this));
        var sizeGroup = new ButtonGroup();
        sizeGroup.add(variableSizeButton);
        sizeGroup.add(fixedSizeButton);
        // Starts disabled to match the preselected variable-size button; updateFixedSizeFields
        // keeps them in step afterwards.
        fixedSizeSpinner.setEnabled(false);
        fixedSizeUnit.setEnabled(false);

        variableSizeButton.addActionListener(event -> updateFixedSizeFields());
        fixedSizeButton.addActionListener(event -> updateFixedSizeFields());

        var browseButton = new JButton(I18n.tr("button.browse"));
        browseButton.addActionListener(event -> chooseVaultPath(this));

        var gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 8, 8);
        gbc.gridx = 0;
        gbc.gridy = 0;
        add(new JLabel(I18n.tr("dialog.txvault_path")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        add(pathField, gbc);
        gbc.gridx = 2;
        gbc.weightx = 0;
        // The last column gets no right inset, so the browse button lines up with the panel edge.
        gbc.insets = new Insets(0, 0, 8, 0);
        add(browseButton, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets = new Insets(0, 0, 8, 8);
        add(new JLabel(I18n.tr("dialog.txvault_create_password")), gbc);
        gbc.gridx = 1;
        // The password fields span columns 1 and 2, under both the path field and its browse
        // button.
        gbc.gridwidth = 2;
        add(passwordField, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        add(new JLabel(I18n.tr("dialog.txvault_create_password_confirm")), gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        add(confirmField, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        // From here the radio rows, keyfile panels and size panel span all three columns.
        gbc.gridwidth = 3;
        add(basicSecurityButton, gbc);
        gbc.gridy++;
        add(superSecureSecurityButton, gbc);
        keyfileModePanel.setOpaque(false);
        var keyfileModeGbc = new GridBagConstraints();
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
        var keyfileGbc = new GridBagConstraints();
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
        gbc.gridwidth = 3;
        add(variableSizeButton, gbc);
        gbc.gridy++;
        add(fixedSizeButton, gbc);
        var fixedSizePanel = new JPanel(new GridBagLayout());
        fixedSizePanel.setOpaque(false);
        var sizeGbc = new GridBagConstraints();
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
        gbc.gridy++;
        // A left inset of 22 indents the size spinner row under the fixed-size radio button.
        gbc.insets = new Insets(0, 22, 8, 8);
        add(fixedSizePanel, gbc);

        gbc.gridy++;
        gbc.insets = new Insets(4, 0, 0, 8);
        // Last row; its fixed size keeps the panel steady as error texts change.
        add(validationLabel, gbc);

        // Measured before updateSecurityFields hides the keyfile rows, while they are still
        // visible.
        stabilizePreferredWidth();
        updateSecurityFields();
    }

    @Override
    public Dimension getPreferredSize() {
        var size = super.getPreferredSize();
        if (stablePreferredWidth > 0) {
            size.width = Math.max(size.width, stablePreferredWidth);
        }
        return size;
    }

    /**
     * Blocks in setVisible until the application-modal dialog is disposed. Returns the request set
     * by a successful Create, otherwise null.
     */
    static TxVaultCreateRequest show(Component parent, Path initialDirectory) {
        // Holder the Create lambda can write to, since local variables it captures must be
        // effectively final.
        var result = new AtomicReference<TxVaultCreateRequest>();
        Window owner = DialogUi.resolveOwner(parent);
        var dialog = new JDialog(owner, I18n.tr("dialog.txvault_create_title"), Dialog.ModalityType.APPLICATION_MODAL);
        var content = new TxVaultCreateDialog(initialDirectory);
        var cancelButton = new JButton(I18n.tr("button.cancel"));
        var createButton = new JButton(I18n.tr("button.create"));

        Runnable updateValidation = () -> content.updateValidation(createButton);
        content.installValidationListeners(updateValidation);
        // Runs once before any edit; the password starts empty, which weakPassword rejects, so
        // Create starts disabled.
        updateValidation.run();

        cancelButton.addActionListener(event -> dialog.dispose());
        createButton.addActionListener(event -> {
            // Validates again at click time because validate reads the file system, which can
            // change without any field edit firing a listener.
            var request = content.request();
            if (request == null) {
                content.updateValidation(createButton);
                // Focus goes to the path field whatever check failed; the label already shows the
                // first failing check's message.
                FocusSupport.requestFocus(content.pathField);
                return;
            }
            result.set(request);
            dialog.dispose();
        });

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(DialogUi.contentPanel(null, content, DialogUi.buttonRow(cancelButton, createButton)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // Enter presses Create, which Swing ignores while the button is disabled.
        dialog.getRootPane().setDefaultButton(createButton);
        FocusSupport.installDialogFocus(dialog, () -> content.pathField);
        // Deferred so the focus request runs from the event queue after the modal dialog is
        // showing, since setVisible does not return until it closes.
        SwingUtilities.invokeLater(() -> FocusSupport.requestFocus(content.pathField));
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        return result.get();
    }

    /**
     * Routes every edit to one callback: text changes in the four text fields, clicks on all radio
     * buttons and the checkbox, spinner changes and unit selection. show calls it once.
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
        pathField.getDocument().addDocumentListener(documentListener);
        passwordField.getDocument().addDocumentListener(documentListener);
        confirmField.getDocument().addDocumentListener(documentListener);
        keyfilePathField.getDocument().addDocumentListener(documentListener);
        basicSecurityButton.addActionListener(event -> listener.run());
        superSecureSecurityButton.addActionListener(event -> listener.run());
        createKeyfileButton.addActionListener(event -> listener.run());
        existingKeyfileButton.addActionListener(event -> listener.run());
        keyfileLossAcknowledgement.addActionListener(event -> listener.run());
        variableSizeButton.addActionListener(event -> listener.run());
        fixedSizeButton.addActionListener(event -> listener.run());
        fixedSizeSpinner.addChangeListener(event -> listener.run());
        fixedSizeUnit.addActionListener(event -> listener.run());
    }

    /**
     * Enables the spinner and unit combo only while fixed size is selected; their values are kept
     * when disabled.
     */
    private void updateFixedSizeFields() {
        boolean fixed = fixedSizeButton.isSelected();
        fixedSizeSpinner.setEnabled(fixed);
        fixedSizeUnit.setEnabled(fixed);
    }

    /**
     * Shows and enables the keyfile controls only in super-secure mode, then revalidates and
     * repacks so the dialog height follows. The width floor keeps the width.
     */
    private void updateSecurityFields() {
        boolean superSecure = superSecureSecurityButton.isSelected();
        createKeyfileButton.setEnabled(superSecure);
        existingKeyfileButton.setEnabled(superSecure);
        keyfilePathField.setEnabled(superSecure);
        keyfileBrowseButton.setEnabled(superSecure);
        keyfileLossAcknowledgement.setEnabled(superSecure);
        keyfileModePanel.setVisible(superSecure);
        keyfilePathPanel.setVisible(superSecure);
        keyfileLossAcknowledgement.setVisible(superSecure);
        revalidate();
        repaint();
        // Does nothing during construction, since the panel is not yet in a shown window.
        repackOwnerWindow();
    }

    /**
     * Runs the full check on the current inputs, enables Create only when it passes, and shows the
     * first failing message or a blank space.
     */
    private void updateValidation(JButton createButton) {
        char[] password = passwordField.getPassword();
        char[] confirmation = confirmField.getPassword();
        try {
            var validation = validate(pathField.getText(), password, confirmation, selectedSecurityMode(),
                    selectedSizeMode(), selectedFixedOuterSize(), selectedKeyfilePath(),
                    createKeyfileButton.isSelected(), keyfileLossAcknowledgement.isSelected());
            createButton.setEnabled(validation.valid());
            // The blank space, not an empty string, keeps the label's text height in use.
            validationLabel.setText(validation.valid() ? " " : I18n.tr(validation.errorKey()));
        } finally {
            // Clears the copies returned by getPassword on every path, including when validate
            // throws.
            Arrays.fill(password, '\0');
            Arrays.fill(confirmation, '\0');
        }
    }

    /**
     * Returns null when any check fails. On success it passes validation.path(), the absolute
     * normalized path with the vault extension added, not the raw field text.
     */
    private TxVaultCreateRequest request() {
        char[] password = passwordField.getPassword();
        char[] confirmation = confirmField.getPassword();
        try {
            var sizeMode = selectedSizeMode();
            var securityMode = selectedSecurityMode();
            var validation = validate(pathField.getText(), password, confirmation, securityMode, sizeMode,
                    selectedFixedOuterSize(), selectedKeyfilePath(), createKeyfileButton.isSelected(),
                    keyfileLossAcknowledgement.isSelected());
            if (!validation.valid()) {
                return null;
            }
            // The size and keyfile path are read again from the controls; in a single event-thread
            // call they match what was just validated.
            return new TxVaultCreateRequest(validation.path(), securityMode, sizeMode, selectedFixedOuterSize(),
                    selectedKeyfilePath(), createKeyfileButton.isSelected(), password);
        } finally {
            Arrays.fill(password, '\0');
            Arrays.fill(confirmation, '\0');
        }
    }

    /**
     * Pins the label to its one-line height and the fixed width in all three size hints, so
     * GridBagLayout neither grows nor shrinks it.
     */
    private void fixValidationLabelSize() {
        Dimension naturalSize = validationLabel.getPreferredSize();
        Dimension fixedSize = new Dimension(VALIDATION_LABEL_WIDTH, naturalSize.height);
        validationLabel.setMinimumSize(fixedSize);
        validationLabel.setPreferredSize(fixedSize);
        validationLabel.setMaximumSize(fixedSize);
    }

    // Measures the width with the keyfile rows shown, so switching security mode does not narrow the panel.
    private void stabilizePreferredWidth() {
        // Records each component's current visibility so the finally block can put it back after
        // the keyfile rows are forced visible for measuring.
        var keyfileModeState = ComponentState.capture(keyfileModePanel);
        var keyfilePathState = ComponentState.capture(keyfilePathPanel);
        var keyfileLossState = ComponentState.capture(keyfileLossAcknowledgement);
        stablePreferredWidth = 0;
        try {
            keyfileModePanel.setVisible(true);
            keyfilePathPanel.setVisible(true);
            keyfileLossAcknowledgement.setVisible(true);
            // Calls the superclass method to bypass the floor in this class's override and get the
            // layout's own width.
            stablePreferredWidth = super.getPreferredSize().width;
        } finally {
            keyfileModeState.restore();
            keyfilePathState.restore();
            keyfileLossState.restore();
        }
    }

    /**
     * Repacks and refits the dialog after a visibility change; skipped while no window or a hidden
     * one holds the panel.
     */
    private void repackOwnerWindow() {
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window == null || !window.isShowing()) {
            return;
        }
        window.pack();
        DialogUi.fitToScreen(window);
    }

    private TxVaultSizeMode selectedSizeMode() {
        return fixedSizeButton.isSelected() ? TxVaultSizeMode.FIXED : TxVaultSizeMode.VARIABLE;
    }

    private TxVaultSecurityMode selectedSecurityMode() {
        return superSecureSecurityButton.isSelected() ? TxVaultSecurityMode.SUPER_SECURE : TxVaultSecurityMode.BASIC;
    }

    /**
     * Converts the spinner value and chosen unit to bytes. longValue truncates, so 1.5 becomes 1,
     * and 3 with a 1024-byte unit gives 3072. With no unit selected it falls back to the large
     * input unit.
     */
    private long selectedFixedOuterSize() {
        Number number = (Number) fixedSizeSpinner.getValue();
        long value = number == null ? 0 : number.longValue();
        var unit = (SizeUnitSystem.SizeUnit) fixedSizeUnit.getSelectedItem();
        long multiplier = unit == null ? sizeUnitSystem.largeInputUnit().bytes() : unit.bytes();
        // Clamps to Long.MAX_VALUE instead of letting the multiplication wrap to a negative size.
        if (value > Long.MAX_VALUE / multiplier) {
            return Long.MAX_VALUE;
        }
        return value * multiplier;
    }

    /**
     * The extension is only appended when a new keyfile is being created.
     */
    private Path selectedKeyfilePath() {
        return normalizeKeyfilePath(keyfilePathField.getText(), createKeyfileButton.isSelected());
    }

    /**
     * Save dialog restricted to the vault extension and started in the initial directory; the
     * chosen file gets the extension appended if it lacks it.
     */
    private void chooseVaultPath(Component parent) {
        var chooser = new TyrixFileChooser();
        chooser.setDialogTitle(I18n.tr("dialog.txvault_choose_path"));
        chooser.setApproveButtonText(I18n.tr("button.save"));
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new FileNameExtensionFilter(I18n.tr("dialog.txvault_file_filter"), EXTENSION));
        chooser.setCurrentDirectory(initialDirectory.toFile());
        // Preselects the normalized form of the current text, extension included, when it parses.
        Path current = normalizeVaultPath(pathField.getText());
        if (current != null) {
            chooser.setSelectedFile(current.toFile());
        }
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return;
        }
        pathField.setText(ensureVaultExtension(chooser.getSelectedFile().toPath()).toString());
    }

    /**
     * Uses a save dialog when creating a keyfile and an open dialog when reusing one. The
     * all-files filter stays available, so an existing keyfile with any name can be picked.
     */
    private void chooseKeyfilePath(Component parent) {
        var chooser = new TyrixFileChooser();
        chooser.setDialogTitle(I18n.tr("dialog.txvault_choose_keyfile"));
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
        if (result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return;
        }
        // Made absolute and normalized, matching what normalizeKeyfilePath would produce from the
        // text.
        Path selected = chooser.getSelectedFile().toPath().toAbsolutePath().normalize();
        keyfilePathField.setText((createKeyfileButton.isSelected() ? ensureKeyfileExtension(selected) : selected).toString());
    }

    /**
     * Basic-mode check with no keyfile, for callers that only have path, password and size inputs.
     */
    static Validation validate(String pathText, char[] password, char[] confirmation,
                               TxVaultSizeMode sizeMode, long fixedOuterSize) {
        return validate(pathText, password, confirmation, TxVaultSecurityMode.BASIC, sizeMode,
                fixedOuterSize, (Path) null, false, false);
    }

    /**
     * Parses the keyfile text the same way the form does, appending the keyfile extension only
     * when creating, then runs the full check.
     */
    static Validation validate(String pathText, char[] password, char[] confirmation,
                               TxVaultSecurityMode securityMode, TxVaultSizeMode sizeMode,
                               long fixedOuterSize, String keyfilePathText,
                               boolean createKeyfile, boolean keyfileLossAcknowledged) {
        return validate(pathText, password, confirmation, securityMode, sizeMode, fixedOuterSize,
                normalizeKeyfilePath(keyfilePathText, createKeyfile), createKeyfile,
                keyfileLossAcknowledged);
    }

    /**
     * Applies the checks in order and returns the first failure's message key. The order is target
     * path, target existence, parent, password strength, confirmation, fixed size, then, in
     * super-secure mode only, the keyfile checks. A valid result carries the normalized vault
     * path.
     */
    static Validation validate(String pathText, char[] password, char[] confirmation,
                               TxVaultSecurityMode securityMode, TxVaultSizeMode sizeMode,
                               long fixedOuterSize, Path keyfilePath,
                               boolean createKeyfile, boolean keyfileLossAcknowledged) {
        Path path = normalizeVaultPath(pathText);
        if (path == null) {
            return Validation.error("error.txvault_target_missing");
        }
        // The check uses the path with the extension already added, so text "a" fails if
        // "a.txvault" exists.
        if (Files.exists(path)) {
            return Validation.error("error.txvault_target_exists");
        }
        Path parent = path.getParent();
        // A parent that does not exist yet passes here; only an existing non-directory parent is
        // rejected.
        if (parent != null && Files.exists(parent) && !Files.isDirectory(parent)) {
            return Validation.error("error.txvault_parent_not_directory");
        }
        if (weakPassword(password)) {
            return Validation.error("error.txvault_password_weak");
        }
        // A null confirmation compares as empty; null passwords were already rejected as weak.
        if (!Arrays.equals(password == null ? new char[0] : password,
                confirmation == null ? new char[0] : confirmation)) {
            return Validation.error("error.txvault_password_mismatch");
        }
        // The floor comes from TxVaultStore; variable-size vaults skip this check and ignore the
        // size value.
        if (sizeMode == TxVaultSizeMode.FIXED
                && fixedOuterSize < TxVaultStore.minimumFixedOuterSize()) {
            return Validation.error("error.txvault_fixed_size_too_small");
        }
        if (securityMode == TxVaultSecurityMode.SUPER_SECURE) {
            if (keyfilePath == null) {
                return Validation.error("error.txvault_keyfile_missing");
            }
            if (createKeyfile && Files.exists(keyfilePath)) {
                return Validation.error("error.txvault_keyfile_target_exists");
            }
            // A reused keyfile must be a regular, non-empty file. Size-read failures report the
            // same message as a missing file.
            if (!createKeyfile && !Files.isRegularFile(keyfilePath)) {
                return Validation.error("error.txvault_keyfile_not_file");
            }
            try {
                if (!createKeyfile && Files.size(keyfilePath) == 0) {
                    return Validation.error("error.txvault_keyfile_not_file");
                }
            } catch (IOException | SecurityException ex) {
                return Validation.error("error.txvault_keyfile_not_file");
            }
            // The parent check applies only when creating, since an existing keyfile already has a
            // directory parent.
            Path keyfileParent = keyfilePath.getParent();
            if (createKeyfile
                    && keyfileParent != null
                    && Files.exists(keyfileParent)
                    && !Files.isDirectory(keyfileParent)) {
                return Validation.error("error.txvault_keyfile_parent_not_directory");
            }
            // Checked last, so the acknowledgement message appears only once every other keyfile
            // input passes.
            if (!keyfileLossAcknowledged) {
                return Validation.error("error.txvault_keyfile_loss_not_acknowledged");
            }
        }
        return Validation.valid(path);
    }

    /**
     * Parses without appending an extension, as for an existing keyfile.
     */
    static Path normalizeKeyfilePath(String text) {
        return normalizeKeyfilePath(text, false);
    }

    /**
     * Trims the text and returns null for null, blank or unparseable input. With createKeyfile, "
     * keys/my " becomes an absolute ".../keys/my.txkey".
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
     * Same parsing as for keyfiles, but the vault extension is always appended, so the result is
     * what validate checks and what a request carries.
     */
    static Path normalizeVaultPath(String text) {
        String safeText = text == null ? "" : text.trim();
        if (safeText.isBlank()) {
            return null;
        }
        try {
            return ensureVaultExtension(Path.of(safeText).toAbsolutePath().normalize());
        } catch (InvalidPathException ex) {
            return null;
        }
    }

    private static Path ensureVaultExtension(Path path) {
        return ensureExtension(path, EXTENSION);
    }

    private static Path ensureKeyfileExtension(Path path) {
        return ensureExtension(path, KEYFILE_EXTENSION);
    }

    /**
     * Compares the extension case-insensitively: "Vault.TXVAULT" is kept, "vault" becomes
     * "vault.txvault", and "vault.txt" becomes "vault.txt.txvault". A path with no file name, such
     * as a root, comes back unchanged.
     */
    private static Path ensureExtension(Path path, String extension) {
        if (path == null || path.getFileName() == null) {
            return path;
        }
        String fileName = path.getFileName().toString();
        if (fileName.toLowerCase(Locale.ROOT).endsWith("." + extension)) {
            return path;
        }
        return path.resolveSibling(fileName + "." + extension);
    }

    /**
     * Weak means null, under 12 chars, or fewer than 4 distinct char values. Each char counts only
     * if it did not appear earlier, so "aaaaaaaaabbb" has 2 and is weak, while "abcdabcdabcd" has
     * 4 and passes. Case matters, since 'a' and 'A' differ.
     */
    private static boolean weakPassword(char[] password) {
        if (password == null || password.length < MIN_PASSWORD_LENGTH) {
            return true;
        }
        int distinct = 0;
        for (int i = 0; i < password.length; i++) {
            boolean seen = false;
            for (int previous = 0; previous < i; previous++) {
                if (password[previous] == password[i]) {
                    seen = true;
                    break;
                }
            }
            if (!seen) {
                distinct++;
            }
        }
        return distinct < 4;
    }

    /**
     * Falls back to the user's home directory, or the working directory if that property is
     * absent, made absolute either way.
     */
    private static Path defaultInitialDirectory(Path initialDirectory) {
        if (initialDirectory != null) {
            return initialDirectory.toAbsolutePath().normalize();
        }
        return Path.of(System.getProperty("user.home", ".")).toAbsolutePath().normalize();
    }

    /**
     * Prefers the look-and-feel's error border color when it defines one, otherwise the app's
     * validation text color.
     */
    private static Color resolveErrorColor() {
        Color uiColor = UIManager.getColor("Component.error.focusedBorderColor");
        return uiColor == null ? UiStateColors.validationErrorText() : uiColor;
    }

    /**
     * Validation outcome; the factories keep exactly one of path and errorKey set, and valid()
     * tests only errorKey.
     */
    record Validation(Path path, String errorKey) {
        static Validation valid(Path path) {
            return new Validation(path, null);
        }

        static Validation error(String errorKey) {
            return new Validation(null, errorKey);
        }

        boolean valid() {
            return errorKey == null;
        }
    }

    /**
     * Snapshot of one component's visibility; a null component is recorded as hidden, and
     * restoring it does nothing.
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
}
