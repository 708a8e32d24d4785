package com.vd.tyrix.vfs;

/** Why a location is being saved. */
public enum EntryLocationPersistencePurpose {
    /** Automatic session recovery. */
    SESSION_RESTORE,
    /** Explicit user-saved location. */
    USER_SAVED_REFERENCE
}
