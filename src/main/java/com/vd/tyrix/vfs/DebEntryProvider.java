/*
 * Presents a .deb package as a read-only browsable directory tree: the root lists the
 * "debian-binary" member plus "control" and "data" folders, and each folder shows the contents of
 * the matching compressed tar member inside the package's ar archive. Every panel location and
 * entry carries a DebHandle (absolute package path plus an entry path such as "/data/usr/bin"),
 * and each public method decodes that handle, picks a Section from the entry path, then rereads
 * the ar index and, when needed, the section tar from disk on each call. Nothing is cached between
 * calls. Listings project flat tar names onto immediate children, merging duplicates and inferring
 * directories that appear only as prefixes of deeper names.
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

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Entry provider for .deb packages; instances hold no mutable state, and all archive data is read
 * fresh from the package file per call.
 */
public final class DebEntryProvider implements EntryProvider {

    public static final String ID = "deb";
    private static final String ROOT_ENTRY_PATH = "/";
    private static final String DEBIAN_BINARY_PATH = "/debian-binary";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        // The same capability set is reported for every location, including the package root.
        return EnumSet.of(EntryCapability.SEARCH, EntryCapability.PREVIEW, EntryCapability.EXTERNAL_OPEN);
    }

    /**
     * Returns null when the path is null or its file name does not end in ".deb"
     * (case-insensitive); otherwise a location at the package root "/".
     */
    public PanelLocation locationForArchive(Path packagePath) {
        Path normalized = normalizePackagePath(packagePath);
        if (normalized == null || !isSupportedArchive(normalized)) {
            return null;
        }
        return toLocation(new DebHandle(normalized, ROOT_ENTRY_PATH));
    }

    /**
     * Parses the "package!entry" form produced by displayPath, e.g. "/pkgs/a.deb!/data/usr" gives
     * package "/pkgs/a.deb" and entry "/data/usr".
     */
    public PanelLocation locationFromDisplayPath(String displayPath) {
        if (displayPath == null || displayPath.isBlank()) {
            return null;
        }
        int separator = displayPath.indexOf('!');
        // A result of -1 means there is no '!', and 0 means the package part is empty; both are
        // rejected.
        if (separator <= 0 || separator >= displayPath.length()) {
            return null;
        }
        try {
            Path packagePath = Path.of(displayPath.substring(0, separator));
            String entryPath = displayPath.substring(separator + 1).trim();
            // "/pkgs/a.deb!" with nothing after the separator maps to the package root.
            if (entryPath.isBlank()) {
                entryPath = ROOT_ENTRY_PATH;
            }
            return locationForArchiveEntry(packagePath, entryPath);
        } catch (InvalidPathException ex) {
            return null;
        }
    }

    /**
     * The entry path is normalised (slashes, leading "/", trailing "/" stripped) but not checked
     * against the archive contents.
     */
    public PanelLocation locationForArchiveEntry(Path packagePath, String entryPath) {
        Path normalizedPackage = normalizePackagePath(packagePath);
        if (normalizedPackage == null || !isSupportedArchive(normalizedPackage)) {
            return null;
        }
        return toLocation(new DebHandle(normalizedPackage, normalizeEntryPath(entryPath)));
    }

    /**
     * Builds a full panel listing: a parent item first when there is a parent, then the sorted
     * children with navigation targets and display details.
     */
    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        DebHandle handle = handleOf(location);
        if (handle == null) {
            return List.of();
        }
        // The start value is recorded in the finally block, so the timing is logged under
        // "deb.list" even when reading the archive throws.
        long startedAt = OperationDiagnostics.start();
        try {
            List<FileItem> items = new ArrayList<>();
            PanelLocation parent = parentOf(location);
            if (parent != null) {
                items.add(FileItem.parent(parent.asEntry(), parent));
            }
            if (handle.isRoot()) {
                items.addAll(rootItems(handle, readArMembers(handle.packagePath()), showHiddenFiles));
                return items;
            }
            Section section = Section.fromPath(handle.entryPath());
            // An entry path outside "/control" and "/data" (for example "/debian-binary") lists
            // only the parent item.
            if (section == null) {
                return items;
            }
            List<DebTarEntryInfo> sectionEntries = readSectionEntries(handle.packagePath(), section);
            // A nested path counts as present if some tar name equals it or lies beneath it, so
            // directories without their own tar header still list; otherwise only the parent item
            // is returned.
            if (!section.isRoot(handle.entryPath())
                    && !directoryExists(sectionEntries, section.relativeEntryName(handle.entryPath()))) {
                return items;
            }
            items.addAll(buildSectionChildItems(handle, section, sectionEntries, showHiddenFiles, true, true));
            return items;
        } finally {
            OperationDiagnostics.record("deb.list", startedAt);
        }
    }

    /**
     * Same lookup as list, but without a parent item, and section children come unsorted and
     * without navigation targets or details. Root children still go through rootItems, which sorts
     * and adds details.
     */
    @Override
    public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        DebHandle handle = handleOf(directoryEntry);
        if (handle == null) {
            return List.of();
        }
        if (handle.isRoot()) {
            return rootItems(handle, readArMembers(handle.packagePath()), showHiddenFiles);
        }
        Section section = Section.fromPath(handle.entryPath());
        if (section == null) {
            return List.of();
        }
        List<DebTarEntryInfo> sectionEntries = readSectionEntries(handle.packagePath(), section);
        if (!section.isRoot(handle.entryPath())
                && !directoryExists(sectionEntries, section.relativeEntryName(handle.entryPath()))) {
            return List.of();
        }
        return buildSectionChildItems(handle, section, sectionEntries, showHiddenFiles, false, false);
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
     * Resolves a single named child to an entry, which may be a file or a directory; returns null
     * for blank names or when the child is not in the archive.
     */
    @Override
    public EntryRef findChild(PanelLocation directory, String childName) throws IOException {
        DebHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        // At the root, only "debian-binary" and the exact section names "control" and "data"
        // resolve.
        if (handle.isRoot()) {
            return findRootChild(handle, childName, readArMembers(handle.packagePath()));
        }
        Section section = Section.fromPath(handle.entryPath());
        if (section == null) {
            return null;
        }
        // For example, directory "/data/usr" and child "bin" give "/data/usr/bin", which is
        // checked as "usr/bin" inside the data tar.
        String childEntryPath = section.childEntryPath(handle.entryPath(), childName);
        if (!entryExists(readSectionEntries(handle.packagePath(), section), section.relativeEntryName(childEntryPath))) {
            return null;
        }
        return entryForHandle(handle.child(childEntryPath));
    }

    /**
     * Unlike findChild, this resolves only directories, so a plain tar file or "debian-binary"
     * gives null.
     */
    @Override
    public PanelLocation childDirectoryLocation(PanelLocation directory, String childName) throws IOException {
        DebHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        if (handle.isRoot()) {
            Section section = Section.fromChildName(childName);
            // A section folder exists only if the ar archive has a member with that section's
            // prefix and a recognised tar compression.
            if (section != null && findSectionMember(readArMembers(handle.packagePath()), section) != null) {
                return toLocation(handle.child(section.rootPath()));
            }
            return null;
        }
        Section section = Section.fromPath(handle.entryPath());
        if (section == null) {
            return null;
        }
        String childEntryPath = section.childEntryPath(handle.entryPath(), childName);
        if (!directoryExists(readSectionEntries(handle.packagePath(), section), section.relativeEntryName(childEntryPath))) {
            return null;
        }
        return toLocation(handle.child(childEntryPath));
    }

    /**
     * Turns an entry back into a navigable location if it denotes a directory: the package root, a
     * section whose ar member exists, or a tar directory that is present or implied by deeper
     * names.
     */
    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        DebHandle handle = handleOf(entry);
        if (handle == null) {
            return null;
        }
        if (handle.isRoot()) {
            return toLocation(handle);
        }
        Section section = Section.fromPath(handle.entryPath());
        if (section == null) {
            return null;
        }
        if (section.isRoot(handle.entryPath())) {
            return findSectionMember(readArMembers(handle.packagePath()), section) == null ? null : toLocation(handle);
        }
        return directoryExists(readSectionEntries(handle.packagePath(), section), section.relativeEntryName(handle.entryPath()))
                ? toLocation(handle)
                : null;
    }

    /**
     * Opens the bytes of a single file entry. The caller owns the returned stream, and closing it
     * releases the package file.
     */
    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        DebHandle handle = handleOf(entry);
        // The package root and section folders have no content of their own.
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        long startedAt = OperationDiagnostics.start();
        try {
            // "debian-binary" is read straight from the ar member, with no tar layer.
            if (DEBIAN_BINARY_PATH.equals(handle.entryPath())) {
                return openArMemberInput(handle.packagePath(), "debian-binary");
            }
            Section section = Section.fromPath(handle.entryPath());
            if (section == null || section.isRoot(handle.entryPath())) {
                throw new IOException(VfsMessages.invalidSource());
            }
            ArMemberInfo sectionMember = findSectionMember(readArMembers(handle.packagePath()), section);
            if (sectionMember == null) {
                throw new IOException(VfsMessages.invalidSource());
            }
            TarArchiveInputStream tarInput = openSectionTarInput(handle.packagePath(), sectionMember.name());
            // Stays false on every failure path so the finally block closes the tar stream; it is
            // set only just before the stream is handed to the caller.
            boolean keepOpen = false;
            try {
                String targetName = section.relativeEntryName(handle.entryPath());
                TarArchiveEntry tarEntry;
                // Tar names are normalised the same way as in readSectionEntries, so
                // "./usr/bin/ls" matches target "usr/bin/ls".
                while ((tarEntry = tarInput.getNextEntry()) != null) {
                    String storedName = normalizeStoredEntryName(tarEntry.getName(), tarEntry.isDirectory());
                    if (!storedName.equals(targetName)) {
                        continue;
                    }
                    // A matching name that is a directory, link or other non-regular entry cannot
                    // be opened as content.
                    if (!tarEntry.isFile()) {
                        throw new IOException(VfsMessages.invalidSource());
                    }
                    keepOpen = true;
                    // The tar stream is positioned at the matching entry's data, so reads return
                    // only that entry's bytes; closing the wrapper closes tarInput.
                    return new FilterInputStream(tarInput) {
                        @Override
                        public void close() throws IOException {
                            super.close();
                        }
                    };
                }
                // Reached when the tar has no entry with the requested name.
                throw new IOException(VfsMessages.invalidSource());
            } finally {
                if (!keepOpen) {
                    tarInput.close();
                }
            }
        } finally {
            OperationDiagnostics.record("deb.openInput", startedAt);
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        DebHandle handle = handleOf(entry);
        // Handles from other providers fall back to the interface default.
        return handle == null ? EntryProvider.super.displayEntryPath(entry) : displayPath(handle.packagePath(), handle.entryPath());
    }

    @Override
    public Path watchPath(PanelLocation location) {
        // Returns null for every location, including the package root.
        return null;
    }

    /**
     * Only the last name element is tested; a path with no file name is tested as a whole string.
     */
    public static boolean isSupportedArchive(Path path) {
        if (path == null) {
            return false;
        }
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        return isSupportedArchiveName(fileName);
    }

    public static boolean isSupportedArchiveName(String fileName) {
        if (fileName == null) {
            return false;
        }
        String normalized = fileName.toLowerCase(Locale.ROOT);
        return normalized.endsWith(".deb");
    }

    /**
     * Builds the root listing from the ar members: "debian-binary" as a file with its ar size and
     * time, then one directory per section that has a usable tar member, with size 0 and the
     * member's time.
     */
    private List<FileItem> rootItems(DebHandle handle, List<ArMemberInfo> members, boolean showHiddenFiles) {
        List<BrowseNode> nodes = new ArrayList<>();
        ArMemberInfo debianBinary = findArMember(members, "debian-binary");
        if (debianBinary != null && (showHiddenFiles || !isHiddenName("debian-binary"))) {
            nodes.add(new BrowseNode("debian-binary", DEBIAN_BINARY_PATH, false, debianBinary.sizeBytes(), debianBinary.modifiedAt()));
        }
        for (Section section : Section.values()) {
            ArMemberInfo sectionMember = findSectionMember(members, section);
            if (sectionMember == null) {
                continue;
            }
            if (!showHiddenFiles && isHiddenName(section.displayName())) {
                continue;
            }
            nodes.add(new BrowseNode(section.displayName(), section.rootPath(), true, 0L, sectionMember.modifiedAt()));
        }
        // Directories come first, because reversing the boolean comparison puts true before false.
        // Files are then ordered by lower-cased extension and then by lower-cased name, so
        // "b.conf" precedes "a.txt" since "conf" < "txt".
        return nodes.stream()
                .sorted(Comparator
                        .comparing(BrowseNode::directory).reversed()
                        .thenComparing(node -> node.directory() ? "" : extensionOf(node.fileName()).toLowerCase(Locale.ROOT))
                        .thenComparing(node -> node.fileName().toLowerCase(Locale.ROOT)))
                .map(node -> toFileItem(handle, node, true))
                .toList();
    }

    /**
     * Projects every tar entry onto the immediate child of the current directory, merges entries
     * that land on the same child path, and then optionally sorts and adds details.
     */
    private List<FileItem> buildSectionChildItems(
            DebHandle baseHandle,
            Section section,
            List<DebTarEntryInfo> sectionEntries,
            boolean showHiddenFiles,
            boolean sort,
            boolean includeDetails) {
        // "/data/usr" gives "usr"; the section root gives "", which matches every tar name.
        String currentDirectory = section.relativeDirectoryPath(baseHandle.entryPath());
        Map<String, BrowseNode> grouped = new LinkedHashMap<>();
        for (DebTarEntryInfo entry : sectionEntries) {
            ChildProjection projection = projectImmediateChild(section, currentDirectory, entry);
            if (projection == null) {
                continue;
            }
            if (!showHiddenFiles && isHiddenName(projection.fileName())) {
                continue;
            }
            // A directory may show up both as its own header "usr/" and through deeper names such
            // as "usr/bin/ls"; merge folds these into one node keyed by child path, keeping the
            // first-seen order.
            grouped.merge(projection.childEntryPath(), BrowseNode.from(projection), BrowseNode::merge);
        }
        Stream<BrowseNode> stream = grouped.values().stream();
        if (sort) {
            // Uses the same directories-first, extension, then name ordering as rootItems.
            stream = stream.sorted(Comparator
                    .comparing(BrowseNode::directory).reversed()
                    .thenComparing(node -> node.directory() ? "" : extensionOf(node.fileName()).toLowerCase(Locale.ROOT))
                    .thenComparing(node -> node.fileName().toLowerCase(Locale.ROOT)));
        }
        return stream.map(node -> toFileItem(baseHandle, node, includeDetails)).toList();
    }

    /**
     * Only directories get a navigation target, and only in detailed mode; directory sizes are
     * forced to 0.
     */
    private FileItem toFileItem(DebHandle parentHandle, BrowseNode node, boolean includeDetails) {
        DebHandle childHandle = parentHandle.child(node.childEntryPath());
        EntryRef entry = entryForHandle(childHandle);
        PanelLocation navigationTarget = includeDetails && node.directory() ? toLocation(childHandle) : null;
        long sizeBytes = node.directory() ? 0L : node.sizeBytes();
        if (!includeDetails) {
            // Plain item without navigation target or formatted display details.
            return new FileItem(entry, null, null, node.fileName(), node.fileName(), "", sizeBytes, node.modifiedAt(), "", node.directory());
        }
        // Passes "D" for directories and "" for files as the marker argument.
        return FileItem.from(entry, navigationTarget, node.fileName(), sizeBytes, node.modifiedAt(), node.directory() ? "D" : "", node.directory());
    }

    /**
     * Reads the whole ar index of the package from disk, with names stripped of leading "./";
     * unnamed members are skipped.
     */
    private static List<ArMemberInfo> readArMembers(Path packagePath) throws IOException {
        long startedAt = OperationDiagnostics.start();
        try (InputStream fileInput = Files.newInputStream(packagePath);
                ArArchiveInputStream arInput = new ArArchiveInputStream(fileInput)) {
            List<ArMemberInfo> members = new ArrayList<>();
            ArArchiveEntry entry;
            while ((entry = arInput.getNextArEntry()) != null) {
                String memberName = normalizeArMemberName(entry.getName());
                if (memberName.isBlank()) {
                    continue;
                }
                members.add(new ArMemberInfo(
                        memberName,
                        Math.max(0L, entry.getLength()),
                        entry.getLastModified() <= 0L ? Instant.EPOCH : Instant.ofEpochSecond(entry.getLastModified())));
            }
            return members;
        } finally {
            OperationDiagnostics.record("deb.openAr", startedAt);
        }
    }

    /**
     * Returns the flat list of normalised tar names for one section, or an empty list when the
     * package has no usable member for it. This opens the package file twice: once for the index
     * and once for the tar.
     */
    private static List<DebTarEntryInfo> readSectionEntries(Path packagePath, Section section) throws IOException {
        ArMemberInfo sectionMember = findSectionMember(readArMembers(packagePath), section);
        if (sectionMember == null) {
            return List.of();
        }
        try (TarArchiveInputStream tarInput = openSectionTarInput(packagePath, sectionMember.name())) {
            List<DebTarEntryInfo> entries = new ArrayList<>();
            TarArchiveEntry tarEntry;
            while ((tarEntry = tarInput.getNextEntry()) != null) {
                String storedName = normalizeStoredEntryName(tarEntry.getName(), tarEntry.isDirectory());
                if (storedName.isBlank()) {
                    continue;
                }
                entries.add(new DebTarEntryInfo(
                        storedName,
                        tarEntry.isDirectory(),
                        tarEntry.isFile(),
                        tarEntry.isFile() ? Math.max(0L, tarEntry.getSize()) : 0L,
                        tarEntry.getLastModifiedTime() == null ? Instant.EPOCH : tarEntry.getLastModifiedTime().toInstant()));
            }
            return entries;
        }
    }

    /**
     * Scans the ar archive to the first member whose normalised name equals memberName and returns
     * a stream over that member's data. The caller must close it, which closes the file.
     */
    private static InputStream openArMemberInput(Path packagePath, String memberName) throws IOException {
        InputStream fileInput = Files.newInputStream(packagePath);
        ArArchiveInputStream arInput = new ArArchiveInputStream(fileInput);
        boolean keepOpen = false;
        try {
            ArArchiveEntry entry;
            while ((entry = arInput.getNextArEntry()) != null) {
                if (!normalizeArMemberName(entry.getName()).equals(memberName)) {
                    continue;
                }
                keepOpen = true;
                return new FilterInputStream(arInput) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                    }
                };
            }
            // No member matched; the finally block closes the ar stream and the file.
            throw new IOException(VfsMessages.invalidSource());
        } finally {
            if (!keepOpen) {
                arInput.close();
            }
        }
    }

    /**
     * Chooses the decompressor from the member name through CompressedStreamSupport, so an
     * unrecognised suffix fails before the package file is opened.
     */
    private static TarArchiveInputStream openSectionTarInput(Path packagePath, String memberName) throws IOException {
        CompressedStreamSupport.Compression compression = CompressedStreamSupport.tarCompressionForName(memberName);
        if (compression == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        InputStream memberInput = openArMemberInput(packagePath, memberName);
        try {
            return new TarArchiveInputStream(CompressedStreamSupport.openDecodedInput(memberInput, compression));
        } catch (IOException | RuntimeException ex) {
            memberInput.close();
            throw ex;
        }
    }

    /**
     * Resolves a root-level child name; returns null for anything other than an existing
     * "debian-binary" or section member.
     */
    private EntryRef findRootChild(DebHandle handle, String childName, List<ArMemberInfo> members) {
        if ("debian-binary".equals(childName) && findArMember(members, "debian-binary") != null) {
            return entryForHandle(handle.child(DEBIAN_BINARY_PATH));
        }
        Section section = Section.fromChildName(childName);
        if (section != null && findSectionMember(members, section) != null) {
            return entryForHandle(handle.child(section.rootPath()));
        }
        return null;
    }

    private EntryRef entryForHandle(DebHandle handle) {
        // The key "deb:<package>!<entry>" is unique per package and entry path.
        return new EntryRef(this, handle, stableKey(handle.packagePath(), handle.entryPath()), null);
    }

    /**
     * At the package root, the location's own entry is the .deb file as seen by the local
     * provider, so going up and back in lands on the package file; deeper locations use this
     * provider's entries.
     */
    private PanelLocation toLocation(DebHandle handle) {
        EntryRef asEntry = handle.isRoot()
                ? EntryProviders.local().entryForPath(handle.packagePath())
                : entryForHandle(handle);
        return new PanelLocation(this, handle, displayPath(handle.packagePath(), handle.entryPath()), null, asEntry);
    }

    /**
     * Accepts only locations created by this exact provider instance whose handle is a DebHandle;
     * everything else maps to null.
     */
    private DebHandle handleOf(PanelLocation location) {
        return location != null && location.provider() == this && location.handle() instanceof DebHandle handle ? handle : null;
    }

    private DebHandle handleOf(EntryRef entry) {
        return entry != null && entry.provider() == this && entry.handle() instanceof DebHandle handle ? handle : null;
    }

    /**
     * Parent chain: a nested path goes up one segment, a section root goes to the package root,
     * and the package root goes to the local directory containing the package.
     */
    private PanelLocation parentOf(DebHandle handle) {
        if (handle == null) {
            return null;
        }
        if (handle.isRoot()) {
            Path packageParent = handle.packagePath().getParent();
            return packageParent == null ? null : EntryProviders.local().locationForPath(packageParent);
        }
        Section section = Section.fromPath(handle.entryPath());
        if (section == null || section.isRoot(handle.entryPath())) {
            return toLocation(handle.withEntryPath(ROOT_ENTRY_PATH));
        }
        String currentPath = handle.entryPath();
        int lastSlash = currentPath.lastIndexOf('/');
        // For example, "/data/usr" has its last slash at 5, which equals "/data".length(), so the
        // parent is the section root; "/data/usr/share" has it at 9, giving "/data/usr".
        if (lastSlash <= section.rootPath().length()) {
            return toLocation(handle.withEntryPath(section.rootPath()));
        }
        return toLocation(handle.withEntryPath(currentPath.substring(0, lastSlash)));
    }

    /**
     * Exact, case-sensitive name match; the first member in archive order wins.
     */
    private static ArMemberInfo findArMember(List<ArMemberInfo> members, String memberName) {
        if (members == null || memberName == null) {
            return null;
        }
        for (ArMemberInfo member : members) {
            if (memberName.equals(member.name())) {
                return member;
            }
        }
        return null;
    }

    /**
     * Matches members case-insensitively by prefix, such as "control.tar", and requires a tar
     * compression that CompressedStreamSupport recognises; the first such member in archive order
     * is used.
     */
    private static ArMemberInfo findSectionMember(List<ArMemberInfo> members, Section section) {
        if (members == null || section == null) {
            return null;
        }
        for (ArMemberInfo member : members) {
            String normalizedName = member.name().toLowerCase(Locale.ROOT);
            if (!normalizedName.startsWith(section.archivePrefix())) {
                continue;
            }
            if (CompressedStreamSupport.tarCompressionForName(normalizedName) != null) {
                return member;
            }
        }
        return null;
    }

    /**
     * Makes paths absolute and removes "." and ".." segments, so equal packages give equal handles
     * and keys.
     */
    private static Path normalizePackagePath(Path packagePath) {
        return packagePath == null ? null : packagePath.toAbsolutePath().normalize();
    }

    private static String displayPath(Path packagePath, String entryPath) {
        // For example, package "/pkgs/a.deb" and entry "/data/usr" give "/pkgs/a.deb!/data/usr",
        // the form locationFromDisplayPath parses.
        return packagePath + "!" + (ROOT_ENTRY_PATH.equals(entryPath) ? "/" : entryPath);
    }

    private static String stableKey(Path packagePath, String entryPath) {
        return "deb:" + packagePath + "!" + entryPath;
    }

    private static String normalizeEntryPath(String entryPath) {
        if (entryPath == null || entryPath.isBlank()) {
            return ROOT_ENTRY_PATH;
        }
        String normalized = entryPath.trim().replace('\\', '/');
        normalized = stripTrailingSlash(normalized);
        if (normalized.isBlank() || ROOT_ENTRY_PATH.equals(normalized)) {
            return ROOT_ENTRY_PATH;
        }
        if (!normalized.startsWith(ROOT_ENTRY_PATH)) {
            normalized = ROOT_ENTRY_PATH + normalized;
        }
        return normalized;
    }

    /**
     * Strips surrounding blanks and any number of leading "./"; null gives "".
     */
    private static String normalizeArMemberName(String memberName) {
        String normalized = memberName == null ? "" : memberName.trim();
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        return normalized;
    }

    /**
     * Puts tar names into the stored form used for all comparisons: forward slashes, no leading
     * "./" or "/", no repeated "/", and exactly one trailing "/" for directories. For example, the
     * directories "//usr//share/" and "./usr/share/" become "usr/share/". Null or blank input
     * gives "", and readSectionEntries skips such entries.
     */
    private static String normalizeStoredEntryName(String storedName, boolean directory) {
        if (storedName == null || storedName.isBlank()) {
            return "";
        }
        String normalized = storedName.replace('\\', '/').trim();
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
     * Removes all trailing slashes but keeps a lone "/", so "/" stays "/" and "usr//" becomes
     * "usr".
     */
    private static String stripTrailingSlash(String value) {
        String result = value == null ? "" : value;
        while (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True for an exact file or directory header, or for a directory implied by deeper names.
     */
    private static boolean entryExists(List<DebTarEntryInfo> entries, String exactEntryPath) {
        return findMatchingEntry(entries, exactEntryPath) != null || directoryExists(entries, exactEntryPath);
    }

    /**
     * Compares against the name with one trailing "/", so "usr" matches "usr/" and "usr/bin/ls"
     * but not "usrlocal/x". An empty name becomes "", which is a prefix of every entry, so any
     * non-empty section counts.
     */
    private static boolean directoryExists(List<DebTarEntryInfo> entries, String exactEntryPath) {
        String normalizedDirectory = normalizeStoredEntryName(exactEntryPath, true);
        for (DebTarEntryInfo entry : entries) {
            if (entry.name().equals(normalizedDirectory) || entry.name().startsWith(normalizedDirectory)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries both the file form "usr/bin" and the directory form "usr/bin/" of the name, returning
     * the first entry whose stored name is identical.
     */
    private static DebTarEntryInfo findMatchingEntry(List<DebTarEntryInfo> entries, String exactEntryPath) {
        String normalizedFile = normalizeStoredEntryName(exactEntryPath, false);
        String normalizedDirectory = normalizeStoredEntryName(exactEntryPath, true);
        for (DebTarEntryInfo entry : entries) {
            if (entry.name().equals(normalizedFile) || entry.name().equals(normalizedDirectory)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Maps one tar entry to the child of currentDirectory it belongs to, or null if it lies
     * elsewhere or is the directory itself.
     */
    private static ChildProjection projectImmediateChild(Section section, String currentDirectory, DebTarEntryInfo entry) {
        if (section == null || entry == null) {
            return null;
        }
        String headerName = entry.name();
        // The root of a section uses an empty prefix, so every entry is a candidate.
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
        // A direct child keeps its own type, size and time; for example, "usr/bin/" under "usr"
        // becomes directory "/data/usr/bin".
        if (slash < 0) {
            String childEntryPath = section.entryPath(prefix + remainderWithoutTrailingSlash);
            return new ChildProjection(
                    remainderWithoutTrailingSlash,
                    childEntryPath,
                    entry.directory(),
                    entry.sizeBytes(),
                    entry.modifiedAt());
        }
        // A deeper entry implies a directory child: "usr/share/doc/x" under "usr" gives directory
        // "share" at "/data/usr/share", with size 0 and the deeper entry's time.
        String childName = remainderWithoutTrailingSlash.substring(0, slash);
        String childEntryPath = section.entryPath(prefix + childName);
        return new ChildProjection(childName, childEntryPath, true, 0L, entry.modifiedAt());
    }

    private static boolean isHiddenName(String fileName) {
        // Any name starting with a dot counts as hidden.
        return fileName != null && fileName.startsWith(".");
    }

    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // A leading dot (".bashrc") or a trailing dot ("a.") gives no extension.
        return dot <= 0 || dot >= fileName.length() - 1 ? "" : fileName.substring(dot + 1);
    }

    /**
     * The two tar-backed folders at the package root: display name, entry path prefix, and the ar
     * member name prefix used to find their tar.
     */
    private enum Section {
        CONTROL("control", "/control", "control.tar"),
        DATA("data", "/data", "data.tar");

        private final String displayName;
        private final String rootPath;
        private final String archivePrefix;

        Section(String displayName, String rootPath, String archivePrefix) {
            this.displayName = displayName;
            this.rootPath = rootPath;
            this.archivePrefix = archivePrefix;
        }

        private String displayName() {
            return displayName;
        }

        private String rootPath() {
            return rootPath;
        }

        private String archivePrefix() {
            return archivePrefix;
        }

        private boolean isRoot(String entryPath) {
            return rootPath.equals(entryPath);
        }

        /**
         * Returns the path inside the section without the leading "/", e.g. "/data/usr/bin" gives
         * "usr/bin". The section root, null, or a path from another section give "".
         */
        private String relativeEntryName(String entryPath) {
            if (entryPath == null || entryPath.equals(rootPath)) {
                return "";
            }
            String prefix = rootPath + "/";
            return entryPath.startsWith(prefix) ? entryPath.substring(prefix.length()) : "";
        }

        private String relativeDirectoryPath(String entryPath) {
            String relative = relativeEntryName(entryPath);
            return stripTrailingSlash(relative);
        }

        /**
         * For example, ("/data", "usr") gives "/data/usr" and ("/data/usr", "bin") gives
         * "/data/usr/bin".
         */
        private String childEntryPath(String parentEntryPath, String childName) {
            String base = isRoot(parentEntryPath) ? "" : relativeEntryName(parentEntryPath) + "/";
            return entryPath(base + childName);
        }

        private String entryPath(String relativePath) {
            // The relative path is cleaned like a tar file name, so "usr//bin/" becomes
            // "/data/usr/bin"; an empty result means the section root.
            String normalized = normalizeStoredEntryName(relativePath, false);
            return normalized.isBlank() ? rootPath : rootPath + "/" + normalized;
        }

        private static Section fromPath(String entryPath) {
            for (Section section : values()) {
                // Requires the exact root or the root followed by "/", so "/database" matches no
                // section.
                if (section.rootPath.equals(entryPath) || (entryPath != null && entryPath.startsWith(section.rootPath + "/"))) {
                    return section;
                }
            }
            return null;
        }

        /**
         * Exact, case-sensitive match on "control" or "data".
         */
        private static Section fromChildName(String childName) {
            for (Section section : values()) {
                if (section.displayName.equals(childName)) {
                    return section;
                }
            }
            return null;
        }
    }

    /**
     * Identifies a position in a package; the compact constructor normalises both parts, so child
     * and withEntryPath accept unnormalised paths.
     */
    private record DebHandle(Path packagePath, String entryPath) {
        private DebHandle {
            packagePath = normalizePackagePath(packagePath);
            entryPath = normalizeEntryPath(entryPath);
        }

        private boolean isRoot() {
            return ROOT_ENTRY_PATH.equals(entryPath);
        }

        private DebHandle child(String childEntryPath) {
            return new DebHandle(packagePath, childEntryPath);
        }

        private DebHandle withEntryPath(String updatedEntryPath) {
            return new DebHandle(packagePath, updatedEntryPath);
        }
    }

    /**
     * One ar member as listed: normalised name, size in bytes and modification time, with null
     * name and time replaced by "" and the epoch.
     */
    private record ArMemberInfo(String name, long sizeBytes, Instant modifiedAt) {
        private ArMemberInfo {
            name = name == null ? "" : name;
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

    /**
     * One tar entry in stored-name form; sizeBytes is nonzero only for regular files.
     */
    private record DebTarEntryInfo(String name, boolean directory, boolean file, long sizeBytes, Instant modifiedAt) {
        private DebTarEntryInfo {
            name = name == null ? "" : name;
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

    /**
     * The immediate child an entry maps to in the current directory, before hidden filtering and
     * merging.
     */
    private record ChildProjection(String fileName, String childEntryPath, boolean directory, long sizeBytes, Instant modifiedAt) {
        private ChildProjection {
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

    /**
     * One listed child after merging; childEntryPath is the handle path it opens.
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
                    projection.modifiedAt());
        }

        /**
         * Combining two views of one child: it is a directory if either is, keeps the larger size
         * only when both are files (otherwise 0), and takes the later modification time.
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
                    modifiedAt.isAfter(other.modifiedAt) ? modifiedAt : other.modifiedAt);
        }
    }
}
