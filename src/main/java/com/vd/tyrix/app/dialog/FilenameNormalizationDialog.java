/*
 * Builds a modal dialog that previews how a set of files would be renamed to normalized names, and
 * returns the plan only when the user confirms it. Every change to an option control reads all the
 * controls into a FilenameNormalizationOptions. It then rebuilds a BatchRenamePlan from the
 * sources and peer context and hands it to the preview table model, which holds the current plan.
 * The normalize button reads that plan back from the model, stores it in an AtomicReference and
 * disposes the dialog. Because the modal setVisible call blocks until the dialog is disposed, show
 * reads the reference afterwards, and it stays null after cancel, Escape or closing the window.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.BatchRenameCaseMode;
import com.vd.tyrix.operations.BatchRenameOptions;
import com.vd.tyrix.operations.BatchRenamePlan;
import com.vd.tyrix.operations.FilenameNormalizationOptions;
import com.vd.tyrix.operations.FilenameNormalizer;
import com.vd.tyrix.operations.FilenameUnicodeNormalization;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Filename normalization preview dialog backed by BatchRenamePlan.
 */
public final class FilenameNormalizationDialog {
    /**
     * Preferred size of the preview table's scroll pane, which largely sets the dialog's size when
     * it is packed.
     */
    private static final Dimension PREVIEW_SIZE = new Dimension(820, 360);

    private FilenameNormalizationDialog() {
    }

    /**
     * Opens the dialog with default existing-name peer context.
     */
    public static BatchRenamePlan show(
            Component owner,
            List<FileItem> sources,
            List<FileItem> existingItems) {
        // Wraps the existing items with PeerContext.single and delegates to the peer-context
        // overload.
        return show(owner, sources, BatchRenamePlan.PeerContext.single(existingItems));
    }

