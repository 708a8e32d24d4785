package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

/** Diff hunks for one tracked file that can be staged independently. */
public record GitPartialStageFile(Path repositoryRoot, String path, Path absolutePath,
                                  List<GitPartialStageHunk> hunks) {
    /**
     * Only path and hunks are normalized. absolutePath and repositoryRoot are stored unchanged.
     */
    public GitPartialStageFile {
        path = path == null ? "" : path.trim();
        hunks = hunks == null ? List.of() : List.copyOf(hunks);
    }

    public boolean empty() {
        return hunks.isEmpty();
    }
}
