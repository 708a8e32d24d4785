/*
 * Builds and shows the modal Swing prompt that collects a TxVault unlock secret, either as a bare
 * password through prompt or as full credentials through promptCredentials. Each entry point first
 * moves onto the event dispatch thread with invokeAndWait. It then builds a TxVaultPasswordDialog
 * panel, wraps it in an application-modal JDialog, and blocks in setVisible until Unlock, Cancel,
 * Escape or the close button disposes the dialog. Document listeners keep Unlock enabled only
 * while hasUnlockInputs holds, and each char[] or byte[] read from the fields is zero-filled after
 * use. A null result means the dialog closed without a successful unlock.
 */
package com.vd.tyrix.app.dialog;

import com.vd.txvault.TxVaultCredentials;
import com.vd.txvault.TxVaultSecurityMode;
import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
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
 * Modal password prompt used when TxVault encounters an encrypted vault that must be unlocked.
 *
 * Password input intentionally stays inside a Swing {@link JPasswordField} so the secret can be
 * passed through as {@code char[]} and cleared as early as practical instead of living in a
 * long-lived {@link String}.
 */
final class TxVaultPasswordDialog extends JPanel {
    /** Fixed extension used for super-secure keyfiles. */
    private static final String KEYFILE_EXTENSION = "txkey";
    /** Swing client property used to draw the outlined error ring. */
    private static final String OUTLINE_PROPERTY = "JComponent.outline";
    /** Outline value for the standard validation-error presentation. */
    private static final String ERROR_OUTLINE_VALUE = "error";
    /**
     * Never null, because the constructor maps null to BASIC; only SUPER_SECURE adds the keyfile
     * row and the keyfile checks.
     */
    private final TxVaultSecurityMode securityMode;
    /** Password field that receives the vault-unlock secret without converting it to {@link String}. */
    private final JPasswordField passwordField = new JPasswordField(18);
    /** Keyfile path field rendered only for super-secure vaults. */
    private final JTextField keyfileField = new JTextField(24);
    /** Optional inline validation message for the retry flow after a failed unlock attempt. */
    private final JLabel messageLabel;

