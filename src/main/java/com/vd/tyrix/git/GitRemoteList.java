/*
 * Lists a repository's remotes with its branch state; the list is copied immutably and a null list
 * becomes empty.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

/** Configured remotes for a repository. */
public record GitRemoteList(Path repositoryRoot, GitBranchStatus branchStatus, List<GitRemoteInfo> remotes) {
    public GitRemoteList {
        remotes = remotes == null ? List.of() : List.copyOf(remotes);
    }

    public boolean empty() {
        return remotes.isEmpty();
    }
}
