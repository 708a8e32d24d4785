/*
 * Immutable view of one job for listeners, exposing which actions exist as flags rather than the
 * Runnables themselves.
 */
package com.vd.tyrix.app.activity;

public record ActivityJobSnapshot(
        String id,
        ActivityJobKind kind,
        String title,
        ActivityStatus status,
        ActivityJobVisibility visibility,
        String progressText,
        boolean openEnabled,
        boolean cancelEnabled,
        boolean dismissEnabled,
        boolean backgroundEnabled
) {
    /**
     * Leaves progressText null.
     */
    public ActivityJobSnapshot(
            String id,
            ActivityJobKind kind,
            String title,
            ActivityStatus status,
            ActivityJobVisibility visibility,
            boolean openEnabled,
            boolean cancelEnabled,
            boolean dismissEnabled,
            boolean backgroundEnabled
    ) {
        this(id, kind, title, status, visibility, null, openEnabled, cancelEnabled, dismissEnabled, backgroundEnabled);
    }

    /**
     * True when a cancel action (active job) or a dismiss action (finished job) exists, matching
     * the choice runSecondaryAction makes.
     */
    public boolean secondaryActionEnabled() {
        return cancelEnabled || dismissEnabled;
    }
}
