/*
 * Immutable recycle bin item. The constructor guarantees a non-null id, a display name that falls
 * back to the id, a non-null optional path, a deletion time of EPOCH when unknown, and a size of
 * at least zero.
 */
package com.vd.tyrix.vfs;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

record WindowsRecycleBinEntry(
	String id,
	String displayName,
	Optional<Path> originalPath,
	Instant deletedAt,
	long sizeBytes,
	boolean directory) {

	WindowsRecycleBinEntry {
		id = id == null ? "" : id;
		displayName = displayName == null || displayName.isBlank() ? id : displayName;
		originalPath = originalPath == null ? Optional.empty() : originalPath;
		deletedAt = deletedAt == null ? Instant.EPOCH : deletedAt;
		sizeBytes = Math.max(sizeBytes, 0L);
	}
}
