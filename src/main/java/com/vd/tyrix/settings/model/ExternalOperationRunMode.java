package com.vd.tyrix.settings.model;

/**
 * Command invocation strategy for multi-selection external operations.
 */
public enum ExternalOperationRunMode {
    /**
     * ONCE is used when no run mode is given.
     */
    ONCE,
    PER_ENTRY
}
