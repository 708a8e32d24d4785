/*
 * HEAD commit id and message; the id is trimmed, while the message is kept as given, with null
 * stored as empty.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

public record GitHeadCommit(Path repositoryRoot,
                            String commitId,
                            String message) {

    public GitHeadCommit {
        commitId = commitId == null ? "" : commitId.trim();
        message = message == null ? "" : message;
    }

    public String shortCommitId() {
        return commitId.length() <= 7 ? commitId : commitId.substring(0, 7);
    }
}
