/*
 * Base, ours, theirs and working-tree contents of one conflicted file. Only path is normalized;
 * the contents are stored as given, null included.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

public record GitConflictFile(Path repositoryRoot,
                              String path,
                              Path absolutePath,
                              String baseContent,
                              String oursContent,
                              String theirsContent,
                              String workingTreeContent) {

    public GitConflictFile {
        path = path == null ? "" : path.trim();
    }
}
