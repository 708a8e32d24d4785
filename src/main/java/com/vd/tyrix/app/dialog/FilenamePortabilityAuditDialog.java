/*
 * Shows a read-only modal table of filename portability issues taken from an audit result, with a
 * summary line, a scope note and a button that copies a tab-separated report. A null result is
 * replaced by an empty one, so every later step can call its accessors. When there are no issues,
 * the copy button is disabled, the print report is conditioned on the same hasIssues check, and
 * initial focus goes to the close button instead of the table. The table shows five columns, while
 * the copied report has four and leaves out the file-name column.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.FilenamePortabilityAuditService;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Read-only service dialog for cross-platform filename portability diagnostics.
 */
public final class FilenamePortabilityAuditDialog {
    /**
     * Sets the table viewport's preferred size and also caps the width of the scope label.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(980, 440);

    private FilenamePortabilityAuditDialog() {
    }

    public static void show(Component parent, FilenamePortabilityAuditService.AuditResult result) {
        // An empty issue list with zero counts stands in for a null result, so hasIssues is false
        // and the summary shows the no-issues message with zero counts.
        FilenamePortabilityAuditService.AuditResult safeResult = result == null
                ? new FilenamePortabilityAuditService.AuditResult(List.of(), 0L, 0L, 0L)
                : result;

        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(owner, I18n.tr("dialog.filename_portability_audit_title"),
                Dialog.ModalityType.DOCUMENT_MODAL);

        AuditTableModel model = new AuditTableModel(safeResult.issues());
        JTable table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        // Resizing a column adjusts the columns after it, keeping the total width unchanged.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // The table has already built its column model from the model's five columns, so the width
        // settings apply.
        configureColumns(table.getColumnModel());

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(PREFERRED_SIZE);

        JPanel summaryPanel = new JPanel(new GridLayout(0, 1, 0, 4));
        summaryPanel.add(new JLabel(summaryText(safeResult)));
        summaryPanel.add(DialogUi.cappedWidthLabel(
                I18n.tr("dialog.filename_portability_audit_scope"), PREFERRED_SIZE.width));

        JButton copyButton = new JButton(I18n.tr("button.copy_report"));
        copyButton.setEnabled(safeResult.hasIssues());
        // The report text is built when the button is clicked, not when the dialog opens.
        copyButton.addActionListener(event -> copyToClipboard(reportText(safeResult.issues())));
        // Passes suppliers, so the condition and the report text are evaluated by the print
        // support rather than here.
        DialogPrintTargets.registerTextReportIf(dialog, safeResult::hasIssues, () -> reportText(safeResult.issues()));

        JButton closeButton = new JButton(I18n.tr("button.close"));
        closeButton.addActionListener(event -> dialog.dispose());

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(true);
        dialog.setContentPane(DialogUi.contentPanel(summaryPanel, scrollPane,
                DialogUi.buttonRow(copyButton, closeButton)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // With issues, focus starts in the table so the user can browse it; otherwise it goes to
        // close, since the table is empty.
        FocusSupport.installDialogFocus(dialog, () -> safeResult.hasIssues() ? table : closeButton);
        // Enter closes the dialog.
        dialog.getRootPane().setDefaultButton(closeButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    private static void configureColumns(TableColumnModel columns) {
        // Sets widths only when all five columns exist, so getColumn never goes out of range.
        if (columns.getColumnCount() < 5) {
            return;
        }
        columns.getColumn(0).setPreferredWidth(300);
        columns.getColumn(1).setPreferredWidth(150);
        columns.getColumn(2).setPreferredWidth(300);
        columns.getColumn(3).setPreferredWidth(180);
        columns.getColumn(4).setPreferredWidth(220);
    }

    /**
     * The no-issues message takes (files, directories); the summary message takes the issue count
     * first. For example, 3 issues found in 120 files and 8 directories passes (3, 120, 8).
     */
    private static String summaryText(FilenamePortabilityAuditService.AuditResult result) {
        if (!result.hasIssues()) {
            return I18n.tr("dialog.filename_portability_audit_no_issues",
                    result.scannedFiles(),
                    result.scannedDirectories());
        }
        return I18n.tr("dialog.filename_portability_audit_summary",
                result.issues().size(),
                result.scannedFiles(),
                result.scannedDirectories());
    }

    /**
     * Writes a header of four localized titles, then one tab-separated line per issue joined with
     * the platform line separator and no trailing newline. The file-name column shown in the table
     * is not included.
     */
    private static String reportText(List<FilenamePortabilityAuditService.FilenamePortabilityIssue> issues) {
        StringBuilder text = new StringBuilder();
        text.append(I18n.tr("dialog.filename_portability_audit_column_path"))
                .append('\t')
                .append(I18n.tr("dialog.filename_portability_audit_column_issue"))
                .append('\t')
                .append(I18n.tr("dialog.filename_portability_audit_column_details"))
                .append('\t')
                .append(I18n.tr("dialog.filename_portability_audit_column_suggested_name"));
        for (FilenamePortabilityAuditService.FilenamePortabilityIssue issue : issues) {
            text.append(System.lineSeparator())
                    .append(issue.path())
                    .append('\t')
                    .append(issue.localizedKind())
                    .append('\t')
                    .append(issue.localizedMessage())
                    .append('\t')
                    .append(issue.suggestedName());
        }
        return text.toString();
    }

    private static void copyToClipboard(String text) {
        // Null text becomes an empty string, and passing no ClipboardOwner means nothing is
        // notified when the contents are replaced.
        Toolkit.getDefaultToolkit()
                .getSystemClipboard()
                .setContents(new StringSelection(text == null ? "" : text), null);
    }

    private static final class AuditTableModel extends AbstractTableModel {
        private final List<FilenamePortabilityAuditService.FilenamePortabilityIssue> issues;

        private AuditTableModel(List<FilenamePortabilityAuditService.FilenamePortabilityIssue> issues) {
            // The list is copied so later changes to the caller's list cannot change the rows
            // under the table; a null list becomes empty.
            this.issues = issues == null ? List.of() : List.copyOf(issues);
        }

        @Override
        public int getRowCount() {
            return issues.size();
        }

        @Override
        public int getColumnCount() {
            // Must stay equal to the cases in getColumnName and getValueAt and to the five widths
            // set in configureColumns.
            return 5;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return switch (columnIndex) {
                case 0 -> I18n.tr("dialog.filename_portability_audit_column_path");
                case 1 -> I18n.tr("dialog.filename_portability_audit_column_issue");
                case 2 -> I18n.tr("dialog.filename_portability_audit_column_details");
                case 3 -> I18n.tr("dialog.filename_portability_audit_column_filename");
                case 4 -> I18n.tr("dialog.filename_portability_audit_column_suggested_name");
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            var issue = issues.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> issue.path();
                case 1 -> issue.localizedKind();
                case 2 -> issue.localizedMessage();
                case 3 -> issue.fileName();
                case 4 -> issue.suggestedName();
                default -> "";
            };
        }
    }
}
