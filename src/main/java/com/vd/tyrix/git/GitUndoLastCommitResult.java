/*
 * Holds the outcome of undoing the last commit. Its constructor turns null ids and reset mode into
 * trimmed, non-null strings.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

public record GitUndoLastCommitResult(Path repositoryRoot, String previousCommitId, String commitId,
                                      String resetMode, GitRepositoryStatus status) {

    public GitUndoLastCommitResult {
        previousCommitId = previousCommitId == null ? "" : previousCommitId.trim();
        commitId = commitId == null ? "" : commitId.trim();
        resetMode = resetMode == null ? "" : resetMode.trim();
    }

    /**
     * Ids of seven characters or fewer come back whole.
     */
    public String shortPreviousCommitId() {
        return previousCommitId.length() <= 7 ? previousCommitId : previousCommitId.substring(0, 7);
    }

    public String shortCommitId() {
        return commitId.length() <= 7 ? commitId : commitId.substring(0, 7);
    }
}
