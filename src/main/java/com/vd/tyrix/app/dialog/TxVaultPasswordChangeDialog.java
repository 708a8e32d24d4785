/*
 * Runs a modal form that collects the current password, the current keyfile when the vault is
 * SUPER_SECURE, and a new password with its confirmation. show() attaches one document listener to
 * every field, so each edit re-runs validate(). That call enables or disables Apply and shows a
 * localized error key. Apply calls request(), which validates again and packages the values into a
 * TxVaultPasswordChangeRequest. Arrays read from the password fields are zeroed in finally blocks
 * after each use. show() blocks until the dialog is disposed and returns the request, or null when
 * it closes without a successful Apply.
 */
package com.vd.tyrix.app.dialog;

import com.vd.txvault.TxVaultSecurityMode;
import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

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
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * This panel holds only the form fields. The static show() wraps it in a JDialog and owns the
 * Apply and Cancel buttons, so validation state is pushed to whichever Apply button is passed in.
 */
final class TxVaultPasswordChangeDialog extends JPanel {
    private static final String KEYFILE_EXTENSION = "txkey";
    /**
     * weakPassword() rejects any new password shorter than this.
     */
    private static final int MIN_PASSWORD_LENGTH = 12;
    /**
     * A fixed pixel width stops the dialog from resizing as error messages of different lengths
     * come and go. The full text stays available through the tooltip set in setValidationText().
     */
    private static final int VALIDATION_LABEL_WIDTH = 320;

    private final Path vaultPath;
    private final Path initialDirectory;
    private final TxVaultSecurityMode currentSecurityMode;
    private final JPasswordField currentPasswordField = new JPasswordField(18);
    /**
     * This field is prefilled and listened to in every mode, but it is added to the layout only in
     * SUPER_SECURE mode. validate() ignores its text in BASIC mode.
     */
    private final JTextField currentKeyfilePathField = new JTextField(28);
    private final JButton currentKeyfileBrowseButton = new JButton(I18n.tr("button.browse"));
    private final JPasswordField newPasswordField = new JPasswordField(18);
    private final JPasswordField confirmField = new JPasswordField(18);
    /**
     * It starts as a single space so the label already has one text line's height when its size is
     * measured and fixed.
     */
    private final JLabel validationLabel = new JLabel(" ");

    private TxVaultPasswordChangeDialog(Path vaultPath, TxVaultSecurityMode currentSecurityMode, Path initialDirectory) {
        super(new GridBagLayout());
        // A null vault path is allowed. show() then prints an empty header, and the keyfile
        // default falls back to the name "vault".
        this.vaultPath = vaultPath == null ? null : vaultPath.toAbsolutePath().normalize();
        this.currentSecurityMode = currentSecurityMode == null ? TxVaultSecurityMode.BASIC : currentSecurityMode;
        this.initialDirectory = defaultInitialDirectory(initialDirectory, this.vaultPath);
        // The keyfile field is prefilled with the vault's base name plus .txkey inside the initial
        // directory. For example, /data/work.vault gives /data/work.txkey.
        this.currentKeyfilePathField.setText(defaultKeyfilePath(this.initialDirectory, this.vaultPath).toString());
        this.currentKeyfileBrowseButton.addActionListener(event -> chooseCurrentKeyfilePath(this));
        this.validationLabel.setForeground(resolveErrorColor());
        this.validationLabel.setFont(this.validationLabel.getFont().deriveFont(Font.BOLD));
        // This must follow the font change above, because the height it pins is measured with the
        // bold font.
        fixValidationLabelSize();
        buildLayout();
    }

