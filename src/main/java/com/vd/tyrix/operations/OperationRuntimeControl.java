package com.vd.tyrix.operations;

/**
 * Internal runtime checkpoint contract for long-running operation loops.
 */
public interface OperationRuntimeControl extends OperationProgressControl {

    /** Blocks while the operation is paused. */
    void awaitIfPaused();

    /** Checks whether cooperative cancellation has been requested. */
    void checkCancelled();
}
