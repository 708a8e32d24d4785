/*
 * Carries a merge failure as an IOException together with the merge result, if any, so callers can
 * still show conflict paths.
 */
package com.vd.tyrix.git;

import java.io.IOException;

/** Checked failure for merge actions that may produce conflict details. */
public final class GitMergeException extends IOException {
    private final GitMergeResult result;

    public GitMergeException(String message, GitMergeResult result) {
        // Null or blank messages fall back to a fixed default text.
        super(message == null || message.isBlank() ? "Git merge failed." : message);
        this.result = result;
    }

    public GitMergeResult result() {
        return result;
    }

    public boolean hasConflicts() {
        // A missing result is reported as having no conflicts.
        return result != null && result.hasConflicts();
    }
}
