/*
 * Snapshot of a repository's branches, with the current branch status, a dirty flag and whether
 * fetch and push are offered. The branch list is stored as an unmodifiable copy, and a null list
 * becomes empty.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

public record GitBranchList(Path repositoryRoot,
                            GitBranchStatus branchStatus,
                            List<GitBranchInfo> branches,
                            boolean dirty,
                            boolean fetchAvailable,
                            boolean pushAvailable) {

    public GitBranchList {
        branches = branches == null ? List.of() : List.copyOf(branches);
    }

    /**
     * Both availability flags default to false.
     */
    public GitBranchList(Path repositoryRoot,
                         GitBranchStatus branchStatus,
                         List<GitBranchInfo> branches,
                         boolean dirty) {
        this(repositoryRoot, branchStatus, branches, dirty, false, false);
    }

    /**
     * pushAvailable defaults to false.
     */
    public GitBranchList(Path repositoryRoot,
                         GitBranchStatus branchStatus,
                         List<GitBranchInfo> branches,
                         boolean dirty,
                         boolean fetchAvailable) {
        this(repositoryRoot, branchStatus, branches, dirty, fetchAvailable, false);
    }
}
