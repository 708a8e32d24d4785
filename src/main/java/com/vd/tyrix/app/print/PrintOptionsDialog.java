/*
 * Shows a modal dialog for picking a printer, the number of copies and the pages to print, and
 * returns the choice as a PrintRequest. show builds an instance, and showDialog blocks inside
 * setVisible until the dialog is disposed. The result is whatever submit stored, and it is empty
 * after cancel, Escape or closing the window. Both action buttons validate through buildRequest;
 * invalid input keeps the dialog open with a message in the status label.
 */
package com.vd.tyrix.app.print;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.print.PrintDocument;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.print.PrintService;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Tyrix print form for printer, copies and page range.
 */
final class PrintOptionsDialog {
    /**
     * Upper bound for the page spinners when the document reports no positive page count.
     */
    private static final int UNKNOWN_PAGE_LIMIT = 9999;

    private final int currentPageIndex;
    /**
     * -1 without a document. maxPageNumber and defaultToPage treat any value of 0 or less as
     * unknown.
     */
    private final int pageCount;
    private final JComboBox<PrinterOption> printerCombo;
    /**
     * Copies range from 1 to 999 and start at 1.
     */
    private final JSpinner copiesSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));
    private final JRadioButton allPagesButton = new JRadioButton(I18n.tr("print.pages_all"), true);
    private final JRadioButton currentPageButton = new JRadioButton(I18n.tr("print.pages_current"));
    private final JRadioButton rangeButton = new JRadioButton(I18n.tr("print.pages_range"));
    private final JSpinner fromPageSpinner;
    private final JSpinner toPageSpinner;
    private final JLabel statusLabel = new JLabel(" ");

    /**
     * Set only by a successful submit; it stays null on cancel, so showDialog returns empty.
     */
    private PrintRequest selectedRequest;

    private PrintOptionsDialog(PrintDocument document, int currentPageIndex) {
        this.currentPageIndex = Math.max(0, currentPageIndex);
        this.pageCount = document == null ? -1 : document.pageCount();
        this.printerCombo = new JComboBox<>(printerOptions().toArray(PrinterOption[]::new));
        // The spinners read pageCount through maxPageNumber, so they must be built after pageCount
        // is assigned. Otherwise they would see 0 and use the 9999 limit.
        this.fromPageSpinner = pageSpinner(this.currentPageIndex + 1);
        this.toPageSpinner = pageSpinner(defaultToPage());

        // With no printers the combo is disabled, and formPanel shows a message label in its
        // place.
        printerCombo.setEnabled(printerCombo.getItemCount() > 0);
        statusLabel.setForeground(UiStateColors.validationErrorText());
    }

    static Optional<PrintRequest> show(Component parent, PrintDocument document, int currentPageIndex) {
        PrintOptionsDialog printOptions = new PrintOptionsDialog(document, currentPageIndex);
        return printOptions.showDialog(parent);
    }

    private Optional<PrintRequest> showDialog(Component parent) {
        Window owner = DialogUi.resolveOwner(parent);
        // Application modality makes setVisible below block until dispose, which is what lets
        // showDialog read selectedRequest afterwards.
        JDialog dialog = new JDialog(owner, I18n.tr("print.dialog_title"), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JButton printButton = new JButton(I18n.tr("print.start"));
        JButton systemButton = new JButton(I18n.tr("print.system_settings"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        printButton.addActionListener(event -> submit(dialog, false));
        // The system-settings path skips the printer check in buildRequest, so it can go ahead
        // without a printer.
        systemButton.addActionListener(event -> submit(dialog, true));
        cancelButton.addActionListener(event -> dialog.dispose());

        JPanel bottom = new JPanel(new BorderLayout(8, 0));
        bottom.add(statusLabel, BorderLayout.CENTER);
        bottom.add(DialogUi.buttonRow(systemButton, printButton, cancelButton), BorderLayout.EAST);

        dialog.setContentPane(DialogUi.contentPanel(null, formPanel(), bottom));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        dialog.pack();
        dialog.setMinimumSize(new Dimension(460, dialog.getPreferredSize().height));
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        // Run once before showing so the range spinners start disabled while "all pages" is
        // preselected.
        updateRangeControls();
        dialog.setVisible(true);
        return Optional.ofNullable(selectedRequest);
    }

    private JPanel formPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;

        int row = 0;
        addLabel(panel, gbc, row, I18n.tr("print.printer"));
        Component printerComponent = printerCombo.getItemCount() == 0
                ? new JLabel(I18n.tr("print.no_printers"))
                : printerCombo;
        // The label and field share a row, so row advances only after the field.
        addField(panel, gbc, row++, printerComponent);

        addLabel(panel, gbc, row, I18n.tr("print.copies"));
        addField(panel, gbc, row++, copiesSpinner);

        // The pages heading spans both columns with a larger top inset. The shared constraints are
        // then restored because the helpers reuse the same object.
        gbc.gridx = 0;
        gbc.gridy = row++;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(14, 4, 4, 4);
        panel.add(new JLabel(I18n.tr("print.pages")), gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(4, 4, 4, 4);

        // The group makes the three choices exclusive, and each listener re-syncs which spinners
        // are enabled.
        ButtonGroup pageGroup = new ButtonGroup();
        pageGroup.add(allPagesButton);
        pageGroup.add(currentPageButton);
        pageGroup.add(rangeButton);
        allPagesButton.addActionListener(event -> updateRangeControls());
        currentPageButton.addActionListener(event -> updateRangeControls());
        rangeButton.addActionListener(event -> updateRangeControls());

        addField(panel, gbc, row++, allPagesButton);
        addField(panel, gbc, row++, currentPageButton);

        JPanel rangePanel = new JPanel(new GridBagLayout());
        GridBagConstraints rangeGbc = new GridBagConstraints();
        rangeGbc.insets = new Insets(0, 0, 0, 6);
        rangeGbc.gridx = 0;
        rangePanel.add(rangeButton, rangeGbc);
        rangeGbc.gridx++;
        rangePanel.add(new JLabel(I18n.tr("print.pages_from")), rangeGbc);
        rangeGbc.gridx++;
        rangePanel.add(fromPageSpinner, rangeGbc);
        rangeGbc.gridx++;
        rangePanel.add(new JLabel(I18n.tr("print.pages_to")), rangeGbc);
        rangeGbc.gridx++;
        rangePanel.add(toPageSpinner, rangeGbc);
        // The range row is last, so row is not advanced.
        addField(panel, gbc, row, rangePanel);

        return panel;
    }

    /**
     * Both helpers reset every constraint they depend on, since the same GridBagConstraints is
     * mutated between calls.
     */
    private static void addLabel(JPanel panel, GridBagConstraints gbc, int row, String text) {
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(text), gbc);
    }

    private static void addField(JPanel panel, GridBagConstraints gbc, int row, Component field) {
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, gbc);
    }

    private void submit(JDialog dialog, boolean useSystemDialog) {
        PrintRequest request = buildRequest(useSystemDialog);
        // Invalid input returns without disposing, leaving the dialog open with the status
        // message.
        if (request == null) {
            return;
        }
        selectedRequest = request;
        dialog.dispose();
    }

    private PrintRequest buildRequest(boolean useSystemDialog) {
        PrintService printService = selectedPrintService();
        // Direct printing needs a printer; the system-dialog request may carry a null service.
        if (!useSystemDialog && printService == null) {
            statusLabel.setText(I18n.tr("print.no_printer_selected"));
            return null;
        }

        PageSelection pages = selectedPages();
        if (pages == null) {
            statusLabel.setText(I18n.tr("print.invalid_range"));
            return null;
        }

        int copies = ((Number) copiesSpinner.getValue()).intValue();
        return new PrintRequest(printService, copies, pages, useSystemDialog);
    }

    private PageSelection selectedPages() {
        if (allPagesButton.isSelected()) {
            return PageSelection.all();
        }
        if (currentPageButton.isSelected()) {
            return PageSelection.current(currentPageIndex);
        }
        // The spinners are 1-based and converted to 0-based below. Example: from 2 to 5 gives
        // PageSelection.range(1, 4).
        int from = ((Number) fromPageSpinner.getValue()).intValue();
        int to = ((Number) toPageSpinner.getValue()).intValue();
        int max = maxPageNumber();
        // Each spinner model bounds its own value, but only this check catches "to" being below
        // "from".
        if (from < 1 || to < from || to > max) {
            return null;
        }
        return PageSelection.range(from - 1, to - 1);
    }

    private PrintService selectedPrintService() {
        Object selection = printerCombo.getSelectedItem();
        // An empty combo has no selected item, which yields a null service.
        return selection instanceof PrinterOption option ? option.printService : null;
    }

    private void updateRangeControls() {
        boolean rangeEnabled = rangeButton.isSelected();
        fromPageSpinner.setEnabled(rangeEnabled);
        toPageSpinner.setEnabled(rangeEnabled);
    }

    private JSpinner pageSpinner(int value) {
        // The start value is clamped into 1..max. Example: a current page of 8 in a 3-page
        // document starts at 3.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(Math.max(1, Math.min(value, maxPageNumber())), 1, maxPageNumber(), 1));
        spinner.setPreferredSize(new Dimension(72, spinner.getPreferredSize().height));
        return spinner;
    }

    private int defaultToPage() {
        // Without a known count, the "to" spinner defaults to the current page.
        return pageCount > 0 ? pageCount : currentPageIndex + 1;
    }

    private int maxPageNumber() {
        return pageCount > 0 ? pageCount : UNKNOWN_PAGE_LIMIT;
    }

    private static List<PrinterOption> printerOptions() {
        Map<String, PrinterOption> options = new LinkedHashMap<>();
        // The default printer is inserted first. Keying by name with putIfAbsent keeps it at the
        // top and lists each printer name once.
        PrintService defaultService = PrinterJob.getPrinterJob().getPrintService();
        if (defaultService != null) {
            options.put(defaultService.getName(), new PrinterOption(defaultService));
        }
        for (PrintService service : PrinterJob.lookupPrintServices()) {
            if (service != null) {
                options.putIfAbsent(service.getName(), new PrinterOption(service));
            }
        }
        return new ArrayList<>(options.values());
    }

    /**
     * toString supplies the printer name that the combo box displays.
     */
    private record PrinterOption(PrintService printService) {
        @Override
        public String toString() {
            return printService.getName();
        }
    }
}
