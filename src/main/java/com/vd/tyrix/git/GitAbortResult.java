/*
 * Outcome of an abort: the repository root, the operation aborted and the status afterwards.
 */
package com.vd.tyrix.git;

import java.nio.file.Path;

public record GitAbortResult(Path repositoryRoot,
                             GitAbortOperation operation,
                             GitRepositoryStatus status) {
}