    /** Creates the dialog body and optional retry message for one TxVault unlock prompt. */
    TxVaultPasswordDialog(TxVaultSecurityMode securityMode, String retryMessage) {
        super(new BorderLayout());
        // The mode must be stored before the requiresKeyfile calls below, since those calls choose
        // the prompt text and the grid rows.
        this.securityMode = securityMode == null ? TxVaultSecurityMode.BASIC : securityMode;
        JLabel promptLabel = new JLabel(I18n.tr(requiresKeyfile()
                ? "dialog.txvault_super_secure_message"
                : "dialog.txvault_password_message"));
        // The label is always added to the grid so that showInputError can reveal it later; here
        // it is hidden when retryMessage is null or blank, so "   " leaves it hidden.
        this.messageLabel = new JLabel(retryMessage == null ? "" : retryMessage);
        this.messageLabel.setForeground(resolveRetryColor());
        this.messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD));
        this.messageLabel.setVisible(retryMessage != null && !retryMessage.isBlank());
        // The password field gets the error outline only when a retry message is actually showing;
        // otherwise the property is cleared with null.
        this.passwordField.putClientProperty(OUTLINE_PROPERTY, messageLabel.isVisible() ? ERROR_OUTLINE_VALUE : null);

        // Grid rows: row 0 holds the prompt across two columns, row 1 holds the password label and
        // field, row 2 holds the keyfile label, field and Browse button in super-secure mode, and
        // the message label takes the next free row.
        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 6, 0);
        gbc.gridwidth = 2;
        fields.add(promptLabel, gbc);

        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0, 0, 0, 8);
        fields.add(new JLabel(I18n.tr("dialog.txvault_password_label")), gbc);
        gbc.gridx = 1;
        // Only the input column stretches horizontally (weightx 1.0), so the labels keep their
        // preferred width when the dialog is resized.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(0, 0, 0, 0);
        fields.add(passwordField, gbc);

        // The shared constraints object is reset field by field here, because gbc still carries
        // the fill, weight and insets set for the password field.
        if (requiresKeyfile()) {
            JButton browseButton = new JButton(I18n.tr("button.browse"));
            browseButton.addActionListener(event -> chooseKeyfile());
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(8, 0, 0, 8);
            fields.add(new JLabel(I18n.tr("dialog.txvault_keyfile_label")), gbc);
            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            gbc.insets = new Insets(8, 0, 0, 8);
            fields.add(keyfileField, gbc);
            gbc.gridx = 2;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            gbc.insets = new Insets(8, 0, 0, 0);
            fields.add(browseButton, gbc);
        }

        // In basic mode the message sits in row 2, column 1, under the password field; with a
        // keyfile it moves to row 3 and spans columns 1 and 2, under both the keyfile field and
        // Browse.
        gbc.gridx = 1;
        gbc.gridy = requiresKeyfile() ? 3 : 2;
        gbc.gridwidth = requiresKeyfile() ? 2 : 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(6, 0, 0, 0);
        fields.add(messageLabel, gbc);

        add(fields, BorderLayout.CENTER);
    }

    /**
     * Called on every document change to decide whether Unlock is enabled: it needs a non-empty
     * password and, in super-secure mode, non-blank keyfile text. The file itself is not checked
     * for existence here.
     */
    private boolean hasUnlockInputs() {
        char[] password = passwordField.getPassword();
        try {
            return password.length > 0 && (!requiresKeyfile() || !keyfileField.getText().trim().isBlank());
        } finally {
            // getPassword returns a fresh copy on each call, so the copy is wiped even though only
            // its length was needed.
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Builds a fresh credential snapshot from the current dialog state.
     *
     * <p>The password is copied into a temporary char array, handed to TxVault, and wiped
     * immediately afterwards so the UI does not retain the raw password longer than necessary.
     */
    private TxVaultCredentials credentials() throws IOException {
        // Returns null when the password is empty or no keyfile path can be parsed, and throws
        // IOException when the keyfile cannot be read or is empty; promptCredentials handles each
        // case differently.
        char[] password = passwordField.getPassword();
        byte[] keyfile = null;
        try {
            if (password.length == 0) {
                return null;
            }
            if (!requiresKeyfile()) {
                return TxVaultCredentials.basic(password);
            }
            Path keyfilePath = keyfilePath();
            if (keyfilePath == null) {
                return null;
            }
            // The whole keyfile is read into memory on the event dispatch thread, so a missing or
            // unreadable file raises IOException here.
            keyfile = java.nio.file.Files.readAllBytes(keyfilePath);
            if (keyfile.length == 0) {
                throw new IOException(I18n.tr("error.txvault_keyfile_empty"));
            }
            return TxVaultCredentials.superSecure(password, keyfile);
        } finally {
            // The finally block runs on every exit path, including the early null returns and the
            // thrown IOException, so neither local buffer outlives this call.
            Arrays.fill(password, '\0');
            if (keyfile != null) {
                Arrays.fill(keyfile, (byte) 0);
            }
        }
    }

    private boolean requiresKeyfile() {
        return securityMode == TxVaultSecurityMode.SUPER_SECURE;
    }

    /**
     * Trims the field and resolves it against the working directory, so " keys/a.txkey " becomes
     * an absolute, normalized path; blank text or a string the platform rejects yields null
     * instead of an exception.
     */
    private Path keyfilePath() {
        String text = keyfileField.getText() == null ? "" : keyfileField.getText().trim();
        if (text.isBlank()) {
            return null;
        }
        try {
            return Path.of(text).toAbsolutePath().normalize();
        } catch (InvalidPathException ex) {
            return null;
        }
    }

    /**
     * Opens the file chooser at the currently typed keyfile, if any. An approved selection is
     * written back as an absolute, normalized path, and that text change fires the keyfile
     * document listener.
     */
    private void chooseKeyfile() {
        JFileChooser chooser = new TyrixFileChooser();
        chooser.setDialogTitle(I18n.tr("dialog.txvault_choose_keyfile"));
        chooser.setApproveButtonText(I18n.tr("button.open"));
        chooser.setFileFilter(new FileNameExtensionFilter(
                I18n.tr("dialog.txvault_keyfile_filter"),
                KEYFILE_EXTENSION));
        Path current = keyfilePath();
        if (current != null) {
            chooser.setSelectedFile(current.toFile());
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
            keyfileField.setText(chooser.getSelectedFile().toPath().toAbsolutePath().normalize().toString());
        }
    }

    /**
     * A null or blank message hides the label and clears both outlines; the keyfile field is
     * outlined only in super-secure mode, where it is part of the input.
     */
    private void showInputError(String message) {
        messageLabel.setText(message == null ? "" : message);
        messageLabel.setVisible(message != null && !message.isBlank());
        passwordField.putClientProperty(OUTLINE_PROPERTY, messageLabel.isVisible() ? ERROR_OUTLINE_VALUE : null);
        keyfileField.putClientProperty(OUTLINE_PROPERTY,
                messageLabel.isVisible() && requiresKeyfile() ? ERROR_OUTLINE_VALUE : null);
    }

    /**
     * Takes the first error color the installed look and feel defines, checking the focused-border
     * key, then the border key, then Actions.Red, and falls back to UiStateColors when none is
     * set.
     */
    private static Color resolveRetryColor() {
        Color uiColor = firstColor(
                "Component.error.focusedBorderColor",
                "Component.error.borderColor",
                "Actions.Red");
        return uiColor != null ? uiColor : UiStateColors.validationErrorText();
    }

    /**
     * UIManager.getColor yields null for an undefined key, so an undefined key is simply skipped;
     * keys are tried in argument order.
     */
    private static Color firstColor(String... keys) {
        for (String key : keys) {
            Color color = UIManager.getColor(key);
            if (color != null) {
                return color;
            }
        }
        return null;
    }

    /**
     * Shows the modal unlock dialog and returns the entered password as a char array.
     *
     * <p>The returned array is a copy owned by the caller.
     */
    static char[] prompt(Component parent, Path vaultPath, String retryMessage) {
        // Off the event dispatch thread the call re-enters itself on that thread and waits. A
        // RuntimeException thrown by the dialog code is captured and rethrown on the calling
        // thread, and an interruption or other hand-off failure is wrapped in a RuntimeException.
        if (!SwingUtilities.isEventDispatchThread()) {
            AtomicReference<char[]> result = new AtomicReference<>();
            AtomicReference<RuntimeException> failure = new AtomicReference<>();
            try {
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        result.set(prompt(parent, vaultPath, retryMessage));
                    } catch (RuntimeException ex) {
                        failure.set(ex);
                    }
                });
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            if (failure.get() != null) {
                throw failure.get();
            }
            return result.get();
        }

        // This path always builds a BASIC panel, so no keyfile row is shown regardless of the
        // vault's mode.
        TxVaultPasswordDialog content = new TxVaultPasswordDialog(TxVaultSecurityMode.BASIC, retryMessage);
        JDialog dialog = new JDialog(
                DialogUi.resolveOwner(parent),
                I18n.tr("dialog.txvault_password_title"),
                Dialog.ModalityType.APPLICATION_MODAL);
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        JButton unlockButton = new JButton(I18n.tr("button.unlock"));
        // A new password field is empty, so Unlock starts disabled; the Enter key maps to this
        // default button but does nothing while it is disabled.
        unlockButton.setEnabled(content.hasUnlockInputs());
        // A one-element array lets the Unlock lambda publish its result to the code after the
        // blocking setVisible call.
        char[][] result = new char[1][];

        cancelButton.addActionListener(e -> dialog.dispose());
        unlockButton.addActionListener(e -> {
            char[] password = content.passwordField.getPassword();
            if (password.length == 0) {
                FocusSupport.requestFocus(content.passwordField);
                return;
            }
            // The caller gets its own copy, and the array getPassword returned is wiped right
            // away.
            result[0] = Arrays.copyOf(password, password.length);
            Arrays.fill(password, '\0');
            dialog.dispose();
        });
        // Only the password document is watched here because a BASIC panel has no keyfile input.
        content.passwordField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                unlockButton.setEnabled(content.hasUnlockInputs());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                unlockButton.setEnabled(content.hasUnlockInputs());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                unlockButton.setEnabled(content.hasUnlockInputs());
            }
        });

        JPanel buttons = DialogUi.buttonRow(cancelButton, unlockButton);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(DialogUi.contentPanel(null, content, buttons));
        DialogUi.applyDialogChrome(dialog);
        dialog.getRootPane().setDefaultButton(unlockButton);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> content.passwordField);
        // Queued rather than run now because setVisible(true) below blocks in the modal dialog's
        // event loop, which then runs this task once the dialog is showing.
        SwingUtilities.invokeLater(() -> {
            FocusSupport.requestFocus(content.passwordField);
            if (retryMessage != null && !retryMessage.isBlank()) {
                content.passwordField.selectAll();
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        // Blocks until the dialog is disposed; result[0] stays null after Cancel, Escape or the
        // window close button.
        dialog.setVisible(true);
        return result[0];
    }

    /**
     * Shows the dialog for the requested security mode and returns immediately usable credentials.
     */
    static TxVaultCredentials promptCredentials(
            Component parent,
            Path vaultPath,
            TxVaultSecurityMode securityMode,
            String retryMessage) {
        if (!SwingUtilities.isEventDispatchThread()) {
            AtomicReference<TxVaultCredentials> result = new AtomicReference<>();
            AtomicReference<RuntimeException> failure = new AtomicReference<>();
            try {
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        result.set(promptCredentials(parent, vaultPath, securityMode, retryMessage));
                    } catch (RuntimeException ex) {
                        failure.set(ex);
                    }
                });
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            if (failure.get() != null) {
                throw failure.get();
            }
            return result.get();
        }

        // Unlike prompt, this path passes the requested mode through, so a SUPER_SECURE request
        // shows the keyfile row and uses the super-secure title.
        TxVaultPasswordDialog content = new TxVaultPasswordDialog(securityMode, retryMessage);
        JDialog dialog = new JDialog(
                DialogUi.resolveOwner(parent),
                I18n.tr(content.requiresKeyfile()
                        ? "dialog.txvault_super_secure_password_title"
                        : "dialog.txvault_password_title"),
                Dialog.ModalityType.APPLICATION_MODAL);
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        JButton unlockButton = new JButton(I18n.tr("button.unlock"));
        unlockButton.setEnabled(content.hasUnlockInputs());
        TxVaultCredentials[] result = new TxVaultCredentials[1];

        cancelButton.addActionListener(e -> dialog.dispose());
        unlockButton.addActionListener(e -> {
            try {
                // A null result means required input is missing, so the dialog stays open with
                // focus on the password field. Any IOException, including the empty-keyfile case,
                // replaces its own message with the generic read-failed text and moves focus to
                // the keyfile field.
                TxVaultCredentials credentials = content.credentials();
                if (credentials == null) {
                    FocusSupport.requestFocus(content.passwordField);
                    return;
                }
                result[0] = credentials;
                dialog.dispose();
            } catch (IOException ex) {
                content.showInputError(I18n.tr("error.txvault_keyfile_read_failed"));
                FocusSupport.requestFocus(content.keyfileField);
            }
        });

        // One listener serves both documents, so typing in either field re-evaluates whether
        // Unlock should be enabled.
        javax.swing.event.DocumentListener documentListener = new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                unlockButton.setEnabled(content.hasUnlockInputs());
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                unlockButton.setEnabled(content.hasUnlockInputs());
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
                unlockButton.setEnabled(content.hasUnlockInputs());
            }
        };
        content.passwordField.getDocument().addDocumentListener(documentListener);
        // In BASIC mode the keyfile field is never added to the panel, so this listener stays idle
        // there.
        content.keyfileField.getDocument().addDocumentListener(documentListener);

        JPanel buttons = DialogUi.buttonRow(cancelButton, unlockButton);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(DialogUi.contentPanel(null, content, buttons));
        DialogUi.applyDialogChrome(dialog);
        dialog.getRootPane().setDefaultButton(unlockButton);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> content.passwordField);
        SwingUtilities.invokeLater(() -> {
            FocusSupport.requestFocus(content.passwordField);
            if (retryMessage != null && !retryMessage.isBlank()) {
                content.passwordField.selectAll();
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        // Blocks until disposal; the returned credentials are the ones built by credentials(), or
        // null when the dialog closed without a successful unlock.
        dialog.setVisible(true);
        return result[0];
    }
}
