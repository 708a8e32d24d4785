/*
 * Shows a non-modal progress window with a status line, a progress bar, item and byte counters,
 * and Background and Cancel buttons, and serves as the runner's foreground view. The buttons only
 * run the callbacks supplied at construction, and the window's close box does nothing, so the job
 * can be left only through those callbacks. setTransferProgress() replaces the status line with
 * the progress message and shows each counter only when its total is positive. It drives the bar
 * from bytes when a byte total is known, otherwise from items, and otherwise leaves it
 * indeterminate.
 */
package com.vd.tyrix.app.archive;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.operations.OperationProgressFormatter;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationProgress;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

final class ArchiveProgressDialog implements ArchiveJobRunner.ArchiveProgressView {
    private final JDialog dialog;
    private final JLabel statusLabel;
    private final JLabel itemProgressLabel;
    private final JLabel byteProgressLabel;
    private final JProgressBar progressBar;
    private final JButton backgroundButton;
    private final JButton cancelButton;

    ArchiveProgressDialog(JFrame parentFrame, String title, String initialStatus, Runnable backgroundAction, Runnable cancelAction) {
        // Non-modal, so showing the dialog does not block the caller, which goes on to launch the
        // worker.
        dialog = new JDialog(parentFrame, title, false);
        // Closing the window does nothing; the user has to choose Background or Cancel.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setAutoRequestFocus(true);

        statusLabel = new JLabel(initialStatus == null || initialStatus.isBlank()
                ? I18n.tr("dialog.archive_progress_message")
                : initialStatus);
        // A single space keeps the label's height reserved while it has nothing to show.
        itemProgressLabel = new JLabel(" ");
        byteProgressLabel = new JLabel(" ");
        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);

        backgroundButton = new JButton(I18n.tr("dialog.operation_background"));
        backgroundButton.addActionListener(e -> {
            if (backgroundAction != null) {
                backgroundAction.run();
            }
        });
        cancelButton = new JButton(I18n.tr("dialog.operation_cancel"));
        cancelButton.addActionListener(e -> {
            if (cancelAction != null) {
                cancelAction.run();
            }
        });

        JPanel center = new JPanel(new BorderLayout(0, 10));
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
        headerPanel.add(statusLabel);
        center.add(headerPanel, BorderLayout.NORTH);
        center.add(DialogUi.progressBarPanel(progressBar), BorderLayout.CENTER);
        JPanel statsPanel = new JPanel(new BorderLayout(8, 0));
        statsPanel.add(itemProgressLabel, BorderLayout.WEST);
        statsPanel.add(byteProgressLabel, BorderLayout.EAST);
        center.add(statsPanel, BorderLayout.SOUTH);

        JPanel content = DialogUi.contentPanel(null, center, DialogUi.buttonRow(
                backgroundButton,
                cancelButton
        ));
        content.setPreferredSize(new Dimension(560, 150));
        dialog.setContentPane(content);
        DialogUi.applyDialogChrome(dialog);
        FocusSupport.installDialogFocus(dialog, () -> backgroundButton);

        // Starts with hidden counters and an indeterminate bar until the first transfer update
        // arrives.
        clearTransferProgress();
        dialog.pack();
        dialog.setLocationRelativeTo(parentFrame);
        DialogUi.fitToScreen(dialog);
    }

    @Override
    public void setStatus(String statusText) {
        statusLabel.setText(statusText == null || statusText.isBlank()
                ? I18n.tr("dialog.archive_progress_message")
                : statusText);
    }

    @Override
    public void setTransferProgress(OperationProgress progress) {
        // A null progress resets the counters and the bar but keeps the current status text.
        if (progress == null) {
            clearTransferProgress();
            return;
        }
        // Transfer updates overwrite any text set through setStatus, and a blank message falls
        // back to the default one.
        statusLabel.setText(progress.message() == null || progress.message().isBlank()
                ? I18n.tr("dialog.archive_progress_message")
                : progress.message());
        if (progress.totalItems() > 0) {
            itemProgressLabel.setText(I18n.tr("dialog.operation_items_progress",
                    progress.processedItems(),
                    progress.totalItems()));
            itemProgressLabel.setVisible(true);
        } else {
            itemProgressLabel.setText(" ");
            itemProgressLabel.setVisible(false);
        }
        if (progress.totalBytes() > 0) {
            byteProgressLabel.setText(OperationProgressFormatter.dialogByteProgressText(progress));
            byteProgressLabel.setVisible(true);
        } else {
            byteProgressLabel.setText(" ");
            byteProgressLabel.setVisible(false);
        }
        updateProgressBar(progress);
    }

    @Override
    public void markCancelling(String statusText) {
        setStatus(statusText);
        // Both buttons are disabled while cancelling, so neither action can be triggered again
        // from the dialog.
        backgroundButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }

    @Override
    public void showDialog() {
        dialog.setVisible(true);
        dialog.toFront();
    }

    @Override
    public void hideDialog() {
        // Hiding keeps the dialog and its state, so showDialog() can bring it back; close()
        // disposes of it for good.
        dialog.setVisible(false);
    }

    @Override
    public void close() {
        dialog.setVisible(false);
        dialog.dispose();
    }

    private void clearTransferProgress() {
        itemProgressLabel.setText(" ");
        itemProgressLabel.setVisible(false);
        byteProgressLabel.setText(" ");
        byteProgressLabel.setVisible(false);
        progressBar.setIndeterminate(true);
        progressBar.setStringPainted(false);
    }

    private void updateProgressBar(OperationProgress progress) {
        // Byte totals take priority over item counts.
        if (progress.totalBytes() > 0) {
            progressBar.setIndeterminate(false);
            progressBar.setMinimum(0);
            progressBar.setMaximum(10_000);
            // Bytes are mapped onto 0..10000, which gives hundredths of a percent: 300 of 1200
            // bytes gives 300 × 10000 / 1200 = 2500, a quarter of the bar. The processed count is
            // capped at the total and the result is clamped, so overshoot or negative counts stay
            // in range.
            long scaled = Math.round((double) Math.min(progress.processedBytes(), progress.totalBytes())
                    * 10_000.0D / (double) progress.totalBytes());
            progressBar.setValue((int) Math.max(0L, Math.min(scaled, 10_000L)));
            progressBar.setStringPainted(true);
            return;
        }
        if (progress.totalItems() > 0) {
            progressBar.setIndeterminate(false);
            progressBar.setMinimum(0);
            // Item counts serve directly as the bar range; with 12 processed of 10 total, the
            // value is capped at 10.
            progressBar.setMaximum(Math.max(progress.totalItems(), 1));
            progressBar.setValue(Math.min(progress.processedItems(), Math.max(progress.totalItems(), 1)));
            progressBar.setStringPainted(true);
            return;
        }
        progressBar.setIndeterminate(true);
        progressBar.setStringPainted(false);
    }
}
