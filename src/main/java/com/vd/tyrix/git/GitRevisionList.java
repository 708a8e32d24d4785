/*
 * Holds a repository's selectable refs with its branch state, copying the list immutably and
 * treating null as empty.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

/** Selectable references of a repository. */
public record GitRevisionList(Path repositoryRoot, GitBranchStatus branchStatus, List<GitRevisionRef> refs) {
    public GitRevisionList {
        refs = refs == null ? List.of() : List.copyOf(refs);
    }

    public boolean empty() {
        return refs.isEmpty();
    }
}
