/*
 * Names which panel acts as the source of a synchronization; each constant holds only the
 * translation key for its label.
 */
package com.vd.tyrix.operations;

/** Direction used when previewing and executing folder synchronization. */
public enum DirectorySyncDirection {
    LEFT_TO_RIGHT("dialog.directory_sync_direction_left_to_right"),
    RIGHT_TO_LEFT("dialog.directory_sync_direction_right_to_left");

    private final String labelKey;

    DirectorySyncDirection(String labelKey) {
        this.labelKey = labelKey;
    }

    public String labelKey() {
        return labelKey;
    }
}
