package com.vd.tyrix.operations;

/** Synchronization mode controlling whether target-only entries are deleted. */
public enum DirectorySyncMode {
    /**
     * UPDATE is the fallback for a null mode. Only MIRROR turns target-only entries into
     * deletions.
     */
    UPDATE("dialog.directory_sync_mode_update"),
    MIRROR("dialog.directory_sync_mode_mirror");

    private final String labelKey;

    DirectorySyncMode(String labelKey) {
        this.labelKey = labelKey;
    }

    public String labelKey() {
        return labelKey;
    }
}
