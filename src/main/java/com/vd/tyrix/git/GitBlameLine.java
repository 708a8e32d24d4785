/*
 * One line of blame output: the line's number and text, and the commit, author and source location
 * it comes from. Null strings become empty, and every field except text is trimmed.
 */
package com.vd.tyrix.git;

import java.time.Instant;

public record GitBlameLine(int lineNumber,
                           String commitId,
                           String authorName,
                           String authorEmail,
                           Instant authorTime,
                           String sourcePath,
                           int sourceLineNumber,
                           String text) {

    public GitBlameLine {
        commitId = commitId == null ? "" : commitId.trim();
        authorName = authorName == null ? "" : authorName.trim();
        authorEmail = authorEmail == null ? "" : authorEmail.trim();
        sourcePath = sourcePath == null ? "" : sourcePath.trim();
        // Text is not trimmed, so the line's own indentation is kept.
        text = text == null ? "" : text;
    }

    public String shortCommitId() {
        return commitId.length() <= 8 ? commitId : commitId.substring(0, 8);
    }
}