    static TxVaultPasswordChangeRequest show(Component parent,
                                             Path vaultPath,
                                             TxVaultSecurityMode currentSecurityMode,
                                             Path initialDirectory) {
        // Apply's listener runs on the event thread while setVisible(true) is blocked. The
        // AtomicReference gives that lambda a mutable holder that show() reads after the dialog
        // closes.
        AtomicReference<TxVaultPasswordChangeRequest> result = new AtomicReference<>();
        Window owner = DialogUi.resolveOwner(parent);
        // APPLICATION_MODAL makes setVisible(true) below block until dispose() is called.
        JDialog dialog = new JDialog(owner, I18n.tr("dialog.txvault_password_change_title"), Dialog.ModalityType.APPLICATION_MODAL);
        TxVaultPasswordChangeDialog content = new TxVaultPasswordChangeDialog(vaultPath, currentSecurityMode, initialDirectory);
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        JButton applyButton = new JButton(I18n.tr("button.apply"));
        Runnable updateValidation = () -> content.updateValidation(applyButton);
        content.installValidationListeners(updateValidation);
        // Running once right away leaves Apply disabled from the start, because an empty
        // current-password field fails the first check.
        updateValidation.run();
        cancelButton.addActionListener(event -> dialog.dispose());
        applyButton.addActionListener(event -> {
            // request() validates again and can still return null here. The keyfile existence and
            // size are read only when a document event or a click runs validation, so a keyfile
            // removed after the last edit is caught at this point. The error text is then
            // refreshed, and focus goes back to the first field.
            TxVaultPasswordChangeRequest request = content.request();
            if (request == null) {
                content.updateValidation(applyButton);
                FocusSupport.requestFocus(content.currentPasswordField);
                return;
            }
            result.set(request);
            dialog.dispose();
        });
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(DialogUi.contentPanel(
            DialogUi.cappedWidthLabel(content.vaultPath == null ? "" : content.vaultPath.toString(), 520),
            content,
            DialogUi.buttonRow(cancelButton, applyButton)
        ));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        dialog.getRootPane().setDefaultButton(applyButton);
        FocusSupport.installDialogFocus(dialog, () -> content.currentPasswordField);
        // The focus request is deferred until after the dialog is shown. A request made before
        // setVisible would have no visible window to focus.
        SwingUtilities.invokeLater(() -> FocusSupport.requestFocus(content.currentPasswordField));
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        // This is null unless Apply produced a valid request, because only that path calls
        // result.set.
        return result.get();
    }

