package com.vd.tyrix.operations;

/**
 * How an operation treats a target that already exists.
 */
public enum ConflictStrategy {
    OVERWRITE,
    SKIP,
    RENAME,
    CANCEL
}