    /**
     * Opens the dialog and returns an executable plan, or null when cancelled.
     */
    public static BatchRenamePlan show(
            Component owner,
            List<FileItem> sources,
            BatchRenamePlan.PeerContext peerContext) {
        // Returns null before any UI is built, which is the same value a cancel produces, so
        // callers cannot tell an empty selection from a cancelled dialog.
        if (sources == null || sources.isEmpty()) {
            return null;
        }

        // A mutable holder is needed because lambdas may only capture effectively final locals,
        // and the normalize handler must pass the chosen plan out to the code after setVisible.
        AtomicReference<BatchRenamePlan> result = new AtomicReference<>();
        JDialog dialog = new JDialog(
                DialogUi.resolveOwner(owner),
                I18n.tr("dialog.filename_normalization_title"),
                Dialog.ModalityType.DOCUMENT_MODAL
        );
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // The controls start from the defaults, so the first preview matches
        // FilenameNormalizationOptions.defaults(), apart from readOptions' fallbacks.
        FilenameNormalizationOptions defaults = FilenameNormalizationOptions.defaults();
        JComboBox<FilenameUnicodeNormalization> unicodeCombo = unicodeCombo();
        unicodeCombo.setSelectedItem(defaults.unicodeNormalization());
        JCheckBox replaceUnsafeCheck = new JCheckBox(
                I18n.tr("dialog.filename_normalization_replace_unsafe"),
                defaults.replaceUnsafeCharacters()
        );
        JCheckBox collapseWhitespaceCheck = new JCheckBox(
                I18n.tr("dialog.filename_normalization_collapse_whitespace"),
                defaults.collapseWhitespace()
        );
        JCheckBox trimEdgesCheck = new JCheckBox(
                I18n.tr("dialog.filename_normalization_trim_edges"),
                defaults.trimEdgeSpacesAndDots()
        );
        JCheckBox removeAccentsCheck = new JCheckBox(
                I18n.tr("dialog.filename_normalization_remove_accents"),
                defaults.removeAccents()
        );
        JComboBox<BatchRenameCaseMode> caseModeCombo = caseModeCombo();
        caseModeCombo.setSelectedItem(defaults.caseMode());
        JCheckBox preserveExtensionsCheck = new JCheckBox(
                I18n.tr("dialog.filename_normalization_preserve_extensions"),
                defaults.preserveFileExtensions()
        );
        JLabel status = new JLabel();
        PreviewTableModel tableModel = new PreviewTableModel();
        JTable table = new JTable(tableModel);
        table.setFillsViewportHeight(true);
        // With no row sorter, view row indices equal plan row indices, which getValueAt relies on.
        table.setAutoCreateRowSorter(false);
        JButton normalizeButton = new JButton(I18n.tr("button.normalize"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));

        // Rebuilds the whole plan on every call instead of patching it. The status line picks one
        // of three messages: ready, with the changed count, when the plan is executable; not ready
        // when any row is invalid; otherwise no changes, meaning the plan is not executable
        // although every row is valid.
        Runnable updatePreview = () -> {
            FilenameNormalizationOptions options = readOptions(
                    unicodeCombo,
                    replaceUnsafeCheck,
                    collapseWhitespaceCheck,
                    trimEdgesCheck,
                    removeAccentsCheck,
                    caseModeCombo,
                    preserveExtensionsCheck
            );
            BatchRenamePlan plan = BatchRenamePlan.createFromTargetNames(
                    sources,
                    peerContext,
                    item -> FilenameNormalizer.normalize(item, options)
            );
            tableModel.setPlan(plan);
            normalizeButton.setEnabled(plan.executable());
            if (plan.executable()) {
                status.setText(I18n.tr("dialog.filename_normalization_ready", plan.changedCount()));
            } else if (plan.rows().stream().anyMatch(row -> !row.valid())) {
                status.setText(I18n.tr("dialog.filename_normalization_not_ready"));
            } else {
                status.setText(I18n.tr("dialog.filename_normalization_no_changes"));
            }
        };

        // The setSelectedItem calls above ran before these listeners were attached, so setup
        // triggers no previews; the explicit run before pack computes the first one.
        unicodeCombo.addActionListener(event -> updatePreview.run());
        replaceUnsafeCheck.addActionListener(event -> updatePreview.run());
        collapseWhitespaceCheck.addActionListener(event -> updatePreview.run());
        trimEdgesCheck.addActionListener(event -> updatePreview.run());
        removeAccentsCheck.addActionListener(event -> updatePreview.run());
        caseModeCombo.addActionListener(event -> updatePreview.run());
        preserveExtensionsCheck.addActionListener(event -> updatePreview.run());
        normalizeButton.addActionListener(event -> {
            // Reads the plan from the table model rather than recomputing it, so what is returned
            // is exactly what the table shows.
            BatchRenamePlan plan = tableModel.plan();
            // Rechecks executability instead of trusting the button state, because the button may
            // also be activated as the root pane's default button.
            if (plan != null && plan.executable()) {
                result.set(plan);
                dialog.dispose();
            }
        });
        // Disposes without setting result, so show returns null.
        cancelButton.addActionListener(event -> dialog.dispose());

        JPanel controls = new JPanel(new BorderLayout(0, 8));
        controls.add(controlsPanel(
                unicodeCombo,
                replaceUnsafeCheck,
                collapseWhitespaceCheck,
                trimEdgesCheck,
                removeAccentsCheck,
                caseModeCombo,
                preserveExtensionsCheck
        ), BorderLayout.CENTER);

        JPanel south = new JPanel(new BorderLayout(8, 0));
        south.add(status, BorderLayout.CENTER);
        south.add(DialogUi.buttonRow(normalizeButton, cancelButton), BorderLayout.EAST);

        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setPreferredSize(PREVIEW_SIZE);
        dialog.setContentPane(DialogUi.contentPanel(controls, tableScroll, south));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // Enter triggers normalize, which still rechecks the plan before accepting it.
        dialog.getRootPane().setDefaultButton(normalizeButton);
        FocusSupport.installDialogFocus(dialog, () -> unicodeCombo);

        // Computes the first preview before pack, so the table rows, the status text and the
        // button's enabled state are real when the dialog is sized and shown.
        updatePreview.run();
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        DialogUi.fitToScreen(dialog);
        // For this modal dialog, setVisible blocks until dispose. The result is read only after
        // that, once normalize or a close path has run.
        dialog.setVisible(true);
        return result.get();
    }

    /**
     * Builds options from the current control states. A combo whose selection is not of the
     * expected enum type, including a null selection, falls back to NFC or NONE, so the options
     * never carry a null enum.
     */
    private static FilenameNormalizationOptions readOptions(
            JComboBox<FilenameUnicodeNormalization> unicodeCombo,
            JCheckBox replaceUnsafeCheck,
            JCheckBox collapseWhitespaceCheck,
            JCheckBox trimEdgesCheck,
            JCheckBox removeAccentsCheck,
            JComboBox<BatchRenameCaseMode> caseModeCombo,
            JCheckBox preserveExtensionsCheck) {
        Object selectedUnicode = unicodeCombo.getSelectedItem();
        Object selectedCaseMode = caseModeCombo.getSelectedItem();
        return new FilenameNormalizationOptions(
                selectedUnicode instanceof FilenameUnicodeNormalization value
                        ? value
                        : FilenameUnicodeNormalization.NFC,
                replaceUnsafeCheck.isSelected(),
                collapseWhitespaceCheck.isSelected(),
                trimEdgesCheck.isSelected(),
                removeAccentsCheck.isSelected(),
                selectedCaseMode instanceof BatchRenameCaseMode value
                        ? value
                        : BatchRenameCaseMode.NONE,
                preserveExtensionsCheck.isSelected()
        );
    }

