/*
 * Supplies optional details for a root path; EMPTY always answers with nothing.
 */
package com.vd.tyrix.volumes;

import java.nio.file.Path;
import java.util.Optional;

@FunctionalInterface
public interface VolumeDetailsProvider {
    VolumeDetailsProvider EMPTY = rootPath -> Optional.empty();

    Optional<VolumeDetails> detailsFor(Path rootPath);
}
