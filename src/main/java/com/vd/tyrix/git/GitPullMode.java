package com.vd.tyrix.git;

/** Pull strategy for applying remote tracking updates to the current HEAD. */
public enum GitPullMode {
    /**
     * GitPullResult substitutes MERGE when no mode is given.
     */
    MERGE,
    REBASE
}
