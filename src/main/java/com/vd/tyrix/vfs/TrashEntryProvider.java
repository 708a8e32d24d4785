/*
 * Presents the host trash as navigable panel entries, working in one of two modes. When the
 * recycle-bin backend reports itself available, a single Windows root lists the backend's entries
 * flat. Otherwise an aggregate root merges the supplier's default trash root with per-volume trash
 * roots found in macOS (.Trashes) or freedesktop (.Trash, .Trash-*) layouts. Directory locations
 * and entries carry TrashHandle(root, path) pairs of normalized paths, and almost every operation
 * first resolves its handle through handle or directoryHandle, which reject foreign, missing or
 * out-of-root handles. Restore moves an item back to the "Path=" target read from its sibling
 * info/<name>.trashinfo file and then removes that file; it is not offered on macOS. Persistence
 * keys write default-root paths as "trash:/relative" and other roots as "trash:@<base64url
 * root>/relative", and availableTrashRoots rediscovers the roots on every call.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.filesystem.FileUtils;
import com.vd.tyrix.filesystem.StorageSpaceInfo;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.platform.PlatformSupport;
import com.vd.tyrix.volumes.VolumeCatalogService;
import com.vd.tyrix.volumes.VolumeDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Provider that presents the host trash/recycle-bin directory as an entry-based panel.
 */
public final class TrashEntryProvider implements EntryProvider {
    /**
     * Prefix of every key this provider produces: stable entry keys, persistence keys ("trash:")
     * and Windows entry keys ("trash:windows!<id>").
     */
    public static final String ID = "trash";
    /**
     * Marks a persistence suffix that begins with an encoded non-default trash root rather than a
     * path relative to the default root.
     */
    private static final String ROOT_TOKEN_PREFIX = "@";

    /**
     * Yields the candidate default trash root; defaultRootAvailability treats a null or empty
     * result as "no default root".
     */
    private final Supplier<Optional<Path>> defaultRootSupplier;
    /**
     * Yields the mounted volumes to scan for per-volume trash directories; safeVolumeRoots turns a
     * null result or a runtime exception into an empty list.
     */
    private final Supplier<List<VolumeRoot>> volumeRootSupplier;
    /**
     * Decides whether a directory can actually be opened for listing; both the default root and
     * every per-volume root must pass it.
     */
    private final Predicate<Path> listableDirectoryPredicate;
    /**
     * While this backend reports available, the provider is in Windows mode: availableTrashRoots
     * is empty and only Windows root and entry handles are recognized.
     */
    private final WindowsRecycleBinBackend windowsRecycleBinBackend;

    /**
     * Creates the provider backed by the current operating system's default trash directory.
     */
    public TrashEntryProvider() {
        // Production wiring: OS-specific default root, volumes from VolumeCatalogService, a real
        // listability probe, and the shell backend only when running on Windows.
        this(
            TrashEntryProvider::defaultTrashRootCandidate,
            TrashEntryProvider::defaultVolumeRoots,
            TrashEntryProvider::isListableDirectory,
            defaultWindowsRecycleBinBackend());
    }

    /**
     * The package-private constructors default to no volumes and an unavailable recycle-bin
     * backend unless one is passed in.
     */
    TrashEntryProvider(Supplier<Optional<Path>> defaultRootSupplier) {
        this(defaultRootSupplier, () -> List.of(), TrashEntryProvider::isListableDirectory, WindowsRecycleBinBackend.unavailable());
    }

    TrashEntryProvider(Supplier<Optional<Path>> defaultRootSupplier, Predicate<Path> listableDirectoryPredicate) {
        this(defaultRootSupplier, () -> List.of(), listableDirectoryPredicate, WindowsRecycleBinBackend.unavailable());
    }

    TrashEntryProvider(
        Supplier<Optional<Path>> defaultRootSupplier,
        Supplier<List<VolumeRoot>> volumeRootSupplier,
        Predicate<Path> listableDirectoryPredicate) {
        this(defaultRootSupplier, volumeRootSupplier, listableDirectoryPredicate, WindowsRecycleBinBackend.unavailable());
    }

    TrashEntryProvider(
        Supplier<Optional<Path>> defaultRootSupplier,
        Predicate<Path> listableDirectoryPredicate,
        WindowsRecycleBinBackend windowsRecycleBinBackend) {
        this(defaultRootSupplier, () -> List.of(), listableDirectoryPredicate, windowsRecycleBinBackend);
    }

