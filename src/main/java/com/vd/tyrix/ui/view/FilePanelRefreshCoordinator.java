/*
 * Numbers refresh requests so that only the newest one counts, and holds one-shot restore requests
 * until the refresh finishes. A caller keeps the number from beginRefresh() and checks it with
 * accepts() before using results. finish() then runs each requested restore once, in a fixed
 * order.
 */
package com.vd.tyrix.ui.view;

final class FilePanelRefreshCoordinator {
    private int refreshSequence;
    private boolean refreshInProgress;
    private boolean defaultFocusRequestedAfterRefresh;
    private boolean selectionRestoreRequestedAfterRefresh;
    private boolean cursorRestoreRequestedAfterRefresh;

    int beginRefresh() {
        refreshInProgress = true;
        // Each call gets the next number: after two calls the counter is 2, and only a result
        // tagged 2 is accepted.
        return ++refreshSequence;
    }

    /**
     * An older refresh, such as 1 after refresh 2 has begun, is rejected, so its stale results are
     * not applied.
     */
    boolean accepts(int requestedRefresh) {
        return requestedRefresh == refreshSequence;
    }

    boolean inProgress() {
        return refreshInProgress;
    }

    void requestDefaultFocusAfterRefresh() {
        defaultFocusRequestedAfterRefresh = true;
    }

    void clearPendingDefaultFocusRequest() {
        defaultFocusRequestedAfterRefresh = false;
    }

    void requestSelectionRestoreAfterRefresh() {
        selectionRestoreRequestedAfterRefresh = true;
    }

    void requestCursorRestoreAfterRefresh() {
        cursorRestoreRequestedAfterRefresh = true;
    }

    /**
     * Does not compare sequence numbers, so it clears the in-progress state even for a superseded
     * refresh. Each flag is cleared before its callback runs, so a callback that asks again sets
     * the flag anew. The order is selection, then cursor, then focus, and
     * ensureActiveSelectionLater always runs last.
     */
    void finish(Runnable restoreSelection,
                Runnable restoreCursor,
                Runnable restoreDefaultFocus,
                Runnable ensureActiveSelectionLater) {
        refreshInProgress = false;
        if (selectionRestoreRequestedAfterRefresh) {
            selectionRestoreRequestedAfterRefresh = false;
            restoreSelection.run();
        }
        if (cursorRestoreRequestedAfterRefresh) {
            cursorRestoreRequestedAfterRefresh = false;
            restoreCursor.run();
        }
        if (defaultFocusRequestedAfterRefresh) {
            defaultFocusRequestedAfterRefresh = false;
            restoreDefaultFocus.run();
        }
        ensureActiveSelectionLater.run();
    }
}
