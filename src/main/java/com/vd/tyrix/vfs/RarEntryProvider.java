/*
 * Presents the contents of a RAR archive on disk as a browsable tree of directories, where each
 * entry is addressed by an absolute archive path plus an entry path rooted at a slash. Every
 * listing or lookup opens the archive again through junrar and reads all file headers into flat
 * records. It then maps those records onto the immediate children of the requested directory and
 * builds directory nodes for paths that appear only as prefixes of deeper entries. Passwords are
 * requested through a replaceable prompter and kept per archive in a shared concurrent map, so
 * later opens of the same archive reuse them until a password-like failure or
 * forgetSensitiveSessions drops them. Unencrypted entries stream directly from the open archive,
 * while encrypted entries are first extracted to a temporary file that is deleted when the
 * returned stream closes.
 */
package com.vd.tyrix.vfs;

import com.github.junrar.Archive;
import com.github.junrar.exception.CorruptHeaderException;
import com.github.junrar.exception.CrcErrorException;
import com.github.junrar.exception.InitDeciphererFailedException;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;
import com.vd.tyrix.diagnostics.OperationDiagnostics;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;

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
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class RarEntryProvider implements EntryProvider {
    public static final String ID = "rar";

    /**
     * Root of every archive. Entry paths keep a leading slash and no trailing slash, so
     * "/docs/a.txt" corresponds to the stored header name "docs/a.txt" through archiveEntryName.
     */
    private static final String ROOT_ENTRY_PATH = "/";

    /**
     * Keys are absolute, normalized archive paths, so "dir/../x.rar" and "x.rar" resolved from the
     * same working directory share one session. Entries are removed after a password-like failure
     * and by forgetSensitiveSessions.
     */
    private final Map<Path, ArchivePasswordSession> passwordSessionsByArchive = new ConcurrentHashMap<>();
    /**
     * Volatile so that a prompter installed on one thread is seen by archive opens on other
     * threads. It holds REJECTING until setPasswordPrompter installs another prompter.
     */
    private volatile ArchivePasswordPrompter passwordPrompter = ArchivePasswordPrompter.REJECTING;

    @Override
    public String id() {
        return ID;
    }

    public void setPasswordPrompter(ArchivePasswordPrompter passwordPrompter) {
        // Null restores the default instead of being stored, so promptForPassword always has a
        // prompter to call.
        this.passwordPrompter = passwordPrompter == null ? ArchivePasswordPrompter.REJECTING : passwordPrompter;
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        // The location is ignored, and every archive location reports the same three capabilities.
        return EnumSet.of(
            EntryCapability.SEARCH,
            EntryCapability.PREVIEW,
            EntryCapability.EXTERNAL_OPEN
        );
    }

    /**
     * Returns null for a null path or for a name that does not end in ".rar" in any letter case.
     * The file is not opened here, so whether it exists is not checked.
     */
    public PanelLocation locationForArchive(Path archivePath) {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        if (normalizedArchivePath == null || !isSupportedArchive(normalizedArchivePath)) {
            return null;
        }
        return toLocation(new RarHandle(normalizedArchivePath, ROOT_ENTRY_PATH));
    }

    public PanelLocation locationFromDisplayPath(String displayPathText) {
        if (displayPathText == null || displayPathText.isBlank()) {
            return null;
        }
        // Splits at the first '!', so "/a/b.rar!/docs" gives the archive "/a/b.rar" and the entry
        // "/docs". An index of 0 (text starting with '!') is rejected because no archive path
        // precedes it.
        int separatorIndex = displayPathText.indexOf('!');
        if (separatorIndex <= 0 || separatorIndex >= displayPathText.length()) {
            return null;
        }
        try {
            Path archivePath = Path.of(displayPathText.substring(0, separatorIndex));
            // The text after '!' is trimmed, and an empty remainder means the root, so "x.rar!"
            // opens the top of the archive.
            String entryPath = displayPathText.substring(separatorIndex + 1).trim();
            return locationForArchiveEntry(archivePath, entryPath.isBlank() ? ROOT_ENTRY_PATH : entryPath);
        } catch (InvalidPathException ignored) {
            return null;
        }
    }

    public PanelLocation locationForArchiveEntry(Path archivePath, String entryPath) {
        // Only the archive name is checked. Whether the entry exists inside the archive is not
        // verified when the location is built.
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        if (normalizedArchivePath == null || !isSupportedArchive(normalizedArchivePath)) {
            return null;
        }
        return toLocation(new RarHandle(normalizedArchivePath, normalizeEntryPath(entryPath)));
    }

    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        RarHandle handle = handleOf(location);
        if (handle == null) {
            return List.of();
        }
        // Timing is recorded under "rar.list" in the finally block, so failed reads are measured
        // as well.
        long startedAtNanos = OperationDiagnostics.start();
        try {
            List<FileItem> items = new ArrayList<>();
            // At the archive root the parent row points to the local folder that holds the
            // archive. No parent row is added when that folder is unavailable.
            PanelLocation parent = parentOf(location);
            if (parent != null) {
                items.add(FileItem.parent(parent.asEntry(), parent));
            }
            // This listing is sorted and carries display details and navigation targets, unlike
            // the unsorted, lightweight result of listChildren.
            items.addAll(buildChildItems(handle, readEntries(handle.archivePath()), showHiddenFiles, true, true));
            return items;
        } finally {
            OperationDiagnostics.record("rar.list", startedAtNanos);
        }
    }

    @Override
    public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        RarHandle handle = handleOf(directoryEntry);
        if (handle == null) {
            return List.of();
        }
        List<RarEntryInfo> entries = readEntries(handle.archivePath());
        // Unlike list, a non-root directory that neither has a header nor is a prefix of any entry
        // yields an empty list.
        if (!handle.isRoot() && !directoryExists(entries, archiveEntryName(handle.entryPath()))) {
            return List.of();
        }
        // Results keep header order, with no sorting and no navigation targets or attributes.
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
    public boolean hasSensitiveSession(PanelLocation location) {
        RarHandle handle = handleOf(location);
        // Reports true only when this archive has a session and that session holds a password.
        ArchivePasswordSession session = handle == null ? null : existingPasswordSession(handle.archivePath());
        return session != null && session.hasPassword();
    }

    @Override
    public int sensitiveSessionCount() {
        // Sessions left without a password are not counted.
        return (int) passwordSessionsByArchive.values().stream()
            .filter(ArchivePasswordSession::hasPassword)
            .count();
    }

    @Override
    public int forgetSensitiveSessions() {
        // Counts only the sessions that actually held a password, then empties the map so the next
        // open of any archive prompts again.
        int clearedCount = 0;
        for (ArchivePasswordSession session : passwordSessionsByArchive.values()) {
            if (session.clearPasswordIfPresent()) {
                clearedCount++;
            }
        }
        passwordSessionsByArchive.clear();
        return clearedCount;
    }

    @Override
    public EntryRef findChild(PanelLocation directory, String childName) throws IOException {
        RarHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        // Joins the directory and the child name. For example, directory "/docs" and child "a.txt"
        // give "/docs/a.txt", whose stored form is "docs/a.txt".
        String childEntryPath = childEntryPath(handle, childName);
        // Accepts a matching file header or any directory, including a directory implied only by a
        // nested entry's prefix.
        if (!entryExists(readEntries(handle.archivePath()), archiveEntryName(childEntryPath))) {
            return null;
        }
        return entryForHandle(handle.child(childEntryPath));
    }

    @Override
    public PanelLocation childDirectoryLocation(PanelLocation directory, String childName) throws IOException {
        RarHandle handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childEntryPath = childEntryPath(handle, childName);
        // Only directories qualify, including implied ones that have no header of their own.
        if (!directoryExists(readEntries(handle.archivePath()), archiveEntryName(childEntryPath))) {
            return null;
        }
        return toLocation(handle.child(childEntryPath));
    }

    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        RarHandle handle = handleOf(entry);
        if (handle == null) {
            return null;
        }
        // The root always resolves without reading the archive.
        if (handle.isRoot()) {
            return toLocation(handle);
        }
        return directoryExists(readEntries(handle.archivePath()), archiveEntryName(handle.entryPath()))
            ? toLocation(handle)
            : null;
    }

    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        RarHandle handle = handleOf(entry);
        // The root has no content to stream, so it is reported as an invalid source, the same as a
        // null or foreign entry.
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        long startedAtNanos = OperationDiagnostics.start();
        // May prompt for a password when the archive's headers are encrypted.
        Archive archive = openArchiveForHeaders(handle.archivePath());
        try {
            FileHeader header = findHeader(archive.getFileHeaders(), archiveEntryName(handle.entryPath()));
            if (header == null || header.isDirectory()) {
                throw new IOException(VfsMessages.invalidSource());
            }
            // Encrypted data is not read from this header-only archive. It is closed and set to
            // null so the finally block does not close it again, and openEncryptedInput reopens
            // the archive with a password and extracts the entry.
            if (header.isEncrypted()) {
                archive.close();
                archive = null;
                return openEncryptedInput(handle.archivePath(), archiveEntryName(handle.entryPath()));
            }
            // Ownership of the archive passes to the returned stream. Nulling the local variable
            // keeps the finally block from closing the archive while the caller is still reading.
            InputStream input = archive.getInputStream(header);
            Archive openedArchive = archive;
            archive = null;
            return new FilterInputStream(input) {
                @Override
                public void close() throws IOException {
                    // The entry stream is closed first and the archive is always closed
                    // afterwards. Any failure from the stream is rethrown only once the archive is
                    // closed.
                    IOException failure = null;
                    try {
                        super.close();
                    } catch (IOException ex) {
                        failure = ex;
                    } finally {
                        openedArchive.close();
                    }
                    if (failure != null) {
                        throw failure;
                    }
                }
            };
        } finally {
            if (archive != null) {
                archive.close();
            }
            // The measured time covers opening the entry, not reading from the returned stream.
            OperationDiagnostics.record("rar.openInput", startedAtNanos);
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        RarHandle handle = handleOf(entry);
        return handle == null
            ? EntryProvider.super.displayEntryPath(entry)
            : displayPath(handle.archivePath(), handle.entryPath());
    }

    @Override
    public Path watchPath(PanelLocation location) {
        // No filesystem path is offered for change watching, for any archive location.
        return null;
    }

    public static boolean isSupportedArchive(Path path) {
        if (path == null) {
            return false;
        }
        // getFileName is null for a root path such as "/", so the whole path string is checked
        // instead.
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        return isSupportedArchiveName(fileName);
    }

    public static boolean isSupportedArchiveName(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".rar");
    }

    private List<FileItem> buildChildItems(
        RarHandle handle,
        List<RarEntryInfo> entries,
        boolean showHiddenFiles,
        boolean sorted,
        boolean includeDisplayDetails
    ) {
        // Converts to the stored-name form: "" for the root and "docs/sub" for "/docs/sub".
        String currentDirectory = relativeDirectoryPath(handle.entryPath());
        // Keyed by child entry path, and insertion order is kept for the unsorted result. This
        // lets an explicit directory header and the files beneath it fold into one node.
        Map<String, BrowseNode> nodes = new LinkedHashMap<>();
        for (RarEntryInfo entry : entries) {
            ChildProjection projection = projectImmediateChild(currentDirectory, entry);
            // The hidden test applies to the immediate child name, so a directory starting with a
            // dot hides itself and everything listed through it.
            if (projection == null || (!showHiddenFiles && isHiddenName(projection.fileName()))) {
                continue;
            }
            // Example: from the root, the header "docs/" and the header "docs/a.txt" both map to
            // "/docs", and they merge into one directory node with the later of the two times.
            nodes.merge(projection.childEntryPath(), BrowseNode.from(projection), BrowseNode::merge);
        }
        Stream<BrowseNode> stream = nodes.values().stream();
        if (sorted) {
            // Directories come first, because reversing the boolean order puts true first. Files
            // then sort by lowercase extension and then by lowercase name, so "b.TXT", "a.doc" and
            // the directory "src" order as "src", "a.doc", "b.TXT". Directories use "" as their
            // extension key, so they sort by name alone.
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

    private FileItem toFileItem(RarHandle handle, BrowseNode node, boolean includeDisplayDetails) {
        RarHandle childHandle = handle.child(node.childEntryPath());
        EntryRef entry = entryForHandle(childHandle);
        // A navigation target is set only for directories, and only in detailed mode.
        PanelLocation navigationTarget = includeDisplayDetails && node.directory() ? toLocation(childHandle) : null;
        // Directories always report size 0, whatever was merged into them.
        long sizeBytes = node.directory() ? 0L : node.sizeBytes();
        // Lightweight item for listChildren, built directly with null and empty fields instead of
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
        // "D" marks directories in detailed listings, and files get an empty attribute.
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

    private List<RarEntryInfo> readEntries(Path archivePath) throws IOException {
        long startedAtNanos = OperationDiagnostics.start();
        // The archive is opened afresh on every call and no header list is cached, so every
        // listing or lookup reads all headers and may prompt for a password.
        try (Archive archive = openArchiveForHeaders(archivePath)) {
            List<RarEntryInfo> entries = new ArrayList<>();
            for (FileHeader header : archive.getFileHeaders()) {
                // Directory names are stored with one trailing slash and no leading slash. Headers
                // whose name normalizes to blank are skipped.
                String name = normalizeStoredEntryName(header.getFileName(), header.isDirectory());
                if (name.isBlank()) {
                    continue;
                }
                entries.add(new RarEntryInfo(
                    name,
                    header.isDirectory(),
                    !header.isDirectory(),
                    header.isDirectory() ? 0L : Math.max(0L, header.getFullUnpackSize()),
                    modifiedAt(header),
                    header.isEncrypted()
                ));
            }
            return entries;
        } finally {
            // Recorded under "rar.openArchive" whether or not reading succeeded.
            OperationDiagnostics.record("rar.openArchive", startedAtNanos);
        }
    }

    private Archive openArchiveForHeaders(Path archivePath) throws IOException {
        // Tries in order: the cached password, then a signature check for encrypted RAR 4 headers,
        // then a passwordless open, and finally prompting.
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        ArchivePasswordSession session = existingPasswordSession(normalizedArchivePath);
        // passwordCopy supplies a separate array, which the finally block wipes on every path.
        char[] cachedPassword = session == null ? null : session.passwordCopy();
        // If the cached password opens the archive and the headers are visible, it is used. If the
        // headers stay hidden, or the failure looks password-related, the session is dropped and
        // the later steps run. Any other IOException propagates.
        if (cachedPassword != null && cachedPassword.length > 0) {
            try {
                Archive archive = openArchive(normalizedArchivePath, passwordString(cachedPassword));
                if (!requiresHeaderPassword(archive)) {
                    return archive;
                }
                archive.close();
            } catch (IOException ex) {
                if (!looksLikePasswordFailure(ex)) {
                    throw ex;
                }
            } finally {
                ArchivePasswordSession.clearPassword(cachedPassword);
            }
            clearPasswordSession(normalizedArchivePath);
        }
        // RAR 4 archives with encrypted headers go straight to prompting, skipping the
        // passwordless open.
        if (hasEncryptedRar4Headers(normalizedArchivePath)) {
            return openPasswordProtectedArchive(normalizedArchivePath);
        }
        // Other archives get a passwordless open first. A protected archive with an empty header
        // list then leads to prompting.
        Archive archive = openArchive(normalizedArchivePath, null);
        if (!requiresHeaderPassword(archive)) {
            return archive;
        }
        archive.close();
        return openPasswordProtectedArchive(normalizedArchivePath);
    }

    private Archive openPasswordProtectedArchive(Path archivePath) throws IOException {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        ArchivePasswordSession session = existingPasswordSession(normalizedArchivePath);
        // The first attempt uses the cached session password without prompting. The loop ends only
        // on success, on a failure that is not password-like, or when promptForPassword throws
        // because no password was given.
        char[] candidate = session == null ? null : session.passwordCopy();
        String retryMessage = "";
        while (true) {
            if (candidate == null || candidate.length == 0) {
                candidate = promptForPassword(normalizedArchivePath, retryMessage);
            }
            try {
                Archive archive = openArchiveRaw(normalizedArchivePath, passwordString(candidate));
                // The archive opened, but its headers are still hidden. Throwing
                // CorruptHeaderException sends this case into the password-failure branch below,
                // so the user is asked again.
                if (requiresHeaderPassword(archive)) {
                    archive.close();
                    throw new CorruptHeaderException();
                }
                // The session is updated before the local array is wiped.
                rememberPassword(normalizedArchivePath, candidate);
                ArchivePasswordSession.clearPassword(candidate);
                return archive;
            } catch (RarException ex) {
                if (!looksLikePasswordFailure(ex)) {
                    ArchivePasswordSession.clearPassword(candidate);
                    throw rarIOException(ex);
                }
            } catch (IOException ex) {
                if (!looksLikePasswordFailure(ex)) {
                    ArchivePasswordSession.clearPassword(candidate);
                    throw ex;
                }
            }
            // After a password-like failure the candidate is wiped and the session dropped. The
            // next pass prompts again and shows the invalid-password message.
            ArchivePasswordSession.clearPassword(candidate);
            clearPasswordSession(normalizedArchivePath);
            candidate = null;
            retryMessage = I18n.tr("error.zip_password_invalid");
        }
    }

    private InputStream openEncryptedInput(Path archivePath, String entryName) throws IOException {
        Path normalizedArchivePath = normalizeArchivePath(archivePath);
        ArchivePasswordSession session = existingPasswordSession(normalizedArchivePath);
        // Uses the same retry loop as openPasswordProtectedArchive, but a password is accepted
        // only after the whole entry has been extracted. A wrong password that surfaces during
        // extractFile as a CRC or decipher error counts as a password failure.
        char[] candidate = session == null ? null : session.passwordCopy();
        String retryMessage = "";
        while (true) {
            if (candidate == null || candidate.length == 0) {
                candidate = promptForPassword(normalizedArchivePath, retryMessage);
            }
            // A new temporary file is created on each attempt, and every failed attempt deletes
            // it.
            Path tempFile = Files.createTempFile("tyrix-rar-entry-", ".tmp");
            try {
                try (Archive archive = openArchiveRaw(normalizedArchivePath, passwordString(candidate));
                     OutputStream output = Files.newOutputStream(tempFile)) {
                    FileHeader header = findHeader(archive.getFileHeaders(), entryName);
                    // A missing entry, or one that is a directory, is reported as an invalid
                    // source.
                    if (header == null || header.isDirectory()) {
                        throw new IOException(VfsMessages.invalidSource());
                    }
                    archive.extractFile(header, output);
                    rememberPassword(normalizedArchivePath, candidate);
                    ArchivePasswordSession.clearPassword(candidate);
                    // The caller now owns the temporary file through the returned stream, which
                    // deletes it on close. The try block closes the archive and the output as the
                    // method returns.
                    return deleteOnCloseInput(tempFile);
                }
            } catch (RarException ex) {
                // The temporary file is removed before deciding whether to retry or rethrow.
                deleteQuietly(tempFile);
                if (!looksLikePasswordFailure(ex)) {
                    ArchivePasswordSession.clearPassword(candidate);
                    throw rarIOException(ex);
                }
            } catch (IOException ex) {
                deleteQuietly(tempFile);
                if (!looksLikePasswordFailure(ex)) {
                    ArchivePasswordSession.clearPassword(candidate);
                    throw ex;
                }
            }
            ArchivePasswordSession.clearPassword(candidate);
            clearPasswordSession(normalizedArchivePath);
            candidate = null;
            retryMessage = I18n.tr("error.zip_password_invalid");
        }
    }

    private char[] promptForPassword(Path archivePath, String retryMessage) throws IOException {
        // A null or empty answer means no password was given. The array is wiped and
        // ZipAuthenticationException is thrown, which ends both retry loops.
        char[] password = passwordPrompter.promptForPassword(archivePath, retryMessage);
        if (password == null || password.length == 0) {
            ArchivePasswordSession.clearPassword(password);
            throw new ZipAuthenticationException(I18n.tr("error.zip_password_required"));
        }
        return password;
    }

    private ArchivePasswordSession existingPasswordSession(Path archivePath) {
        return passwordSessionsByArchive.get(normalizeArchivePath(archivePath));
    }

    private void rememberPassword(Path archivePath, char[] password) {
        // computeIfAbsent creates the session on the first success. Later successes set the
        // password on the existing session.
        passwordSessionsByArchive.computeIfAbsent(
            normalizeArchivePath(archivePath),
            ignored -> new ArchivePasswordSession()
        ).setPassword(password);
    }

    private void clearPasswordSession(Path archivePath) {
        // The session is removed from the map before it is closed, so other calls stop finding it.
        ArchivePasswordSession session = passwordSessionsByArchive.remove(normalizeArchivePath(archivePath));
        if (session != null) {
            session.close();
        }
    }

    private static String passwordString(char[] password) {
        // An empty array becomes null, which openArchiveRaw treats as having no password.
        return password == null || password.length == 0 ? null : new String(password);
    }

    private static Archive openArchive(Path archivePath, String password) throws IOException {
        // Wraps junrar's checked RarException as an IOException for callers that handle only I/O
        // failures.
        try {
            return openArchiveRaw(archivePath, password);
        } catch (RarException ex) {
            throw rarIOException(ex);
        }
    }

    private static Archive openArchiveRaw(Path archivePath, String password) throws IOException, RarException {
        // A null or empty password selects the constructor that takes no password.
        return password == null || password.isEmpty()
            ? new Archive(normalizeArchivePath(archivePath).toFile())
            : new Archive(normalizeArchivePath(archivePath).toFile(), password);
    }

    /**
     * A protected archive with an empty header list is taken to need a password for its headers. A
     * protected archive with visible headers gives false. A failed check closes the archive.
     */
    private static boolean requiresHeaderPassword(Archive archive) throws IOException {
        // A null archive counts as not needing a header password.
        if (archive == null) {
            return false;
        }
        try {
            return archive.isPasswordProtected() && archive.getFileHeaders().isEmpty();
        } catch (RarException ex) {
            archive.close();
            throw rarIOException(ex);
        }
    }

    // Detects a RAR 4 signature followed by a main header whose flags mark the headers as encrypted.
    private static boolean hasEncryptedRar4Headers(Path archivePath) {
        // Thirteen bytes cover the seven-byte signature at indices 0 to 6 and the following bytes
        // through index 12, including the flag bytes at indices 10 and 11.
        byte[] header = new byte[13];
        try (InputStream input = java.nio.file.Files.newInputStream(normalizeArchivePath(archivePath))) {
            if (input.readNBytes(header, 0, header.length) != header.length) {
                return false;
            }
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
        boolean rar4Signature = header[0] == 'R'
            && header[1] == 'a'
            && header[2] == 'r'
            && header[3] == '!'
            && header[4] == 0x1A
            && header[5] == 0x07
            && header[6] == 0x00;
        if (!rar4Signature || header[9] != 0x73) {
            return false;
        }
        // The flags are little-endian, with index 10 as the low byte. Bytes 0x80 and 0x00 give
        // 0x0080, so the result is true; bytes 0x00 and 0x01 give 0x0100, so the result is false.
        int mainHeaderFlags = (header[10] & 0xFF) | ((header[11] & 0xFF) << 8);
        return (mainHeaderFlags & 0x0080) != 0;
    }

    private static InputStream deleteOnCloseInput(final Path tempFile) throws IOException {
        final InputStream input = Files.newInputStream(tempFile);
        // The temporary file is deleted on close even when closing the stream fails, and that
        // failure is rethrown afterwards.
        return new FilterInputStream(input) {
            @Override
            public void close() throws IOException {
                IOException failure = null;
                try {
                    super.close();
                } catch (IOException ex) {
                    failure = ex;
                } finally {
                    deleteQuietly(tempFile);
                }
                if (failure != null) {
                    throw failure;
                }
            }
        };
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            // Deletion failures are ignored, so a file that cannot be deleted stays on disk.
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    private static FileHeader findHeader(List<FileHeader> headers, String entryName) {
        // Matches either the file form or the directory form of the name, so "docs" finds a file
        // header "docs" or a directory header "docs/". Header names are normalized the same way as
        // in readEntries.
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

    private static IOException rarIOException(RarException ex) {
        // The message falls back from the exception's own text, to its simple class name such as
        // "CrcErrorException", to the invalid-source message when the exception is null.
        String message = ex == null || ex.getMessage() == null || ex.getMessage().isBlank()
            ? (ex == null ? VfsMessages.invalidSource() : ex.getClass().getSimpleName())
            : ex.getMessage();
        return new IOException(message, ex);
    }

    /**
     * Walks the cause chain, so an IOException wrapping a CrcErrorException returns true. Message
     * keywords count as well, so any error whose text mentions "corrupt" or "crc" makes the retry
     * loops prompt again.
     */
    private static boolean looksLikePasswordFailure(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        if (throwable instanceof CrcErrorException
            || throwable instanceof InitDeciphererFailedException
            || throwable instanceof CorruptHeaderException) {
            return true;
        }
        String message = throwable.getMessage();
        if (message != null) {
            String normalized = message.toLowerCase(Locale.ROOT);
            if (normalized.contains("password")
                || normalized.contains("crc")
                || normalized.contains("decipher")
                || normalized.contains("corrupt")) {
                return true;
            }
        }
        return looksLikePasswordFailure(throwable.getCause());
    }

    private EntryRef entryForHandle(RarHandle handle) {
        // The key joins "rar:", the absolute archive path, "!" and the entry path, for example
        // "rar:/home/u/x.rar!/docs/a.txt".
        return new EntryRef(this, handle, stableKey(handle.archivePath(), handle.entryPath()), null);
    }

    private PanelLocation toLocation(RarHandle handle) {
        // The root location's entry is the archive file itself in the local provider, so moving up
        // from the archive can select that file.
        EntryRef asEntry = handle.isRoot()
            ? EntryProviders.local().entryForPath(handle.archivePath())
            : entryForHandle(handle);
        return new PanelLocation(this, handle, displayPath(handle.archivePath(), handle.entryPath()), null, asEntry);
    }

    private RarHandle handleOf(PanelLocation location) {
        // Identity comparison accepts only handles created by this instance. Locations from any
        // other provider instance give null.
        if (location != null && location.provider() == this && location.handle() instanceof RarHandle handle) {
            return handle;
        }
        return null;
    }

    private RarHandle handleOf(EntryRef entry) {
        if (entry != null && entry.provider() == this && entry.handle() instanceof RarHandle handle) {
            return handle;
        }
        return null;
    }

    private PanelLocation parentOf(RarHandle handle) {
        if (handle == null) {
            return null;
        }
        if (handle.isRoot()) {
            // The root's parent is the local folder that holds the archive, or null when the
            // archive path has no parent.
            Path archiveParent = handle.archivePath().getParent();
            return archiveParent == null ? null : EntryProviders.local().locationForPath(archiveParent);
        }

        String currentPath = handle.entryPath();
        int lastSlash = currentPath.lastIndexOf('/');
        // A slash at index 0 marks a top-level entry such as "/docs", whose parent is the root.
        // "/docs/a" gives "/docs".
        if (lastSlash <= 0) {
            return toLocation(handle.withEntryPath(ROOT_ENTRY_PATH));
        }
        String parentPath = currentPath.substring(0, lastSlash);
        return toLocation(handle.withEntryPath(parentPath.isBlank() ? ROOT_ENTRY_PATH : parentPath));
    }

    private static Path normalizeArchivePath(Path archivePath) {
        // Relative paths are resolved against the working directory, and "." and ".." segments are
        // collapsed.
        return archivePath == null ? null : archivePath.toAbsolutePath().normalize();
    }

    private static String displayPath(Path archivePath, String entryPath) {
        // Example: "/home/u/x.rar" and "/docs" give "/home/u/x.rar!/docs", and the root gives
        // "/home/u/x.rar!/".
        return archivePath + "!" + (ROOT_ENTRY_PATH.equals(entryPath) ? ROOT_ENTRY_PATH : entryPath);
    }

    private static String stableKey(Path archivePath, String entryPath) {
        return "rar:" + archivePath + "!" + entryPath;
    }

    private static String normalizeEntryPath(String path) {
        if (path == null || path.isBlank()) {
            return ROOT_ENTRY_PATH;
        }
        // Example: " docs\sub\ " becomes "docs/sub" and then "/docs/sub". A lone "/" stays as the
        // root.
        String normalized = stripTrailingSlash(path.trim().replace('\\', '/'));
        if (normalized.isBlank()) {
            return ROOT_ENTRY_PATH;
        }
        if (!normalized.startsWith(ROOT_ENTRY_PATH)) {
            normalized = ROOT_ENTRY_PATH + normalized;
        }
        return normalized;
    }

    private static String childEntryPath(RarHandle handle, String childName) {
        // The current entry path without its leading slash serves as the base, and the root
        // contributes nothing, so "/docs" plus "a" gives "/docs/a".
        String base = ROOT_ENTRY_PATH.equals(handle.entryPath()) ? "" : handle.entryPath().substring(1) + "/";
        return normalizeEntryPath(base + childName);
    }

    private static String archiveEntryName(String normalizedEntryPath) {
        // Converts to the stored-name form: "/" gives "" and "/docs/a" gives "docs/a".
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    private static String relativeDirectoryPath(String normalizedEntryPath) {
        return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
    }

    private static String normalizeStoredEntryName(String fileName, boolean directory) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        // Example: the directory name "\docs\\a\" becomes "/docs//a/", then "docs//a/", then
        // "docs/a/", then "docs/a", and finally "docs/a/" once the directory slash is added back.
        String normalized = fileName.replace('\\', '/').trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        normalized = normalized.replaceAll("/{2,}", "/");
        normalized = stripTrailingSlash(normalized);
        return directory && !normalized.isBlank() ? normalized + "/" : normalized;
    }

    private static String stripTrailingSlash(String value) {
        String result = value == null ? "" : value;
        // The length check keeps a lone "/" intact, so the root path survives stripping.
        while (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static boolean entryExists(List<RarEntryInfo> entries, String entryName) {
        // True for a matching file or directory header, or for a directory implied by any deeper
        // entry.
        return findMatchingEntry(entries, entryName) != null || directoryExists(entries, entryName);
    }

    private static boolean directoryExists(List<RarEntryInfo> entries, String entryName) {
        // A blank name normalizes to "", and every name starts with "", so the root counts as
        // existing whenever the archive has at least one entry.
        String normalizedDirectory = normalizeStoredEntryName(entryName, true);
        for (RarEntryInfo entry : entries) {
            // The prefix test makes a directory exist when any entry lies beneath it, even without
            // a header of its own. For example, "docs/a.txt" alone makes "docs" exist.
            if (entry.name().equals(normalizedDirectory) || entry.name().startsWith(normalizedDirectory)) {
                return true;
            }
        }
        return false;
    }

    private static RarEntryInfo findMatchingEntry(List<RarEntryInfo> entries, String entryName) {
        // The first entry in header order wins when both the file form and the directory form are
        // present.
        String normalizedFile = normalizeStoredEntryName(entryName, false);
        String normalizedDirectory = normalizeStoredEntryName(entryName, true);
        for (RarEntryInfo entry : entries) {
            if (entry.name().equals(normalizedFile) || entry.name().equals(normalizedDirectory)) {
                return entry;
            }
        }
        return null;
    }

    private static ChildProjection projectImmediateChild(
        String currentDirectory,
        RarEntryInfo entry
    ) {
        if (entry == null) {
            return null;
        }
        String headerName = entry.name();
        // Example: with current directory "docs", the entry "docs/sub/x.txt" leaves "sub/x.txt"
        // and becomes the implied directory "/docs/sub". The header "docs/" leaves "" and is
        // skipped. "docsX/a" fails the "docs/" prefix and is skipped.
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
            // A direct child keeps its own type, size, time and encryption flag.
            String childEntryPath = normalizeEntryPath(prefix + remainderWithoutTrailingSlash);
            return new ChildProjection(
                remainderWithoutTrailingSlash,
                childEntryPath,
                entry.directory(),
                entry.sizeBytes(),
                entry.modifiedAt(),
                entry.encrypted()
            );
        }

        // An implied directory takes the nested entry's time and encryption flag with size 0.
        // Merging keeps the latest time and any encryption.
        String childName = remainderWithoutTrailingSlash.substring(0, slash);
        String childEntryPath = normalizeEntryPath(prefix + childName);
        return new ChildProjection(
            childName,
            childEntryPath,
            true,
            0L,
            entry.modifiedAt(),
            entry.encrypted()
        );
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
        // "a.tar.gz" gives "gz". ".bashrc" gives "" because its only dot is at index 0, and
        // "name." gives "" because nothing follows the dot.
        return dot > 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1) : "";
    }

    private static Instant modifiedAt(FileHeader header) {
        Date date = header == null ? null : header.getMTime();
        // A missing time becomes the epoch, so merges treat the entry as the oldest.
        return date == null ? Instant.EPOCH : date.toInstant();
    }

    private record RarHandle(
        Path archivePath,
        String entryPath
    ) {
        /**
         * Normalizing here makes equal locations produce equal handles, and makes isRoot reliable
         * whatever form of path the caller passed in.
         */
        private RarHandle {
            archivePath = normalizeArchivePath(archivePath);
            entryPath = normalizeEntryPath(entryPath);
        }

        private boolean isRoot() {
            return ROOT_ENTRY_PATH.equals(entryPath);
        }

        private RarHandle child(String childEntryPath) {
            return new RarHandle(archivePath, childEntryPath);
        }

        private RarHandle withEntryPath(String updatedEntryPath) {
            return new RarHandle(archivePath, updatedEntryPath);
        }
    }

    private record RarEntryInfo(
        String name,
        boolean directory,
        boolean file,
        long sizeBytes,
        Instant modifiedAt,
        boolean encrypted
    ) {
        private RarEntryInfo {
            // Null values become "" and the epoch, so later string comparisons and time
            // comparisons need no null checks.
            name = name == null ? "" : name;
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
        }
    }

    private record ChildProjection(
        String fileName,
        String childEntryPath,
        boolean directory,
        long sizeBytes,
        Instant modifiedAt,
        boolean encrypted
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
        Instant modifiedAt,
        boolean encrypted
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
                projection.modifiedAt(),
                projection.encrypted()
            );
        }

        private BrowseNode merge(BrowseNode other) {
            // A directory on either side wins and forces size 0. Two file nodes keep the larger
            // size, for example 10 and 20 bytes give 20. The later time is kept, and the node is
            // encrypted if either side was.
            if (other == null) {
                return this;
            }
            return new BrowseNode(
                fileName,
                childEntryPath,
                directory || other.directory,
                directory || other.directory ? 0L : Math.max(sizeBytes, other.sizeBytes),
                modifiedAt.isAfter(other.modifiedAt) ? modifiedAt : other.modifiedAt,
                encrypted || other.encrypted
            );
        }
    }
}
