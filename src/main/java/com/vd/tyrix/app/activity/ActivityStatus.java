/*
 * Job lifecycle states: everything except INACTIVE counts as active, and the three completion
 * states are terminal.
 */
package com.vd.tyrix.app.activity;

public enum ActivityStatus {
    INACTIVE,
    RUNNING,
    CANCELLING,
    PAUSED,
    COMPLETED,
    COMPLETED_WITH_ISSUES,
    FAILED;

    public boolean active() {
        return this != INACTIVE;
    }

    public boolean terminal() {
        return this == COMPLETED || this == COMPLETED_WITH_ISSUES || this == FAILED;
    }
}
