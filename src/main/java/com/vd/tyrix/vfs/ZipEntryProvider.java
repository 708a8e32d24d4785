/*
 * Presents ZIP archives as a browsable and editable virtual directory tree. Each location or entry
 * carries a ZipHandle that holds the archive's normalized path, a slash-rooted entry path, and an
 * optional panel id and connection id. Listing and lookup read the archive's headers and project
 * them onto the immediate children of the current directory, adding directories that exist only as
 * prefixes of deeper entries. Every mutation opens its own ZipFile, while reads may borrow one
 * ZipFile that withReadSession keeps open for the current thread. Encrypted archives are opened
 * through a prompt-and-retry loop, and the accepted password is cached in a session that
 * bindLocationToPanel and releaseLocation keep alive for as long as some (panel, archive) owner
 * refers to it.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.app.AppMetadata;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * zipHandle accepts only handles whose provider is this very instance, so locations built by
 * another ZipEntryProvider object are treated as foreign and get the non-zip fallbacks.
 */
public final class ZipEntryProvider implements EntryProvider {
    public static final String ID = "zip";
    /**
     * The property is consulted only in debug builds. When it is true there, deleting a directory
     * removes just its own "name/" entry instead of every entry stored beneath it.
     */
    public static final String DISABLE_BATCH_DIRECTORY_DELETE_PROPERTY = "tyrix.debug.disable.zip.batch.directory.delete";

    /**
     * Entry paths always start with a slash, and this value alone marks the archive root.
     * zipEntryName and relativeDirectoryPath map it to the empty name.
     */
    private static final String ROOT_ENTRY_PATH = "/";

    /**
     * Password sessions keyed by connection id. A session stays here while at least one owner in
     * sessionIdsByOwner maps to its id, and closeSessionIfUnreferenced removes and closes it
     * otherwise.
     */
    private final Map<String, ArchivePasswordSession> sessions = new ConcurrentHashMap<>();
    /**
     * Maps each (panel id, archive path) owner to the connection id it currently uses. Several
     * owners can share one id when reusableSessionId finds an existing session for the same
     * archive.
     */
    private final Map<SessionOwnerKey, String> sessionIdsByOwner = new ConcurrentHashMap<>();
    /**
     * Open archives for withReadSession, kept per thread. A shared ZipFile is therefore borrowed
     * only by the thread that opened it, which is why a plain HashMap and int reference counts are
     * used here.
     */
    private final ThreadLocal<Map<ReadSessionKey, SharedArchiveSession>> readSessions = ThreadLocal.withInitial(HashMap::new);
    /**
     * volatile so a prompter set on one thread is seen by archive opens on others. REJECTING is
     * installed whenever null is passed to the setter.
     */
    private volatile ArchivePasswordPrompter passwordPrompter = ArchivePasswordPrompter.REJECTING;

    @Override
    public String id() {
        return ID;
    }

    public void setPasswordPrompter(ArchivePasswordPrompter passwordPrompter) {
        this.passwordPrompter = passwordPrompter == null
            ? ArchivePasswordPrompter.REJECTING
            : passwordPrompter;
    }

    /**
     * Keeps the entry's archive open while action runs, so every openReadArchive call made inside
     * the action on this thread borrows that ZipFile instead of reopening, and possibly
     * re-prompting, for each step. Entries that do not belong to this provider run the action
     * without a session.
     */
    public <T> T withReadSession(EntryRef entry, ReadSessionAction<T> action) throws IOException {
        Objects.requireNonNull(action, "action");
        ZipHandle handle = zipHandle(entry);
        return withReadSession(handle, action);
    }

    /**
     * Same as the entry overload, but keyed on a panel location.
     */
    public <T> T withReadSession(PanelLocation location, ReadSessionAction<T> action) throws IOException {
        Objects.requireNonNull(action, "action");
        ZipHandle handle = zipHandle(location);
        return withReadSession(handle, action);
    }

    /**
     * The first call for a key opens the archive and registers it with a count of one, and nested
     * calls for the same key only raise the count. Each call releases in finally, and the release
     * that reaches zero closes the archive and removes the key. Example: outer call count 1,
     * nested call 2, nested end 1, outer end 0, archive closed.
     */
    private <T> T withReadSession(ZipHandle handle, ReadSessionAction<T> action) throws IOException {
        if (handle == null) {
            return action.run();
        }
        // The key pairs the normalized path with the connection id, so the same archive bound to
        // different sessions gets separate shared archives. sharedReadSession must build the key
        // in exactly this way or borrowing silently falls back to fresh opens.
        ReadSessionKey key = new ReadSessionKey(normalizeArchivePath(handle.archivePath()), handle.connectionId());
        Map<ReadSessionKey, SharedArchiveSession> sessionsByKey = readSessions.get();
        SharedArchiveSession existing = sessionsByKey.get(key);
        if (existing != null) {
            existing.retain();
            try {
                return action.run();
            } finally {
                releaseReadSession(key, existing, sessionsByKey);
            }
        }

        // openArchiveFresh may prompt for a password or throw. In that case nothing is registered
        // and the action does not run.
        SharedArchiveSession created = new SharedArchiveSession(openArchiveFresh(handle));
        sessionsByKey.put(key, created);
        try {
            return action.run();
        } finally {
            releaseReadSession(key, created, sessionsByKey);
            // Dropping the thread-local map once it is empty leaves nothing attached to pooled
            // threads after the outermost session ends.
            if (sessionsByKey.isEmpty()) {
                readSessions.remove();
            }
        }
    }

