/*
 * One commit in history, with its time, author, messages, parents and changed files. Null strings
 * become empty and are trimmed, and a null time becomes the epoch.
 */
package com.vd.tyrix.git;

import java.time.Instant;
import java.util.List;

public record GitHistoryCommit(String commitId,
                               Instant commitTime,
                               String authorName,
                               String authorEmail,
                               String summary,
                               String fullMessage,
                               int parentCount,
                               List<String> parentCommitIds,
                               List<GitHistoryFile> files) {

    public GitHistoryCommit {
        commitId = commitId == null ? "" : commitId.trim();
        commitTime = commitTime == null ? Instant.EPOCH : commitTime;
        authorName = authorName == null ? "" : authorName.trim();
        authorEmail = authorEmail == null ? "" : authorEmail.trim();
        summary = summary == null ? "" : summary.trim();
        fullMessage = fullMessage == null ? "" : fullMessage.trim();
        parentCount = Math.max(0, parentCount);
        // Parent ids are trimmed and blank entries are removed, so [" a ", "", null] becomes
        // ["a"]; the list from toList is unmodifiable.
        parentCommitIds = parentCommitIds == null ? List.of() : parentCommitIds.stream()
                .map(parentId -> parentId == null ? "" : parentId.trim())
                .filter(parentId -> !parentId.isBlank())
                .toList();
        files = files == null ? List.of() : List.copyOf(files);
    }

    /**
     * Form without parent ids: parentCommitIds is empty, while parentCount keeps the given value.
     */
    public GitHistoryCommit(String commitId,
                            Instant commitTime,
                            String authorName,
                            String authorEmail,
                            String summary,
                            String fullMessage,
                            int parentCount,
                            List<GitHistoryFile> files) {
        this(commitId, commitTime, authorName, authorEmail, summary, fullMessage, parentCount, List.of(), files);
    }

    public String shortCommitId() {
        // Eight characters here, against seven in the commit result records.
        return commitId.length() <= 8 ? commitId : commitId.substring(0, 8);
    }

    /**
     * Decided by parentCount, so it holds even when parentCommitIds is empty.
     */
    public boolean mergeCommit() {
        return parentCount > 1;
    }
}
