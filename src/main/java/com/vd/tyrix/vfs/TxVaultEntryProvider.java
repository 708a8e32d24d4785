/*
 * Exposes the entries inside credential-protected .txvault vault files as panel locations that can
 * be browsed and changed, using opaque handles that carry the vault path, an entry path and,
 * optionally, a panel id and a connection id. Each public operation first takes a per-vault
 * operation lease, which either counts shared users or marks one exclusive user. It then borrows a
 * store: a registered mutation store first, then the panel-bound session's store, and otherwise a
 * short-lived store opened after prompting for credentials. Sessions are kept per connection id
 * and referenced from panel/vault owner keys, and a session is closed once no owner key points at
 * it. Sessions also record the vault file's identity, so an unlocked store is dropped when the
 * file on disk changes outside this provider's own writes and transactions.
 */
package com.vd.tyrix.vfs;

import com.vd.txvault.TxVaultAttributeFlags;
import com.vd.txvault.TxVaultAuthenticationException;
import com.vd.txvault.TxVaultCredentials;
import com.vd.txvault.TxVaultDefragAnalysis;
import com.vd.txvault.TxVaultDefragOptions;
import com.vd.txvault.TxVaultDefragPlan;
import com.vd.txvault.TxVaultDefragProgressCallback;
import com.vd.txvault.TxVaultDefragResult;
import com.vd.txvault.TxVaultEntry;
import com.vd.txvault.TxVaultHeaderInfo;
import com.vd.txvault.TxVaultIntegrityReport;
import com.vd.txvault.TxVaultNotFoundException;
import com.vd.txvault.TxVaultSecurityMode;
import com.vd.txvault.TxVaultSizeMode;
import com.vd.txvault.TxVaultStorageReport;
import com.vd.txvault.TxVaultStore;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry provider that browses and mutates entries inside TxVault vault files.
 */
public final class TxVaultEntryProvider implements EntryProvider {
    /**
     * Provider identifier returned by id().
     */
    public static final String ID = "txvault";

    /**
     * Entry path of a vault's root directory; normalizeEntryPath maps null, blank and "/" to it,
     * and isRoot compares against it.
     */
    private static final String ROOT_ENTRY_PATH = "/";
    /**
     * Suffix that isSupportedVault requires on the vault file name, compared in lower case, so
     * "Data.TXVAULT" qualifies.
     */
    private static final String EXTENSION = ".txvault";

    /**
     * Toggle ids shared by readAttributes and attributesFrom; both sides must use the same id so
     * selected() can find the user's choice.
     */
    private static final String TOGGLE_READONLY = "txvault.readOnly";
    private static final String TOGGLE_HIDDEN = "txvault.hidden";
    private static final String TOGGLE_EXECUTABLE = "txvault.executable";

    /**
     * Live sessions keyed by connection id; closeSessionIfUnreferenced is the only place that
     * removes entries.
     */
    private final Map<String, TxVaultSession> sessions = new ConcurrentHashMap<>();
    /**
     * Connection id held by each panel for each vault; several owners may share one connection id,
     * and the session stays alive while any owner points at it.
     */
    private final Map<SessionOwnerKey, String> sessionIdsByOwner = new ConcurrentHashMap<>();
    /**
     * Stores opened outside a session for a credential change, a size-mode change or a mutation
     * transaction. They are registered here so reads on the same vault reuse the open store.
     * putIfAbsent in registerMutationStore keeps at most one per vault path.
     */
    private final Map<Path, TxVaultStore> mutationStoresByVaultPath = new ConcurrentHashMap<>();
    /**
     * Guards vaultOperationStates and the registering and unregistering of mutation stores, so
     * busy checks and updates happen as one step.
     */
    private final Object vaultOperationLock = new Object();
    /**
     * Per-vault shared count and exclusive flag; a plain HashMap is enough because every access
     * happens under vaultOperationLock, and idle entries are removed.
     */
    private final Map<Path, VaultOperationState> vaultOperationStates = new HashMap<>();
    /**
     * Volatile so a prompter set on one thread is seen by threads that later open stores through
     * openStoreWithPrompt.
     */
    private volatile TxVaultPasswordPrompter passwordPrompter = TxVaultPasswordPrompter.REJECTING;

    @Override
    public String id() {
        return ID;
    }

    /**
     * Null restores the rejecting prompter, so passwordPrompter is never null when
     * openStoreWithPrompt calls it.
     */
    public void setPasswordPrompter(TxVaultPasswordPrompter passwordPrompter) {
        this.passwordPrompter = passwordPrompter == null
                ? TxVaultPasswordPrompter.REJECTING
                : passwordPrompter;
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        // The location argument is not inspected, so every location, whatever its provider, gets
        // this same set.
        return EnumSet.of(EntryCapability.MUTATE,
                EntryCapability.DELETE,
                EntryCapability.SEARCH,
                EntryCapability.PREVIEW,
                EntryCapability.EDIT_ATTRIBUTES,
                EntryCapability.EXTERNAL_OPEN);
    }

    /**
     * Returns null unless the path is an existing regular file with the vault suffix. The location
     * has no panel or connection id, so reads through it go through the prompt unless a mutation
     * store is registered for the vault.
     */
    public PanelLocation locationForVault(Path vaultPath) {
        Path normalized = normalizeVaultPath(vaultPath);
        if (normalized == null || !isSupportedVault(normalized)) {
            return null;
        }
        // The path is normalized first because toRealPath resolves links, so two routes to the
        // same file share sessions and operation state.
        return toLocation(new TxVaultHandle(normalized, ROOT_ENTRY_PATH, "", ""));
    }

    public PanelLocation locationForVaultEntry(Path vaultPath, String entryPath) {
        Path normalized = normalizeVaultPath(vaultPath);
        if (normalized == null || !isSupportedVault(normalized)) {
            return null;
        }
        return toLocation(new TxVaultHandle(normalized, normalizeEntryPath(entryPath), "", ""));
    }

    /**
     * Parses the "vault!entry" text that displayPath produces; for example
     * "/home/a.txvault!/docs/x" gives the vault path and "/docs/x", and "/home/a.txvault!" maps to
     * the root.
     */
    public PanelLocation locationFromDisplayPath(String displayPathText) {
        if (displayPathText == null || displayPathText.isBlank()) {
            return null;
        }
        int bang = displayPathText.indexOf('!');
        // A '!' at index 0, or no '!' at all (index -1), yields null.
        if (bang <= 0 || bang >= displayPathText.length()) {
            return null;
        }
        try {
            // The vault part ends at the first '!', so any later '!' belongs to the entry path.
            Path vaultPath = Path.of(displayPathText.substring(0, bang));
            String entryPath = displayPathText.substring(bang + 1).trim();
            if (entryPath.isBlank()) {
                entryPath = ROOT_ENTRY_PATH;
            }
            return locationForVaultEntry(vaultPath, entryPath);
        } catch (InvalidPathException ignored) {
            return null;
        }
    }

    public Path vaultPath(PanelLocation location) {
        TxVaultHandle handle = txVaultHandle(location);
        return handle == null ? null : handle.vaultPath();
    }

    public Path vaultPath(EntryRef entry) {
        TxVaultHandle handle = txVaultHandle(entry);
        return handle == null ? null : handle.vaultPath();
    }

    /**
     * Takes a shared lease so the mode is not read while an exclusive defrag holds the vault. An
     * open session's store answers; otherwise the header is probed without credentials.
     */
    public TxVaultSecurityMode securityMode(EntryRef entry) throws IOException {
        TxVaultHandle handle = txVaultHandle(entry);
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        VaultOperationLease operationLease = beginVaultOperation(handle.vaultPath(), false);
        try {
            return securityMode(handle);
        } finally {
            operationLease.close();
        }
    }

