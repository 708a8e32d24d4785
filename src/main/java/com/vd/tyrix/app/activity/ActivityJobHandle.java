/*
 * Ties one job id to its manager and forwards every call with that id. Beside the display methods
 * it shares with ActivityJobContext, it can set status, visibility, title, progress text and each
 * of the open, cancel, dismiss and background actions on its own, and show or hide the job in the
 * activity center.
 */
package com.vd.tyrix.app.activity;

public final class ActivityJobHandle {
    private final ActivityJobManager manager;
    private final String id;

    /**
     * Package-private, so handles are created only by code in this package.
     */
    ActivityJobHandle(ActivityJobManager manager, String id) {
        this.manager = manager;
        this.id = id;
    }

    public String id() {
        return id;
    }

    public void setTitle(String title) {
        manager.updateTitle(id, title);
    }

    /**
     * Each single-value setter forwards one value, whereas the show methods below pass a state's
     * text and callbacks together in one call.
     */
    public void setStatus(ActivityStatus status) {
        manager.updateStatus(id, status);
    }

    public void setVisibility(ActivityJobVisibility visibility) {
        manager.updateVisibility(id, visibility);
    }

    public void setProgressText(String progressText) {
        manager.updateProgressText(id, progressText);
    }

    public void setOpenAction(Runnable openAction) {
        manager.updateOpenAction(id, openAction);
    }

    public void setCancelAction(Runnable cancelAction) {
        manager.updateCancelAction(id, cancelAction);
    }

    public void setDismissAction(Runnable dismissAction) {
        manager.updateDismissAction(id, dismissAction);
    }

    public void setBackgroundAction(Runnable backgroundAction) {
        manager.updateBackgroundAction(id, backgroundAction);
    }

    public void showInActivityCenter() {
        manager.showInActivityCenter(id);
    }

    public void hideFromActivityCenter() {
        manager.hideFromActivityCenter(id);
    }

    /**
     * The handle keeps its id after removal, so any later call still reaches the manager with that
     * id.
     */
    public void remove() {
        manager.remove(id);
    }

    /**
     * Queried from the manager each time, not cached here.
     */
    public ActivityStatus status() {
        return manager.status(id);
    }

    public ActivityJobVisibility visibility() {
        return manager.visibility(id);
    }

    public void showRunningInForeground(String statusText, Runnable onCancel, Runnable onBackground) {
        manager.showRunningInForeground(id, statusText, onCancel, onBackground);
    }

    public void showPausedInForeground(String statusText, Runnable onCancel, Runnable onBackground) {
        manager.showPausedInForeground(id, statusText, onCancel, onBackground);
    }

    public void showRunningInBackground(String title, Runnable onOpen, Runnable onCancel) {
        manager.showRunningInBackground(id, title, onOpen, onCancel);
    }

    public void showPausedInBackground(String title, Runnable onOpen, Runnable onCancel) {
        manager.showPausedInBackground(id, title, onOpen, onCancel);
    }

    public void showCancelling(String detail) {
        manager.showCancelling(id, detail);
    }

    public void showCompleted(ActivityJobOutcome outcome) {
        manager.showCompleted(id, outcome);
    }

    public void showFailed(ActivityJobOutcome outcome) {
        manager.showFailed(id, outcome);
    }
}
