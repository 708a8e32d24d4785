/*
 * Failure of continuing an interrupted Git operation, carrying its result. It extends Exception
 * rather than IOException, and a blank message gets a default.
 */
package com.vd.tyrix.git;

public final class GitContinueException extends Exception {

    private final GitContinueResult result;

    public GitContinueException(String message, GitContinueResult result) {
        super(message == null || message.isBlank() ? "Git continue failed." : message);
        this.result = result;
    }

    public GitContinueResult result() {
        return result;
    }

    public boolean hasConflicts() {
        return result != null && result.hasConflicts();
    }
}
