/*
 * Asks the user, in a document-modal dialog, for a source encoding, a target encoding and a
 * line-ending mode for a given number of selected items, and returns them as
 * TextConversionOptions. show builds the three combo boxes with preset defaults, lays them out as
 * label and field rows through controlsPanel and addRow, and then blocks in setVisible until the
 * dialog is disposed. The convert listener writes the chosen options into a shared holder before
 * disposing. Cancel, Escape and the window close button dispose without writing, so the caller
 * gets null.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.LineEndingMode;
import com.vd.tyrix.operations.TextConversionOptions;
import com.vd.tyrix.operations.TextEncoding;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public final class TextConversionDialog {

    private TextConversionDialog() {
    }

    /**
     * Because the dialog is modal, setVisible(true) does not return until the dialog is disposed,
     * so result.get() reads the final choice, or null when convert was never pressed.
     */
    public static TextConversionOptions show(Component parent, int selectedCount) {
        // A holder object lets the lambda listener store the result, since locals captured by
        // lambdas must be effectively final.
        AtomicReference<TextConversionOptions> result = new AtomicReference<>();
        JDialog dialog = new JDialog(DialogUi.resolveOwner(parent), I18n.tr("dialog.text_conversion_title"), Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // The source list comes from sourceValues and the target list from targetValues, so the
        // two combos may offer different encodings.
        JComboBox<TextEncoding> sourceEncodingCombo = encodingCombo(TextEncoding.sourceValues());
        sourceEncodingCombo.setSelectedItem(TextEncoding.AUTO);
        JComboBox<TextEncoding> targetEncodingCombo = encodingCombo(TextEncoding.targetValues());
        targetEncodingCombo.setSelectedItem(TextEncoding.UTF_8);
        JComboBox<LineEndingMode> lineEndingCombo = lineEndingCombo();
        lineEndingCombo.setSelectedItem(LineEndingMode.KEEP);

        JButton convertButton = new JButton(I18n.tr("button.convert"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));

        // Each selection is checked with instanceof; a null or unexpected item falls back to the
        // same defaults preset above (AUTO, UTF-8, KEEP), so the options never carry null.
        convertButton.addActionListener(e -> {
            Object source = sourceEncodingCombo.getSelectedItem();
            Object target = targetEncodingCombo.getSelectedItem();
            Object lineEnding = lineEndingCombo.getSelectedItem();
            result.set(new TextConversionOptions(
                    source instanceof TextEncoding sourceEncoding ? sourceEncoding : TextEncoding.AUTO,
                    target instanceof TextEncoding targetEncoding ? targetEncoding : TextEncoding.UTF_8,
                    lineEnding instanceof LineEndingMode mode ? mode : LineEndingMode.KEEP));
            dialog.dispose();
        });
        cancelButton.addActionListener(e -> dialog.dispose());

        dialog.setContentPane(DialogUi.contentPanel(
                new JLabel(I18n.tr("dialog.text_conversion_target_count", selectedCount)),
                controlsPanel(sourceEncodingCombo, targetEncodingCombo, lineEndingCombo),
                DialogUi.buttonRow(convertButton, cancelButton)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // Enter triggers conversion from anywhere in the dialog.
        dialog.getRootPane().setDefaultButton(convertButton);
        // Initial focus goes to the source encoding combo.
        FocusSupport.installDialogFocus(dialog, () -> sourceEncodingCombo);
        // pack runs first so that centring on the parent and fitting to the screen both work from
        // the real dialog size.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        return result.get();
    }

    private static JPanel controlsPanel(
            JComboBox<TextEncoding> sourceEncodingCombo,
            JComboBox<TextEncoding> targetEncodingCombo,
            JComboBox<LineEndingMode> lineEndingCombo) {
        // Rows 0 to 2 hold source encoding, target encoding and line endings, each with its
        // translated label on the left.
        JPanel panel = new JPanel(new GridBagLayout());
        addRow(panel, 0, "dialog.text_conversion_source_encoding", sourceEncodingCombo);
        addRow(panel, 1, "dialog.text_conversion_target_encoding", targetEncodingCombo);
        addRow(panel, 2, "dialog.text_conversion_line_endings", lineEndingCombo);
        return panel;
    }

    /**
     * The label goes in column 0 and the field in column 1 of the given row; only the field gets
     * horizontal weight and fill, so it takes any extra width while labels stay at their preferred
     * size.
     */
    private static void addRow(JPanel panel, int row, String labelKey, java.awt.Component field) {
        GridBagConstraints constraints = constraints(0, row);
        panel.add(new JLabel(I18n.tr(labelKey)), constraints);
        constraints = constraints(1, row);
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, constraints);
    }

    /**
     * Each call returns a new instance with an 8-pixel gap below and to the right of the cell and
     * left anchoring, which callers then adjust.
     */
    private static GridBagConstraints constraints(int x, int y) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(0, 0, 8, 8);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = x;
        constraints.gridy = y;
        return constraints;
    }

    /**
     * An encoding with a label key is shown by its translated label, any other by its display
     * name; the base renderer still sets colours and selection styling before the text is
     * replaced.
     */
    private static JComboBox<TextEncoding> encodingCombo(TextEncoding[] values) {
        JComboBox<TextEncoding> combo = new JComboBox<>(values);
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof TextEncoding encoding) {
                    setText(encoding.hasLabelKey() ? I18n.tr(encoding.labelKey()) : encoding.displayName());
                }
                return this;
            }
        });
        return combo;
    }

    /**
     * Offers every LineEndingMode value, each shown by translating its label key.
     */
    private static JComboBox<LineEndingMode> lineEndingCombo() {
        JComboBox<LineEndingMode> combo = new JComboBox<>(LineEndingMode.values());
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof LineEndingMode mode) {
                    setText(I18n.tr(mode.labelKey()));
                }
                return this;
            }
        });
        return combo;
    }
}
