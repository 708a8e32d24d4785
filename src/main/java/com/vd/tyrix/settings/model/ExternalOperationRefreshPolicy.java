package com.vd.tyrix.settings.model;

/**
 * Refresh behavior after an external operation.
 */
public enum ExternalOperationRefreshPolicy {
    /**
     * NONE is used when no refresh policy is given.
     */
    NONE,
    ACTIVE_PANEL,
    BOTH_PANELS
}
