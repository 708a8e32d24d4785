/*
 * Outcome of a clone. The root is made absolute and normalized, a null root stays null, and the
 * URI is trimmed.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

public record GitCloneResult(Path repositoryRoot,
                             String remoteUri,
                             GitRepositoryStatus status) {

    public GitCloneResult {
        repositoryRoot = repositoryRoot == null ? null : repositoryRoot.toAbsolutePath().normalize();
        remoteUri = remoteUri == null ? "" : remoteUri.trim();
    }
}