    /**
     * Rows advance with gridy++, so the optional keyfile row pushes the later rows down only when
     * it is present. Labels take column 0 with weight 0, and inputs take column 1 with all the
     * extra width.
     */
    private void buildLayout() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 8, 8);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        add(new JLabel(I18n.tr("dialog.txvault_current_security_mode")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        add(new JLabel(securityModeText(this.currentSecurityMode)), gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 0;
        add(new JLabel(I18n.tr("dialog.txvault_current_password")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        add(currentPasswordField, gbc);

        if (this.currentSecurityMode == TxVaultSecurityMode.SUPER_SECURE) {
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.weightx = 0;
            add(new JLabel(I18n.tr("dialog.txvault_current_keyfile")), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            add(currentKeyfilePathPanel(), gbc);
        }

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 0;
        add(new JLabel(I18n.tr("dialog.txvault_new_password")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        add(newPasswordField, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 0;
        add(new JLabel(I18n.tr("dialog.txvault_new_password_confirm")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        add(confirmField, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        // The validation message spans both columns below the inputs, with top spacing instead of
        // the bottom and right insets used by the rows.
        gbc.gridwidth = 2;
        gbc.insets = new Insets(8, 0, 0, 0);
        add(validationLabel, gbc);
    }

    private JPanel currentKeyfilePathPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(currentKeyfilePathField, gbc);
        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.insets = new Insets(0, 8, 0, 0);
        panel.add(currentKeyfileBrowseButton, gbc);
        return panel;
    }

    /**
     * One shared listener serves all four documents. Any insert, removal or attribute change
     * triggers a full revalidation, including the keyfile file-system checks in SUPER_SECURE mode.
     */
    private void installValidationListeners(Runnable updateValidation) {
        DocumentListener listener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                updateValidation.run();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                updateValidation.run();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                updateValidation.run();
            }
        };
        currentPasswordField.getDocument().addDocumentListener(listener);
        currentKeyfilePathField.getDocument().addDocumentListener(listener);
        newPasswordField.getDocument().addDocumentListener(listener);
        confirmField.getDocument().addDocumentListener(listener);
    }

    /**
     * Each call reads fresh arrays from getPassword() and wipes them in finally, whether
     * validation succeeds or throws.
     */
    private void updateValidation(JButton applyButton) {
        char[] currentPassword = currentPasswordField.getPassword();
        char[] newPassword = newPasswordField.getPassword();
        char[] confirmation = confirmField.getPassword();
        try {
            Validation validation = validate(
                currentPassword,
                newPassword,
                confirmation,
                currentSecurityMode,
                selectedCurrentKeyfilePath()
            );
            applyButton.setEnabled(validation.valid());
            // A valid form shows a single space rather than an empty string, so the label keeps
            // its height.
            setValidationText(validation.valid() ? " " : I18n.tr(validation.errorKey()));
        } finally {
            Arrays.fill(currentPassword, '\0');
            Arrays.fill(newPassword, '\0');
            Arrays.fill(confirmation, '\0');
        }
    }

    /**
     * Returns null when validation fails. The record constructor copies the arrays, so zeroing the
     * local arrays in finally does not empty the returned request.
     */
    private TxVaultPasswordChangeRequest request() {
        char[] currentPassword = currentPasswordField.getPassword();
        char[] newPassword = newPasswordField.getPassword();
        char[] confirmation = confirmField.getPassword();
        try {
            Validation validation = validate(
                currentPassword,
                newPassword,
                confirmation,
                currentSecurityMode,
                selectedCurrentKeyfilePath()
            );
            if (!validation.valid()) {
                return null;
            }
            // The keyfile is passed only for SUPER_SECURE vaults. In BASIC mode the prefilled
            // field text is dropped even if it names a real file.
            Path currentKeyfilePath = currentSecurityMode == TxVaultSecurityMode.SUPER_SECURE
                ? selectedCurrentKeyfilePath()
                : null;
            return new TxVaultPasswordChangeRequest(currentKeyfilePath, currentPassword, newPassword);
        } finally {
            Arrays.fill(currentPassword, '\0');
            Arrays.fill(newPassword, '\0');
            Arrays.fill(confirmation, '\0');
        }
    }

    private void setValidationText(String text) {
        // Null or blank text becomes a single space. The tooltip is cleared in that case and
        // otherwise repeats the message, since the fixed width may cut long text.
        String safeText = text == null || text.isBlank() ? " " : text;
        validationLabel.setText(safeText);
        validationLabel.setToolTipText(" ".equals(safeText) ? null : safeText);
    }

    private void fixValidationLabelSize() {
        Dimension naturalSize = validationLabel.getPreferredSize();
        // Pinning preferred, minimum and maximum to the same size makes GridBagLayout keep the
        // width constant, whatever the message length.
        validationLabel.setPreferredSize(new Dimension(VALIDATION_LABEL_WIDTH, naturalSize.height));
        validationLabel.setMinimumSize(new Dimension(VALIDATION_LABEL_WIDTH, naturalSize.height));
        validationLabel.setMaximumSize(new Dimension(VALIDATION_LABEL_WIDTH, naturalSize.height));
    }

    private Path selectedCurrentKeyfilePath() {
        return normalizeKeyfilePath(currentKeyfilePathField.getText());
    }

    private void chooseCurrentKeyfilePath(Component parent) {
        // The chooser opens in the resolved initial directory and accepts only files, filtered to
        // the .txkey extension.
        JFileChooser chooser = new TyrixFileChooser(initialDirectory == null ? null : initialDirectory.toFile());
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setFileFilter(new FileNameExtensionFilter(I18n.tr("dialog.txvault_keyfile_filter"), KEYFILE_EXTENSION));
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
            // Writing the chosen path into the field fires the document listener, so validation
            // re-runs without an extra call.
            currentKeyfilePathField.setText(chooser.getSelectedFile().toPath().toAbsolutePath().normalize().toString());
        }
    }

    /**
     * This overload lets callers validate raw field text. Blank or unparseable text becomes a null
     * path, which in SUPER_SECURE mode reports the keyfile as missing.
     */
    static Validation validate(char[] currentPassword,
                               char[] newPassword,
                               char[] confirmation,
                               TxVaultSecurityMode currentSecurityMode,
                               String currentKeyfilePathText) {
        return validate(
            currentPassword,
            newPassword,
            confirmation,
            currentSecurityMode,
            normalizeKeyfilePath(currentKeyfilePathText)
        );
    }

    /**
     * Checks run in a fixed order and the first failure is returned: current password present,
     * keyfile usable (SUPER_SECURE only), new password strong, then confirmation equal. A null
     * mode counts as BASIC. For example, an empty current password with a short new password
     * reports only the missing current password.
     */
    static Validation validate(char[] currentPassword,
                               char[] newPassword,
                               char[] confirmation,
                               TxVaultSecurityMode currentSecurityMode,
                               Path currentKeyfilePath) {
        TxVaultSecurityMode safeCurrentMode = currentSecurityMode == null ? TxVaultSecurityMode.BASIC : currentSecurityMode;
        if (currentPassword == null || currentPassword.length == 0) {
            return Validation.error("error.txvault_current_password_missing");
        }
        if (safeCurrentMode == TxVaultSecurityMode.SUPER_SECURE) {
            Validation currentKeyfileValidation = validateExistingKeyfile(currentKeyfilePath);
            if (!currentKeyfileValidation.valid()) {
                return currentKeyfileValidation;
            }
        }
        if (weakPassword(newPassword)) {
            return Validation.error("error.txvault_password_weak");
        }
        // Null arrays compare as empty here. A null newPassword never reaches this line, because
        // weakPassword() has already rejected it.
        if (!Arrays.equals(newPassword == null ? new char[0] : newPassword,
            confirmation == null ? new char[0] : confirmation)) {
            return Validation.error("error.txvault_password_mismatch");
        }
        return Validation.success();
    }

    /**
     * The keyfile must exist as a regular file with a nonzero size. A non-file, an empty file and
     * a failure to read the size all report the same not_file key.
     */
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

    static Path normalizeKeyfilePath(String text) {
        // Surrounding whitespace is trimmed before parsing. For example, " keys/a.txkey " resolves
        // against the working directory to <cwd>/keys/a.txkey.
        String safeText = text == null ? "" : text.trim();
        if (safeText.isBlank()) {
            return null;
        }
        try {
            return Path.of(safeText).toAbsolutePath().normalize();
        } catch (InvalidPathException ex) {
            return null;
        }
    }

    // Weak if shorter than the minimum length or made of fewer than four distinct characters.
    private static boolean weakPassword(char[] password) {
        if (password == null || password.length < MIN_PASSWORD_LENGTH) {
            return true;
        }
        // This counts only the first occurrence of each character by scanning the earlier
        // positions. For example, "aaaabbbbcccc" is 12 long but has 3 distinct characters, so it
        // is weak, while "aaaabbbbccdd" has 4 and passes.
        int distinct = 0;
        for (int i = 0; i < password.length; i++) {
            boolean seen = false;
            for (int j = 0; j < i; j++) {
                if (password[j] == password[i]) {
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

    private static String securityModeText(TxVaultSecurityMode securityMode) {
        // Any mode other than SUPER_SECURE, including BASIC, is labelled as basic.
        return securityMode == TxVaultSecurityMode.SUPER_SECURE
            ? I18n.tr("dialog.txvault_status_security_mode_super_secure")
            : I18n.tr("dialog.txvault_status_security_mode_basic");
    }

    /**
     * The fallbacks are tried in order: the explicit directory, the vault's parent folder, then
     * the user's home. If user.home is unset, "." is used, which becomes the working directory.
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

    private static Path defaultKeyfilePath(Path initialDirectory, Path vaultPath) {
        Path baseDirectory = defaultInitialDirectory(initialDirectory, vaultPath);
        String baseName = "vault";
        if (vaultPath != null && vaultPath.getFileName() != null) {
            baseName = vaultPath.getFileName().toString();
            // Only the last extension is stripped, and dot > 0 keeps a leading-dot name whole. So
            // "my.vault" gives "my.txkey", ".hidden" gives ".hidden.txkey", and a null file name
            // gives "vault.txkey".
            int dot = baseName.lastIndexOf('.');
            if (dot > 0) {
                baseName = baseName.substring(0, dot);
            }
        }
        return baseDirectory.resolve(baseName + "." + KEYFILE_EXTENSION).toAbsolutePath().normalize();
    }

    private static Color resolveErrorColor() {
        // The theme's error border color is preferred when the look and feel defines it. Otherwise
        // UiStateColors supplies the fallback.
        Color uiColor = UIManager.getColor("Component.error.focusedBorderColor");
        return uiColor != null ? uiColor : UiStateColors.validationErrorText();
    }

    /**
     * A null errorKey means success. Otherwise the key is an I18n key, which updateValidation()
     * passes to I18n.tr for display.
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
