/*
 * Builds and shows a modal, read-only three-column table (section, property, value) that describes
 * a TXVault container: its path and modes, its storage byte counts, and its integrity result with
 * each reported issue. show gets its rows from rowsFor, wraps them in a private table model and
 * assembles the dialog through DialogUi helpers, then blocks until the dialog closes. Rows with a
 * blank value are dropped, so a null path produces no container row and the fixed outer size
 * appears only in fixed-size mode. Nothing here writes to the container.
 */
package com.vd.tyrix.app.dialog;

import com.vd.txvault.TxVaultIntegrityReport;
import com.vd.txvault.TxVaultSecurityMode;
import com.vd.txvault.TxVaultSizeMode;
import com.vd.txvault.TxVaultStorageReport;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.table.FileFormatters;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Read-only status report for a TXVault container.
 */
public final class TxVaultStatusDialog {

    /**
     * Preferred size of the scroll pane, which pack uses to size the dialog before fitToScreen
     * runs; its width equals the sum of the column widths set in configureColumns.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(760, 460);

    private TxVaultStatusDialog() {
    }

    /**
     * Shows the TXVault status report modally. No button persists or mutates the container.
     */
    public static void show(Component parent, Path vaultPath, TxVaultSecurityMode securityMode,
                            TxVaultStorageReport storage, TxVaultIntegrityReport integrity) {
        // Both reports are needed to build rows, so without either one the call returns silently
        // and no dialog appears; a null path or security mode is still accepted.
        if (storage == null || integrity == null) {
            return;
        }
        TxVaultStatusTableModel model = new TxVaultStatusTableModel(rowsFor(vaultPath, securityMode, storage, integrity));
        JTable table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        configureColumns(table.getColumnModel());
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(PREFERRED_SIZE);

        // A null path gives an empty subtitle, and the width cap of 720 keeps a long path from
        // widening the dialog past the table.
        JLabel subtitle = DialogUi.cappedWidthLabel(vaultPath == null ? "" : vaultPath.toString(), 720);
        JButton close = new JButton(I18n.tr("button.close"));

        Window owner = DialogUi.resolveOwner(parent);
        // DOCUMENT_MODAL blocks input only to the owner's window hierarchy, not to other top-level
        // windows.
        JDialog dlg = new JDialog(owner, I18n.tr("dialog.txvault_status_title"), Dialog.ModalityType.DOCUMENT_MODAL);
        DialogPrintTargets.registerTable(dlg, table);
        close.addActionListener(e -> dlg.dispose());

        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.setResizable(true);
        dlg.setContentPane(DialogUi.contentPanel(subtitle, scroll, DialogUi.buttonRow(close)));
        DialogUi.applyDialogChrome(dlg);
        DialogUi.registerCloseOnEscape(dlg);
        // The supplier hands the table to the focus support, so keyboard focus starts on the rows
        // rather than on the Close button.
        FocusSupport.installDialogFocus(dlg, () -> table);
        // The order matters: pack computes the size from the preferred sizes, the dialog is then
        // positioned relative to the parent, and fitToScreen runs only once the final size and
        // position are known.
        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dlg);
        // Because the dialog is modal, this call does not return until the dialog is disposed by
        // the Close button, Escape or the window's close control.
        dlg.setVisible(true);
    }

    /**
     * Rows come out in the order of the add calls, and every row repeats its section label as
     * text. With a path, variable size mode and no issues, the result is 3 container rows, 11
     * storage rows and 2 integrity rows, 16 in all, provided no translated value is blank.
     */
    static List<StatusRow> rowsFor(Path vaultPath, TxVaultSecurityMode securityMode,
                                   TxVaultStorageReport storage, TxVaultIntegrityReport integrity) {
        List<StatusRow> rows = new ArrayList<>();
        String container = I18n.tr("dialog.txvault_status_section_container");
        add(rows, container, I18n.tr("dialog.txvault_status_container"), vaultPath == null ? "" : vaultPath.toString());
        add(rows, container, I18n.tr("dialog.txvault_status_security_mode"), securityModeText(securityMode));
        add(rows, container, I18n.tr("dialog.txvault_status_size_mode"), sizeModeText(storage.sizeMode()));
        // Only FIXED mode has a configured outer size worth showing; in any other mode this row is
        // left out.
        if (storage.sizeMode() == TxVaultSizeMode.FIXED) {
            add(rows, container, I18n.tr("dialog.txvault_status_fixed_outer_size"), byteText(storage.fixedOuterSize()));
        }

        String storageSection = I18n.tr("dialog.txvault_status_section_storage");
        add(rows, storageSection, I18n.tr("dialog.txvault_status_outer_size"), byteText(storage.outerSize()));
        add(rows, storageSection, I18n.tr("dialog.txvault_status_logical_used"), byteText(storage.logicalUsedBytes()));
        add(rows, storageSection, I18n.tr("dialog.txvault_status_live_plaintext"), byteText(storage.livePlaintextBytes()));
        add(rows, storageSection, I18n.tr("dialog.txvault_status_live_extent"), byteText(storage.liveExtentBytes()));
        add(rows, storageSection, I18n.tr("dialog.txvault_status_metadata"), byteText(storage.metadataBytes()));
        add(rows, storageSection, I18n.tr("dialog.txvault_status_internal_free"), byteText(storage.freeExtentBytes()));
        add(rows, storageSection, I18n.tr("dialog.txvault_status_reusable_free"), byteText(storage.reusableFreeExtentBytes()));
        add(rows, storageSection, I18n.tr("dialog.txvault_status_pending_free"), byteText(storage.pendingFreeExtentBytes()));
        add(rows, storageSection, I18n.tr("dialog.txvault_status_untracked_tail"), byteText(storage.untrackedTailBytes()));
        add(rows, storageSection, I18n.tr("dialog.txvault_status_free_extent_count"),
                Integer.toString(storage.freeExtentCount()));
        add(rows, storageSection, I18n.tr("dialog.txvault_status_reusable_extent_count"),
                Integer.toString(storage.reusableFreeExtentCount()));

        String integritySection = I18n.tr("dialog.txvault_status_section_integrity");
        add(rows, integritySection, I18n.tr("dialog.txvault_status_integrity_state"),
                integrity.valid() ? I18n.tr("dialog.txvault_status_integrity_valid")
                        : I18n.tr("dialog.txvault_status_integrity_failed"));
        add(rows, integritySection, I18n.tr("dialog.txvault_status_integrity_issue_count"),
                Integer.toString(integrity.issues().size()));
        // Issues are numbered from 1 through the translation argument. Because add skips a null or
        // blank issue while the counter still advances, the shown labels can jump, for example
        // from 1 to 3.
        for (int i = 0; i < integrity.issues().size(); i++) {
            add(rows, integritySection, I18n.tr("dialog.txvault_status_integrity_issue", i + 1),
                    integrity.issues().get(i));
        }
        return rows;
    }

    /**
     * Central guard for every row: a blank property or value is dropped instead of producing an
     * empty cell.
     */
    private static void add(List<StatusRow> rows, String section, String property, String value) {
        if (rows != null && property != null && !property.isBlank() && value != null && !value.isBlank()) {
            rows.add(new StatusRow(section, property, value));
        }
    }

    /**
     * Any value other than FIXED, null included, is shown as variable.
     */
    private static String sizeModeText(TxVaultSizeMode sizeMode) {
        return sizeMode == TxVaultSizeMode.FIXED
                ? I18n.tr("dialog.txvault_status_size_mode_fixed")
                : I18n.tr("dialog.txvault_status_size_mode_variable");
    }

    /**
     * Any value other than SUPER_SECURE, null included, is shown as basic.
     */
    private static String securityModeText(TxVaultSecurityMode securityMode) {
        return securityMode == TxVaultSecurityMode.SUPER_SECURE
                ? I18n.tr("dialog.txvault_status_security_mode_super_secure")
                : I18n.tr("dialog.txvault_status_security_mode_basic");
    }

    private static String byteText(long bytes) {
        // Pairs the human-readable size with the exact count, so 2048 becomes the formatted size
        // followed by " (2048 B)".
        return FileFormatters.formatSize(bytes) + " (" + bytes + " B)";
    }

    private static void configureColumns(TableColumnModel columns) {
        // Indexes match the model's columns; 150 + 240 + 370 = 760, the scroll pane's preferred
        // width.
        columns.getColumn(0).setPreferredWidth(150);
        columns.getColumn(1).setPreferredWidth(240);
        columns.getColumn(2).setPreferredWidth(370);
    }

    /**
     * Package-private so rowsFor results can be inspected without opening a dialog.
     */
    record StatusRow(String section, String property, String value) {
    }

    private static final class TxVaultStatusTableModel extends AbstractTableModel {

        private final List<StatusRow> rows;

        private TxVaultStatusTableModel(List<StatusRow> rows) {
            // A null list becomes an empty immutable list, so the model shows zero rows instead of
            // failing on size().
            this.rows = rows == null ? List.of() : rows;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            // Fixed at three, one column per StatusRow component; getColumnName and getValueAt
            // must stay in step with it.
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case 0 -> I18n.tr("dialog.txvault_status_column_section");
                case 1 -> I18n.tr("dialog.txvault_status_column_property");
                case 2 -> I18n.tr("dialog.txvault_status_column_value");
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // JTable only asks for indexes below getRowCount, so get stays in range as long as the
            // list is not changed afterwards.
            StatusRow row = rows.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> row.section();
                case 1 -> row.property();
                case 2 -> row.value();
                default -> "";
            };
        }
    }
}
