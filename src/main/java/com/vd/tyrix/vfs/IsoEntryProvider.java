/*
 * Exposes the contents of ISO, CDR, IMG and, on macOS, DMG disk images as a read-only tree that
 * the panel layer can browse, search and open. Each handle pairs a normalized image path with a
 * slash-rooted entry path. Listings and lookups re-read the whole image into a flat list of entry
 * names and then project the immediate children of the requested directory from that list. Images
 * are read with IsoFileReader. DMG files, and CDR, IMG or DMG files that the reader rejects, are
 * instead attached read-only with hdiutil under a temporary mount directory and walked through the
 * filesystem. A mounted image is detached again once the listing finishes or the opened stream is
 * closed.
 */
package com.vd.tyrix.vfs;

import com.palantir.isofilereader.isofilereader.GenericInternalIsoFile;
import com.palantir.isofilereader.isofilereader.IsoFileReader;
import com.palantir.isofilereader.isofilereader.udf.UdfFormatException;
import com.vd.tyrix.diagnostics.OperationDiagnostics;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.platform.PlatformSupport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public final class IsoEntryProvider implements EntryProvider {
    /**
     * Used as the provider id and as the prefix of every stable key built by stableKey.
     */
    public static final String ID = "iso";

    /**
     * Entry path of an image's top directory; every other entry path starts with this slash and
     * has no trailing slash.
     */
    private static final String ROOT_ENTRY_PATH = "/";
    private static final String HDIUTIL = "/usr/bin/hdiutil";
    /**
     * Two minutes; attaching a large image can take a while, and a slower attach is killed and
     * reported as a failure.
     */
    private static final long HDIUTIL_ATTACH_TIMEOUT_MILLIS = 120_000L;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        // The same capability set is returned for every location, whatever the image type or
        // directory.
        return EnumSet.of(
            EntryCapability.SEARCH,
            EntryCapability.PREVIEW,
            EntryCapability.EXTERNAL_OPEN
        );
    }

    /**
     * Returns the root location of an image, or null when the path is null or its extension is not
     * supported on this machine.
     */
    public PanelLocation locationForArchive(Path imagePath) {
        Path normalized = normalizeImagePath(imagePath);
        if (normalized == null || !isSupportedArchive(normalized)) {
            return null;
        }
        return toLocation(new IsoHandle(normalized, ROOT_ENTRY_PATH));
    }

    /**
     * Parses the form produced by displayPath, e.g. "/data/a.iso!/docs" gives image "/data/a.iso"
     * and entry "/docs"; "/data/a.iso!" opens the root.
     */
    public PanelLocation locationFromDisplayPath(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return null;
        }
        int separator = rawPath.indexOf('!');
        // Rejects input with no '!' and input that starts with '!', where the image path would be
        // empty.
        if (separator <= 0 || separator >= rawPath.length()) {
            return null;
        }
        try {
            Path imagePath = Path.of(rawPath.substring(0, separator));
            String entryPath = rawPath.substring(separator + 1).trim();
            return locationForArchiveEntry(imagePath, entryPath.isBlank() ? ROOT_ENTRY_PATH : entryPath);
        } catch (InvalidPathException e) {
            // An image part that the platform cannot parse as a path is treated like unparseable
            // input rather than thrown.
            return null;
        }
    }

    /**
     * The entry is not checked against the image here; a missing entry only shows up later as an
     * empty listing or a failed open.
     */
    public PanelLocation locationForArchiveEntry(Path imagePath, String entryPath) {
        Path normalized = normalizeImagePath(imagePath);
        if (normalized == null || !isSupportedArchive(normalized)) {
            return null;
        }
        return toLocation(new IsoHandle(normalized, normalizeEntryPath(entryPath)));
    }

    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        IsoHandle currentHandle = handleOf(location);
        if (currentHandle == null) {
            return List.of();
        }
        long startedAt = OperationDiagnostics.start();
        try {
            List<FileItem> items = new ArrayList<>();
            PanelLocation parentLocation = parentOf(location);
            // The parent item stays at the top because it is added before the sorted children.
            if (parentLocation != null) {
                items.add(FileItem.parent(parentLocation.asEntry(), parentLocation));
            }
            items.addAll(buildChildItems(currentHandle, readEntries(currentHandle.imagePath()), showHiddenFiles, true, true));
            return items;
        } finally {
            // Timing is recorded even when reading the image fails.
            OperationDiagnostics.record("iso.list", startedAt);
        }
    }

    @Override
    public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        IsoHandle currentHandle = handleOf(directoryEntry);
        if (currentHandle == null) {
            return List.of();
        }
        List<IsoEntryInfo> entries = readEntries(currentHandle.imagePath());
        if (!currentHandle.isRoot() && !directoryExists(entries, imageEntryName(currentHandle.entryPath()))) {
            return List.of();
        }
        return buildChildItems(currentHandle, entries, showHiddenFiles, false, false);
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
        IsoHandle currentHandle = handleOf(directory);
        if (currentHandle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childEntryPath = childEntryPath(currentHandle, childName);
        if (!entryExists(readEntries(currentHandle.imagePath()), imageEntryName(childEntryPath))) {
            return null;
        }
        return entryForHandle(currentHandle.child(childEntryPath));
    }

    @Override
    public PanelLocation childDirectoryLocation(PanelLocation directory, String childName) throws IOException {
        IsoHandle currentHandle = handleOf(directory);
        if (currentHandle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childEntryPath = childEntryPath(currentHandle, childName);
        if (!directoryExists(readEntries(currentHandle.imagePath()), imageEntryName(childEntryPath))) {
            return null;
        }
        return toLocation(currentHandle.child(childEntryPath));
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        IsoHandle currentHandle = handleOf(entry);
        if (currentHandle == null) {
            return null;
        }
        // The root always exists, so no image read is needed for it.
        if (currentHandle.isRoot()) {
            return toLocation(currentHandle);
        }
        return directoryExists(readEntries(currentHandle.imagePath()), imageEntryName(currentHandle.entryPath()))
            ? toLocation(currentHandle)
            : null;
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        IsoHandle handle = handleOf(entry);
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        // DMG images go straight to hdiutil because IsoFileReader is not tried on them.
        if (isDirectHdiutilImage(handle.imagePath())) {
            return openMountedInput(handle, null);
        }
        try {
            return openIsoInput(handle);
        } catch (IOException isoError) {
            if (isHdiutilFallbackImage(handle.imagePath())) {
                return openMountedInput(handle, isoError);
            }
            throw isoError;
        }
    }

    private InputStream openIsoInput(IsoHandle handle) throws IOException {
        // The IsoFileReader must stay open for as long as the returned stream is read, so the
        // wrapper below owns it and closes it when the stream closes.
        long startedAt = OperationDiagnostics.start();
        IsoFileReader reader = openReader(handle.imagePath());
        boolean opened = false;
        try {
            GenericInternalIsoFile file = findFile(reader, handle.entryPath());
            if (file == null || file.isDirectory()) {
                throw new IOException(VfsMessages.invalidSource());
            }
            InputStream input = reader.getFileStream(file);
            // Once the stream exists, ownership of the reader passes to the wrapper, so the
            // finally block must not close it.
            opened = true;
            return new FilterInputStream(input) {
                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    if (buffer == null) throw new NullPointerException("buffer");
                    // Same argument checks as InputStream.read, done before any bytes are
                    // requested.
                    if (offset < 0 || length < 0 || length > buffer.length - offset) {
                        throw new IndexOutOfBoundsException();
                    }
                    if (length == 0) {
                        return 0;
                    }
                    if (offset == 0) {
                        return super.read(buffer, 0, length);
                    }
                    byte[] temporary = new byte[length];
                    int read = super.read(temporary, 0, length);
                    if (read > 0) {
                        System.arraycopy(temporary, 0, buffer, offset, read);
                    }
                    return read;
                }

                @Override
                public void close() throws IOException {
                    IOException failure = null;
                    try {
                        super.close();
                    } catch (IOException error) {
                        failure = error;
                    }
                    reader.close();
                    if (failure != null) {
                        throw failure;
                    }
                }
            };
        } finally {
            if (!opened) {
                reader.close();
            }
            // This measures only the time taken to open the stream, not the time spent reading it.
            OperationDiagnostics.record("iso.openInput", startedAt);
        }
    }

    /**
     * The image stays attached for as long as the returned stream is open. Closing the stream
     * closes the file first and then detaches the image and removes its mount directory.
     */
    private InputStream openMountedInput(IsoHandle handle, IOException isoError) throws IOException {
        long startedAt = OperationDiagnostics.start();
        MountedImage mountedImage = null;
        boolean opened = false;
        try {
            mountedImage = mountDiskImage(handle.imagePath(), isoError);
            Path source = mountedPathForEntry(mountedImage.mountPoint(), handle.entryPath());
            // Symbolic links are not followed when testing for a directory, and paths that leave
            // the mount point have already become null.
            if (source == null || Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException(VfsMessages.invalidSource(), isoError);
            }
            InputStream input = Files.newInputStream(source);
            // An effectively final copy is needed so the anonymous close method can detach this
            // mount.
            MountedImage cleanup = mountedImage;
            opened = true;
            return new FilterInputStream(input) {
                @Override
                public void close() throws IOException {
                    IOException failure = null;
                    try {
                        super.close();
                    } catch (IOException error) {
                        failure = error;
                    }
                    // Detaching runs even if closing the file failed; a detach error is added as
                    // suppressed, or becomes the failure if the file closed cleanly.
                    try {
                        cleanup.close();
                    } catch (IOException error) {
                        if (failure != null) {
                            failure.addSuppressed(error);
                        } else {
                            failure = error;
                        }
                    }
                    if (failure != null) {
                        throw failure;
                    }
                }
            };
        } finally {
            // Any failure between mounting and handing out the stream detaches the image here, so
            // no mount is left behind.
            if (!opened && mountedImage != null) {
                mountedImage.close();
            }
            OperationDiagnostics.record("iso.openMountedInput", startedAt);
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        IsoHandle handle = handleOf(entry);
        return handle == null
            ? EntryProvider.super.displayEntryPath(entry)
            : displayPath(handle.imagePath(), handle.entryPath());
    }

    @Override
    public Path watchPath(PanelLocation location) {
        return null;
    }

    /**
     * Checks only the file name's extension, not the file contents. A path without a file name
     * component is tested as a whole.
     */
    public static boolean isSupportedArchive(Path path) {
        if (path == null) {
            return false;
        }
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        return isSupportedArchiveName(fileName);
    }

    public static boolean isSupportedArchiveName(String rawName) {
        if (rawName == null) {
            return false;
        }
        String name = rawName.toLowerCase(Locale.ROOT);
        // && binds tighter than ||, so ".dmg" counts only when hdiutil is usable, while the other
        // three extensions are accepted on every platform.
        return name.endsWith(".iso")
            || name.endsWith(".cdr")
            || name.endsWith(".img")
            || name.endsWith(".dmg") && isMacDiskImageSupportAvailable();
    }

    /**
     * Projects every flat entry onto its immediate child of the current directory and merges
     * duplicates by child path. An explicit directory entry and the children it implies collapse
     * into one node.
     */
    private List<FileItem> buildChildItems(
        IsoHandle currentHandle,
        List<IsoEntryInfo> entries,
        boolean showHiddenFiles,
        boolean sortForDisplay,
        boolean includeDisplayDetails
    ) {
        String currentDirectory = relativeDirectoryPath(currentHandle.entryPath());
        // Insertion order keeps first-seen image order when no sorting is requested.
        Map<String, BrowseNode> merged = new LinkedHashMap<>();
        for (IsoEntryInfo entry : entries) {
            ChildProjection projection = projectImmediateChild(currentDirectory, entry);
            if (projection == null) {
                continue;
            }
            if (!showHiddenFiles && isHiddenName(projection.fileName())) {
                continue;
            }
            merged.merge(projection.childEntryPath(), BrowseNode.from(projection), BrowseNode::merge);
        }

        Stream<BrowseNode> values = merged.values().stream();
        if (sortForDisplay) {
            // Directories first (false sorts before true, so the order is reversed), then by
            // lowercase extension, then by lowercase name. Directories all tie on the empty
            // extension. For example, "b.txt", "dir" and "a.zip" end up as dir, b.txt, a.zip.
            values = values.sorted(
                Comparator.comparing(BrowseNode::directory).reversed()
                    .thenComparing(node -> node.directory() ? "" : extensionOf(node.fileName()).toLowerCase(Locale.ROOT))
                    .thenComparing(node -> node.fileName().toLowerCase(Locale.ROOT))
            );
        }
        return values.map(node -> toFileItem(currentHandle, node, includeDisplayDetails)).toList();
    }

    /**
     * Directories always report size 0. Only detailed items get a navigation target and the "D"
     * marker.
     */
    private FileItem toFileItem(IsoHandle currentHandle, BrowseNode node, boolean includeDisplayDetails) {
        IsoHandle childHandle = currentHandle.child(node.childEntryPath());
        EntryRef entry = entryForHandle(childHandle);
        PanelLocation navigationTarget = includeDisplayDetails && node.directory() ? toLocation(childHandle) : null;
        long sizeBytes = node.directory() ? 0L : node.sizeBytes();
        // Traversal items are built directly with null and empty placeholders instead of going
        // through FileItem.from.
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
     * Flattens the whole image into entries named relative to the image root; directory names end
     * in "/". The result is read fresh on every call, with no caching.
     */
    private List<IsoEntryInfo> readEntries(Path imagePath) throws IOException {
        long startedAt = OperationDiagnostics.start();
        try {
            if (isDirectHdiutilImage(imagePath)) {
                // This call sits inside the try, so a failed direct DMG mount is caught below.
                // Because ".dmg" is also a fallback name, the mount is tried a second time with
                // the first failure as cause.
                return readMountedEntries(imagePath, null);
            }
            try (IsoFileReader reader = openReader(imagePath)) {
                List<IsoEntryInfo> entries = new ArrayList<>();
                // getAllFiles can return several top-level nodes; each is walked with an empty
                // parent path.
                for (GenericInternalIsoFile root : allFiles(reader)) {
                    addEntries(entries, root, "");
                }
                return entries;
            }
        } catch (IOException isoError) {
            if (isHdiutilFallbackImage(imagePath)) {
                return readMountedEntries(imagePath, isoError);
            }
            throw isoError;
        } finally {
            OperationDiagnostics.record("iso.openImage", startedAt);
        }
    }

    /**
     * Try-with-resources closes the walk stream before the image is detached, so the directory
     * walk is finished before unmounting.
     */
    private List<IsoEntryInfo> readMountedEntries(Path imagePath, IOException isoError) throws IOException {
        long startedAt = OperationDiagnostics.start();
        try (MountedImage mountedImage = mountDiskImage(imagePath, isoError);
             Stream<Path> walk = Files.walk(mountedImage.mountPoint())) {
            List<IsoEntryInfo> entries = new ArrayList<>();
            walk
                .filter(path -> !mountedImage.mountPoint().equals(path))
                .forEach(path -> addMountedEntry(entries, mountedImage.mountPoint(), path));
            return entries;
        } finally {
            OperationDiagnostics.record("iso.openMountedImage", startedAt);
        }
    }

    /**
     * Records one walked path as an entry named relative to the mount point, e.g.
     * "<mount>/docs/a.txt" becomes "docs/a.txt". Attributes are read without following links.
     */
    private void addMountedEntry(List<IsoEntryInfo> entries, Path mountPoint, Path path) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            Path relative = mountPoint.relativize(path);
            // Backslashes are turned into slashes so that names match the format produced for
            // IsoFileReader entries.
            String entryName = normalizeStoredEntryName(relative.toString().replace('\\', '/'), attributes.isDirectory());
            if (entryName.isBlank()) {
                return;
            }
            entries.add(new IsoEntryInfo(
                entryName,
                attributes.isDirectory(),
                Math.max(0L, attributes.size()),
                attributes.lastModifiedTime().toInstant()
            ));
        } catch (IOException | RuntimeException e) {
            // Skip unreadable mounted entries; browsing should stay useful for good files.
        }
    }

    /**
     * Depth-first walk that adds the node and then its descendants. A node with a blank display
     * name, such as ".", adds no entry and passes the parent path through unchanged.
     */
    private void addEntries(List<IsoEntryInfo> entries, GenericInternalIsoFile file, String parentPath) {
        if (file == null) {
            return;
        }
        String fileName = displayFileName(file);
        String currentPath = parentPath;
        if (!fileName.isBlank()) {
            currentPath = parentPath.isBlank() ? fileName : parentPath + "/" + fileName;
            entries.add(new IsoEntryInfo(
                normalizeStoredEntryName(currentPath, file.isDirectory()),
                file.isDirectory(),
                Math.max(0L, file.getSize()),
                file.getDateAsDate().map(Date::toInstant).orElse(Instant.EPOCH)
            ));
        }
        if (!file.isDirectory()) {
            return;
        }
        for (GenericInternalIsoFile child : safeChildren(file)) {
            addEntries(entries, child, currentPath);
        }
    }

    /**
     * Looks up a file, never a directory, by its slash-rooted entry path. For example,
     * "/docs/a.txt" is searched as "docs/a.txt" across every root, and the first match in
     * traversal order wins.
     */
    private GenericInternalIsoFile findFile(IsoFileReader reader, String entryPath) throws IOException {
        String target = imageEntryName(entryPath);
        if (target.isBlank()) {
            return null;
        }
        for (GenericInternalIsoFile root : allFiles(reader)) {
            GenericInternalIsoFile match = findFile(root, "", target);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Path building mirrors addEntries, so a name found while listing resolves to the same node
     * here.
     */
    private GenericInternalIsoFile findFile(GenericInternalIsoFile file, String parentPath, String target) {
        if (file == null) {
            return null;
        }
        String fileName = displayFileName(file);
        String currentPath = parentPath;
        if (!fileName.isBlank()) {
            currentPath = parentPath.isBlank() ? fileName : parentPath + "/" + fileName;
            if (!file.isDirectory() && normalizeStoredEntryName(currentPath, false).equals(target)) {
                return file;
            }
        }
        if (!file.isDirectory()) {
            return null;
        }
        for (GenericInternalIsoFile child : safeChildren(file)) {
            GenericInternalIsoFile match = findFile(child, currentPath, target);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * The path is normalized first, so relative image paths resolve against the working directory.
     */
    private IsoFileReader openReader(Path imagePath) throws IOException {
        Path normalized = normalizeImagePath(imagePath);
        if (normalized == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        try {
            IsoFileReader reader = new IsoFileReader(normalized.toFile());
            // Makes the reader use '/' as its separator, matching the names built in addEntries
            // and findFile.
            reader.useSeparatorChar('/');
            return reader;
        } catch (RuntimeException e) {
            throw new IOException(VfsMessages.invalidSource(), e);
        }
    }

    /**
     * Parse failures while reading the image tree, including UDF format errors, are turned into
     * IOException for the same reason.
     */
    private GenericInternalIsoFile[] allFiles(IsoFileReader reader) throws IOException {
        try {
            return reader.getAllFiles();
        } catch (UdfFormatException | RuntimeException e) {
            throw new IOException(VfsMessages.invalidSource(), e);
        }
    }

    private EntryRef entryForHandle(IsoHandle handle) {
        // Every entry reference carries a stable key of the form "iso:<image>!<entry>".
        return new EntryRef(this, handle, stableKey(handle.imagePath(), handle.entryPath()), null);
    }

    /**
     * At the root, the location's entry is the image file itself as seen by the local provider.
     * Deeper locations use an entry of this provider.
     */
    private PanelLocation toLocation(IsoHandle handle) {
        EntryRef asEntry = handle.isRoot()
            ? EntryProviders.local().entryForPath(handle.imagePath())
            : entryForHandle(handle);
        return new PanelLocation(
            this,
            handle,
            displayPath(handle.imagePath(), handle.entryPath()),
            null,
            asEntry
        );
    }

    private IsoHandle handleOf(PanelLocation location) {
        // Compares the provider by identity, so handles belonging to any other provider instance
        // give null.
        return location != null && location.provider() == this && location.handle() instanceof IsoHandle handle
            ? handle
            : null;
    }

    private IsoHandle handleOf(EntryRef entry) {
        return entry != null && entry.provider() == this && entry.handle() instanceof IsoHandle handle
            ? handle
            : null;
    }

    /**
     * Going up from the root leaves the image and lands in the local directory that holds it, or
     * gives null when the image has no parent. Otherwise the last segment is dropped: "/docs"
     * becomes "/" and "/docs/img" becomes "/docs".
     */
    private PanelLocation parentOf(IsoHandle handle) {
        if (handle == null) {
            return null;
        }
        if (handle.isRoot()) {
            Path imageParent = handle.imagePath().getParent();
            return imageParent == null ? null : EntryProviders.local().locationForPath(imageParent);
        }
        String currentPath = handle.entryPath();
        int lastSlash = currentPath.lastIndexOf('/');
        if (lastSlash <= 0) {
            return toLocation(handle.withEntryPath(ROOT_ENTRY_PATH));
        }
        String parentPath = currentPath.substring(0, lastSlash);
        return toLocation(handle.withEntryPath(parentPath.isBlank() ? ROOT_ENTRY_PATH : parentPath));
    }

    private String displayPath(Path imagePath, String entryPath) {
        return imagePath + "!" + (ROOT_ENTRY_PATH.equals(entryPath) ? ROOT_ENTRY_PATH : entryPath);
    }

    /**
     * Unlike displayPath, this prefixes the provider id so keys cannot collide with keys from
     * other providers.
     */
    private String stableKey(Path imagePath, String entryPath) {
        return ID + ":" + imagePath + "!" + entryPath;
    }

    private static Path normalizeImagePath(Path imagePath) {
        return imagePath == null ? null : imagePath.toAbsolutePath().normalize();
    }

    /**
     * Converts backslashes, trims, and strips trailing slashes, then adds a leading slash. For
     * example, "docs\img\" becomes "/docs/img". Null, blank or slash-only input becomes "/".
     * Repeated inner slashes are kept.
     */
    private static String normalizeEntryPath(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return ROOT_ENTRY_PATH;
        }
        String normalized = stripTrailingSlash(rawPath.trim().replace('\\', '/'));
        if (normalized.isBlank()) {
            return ROOT_ENTRY_PATH;
        }
        if (!normalized.startsWith(ROOT_ENTRY_PATH)) {
            normalized = ROOT_ENTRY_PATH + normalized;
        }
        return normalized;
    }

    /**
     * Joins a child name onto a handle's path: in "/docs", child "img" gives "/docs/img"; at the
     * root it gives "/img".
     */
    private static String childEntryPath(IsoHandle handle, String childName) {
        String base = ROOT_ENTRY_PATH.equals(handle.entryPath()) ? "" : handle.entryPath().substring(1) + "/";
        return normalizeEntryPath(base + childName);
    }

    /**
     * Drops the leading slash to get the flat entry-list form: "/docs/a.txt" becomes "docs/a.txt"
     * and the root becomes "".
     */
    private static String imageEntryName(String normalizedEntryPath) {
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    private static String relativeDirectoryPath(String normalizedEntryPath) {
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    /**
     * Turns a null child array into an empty one, so the recursive walks can loop without a null
     * check.
     */
    private static GenericInternalIsoFile[] safeChildren(GenericInternalIsoFile file) {
        GenericInternalIsoFile[] children = file == null ? null : file.getChildren();
        return children == null ? new GenericInternalIsoFile[0] : children;
    }

    /**
     * Cleans one node's own name: slashes are unified, and leading "./" and "/" are removed. For
     * files, the version suffix and then a trailing dot are removed, e.g. "FILE.;1" becomes
     * "FILE." and then "FILE". Blank names and "." give "".
     */
    private static String displayFileName(GenericInternalIsoFile file) {
        if (file == null) {
            return "";
        }
        String name = file.getFileName();
        if (name == null || name.isBlank() || ".".equals(name)) {
            return "";
        }
        name = name.replace('\\', '/').trim();
        while (name.startsWith("./")) {
            name = name.substring(2);
        }
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        name = name.replaceAll("/{2,}", "/");
        if (!file.isDirectory()) {
            name = stripVersionSuffix(name);
            if (name.endsWith(".")) {
                name = name.substring(0, name.length() - 1);
            }
        }
        return stripTrailingSlash(name);
    }

    /**
     * Removes a ";<digits>" suffix, e.g. "README.TXT;1" becomes "README.TXT". A name ending in ';'
     * or followed by anything non-numeric, such as "a;b", is returned unchanged.
     */
    private static String stripVersionSuffix(String name) {
        int semicolon = name.lastIndexOf(';');
        if (semicolon < 0 || semicolon == name.length() - 1) {
            return name;
        }
        for (int index = semicolon + 1; index < name.length(); index++) {
            if (!Character.isDigit(name.charAt(index))) {
                return name;
            }
        }
        return name.substring(0, semicolon);
    }

    /**
     * Produces the stored entry-name form: no leading slash, no "./", single inner slashes, and a
     * trailing "/" only on directories. For example, "./docs//img/" as a directory becomes
     * "docs/img/" and "/a.txt" as a file becomes "a.txt".
     */
    private static String normalizeStoredEntryName(String rawName, boolean directory) {
        if (rawName == null || rawName.isBlank()) {
            return "";
        }
        String normalized = rawName.replace('\\', '/').trim();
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
     * Keeps one character, so "/" and "///" both end as "/" and the root marker survives. Null
     * becomes "".
     */
    private static String stripTrailingSlash(String value) {
        String stripped = value == null ? "" : value;
        while (stripped.endsWith("/") && stripped.length() > 1) {
            stripped = stripped.substring(0, stripped.length() - 1);
        }
        return stripped;
    }

    /**
     * True when the name is stored as a file or directory, or when it is implied as a directory by
     * deeper entries.
     */
    private static boolean entryExists(List<IsoEntryInfo> entries, String imagePath) {
        if (findMatchingEntry(entries, imagePath) != null) {
            return true;
        }
        return directoryExists(entries, imagePath);
    }

    /**
     * The trailing slash added here means "doc" does not match "docs/a.txt". Any entry under
     * "docs/" counts, even without a stored "docs/" entry.
     */
    private static boolean directoryExists(List<IsoEntryInfo> entries, String imagePath) {
        String directoryPath = normalizeStoredEntryName(imagePath, true);
        for (IsoEntryInfo entry : entries) {
            if (entry.name().equals(directoryPath) || entry.name().startsWith(directoryPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries both stored forms of the name, without and with a trailing slash, and returns the
     * first matching entry.
     */
    private static IsoEntryInfo findMatchingEntry(List<IsoEntryInfo> entries, String imagePath) {
        String normalizedFilePath = normalizeStoredEntryName(imagePath, false);
        String normalizedDirectoryPath = normalizeStoredEntryName(imagePath, true);
        for (IsoEntryInfo entry : entries) {
            if (entry.name().equals(normalizedFilePath) || entry.name().equals(normalizedDirectoryPath)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Maps a flat entry onto the direct child of currentDirectory that contains it, or null. With
     * currentDirectory "docs", "docs/readme.txt" yields file readme.txt, "docs/img/a.png" yields
     * directory img with size 0, and "docs/" yields null because it is the directory itself.
     */
    private static ChildProjection projectImmediateChild(String currentDirectory, IsoEntryInfo entry) {
        if (entry == null) {
            return null;
        }
        String headerName = entry.name();
        // At the root the prefix is empty, so every entry is considered.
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
                entry.modifiedAt()
            );
        }
        String childName = remainderWithoutTrailingSlash.substring(0, slash);
        String childEntryPath = normalizeEntryPath(prefix + childName);
        return new ChildProjection(
            childName,
            childEntryPath,
            true,
            0L,
            entry.modifiedAt()
        );
    }

    /**
     * Only names starting with a dot count as hidden; image attributes are not consulted.
     */
    private static boolean isHiddenName(String fileName) {
        return fileName != null && fileName.startsWith(".");
    }

    /**
     * Returns the text after the last dot: "archive.tar.gz" gives "gz". A leading dot (".profile")
     * or a trailing dot ("name.") gives "".
     */
    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot <= 0 || dot >= fileName.length() - 1 ? "" : fileName.substring(dot + 1);
    }

    /**
     * Names that may be mounted after IsoFileReader fails: CDR, IMG and DMG, and only when hdiutil
     * is usable.
     */
    private static boolean isHdiutilFallbackImage(Path imagePath) {
        return imagePath != null && isSupportedHdiutilFallbackName(imagePath.getFileName() == null
            ? imagePath.toString()
            : imagePath.getFileName().toString());
    }

    /**
     * Names that skip IsoFileReader and are mounted right away.
     */
    private static boolean isDirectHdiutilImage(Path imagePath) {
        return imagePath != null && isSupportedDirectHdiutilName(imagePath.getFileName() == null
            ? imagePath.toString()
            : imagePath.getFileName().toString());
    }

    private static boolean isSupportedHdiutilFallbackName(String rawName) {
        if (rawName == null) {
            return false;
        }
        String name = rawName.toLowerCase(Locale.ROOT);
        return isMacDiskImageSupportAvailable()
            && (name.endsWith(".cdr") || name.endsWith(".img") || name.endsWith(".dmg"));
    }

    private static boolean isSupportedDirectHdiutilName(String rawName) {
        if (rawName == null) {
            return false;
        }
        return isMacDiskImageSupportAvailable() && rawName.toLowerCase(Locale.ROOT).endsWith(".dmg");
    }

    /**
     * Checked again on each call, including the filesystem check for the executable.
     */
    private static boolean isMacDiskImageSupportAvailable() {
        return PlatformSupport.isMacOs() && Files.isExecutable(Path.of(HDIUTIL));
    }

    /**
     * Resolves an entry path under the mount point one segment at a time. Blank, "." and ".."
     * segments are rejected, e.g. "/a//b" gives null. The normalized result must still lie under
     * the mount point, or null is returned.
     */
    private static Path mountedPathForEntry(Path mountPoint, String entryPath) {
        if (mountPoint == null) {
            return null;
        }
        String relativePath = relativeDirectoryPath(normalizeEntryPath(entryPath));
        Path resolved = mountPoint;
        if (!relativePath.isBlank()) {
            for (String segment : relativePath.split("/")) {
                if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                    return null;
                }
                resolved = resolved.resolve(segment);
            }
        }
        Path normalizedMount = mountPoint.toAbsolutePath().normalize();
        Path normalizedResolved = resolved.toAbsolutePath().normalize();
        return normalizedResolved.startsWith(normalizedMount) ? normalizedResolved : null;
    }

    /**
     * Attaches the image at a fresh temporary directory and returns a handle whose close detaches
     * it. The reader's error, if any, becomes the cause of every failure thrown here.
     */
    private static MountedImage mountDiskImage(Path imagePath, IOException isoError) throws IOException {
        if (!isMacDiskImageSupportAvailable()) {
            throw invalidMountedImage(isoError, null);
        }
        Path image = normalizeImagePath(imagePath);
        if (image == null) {
            throw invalidMountedImage(isoError, null);
        }
        Path mountPoint = Files.createTempDirectory("tyrix-disk-image-mount-");
        boolean mounted = false;
        try {
            // The image is attached read-only and without the Finder browse flag, checksum
            // verification is skipped, and it goes at our own mount point so that the entry paths
            // map directly to files.
            ProcessResult result = runCommand(List.of(
                HDIUTIL,
                "attach",
                image.toString(),
                "-readonly",
                "-nobrowse",
                "-noverify",
                "-mountpoint",
                mountPoint.toString()
            ), HDIUTIL_ATTACH_TIMEOUT_MILLIS);
            if (result.exitCode() != 0) {
                throw invalidMountedImage(isoError, result.output());
            }
            mounted = true;
            // The device found in the attach output is preferred as the detach target; the mount
            // point is the fallback.
            return new MountedImage(mountPoint, mountedDevice(result.output(), mountPoint));
        } finally {
            if (!mounted) {
                // A failed or interrupted attach removes the empty temporary directory again.
                Files.deleteIfExists(mountPoint);
            }
        }
    }

    /**
     * Looks for the attach output line that ends with the mount point, written either as the
     * absolute path or as the path with symbolic links resolved, and returns its first token if it
     * starts with "/dev/". A line like "/dev/disk4s1 ... <mount point>" yields "/dev/disk4s1".
     * Otherwise the mount point string is returned.
     */
    private static String mountedDevice(String attachOutput, Path mountPoint) {
        if (attachOutput == null || attachOutput.isBlank() || mountPoint == null) {
            return mountPoint == null ? "" : mountPoint.toString();
        }
        String absoluteMountPoint = mountPoint.toAbsolutePath().normalize().toString();
        String realMountPoint = absoluteMountPoint;
        try {
            realMountPoint = mountPoint.toRealPath().toString();
        } catch (IOException ignored) {
            realMountPoint = absoluteMountPoint;
        }
        for (String line : attachOutput.split("\\R")) {
            String normalizedLine = line == null ? "" : line.trim();
            if (normalizedLine.isBlank()) {
                continue;
            }
            if (!normalizedLine.endsWith(absoluteMountPoint) && !normalizedLine.endsWith(realMountPoint)) {
                continue;
            }
            String[] parts = normalizedLine.split("\\s+");
            if (parts.length > 0 && parts[0].startsWith("/dev/")) {
                return parts[0];
            }
        }
        return mountPoint.toString();
    }

    /**
     * The hdiutil output is kept as a suppressed exception, so the visible message stays the
     * generic invalid-source text.
     */
    private static IOException invalidMountedImage(IOException isoError, String commandOutput) {
        IOException failure = new IOException(VfsMessages.invalidSource(), isoError);
        if (commandOutput != null && !commandOutput.isBlank()) {
            failure.addSuppressed(new IOException(commandOutput.trim()));
        }
        return failure;
    }

    private static ProcessResult runCommand(List<String> command) throws IOException {
        return runCommand(command, 0L);
    }

    /**
     * Runs a command with stderr merged into stdout. A positive timeout kills an overdue process,
     * waits up to one second for it to exit, and returns exit code -1 with a timeout message; zero
     * waits without limit. Output is read only after the process has exited.
     */
    private static ProcessResult runCommand(List<String> command, long timeoutMillis) throws IOException {
        try {
            Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .start();
            boolean timedOut = false;
            if (timeoutMillis > 0) {
                if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    timedOut = true;
                    process.destroyForcibly();
                    process.waitFor(1, TimeUnit.SECONDS);
                    try {
                        process.getInputStream().close();
                    } catch (IOException ignored) {
                        // Best-effort close after forced termination.
                    }
                }
            } else {
                process.waitFor();
            }
            if (timedOut) {
                return new ProcessResult(-1, "Command timed out: " + String.join(" ", command));
            }
            String output;
            try (InputStream input = process.getInputStream()) {
                output = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            return new ProcessResult(process.exitValue(), output);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the interruption as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(VfsMessages.invalidSource(), e);
        }
    }

    /**
     * Tries a normal detach twice with a short pause, then a forced one. If the forced detach
     * succeeds, earlier failures are cleared; otherwise its error is attached to the first. The
     * mount directory is deleted afterwards in every case, and the first collected failure is
     * thrown.
     */
    private static void detachDiskImage(String detachTarget, Path mountPoint) throws IOException {
        IOException failure = null;
        String target = detachTarget == null || detachTarget.isBlank()
            ? (mountPoint == null ? "" : mountPoint.toString())
            : detachTarget;
        if (!target.isBlank()) {
            failure = detachDiskImage(target, false);
            if (failure != null) {
                sleepBeforeDetachRetry();
                failure = detachDiskImage(target, false);
            }
            if (failure != null) {
                sleepBeforeDetachRetry();
                IOException forced = detachDiskImage(target, true);
                if (forced == null) {
                    failure = null;
                } else {
                    failure.addSuppressed(forced);
                }
            }
        }
        if (mountPoint != null) {
            try {
                Files.deleteIfExists(mountPoint);
            } catch (IOException e) {
                if (failure != null) {
                    failure.addSuppressed(e);
                } else {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Returns the failure instead of throwing it, so the caller can decide whether to retry. Each
     * attempt is limited to five seconds.
     */
    private static IOException detachDiskImage(String detachTarget, boolean force) {
        List<String> command = force
            ? List.of(HDIUTIL, "detach", "-force", detachTarget, "-quiet")
            : List.of(HDIUTIL, "detach", detachTarget, "-quiet");
        try {
            ProcessResult result = runCommand(command, 5000L);
            if (result.exitCode() == 0) {
                return null;
            }
            String message = result.output().trim();
            return new IOException(message.isBlank() ? "hdiutil detach failed" : message);
        } catch (IOException e) {
            return e;
        }
    }

    /**
     * An interrupt ends the pause early and keeps the flag set; the retry still runs.
     */
    private static void sleepBeforeDetachRetry() {
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The compact constructor normalizes both parts, so handles built from equivalent paths are
     * equal and entry paths always start with "/".
     */
    private record IsoHandle(Path imagePath, String entryPath) {
        private IsoHandle {
            imagePath = normalizeImagePath(imagePath);
            entryPath = normalizeEntryPath(entryPath);
        }

        private boolean isRoot() {
            return ROOT_ENTRY_PATH.equals(entryPath);
        }

        private IsoHandle child(String childEntryPath) {
            return new IsoHandle(imagePath, childEntryPath);
        }

        private IsoHandle withEntryPath(String updatedEntryPath) {
            return new IsoHandle(imagePath, updatedEntryPath);
        }
    }

    /**
     * One flattened image entry. Directory names end in "/", the name is never null, and a missing
     * date becomes the epoch.
     */
    private record IsoEntryInfo(
        String name,
        boolean directory,
        long sizeBytes,
        Instant modifiedAt
    ) {
        private IsoEntryInfo {
            name = name == null ? "" : name;
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

    /**
     * The immediate child that one flat entry maps to inside the directory being listed; deeper
     * entries map to their top child directory.
     */
    private record ChildProjection(
        String fileName,
        String childEntryPath,
        boolean directory,
        long sizeBytes,
        Instant modifiedAt
    ) {
        private ChildProjection {
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

    private record BrowseNode(
        String fileName,
        String childEntryPath,
        boolean directory,
        long sizeBytes,
        Instant modifiedAt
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
                projection.modifiedAt()
            );
        }

        /**
         * Combines two projections of the same child path. The result is a directory if either one
         * is, directories get size 0, and the later timestamp wins. A stored "img/" entry merged
         * with a projection of "img/a.png" therefore keeps the newer date of the two.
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

    private record ProcessResult(int exitCode, String output) {
        private ProcessResult {
            output = output == null ? "" : output;
        }
    }

    /**
     * Owns one attachment. Close detaches it by device or mount point and removes the temporary
     * mount directory.
     */
    private record MountedImage(Path mountPoint, String detachTarget) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            detachDiskImage(detachTarget, mountPoint);
        }
    }
}
