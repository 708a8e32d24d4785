package com.vd.tyrix.git;

/** Git reference type. */
public enum GitRevisionRefType {
    /**
     * GitRevisionRef uses HEAD when no type is given.
     */
    HEAD,
    LOCAL_BRANCH,
    REMOTE_BRANCH,
    TAG
}
