/*
 * Operation kinds a provider reports for a location through capabilities.
 */
package com.vd.tyrix.vfs;

public enum EntryCapability {
    MUTATE,
    DELETE,
    PREVIEW,
    EDIT_ATTRIBUTES,
    EXTERNAL_OPEN,
    WATCH,
    SEARCH,
    OPEN_TERMINAL,
    EDIT_PATH,
    MOVE_TO_TRASH,
    RESTORE_FROM_TRASH
}
