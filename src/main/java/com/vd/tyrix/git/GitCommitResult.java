/*
 * Outcome of a commit, holding the new id, trimmed, and the repository status afterwards.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

public record GitCommitResult(Path repositoryRoot,
                              String commitId,
                              GitRepositoryStatus status) {

    public GitCommitResult {
        commitId = commitId == null ? "" : commitId.trim();
    }

    /**
     * Seven-character prefix, or the whole id when it is shorter.
     */
    public String shortCommitId() {
        return commitId.length() <= 7 ? commitId : commitId.substring(0, 7);
    }
}
