/*
 * Immutable sync preset settings. The compact constructor turns a null direction into
 * LEFT_TO_RIGHT, a null mode into UPDATE, and a null filter name into a trimmed string.
 */
package com.vd.tyrix.operations;

public record DirectorySyncPresetOptions(DirectorySyncDirection direction, DirectorySyncMode mode, String filterName) {
    public DirectorySyncPresetOptions {
        direction = direction == null ? DirectorySyncDirection.LEFT_TO_RIGHT : direction;
        mode = mode == null ? DirectorySyncMode.UPDATE : mode;
        // A null filter becomes "" and other values are trimmed, so "  docs " is stored as "docs"
        // and the field is never null.
        filterName = normalize(filterName);
    }

    public static DirectorySyncPresetOptions defaults() {
        return new DirectorySyncPresetOptions(DirectorySyncDirection.LEFT_TO_RIGHT, DirectorySyncMode.UPDATE, "");
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
