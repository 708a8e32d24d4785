/*
 * Records the outcome of merging a local or remote branch into HEAD, with trimmed, null-free text
 * fields and an immutable conflict path list.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

/** Result of merging a branch into the current HEAD. */
public record GitMergeResult(Path repositoryRoot, String sourceBranchName, boolean remoteSource,
                             String targetBranchName, String resultStatus, String commitId,
                             List<String> conflictPaths, GitRepositoryStatus status) {
    public GitMergeResult {
        sourceBranchName = sourceBranchName == null ? "" : sourceBranchName.trim();
        targetBranchName = targetBranchName == null ? "" : targetBranchName.trim();
        resultStatus = resultStatus == null ? "" : resultStatus.trim();
        commitId = commitId == null ? "" : commitId.trim();
        // A null list becomes empty, so hasConflicts is false unless at least one conflict path
        // was given.
        conflictPaths = conflictPaths == null ? List.of() : List.copyOf(conflictPaths);
    }

    public boolean hasConflicts() {
        return !conflictPaths.isEmpty();
    }
}
