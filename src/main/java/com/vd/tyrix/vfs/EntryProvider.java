/*
 * Defines the contract every entry source implements: listing, navigation, file and attribute
 * changes, trash, export, sessions and persistence. Nearly every method has a default, so an
 * implementation overrides only what it supports. Operations that are not overridden throw
 * UnsupportedOperationException with a localized message naming id(). Queries that are not
 * overridden return a neutral value such as false, empty, "" or zero. Several defaults are built
 * from other methods: listChildren uses locationForEntry and list, createFile uses findChild and
 * writeFile, validateMaterialization runs validateExport before allowsMaterialization, and
 * sameConnection compares connectionId results. Callers can use supports and the can* methods to
 * check before invoking an operation.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.filesystem.StorageSpaceInfo;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Интерфейс источника записей (файловая система, архивы, FTP/SFTP/SMB/WebDAV/S3). */
public interface EntryProvider {

    /**
     * Every unsupported-operation message includes this value. EntryProviders classifies a
     * provider by comparing this string for equality.
     */
    String id();

    /**
     * The default set is empty, so supports returns false for every capability unless a provider
     * overrides this method.
     */
    default Set<EntryCapability> capabilities(PanelLocation location) {
        return EnumSet.noneOf(EntryCapability.class);
    }

    /**
     * A null location or null capability yields false without calling capabilities, so overrides
     * of capabilities never receive null from this path.
     */
    default boolean supports(PanelLocation location, EntryCapability capability) {
        return location != null && capability != null && capabilities(location).contains(capability);
    }

