package com.vd.tyrix.git;

/** Supported git reset modes for the current branch. */
public enum GitResetMode {
    SOFT,
    /**
     * GitResetRequest and GitResetResult use MIXED when no mode is given.
     */
    MIXED,
    HARD
}
