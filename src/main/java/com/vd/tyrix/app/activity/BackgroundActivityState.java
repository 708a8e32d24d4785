/*
 * Status-and-title pair. A null status counts as neither active nor terminal, and inactive() gives
 * INACTIVE with no title.
 */
package com.vd.tyrix.app.activity;

public record BackgroundActivityState(ActivityStatus status, String title) {
    public static BackgroundActivityState inactive() {
        return new BackgroundActivityState(ActivityStatus.INACTIVE, null);
    }

    public boolean active() {
        return status != null && status.active();
    }

    public boolean terminal() {
        return status != null && status.terminal();
    }
}
