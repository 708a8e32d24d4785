/*
 * Describes a ref offered as a base revision; its display name is what toString shows.
 */
package com.vd.tyrix.git;

/** Selectable reference used as a base revision. */
public record GitRevisionRef(String revision, String displayName, GitRevisionRefType type, boolean current) {
    public GitRevisionRef {
        revision = revision == null ? "" : revision.trim();
        // Uses the already trimmed revision when no display name is given.
        displayName = displayName == null || displayName.isBlank() ? revision : displayName.trim();
        type = type == null ? GitRevisionRefType.HEAD : type;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
