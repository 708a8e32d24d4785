/*
 * Lists the seven kinds an activity job definition can be tagged with.
 */
package com.vd.tyrix.app.activity;

public enum ActivityJobKind {
    OPERATION,
    SEARCH,
    COMPARE,
    COMMAND,
    ARCHIVE,
    RECIPE,
    UPDATE
}
