/*
 * Starts a job's work, given a context bound to its freshly registered id.
 */
package com.vd.tyrix.app.activity;

@FunctionalInterface
public interface ActivityJobRunner {
    void start(ActivityJobContext context);
}
