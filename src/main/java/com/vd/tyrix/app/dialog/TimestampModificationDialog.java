/*
 * Asks, in an application-modal dialog, for the modification time to set on a number of items:
 * either the current time or a custom date and time from a spinner, plus whether directory
 * contents are included. show blocks in setVisible until the dialog is disposed. Apply stores a
 * TimestampModificationRequest in a shared holder before disposing, while cancel, Escape or
 * closing the window leave it empty, so the caller then gets null.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.TimestampModificationRequest;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.table.FileFormatters;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

final class TimestampModificationDialog {

    private TimestampModificationDialog() {
    }

    static TimestampModificationRequest show(java.awt.Component parent, int itemCount) {
        AtomicReference<TimestampModificationRequest> result = new AtomicReference<>();
        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(owner, I18n.tr("dialog.timestamp_title"), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // "Now" is selected by default; the spinner starts disabled, and the two radio listeners
        // enable it only while the custom option is chosen.
        JRadioButton nowButton = new JRadioButton(I18n.tr("dialog.timestamp_now"), true);
        nowButton.setName("timestamp.now");
        JRadioButton customButton = new JRadioButton(I18n.tr("dialog.timestamp_custom"));
        customButton.setName("timestamp.custom");
        ButtonGroup group = new ButtonGroup();
        group.add(nowButton);
        group.add(customButton);

        JSpinner timestampSpinner = new JSpinner(new SpinnerDateModel());
        timestampSpinner.setName("timestamp.custom_value");
        // The spinner edits dates with the timestamp pattern taken from FileFormatters.
        timestampSpinner.setEditor(new JSpinner.DateEditor(timestampSpinner, FileFormatters.timestampPattern()));
        // The custom value starts at the moment the dialog is built.
        timestampSpinner.setValue(java.util.Date.from(Instant.now()));
        timestampSpinner.setEnabled(false);

        JCheckBox includeDirectoryContents = new JCheckBox(I18n.tr("dialog.timestamp_include_directory_contents"), true);
        includeDirectoryContents.setName("timestamp.include_directory_contents");

        nowButton.addActionListener(event -> timestampSpinner.setEnabled(false));
        customButton.addActionListener(event -> timestampSpinner.setEnabled(true));

        JButton applyButton = new JButton(I18n.tr("button.apply"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        applyButton.addActionListener(event -> {
            // With "now" the time is taken when apply is pressed, not when the dialog opened; a
            // custom value is read as the Date held by the SpinnerDateModel and converted to an
            // Instant.
            Instant modifiedAt = nowButton.isSelected()
                    ? Instant.now()
                    : ((java.util.Date) timestampSpinner.getValue()).toInstant();
            result.set(new TimestampModificationRequest(modifiedAt, includeDirectoryContents.isSelected()));
            dialog.dispose();
        });
        cancelButton.addActionListener(event -> dialog.dispose());

        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        // One constraints object is changed between adds; GridBagLayout copies the constraints on
        // each add, so a change affects only the components added after it.
        var gbc = new java.awt.GridBagConstraints();
        gbc.insets = new Insets(0, 0, 8, 8);
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The count label and both radio buttons span the two columns.
        gbc.gridwidth = 2;
        form.add(new JLabel(I18n.tr("dialog.timestamp_target_count", itemCount)), gbc);
        gbc.gridy++;
        form.add(nowButton, gbc);
        gbc.gridy++;
        form.add(customButton, gbc);
        gbc.gridy++;
        // The custom-value row uses one column each and is indented 22 pixels so it sits under the
        // radio buttons.
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0, 22, 8, 8);
        form.add(new JLabel(I18n.tr("dialog.timestamp_custom_value")), gbc);
        gbc.gridx = 1;
        // Only the spinner takes extra width.
        gbc.weightx = 1;
        form.add(timestampSpinner, gbc);
        // Weight and span are reset so the checkbox spans both columns without stretching.
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 0;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(4, 0, 0, 8);
        form.add(includeDirectoryContents, gbc);

        dialog.setContentPane(DialogUi.contentPanel(null, form, DialogUi.buttonRow(applyButton, cancelButton)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // Focus goes to the apply button, which is also the default button, so Enter applies.
        FocusSupport.installDialogFocusRestore(dialog, () -> applyButton);
        dialog.getRootPane().setDefaultButton(applyButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        return result.get();
    }
}
