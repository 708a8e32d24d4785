/*
 * Presents the contents of a CPIO archive as a browsable directory tree, with the raw bytes
 * supplied by a subclass and decoded by Commons Compress. A location or entry holds a CpioHandle:
 * the normalized absolute archive path plus an entry path that starts with "/", where "/" is the
 * archive root. Each query opens and scans the archive from the start, either collecting a
 * CpioEntryInfo per entry or stopping at one entry to stream it. Listings project those flat entry
 * names onto the immediate children of the current directory and merge duplicates, so directories
 * implied only by deeper paths still appear. Paths are shown as "archive!entry", and
 * locationFromDisplayPath parses that form back.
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

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;

/**
 * Subclasses supply the provider id, the file-name test and the content stream; the CPIO walking,
 * path handling and listing live here.
 */
abstract class AbstractCpioEntryProvider implements EntryProvider {
    /**
     * Every normalized entry path starts with "/", and this exact value marks the archive root.
     */
    private static final String ROOT_ENTRY_PATH = "/";

    @Override
    public final String id() {
        return providerId();
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        // The same capability set is returned for every location.
        return EnumSet.of(EntryCapability.SEARCH, EntryCapability.PREVIEW, EntryCapability.EXTERNAL_OPEN);
    }

    protected abstract String providerId();

    protected abstract boolean isSupportedArchiveNameForProvider(String fileName);

    /**
     * Called again for every scan; each call must return a new stream positioned at the start of
     * the CPIO data, because readEntries and openInput both close what they get.
     */
    protected abstract InputStream openArchiveContent(Path archivePath) throws IOException;

    protected final boolean isSupportedArchive(Path path) {
        if (path == null) {
            return false;
        }
        // getFileName() is null for a path such as a bare root, so the whole path text is tested
        // instead.
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        return isSupportedArchiveNameForProvider(fileName);
    }

    /**
     * Returns null when the path is null or its name is not accepted by the subclass.
     */
    public PanelLocation locationForArchive(Path archivePath) {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        if (normalizedArchivePath == null || !isSupportedArchive(normalizedArchivePath)) {
            return null;
        }
        return toLocation(new CpioHandle(normalizedArchivePath, ROOT_ENTRY_PATH));
    }

    /**
     * Parses the "archive!entry" text built by displayPath, splitting at the first '!'; for
     * example "/tmp/a.cpio!/etc/hosts" gives archive "/tmp/a.cpio" and entry "/etc/hosts".
     */
    public PanelLocation locationFromDisplayPath(String displayPathText) {
        if (displayPathText == null || displayPathText.isBlank()) {
            return null;
        }
        int bang = displayPathText.indexOf('!');
        // A '!' at index 0 would leave an empty archive path, and a missing '!' gives -1, so both
        // yield null.
        if (bang <= 0 || bang >= displayPathText.length()) {
            return null;
        }
        try {
            Path archivePath = Path.of(displayPathText.substring(0, bang));
            String entryPath = displayPathText.substring(bang + 1).trim();
            // Text such as "/tmp/a.cpio!" with nothing after the bang opens the archive root.
            return locationForArchiveEntry(archivePath, entryPath.isBlank() ? ROOT_ENTRY_PATH : entryPath);
        } catch (InvalidPathException ex) {
            return null;
        }
    }

