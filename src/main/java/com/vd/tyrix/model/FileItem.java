/*
 * An immutable record for one entry in a file panel. It holds the file-system entry, the
 * navigation target, an optional local path, the name split into display name and extension, size,
 * modification time, attributes, a directory flag and an optional Git status. The factory methods
 * build ordinary entries and the ".." parent row. withGitStatus returns a new copy instead of
 * changing this one.
 */
package com.vd.tyrix.model;

import com.vd.tyrix.git.GitFileStatus;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

public record FileItem(
        EntryRef entry,
        PanelLocation navigationTarget,
        Path path,
        String fileName,
        String name,
        String extension,
        long sizeBytes,
        Instant modifiedAt,
        String attributes,
        boolean directory,
        GitFileStatus gitStatus
) {
    public FileItem(EntryRef entry, PanelLocation navigationTarget, Path path, String fileName, String name, String extension, long sizeBytes, Instant modifiedAt, String attributes, boolean directory) {
        this(entry, navigationTarget, path, fileName, name, extension, sizeBytes, modifiedAt, attributes, directory, null);
    }

    public static FileItem from(EntryRef entry, PanelLocation navigationTarget, String fileName, long sizeBytes, Instant modifiedAt, String attributes, boolean directory) {
        NameParts nameParts = splitName(fileName, directory);
        // The local path is taken from the entry, so it is null whenever the entry is null.
        Path localPath = entry == null ? null : entry.localPath();
        return new FileItem(entry, navigationTarget, localPath, fileName, nameParts.displayName(), nameParts.extension(), sizeBytes, modifiedAt, attributes, directory, null);
    }

    public static FileItem parent(EntryRef entry, PanelLocation navigationTarget) {
        return new FileItem(entry, navigationTarget, entry == null ? null : entry.localPath(), "..", "..", "", 0, Instant.EPOCH, "", true, null);
    }

    public FileItem withGitStatus(GitFileStatus status) {
        return new FileItem(entry, navigationTarget, path, fileName, name, extension, sizeBytes, modifiedAt, attributes, directory, status);
    }

    /**
     * An item with no local path counts as existing, so non-local entries are never reported as
     * missing.
     */
    public boolean exists() {
        return path == null || Files.exists(path);
    }

    /**
     * Prefers the entry's key, then the path text, then the bare file name. The batch-rename plan
     * looks up parent groups by this key.
     */
    public String stableKey() {
        if (entry != null) {
            return entry.stableKey();
        }
        return path == null ? fileName : path.toString();
    }

    private static NameParts splitName(String fileName, boolean directory) {
        String safeFileName = fileName == null ? "" : fileName;
        String extension = "";
        String displayName = safeFileName;
        int dot = safeFileName.lastIndexOf('.');
        // A dot at index 0 (".bashrc") or at the end ("file.") gives no extension, and directories
        // are never split. So "archive.tar.gz" yields name "archive.tar" and extension "gz".
        if (dot > 0 && dot < safeFileName.length() - 1 && !directory) {
            extension = safeFileName.substring(dot + 1);
            displayName = safeFileName.substring(0, dot);
        }
        return new NameParts(displayName, extension);
    }

    private record NameParts(String displayName, String extension) {
    }
}
