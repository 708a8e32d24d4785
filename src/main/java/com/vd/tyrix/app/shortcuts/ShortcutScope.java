/*
 * Lists five named scopes as enum constants, with no data or behaviour.
 */
package com.vd.tyrix.app.shortcuts;

public enum ShortcutScope {
    GLOBAL_WINDOW,
    EDITOR,
    FILE_PANEL,
    SSH_TERMINAL,
    DIALOG
}
