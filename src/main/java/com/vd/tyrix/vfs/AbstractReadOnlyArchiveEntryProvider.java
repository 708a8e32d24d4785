/*
 * Presents archive files as read-only folders that can be browsed, searched and previewed through
 * panel locations and entries. Each location or entry holds an ArchiveHandle: the absolute
 * normalized archive path plus an entry path that begins with "/", where "/" alone is the archive
 * root. Listing, child lookup, directory checks and stream opening all read the archive's flat
 * entry list again through the subclass. Directories are then derived from name prefixes, so a
 * folder with no entry of its own still appears. Subclasses supply the id, the accepted file
 * names, the entry reader and the per-entry stream, and display paths take the form archive!entry.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.diagnostics.OperationDiagnostics;
import com.vd.tyrix.model.FileItem;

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

/**
 * Base provider for read-only archive browsing.
 */
abstract class AbstractReadOnlyArchiveEntryProvider implements EntryProvider {

    /**
     * Entry path of the archive root, and the text shown after '!' when a display path points at
     * the root.
     */
    private static final String ROOT_ENTRY_PATH = "/";

    @Override
    public final String id() {
        return providerId();
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        // Returns the same three capabilities for any location, including null.
        return EnumSet.of(EntryCapability.SEARCH, EntryCapability.PREVIEW, EntryCapability.EXTERNAL_OPEN);
    }

    /**
     * Returns null when the path is null or the subclass rejects its file name; otherwise the
     * location is at the archive root.
     */
    public PanelLocation locationForArchive(Path archivePath) {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        if (normalizedArchivePath == null || !supportsArchivePath(normalizedArchivePath)) {
            return null;
        }
        return toLocation(new ArchiveHandle(normalizedArchivePath, ROOT_ENTRY_PATH));
    }

    /**
     * Splits at the first '!': "/tmp/a.zip!/docs/x" gives archive "/tmp/a.zip" and entry
     * "/docs/x", and "/tmp/a.zip!" gives the root. A missing or leading '!' or an archive part
     * that Path.of rejects yields null.
     */
    public PanelLocation locationFromDisplayPath(String displayPathText) {
        if (displayPathText == null || displayPathText.isBlank()) {
            return null;
        }
        int bang = displayPathText.indexOf('!');
        if (bang <= 0 || bang >= displayPathText.length()) {
            return null;
        }
        try {
            Path archivePath = Path.of(displayPathText.substring(0, bang));
            String entryPath = displayPathText.substring(bang + 1).trim();
            return locationForArchiveEntry(archivePath, entryPath.isBlank() ? ROOT_ENTRY_PATH : entryPath);
        } catch (InvalidPathException ex) {
            return null;
        }
    }

    /**
     * The entry path is normalized to a leading slash with no trailing slash, so "docs/x/" and
     * "/docs/x" give the same location.
     */
    public PanelLocation locationForArchiveEntry(Path archivePath, String entryPath) {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        if (normalizedArchivePath == null || !supportsArchivePath(normalizedArchivePath)) {
            return null;
        }
        return toLocation(new ArchiveHandle(normalizedArchivePath, normalizeEntryPath(entryPath)));
    }