    TrashEntryProvider(
        Supplier<Optional<Path>> defaultRootSupplier,
        Supplier<List<VolumeRoot>> volumeRootSupplier,
        Predicate<Path> listableDirectoryPredicate,
        WindowsRecycleBinBackend windowsRecycleBinBackend) {
        // A null argument falls back to the production default, so none of the four fields is ever
        // null.
        this.defaultRootSupplier = defaultRootSupplier == null
            ? TrashEntryProvider::defaultTrashRootCandidate
            : defaultRootSupplier;
        this.volumeRootSupplier = volumeRootSupplier == null
            ? TrashEntryProvider::defaultVolumeRoots
            : volumeRootSupplier;
        this.listableDirectoryPredicate = listableDirectoryPredicate == null
            ? TrashEntryProvider::isListableDirectory
            : listableDirectoryPredicate;
        this.windowsRecycleBinBackend = windowsRecycleBinBackend == null
            ? WindowsRecycleBinBackend.unavailable()
            : windowsRecycleBinBackend;
    }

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
        // The Windows root offers only deletion; its items have no local path, so preview and
        // external open are not advertised there.
        if (isWindowsRootLocation(location)) {
            return EnumSet.of(EntryCapability.DELETE);
        }
        EnumSet<EntryCapability> capabilities = EnumSet.of(
            EntryCapability.DELETE,
            EntryCapability.PREVIEW,
            EntryCapability.EXTERNAL_OPEN);
        // Restore is advertised wherever supportsTrashInfoRestore holds, which is every platform
        // except macOS.
        if (supportsTrashInfoRestore()) {
            capabilities.add(EntryCapability.RESTORE_FROM_TRASH);
        }
        return capabilities;
    }

    @Override
    public PanelLocation locationForPath(Path path) {
        if (path == null) {
            return null;
        }
        // Normalizing resolves symlinks so the prefix test against the roots, which are normalized
        // the same way, compares real paths with real paths.
        Path normalizedPath = normalize(path);
        if (!Files.isDirectory(normalizedPath)) {
            return null;
        }
        // Roots come default first, then volumes in supplier order, so the first containing root
        // wins when roots nest.
        return availableTrashRoots().stream()
            .filter(root -> isInside(root.path(), normalizedPath))
            .findFirst()
            .map(root -> locationForDirectory(root.path(), normalizedPath))
            .orElse(null);
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) {
        // The Windows root entry maps back to the Windows root location; individual Windows items
        // cannot be opened as locations and give null.
        if (isWindowsRootEntry(entry)) {
            return windowsRootLocation();
        }
        if (windowsHandle(entry) != null) {
            return null;
        }
        TrashHandle handle = handle(entry);
        // Only existing directories become locations; files and foreign entries give null.
        if (handle == null || !Files.isDirectory(handle.path())) {
            return null;
        }
        return locationForDirectory(handle.root(), handle.path());
    }

    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        // Dispatch order: Windows root, then aggregate root, then a concrete directory below one
        // trash root.
        if (isWindowsRootLocation(location)) {
            return windowsItems();
        }
        if (isAggregateRootLocation(location)) {
            return aggregateItems(showHiddenFiles);
        }
        // directoryHandle rejects directories that no longer exist or lie outside their root, so a
        // vanished directory fails with the trash-unavailable message.
        TrashHandle handle = directoryHandle(location);
        if (handle == null) {
            throw new IOException(I18n.tr("error.trash_unavailable"));
        }
        List<FileItem> items = new ArrayList<>();
        // For a trash root or a directory directly under it, parentOf yields the aggregate root,
        // so the listing always starts with a way back up.
        PanelLocation parentLocation = parentOf(location);
        if (parentLocation != null) {
            items.add(FileItem.parent(parentLocation.asEntry(), parentLocation));
        }
        try (var stream = Files.list(handle.path())) {
            // readItemSafely returns null when attributes cannot be read, for example when an item
            // vanishes during listing; such items are dropped before sorting.
            items.addAll(stream
                .filter(path -> showHiddenFiles || !isHidden(path))
                .map(path -> readItemSafely(handle.root(), path, true, true))
                .filter(item -> item != null && item.exists())
                .sorted(defaultComparator())
                .toList());
        }
        return items;
    }

    @Override
    public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        // Windows items cannot be enumerated further, and the export-not-supported message is
        // reused for that.
        if (windowsHandle(directoryEntry) != null) {
            throw new IOException(I18n.tr("error.trash_export_not_supported"));
        }
        TrashHandle handle = handle(directoryEntry);
        // Foreign entries and non-directories yield an empty list rather than an error.
        if (handle == null || !Files.isDirectory(handle.path())) {
            return List.of();
        }
        List<FileItem> items = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(handle.path())) {
            for (Path child : stream) {
                if (!showHiddenFiles && isHidden(child)) {
                    continue;
                }
                // Children are read without navigation targets or formatted attributes, skip the
                // exists filter and are returned in directory-stream order, unsorted.
                FileItem item = readItemSafely(handle.root(), child, false, false);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    @Override
    public PanelLocation parentOf(PanelLocation location) {
        // The Windows and aggregate roots are the top of the hierarchy and have no parent.
        if (isWindowsRootLocation(location)) {
            return null;
        }
        if (isAggregateRootLocation(location)) {
            return null;
        }
        // Uses handle rather than directoryHandle, so a location whose own directory was removed
        // can still resolve a parent that exists.
        TrashHandle handle = handle(location);
        return parentOf(handle);
    }

    @Override
    public PanelLocation parentOf(EntryRef entry) {
        // The parent of every Windows item is the Windows root.
        if (windowsHandle(entry) != null) {
            return windowsRootLocation();
        }
        TrashHandle handle = handle(entry);
        return parentOf(handle);
    }

    @Override
    public EntryRef findChild(PanelLocation directory, String childName) throws IOException {
        if (isWindowsRootLocation(directory)) {
            if (childName == null || childName.isBlank()) {
                return null;
            }
            // Windows children are matched by display name, and the first match wins if several
            // entries share a name.
            return windowsRecycleBinBackend.list().stream()
                .filter(entry -> childName.equals(entry.displayName()))
                .findFirst()
                .map(this::entryForWindowsRecycleBinEntry)
                .orElse(null);
        }
        if (isAggregateRootLocation(directory)) {
            if (childName == null || childName.isBlank()) {
                return null;
            }
            // The aggregate lookup lists every root, hidden files included, and matches on file
            // name; equal names in different roots resolve to the first in sorted order.
            return aggregateItems(true).stream()
                .filter(item -> childName.equals(item.fileName()))
                .findFirst()
                .map(FileItem::entry)
                .orElse(null);
        }
        TrashHandle handle = directoryHandle(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        // The name is resolved and then normalized, so ".." or symlinks that leave the root fail
        // isInside; from root ~/.local/share/Trash/files, "../info" resolves to
        // ~/.local/share/Trash/info, which is outside, giving null.
        Path child = normalize(handle.path().resolve(childName));
        return Files.exists(child) && isInside(handle.root(), child)
            ? entryForPath(handle.root(), child)
            : null;
    }

    @Override
    public PanelLocation childDirectoryLocation(PanelLocation directory, String childName) throws IOException {
        EntryRef child = findChild(directory, childName);
        // Windows entries carry no local path, so they never produce a child directory location.
        return child != null && child.localPath() != null && Files.isDirectory(child.localPath())
            ? locationForEntry(child)
            : null;
    }

    @Override
    public Path watchPath(PanelLocation location) {
        // No filesystem watch is offered; changes are detected by polling changeToken instead (see
        // supportsChangePolling).
        return null;
    }

    @Override
    public Optional<String> changeToken(PanelLocation location, boolean showHiddenFiles) throws IOException {
        if (isWindowsRootLocation(location)) {
            // Root tokens are built from the full item list, exactly as it would be displayed.
            return Optional.of(itemsChangeToken(windowsItems()));
        }
        if (isAggregateRootLocation(location)) {
            return Optional.of(itemsChangeToken(aggregateItems(showHiddenFiles)));
        }
        TrashHandle handle = handle(location);
        if (handle == null) {
            return Optional.empty();
        }
        // A handle whose directory is gone or has escaped its root gets a "missing:<stableKey>"
        // token: it differs from the token the poller saw before and stays steady while the
        // directory is absent.
        if (!Files.isDirectory(handle.path()) || !isInside(handle.root(), handle.path())) {
            return Optional.of("missing:" + stableKey(handle.root(), handle.path()));
        }
        return Optional.of(pathItemsChangeToken(handle.root(), handle.path(), showHiddenFiles));
    }

    @Override
    public boolean supportsChangePolling(PanelLocation location) {
        // Polling is offered only for locations that currently resolve.
        return isWindowsRootLocation(location) || isAggregateRootLocation(location) || directoryHandle(location) != null;
    }

    @Override
    public Optional<StorageSpaceInfo> storageSpace(PanelLocation location) throws IOException {
        if (isWindowsRootLocation(location)) {
            return Optional.empty();
        }
        if (isAggregateRootLocation(location)) {
            return Optional.empty();
        }
        TrashHandle handle = directoryHandle(location);
        if (handle == null) {
            return Optional.empty();
        }
        // Space is reported for the file store holding the directory; the two roots can span
        // several stores, so they report nothing.
        FileStore fileStore = Files.getFileStore(handle.path());
        long totalBytes = fileStore.getTotalSpace();
        long usableBytes = fileStore.getUsableSpace();
        // A store reporting zero or negative total space is treated as unknown.
        if (totalBytes <= 0L) {
            return Optional.empty();
        }
        return Optional.of(new StorageSpaceInfo(totalBytes, usableBytes));
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        if (windowsHandle(entry) != null) {
            throw new IOException(I18n.tr("error.trash_export_not_supported"));
        }
        TrashHandle handle = handle(entry);
        // Directories cannot be opened as a stream; only regular trashed files can be read.
        if (handle == null || Files.isDirectory(handle.path())) {
            throw new IOException(VfsMessages.invalidSource());
        }
        return Files.newInputStream(handle.path());
    }

    @Override
    public boolean canRestoreFromTrash(EntryRef entry) {
        WindowsTrashEntryHandle windowsHandle = windowsHandle(entry);
        if (windowsHandle != null) {
            // A Windows item is restorable only if it records its original path and the backend
            // also permits restoring it.
            return windowsHandle.originalPath().isPresent()
                && windowsRecycleBinBackend.canRestore(windowsHandle.id());
        }
        if (!supportsTrashInfoRestore()) {
            return false;
        }
        // Elsewhere an item is restorable exactly when a target can be read from its .trashinfo
        // file, which restoreTarget only attempts for top-level items.
        return trashRestoreTarget(entry).isPresent();
    }

    @Override
    public Optional<Path> trashRestoreTarget(EntryRef entry) {
        WindowsTrashEntryHandle windowsHandle = windowsHandle(entry);
        if (windowsHandle != null) {
            return windowsHandle.originalPath();
        }
        if (!supportsTrashInfoRestore()) {
            return Optional.empty();
        }
        TrashHandle handle = handle(entry);
        return restoreTarget(handle);
    }

    @Override
    public void restoreFromTrash(EntryRef entry) throws IOException {
        WindowsTrashEntryHandle windowsHandle = windowsHandle(entry);
        if (windowsHandle != null) {
            Optional<Path> target = windowsHandle.originalPath();
            if (target.isEmpty()) {
                throw new IOException(I18n.tr("error.trash_restore_not_supported"));
            }
            // Windows restore refuses to overwrite an existing original; the backend itself
            // performs the move.
            if (Files.exists(target.get())) {
                throw new IOException(I18n.tr("error.trash_restore_target_exists", target.get()));
            }
            windowsRecycleBinBackend.restore(windowsHandle.id());
            return;
        }
        TrashHandle handle = handle(entry);
        // The handle may be null here; restoreTarget returns empty for it, which surfaces as
        // restore-not-supported.
        if (!supportsTrashInfoRestore()) {
            throw new IOException(I18n.tr("error.trash_restore_not_supported"));
        }
        Path target = restoreTarget(handle).orElseThrow(() -> new IOException(I18n.tr("error.trash_restore_not_supported")));
        restoreLocal(handle, target);
    }

    @Override
    public boolean canRestoreFromTrashTo(EntryRef entry, Path target) {
        // Restoring under a different name is offered only for .trashinfo-based items, never for
        // Windows items.
        if (!supportsTrashInfoRestore() || target == null || windowsHandle(entry) != null) {
            return false;
        }
        Optional<Path> originalTarget = trashRestoreTarget(entry);
        if (originalTarget.isEmpty()) {
            return false;
        }
        // The chosen target must share the original's parent directory, so only the name may
        // change: with original /home/u/docs/a.txt, /home/u/docs/a (1).txt is accepted but
        // /home/u/other/a.txt is not.
        Path originalParent = normalize(originalTarget.get().getParent());
        Path targetParent = normalize(target.getParent());
        return originalParent != null && samePath(originalParent, targetParent);
    }

    @Override
    public void restoreFromTrash(EntryRef entry, Path target) throws IOException {
        if (!canRestoreFromTrashTo(entry, target)) {
            throw new IOException(I18n.tr("error.trash_restore_not_supported"));
        }
        TrashHandle handle = handle(entry);
        // The already checked target is normalized before the move, matching the form used by the
        // parent comparison.
        restoreLocal(handle, normalize(target));
    }

    /**
     * Needs an existing parent directory and a free target name; Files.move without options fails
     * rather than replacing anything.
     */
    private void restoreLocal(TrashHandle handle, Path target) throws IOException {
        if (handle == null || handle.path() == null || target == null) {
            throw new IOException(I18n.tr("error.trash_restore_not_supported"));
        }
        Path parent = target.getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            throw new IOException(I18n.tr("error.trash_restore_parent_missing", parent == null ? target : parent));
        }
        if (Files.exists(target)) {
            throw new IOException(I18n.tr("error.trash_restore_target_exists", target));
        }
        // The item is moved before its info file is touched, so a failed move leaves both in place
        // and the item stays restorable.
        Files.move(handle.path(), target);
        Path infoPath = trashInfoPath(handle);
        if (infoPath != null) {
            try {
                Files.deleteIfExists(infoPath);
            } catch (IOException ignored) {
                // The item was already restored; a leftover metadata file is not an error.
            }
        }
    }

    @Override
    public void delete(EntryRef entry) throws IOException {
        WindowsTrashEntryHandle windowsHandle = windowsHandle(entry);
        if (windowsHandle != null) {
            // Windows deletion is permanent via the backend and must be allowed by it first.
            if (!windowsRecycleBinBackend.canDelete(windowsHandle.id())) {
                throw new IOException(I18n.tr("error.trash_delete_not_supported"));
            }
            windowsRecycleBinBackend.delete(windowsHandle.id());
            return;
        }
        // The Windows root itself cannot be deleted.
        if (isWindowsRootEntry(entry)) {
            throw new IOException(I18n.tr("error.trash_not_supported"));
        }
        TrashHandle handle = handle(entry);
        // The handle path must still lie within its root before anything is removed.
        if (handle == null || !isInside(handle.root(), handle.path())) {
            throw new IOException(VfsMessages.invalidSource());
        }
        // Files.deleteIfExists fails on a non-empty directory; for these local entries
        // deleteHandlesDescendants reports false.
        Files.deleteIfExists(handle.path());
        // Only items directly under a root own a .trashinfo file; nested paths are parts of a
        // trashed directory.
        if (isTopLevelTrashEntry(handle)) {
            Path infoPath = trashInfoPath(handle);
            if (infoPath != null) {
                Files.deleteIfExists(infoPath);
            }
        }
    }

    @Override
    public boolean deleteHandlesDescendants(EntryRef entry) {
        // Reports true only for Windows items, which the backend deletes as a whole in one call.
        return windowsHandle(entry) != null;
    }

    @Override
    public boolean canExport(EntryRef entry) {
        // Export is never allowed, so validateExport always throws.
        return false;
    }

    @Override
    public void validateExport(EntryRef entry) throws IOException {
        if (!canExport(entry)) {
            throw new IOException(I18n.tr("error.trash_export_not_supported"));
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        // Both roots show just the localized trash label.
        if (isWindowsRootEntry(entry)) {
            return I18n.tr("panel.trash_path");
        }
        if (isAggregateRootEntry(entry)) {
            return I18n.tr("panel.trash_path");
        }
        WindowsTrashEntryHandle windowsHandle = windowsHandle(entry);
        if (windowsHandle != null) {
            // Windows items display as the label followed by the entry's display name, e.g.
            // "<label>/report.txt".
            return I18n.tr("panel.trash_path") + "/" + windowsHandle.displayName();
        }
        TrashHandle handle = handle(entry);
        // Foreign entries display as an empty string.
        return handle == null ? "" : displayPath(handle.root(), handle.path());
    }

    @Override
    public boolean persistsLocation(PanelLocation location, EntryLocationPersistencePurpose purpose) {
        // Both roots always persist; a directory persists only while it still resolves under its
        // root.
        if (isWindowsRootLocation(location) || isAggregateRootLocation(location)) {
            return true;
        }
        return directoryHandle(location) != null;
    }

    @Override
    public String persistenceKey(PanelLocation location) {
        if (isWindowsRootLocation(location) || isAggregateRootLocation(location)) {
            // Both roots share the key "trash:"; locationFromPersistenceKey maps it to whichever
            // root the current mode uses.
            return ID + ":";
        }
        TrashHandle handle = directoryHandle(location);
        // Locations that no longer resolve fall back to the interface's default key.
        return handle == null ? EntryProvider.super.persistenceKey(location) : persistenceKey(handle.root(), handle.path());
    }

    @Override
    public boolean canReuseLocationHandle(PanelLocation location) {
        if (isWindowsRootLocation(location) || isAggregateRootLocation(location)) {
            return true;
        }
        return directoryHandle(location) != null;
    }

    public Optional<PanelLocation> defaultLocation() {
        // Windows mode opens the recycle bin; otherwise the aggregate root, but only if at least
        // one trash root was found.
        if (windowsRecycleBinBackend.available()) {
            return Optional.of(windowsRootLocation());
        }
        return availableTrashRoots().isEmpty() ? Optional.empty() : Optional.of(aggregateRootLocation());
    }

    public PanelLocation locationFromPersistenceKey(String text) {
        // The "trash:" prefix is matched case-insensitively after trimming, so "TRASH:/x" is
        // accepted.
        if (text == null || !text.trim().regionMatches(true, 0, ID + ":", 0, ID.length() + 1)) {
            return null;
        }
        if (windowsRecycleBinBackend.available()) {
            // In Windows mode only an empty, "/" or "\" suffix is accepted, since the backend has
            // no subdirectories.
            String suffix = text.trim().substring(ID.length() + 1).trim();
            if (!suffix.isBlank() && !"/".equals(suffix) && !"\\".equals(suffix)) {
                return null;
            }
            return windowsRootLocation();
        }
        String suffix = text.trim().substring(ID.length() + 1).trim();
        // An empty or bare-separator suffix restores the default location, the aggregate root in
        // this mode.
        if (suffix.isBlank() || "/".equals(suffix) || "\\".equals(suffix)) {
            return defaultLocation().orElse(null);
        }
        // A suffix starting with "@" names a specific root; other suffixes, and rooted ones that
        // fail to resolve, are read as paths relative to the default root.
        PanelLocation rootedLocation = locationFromRootedPersistenceSuffix(suffix);
        if (rootedLocation != null) {
            return rootedLocation;
        }
        Optional<TrashRoot> defaultRoot = defaultTrashRoot();
        if (defaultRoot.isEmpty()) {
            return null;
        }
        // The target must be an existing directory under the default root: "trash:/a/b" gives
        // <default root>/a/b, while "trash:/../x" normalizes outside and gives null.
        Path target = resolvePersistenceTarget(defaultRoot.get().path(), suffix);
        return target == null || !Files.isDirectory(target) || !isInside(defaultRoot.get().path(), target)
            ? null
            : locationForDirectory(defaultRoot.get().path(), target);
    }

    public String defaultUnavailableMessage() {
        // On Windows the backend supplies the message; elsewhere the default-root message is shown
        // only when no trash root at all was found, and an empty string otherwise.
        if (PlatformSupport.isWindows()) {
            return windowsRecycleBinBackend.unavailableMessage();
        }
        if (availableTrashRoots().isEmpty()) {
            return defaultRootAvailability().unavailableMessage();
        }
        return "";
    }

    private Optional<TrashRoot> defaultTrashRoot() {
        // Only the supplier's root carries the defaultRoot flag, and only while it passes the
        // availability checks.
        return availableTrashRoots().stream()
            .filter(TrashRoot::defaultRoot)
            .findFirst();
    }

    private List<TrashRoot> availableTrashRoots() {
        // Windows mode has no filesystem trash roots at all.
        if (windowsRecycleBinBackend.available()) {
            return List.of();
        }
        // Keyed by normalized path in insertion order: the default root stays first, and a volume
        // trash equal to it is not added twice.
        Map<Path, TrashRoot> roots = new LinkedHashMap<>();
        // The default root gets a blank label, so it displays as the bare trash label.
        defaultRootAvailability().root().ifPresent(root -> roots.put(root, new TrashRoot(root, "", true)));
        for (VolumeRoot volumeRoot : safeVolumeRoots()) {
            Path rootPath = normalize(volumeRoot.rootPath());
            if (rootPath == null) {
                continue;
            }
            for (Path trashRoot : volumeTrashRoots(rootPath)) {
                Path normalizedTrashRoot = normalize(trashRoot);
                // Volume trash roots are skipped if already known or not listable.
                if (normalizedTrashRoot == null
                    || roots.containsKey(normalizedTrashRoot)
                    || !listableDirectoryPredicate.test(normalizedTrashRoot)) {
                    continue;
                }
                roots.put(
                    normalizedTrashRoot,
                    new TrashRoot(normalizedTrashRoot, effectiveVolumeDisplayName(volumeRoot, rootPath), false));
            }
        }
        // Returns an immutable snapshot; nothing is cached between calls.
        return List.copyOf(roots.values());
    }

    private List<VolumeRoot> safeVolumeRoots() {
        try {
            // Supplier failures are treated as having no volumes, so the default root still works.
            List<VolumeRoot> roots = volumeRootSupplier.get();
            return roots == null ? List.of() : roots;
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    private List<Path> volumeTrashRoots(Path volumeRoot) {
        if (volumeRoot == null || !Files.isDirectory(volumeRoot)) {
            return List.of();
        }
        // macOS looks for per-volume .Trashes, Windows has no per-volume roots here, and every
        // other platform uses the freedesktop layout.
        if (PlatformSupport.isMacOs()) {
            return macVolumeTrashRoots(volumeRoot);
        }
        if (PlatformSupport.isWindows()) {
            return List.of();
        }
        return freedesktopVolumeTrashRoots(volumeRoot);
    }

    private static List<Path> macVolumeTrashRoots(Path volumeRoot) {
        // Every subdirectory of <volume>/.Trashes becomes its own trash root.
        Path trashes = volumeRoot.resolve(".Trashes");
        if (!Files.isDirectory(trashes)) {
            return List.of();
        }
        try (var stream = Files.list(trashes)) {
            return stream
                .filter(Files::isDirectory)
                .map(TrashEntryProvider::normalize)
                .toList();
        } catch (IOException | RuntimeException ignored) {
            // A volume whose .Trashes cannot be listed contributes no roots.
            return List.of();
        }
    }

    private static List<Path> freedesktopVolumeTrashRoots(Path volumeRoot) {
        List<Path> roots = new ArrayList<>();
        // Shared trash: every <volume>/.Trash/<name>/files that is a directory becomes a root.
        Path sharedTrash = volumeRoot.resolve(".Trash");
        if (Files.isDirectory(sharedTrash)) {
            try (var stream = Files.list(sharedTrash)) {
                stream
                    .map(path -> path.resolve("files"))
                    .filter(Files::isDirectory)
                    .map(TrashEntryProvider::normalize)
                    .forEach(roots::add);
            } catch (IOException | RuntimeException ignored) {
                // Keep discovering UID-specific trash roots on the same volume.
            }
        }
        // Per-user trash: every top-level entry named ".Trash-" followed by anything, e.g.
        // <volume>/.Trash-<name>/files, when its files directory exists.
        try (var stream = Files.list(volumeRoot)) {
            stream
                .filter(path -> {
                    Path fileName = path.getFileName();
                    return fileName != null && fileName.toString().startsWith(".Trash-");
                })
                .map(path -> path.resolve("files"))
                .filter(Files::isDirectory)
                .map(TrashEntryProvider::normalize)
                .forEach(roots::add);
        } catch (IOException | RuntimeException ignored) {
            // If the volume top cannot be listed, any roots already found under .Trash are still
            // returned.
            return List.copyOf(roots);
        }
        return List.copyOf(roots);
    }

    private static String effectiveVolumeDisplayName(VolumeRoot volumeRoot, Path rootPath) {
        // Without a volume label the last path segment is used, or the whole path for a filesystem
        // root such as "/", which has no file name.
        if (volumeRoot != null && volumeRoot.displayName() != null && !volumeRoot.displayName().isBlank()) {
            return volumeRoot.displayName();
        }
        Path fileName = rootPath == null ? null : rootPath.getFileName();
        return fileName == null ? String.valueOf(rootPath) : fileName.toString();
    }

    private TrashRootAvailability defaultRootAvailability() {
        // The supplier may return null instead of an Optional; that and a missing directory both
        // count as no root.
        Optional<Path> candidate = Optional.ofNullable(defaultRootSupplier.get())
            .orElseGet(Optional::empty)
            .map(TrashEntryProvider::normalize)
            .filter(Files::isDirectory);
        if (candidate.isEmpty()) {
            return TrashRootAvailability.unavailable(I18n.tr("error.trash_not_supported"));
        }
        Path root = candidate.get();
        // An existing but unreadable root yields an access-denied message naming the path, with a
        // separate message key on macOS.
        if (!listableDirectoryPredicate.test(root)) {
            return TrashRootAvailability.unavailable(I18n.tr(PlatformSupport.isMacOs()
                ? "error.trash_access_denied_macos"
                : "error.trash_access_denied", root));
        }
        return TrashRootAvailability.available(root);
    }

    private PanelLocation parentOf(TrashHandle handle) {
        if (handle == null) {
            return null;
        }
        // The root directory itself has the aggregate root as parent.
        if (samePath(handle.root(), handle.path())) {
            return aggregateRootLocation();
        }
        Path parent = normalize(handle.path().getParent());
        // Parents that are missing or outside the root give null.
        if (parent == null || !isInside(handle.root(), parent) || !Files.isDirectory(parent)) {
            return null;
        }
        // A directory directly under a root also goes up to the aggregate root, so upward
        // navigation skips the root directory's own location.
        if (samePath(handle.root(), parent)) {
            return aggregateRootLocation();
        }
        return locationForDirectory(handle.root(), parent);
    }

    private PanelLocation locationForDirectory(Path root, Path directory) {
        Path normalizedRoot = normalize(root);
        Path normalizedDirectory = normalize(directory);
        // A root not in the current list is wrapped as a non-default root with a blank label, so
        // its display falls back to the bare label.
        TrashRoot trashRoot = trashRoot(normalizedRoot).orElse(new TrashRoot(normalizedRoot, "", false));
        return locationForDirectory(trashRoot, normalizedDirectory);
    }

    private PanelLocation locationForDirectory(TrashRoot root, Path directory) {
        Path normalizedRoot = normalize(root.path());
        Path normalizedDirectory = normalize(directory);
        // Rebuilt around the normalized path while keeping the label and default flag.
        TrashRoot normalizedTrashRoot = new TrashRoot(normalizedRoot, root.displayName(), root.defaultRoot());
        EntryRef entry = entryForPath(normalizedRoot, normalizedDirectory);
        return new PanelLocation(
            this,
            new TrashHandle(normalizedRoot, normalizedDirectory),
            displayPath(normalizedTrashRoot, normalizedDirectory),
            normalizedDirectory,
            entry);
    }

    private PanelLocation aggregateRootLocation() {
        // The aggregate root has no local path; its entry key "trash:" equals its persistence key.
        EntryRef entry = new EntryRef(this, new TrashAggregateRootHandle(), ID + ":", null);
        return new PanelLocation(this, new TrashAggregateRootHandle(), I18n.tr("panel.trash_path"), null, entry);
    }

    private EntryRef entryForPath(Path root, Path path) {
        Path normalizedRoot = normalize(root);
        Path normalizedPath = normalize(path);
        return new EntryRef(
            this,
            new TrashHandle(normalizedRoot, normalizedPath),
            stableKey(normalizedRoot, normalizedPath),
            normalizedPath);
    }

    /**
     * Flags control cost: list and aggregate listing request both navigation targets and formatted
     * attributes, change tokens only attributes, listChildren neither.
     */
    private FileItem readItemSafely(Path root, Path path, boolean includeNavigationTarget, boolean includeAttributes) {
        Path normalizedRoot = normalize(root);
        TrashRoot trashRoot = trashRoot(normalizedRoot).orElse(new TrashRoot(normalizedRoot, "", false));
        return readItemSafely(trashRoot, path, includeNavigationTarget, includeAttributes);
    }

    private FileItem readItemSafely(
        TrashRoot root,
        Path path,
        boolean includeNavigationTarget,
        boolean includeAttributes) {
        try {
            Path normalizedRoot = normalize(root.path());
            Path normalizedPath = normalize(path);
            // Any I/O or runtime failure while reading the item makes the method return null, and
            // every caller filters nulls out.
            BasicFileAttributes attrs = FileUtils.readAttributes(normalizedPath);
            EntryRef entry = entryForPath(normalizedRoot, normalizedPath);
            PanelLocation navigationTarget = includeNavigationTarget && attrs.isDirectory()
                ? locationForDirectory(
                    new TrashRoot(normalizedRoot, root.displayName(), root.defaultRoot()),
                    normalizedPath)
                : null;
            // A filesystem root has no file name, so the full path text is used instead.
            String fileName = normalizedPath.getFileName() == null
                ? normalizedPath.toString()
                : normalizedPath.getFileName().toString();
            return FileItem.from(
                entry,
                navigationTarget,
                fileName,
                attrs.size(),
                attrs.lastModifiedTime().toInstant(),
                includeAttributes ? FileUtils.formatAttributes(normalizedPath, attrs) : "",
                attrs.isDirectory());
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    private List<FileItem> aggregateItems(boolean showHiddenFiles) throws IOException {
        List<FileItem> items = new ArrayList<>();
        // Each root is listed independently and contributes its top-level items to one flat list,
        // without parent rows.
        for (TrashRoot root : availableTrashRoots()) {
            try (var stream = Files.list(root.path())) {
                items.addAll(stream
                    .filter(path -> showHiddenFiles || !isHidden(path))
                    .map(path -> readItemSafely(root, path, true, true))
                    .filter(item -> item != null && item.exists())
                    .toList());
            } catch (IOException | RuntimeException ignored) {
                // An unreadable trash root is skipped so the remaining roots are still listed.
            }
        }
        // stableKey breaks ties, so equal names from different roots keep a fixed order between
        // refreshes.
        return items.stream()
            .sorted(defaultComparator().thenComparing(FileItem::stableKey))
            .toList();
    }

    private PanelLocation windowsRootLocation() {
        // The Windows root's entry key is "trash:windows" and it has no local path.
        EntryRef entry = new EntryRef(this, new WindowsTrashRootHandle(), ID + ":windows", null);
        return new PanelLocation(this, new WindowsTrashRootHandle(), I18n.tr("panel.trash_path"), null, entry);
    }

    private List<FileItem> windowsItems() throws IOException {
        // Backend listing failures propagate as IOException to the caller.
        return windowsRecycleBinBackend.list().stream()
            .map(this::fileItemForWindowsRecycleBinEntry)
            .sorted(defaultComparator())
            .toList();
    }

    private FileItem fileItemForWindowsRecycleBinEntry(WindowsRecycleBinEntry entry) {
        // Windows items have no navigation target and no attribute text, and their deletion time
        // is shown as the modified time.
        return FileItem.from(
            entryForWindowsRecycleBinEntry(entry),
            null,
            entry.displayName(),
            entry.sizeBytes(),
            entry.deletedAt(),
            "",
            entry.directory());
    }

    private EntryRef entryForWindowsRecycleBinEntry(WindowsRecycleBinEntry entry) {
        // Entry key "trash:windows!<id>" with no local path; the handle keeps id, name and
        // original path for restore and delete.
        return new EntryRef(
            this,
            new WindowsTrashEntryHandle(entry.id(), entry.displayName(), entry.originalPath()),
            ID + ":windows!" + entry.id(),
            null);
    }

    private boolean isWindowsRootLocation(PanelLocation location) {
        // These four checks include backend availability, so Windows handles are recognized only
        // while the backend reports available and aggregate handles only while it does not.
        return windowsRecycleBinBackend.available()
            && location != null
            && location.provider() == this
            && location.handle() instanceof WindowsTrashRootHandle;
    }

    private boolean isWindowsRootEntry(EntryRef entry) {
        return windowsRecycleBinBackend.available()
            && entry != null
            && entry.provider() == this
            && entry.handle() instanceof WindowsTrashRootHandle;
    }

    private boolean isAggregateRootLocation(PanelLocation location) {
        return !windowsRecycleBinBackend.available()
            && location != null
            && location.provider() == this
            && location.handle() instanceof TrashAggregateRootHandle;
    }

    private boolean isAggregateRootEntry(EntryRef entry) {
        return !windowsRecycleBinBackend.available()
            && entry != null
            && entry.provider() == this
            && entry.handle() instanceof TrashAggregateRootHandle;
    }

    /**
     * Adds two checks to handle(location): the directory must exist and lie within its root.
     */
    private TrashHandle directoryHandle(PanelLocation location) {
        TrashHandle handle = handle(location);
        if (handle == null || !Files.isDirectory(handle.path()) || !isInside(handle.root(), handle.path())) {
            return null;
        }
        return handle;
    }

    /**
     * Non-null only for this provider's own TrashHandle; other providers' locations and other
     * handle types give null.
     */
    private TrashHandle handle(PanelLocation location) {
        return location != null
            && location.provider() == this
            && location.handle() instanceof TrashHandle handle
            ? handle
            : null;
    }

    private TrashHandle handle(EntryRef entry) {
        return entry != null
            && entry.provider() == this
            && entry.handle() instanceof TrashHandle handle
            ? handle
            : null;
    }

    private WindowsTrashEntryHandle windowsHandle(EntryRef entry) {
        return windowsRecycleBinBackend.available()
            && entry != null
            && entry.provider() == this
            && entry.handle() instanceof WindowsTrashEntryHandle handle
            ? handle
            : null;
    }

    /**
     * Directories first, since reversing the Boolean order puts true before false, then lower-case
     * extension, then lower-case name: "b.TXT", "a.png", "docs" sort as docs, a.png, b.TXT.
     */
    private static Comparator<FileItem> defaultComparator() {
        return Comparator
            .comparing(FileItem::directory)
            .reversed()
            .thenComparing(item -> item.directory() ? "" : item.extension().toLowerCase(Locale.ROOT))
            .thenComparing(item -> item.name().toLowerCase(Locale.ROOT));
    }

    private static String stableKey(Path root, Path path) {
        // Root /t/files with path /t/files/d/x gives "trash:/t/files!d/x"; the root itself gives
        // "trash:/t/files!/"; backslashes become slashes.
        String relative = samePath(root, path)
            ? "/"
            : root.relativize(path).toString().replace('\\', '/');
        return ID + ":" + root + "!" + relative;
    }

    private String persistenceKey(Path root, Path path) {
        // Keys under the default root stay readable and relative; any other root is identified by
        // an encoded token.
        if (isDefaultRoot(root)) {
            if (samePath(root, path)) {
                return ID + ":";
            }
            // For example "trash:/d/x" for <default root>/d/x.
            return ID + ":/" + root.relativize(path).toString().replace('\\', '/');
        }
        String encodedRoot = encodeRootToken(root);
        if (samePath(root, path)) {
            // For example "trash:@<token>" for a volume root and "trash:@<token>/d/x" below it.
            return ID + ":" + ROOT_TOKEN_PREFIX + encodedRoot;
        }
        return ID + ":" + ROOT_TOKEN_PREFIX + encodedRoot + "/" + root.relativize(path).toString().replace('\\', '/');
    }

    private String displayPath(Path root, Path path) {
        TrashRoot trashRoot = trashRoot(root).orElse(new TrashRoot(normalize(root), "", false));
        return displayPath(trashRoot, path);
    }

    private String displayPath(TrashRoot root, Path path) {
        // The prefix is the trash label, or label/volume name for non-default roots.
        String prefix = displayRootPath(root);
        if (samePath(root.path(), path)) {
            return prefix;
        }
        // For example "<label>/<volume>/d/x".
        return prefix + "/" + root.path().relativize(path).toString().replace('\\', '/');
    }

    private String displayRootPath(TrashRoot root) {
        String rootLabel = I18n.tr("panel.trash_path");
        if (root.defaultRoot()) {
            return rootLabel;
        }
        // A blank volume label falls back to the bare trash label.
        return Optional.of(root.displayName())
            .filter(label -> label != null && !label.isBlank())
            .map(label -> rootLabel + "/" + label)
            .orElse(rootLabel);
    }

    private boolean isDefaultRoot(Path root) {
        // A root counts as default only if it is in the current list and flagged so.
        return trashRoot(root).filter(TrashRoot::defaultRoot).isPresent();
    }

    private Optional<TrashRoot> trashRoot(Path root) {
        // Re-runs root discovery on each call, so labels and default flags reflect the current
        // volumes.
        Path normalizedRoot = normalize(root);
        return availableTrashRoots().stream()
            .filter(candidate -> samePath(candidate.path(), normalizedRoot))
            .findFirst();
    }

    private PanelLocation locationFromRootedPersistenceSuffix(String suffix) {
        if (suffix == null || !suffix.startsWith(ROOT_TOKEN_PREFIX)) {
            return null;
        }
        String rooted = suffix.substring(ROOT_TOKEN_PREFIX.length());
        // Either "/" or "\" may separate the root token from the relative path.
        int slash = firstSlash(rooted);
        String encodedRoot = slash < 0 ? rooted : rooted.substring(0, slash);
        if (encodedRoot.isBlank()) {
            return null;
        }
        // Undecodable tokens give null, and the decoded root must be one of the currently
        // available roots.
        Path decodedRoot = decodeRootToken(encodedRoot);
        if (decodedRoot == null) {
            return null;
        }
        Optional<TrashRoot> root = trashRoot(decodedRoot);
        if (root.isEmpty()) {
            return null;
        }
        // For "@<token>/d/x" the relative part is "d/x"; with no separator it is empty, which
        // resolves to the root itself.
        String relative = slash < 0 ? "" : rooted.substring(slash + 1);
        Path target = resolvePersistenceTarget(root.get().path(), relative);
        return target == null || !Files.isDirectory(target) || !isInside(root.get().path(), target)
            ? null
            : locationForDirectory(root.get().path(), target);
    }

    /**
     * Returns the earlier of the first "/" or "\" position, or -1 if neither occurs.
     */
    private static int firstSlash(String text) {
        int slash = text.indexOf('/');
        int backslash = text.indexOf('\\');
        if (slash < 0) {
            return backslash;
        }
        if (backslash < 0) {
            return slash;
        }
        return Math.min(slash, backslash);
    }

    private static String encodeRootToken(Path root) {
        // URL-safe Base64 without padding uses "-" and "_" instead of "+" and "/", so the token
        // never contains a separator and firstSlash splits it cleanly.
        String text = normalize(root).toString();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Path decodeRootToken(String encodedRoot) {
        try {
            // Malformed Base64 throws IllegalArgumentException, which is caught and gives null.
            byte[] decoded = Base64.getUrlDecoder().decode(encodedRoot);
            String text = new String(decoded, StandardCharsets.UTF_8);
            return text.isBlank() ? null : normalize(Path.of(text));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Uses the first "Path=" line of the .trashinfo file. A relative value is resolved against the
     * volume top directory for a per-volume trash, otherwise against user.home. A missing file,
     * unreadable file or empty value gives an empty result rather than an error.
     */
    private Optional<Path> restoreTarget(TrashHandle handle) {
        // Nested paths inside a trashed directory have no info file of their own.
        if (!isTopLevelTrashEntry(handle)) {
            return Optional.empty();
        }
        Path infoPath = trashInfoPath(handle);
        if (infoPath == null || !Files.isRegularFile(infoPath)) {
            return Optional.empty();
        }
        try {
            String pathValue = Files.readAllLines(infoPath, StandardCharsets.UTF_8).stream()
                .filter(line -> line != null && line.startsWith("Path="))
                .map(line -> line.substring("Path=".length()))
                .findFirst()
                .orElse("");
            // Relative values are resolved against the volume top or the home directory chosen by
            // restoreBaseDirectory.
            Path target = pathFromTrashInfoValue(pathValue, restoreBaseDirectory(handle.root()));
            return target == null ? Optional.empty() : Optional.of(target);
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static boolean isTopLevelTrashEntry(TrashHandle handle) {
        // True when the item's parent is exactly its root, i.e. it was trashed directly into the
        // files directory.
        return handle != null
            && handle.root() != null
            && handle.path() != null
            && samePath(handle.root(), normalize(handle.path().getParent()));
    }

    private static Path trashInfoPath(TrashHandle handle) {
        if (handle == null || handle.root() == null || handle.path() == null || handle.path().getFileName() == null) {
            return null;
        }
        // The info directory is a sibling of the files root: <...>/Trash/files/a.txt maps to
        // <...>/Trash/info/a.txt.trashinfo.
        Path infoDirectory = handle.root().resolveSibling("info");
        return infoDirectory.resolve(handle.path().getFileName() + ".trashinfo");
    }

    private static Path restoreBaseDirectory(Path root) {
        // The trash directory is the root's parent, the one that holds files and info.
        Path trashDirectory = root == null ? null : root.getParent();
        Path trashName = trashDirectory == null ? null : trashDirectory.getFileName();
        // For <volume>/.Trash-<name>/files the base is <volume>.
        if (trashName != null && trashName.toString().startsWith(".Trash-") && trashDirectory.getParent() != null) {
            return trashDirectory.getParent();
        }
        // For <volume>/.Trash/<name>/files the base is <volume>.
        Path shared = trashDirectory == null ? null : trashDirectory.getParent();
        if (shared != null && shared.getFileName() != null && ".Trash".equals(shared.getFileName().toString())
            && shared.getParent() != null) {
            return shared.getParent();
        }
        // Any other root, including the default home trash, resolves relative values against
        // user.home.
        return Path.of(System.getProperty("user.home"));
    }

    private static Path pathFromTrashInfoValue(String pathValue, Path baseDirectory) {
        if (pathValue == null || pathValue.isBlank()) {
            return null;
        }
        // The value is trimmed and percent-decoded before use; a value that decodes to blank gives
        // null.
        String decoded = percentDecode(pathValue.trim());
        if (decoded == null || decoded.isBlank()) {
            return null;
        }
        Path target = Path.of(decoded);
        if (!target.isAbsolute()) {
            // For example "docs/a%20b.txt" with base /mnt/v becomes /mnt/v/docs/a b.txt.
            target = baseDirectory.resolve(target);
        }
        return normalize(target);
    }

    private static String percentDecode(String text) {
        StringBuilder decoded = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            // A "%" followed by fewer than two characters is copied literally.
            if (current != '%' || index + 2 >= text.length()) {
                decoded.append(current);
                continue;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int cursor = index;
            // Consecutive %XX triples are gathered into one byte run and decoded together, so
            // multi-byte UTF-8 survives: "%C3%A9" becomes "é".
            while (cursor + 2 < text.length() && text.charAt(cursor) == '%') {
                int value = hexByte(text.charAt(cursor + 1), text.charAt(cursor + 2));
                if (value < 0) {
                    // The first invalid hex pair ends the run; the bytes gathered so far are still
                    // decoded.
                    break;
                }
                bytes.write(value);
                cursor += 3;
            }
            if (bytes.size() > 0) {
                decoded.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // cursor points past the last consumed triple; index is set one before it because
                // the loop increments.
                index = cursor - 1;
            } else {
                // With no valid triple, as in "%zz", only the "%" is copied here and the following
                // characters are copied on later iterations.
                decoded.append(current);
            }
        }
        return decoded.toString();
    }

    private static int hexByte(char high, char low) {
        int highValue = hexValue(high);
        int lowValue = hexValue(low);
        // Combines two hex digits into one byte value, e.g. ('4', '1') gives 65, or -1 if either
        // is not a hex digit.
        return highValue < 0 || lowValue < 0 ? -1 : highValue * 16 + lowValue;
    }

    private static int hexValue(char value) {
        if (value >= '0' && value <= '9') {
            return value - '0';
        }
        if (value >= 'a' && value <= 'f') {
            return 10 + value - 'a';
        }
        if (value >= 'A' && value <= 'F') {
            return 10 + value - 'A';
        }
        return -1;
    }

    private static Path resolvePersistenceTarget(Path root, String suffix) {
        // A null or blank suffix means the root itself.
        if (root == null || suffix == null || suffix.isBlank()) {
            return root;
        }
        String relative = suffix;
        // Leading separators are stripped, so "/d/x" and "\d\x" are both treated as relative.
        while (relative.startsWith("/") || relative.startsWith("\\")) {
            relative = relative.substring(1);
        }
        if (relative.isBlank()) {
            return root;
        }
        Path relativePath = Path.of(relative);
        // A remainder that is still absolute, such as a drive-qualified path on Windows, is
        // rejected.
        if (relativePath.isAbsolute()) {
            return null;
        }
        // Normalized so that callers' isInside checks can catch ".." segments that lead outside
        // the root.
        return normalize(root.resolve(relativePath));
    }

    private static boolean isHidden(Path path) {
        try {
            // If hidden status cannot be determined, the file is treated as visible.
            return Files.isHidden(path);
        } catch (IOException ignored) {
            return false;
        }
    }

    private static boolean isListableDirectory(Path path) {
        if (path == null || !Files.isDirectory(path)) {
            return false;
        }
        // Opening a directory stream proves read permission; the stream is closed immediately by
        // try-with-resources.
        try (DirectoryStream<Path> ignored = Files.newDirectoryStream(path)) {
            return true;
        } catch (IOException | SecurityException ignored) {
            return false;
        }
    }

    private String pathItemsChangeToken(Path root, Path directory, boolean showHiddenFiles) throws IOException {
        // Items are read without navigation targets; only stable key, name, size, modification
        // time and directory flag enter the token.
        try (var stream = Files.list(directory)) {
            List<FileItem> entries = stream
                .filter(path -> showHiddenFiles || !isHidden(path))
                .map(path -> readItemSafely(root, path, false, true))
                .filter(item -> item != null && item.exists())
                .toList();
            return itemsChangeToken(entries);
        }
    }

    /**
     * Builds a "count=N" header followed by the sorted per-item lines, so listing order does not
     * matter and any change to those fields changes the token; two items give "count=2\n<a>\n<b>".
     */
    static String itemsChangeToken(List<FileItem> items) {
        List<FileItem> effectiveItems = items == null ? List.of() : items;
        return effectiveItems.stream()
            .map(item -> item == null
                ? ""
                : item.stableKey()
                    + "|" + item.fileName()
                    + "|" + item.sizeBytes()
                    + "|" + item.modifiedAt()
                    + "|" + item.directory())
            .sorted()
            .reduce("count=" + effectiveItems.size(), (left, right) -> left + "\n" + right);
    }

    private static Optional<Path> defaultTrashRootCandidate() {
        // Without a home directory there is no default root.
        String home = System.getProperty("user.home");
        if (home == null || home.isBlank()) {
            return Optional.empty();
        }
        // Windows trash is reached through the recycle-bin backend, not a directory.
        if (PlatformSupport.isWindows()) {
            return Optional.empty();
        }
        // macOS uses ~/.Trash; other systems use the files directory of Trash under the data home.
        Path root = PlatformSupport.isMacOs()
            ? Path.of(home, ".Trash")
            : freedesktopTrashRoot(Path.of(home));
        return Optional.of(root);
    }

    private static List<VolumeRoot> defaultVolumeRoots() {
        try {
            // Volume catalog failures are treated as having no volumes.
            return new VolumeCatalogService().listVolumes().stream()
                .map(TrashEntryProvider::volumeRoot)
                .toList();
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    private static VolumeRoot volumeRoot(VolumeDescriptor volume) {
        // A null descriptor yields a null root path, which availableTrashRoots skips because
        // normalize(null) is null.
        return new VolumeRoot(
            volume == null ? null : volume.rootPath(),
            volume == null ? "" : volume.effectiveDisplayName());
    }

    private static boolean supportsTrashInfoRestore() {
        // .trashinfo-based restore is used on every platform except macOS.
        return !PlatformSupport.isMacOs();
    }

    private static WindowsRecycleBinBackend defaultWindowsRecycleBinBackend() {
        // The shell-based backend is created only on Windows; elsewhere an unavailable backend
        // keeps the provider in directory mode.
        return PlatformSupport.isWindows()
            ? new WindowsShellRecycleBinBackend()
            : WindowsRecycleBinBackend.unavailable();
    }

    private static Path freedesktopTrashRoot(Path home) {
        String xdgDataHome = System.getenv("XDG_DATA_HOME");
        Path dataHome;
        // XDG_DATA_HOME is honored only when set and absolute; an empty or relative value such as
        // "data" falls back to ~/.local/share.
        if (xdgDataHome == null || xdgDataHome.isBlank()) {
            dataHome = home.resolve(".local").resolve("share");
        } else {
            dataHome = Path.of(xdgDataHome);
            if (!dataHome.isAbsolute()) {
                dataHome = home.resolve(".local").resolve("share");
            }
        }
        return dataHome.resolve("Trash").resolve("files");
    }

    private static Path normalize(Path path) {
        if (path == null) {
            return null;
        }
        try {
            // Existing paths resolve through symlinks to their real path; if that fails, for
            // example because the path does not exist, the absolute lexically normalized path is
            // used.
            return path.toRealPath();
        } catch (IOException | SecurityException ignored) {
            return path.toAbsolutePath().normalize();
        }
    }

    private static boolean isInside(Path root, Path path) {
        // Path.startsWith compares whole name elements, so /t/files2 is not inside /t/files.
        return root != null && path != null && (samePath(root, path) || path.startsWith(root));
    }

    private static boolean samePath(Path left, Path right) {
        // Plain equality of the given Path objects, with no filesystem access; both must be
        // normalized for the result to be meaningful.
        return left != null && right != null && left.equals(right);
    }

    /**
     * Normalized absolute location handle under a host trash root.
     */
    private record TrashHandle(Path root, Path path) {
    }

    /**
     * Volume mount point and label as supplied by volumeRootSupplier; either may be null or blank.
     */
    record VolumeRoot(Path rootPath, String displayName) {
    }

    /**
     * defaultRoot marks the supplier's root, which is displayed and persisted without a volume
     * label or root token.
     */
    private record TrashRoot(Path path, String displayName, boolean defaultRoot) {
    }

    /**
     * These stateless handles are identified purely by type in the isWindowsRoot and
     * isAggregateRoot checks.
     */
    private record TrashAggregateRootHandle() {
    }

    private record WindowsTrashRootHandle() {
    }

    private record WindowsTrashEntryHandle(String id, String displayName, Optional<Path> originalPath) {
        private WindowsTrashEntryHandle {
            // Null values become empty, and a blank display name shows the id instead.
            id = id == null ? "" : id;
            displayName = displayName == null || displayName.isBlank() ? id : displayName;
            originalPath = originalPath == null ? Optional.empty() : originalPath;
        }
    }

    private record TrashRootAvailability(Optional<Path> root, String unavailableMessage) {
        /**
         * An available result carries an empty message.
         */
        private static TrashRootAvailability available(Path root) {
            return new TrashRootAvailability(Optional.of(root), "");
        }

        /**
         * A null or blank message is replaced by the generic trash-not-supported text.
         */
        private static TrashRootAvailability unavailable(String unavailableMessage) {
            return new TrashRootAvailability(
                Optional.empty(),
                unavailableMessage == null || unavailableMessage.isBlank()
                    ? I18n.tr("error.trash_not_supported")
                    : unavailableMessage);
        }
    }
}
