/*
 * Keeps at most one modeless progress window for a running file operation and forwards calls from
 * the operation flow to it. A caller opens it with showProgressDialog, then pushes progress
 * snapshots and execution states through update, swaps the button callbacks with updateControls,
 * hides and re-shows it for background mode, and finally disposes it with hideProgressDialog.
 * Every call other than showProgressDialog does nothing while no window exists. Once cancellation
 * has been asked for, by a click or by a CANCELLED state, the cancel button stays disabled and
 * shows the cancelling text for the rest of the window's life.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationExecutionState;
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

/**
 * Owns the progress dialog instance for operation execution.
 */
public final class OperationProgressDialogs implements OperationProgressDialogsView {

    /**
     * The same width goes to the label when it is built and every time its text is set, so the
     * message never widens the dialog beyond this cap.
     */
    private static final int PROGRESS_MESSAGE_LABEL_WIDTH = 520;

    /**
     * Null before the first show and again after hideProgressDialog; the null checks below turn
     * late or early calls into no-ops.
     */
    private ProgressDialog dialog;

    @Override
    public void showProgressDialog(JFrame owner,
                                   String title,
                                   boolean determinate,
                                   Runnable pauseAction,
                                   Runnable backgroundAction,
                                   Runnable cancelAction,
                                   OperationExecutionState initialState) {
        // The constructor sets up the buttons with a RUNNING state, so the caller's initial state
        // is applied here, before the window becomes visible.
        dialog = new ProgressDialog(owner, title, determinate, pauseAction, backgroundAction, cancelAction);
        dialog.setState(initialState);
        dialog.showDialog();
    }

    @Override
    public void update(OperationProgress progress, OperationExecutionState state) {
        // Updates that arrive before the dialog is shown or after it is closed are dropped
        // silently.
        if (dialog == null) {
            return;
        }
        // A null snapshot keeps the last shown numbers, but the state below is still applied.
        if (progress != null) {
            dialog.update(progress);
        }
        // Applied after the progress redraw so that a PAUSED state overrides the bar settings that
        // update just made.
        dialog.setState(state);
    }

    @Override
    public void updateControls(Runnable pauseAction,
                               Runnable backgroundAction,
                               Runnable cancelAction,
                               OperationExecutionState state) {
        if (dialog != null) {
            dialog.updateControls(pauseAction, backgroundAction, cancelAction, state);
        }
    }

    @Override
    public void hideProgressDialog() {
        if (dialog != null) {
            dialog.close();
            // A disposed JDialog is not reused, so the field is cleared and the next show builds a
            // new window.
            dialog = null;
        }
    }

    @Override
    public void sendToBackground() {
        if (dialog != null) {
            // Only hides the window; it keeps its state and still takes updates while hidden, so
            // restoring shows current numbers.
            dialog.hideDialog();
        }
    }

    @Override
    public void restoreFromBackground(OperationExecutionState state) {
        if (dialog != null) {
            // The state is set before showing so that the pause label and bar are already correct
            // when the window reappears.
            dialog.setState(state);
            dialog.showDialog();
        }
    }

    /**
     * Wraps one JDialog. The three actions are mutable fields that the button listeners read at
     * click time, so updateControls can swap them without registering listeners again.
     */
    private static final class ProgressDialog {

        private final JDialog dialog;
        private final boolean determinate;
        private final JLabel messageLabel;
        private final JLabel itemProgressLabel;
        private final JLabel byteProgressLabel;
        private final JProgressBar progressBar;
        private final JButton pauseButton;
        private final JButton backgroundButton;
        private final JButton cancelButton;
        private Runnable pauseAction;
        private Runnable backgroundAction;
        private Runnable cancelAction;
        private OperationProgress currentProgress;
        /**
         * A latch that only markCancellationRequested sets and nothing clears; update and
         * updateControls check it so the cancel button is never enabled again.
         */
        private boolean cancellationRequested;