    /**
     * The same capability set is returned for every location, including locations that belong to
     * other providers.
     */
    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        return EnumSet.of(
            EntryCapability.MUTATE,
            EntryCapability.DELETE,
            EntryCapability.SEARCH,
            EntryCapability.PREVIEW,
            EntryCapability.EXTERNAL_OPEN
        );
    }

    /**
     * Returns null for a null path or for a file that ArchiveSupport does not accept. Otherwise it
     * returns an unbound root location with empty panel and connection ids, which
     * bindLocationToPanel fills in later.
     */
    public PanelLocation locationForArchive(Path archivePath) {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        if (normalizedArchivePath == null || !isSupportedArchive(normalizedArchivePath)) {
            return null;
        }
        return toLocation(new ZipHandle(normalizedArchivePath, ROOT_ENTRY_PATH, "", ""));
    }

    /**
     * Parses the "archive!entry" text produced by displayPath, splitting at the first '!'.
     * Example: "/tmp/a.zip!/docs/x.txt" gives archive "/tmp/a.zip" and entry "/docs/x.txt", while
     * "/tmp/a.zip!" gives the root. Text with no '!', or with '!' first, yields null.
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
            if (entryPath.isBlank()) {
                entryPath = ROOT_ENTRY_PATH;
            }
            return locationForArchiveEntry(archivePath, entryPath);
        } catch (InvalidPathException ex) {
            return null;
        }
    }

    /**
     * The entry text passes through Path.normalize, so "docs/x/../y/" becomes "/docs/y". Whether
     * the entry exists is not checked here.
     */
    public PanelLocation locationForArchiveEntry(Path archivePath, String entryPath) {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        if (normalizedArchivePath == null || !isSupportedArchive(normalizedArchivePath)) {
            return null;
        }
        return toLocation(new ZipHandle(normalizedArchivePath, normalizeEntryPath(Path.of(entryPath)), "", ""));
    }

    public Path archivePath(PanelLocation location) {
        ZipHandle handle = zipHandle(location);
        return handle == null ? null : handle.archivePath();
    }

    public Path archivePath(EntryRef entry) {
        ZipHandle handle = zipHandle(entry);
        return handle == null ? null : handle.archivePath();
    }

    public String archiveEntryPath(PanelLocation location) {
        ZipHandle handle = zipHandle(location);
        return handle == null ? null : handle.entryPath();
    }

    public String archiveEntryPath(EntryRef entry) {
        ZipHandle handle = zipHandle(entry);
        return handle == null ? null : handle.entryPath();
    }

    /**
     * Reports a CRC only for unencrypted file entries, and masks it to its unsigned 32-bit value.
     * Root, directories and missing entries get none(). The AES flag separates AES-encrypted
     * entries from entries using other encryption, since both report no CRC.
     */
    public ZipEntryIntegrity zipEntryIntegrity(EntryRef entry) throws IOException {
        ZipHandle handle = zipHandle(entry);
        if (handle == null || handle.isRoot()) {
            return ZipEntryIntegrity.none();
        }
        try (ZipArchiveAccess access = openReadArchive(handle)) {
            FileHeader header = findMatchingHeader(access.headers(), zipEntryName(handle.entryPath()));
            if (header == null || header.isDirectory()) {
                return ZipEntryIntegrity.none();
            }
            boolean aesEncrypted = header.isEncrypted() && header.getEncryptionMethod() == EncryptionMethod.AES;
            OptionalLong crc32 = !header.isEncrypted() && header.getCrc() >= 0
                ? OptionalLong.of(header.getCrc() & 0xFFFF_FFFFL)
                : OptionalLong.empty();
            return new ZipEntryIntegrity(crc32, aesEncrypted);
        } catch (ZipException ex) {
            throw translateZipException(ex);
        }
    }

    /**
     * Gives a location a connection id so that its password session survives navigation. A handle
     * already bound to this panel with a live session is returned as is. Otherwise the handle's
     * own session, or any session another owner holds for the same archive, is reused, and a new
     * random-id session is created only when neither exists.
     */
    @Override
    public PanelLocation bindLocationToPanel(PanelLocation location, String panelId) {
        ZipHandle handle = zipHandle(location);
        if (handle == null || panelId == null || panelId.isBlank()) {
            return location;
        }
        if (panelId.equals(handle.panelId()) && !handle.connectionId().isBlank() && sessions.containsKey(handle.connectionId())) {
            return toLocation(handle);
        }
        String connectionId = reusableSessionId(handle.archivePath(), handle.connectionId());
        if (connectionId.isBlank()) {
            connectionId = UUID.randomUUID().toString();
            sessions.put(connectionId, new ArchivePasswordSession());
        }
        SessionOwnerKey key = new SessionOwnerKey(panelId, handle.archivePath());
        // Registering replaces whatever id this owner held before. That previous session is closed
        // unless another owner still maps to it.
        String previousConnectionId = sessionIdsByOwner.put(key, connectionId);
        closeSessionIfUnreferenced(previousConnectionId);
        return toLocation(handle.withSession(panelId, connectionId));
    }

    /**
     * Does nothing unless the caller's panel owns this handle and the owner still maps to this
     * exact connection id. A stale location from an earlier binding therefore cannot drop the
     * owner's newer session.
     */
    @Override
    public void releaseLocation(PanelLocation location, String panelId) {
        ZipHandle handle = zipHandle(location);
        if (handle == null || handle.connectionId().isBlank() || !Objects.equals(panelId, handle.panelId())) {
            return;
        }
        SessionOwnerKey key = new SessionOwnerKey(panelId, handle.archivePath());
        String currentConnectionId = sessionIdsByOwner.get(key);
        if (!Objects.equals(currentConnectionId, handle.connectionId())) {
            return;
        }
        sessionIdsByOwner.remove(key);
        closeSessionIfUnreferenced(handle.connectionId());
    }

    @Override
    public boolean hasSensitiveSession(PanelLocation location) {
        // True only for a bound location whose session currently caches a password. Unbound
        // locations and non-zip locations give false.
        ArchivePasswordSession session = sessionFor(zipHandle(location));
        return session != null && session.hasPassword();
    }

    @Override
    public int sensitiveSessionCount() {
        return (int) sessions.values().stream().filter(ArchivePasswordSession::hasPassword).count();
    }

    /**
     * Wipes the cached passwords but keeps the session objects and owner mappings, so the next
     * open of an encrypted archive prompts again. The return value counts only the sessions that
     * actually held a password.
     */
    @Override
    public int forgetSensitiveSessions() {
        int count = 0;
        for (ArchivePasswordSession session : sessions.values()) {
            if (session.clearPasswordIfPresent()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String connectionId(PanelLocation location) {
        // Returns the empty string, never null, for unbound or non-zip locations.
        ZipHandle handle = zipHandle(location);
        return handle == null ? "" : handle.connectionId();
    }

    @Override
    public String connectionId(EntryRef entry) {
        ZipHandle handle = zipHandle(entry);
        return handle == null ? "" : handle.connectionId();
    }

    /**
     * Puts a parent item first (at the root this is the folder holding the archive on disk), then
     * the sorted children with navigation targets and attribute text. Timing is recorded in
     * finally, so failed listings are measured too.
     */
    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        ZipHandle handle = zipHandle(location);
        if (handle == null) {
            return List.of();
        }
        long startNanos = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
        try {
            List<FileItem> items = new java.util.ArrayList<>();
            PanelLocation parentLocation = parentOf(location);
            if (parentLocation != null) {
                items.add(FileItem.parent(parentLocation.asEntry(), parentLocation));
            }
            try (ZipArchiveAccess access = openReadArchive(handle)) {
                items.addAll(buildChildItems(handle, access.headers(), showHiddenFiles, true, true));
            }
            return items;
        } finally {
            com.vd.tyrix.diagnostics.OperationDiagnostics.record("zip.list", startNanos);
        }
    }

    /**
     * Returns the children unsorted and without navigation targets or attributes. A non-root
     * directory that exists neither as its own entry nor as a prefix of deeper entries gives an
     * empty list instead of an error.
     */
    @Override
    public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        ZipHandle handle = zipHandle(directoryEntry);
        if (handle == null) {
            return List.of();
        }
        try (ZipArchiveAccess access = openReadArchive(handle)) {
            if (!handle.isRoot() && !directoryExists(access.headers(), zipEntryName(handle.entryPath()))) {
                return List.of();
            }
            return buildChildItems(handle, access.headers(), showHiddenFiles, false, false);
        }
    }

    @Override
    public PanelLocation parentOf(PanelLocation location) throws IOException {
        ZipHandle handle = zipHandle(location);
        return handle == null ? null : parentOf(handle);
    }

    @Override
    public PanelLocation parentOf(EntryRef entry) throws IOException {
        ZipHandle handle = zipHandle(entry);
        return handle == null ? null : parentOf(handle);
    }

    /**
     * Matches either a file or a directory, including a directory that exists only because deeper
     * entries sit under it. The returned entry keeps the parent's panel and connection ids.
     */
    @Override
    public EntryRef findChild(PanelLocation directory, String childName) throws IOException {
        ZipHandle handle = zipHandle(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childEntryPath = childEntryPath(handle, childName);
        try (ZipArchiveAccess access = openReadArchive(handle)) {
            String childNameInArchive = zipEntryName(childEntryPath);
            if (!entryExists(access.headers(), childNameInArchive)) {
                return null;
            }
            return entryForHandle(handle.child(childEntryPath));
        }
    }

    /**
     * Only directories qualify. A file named childName does not match, because directoryExists
     * looks for the "childName/" prefix.
     */
    @Override
    public PanelLocation childDirectoryLocation(PanelLocation directory, String childName) throws IOException {
        ZipHandle handle = zipHandle(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childEntryPath = childEntryPath(handle, childName);
        try (ZipArchiveAccess access = openReadArchive(handle)) {
            String childNameInArchive = zipEntryName(childEntryPath);
            if (!directoryExists(access.headers(), childNameInArchive)) {
                return null;
            }
            return toLocation(handle.child(childEntryPath));
        }
    }

    /**
     * Adds an empty entry named "name/" with a declared size of zero. If the directory already
     * exists, either as its own entry or through entries under it, the method returns without
     * writing. Like every mutation, it opens its own ZipFile instead of borrowing a read session.
     */
    @Override
    public void createDirectory(PanelLocation directory, String name) throws IOException {
        ZipHandle handle = zipHandle(directory);
        if (handle == null || name == null || name.isBlank()) {
            throw new IOException(VfsMessages.invalidDestination());
        }
        try (ZipArchiveAccess access = openArchiveFresh(handle)) {
            String entryName = zipEntryName(childEntryPath(handle, name));
            if (directoryExists(access.headers(), entryName)) {
                return;
            }
            // New entries copy the archive's existing encryption scheme. The ZipFile of an
            // encrypted archive was opened with the accepted password, so that password is also
            // used to encrypt the new entry.
            ZipParameters parameters = zipParametersFor(access.headers(), entryName + "/");
            parameters.setEntrySize(0L);
            access.zipFile().addStream(new ByteArrayInputStream(new byte[0]), parameters);
        } catch (ZipException ex) {
            throw translateZipException(ex);
        }
    }

    /**
     * The target keeps the source's parent folder. Example: "/docs/a.txt" renamed to "b.txt"
     * becomes "docs/b.txt". A stored header, whether a file or "dir/", is renamed through the
     * header itself. A directory that exists only as a prefix is renamed by passing the "src/" and
     * "dst/" names instead.
     */
    @Override
    public void rename(EntryRef entry, String newName) throws IOException {
        ZipHandle handle = zipHandle(entry);
        if (handle == null || handle.isRoot() || newName == null || newName.isBlank()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        try (ZipArchiveAccess access = openArchiveFresh(handle)) {
            String sourceName = zipEntryName(handle.entryPath());
            String targetName = zipEntryName(renameTargetPath(handle, newName));
            FileHeader header = findMatchingHeader(access.headers(), sourceName);
            if (header != null) {
                access.zipFile().renameFile(header, targetName);
                return;
            }
            if (!directoryExists(access.headers(), sourceName)) {
                throw new IOException(VfsMessages.invalidSource());
            }
            access.zipFile().renameFile(sourceName + "/", targetName + "/");
        } catch (ZipException ex) {
            throw translateZipException(ex);
        }
    }

    /**
     * A file header is removed directly. A directory, whether stored as its own header or implied
     * by deeper entries, goes to the directory branch. When nothing matches at all, removeFile is
     * still called with the bare name, and whatever zip4j does with an unknown name decides the
     * outcome.
     */
    @Override
    public void delete(EntryRef entry) throws IOException {
        ZipHandle handle = zipHandle(entry);
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        try (ZipArchiveAccess access = openArchiveFresh(handle)) {
            String entryName = zipEntryName(handle.entryPath());
            FileHeader header = findMatchingHeader(access.headers(), entryName);
            if (header == null || !header.isDirectory()) {
                // At this point the header is either missing or a file. A file is removed by name,
                // and so is a missing header when no directory exists. Only a missing header with
                // an implied directory falls through.
                if (!directoryExists(access.headers(), entryName) || header != null) {
                    access.zipFile().removeFile(entryName);
                    return;
                }
            }
            if (batchDirectoryDeleteEnabled()) {
                // Collects every header whose name equals "dir/" or starts with it and removes
                // them together. If nothing matches, the method returns without touching the
                // archive.
                List<String> removalTargets = directoryRemovalTargets(access.headers(), entryName);
                if (removalTargets.isEmpty()) {
                    return;
                }
                access.zipFile().removeFiles(removalTargets);
            } else {
                access.zipFile().removeFile(entryName + "/");
            }
        } catch (ZipException ex) {
            throw translateZipException(ex);
        }
    }

    /**
     * The root always yields a location without reading the archive. Any other entry yields one
     * only if it is a directory, explicit or implied, and files give null. Each path has its own
     * finally block so the timing is recorded exactly once.
     */
    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        ZipHandle handle = zipHandle(entry);
        if (handle == null) {
            return null;
        }
        long startNanos = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
        if (handle.isRoot()) {
            try {
                return toLocation(handle);
            } finally {
                com.vd.tyrix.diagnostics.OperationDiagnostics.record("zip.locationForEntry", startNanos);
            }
        }
        try (ZipArchiveAccess access = openReadArchive(handle)) {
            String entryName = zipEntryName(handle.entryPath());
            if (!directoryExists(access.headers(), entryName)) {
                return null;
            }
            return toLocation(handle);
        } finally {
            com.vd.tyrix.diagnostics.OperationDiagnostics.record("zip.locationForEntry", startNanos);
        }
    }

    /**
     * The returned stream takes over the archive access. Closing it closes the entry stream first,
     * then the access, and rethrows any close failure only after the access is closed. If anything
     * fails before the stream is returned, success stays false and the finally block closes the
     * access instead.
     */
    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        ZipHandle handle = zipHandle(entry);
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        long startNanos = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
        // Inside withReadSession this is a non-owning view, so closing the returned stream leaves
        // the shared archive open, and that archive is closed only by the session's last release.
        ZipArchiveAccess access = openReadArchive(handle);
        boolean success = false;
        try {
            FileHeader header = requireFileHeader(access.headers(), zipEntryName(handle.entryPath()));
            if (header.isDirectory()) {
                throw new IOException(VfsMessages.invalidSource());
            }
            InputStream inputStream = access.zipFile().getInputStream(header);
            success = true;
            return new FilterInputStream(inputStream) {
                @Override
                public void close() throws IOException {
                    IOException failure = null;
                    try {
                        super.close();
                    } catch (IOException ex) {
                        failure = ex;
                    } finally {
                        access.closeQuietly();
                    }
                    if (failure != null) {
                        throw failure;
                    }
                }
            };
        } catch (ZipException ex) {
            throw translateZipException(ex);
        } finally {
            if (!success) {
                access.closeQuietly();
            }
            com.vd.tyrix.diagnostics.OperationDiagnostics.record("zip.openInput", startNanos);
        }
    }

    /**
     * Non-zip entries fall back to the interface default. Zip entries render as "archive!/entry".
     */
    @Override
    public String displayEntryPath(EntryRef entry) {
        ZipHandle handle = zipHandle(entry);
        return handle == null
            ? EntryProvider.super.displayEntryPath(entry)
            : displayPath(handle.archivePath(), handle.entryPath());
    }

    /**
     * The input is first copied to a temporary file, because addFile takes a File, and it is fully
     * read before the archive is opened. This method does not close the input. An entry with the
     * same name is replaced, because zipParametersFor enables overriding.
     */
    @Override
    public void writeFile(PanelLocation directory, String fileName, InputStream input) throws IOException {
        ZipHandle handle = zipHandle(directory);
        if (handle == null || fileName == null || fileName.isBlank()) {
            throw new IOException(VfsMessages.invalidDestination());
        }
        long startNanos = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
        Path stagedInput = Files.createTempFile("tyrix-zip-write-", ".tmp");
        try {
            Files.copy(input, stagedInput, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            try (ZipArchiveAccess access = openArchiveFresh(handle)) {
                String entryName = zipEntryName(childEntryPath(handle, fileName));
                access.zipFile().addFile(stagedInput.toFile(), zipParametersFor(access.headers(), entryName));
            } catch (ZipException ex) {
                throw translateZipException(ex);
            }
        } finally {
            // A failed delete of the staging file is ignored so it cannot hide the result of the
            // write.
            try {
                Files.deleteIfExists(stagedInput);
            } catch (IOException ignored) {
                // best effort
            }
            com.vd.tyrix.diagnostics.OperationDiagnostics.record("zip.writeFile", startNanos);
        }
    }

    /**
     * A staged file becomes one entry under targetName. A staged directory is added recursively
     * through importStagedDirectory. A missing staged path is rejected as an invalid destination
     * before the archive is opened.
     */
    public void importStagedPath(PanelLocation directory, String targetName, Path stagedSource) throws IOException {
        ZipHandle handle = zipHandle(directory);
        if (handle == null || targetName == null || targetName.isBlank() || stagedSource == null || !Files.exists(stagedSource)) {
            throw new IOException(VfsMessages.invalidDestination());
        }
        long startNanos = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
        try (ZipArchiveAccess access = openArchiveFresh(handle)) {
            String targetEntryName = zipEntryName(childEntryPath(handle, targetName));
            if (Files.isDirectory(stagedSource)) {
                importStagedDirectory(access, stagedSource, targetEntryName);
            } else {
                access.zipFile().addFile(stagedSource.toFile(), zipParametersFor(access.headers(), targetEntryName));
            }
        } catch (ZipException ex) {
            throw translateZipException(ex);
        } finally {
            com.vd.tyrix.diagnostics.OperationDiagnostics.record("zip.importStagedPath", startNanos);
        }
    }

    /**
     * No filesystem path is offered for change watching inside an archive.
     */
    @Override
    public Path watchPath(PanelLocation location) {
        return null;
    }

    public static boolean isSupportedArchive(Path path) {
        return com.vd.tyrix.operations.archive.ArchiveSupport.isSupportedArchive(path);
    }

    /**
     * Children are keyed by entry path in header order, so an explicit header and the prefixes
     * implied by deeper entries collapse into one node through BrowseNode.merge. Hiding applies to
     * the projected child name, so a hidden ".git" also hides every entry beneath it.
     */
    private List<FileItem> buildChildItems(ZipHandle handle,
                                           List<FileHeader> headers,
                                           boolean showHiddenFiles,
                                           boolean sorted,
                                           boolean includeDisplayDetails) {
        String currentDirectory = relativeDirectoryPath(handle.entryPath());
        Map<String, BrowseNode> nodes = new java.util.LinkedHashMap<>();
        for (FileHeader header : headers) {
            ChildProjection projection = projectImmediateChild(currentDirectory, header);
            if (projection == null || (!showHiddenFiles && isHiddenName(projection.fileName()))) {
                continue;
            }
            nodes.merge(projection.childEntryPath(), BrowseNode.from(projection), BrowseNode::merge);
        }
        Stream<BrowseNode> stream = nodes.values().stream();
        if (sorted) {
            // The boolean comparator is reversed so directories come first. Files are then ordered
            // by lower-cased extension, then by lower-cased name. Example: b.TXT, a.png, dir,
            // c.txt sorts to dir, a.png, b.TXT, c.txt.
            stream = stream.sorted(Comparator.comparing(BrowseNode::directory)
                .reversed()
                .thenComparing(node -> node.directory() ? "" : extensionOf(node.fileName()).toLowerCase(Locale.ROOT))
                .thenComparing(node -> node.fileName().toLowerCase(Locale.ROOT)));
        }
        return stream.map(node -> toFileItem(handle, node, includeDisplayDetails)).toList();
    }

    /**
     * Directories always report size zero. Only the detailed form gets a navigation target and the
     * attribute text.
     */
    private FileItem toFileItem(ZipHandle handle, BrowseNode node, boolean includeDisplayDetails) {
        ZipHandle childHandle = handle.child(node.childEntryPath());
        EntryRef entry = entryForHandle(childHandle);
        PanelLocation navigationTarget = includeDisplayDetails && node.directory()
            ? toLocation(childHandle)
            : null;
        long sizeBytes = node.directory() ? 0L : node.sizeBytes();
        if (!includeDisplayDetails) {
            return new FileItem(entry, null, null, node.fileName(), node.fileName(), "", sizeBytes, node.modifiedAt(), "", node.directory());
        }
        return FileItem.from(
            entry,
            navigationTarget,
            node.fileName(),
            sizeBytes,
            node.modifiedAt(),
            includeDisplayDetails ? formatAttributes(node) : "",
            node.directory()
        );
    }

    /**
     * Inside withReadSession this returns a non-owning view, so the callers' try-with-resources
     * leaves the shared archive open. Outside a session it returns a fresh access that the caller
     * owns.
     */
    private ZipArchiveAccess openReadArchive(ZipHandle handle) throws IOException {
        SharedArchiveSession shared = sharedReadSession(handle);
        if (shared != null) {
            return shared.borrow();
        }
        return openArchiveFresh(handle);
    }

    /**
     * Opens the archive first without a password. If it is not encrypted, that probe ZipFile and
     * its headers are returned directly. If it is, the probe is closed and the archive is reopened
     * with a password. Header read errors close the probe before being translated.
     */
    private ZipArchiveAccess openArchiveFresh(ZipHandle handle) throws IOException {
        long startNanos = com.vd.tyrix.diagnostics.OperationDiagnostics.start();
        try {
            Path normalizedArchivePath = normalizeArchivePath(handle.archivePath());
        ArchivePasswordSession session = sessionFor(handle);
            ZipFile probe = new ZipFile(normalizedArchivePath.toFile());
            try {
                if (!probe.isEncrypted()) {
                    List<FileHeader> headers = probe.getFileHeaders();
                    return new ZipArchiveAccess(probe, headers, null);
                }
            } catch (ZipException ex) {
                probe.close();
                throw translateZipException(ex);
            }
            probe.close();
            return openEncryptedArchive(normalizedArchivePath, session);
        } finally {
            com.vd.tyrix.diagnostics.OperationDiagnostics.record("zip.openArchive", startNanos);
        }
    }

    /**
     * Tries the session's cached password first and prompts when there is none. A null or empty
     * reply ends the loop with a "password required" error. A candidate that validates is stored
     * in the session and given to the access, which wipes it on close. A wrong password clears the
     * session, wipes the candidate and prompts again with a retry message, while any other error
     * wipes the candidate and propagates.
     */
    private ZipArchiveAccess openEncryptedArchive(Path archivePath, ArchivePasswordSession session) throws IOException {
        char[] candidate = session == null ? null : session.passwordCopy();
        String retryMessage = "";
        while (true) {
            if (candidate == null || candidate.length == 0) {
                candidate = passwordPrompter.promptForPassword(archivePath, retryMessage);
                if (candidate == null || candidate.length == 0) {
                    throw new ZipAuthenticationException(I18n.tr("error.zip_password_required"));
                }
            }
            ZipFile zipFile = new ZipFile(archivePath.toFile(), candidate);
            try {
                List<FileHeader> headers = zipFile.getFileHeaders();
                validatePassword(zipFile, headers);
                if (session != null) {
                    session.setPassword(candidate);
                }
                return new ZipArchiveAccess(zipFile, headers, candidate);
            } catch (ZipException ex) {
                zipFile.close();
                if (!isInvalidPassword(ex)) {
                    clearPassword(candidate);
                    throw translateZipException(ex);
                }
            } catch (IOException ex) {
                zipFile.close();
                if (!isInvalidPassword(ex)) {
                    clearPassword(candidate);
                    throw ex;
                }
            }
            clearPassword(candidate);
            if (session != null) {
                session.clearPassword();
            }
            candidate = null;
            retryMessage = I18n.tr("error.zip_password_invalid");
        }
    }

    /**
     * Creating a ZipFile with a password does not check it, so the first encrypted non-directory
     * entry is read to the end to force decryption. If only directories are encrypted, no check
     * happens. The cost of the check grows with the size of that entry.
     */
    private static void validatePassword(ZipFile zipFile, List<FileHeader> headers) throws IOException {
        FileHeader encryptedHeader = headers.stream()
            .filter(header -> header != null && !header.isDirectory() && header.isEncrypted())
            .findFirst()
            .orElse(null);
        if (encryptedHeader == null) {
            return;
        }
        try (InputStream inputStream = zipFile.getInputStream(encryptedHeader)) {
            byte[] buffer = new byte[4096];
            while (inputStream.read(buffer) >= 0) {
                // drain to surface password errors during stream creation/read.
            }
        } catch (ZipException ex) {
            throw translateZipException(ex);
        }
    }

    /**
     * "Missing password" is tested before "invalid password". Anything else becomes a plain
     * IOException that keeps the original message and cause.
     */
    private static IOException translateZipException(ZipException ex) {
        if (isMissingPassword(ex)) {
            return new ZipAuthenticationException(I18n.tr("error.zip_password_required"), ex);
        }
        if (isInvalidPassword(ex)) {
            return new ZipAuthenticationException(I18n.tr("error.zip_password_invalid"), ex);
        }
        return new IOException(ex.getMessage(), ex);
    }

    /**
     * Walks the cause chain. A ZipAuthenticationException counts as a wrong password without
     * looking at its message. Messages are matched without regard to case, and a CRC mismatch is
     * also treated as a wrong password.
     */
    private static boolean isInvalidPassword(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        if (throwable instanceof ZipAuthenticationException) {
            return true;
        }
        String message = throwable.getMessage();
        if (message != null && !message.isBlank()) {
            String normalized = message.toLowerCase(Locale.ROOT);
            if (normalized.contains("wrong password")
                || normalized.contains("password is incorrect")
                || normalized.contains("invalid password")
                || normalized.contains("mac check")
                || normalized.contains("crc mismatch")) {
                return true;
            }
        }
        return isInvalidPassword(throwable.getCause());
    }

    /**
     * Both phrases must appear in the same message of one throwable in the cause chain.
     */
    private static boolean isMissingPassword(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        String message = throwable.getMessage();
        if (message != null && !message.isBlank()) {
            String normalized = message.toLowerCase(Locale.ROOT);
            if (normalized.contains("empty or null password")
                && normalized.contains("aes decryption")) {
                return true;
            }
        }
        return isMissingPassword(throwable.getCause());
    }

    /**
     * Returns null for unbound handles, and also for an id that is no longer in sessions. In that
     * case openEncryptedArchive prompts but has nowhere to cache the password.
     */
    private ArchivePasswordSession sessionFor(ZipHandle handle) {
        if (handle == null || handle.connectionId().isBlank()) {
            return null;
        }
        return sessions.get(handle.connectionId());
    }

    /**
     * Prefers the handle's own live session. Otherwise it returns the first live session any owner
     * holds for the same normalized archive path, in the map's iteration order, and it returns ""
     * when there is none.
     */
    private String reusableSessionId(Path archivePath, String preferredConnectionId) {
        if (preferredConnectionId != null && !preferredConnectionId.isBlank() && sessions.containsKey(preferredConnectionId)) {
            return preferredConnectionId;
        }
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        for (Map.Entry<SessionOwnerKey, String> entry : sessionIdsByOwner.entrySet()) {
            if (Objects.equals(entry.getKey().archivePath(), normalizedArchivePath) && sessions.containsKey(entry.getValue())) {
                return entry.getValue();
            }
        }
        return "";
    }

    /**
     * containsValue scans every owner, so a session shared by several panels stays open until the
     * last of them lets go of it.
     */
    private void closeSessionIfUnreferenced(String connectionId) {
        if (connectionId == null || connectionId.isBlank() || sessionIdsByOwner.containsValue(connectionId)) {
            return;
        }
        ArchivePasswordSession session = sessions.remove(connectionId);
        if (session != null) {
            session.close();
        }
    }

    private SharedArchiveSession sharedReadSession(ZipHandle handle) {
        if (handle == null) {
            return null;
        }
        Map<ReadSessionKey, SharedArchiveSession> sessionsByKey = readSessions.get();
        return sessionsByKey.get(new ReadSessionKey(normalizeArchivePath(handle.archivePath()), handle.connectionId()));
    }

    /**
     * Removes and closes the session only when the count reaches zero. Earlier releases just lower
     * the count.
     */
    private void releaseReadSession(ReadSessionKey key, SharedArchiveSession session, Map<ReadSessionKey, SharedArchiveSession> sessionsByKey) {
        if (session == null) {
            return;
        }
        if (session.release()) {
            sessionsByKey.remove(key);
            session.close();
        }
    }

    /**
     * Existing entries with the same name are replaced. Encryption settings are copied from the
     * first encrypted header of the archive. The AES key strength is set only when that header
     * uses AES and carries AES extra data.
     */
    private static ZipParameters zipParametersFor(List<FileHeader> headers, String entryName) {
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(entryName);
        parameters.setOverrideExistingFilesInZip(true);
        EncryptionProfile encryptionProfile = EncryptionProfile.from(headers);
        if (encryptionProfile != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(encryptionProfile.method());
            if (encryptionProfile.method() == EncryptionMethod.AES && encryptionProfile.aesKeyStrength() != null) {
                parameters.setAesKeyStrength(encryptionProfile.aesKeyStrength());
            }
        }
        return parameters;
    }

    /**
     * Produces "", "D", "ENC" or "D ENC".
     */
    private static String formatAttributes(BrowseNode node) {
        StringBuilder builder = new StringBuilder();
        if (node.directory()) {
            builder.append("D");
        }
        if (node.encrypted()) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append("ENC");
        }
        return builder.toString();
    }

    /**
     * Maps one header onto the child it contributes to in currentDirectory. Example: with current
     * directory "docs", "docs/readme.txt" gives an explicit file "readme.txt" and "docs/sub/"
     * gives an explicit directory "sub". "docs/img/a.png" gives an implied directory "img" at
     * "/docs/img" with size 0. "docs/" itself and headers outside "docs/" give null.
     */
    private static ChildProjection projectImmediateChild(String currentDirectory, FileHeader header) {
        if (header == null) {
            return null;
        }
        String headerName = normalizeStoredEntryName(header.getFileName(), header.isDirectory());
        if (headerName.isBlank()) {
            return null;
        }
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
            String childEntryPath = normalizeEntryPath(Path.of(prefix + remainderWithoutTrailingSlash));
            return new ChildProjection(
                remainderWithoutTrailingSlash,
                childEntryPath,
                header.isDirectory(),
                header.getUncompressedSize(),
                headerInstant(header),
                header.isEncrypted(),
                true
            );
        }
        String childName = remainderWithoutTrailingSlash.substring(0, slash);
        String childEntryPath = normalizeEntryPath(Path.of(prefix + childName));
        // An implied directory takes the deeper header's time and encryption flag, and
        // BrowseNode.merge later reconciles these with the other nodes for the same path.
        return new ChildProjection(childName, childEntryPath, true, 0L, headerInstant(header), header.isEncrypted(), false);
    }

    private EntryRef entryForHandle(ZipHandle handle) {
        // The stable key leaves out the panel and connection ids, so the same entry viewed in two
        // panels has one key.
        return new EntryRef(this, handle, stableKey(handle.archivePath(), handle.entryPath()), null);
    }

    /**
     * At the root, the location's entry is the archive file itself from the local provider. Deeper
     * locations refer to their zip entry.
     */
    private PanelLocation toLocation(ZipHandle handle) {
        EntryRef asEntry = handle.isRoot()
            ? EntryProviders.local().entryForPath(handle.archivePath())
            : entryForHandle(handle);
        return new PanelLocation(this, handle, displayPath(handle.archivePath(), handle.entryPath()), null, asEntry);
    }

    private ZipHandle zipHandle(PanelLocation location) {
        if (location == null || location.provider() != this || !(location.handle() instanceof ZipHandle handle)) {
            return null;
        }
        return handle;
    }

    private ZipHandle zipHandle(EntryRef entry) {
        if (entry == null || entry.provider() != this || !(entry.handle() instanceof ZipHandle handle)) {
            return null;
        }
        return handle;
    }

    /**
     * The root's parent is the folder on disk that holds the archive, or null when the archive
     * path has no parent. A top-level entry such as "/a" (last slash at index 0) goes to the root,
     * and "/a/b" goes to "/a".
     */
    private PanelLocation parentOf(ZipHandle handle) {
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
        if (parentPath.isBlank()) {
            parentPath = ROOT_ENTRY_PATH;
        }
        return toLocation(handle.withEntryPath(parentPath));
    }

    private static String displayPath(Path archivePath, String entryPath) {
        return archivePath + "!" + (ROOT_ENTRY_PATH.equals(entryPath) ? "/" : entryPath);
    }

    /**
     * Prefixed with "zip:" so these keys stay apart from keys built by other providers.
     */
    private static String stableKey(Path archivePath, String entryPath) {
        return "zip:" + archivePath + "!" + entryPath;
    }

    /**
     * Converts backslashes to slashes, strips trailing slashes and adds a leading slash. Null or
     * empty input gives "/". Example: "docs\x\" becomes "/docs/x" once the platform has turned it
     * into that string.
     */
    private static String normalizeEntryPath(Path path) {
        if (path == null) {
            return ROOT_ENTRY_PATH;
        }
        String normalized = stripTrailingSlash(path.normalize().toString().replace('\\', '/'));
        if (normalized.isBlank()) {
            return ROOT_ENTRY_PATH;
        }
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        return normalized;
    }

    /**
     * Example: "/docs" with "a.txt" gives "/docs/a.txt", and the root with "a.txt" gives "/a.txt".
     * Because the result passes through Path.normalize, a name such as "../x" under "/docs"
     * becomes "/x".
     */
    private static String childEntryPath(ZipHandle handle, String childName) {
        String base = ROOT_ENTRY_PATH.equals(handle.entryPath()) ? "" : handle.entryPath().substring(1) + "/";
        return normalizeEntryPath(Path.of(base + childName));
    }

    /**
     * Example: "/docs/a.txt" renamed to "b.txt" gives parent "docs" and result "/docs/b.txt". A
     * top-level entry gives "/b.txt".
     */
    private static String renameTargetPath(ZipHandle handle, String newName) {
        int lastSlash = handle.entryPath().lastIndexOf('/');
        if (lastSlash <= 0) {
            return normalizeEntryPath(Path.of(newName));
        }
        String parent = handle.entryPath().substring(1, lastSlash);
        return normalizeEntryPath(Path.of(parent).resolve(newName));
    }

    /**
     * Turns a normalized entry path into the name stored in the archive by dropping the leading
     * slash. The root maps to "".
     */
    private static String zipEntryName(String normalizedEntryPath) {
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    private static String relativeDirectoryPath(String normalizedEntryPath) {
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    /**
     * Converts stored names to one form: backslashes become slashes, leading slashes are removed,
     * and repeated slashes are collapsed. Directories get one trailing slash. Example: "\dir//sub"
     * as a directory becomes "dir/sub/". Null or blank input gives "".
     */
    private static String normalizeStoredEntryName(String fileName, boolean directory) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        String normalized = fileName.replace('\\', '/');
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        normalized = normalized.replaceAll("/{2,}", "/");
        if (directory && !normalized.endsWith("/")) {
            normalized = normalized + "/";
        }
        return normalized;
    }

    /**
     * A lone "/" is kept, and null becomes "".
     */
    private static String stripTrailingSlash(String value) {
        String result = value == null ? "" : value;
        while (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static boolean entryExists(List<FileHeader> headers, String entryName) {
        return findMatchingHeader(headers, entryName) != null || directoryExists(headers, entryName);
    }

    /**
     * True for a "name/" header or for any header stored under "name/". A blank name normalizes to
     * "" and matches any archive that has at least one header.
     */
    private static boolean directoryExists(List<FileHeader> headers, String entryName) {
        String normalizedDirectory = normalizeStoredEntryName(entryName, true);
        for (FileHeader header : headers) {
            String headerName = normalizeStoredEntryName(header.getFileName(), header.isDirectory());
            if (headerName.equals(normalizedDirectory) || headerName.startsWith(normalizedDirectory)) {
                return true;
            }
        }
        return false;
    }

    private static FileHeader requireFileHeader(List<FileHeader> headers, String entryName) throws IOException {
        FileHeader header = findMatchingHeader(headers, entryName);
        if (header == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        return header;
    }

    /**
     * Matches "name" or "name/". If both exist, the header that comes first in header order wins.
     */
    private static FileHeader findMatchingHeader(List<FileHeader> headers, String entryName) {
        String normalizedFile = normalizeStoredEntryName(entryName, false);
        String normalizedDirectory = normalizeStoredEntryName(entryName, true);
        for (FileHeader header : headers) {
            String headerName = normalizeStoredEntryName(header.getFileName(), header.isDirectory());
            if (headerName.equals(normalizedFile) || headerName.equals(normalizedDirectory)) {
                return header;
            }
        }
        return null;
    }

    /**
     * Collects the names exactly as they are stored, not in normalized form, because those are the
     * names passed to removeFiles. Headers with blank names are skipped.
     */
    private static List<String> directoryRemovalTargets(List<FileHeader> headers, String entryName) {
        String normalizedDirectory = normalizeStoredEntryName(entryName, true);
        List<String> removalTargets = new java.util.ArrayList<>();
        for (FileHeader header : headers) {
            if (header == null || header.getFileName() == null || header.getFileName().isBlank()) {
                continue;
            }
            String headerName = normalizeStoredEntryName(header.getFileName(), header.isDirectory());
            if (headerName.equals(normalizedDirectory) || headerName.startsWith(normalizedDirectory)) {
                removalTargets.add(header.getFileName());
            }
        }
        return removalTargets;
    }

    /**
     * The walk is sorted so it runs in a fixed order. Only empty directories get explicit entries,
     * since files create their parent folders implicitly. The staged root itself gets a "target/"
     * entry only when it is empty.
     */
    private static void importStagedDirectory(ZipArchiveAccess access, Path stagedDirectory, String targetEntryName) throws IOException {
        try (Stream<Path> paths = Files.walk(stagedDirectory)) {
            for (Path path : paths.sorted().toList()) {
                if (path.equals(stagedDirectory)) {
                    if (directoryIsEmpty(path)) {
                        addDirectoryEntry(access, normalizeStoredEntryName(targetEntryName, true));
                    }
                    continue;
                }
                Path relative = stagedDirectory.relativize(path);
                String entryName = targetEntryName + "/" + relative.toString().replace('\\', '/');
                if (Files.isDirectory(path)) {
                    if (directoryIsEmpty(path)) {
                        addDirectoryEntry(access, normalizeStoredEntryName(entryName, true));
                    }
                    continue;
                }
                access.zipFile().addFile(path.toFile(), zipParametersFor(access.headers(), entryName));
            }
        }
    }

    /**
     * The name is forced to end with a slash, and an empty stream with a declared size of zero
     * makes the entry a directory marker.
     */
    private static void addDirectoryEntry(ZipArchiveAccess access, String entryName) throws ZipException {
        ZipParameters parameters = zipParametersFor(access.headers(), entryName);
        parameters.setFileNameInZip(normalizeStoredEntryName(entryName, true));
        parameters.setEntrySize(0L);
        access.zipFile().addStream(new ByteArrayInputStream(new byte[0]), parameters);
    }

    private static boolean directoryIsEmpty(Path path) throws IOException {
        try (Stream<Path> stream = Files.list(path)) {
            return stream.findAny().isEmpty();
        }
    }

    /**
     * Always true in non-debug builds. In debug builds it is false only while the system property
     * is set to true.
     */
    private static boolean batchDirectoryDeleteEnabled() {
        return !AppMetadata.debugBuild() || !Boolean.getBoolean(DISABLE_BATCH_DIRECTORY_DELETE_PROPERTY);
    }

    /**
     * Missing or non-positive times become EPOCH, so BrowseNode.merge never compares against null.
     */
    private static Instant headerInstant(FileHeader header) {
        long epochMillis = header == null ? -1L : header.getLastModifiedTimeEpoch();
        return epochMillis > 0L ? Instant.ofEpochMilli(epochMillis) : Instant.EPOCH;
    }

    private static boolean isHiddenName(String fileName) {
        return fileName != null && fileName.startsWith(".");
    }

    /**
     * Examples: ".bashrc" gives "", "a." gives "", and "a.tar.gz" gives "gz".
     */
    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0 || dot >= fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1);
    }

    /**
     * Resolves symbolic links when the file exists. Otherwise it falls back to the absolute
     * normalized path, and then to a plain normalize. The session and read keys depend on the same
     * archive always normalizing to the same path.
     */
    private static Path normalizeArchivePath(Path path) {
        if (path == null) {
            return null;
        }
        try {
            return path.toRealPath();
        } catch (IOException | SecurityException ignored) {
            try {
                return path.toAbsolutePath().normalize();
            } catch (InvalidPathException ex) {
                return path.normalize();
            }
        }
    }

    private static void clearPassword(char[] password) {
        ArchivePasswordSession.clearPassword(password);
    }

    /**
     * entryPath is always slash-rooted, with "/" for the root. panelId and connectionId are empty
     * strings while the handle is unbound, and withSession turns null into "".
     */
    private record ZipHandle(Path archivePath, String entryPath, String panelId, String connectionId) {
        private boolean isRoot() {
            return ROOT_ENTRY_PATH.equals(entryPath);
        }

        private ZipHandle withSession(String panelId, String connectionId) {
            return new ZipHandle(archivePath, entryPath, panelId == null ? "" : panelId, connectionId == null ? "" : connectionId);
        }

        private ZipHandle withEntryPath(String entryPath) {
            return new ZipHandle(archivePath, entryPath, panelId, connectionId);
        }

        private ZipHandle child(String entryPath) {
            return new ZipHandle(archivePath, entryPath, panelId, connectionId);
        }
    }

    /**
     * Owner identity used to bind a password session to one panel's view of one archive.
     */
    private record SessionOwnerKey(String ownerId, Path archivePath) {
    }

    /**
     * Identifies one thread-local shared archive. Different connection ids on the same archive
     * stay separate.
     */
    private record ReadSessionKey(Path archivePath, String connectionId) {
    }

    /**
     * The action may throw IOException, which passes through withReadSession after the session is
     * released.
     */
    @FunctionalInterface
    public interface ReadSessionAction<T> {
        T run() throws IOException;
    }

    /**
     * crc32 is empty for encrypted entries, directories and missing entries.
     */
    public record ZipEntryIntegrity(OptionalLong crc32, boolean aesEncrypted) {
        private static ZipEntryIntegrity none() {
            return new ZipEntryIntegrity(OptionalLong.empty(), false);
        }
    }

    private record EncryptionProfile(EncryptionMethod method, AesKeyStrength aesKeyStrength) {
        /**
         * The first encrypted header decides the profile. An archive with no encrypted header
         * yields null, and new entries are then written unencrypted.
         */
        private static EncryptionProfile from(List<FileHeader> headers) {
            if (headers == null) {
                return null;
            }
            for (FileHeader header : headers) {
                if (header != null && header.isEncrypted()) {
                    AesKeyStrength aesKeyStrength = header.getAesExtraDataRecord() == null
                        ? null
                        : header.getAesExtraDataRecord().getAesKeyStrength();
                    return new EncryptionProfile(header.getEncryptionMethod(), aesKeyStrength);
                }
            }
            return null;
        }
    }

    /**
     * Pairs an open ZipFile with the header list read when it was opened. The list is not
     * refreshed after writes made through this access.
     */
    private static final class ZipArchiveAccess implements AutoCloseable {
        private final ZipFile zipFile;
        private final List<FileHeader> headers;
        private final char[] passwordToClear;
        /**
         * False for borrowed views, whose close does nothing. The owning access closes the ZipFile
         * and wipes the password.
         */
        private final boolean ownsResources;

        private ZipArchiveAccess(ZipFile zipFile, List<FileHeader> headers, char[] passwordToClear) {
            this(zipFile, headers, passwordToClear, true);
        }

        private ZipArchiveAccess(ZipFile zipFile, List<FileHeader> headers, char[] passwordToClear, boolean ownsResources) {
            this.zipFile = zipFile;
            this.headers = headers == null ? List.of() : headers;
            this.passwordToClear = passwordToClear;
            this.ownsResources = ownsResources;
        }

        private ZipFile zipFile() {
            return zipFile;
        }

        private List<FileHeader> headers() {
            return headers;
        }

        @Override
        public void close() {
            closeQuietly();
        }

        /**
         * The view carries no password array, so it could never wipe the owner's copy even if it
         * did clean up.
         */
        private ZipArchiveAccess sharedView() {
            return new ZipArchiveAccess(zipFile, headers, null, false);
        }

        private void closeQuietly() {
            if (!ownsResources) {
                return;
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ignored) {
                    // best effort
                }
            }
            clearPassword(passwordToClear);
        }
    }

    /**
     * The count starts at one for the withReadSession call that opened the archive.
     */
    private static final class SharedArchiveSession implements AutoCloseable {
        private final ZipArchiveAccess owningAccess;
        private int refCount = 1;

        private SharedArchiveSession(ZipArchiveAccess owningAccess) {
            this.owningAccess = owningAccess;
        }

        private void retain() {
            refCount++;
        }

        private boolean release() {
            refCount--;
            return refCount <= 0;
        }

        private ZipArchiveAccess borrow() {
            return owningAccess.sharedView();
        }

        @Override
        public void close() {
            owningAccess.closeQuietly();
        }
    }

    /**
     * explicit is true when the header names this child itself rather than something stored below
     * it.
     */
    private record ChildProjection(String fileName,
                                   String childEntryPath,
                                   boolean directory,
                                   long sizeBytes,
                                   Instant modifiedAt,
                                   boolean encrypted,
                                   boolean explicit) {
    }

    private record BrowseNode(String fileName,
                              String childEntryPath,
                              boolean directory,
                              long sizeBytes,
                              Instant modifiedAt,
                              boolean encrypted,
                              boolean explicit) {
        private static BrowseNode from(ChildProjection projection) {
            return new BrowseNode(
                projection.fileName(),
                projection.childEntryPath(),
                projection.directory(),
                projection.sizeBytes(),
                projection.modifiedAt(),
                projection.encrypted(),
                projection.explicit()
            );
        }

        /**
         * Encryption flags are combined with OR. An explicit node keeps its own metadata over an
         * implied one. Two implied nodes keep the later time and count as a directory if either is
         * one. Example: an implied "img" with time 10 merged with an explicit "img/" header with
         * time 5 keeps time 5 and becomes explicit.
         */
        private BrowseNode merge(BrowseNode other) {
            if (other == null) {
                return this;
            }
            boolean mergedEncrypted = encrypted || other.encrypted;
            if (explicit) {
                return new BrowseNode(fileName, childEntryPath, directory, sizeBytes, modifiedAt, mergedEncrypted, true);
            }
            if (other.explicit) {
                return new BrowseNode(other.fileName, other.childEntryPath, other.directory, other.sizeBytes, other.modifiedAt, mergedEncrypted, true);
            }
            Instant mergedModifiedAt = modifiedAt.isAfter(other.modifiedAt) ? modifiedAt : other.modifiedAt;
            return new BrowseNode(fileName, childEntryPath, directory || other.directory, sizeBytes, mergedModifiedAt, mergedEncrypted, false);
        }
    }
}
