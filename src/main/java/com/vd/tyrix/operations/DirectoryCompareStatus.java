/*
 * Lists the outcomes a directory comparison can give a path, each with the I18n key of its label;
 * difference and inaccessible group them, as DirectoryCompareSummary does when it counts rows.
 */
package com.vd.tyrix.operations;

/** Result of comparing one relative path in two directory trees. */
public enum DirectoryCompareStatus {
    EQUAL("dialog.directory_compare_status_equal"),
    ONLY_LEFT("dialog.directory_compare_status_only_left"),
    ONLY_RIGHT("dialog.directory_compare_status_only_right"),
    DIFFERENT("dialog.directory_compare_status_different"),
    TYPE_CONFLICT("dialog.directory_compare_status_type_conflict"),
    LEFT_INACCESSIBLE("dialog.directory_compare_status_left_inaccessible"),
    RIGHT_INACCESSIBLE("dialog.directory_compare_status_right_inaccessible"),
    INACCESSIBLE("dialog.directory_compare_status_inaccessible");

    private final String labelKey;

    DirectoryCompareStatus(String labelKey) {
        this.labelKey = labelKey;
    }

    /**
     * A key for I18n, not display text.
     */
    public String labelKey() {
        return labelKey;
    }

    /**
     * Every status but EQUAL is a difference, inaccessible ones included.
     */
    public boolean difference() {
        return this != EQUAL;
    }

    public boolean inaccessible() {
        // These three are the statuses for directories that failed to list on one or both sides.
        return this == LEFT_INACCESSIBLE || this == RIGHT_INACCESSIBLE || this == INACCESSIBLE;
    }
}