    /**
     * The parent row comes first, when there is one, and the children follow, sorted and with
     * navigation targets. At the archive root the parent is the archive's folder on the local file
     * system.
     */
    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        ArchiveHandle handle = handleOf(location);
        if (handle == null) {
            return List.of();
        }
        long start = OperationDiagnostics.start();
        try {
            List<FileItem> items = new ArrayList<>();
            PanelLocation parentLocation = parentOf(location);
            if (parentLocation != null) {
                items.add(FileItem.parent(parentLocation.asEntry(), parentLocation));
            }
            items.addAll(buildChildItems(handle, readArchiveEntries(handle.archivePath()), showHiddenFiles, true, true));
            return items;
        } finally {
            // Recorded in finally, so the timing is also kept when reading the archive throws.
            OperationDiagnostics.record(providerId() + ".list", start);
        }
    }

    @Override
    public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        ArchiveHandle handle = handleOf(directoryEntry);
        if (handle == null) {
            return List.of();
        }
        List<ArchiveEntryInfo> entries = readArchiveEntries(handle.archivePath());
        // The root always lists. Any other path lists only when some entry name starts with its
        // directory prefix, so an unknown path gives an empty list rather than an exception.
        if (!handle.isRoot() && !directoryExists(entries, archiveEntryName(handle.entryPath()))) {
            return List.of();
        }
        // Children come in archive order, without sorting and without navigation targets or
        // display details.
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

    @Override
    public EntryRef findChild(PanelLocation directory, String childName) throws IOException {
        ArchiveHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        // For handle "/docs" and child "a.txt" this gives "/docs/a.txt", which archiveEntryName
        // turns into "docs/a.txt" for the match.
        String childEntryPath = childEntryPath(handle, childName);
        // Accepts a file entry, an explicit directory entry, or a directory implied only by deeper
        // entry names.
        if (!entryExists(readArchiveEntries(handle.archivePath()), archiveEntryName(childEntryPath))) {
            return null;
        }
        return entryForHandle(handle.child(childEntryPath));
    }

    @Override
    public PanelLocation childDirectoryLocation(PanelLocation directory, String childName) throws IOException {
        ArchiveHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childEntryPath = childEntryPath(handle, childName);
        // Only directories pass, whether explicit or implied; a plain file child gives null.
        if (!directoryExists(readArchiveEntries(handle.archivePath()), archiveEntryName(childEntryPath))) {
            return null;
        }
        return toLocation(handle.child(childEntryPath));
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        ArchiveHandle handle = handleOf(entry);
        if (handle == null) {
            return null;
        }
        // The root resolves without reading the archive.
        if (handle.isRoot()) {
            return toLocation(handle);
        }
        // A file entry, or a name with nothing under it, has no location and returns null.
        return directoryExists(readArchiveEntries(handle.archivePath()), archiveEntryName(handle.entryPath()))
                ? toLocation(handle)
                : null;
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        ArchiveHandle handle = handleOf(entry);
        // The root is a directory, so it cannot be opened as a stream.
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        long start = OperationDiagnostics.start();
        try {
            ArchiveEntryInfo target = findMatchingEntry(readArchiveEntries(handle.archivePath()), archiveEntryName(handle.entryPath()));
            // Directories and entries marked unreadable are rejected with the same message as a
            // missing entry.
            if (target == null || target.directory() || !target.readable()) {
                throw new IOException(VfsMessages.invalidSource());
            }
            // The stream comes from the subclass and goes to the caller. The timing below covers
            // only opening the stream, because finally runs as this method returns.
            return openArchiveEntryInput(handle.archivePath(), target);
        } finally {
            OperationDiagnostics.record(providerId() + ".openInput", start);
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        ArchiveHandle handle = handleOf(entry);
        if (handle == null) {
            // Entries from other providers, or with another handle type, get the interface's
            // default text.
            return EntryProvider.super.displayEntryPath(entry);
        }
        return displayPath(handle.archivePath(), handle.entryPath());
    }

    @Override
    public Path watchPath(PanelLocation location) {
        // Archive locations offer no path to watch.
        return null;
    }

    /**
     * Used by id(), by diagnostic operation names and as the prefix of every stable key.
     */
    protected abstract String providerId();

    /**
     * Receives only the file-name part of the normalized archive path.
     */
    protected abstract boolean isSupportedArchiveNameForProvider(String fileName);

    /**
     * Names are compared in stored form, as normalizeStoredEntryName gives it: no leading slash,
     * and directories end with "/". Entries in another form will not match lookups.
     */
    protected abstract List<ArchiveEntryInfo> readArchiveEntries(Path archivePath) throws IOException;

    /**
     * Receives the ArchiveEntryInfo found in the list from readArchiveEntries, including any
     * payload the subclass attached there.
     */
    protected abstract InputStream openArchiveEntryInput(Path archivePath, ArchiveEntryInfo entry) throws IOException;

    protected boolean supportsArchivePath(Path path) {
        // When the path has no file-name part, as with a file system root, the whole path string
        // is checked instead.
        return path != null && isSupportedArchiveNameForProvider(path.getFileName() == null ? path.toString() : path.getFileName().toString());
    }

    protected static Path normalizeArchivePath(Path archivePath) {
        return archivePath == null ? null : archivePath.toAbsolutePath().normalize();
    }

    /**
     * Example with directory true: ".\\dir\\\\sub\\" becomes "./dir//sub/", then "dir//sub/", then
     * "dir/sub/", then "dir/sub", and finally "dir/sub/". A blank name stays "" even for a
     * directory.
     */
    protected static String normalizeStoredEntryName(String fileName, boolean directory) {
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

    protected static String archiveEntryNameOf(ArchiveEntryInfo entry) {
        return entry == null ? "" : entry.name();
    }

    /**
     * Every entry is projected onto the immediate child of the current directory. Hidden names are
     * dropped before merging, and repeats are merged by child path. The LinkedHashMap keeps
     * first-seen archive order when no sort is asked for.
     */
    private List<FileItem> buildChildItems(
            ArchiveHandle handle,
            List<ArchiveEntryInfo> entries,
            boolean showHiddenFiles,
            boolean sorted,
            boolean includeDisplayDetails
    ) {
        String currentDirectory = relativeDirectoryPath(handle.entryPath());
        Map<String, BrowseNode> nodes = new LinkedHashMap<>();
        for (ArchiveEntryInfo entry : entries) {
            ChildProjection projection = projectImmediateChild(currentDirectory, entry);
            if (projection == null) {
                continue;
            }
            if (!showHiddenFiles && isHiddenName(projection.fileName())) {
                continue;
            }
            nodes.merge(projection.childEntryPath(), BrowseNode.from(projection), BrowseNode::merge);
        }
        Stream<BrowseNode> stream = nodes.values().stream();
        if (sorted) {
            // Directories come first, because the reversed boolean order puts true ahead. Files
            // are then grouped by lowercase extension and names are compared without case; for
            // example, "dir", "b.TXT" and "a.md" sort as dir, a.md, b.TXT.
            stream = stream.sorted(Comparator.comparing(BrowseNode::directory).reversed()
                    .thenComparing(node -> node.directory() ? "" : extensionOf(node.fileName()).toLowerCase(Locale.ROOT))
                    .thenComparing(node -> node.fileName().toLowerCase(Locale.ROOT)));
        }
        return stream.map(node -> toFileItem(handle, node, includeDisplayDetails))
                .toList();
    }

    private FileItem toFileItem(ArchiveHandle handle, BrowseNode node, boolean includeDisplayDetails) {
        ArchiveHandle childHandle = handle.child(node.childEntryPath());
        EntryRef entry = entryForHandle(childHandle);
        // Only detailed listings make directory rows navigable.
        PanelLocation navigationTarget = (includeDisplayDetails && node.directory()) ? toLocation(childHandle) : null;
        // Directories always report size 0, even if a stored directory entry carried a size.
        long sizeBytes = node.directory() ? 0L : node.sizeBytes();
        if (!includeDisplayDetails) {
            // Lightweight item for child enumeration, with null navigation fields and empty
            // strings for the display-only text.
            return new FileItem(entry, null, null, node.fileName(), node.fileName(), "", sizeBytes, node.modifiedAt(), "", node.directory());
        }
        // Directories get the "D" marker; files get an empty one.
        return FileItem.from(entry, navigationTarget, node.fileName(), sizeBytes, node.modifiedAt(), node.directory() ? "D" : "", node.directory());
    }

    private EntryRef entryForHandle(ArchiveHandle handle) {
        // Keys take the form providerId:archivePath!entryPath, so the same entry in the same
        // archive always yields the same key.
        return new EntryRef(this, handle, stableKey(handle.archivePath(), handle.entryPath()), null);
    }

    private PanelLocation toLocation(ArchiveHandle handle) {
        // At the root, the location's entry is the archive file itself on the local provider, not
        // an entry inside the archive.
        EntryRef asEntry = handle.isRoot()
                ? EntryProviders.local().entryForPath(handle.archivePath())
                : entryForHandle(handle);
        return new PanelLocation(this, handle, displayPath(handle.archivePath(), handle.entryPath()), null, asEntry);
    }

    private ArchiveHandle handleOf(PanelLocation location) {
        // Only handles held by this exact provider instance are accepted; anything else gives
        // null, which callers turn into an empty or absent result.
        return location != null && location.provider() == this && location.handle() instanceof ArchiveHandle handle ? handle : null;
    }

    private ArchiveHandle handleOf(EntryRef entry) {
        return entry != null && entry.provider() == this && entry.handle() instanceof ArchiveHandle handle ? handle : null;
    }

    /**
     * For the root, returns the local folder holding the archive, or null when there is none.
     * Otherwise the last segment is cut: "/docs/a" becomes "/docs", and "/docs" (last slash at 0)
     * becomes the root.
     */
    private PanelLocation parentOf(ArchiveHandle handle) {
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

    private String displayPath(Path archivePath, String entryPath) {
        return archivePath + "!" + (ROOT_ENTRY_PATH.equals(entryPath) ? ROOT_ENTRY_PATH : entryPath);
    }

    private String stableKey(Path archivePath, String entryPath) {
        return providerId() + ":" + archivePath + "!" + entryPath;
    }

    /**
     * Example: " docs\\sub/ " becomes "docs/sub" and then "/docs/sub". A lone "/" stays "/"
     * because stripTrailingSlash keeps one character.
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
            normalized = ROOT_ENTRY_PATH + normalized;
        }
        return normalized;
    }

    private static String childEntryPath(ArchiveHandle handle, String childName) {
        // For the root the base is empty; for "/docs" it is "docs/", so the child path is built
        // relative to the archive before it is normalized again.
        String base = ROOT_ENTRY_PATH.equals(handle.entryPath()) ? "" : handle.entryPath().substring(1) + "/";
        return normalizeEntryPath(base + childName);
    }

    private static String archiveEntryName(String normalizedEntryPath) {
        // Turns a handle path into a stored-style name: "/docs/a" gives "docs/a", and the root
        // gives "".
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    private static String relativeDirectoryPath(String normalizedEntryPath) {
        // Gives the prefix used to find direct children; "" at the root matches every entry name.
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    private static String stripTrailingSlash(String value) {
        String result = value == null ? "" : value;
        // The length check keeps a lone "/" from becoming empty.
        while (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static boolean entryExists(List<ArchiveEntryInfo> entries, String entryName) {
        // True for an exact file or directory entry, and also for a directory implied by deeper
        // names.
        return findMatchingEntry(entries, entryName) != null || directoryExists(entries, entryName);
    }

    private static boolean directoryExists(List<ArchiveEntryInfo> entries, String entryName) {
        // A blank name becomes "", which every entry name starts with, so any non-empty archive
        // counts as having a root directory. Otherwise a name like "docs" becomes "docs/", and
        // "docs/a.txt" alone is enough to prove the directory exists.
        String normalizedDirectory = normalizeStoredEntryName(entryName, true);
        for (ArchiveEntryInfo entry : entries) {
            if (entry.name().equals(normalizedDirectory) || entry.name().startsWith(normalizedDirectory)) {
                return true;
            }
        }
        return false;
    }

    private static ArchiveEntryInfo findMatchingEntry(List<ArchiveEntryInfo> entries, String entryName) {
        // Tries both the file form "docs/a" and the directory form "docs/a/", and the first match
        // in archive order wins.
        String normalizedFile = normalizeStoredEntryName(entryName, false);
        String normalizedDirectory = normalizeStoredEntryName(entryName, true);
        for (ArchiveEntryInfo entry : entries) {
            if (entry.name().equals(normalizedFile) || entry.name().equals(normalizedDirectory)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Example: with current "docs", entry "docs/sub/x.txt" leaves remainder "sub/x.txt" and
     * projects directory "sub" at "/docs/sub" with size 0. The entry "docs/" itself leaves a blank
     * remainder, so a directory is never listed inside itself.
     */
    private static ChildProjection projectImmediateChild(String currentDirectory, ArchiveEntryInfo entry) {
        if (entry == null) {
            return null;
        }
        String headerName = entry.name();
        String prefix = currentDirectory.isBlank() ? "" : currentDirectory + "/";
        if (!headerName.startsWith(prefix)) {
            return null;
        }
        String remainder = headerName.substring(prefix.length());
        if (remainder.isBlank()) {
            return null;
        }
        String remainderWithoutTrailingSlash = stripTrailingSlash(remainder);
        if (remainderWithoutTrailingSlash.isBlank()) {
            return null;
        }
        int slash = remainderWithoutTrailingSlash.indexOf('/');
        if (slash < 0) {
            String childEntryPath = normalizeEntryPath(prefix + remainderWithoutTrailingSlash);
            return new ChildProjection(remainderWithoutTrailingSlash, childEntryPath, entry.directory(), entry.sizeBytes(), entry.modifiedAt());
        }
        // A deeper entry implies an intermediate directory directly below the current one.
        String childName = remainderWithoutTrailingSlash.substring(0, slash);
        String childEntryPath = normalizeEntryPath(prefix + childName);
        return new ChildProjection(childName, childEntryPath, true, 0L, entry.modifiedAt());
    }

    private static boolean isHiddenName(String fileName) {
        // Only a leading dot marks a name as hidden.
        return fileName != null && fileName.startsWith(".");
    }

    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // Requiring dot > 0 gives ".bashrc" no extension, a trailing dot gives none, and
        // "a.tar.gz" gives "gz".
        return dot > 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1) : "";
    }

    /**
     * The compact constructor normalizes both fields, so every handle, however it was built, holds
     * an absolute archive path and a slash-led entry path that record equality can compare.
     */
    private record ArchiveHandle(Path archivePath, String entryPath) {
        private ArchiveHandle {
            archivePath = AbstractReadOnlyArchiveEntryProvider.normalizeArchivePath(archivePath);
            entryPath = AbstractReadOnlyArchiveEntryProvider.normalizeEntryPath(entryPath);
        }

        private boolean isRoot() {
            return ROOT_ENTRY_PATH.equals(entryPath);
        }

        private ArchiveHandle child(String childEntryPath) {
            return new ArchiveHandle(archivePath, childEntryPath);
        }

        private ArchiveHandle withEntryPath(String updatedEntryPath) {
            return new ArchiveHandle(archivePath, updatedEntryPath);
        }
    }

    /**
     * The payload lets a subclass carry its own per-entry data from readArchiveEntries through to
     * openArchiveEntryInput; the shorter constructor leaves it null.
     */
    protected record ArchiveEntryInfo(
            String name,
            boolean directory,
            boolean readable,
            long sizeBytes,
            Instant modifiedAt,
            Object payload
    ) {
        protected ArchiveEntryInfo(String name, boolean directory, boolean readable, long sizeBytes, Instant modifiedAt) {
            this(name, directory, readable, sizeBytes, modifiedAt, null);
        }

        protected ArchiveEntryInfo {
            // Null names become "", negative sizes are clamped to 0, and a missing time becomes
            // the epoch, so the browsing code never meets these nulls.
            name = name == null ? "" : name;
            sizeBytes = Math.max(0L, sizeBytes);
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

    private record ChildProjection(String fileName, String childEntryPath, boolean directory, long sizeBytes, Instant modifiedAt) {
        private ChildProjection {
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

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
         * Combines the several rows that project to one child, such as an explicit "sub/" entry
         * plus "sub/x.txt". The result is a directory if either row is one, takes the larger size
         * only when both are files and 0 otherwise, and keeps the later modification time. The
         * first row's name and path are kept.
         */
        private BrowseNode merge(BrowseNode other) {
            if (other == null) {
                return this;
            }
            return new BrowseNode(
                    this.fileName,
                    this.childEntryPath,
                    this.directory || other.directory,
                    (!this.directory && !other.directory) ? Math.max(this.sizeBytes, other.sizeBytes) : 0L,
                    this.modifiedAt.isAfter(other.modifiedAt) ? this.modifiedAt : other.modifiedAt
            );
        }
    }
}