        private ProgressDialog(JFrame owner,
                               String title,
                               boolean determinate,
                               Runnable pauseAction,
                               Runnable backgroundAction,
                               Runnable cancelAction) {
            this.determinate = determinate;

            // Modeless, so the owner frame stays usable while the operation runs.
            dialog = new JDialog(owner, title, false);
            // The window's close control does nothing; the window goes away only through the outer
            // hide and close calls.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setAutoRequestFocus(true);

            messageLabel = DialogUi.cappedWidthLabel(" ", PROGRESS_MESSAGE_LABEL_WIDTH);
            itemProgressLabel = new JLabel(" ");
            // Starts with the formatter's zero-of-zero text, but the label stays hidden until a
            // snapshot with a byte total arrives.
            byteProgressLabel = new JLabel(OperationProgressFormatter.dialogByteProgressText(null));
            progressBar = new JProgressBar();
            // A determinate dialog shows the percentage string, while an indeterminate one only
            // animates the bar.
            progressBar.setStringPainted(determinate);
            progressBar.setIndeterminate(!determinate);

            pauseButton = new JButton(I18n.tr("dialog.operation_pause"));
            pauseButton.addActionListener(e -> {
                if (this.pauseAction != null) {
                    this.pauseAction.run();
                }
            });

            backgroundButton = new JButton(I18n.tr("dialog.operation_background"));
            backgroundButton.addActionListener(e -> {
                if (this.backgroundAction != null) {
                    this.backgroundAction.run();
                }
            });

            cancelButton = new JButton(I18n.tr("dialog.operation_cancel"));
            cancelButton.addActionListener(e -> {
                // The latch is set before the callback runs, so the button is disabled and
                // relabelled even if the action is slow or throws.
                markCancellationRequested();
                if (this.cancelAction != null) {
                    this.cancelAction.run();
                }
            });

            JPanel messagePanel = new JPanel();
            messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
            messagePanel.add(messageLabel);

            JPanel progressRow = new JPanel(new BorderLayout(8, 8));
            progressRow.add(DialogUi.progressBarPanel(progressBar), BorderLayout.CENTER);

            JPanel statsRow = new JPanel(new BorderLayout(8, 0));
            statsRow.add(itemProgressLabel, BorderLayout.WEST);
            statsRow.add(byteProgressLabel, BorderLayout.EAST);
            byteProgressLabel.setVisible(false); // Hidden until a byte total is known.

            JPanel buttonsRow = DialogUi.buttonRow(pauseButton, backgroundButton, cancelButton);

            JPanel center = new JPanel(new BorderLayout(10, 10));
            center.add(messagePanel, BorderLayout.NORTH);
            center.add(progressRow, BorderLayout.CENTER);
            center.add(statsRow, BorderLayout.SOUTH);

            JPanel content = DialogUi.contentPanel(null, center, buttonsRow);
            content.setPreferredSize(new Dimension(560, 150));
            dialog.setContentPane(content);
            DialogUi.applyDialogChrome(dialog);
            FocusSupport.installDialogFocus(dialog, () -> backgroundButton);

            // Packing happens after this call because showing or hiding the pause and cancel
            // buttons changes the preferred size.
            updateControls(pauseAction, backgroundAction, cancelAction, OperationExecutionState.RUNNING);
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
            DialogUi.fitToScreen(dialog);
        }

        private void updateControls(Runnable newPauseAction,
                                    Runnable newBackgroundAction,
                                    Runnable newCancelAction,
                                    OperationExecutionState state) {
            this.pauseAction = newPauseAction;
            this.backgroundAction = newBackgroundAction;
            this.cancelAction = newCancelAction;
            // Pause and cancel disappear when they have no action, but background only greys out
            // and keeps its place. A hidden pause button also makes setState skip all pause
            // handling.
            this.pauseButton.setVisible(newPauseAction != null);
            this.backgroundButton.setEnabled(newBackgroundAction != null);
            this.cancelButton.setVisible(newCancelAction != null);
            // After cancellation has been requested, a newly supplied cancel action does not turn
            // the button back on.
            if (!cancellationRequested) {
                cancelButton.setEnabled(newCancelAction != null);
            }
            setState(state);
            dialog.pack();
            DialogUi.fitToScreen(dialog);
        }

        private void update(OperationProgress progress) {
            // Kept so that setState can redraw the bar from real numbers when the operation leaves
            // PAUSED.
            this.currentProgress = progress;
            DialogUi.setCappedWidthLabelText(
                    messageLabel,
                    safeMessage(progress.message()),
                    PROGRESS_MESSAGE_LABEL_WIDTH);
            updateProgressBar(progress);
            // With no item total the label is blanked and hidden, so no count from an earlier
            // snapshot stays on screen.
            if (progress.totalItems() > 0) {
                itemProgressLabel.setText(I18n.tr(
                        "dialog.operation_items_progress",
                        progress.processedItems(), progress.totalItems()));
                itemProgressLabel.setVisible(true);
            } else {
                itemProgressLabel.setText(" ");
                itemProgressLabel.setVisible(false);
            }
            if (progress.totalBytes() > 0L) {
                byteProgressLabel.setText(OperationProgressFormatter.dialogByteProgressText(progress));
                byteProgressLabel.setVisible(true);
            } else {
                byteProgressLabel.setText(" ");
                byteProgressLabel.setVisible(false);
            }
            // Re-applied on every snapshot; while the cancel action is null the button is hidden
            // anyway.
            cancelButton.setEnabled(!cancellationRequested);
        }

