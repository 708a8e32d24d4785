package com.vd.tyrix.git;

import java.nio.file.Path;

/** Result of creating a new local Git repository. */
public record GitInitResult(Path repositoryRoot, GitRepositoryStatus status) {
    public GitInitResult {
        // Stored as an absolute, normalized path. A null root stays null.
        repositoryRoot = repositoryRoot == null ? null : repositoryRoot.toAbsolutePath().normalize();
    }
}
