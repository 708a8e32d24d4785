package com.vd.tyrix.vfs;

/** Why an entry must be materialized. */
public enum EntryMaterializationPurpose {
    /**
     * Materialization asked for by the user, as opposed to internal processing.
     */
    USER_INITIATED_EXPORT,
    INTERNAL_PROCESSING
}
