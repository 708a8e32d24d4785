/*
 * Records the paths that running operations touch, keyed by operation id, so callers can ask
 * whether any active operation lies under a volume root. Paths are resolved to real paths, through
 * their nearest existing ancestor, both when registered and when queried, so symlinked or
 * not-yet-created paths compare on the same basis. Every public method synchronizes on the
 * instance.
 */
package com.vd.tyrix.volumes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class VolumeOperationTracker {

    private final Map<String, Set<Path>> activeOperations = new LinkedHashMap<>();

    /**
     * Registering an id again replaces its paths; a set with no usable path removes the entry, and
     * blank ids are ignored.
     */
    public synchronized void register(String operationId, Set<Path> affectedPaths) {
        if (operationId == null || operationId.isBlank()) {
            return;
        }
        Set<Path> normalized = normalizePaths(affectedPaths);
        if (normalized.isEmpty()) {
            activeOperations.remove(operationId);
            return;
        }
        activeOperations.put(operationId, normalized);
    }

    public synchronized void unregister(String operationId) {
        if (operationId == null || operationId.isBlank()) {
            return;
        }
        activeOperations.remove(operationId);
    }

    /**
     * Path.startsWith matches whole name elements, so /mnt/usb matches /mnt/usb/a but not
     * /mnt/usb2; a root that cannot be resolved yields false.
     */
    public synchronized boolean hasActiveOperationsOn(Path volumeRoot) {
        Path normalizedRoot = normalizePath(volumeRoot);
        if (normalizedRoot == null) {
            return false;
        }
        return activeOperations.values().stream()
                .flatMap(Collection::stream)
                .anyMatch(path -> path.startsWith(normalizedRoot));
    }

    private static Set<Path> normalizePaths(Set<Path> paths) {
        Set<Path> normalized = new LinkedHashSet<>();
        if (paths == null) {
            return normalized;
        }
        for (Path path : paths) {
            Path normalizedPath = normalizePath(path);
            if (normalizedPath != null) {
                normalized.add(normalizedPath);
            }
        }
        return normalized;
    }

    /**
     * If only /mnt/usb exists, /mnt/usb/new/file.txt resolves /mnt/usb to its real path and
     * appends new/file.txt; when no ancestor exists the absolute path is kept, and any failure
     * returns null, so the caller drops that path.
     */
    private static Path normalizePath(Path path) {
        if (path == null) {
            return null;
        }
        try {
            Path absolutePath = path.toAbsolutePath().normalize();
            Path existingAncestor = absolutePath;
            while (existingAncestor != null && !Files.exists(existingAncestor)) {
                existingAncestor = existingAncestor.getParent();
            }
            if (existingAncestor == null) {
                return absolutePath;
            }
            Path resolvedAncestor = existingAncestor.toRealPath();
            if (existingAncestor.equals(absolutePath)) {
                return resolvedAncestor;
            }
            return resolvedAncestor.resolve(existingAncestor.relativize(absolutePath)).normalize();
        } catch (Exception ex) {
            return null;
        }
    }
}
