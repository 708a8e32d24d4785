/*
 * Lets a panel browse an ARJ archive as a directory tree, using Commons Compress to read the
 * archive headers. Locations and entries carry an ArjHandle that pairs the absolute, normalized
 * archive path with a slash-rooted entry path, where "/" is the archive root. Listings and lookups
 * read the full header list through readEntries and project each header onto the immediate child
 * of the current directory, creating directories implied by deeper names. openInput scans the
 * archive again up to the matching header and returns the live archive stream positioned at that
 * entry's data. A handle is accepted only when its location or entry was built by this same
 * provider instance.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.diagnostics.OperationDiagnostics;
import com.vd.tyrix.model.FileItem;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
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

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.arj.ArjArchiveEntry;
import org.apache.commons.compress.archivers.arj.ArjArchiveInputStream;

public final class ArjEntryProvider implements EntryProvider {
    public static final String ID = "arj";

    /**
     * Entry path of the archive root; every normalized entry path starts with a slash, and this is
     * the only one that is a lone slash.
     */
    private static final String ROOT_ENTRY_PATH = "/";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        // The same set is returned for every location, root or nested; the location argument is
        // not consulted.
        return EnumSet.of(EntryCapability.SEARCH, EntryCapability.PREVIEW, EntryCapability.EXTERNAL_OPEN);
    }

    /**
     * Returns null for a null path or a file name not ending in .arj (any case); the file's
     * existence and contents are not checked here.
     */
    public PanelLocation locationForArchive(Path archivePath) {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        if (normalizedArchivePath == null || !isSupportedArchive(normalizedArchivePath)) {
            return null;
        }
        return toLocation(new ArjHandle(normalizedArchivePath, ROOT_ENTRY_PATH));
    }

    /**
     * Parses the archive!entry form that displayPath builds, splitting at the first '!':
     * "/data/a.arj!docs/x.txt" gives archive /data/a.arj and entry /docs/x.txt, while a blank
     * entry after '!' means the root.
     */
    public PanelLocation locationFromDisplayPath(String displayPathText) {
        if (displayPathText == null || displayPathText.isBlank()) {
            return null;
        }
        int bang = displayPathText.indexOf('!');
        // A missing '!' (-1) or one at index 0 leaves no archive part, so the text is not treated
        // as an archive path.
        if (bang <= 0 || bang >= displayPathText.length()) {
            return null;
        }
        // Path.of throws InvalidPathException for text the filesystem cannot represent; that is
        // mapped to null like any other unparseable input.
        try {
            Path archivePath = Path.of(displayPathText.substring(0, bang));
            String entryPath = displayPathText.substring(bang + 1).trim();
            return locationForArchiveEntry(archivePath, entryPath.isBlank() ? ROOT_ENTRY_PATH : entryPath);
        } catch (InvalidPathException ex) {
            return null;
        }
    }

    /**
     * Builds the location without opening the archive, so the entry path is not checked for
     * existence here.
     */
    public PanelLocation locationForArchiveEntry(Path archivePath, String entryPath) {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        if (normalizedArchivePath == null || !isSupportedArchive(normalizedArchivePath)) {
            return null;
        }
        return toLocation(new ArjHandle(normalizedArchivePath, normalizeEntryPath(entryPath)));
    }

    /**
     * Panel listing: a parent row comes first (the folder holding the archive when at the root,
     * otherwise the parent entry), then the children sorted and carrying navigation targets; a
     * location from another provider yields an empty list.
     */
    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        ArjHandle handle = handleOf(location);
        if (handle == null) {
            return List.of();
        }

        // The timing is recorded in finally, so failed archive reads are measured as well.
        long start = OperationDiagnostics.start();
        try {
            List<FileItem> items = new ArrayList<>();
            PanelLocation parentLocation = parentOf(location);
            if (parentLocation != null) {
                items.add(FileItem.parent(parentLocation.asEntry(), parentLocation));
            }
            items.addAll(buildChildItems(handle, readEntries(handle.archivePath()), showHiddenFiles, true, true));
            return items;
        } finally {
            OperationDiagnostics.record("arj.list", start);
        }
    }

    /**
     * Variant for callers that walk a tree: children are unsorted, there is no parent row and no
     * navigation target. A non-root directory with no matching headers yields an empty list rather
     * than an exception.
     */
    @Override
    public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        ArjHandle handle = handleOf(directoryEntry);
        if (handle == null) {
            return List.of();
        }

        List<ArjEntryInfo> entries = readEntries(handle.archivePath());
        // directoryExists matches by prefix, so a directory that exists only implicitly through
        // deeper file names still counts.
        if (!handle.isRoot() && !directoryExists(entries, archiveEntryName(handle.entryPath()))) {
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
     * childName is appended to the current path and normalized, so "a/b" looks two levels down;
     * returns null unless a header matches it as a file, as an explicit directory, or as a
     * directory prefix.
     */
    @Override
    public EntryRef findChild(PanelLocation directory, String childName) throws IOException {
        ArjHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }

        String childEntryPath = childEntryPath(handle, childName);
        if (!entryExists(readEntries(handle.archivePath()), archiveEntryName(childEntryPath))) {
            return null;
        }
        return entryForHandle(handle.child(childEntryPath));
    }

    /**
     * Accepts the child only when some stored name equals or starts with its path plus a trailing
     * slash, so a plain file of that name is rejected.
     */
    @Override
    public PanelLocation childDirectoryLocation(PanelLocation directory, String childName) throws IOException {
        ArjHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }

        String childEntryPath = childEntryPath(handle, childName);
        if (!directoryExists(readEntries(handle.archivePath()), archiveEntryName(childEntryPath))) {
            return null;
        }
        return toLocation(handle.child(childEntryPath));
    }

    /**
     * The root is always navigable without reading the archive; any other entry becomes a location
     * only if the archive holds it as a directory, explicit or implied, and otherwise the result
     * is null.
     */
    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        ArjHandle handle = handleOf(entry);
        if (handle == null) {
            return null;
        }
        if (handle.isRoot()) {
            return toLocation(handle);
        }
        return directoryExists(readEntries(handle.archivePath()), archiveEntryName(handle.entryPath()))
                ? toLocation(handle)
                : null;
    }

    /**
     * Scans headers in order until the first one whose normalized name equals the target, then
     * returns the archive stream itself wrapped, so reads yield only that entry's data and closing
     * the result closes the archive.
     */
    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        ArjHandle handle = handleOf(entry);
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }

        long start = OperationDiagnostics.start();
        ArjArchiveInputStream arjInput = openArjInput(handle.archivePath());
        // Tells the finally block whether ownership of arjInput has passed to the caller; on every
        // throwing path it stays false and the archive is closed here.
        boolean success = false;
        try {
            String targetName = archiveEntryName(handle.entryPath());
            ArjArchiveEntry arjEntry;
            while ((arjEntry = arjInput.getNextEntry()) != null) {
                // Stored names get the same normalization as in readEntries, so the target matches
                // the names shown in listings; directory names keep a trailing slash and do not
                // equal a file target.
                if (!normalizeStoredEntryName(arjEntry.getName(), arjEntry.isDirectory()).equals(targetName)) {
                    continue;
                }
                // Entries whose data the library reports it cannot read are rejected as an invalid
                // source instead of being returned.
                if (arjEntry.isDirectory() || !arjInput.canReadEntryData(arjEntry)) {
                    throw new IOException(VfsMessages.invalidSource());
                }
                success = true;
                // close passes straight through, so closing the returned stream closes the archive
                // stream and its file.
                return new FilterInputStream(arjInput) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                    }
                };
            }
            // Reached when no header in the archive has the target name.
            throw new IOException(VfsMessages.invalidSource());
        } finally {
            if (!success) {
                arjInput.close();
            }
            OperationDiagnostics.record("arj.openInput", start);
        }
    }

    /**
     * Entries from other providers fall back to the interface default; this provider's own entries
     * render as archive!entry.
     */
    @Override
    public String displayEntryPath(EntryRef entry) {
        ArjHandle handle = handleOf(entry);
        return handle == null
                ? EntryProvider.super.displayEntryPath(entry)
                : displayPath(handle.archivePath(), handle.entryPath());
    }

    /**
     * No filesystem path is offered for watching, whatever the location.
     */
    @Override
    public Path watchPath(PanelLocation location) {
        return null;
    }

    /**
     * Only the last path element is tested; a path with no file name, such as a filesystem root,
     * falls back to the whole path string.
     */
    public static boolean isSupportedArchive(Path path) {
        if (path == null) {
            return false;
        }
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        return isSupportedArchiveName(fileName);
    }

    /**
     * Lower-casing with Locale.ROOT makes "DATA.ARJ" match whatever the default locale is.
     */
    public static boolean isSupportedArchiveName(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".arj");
    }

    /**
     * Groups every header under the immediate child of the current directory that it falls in,
     * keyed by child entry path in first-seen order, and merges duplicates. In /docs, headers
     * docs/a.txt and docs/sub/b.txt give a file a.txt and a directory sub.
     */
    private List<FileItem> buildChildItems(
            ArjHandle handle,
            List<ArjEntryInfo> entries,
            boolean showHiddenFiles,
            boolean sorted,
            boolean includeDisplayDetails
    ) {
        // Empty at the root and otherwise the path without its leading slash, which matches the
        // form of stored header names.
        String currentDirectory = relativeDirectoryPath(handle.entryPath());
        Map<String, BrowseNode> nodes = new LinkedHashMap<>();
        for (ArjEntryInfo entry : entries) {
            ChildProjection projection = projectImmediateChild(currentDirectory, entry);
            if (projection == null) {
                continue;
            }
            // Only the first-level name is tested, so a dot-named directory hides everything
            // reached through it.
            if (!showHiddenFiles && isHiddenName(projection.fileName())) {
                continue;
            }
            // Several headers can map to one child, for example a directory header plus the files
            // under it, and BrowseNode.merge folds them into one row.
            nodes.merge(projection.childEntryPath(), BrowseNode.from(projection), BrowseNode::merge);
        }

        Stream<BrowseNode> stream = nodes.values().stream();
        if (sorted) {
            // Directories come first (reversing the natural boolean order puts true before false),
            // then files by lower-cased extension, then by lower-cased name; directories all share
            // the empty extension key, so they sort by name alone. Children sub, z.zip, b.txt,
            // a.txt come out as sub, a.txt, b.txt, z.zip.
            stream = stream.sorted(
                    Comparator.comparing(BrowseNode::directory).reversed()
                            .thenComparing(node -> node.directory() ? "" : extensionOf(node.fileName()).toLowerCase(Locale.ROOT))
                            .thenComparing(node -> node.fileName().toLowerCase(Locale.ROOT))
            );
        }
        return stream
                .map(node -> toFileItem(handle, node, includeDisplayDetails))
                .toList();
    }

    /**
     * Directories always report size 0. Without display details the item is built directly through
     * the constructor with no navigation target; with them, FileItem.from gets the child location
     * for directories and "D" as the directory marker.
     */
    private FileItem toFileItem(ArjHandle handle, BrowseNode node, boolean includeDisplayDetails) {
        ArjHandle childHandle = handle.child(node.childEntryPath());
        EntryRef entry = entryForHandle(childHandle);
        PanelLocation navigationTarget = includeDisplayDetails && node.directory()
                ? toLocation(childHandle)
                : null;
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
                node.directory() ? "D" : "",
                node.directory()
        );
    }

    /**
     * Reads every header once, in archive order, into summaries: blank names are dropped, negative
     * sizes become 0, directories get size 0, and a missing date becomes the epoch.
     * try-with-resources closes the archive even when reading fails.
     */
    private static List<ArjEntryInfo> readEntries(Path archivePath) throws IOException {
        long start = OperationDiagnostics.start();
        try (ArjArchiveInputStream arjInput = openArjInput(archivePath)) {
            List<ArjEntryInfo> entries = new ArrayList<>();
            ArjArchiveEntry entry;
            while ((entry = arjInput.getNextEntry()) != null) {
                String name = normalizeStoredEntryName(entry.getName(), entry.isDirectory());
                if (name.isBlank()) {
                    continue;
                }
                entries.add(new ArjEntryInfo(
                        name,
                        entry.isDirectory(),
                        !entry.isDirectory() && arjInput.canReadEntryData(entry),
                        entry.isDirectory() ? 0L : Math.max(0L, entry.getSize()),
                        entry.getLastModifiedDate() == null ? Instant.EPOCH : entry.getLastModifiedDate().toInstant()
                ));
            }
            return entries;
        } finally {
            OperationDiagnostics.record("arj.openArchive", start);
        }
    }

    /**
     * If the ARJ header cannot be parsed, the raw file stream is closed in finally and the
     * ArchiveException comes back as an IOException, so callers see only IOException.
     */
    private static ArjArchiveInputStream openArjInput(Path archivePath) throws IOException {
        InputStream input = Files.newInputStream(normalizeArchivePath(archivePath));
        boolean opened = false;
        try {
            ArjArchiveInputStream arjInput = new ArjArchiveInputStream(input);
            opened = true;
            return arjInput;
        } catch (ArchiveException ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            if (!opened) {
                input.close();
            }
        }
    }

    /**
     * The stable key embeds the normalized archive path and entry path, as in
     * arj:/data/a.arj!/docs/x.txt, so equal handles give equal keys.
     */
    private EntryRef entryForHandle(ArjHandle handle) {
        return new EntryRef(this, handle, stableKey(handle.archivePath(), handle.entryPath()), null);
    }

    /**
     * At the root, the location's own entry is the archive file as a local-filesystem entry;
     * deeper locations use an entry from this provider.
     */
    private PanelLocation toLocation(ArjHandle handle) {
        EntryRef asEntry = handle.isRoot()
                ? EntryProviders.local().entryForPath(handle.archivePath())
                : entryForHandle(handle);
        return new PanelLocation(this, handle, displayPath(handle.archivePath(), handle.entryPath()), null, asEntry);
    }

    /**
     * The identity check on the provider means handles made by another ArjEntryProvider instance
     * count as foreign and give null.
     */
    private ArjHandle handleOf(PanelLocation location) {
        return location != null && location.provider() == this && location.handle() instanceof ArjHandle handle
                ? handle
                : null;
    }

    private ArjHandle handleOf(EntryRef entry) {
        return entry != null && entry.provider() == this && entry.handle() instanceof ArjHandle handle
                ? handle
                : null;
    }

    /**
     * From the root this goes up to the folder holding the archive through the local provider, or
     * null when the archive has no parent. Otherwise the path is cut at its last slash: /docs/sub
     * gives /docs, and /docs (slash at index 0) gives the root.
     */
    private PanelLocation parentOf(ArjHandle handle) {
        if (handle == null) {
            return null;
        }
        if (handle.isRoot()) {
            Path archiveParent = handle.archivePath().getParent();
            return archiveParent == null ? null : EntryProviders.local().locationForPath(archiveParent);
        }
        String currentPath = handle.entryPath();
        int lastSlash = currentPath.lastIndexOf('/');
        if (lastSlash <= 0) {
            return toLocation(handle.withEntryPath(ROOT_ENTRY_PATH));
        }
        String parentPath = currentPath.substring(0, lastSlash);
        return toLocation(handle.withEntryPath(parentPath.isBlank() ? ROOT_ENTRY_PATH : parentPath));
    }

    /**
     * Made absolute and normalized so the same archive reached through different relative forms
     * gives equal handles and keys; relative paths resolve against the working directory.
     */
    private static Path normalizeArchivePath(Path archivePath) {
        return archivePath == null ? null : archivePath.toAbsolutePath().normalize();
    }

    /**
     * The root renders as archive!/ and other entries as archive!/docs/x.txt;
     * locationFromDisplayPath parses this form back.
     */
    private static String displayPath(Path archivePath, String entryPath) {
        return archivePath + "!" + (ROOT_ENTRY_PATH.equals(entryPath) ? "/" : entryPath);
    }

    private static String stableKey(Path archivePath, String entryPath) {
        return "arj:" + archivePath + "!" + entryPath;
    }

    /**
     * Canonical form used in handles: trimmed, backslashes turned into slashes, trailing slashes
     * removed, and a leading slash added when missing; blank input means the root. " docs/sub/ "
     * becomes /docs/sub, and "/" stays "/".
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
     * Builds the child path relative to the archive root and then normalizes it: at the root,
     * childName "a" gives /a, and in /docs it gives /docs/a.
     */
    private static String childEntryPath(ArjHandle handle, String childName) {
        String base = ROOT_ENTRY_PATH.equals(handle.entryPath()) ? "" : handle.entryPath().substring(1) + "/";
        return normalizeEntryPath(base + childName);
    }

    /**
     * Converts a handle path to the stored-name form, which has no leading slash; the root maps to
     * the empty string.
     */
    private static String archiveEntryName(String normalizedEntryPath) {
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    /**
     * Same mapping as archiveEntryName; the result is the directory prefix used when projecting
     * headers onto children.
     */
    private static String relativeDirectoryPath(String normalizedEntryPath) {
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    /**
     * Puts header names into one comparable form: separators unified, leading slashes dropped,
     * runs of slashes collapsed, the trailing slash removed, and one trailing slash added back for
     * directories. "/docs//sub/" as a directory becomes "docs/sub/", and as a file becomes
     * "docs/sub".
     */
    private static String normalizeStoredEntryName(String fileName, boolean directory) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        String normalized = fileName.replace('\\', '/').trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        normalized = normalized.replaceAll("/{2,}", "/");
        normalized = stripTrailingSlash(normalized);
        return directory && !normalized.isBlank() ? normalized + "/" : normalized;
    }

    /**
     * Null becomes empty; a lone "/" is kept so the root survives, while "a//" becomes "a".
     */
    private static String stripTrailingSlash(String value) {
        String result = value == null ? "" : value;
        while (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True for an exact file or directory name, or for any stored name lying under entryName
     * treated as a directory.
     */
    private static boolean entryExists(List<ArjEntryInfo> entries, String entryName) {
        return findMatchingEntry(entries, entryName) != null || directoryExists(entries, entryName);
    }

    /**
     * A directory counts as present when a stored name starts with its slash-terminated form, so
     * directories that hold only files are found; "docs" matches docs/a.txt but not docs2/x. An
     * empty name stays "" and matches any entry.
     */
    private static boolean directoryExists(List<ArjEntryInfo> entries, String entryName) {
        String normalizedDirectory = normalizeStoredEntryName(entryName, true);
        for (ArjEntryInfo entry : entries) {
            if (entry.name().equals(normalizedDirectory) || entry.name().startsWith(normalizedDirectory)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first header whose name equals entryName as a file or as a directory; unlike
     * directoryExists, there is no prefix matching.
     */
    private static ArjEntryInfo findMatchingEntry(List<ArjEntryInfo> entries, String entryName) {
        String normalizedFile = normalizeStoredEntryName(entryName, false);
        String normalizedDirectory = normalizeStoredEntryName(entryName, true);
        for (ArjEntryInfo entry : entries) {
            if (entry.name().equals(normalizedFile) || entry.name().equals(normalizedDirectory)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Maps one stored name onto the child of currentDirectory that it belongs to, or returns null
     * when it lies outside or is the directory itself. With currentDirectory "docs": "docs/" gives
     * null, "docs/a.txt" gives file a.txt, "docs2/x" gives null, and "docs/sub/b.txt" gives
     * directory sub with size 0.
     */
    private static ChildProjection projectImmediateChild(String currentDirectory, ArjEntryInfo entry) {
        if (entry == null) {
            return null;
        }
        String headerName = entry.name();
        String prefix = currentDirectory.isBlank() ? "" : currentDirectory + "/";
        if (!headerName.startsWith(prefix)) {
            return null;
        }
        String remainder = headerName.substring(prefix.length());
        // An empty remainder means the header is the current directory itself, which is not listed
        // as its own child.
        if (remainder.isBlank()) {
            return null;
        }
        // A directory header such as docs/sub/ leaves "sub/" here; stripping gives the single name
        // "sub", and the header's own directory flag is kept.
        String remainderWithoutTrailingSlash = stripTrailingSlash(remainder);
        if (remainderWithoutTrailingSlash.isBlank()) {
            return null;
        }
        int slash = remainderWithoutTrailingSlash.indexOf('/');
        if (slash < 0) {
            String childEntryPath = normalizeEntryPath(prefix + remainderWithoutTrailingSlash);
            return new ChildProjection(remainderWithoutTrailingSlash, childEntryPath, entry.directory(), entry.sizeBytes(), entry.modifiedAt());
        }
        // Deeper entries are shown as their first-level directory.
        String childName = remainderWithoutTrailingSlash.substring(0, slash);
        String childEntryPath = normalizeEntryPath(prefix + childName);
        return new ChildProjection(childName, childEntryPath, true, 0L, entry.modifiedAt());
    }

    /**
     * Dot-prefixed names are hidden; archive attribute bits are not consulted.
     */
    private static boolean isHiddenName(String fileName) {
        return fileName != null && fileName.startsWith(".");
    }

    /**
     * Text after the last dot, or empty when the dot is first (".profile"), last ("a."), or
     * absent; "x.tar.gz" gives "gz".
     */
    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1) : "";
    }

    /**
     * The compact constructor normalizes both parts, so every handle, however it is built, holds
     * an absolute archive path and a canonical entry path, and record equality compares those
     * canonical forms.
     */
    private record ArjHandle(Path archivePath, String entryPath) {
        private ArjHandle {
            archivePath = normalizeArchivePath(archivePath);
            entryPath = normalizeEntryPath(entryPath);
        }

        private boolean isRoot() {
            return ROOT_ENTRY_PATH.equals(entryPath);
        }

        /**
         * The child path is normalized again by the constructor, so callers may pass it in any
         * accepted form.
         */
        private ArjHandle child(String childEntryPath) {
            return new ArjHandle(archivePath, childEntryPath);
        }

        private ArjHandle withEntryPath(String updatedEntryPath) {
            return new ArjHandle(archivePath, updatedEntryPath);
        }
    }

    /**
     * One header after normalization; name keeps the stored form, so directory names end with a
     * slash. file is true only for a non-directory entry whose data the library can read.
     */
    private record ArjEntryInfo(String name, boolean directory, boolean file, long sizeBytes, Instant modifiedAt) {
        private ArjEntryInfo {
            name = name == null ? "" : name;
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

    /**
     * One header as seen from the current directory: its first-level name and canonical child
     * path; headers lying deeper are projected as directories of size 0.
     */
    private record ChildProjection(String fileName, String childEntryPath, boolean directory, long sizeBytes, Instant modifiedAt) {
        private ChildProjection {
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

    /**
     * Row for one child path, gathered from every projection with that path.
     */
    private record BrowseNode(String fileName, String childEntryPath, boolean directory, long sizeBytes, Instant modifiedAt) {
        private BrowseNode {
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }

        private static BrowseNode from(ChildProjection projection) {
            return new BrowseNode(
                    projection.fileName(),
                    projection.childEntryPath(),
                    projection.directory(),
                    projection.sizeBytes(),
                    projection.modifiedAt()
            );
        }

        /**
         * Used by Map.merge when several headers project to the same child: the row is a directory
         * if either side is one (size then 0), otherwise it keeps the larger size, and the later
         * modification time wins. File sub (10 bytes, t1) merged with directory sub (t2 after t1)
         * gives a directory of 0 bytes at t2.
         */
        private BrowseNode merge(BrowseNode other) {
            if (other == null) {
                return this;
            }
            return new BrowseNode(
                    fileName,
                    childEntryPath,
                    directory || other.directory,
                    directory || other.directory ? 0L : Math.max(sizeBytes, other.sizeBytes),
                    modifiedAt.isAfter(other.modifiedAt) ? modifiedAt : other.modifiedAt
            );
        }
    }
}
