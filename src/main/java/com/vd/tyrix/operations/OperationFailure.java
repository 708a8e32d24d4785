package com.vd.tyrix.operations;

/**
 * One failed item. abortsOperation tells whether this failure stopped the items after it.
 */
public record OperationFailure(String pathLabel, String message, OperationFailureKind kind, boolean abortsOperation) {
    public OperationFailure {
        kind = kind == null ? OperationFailureKind.UNKNOWN : kind;
    }
}
