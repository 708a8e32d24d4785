/*
 * Describes reverting one commit: the reverted commit, the new revert commit, outcome text,
 * conflict paths and the resulting status, with null strings turned into empty ones and the rest
 * trimmed.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

/** Result of reverting one commit into the current HEAD. */
public record GitRevertResult(Path repositoryRoot, String revertedCommitId, String revertCommitId,
                              String resultStatus, List<String> conflictPaths,
                              GitRepositoryStatus status) {
    public GitRevertResult {
        revertedCommitId = revertedCommitId == null ? "" : revertedCommitId.trim();
        revertCommitId = revertCommitId == null ? "" : revertCommitId.trim();
        resultStatus = resultStatus == null ? "" : resultStatus.trim();
        // An immutable copy; null becomes empty, so hasConflicts reports false.
        conflictPaths = conflictPaths == null ? List.of() : List.copyOf(conflictPaths);
    }

    public boolean hasConflicts() {
        return !conflictPaths.isEmpty();
    }
}
