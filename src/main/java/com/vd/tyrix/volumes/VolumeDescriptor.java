/*
 * Immutable description of one volume: id, root, display name, kind, eject and availability flags,
 * and optional storage space and details. The id, root and kind must be non-null. The shorter
 * constructors leave storage space and details null, and the Optional accessors wrap those nulls.
 */
package com.vd.tyrix.volumes;

import com.vd.tyrix.filesystem.StorageSpaceInfo;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

public record VolumeDescriptor(
        String id,
        Path rootPath,
        String displayName,
        VolumeKind kind,
        boolean ejectSupported,
        boolean available,
        StorageSpaceInfo storageSpace,
        VolumeDetails details
) {
    public VolumeDescriptor(
            String id,
            Path rootPath,
            String displayName,
            VolumeKind kind,
            boolean ejectSupported,
            boolean available
    ) {
        this(id, rootPath, displayName, kind, ejectSupported, available, null, null);
    }

    public VolumeDescriptor(
            String id,
            Path rootPath,
            String displayName,
            VolumeKind kind,
            boolean ejectSupported,
            boolean available,
            StorageSpaceInfo storageSpace
    ) {
        this(id, rootPath, displayName, kind, ejectSupported, available, storageSpace, null);
    }

    public VolumeDescriptor {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(rootPath, "rootPath");
        Objects.requireNonNull(kind, "kind");
    }

    /**
     * A blank name falls back to the last path element, or to the whole path for / or a drive
     * root.
     */
    public String effectiveDisplayName() {
        if (displayName != null && !displayName.isBlank()) {
            return displayName;
        }

        Path fileName = rootPath.getFileName();
        return fileName == null ? rootPath.toString() : fileName.toString();
    }

    public Optional<StorageSpaceInfo> storageSpaceInfo() {
        return Optional.ofNullable(storageSpace);
    }

    public Optional<VolumeDetails> detailsInfo() {
        // Details whose fields are all blank count as absent.
        return Optional.ofNullable(details).filter(detail -> !detail.empty());
    }

    /**
     * A lexical prefix test on absolute normalized paths, without resolving symlinks.
     * Path.startsWith compares whole elements, so /Volumes/Data2 is not inside /Volumes/Data.
     */
    public boolean contains(Path path) {
        if (path == null) {
            return false;
        }
        try {
            return path.toAbsolutePath().normalize()
                    .startsWith(rootPath.toAbsolutePath().normalize());
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
