package com.vd.tyrix.operations;

/**
 * With only the defaults, a control never pauses or cancels and ignores every request.
 */
public interface OperationProgressControl {

    default void setPaused(boolean paused) {
        // No pause support by default.
    }

    default boolean isPaused() {
        return false;
    }

    default void resetPauseState() {
        // No checkpoint state by default.
    }

    /** Requests a cooperative cancellation checkpoint. Default implementations ignore calls. */
    default void requestCancel() {
        // No cooperative cancellation by default.
    }

    /** Returns whether a cancellation checkpoint has been requested. Default implementations never cancel. */
    default boolean isCancellationRequested() {
        return false;
    }
}
