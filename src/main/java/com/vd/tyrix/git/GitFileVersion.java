/*
 * A file's content at one commit, stored at contentPath; the id and path are not trimmed, and
 * negative sizes become zero.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

public record GitFileVersion(Path repositoryRoot,
                             String commitId,
                             String path,
                             Path contentPath,
                             long sizeBytes) {

    public GitFileVersion {
        commitId = commitId == null ? "" : commitId;
        path = path == null ? "" : path;
        sizeBytes = Math.max(0L, sizeBytes);
    }
}
