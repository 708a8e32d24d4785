/*
 * Snapshots the working-tree changes, branch state and any in-progress operation for the commit
 * view; clean means the change list is empty.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

/** Complete status snapshot for commit UI. */
public record GitRepositoryStatus(Path repositoryRoot, GitBranchStatus branchStatus,
                                  GitRepositoryOperationState operationState,
                                  boolean hasHead, List<GitChange> changes) {

    public GitRepositoryStatus(Path repositoryRoot, GitBranchStatus branchStatus, List<GitChange> changes) {
        // Both shorter constructors set hasHead to false, and this one also uses an inactive
        // operation state.
        this(repositoryRoot, branchStatus, GitRepositoryOperationState.none(""), false, changes);
    }

    public GitRepositoryStatus(Path repositoryRoot, GitBranchStatus branchStatus,
                               GitRepositoryOperationState operationState,
                               List<GitChange> changes) {
        this(repositoryRoot, branchStatus, operationState, false, changes);
    }

    public GitRepositoryStatus {
        // A null operation state becomes an inactive one and null changes an empty immutable list.
        operationState = operationState == null ? GitRepositoryOperationState.none("") : operationState;
        changes = changes == null ? List.of() : List.copyOf(changes);
    }

    public boolean clean() {
        return changes.isEmpty();
    }
}