    /**
     * Lays out a four-column grid. Row 0 holds two label-and-combo pairs, with each combo in a
     * stretching column (weightx 1.0, horizontal fill). Rows 1 and 2 each hold two checkboxes
     * spanning two columns apiece, and row 3 holds the extension checkbox spanning all four
     * columns.
     */
    private static JPanel controlsPanel(
            JComboBox<FilenameUnicodeNormalization> unicodeCombo,
            JCheckBox replaceUnsafeCheck,
            JCheckBox collapseWhitespaceCheck,
            JCheckBox trimEdgesCheck,
            JCheckBox removeAccentsCheck,
            JComboBox<BatchRenameCaseMode> caseModeCombo,
            JCheckBox preserveExtensionsCheck) {
        JPanel controls = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = constraints(0, 0);
        controls.add(new JLabel(I18n.tr("dialog.filename_normalization_unicode")), constraints);
        constraints = constraints(1, 0);
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        controls.add(unicodeCombo, constraints);

        constraints = constraints(2, 0);
        controls.add(new JLabel(I18n.tr("dialog.filename_normalization_case_mode")), constraints);
        constraints = constraints(3, 0);
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        controls.add(caseModeCombo, constraints);

        constraints = constraints(0, 1);
        constraints.gridwidth = 2;
        controls.add(replaceUnsafeCheck, constraints);
        constraints = constraints(2, 1);
        constraints.gridwidth = 2;
        controls.add(collapseWhitespaceCheck, constraints);
        constraints = constraints(0, 2);
        constraints.gridwidth = 2;
        controls.add(trimEdgesCheck, constraints);
        constraints = constraints(2, 2);
        constraints.gridwidth = 2;
        controls.add(removeAccentsCheck, constraints);
        constraints = constraints(0, 3);
        constraints.gridwidth = 4;
        controls.add(preserveExtensionsCheck, constraints);
        return controls;
    }

    /**
     * Returns a fresh object for each cell, so settings such as gridwidth or weightx set for one
     * component never leak into the next. Each cell has a 6-pixel bottom gap and an 8-pixel right
     * gap and is anchored to the west.
     */
    private static GridBagConstraints constraints(int x, int y) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(0, 0, 6, 8);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = x;
        constraints.gridy = y;
        return constraints;
    }

    private static JComboBox<FilenameUnicodeNormalization> unicodeCombo() {
        JComboBox<FilenameUnicodeNormalization> combo = new JComboBox<>(FilenameUnicodeNormalization.values());
        // Shows each mode's localized labelKey text instead of the enum's toString. The super call
        // keeps the default selection colours, and values of any other type keep the default text.
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    JList<?> list,
                    Object value,
                    int index,
                    boolean selected,
                    boolean focused) {
                super.getListCellRendererComponent(list, value, index, selected, focused);
                if (value instanceof FilenameUnicodeNormalization mode) {
                    setText(I18n.tr(mode.labelKey()));
                }
                return this;
            }
        });
        return combo;
    }

    private static JComboBox<BatchRenameCaseMode> caseModeCombo() {
        // Uses the same localized rendering as unicodeCombo, applied to case modes.
        JComboBox<BatchRenameCaseMode> combo = new JComboBox<>(BatchRenameCaseMode.values());
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    JList<?> list,
                    Object value,
                    int index,
                    boolean selected,
                    boolean focused) {
                super.getListCellRendererComponent(list, value, index, selected, focused);
                if (value instanceof BatchRenameCaseMode mode) {
                    setText(I18n.tr(mode.labelKey()));
                }
                return this;
            }
        });
        return combo;
    }

    /**
     * Serves the three preview columns (current name, target name, status) and doubles as the
     * holder of the plan the normalize button accepts.
     */
    private static final class PreviewTableModel extends AbstractTableModel {
        private final String[] columns = {
                I18n.tr("dialog.batch_rename_column_original"),
                I18n.tr("dialog.batch_rename_column_new"),
                I18n.tr("dialog.batch_rename_column_status")
        };
        /**
         * Starts with an empty plan, so the table has zero rows before the first setPlan and the
         * accessors never dereference null.
         */
        private BatchRenamePlan plan = BatchRenamePlan.create(
                List.of(),
                List.of(),
                BatchRenameOptions.defaults()
        );

        /**
         * Null is replaced by an empty plan. fireTableDataChanged makes the JTable requery the row
         * count and every cell, since a new plan can have different rows.
         */
        void setPlan(BatchRenamePlan plan) {
            this.plan = plan == null
                    ? BatchRenamePlan.create(List.of(), List.of(), BatchRenameOptions.defaults())
                    : plan;
            fireTableDataChanged();
        }

        BatchRenamePlan plan() {
            return plan;
        }

        @Override
        public int getRowCount() {
            return plan.rows().size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            BatchRenamePlan.Row row = plan.rows().get(rowIndex);
            // Column indices follow the order of the columns array; any other index yields an
            // empty string.
            return switch (columnIndex) {
                case 0 -> row.currentName();
                case 1 -> row.targetName();
                case 2 -> row.status();
                default -> "";
            };
        }
    }
}
