/*
 * Signals a failed pull as an IOException, keeping the pull result, possibly null, for conflict
 * display.
 */
package com.vd.tyrix.git;

import java.io.IOException;

/** Checked failure for pull actions that may produce conflict details. */
public final class GitPullException extends IOException {
    private final GitPullResult result;

    public GitPullException(String message, GitPullResult result) {
        // Null or blank messages are replaced by a default text.
        super(message == null || message.isBlank() ? "Git pull failed." : message);
        this.result = result;
    }

    public GitPullResult result() {
        return result;
    }

    public boolean hasConflicts() {
        return result != null && result.hasConflicts();
    }
}
