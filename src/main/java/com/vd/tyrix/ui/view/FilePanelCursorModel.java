package com.vd.tyrix.ui.view;

/**
 * The keyboard cursor of one panel as a view row. A row that no longer exists in the view, for
 * example after the listing shrank, reads as no cursor (-1).
 */
final class FilePanelCursorModel {
    private int viewRow = -1;

    int currentViewRow(int itemCount) {
        return viewRow >= 0 && viewRow < itemCount ? viewRow : -1;
    }

    boolean isCurrentRow(int viewRow, int itemCount) {
        return viewRow >= 0 && viewRow == currentViewRow(itemCount);
    }

    /**
     * A negative row clears the cursor.
     */
    void moveTo(int viewRow) {
        this.viewRow = Math.max(-1, viewRow);
    }
}
