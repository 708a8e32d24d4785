/*
 * Holds one stash stack entry, clamping the index to zero or above and replacing null values with
 * empty strings or the epoch.
 */
package com.vd.tyrix.git;

import java.time.Instant;

/** One entry from the Git stash stack. */
public record GitStashEntry(int index, String ref, String commitId, String shortCommitId,
                            String message, String author, Instant commitTime) {
    public GitStashEntry {
        index = Math.max(0, index);
        // Unlike most records here, these strings are not trimmed.
        ref = ref == null ? "" : ref;
        commitId = commitId == null ? "" : commitId;
        shortCommitId = shortCommitId == null ? "" : shortCommitId;
        message = message == null ? "" : message;
        author = author == null ? "" : author;
        commitTime = commitTime == null ? Instant.EPOCH : commitTime;
    }
}
