package com.vd.tyrix.git;

/** Relationship between a local Git tag and the matching remote tag. */
public enum GitTagRemoteState {
    LOCAL_ONLY,
    REMOTE_ONLY,
    UP_TO_DATE,
    DIVERGED,
    /**
     * Used when GitTagEntry is built with a null state.
     */
    UNKNOWN
}
