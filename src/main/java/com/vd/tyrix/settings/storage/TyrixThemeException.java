/*
 * Checked exception for theme import, export and validation failures; in the shown callers, its
 * message is a dotted error key.
 */
package com.vd.tyrix.settings.storage;

public final class TyrixThemeException extends Exception {
    public TyrixThemeException(String message) {
        super(message);
    }

    public TyrixThemeException(String message, Throwable cause) {
        super(message, cause);
    }
}
