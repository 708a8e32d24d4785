/*
 * One changed path with its absolute location and status kind; a null kind is stored as CLEAN.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

public record GitChange(String path,
                        Path absolutePath,
                        GitStatusKind kind) {

    public GitChange {
        path = path == null ? "" : path.trim();
        kind = kind == null ? GitStatusKind.CLEAN : kind;
    }
}
