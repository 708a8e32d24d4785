/*
 * Signals a failed revert as an IOException carrying the revert result, possibly null, so conflict
 * paths can still be shown.
 */
package com.vd.tyrix.git;

import java.io.IOException;

/** Checked failure for revert actions that may produce conflict details. */
public final class GitRevertException extends IOException {
    private final GitRevertResult result;

    public GitRevertException(String message, GitRevertResult result) {
        // Null or blank messages get a default text.
        super(message == null || message.isBlank() ? "Git revert failed." : message);
        this.result = result;
    }

    public GitRevertResult result() {
        return result;
    }

    public boolean hasConflicts() {
        return result != null && result.hasConflicts();
    }
}
