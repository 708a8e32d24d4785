package com.vd.tyrix.ui.view;

/**
 * Deferred pointer selection: the target view row and whether the selection
 * should be toggled or extended. A row of -1 means no pending selection.
 */
record PendingPointerSelection(int viewRow, boolean toggleSelection, boolean extendSelection) {
    /**
     * A single shared instance with row -1, which `isValidFor` rejects for every row count.
     */
    private static final PendingPointerSelection NONE = new PendingPointerSelection(-1, false, false);

    static PendingPointerSelection none() {
        return NONE;
    }

    boolean isCursorOnly() {
        return !toggleSelection && !extendSelection;
    }

    /**
     * Always false when rowCount is zero or negative.
     */
    boolean isValidFor(int rowCount) {
        return viewRow >= 0 && viewRow < rowCount;
    }
}
