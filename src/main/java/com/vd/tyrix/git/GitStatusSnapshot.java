/*
 * Collects one repository's per-file statuses with its branch, operation and action state from a
 * single status pass. The shorter constructors chain down to the canonical one, each filling the
 * next missing field: a null branch status, an inactive operation, and an action state with every
 * action disabled. Lookups go through statusFor, which normalises the query path before reading
 * the immutable map.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.Map;

/** Complete status snapshot collected from one repository during one status pass. */
public record GitStatusSnapshot(Path repositoryRoot,
                                String branchName,
                                GitBranchStatus branchStatus,
                                GitRepositoryOperationState operationState,
                                GitRepositoryActionState actionState,
                                Map<Path, GitFileStatus> statuses) {

    public GitStatusSnapshot(Path repositoryRoot, String branchName, Map<Path, GitFileStatus> statuses) {
        this(repositoryRoot, branchName, null, statuses);
    }

    public GitStatusSnapshot(Path repositoryRoot, String branchName,
                             GitBranchStatus branchStatus,
                             Map<Path, GitFileStatus> statuses) {
        this(repositoryRoot, branchName, branchStatus, GitRepositoryOperationState.none(""), statuses);
    }

    public GitStatusSnapshot(Path repositoryRoot, String branchName,
                             GitBranchStatus branchStatus,
                             GitRepositoryOperationState operationState,
                             Map<Path, GitFileStatus> statuses) {
        this(repositoryRoot, branchName, branchStatus, operationState, GitRepositoryActionState.none(), statuses);
    }

    public GitStatusSnapshot {
        operationState = operationState == null ? GitRepositoryOperationState.none("") : operationState;
        actionState = actionState == null ? GitRepositoryActionState.none() : actionState;
        // Map.copyOf rejects null keys or values and yields an immutable map.
        statuses = statuses == null ? Map.of() : Map.copyOf(statuses);
    }

    public GitFileStatus statusFor(Path path) {
        if (path == null || statuses.isEmpty()) {
            return null;
        }
        // The path is made absolute and normalised first, so a query such as a/./b.txt matches
        // only if the key was stored in absolute, normalised form.
        return statuses.get(path.toAbsolutePath().normalize());
    }
}
