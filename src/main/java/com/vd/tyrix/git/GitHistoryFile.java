/*
 * Holds one changed path of a commit, turning null fields into empty strings and trimming the
 * rest.
 */
package com.vd.tyrix.git;

/** One file change inside a commit. */
public record GitHistoryFile(String path, String oldPath, String changeType) {
    public GitHistoryFile {
        path = path == null ? "" : path.trim();
        oldPath = oldPath == null ? "" : oldPath.trim();
        changeType = changeType == null ? "" : changeType.trim();
    }
}
