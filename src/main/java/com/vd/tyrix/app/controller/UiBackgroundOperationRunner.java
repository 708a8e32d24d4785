/*
 * Runs a Task on a SwingWorker, optionally guarded by an AtomicBoolean so only one run per flag is
 * active. The start handler runs on the calling thread before the work begins. When the worker
 * finishes, the flag is cleared and either the success handler gets the result or the failure
 * handler gets the unwrapped cause.
 */
package com.vd.tyrix.app.controller;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

final class UiBackgroundOperationRunner {
    private UiBackgroundOperationRunner() {
    }

    static <T> void run(
            AtomicBoolean inProgress,
            Runnable alreadyRunningHandler,
            Runnable startHandler,
            Task<T> task,
            Consumer<T> successHandler,
            Consumer<Throwable> failureHandler) {
        // compareAndSet claims the flag atomically; a null flag disables the guard.
        if (inProgress != null && !inProgress.compareAndSet(false, true)) {
            if (alreadyRunningHandler != null) {
                alreadyRunningHandler.run();
            }
            return;
        }
        if (startHandler != null) {
            startHandler.run();
        }
        new SwingWorker<T, Void>() {
            @Override
            protected T doInBackground() throws Exception {
                return task.run();
            }

            @Override
            protected void done() {
                if (inProgress != null) {
                    // Cleared before the handlers run, so a handler may start another run with the
                    // same flag.
                    inProgress.set(false);
                }
                try {
                    // Neither handler is null-checked, so callers must supply both.
                    successHandler.accept(get());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    failureHandler.accept(ex);
                } catch (ExecutionException ex) {
                    failureHandler.accept(workerFailure(ex));
                }
            }
        }.execute();
    }

    static Throwable workerFailure(ExecutionException exception) {
        // Returns the task's own exception, the wrapper when it has no cause, and null for a null
        // argument.
        Throwable cause = exception == null ? null : exception.getCause();
        return cause == null ? exception : cause;
    }

    @FunctionalInterface
    interface Task<T> {
        T run() throws Exception;
    }
}
