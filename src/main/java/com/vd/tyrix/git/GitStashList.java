package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

/** Snapshot of the current Git stash list and worktree dirty state. */
public record GitStashList(Path repositoryRoot,
                           GitBranchStatus branchStatus,
                           List<GitStashEntry> stashes,
                           boolean dirty) {
    /**
     * dirty is stored as given and does not depend on whether any stashes exist.
     */
    public GitStashList {
        stashes = stashes == null ? List.of() : List.copyOf(stashes);
    }

    public boolean empty() {
        return stashes.isEmpty();
    }
}
