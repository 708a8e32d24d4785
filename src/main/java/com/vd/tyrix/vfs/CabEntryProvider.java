/*
 * Presents .cab archives as browsable virtual folders and lets callers read single entries out of
 * them. Each location or entry carries a CabHandle holding an absolute, normalized archive path
 * and a slash-rooted entry path. Every listing or existence check re-parses the archive's file
 * table through readEntries, using a saver that accepts no output. Folders are never stored; they
 * are inferred from slash-separated entry names, and listing maps each name onto the immediate
 * child of the current folder, merging repeats. openInput re-parses with a saver that writes only
 * the matching entry to a temp file, and the returned stream deletes that file when closed.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.diagnostics.OperationDiagnostics;
import com.vd.tyrix.model.FileItem;

import dorkbox.cabParser.CabException;
import dorkbox.cabParser.CabParser;
import dorkbox.cabParser.CabStreamSaver;
import dorkbox.cabParser.structure.CabFileEntry;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

/**
 * Holds no mutable state, so every call reads the archive from disk again and reflects the file as
 * it is at that moment.
 */
public final class CabEntryProvider implements EntryProvider {
    public static final String ID = "cab";
    /**
     * Marks the archive root. Normalized entry paths always begin with it, and the names stored in
     * the archive are those paths with this slash removed.
     */
    private static final String ROOT_ENTRY_PATH = "/";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        // The capability set is the same for every location, whatever it points at inside the
        // archive.
        return EnumSet.of(EntryCapability.SEARCH, EntryCapability.PREVIEW, EntryCapability.EXTERNAL_OPEN);
    }

    /**
     * Returns null for a null path or for a name that does not end in .cab; whether the file
     * exists is not checked here.
     */
    public PanelLocation locationForArchive(Path archivePath) {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        if (normalizedArchivePath == null || !isSupportedArchive(normalizedArchivePath)) {
            return null;
        }
        return toLocation(new CabHandle(normalizedArchivePath, ROOT_ENTRY_PATH));
    }

    /**
     * Parses the text built by displayPath, which is the archive path, '!', then the entry path.
     * For example, "/tmp/x.cab!/docs/a.txt" splits at the first '!' into "/tmp/x.cab" and
     * "/docs/a.txt".
     */
    public PanelLocation locationFromDisplayPath(String displayPathText) {
        if (displayPathText == null || displayPathText.isBlank()) {
            return null;
        }
        int bang = displayPathText.indexOf('!');
        // A value of -1 means there is no separator, and 0 means the archive part is empty; both
        // return null.
        if (bang <= 0 || bang >= displayPathText.length()) {
            return null;
        }
        try {
            Path archivePath = Path.of(displayPathText.substring(0, bang));
            String entryPath = displayPathText.substring(bang + 1).trim();
            // A blank entry part, as in "/tmp/x.cab!", opens the archive root.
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
        return toLocation(new CabHandle(normalizedArchivePath, normalizeEntryPath(entryPath)));
    }

    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        CabHandle handle = handleOf(location);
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
            items.addAll(buildChildItems(handle, readEntries(handle.archivePath()), showHiddenFiles, true, true));
            return items;
        } finally {
            OperationDiagnostics.record("cab.list", start);
        }
    }

    @Override
    public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        CabHandle handle = handleOf(directoryEntry);
        if (handle == null) {
            return List.of();
        }
        List<CabEntryInfo> entries = readEntries(handle.archivePath());
        // The root is exempt because directoryExists cannot match an empty name: it would look for
        // a "/" prefix, and stored names never start with one.
        if (!handle.isRoot() && !directoryExists(entries, cabEntryName(handle.entryPath()))) {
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
        CabHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childEntryPath = childEntryPath(handle, childName);
        if (!entryExists(readEntries(handle.archivePath()), cabEntryName(childEntryPath))) {
            return null;
        }
        return entryForHandle(handle.child(childEntryPath));
    }

    @Override
    public PanelLocation childDirectoryLocation(PanelLocation directory, String childName) throws IOException {
        CabHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childEntryPath = childEntryPath(handle, childName);
        if (!directoryExists(readEntries(handle.archivePath()), cabEntryName(childEntryPath))) {
            return null;
        }
        return toLocation(handle.child(childEntryPath));
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        CabHandle handle = handleOf(entry);
        if (handle == null) {
            return null;
        }
        if (handle.isRoot()) {
            return toLocation(handle);
        }
        return directoryExists(readEntries(handle.archivePath()), cabEntryName(handle.entryPath()))
                ? toLocation(handle)
                : null;
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        CabHandle handle = handleOf(entry);
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        long start = OperationDiagnostics.start();
        Path tempFile = null;
        boolean success = false;
        try {
            String targetName = cabEntryName(handle.entryPath());
            CabEntryInfo target = findMatchingEntry(readEntries(handle.archivePath()), targetName);
            if (target == null || target.directory()) {
                throw new IOException(VfsMessages.invalidSource());
            }
            // The temp file exists before parsing so the saver has a destination. Because success
            // is set only once the stream is opened, the outer finally deletes the file on every
            // failure path.
            tempFile = Files.createTempFile("tyrix-cab-entry-", ".tmp");
            SingleFileSaver saver = new SingleFileSaver(target.name(), tempFile);
            try (InputStream input = Files.newInputStream(handle.archivePath())) {
                CabParser parser = new CabParser(input, saver);
                parser.extractStream();
            } finally {
                // This catches a parse that fails in the middle of the target entry. The stream is
                // still closed, written stays false, and the check below rejects the result.
                saver.closeOpenOutput();
            }
            // The flag stays false when no stored name matched, or when the parser never closed
            // the matching stream.
            if (!saver.written()) {
                throw new IOException(VfsMessages.invalidSource());
            }
            InputStream input = Files.newInputStream(tempFile);
            // The path is copied into a local that never changes so the anonymous stream can
            // capture it for deletion.
            Path extractedFile = tempFile;
            success = true;
            // The extracted temp file is removed once the caller closes the stream.
            return new FilterInputStream(input) {
                @Override
                public void close() throws IOException {
                    // The stream is closed before the file is deleted. If both steps fail, the
                    // deletion error is attached as suppressed to the close error; otherwise
                    // whichever error happened is thrown.
                    IOException closeFailure = null;
                    try {
                        super.close();
                    } catch (IOException ex) {
                        closeFailure = ex;
                    }
                    try {
                        Files.deleteIfExists(extractedFile);
                    } catch (IOException ex) {
                        if (closeFailure != null) {
                            closeFailure.addSuppressed(ex);
                        } else {
                            closeFailure = ex;
                        }
                    }
                    if (closeFailure != null) {
                        throw closeFailure;
                    }
                }
            };
        } catch (CabException | RuntimeException ex) {
            // Library errors and runtime errors, including the IllegalStateException the saver
            // throws for disk errors, surface as IOException with the invalid-source message. An
            // IOException raised directly passes through unchanged.
            throw new IOException(VfsMessages.invalidSource(), ex);
        } finally {
            if (!success && tempFile != null) {
                Files.deleteIfExists(tempFile);
            }
            OperationDiagnostics.record("cab.openInput", start);
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        CabHandle handle = handleOf(entry);
        return handle == null
                ? EntryProvider.super.displayEntryPath(entry)
                : displayPath(handle.archivePath(), handle.entryPath());
    }

    @Override
    public Path watchPath(PanelLocation location) {
        // Returns null for every location, so no filesystem path is offered for change watching.
        return null;
    }

    public static boolean isSupportedArchive(Path path) {
        if (path == null) {
            return false;
        }
        // Uses the last name element of the path, or the whole string when there is none, as for a
        // bare root.
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        return isSupportedArchiveName(fileName);
    }

    public static boolean isSupportedArchiveName(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // Only the extension is compared, ignoring case, so "DATA.CAB" is accepted.
        return lower.endsWith(".cab");
    }

    /**
     * Turns the flat list of entries into the immediate children of the current folder. For
     * example, in "/docs", the entries "docs/a.txt", "docs/sub/b.txt", "docs/sub/c.txt" and
     * "other.txt" give a file "a.txt" and one folder "sub", while "other.txt" is skipped. Unsorted
     * output keeps the order in which each child was first seen.
     */
    private List<FileItem> buildChildItems(
            CabHandle handle,
            List<CabEntryInfo> entries,
            boolean showHiddenFiles,
            boolean sorted,
            boolean includeDisplayDetails
    ) {
        String currentDirectory = relativeDirectoryPath(handle.entryPath());
        Map<String, BrowseNode> nodes = new LinkedHashMap<>();
        for (CabEntryInfo entry : entries) {
            ChildProjection projection = projectImmediateChild(currentDirectory, entry);
            if (projection == null) {
                continue;
            }
            // The hidden rule also applies to inferred folders, so "x/.cache/y" hides ".cache"
            // when listing "/x".
            if (!showHiddenFiles && isHiddenName(projection.fileName())) {
                continue;
            }
            // Keying by child path collapses the many entries under one folder into a single node.
            nodes.merge(projection.childEntryPath(), BrowseNode.from(projection), BrowseNode::merge);
        }
        Stream<BrowseNode> stream = nodes.values().stream();
        if (sorted) {
            // Folders come first, because reversing the natural order of false before true puts
            // true first. Files follow, ordered by lowercase extension and then by lowercase name;
            // folders use an empty extension, so only their names order them. For example,
            // "a.zip", "c.txt" and "b.TXT" sort as b.TXT, c.txt, a.zip.
            stream = stream.sorted(Comparator
                    .comparing(BrowseNode::directory)
                    .reversed()
                    .thenComparing(node -> node.directory() ? "" : extensionOf(node.fileName()).toLowerCase(Locale.ROOT))
                    .thenComparing(node -> node.fileName().toLowerCase(Locale.ROOT)));
        }
        return stream.map(node -> toFileItem(handle, node, includeDisplayDetails)).toList();
    }

    /**
     * A navigation target is set only for folders, and only in detailed mode. Folder size is
     * always reported as 0. Plain mode builds the item directly, while detailed mode goes through
     * FileItem.from with a "D" marker for folders.
     */
    private FileItem toFileItem(CabHandle handle, BrowseNode node, boolean includeDisplayDetails) {
        CabHandle childHandle = handle.child(node.childEntryPath());
        EntryRef entry = entryForHandle(childHandle);
        PanelLocation navigationTarget = includeDisplayDetails && node.directory() ? toLocation(childHandle) : null;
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
                    node.directory());
        }
        return FileItem.from(entry, navigationTarget, node.fileName(), sizeBytes, node.modifiedAt(), node.directory() ? "D" : "", node.directory());
    }

    /**
     * Reads parser.files right after construction, using a saver that accepts no output. Names are
     * normalized, blank names are dropped, negative sizes are clamped to 0, and a missing date
     * becomes the epoch. Every entry is recorded as a file; folders exist only as name prefixes.
     */
    private List<CabEntryInfo> readEntries(Path archivePath) throws IOException {
        long start = OperationDiagnostics.start();
        try (InputStream input = Files.newInputStream(archivePath)) {
            CabParser parser = new CabParser(input, MetadataOnlySaver.INSTANCE);
            List<CabEntryInfo> entries = new ArrayList<>();
            for (CabFileEntry entry : parser.files) {
                String name = normalizeCabName(entry.getName());
                if (name.isBlank()) {
                    continue;
                }
                entries.add(new CabEntryInfo(
                        name,
                        false,
                        Math.max(0L, entry.getSize()),
                        entry.getDate() == null ? Instant.EPOCH : entry.getDate().toInstant()));
            }
            return entries;
        } catch (CabException | RuntimeException ex) {
            throw new IOException(VfsMessages.invalidSource(), ex);
        } finally {
            OperationDiagnostics.record("cab.openArchive", start);
        }
    }

    /**
     * The key joins the archive and entry paths, for example "cab:/tmp/x.cab!/docs/a.txt". Both
     * parts are already normalized, so equal locations always get equal keys.
     */
    private EntryRef entryForHandle(CabHandle handle) {
        return new EntryRef(this, handle, stableKey(handle.archivePath(), handle.entryPath()), null);
    }

    /**
     * At the root, the location's own entry is the archive file as a local entry. Deeper locations
     * use a cab entry.
     */
    private PanelLocation toLocation(CabHandle handle) {
        EntryRef asEntry = handle.isRoot()
                ? EntryProviders.local().entryForPath(handle.archivePath())
                : entryForHandle(handle);
        return new PanelLocation(this, handle, displayPath(handle.archivePath(), handle.entryPath()), null, asEntry);
    }

    /**
     * Only handles made by this same provider instance are accepted. Anything else yields null,
     * which callers turn into empty results, null or an IOException.
     */
    private CabHandle handleOf(PanelLocation location) {
        return location != null && location.provider() == this && location.handle() instanceof CabHandle handle
                ? handle
                : null;
    }

    private CabHandle handleOf(EntryRef entry) {
        return entry != null && entry.provider() == this && entry.handle() instanceof CabHandle handle
                ? handle
                : null;
    }

    /**
     * At the root, the parent is the folder holding the archive, or null if there is none.
     * Otherwise the path is cut at its last slash: "/docs/sub" becomes "/docs", and "/docs" (slash
     * at index 0) becomes the root.
     */
    private PanelLocation parentOf(CabHandle handle) {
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
        // For example, the root of "/tmp/x.cab" is shown as "/tmp/x.cab!/".
        return archivePath + "!" + (ROOT_ENTRY_PATH.equals(entryPath) ? ROOT_ENTRY_PATH : entryPath);
    }

    private String stableKey(Path archivePath, String entryPath) {
        return "cab:" + archivePath + "!" + entryPath;
    }

    private static Path normalizeArchivePath(Path archivePath) {
        // Making the path absolute and normalized lets the same archive, reached through a
        // relative path or "..", produce equal handles and keys.
        return archivePath == null ? null : archivePath.toAbsolutePath().normalize();
    }

    /**
     * Converts backslashes, trims, drops trailing slashes and adds a leading slash. For example, "
     * docs\sub\ " becomes "/docs/sub", and "/" stays "/" because stripTrailingSlash keeps a lone
     * slash.
     */
    private static String normalizeEntryPath(String path) {
        if (path == null || path.isBlank()) {
            return ROOT_ENTRY_PATH;
        }
        String normalized = stripTrailingSlash(path.trim().replace('\\', '/'));
        if (normalized.isBlank()) {
            return ROOT_ENTRY_PATH;
        }
        if (!normalized.startsWith(ROOT_ENTRY_PATH)) {
            normalized = ROOT_ENTRY_PATH + normalized;
        }
        return normalized;
    }

    private static String childEntryPath(CabHandle handle, String childName) {
        // From "/docs", the child "a.txt" becomes "/docs/a.txt"; from the root, it becomes
        // "/a.txt".
        String base = ROOT_ENTRY_PATH.equals(handle.entryPath()) ? "" : handle.entryPath().substring(1) + "/";
        return normalizeEntryPath(base + childName);
    }

    private static String cabEntryName(String normalizedEntryPath) {
        // Removes the leading slash to match the form readEntries stores, and gives "" for the
        // root.
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    private static String relativeDirectoryPath(String normalizedEntryPath) {
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    /**
     * Brings stored names to the canonical form used for comparison. For example, ".\docs\\a.txt"
     * becomes "./docs//a.txt", then "docs//a.txt", then "docs/a.txt".
     */
    private static String normalizeCabName(String fileName) {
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
        return stripTrailingSlash(normalized);
    }

    private static String stripTrailingSlash(String value) {
        String result = value == null ? "" : value;
        // The length guard keeps a lone "/" intact, so the root path survives normalization.
        while (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static boolean entryExists(List<CabEntryInfo> entries, String entryName) {
        return findMatchingEntry(entries, entryName) != null || directoryExists(entries, entryName);
    }

    /**
     * Matches any stored name that starts with the name plus a slash, so a folder exists exactly
     * when at least one entry sits below it.
     */
    private static boolean directoryExists(List<CabEntryInfo> entries, String entryName) {
        String normalizedDirectory = normalizeCabName(entryName) + "/";
        for (CabEntryInfo entry : entries) {
            if (entry.name().equals(normalizedDirectory) || entry.name().startsWith(normalizedDirectory)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry in archive order whose name equals the normalized name, with or
     * without a trailing slash.
     */
    private static CabEntryInfo findMatchingEntry(List<CabEntryInfo> entries, String entryName) {
        String normalizedFile = normalizeCabName(entryName);
        String normalizedDirectory = normalizedFile + "/";
        for (CabEntryInfo entry : entries) {
            if (entry.name().equals(normalizedFile) || entry.name().equals(normalizedDirectory)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns null for entries outside the folder or equal to it. A direct file passes through its
     * own size and date. A deeper entry becomes its first path segment as a folder with size 0.
     * For example, in "docs", the entry "docs/sub/b.txt" leaves "sub/b.txt", the slash is at index
     * 3, and the result is folder "sub" at "/docs/sub".
     */
    private static ChildProjection projectImmediateChild(String currentDirectory, CabEntryInfo entry) {
        if (entry == null) {
            return null;
        }
        String headerName = entry.name();
        // The added slash stops "docs" from claiming entries under "docs2".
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
            return new ChildProjection(
                    remainderWithoutTrailingSlash,
                    childEntryPath,
                    entry.directory(),
                    entry.sizeBytes(),
                    entry.modifiedAt());
        }
        String childName = remainderWithoutTrailingSlash.substring(0, slash);
        String childEntryPath = normalizeEntryPath(prefix + childName);
        return new ChildProjection(childName, childEntryPath, true, 0L, entry.modifiedAt());
    }

    private static boolean isHiddenName(String fileName) {
        return fileName != null && fileName.startsWith(".");
    }

    /**
     * A leading dot or a trailing dot yields no extension: ".bashrc" gives "" and "a.tar.gz" gives
     * "gz".
     */
    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot <= 0 || dot >= fileName.length() - 1 ? "" : fileName.substring(dot + 1);
    }

    /**
     * The compact constructor normalizes both parts, so every handle, including those made by
     * child and withEntryPath, holds an absolute archive path and a slash-rooted entry path.
     */
    private record CabHandle(Path archivePath, String entryPath) {
        private CabHandle {
            archivePath = normalizeArchivePath(archivePath);
            entryPath = normalizeEntryPath(entryPath);
        }

        private boolean isRoot() {
            return ROOT_ENTRY_PATH.equals(entryPath);
        }

        private CabHandle child(String childEntryPath) {
            return new CabHandle(archivePath, childEntryPath);
        }

        private CabHandle withEntryPath(String updatedEntryPath) {
            return new CabHandle(archivePath, updatedEntryPath);
        }
    }

    /**
     * Defaults a null name to "" and a null date to the epoch, so later comparisons never see
     * null.
     */
    private record CabEntryInfo(String name, boolean directory, long sizeBytes, Instant modifiedAt) {
        private CabEntryInfo {
            name = name == null ? "" : name;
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
                    projection.modifiedAt());
        }

        /**
         * If either node is a folder, the result is a folder with size 0. Otherwise it keeps the
         * larger size. It always keeps the later date, so an inferred folder shows the newest date
         * found below it.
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
                    modifiedAt.isAfter(other.modifiedAt) ? modifiedAt : other.modifiedAt);
        }
    }

    /**
     * The parser asks this saver for an output for each entry during extraction. Only the target
     * name gets a stream, which goes to the temp file; every other entry gets null. openOutput
     * tracks a stream the parser has not yet closed, so openInput can close it after a failure.
     */
    private static final class SingleFileSaver implements CabStreamSaver {
        private final String targetName;
        private final Path outputPath;
        private boolean written;
        private OutputStream openOutput;

        private SingleFileSaver(String targetName, Path outputPath) {
            this.targetName = normalizeCabName(targetName);
            this.outputPath = outputPath;
        }

        private boolean written() {
            return written;
        }

        private void closeOpenOutput() {
            if (openOutput == null) {
                return;
            }
            try {
                openOutput.close();
            } catch (IOException ignored) {
                // Extraction already ended without a completed entry; written stays false.
            } finally {
                openOutput = null;
            }
        }

        @Override
        public OutputStream openOutputStream(CabFileEntry entry) {
            String candidateName = entry == null ? "" : normalizeCabName(entry.getName());
            if (!targetName.equals(candidateName)) {
                return null;
            }
            try {
                openOutput = Files.newOutputStream(outputPath);
                return openOutput;
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public void closeOutputStream(OutputStream outputStream, CabFileEntry entry) {
            if (outputStream == null) {
                return;
            }
            try {
                outputStream.close();
                openOutput = null;
                written = true;
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public boolean saveReservedAreaData(byte[] data, int dataLength) {
            return false;
        }
    }

    /**
     * Declines every entry, so parsing with it reads the file table while extracting nothing.
     * Having no state, a single shared instance serves every readEntries call.
     */
    private enum MetadataOnlySaver implements CabStreamSaver {
        INSTANCE;

        @Override
        public OutputStream openOutputStream(CabFileEntry entry) {
            return null;
        }

        @Override
        public void closeOutputStream(OutputStream outputStream, CabFileEntry entry) {
        }

        @Override
        public boolean saveReservedAreaData(byte[] data, int dataLength) {
            return false;
        }
    }
}
