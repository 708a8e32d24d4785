/*
 * Where a job is shown; only BACKGROUND appears in the activity center.
 */
package com.vd.tyrix.app.activity;

public enum ActivityJobVisibility {
    FOREGROUND,
    BACKGROUND,
    DISMISSED;

    public boolean visibleInActivityCenter() {
        return this == BACKGROUND;
    }
}
