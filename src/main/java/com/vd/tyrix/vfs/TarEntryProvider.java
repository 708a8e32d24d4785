/*
 * Presents tar archives, compressed or not, as a browsable virtual folder tree, addressed by an
 * archive path plus a slash-rooted entry path. Every listing or lookup re-reads the whole archive
 * through readEntries, which normalizes each header name. buildChildItems then projects those flat
 * names onto the immediate children of the current directory, creating directories that appear
 * only as prefixes of deeper names. TarHandle is the state carried inside each PanelLocation and
 * EntryRef, and handleOf accepts only handles owned by this provider instance. openInput scans the
 * stream again to hand out one file's bytes, and the archive root's parent is the local folder
 * holding the archive.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.diagnostics.OperationDiagnostics;
import com.vd.tyrix.model.FileItem;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public final class TarEntryProvider implements EntryProvider {
    public static final String ID = "tar";
    /**
     * Entry path of the archive root; every normalized entry path starts with this slash and only
     * the root equals it.
     */
    private static final String ROOT_ENTRY_PATH = "/";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        // The same capability set is reported for every location, whether archive root or nested
        // directory.
        return EnumSet.of(
                EntryCapability.SEARCH,
                EntryCapability.PREVIEW,
                EntryCapability.EXTERNAL_OPEN
        );
    }

    /**
     * Returns the archive's root location, or null when the path is null or
     * CompressedStreamSupport recognizes no tar format for its file name.
     */
    public PanelLocation locationForArchive(Path archivePath) {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        if (normalizedArchivePath == null || !isSupportedArchive(normalizedArchivePath)) {
            return null;
        }
        return toLocation(new TarHandle(normalizedArchivePath, ROOT_ENTRY_PATH));
    }

    /**
     * Parses text of the form archive + "!" + entry, e.g. "/p/a.tar!/d" gives archive "/p/a.tar"
     * and entry "/d"; the first '!' is the split point.
     */
    public PanelLocation locationFromDisplayPath(String displayPathText) {
        if (displayPathText == null || displayPathText.isBlank()) {
            return null;
        }
        int separatorIndex = displayPathText.indexOf('!');
        // No '!' gives -1 and a leading '!' gives 0; both mean there is no archive part.
        if (separatorIndex <= 0 || separatorIndex >= displayPathText.length()) {
            return null;
        }
        try {
            Path archivePath = Path.of(displayPathText.substring(0, separatorIndex));
            // Text after the '!' is trimmed, and an empty entry part means the root, so
            // "/p/a.tar!" opens the top level.
            String entryPath = displayPathText.substring(separatorIndex + 1).trim();
            return locationForArchiveEntry(archivePath, entryPath.isBlank() ? ROOT_ENTRY_PATH : entryPath);
        } catch (InvalidPathException invalidPath) {
            return null;
        }
    }

    /**
     * Like locationForArchive but opens the given entry path after normalization; whether the
     * entry exists in the archive is not checked.
     */
    public PanelLocation locationForArchiveEntry(Path archivePath, String entryPath) {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        if (normalizedArchivePath == null || !isSupportedArchive(normalizedArchivePath)) {
            return null;
        }
        return toLocation(new TarHandle(normalizedArchivePath, normalizeEntryPath(entryPath)));
    }

    public Path archivePath(PanelLocation location) {
        TarHandle handle = handleOf(location);
        return handle == null ? null : handle.archivePath();
    }

    public String archiveEntryPath(PanelLocation location) {
        TarHandle handle = handleOf(location);
        return handle == null ? null : handle.entryPath();
    }

    public String archiveEntryPath(EntryRef entry) {
        TarHandle handle = handleOf(entry);
        return handle == null ? null : handle.entryPath();
    }

    /**
     * Produces the panel listing: a parent row when one exists, then the sorted immediate children
     * with navigation targets and attribute text. Time is recorded under "tar.list" even when
     * reading fails.
     */
    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        TarHandle handle = handleOf(location);
        if (handle == null) {
            return List.of();
        }
        long startedNanos = OperationDiagnostics.start();
        try {
            List<FileItem> result = new ArrayList<>();
            // At the archive root this is the local folder containing the archive, so the parent
            // row leads out of it.
            PanelLocation parentLocation = parentOf(location);
            if (parentLocation != null) {
                result.add(FileItem.parent(parentLocation.asEntry(), parentLocation));
            }
            List<FileItem> children = buildChildItems(handle, readEntries(handle.archivePath()), showHiddenFiles, true, true);
            result.addAll(children);
            return result;
        } finally {
            OperationDiagnostics.record("tar.list", startedNanos);
        }
    }

    /**
     * Lighter listing with no parent row, archive order kept and no display details. A non-root
     * directory that has neither its own header nor any deeper entry gives an empty list.
     */
    @Override
    public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        TarHandle handle = handleOf(directoryEntry);
        if (handle == null) {
            return List.of();
        }
        List<TarEntryInfo> entries = readEntries(handle.archivePath());
        if (!handle.isRoot() && !directoryExists(entries, tarEntryName(handle.entryPath()))) {
            return List.of();
        }
        return buildChildItems(handle, entries, showHiddenFiles, false, false);
    }

    @Override
    public PanelLocation parentOf(PanelLocation location) {
        return parentOf(handleOf(location));
    }

    @Override
    public PanelLocation parentOf(EntryRef entry) {
        return parentOf(handleOf(entry));
    }

    /**
     * Returns a reference when a file or directory of that name exists, including a directory
     * known only from deeper names; otherwise null.
     */
    @Override
    public EntryRef findChild(PanelLocation directory, String childName) throws IOException {
        TarHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childEntryPath = childEntryPath(handle, childName);
        List<TarEntryInfo> entries = readEntries(handle.archivePath());
        if (!entryExists(entries, tarEntryName(childEntryPath))) {
            return null;
        }
        return entryForHandle(handle.child(childEntryPath));
    }

    /**
     * Like findChild, but succeeds only when the child is a directory, explicit or implied.
     */
    @Override
    public PanelLocation childDirectoryLocation(PanelLocation directory, String childName) throws IOException {
        TarHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childEntryPath = childEntryPath(handle, childName);
        if (!directoryExists(readEntries(handle.archivePath()), tarEntryName(childEntryPath))) {
            return null;
        }
        return toLocation(handle.child(childEntryPath));
    }

    /**
     * The root always converts to a location; other entries convert only when they are
     * directories, so files give null.
     */
    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        TarHandle handle = handleOf(entry);
        if (handle == null) {
            return null;
        }
        if (handle.isRoot()) {
            return toLocation(handle);
        }
        return directoryExists(readEntries(handle.archivePath()), tarEntryName(handle.entryPath())) ? toLocation(handle) : null;
    }

    /**
     * Archive contents have no file system path to watch, so null is returned.
     */
    @Override
    public Path watchPath(PanelLocation location) {
        return null;
    }

    /**
     * Reads the archive from the start until the header whose normalized name equals the target,
     * then returns a stream over that entry. The root, a missing name or a non-file match all fail
     * with the generic invalid-source message.
     */
    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        TarHandle handle = handleOf(entry);
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        long startedNanos = OperationDiagnostics.start();
        // Opened before the try so the finally block can close it; the success flag decides
        // whether it is closed here or handed to the caller.
        TarArchiveInputStream tarInput = openTarInput(handle.archivePath());
        boolean success = false;
        try {
            String targetName = tarEntryName(handle.entryPath());
            TarArchiveEntry current;
            while ((current = tarInput.getNextEntry()) != null) {
                // Stored directory names end in "/" while targetName never does, so a directory
                // with the same name does not match.
                String name = normalizeStoredEntryName(current.getName(), current.isDirectory());
                if (!name.equals(targetName)) {
                    continue;
                }
                // A matching name that is not a regular file, such as a link, is refused.
                if (!current.isFile()) {
                    throw new IOException(VfsMessages.invalidSource());
                }
                success = true;
                // TarArchiveInputStream reads only the current entry's data, so the returned
                // stream yields just this file's bytes; closing it closes the whole archive
                // stream.
                return new FilterInputStream(tarInput) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                    }
                };
            }
            throw new IOException(VfsMessages.invalidSource());
        } finally {
            // When an exception is thrown or nothing matched, the archive stream is closed here;
            // after a successful return the caller owns it.
            if (!success) {
                tarInput.close();
            }
            OperationDiagnostics.record("tar.openInput", startedNanos);
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        TarHandle handle = handleOf(entry);
        return handle == null
                ? EntryProvider.super.displayEntryPath(entry)
                : displayPath(handle.archivePath(), handle.entryPath());
    }

    public static boolean isSupportedArchive(Path path) {
        if (path == null) {
            return false;
        }
        // Only the name is examined; the file is not opened. A path with no file name element
        // falls back to its whole string.
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        return isSupportedArchiveName(fileName);
    }

    public static boolean isSupportedArchiveName(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        // Lowercasing first means the lookup sees the same text for "A.TAR" and "a.tar".
        String lowerCase = name.toLowerCase(Locale.ROOT);
        return CompressedStreamSupport.tarCompressionForName(lowerCase) != null;
    }

    /**
     * Maps each flat entry onto the immediate child of the current directory it belongs to, merges
     * duplicates, optionally sorts, and converts the result to items. For "d" the entries
     * "d/a.txt", "d/x/" and "d/x/y" yield the file a.txt and one directory x.
     */
    private List<FileItem> buildChildItems(
            TarHandle parentHandle,
            List<TarEntryInfo> entries,
            boolean showHiddenFiles,
            boolean sortItems,
            boolean includeDisplayDetails) {
        String currentDirectory = relativeDirectoryPath(parentHandle.entryPath());
        Map<String, BrowseNode> directChildren = new LinkedHashMap<>();
        for (TarEntryInfo entry : entries) {
            ChildProjection projection = projectImmediateChild(currentDirectory, entry);
            // Hidden filtering tests only the immediate child's name, so a hidden directory also
            // removes everything beneath it from this level.
            if (projection == null || (!showHiddenFiles && isHiddenName(projection.fileName()))) {
                continue;
            }
            BrowseNode mapped = BrowseNode.from(projection);
            // Several entries can project to the same child, such as a "d/x/" header and "d/x/y";
            // merge joins them, and the map keeps the position of the first occurrence.
            directChildren.merge(projection.childEntryPath(), mapped, BrowseNode::merge);
        }
        Stream<BrowseNode> stream = directChildren.values().stream();
        if (sortItems) {
            // Directories come first, since the reversed boolean order puts true before false;
            // files then group by lowercased extension and finally by lowercased name, so B.txt,
            // a.gz and a.txt sort as a.gz, a.txt, B.txt.
            stream = stream.sorted(
                    Comparator.comparing(BrowseNode::directory).reversed()
                            .thenComparing(node -> node.directory() ? "" : extensionOf(node.fileName()).toLowerCase(Locale.ROOT))
                            .thenComparing(node -> node.fileName().toLowerCase(Locale.ROOT))
            );
        }
        return stream
                .map(node -> toFileItem(parentHandle, node, includeDisplayDetails))
                .toList();
    }

    /**
     * Builds one row for a merged child. Without display details the item is built directly,
     * skipping the navigation location and the attribute text.
     */
    private FileItem toFileItem(TarHandle parentHandle, BrowseNode node, boolean includeDisplayDetails) {
        TarHandle childHandle = parentHandle.child(node.childEntryPath());
        EntryRef entry = entryForHandle(childHandle);
        // Only directories in a full listing get a location to open.
        PanelLocation navigationTarget = includeDisplayDetails && node.directory() ? toLocation(childHandle) : null;
        // Directories always report size 0, whatever size the node holds.
        long sizeBytes = node.directory() ? 0L : node.sizeBytes();
        if (!includeDisplayDetails) {
            return new FileItem(
                    entry,
                    null,
                    null,
                    node.fileName(),
                    node.fileName(),
                    "",
                    sizeBytes,
                    node.modifiedAt(),
                    "",
                    node.directory()
            );
        }
        return FileItem.from(
                entry,
                navigationTarget,
                node.fileName(),
                sizeBytes,
                node.modifiedAt(),
                formatAttributes(node),
                node.directory()
        );
    }

    /**
     * Reads every header in one pass and returns them in archive order; each call opens and scans
     * the archive again.
     */
    private static List<TarEntryInfo> readEntries(Path archivePath) throws IOException {
        long startedNanos = OperationDiagnostics.start();
        try (TarArchiveInputStream tarInput = openTarInput(archivePath)) {
            List<TarEntryInfo> entries = new ArrayList<>();
            TarArchiveEntry tarEntry;
            while ((tarEntry = tarInput.getNextEntry()) != null) {
                String name = normalizeStoredEntryName(tarEntry.getName(), tarEntry.isDirectory());
                // Headers whose names normalize to empty, such as "./" or "/", are dropped.
                if (name.isBlank()) {
                    continue;
                }
                // Size counts only for regular files and is clamped at 0; a missing modification
                // time becomes the epoch.
                entries.add(new TarEntryInfo(
                        name,
                        tarEntry.isDirectory(),
                        tarEntry.isFile(),
                        tarEntry.isFile() ? Math.max(0L, tarEntry.getSize()) : 0L,
                        tarEntry.getLastModifiedTime() == null ? Instant.EPOCH : tarEntry.getLastModifiedTime().toInstant(),
                        tarEntry.isSymbolicLink(),
                        tarEntry.isLink()
                ));
            }
            return entries;
        } finally {
            // Timed under "tar.openArchive" whether the scan succeeds or fails.
            OperationDiagnostics.record("tar.openArchive", startedNanos);
        }
    }

    private static TarArchiveInputStream openTarInput(Path archivePath) throws IOException {
        return new TarArchiveInputStream(openTarContentInput(archivePath));
    }

    /**
     * Picks the decoder from the archive file name and fails with the invalid-source message when
     * no tar format is recognized.
     */
    private static InputStream openTarContentInput(Path archivePath) throws IOException {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        CompressedStreamSupport.Compression compression = compressionForPath(normalizedArchivePath);
        if (compression == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        return CompressedStreamSupport.openDecodedInput(normalizedArchivePath, compression);
    }

    /**
     * The stable key is "tar:" + archive path + "!" + entry path, e.g. "tar:/p/a.tar!/d/x".
     */
    private EntryRef entryForHandle(TarHandle handle) {
        return new EntryRef(this, handle, stableKey(handle.archivePath(), handle.entryPath()), null);
    }

    /**
     * At the root the location's entry is the archive file itself from the local provider; deeper
     * locations carry a tar entry for their own path.
     */
    private PanelLocation toLocation(TarHandle handle) {
        EntryRef rootEntry = handle.isRoot()
                ? EntryProviders.local().entryForPath(handle.archivePath())
                : entryForHandle(handle);
        return new PanelLocation(this, handle, displayPath(handle.archivePath(), handle.entryPath()), null, rootEntry);
    }

    /**
     * Accepts only locations created by this same provider instance with a TarHandle; anything
     * else yields null.
     */
    private TarHandle handleOf(PanelLocation location) {
        return location != null
                && location.provider() == this
                && location.handle() instanceof TarHandle handle
                ? handle
                : null;
    }

    /**
     * Same ownership test as for locations, applied to entry references.
     */
    private TarHandle handleOf(EntryRef entry) {
        return entry != null
                && entry.provider() == this
                && entry.handle() instanceof TarHandle handle
                ? handle
                : null;
    }

    /**
     * Root goes up to the archive's local folder, or null when the archive path has no parent.
     * "/d/x" goes to "/d", and "/d" goes to the root.
     */
    private PanelLocation parentOf(TarHandle handle) {
        if (handle == null) {
            return null;
        }
        if (handle.isRoot()) {
            Path archiveParent = handle.archivePath().getParent();
            return archiveParent == null ? null : EntryProviders.local().locationForPath(archiveParent);
        }
        String currentPath = handle.entryPath();
        int lastSlash = currentPath.lastIndexOf('/');
        // A single-segment path such as "/d" has its last slash at index 0, so its parent is the
        // root.
        if (lastSlash <= 0) {
            return toLocation(handle.withEntryPath(ROOT_ENTRY_PATH));
        }
        String parentPath = currentPath.substring(0, lastSlash);
        return toLocation(handle.withEntryPath(parentPath.isBlank() ? ROOT_ENTRY_PATH : parentPath));
    }

    /**
     * Absolute and normalized so one archive written in different ways yields equal handles, keys
     * and display paths.
     */
    private static Path normalizeArchivePath(Path archivePath) {
        return archivePath == null ? null : archivePath.toAbsolutePath().normalize();
    }

    /**
     * "/p/a.tar" with "/d/x" gives "/p/a.tar!/d/x", and the root gives "/p/a.tar!/", which
     * locationFromDisplayPath parses back.
     */
    private static String displayPath(Path archivePath, String entryPath) {
        return archivePath + "!" + (ROOT_ENTRY_PATH.equals(entryPath) ? ROOT_ENTRY_PATH : entryPath);
    }

    private static String stableKey(Path archivePath, String entryPath) {
        return "tar:" + archivePath + "!" + entryPath;
    }

    /**
     * Decoder chosen from the archive's file name; null when unrecognized or when the path is
     * null.
     */
    private static CompressedStreamSupport.Compression compressionForPath(Path archivePath) {
        if (archivePath == null) {
            return null;
        }
        String fileName = archivePath.getFileName() == null ? archivePath.toString() : archivePath.getFileName().toString();
        return CompressedStreamSupport.tarCompressionForName(fileName);
    }

    /**
     * Produces a slash-rooted path without a trailing slash: " d\\x/ " becomes "/d/x", while null,
     * blank or "/" all become the root.
     */
    private static String normalizeEntryPath(String path) {
        if (path == null || path.isBlank()) {
            return ROOT_ENTRY_PATH;
        }
        String normalized = stripTrailingSlash(path.trim().replace('\\', '/'));
        if (normalized.isBlank()) {
            return ROOT_ENTRY_PATH;
        }
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        return normalized;
    }

    /**
     * Joins a child name to the parent's entry path: parent "/d" with "x" gives "/d/x", and the
     * root with "x" gives "/x".
     */
    private static String childEntryPath(TarHandle parentHandle, String childName) {
        String base = ROOT_ENTRY_PATH.equals(parentHandle.entryPath())
                ? ""
                : parentHandle.entryPath().substring(1) + "/";
        return normalizeEntryPath(base + childName);
    }

    /**
     * Converts "/d/x" to the header-style "d/x"; the root becomes the empty string.
     */
    private static String tarEntryName(String normalizedEntryPath) {
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    /**
     * Same conversion, used by buildChildItems as the base of the child prefix; the root's empty
     * value matches every entry.
     */
    private static String relativeDirectoryPath(String normalizedEntryPath) {
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    /**
     * Leading "./" and slashes are dropped, runs of slashes collapse and a directory gets exactly
     * one trailing "/". Example: "//d\\\\x//" or "./d/x/" as a directory becomes "d/x/". A file
     * "a" and a directory "a/" therefore never compare equal.
     */
    private static String normalizeStoredEntryName(String fileName, boolean directory) {
        // Blank names become "", which readEntries skips.
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        String normalized = fileName.replace('\\', '/').trim();
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        normalized = normalized.replaceAll("/{2,}", "/");
        normalized = stripTrailingSlash(normalized);
        return directory && !normalized.isBlank() ? normalized + "/" : normalized;
    }

    /**
     * Removes trailing slashes but keeps a lone "/" so the root path survives; null becomes "".
     */
    private static String stripTrailingSlash(String value) {
        String result = value == null ? "" : value;
        while (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True for an exact file or directory header, or for a directory implied only by deeper
     * entries.
     */
    private static boolean entryExists(List<TarEntryInfo> entries, String entryName) {
        return findMatchingEntry(entries, entryName) != null || directoryExists(entries, entryName);
    }

    /**
     * The directory form ends in "/", so the prefix test matches "d/x/" and "d/x/y" but not
     * "d/xy". An empty name normalizes to "" and matches as soon as the archive has any entry.
     */
    private static boolean directoryExists(List<TarEntryInfo> entries, String entryName) {
        String normalizedDirectory = normalizeStoredEntryName(entryName, true);
        for (TarEntryInfo entry : entries) {
            if (entry.name().equals(normalizedDirectory) || entry.name().startsWith(normalizedDirectory)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries both the file form and the directory form so either kind of header counts as a match.
     */
    private static TarEntryInfo findMatchingEntry(List<TarEntryInfo> entries, String entryName) {
        String normalizedFile = normalizeStoredEntryName(entryName, false);
        String normalizedDirectory = normalizeStoredEntryName(entryName, true);
        for (TarEntryInfo entry : entries) {
            if (entry.name().equals(normalizedFile) || entry.name().equals(normalizedDirectory)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Relates one entry to the current directory: with current "d", "d/a.txt" gives child a.txt at
     * "/d/a.txt", "d/x/y.txt" gives directory x at "/d/x", and entries outside "d/" give null.
     */
    private static ChildProjection projectImmediateChild(String currentDirectory, TarEntryInfo entry) {
        if (entry == null) {
            return null;
        }
        String headerName = entry.name();
        String prefix = currentDirectory.isBlank() ? "" : currentDirectory + "/";
        if (!headerName.startsWith(prefix)) {
            return null;
        }
        String remainder = headerName.substring(prefix.length());
        // The current directory's own header, such as "d/" under "d", leaves nothing and is
        // skipped.
        if (remainder.isBlank()) {
            return null;
        }
        String remainderWithoutTrailingSlash = stripTrailingSlash(remainder);
        if (remainderWithoutTrailingSlash.isBlank()) {
            return null;
        }
        int slash = remainderWithoutTrailingSlash.indexOf('/');
        if (slash < 0) {
            // Direct child: keeps the entry's own type, size, time and link flags.
            String childEntryPath = normalizeEntryPath(prefix + remainderWithoutTrailingSlash);
            return new ChildProjection(
                    remainderWithoutTrailingSlash,
                    childEntryPath,
                    entry.directory(),
                    entry.sizeBytes(),
                    entry.modifiedAt(),
                    entry.symbolicLink(),
                    entry.hardLink()
            );
        }
        // Deeper entries imply an intermediate directory as the immediate child
        String childName = remainderWithoutTrailingSlash.substring(0, slash);
        String childEntryPath = normalizeEntryPath(prefix + childName);
        // Implied directories report size 0 but take the deeper entry's time and link flags, which
        // merge later combines.
        return new ChildProjection(childName, childEntryPath, true, 0L, entry.modifiedAt(), entry.symbolicLink(), entry.hardLink());
    }

    /**
     * Dot-prefixed names count as hidden.
     */
    private static boolean isHiddenName(String fileName) {
        return fileName != null && fileName.startsWith(".");
    }

    /**
     * "a.tar.gz" gives "gz"; ".bashrc" and "x." give "" because the dot is first or last.
     */
    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1) : "";
    }

    /**
     * Flags are space-joined, so a directory that is a symbolic link shows "D LNK"; a plain file
     * shows "".
     */
    private static String formatAttributes(BrowseNode node) {
        List<String> attributes = new ArrayList<>();
        if (node.directory()) {
            attributes.add("D");
        }
        if (node.symbolicLink()) {
            attributes.add("LNK");
        }
        if (node.hardLink()) {
            attributes.add("HLK");
        }
        return String.join(" ", attributes);
    }

    /**
     * Archive location and entry path that every location and reference of this provider carries;
     * record equality makes handles for the same place equal.
     */
    private record TarHandle(Path archivePath, String entryPath) {
        /**
         * Normalizing here guarantees an absolute archive path and a slash-rooted entry path,
         * however the handle was created.
         */
        private TarHandle {
            archivePath = normalizeArchivePath(archivePath);
            entryPath = normalizeEntryPath(entryPath);
        }

        private boolean isRoot() {
            return ROOT_ENTRY_PATH.equals(entryPath);
        }

        private TarHandle child(String childEntryPath) {
            return new TarHandle(archivePath, childEntryPath);
        }

        private TarHandle withEntryPath(String updatedEntryPath) {
            return new TarHandle(archivePath, updatedEntryPath);
        }
    }

    /**
     * One header as read from the archive; name is the normalized stored name, and directory names
     * end in "/".
     */
    private record TarEntryInfo(
            String name,
            boolean directory,
            boolean file,
            long sizeBytes,
            Instant modifiedAt,
            boolean symbolicLink,
            boolean hardLink
    ) {
        private TarEntryInfo {
            name = name == null ? "" : name;
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

    /**
     * One entry seen from the current directory: either the child itself or the directory that
     * holds it.
     */
    private record ChildProjection(
            String fileName,
            String childEntryPath,
            boolean directory,
            long sizeBytes,
            Instant modifiedAt,
            boolean symbolicLink,
            boolean hardLink
    ) {
        private ChildProjection {
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

    /**
     * A listing row after all projections of the same child have been merged.
     */
    private record BrowseNode(
            String fileName,
            String childEntryPath,
            boolean directory,
            long sizeBytes,
            Instant modifiedAt,
            boolean symbolicLink,
            boolean hardLink
    ) {
        private BrowseNode {
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }

        private static BrowseNode from(ChildProjection projection) {
            return new BrowseNode(
                    projection.fileName(),
                    projection.childEntryPath(),
                    projection.directory(),
                    projection.sizeBytes(),
                    projection.modifiedAt(),
                    projection.symbolicLink(),
                    projection.hardLink()
            );
        }

        /**
         * Joins two rows for the same child: any directory flag wins and size drops to 0,
         * otherwise the larger size is kept; the later time and any link flag are kept. A file x
         * of 10 bytes merged with an implied directory x gives a directory of size 0.
         */
        private BrowseNode merge(BrowseNode other) {
            if (other == null) {
                return this;
            }
            return new BrowseNode(
                    fileName,
                    childEntryPath,
                    directory || other.directory,
                    !directory && !other.directory ? Math.max(sizeBytes, other.sizeBytes) : 0L,
                    modifiedAt.isAfter(other.modifiedAt) ? modifiedAt : other.modifiedAt,
                    symbolicLink || other.symbolicLink,
                    hardLink || other.hardLink
            );
        }
    }
}
