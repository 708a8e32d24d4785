/*
 * Lists tags with the remote they were compared against and any error from reading that remote; a
 * blank remote name means no remote is available.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;
import java.util.List;

/** Snapshot of Git tags and their remote state. */
public record GitTagList(Path repositoryRoot,
                         GitBranchStatus branchStatus,
                         List<GitTagEntry> tags,
                         String remoteName,
                         String remoteError) {
    public GitTagList(Path repositoryRoot, GitBranchStatus branchStatus, List<GitTagEntry> tags) {
        // The short constructor leaves remote name and error empty, so both remote checks report
        // false.
        this(repositoryRoot, branchStatus, tags, "", "");
    }

    public GitTagList {
        tags = tags == null ? List.of() : List.copyOf(tags);
        remoteName = remoteName == null ? "" : remoteName.trim();
        remoteError = remoteError == null ? "" : remoteError.trim();
    }

    public boolean empty() {
        return tags.isEmpty();
    }

    public boolean remoteAvailable() {
        return !remoteName.isBlank();
    }

    public boolean remoteLoaded() {
        return remoteAvailable() && remoteError.isBlank();
    }

    /**
     * Loaded and failed exclude each other and both require a remote name.
     */
    public boolean remoteFailed() {
        return remoteAvailable() && !remoteError.isBlank();
    }
}
