/*
 * Builds a modal form for choosing a revision and a reset mode, and returns them as a
 * GitResetRequest after the user confirms. It returns null when the list is null or empty, or when
 * the dialog is cancelled or closed. The editable target combo accepts either a listed
 * GitRevisionRef, which contributes its revision, or typed text, which is trimmed. The mode
 * defaults to MIXED, and a renderer replaces enum names with localized labels.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.git.GitResetMode;
import com.vd.tyrix.git.GitResetRequest;
import com.vd.tyrix.git.GitRevisionList;
import com.vd.tyrix.git.GitRevisionRef;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Диалог выбора ревизии и режима для reset.
 */
final class GitResetDialog {

    private GitResetDialog() {
    }

    /**
     * Возвращает запрос reset с выбранной ревизией и режимом или null при отмене.
     */
    static GitResetRequest show(Component parent, GitRevisionList revisions) {
        if (revisions == null || revisions.empty()) {
            return null;
        }
        AtomicReference<GitResetRequest> result = new AtomicReference<>();
        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(owner, I18n.tr("dialog.git_reset_title"), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JComboBox<Object> targetCombo = revisionCombo(revisions);
        // When the list has at least two entries, the second is preselected. Otherwise the first
        // stays selected.
        if (targetCombo.getItemCount() > 1) {
            targetCombo.setSelectedIndex(1);
        }
        JComboBox<GitResetMode> modeCombo = new JComboBox<>(GitResetMode.values());
        // MIXED is preselected, and it is also the fallback when the selected item is not a
        // GitResetMode.
        modeCombo.setSelectedItem(GitResetMode.MIXED);
        modeCombo.setRenderer(new ResetModeRenderer());

        JPanel form = new JPanel(new GridBagLayout());
        addRow(form, 0, I18n.tr("dialog.git_reset_target"), targetCombo);
        addRow(form, 1, I18n.tr("dialog.git_reset_mode"), modeCombo);

        JButton resetButton = new JButton(I18n.tr("button.git_reset"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        resetButton.addActionListener(event -> {
            Object selectedMode = modeCombo.getSelectedItem();
            result.set(new GitResetRequest(selectedRevision(targetCombo),
                selectedMode instanceof GitResetMode mode ? mode : GitResetMode.MIXED));
            dialog.dispose();
        });
        cancelButton.addActionListener(event -> dialog.dispose());

        dialog.setContentPane(DialogUi.contentPanel(null, form, DialogUi.buttonRow(resetButton, cancelButton)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> targetCombo);
        dialog.getRootPane().setDefaultButton(resetButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        // setVisible blocks until the modal dialog closes, so the result is read afterwards. It
        // remains null unless Reset was pressed.
        return result.get();
    }

    private static JComboBox<Object> revisionCombo(GitRevisionList revisions) {
        // The items are the refs as objects, so selecting one yields a GitRevisionRef, while
        // typing yields a String.
        JComboBox<Object> comboBox = new JComboBox<>(revisions.refs().toArray());
        comboBox.setEditable(true);
        // The combo's width is computed from this sample string instead of the longest ref.
        comboBox.setPrototypeDisplayValue("refs/remotes/origin/main");
        return comboBox;
    }

    private static void addRow(JPanel form, int row, String label, JComponent field) {
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        labelConstraints.anchor = GridBagConstraints.LINE_START;
        // Rows after the first get an 8-pixel top gap, and each label is 8 pixels from its field.
        labelConstraints.insets = new Insets(row == 0 ? 0 : 8, 0, 0, 8);
        form.add(new JLabel(label), labelConstraints);

        GridBagConstraints fieldConstraints = new GridBagConstraints();
        fieldConstraints.gridx = 1;
        fieldConstraints.gridy = row;
        fieldConstraints.weightx = 1;
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldConstraints.insets = new Insets(row == 0 ? 0 : 8, 0, 0, 0);
        form.add(field, fieldConstraints);
    }

    private static String selectedRevision(JComboBox<?> comboBox) {
        Object item = comboBox == null ? null : comboBox.getSelectedItem();
        // A listed ref contributes its revision rather than its display text. Typed text is
        // trimmed, so " HEAD~1 " becomes "HEAD~1", and no selection gives "".
        if (item instanceof GitRevisionRef ref) {
            return ref.revision();
        }
        return item == null ? "" : item.toString().trim();
    }

    private static String modeText(GitResetMode mode) {
        // A null mode is labelled as MIXED.
        GitResetMode safeMode = mode == null ? GitResetMode.MIXED : mode;
        return switch (safeMode) {
            case SOFT -> I18n.tr("git.reset.mode.soft");
            case MIXED -> I18n.tr("git.reset.mode.mixed");
            case HARD -> I18n.tr("git.reset.mode.hard");
        };
    }

    private static final class ResetModeRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<?> list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            // The base call applies selection colours and the item's text. For modes, the text is
            // then replaced with the localized label.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof GitResetMode mode) {
                setText(modeText(mode));
            }
            return this;
        }
    }
}
