/*
 * Outcome of amending a commit, holding the commit ids from before and after; null ids become
 * empty and both are trimmed.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

public record GitAmendResult(Path repositoryRoot,
                             String previousCommitId,
                             String commitId,
                             GitRepositoryStatus status) {

    public GitAmendResult {
        previousCommitId = previousCommitId == null ? "" : previousCommitId.trim();
        commitId = commitId == null ? "" : commitId.trim();
    }

    /**
     * Seven-character prefix, or the whole id when it is shorter, so an empty id stays empty.
     */
    public String shortCommitId() {
        return commitId.length() <= 7 ? commitId : commitId.substring(0, 7);
    }

    public String shortPreviousCommitId() {
        return previousCommitId.length() <= 7 ? previousCommitId : previousCommitId.substring(0, 7);
    }
}
