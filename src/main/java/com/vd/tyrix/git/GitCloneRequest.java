/*
 * Clone input. The remote URI is trimmed, and the target directory is made absolute and
 * normalized; a null target stays null.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

public record GitCloneRequest(String remoteUri,
                              Path targetDirectory) {

    public GitCloneRequest {
        remoteUri = remoteUri == null ? "" : remoteUri.trim();
        targetDirectory = targetDirectory == null ? null : targetDirectory.toAbsolutePath().normalize();
    }
}
