/*
 * Captures a pull's remote, branches, strategy, tracking ref update count, outcome text and
 * conflict paths, normalising nulls so the display helpers need no checks.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

/** Result of fetching and integrating a remote branch into the current HEAD. */
public record GitPullResult(Path repositoryRoot, String remoteName, String branchName,
                            String remoteBranchName, GitPullMode mode, int trackingRefUpdateCount,
                            String resultStatus, List<String> conflictPaths, GitRepositoryStatus status) {
    public GitPullResult {
        remoteName = remoteName == null ? "" : remoteName.trim();
        branchName = branchName == null ? "" : branchName.trim();
        remoteBranchName = remoteBranchName == null ? "" : remoteBranchName.trim();
        // A missing mode is treated as MERGE.
        mode = mode == null ? GitPullMode.MERGE : mode;
        // Negative counts are clamped to zero.
        trackingRefUpdateCount = Math.max(0, trackingRefUpdateCount);
        resultStatus = resultStatus == null ? "" : resultStatus.trim();
        conflictPaths = conflictPaths == null ? List.of() : List.copyOf(conflictPaths);
    }

    /**
     * Joins remote and branch as remote/branch, e.g. origin and main give origin/main; if either
     * is blank only the other is returned, and both blank give an empty string.
     */
    public String source() {
        if (remoteName.isBlank()) {
            return remoteBranchName;
        }
        if (remoteBranchName.isBlank()) {
            return remoteName;
        }
        return remoteName + "/" + remoteBranchName;
    }

    public boolean hasConflicts() {
        return !conflictPaths.isEmpty();
    }
}
