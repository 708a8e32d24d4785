/*
 * Shows a modeless window that lists operation log entries and narrows them by free text, provider
 * and outcome. Entries reach `refreshModel` either by pulling `logService.entries()` when a filter
 * changes or from the list the service pushes to its listener. `refreshModel` filters them into
 * `OperationLogTableModel` and swaps the table for an empty-message label when nothing matches.
 * The table's single selection drives which report and session-log controls are enabled, and those
 * controls open `OperationReportDialog` or `RemoteSessionLogDialog` for the selected entry. The
 * service listener is registered when the dialog is built and removed when the window closes.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.app.operations.OperationLogEntry;
import com.vd.tyrix.app.operations.OperationLogOutcome;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.table.FileFormatters;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

final class OperationLogDialog {

    /**
     * Preferred scroll-pane size used when the caller passes no size; `defaultLogSize` shrinks it
     * to fit the owner's medium dialog size.
     */
    private static final int DEFAULT_LOG_WIDTH = 1290;
    private static final int DEFAULT_LOG_HEIGHT = 560;

    private OperationLogDialog() {
    }

    /**
     * Returns as soon as the window is shown, because the dialog is modeless. A null
     * `preferredSize` falls back to `defaultLogSize`. A null `clearLogsAction` leaves Clear
     * disabled. A null `remoteSessionLogService` keeps the session-log button and menu item
     * disabled.
     */
    static void show(
            Component parent,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            String title,
            Dimension preferredSize,
            String emptyMessage,
            Runnable clearLogsAction
    ) {
        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JTextField filterField = new JTextField();
        filterField.setToolTipText(I18n.tr("dialog.operation_log_filter"));
        // Combo order is display order, and the first option is "all", which carries an empty
        // provider id. Labels come from `providerLabel`, so an id it does not know would show as
        // the raw id.
        JComboBox<ProviderFilterOption> providerFilter = new JComboBox<>(new ProviderFilterOption[]{
                ProviderFilterOption.all(),
                ProviderFilterOption.of("local"),
                ProviderFilterOption.of("ftp"),
                ProviderFilterOption.of("sftp"),
                ProviderFilterOption.of("smb"),
                ProviderFilterOption.of("webdav"),
                ProviderFilterOption.of("zip"),
                ProviderFilterOption.of("git"),
                ProviderFilterOption.of("mixed"),
                ProviderFilterOption.of("app")
        });
        providerFilter.setToolTipText(I18n.tr("dialog.operation_log_provider_filter"));
        // The "all" option carries a null outcome; the other options each wrap one outcome and use
        // its own label.
        JComboBox<OutcomeFilterOption> outcomeFilter = new JComboBox<>(new OutcomeFilterOption[]{
                OutcomeFilterOption.all(),
                OutcomeFilterOption.of(OperationLogOutcome.SUCCESS),
                OutcomeFilterOption.of(OperationLogOutcome.WARNING),
                OutcomeFilterOption.of(OperationLogOutcome.FAILURE),
                OutcomeFilterOption.of(OperationLogOutcome.INFO)
        });
        outcomeFilter.setToolTipText(I18n.tr("dialog.operation_log_outcome_filter"));

        OperationLogTableModel model = new OperationLogTableModel();
        JTable table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        // With auto-resize off, the preferred widths from `configureColumns` hold as set. When
        // they exceed the viewport, a horizontal scroll bar appears instead of the columns being
        // squeezed.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        configureColumns(table.getColumnModel());

        JLabel emptyLabel = new JLabel(emptyMessage, JLabel.CENTER);
        emptyLabel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JScrollPane scrollPane = new JScrollPane(table);
        // Without a caller size, the default 1290×560 leaves room for the 1250 pixels of column
        // widths.
        scrollPane.setPreferredSize(preferredSize == null ? defaultLogSize(owner) : preferredSize);

        // Each run fetches a fresh entry list from the service, so a filter change always works on
        // current data rather than on the last pushed list.
        Runnable refresh = () -> refreshModel(
                logService.entries(),
                filterField,
                providerFilter,
                outcomeFilter,
                model,
                scrollPane,
                table,
                emptyLabel
        );
        // Every insert or removal in the text field refilters, so the table updates on each
        // keystroke.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                refresh.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                refresh.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refresh.run();
            }
        });
        providerFilter.addActionListener(event -> refresh.run());
        outcomeFilter.addActionListener(event -> refresh.run());

        JButton sessionLogButton = new JButton(I18n.tr("button.session_log"));
        // The button and the popup item share one action, and both are enabled together by
        // `updateSessionLogControls`.
        sessionLogButton.addActionListener(event -> openSelectedSessionLog(dialog, table, model, remoteSessionLogService));
        sessionLogButton.setEnabled(false);
        JButton reportButton = new JButton(I18n.tr("button.operation_report"));
        reportButton.addActionListener(event -> openSelectedOperationReport(dialog, table, model));
        reportButton.setEnabled(false);
        DialogPrintTargets.registerTable(dialog, table);
        JButton clearButton = new JButton(I18n.tr("button.clear_logs"));
        clearButton.setEnabled(clearLogsAction != null);
        clearButton.addActionListener(event -> {
            // The action runs only after an explicit Yes. No, closing the confirmation, or a
            // missing action all leave the log untouched.
            if (clearLogsAction != null && confirmClearLogs(dialog) == JOptionPane.YES_OPTION) {
                clearLogsAction.run();
            }
        });
        JButton closeButton = new JButton(I18n.tr("button.close"));
        closeButton.addActionListener(event -> dialog.dispose());

        JPopupMenu popupMenu = new JPopupMenu();
        FocusSupport.installPopupFocus(popupMenu, () -> table);
        JMenuItem copyMenuItem = new JMenuItem(I18n.tr("button.copy"));
        copyMenuItem.addActionListener(event -> copySelectedEntry(table, model));
        popupMenu.add(copyMenuItem);
        JMenuItem sessionLogMenuItem = new JMenuItem(I18n.tr("button.session_log"));
        sessionLogMenuItem.addActionListener(event -> openSelectedSessionLog(dialog, table, model, remoteSessionLogService));
        sessionLogMenuItem.setEnabled(false);
        popupMenu.add(sessionLogMenuItem);
        JMenuItem reportMenuItem = new JMenuItem(I18n.tr("button.operation_report"));
        reportMenuItem.addActionListener(event -> openSelectedOperationReport(dialog, table, model));
        reportMenuItem.setEnabled(false);
        popupMenu.add(reportMenuItem);
        table.setComponentPopupMenu(popupMenu);
        // Any selection change, including the selection clear done in `refreshModel` when the
        // filtered list is empty, recomputes which report and session-log controls are enabled.
        table.getSelectionModel().addListSelectionListener(event -> {
            updateSessionLogControls(table, model, remoteSessionLogService, sessionLogButton, sessionLogMenuItem);
            updateReportControls(table, model, reportButton, reportMenuItem);
        });

        // The two combos keep their preferred widths at the sides while the text field takes the
        // remaining width in the middle.
        JPanel topPanel = new JPanel(new BorderLayout(8, 0));
        topPanel.add(providerFilter, BorderLayout.WEST);
        topPanel.add(outcomeFilter, BorderLayout.EAST);
        topPanel.add(filterField, BorderLayout.CENTER);

        JPanel buttons = DialogUi.buttonRow(reportButton, sessionLogButton, clearButton, closeButton);
        JPanel content = DialogUi.contentPanel(topPanel, scrollPane, buttons);

        dialog.setContentPane(content);
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> table);
        // Packing must precede positioning so the size is known, and `fitToScreen` runs last to
        // correct a window that would overflow the screen.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);

        // Whatever thread the service notifies on, the rebuild is queued onto the event dispatch
        // thread. It uses the pushed list rather than fetching again.
        OperationLogService.LogListener listener = entries -> SwingUtilities.invokeLater(() -> refreshModel(
                entries,
                filterField,
                providerFilter,
                outcomeFilter,
                model,
                scrollPane,
                table,
                emptyLabel
        ));
        logService.addListener(listener);
        // windowClosed fires once the dialog is disposed (Close button, Escape, title-bar close).
        // The listener is dropped there so later log changes stop rebuilding this table.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                logService.removeListener(listener);
            }
        });

        // Filling the model must come first so `selectLatestEntry` finds row 0. The explicit
        // control updates cover an empty log, where no selection event fires to update them.
        refresh.run();
        selectLatestEntry(table, model);
        updateSessionLogControls(table, model, remoteSessionLogService, sessionLogButton, sessionLogMenuItem);
        updateReportControls(table, model, reportButton, reportMenuItem);
        dialog.setVisible(true);
    }

    /**
     * Shows a modal Yes/No warning built from a `JOptionPane` so the shared dialog chrome and
     * focus restore apply. It returns `YES_OPTION` or `NO_OPTION` for a pressed button, and
     * `CLOSED_OPTION` when the window is closed without a choice.
     */
    private static int confirmClearLogs(Component parent) {
        JOptionPane optionPane = new JOptionPane(
                I18n.tr("dialog.clear_logs_confirm_message"),
                JOptionPane.WARNING_MESSAGE,
                JOptionPane.YES_NO_OPTION
        );
        JDialog dialog = optionPane.createDialog(parent, I18n.tr("dialog.clear_logs_confirm_title"));
        FocusSupport.installDialogFocusRestore(dialog, () -> dialog.getRootPane().getDefaultButton());
        DialogUi.applyDialogChrome(dialog);
        dialog.pack();
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        dialog.dispose();
        Object value = optionPane.getValue();
        // The pane's value is an `Integer` only after a button press; otherwise it is not an
        // `Integer` and maps to `CLOSED_OPTION`.
        return value instanceof Integer selected ? selected : JOptionPane.CLOSED_OPTION;
    }

    /**
     * Rebuilds the table from `entries`. An entry survives only if it passes the provider check,
     * then the outcome check, then the text check, and survivors keep the order in which the
     * service supplied them.
     */
    private static void refreshModel(
            List<OperationLogEntry> entries,
            JTextField filterField,
            JComboBox<ProviderFilterOption> providerFilter,
            JComboBox<OutcomeFilterOption> outcomeFilter,
            OperationLogTableModel model,
            JScrollPane scrollPane,
            JTable table,
            JLabel emptyLabel
    ) {
        // The scroll value is read before the model changes. With a tolerance of 4 pixels, a value
        // of 3 still snaps back to the top after the refresh, while a value of 5 keeps the user's
        // position.
        JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
        // Newest entries stay in view only if the list was already scrolled to the top
        boolean followHead = verticalScrollBar == null || verticalScrollBar.getValue() <= 4;
        // The text filter is trimmed and lowercased with the root locale, so a blank or
        // spaces-only field passes an empty string to `matchesText`.
        String filter = filterField.getText() == null ? "" : filterField.getText().trim().toLowerCase(Locale.ROOT);
        ProviderFilterOption selectedProvider = (ProviderFilterOption) providerFilter.getSelectedItem();
        OutcomeFilterOption selectedOutcome = (OutcomeFilterOption) outcomeFilter.getSelectedItem();
        List<OperationLogEntry> filteredEntries = new ArrayList<>();
        if (entries != null) {
            for (OperationLogEntry entry : entries) {
                // A null combo selection is passed to `matchesProvider` as null; the "all" option
                // passes its empty id.
                if (!entry.matchesProvider(selectedProvider == null ? null : selectedProvider.providerId())) {
                    continue;
                }
                if (!entry.matchesOutcome(selectedOutcome == null ? null : selectedOutcome.outcome())) {
                    continue;
                }
                if (entry.matchesText(filter)) {
                    filteredEntries.add(entry);
                }
            }
        }
        // When nothing matches, the empty-message label replaces the table in the viewport; the
        // table returns as soon as any entry matches again.
        model.setEntries(filteredEntries);
        scrollPane.setViewportView(filteredEntries.isEmpty() ? emptyLabel : table);
        if (filteredEntries.isEmpty()) {
            table.clearSelection();
        }
        if (followHead && verticalScrollBar != null) {
            // The scroll reset is deferred so it runs after the viewport has laid out the new
            // rows; setting it immediately could be overridden by that layout.
            SwingUtilities.invokeLater(() -> verticalScrollBar.setValue(0));
        }
    }

    /**
     * Selects and scrolls to row 0, the first entry in the order the service supplied; it does
     * nothing when the table is empty.
     */
    private static void selectLatestEntry(JTable table, OperationLogTableModel model) {
        if (table == null || model == null || model.getRowCount() <= 0) {
            return;
        }
        table.setRowSelectionInterval(0, 0);
        table.scrollRectToVisible(table.getCellRect(0, 0, true));
    }

    /**
     * Copies the selected row as one text block. For example, an entry with a source but a blank
     * target yields "time [Provider | Action | Outcome] message" followed by a line "source=…".
     * Unlike the table, the copy includes the provider label.
     */
    private static void copySelectedEntry(JTable table, OperationLogTableModel model) {
        int selectedRow = table.getSelectedRow();
        if (selectedRow < 0) {
            return;
        }
        OperationLogEntry selected = model.entryAt(selectedRow);
        if (selected == null) {
            return;
        }
        String text = FileFormatters.formatTimestamp(selected.timestamp())
                + " [" + providerLabel(selected.providerId())
                + " | " + selected.action().label()
                + " | " + selected.outcome().label() + "] "
                + selected.message()
                + (selected.source().isBlank() ? "" : System.lineSeparator() + "source=" + selected.source())
                + (selected.target().isBlank() ? "" : System.lineSeparator() + "target=" + selected.target());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    /**
     * Each missing piece is a silent no-op: no service, no selection, no details reference, or a
     * null snapshot for that reference.
     */
    private static void openSelectedSessionLog(
            Component parent,
            JTable table,
            OperationLogTableModel model,
            RemoteSessionLogService remoteSessionLogService
    ) {
        if (remoteSessionLogService == null) {
            return;
        }
        OperationLogEntry entry = selectedEntry(table, model);
        if (entry == null || !entry.hasDetailsRef()) {
            return;
        }
        RemoteSessionLogService.SessionSnapshot snapshot = remoteSessionLogService.snapshot(entry.detailsRef());
        if (snapshot != null) {
            RemoteSessionLogDialog.show(parent, snapshot);
        }
    }

    /**
     * Opens the report with the information icon, the default medium size and no Retry button, so
     * the returned result is ignored.
     */
    private static void openSelectedOperationReport(Component parent, JTable table, OperationLogTableModel model) {
        OperationLogEntry entry = selectedEntry(table, model);
        if (entry == null || !entry.hasReport()) {
            return;
        }
        OperationReportDialog.show(
                parent,
                entry.reportText(),
                I18n.tr("dialog.operation_report_title"),
                javax.swing.JOptionPane.INFORMATION_MESSAGE,
                null,
                false
        );
    }

    /**
     * Enabled only when a service exists, a row is selected, the entry has a details reference,
     * and the service still reports a session for it. Opening repeats a similar check through the
     * snapshot.
     */
    private static void updateSessionLogControls(
            JTable table,
            OperationLogTableModel model,
            RemoteSessionLogService remoteSessionLogService,
            JButton sessionLogButton,
            JMenuItem sessionLogMenuItem
    ) {
        boolean enabled = false;
        if (remoteSessionLogService != null) {
            OperationLogEntry entry = selectedEntry(table, model);
            enabled = entry != null
                    && entry.hasDetailsRef()
                    && remoteSessionLogService.hasSession(entry.detailsRef());
        }
        sessionLogButton.setEnabled(enabled);
        sessionLogMenuItem.setEnabled(enabled);
    }

    private static void updateReportControls(
            JTable table,
            OperationLogTableModel model,
            JButton reportButton,
            JMenuItem reportMenuItem
    ) {
        OperationLogEntry entry = selectedEntry(table, model);
        boolean enabled = entry != null && entry.hasReport();
        reportButton.setEnabled(enabled);
        reportMenuItem.setEnabled(enabled);
    }

    /**
     * The view row is used directly as a model index; no row sorter is installed, so the two
     * coincide.
     */
    private static OperationLogEntry selectedEntry(JTable table, OperationLogTableModel model) {
        int selectedRow = table.getSelectedRow();
        return selectedRow < 0 ? null : model.entryAt(selectedRow);
    }

    /**
     * Clamps each side separately. For example, a medium size of 1000×700 gives 1000×560.
     */
    private static Dimension defaultLogSize(Window owner) {
        Dimension maximum = DialogUi.mediumDialogSize(owner);
        return new Dimension(Math.min(DEFAULT_LOG_WIDTH, maximum.width), Math.min(DEFAULT_LOG_HEIGHT, maximum.height));
    }

    /**
     * Indices follow the column order in `OperationLogTableModel`: time, action, outcome, source,
     * target, message. The widths sum to 1250 pixels.
     */
    private static void configureColumns(TableColumnModel columns) {
        columns.getColumn(0).setPreferredWidth(170);
        columns.getColumn(1).setPreferredWidth(120);
        columns.getColumn(2).setPreferredWidth(120);
        columns.getColumn(3).setPreferredWidth(220);
        columns.getColumn(4).setPreferredWidth(220);
        columns.getColumn(5).setPreferredWidth(400);
    }

    /**
     * A null or blank id maps to the application label, and any id not listed is returned
     * unchanged. The filter combo labels and the copied text both rely on this.
     */
    private static String providerLabel(String providerId) {
        if (providerId == null || providerId.isBlank()) {
            return I18n.tr("log.provider.app");
        }
        return switch (providerId) {
            case "local" -> I18n.tr("log.provider.local");
            case "ftp" -> I18n.tr("log.provider.ftp");
            case "ssh" -> I18n.tr("log.provider.ssh");
            case "sftp" -> I18n.tr("log.provider.sftp");
            case "smb" -> I18n.tr("log.provider.smb");
            case "webdav" -> I18n.tr("log.provider.webdav");
            case "s3" -> I18n.tr("log.provider.s3");
            case "zip" -> I18n.tr("log.provider.zip");
            case "tar" -> I18n.tr("log.provider.tar");
            case "ar" -> I18n.tr("log.provider.ar");
            case "xar" -> I18n.tr("log.provider.xar");
            case "compressed" -> I18n.tr("log.provider.compressed");
            case "git" -> I18n.tr("log.provider.git");
            case "mixed" -> I18n.tr("log.provider.mixed");
            case "app" -> I18n.tr("log.provider.app");
            default -> providerId;
        };
    }

    /**
     * `toString` returns the label because `JComboBox`'s default renderer displays each item's
     * `toString`.
     */
    private record ProviderFilterOption(String providerId, String label) {
        static ProviderFilterOption all() {
            return new ProviderFilterOption("", I18n.tr("dialog.operation_log_provider_all"));
        }

        static ProviderFilterOption of(String providerId) {
            return new ProviderFilterOption(providerId, providerLabel(providerId));
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Both `all()` and `of(null)` produce a null outcome with the "all" label.
     */
    private record OutcomeFilterOption(OperationLogOutcome outcome, String label) {
        static OutcomeFilterOption all() {
            return new OutcomeFilterOption(null, I18n.tr("dialog.operation_log_outcome_all"));
        }

        static OutcomeFilterOption of(OperationLogOutcome outcome) {
            return new OutcomeFilterOption(outcome, outcome == null ? I18n.tr("dialog.operation_log_outcome_all") : outcome.label());
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Holds an immutable snapshot of the filtered entries and renders every cell as a `String`.
     */
    private static final class OperationLogTableModel extends AbstractTableModel {
        private static final String[] COLUMN_KEYS = {
                "dialog.operation_log_column_time",
                "dialog.operation_log_column_action",
                "dialog.operation_log_column_outcome",
                "dialog.operation_log_column_source",
                "dialog.operation_log_column_target",
                "dialog.operation_log_column_message"
        };

        private List<OperationLogEntry> entries = List.of();

        void setEntries(List<OperationLogEntry> entries) {
            // `List.copyOf` isolates the model from later changes to the caller's list and throws
            // if any element is null.
            this.entries = entries == null ? List.of() : List.copyOf(entries);
            // A full data-change event makes the table re-read the row count and every cell.
            fireTableDataChanged();
        }

        /**
         * Returns null for any index outside the list. `getValueAt` has no such check and relies
         * on the table asking only for existing rows.
         */
        OperationLogEntry entryAt(int rowIndex) {
            if (rowIndex < 0 || rowIndex >= entries.size()) {
                return null;
            }
            return entries.get(rowIndex);
        }

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_KEYS.length;
        }

        @Override
        public String getColumnName(int column) {
            // Headers are translated on each call rather than cached.
            return I18n.tr(COLUMN_KEYS[column]);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            OperationLogEntry entry = entries.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> FileFormatters.formatTimestamp(entry.timestamp());
                case 1 -> entry.action().label();
                case 2 -> entry.outcome().label();
                case 3 -> entry.source();
                case 4 -> entry.target();
                case 5 -> messageText(entry);
                default -> "";
            };
        }

        /**
         * A null entry, or a null or blank message, becomes an empty cell.
         */
        private static String messageText(OperationLogEntry entry) {
            if (entry == null) {
                return "";
            }
            entry.outcome().label();
            String message = entry.message();
            if (message == null || message.isBlank()) {
                return "";
            }
            return message;
        }
    }
}
