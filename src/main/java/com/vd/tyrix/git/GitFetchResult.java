/*
 * Outcome of a fetch from one remote; the number of updated tracking refs is clamped at zero.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

public record GitFetchResult(Path repositoryRoot,
                             String remoteName,
                             int trackingRefUpdateCount) {

    public GitFetchResult {
        remoteName = remoteName == null ? "" : remoteName.trim();
        trackingRefUpdateCount = Math.max(0, trackingRefUpdateCount);
    }
}
