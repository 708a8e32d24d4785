/*
 * Presents one single-file compressed file, such as log.txt.gz, as a read-only directory that
 * holds exactly one entry named after the decompressed file. Every location and entry made here
 * carries a CompressedFileHandle that pairs the normalized absolute compressed path with an entry
 * path. An entry path of "/" is the directory view, and "/" plus the decompressed name is the lone
 * file. The public factory methods check the file name through CompressedStreamSupport before
 * building a location. The listing methods and findChild return that one entry, openInput decodes
 * it on demand, and parent navigation from the directory view leads back to the local provider's
 * location for the containing folder.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.diagnostics.OperationDiagnostics;
import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Read-only virtual file-system view for single-file compressed streams supported by Commons
 * Compress. The root location's material entry is the local compressed file itself.
 */
public final class CompressedFileEntryProvider implements EntryProvider {
    public static final String ID = "compressed";

    /**
     * Entry path of the directory view; normalizeEntryPath makes every entry path start with it,
     * so the file entry is this prefix plus the decompressed name.
     */
    private static final String ROOT_ENTRY_PATH = "/";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        return EnumSet.of(
                EntryCapability.SEARCH,
                EntryCapability.PREVIEW,
                EntryCapability.EXTERNAL_OPEN);
    }

    /**
     * Returns null for a null path or for a name that is not a single-file format; .tar.gz and
     * .cpio.gz names are rejected here because singleFileCompressionForName defers them to the
     * archive providers. Whether the file exists is not checked.
     */
    public PanelLocation locationForCompressedFile(Path compressedPath) {
        Path normalized = normalizeCompressedPath(compressedPath);
        if (normalized == null || !isSupportedCompressedFile(normalized)) {
            return null;
        }
        return toLocation(new CompressedFileHandle(normalized, ROOT_ENTRY_PATH));
    }

    /**
     * Parses the form that displayPath produces, splitting at the first '!':
     * "/data/log.txt.gz!/log.txt" gives the path /data/log.txt.gz and the entry "/log.txt", while
     * "/data/log.txt.gz!" gives the directory view.
     */
    public PanelLocation locationFromDisplayPath(String displayPath) {
        if (displayPath == null || displayPath.isBlank()) {
            return null;
        }
        int separator = displayPath.indexOf('!');
        // An indexOf result of -1 means there is no '!', and 0 means the compressed-path part is
        // empty; both give null.
        if (separator <= 0 || separator >= displayPath.length()) {
            return null;
        }
        try {
            Path compressedPath = Path.of(displayPath.substring(0, separator));
            String entryPath = displayPath.substring(separator + 1).trim();
            return locationForCompressedFileEntry(
                    compressedPath, entryPath.isBlank() ? ROOT_ENTRY_PATH : entryPath);
        } catch (InvalidPathException ignored) {
            // Path.of throws this for strings the platform cannot form into a path, and such
            // strings are treated like any other unparsable display path.
            return null;
        }
    }

    /**
     * Only the directory view or the one expected entry is accepted, and any other entry path
     * gives null. For /tmp/a.JSON.GZ the expected entry is "/a.JSON", so "a.JSON/" normalizes to
     * it and matches, but "/a.json" does not because the comparison is case-sensitive.
     */
    public PanelLocation locationForCompressedFileEntry(Path compressedPath, String entryPath) {
        Path normalized = normalizeCompressedPath(compressedPath);
        if (normalized == null || !isSupportedCompressedFile(normalized)) {
            return null;
        }
        String normalizedEntryPath = normalizeEntryPath(entryPath);
        if (ROOT_ENTRY_PATH.equals(normalizedEntryPath)) {
            return toLocation(new CompressedFileHandle(normalized, ROOT_ENTRY_PATH));
        }
        String expectedEntryPath = ROOT_ENTRY_PATH + decompressedFileName(normalized);
        return expectedEntryPath.equals(normalizedEntryPath)
                ? toLocation(new CompressedFileHandle(normalized, normalizedEntryPath))
                : null;
    }

    /**
     * Only the directory view has content: a parent item first when the compressed file has a
     * parent folder, then the file entry. The entry is left out when its name starts with '.' and
     * hidden files are off. Timing is recorded in the finally block, so it is recorded even when
     * reading attributes throws.
     */
    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        CompressedFileHandle handle = handleOf(location);
        if (handle == null) {
            return List.of();
        }
        long startedAt = OperationDiagnostics.start();
        try {
            if (!handle.isRoot()) {
                return List.of();
            }
            FileItem entry = fileItemForHandle(fileHandle(handle.compressedPath()), showHiddenFiles);
            PanelLocation parent = parentOf(location);
            if (parent == null) {
                return entry == null ? List.of() : List.of(entry);
            }
            FileItem up = FileItem.parent(parent.asEntry(), parent);
            return entry == null ? List.of(up) : List.of(up, entry);
        } finally {
            OperationDiagnostics.record("compressed.list", startedAt);
        }
    }

    @Override
    public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        CompressedFileHandle handle = handleOf(directoryEntry);
        if (handle == null || !handle.isRoot()) {
            return List.of();
        }
        FileItem entry = fileItemForHandle(fileHandle(handle.compressedPath()), showHiddenFiles);
        return entry == null ? List.of() : List.of(entry);
    }

    @Override
    public PanelLocation parentOf(PanelLocation location) {
        CompressedFileHandle handle = handleOf(location);
        if (handle == null) {
            return null;
        }
        return parentOf(handle);
    }

    @Override
    public PanelLocation parentOf(EntryRef entry) {
        CompressedFileHandle handle = handleOf(entry);
        if (handle == null) {
            return null;
        }
        return parentOf(handle);
    }

    @Override
    public EntryRef findChild(PanelLocation directory, String childName) {
        CompressedFileHandle handle = handleOf(directory);
        if (handle == null || !handle.isRoot() || childName == null || childName.isBlank()) {
            return null;
        }
        String expectedName = decompressedFileName(handle.compressedPath());
        return expectedName.equals(childName)
                ? entryForHandle(fileHandle(handle.compressedPath()))
                : null;
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) {
        return null;
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        CompressedFileHandle handle = handleOf(entry);
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        long startedAt = OperationDiagnostics.start();
        try {
            CompressedStreamSupport.Compression compression =
                    compressionForPath(handle.compressedPath());
            return CompressedStreamSupport.openDecodedInput(handle.compressedPath(), compression);
        } finally {
            OperationDiagnostics.record("compressed.openInput", startedAt);
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        CompressedFileHandle handle = handleOf(entry);
        return handle == null
                ? EntryProvider.super.displayEntryPath(entry)
                : displayPath(handle.compressedPath(), handle.entryPath());
    }

    @Override
    public Path watchPath(PanelLocation location) {
        return null;
    }

    /**
     * Only the name is checked; getFileName is null for a root path such as "/", so the whole path
     * string is tested instead.
     */
    public static boolean isSupportedCompressedFile(Path path) {
        if (path == null) {
            return false;
        }
        String fileName = path.getFileName() == null
                ? path.toString()
                : path.getFileName().toString();
        return isSupportedCompressedFileName(fileName);
    }

    public static boolean isSupportedCompressedFileName(String name) {
        return CompressedStreamSupport.singleFileCompressionForName(name) != null;
    }

    /**
     * The size is passed as 0L, not the compressed file's size, and the modified time comes from
     * the compressed file. If that file is gone, readAttributes throws and the IOException leaves
     * list or listChildren.
     */
    private FileItem fileItemForHandle(CompressedFileHandle handle, boolean showHiddenFiles)
            throws IOException {
        String name = decompressedFileName(handle.compressedPath());
        if (!showHiddenFiles && name.startsWith(".")) {
            return null;
        }
        BasicFileAttributes attrs = Files.readAttributes(handle.compressedPath(), BasicFileAttributes.class);
        return FileItem.from(
                entryForHandle(handle),
                null,
                name,
                0L,
                attrs.lastModifiedTime() == null ? Instant.EPOCH : attrs.lastModifiedTime().toInstant(),
                "",
                false);
    }

    /**
     * The stable key joins the prefix, the path and the entry path, for example
     * "compressed:/data/log.txt.gz!/log.txt".
     */
    private EntryRef entryForHandle(CompressedFileHandle handle) {
        return new EntryRef(
                this,
                handle,
                stableKey(handle.compressedPath(), handle.entryPath()),
                null);
    }

    /**
     * The directory view's material entry is the local provider's entry for the compressed file,
     * so work on the underlying file reaches the real .gz file; the file entry's material is this
     * provider's own entry.
     */
    private PanelLocation toLocation(CompressedFileHandle handle) {
        EntryRef material = handle.isRoot()
                ? EntryProviders.local().entryForPath(handle.compressedPath())
                : entryForHandle(handle);
        return new PanelLocation(
                this,
                handle,
                displayPath(handle.compressedPath(), handle.entryPath()),
                null,
                material);
    }

    /**
     * The identity check on the provider rejects handles made by any other provider instance, even
     * one of the same class.
     */
    private CompressedFileHandle handleOf(PanelLocation location) {
        return location != null
                && location.provider() == this
                && location.handle() instanceof CompressedFileHandle handle
                ? handle
                : null;
    }

    private CompressedFileHandle handleOf(EntryRef entry) {
        return entry != null
                && entry.provider() == this
                && entry.handle() instanceof CompressedFileHandle handle
                ? handle
                : null;
    }

    /**
     * From the directory view the parent is the local folder, or null at a filesystem root; from
     * the file entry the parent is the directory view of the same compressed file.
     */
    private PanelLocation parentOf(CompressedFileHandle handle) {
        if (handle.isRoot()) {
            Path compressedParent = handle.compressedPath().getParent();
            return compressedParent == null
                    ? null
                    : EntryProviders.local().locationForPath(compressedParent);
        }
        return toLocation(new CompressedFileHandle(handle.compressedPath(), ROOT_ENTRY_PATH));
    }

    private static CompressedFileHandle fileHandle(Path compressedPath) {
        return new CompressedFileHandle(
                compressedPath,
                ROOT_ENTRY_PATH + decompressedFileName(compressedPath));
    }

    /**
     * Relative paths are resolved against the working directory and "." or ".." parts are removed,
     * so handles, display paths and stable keys agree for different spellings of one file.
     */
    private static Path normalizeCompressedPath(Path compressedPath) {
        return compressedPath == null ? null : compressedPath.toAbsolutePath().normalize();
    }

    /**
     * A path with no file name falls back to "decompressed" before the suffix is stripped.
     */
    private static String decompressedFileName(Path compressedPath) {
        String name = compressedPath == null || compressedPath.getFileName() == null
                ? "decompressed"
                : compressedPath.getFileName().toString();
        return CompressedStreamSupport.singleFileDisplayName(name);
    }

    private static CompressedStreamSupport.Compression compressionForPath(Path path) {
        if (path == null) {
            return null;
        }
        String fileName = path.getFileName() == null
                ? path.toString()
                : path.getFileName().toString();
        return CompressedStreamSupport.singleFileCompressionForName(fileName);
    }

    private static String displayPath(Path compressedPath, String entryPath) {
        // Gives "/data/log.txt.gz!/" for the directory view and "/data/log.txt.gz!/log.txt" for
        // the file entry, the form locationFromDisplayPath parses.
        return compressedPath + "!" + (ROOT_ENTRY_PATH.equals(entryPath) ? "/" : entryPath);
    }

    private static String stableKey(Path compressedPath, String entryPath) {
        return "compressed:" + compressedPath + "!" + entryPath;
    }

    /**
     * Trims, turns backslashes into slashes, drops trailing slashes but keeps a lone "/", and adds
     * a leading slash: " \dir\file/ " becomes "/dir/file", and "///" becomes "/".
     */
    private static String normalizeEntryPath(String path) {
        if (path == null || path.isBlank()) {
            return ROOT_ENTRY_PATH;
        }
        String normalized = path.trim().replace('\\', '/');
        while (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.isBlank()) {
            return ROOT_ENTRY_PATH;
        }
        if (!normalized.startsWith(ROOT_ENTRY_PATH)) {
            normalized = ROOT_ENTRY_PATH + normalized;
        }
        return normalized;
    }

    /**
     * The compact constructor normalizes both parts, so two handles built from different spellings
     * of the same file and entry are equal as records.
     */
    private record CompressedFileHandle(Path compressedPath, String entryPath) {
        private CompressedFileHandle {
            compressedPath = CompressedFileEntryProvider.normalizeCompressedPath(compressedPath);
            entryPath = CompressedFileEntryProvider.normalizeEntryPath(entryPath);
        }

        private boolean isRoot() {
            return ROOT_ENTRY_PATH.equals(entryPath);
        }
    }
}
