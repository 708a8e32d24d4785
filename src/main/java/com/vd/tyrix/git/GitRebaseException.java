/*
 * Reports a rebase failure with its optional result; unlike the merge and pull exceptions it is
 * not an IOException and keeps the message unchanged, even when null.
 */
package com.vd.tyrix.git;

/** Rebase failure that may carry conflict details. */
public class GitRebaseException extends Exception {
    private final GitRebaseResult result;

    public GitRebaseException(String message, GitRebaseResult result) {
        super(message);
        this.result = result;
    }

    public GitRebaseResult result() {
        return result;
    }

    public boolean hasConflicts() {
        return result != null && result.hasConflicts();
    }
}
