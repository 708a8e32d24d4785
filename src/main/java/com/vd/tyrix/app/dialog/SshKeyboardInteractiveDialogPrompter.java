/*
 * Answers SSH keyboard-interactive challenges with an application-modal dialog that has one
 * labelled field per prompt: a plain text field when the prompt echoes and a password field
 * otherwise. prompt runs the dialog on the event dispatch thread and waits for it when called from
 * another thread. It returns the answers in prompt order, null on Cancel or when the window is
 * closed, and an empty array when there are no prompts. Every field is cleared after the dialog
 * closes.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ssh.SshKeyboardInteractivePrompter;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Swing implementation for SSH keyboard-interactive challenges.
 */
public final class SshKeyboardInteractiveDialogPrompter implements SshKeyboardInteractivePrompter {
    private final Component parent;

    public SshKeyboardInteractiveDialogPrompter(Component parent) {
        this.parent = parent;
    }

    @Override
    public String[] prompt(Challenge challenge) {
        // A null challenge or an empty prompt list returns an empty array without showing
        // anything.
        if (challenge == null || challenge.prompts().length == 0) {
            return new String[0];
        }
        AtomicReference<String[]> result = new AtomicReference<>();
        // The AtomicReference carries the answer out of the Runnable, because a lambda cannot
        // assign a local variable; runOnEdt returns only after the dialog has finished.
        runOnEdt(() -> result.set(showDialog(challenge)));
        return result.get();
    }

    private String[] showDialog(Challenge challenge) {
        Prompt[] prompts = challenge.prompts();
        // The fields are indexed like the prompts, so responses[i] answers prompts[i].
        JComponent[] fields = new JComponent[prompts.length];

        JPanel fieldPanel = new JPanel(new GridBagLayout());
        fieldPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.insets = new Insets(3, 0, 3, 8);
        c.anchor = GridBagConstraints.WEST;

        for (int i = 0; i < prompts.length; i++) {
            Prompt prompt = prompts[i];
            // The constraints object is reused, so each row resets column, weight and fill: labels
            // keep their natural width, fields take all the extra width, and gridy moves down one
            // row per prompt.
            c.gridx = 0;
            c.weightx = 0.0;
            c.fill = GridBagConstraints.NONE;
            fieldPanel.add(new JLabel(prompt.text()), c);

            JComponent field = prompt.echo() ? new JTextField(20) : new JPasswordField(20);
            fields[i] = field;
            c.gridx = 1;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            fieldPanel.add(field, c);
            c.gridy++;
        }

        JLabel message = DialogUi.cappedWidthLabel(messageText(challenge), 460);
        JButton okButton = new JButton(I18n.tr("button.ok"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        // Application modality makes setVisible block until the dialog is disposed, which is what
        // lets showDialog read the result straight afterwards.
        JDialog dialog = new JDialog(resolveOwner(), I18n.tr("dialog.ssh_keyboard_interactive_title"), Dialog.ModalityType.APPLICATION_MODAL);
        AtomicReference<String[]> result = new AtomicReference<>();
        okButton.addActionListener(event -> {
            result.set(readResponses(fields));
            dialog.dispose();
        });
        cancelButton.addActionListener(event -> {
            // Cancel stores null explicitly; closing the window from its title bar leaves the
            // reference unset, so it also yields null.
            result.set(null);
            dialog.dispose();
        });
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        dialog.setContentPane(DialogUi.contentPanel(
                message,
                fieldPanel,
                DialogUi.buttonRow(okButton, cancelButton)
        ));
        // Enter anywhere in the dialog triggers OK.
        dialog.getRootPane().setDefaultButton(okButton);
        DialogUi.applyDialogChrome(dialog);
        // Focus starts in the first field, falling back to the OK button when there are no fields.
        FocusSupport.installDialogFocus(dialog, () -> fields.length == 0 ? okButton : fields[0], () ->
                fields.length == 0 ? okButton : fields[0]
        );

        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        // Fields are cleared only after the answers have been copied out, so typed secrets do not
        // stay in the closed components.
        clearFields(fields);
        return result.get();
    }

    private Window resolveOwner() {
        return DialogUi.resolveOwner(parent);
    }

    private static String messageText(Challenge challenge) {
        // With a user the endpoint reads like "user@host:22"; with a blank user it is just
        // "host:22". The instruction variant of the message is used only when the instruction is
        // not blank.
        String endpoint = challenge.username().isBlank()
                ? challenge.host() + ":" + challenge.port()
                : challenge.username() + "@" + challenge.host() + ":" + challenge.port();
        String instruction = challenge.instruction();
        return instruction.isBlank()
                ? I18n.tr("dialog.ssh_keyboard_interactive_message", endpoint)
                : I18n.tr("dialog.ssh_keyboard_interactive_message_with_instruction", endpoint, instruction);
    }

    private static String[] readResponses(JComponent[] fields) {
        String[] responses = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            JComponent field = fields[i];
            // JPasswordField extends JTextField, so it must be tested first; the copied char array
            // is zeroed once it has been turned into a String.
            if (field instanceof JPasswordField passwordField) {
                char[] password = passwordField.getPassword();
                responses[i] = new String(password);
                Arrays.fill(password, '\0');
            } else if (field instanceof JTextField textField) {
                responses[i] = textField.getText();
            } else {
                responses[i] = "";
            }
        }
        return responses;
    }

    private static void clearFields(JComponent[] fields) {
        for (JComponent field : fields) {
            // The same subclass order applies here, so password fields take the branch that zeroes
            // their contents.
            if (field instanceof JPasswordField passwordField) {
                char[] password = passwordField.getPassword();
                Arrays.fill(password, '\0');
                passwordField.setText("");
            } else if (field instanceof JTextField textField) {
                textField.setText("");
            }
        }
    }

    private static void runOnEdt(Runnable runnable) {
        // invokeAndWait throws an Error when called on the event dispatch thread, so the dialog
        // runs directly in that case.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (Exception e) {
            // An interrupt or an exception thrown inside the dialog code is wrapped in an
            // unchecked exception, so prompt does not return normally.
            throw new RuntimeException(e);
        }
    }
}
