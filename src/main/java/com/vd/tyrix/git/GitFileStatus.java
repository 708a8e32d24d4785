/*
 * Status of a single file; a null kind is stored as CLEAN, so clean() then returns true.
 */
package com.vd.tyrix.git;

public record GitFileStatus(GitStatusKind kind) {

    public GitFileStatus {
        if (kind == null) {
            kind = GitStatusKind.CLEAN;
        }
    }

    public String displayCode() {
        return kind.displayCode();
    }

    public boolean clean() {
        return kind == GitStatusKind.CLEAN;
    }
}
