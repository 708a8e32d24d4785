/*
 * Presents the contents of .7z archive files as a browsable directory tree. Each location carries
 * a handle made of the archive path, a normalized entry path ("/" for the root), the owning panel
 * id and a connection id. Every listing or lookup reopens the archive through openReadArchive,
 * turns its headers into SevenZEntryInfo records with slash-normalized names, and then projects
 * each header onto the immediate child of the directory being viewed. Passwords live in
 * ArchivePasswordSession objects. Bound sessions sit in sessions, keyed by connection id and tied
 * to a panel/archive pair through sessionIdsByOwner; sessionFor looks first for a temporary
 * per-thread session created by withReadSession. bindLocationToPanel gives a location its
 * connection id, and releaseLocation drops the binding and closes any session that no owner still
 * refers to.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.diagnostics.OperationDiagnostics;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public final class SevenZEntryProvider implements EntryProvider {
  public static final String ID = "7z";

  /**
   * Entry path of the archive root. normalizeEntryPath maps null, blank and slash-only input to
   * it, and isRoot compares against it.
   */
  private static final String ROOT_ENTRY_PATH = "/";

  /**
   * Bound password sessions keyed by connection id. ConcurrentHashMap lets several threads read
   * and update it without external locking.
   */
  private final Map<String, ArchivePasswordSession> sessions = new ConcurrentHashMap<>();
  /**
   * Maps each (panel id, archive) pair to a connection id. Several pairs can share one id through
   * reusableSessionId, so a session is closed only when no value here refers to it any more.
   */
  private final Map<SessionOwnerKey, String> sessionIdsByOwner = new ConcurrentHashMap<>();
  /**
   * Temporary sessions created by withReadSession on the current thread. sessionFor checks these
   * before the bound sessions, so every read inside one action reuses a password entered once.
   */
  private final ThreadLocal<Map<ReadSessionKey, ArchivePasswordSession>> readSessions =
      ThreadLocal.withInitial(HashMap::new);
  /**
   * Volatile so that a prompter set on one thread is seen by threads opening archives.
   */
  private volatile ArchivePasswordPrompter passwordPrompter = ArchivePasswordPrompter.REJECTING;

  @Override
  public String id() {
    return ID;
  }

  /**
   * Null restores the rejecting prompter, so the field is never left null.
   */
  public void setPasswordPrompter(ArchivePasswordPrompter passwordPrompter) {
    this.passwordPrompter =
        passwordPrompter == null ? ArchivePasswordPrompter.REJECTING : passwordPrompter;
  }

  /**
   * Runs the action while a temporary password session exists for this thread, archive and
   * connection id. A nested call with the same key finds the outer session and runs directly, so
   * only the outermost call creates and closes it. A location from another provider runs the
   * action with no session.
   */
  public <T> T withReadSession(PanelLocation location, ReadSessionAction<T> action)
      throws IOException {
    Objects.requireNonNull(action, "action");
    SevenZHandle handle = handleOf(location);
    if (handle == null) {
      return action.run();
    }
    ReadSessionKey key =
        new ReadSessionKey(normalizeArchivePath(handle.archivePath()), handle.connectionId());
    Map<ReadSessionKey, ArchivePasswordSession> sessionsByKey = readSessions.get();
    ArchivePasswordSession existing = sessionsByKey.get(key);
    if (existing != null) {
      return action.run();
    }

    ArchivePasswordSession created = new ArchivePasswordSession();
    sessionsByKey.put(key, created);
    try {
      return action.run();
    } finally {
      sessionsByKey.remove(key);
      created.close();
      if (sessionsByKey.isEmpty()) {
        readSessions.remove();
      }
    }
  }

  @Override
  public Set<EntryCapability> capabilities(PanelLocation location) {
    // Returns the same capability set for every location.
    return EnumSet.of(
        EntryCapability.SEARCH, EntryCapability.PREVIEW, EntryCapability.EXTERNAL_OPEN);
  }

  /**
   * Returns null for a null path or a name not ending in ".7z". Otherwise it returns the archive
   * root with empty panel and connection ids, which bindLocationToPanel fills in later.
   */
  public PanelLocation locationForArchive(Path archivePath) {
    Path normalizedArchivePath = normalizeArchivePath(archivePath);
    if (normalizedArchivePath == null || !isSupportedArchive(normalizedArchivePath)) {
      return null;
    }
    return toLocation(new SevenZHandle(normalizedArchivePath, ROOT_ENTRY_PATH, "", ""));
  }

  /**
   * Parses the "archive!entry" form built by displayPath, splitting at the first '!'. For example,
   * "/tmp/a.7z!/docs" gives archive /tmp/a.7z and entry "/docs"; an empty or blank entry part
   * means the root.
   */
  public PanelLocation locationFromDisplayPath(String displayPathText) {
    if (displayPathText == null || displayPathText.isBlank()) {
      return null;
    }
    int bang = displayPathText.indexOf('!');
    // An index of -1 (no separator) or 0 (no archive part) is rejected.
    if (bang <= 0 || bang >= displayPathText.length()) {
      return null;
    }
    try {
      Path archivePath = Path.of(displayPathText.substring(0, bang));
      String entryPath = displayPathText.substring(bang + 1).trim();
      return locationForArchiveEntry(
          archivePath, entryPath.isBlank() ? ROOT_ENTRY_PATH : entryPath);
    } catch (InvalidPathException ex) {
      return null;
    }
  }

  /**
   * Normalizes both parts without opening the archive, so the entry is not checked for existence
   * here.
   */
  public PanelLocation locationForArchiveEntry(Path archivePath, String entryPath) {
    Path normalizedArchivePath = normalizeArchivePath(archivePath);
    if (normalizedArchivePath == null || !isSupportedArchive(normalizedArchivePath)) {
      return null;
    }
    return toLocation(
        new SevenZHandle(normalizedArchivePath, normalizeEntryPath(entryPath), "", ""));
  }

  @Override
  public PanelLocation bindLocationToPanel(PanelLocation location, String panelId) {
    SevenZHandle handle = handleOf(location);
    if (handle == null || panelId == null || panelId.isBlank()) {
      return location;
    }
    if (panelId.equals(handle.panelId())
        && !handle.connectionId().isBlank()
        && sessions.containsKey(handle.connectionId())) {
      return toLocation(handle);
    }

    String connectionId = reusableSessionId(handle.archivePath(), handle.connectionId());
    if (connectionId.isBlank()) {
      connectionId = UUID.randomUUID().toString();
      sessions.put(connectionId, new ArchivePasswordSession());
    }
    SessionOwnerKey key = new SessionOwnerKey(panelId, handle.archivePath());
    // Rebinding replaces this pair's previous id. That id is closed only if no other binding still
    // uses it; when it equals the new id, the put keeps it referenced.
    String previousConnectionId = sessionIdsByOwner.put(key, connectionId);
    closeSessionIfUnreferenced(previousConnectionId);
    return toLocation(handle.withSession(panelId, connectionId));
  }

  @Override
  public void releaseLocation(PanelLocation location, String panelId) {
    SevenZHandle handle = handleOf(location);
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
    // Uses the thread's temporary session if there is one, otherwise the bound session.
    ArchivePasswordSession session = sessionFor(handleOf(location));
    return session != null && session.hasPassword();
  }

  @Override
  public int sensitiveSessionCount() {
    // Counts only bound sessions holding a password; per-thread temporary sessions are not
    // included.
    return (int) sessions.values().stream().filter(ArchivePasswordSession::hasPassword).count();
  }

  /**
   * Clears stored passwords but keeps the sessions and bindings, so the next encrypted open
   * prompts again. Returns how many sessions actually held a password.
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
    SevenZHandle handle = handleOf(location);
    return handle == null ? "" : handle.connectionId();
  }

  @Override
  public String connectionId(EntryRef entry) {
    SevenZHandle handle = handleOf(entry);
    return handle == null ? "" : handle.connectionId();
  }

  @Override
  public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
    SevenZHandle handle = handleOf(location);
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
      try (SevenZArchiveAccess access = openReadArchive(handle)) {
        items.addAll(
            buildChildItems(handle, access.entries(), showHiddenFiles, true, true));
      }
      return items;
    } finally {
      OperationDiagnostics.record("7z.list", start);
    }
  }

  @Override
  public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles)
      throws IOException {
    SevenZHandle handle = handleOf(directoryEntry);
    if (handle == null) {
      return List.of();
    }
    List<SevenZEntryInfo> entries = readEntries(handle);
    // directoryExists matches by prefix, so a directory known only from the paths of its files
    // still counts.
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
    SevenZHandle handle = handleOf(directory);
    if (handle == null || childName == null || childName.isBlank()) {
      return null;
    }
    String childEntryPath = childEntryPath(handle, childName);
    if (!entryExists(readEntries(handle), archiveEntryName(childEntryPath))) {
      return null;
    }
    return entryForHandle(handle.child(childEntryPath));
  }

  @Override
  public PanelLocation childDirectoryLocation(PanelLocation directory, String childName)
      throws IOException {
    SevenZHandle handle = handleOf(directory);
    if (handle == null || childName == null || childName.isBlank()) {
      return null;
    }
    String childEntryPath = childEntryPath(handle, childName);
    if (!directoryExists(readEntries(handle), archiveEntryName(childEntryPath))) {
      return null;
    }
    return toLocation(handle.child(childEntryPath));
  }

  @Override
  public PanelLocation locationForEntry(EntryRef entry) throws IOException {
    SevenZHandle handle = handleOf(entry);
    if (handle == null) {
      return null;
    }
    if (handle.isRoot()) {
      return toLocation(handle);
    }
    return directoryExists(readEntries(handle), archiveEntryName(handle.entryPath()))
        ? toLocation(handle)
        : null;
  }

  @Override
  public InputStream openInput(EntryRef entry) throws IOException {
    SevenZHandle handle = handleOf(entry);
    if (handle == null || handle.isRoot()) {
      throw new IOException(VfsMessages.invalidSource());
    }

    long start = OperationDiagnostics.start();
    SevenZArchiveAccess access = openReadArchive(handle);
    boolean success = false;
    try {
      String targetName = archiveEntryName(handle.entryPath());
      for (SevenZArchiveEntry archiveEntry : access.sevenZFile().getEntries()) {
        if (!normalizeStoredEntryName(archiveEntry.getName(), archiveEntry.isDirectory())
            .equals(targetName)) {
          continue;
        }
        if (archiveEntry.isDirectory() || !archiveEntry.hasStream()) {
          throw new IOException(VfsMessages.invalidSource());
        }
        InputStream input = access.sevenZFile().getInputStream(archiveEntry);
        success = true;
        // Closes the entry stream first and then the archive, even when the first close fails;
        // that earlier failure is rethrown afterwards.
        return new FilterInputStream(input) {
          @Override
          public void close() throws IOException {
            IOException failure = null;
            try {
              super.close();
            } catch (IOException ex) {
              failure = ex;
            } finally {
              access.close();
            }
            if (failure != null) {
              throw failure;
            }
          }
        };
      }
      throw new IOException(VfsMessages.invalidSource());
    } finally {
      // Any failure before the stream is handed out closes the archive here, because no caller
      // will own it.
      if (!success) {
        access.close();
      }
      OperationDiagnostics.record("7z.openInput", start);
    }
  }

  @Override
  public String displayEntryPath(EntryRef entry) {
    SevenZHandle handle = handleOf(entry);
    return handle == null
        ? EntryProvider.super.displayEntryPath(entry)
        : displayPath(handle.archivePath(), handle.entryPath());
  }

  @Override
  public Path watchPath(PanelLocation location) {
    return null;
  }

  public static boolean isSupportedArchive(Path path) {
    if (path == null) {
      return false;
    }
    // A path without a file-name element, such as a filesystem root, is checked as a whole string.
    String fileName =
        path.getFileName() == null ? path.toString() : path.getFileName().toString();
    return isSupportedArchiveName(fileName);
  }

  public static boolean isSupportedArchiveName(String name) {
    // The check ignores case, so "Backup.7Z" is accepted.
    return name != null && name.toLowerCase(java.util.Locale.ROOT).endsWith(".7z");
  }

  /**
   * Projects every header onto the immediate child of the current directory and merges duplicates
   * by child path, keeping first-seen order when unsorted. A root listing over "a/b/c.txt" yields
   * one directory node "a". When sorted, directories come first (reversed false-before-true
   * order), then files by lowercase extension, then by lowercase name. For example, "src/",
   * "b.TXT" and "a.md" sort as src, a.md, b.TXT.
   */
  private List<FileItem> buildChildItems(
      SevenZHandle handle,
      List<SevenZEntryInfo> entries,
      boolean showHiddenFiles,
      boolean sorted,
      boolean includeDisplayDetails) {
    String currentDirectory = relativeDirectoryPath(handle.entryPath());
    Map<String, BrowseNode> nodes = new LinkedHashMap<>();

    for (SevenZEntryInfo entry : entries) {
      ChildProjection projection = projectImmediateChild(currentDirectory, entry);
      if (projection == null) {
        continue;
      }
      // The filter applies to the projected child name, so a dot-named directory hides together
      // with everything listed through it.
      if (!showHiddenFiles && isHiddenName(projection.fileName())) {
        continue;
      }
      nodes.merge(
          projection.childEntryPath(), BrowseNode.from(projection), BrowseNode::merge);
    }

    Stream<BrowseNode> stream = nodes.values().stream();
    if (sorted) {
      stream =
          stream.sorted(
              Comparator.comparing(BrowseNode::directory)
                  .reversed()
                  .thenComparing(
                      node -> node.directory() ? "" : extensionOf(node.fileName()).toLowerCase(java.util.Locale.ROOT))
                  .thenComparing(node -> node.fileName().toLowerCase(java.util.Locale.ROOT)));
    }
    return stream.map(node -> toFileItem(handle, node, includeDisplayDetails)).toList();
  }

  private FileItem toFileItem(
      SevenZHandle handle, BrowseNode node, boolean includeDisplayDetails) {
    SevenZHandle childHandle = handle.child(node.childEntryPath());
    EntryRef entry = entryForHandle(childHandle);
    PanelLocation navigationTarget =
        includeDisplayDetails && node.directory() ? toLocation(childHandle) : null;
    // Directories report size 0 whatever their headers carried.
    long sizeBytes = node.directory() ? 0L : node.sizeBytes();
    if (!includeDisplayDetails) {
      // The undetailed form is used by listChildren and carries no navigation target.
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
    // Directories get "D" and files an empty string in this argument, and only directories get a
    // navigation target.
    return FileItem.from(
        entry,
        navigationTarget,
        node.fileName(),
        sizeBytes,
        node.modifiedAt(),
        node.directory() ? "D" : "",
        node.directory());
  }

  /**
   * The archive is closed before returning. The entries stay usable because SevenZArchiveAccess
   * holds its own immutable copy.
   */
  private List<SevenZEntryInfo> readEntries(SevenZHandle handle) throws IOException {
    try (SevenZArchiveAccess access = openReadArchive(handle)) {
      return access.entries();
    }
  }

  /**
   * Tries first without a password. If the headers load and the first data stream reads, the
   * archive is returned as unencrypted. A password-like failure, either from reading that stream
   * or from opening the headers, falls through to openEncryptedArchive; any other IOException
   * propagates.
   */
  private SevenZArchiveAccess openReadArchive(SevenZHandle handle) throws IOException {
    long start = OperationDiagnostics.start();
    try {
      ArchivePasswordSession session = sessionFor(handle);
      SevenZFile sevenZFile = null;
      try {
        sevenZFile = new SevenZFile(handle.archivePath().toFile());
        List<SevenZEntryInfo> entries = entriesFrom(sevenZFile);
        if (!requiresPassword(sevenZFile)) {
          return new SevenZArchiveAccess(sevenZFile, entries, null);
        }
        // The unencrypted handle is closed before the archive is reopened with a password.
        sevenZFile.close();
      } catch (IOException ex) {
        if (sevenZFile != null) {
          sevenZFile.close();
        }
        if (!looksLikeMissingPassword(ex)) {
          throw ex;
        }
      }
      return openEncryptedArchive(handle.archivePath(), session);
    } finally {
      OperationDiagnostics.record("7z.openArchive", start);
    }
  }

  /**
   * Loops until it succeeds or throws. It starts from a copy of the session's password and prompts
   * when there is none, with an empty retry message the first time. Each candidate must load the
   * headers and fully decode the first stream. On success the session keeps the password, and the
   * access clears the candidate when closed. A wrong-password failure wipes the candidate and the
   * session password and prompts again with the invalid-password message; any other failure wipes
   * the candidate and propagates. An empty or null answer from the prompter ends the loop with
   * ZipAuthenticationException.
   */
  private SevenZArchiveAccess openEncryptedArchive(
      Path archivePath, ArchivePasswordSession session) throws IOException {
    char[] candidate = session == null ? null : session.passwordCopy();
    String retryMessage = "";
    while (true) {
      if (candidate == null || candidate.length == 0) {
        candidate = passwordPrompter.promptForPassword(archivePath, retryMessage);
        if (candidate == null || candidate.length == 0) {
          throw new ZipAuthenticationException(I18n.tr("error.zip_password_required"));
        }
      }
      SevenZFile sevenZFile = null;
      try {
        sevenZFile = new SevenZFile(archivePath.toFile(), candidate);
        List<SevenZEntryInfo> entries = entriesFrom(sevenZFile);
        validatePassword(sevenZFile);
        if (session != null) {
          session.setPassword(candidate);
        }
        return new SevenZArchiveAccess(sevenZFile, entries, candidate);
      } catch (IOException ex) {
        if (sevenZFile != null) {
          sevenZFile.close();
        }
        if (!looksLikeInvalidPassword(ex)) {
          clearPassword(candidate);
          throw ex;
        }
        clearPassword(candidate);
        if (session != null) {
          session.clearPassword();
        }
        candidate = null;
        retryMessage = I18n.tr("error.zip_password_invalid");
      }
    }
  }

  /**
   * Skips headers whose normalized name is blank. Only non-directory headers with data count as
   * files and carry a size, clamped at 0; a missing timestamp becomes the epoch.
   */
  private static List<SevenZEntryInfo> entriesFrom(SevenZFile sevenZFile) throws IOException {
    List<SevenZEntryInfo> entries = new ArrayList<>();
    for (SevenZArchiveEntry entry : sevenZFile.getEntries()) {
      String name = normalizeStoredEntryName(entry.getName(), entry.isDirectory());
      if (name.isBlank()) {
        continue;
      }
      entries.add(
          new SevenZEntryInfo(
              name,
              entry.isDirectory(),
              !entry.isDirectory() && entry.hasStream(),
              !entry.isDirectory() && entry.hasStream() ? Math.max(0L, entry.getSize()) : 0L,
              entry.getLastModifiedTime() == null
                  ? Instant.EPOCH
                  : entry.getLastModifiedTime().toInstant()));
    }
    return entries;
  }

  /**
   * Decoding the whole first stream makes a wrong password fail here instead of during a later
   * read. An archive with no data-bearing file passes without any check.
   */
  private static void validatePassword(SevenZFile sevenZFile) throws IOException {
    for (SevenZArchiveEntry entry : sevenZFile.getEntries()) {
      if (entry == null || entry.isDirectory() || !entry.hasStream()) {
        continue;
      }
      try (InputStream input = sevenZFile.getInputStream(entry)) {
        byte[] buffer = new byte[4096];
        while (input.read(buffer) >= 0) {
          // Drain only the first readable stream to validate the selected password.
        }
      }
      return;
    }
  }

  /**
   * Reads a single byte from the first data-bearing file. Success means no password is needed. A
   * password-like error means one is, and any other error propagates. An archive without such a
   * file reports false.
   */
  private static boolean requiresPassword(SevenZFile sevenZFile) throws IOException {
    for (SevenZArchiveEntry entry : sevenZFile.getEntries()) {
      if (entry == null || entry.isDirectory() || !entry.hasStream()) {
        continue;
      }
      try (InputStream input = sevenZFile.getInputStream(entry)) {
        input.read();
        return false;
      } catch (IOException ex) {
        if (looksLikeMissingPassword(ex)) {
          return true;
        }
        throw ex;
      }
    }
    return false;
  }

  /**
   * Walks the cause chain and matches "password" or "aes" in any message, ignoring case.
   */
  private static boolean looksLikeMissingPassword(Throwable throwable) {
    if (throwable == null) {
      return false;
    }
    String message = throwable.getMessage();
    if (message != null) {
      String normalized = message.toLowerCase(java.util.Locale.ROOT);
      if (normalized.contains("password") || normalized.contains("aes")) {
        return true;
      }
    }
    return looksLikeMissingPassword(throwable.getCause());
  }

  /**
   * Walks the cause chain. ZipException, EOFException or a message with any listed keyword counts
   * as a bad password; for example, "CRC mismatch" matches "crc" and leads to a new prompt.
   */
  private static boolean looksLikeInvalidPassword(Throwable throwable) {
    if (throwable == null) {
      return false;
    }
    if (throwable instanceof ZipException || throwable instanceof EOFException) {
      return true;
    }
    String message = throwable.getMessage();
    if (message != null) {
      String normalized = message.toLowerCase(java.util.Locale.ROOT);
      if (normalized.contains("password")
          || normalized.contains("decrypt")
          || normalized.contains("corrupt")
          || normalized.contains("crc")
          || normalized.contains("checksum")
          || normalized.contains("mac")
          || normalized.contains("not in the bzip2 format")) {
        return true;
      }
    }
    return looksLikeInvalidPassword(throwable.getCause());
  }

  private static void clearPassword(char[] password) {
    ArchivePasswordSession.clearPassword(password);
  }

  private EntryRef entryForHandle(SevenZHandle handle) {
    // The key is "7z:<archive>!<entry>" and leaves out the panel and connection ids, so the same
    // entry seen from two panels shares one key.
    return new EntryRef(this, handle, stableKey(handle.archivePath(), handle.entryPath()), null);
  }

  private PanelLocation toLocation(SevenZHandle handle) {
    // The root, when seen as an entry, is the archive file itself in the local provider; deeper
    // locations are entries of this provider.
    EntryRef asEntry =
        handle.isRoot() ? EntryProviders.local().entryForPath(handle.archivePath()) : entryForHandle(handle);
    return new PanelLocation(
        this, handle, displayPath(handle.archivePath(), handle.entryPath()), null, asEntry);
  }

  private SevenZHandle handleOf(PanelLocation location) {
    // The provider is compared by identity, and a foreign or malformed location yields null, which
    // callers treat as not belonging to this provider.
    if (location == null || location.provider() != this || !(location.handle() instanceof SevenZHandle)) {
      return null;
    }
    return (SevenZHandle) location.handle();
  }

  private SevenZHandle handleOf(EntryRef entry) {
    if (entry == null || entry.provider() != this || !(entry.handle() instanceof SevenZHandle)) {
      return null;
    }
    return (SevenZHandle) entry.handle();
  }

  /**
   * The root's parent is the local folder that holds the archive, or null if the archive path has
   * no parent. Other paths are cut at the last slash, keeping the panel and connection ids: "/a/b"
   * becomes "/a", and "/a" (slash at index 0) becomes the root.
   */
  private PanelLocation parentOf(SevenZHandle handle) {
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

  private static Path normalizeArchivePath(Path archivePath) {
    // Absolute and normalized, so relative or dotted spellings of one archive give the same handle
    // and session keys.
    return archivePath == null ? null : archivePath.toAbsolutePath().normalize();
  }

  private static String displayPath(Path archivePath, String entryPath) {
    // For example, /data/x.7z with entry "/docs" becomes "/data/x.7z!/docs".
    return archivePath + "!" + (ROOT_ENTRY_PATH.equals(entryPath) ? ROOT_ENTRY_PATH : entryPath);
  }

  private static String stableKey(Path archivePath, String entryPath) {
    return ID + ":" + archivePath + "!" + entryPath;
  }

  /**
   * Converts backslashes, trims, strips trailing slashes and adds a leading slash, so " docs\a\ "
   * becomes "/docs/a". Slash-only input such as "///" strips down to "/", the root. Repeated inner
   * slashes are not collapsed here.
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

  private static String childEntryPath(SevenZHandle handle, String childName) {
    // "/docs" plus "a.txt" gives "/docs/a.txt"; under the root the child name is used alone.
    String base =
        ROOT_ENTRY_PATH.equals(handle.entryPath()) ? "" : handle.entryPath().substring(1) + "/";
    return normalizeEntryPath(base + childName);
  }

  private static String archiveEntryName(String normalizedEntryPath) {
    // "/docs/a.txt" becomes "docs/a.txt", matching the stored header form, and the root becomes
    // "".
    return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
  }

  private static String relativeDirectoryPath(String normalizedEntryPath) {
    // Gives the same mapping, used as the prefix for projecting children.
    return ROOT_ENTRY_PATH.equals(normalizedEntryPath) ? "" : normalizedEntryPath.substring(1);
  }

  /**
   * Converts backslashes, trims, strips leading slashes, collapses repeats and strips trailing
   * slashes, then gives directories exactly one trailing slash. For example, "\docs\\sub\" as a
   * directory becomes "docs/sub/". Files get no slash, so a file and a directory with the same
   * base name stay distinct.
   */
  private static String normalizeStoredEntryName(String fileName, boolean directory) {
    if (fileName == null || fileName.isBlank()) {
      return "";
    }
    String normalized = fileName.replace('\\', '/').trim();
    while (normalized.startsWith("/")) {
      normalized = normalized.substring(1);
    }
    normalized = normalized.replaceAll("/{2,}", "/");
    normalized = stripTrailingSlash(normalized);
    return directory && !normalized.isBlank() ? normalized + "/" : normalized;
  }

  private static String stripTrailingSlash(String value) {
    // Null becomes "", and a lone "/" is kept.
    String result = value == null ? "" : value;
    while (result.endsWith("/") && result.length() > 1) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }

  /**
   * True for an exact file or directory header, or for a directory implied by deeper paths.
   */
  private static boolean entryExists(List<SevenZEntryInfo> entries, String entryName) {
    return findMatchingEntry(entries, entryName) != null
        || directoryExists(entries, entryName);
  }

  private static boolean directoryExists(List<SevenZEntryInfo> entries, String entryName) {
    // "docs" becomes "docs/", so "docs/readme.txt" matches while a sibling "docsx" does not. An
    // empty name gives an empty prefix that every entry starts with, which is why callers handle
    // the root separately.
    String normalizedDirectory = normalizeStoredEntryName(entryName, true);
    for (SevenZEntryInfo entry : entries) {
      if (entry.name().equals(normalizedDirectory)
          || entry.name().startsWith(normalizedDirectory)) {
        return true;
      }
    }
    return false;
  }

  private static SevenZEntryInfo findMatchingEntry(List<SevenZEntryInfo> entries, String entryName) {
    // Matches either the file form or the directory form of the name, whichever header appears
    // first.
    String normalizedFile = normalizeStoredEntryName(entryName, false);
    String normalizedDirectory = normalizeStoredEntryName(entryName, true);
    for (SevenZEntryInfo entry : entries) {
      if (entry.name().equals(normalizedFile) || entry.name().equals(normalizedDirectory)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * A header outside the prefix is skipped, as is the current directory's own header (remainder
   * empty). A remainder without a slash is a direct child and keeps its own flags and size.
   * Otherwise only the first segment is used, as an implied directory of size 0. For example,
   * under "docs" the header "docs/img/a.png" gives child "img" at "/docs/img", and "docs/img/"
   * gives the same child through its own header.
   */
  private static ChildProjection projectImmediateChild(
      String currentDirectory, SevenZEntryInfo entry) {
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
    // Any name beginning with a dot counts as hidden.
    return fileName != null && fileName.startsWith(".");
  }

  private static String extensionOf(String fileName) {
    if (fileName == null) {
      return "";
    }
    int dot = fileName.lastIndexOf('.');
    // A leading or trailing dot gives no extension, so ".bashrc" and "a." both give "", while
    // "x.tar.7z" gives "7z".
    return dot > 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1) : "";
  }

  /**
   * A temporary session for this thread wins over the bound one. A handle without a connection id
   * has no bound session and gets null.
   */
  private ArchivePasswordSession sessionFor(SevenZHandle handle) {
    if (handle == null) {
      return null;
    }
    ArchivePasswordSession readSession =
        readSessions.get().get(
            new ReadSessionKey(
                normalizeArchivePath(handle.archivePath()), handle.connectionId()));
    if (readSession != null) {
      return readSession;
    }
    return handle.connectionId().isBlank() ? null : sessions.get(handle.connectionId());
  }

  /**
   * Prefers the caller's own id while its session is live. Otherwise it returns the first live id
   * bound to the same archive by any owner; the map's iteration order decides which one when there
   * are several. "" means no session can be reused.
   */
  private String reusableSessionId(Path archivePath, String preferredConnectionId) {
    if (preferredConnectionId != null
        && !preferredConnectionId.isBlank()
        && sessions.containsKey(preferredConnectionId)) {
      return preferredConnectionId;
    }
    Path normalizedArchivePath = normalizeArchivePath(archivePath);
    for (Map.Entry<SessionOwnerKey, String> entry : sessionIdsByOwner.entrySet()) {
      if (Objects.equals(entry.getKey().archivePath(), normalizedArchivePath)
          && sessions.containsKey(entry.getValue())) {
        return entry.getValue();
      }
    }
    return "";
  }

  private void closeSessionIfUnreferenced(String connectionId) {
    // containsValue scans every binding, so a shared session survives until its last owner goes.
    if (connectionId == null
        || connectionId.isBlank()
        || sessionIdsByOwner.containsValue(connectionId)) {
      return;
    }
    ArchivePasswordSession session = sessions.remove(connectionId);
    if (session != null) {
      session.close();
    }
  }

  /**
   * Work run inside withReadSession. Its IOException propagates after the temporary session has
   * been removed and closed.
   */
  @FunctionalInterface
  public interface ReadSessionAction<T> {
    T run() throws IOException;
  }

  /**
   * One binding per panel id and archive. The path comes from a handle and is already normalized.
   */
  private record SessionOwnerKey(String ownerId, Path archivePath) {}

  /**
   * Normalizing in the constructor makes keys built from raw or normalized paths compare equal; a
   * null connection id becomes "".
   */
  private record ReadSessionKey(Path archivePath, String connectionId) {
    private ReadSessionKey {
      archivePath = normalizeArchivePath(archivePath);
      connectionId = connectionId == null ? "" : connectionId;
    }
  }

  /**
   * The constructor normalizes every field, so equal locations compare equal, entryPath starts
   * with "/", and the ids are never null.
   */
  private record SevenZHandle(
      Path archivePath, String entryPath, String panelId, String connectionId) {
    private SevenZHandle {
      archivePath = normalizeArchivePath(archivePath);
      entryPath = normalizeEntryPath(entryPath);
      panelId = panelId == null ? "" : panelId;
      connectionId = connectionId == null ? "" : connectionId;
    }

    private boolean isRoot() {
      return ROOT_ENTRY_PATH.equals(entryPath);
    }

    /**
     * Children keep the panel and connection ids so that they share the parent's password session.
     */
    private SevenZHandle child(String childEntryPath) {
      return new SevenZHandle(archivePath, childEntryPath, panelId, connectionId);
    }

    private SevenZHandle withEntryPath(String updatedEntryPath) {
      return new SevenZHandle(archivePath, updatedEntryPath, panelId, connectionId);
    }

    private SevenZHandle withSession(String panelId, String connectionId) {
      return new SevenZHandle(archivePath, entryPath, panelId, connectionId);
    }
  }

  /**
   * One header seen as the immediate child of the directory being listed.
   */
  private record ChildProjection(
      String fileName,
      String childEntryPath,
      boolean directory,
      long sizeBytes,
      Instant modifiedAt) {
    private ChildProjection {
      modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
    }
  }

  /**
   * name is the normalized header name, ending in "/" for directories; file is true only for
   * non-directory headers that carry data.
   */
  private record SevenZEntryInfo(
      String name, boolean directory, boolean file, long sizeBytes, Instant modifiedAt) {
    private SevenZEntryInfo {
      name = name == null ? "" : name;
      modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
    }
  }

  /**
   * Owns an open SevenZFile and, for encrypted archives, the password it was opened with. Closing
   * wipes that password even if closing the file fails.
   */
  private static final class SevenZArchiveAccess implements AutoCloseable {
    private final SevenZFile sevenZFile;
    private final List<SevenZEntryInfo> entries;
    private final char[] passwordToClear;

    private SevenZArchiveAccess(
        SevenZFile sevenZFile, List<SevenZEntryInfo> entries, char[] passwordToClear) {
      this.sevenZFile = sevenZFile;
      this.entries = entries == null ? List.of() : List.copyOf(entries);
      this.passwordToClear = passwordToClear;
    }

    private SevenZFile sevenZFile() {
      return sevenZFile;
    }

    private List<SevenZEntryInfo> entries() {
      return entries;
    }

    @Override
    public void close() throws IOException {
      IOException failure = null;
      try {
        sevenZFile.close();
      } catch (IOException ex) {
        failure = ex;
      } finally {
        clearPassword(passwordToClear);
      }
      if (failure != null) {
        throw failure;
      }
    }
  }

  /**
   * The combined view of every header that projects onto the same child.
   */
  private record BrowseNode(
      String fileName,
      String childEntryPath,
      boolean directory,
      long sizeBytes,
      Instant modifiedAt) {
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
     * The result is a directory if either side is. Size is the larger file size, or 0 once either
     * side is a directory, and the time is the newer one. For example, file "a" of 10 bytes merged
     * with the implied directory from "a/x" gives a directory of size 0, and two file headers of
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
          modifiedAt.isAfter(other.modifiedAt) ? modifiedAt : other.modifiedAt);
    }
  }
}