    /**
     * The throwing defaults use the unchecked UnsupportedOperationException, not IOException, so a
     * caller that catches only IOException lets it propagate.
     */
    default PanelLocation locationForPath(Path path) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_path_navigation_not_supported", id()));
    }

    default PanelLocation locationForEntry(EntryRef entry) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_entry_navigation_not_supported", id()));
    }

    /**
     * The result may include a ".." item; listChildren filters it out when it wants only real
     * children.
     */
    List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException;

    PanelLocation parentOf(PanelLocation location) throws IOException;

    default PanelLocation parentOf(EntryRef entry) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_parent_resolution_not_supported", id()));
    }

    /** Path observed by the local watcher for a location. */
    default Path watchPath(PanelLocation location) {
        // A null location gives null. Otherwise the location's own local path is returned
        // unchanged.
        return location == null ? null : location.localPath();
    }

    /** Optional cheap listing-signature snapshot for providers that lack local event watching. */
    default Optional<String> changeToken(PanelLocation location, boolean showHiddenFiles) throws IOException {
        // An empty result means no token is available. This matches supportsChangePolling, which
        // returns false by default.
        return Optional.empty();
    }

    default boolean supportsChangePolling(PanelLocation location) {
        return false;
    }

    /** Optional volume capacity for a location. */
    default Optional<StorageSpaceInfo> storageSpace(PanelLocation location) throws IOException {
        return Optional.empty();
    }

    /** Прямые потомки записи directory без элемента "..". */
    default List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        // This works only if locationForEntry is overridden, because the default throws. If it
        // returns null, the result is an empty list.
        PanelLocation location = locationForEntry(directoryEntry);
        if (location == null) {
            return List.of();
        }
        // Null items and the ".." item are dropped, so a listing of [.., a, b] becomes [a, b].
        // Stream.toList returns an unmodifiable list.
        return list(location, showHiddenFiles)
                .stream()
                .filter(item -> item != null && !"..".equals(item.name()))
                .toList();
    }

    default EntryRef findChild(PanelLocation directory, String childName) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_child_lookup_not_supported", id()));
    }

    default PanelLocation childDirectoryLocation(PanelLocation directory, String childName) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_child_directory_resolution_not_supported", id()));
    }

    default void createDirectory(PanelLocation directory, String name) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_directory_creation_not_supported", id()));
    }

    default void rename(EntryRef entry, String newName) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_rename_not_supported", id()));
    }

    default EntryAttributes readAttributes(EntryRef entry) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_attribute_read_not_supported", id()));
    }

    default void applyAttributes(EntryRef entry, EntryAttributes attributes) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_attribute_write_not_supported", id()));
    }

    /**
     * The default false matches applyPermissionsRecursively, which throws unless overridden.
     */
    default boolean supportsRecursivePermissionApply(EntryRef entry) {
        return false;
    }

    default void applyPermissionsRecursively(
            EntryRef entry, EntryAttributes template, PermissionApplyScope scope) throws IOException {
        throw new UnsupportedOperationException(
                I18n.tr("error.provider_recursive_permission_apply_not_supported", id()));
    }

    default void delete(EntryRef entry) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_delete_not_supported", id()));
    }

    default boolean deleteHandlesDescendants(EntryRef entry) {
        return false;
    }

    default boolean canMoveToTrash(EntryRef entry) {
        return false;
    }

    default void moveToTrash(EntryRef entry) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_move_to_trash_not_supported", id()));
    }

    default boolean canRestoreFromTrash(EntryRef entry) {
        return false;
    }

    default Optional<Path> trashRestoreTarget(EntryRef entry) {
        return Optional.empty();
    }

    default void restoreFromTrash(EntryRef entry) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_restore_from_trash_not_supported", id()));
    }

    default boolean canRestoreFromTrashTo(EntryRef entry, Path target) {
        return false;
    }

    default void restoreFromTrash(EntryRef entry, Path target) throws IOException {
        throw new UnsupportedOperationException(
                I18n.tr("error.provider_restore_from_trash_to_target_not_supported", id()));
    }

    default boolean canExport(EntryRef entry) {
        // This is an identity check. The entry must be owned by this exact provider instance, and
        // a null entry fails.
        return entry != null && entry.provider() == this;
    }

    default void validateExport(EntryRef entry) throws IOException {
        if (!canExport(entry)) {
            // For a null entry, displayEntryPath returns "", so the message has an empty path.
            throw new IOException(I18n.tr("error.invalid_source", displayEntryPath(entry)));
        }
    }

    default boolean allowsMaterialization(EntryRef entry, EntryMaterializationPurpose purpose) {
        return entry != null && entry.provider() == this && purpose != null;
    }

    default void validateMaterialization(EntryRef entry, EntryMaterializationPurpose purpose)
            throws IOException {
        // The export check runs first. A null or foreign entry therefore fails with the
        // invalid-source message before the materialization check is reached.
        validateExport(entry);
        if (!allowsMaterialization(entry, purpose)) {
            throw new IOException(I18n.tr("error.txvault_internal_materialization_forbidden"));
        }
    }

    default InputStream openInput(EntryRef entry) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_input_streaming_not_supported", id()));
    }

    default void writeFile(PanelLocation directory, String fileName, InputStream input) throws IOException {
        throw new UnsupportedOperationException(I18n.tr("error.provider_file_write_not_supported", id()));
    }

    /** Creates a new file under directory; fails if an entry with that name already exists. */
    default void createFile(PanelLocation directory, String fileName, InputStream input) throws IOException {
        // This relies on findChild returning null for an absent name. Both findChild and writeFile
        // must be overridden, because either default throws before anything is written.
        if (findChild(directory, fileName) != null) {
            throw new IOException(I18n.tr("error.target_already_exists", fileName));
        }
        writeFile(directory, fileName, input);
    }

    default EntryMutationTransaction beginMutationTransaction(PanelLocation location) throws IOException {
        // The default returns the no-op transaction from EntryMutationTransaction.none().
        return EntryMutationTransaction.none();
    }

    default EntryTransferTarget openTransferTarget(PanelLocation location) throws IOException {
        // The default target sends each call back to the provider of the directory or entry it is
        // given.
        return EntryTransferTarget.providerBacked();
    }

    default String displayEntryPath(EntryRef entry) {
        if (entry == null) {
            return "";
        }
        // The local path is preferred. stableKey is the fallback, and it is never null because the
        // EntryRef constructor rejects null.
        return entry.localPath() == null ? entry.stableKey() : entry.localPath().toString();
    }

    default PanelLocation bindLocationToPanel(PanelLocation location, String ownerKey) throws IOException {
        // ownerKey is ignored and the location is returned unchanged. Providers that keep
        // per-panel state override this together with releaseLocation.
        return location;
    }

    default void releaseLocation(PanelLocation location, String ownerKey) {
        // Stateless default.
    }

    default boolean hasSensitiveSession(PanelLocation location) {
        return false;
    }

    default int sensitiveSessionCount() {
        return 0;
    }

    default int forgetSensitiveSessions() {
        return 0;
    }

    default String connectionId(PanelLocation location) {
        return "";
    }

    default String connectionId(EntryRef entry) {
        return "";
    }

    default ThumbnailCachePolicy thumbnailCachePolicy() {
        return ThumbnailCachePolicy.NONE;
    }

    default String thumbnailCacheScope(PanelLocation location) {
        return "";
    }

    default String thumbnailCacheScope(EntryRef entry) {
        return "";
    }

    default String detailsRef(PanelLocation location) {
        return "";
    }

    default String detailsRef(EntryRef entry) {
        return "";
    }

    default boolean canReuseLocationHandle(PanelLocation location) {
        return true;
    }

    default boolean sameConnection(PanelLocation left, PanelLocation right) {
        // Both locations must share the same provider instance. Locations from different providers
        // are never on the same connection.
        if (left == null || right == null || left.provider() != right.provider()) {
            return false;
        }
        String leftId = connectionId(left);
        String rightId = connectionId(right);
        // A blank id counts as no connection. Because the default connectionId returns "",
        // providers that do not override it never report a shared connection, even for two equal
        // locations.
        return !leftId.isBlank() && Objects.equals(leftId, rightId);
    }

    default boolean persistsLocation(
            PanelLocation location, EntryLocationPersistencePurpose purpose) {
        // By default, every non-null location is persisted for every non-null purpose.
        return location != null && purpose != null;
    }

    default boolean persistsContentMetadata() {
        return true;
    }

    /**
     * Stable technical location identity; defaults to the display path.
     */
    default String persistenceKey(PanelLocation location) {
        // A null location, or a location with no display path, yields "" rather than null.
        return location == null || location.displayPath() == null ? "" : location.displayPath();
    }
}
