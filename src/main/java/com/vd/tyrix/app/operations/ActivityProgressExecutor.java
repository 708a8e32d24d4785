package com.vd.tyrix.app.operations;

import com.vd.tyrix.operations.OperationProgress;
import com.vd.tyrix.operations.OperationProgressControl;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Runs the work of one ActivityProgressJobRunner off the event thread. The work reports progress
 * and hands over its pause and cancel control through this executor; both reach the runner on the
 * event thread, progress coalesced to the newest value.
 */
public final class ActivityProgressExecutor<T> extends SwingWorker<T, OperationProgress> {

    /**
     * Shows a failed job's error to the user.
     */
    @FunctionalInterface
    public interface ErrorHandler {
        void showError(String title, Exception error);
    }

    private final ActivityProgressJobRunner.TaskWork<T> work;
    private final Consumer<OperationProgress> progressHandler;
    private final Runnable controlsChanged;
    private final Runnable finishedHandler;
    private volatile OperationProgressControl progressControl;
    private volatile Thread workerThread;

    ActivityProgressExecutor(
            ActivityProgressJobRunner.TaskWork<T> work,
            Consumer<OperationProgress> progressHandler,
            Runnable controlsChanged,
            Runnable finishedHandler
    ) {
        this.work = work;
        this.progressHandler = progressHandler;
        this.controlsChanged = controlsChanged;
        this.finishedHandler = finishedHandler;
    }

    /**
     * Callable from the work's thread; a null progress is ignored.
     */
    public void updateProgress(OperationProgress progress) {
        if (progress != null) {
            publish(progress);
        }
    }

    /**
     * Lets the job's pause and cancel buttons act on the given control.
     */
    public void attachProgressOperations(OperationProgressControl control) {
        progressControl = control;
        SwingUtilities.invokeLater(controlsChanged);
    }

    OperationProgressControl progressControl() {
        return progressControl;
    }

    /**
     * With a control the work stops at its next checkpoint; without one its thread is interrupted.
     */
    void requestCancel() {
        OperationProgressControl control = progressControl;
        Thread thread = workerThread;
        if (control != null) {
            control.requestCancel();
        } else if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    protected T doInBackground() throws Exception {
        workerThread = Thread.currentThread();
        try {
            return work.run(this);
        } finally {
            // Cleared so a late cancel cannot interrupt the pool thread's next task.
            workerThread = null;
        }
    }

    @Override
    protected void process(List<OperationProgress> chunks) {
        progressHandler.accept(chunks.getLast());
    }

    @Override
    protected void done() {
        finishedHandler.run();
    }
}
