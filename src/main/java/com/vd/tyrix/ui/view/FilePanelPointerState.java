/*
 * Records that a pointer press has asked for activation and, optionally, the selection change to
 * apply afterwards. The consume methods read a value and reset it in one step, so each pending
 * request is handled at most once.
 */
package com.vd.tyrix.ui.view;

final class FilePanelPointerState {
    private boolean activationPending;
    /**
     * Starts as the value returned by none(), which hasPendingSelection() treats as empty.
     */
    private PendingPointerSelection pendingSelection = PendingPointerSelection.none();

    void prepareActivation(int viewRow, boolean toggleSelection, boolean extendSelection) {
        activationPending = true;
        pendingSelection = new PendingPointerSelection(viewRow, toggleSelection, extendSelection);
    }

    void prepareActivationOnly() {
        activationPending = true;
        pendingSelection = PendingPointerSelection.none();
    }

    /**
     * Returns whether activation was pending and clears it, so a second call returns false.
     */
    boolean consumeActivationPending() {
        boolean pending = activationPending;
        activationPending = false;
        return pending;
    }

    PendingPointerSelection consumePendingSelection() {
        PendingPointerSelection selection = pendingSelection;
        pendingSelection = PendingPointerSelection.none();
        return selection;
    }

    void clearPendingSelection() {
        pendingSelection = PendingPointerSelection.none();
    }

    boolean hasActivationPending() {
        return activationPending;
    }

    boolean hasPendingSelection() {
        // Compares by reference against what none() returns, not with equals.
        return pendingSelection != PendingPointerSelection.none();
    }
}
