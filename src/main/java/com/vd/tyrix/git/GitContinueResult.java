/*
 * Outcome of continuing an operation: the commit made, a status text, any conflicting paths and
 * the repository status afterwards. Strings are trimmed, with null stored as empty; the conflict
 * list becomes an unmodifiable copy.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

public record GitContinueResult(Path repositoryRoot,
                                GitContinueOperation operation,
                                String commitId,
                                String resultStatus,
                                List<String> conflictPaths,
                                GitRepositoryStatus status) {

    public GitContinueResult {
        commitId = commitId == null ? "" : commitId.trim();
        resultStatus = resultStatus == null ? "" : resultStatus.trim();
        conflictPaths = conflictPaths == null ? List.of() : List.copyOf(conflictPaths);
    }

    /**
     * True only when conflict paths were recorded; resultStatus is not consulted.
     */
    public boolean hasConflicts() {
        return !conflictPaths.isEmpty();
    }
}
