/*
 * Diff text for one path; the text is kept untrimmed, with null stored as empty.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

public record GitDiff(Path repositoryRoot,
                      String path,
                      String text) {

    public GitDiff {
        path = path == null ? "" : path.trim();
        text = text == null ? "" : text;
    }

    /**
     * Whitespace-only text counts as empty.
     */
    public boolean empty() {
        return text.isBlank();
    }
}
