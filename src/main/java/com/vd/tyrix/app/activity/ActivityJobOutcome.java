/*
 * Result shown for a finished job: its title, its open action and an optional extra dismiss step.
 */
package com.vd.tyrix.app.activity;

public record ActivityJobOutcome(String title, Runnable openAction, Runnable dismissAction) {
    public ActivityJobOutcome(String title, Runnable openAction) {
        this(title, openAction, null);
    }
}
