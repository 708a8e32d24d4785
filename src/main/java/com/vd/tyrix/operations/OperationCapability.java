package com.vd.tyrix.operations;

/**
 * Capability flags describing specialized backend operations.
 */
public enum OperationCapability {
    /**
     * Each role is a separate flag, so a backend may be a copy source without being a transfer
     * target.
     */
    COPY_SOURCE,
    TRANSFER_TARGET,
    MOVE_SOURCE,
    DELETE_SOURCE,
    MOVE_TO_TRASH,
    RESTORE_FROM_TRASH
}
