/*
 * Bundles a repository's commit list with its branch state and an optional path filter,
 * normalising nulls so callers can test emptiness and filtering without null checks.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

/** Simple local Git commit history for a repository. */
public record GitHistoryResult(Path repositoryRoot, GitBranchStatus branchStatus, String pathFilter,
                               List<GitHistoryCommit> commits) {
    public GitHistoryResult(Path repositoryRoot, GitBranchStatus branchStatus, List<GitHistoryCommit> commits) {
        this(repositoryRoot, branchStatus, "", commits);
    }

    public GitHistoryResult {
        pathFilter = pathFilter == null ? "" : pathFilter;
        // Copying makes the commit list immutable and independent of the caller's list.
        commits = commits == null ? List.of() : List.copyOf(commits);
    }

    public boolean empty() {
        return commits.isEmpty();
    }

    public boolean filtered() {
        return !pathFilter.isBlank();
    }
}
