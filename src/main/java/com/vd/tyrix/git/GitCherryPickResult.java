/*
 * Outcome of a cherry-pick: the commit picked, the commit created, a result status text, the
 * conflicting paths and the repository status afterwards. Null strings become empty and all
 * strings are trimmed; the conflict list becomes an unmodifiable copy.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

public record GitCherryPickResult(Path repositoryRoot,
                                  String pickedCommitId,
                                  String cherryPickCommitId,
                                  String resultStatus,
                                  List<String> conflictPaths,
                                  GitRepositoryStatus status) {

    public GitCherryPickResult {
        pickedCommitId = pickedCommitId == null ? "" : pickedCommitId.trim();
        cherryPickCommitId = cherryPickCommitId == null ? "" : cherryPickCommitId.trim();
        resultStatus = resultStatus == null ? "" : resultStatus.trim();
        conflictPaths = conflictPaths == null ? List.of() : List.copyOf(conflictPaths);
    }

    /**
     * Conflicts are judged only by the path list, not by resultStatus.
     */
    public boolean hasConflicts() {
        return !conflictPaths.isEmpty();
    }
}
