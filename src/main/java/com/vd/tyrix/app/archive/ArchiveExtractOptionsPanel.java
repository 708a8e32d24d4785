/*
 * Builds the form for archive extraction options: a destination-side combo box, a password field,
 * two check boxes and a help line beneath them. The owner reads targetSide() and extractOptions()
 * after the user confirms. targetSide() throws IllegalArgumentException when nothing is selected,
 * so the caller can report the error and ask again. Overwriting is preselected, and the initial
 * side is chosen only if one of the options matches it.
 */
package com.vd.tyrix.app.archive;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.archive.ArchiveExtractOptions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

final class ArchiveExtractOptionsPanel extends JPanel {
    private final JComboBox<ArchiveTargetSideOption> targetSideCombo;
    private final JCheckBox overwriteExistingCheck = new JCheckBox(I18n.tr("dialog.archive_overwrite_existing"));
    private final JCheckBox extractSymbolicLinksCheck = new JCheckBox(I18n.tr("dialog.archive_extract_symbolic_links"));
    private final JPasswordField passwordField = new JPasswordField(18);

    ArchiveExtractOptionsPanel(List<ArchiveTargetSideOption> targetSideOptions, ArchiveTargetSide initialTargetSide) {
        super(new GridBagLayout());
        // A null option list gives an empty combo box, so nothing can be selected and targetSide()
        // will throw.
        targetSideCombo = new JComboBox<>(targetSideOptions == null
                ? new ArchiveTargetSideOption[0]
                : targetSideOptions.toArray(ArchiveTargetSideOption[]::new));
        selectInitialTargetSide(initialTargetSide);
        overwriteExistingCheck.setSelected(true);
        installLayout();
    }

    ArchiveTargetSide targetSide() {
        ArchiveTargetSideOption option = (ArchiveTargetSideOption) targetSideCombo.getSelectedItem();
        if (option == null) {
            throw new IllegalArgumentException(I18n.tr("error.invalid_destination"));
        }
        return option.side();
    }

    ArchiveExtractOptions extractOptions() {
        // The typed characters are copied into a new array, and an empty field becomes null so the
        // options carry no password rather than a zero-length one.
        char[] password = Arrays.copyOf(passwordField.getPassword(), passwordField.getPassword().length);
        if (password.length == 0) {
            password = null;
        }
        return new ArchiveExtractOptions(password, overwriteExistingCheck.isSelected(), extractSymbolicLinksCheck.isSelected());
    }

    private void installLayout() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        // Each cell gets 8 pixels of space below it and to its right; the final help row replaces
        // this with 8 pixels above.
        gbc.insets = new Insets(0, 0, 8, 8);
        add(new JLabel(I18n.tr("dialog.archive_target_side")), gbc);

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        add(targetSideCombo, gbc);

        // Rows stack downward: side, then password, then the two check boxes in column 1, and last
        // the help text spanning both columns.
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel(I18n.tr("dialog.archive_password_label")), gbc);

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(passwordField, gbc);

        gbc.gridy++;
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.NONE;
        add(overwriteExistingCheck, gbc);

        gbc.gridy++;
        add(extractSymbolicLinksCheck, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(8, 0, 0, 0);
        add(new JLabel(I18n.tr("dialog.archive_extract_help")), gbc);
    }

    private void selectInitialTargetSide(ArchiveTargetSide initialTargetSide) {
        if (initialTargetSide == null) {
            return;
        }
        // Selects the first option whose side matches. With no match, the combo keeps its default
        // selection, which is the first item if there is one.
        for (int index = 0; index < targetSideCombo.getItemCount(); index++) {
            ArchiveTargetSideOption option = targetSideCombo.getItemAt(index);
            if (option != null && option.side() == initialTargetSide) {
                targetSideCombo.setSelectedIndex(index);
                return;
            }
        }
    }
}