    public PanelLocation locationForArchiveEntry(Path archivePath, String entryPath) {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        if (normalizedArchivePath == null || !isSupportedArchive(normalizedArchivePath)) {
            return null;
        }
        return toLocation(new CpioHandle(normalizedArchivePath, normalizeEntryPath(entryPath)));
    }

    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        CpioHandle handle = handleOf(location);
        if (handle == null) {
            return List.of();
        }
        long start = OperationDiagnostics.start();
        try {
            List<FileItem> items = new ArrayList<>();
            PanelLocation parentLocation = parentOf(location);
            if (parentLocation != null) {
                // At the archive root the parent is the local folder containing the archive, so
                // the row is missing only when the archive path has no parent.
                items.add(FileItem.parent(parentLocation.asEntry(), parentLocation));
            }
            items.addAll(buildChildItems(handle, readEntries(handle.archivePath()), showHiddenFiles, true, true));
            return items;
        } finally {
            OperationDiagnostics.record(providerId() + ".list", start);
        }
    }

    @Override
    public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        CpioHandle handle = handleOf(directoryEntry);
        if (handle == null) {
            return List.of();
        }
        List<CpioEntryInfo> entries = readEntries(handle.archivePath());
        // The root always exists; any other directory counts if it has its own entry or any entry
        // below it.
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

    @Override
    public EntryRef findChild(PanelLocation directory, String childName) throws IOException {
        CpioHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childEntryPath = childEntryPath(handle, childName);
        if (!entryExists(readEntries(handle.archivePath()), archiveEntryName(childEntryPath))) {
            return null;
        }
        return entryForHandle(handle.child(childEntryPath));
    }

    @Override
    public PanelLocation childDirectoryLocation(PanelLocation directory, String childName) throws IOException {
        CpioHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childEntryPath = childEntryPath(handle, childName);
        if (!directoryExists(readEntries(handle.archivePath()), archiveEntryName(childEntryPath))) {
            return null;
        }
        return toLocation(handle.child(childEntryPath));
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        CpioHandle handle = handleOf(entry);
        if (handle == null) {
            return null;
        }
        if (handle.isRoot()) {
            return toLocation(handle);
        }
        return directoryExists(readEntries(handle.archivePath()), archiveEntryName(handle.entryPath())) ? toLocation(handle) : null;
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        CpioHandle handle = handleOf(entry);
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        long start = OperationDiagnostics.start();
        CpioArchiveInputStream cpioInput = openCpioInput(handle.archivePath());
        // Tells the finally block whether ownership of cpioInput passed to the caller; on every
        // other exit the archive stream is closed here.
        boolean success = false;
        try {
            String targetName = archiveEntryName(handle.entryPath());
            CpioArchiveEntry cpioEntry;
            while ((cpioEntry = cpioInput.getNextEntry()) != null) {
                if (!normalizeStoredEntryName(cpioEntry.getName(), cpioEntry.isDirectory()).equals(targetName)) {
                    continue;
                }
                // Directories, symbolic links and other non-regular entries cannot be opened as
                // content.
                if (!cpioEntry.isRegularFile()) {
                    throw new IOException(VfsMessages.invalidSource());
                }
                success = true;
                // The caller owns the returned stream; closing it closes the archive stream.
                return new FilterInputStream(cpioInput) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                    }
                };
            }
            // Reached when no entry in the archive matches the target name.
            throw new IOException(VfsMessages.invalidSource());
        } finally {
            if (!success) {
                cpioInput.close();
            }
            // The timing covers only locating the entry, not the caller's later reads, and is
            // recorded on failure too.
            OperationDiagnostics.record(providerId() + ".openInput", start);
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        CpioHandle handle = handleOf(entry);
        return handle == null ? EntryProvider.super.displayEntryPath(entry) : displayPath(handle.archivePath(), handle.entryPath());
    }

    @Override
    public Path watchPath(PanelLocation location) {
        return null;
    }

    protected static Path normalizeArchivePath(Path archivePath) {
        // Relative paths resolve against the working directory, and normalize() removes "." and
        // ".." segments, so equal archives get equal handles and keys.
        return archivePath == null ? null : archivePath.toAbsolutePath().normalize();
    }

    /**
     * Groups entries by child entry path, so a directory named by its own entry and by its
     * descendants collapses into one merged node; the LinkedHashMap keeps first-seen order for
     * unsorted output.
     */
    private List<FileItem> buildChildItems(CpioHandle handle, List<CpioEntryInfo> entries, boolean showHiddenFiles, boolean sorted, boolean includeDisplayDetails) {
        String currentDirectory = relativeDirectoryPath(handle.entryPath());
        Map<String, BrowseNode> nodes = new LinkedHashMap<>();
        for (CpioEntryInfo entry : entries) {
            ChildProjection projection = projectImmediateChild(currentDirectory, entry);
            // Hidden means the name starts with a dot.
            if (projection == null || (!showHiddenFiles && isHiddenName(projection.fileName()))) {
                continue;
            }
            nodes.merge(projection.childEntryPath(), BrowseNode.from(projection), BrowseNode::merge);
        }
        Stream<BrowseNode> stream = nodes.values().stream();
        if (sorted) {
            // Directories come first (false sorts before true, hence reversed), then files by
            // lowercase extension, then by lowercase name; for "b.TXT", "a.md" and "c" the order
            // is "c" (empty extension), "a.md", "b.TXT".
            stream = stream.sorted(Comparator.comparing(BrowseNode::directory).reversed()
                    .thenComparing(node -> node.directory() ? "" : extensionOf(node.fileName()).toLowerCase(Locale.ROOT))
                    .thenComparing(node -> node.fileName().toLowerCase(Locale.ROOT)));
        }
        return stream.map(node -> toFileItem(handle, node, includeDisplayDetails)).toList();
    }

    private FileItem toFileItem(CpioHandle handle, BrowseNode node, boolean includeDisplayDetails) {
        CpioHandle childHandle = handle.child(node.childEntryPath());
        EntryRef entry = entryForHandle(childHandle);
        // Only a directory in a detailed listing gets a navigation target.
        PanelLocation navigationTarget = includeDisplayDetails && node.directory() ? toLocation(childHandle) : null;
        // Directories always report size 0, whatever was merged into their node.
        long sizeBytes = node.directory() ? 0L : node.sizeBytes();
        if (!includeDisplayDetails) {
            // The lighter item skips FileItem.from, passing nulls for the two location arguments
            // and empty strings for the text fields.
            return new FileItem(entry, null, null, node.fileName(), node.fileName(), "", sizeBytes, node.modifiedAt(), "", node.directory());
        }
        return FileItem.from(entry, navigationTarget, node.fileName(), sizeBytes, node.modifiedAt(), node.directory() ? "D" : "", node.directory());
    }

    /**
     * One full pass that turns each header into a CpioEntryInfo with a normalized name; the
     * try-with-resources closes the archive stream even on failure.
     */
    private List<CpioEntryInfo> readEntries(Path archivePath) throws IOException {
        long start = OperationDiagnostics.start();
        try (CpioArchiveInputStream cpioInput = openCpioInput(archivePath)) {
            List<CpioEntryInfo> entries = new ArrayList<>();
            CpioArchiveEntry entry;
            while ((entry = cpioInput.getNextEntry()) != null) {
                String name = normalizeStoredEntryName(entry.getName(), entry.isDirectory());
                // Names that normalize to empty, such as "." or "/", are dropped, so the root
                // never appears as an entry.
                if (name.isBlank()) {
                    continue;
                }
                entries.add(new CpioEntryInfo(
                        name,
                        entry.isDirectory(),
                        entry.isRegularFile(),
                        entry.isRegularFile() ? Math.max(0L, entry.getSize()) : 0L,
                        entry.getLastModifiedDate() == null ? Instant.EPOCH : entry.getLastModifiedDate().toInstant(),
                        entry.isSymbolicLink()));
            }
            return entries;
        } finally {
            OperationDiagnostics.record(providerId() + ".openArchive", start);
        }
    }

    private CpioArchiveInputStream openCpioInput(Path archivePath) throws IOException {
        return new CpioArchiveInputStream(openArchiveContent(archivePath));
    }

    private EntryRef entryForHandle(CpioHandle handle) {
        // The key joins provider id, archive path and entry path; with id "p" the entry "/etc" in
        // "/tmp/a.cpio" gets "p:/tmp/a.cpio!/etc".
        return new EntryRef(this, handle, stableKey(handle.archivePath(), handle.entryPath()), null);
    }

    private PanelLocation toLocation(CpioHandle handle) {
        // The root of the archive is represented by the archive file itself from the local
        // provider, so leaving the archive selects that file.
        EntryRef asEntry = handle.isRoot() ? EntryProviders.local().entryForPath(handle.archivePath()) : entryForHandle(handle);
        return new PanelLocation(this, handle, displayPath(handle.archivePath(), handle.entryPath()), null, asEntry);
    }

    private CpioHandle handleOf(PanelLocation location) {
        // The identity check rejects locations from other providers and from other instances of
        // this class.
        return location != null && location.provider() == this && location.handle() instanceof CpioHandle handle ? handle : null;
    }

    private CpioHandle handleOf(EntryRef entry) {
        return entry != null && entry.provider() == this && entry.handle() instanceof CpioHandle handle ? handle : null;
    }

    /**
     * Examples: "/a/b" has its last slash at 2 and gives "/a"; "/a" has it at 0 and gives the
     * root; the root gives the local folder containing the archive.
     */
    private PanelLocation parentOf(CpioHandle handle) {
        if (handle == null) {
            return null;
        }
        if (handle.isRoot()) {
            Path archiveParent = handle.archivePath().getParent();
            return archiveParent == null ? null : EntryProviders.local().locationForPath(archiveParent);
        }
        String currentPath = handle.entryPath();
        int lastSlash = currentPath.lastIndexOf('/');
        // Normalized entry paths always start with "/", so a last slash at index 0 means a
        // top-level entry whose parent is the root.
        if (lastSlash <= 0) {
            return toLocation(handle.withEntryPath(ROOT_ENTRY_PATH));
        }
        String parentPath = currentPath.substring(0, lastSlash);
        return toLocation(handle.withEntryPath(parentPath.isBlank() ? ROOT_ENTRY_PATH : parentPath));
    }

    /**
     * For example, archive "/tmp/a.cpio" with entry "/etc" gives "/tmp/a.cpio!/etc", and the root
     * gives "/tmp/a.cpio!/".
     */
    private String displayPath(Path archivePath, String entryPath) {
        return archivePath + "!" + (ROOT_ENTRY_PATH.equals(entryPath) ? "/" : entryPath);
    }

    private String stableKey(Path archivePath, String entryPath) {
        return providerId() + ":" + archivePath + "!" + entryPath;
    }

    /**
     * Example: " a\\b/ " is trimmed, backslashes become "/", the trailing slash is stripped and
     * "/" is prepended, giving "/a/b"; doubled slashes and ".." segments are left as they are.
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

    private static String childEntryPath(CpioHandle handle, String childName) {
        // The base is relative with a trailing slash ("" at the root), so under "/usr" the child
        // "bin" becomes "usr/bin" and then "/usr/bin".
        String base = ROOT_ENTRY_PATH.equals(handle.entryPath()) ? "" : handle.entryPath().substring(1) + "/";
        return normalizeEntryPath(base + childName);
    }

    /**
     * Drops the leading "/" so "/usr/bin" matches the normalized stored name "usr/bin"; the root
     * maps to "".
     */
    private static String archiveEntryName(String normalizedEntryPath) {
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    private static String relativeDirectoryPath(String normalizedEntryPath) {
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    /**
     * Stored names become relative, with single slashes; directories end in "/" and files do not,
     * so lookups try both forms. Example: "./usr//bin/" as a directory becomes "usr//bin/", then
     * "usr/bin/", then "usr/bin", then "usr/bin/".
     */
    private static String normalizeStoredEntryName(String fileName, boolean directory) {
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
        // A bare "." names the archive root and is dropped like an empty name.
        if (".".equals(normalized)) {
            return "";
        }
        return directory && !normalized.isBlank() ? normalized + "/" : normalized;
    }

    private static String stripTrailingSlash(String value) {
        String result = value == null ? "" : value;
        // The length check keeps a lone "/" rather than reducing it to "".
        while (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static boolean entryExists(List<CpioEntryInfo> entries, String entryName) {
        // A path exists if an entry matches it as a file or as a directory, or if entries lie
        // beneath it.
        return findMatchingEntry(entries, entryName) != null || directoryExists(entries, entryName);
    }

    private static boolean directoryExists(List<CpioEntryInfo> entries, String entryName) {
        String normalizedDirectory = normalizeStoredEntryName(entryName, true);
        // Matches the explicit "dir/" entry or any entry under it, so "usr" (as "usr/") is found
        // through "usr/bin/ls" alone; an empty name normalizes to "" and matches any entry.
        return entries.stream().anyMatch(entry -> entry.name().equals(normalizedDirectory) || entry.name().startsWith(normalizedDirectory));
    }

    private static CpioEntryInfo findMatchingEntry(List<CpioEntryInfo> entries, String entryName) {
        // Tries both the file form "a" and the directory form "a/", returning the first match in
        // archive order.
        String normalizedFile = normalizeStoredEntryName(entryName, false);
        String normalizedDirectory = normalizeStoredEntryName(entryName, true);
        return entries.stream()
                .filter(entry -> entry.name().equals(normalizedFile) || entry.name().equals(normalizedDirectory))
                .findFirst()
                .orElse(null);
    }

    // Maps an archive entry to the immediate child of currentDirectory that contains it, or null if it lies elsewhere.
    private static ChildProjection projectImmediateChild(String currentDirectory, CpioEntryInfo entry) {
        if (entry == null) {
            return null;
        }
        String headerName = entry.name();
        // At the root the prefix is empty and every entry matches it.
        String prefix = currentDirectory.isBlank() ? "" : currentDirectory + "/";
        if (!headerName.startsWith(prefix)) {
            return null;
        }
        String remainder = headerName.substring(prefix.length());
        // An entry for the current directory itself, such as "usr/" while listing "usr", leaves
        // nothing after the prefix and is skipped.
        if (remainder.isBlank()) {
            return null;
        }
        String remainderWithoutTrailingSlash = stripTrailingSlash(remainder);
        if (remainderWithoutTrailingSlash.isBlank()) {
            return null;
        }
        int slash = remainderWithoutTrailingSlash.indexOf('/');
        // A direct child keeps its own directory flag, size and link flag.
        if (slash < 0) {
            String childEntryPath = normalizeEntryPath(prefix + remainderWithoutTrailingSlash);
            return new ChildProjection(
                    remainderWithoutTrailingSlash,
                    childEntryPath,
                    entry.directory(),
                    entry.sizeBytes(),
                    entry.modifiedAt(),
                    entry.symbolicLink());
        }
        // A deeper entry yields an implied directory named by its first segment, with size 0 and
        // the descendant's time; listing "usr" with "usr/bin/ls" gives child "bin" at "/usr/bin".
        String childName = remainderWithoutTrailingSlash.substring(0, slash);
        String childEntryPath = normalizeEntryPath(prefix + childName);
        return new ChildProjection(childName, childEntryPath, true, 0L, entry.modifiedAt(), entry.symbolicLink());
    }

    private static boolean isHiddenName(String fileName) {
        return fileName != null && fileName.startsWith(".");
    }

    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // A leading dot (".bashrc") or a trailing one ("a.") gives no extension; "x.tar.gz" gives
        // "gz".
        return dot <= 0 || dot >= fileName.length() - 1 ? "" : fileName.substring(dot + 1);
    }

    /**
     * The compact constructor renormalizes both parts, so handles made by child and withEntryPath,
     * and record equality, always use absolute archive paths and "/"-rooted entry paths.
     */
    private record CpioHandle(Path archivePath, String entryPath) {
        private CpioHandle {
            archivePath = normalizeArchivePath(archivePath);
            entryPath = normalizeEntryPath(entryPath);
        }

        private boolean isRoot() {
            return ROOT_ENTRY_PATH.equals(entryPath);
        }

        private CpioHandle child(String childEntryPath) {
            return new CpioHandle(archivePath, childEntryPath);
        }

        private CpioHandle withEntryPath(String updatedEntryPath) {
            return new CpioHandle(archivePath, updatedEntryPath);
        }
    }

    private record CpioEntryInfo(String name, boolean directory, boolean file, long sizeBytes, Instant modifiedAt, boolean symbolicLink) {
        private CpioEntryInfo {
            // A null name becomes "", and a missing time becomes the epoch.
            name = name == null ? "" : name;
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

    private record ChildProjection(String fileName, String childEntryPath, boolean directory, long sizeBytes, Instant modifiedAt, boolean symbolicLink) {
        private ChildProjection {
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

    private record BrowseNode(String fileName, String childEntryPath, boolean directory, long sizeBytes, Instant modifiedAt, boolean symbolicLink) {
        private BrowseNode {
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }

        private static BrowseNode from(ChildProjection projection) {
            return new BrowseNode(projection.fileName(), projection.childEntryPath(), projection.directory(), projection.sizeBytes(), projection.modifiedAt(), projection.symbolicLink());
        }

        /**
         * Merges two nodes for the same child path: directory if either is, the larger size only
         * when both are files (otherwise 0), the later time, and a link if either is; two files of
         * 10 and 20 bytes give 20.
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
                    symbolicLink || other.symbolicLink);
        }
    }
}