    /**
     * Same as the entry overload, but resolved from a panel location.
     */
    public TxVaultSecurityMode securityMode(PanelLocation location) throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        VaultOperationLease operationLease = beginVaultOperation(handle.vaultPath(), false);
        try {
            return securityMode(handle);
        } finally {
            operationLease.close();
        }
    }

    /**
     * Prefers the open session's store; otherwise TxVaultStore.probe reads the header without
     * unlocking, so this method never prompts.
     */
    public TxVaultHeaderInfo headerInfo(PanelLocation location) throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        VaultOperationLease operationLease = beginVaultOperation(handle.vaultPath(), false);
        try {
            TxVaultSession session = sessionFor(handle);
            if (session != null && session.isOpen()) {
                return session.store().headerInfo();
            }
            return TxVaultStore.probe(handle.vaultPath());
        } finally {
            operationLease.close();
        }
    }

    /**
     * With an open session the credentials are checked against that store; otherwise a temporary
     * store is opened with them and checked.
     */
    public void verifyUnlockCredentials(PanelLocation location, TxVaultCredentials currentCredentials)
            throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        VaultOperationLease operationLease = beginVaultOperation(handle.vaultPath(), false);
        try {
            TxVaultSession session = sessionFor(handle);
            if (session != null && session.isOpen()) {
                session.store().verifyUnlockCredentials(currentCredentials);
                return;
            }
            // Opening with the given credentials already authenticates, and try-with-resources
            // closes the store whether verification passes or throws.
            try (TxVaultStore store = TxVaultStore.open(handle.vaultPath(), currentCredentials)) {
                store.verifyUnlockCredentials(currentCredentials);
            }
        } finally {
            operationLease.close();
        }
    }

    /**
     * On an open session the current credentials are verified explicitly before the change. On the
     * other path, TxVaultStore.open with the current credentials does the authentication.
     */
    public void changeUnlockCredentials(PanelLocation location,
                                        TxVaultCredentials currentCredentials,
                                        TxVaultSecurityMode securityMode,
                                        TxVaultCredentials newCredentials) throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        VaultOperationLease operationLease = beginVaultOperation(handle.vaultPath(), false);
        TxVaultStore store = null;
        try {
            TxVaultSession session = sessionFor(handle);
            if (session != null && session.isOpen()) {
                store = session.store();
                store.verifyUnlockCredentials(currentCredentials);
                store.changeUnlockCredentials(securityMode, newCredentials);
                // The change rewrites the vault file, so the session adopts the new identity;
                // without this, closeIfReplaced would see a different header generation on the
                // next store() call and lock the session.
                session.refreshIdentity();
                return;
            }
            store = TxVaultStore.open(handle.vaultPath(), currentCredentials);
            boolean registered = false;
            try {
                // Registering makes storeLease on the same vault reuse this store and makes defrag
                // refuse while the change runs. It throws the busy error if another mutation store
                // is already registered.
                registerMutationStore(handle.vaultPath(), store);
                registered = true;
                store.changeUnlockCredentials(securityMode, newCredentials);
            } finally {
                if (registered) {
                    unregisterMutationStore(handle.vaultPath(), store);
                }
                store.close();
            }
        } finally {
            operationLease.close();
        }
    }

    /**
     * Same flow as changeUnlockCredentials, applied to the size mode; fixedOuterSize is passed to
     * the store unchanged.
     */
    public void changeSizeMode(PanelLocation location,
                               TxVaultCredentials currentCredentials,
                               TxVaultSizeMode sizeMode,
                               long fixedOuterSize) throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        VaultOperationLease operationLease = beginVaultOperation(handle.vaultPath(), false);
        TxVaultStore store = null;
        try {
            TxVaultSession session = sessionFor(handle);
            if (session != null && session.isOpen()) {
                store = session.store();
                store.verifyUnlockCredentials(currentCredentials);
                store.changeSizeMode(sizeMode, fixedOuterSize);
                session.refreshIdentity();
                return;
            }
            // Opening with currentCredentials authenticates, so a wrong password fails here before
            // anything changes.
            store = TxVaultStore.open(handle.vaultPath(), currentCredentials);
            boolean registered = false;
            try {
                registerMutationStore(handle.vaultPath(), store);
                registered = true;
                store.changeSizeMode(sizeMode, fixedOuterSize);
            } finally {
                if (registered) {
                    unregisterMutationStore(handle.vaultPath(), store);
                }
                store.close();
            }
        } finally {
            operationLease.close();
        }
    }

    /**
     * Goes through storeLease, so without a session or registered mutation store it prompts for
     * credentials and closes the temporary store afterwards.
     */
    public TxVaultStorageReport storageReport(PanelLocation location) throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        StoreLease lease = storeLease(handle);
        try {
            return lease.store().storageReport();
        } finally {
            lease.close();
        }
    }

    public TxVaultIntegrityReport integrityReport(PanelLocation location) throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        StoreLease lease = storeLease(handle);
        try {
            return lease.store().checkIntegrity();
        } finally {
            lease.close();
        }
    }

    /**
     * All three reads use one lease and one store under one shared operation lease.
     */
    public TxVaultStatusReport statusReport(PanelLocation location) throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        StoreLease lease = storeLease(handle);
        try {
            return new TxVaultStatusReport(handle.vaultPath(),
                    lease.store().securityMode(),
                    lease.store().storageReport(),
                    lease.store().checkIntegrity());
        } finally {
            lease.close();
        }
    }

    public TxVaultDefragAnalysis analyzeDefrag(PanelLocation location) throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        StoreLease lease = storeLease(handle);
        try {
            return lease.store().analyzeDefrag();
        } finally {
            lease.close();
        }
    }

    /**
     * Delegates with the default defrag options.
     */
    public TxVaultDefragPlan planDefrag(PanelLocation location) throws IOException {
        return planDefrag(location, TxVaultDefragOptions.defaults());
    }

    public TxVaultDefragPlan planDefrag(PanelLocation location, TxVaultDefragOptions options)
            throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        StoreLease lease = storeLease(handle);
        try {
            return lease.store().planDefrag(options);
        } finally {
            lease.close();
        }
    }

    public TxVaultDefragResult defrag(PanelLocation location, TxVaultDefragProgressCallback progressCallback)
            throws IOException {
        return defrag(location, TxVaultDefragOptions.defaults(), progressCallback);
    }

    /**
     * The only caller that asks for an exclusive lease. It fails with the busy message if any
     * shared operation is active, another exclusive one runs, or a mutation store is registered.
     * While it holds the lease, every other operation on this vault is refused.
     */
    public TxVaultDefragResult defrag(PanelLocation location,
                                      TxVaultDefragOptions options,
                                      TxVaultDefragProgressCallback progressCallback)
            throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        VaultOperationLease operationLease = beginVaultOperation(handle.vaultPath(), true);
        TxVaultStore store = null;
        try {
            TxVaultSession session = sessionFor(handle);
            // This path does not check isOpen, so a bound but locked session reopens its store
            // through the prompt and keeps it open afterwards.
            if (session != null) {
                store = session.store();
                try {
                    return store.defrag(options, progressCallback);
                } finally {
                    // The identity is refreshed even when defrag throws, since the file may have
                    // changed before the failure.
                    session.refreshIdentity();
                }
            }
            // Without a session, a temporary store is opened with a prompt and closed afterwards.
            // It is not registered as a mutation store; the exclusive lease already keeps other
            // operations out.
            store = openStoreWithPrompt(handle.vaultPath());
            try {
                return store.defrag(options, progressCallback);
            } finally {
                store.close();
            }
        } finally {
            operationLease.close();
        }
    }

    /**
     * Borrowing and returning a lease forces any prompt to happen now. With a session the store
     * stays unlocked afterwards; without one the temporary store is closed at once.
     */
    public void ensureUnlocked(PanelLocation location) throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        StoreLease lease = storeLease(handle);
        lease.close();
    }

    /**
     * Opens the vault with the given credentials and binds a new session to the panel. A blank
     * panel id returns an unbound location and opens nothing.
     */
    public PanelLocation bindUnlockedLocationToPanel(Path vaultPath,
                                                     String panelId,
                                                     TxVaultCredentials credentials) throws IOException {
        Path normalized = normalizeVaultPath(vaultPath);
        if (normalized == null || !isSupportedVault(normalized)) {
            throw new IOException(VfsMessages.invalidSource());
        }
        if (panelId == null || panelId.isBlank()) {
            return locationForVault(normalized);
        }
        Objects.requireNonNull(credentials, "credentials");
        VaultOperationLease operationLease = beginVaultOperation(normalized, false);
        TxVaultStore opened = null;
        TxVaultSession session = null;
        boolean success = false;
        try {
            opened = TxVaultStore.open(normalized, credentials);
            // The session records the file identity at this moment, so a later replacement of the
            // file can be detected.
            session = new TxVaultSession(normalized, opened);
            // A new random connection id is used even if another panel already has a session for
            // this vault, so this panel gets its own unlocked store.
            String connectionId = UUID.randomUUID().toString();
            SessionOwnerKey key = new SessionOwnerKey(panelId, normalized);
            // Replaces any earlier connection this panel had for the vault; the old session is
            // closed only if no other owner key still refers to it.
            String previousConnectionId = sessionIdsByOwner.put(key, connectionId);
            sessions.put(connectionId, session);
            closeSessionIfUnreferenced(previousConnectionId);
            success = true;
            // The returned location carries the panel and connection ids that sessionFor later
            // resolves.
            return toLocation(new TxVaultHandle(normalized, ROOT_ENTRY_PATH, panelId, connectionId));
        } finally {
            // On failure the session wrapper is closed if it was created, which closes its store;
            // otherwise only the bare store is closed.
            if (!success) {
                if (session != null) {
                    session.close();
                } else if (opened != null) {
                    opened.close();
                }
            }
            operationLease.close();
        }
    }

    /**
     * Attaches an existing session for the same vault when there is one, so panels share an
     * unlocked store. Otherwise it creates a new session that has no store yet and opens one
     * lazily.
     */
    @Override
    public PanelLocation bindLocationToPanel(PanelLocation location, String panelId) throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null || panelId == null || panelId.isBlank()) {
            return location;
        }
        // Already bound to this panel with a live session, so the handle is kept as it is.
        if (panelId.equals(handle.panelId())
                && !handle.connectionId().isBlank()
                && sessions.containsKey(handle.connectionId())) {
            return toLocation(handle);
        }
        // Prefers the handle's own connection id, then any session owned for the same vault; ""
        // means none was found.
        String connectionId = reusableSessionId(handle.vaultPath(), handle.connectionId());
        if (connectionId.isBlank()) {
            connectionId = UUID.randomUUID().toString();
            // The session has no store yet, so its first store() call goes through the prompt.
            sessions.put(connectionId, new TxVaultSession(handle.vaultPath()));
        }
        SessionOwnerKey key = new SessionOwnerKey(panelId, handle.vaultPath());
        String previousConnectionId = sessionIdsByOwner.put(key, connectionId);
        closeSessionIfUnreferenced(previousConnectionId);
        return toLocation(handle.withSession(panelId, connectionId));
    }

    /**
     * Only the owning panel can release, and only while its owner entry still points at this
     * connection, so a location left from an earlier binding leaves a newer binding untouched.
     */
    @Override
    public void releaseLocation(PanelLocation location, String panelId) {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null || handle.connectionId().isBlank() || !Objects.equals(panelId, handle.panelId())) {
            return;
        }
        SessionOwnerKey key = new SessionOwnerKey(panelId, handle.vaultPath());
        String currentConnectionId = sessionIdsByOwner.get(key);
        if (!Objects.equals(currentConnectionId, handle.connectionId())) {
            return;
        }
        sessionIdsByOwner.remove(key);
        closeSessionIfUnreferenced(handle.connectionId());
    }

    /**
     * True only when a session holds an unlocked store; a bound but locked session does not count.
     */
    @Override
    public boolean hasSensitiveSession(PanelLocation location) {
        TxVaultSession session = sessionFor(txVaultHandle(location));
        return session != null && session.isOpen();
    }

    @Override
    public int sensitiveSessionCount() {
        return (int) sessions.values().stream().filter(TxVaultSession::isOpen).count();
    }

    /**
     * Closes every open store but keeps sessions and owner keys, so panels stay bound and their
     * next access prompts again; returns how many stores were open.
     */
    @Override
    public int forgetSensitiveSessions() {
        int count = 0;
        for (TxVaultSession session : sessions.values()) {
            if (session.closeIfOpen()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String connectionId(PanelLocation location) {
        TxVaultHandle handle = txVaultHandle(location);
        return handle == null ? "" : handle.connectionId();
    }

    @Override
    public String connectionId(EntryRef entry) {
        TxVaultHandle handle = txVaultHandle(entry);
        return handle == null ? "" : handle.connectionId();
    }

    /**
     * MEMORY_ONLY policy for every vault location, combined with the connection-specific scopes
     * below.
     */
    @Override
    public ThumbnailCachePolicy thumbnailCachePolicy() {
        return ThumbnailCachePolicy.MEMORY_ONLY;
    }

    /**
     * The scope is the connection id only while that session is unlocked; unbound or locked
     * locations get "".
     */
    @Override
    public String thumbnailCacheScope(PanelLocation location) {
        TxVaultHandle handle = txVaultHandle(location);
        TxVaultSession session = sessionFor(handle);
        return session != null && session.isOpen() ? handle.connectionId() : "";
    }

    @Override
    public String thumbnailCacheScope(EntryRef entry) {
        TxVaultHandle handle = txVaultHandle(entry);
        TxVaultSession session = sessionFor(handle);
        return session != null && session.isOpen() ? handle.connectionId() : "";
    }

    /**
     * Lists one directory level. A parent row comes first when one exists: the local folder
     * holding the vault for the root, otherwise the enclosing vault directory.
     */
    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            return List.of();
        }
        List<FileItem> items = new ArrayList<>();
        PanelLocation parentLocation = parentOf(location);
        if (parentLocation != null) {
            items.add(FileItem.parent(parentLocation.asEntry(), parentLocation));
        }
        StoreLease lease = storeLease(handle);
        try {
            // Directories come first (false sorts before true, then the order is reversed). Files
            // follow, sorted by lower-case extension, while directories tie on "". Last comes the
            // lower-case name. For example "b.TXT", "a.doc" and a directory "Docs" sort to Docs,
            // a.doc, b.TXT.
            items.addAll(lease.store().list(handle.entryPath()).stream()
                    .filter(entry -> showHiddenFiles || !isHiddenEntry(entry))
                    .sorted(Comparator
                            .comparing(TxVaultEntry::directory).reversed()
                            .thenComparing(entry -> entry.directory()
                                    ? ""
                                    : extensionOf(entry.name()).toLowerCase(Locale.ROOT))
                            .thenComparing(entry -> entry.name().toLowerCase(Locale.ROOT)))
                    .map(entry -> toFileItem(handle, entry, true))
                    .toList());
            return items;
        } finally {
            lease.close();
        }
    }

    /**
     * Applies the same hidden filter but does not sort and adds no parent row; toFileItem builds
     * items without navigation targets here.
     */
    @Override
    public List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        TxVaultHandle handle = txVaultHandle(directoryEntry);
        if (handle == null) {
            return List.of();
        }
        StoreLease lease = storeLease(handle);
        try {
            return lease.store().list(handle.entryPath()).stream()
                    .filter(entry -> showHiddenFiles || !isHiddenEntry(entry))
                    .map(entry -> toFileItem(handle, entry, false))
                    .toList();
        } finally {
            lease.close();
        }
    }

    @Override
    public PanelLocation parentOf(PanelLocation location) {
        TxVaultHandle handle = txVaultHandle(location);
        return handle == null ? null : parentOf(handle);
    }

    @Override
    public PanelLocation parentOf(EntryRef entry) {
        TxVaultHandle handle = txVaultHandle(entry);
        return handle == null ? null : parentOf(handle);
    }

    /**
     * The child path is built from the directory's entry path. A not-found error becomes null,
     * while other I/O errors propagate. The returned ref keeps the directory's panel and
     * connection ids.
     */
    @Override
    public EntryRef findChild(PanelLocation directory, String childName) throws IOException {
        TxVaultHandle handle = txVaultHandle(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childPath = childEntryPath(handle, childName);
        StoreLease lease = storeLease(handle);
        try {
            lease.store().entry(childPath);
            return entryForHandle(handle.child(childPath));
        } catch (TxVaultNotFoundException ignored) {
            return null;
        } finally {
            lease.close();
        }
    }

    @Override
    public PanelLocation childDirectoryLocation(PanelLocation directory, String childName) throws IOException {
        TxVaultHandle handle = txVaultHandle(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        String childPath = childEntryPath(handle, childName);
        StoreLease lease = storeLease(handle);
        try {
            TxVaultEntry entry = lease.store().entry(childPath);
            // A file child gives null, since only directories can be locations.
            return entry.directory() ? toLocation(handle.child(childPath)) : null;
        } catch (TxVaultNotFoundException ignored) {
            return null;
        } finally {
            lease.close();
        }
    }

    /**
     * Refreshing the session identity after each write keeps the recorded identity in step with
     * the file this provider just changed.
     */
    @Override
    public void createDirectory(PanelLocation directory, String name) throws IOException {
        TxVaultHandle handle = txVaultHandle(directory);
        if (handle == null || name == null || name.isBlank()) {
            throw new IOException(VfsMessages.invalidDestination());
        }
        StoreLease lease = storeLease(handle);
        try {
            lease.store().createDirectory(handle.entryPath(), name);
            lease.refreshIdentity();
        } finally {
            lease.close();
        }
    }

    /**
     * The root cannot be renamed, because it stands for the vault file itself.
     */
    @Override
    public void rename(EntryRef entry, String newName) throws IOException {
        TxVaultHandle handle = txVaultHandle(entry);
        if (handle == null || handle.isRoot() || newName == null || newName.isBlank()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        StoreLease lease = storeLease(handle);
        try {
            lease.store().rename(handle.entryPath(), newName);
            lease.refreshIdentity();
        } finally {
            lease.close();
        }
    }

    @Override
    public EntryAttributes readAttributes(EntryRef entry) throws IOException {
        TxVaultHandle handle = txVaultHandle(entry);
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        StoreLease lease = storeLease(handle);
        try {
            TxVaultEntry vaultEntry = lease.store().entry(handle.entryPath());
            // Each toggle is paired with one flag bit (1 read-only, 2 hidden, 4 executable), the
            // same pairing used by formatAttributes and attributesFrom. A missing modification
            // time shows as the epoch.
            return new EntryAttributes(List.of(
                    toggle(TOGGLE_READONLY,
                            "dialog.attributes_read_only",
                            TxVaultAttributeFlags.has(vaultEntry.attributes(), 1)),
                    toggle(TOGGLE_HIDDEN,
                            "dialog.attributes_hidden",
                            TxVaultAttributeFlags.has(vaultEntry.attributes(), 2)),
                    toggle(TOGGLE_EXECUTABLE,
                            "dialog.attributes_executable",
                            TxVaultAttributeFlags.has(vaultEntry.attributes(), 4))
            ), safeInstant(vaultEntry.modifiedAt()));
        } finally {
            lease.close();
        }
    }

    /**
     * Starts from the stored flags and changes only bits 1, 2 and 4. A toggle missing from values
     * keeps its bit, and a null modifiedAt keeps the stored time, or the epoch if there is none.
     */
    @Override
    public void applyAttributes(EntryRef entry, EntryAttributes values) throws IOException {
        TxVaultHandle handle = txVaultHandle(entry);
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        Objects.requireNonNull(values, "values");
        StoreLease lease = storeLease(handle);
        try {
            TxVaultEntry vaultEntry = lease.store().entry(handle.entryPath());
            Instant modifiedAt = values.modifiedAt() == null
                    ? safeInstant(vaultEntry.modifiedAt())
                    : values.modifiedAt();
            lease.store().updateAttributes(handle.entryPath(), modifiedAt, attributesFrom(vaultEntry, values));
            lease.refreshIdentity();
        } finally {
            lease.close();
        }
    }

    @Override
    public void delete(EntryRef entry) throws IOException {
        TxVaultHandle handle = txVaultHandle(entry);
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        StoreLease lease = storeLease(handle);
        try {
            lease.store().delete(handle.entryPath());
            lease.refreshIdentity();
        } finally {
            lease.close();
        }
    }

    /**
     * Non-root entries report that delete covers their descendants; the root is rejected by
     * delete.
     */
    @Override
    public boolean deleteHandlesDescendants(EntryRef entry) {
        TxVaultHandle handle = txVaultHandle(entry);
        return handle != null && !handle.isRoot();
    }

    /**
     * Vault contents may be materialized only for an explicit user export.
     */
    @Override
    public boolean allowsMaterialization(EntryRef entry, EntryMaterializationPurpose purpose) {
        return txVaultHandle(entry) != null && purpose == EntryMaterializationPurpose.USER_INITIATED_EXPORT;
    }

    /**
     * Locations are persisted only as user-saved references.
     */
    @Override
    public boolean persistsLocation(PanelLocation location, EntryLocationPersistencePurpose purpose) {
        return txVaultHandle(location) != null
                && purpose == EntryLocationPersistencePurpose.USER_SAVED_REFERENCE;
    }

    /**
     * Metadata of vault contents is never persisted.
     */
    @Override
    public boolean persistsContentMetadata() {
        return false;
    }

    /**
     * The root maps to its location without opening a store. Other entries need a lookup, and a
     * file or a missing entry gives null.
     */
    @Override
    public PanelLocation locationForEntry(EntryRef entry) throws IOException {
        TxVaultHandle handle = txVaultHandle(entry);
        if (handle == null) {
            return null;
        }
        if (handle.isRoot()) {
            return toLocation(handle);
        }
        StoreLease lease = storeLease(handle);
        try {
            TxVaultEntry vaultEntry = lease.store().entry(handle.entryPath());
            return vaultEntry.directory() ? toLocation(handle) : null;
        } catch (TxVaultNotFoundException ignored) {
            return null;
        } finally {
            lease.close();
        }
    }

    /**
     * The lease lives as long as the returned stream, and the wrapper's close releases it after
     * closing the vault stream. A temporary store and the shared operation lease therefore stay
     * open while the caller reads, and defrag on this vault is refused meanwhile.
     */
    @Override
    public InputStream openInput(EntryRef entry) throws IOException {
        TxVaultHandle handle = txVaultHandle(entry);
        if (handle == null || handle.isRoot()) {
            throw new IOException(VfsMessages.invalidSource());
        }
        StoreLease lease = storeLease(handle);
        boolean success = false;
        try {
            InputStream input = lease.store().openInput(handle.entryPath());
            success = true;
            return new FilterInputStream(input) {
                @Override
                public void close() throws IOException {
                    // The lease is released even when closing the vault stream fails, and that
                    // failure is rethrown afterwards.
                    IOException failure = null;
                    try {
                        super.close();
                    } catch (IOException ex) {
                        failure = ex;
                    } finally {
                        lease.close();
                    }
                    if (failure != null) {
                        throw failure;
                    }
                }
            };
        } finally {
            // If openInput throws, no wrapper owns the lease, so it is released here.
            if (!success) {
                lease.close();
            }
        }
    }

    /**
     * A null or blank file name is rejected as an invalid destination before any store is
     * borrowed.
     */
    @Override
    public void writeFile(PanelLocation directory, String fileName, InputStream input) throws IOException {
        TxVaultHandle handle = txVaultHandle(directory);
        if (handle == null || fileName == null || fileName.isBlank()) {
            throw new IOException(VfsMessages.invalidDestination());
        }
        StoreLease lease = storeLease(handle);
        try {
            lease.store().writeFile(handle.entryPath(), fileName, input);
            lease.refreshIdentity();
        } finally {
            lease.close();
        }
    }

    /**
     * Holds a shared operation lease until commit or close, which keeps defrag out for the whole
     * batch. With a session, the session's depth counter rises so identity checks pause while the
     * file changes. Without a session, a temporary store is opened with a prompt and registered as
     * the vault's mutation store, so storeLease calls on this vault during the batch use it.
     */
    @Override
    public EntryMutationTransaction beginMutationTransaction(PanelLocation location) throws IOException {
        TxVaultHandle handle = txVaultHandle(location);
        if (handle == null) {
            return EntryMutationTransaction.none();
        }
        VaultOperationLease operationLease = beginVaultOperation(handle.vaultPath(), false);
        // Records whether this method still owns the lease; once the transaction takes it, the
        // finally blocks must not release it.
        boolean operationLeaseOwned = true;
        TxVaultSession session = sessionFor(handle);
        if (session != null) {
            boolean success = false;
            try {
                TxVaultStore store = session.store();
                // The depth is raised before beginTransaction, so if beginTransaction throws, the
                // finally block undoes it with endMutationTransaction.
                session.beginMutationTransaction();
                EntryMutationTransaction transaction = new TxVaultMutationTransaction(
                        store.beginTransaction(), null, null, session, operationLease);
                operationLeaseOwned = false;
                success = true;
                return transaction;
            } finally {
                if (!success) {
                    session.endMutationTransaction();
                }
                if (operationLeaseOwned) {
                    operationLease.close();
                }
            }
        }
        TxVaultStore store = null;
        boolean registered = false;
        boolean success = false;
        try {
            store = openStoreWithPrompt(handle.vaultPath());
            registerMutationStore(handle.vaultPath(), store);
            registered = true;
            EntryMutationTransaction transaction = new TxVaultMutationTransaction(
                    store.beginTransaction(), handle.vaultPath(), store, null, operationLease);
            operationLeaseOwned = false;
            success = true;
            return transaction;
        } finally {
            // On failure the registration is removed before the store is closed, so storeLease
            // does not hand out the closed store.
            if (!success) {
                if (registered) {
                    unregisterMutationStore(handle.vaultPath(), store);
                }
                if (store != null) {
                    store.close();
                }
            }
            if (operationLeaseOwned) {
                operationLease.close();
            }
        }
    }

    @Override
    public String displayEntryPath(EntryRef entry) {
        TxVaultHandle handle = txVaultHandle(entry);
        return handle == null ? EntryProvider.super.displayEntryPath(entry)
                : displayPath(handle.vaultPath(), handle.entryPath());
    }

    @Override
    public Path watchPath(PanelLocation location) {
        // Vault files are not watched for external changes.
        return null;
    }

    /**
     * Opaque handle stored in PanelLocation and EntryRef; blank ids mean the handle is not bound
     * to a panel or session.
     */
    private record TxVaultHandle(Path vaultPath,
                                 String entryPath,
                                 String panelId,
                                 String connectionId) {
        /**
         * Normalizing here makes equality and isRoot dependable: "docs\a/" becomes "/docs/a", and
         * null ids become "".
         */
        private TxVaultHandle {
            entryPath = normalizeEntryPath(entryPath);
            panelId = panelId == null ? "" : panelId;
            connectionId = connectionId == null ? "" : connectionId;
        }

        boolean isRoot() {
            return ROOT_ENTRY_PATH.equals(entryPath);
        }

        /**
         * Children keep the parent's panel and connection ids, so entries reached through a bound
         * location use the same session.
         */
        TxVaultHandle child(String childEntryPath) {
            return withEntryPath(childEntryPath);
        }

        TxVaultHandle withEntryPath(String newEntryPath) {
            return new TxVaultHandle(vaultPath, newEntryPath, panelId, connectionId);
        }

        TxVaultHandle withSession(String newPanelId, String newConnectionId) {
            return new TxVaultHandle(vaultPath, entryPath, newPanelId, newConnectionId);
        }
    }

    /**
     * Key of sessionIdsByOwner, giving one connection per panel per vault.
     */
    private record SessionOwnerKey(String panelId, Path vaultPath) {
    }

    /**
     * Holds at most one unlocked store per connection, opened lazily through the prompt, plus the
     * identity of the file it was opened on. Its non-private methods synchronize on the session,
     * so store access, identity checks and closing happen one at a time per session.
     */
    private final class TxVaultSession {
        private final Path vaultPath;
        private TxVaultStore store;
        private VaultFileIdentity identity;
        /**
         * Count of open mutation transactions; while it is above zero, identity checks are skipped
         * because the file is expected to change.
         */
        private int mutationTransactionDepth;

        private TxVaultSession(Path vaultPath) {
            this.vaultPath = vaultPath;
        }

        /**
         * Used when the caller has already authenticated; the identity is read from the opened
         * store's header so it matches the unlocked file.
         */
        private TxVaultSession(Path vaultPath, TxVaultStore openedStore) throws IOException {
            this.vaultPath = vaultPath;
            this.identity = VaultFileIdentity.read(vaultPath, openedStore.headerInfo());
            this.store = Objects.requireNonNull(openedStore, "openedStore");
        }

        /**
         * Before handing out the store, drops it if the file has changed; a null store is then
         * reopened through the prompt and its identity recorded. If reading the identity fails,
         * the new store is closed instead of being kept.
         */
        synchronized TxVaultStore store() throws IOException {
            closeIfReplaced();
            if (store == null) {
                TxVaultStore opened = openStoreWithPrompt(vaultPath);
                boolean success = false;
                try {
                    identity = VaultFileIdentity.read(vaultPath, opened.headerInfo());
                    store = opened;
                    success = true;
                } finally {
                    if (!success) {
                        opened.close();
                    }
                }
            }
            return store;
        }

        /**
         * After this provider changes the file, adopts the new identity unless it looks like
         * another file (another real path, vault uuid or file key), in which case the store is
         * closed. An unreadable identity leaves the old one in place.
         */
        synchronized void refreshIdentity() {
            if (mutationTransactionDepth > 0) {
                return;
            }
            if (store == null) {
                identity = null;
                return;
            }
            VaultFileIdentity current = currentIdentityBestEffort();
            if (current == null) {
                return;
            }
            if (identity != null && identity.definitelyDifferentFile(current)) {
                close();
                return;
            }
            identity = current;
        }

        /**
         * Errors from closing are swallowed, and the fields are reset in finally, so the session
         * ends locked either way and any transaction depth is cleared.
         */
        synchronized void close() {
            if (store == null) {
                return;
            }
            try {
                store.close();
            } catch (IOException ignored) {
            } finally {
                store = null;
                identity = null;
                mutationTransactionDepth = 0;
            }
        }

        synchronized boolean isOpen() {
            return store != null;
        }

        synchronized boolean closeIfOpen() {
            boolean wasOpen = store != null;
            close();
            return wasOpen;
        }

        /**
         * Stricter than refreshIdentity: any difference in header generation, size or file times,
         * or an unreadable identity, closes the store. It runs on each store() call outside
         * transactions, so a change not followed by refreshIdentity forces a new unlock.
         */
        private void closeIfReplaced() {
            if (store == null || identity == null) {
                return;
            }
            if (mutationTransactionDepth > 0) {
                return;
            }
            VaultFileIdentity current = currentIdentityBestEffort();
            if (current == null || !identity.sameFile(current)) {
                close();
            }
        }

        /**
         * If the unlocked probe fails, falls back to the open store's header info combined with
         * freshly read file attributes; returns null if that also fails.
         */
        private VaultFileIdentity currentIdentityBestEffort() {
            VaultFileIdentity current = VaultFileIdentity.readBestEffort(vaultPath);
            if (current == null && store != null) {
                try {
                    return VaultFileIdentity.readBestEffort(vaultPath, store.headerInfo());
                } catch (IOException ex) {
                    return null;
                }
            }
            return current;
        }

        synchronized void beginMutationTransaction() {
            mutationTransactionDepth++;
        }

        /**
         * The counter never drops below zero, so an end call after close() has reset the depth is
         * ignored.
         */
        synchronized void endMutationTransaction() {
            if (mutationTransactionDepth > 0) {
                mutationTransactionDepth--;
            }
        }
    }

    /**
     * One batch of mutations. Commit or close ends it once and releases, in order, the session
     * depth, the temporary store and the operation lease. Only one of transientStore and session
     * is set, depending on which path of beginMutationTransaction created the batch.
     */
    private final class TxVaultMutationTransaction implements EntryMutationTransaction {
        private final TxVaultStore.Transaction transaction;
        private final Path transientVaultPath;
        private final TxVaultStore transientStore;
        private final TxVaultSession session;
        private final VaultOperationLease operationLease;
        /**
         * Set before cleanup so a second commit or close returns at once; for example, close()
         * after a successful commit does not roll back.
         */
        private boolean completed;

        private TxVaultMutationTransaction(TxVaultStore.Transaction transaction,
                                           Path transientVaultPath,
                                           TxVaultStore transientStore,
                                           TxVaultSession session,
                                           VaultOperationLease operationLease) {
            this.transaction = transaction;
            this.transientVaultPath = transientVaultPath;
            this.transientStore = transientStore;
            this.session = session;
            this.operationLease = operationLease;
        }

        @Override
        public void commit() throws IOException {
            if (completed) {
                return;
            }
            IOException failure = null;
            try {
                transaction.commit();
            } catch (IOException ex) {
                failure = ex;
            } finally {
                completed = true;
                finishSessionTransaction();
                IOException releaseFailure = releaseTransientStore();
                if (failure == null) {
                    failure = releaseFailure;
                } else if (releaseFailure != null) {
                    failure.addSuppressed(releaseFailure);
                }
                releaseOperationLease();
            }
            if (failure != null) {
                throw failure;
            }
        }

        /**
         * Rolls back when the caller closes without committing; the cleanup mirrors commit.
         */
        @Override
        public void close() throws IOException {
            if (completed) {
                return;
            }
            IOException failure = null;
            try {
                transaction.rollback();
            } catch (IOException ex) {
                failure = ex;
            } finally {
                completed = true;
                finishSessionTransaction();
                IOException releaseFailure = releaseTransientStore();
                if (failure == null) {
                    failure = releaseFailure;
                } else if (releaseFailure != null) {
                    failure.addSuppressed(releaseFailure);
                }
                releaseOperationLease();
            }
            if (failure != null) {
                throw failure;
            }
        }

        /**
         * Unregisters before closing, so storeLease stops handing out the store before it is
         * closed. The close error is returned rather than thrown so the operation lease is still
         * released.
         */
        private IOException releaseTransientStore() {
            if (transientStore == null) {
                return null;
            }
            if (transientVaultPath != null) {
                unregisterMutationStore(transientVaultPath, transientStore);
            }
            try {
                transientStore.close();
                return null;
            } catch (IOException ex) {
                return ex;
            }
        }

        /**
         * The depth is lowered first so that refreshIdentity, which returns early while the depth
         * is above zero, records the file's new identity.
         */
        private void finishSessionTransaction() {
            if (session != null) {
                session.endMutationTransaction();
                session.refreshIdentity();
            }
        }

        private void releaseOperationLease() {
            if (operationLease != null) {
                operationLease.close();
            }
        }
    }

    /**
     * A store lent for one operation, together with its operation lease. Persistent stores belong
     * to a session or a registered mutation store and are not closed by the lease.
     */
    private record StoreLease(TxVaultStore store,
                              TxVaultSession session,
                              boolean persistent,
                              VaultOperationLease operationLease) implements AutoCloseable {
        /**
         * Leases on a registered mutation store or a temporary store have no session, so there is
         * nothing to refresh for them.
         */
        private void refreshIdentity() {
            if (session != null) {
                session.refreshIdentity();
            }
        }

        /**
         * Closes a temporary store, always releases the operation lease, and rethrows a
         * store-close failure afterwards.
         */
        @Override
        public void close() throws IOException {
            IOException failure = null;
            try {
                if (!persistent && store != null) {
                    store.close();
                }
            } catch (IOException ex) {
                failure = ex;
            } finally {
                if (operationLease != null) {
                    operationLease.close();
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * Snapshot combining file-system attributes with the header's vault uuid and generation, used
     * to tell whether the file at a path is still the one a session unlocked.
     */
    private record VaultFileIdentity(Path realPath,
                                     Object fileKey,
                                     UUID vaultUuid,
                                     long headerGeneration,
                                     long size,
                                     FileTime modifiedTime,
                                     FileTime creationTime) {
        private static VaultFileIdentity read(Path path) throws IOException {
            return read(path, TxVaultStore.probe(path));
        }

        private static VaultFileIdentity read(Path path, TxVaultHeaderInfo headerInfo) throws IOException {
            // toRealPath fails on a missing file, which makes the best-effort readers return null.
            Path realPath = path.toRealPath();
            // The path is already resolved, so NOFOLLOW_LINKS reads the file itself; fileKey may
            // be null on file systems that do not provide one.
            BasicFileAttributes attributes = Files.readAttributes(
                    realPath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return new VaultFileIdentity(realPath,
                    attributes.fileKey(),
                    headerInfo.vaultUuid(),
                    headerInfo.headerGeneration(),
                    attributes.size(),
                    attributes.lastModifiedTime(),
                    attributes.creationTime());
        }

        private static VaultFileIdentity readBestEffort(Path path) {
            try {
                return read(path);
            } catch (IOException | SecurityException ex) {
                return null;
            }
        }

        private static VaultFileIdentity readBestEffort(Path path, TxVaultHeaderInfo headerInfo) {
            try {
                return read(path, headerInfo);
            } catch (IOException | SecurityException ex) {
                return null;
            }
        }

        /**
         * File keys are compared only when both sides have one; every other field must match
         * exactly. For example, a write that moves the header generation from 7 to 8 makes this
         * false even though path, uuid and key match.
         */
        private boolean sameFile(VaultFileIdentity other) {
            if (other == null || !Objects.equals(realPath, other.realPath())) {
                return false;
            }
            if (fileKey != null && other.fileKey() != null && !Objects.equals(fileKey, other.fileKey())) {
                return false;
            }
            return Objects.equals(vaultUuid, other.vaultUuid())
                    && headerGeneration == other.headerGeneration()
                    && size == other.size()
                    && Objects.equals(modifiedTime, other.modifiedTime())
                    && Objects.equals(creationTime, other.creationTime());
        }

        /**
         * Looser test used after this provider's own writes. Changes in generation, size or times
         * are expected, so only another real path, another vault uuid or a different file key
         * count as a different file.
         */
        private boolean definitelyDifferentFile(VaultFileIdentity other) {
            if (other == null || !Objects.equals(realPath, other.realPath())) {
                return true;
            }
            return !Objects.equals(vaultUuid, other.vaultUuid())
                    || (fileKey != null && other.fileKey() != null && !Objects.equals(fileKey, other.fileKey()));
        }
    }

    /**
     * Requires an existing regular file, following links, whose name ends with the suffix in any
     * letter case.
     */
    public static boolean isSupportedVault(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return false;
        }
        Path fileName = path.getFileName();
        return fileName != null && fileName.toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION);
    }

    /**
     * Detailed items for panel listings get a navigation target for directories and are built
     * through FileItem.from. Plain items for child listings use the constructor with null
     * navigation fields. Directories always show size 0.
     */
    private FileItem toFileItem(TxVaultHandle parentHandle, TxVaultEntry entry, boolean includeDisplayDetails) {
        TxVaultHandle childHandle = parentHandle.child(entry.path());
        EntryRef entryRef = entryForHandle(childHandle);
        PanelLocation navigationTarget = includeDisplayDetails && entry.directory()
                ? toLocation(childHandle)
                : null;
        if (!includeDisplayDetails) {
            return new FileItem(entryRef,
                    null,
                    null,
                    entry.name(),
                    entry.name(),
                    "",
                    entry.directory() ? 0L : entry.size(),
                    safeInstant(entry.modifiedAt()),
                    formatAttributes(entry),
                    entry.directory());
        }
        return FileItem.from(entryRef,
                navigationTarget,
                entry.name(),
                entry.directory() ? 0L : entry.size(),
                safeInstant(entry.modifiedAt()),
                formatAttributes(entry),
                entry.directory());
    }

    /**
     * Picks a registered mutation store for the vault first, so reads during an open transaction
     * see its store, then the handle's session, then a temporary store opened through the prompt.
     * The operation lease is taken before choosing and, on success, passed to the returned lease.
     */
    private StoreLease storeLease(TxVaultHandle handle) throws IOException {
        if (handle == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        VaultOperationLease operationLease = beginVaultOperation(handle.vaultPath(), false);
        boolean success = false;
        TxVaultStore store = null;
        TxVaultSession session = null;
        boolean persistent = false;
        try {
            TxVaultStore mutationStore = handle == null
                    ? null
                    : mutationStoresByVaultPath.get(handle.vaultPath());
            if (mutationStore != null) {
                store = mutationStore;
                persistent = true;
                success = true;
                return new StoreLease(store, null, persistent, operationLease);
            }
            session = sessionFor(handle);
            if (session != null) {
                store = session.store();
                persistent = true;
                success = true;
                return new StoreLease(store, session, persistent, operationLease);
            }
            store = openStoreWithPrompt(handle.vaultPath());
            success = true;
            return new StoreLease(store, null, false, operationLease);
        } finally {
            // On failure the shared lease is released and a temporary store is closed here;
            // session and mutation stores are left open.
            if (!success) {
                if (!persistent && store != null) {
                    store.close();
                }
                operationLease.close();
            }
        }
    }

    /**
     * A shared request is refused only while an exclusive operation holds the vault. An exclusive
     * request is also refused while any shared operation is active or a mutation store is
     * registered. A refusal fails at once with the busy message and never waits.
     */
    private VaultOperationLease beginVaultOperation(Path vaultPath, boolean exclusive)
            throws IOException {
        if (vaultPath == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        synchronized (vaultOperationLock) {
            VaultOperationState state = vaultOperationStates.computeIfAbsent(
                    vaultPath, ignored -> new VaultOperationState());
            // && binds tighter than ||, so this reads as state.exclusive || (exclusive && (...)).
            if (state.exclusive || exclusive
                    && (state.activeCount > 0 || mutationStoresByVaultPath.containsKey(vaultPath))) {
                // Drops the state that computeIfAbsent may have just created, so refused attempts
                // leave no entries behind.
                removeIdleOperationState(vaultPath, state);
                throw new IOException(I18n.tr("error.txvault_busy"));
            }
            if (exclusive) {
                state.exclusive = true;
            } else {
                state.activeCount++;
            }
            return new VaultOperationLease(vaultPath, exclusive);
        }
    }

    /**
     * Reverses one begin; the activeCount check keeps the counter from going negative.
     */
    private void endVaultOperation(Path vaultPath, boolean exclusive) {
        if (vaultPath == null) {
            return;
        }
        synchronized (vaultOperationLock) {
            VaultOperationState state = vaultOperationStates.get(vaultPath);
            if (state == null) {
                return;
            }
            if (exclusive) {
                state.exclusive = false;
            } else if (state.activeCount > 0) {
                state.activeCount--;
            }
            removeIdleOperationState(vaultPath, state);
        }
    }

    private void removeIdleOperationState(Path vaultPath, VaultOperationState state) {
        if (!state.exclusive && state.activeCount <= 0) {
            vaultOperationStates.remove(vaultPath);
        }
    }

    /**
     * Refuses while an exclusive operation runs or another mutation store is registered for the
     * vault. It uses the same lock as the busy checks in beginVaultOperation, so a defrag and a
     * new registration cannot both succeed.
     */
    private TxVaultStore registerMutationStore(Path vaultPath, TxVaultStore store) throws IOException {
        if (vaultPath == null || store == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        synchronized (vaultOperationLock) {
            VaultOperationState state = vaultOperationStates.get(vaultPath);
            if (state != null && state.exclusive) {
                throw new IOException(I18n.tr("error.txvault_busy"));
            }
            TxVaultStore existing = mutationStoresByVaultPath.putIfAbsent(vaultPath, store);
            if (existing != null) {
                throw new IOException(I18n.tr("error.txvault_busy"));
            }
        }
        return store;
    }

    private void unregisterMutationStore(Path vaultPath, TxVaultStore store) {
        if (vaultPath == null || store == null) {
            return;
        }
        synchronized (vaultOperationLock) {
            // The two-argument remove deletes the mapping only if it still points at this store.
            mutationStoresByVaultPath.remove(vaultPath, store);
        }
    }

    private static final class VaultOperationState {
        private int activeCount;
        private boolean exclusive;
    }

    /**
     * Closing is idempotent, so a lease closed by both a transaction and an error path ends the
     * vault operation only once.
     */
    private final class VaultOperationLease implements AutoCloseable {
        private final Path vaultPath;
        private final boolean exclusive;
        private boolean closed;

        private VaultOperationLease(Path vaultPath, boolean exclusive) {
            this.vaultPath = vaultPath;
            this.exclusive = exclusive;
        }

        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            closed = true;
            endVaultOperation(vaultPath, exclusive);
        }
    }

    /**
     * Unbound handles give null, which sends storeLease to a temporary store.
     */
    private TxVaultSession sessionFor(TxVaultHandle handle) {
        if (handle == null || handle.connectionId().isBlank()) {
            return null;
        }
        return sessions.get(handle.connectionId());
    }

    /**
     * Scans owner keys in map iteration order, so when a vault has several sessions, any one of
     * them may be chosen.
     */
    private String reusableSessionId(Path vaultPath, String preferredConnectionId) {
        if (preferredConnectionId != null
                && !preferredConnectionId.isBlank()
                && sessions.containsKey(preferredConnectionId)) {
            return preferredConnectionId;
        }
        Path normalized = normalizeVaultPath(vaultPath);
        for (Map.Entry<SessionOwnerKey, String> entry : sessionIdsByOwner.entrySet()) {
            if (Objects.equals(entry.getKey().vaultPath(), normalized)
                    && sessions.containsKey(entry.getValue())) {
                return entry.getValue();
            }
        }
        return "";
    }

    /**
     * A session is removed and closed only when no owner key references it; containsValue scans
     * every owner key.
     */
    private void closeSessionIfUnreferenced(String connectionId) {
        if (connectionId == null || connectionId.isBlank() || sessionIdsByOwner.containsValue(connectionId)) {
            return;
        }
        TxVaultSession session = sessions.remove(connectionId);
        if (session != null) {
            session.close();
        }
    }

    /**
     * Avoids unlocking: only an already open session store is asked, and otherwise the header is
     * probed.
     */
    private TxVaultSecurityMode securityMode(TxVaultHandle handle) throws IOException {
        TxVaultSession session = sessionFor(handle);
        if (session != null && session.isOpen()) {
            return session.store().securityMode();
        }
        return probeSecurityMode(handle.vaultPath());
    }

    /**
     * Probes the security mode first so the prompter can ask for the right kind of credentials,
     * then loops. A null answer aborts with the open-failed message, an authentication failure
     * retries with that message shown, and any other open failure propagates. Credentials are
     * cleared after every attempt, whether it succeeded or not.
     */
    private TxVaultStore openStoreWithPrompt(Path vaultPath) throws IOException {
        TxVaultSecurityMode securityMode = probeSecurityMode(vaultPath);
        String retryMessage = "";
        while (true) {
            TxVaultCredentials credentials = passwordPrompter.promptForCredentials(
                    vaultPath, securityMode, retryMessage);
            if (credentials == null) {
                throw new IOException(I18n.tr("error.txvault_open_failed"));
            }
            try {
                return TxVaultStore.open(vaultPath, credentials);
            } catch (TxVaultAuthenticationException ex) {
                retryMessage = I18n.tr("error.txvault_open_failed");
            } finally {
                credentials.clear();
            }
        }
    }

    /**
     * Wraps probe failures in the generic open-failed message and keeps the cause.
     */
    private static TxVaultSecurityMode probeSecurityMode(Path vaultPath) throws IOException {
        try {
            return TxVaultStore.probe(vaultPath).securityMode();
        } catch (IOException ex) {
            throw new IOException(I18n.tr("error.txvault_open_failed"), ex);
        }
    }

    /**
     * The stable key uses only the vault path and entry path, so it does not depend on panel or
     * connection.
     */
    private EntryRef entryForHandle(TxVaultHandle handle) {
        return new EntryRef(this, handle, stableKey(handle.vaultPath(), handle.entryPath()), null);
    }

    /**
     * The root location's entry is the vault file itself in the local provider, so acting on the
     * root as an entry refers to the file.
     */
    private PanelLocation toLocation(TxVaultHandle handle) {
        EntryRef asEntry = handle.isRoot()
                ? EntryProviders.local().entryForPath(handle.vaultPath())
                : entryForHandle(handle);
        return new PanelLocation(this,
                handle,
                displayPath(handle.vaultPath(), handle.entryPath()),
                null,
                asEntry);
    }

    /**
     * Accepts only locations created by this provider instance.
     */
    private TxVaultHandle txVaultHandle(PanelLocation location) {
        return location != null && location.provider() == this && location.handle() instanceof TxVaultHandle handle
                ? handle
                : null;
    }

    private TxVaultHandle txVaultHandle(EntryRef entry) {
        return entry != null && entry.provider() == this && entry.handle() instanceof TxVaultHandle handle
                ? handle
                : null;
    }

    /**
     * The root goes to the folder holding the vault file, "/a" goes to the root, and "/a/b" goes
     * to "/a"; panel and connection ids are kept.
     */
    private PanelLocation parentOf(TxVaultHandle handle) {
        if (handle == null) {
            return null;
        }
        if (handle.isRoot()) {
            Path vaultParent = handle.vaultPath().getParent();
            return vaultParent == null
                    ? null
                    : EntryProviders.local().locationForPath(vaultParent);
        }
        String currentPath = handle.entryPath();
        int lastSlash = currentPath.lastIndexOf('/');
        if (lastSlash <= 0) {
            return toLocation(handle.withEntryPath(ROOT_ENTRY_PATH));
        }
        return toLocation(handle.withEntryPath(currentPath.substring(0, lastSlash)));
    }

    /**
     * Falls back to an absolute, normalized path when the file cannot be resolved, for example
     * when it does not exist.
     */
    private static Path normalizeVaultPath(Path path) {
        if (path == null) {
            return null;
        }
        try {
            return path.toRealPath();
        } catch (IOException | SecurityException ignored) {
            return path.toAbsolutePath().normalize();
        }
    }

    /**
     * For example " docs\sub//file/ " is trimmed, has its backslash turned into '/', gains a
     * leading '/', has "//" collapsed and loses the trailing '/', giving "/docs/sub/file".
     * Whitespace-only input gives the root.
     */
    private static String normalizeEntryPath(String path) {
        if (path == null || path.isBlank() || ROOT_ENTRY_PATH.equals(path)) {
            return ROOT_ENTRY_PATH;
        }
        String normalized = path.trim().replace('\\', '/');
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/");
        }
        while (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.isBlank() ? ROOT_ENTRY_PATH : normalized;
    }

    /**
     * For the root the base is "", so "x" becomes "/x"; a name containing '/' yields a deeper
     * path.
     */
    private static String childEntryPath(TxVaultHandle handle, String childName) {
        String base = ROOT_ENTRY_PATH.equals(handle.entryPath()) ? "" : handle.entryPath();
        return normalizeEntryPath(base + "/" + childName);
    }

    /**
     * The format that locationFromDisplayPath parses back.
     */
    private static String displayPath(Path vaultPath, String entryPath) {
        return vaultPath + "!" + (ROOT_ENTRY_PATH.equals(entryPath) ? ROOT_ENTRY_PATH : entryPath);
    }

    private static String stableKey(Path vaultPath, String entryPath) {
        return "txvault:" + vaultPath + "!" + entryPath;
    }

    /**
     * Letters joined by spaces in a fixed order; for example, a hidden read-only directory gives
     * "D R H".
     */
    private static String formatAttributes(TxVaultEntry entry) {
        if (entry == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        if (entry.directory()) {
            parts.add("D");
        }
        if (TxVaultAttributeFlags.has(entry.attributes(), 1)) {
            parts.add("R");
        }
        if (TxVaultAttributeFlags.has(entry.attributes(), 2)) {
            parts.add("H");
        }
        if (TxVaultAttributeFlags.has(entry.attributes(), 4)) {
            parts.add("X");
        }
        return String.join(" ", parts);
    }

    /**
     * A leading or trailing dot gives no extension: ".bashrc" and "name." give "", and "a.tar.gz"
     * gives "gz".
     */
    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1) : "";
    }

    private static boolean isHiddenName(String fileName) {
        return fileName != null && fileName.startsWith(".");
    }

    /**
     * An entry is hidden if its name starts with a dot or it has flag bit 2.
     */
    private static boolean isHiddenEntry(TxVaultEntry entry) {
        return entry != null
                && (isHiddenName(entry.name())
                || TxVaultAttributeFlags.has(entry.attributes(), 2));
    }

    private static EntryAttributes.Toggle toggle(String id, String labelKey, boolean selected) {
        return new EntryAttributes.Toggle(id, labelKey, selected);
    }

    /**
     * Each of bits 1, 2 and 4 is set from its toggle or kept as stored; other bits pass through to
     * TxVaultAttributeFlags.normalize.
     */
    private static int attributesFrom(TxVaultEntry entry, EntryAttributes values) {
        int attributes = entry == null ? 0 : entry.attributes();
        attributes = TxVaultAttributeFlags.with(attributes,
                1,
                selected(values, TOGGLE_READONLY, TxVaultAttributeFlags.has(attributes, 1)));
        attributes = TxVaultAttributeFlags.with(attributes,
                2,
                selected(values, TOGGLE_HIDDEN, TxVaultAttributeFlags.has(attributes, 2)));
        attributes = TxVaultAttributeFlags.with(attributes,
                4,
                selected(values, TOGGLE_EXECUTABLE, TxVaultAttributeFlags.has(attributes, 4)));
        return TxVaultAttributeFlags.normalize(attributes);
    }

    /**
     * The first toggle with the given id wins, and a missing id falls back to the stored value.
     */
    private static boolean selected(EntryAttributes values, String id, boolean fallback) {
        if (values == null || id == null) {
            return fallback;
        }
        return values.toggles().stream()
                .filter(toggle -> id.equals(toggle.id()))
                .findFirst()
                .map(EntryAttributes.Toggle::selected)
                .orElse(fallback);
    }

    /**
     * Null times become the Unix epoch, so items and attributes always carry an instant.
     */
    private static Instant safeInstant(Instant instant) {
        return instant == null ? Instant.EPOCH : instant;
    }
}
