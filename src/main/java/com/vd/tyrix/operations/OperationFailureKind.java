package com.vd.tyrix.operations;

/**
 * Cause category of one failed item in an operation result.
 */
public enum OperationFailureKind {
    ITEM,
    NOT_FOUND,
    ACCESS_DENIED,
    NO_SPACE,
    TARGET_BUSY,
    CONFLICT,
    INTEGRITY,
    AUTHENTICATION,
    CONNECTION,
    PROVIDER_UNAVAILABLE,
    UNKNOWN
}
