/*
 * Serves the local file system through the EntryProvider contract. It maps Paths to PanelLocation
 * and EntryRef values, lists directories as FileItem rows, and carries out creates, renames,
 * deletes, trash moves, attribute and permission edits, and file writes. locationForPath,
 * entryForPath and stableKeyFor all pass the path through normalizePath, so values built for the
 * same file agree on path and key. Most entry and location operations reject values whose provider
 * is another instance, and directoryPath reads a location's handle as its Path. writeFile fills a
 * staging temp file in the target directory and moves it over the target, and writeFailureMessage
 * rewrites error text so it names the target rather than the staging file.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.filesystem.FileUtils;
import com.vd.tyrix.filesystem.LocalFileOperationSupport;
import com.vd.tyrix.filesystem.StorageSpaceInfo;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.FileAttributeEditor;
import com.vd.tyrix.volumes.VolumeCatalogService;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public final class LocalEntryProvider implements EntryProvider {
    public static final String ID = "local";

    /**
     * Prefix and suffix of the staging files made by writeFile; writeFailureMessage also looks for
     * both to hide staging names in error text.
     */
    private static final String WRITE_STAGING_PREFIX = ".tyrix-write-";
    private static final String WRITE_STAGING_SUFFIX = ".tmp";
    /**
     * Shared by readAttributes, applyAttributes and the per-path permission template used by
     * recursive applies.
     */
    private final FileAttributeEditor fileAttributeEditor = new FileAttributeEditor();

    @Override
    public String id() {
        return ID;
    }

    @Override
    public ThumbnailCachePolicy thumbnailCachePolicy() {
        return ThumbnailCachePolicy.MEMORY_AND_DISK;
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        // Nine capabilities are always granted; the location only matters for the trash check
        // below.
        EnumSet<EntryCapability> capabilities = EnumSet.of(
                EntryCapability.MUTATE,
                EntryCapability.DELETE,
                EntryCapability.PREVIEW,
                EntryCapability.EDIT_ATTRIBUTES,
                EntryCapability.EXTERNAL_OPEN,
                EntryCapability.WATCH,
                EntryCapability.SEARCH,
                EntryCapability.OPEN_TERMINAL,
                EntryCapability.EDIT_PATH);
        // MOVE_TO_TRASH is added only when the desktop supports trashing and the location's file
        // store is not a network one.
        if (isMoveToTrashSupported(location)) {
            capabilities.add(EntryCapability.MOVE_TO_TRASH);
        }
        return capabilities;
    }

    @Override
    public PanelLocation locationForPath(Path path) {
        // Normalization may resolve symbolic links, so the location names the real directory; the
        // result is null only for a null path.
        Path normalizedPath = normalizePath(path);
        if (normalizedPath == null) {
            return null;
        }
        EntryRef entry = entryForPath(normalizedPath);
        // The same normalized Path serves as handle and local path, and its string is the display
        // path.
        return new PanelLocation(this, normalizedPath, normalizedPath.toString(), normalizedPath, entry);
    }

    public EntryRef entryForPath(Path path) {
        Path normalizedPath = normalizePath(path);
        if (normalizedPath == null) {
            return null;
        }
        // The key comes from stableKeyFor, which normalizes again, so it matches the entry's path.
        return new EntryRef(this, normalizedPath, stableKeyFor(normalizedPath), normalizedPath);
    }

    public FileItem fileItemForPath(Path path) {
        Path normalizedPath = normalizePath(path);
        // Null when the path is null or its attributes cannot be read.
        return normalizedPath == null ? null : readItemSafely(normalizedPath);
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) {
        // Only directories, following links, become locations; files and other providers' entries
        // give null.
        if (entry == null || entry.provider() != this || entry.localPath() == null || !Files.isDirectory(entry.localPath())) {
            return null;
        }
        return locationForPath(entry.localPath());
    }

    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        Path directory = directoryPath(location);
        List<FileItem> items = new ArrayList<>();
        // The parent row is added before the sorted children so it stays first; a file system root
        // has no parent and gets no row.
        PanelLocation parentLocation = parentOf(location);
        if (parentLocation != null) {
            items.add(FileItem.parent(parentLocation.asEntry(), parentLocation));
        }
        // Directories first, then files by extension and name
        try (Stream<Path> stream = Files.list(directory)) {
            // Unreadable paths map to null and are dropped along with items that do not exist. The
            // sort reverses the boolean order so directories come first; they all compare with an
            // empty extension, so they fall through to name order. Example: "b.txt", "a.zip" and
            // folder "Docs" sort as Docs, b.txt, a.zip, all compared case-insensitively in
            // Locale.ROOT.
            items.addAll(stream
                    .filter(path -> showHiddenFiles || !isHidden(path))
                    .map(this::readItemSafely)
                    .filter(item -> item != null && item.exists())
                    .sorted(Comparator
                            .comparing(FileItem::directory).reversed()
                            .thenComparing(item -> item.directory() ? "" : item.extension().toLowerCase(Locale.ROOT))
                            .thenComparing(item -> item.name().toLowerCase(Locale.ROOT)))
                    .toList());
        }
        return items;
    }

    @Override
    public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        // Unlike list, this adds no parent row, does not sort, and returns an empty list rather
        // than failing for foreign entries or non-directories.
        if (directoryEntry == null || directoryEntry.provider() != this || directoryEntry.localPath() == null) {
            return List.of();
        }
        Path directory = directoryEntry.localPath();
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        List<FileItem> items = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path child : stream) {
                if (!showHiddenFiles && isHidden(child)) {
                    continue;
                }
                FileItem item = readItemSafely(child);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    @Override
    public PanelLocation parentOf(PanelLocation location) {
        Path directory = directoryPath(location);
        // getParent is null at a file system root, so the root has no parent location.
        Path parent = directory == null ? null : directory.getParent();
        return parent == null ? null : locationForPath(parent);
    }

    @Override
    public PanelLocation parentOf(EntryRef entry) {
        if (entry == null || entry.provider() != this || entry.localPath() == null) {
            return null;
        }
        Path parent = entry.localPath().getParent();
        return parent == null ? null : locationForPath(parent);
    }

    @Override
    public Path watchPath(PanelLocation location) {
        return directoryPath(location);
    }

    @Override
    public Optional<StorageSpaceInfo> storageSpace(PanelLocation location) throws IOException {
        Path directory = directoryPath(location);
        if (directory == null || !Files.exists(directory)) {
            return Optional.empty();
        }
        // Failure to reach the file store propagates as IOException.
        FileStore fileStore = Files.getFileStore(directory);
        long totalBytes = fileStore.getTotalSpace();
        long usableBytes = fileStore.getUsableSpace();
        // A reported total of zero or less is treated as no information rather than a full disk.
        if (totalBytes <= 0) {
            return Optional.empty();
        }
        return Optional.of(new StorageSpaceInfo(totalBytes, usableBytes));
    }

    @Override
    public EntryRef findChild(PanelLocation directory, String childName) {
        Path directoryPath = directoryPath(directory);
        if (directoryPath == null || childName == null || childName.isBlank()) {
            return null;
        }
        Path childPath = directoryPath.resolve(childName);
        // The existence check follows links; the child's entry is built on its normalized path.
        return Files.exists(childPath) ? entryForPath(childPath) : null;
    }

    @Override
    public PanelLocation childDirectoryLocation(PanelLocation directory, String childName) {
        Path directoryPath = directoryPath(directory);
        if (directoryPath == null || childName == null || childName.isBlank()) {
            return null;
        }
        // Unlike findChild, no existence check is made, so a location is built even for a missing
        // directory.
        return locationForPath(directoryPath.resolve(childName));
    }

    @Override
    public void createDirectory(PanelLocation directory, String name) throws IOException {
        Path directoryPath = directoryPath(directory);
        if (directoryPath == null) {
            throw new IOException(VfsMessages.invalidDestination());
        }
        // Files.createDirectory fails if the name already exists or the parent is missing.
        Files.createDirectory(directoryPath.resolve(name));
    }

    @Override
    public void rename(EntryRef entry, String newName) throws IOException {
        if (entry == null || entry.provider() != this || entry.localPath() == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        // resolveSibling keeps the entry in its directory; without REPLACE_EXISTING the move fails
        // if the new name is taken.
        Files.move(entry.localPath(), entry.localPath().resolveSibling(newName));
    }

    @Override
    public EntryAttributes readAttributes(EntryRef entry) throws IOException {
        if (entry == null || entry.provider() != this || entry.localPath() == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        return fileAttributeEditor.readAttributes(entry.localPath());
    }

    @Override
    public void applyAttributes(EntryRef entry, EntryAttributes values) throws IOException {
        if (entry == null || entry.provider() != this || entry.localPath() == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        fileAttributeEditor.applyAttributes(entry.localPath(), values);
    }

    @Override
    public boolean supportsRecursivePermissionApply(EntryRef entry) {
        if (entry == null || entry.provider() != this || entry.localPath() == null) {
            return false;
        }
        // Requires a real directory, not a link to one, on a file store that offers a POSIX
        // attribute view.
        return Files.isDirectory(entry.localPath(), LinkOption.NOFOLLOW_LINKS)
                && Files.getFileAttributeView(entry.localPath(), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS) != null;
    }

    @Override
    public void applyPermissionsRecursively(EntryRef entry, EntryAttributes values, PermissionApplyScope scope) throws IOException {
        if (!supportsRecursivePermissionApply(entry)) {
            throw new IOException(VfsMessages.invalidSource());
        }
        // This method never changes the root entry itself, so a null or THIS_ENTRY scope does
        // nothing here.
        PermissionApplyScope effectiveScope = scope == null ? PermissionApplyScope.THIS_ENTRY : scope;
        if (effectiveScope == PermissionApplyScope.THIS_ENTRY) {
            return;
        }
        Path root = entry.localPath();
        if (effectiveScope == PermissionApplyScope.DIRECT_CHILD_FILES) {
            // Only regular files one level down receive the template; subdirectories and symbolic
            // links are skipped.
            try (Stream<Path> stream = Files.list(root)) {
                // The listing is collected before any change is made, so permission edits cannot
                // disturb the iteration.
                for (Path child : stream.toList()) {
                    if (!Files.isSymbolicLink(child) && Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)) {
                        applyPermissionsTemplate(child, values);
                    }
                }
            }
            return;
        }
        // Skip the root itself; symbolic links are left untouched
        try (Stream<Path> stream = Files.walk(root)) {
            for (Path descendant : stream.skip(1).toList()) {
                if (Files.isSymbolicLink(descendant)) {
                    continue;
                }
                applyPermissionsTemplate(descendant, values);
            }
        }
    }

    @Override
    public void delete(EntryRef entry) throws IOException {
        if (entry == null || entry.provider() != this || entry.localPath() == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        LocalFileOperationSupport.deleteIfExists(entry.localPath());
    }

    @Override
    public boolean canMoveToTrash(EntryRef entry) {
        return entry != null
                && entry.provider() == this
                && entry.localPath() != null
                && isMoveToTrashSupported(entry.localPath());
    }

    @Override
    public void moveToTrash(EntryRef entry) throws IOException {
        if (entry == null || entry.provider() != this || entry.localPath() == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        // The repeated check separates an invalid entry from one whose desktop lacks trash support
        // or whose path lies on a network store.
        if (!canMoveToTrash(entry)) {
            throw new IOException(I18n.tr("error.trash_not_supported"));
        }
        LocalFileOperationSupport.runWithRetryableDosAttributes(entry.localPath(), () -> {
            // A false result from Desktop.moveToTrash is turned into an IOException naming the
            // path.
            if (!Desktop.getDesktop().moveToTrash(entry.localPath().toFile())) {
                throw new IOException(I18n.tr("error.trash_failed", entry.localPath()));
            }
        });
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        if (entry == null || entry.provider() != this || entry.localPath() == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        // The caller owns the returned stream and must close it.
        return Files.newInputStream(entry.localPath());
    }

    @Override
    public void writeFile(PanelLocation directory, String fileName, InputStream input) throws IOException {
        Path directoryPath = directoryPath(directory);
        if (directoryPath == null) {
            throw new IOException(VfsMessages.invalidDestination());
        }
        Path target = directoryPath.resolve(fileName);
        // This early check avoids making a staging file at all when the name is already a
        // directory.
        if (Files.isDirectory(target)) {
            throw new IOException(I18n.tr("error.conflicting_target_type", fileName));
        }
        // Write into a staging file in the same directory, then move it over the target
        Path stagingTarget;
        try {
            // The staging file lives beside the target so the final step is a move within one
            // directory; a failure here has no staging file to mention yet.
            stagingTarget = Files.createTempFile(directoryPath, WRITE_STAGING_PREFIX, WRITE_STAGING_SUFFIX);
        } catch (IOException ex) {
            throw new IOException(writeFailureMessage(ex, target, null), ex);
        }
        boolean moved = false;
        try {
            // REPLACE_EXISTING is needed because createTempFile has already made the staging file,
            // so a plain copy would fail on it.
            Files.copy(input, stagingTarget, StandardCopyOption.REPLACE_EXISTING);
            // An existing target keeps its permissions after being replaced.
            PosixFileAttributeView targetView = Files.getFileAttributeView(target, PosixFileAttributeView.class);
            // The view can be non-null for a target that does not exist yet, so existence is
            // checked; a new target keeps the staging file's own permissions.
            if (targetView != null && Files.exists(target)) {
                Files.setPosixFilePermissions(stagingTarget, targetView.readAttributes().permissions());
            }
            // Checked again right before the move, since the target may have become a directory
            // while the data was copied.
            if (Files.isDirectory(target)) {
                throw new IOException(I18n.tr("error.conflicting_target_type", fileName));
            }
            LocalFileOperationSupport.moveReplacing(
                    stagingTarget,
                    target,
                    StandardCopyOption.REPLACE_EXISTING);
            // Set only after the move succeeds, so the finally block deletes the staging file
            // after any failure, IOException or not.
            moved = true;
        } catch (IOException ex) {
            throw new IOException(writeFailureMessage(ex, target, stagingTarget), ex);
        } finally {
            if (!moved) {
                try {
                    // A failed cleanup is ignored so the original error is the one reported.
                    LocalFileOperationSupport.deleteIfExists(stagingTarget);
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void createFile(PanelLocation directory, String fileName, InputStream input) throws IOException {
        Path directoryPath = directoryPath(directory);
        if (directoryPath == null) {
            throw new IOException(VfsMessages.invalidDestination());
        }
        Path target = directoryPath.resolve(fileName);
        boolean created = false;
        // CREATE_NEW makes creation fail when the name exists, so an existing file is never
        // overwritten here.
        try (OutputStream output = Files.newOutputStream(
                target,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE)) {
            // Reaching this line means this call created the file, so a later failure in the
            // transfer or close deletes the partial file.
            created = true;
            // A null input leaves an empty file.
            if (input != null) {
                input.transferTo(output);
            }
        } catch (IOException ex) {
            if (created) {
                try {
                    LocalFileOperationSupport.deleteIfExists(target);
                } catch (IOException ignored) {
                }
                throw new IOException(writeFailureMessage(ex, target, null), ex);
            }
            // A failure to create the file while the target exists is reported as the name being
            // taken.
            if (Files.exists(target)) {
                throw new IOException(I18n.tr("error.target_already_exists", fileName), ex);
            }
            throw new IOException(writeFailureMessage(ex, target, null), ex);
        }
    }

    // Reports failures against the target path instead of the staging file
    static String writeFailureMessage(IOException failure, Path target, Path stagingTarget) {
        // Example: failure "Access denied: /d/.tyrix-write-42.tmp" with staging
        // /d/.tyrix-write-42.tmp and target /d/a.txt becomes "Access denied: /d/a.txt". A blank or
        // missing message gives just the target path.
        String message = failure == null ? "" : failure.getMessage();
        String targetLabel = target == null ? "" : target.toString();
        if (message == null || message.isBlank()) {
            return targetLabel;
        }
        if (stagingTarget != null) {
            String stagingLabel = stagingTarget.toString();
            if (!stagingLabel.isBlank() && message.contains(stagingLabel)) {
                return message.replace(stagingLabel, targetLabel);
            }
        }
        // With no staging path known, any message carrying both staging markers is replaced
        // wholesale by the target path, unless that path is blank.
        if (message.contains(WRITE_STAGING_PREFIX) && message.contains(WRITE_STAGING_SUFFIX)) {
            return targetLabel.isBlank() ? message : targetLabel;
        }
        return message;
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        // No provider check is made here; any entry with a local path is shown by that path.
        return entry == null || entry.localPath() == null ? "" : entry.localPath().toString();
    }

    public static String stableKeyFor(Path path) {
        Path normalizedPath = normalizePath(path);
        // Keys are "local:" followed by the normalized path, e.g. "local:/home/u/docs"; a null
        // path gives a null key.
        return normalizedPath == null ? null : "local:" + normalizedPath;
    }

    private static boolean isMoveToTrashSupported() {
        // isDesktopSupported is checked first because Desktop.getDesktop throws when the desktop
        // is unsupported.
        return Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH);
    }

    private static boolean isMoveToTrashSupported(PanelLocation location) {
        Path path = location == null ? null : location.localPath();
        // Falls back to the location's entry path when the location itself has no local path.
        if (path == null && location != null && location.asEntry() != null) {
            path = location.asEntry().localPath();
        }
        return isMoveToTrashSupported(path);
    }

    private static boolean isMoveToTrashSupported(Path path) {
        // A null path counts as not on a network store, so only desktop support decides.
        return isMoveToTrashSupported() && !isNetworkFileStore(path);
    }

    private static boolean isNetworkFileStore(Path path) {
        if (path == null) {
            return false;
        }
        try {
            FileStore fileStore = Files.getFileStore(path);
            // The store counts as network if either its type or its name matches; any failure
            // counts as local, so trash stays offered.
            return VolumeCatalogService.isNetworkFileStoreType(fileStore.type())
                    || VolumeCatalogService.isNetworkFileStoreType(fileStore.name());
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    private FileItem readItemSafely(Path path) {
        try {
            // Any IOException makes the whole item null, so one unreadable entry does not fail a
            // listing.
            BasicFileAttributes attrs = FileUtils.readAttributes(path);
            EntryRef entry = entryForPath(path);
            PanelLocation navigationTarget = null;
            if (attrs.isDirectory()) {
                // Directories navigate to themselves; for files,
                // EntryProviders.containerLocationForPath supplies the navigation target.
                navigationTarget = locationForPath(path);
            } else {
                navigationTarget = EntryProviders.containerLocationForPath(path);
            }
            // getFileName is null for a root such as "/", so the full path string is shown
            // instead.
            String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
            return FileItem.from(entry,
                    navigationTarget,
                    fileName,
                    attrs.size(),
                    attrs.lastModifiedTime().toInstant(),
                    FileUtils.formatAttributes(path, attrs),
                    attrs.isDirectory());
        } catch (IOException ex) {
            return null;
        }
    }

    private boolean isHidden(Path path) {
        try {
            return Files.isHidden(path);
        } catch (IOException ex) {
            // An entry whose hidden flag cannot be read is treated as visible.
            return false;
        }
    }

    private void applyPermissionsTemplate(Path path, EntryAttributes values) throws IOException {
        EntryAttributes current = fileAttributeEditor.readAttributes(path);
        // Paths without POSIX permissions are skipped silently rather than failing the whole
        // apply.
        if (current.posixPermissions() == null) {
            return;
        }
        fileAttributeEditor.applyAttributes(path, mergePermissions(current, values));
    }

    // Takes the requested POSIX toggles and permissions, keeps everything else from the current attributes
    private static EntryAttributes mergePermissions(EntryAttributes current, EntryAttributes requested) {
        // Only requested toggles whose id starts with "posix." are taken; requested toggles absent
        // from the current attributes are dropped, because the merge maps over current toggles.
        // Example: requested posix.setuid=true and other.x=true change only posix.setuid, if the
        // path has it.
        Map<String, Boolean> requestedSelections = new HashMap<>();
        for (EntryAttributes.Toggle toggle : requested.toggles()) {
            if (toggle != null && toggle.id() != null && toggle.id().startsWith("posix.")) {
                requestedSelections.put(toggle.id(), toggle.selected());
            }
        }
        List<EntryAttributes.Toggle> mergedToggles = current.toggles().stream()
                .map(currentToggle -> requestedSelections.containsKey(currentToggle.id())
                        ? new EntryAttributes.Toggle(
                        currentToggle.id(),
                        currentToggle.labelKey(),
                        requestedSelections.get(currentToggle.id()))
                        : currentToggle)
                .toList();

        EntryAttributes.PosixPermissions currentPermissions = current.posixPermissions();
        EntryAttributes.PosixPermissions requestedPermissions = requested.posixPermissions();
        EntryAttributes.PosixPermissions mergedPermissions;
        if (requestedPermissions == null) {
            mergedPermissions = currentPermissions;
        } else {
            // The requested octal and symbolic values are used, but editability comes from the
            // path's own current permissions.
            mergedPermissions = new EntryAttributes.PosixPermissions(
                    requestedPermissions.octal(),
                    requestedPermissions.symbolic(),
                    currentPermissions != null && currentPermissions.editable());
        }

        // Timestamp, owner, group and ACL details come from the path being changed, so the
        // template alters only permissions.
        return new EntryAttributes(
                mergedToggles,
                current.modifiedAt(),
                current.owner(),
                current.group(),
                mergedPermissions,
                current.aclDetails());
    }

    private Path directoryPath(PanelLocation location) {
        if (location == null || location.provider() != this) {
            return null;
        }
        // The cast holds for locations built by locationForPath, whose handle is a Path.
        return (Path) location.handle();
    }

    // Resolves to the real path when possible, otherwise falls back to a normalized absolute path
    private static Path normalizePath(Path path) {
        if (path == null) {
            return null;
        }
        try {
            // toRealPath resolves links and fails for missing paths, which then get an absolute
            // normalized form; if even that is invalid, only normalize is applied and the path may
            // stay relative.
            return path.toRealPath();
        } catch (IOException | SecurityException ignored) {
            try {
                return path.toAbsolutePath().normalize();
            } catch (InvalidPathException ex) {
                return path.normalize();
            }
        }
    }
}
