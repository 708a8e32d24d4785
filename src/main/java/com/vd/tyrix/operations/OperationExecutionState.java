package com.vd.tyrix.operations;

/**
 * State of a running operation as shown by its progress dialog.
 */
public enum OperationExecutionState {
    RUNNING,
    PAUSED,
    CANCELLED
}
