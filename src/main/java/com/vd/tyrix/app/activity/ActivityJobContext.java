/*
 * Ties one job id to its manager and forwards each query and display call to the manager with that
 * id, so holders never pass the id themselves; it offers fewer operations than ActivityJobHandle,
 * with no status, visibility, action or activity-center setters.
 */
package com.vd.tyrix.app.activity;

public final class ActivityJobContext {
    private final ActivityJobManager manager;
    private final String id;

    /**
     * Package-private, so only code in this package can create a context for a job.
     */
    ActivityJobContext(ActivityJobManager manager, String id) {
        this.manager = manager;
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Read from the manager on every call rather than stored here, so it reflects changes made
     * through any other reference to the same id.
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

    public void setTitle(String title) {
        manager.updateTitle(id, title);
    }

    public void setProgressText(String progressText) {
        manager.updateProgressText(id, progressText);
    }

    public void remove() {
        manager.remove(id);
    }
}
