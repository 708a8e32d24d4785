/*
 * Bundles a job's kind, title and runner into one immutable value.
 */
package com.vd.tyrix.app.activity;

public record ActivityJobDefinition(
        ActivityJobKind kind,
        String title,
        ActivityJobRunner runner) {
}
