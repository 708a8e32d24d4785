/*
 * Records a branch push to a remote, with trimmed names and a non-negative update count.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

/** Result of pushing a local branch to a remote repository. */
public record GitPushResult(Path repositoryRoot, String remoteName, String branchName,
                            String remoteBranchName, int updateCount, GitRepositoryStatus status) {
    public GitPushResult {
        remoteName = remoteName == null ? "" : remoteName.trim();
        branchName = branchName == null ? "" : branchName.trim();
        remoteBranchName = remoteBranchName == null ? "" : remoteBranchName.trim();
        // Negative counts become zero.
        updateCount = Math.max(0, updateCount);
    }

    /**
     * Same joining rule as the pull source: remote/branch when both are set, otherwise whichever
     * is non-blank, or an empty string.
     */
    public String destination() {
        if (remoteName.isBlank()) {
            return remoteBranchName;
        }
        if (remoteBranchName.isBlank()) {
            return remoteName;
        }
        return remoteName + "/" + remoteBranchName;
    }
}
