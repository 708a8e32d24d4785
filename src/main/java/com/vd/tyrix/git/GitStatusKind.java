package com.vd.tyrix.git;

/** Git status of a file that belongs to a Git repository. */
public enum GitStatusKind {
    /** Tracked and unchanged. */
    CLEAN("", 0),
    /** Ignored by Git. */
    IGNORED("I", 1),
    /** Untracked. */
    UNTRACKED("?", 2),
    /** Deleted. */
    DELETED("D", 3),
    /** Modified and not staged. */
    MODIFIED("M", 4),
    /** Staged. */
    STAGED("S", 5),
    /** Has both staged content and additional working-tree changes. */
    PARTIALLY_STAGED("SM", 6),
    /** Unresolved conflict. */
    CONFLICTED("U", 7);

    private final String displayCode;
    /**
     * Priorities are explicit, so reordering the constants does not change stronger(). Example:
     * MODIFIED (4) against UNTRACKED (2) gives MODIFIED, and PARTIALLY_STAGED outranks both STAGED
     * and MODIFIED.
     */
    private final int priority;

    GitStatusKind(String displayCode, int priority) {
        this.displayCode = displayCode;
        this.priority = priority;
    }

    /** Short badge code. */
    public String displayCode() {
        return displayCode;
    }

    int priority() {
        return priority;
    }

    /** Returns the kind with the higher priority; null counts as CLEAN, ties keep the left one. */
    static GitStatusKind stronger(GitStatusKind left, GitStatusKind right) {
        GitStatusKind safeLeft = left == null ? CLEAN : left;
        GitStatusKind safeRight = right == null ? CLEAN : right;
        return safeLeft.priority >= safeRight.priority ? safeLeft : safeRight;
    }
}