        private void updateProgressBar(OperationProgress progress) {
            // Clears any paused look: the bar is enabled again, and a null string makes the bar
            // paint its default percentage.
            progressBar.setEnabled(true);
            progressBar.setString(null);
            // Both the dialog's determinate flag and a known total are required. For example, a
            // determinate dialog whose snapshot has totalBytes 0 and totalItems 0 still shows an
            // animated bar.
            if (determinate && hasKnownTotal(progress)) {
                progressBar.setIndeterminate(false);
                progressBar.setMinimum(0);
                progressBar.setMaximum(progressBarMaximum(progress));
                progressBar.setValue(progressBarValue(progress));
                progressBar.setStringPainted(true);
            } else {
                progressBar.setIndeterminate(true);
                progressBar.setStringPainted(false);
            }
        }

        private void setState(OperationExecutionState state) {
            // A CANCELLED state from the operation latches the same cancelling look as a click on
            // the button.
            if (state == OperationExecutionState.CANCELLED) {
                markCancellationRequested();
            }
            // Without a pause action, states have no effect on the label or the bar.
            if (!pauseButton.isVisible()) {
                return;
            }
            pauseButton.setText(I18n.tr(
                    state == OperationExecutionState.PAUSED
                            ? "dialog.operation_resume"
                            : "dialog.operation_pause"));

            // While paused, the bar is disabled and frozen, and it shows the paused text instead
            // of a percentage.
            if (state == OperationExecutionState.PAUSED) {
                progressBar.setEnabled(false);
                progressBar.setIndeterminate(false);
                progressBar.setStringPainted(true);
                progressBar.setString(I18n.tr("dialog.operation_paused"));
            } else {
                // If no snapshot has arrived yet, currentProgress is null, hasKnownTotal returns
                // false and the bar animates.
                updateProgressBar(currentProgress);
            }
        }

        private void markCancellationRequested() {
            cancellationRequested = true;
            cancelButton.setText(I18n.tr("dialog.operation_cancelling"));
            cancelButton.setEnabled(false);
        }

        private void showDialog() {
            dialog.setVisible(true);
            // toFront raises the window above its owner when it is restored from the background.
            dialog.toFront();
        }

        private void hideDialog() {
            dialog.setVisible(false);
        }

        private void close() {
            dialog.setVisible(false);
            // Disposing releases the native window.
            dialog.dispose();
        }

        /**
         * Bytes take priority and use a fixed 0 to 10000 scale, which gives steps of 0.01 percent.
         * Otherwise the maximum is the item count, at least 1 so the bar's range is never empty.
         */
        private int progressBarMaximum(OperationProgress progress) {
            if (progress.totalBytes() > 0L) {
                return 10000;
            }
            return Math.max(progress.totalItems(), 1);
        }

        private int progressBarValue(OperationProgress progress) {
            if (progress.totalBytes() > 0L) {
                // Processed bytes are capped at the total before scaling, and the result is
                // clamped to 0 to 10000. Example: 3 of 8 bytes gives 3 × 10000 / 8 = 3750, and
                // 12000 of 10000 gives 10000.
                long value = Math.round(
                        (Math.min(progress.processedBytes(), progress.totalBytes()) * 10000.0) / progress.totalBytes());
                return (int) Math.max(0L, Math.min(value, 10000L));
            }
            // Items are capped at the same maximum as progressBarMaximum; for example, 7 processed
            // of 5 total shows 5.
            return Math.min(progress.processedItems(), Math.max(progress.totalItems(), 1));
        }

        private boolean hasKnownTotal(OperationProgress progress) {
            // Null-safe because setState passes currentProgress, which is null before the first
            // update.
            return progress != null && (progress.totalBytes() > 0L || progress.totalItems() > 0);
        }
    }

    private static String safeMessage(String message) {
        // Null or blank messages become the same single-space placeholder the label is created
        // with, so the label never gets empty text.
        return message == null || message.isBlank() ? " " : message;
    }
}
