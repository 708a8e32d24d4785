/*
 * Holds the outcome of rebasing HEAD onto a local or remote upstream, with trimmed, null-free
 * strings and an immutable conflict path list.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

/** Result of rebasing the current HEAD onto another revision. */
public record GitRebaseResult(Path repositoryRoot, String upstreamBranchName, boolean remoteBranch,
                              String rebasedBranchName, String resultStatus, String headCommitId,
                              List<String> conflictPaths, GitRepositoryStatus status) {
    public GitRebaseResult {
        upstreamBranchName = upstreamBranchName == null ? "" : upstreamBranchName.trim();
        rebasedBranchName = rebasedBranchName == null ? "" : rebasedBranchName.trim();
        resultStatus = resultStatus == null ? "" : resultStatus.trim();
        headCommitId = headCommitId == null ? "" : headCommitId.trim();
        conflictPaths = conflictPaths == null ? List.of() : List.copyOf(conflictPaths);
    }

    /**
     * True only when the constructor received at least one conflict path; a null list counts as
     * none.
     */
    public boolean hasConflicts() {
        return !conflictPaths.isEmpty();
    }
}
