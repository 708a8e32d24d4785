/*
 * Asks for a profile password in a modal dialog, optionally with a confirmation field, and returns
 * the accepted characters or null. Accept turns on once the password has at least 8 characters.
 * Clicking it runs full validation, which reports one problem at a time in a line under the fields
 * and outlines the offending field. Any edit in either field hides that feedback and the outlines
 * and re-evaluates Accept. The static prompt moves itself onto the event dispatch thread when
 * called from another thread.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class ProfilePasswordDialog extends JPanel {

    private static final String OUTLINE_PROPERTY = "JComponent.outline";
    private static final String ERROR_OUTLINE_VALUE = "error";

    private final JPasswordField passwordField = new JPasswordField(20);
    /**
     * Always created but laid out only when confirmPassword is true; otherwise it stays empty and
     * the equality check is skipped.
     */
    private final JPasswordField confirmationField = new JPasswordField(20);
    private final JLabel feedbackLabel = new JLabel(" ");
    private final boolean confirmPassword;

    private ProfilePasswordDialog(String message, boolean confirmPassword) {
        super(new BorderLayout());
        this.confirmPassword = confirmPassword;

        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 8, 0);
        fields.add(new JLabel(message), gbc);

        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0, 0, 6, 8);
        fields.add(new JLabel(I18n.tr("dialog.profile_password_label")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 6, 0);
        fields.add(passwordField, gbc);

        if (confirmPassword) {
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(0, 0, 6, 8);
            fields.add(new JLabel(I18n.tr("dialog.profile_password_confirm_label")), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(0, 0, 6, 0);
            fields.add(confirmationField, gbc);
        }

        // Incrementing gridy after the optional row puts feedback in column 1 directly below the
        // last field, on row 2 or row 3.
        gbc.gridx = 1;
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 0, 0);
        // Hidden until validation fails; showFeedback revalidates so the layout makes room for it.
        feedbackLabel.setVisible(false);
        fields.add(feedbackLabel, gbc);

        add(fields, BorderLayout.CENTER);
    }

    /**
     * Only the length gate: 7 characters keep Accept disabled and 8 enable it, while matching the
     * confirmation is left to validateFields on click.
     */
    private boolean canAccept() {
        char[] password = passwordField.getPassword();
        try {
            return password.length >= 8;
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Checks length before equality so only one message shows. With "secret12" and "secret13" the
     * length passes, the mismatch message appears and only the confirmation field is outlined.
     * Both temporary copies are zeroed in finally on every path.
     */
    private boolean validateFields() {
        char[] password = passwordField.getPassword();
        char[] confirmation = confirmationField.getPassword();
        try {
            if (password.length < 8) {
                showFeedback(I18n.tr("dialog.profile_password_too_short"));
                passwordField.putClientProperty(OUTLINE_PROPERTY, ERROR_OUTLINE_VALUE);
                return false;
            }
            if (confirmPassword && !Arrays.equals(password, confirmation)) {
                showFeedback(I18n.tr("dialog.profile_password_mismatch"));
                confirmationField.putClientProperty(OUTLINE_PROPERTY, ERROR_OUTLINE_VALUE);
                return false;
            }
            return true;
        } finally {
            Arrays.fill(password, '\0');
            Arrays.fill(confirmation, '\0');
        }
    }

    private void showFeedback(String message) {
        feedbackLabel.setText(message);
        feedbackLabel.setVisible(true);
        revalidate();
        repaint();
    }

    /**
     * Runs on every edit in either field, so outlines and the message vanish as soon as the user
     * starts correcting.
     */
    private void clearFeedback() {
        feedbackLabel.setVisible(false);
        passwordField.putClientProperty(OUTLINE_PROPERTY, null);
        confirmationField.putClientProperty(OUTLINE_PROPERTY, null);
    }

    /**
     * @return the typed password, or null when the dialog was cancelled.
     */
    public static char[] prompt(Component parent, String title, String message,
                                boolean confirmPassword, String acceptLabel) {
        // Runtime exceptions from the dialog are caught inside the task and rethrown unchanged on
        // the caller's thread. Anything invokeAndWait itself throws, including an interrupt, comes
        // out wrapped in a RuntimeException.
        if (!SwingUtilities.isEventDispatchThread()) {
            AtomicReference<char[]> result = new AtomicReference<>();
            AtomicReference<RuntimeException> failure = new AtomicReference<>();
            try {
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        result.set(prompt(parent, title, message, confirmPassword, acceptLabel));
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
        ProfilePasswordDialog content = new ProfilePasswordDialog(message, confirmPassword);
        JDialog dialog = new JDialog(DialogUi.resolveOwner(parent), title, Dialog.ModalityType.APPLICATION_MODAL);
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        JButton acceptButton = new JButton(acceptLabel);
        acceptButton.setEnabled(content.canAccept());
        // Set only by a successful Accept; Cancel or closing the window leaves it null.
        char[][] result = new char[1][];
        cancelButton.addActionListener(e -> dialog.dispose());
        acceptButton.addActionListener(e -> {
            // Any validation failure, including a mismatch, sends focus back to the first password
            // field.
            if (!content.validateFields()) {
                FocusSupport.requestFocus(content.passwordField);
                return;
            }
            char[] password = content.passwordField.getPassword();
            // Hands back a copy and zeroes the temporary array read from the field.
            result[0] = Arrays.copyOf(password, password.length);
            Arrays.fill(password, '\0');
            dialog.dispose();
        });
        DocumentListener listener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                update();
            }

            private void update() {
                content.clearFeedback();
                acceptButton.setEnabled(content.canAccept());
            }
        };
        // One listener serves both fields, so editing the confirmation also clears a mismatch
        // message and re-evaluates Accept.
        content.passwordField.getDocument().addDocumentListener(listener);
        content.confirmationField.getDocument().addDocumentListener(listener);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setContentPane(DialogUi.contentPanel(null, content, DialogUi.buttonRow(cancelButton, acceptButton)));
        DialogUi.applyDialogChrome(dialog);
        dialog.getRootPane().setDefaultButton(acceptButton);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> content.passwordField);
        // Deferred so the focus request runs once the modal dialog is showing.
        SwingUtilities.invokeLater(() -> FocusSupport.requestFocus(content.passwordField));
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        return result[0];
    }
}
