/*
 * Shows a modal password prompt and returns the typed characters, or null if nothing is accepted.
 * The panel holds a message, one password field and an optional bold retry line. The static prompt
 * methods run the whole exchange. They move onto the event dispatch thread if needed, build the
 * panel, wire Cancel and Unlock, and keep Unlock enabled only while the field is non-empty. They
 * then block on the modal dialog and wipe the field once it closes, handing back a separate copy
 * of the password.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class PasswordPromptDialog extends JPanel {

    /**
     * Client property the look and feel reads to draw an error outline; putting null removes the
     * property and so the outline.
     */
    private static final String OUTLINE_PROPERTY = "JComponent.outline";
    private static final String ERROR_OUTLINE_VALUE = "error";

    private final JPasswordField passwordField = new JPasswordField(18);
    private final JLabel retryLabel;

    PasswordPromptDialog(String message, String passwordLabel, String retryMessage) {
        super(new BorderLayout());
        JLabel messageLabel = new JLabel(message);
        // A null retry message becomes empty label text. The label and the field's error outline
        // appear only for a non-null, non-blank message, so "   " leaves both off.
        retryLabel = new JLabel(retryMessage == null ? "" : retryMessage);
        retryLabel.setForeground(resolveRetryColor());
        retryLabel.setFont(retryLabel.getFont().deriveFont(java.awt.Font.BOLD));
        retryLabel.setVisible(retryMessage != null && !retryMessage.isBlank());
        passwordField.putClientProperty(OUTLINE_PROPERTY, retryLabel.isVisible() ? ERROR_OUTLINE_VALUE : null);

        // Row 0 spans both columns with the message, row 1 pairs the caption with the stretching
        // field, and row 2 puts the retry line in column 1 so it sits under the input.
        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 6, 0);
        gbc.gridwidth = 2;
        fields.add(messageLabel, gbc);

        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0, 0, 0, 8);
        fields.add(new JLabel(passwordLabel), gbc);

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        fields.add(passwordField, gbc);

        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(6, 0, 0, 0);
        fields.add(retryLabel, gbc);

        add(fields, BorderLayout.CENTER);
    }

    /**
     * Takes a fresh copy of the characters only to test its length, then zeroes that copy in
     * finally so the check leaves no extra plaintext array behind.
     */
    boolean hasPassword() {
        char[] password = passwordField.getPassword();
        try {
            return password.length > 0;
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    JPasswordField passwordField() {
        return passwordField;
    }

    JLabel retryLabel() {
        return retryLabel;
    }

    static char[] prompt(Component parent, String title, String message, String passwordLabel, String retryMessage) {
        return prompt(parent, title, () -> new PasswordPromptDialog(message, passwordLabel, retryMessage), retryMessage);
    }

    /**
     * The supplier lets callers pass a configured subclass. The retryMessage argument here only
     * drives the initial select-all, while the visible retry label comes from whatever panel the
     * supplier built.
     */
    static char[] prompt(Component parent, String title, Supplier<? extends PasswordPromptDialog> contentSupplier,
                         String retryMessage) {
        // Off the event dispatch thread, this re-enters itself there through invokeAndWait. An
        // interrupt restores the thread's flag and returns null, like a cancel. A RuntimeException
        // or Error from the dialog is rethrown unwrapped, and any other cause is wrapped.
        if (!SwingUtilities.isEventDispatchThread()) {
            AtomicReference<char[]> result = new AtomicReference<>();
            try {
                SwingUtilities.invokeAndWait(() -> result.set(prompt(parent, title, contentSupplier, retryMessage)));
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return null;
            } catch (InvocationTargetException ex) {
                Throwable cause = ex.getCause();
                if (cause instanceof RuntimeException runtimeException) {
                    throw runtimeException;
                }
                if (cause instanceof Error error) {
                    throw error;
                }
                throw new RuntimeException(cause);
            }
            return result.get();
        }
        PasswordPromptDialog content = contentSupplier.get();
        JDialog dialog = new JDialog(DialogUi.resolveOwner(parent), title, Dialog.ModalityType.APPLICATION_MODAL);
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        JButton unlockButton = new JButton(I18n.tr("button.unlock"));
        // Starts from the panel's current state, which a supplier may have prefilled; the document
        // listener below keeps it in sync afterwards.
        unlockButton.setEnabled(content.hasPassword());
        // One-slot array so the action lambda can store the password; it stays null on Cancel or
        // when the window is closed.
        char[][] result = new char[1][];
        cancelButton.addActionListener(e -> dialog.dispose());
        unlockButton.addActionListener(e -> {
            char[] password = content.passwordField.getPassword();
            // An empty field returns focus instead of closing, so a non-null result always holds
            // at least one character.
            if (password.length == 0) {
                FocusSupport.requestFocus(content.passwordField);
                return;
            }
            // The returned array is independent of the temporary one, so zeroing that here and
            // wiping the field in finally leaves the caller's copy intact.
            result[0] = Arrays.copyOf(password, password.length);
            Arrays.fill(password, '\0');
            dialog.dispose();
        });
        content.passwordField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                unlockButton.setEnabled(content.hasPassword());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                unlockButton.setEnabled(content.hasPassword());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                unlockButton.setEnabled(content.hasPassword());
            }
        });
        JPanel buttons = DialogUi.buttonRow(cancelButton, unlockButton);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setContentPane(DialogUi.contentPanel(null, content, buttons));
        DialogUi.applyDialogChrome(dialog);
        dialog.getRootPane().setDefaultButton(unlockButton);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> content.passwordField);
        // Deferred so it runs once the modal dialog is showing. With a retry message, selecting
        // all makes the next keystroke replace any text already there.
        SwingUtilities.invokeLater(() -> {
            FocusSupport.requestFocus(content.passwordField);
            if (retryMessage != null && !retryMessage.isBlank()) {
                content.passwordField.selectAll();
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        // setVisible blocks until the modal dialog is disposed, and finally wipes the field even
        // if showing throws.
        try {
            dialog.setVisible(true);
            return result[0];
        } finally {
            clearPasswordField(content.passwordField);
        }
    }

    private static void clearPasswordField(JPasswordField passwordField) {
        char[] password = passwordField.getPassword();
        Arrays.fill(password, '\0');
        passwordField.setText("");
    }

    /**
     * Tries the look and feel's error colours in order. A missing focused-border key falls through
     * to the border key, then Actions.Red, and only when all three are absent is the application's
     * validation colour used.
     */
    private static Color resolveRetryColor() {
        Color uiColor = firstColor("Component.error.focusedBorderColor", "Component.error.borderColor", "Actions.Red");
        return uiColor != null ? uiColor : UiStateColors.validationErrorText();
    }

    private static Color firstColor(String... keys) {
        for (String key : keys) {
            Color color = UIManager.getColor(key);
            if (color != null) {
                return color;
            }
        }
        return null;
    }
}
