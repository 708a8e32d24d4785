/*
 * Shows a report text in a blocking, application-modal window with Copy, Close and an optional
 * Retry button, and reports which way it ended. The Retry listener records `RETRY` in a holder
 * before disposing the window. Every other way of closing leaves the holder at its default
 * `CLOSED`, which `show` returns once `setVisible` unblocks. The icon beside the text is chosen
 * from a `JOptionPane` message type.
 */
package com.vd.tyrix.app.dialog;

import com.vd.txviewer.swing.InvisibleCaret;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

final class OperationReportDialog {

    enum Result {
        CLOSED,
        RETRY
    }

    private OperationReportDialog() {
    }

    /**
     * Blocks until the window is disposed. Null text shows empty, a null or blank title uses the
     * default report title, and a null size uses the owner's medium dialog size.
     */
    static Result show(
            Component parent,
            String text,
            String title,
            int messageType,
            Dimension preferredSize,
            boolean retryAvailable
    ) {
        String report = text == null ? "" : text;
        // A mutable holder lets the Retry listener record the outcome; it starts at `CLOSED`, so
        // Close, Escape and the title-bar close all yield `CLOSED`.
        AtomicReference<Result> result = new AtomicReference<>(Result.CLOSED);
        Window owner = DialogUi.resolveOwner(parent);
        JDialog dialog = new JDialog(
                owner,
                title == null || title.isBlank() ? I18n.tr("dialog.operation_report_title") : title,
                Dialog.ModalityType.APPLICATION_MODAL
        );
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JTextArea textArea = new JTextArea(report);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setCaret(new InvisibleCaret());
        // Placing the caret at 0 makes the scroll pane open at the start of the report rather than
        // at its end.
        textArea.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(preferredSize == null ? DialogUi.mediumDialogSize(owner) : preferredSize);

        JButton retryButton = new JButton(I18n.tr("dialog.operation_report_retry"));
        // When retry is unavailable, the button is hidden and is also omitted from the button row
        // below.
        retryButton.setVisible(retryAvailable);
        retryButton.addActionListener(event -> {
            result.set(Result.RETRY);
            dialog.dispose();
        });

        JButton copyButton = new JButton(I18n.tr("button.copy"));
        copyButton.addActionListener(event -> copyToClipboard(report));
        DialogPrintTargets.registerTextReport(dialog, () -> report);

        JButton closeButton = new JButton(I18n.tr("button.close"));
        closeButton.addActionListener(event -> dialog.dispose());

        JPanel center = new JPanel(new BorderLayout(12, 0));
        Icon icon = iconFor(messageType);
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(JLabel.NORTH);
            center.add(iconLabel, BorderLayout.WEST);
        }
        center.add(scrollPane, BorderLayout.CENTER);

        JPanel buttons = retryAvailable
                ? DialogUi.buttonRow(retryButton, copyButton, closeButton)
                : DialogUi.buttonRow(copyButton, closeButton);

        dialog.setContentPane(DialogUi.contentPanel(null, center, buttons));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocusRestore(dialog, () -> retryAvailable ? retryButton : closeButton);
        // Enter presses Retry when it is offered and Close otherwise.
        dialog.getRootPane().setDefaultButton(retryAvailable ? retryButton : closeButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        // `setVisible` blocks here for the modal window, so `result` is read only after the window
        // is disposed.
        dialog.setVisible(true);
        return result.get();
    }

    private static void copyToClipboard(String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new StringSelection(text == null ? "" : text),
                null
        );
    }

    /**
     * Types other than the four listed, such as `PLAIN_MESSAGE`, give null, and no icon label is
     * added.
     */
    private static Icon iconFor(int messageType) {
        return switch (messageType) {
            case JOptionPane.ERROR_MESSAGE -> UIManager.getIcon("OptionPane.errorIcon");
            case JOptionPane.INFORMATION_MESSAGE -> UIManager.getIcon("OptionPane.informationIcon");
            case JOptionPane.WARNING_MESSAGE -> UIManager.getIcon("OptionPane.warningIcon");
            case JOptionPane.QUESTION_MESSAGE -> UIManager.getIcon("OptionPane.questionIcon");
            default -> null;
        };
    }
}
