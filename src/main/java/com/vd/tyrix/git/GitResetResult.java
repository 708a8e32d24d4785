/*
 * Reports a branch reset from a previous commit to a new one, with trimmed ids and MIXED as the
 * default mode.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

/** Result of moving the current HEAD branch to another commit. */
public record GitResetResult(Path repositoryRoot, String previousCommitId, String commitId,
                             GitResetMode mode, GitRepositoryStatus status) {
    public GitResetResult {
        previousCommitId = previousCommitId == null ? "" : previousCommitId.trim();
        commitId = commitId == null ? "" : commitId.trim();
        mode = mode == null ? GitResetMode.MIXED : mode;
    }

    /**
     * Keeps at most the first seven characters, e.g. a forty-character id becomes its
     * seven-character prefix; shorter or empty ids pass through unchanged.
     */
    public String shortPreviousCommitId() {
        return previousCommitId.length() <= 7 ? previousCommitId : previousCommitId.substring(0, 7);
    }

    public String shortCommitId() {
        return commitId.length() <= 7 ? commitId : commitId.substring(0, 7);
    }
}
