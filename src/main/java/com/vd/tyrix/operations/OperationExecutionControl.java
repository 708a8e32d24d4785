package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;

import java.util.concurrent.CancellationException;

/**
 * Pause and cancel state shared between the thread that runs an operation and the one that
 * controls it. A cancel request also ends a pause, so a paused operation can always stop.
 */
public class OperationExecutionControl implements OperationRuntimeControl {
    private final Object lock = new Object();
    private boolean paused;
    private boolean cancellationRequested;

    @Override
    public void setPaused(boolean paused) {
        synchronized (lock) {
            this.paused = paused;
            lock.notifyAll();
        }
    }

    @Override
    public boolean isPaused() {
        synchronized (lock) {
            return paused;
        }
    }

    @Override
    public void resetPauseState() {
        setPaused(false);
    }

    @Override
    public void requestCancel() {
        synchronized (lock) {
            cancellationRequested = true;
            lock.notifyAll();
        }
    }

    @Override
    public boolean isCancellationRequested() {
        synchronized (lock) {
            return cancellationRequested;
        }
    }

    /**
     * An interrupt while waiting is kept on the thread and ends the wait as a cancellation.
     */
    @Override
    public void awaitIfPaused() {
        synchronized (lock) {
            while (paused && !cancellationRequested) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
                }
            }
        }
    }

    /**
     * An interrupted thread counts as cancelled too.
     */
    @Override
    public void checkCancelled() {
        if (isCancellationRequested() || Thread.currentThread().isInterrupted()) {
            throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
        }
    }
}
