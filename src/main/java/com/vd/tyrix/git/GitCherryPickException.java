/*
 * Checked failure of a cherry-pick that carries its result, which may hold conflict paths.
 */
package com.vd.tyrix.git;

import java.io.IOException;

public final class GitCherryPickException extends IOException {

    private final GitCherryPickResult result;

    public GitCherryPickException(String message, GitCherryPickResult result) {
        // A null or blank message gets a generic default.
        super(message == null || message.isBlank() ? "Git cherry-pick failed." : message);
        this.result = result;
    }

    public GitCherryPickResult result() {
        return result;
    }

    public boolean hasConflicts() {
        return result != null && result.hasConflicts();
    }
}
