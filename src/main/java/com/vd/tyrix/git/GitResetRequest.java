/*
 * Carries a trimmed target revision and a reset mode, defaulting to MIXED when none is given.
 */
package com.vd.tyrix.git;

/** Reset target revision and mode. */
public record GitResetRequest(String targetRevision, GitResetMode mode) {
    public GitResetRequest {
        targetRevision = targetRevision == null ? "" : targetRevision.trim();
        mode = mode == null ? GitResetMode.MIXED : mode;
    }
}
