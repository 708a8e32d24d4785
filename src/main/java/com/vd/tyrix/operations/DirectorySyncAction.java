/*
 * Lists the outcomes a synchronization preview can assign to one row, each with a translation key
 * for its label and four flags that plan summaries count. In every constant exactly one of
 * plannedChange, skipped, conflict or inaccessible is true, so each row falls into exactly one of
 * those buckets. Deletion is not a stored flag but is derived from the constant itself, and it
 * overlaps with plannedChange.
 */
package com.vd.tyrix.operations;

/** Action planned for one row in a folder synchronization preview. */
public enum DirectorySyncAction {
    /**
     * Copy, create, update and delete constants all count as planned changes and differ only in
     * their label key.
     */
    COPY_FILE_TO_RIGHT("dialog.directory_sync_action_copy_file_to_right", true, false, false, false),
    COPY_FILE_TO_LEFT("dialog.directory_sync_action_copy_file_to_left", true, false, false, false),
    CREATE_DIRECTORY_RIGHT("dialog.directory_sync_action_create_directory_right", true, false, false, false),
    CREATE_DIRECTORY_LEFT("dialog.directory_sync_action_create_directory_left", true, false, false, false),
    UPDATE_RIGHT("dialog.directory_sync_action_update_right", true, false, false, false),
    UPDATE_LEFT("dialog.directory_sync_action_update_left", true, false, false, false),
    DELETE_RIGHT("dialog.directory_sync_action_delete_right", true, false, false, false),
    DELETE_LEFT("dialog.directory_sync_action_delete_left", true, false, false, false),
    /**
     * The keep constants mark rows that stay as they are; the planner also gives them to equal
     * rows.
     */
    KEEP_RIGHT("dialog.directory_sync_action_keep_right", false, true, false, false),
    KEEP_LEFT("dialog.directory_sync_action_keep_left", false, true, false, false),
    CONFLICT("dialog.directory_sync_action_conflict", false, false, true, false),
    SKIP_INACCESSIBLE("dialog.directory_sync_action_skip_inaccessible", false, false, false, true);

    private final String labelKey;
    private final boolean plannedChange;
    private final boolean skipped;
    private final boolean conflict;
    private final boolean inaccessible;

    DirectorySyncAction(
            String labelKey,
            boolean plannedChange,
            boolean skipped,
            boolean conflict,
            boolean inaccessible
    ) {
        this.labelKey = labelKey;
        this.plannedChange = plannedChange;
        this.skipped = skipped;
        this.conflict = conflict;
        this.inaccessible = inaccessible;
    }

    public String labelKey() {
        return labelKey;
    }

    public boolean plannedChange() {
        return plannedChange;
    }

    public boolean skipped() {
        return skipped;
    }

    public boolean conflict() {
        return conflict;
    }

    public boolean inaccessible() {
        return inaccessible;
    }

    /**
     * True only for the two delete constants, so a deletion row also counts once as a planned
     * change in a plan summary.
     */
    public boolean deletion() {
        return this == DELETE_LEFT || this == DELETE_RIGHT;
    }
}
