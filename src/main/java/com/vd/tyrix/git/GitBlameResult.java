/*
 * Blame lines for one path, stored as an unmodifiable copy; a null list is treated as no lines.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

public record GitBlameResult(Path repositoryRoot,
                             String path,
                             List<GitBlameLine> lines) {

    public GitBlameResult {
        path = path == null ? "" : path.trim();
        // List.copyOf rejects null elements with a NullPointerException.
        lines = lines == null ? List.of() : List.copyOf(lines);
    }

    public boolean empty() {
        return lines.isEmpty();
    }
}
