/*
 * Runs one archive job on a SwingWorker and keeps a progress window and an activity-list entry in
 * step with it. start() records the activity context, opens the progress view and launches the
 * worker. The work receives an ArchiveProgress whose calls push status and transfer figures to
 * both displays, and which throws CancellationException once a cancel is requested or the thread
 * is interrupted. Either display can move the job between foreground and background or cancel it,
 * and when the worker ends, handleFinished() sorts the outcome into cancellation, failure or
 * success and routes it to the foreground callback or to the background activity entry. The
 * volatile fields are the state shared between the event thread and the worker thread.
 */
package com.vd.tyrix.app.archive;

import com.vd.tyrix.app.activity.ActivityJobContext;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.operations.OperationProgressFormatter;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationProgress;

import java.awt.Component;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class ArchiveJobRunner<T> {
    /**
     * Unit of archive work that runs off the event thread and receives the progress hooks; any
     * exception it throws is reported as a failure unless a cancellation applies.
     */
    @FunctionalInterface
    interface ArchiveWork<T> {
        T run(ArchiveProgress progress) throws Exception;
    }

    /**
     * Progress hooks handed to the work. Only the status update must be implemented, and the
     * defaults make transfer updates and cancellation checks no-ops.
     */
    @FunctionalInterface
    interface ArchiveProgress {
        void updateStatus(String statusText);

        default void updateTransferProgress(OperationProgress progress) {
        }

        default void checkCancelled() {
        }

        default boolean isCancellationRequested() {
            return false;
        }
    }

    /**
     * Window that mirrors the job while it is in the foreground; the runner hides and reshows it
     * when the job moves between foreground and background, and closes it when the job finishes.
     */
    interface ArchiveProgressView {
        void setStatus(String statusText);

        default void setTransferProgress(OperationProgress progress) {
        }

        void markCancelling(String statusText);

        void showDialog();

        void hideDialog();

        void close();
    }

    /**
     * Creates the view with the callbacks wired to its background and cancel buttons; the runner
     * passes its own sendToBackground and cancel.
     */
    @FunctionalInterface
    interface ArchiveProgressViewFactory {
        ArchiveProgressView create(
                JFrame parentFrame,
                String title,
                String status,
                Runnable backgroundAction,
                Runnable cancelAction
        );
    }

    private final Component parent;
    private final JFrame parentFrame;
    private final AppDialogService dialogService;
    private final String dialogTitle;
    private final String runningStatus;
    private final String errorTitle;
    private final ArchiveWork<T> work;
    private final Consumer<T> foregroundCompletion;
    private final Function<T, ActivityJobOutcome> backgroundCompletion;
    private final Function<Exception, ActivityJobOutcome> backgroundFailure;
    private final ArchiveProgressViewFactory progressViewFactory;
    /**
     * Set by start() and cleared by removeJob(). Methods copy these into locals before use because
     * the worker and the event thread may change them in between.
     */
    private volatile ActivityJobContext jobContext;
    private volatile ArchiveProgressView progressDialog;
    private volatile SwingWorker<T, Void> worker;
    private volatile Thread workerThread;
    /**
     * Once true, progress updates are dropped, foreground/background switching stops, and
     * handleFinished() treats the job as cancelled even if the work returned a result.
     */
    private volatile boolean cancellationRequested;
    private volatile boolean backgrounded;

    ArchiveJobRunner(
            Component parent,
            AppDialogService dialogService,
            String dialogTitle,
            String runningStatus,
            String errorTitle,
            ArchiveWork<T> work,
            Consumer<T> foregroundCompletion,
            Function<T, ActivityJobOutcome> backgroundCompletion,
            Function<Exception, ActivityJobOutcome> backgroundFailure
    ) {
        this(
                parent,
                dialogService,
                dialogTitle,
                runningStatus,
                errorTitle,
                work,
                foregroundCompletion,
                backgroundCompletion,
                backgroundFailure,
                ArchiveProgressDialog::new
        );
    }

    ArchiveJobRunner(
            Component parent,
            AppDialogService dialogService,
            String dialogTitle,
            String runningStatus,
            String errorTitle,
            ArchiveWork<T> work,
            Consumer<T> foregroundCompletion,
            Function<T, ActivityJobOutcome> backgroundCompletion,
            Function<Exception, ActivityJobOutcome> backgroundFailure,
            ArchiveProgressViewFactory progressViewFactory
    ) {
        this.parent = parent;
        // Only a JFrame parent becomes the dialog owner; any other component leaves the dialog
        // without an owner but is still used as the parent of error messages.
        this.parentFrame = parent instanceof JFrame frame ? frame : null;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.dialogTitle = dialogTitle;
        this.runningStatus = runningStatus;
        this.errorTitle = errorTitle;
        this.work = work;
        // Missing callbacks become no-ops, and missing outcome mappers return null, which is then
        // passed on to showCompleted or showFailed.
        this.foregroundCompletion = foregroundCompletion == null ? ignored -> {
        } : foregroundCompletion;
        this.backgroundCompletion = backgroundCompletion == null ? ignored -> null : backgroundCompletion;
        this.backgroundFailure = backgroundFailure == null ? ignored -> null : backgroundFailure;
        this.progressViewFactory = progressViewFactory == null ? ArchiveProgressDialog::new : progressViewFactory;
    }

    void start(ActivityJobContext jobContext) {
        this.jobContext = jobContext;
        // Clears flags that may be left over from an earlier run before the new dialog and worker
        // exist.
        cancellationRequested = false;
        backgrounded = false;

        progressDialog = progressViewFactory.create(
                parentFrame,
                dialogTitle,
                runningStatus,
                this::sendToBackground,
                this::cancel
        );
        // The activity entry is given the same cancel and background actions as the dialog
        // buttons, so either one can drive the job.
        jobContext.showRunningInForeground(runningStatus, this::cancel, this::sendToBackground);
        progressDialog.showDialog();

        worker = new SwingWorker<>() {
            @Override
            protected T doInBackground() throws Exception {
                // Records the worker thread so cancel() can interrupt it, and clears it in finally
                // so a late cancel no longer interrupts that thread once the work has ended.
                workerThread = Thread.currentThread();
                try {
                    return work.run(new ArchiveJobProgress());
                } finally {
                    workerThread = null;
                }
            }

            @Override
            protected void done() {
                handleFinished();
            }
        };
        worker.execute();
    }

    private void cancel() {
        // Repeated cancel requests from the dialog and from the activity entry are ignored after
        // the first one.
        if (cancellationRequested) {
            return;
        }
        cancellationRequested = true;
        updateCancellingStatus();
        Thread currentWorkerThread = workerThread;
        if (currentWorkerThread != null) {
            // The interrupt wakes blocking waits that respond to interrupts, and checkCancelled()
            // also treats the interrupt flag as a cancel request.
            currentWorkerThread.interrupt();
        }
    }

    private void updateCancellingStatus() {
        String statusText = I18n.tr("dialog.operation_cancelling");
        ActivityJobContext currentContext = jobContext;
        if (currentContext != null) {
            currentContext.showCancelling(statusText);
        }
        ArchiveProgressView currentDialog = progressDialog;
        if (currentDialog != null) {
            // The view update is queued onto the event thread because cancel can be reached from
            // the worker side as well; the context is called directly.
            SwingUtilities.invokeLater(() -> currentDialog.markCancelling(statusText));
        }
    }

    private void sendToBackground() {
        // Has no effect when the job is already in the background or once a cancel has been
        // requested.
        if (backgrounded || cancellationRequested) {
            return;
        }
        backgrounded = true;
        ActivityJobContext currentContext = jobContext;
        if (currentContext != null) {
            // In the background, the activity entry offers restore and cancel. Restore reshows the
            // same dialog instance, which hideDialog() only hid.
            currentContext.showRunningInBackground(runningStatus, this::restoreForeground, this::cancel);
        }
        ArchiveProgressView currentDialog = progressDialog;
        if (currentDialog != null) {
            currentDialog.hideDialog();
        }
    }

    private void restoreForeground() {
        if (!backgrounded || cancellationRequested) {
            return;
        }
        backgrounded = false;
        ArchiveProgressView currentDialog = progressDialog;
        if (currentDialog != null) {
            currentDialog.showDialog();
        }
        ActivityJobContext currentContext = jobContext;
        if (currentContext != null) {
            currentContext.showRunningInForeground(runningStatus, this::cancel, this::sendToBackground);
        }
    }

    private void handleFinished() {
        // The worker has already finished here, so get() returns at once or rethrows the failure
        // of the work. A null worker means removeJob() has already run.
        SwingWorker<T, Void> currentWorker = worker;
        if (currentWorker == null) {
            return;
        }
        try {
            T result = currentWorker.get();
            // A cancel request wins over a normal result: if the user cancelled just as the work
            // finished, the result is discarded and no completion callback runs.
            if (cancellationRequested) {
                handleCancellation();
                return;
            }
            if (backgrounded) {
                // A success in the background keeps the activity entry, which now shows the
                // completed outcome; only the foreground path removes the job.
                publishCompletedInBackground(result);
            } else {
                closeForegroundDialog();
                foregroundCompletion.accept(result);
                removeJob();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            if (cancellationRequested) {
                handleCancellation();
            } else {
                handleFailure(ex);
            }
        } catch (CancellationException ex) {
            // get() raises this when the SwingWorker itself was cancelled.
            handleCancellation();
        } catch (ExecutionException ex) {
            // The exception from the work arrives wrapped. A CancellationException thrown by
            // checkCancelled() is unwrapped here and handled as a cancellation, and a Throwable
            // that is not an Exception is wrapped in one so it can go through handleFailure.
            Throwable cause = ex.getCause() == null ? ex : ex.getCause();
            if (cancellationRequested) {
                handleCancellation();
                return;
            }
            if (cause instanceof CancellationException) {
                handleCancellation();
                return;
            }
            handleFailure(cause instanceof Exception exception ? exception : new Exception(cause));
        }
    }

    private void handleCancellation() {
        closeForegroundDialog();
        removeJob();
    }

    private void handleFailure(Exception error) {
        // A failure in the background stays listed as failed. A failure in the foreground shows
        // the exception message under errorTitle and then drops the job.
        if (backgrounded) {
            publishFailedInBackground(error);
            return;
        }
        closeForegroundDialog();
        dialogService.showMessage(parent, error.getMessage(), errorTitle, JOptionPane.ERROR_MESSAGE);
        removeJob();
    }

    private void publishCompletedInBackground(T result) {
        closeForegroundDialog();
        ActivityJobContext currentContext = jobContext;
        if (currentContext == null) {
            return;
        }
        currentContext.showCompleted(backgroundCompletion.apply(result));
    }

    private void publishFailedInBackground(Exception error) {
        closeForegroundDialog();
        ActivityJobContext currentContext = jobContext;
        if (currentContext == null) {
            return;
        }
        currentContext.showFailed(backgroundFailure.apply(error));
    }

    private void updateStatus(String statusText) {
        if (cancellationRequested) {
            return;
        }
        ActivityJobContext currentContext = jobContext;
        // Blank status text leaves the activity title unchanged, while the dialog falls back to
        // its default message.
        if (currentContext != null && statusText != null && !statusText.isBlank()) {
            currentContext.setTitle(statusText);
        }
        ArchiveProgressView currentDialog = progressDialog;
        if (currentDialog != null) {
            SwingUtilities.invokeLater(() -> currentDialog.setStatus(statusText));
        }
    }

    private void updateTransferProgress(OperationProgress progress) {
        if (cancellationRequested || progress == null) {
            return;
        }
        ActivityJobContext currentContext = jobContext;
        if (currentContext != null) {
            String progressText = OperationProgressFormatter.activityProgressText(progress);
            currentContext.setProgressText(progressText);
        }
        ArchiveProgressView currentDialog = progressDialog;
        if (currentDialog != null) {
            SwingUtilities.invokeLater(() -> currentDialog.setTransferProgress(progress));
        }
    }

    private void closeForegroundDialog() {
        ArchiveProgressView currentDialog = progressDialog;
        // The field is cleared before closing so that a repeated call finds nothing to close;
        // handleCancellation() calls this and then removeJob(), which calls it again.
        progressDialog = null;
        if (currentDialog != null) {
            currentDialog.close();
        }
    }

    private void removeJob() {
        closeForegroundDialog();
        // With the worker cleared, a later handleFinished() call returns at once.
        worker = null;
        workerThread = null;
        cancellationRequested = false;
        ActivityJobContext currentContext = jobContext;
        jobContext = null;
        if (currentContext != null) {
            currentContext.remove();
        }
    }

    /**
     * Passed to the work. Each update first checks for cancellation, so every status report is
     * also a point where the work can be stopped.
     */
    private final class ArchiveJobProgress implements ArchiveProgress {
        @Override
        public void updateStatus(String statusText) {
            checkCancelled();
            ArchiveJobRunner.this.updateStatus(statusText);
        }

        @Override
        public void updateTransferProgress(OperationProgress progress) {
            checkCancelled();
            ArchiveJobRunner.this.updateTransferProgress(progress);
        }

        @Override
        public void checkCancelled() {
            if (isCancellationRequested() || Thread.currentThread().isInterrupted()) {
                throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
            }
        }

        @Override
        public boolean isCancellationRequested() {
            return cancellationRequested;
        }
    }
}
