/*
 * Runs one directory comparison on a SwingWorker as an activity job. While it runs, the user can
 * cancel it or send it between a modeless progress dialog and the background. start must be called
 * first: it stores the job context, shows the job as running in the foreground, creates the worker
 * and the dialog, then executes the worker. When the worker finishes, done() either shows the
 * result dialog (foreground), publishes a completion or failure outcome on the job context
 * (background), or silently removes the job (cancelled). State is shared across threads through
 * volatile fields and atomic flags, because progress callbacks and cancellation can arrive off the
 * EDT.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.activity.ActivityJobContext;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.app.activity.ActivityJobVisibility;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.DirectoryCompareProgress;
import com.vd.tyrix.operations.DirectoryCompareResult;
import com.vd.tyrix.operations.DirectoryCompareService;
import com.vd.tyrix.operations.DirectorySyncPlan;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class DirectoryCompareJobRunner {
    private static final int PROGRESS_PATH_LABEL_WIDTH = 500;

    private final JFrame parent;
    private final PanelLocation leftRoot;
    private final PanelLocation rightRoot;
    private final boolean includeHiddenFiles;
    private final DirectoryCompareService compareService;
    private final AppDialogService dialogService;
    private final Predicate<DirectorySyncPlan> syncPlanHandler;
    private final Runnable recompareHandler;
    /**
     * Set by cancel() and read by the compare's cancellation check and by done(). It is a separate
     * flag from the worker's own cancelled state so the request is visible even before or apart
     * from the worker interrupt.
     */
    private final AtomicBoolean cancellationRequested = new AtomicBoolean();

    private volatile ActivityJobContext jobContext;
    private volatile SwingWorker<DirectoryCompareResult, Void> worker;
    private volatile DirectoryCompareProgressDialog dialog;
    private volatile DirectoryCompareProgress latestProgress;
    /**
     * True while an EDT task that refreshes the dialog is queued; used to coalesce progress
     * updates.
     */
    private final AtomicBoolean progressUpdateScheduled = new AtomicBoolean();

    DirectoryCompareJobRunner(
            JFrame parent,
            PanelLocation leftRoot,
            PanelLocation rightRoot,
            boolean includeHiddenFiles,
            DirectoryCompareService compareService,
            AppDialogService dialogService,
            Predicate<DirectorySyncPlan> syncPlanHandler,
            Runnable recompareHandler
    ) {
        this.parent = parent;
        this.leftRoot = leftRoot;
        this.rightRoot = rightRoot;
        this.includeHiddenFiles = includeHiddenFiles;
        this.compareService = compareService == null ? new DirectoryCompareService() : compareService;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.syncPlanHandler = syncPlanHandler;
        this.recompareHandler = recompareHandler;
    }

    void start(ActivityJobContext jobContext) {
        this.jobContext = jobContext;
        // The flag is reset here so a runner that is started again does not begin already
        // cancelled.
        cancellationRequested.set(false);
        jobContext.showRunningInForeground(null, this::cancel, this::sendToBackground);

        SwingWorker<DirectoryCompareResult, Void> compareWorker = new SwingWorker<DirectoryCompareResult, Void>() {
            @Override
            protected DirectoryCompareResult doInBackground() throws Exception {
                // The cancellation check lets the compare service stop cooperatively when either
                // cancel() was called or the worker itself was cancelled.
                return compareService.compare(
                        leftRoot,
                        rightRoot,
                        includeHiddenFiles,
                        DirectoryCompareJobRunner.this::updateProgress,
                        () -> cancellationRequested.get() || isCancelled()
                );
            }

            @Override
            protected void done() {
                // As a SwingWorker callback, done() runs on the EDT. The progress dialog is closed
                // first so it never stays open over a result or error dialog.
                DirectoryCompareProgressDialog currentDialog = dialog;
                if (currentDialog != null) {
                    currentDialog.close();
                    dialog = null;
                }
                try {
                    // A cancelled run removes the job without showing any result or error; get()
                    // is not called, since it would throw for a cancelled worker.
                    if (isCancelled() || cancellationRequested.get()) {
                        removeJob();
                        return;
                    }
                    DirectoryCompareResult result = get();
                    if (isBackgrounded()) {
                        publishBackgroundCompletion(result);
                        return;
                    }
                    dialogService.showDirectoryCompareResult(parent, result, syncPlanHandler, recompareHandler);
                    removeJob();
                } catch (InterruptedException ex) {
                    // Restores the interrupt status that get() consumed before discarding the job.
                    Thread.currentThread().interrupt();
                    removeJob();
                } catch (ExecutionException ex) {
                    // Unwraps the compare's own exception; if no cause is attached, the wrapper
                    // itself is reported.
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    // Interrupted I/O after a cancel is treated as cancellation: the job is removed
                    // without an error.
                    if (cause instanceof InterruptedIOException && cancellationRequested.get()) {
                        removeJob();
                        return;
                    }
                    if (isBackgrounded()) {
                        publishBackgroundFailure(cause);
                        return;
                    }
                    showFailure(cause);
                    removeJob();
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    showFailure(cause);
                    removeJob();
                }
            }
        };
        // The worker is published before the dialog is shown, so the dialog's cancel and
        // background buttons already find a worker to act on.
        worker = compareWorker;
        dialog = DirectoryCompareProgressDialog.show(
                parent,
                leftRoot.displayPath(),
                rightRoot.displayPath(),
                ignored -> cancel(),
                ignored -> sendToBackground()
        );
        compareWorker.execute();
    }

    // Coalesces dialog updates so at most one is pending on the EDT at a time.
    private void updateProgress(DirectoryCompareProgress progress) {
        // Records the latest snapshot on every call, so a queued refresh always shows the newest
        // progress rather than the one that scheduled it.
        latestProgress = progress;
        ActivityJobContext currentContext = jobContext;
        if (currentContext != null) {
            // The job context's progress text is updated on every call; only the dialog refresh is
            // throttled.
            currentContext.setProgressText(directoryCompareProgressText(progress));
        }
        // compareAndSet lets only one refresh be queued. If 100 callbacks arrive before the EDT
        // runs it, one task runs and displays the 100th snapshot.
        if (dialog != null && progress != null && progressUpdateScheduled.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(() -> {
                // The flag is cleared before reading latestProgress, so a callback arriving during
                // the refresh queues another task instead of being lost.
                progressUpdateScheduled.set(false);
                DirectoryCompareProgressDialog currentDialog = dialog;
                DirectoryCompareProgress currentProgress = latestProgress;
                if (currentDialog != null && currentProgress != null) {
                    currentDialog.updateProgress(currentProgress);
                }
            });
        }
    }

    private boolean isBackgrounded() {
        ActivityJobContext currentContext = jobContext;
        return currentContext != null && currentContext.visibility() == ActivityJobVisibility.BACKGROUND;
    }

    private boolean isRunning() {
        SwingWorker<DirectoryCompareResult, Void> currentWorker = worker;
        // False both before start assigns a worker and after the worker finishes.
        return currentWorker != null && !currentWorker.isDone();
    }

    private void restoreFromBackground() {
        ActivityJobContext currentContext = jobContext;
        // Restoring applies only to a job that is backgrounded and still running; otherwise the
        // call does nothing.
        if (currentContext == null
                || currentContext.visibility() != ActivityJobVisibility.BACKGROUND
                || !isRunning()) {
            return;
        }
        currentContext.showRunningInForeground(null, this::cancel, this::sendToBackground);
        // A fresh dialog is created because sendToBackground disposed the previous one.
        dialog = DirectoryCompareProgressDialog.show(
                parent,
                leftRoot.displayPath(),
                rightRoot.displayPath(),
                ignored -> cancel(),
                ignored -> sendToBackground()
        );
        // Seeds the new dialog with the last known progress so it does not show an empty path and
        // zero items until the next callback.
        if (latestProgress != null) {
            dialog.updateProgress(latestProgress);
        }
    }

    private void sendToBackground() {
        ActivityJobContext currentContext = jobContext;
        // Does nothing if the job is already in the background or the worker has finished, so
        // repeated clicks are harmless.
        if (currentContext == null
                || currentContext.visibility() == ActivityJobVisibility.BACKGROUND
                || !isRunning()) {
            return;
        }
        DirectoryCompareProgressDialog currentDialog = dialog;
        if (currentDialog != null) {
            currentDialog.close();
            dialog = null;
        }
        // The background entry offers restore and cancel, which lead back to restoreFromBackground
        // and cancel.
        currentContext.showRunningInBackground(
                I18n.tr("status.background_compare_running"),
                this::restoreFromBackground,
                this::cancel
        );
    }

    private void cancel() {
        // The flag is set before interrupting the worker, so done() and the InterruptedIOException
        // check treat the outcome as a cancellation.
        cancellationRequested.set(true);
        SwingWorker<DirectoryCompareResult, Void> currentWorker = worker;
        if (currentWorker != null && !currentWorker.isDone()) {
            // cancel(true) interrupts the worker thread, which can make blocking I/O in the
            // compare fail with InterruptedIOException.
            currentWorker.cancel(true);
        }
    }

    private void publishBackgroundCompletion(DirectoryCompareResult result) {
        ActivityJobContext currentContext = jobContext;
        // After removeJob the context is null, and a late completion is dropped.
        if (currentContext == null) {
            return;
        }
        // The message carries the difference count, or 0 for a null result. The outcome's action
        // reopens the full result dialog on demand.
        currentContext.showCompleted(new ActivityJobOutcome(
                I18n.tr("status.background_compare_complete", result == null ? 0 : result.summary().differences()),
                () -> dialogService.showDirectoryCompareResult(parent, result, syncPlanHandler, recompareHandler)
        ));
    }

    private void publishBackgroundFailure(Throwable failure) {
        ActivityJobContext currentContext = jobContext;
        if (currentContext == null) {
            return;
        }
        currentContext.showFailed(new ActivityJobOutcome(
                I18n.tr("status.background_compare_failed"),
                () -> showFailure(failure)
        ));
    }

    private void showFailure(Throwable failure) {
        dialogService.showMessage(
                parent,
                failure == null ? "" : failure.getMessage(),
                I18n.tr("dialog.directory_compare_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private static String directoryCompareProgressText(DirectoryCompareProgress progress) {
        if (progress == null) {
            return null;
        }
        // Negative scanned counts are clamped to 0; a null progress gives null text.
        return I18n.tr("activity.progress.scanned_items", Math.max(0, progress.scannedItems()));
    }

    private void removeJob() {
        DirectoryCompareProgressDialog currentDialog = dialog;
        if (currentDialog != null) {
            currentDialog.close();
            dialog = null;
        }
        ActivityJobContext currentContext = jobContext;
        // The context is cleared before remove() so that later calls from this runner, such as
        // isBackgrounded or the publish methods, see no job.
        jobContext = null;
        if (currentContext != null) {
            currentContext.remove();
        }
    }

    /**
     * Wraps the modeless progress window. An instance whose fields are all null acts as an inert
     * dialog whose updates and close do nothing.
     */
    private static final class DirectoryCompareProgressDialog {
        private final JDialog dialog;
        private final JLabel currentPathLabel;
        private final JLabel scannedItemsLabel;

        private DirectoryCompareProgressDialog(
                JDialog dialog,
                JLabel currentPathLabel,
                JLabel scannedItemsLabel
        ) {
            this.dialog = dialog;
            this.currentPathLabel = currentPathLabel;
            this.scannedItemsLabel = scannedItemsLabel;
        }

        static DirectoryCompareProgressDialog show(
                JFrame parent,
                String leftRoot,
                String rightRoot,
                Consumer<Boolean> cancelHandler,
                Consumer<Boolean> backgroundHandler
        ) {
            // Without a parent frame no window is created and the inert instance is returned.
            if (parent == null) {
                return new DirectoryCompareProgressDialog(null, null, null);
            }
            JDialog dialog = new JDialog(parent, I18n.tr("dialog.directory_compare_title"), false);
            // The window's close button is disabled, so the dialog goes away only through its own
            // buttons or when the runner closes it.
            dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

            JLabel rootLabel = DialogUi.cappedWidthLabel(
                    I18n.tr("dialog.directory_compare_roots", leftRoot, rightRoot),
                    PROGRESS_PATH_LABEL_WIDTH
            );
            JLabel currentPathLabel = DialogUi.cappedWidthLabel(
                    I18n.tr("dialog.directory_compare_current_path", ""),
                    PROGRESS_PATH_LABEL_WIDTH
            );
            JLabel scannedItemsLabel = new JLabel(I18n.tr("dialog.directory_compare_scanned_items", 0));
            JProgressBar progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            JButton backgroundButton = new JButton(I18n.tr("dialog.operation_background"));
            JButton cancelButton = new JButton(I18n.tr("dialog.operation_cancel"));
            // Both handlers receive true, and the callbacks in this runner ignore that value.
            backgroundButton.addActionListener(e -> backgroundHandler.accept(true));
            cancelButton.addActionListener(e -> cancelHandler.accept(true));

            JPanel header = new JPanel(new GridLayout(0, 1, 0, 4));
            header.add(rootLabel);
            header.add(currentPathLabel);
            header.add(scannedItemsLabel);

            JPanel panel = DialogUi.contentPanel(
                    header,
                    DialogUi.progressBarPanel(progressBar),
                    DialogUi.buttonRow(backgroundButton, cancelButton)
            );
            panel.setPreferredSize(new Dimension(560, 168));
            dialog.setContentPane(panel);
            FocusSupport.installDialogFocus(dialog, () -> backgroundButton);
            DialogUi.applyDialogChrome(dialog);
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            DialogUi.fitToScreen(dialog);
            dialog.setVisible(true);
            return new DirectoryCompareProgressDialog(dialog, currentPathLabel, scannedItemsLabel);
        }

        void updateProgress(DirectoryCompareProgress progress) {
            if (dialog == null || currentPathLabel == null || scannedItemsLabel == null || progress == null) {
                return;
            }
            Runnable updateLabels = () -> {
                DialogUi.setCappedWidthLabelText(
                        currentPathLabel,
                        I18n.tr("dialog.directory_compare_current_path", progress.displayPath()),
                        PROGRESS_PATH_LABEL_WIDTH
                );
                scannedItemsLabel.setText(I18n.tr("dialog.directory_compare_scanned_items", progress.scannedItems()));
            };
            // Label changes run on the EDT, either at once or queued, because this method may be
            // called from other threads.
            if (SwingUtilities.isEventDispatchThread()) {
                updateLabels.run();
            } else {
                SwingUtilities.invokeLater(updateLabels);
            }
        }

        void close() {
            // The dialog is hidden before it is disposed. For the inert instance, close does
            // nothing.
            if (dialog != null) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }
    }
}
