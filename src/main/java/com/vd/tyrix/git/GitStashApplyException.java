package com.vd.tyrix.git;

/** Stash apply failure with the current repository status. */
public final class GitStashApplyException extends Exception {
    /**
     * Stored as given, with no null check.
     */
    private final GitRepositoryStatus status;

    public GitStashApplyException(String message, GitRepositoryStatus status, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public GitRepositoryStatus status() {
        return status;
    }
}
