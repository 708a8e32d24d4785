/*
 * Presents SMB disk shares as a browsable file tree for the abstract remote URI provider, using
 * the smbj client library for the protocol. When the transport is the built-in SmbjTransport,
 * connect registers a LogicalConnection under a random id that keeps one browse SmbConnection
 * open, and listing, reading, creating, renaming and deleting run on it through
 * withBrowseConnection, which reopens it once after an IOException. Any other transport, or a
 * handle with a blank connection id, opens a fresh connection for every call instead. File
 * streaming always goes through the transport and only borrows the logical connection's log sink.
 * The connections map is guarded by its own monitor and each LogicalConnection by its own monitor.
 * URI paths are read as /share/dir/file: the first segment names the share and the rest are joined
 * with backslashes for the server.
 */
package com.vd.tyrix.vfs;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.remote.RemoteConnectionLogSink;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

/**
 * VFS provider for SMB/CIFS shares.
 */
public final class SmbEntryProvider
        extends AbstractRemoteUriEntryProvider<
                SmbConnectionSpec,
                SmbEntryProvider.SmbListEntry,
                SmbEntryProvider.SmbHandle> {
    public static final String ID = "smb";

    /**
     * Decides the mode for the whole instance: only an SmbjTransport enables held logical
     * connections; any other implementation serves every call with its own per-call methods.
     */
    private final SmbTransport transport;
    private final RemoteSessionLogService remoteSessionLogService;
    /**
     * Keyed by the random UUID that connect creates, which also becomes the handle's connectionId.
     * Every read and write of the map in this class happens inside synchronized (connections).
     */
    private final Map<String, LogicalConnection> connections = new HashMap<>();
    /**
     * Static and volatile, so one value is shared by every instance and is read afresh each time
     * openConnection builds a config. The default is 10 seconds.
     */
    private static volatile IntSupplier connectionTimeoutSecondsSupplier = () -> 10;

    public SmbEntryProvider() {
        this(SmbTransport.SYSTEM, new RemoteSessionLogService());
    }

    public SmbEntryProvider(RemoteSessionLogService remoteSessionLogService) {
        this(SmbTransport.SYSTEM, remoteSessionLogService);
    }

    public SmbEntryProvider(SmbTransport transport) {
        this(transport, new RemoteSessionLogService());
    }

    /**
     * Null arguments fall back to the shared SYSTEM transport and a new log service; the other
     * constructors all delegate here.
     */
    public SmbEntryProvider(SmbTransport transport, RemoteSessionLogService remoteSessionLogService) {
        super(ID, "smb", 445);
        this.transport = transport == null ? SmbTransport.SYSTEM : transport;
        this.remoteSessionLogService =
                remoteSessionLogService == null ? new RemoteSessionLogService() : remoteSessionLogService;
    }

    /**
     * Writes the static field, so the new timeout applies to every instance and to each connection
     * opened afterwards. Passing null restores the 10-second default; values below 1 are raised to
     * 1 second when a connection is opened.
     */
    public void setConnectionTimeoutSecondsSupplier(IntSupplier connectionTimeoutSecondsSupplier) {
        SmbEntryProvider.connectionTimeoutSecondsSupplier =
                connectionTimeoutSecondsSupplier == null ? () -> 10 : connectionTimeoutSecondsSupplier;
    }

    /**
     * The same set is returned for every location; the argument is not consulted.
     */
    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        return EnumSet.of(
                EntryCapability.MUTATE,
                EntryCapability.DELETE,
                EntryCapability.SEARCH,
                EntryCapability.PREVIEW,
                EntryCapability.EXTERNAL_OPEN,
                EntryCapability.EDIT_PATH);
    }

    @Override
    protected SmbConnectionSpec connectionSpecFromUri(URI uri) {
        return SmbConnectionSpec.fromUri(uri);
    }

    @Override
    protected SmbConnectionSpec buildConnectionSpec(
            String host,
            Integer port,
            String username,
            String password,
            String remotePath) {
        return new SmbConnectionSpec(host, port, username, password, remotePath);
    }

    @Override
    protected SmbHandle newHandle(String panelId, String connectionId, URI uri) {
        return new SmbHandle(panelId, connectionId, uri);
    }

    /**
     * The identity check rejects locations owned by another provider instance, even another
     * SmbEntryProvider, and any location whose handle is not an SmbHandle; both give null.
     */
    @Override
    protected SmbHandle handleOf(PanelLocation location) {
        if (location == null || location.provider() != this || !(location.handle() instanceof SmbHandle handle)) {
            return null;
        }
        return handle;
    }

    /**
     * Same rule as the location overload: a foreign provider or a non-SmbHandle handle yields
     * null.
     */
    @Override
    protected SmbHandle handleOf(EntryRef entry) {
        if (entry == null || entry.provider() != this || !(entry.handle() instanceof SmbHandle handle)) {
            return null;
        }
        return handle;
    }

    @Override
    protected String invalidConnectionMessage() {
        return VfsMessages.invalidConnection("SMB");
    }

    @Override
    protected String invalidSourceMessage() {
        return VfsMessages.invalidSource();
    }

    @Override
    protected String invalidDestinationMessage() {
        return VfsMessages.invalidDestination();
    }

    @Override
    protected IOException authenticationException(String message, IOException cause) {
        return new SmbAuthenticationException(message, cause);
    }

    @Override
    protected IOException timeoutException(String message, IOException cause) {
        return new SmbConnectionTimeoutException(message, cause);
    }

    /**
     * Takes one of three paths. Without managed connections the URI is bound with an empty
     * connection id. A handle already bound to this panel with a connection id keeps that
     * connection, and fails if it has been closed meanwhile. Otherwise a new log session and a new
     * logical connection are opened. Any failure completes the log session before rethrowing, so
     * it is not left open; IOExceptions pass through convertVerificationFailure first.
     */
    @Override
    protected PanelLocation bindHandleToPanel(SmbHandle handle, String panelId)
            throws IOException {
        if (!supportsManagedConnections()) {
            return toLocation(panelId, "", handle.uri());
        }
        if (panelId.equals(handle.panelId()) && !handle.connectionId().isBlank()) {
            if (!hasLogicalConnection(handle.connectionId())) {
                throw new ProviderUnavailableException("SMB");
            }
            return toLocation(panelId, handle.connectionId(), handle.uri());
        }

        // The session starts before connect so that connect's progress messages land in it; on
        // success its reference is stored in the LogicalConnection and later completed by
        // closeLogicalConnection.
        String detailsRef = remoteSessionLogService.startSession(id(), displayUri(handle.uri()));
        RemoteConnectionLogSink logSink = remoteSessionLogService.sinkFor(detailsRef);
        try {
            return connect(connectionSpecFromUri(handle.uri()), panelId, detailsRef, logSink);
        } catch (IOException ex) {
            remoteSessionLogService.completeSession(detailsRef);
            throw convertVerificationFailure(ex);
        } catch (RuntimeException ex) {
            remoteSessionLogService.completeSession(detailsRef);
            throw ex;
        }
    }

    /**
     * Only the panel the handle was bound to can release it: a matching panel id closes the
     * logical connection and completes its log session, and any other panel id leaves the
     * connection alone.
     */
    @Override
    protected void releaseHandle(SmbHandle handle, String panelId) {
        if (!supportsManagedConnections()) {
            return;
        }
        if (handle == null || handle.connectionId().isBlank() || !panelId.equals(handle.panelId())) {
            return;
        }
        closeLogicalConnection(handle.connectionId(), true);
    }

    /**
     * Gives an empty string when the handle has no connection id or when its connection has
     * already been removed from the map.
     */
    @Override
    protected String detailsRef(SmbHandle handle) {
        if (handle == null || handle.connectionId().isBlank()) {
            return "";
        }
        synchronized (connections) {
            LogicalConnection connection = connections.get(handle.connectionId());
            return connection == null ? "" : connection.detailsRef();
        }
    }

    /**
     * Handles without a managed connection are always reusable; managed ones only while their id
     * is still registered, so a released connection forces a new bind.
     */
    @Override
    protected boolean canReuseHandle(SmbHandle handle) {
        return handle == null
                || !supportsManagedConnections()
                || handle.connectionId().isBlank()
                || hasLogicalConnection(handle.connectionId());
    }

    /**
     * A URI with zero or one path segment is a share root, for example "/docs/", and has no
     * parent.
     */
    @Override
    protected boolean hasParent(SmbHandle handle) {
        return handle != null && !isShareRoot(handle.uri());
    }

    /**
     * Adds the SMB hidden attribute on top of the superclass rule, so entries flagged hidden on
     * the server show only when hidden files are requested.
     */
    @Override
    protected boolean shouldIncludeEntry(SmbListEntry entry, boolean showHiddenFiles) {
        return super.shouldIncludeEntry(entry, showHiddenFiles) && (showHiddenFiles || !entry.hidden());
    }

    /**
     * A blank connection id marks a handle that has no held connection, so the transport opens and
     * closes a connection just for this listing.
     */
    @Override
    protected List<SmbListEntry> listEntries(SmbHandle directoryHandle) throws IOException {
        if (!supportsManagedConnections() || directoryHandle.connectionId().isBlank()) {
            return transport.list(directoryHandle.uri());
        }
        return withBrowseConnection(directoryHandle, connection -> connection.list(directoryHandle.uri()));
    }

    /**
     * With the smbj transport, a share root passes as soon as the share connects; deeper paths
     * must name an existing folder.
     */
    @Override
    protected void verifyRemote(SmbHandle directoryHandle) throws IOException {
        if (!supportsManagedConnections() || directoryHandle.connectionId().isBlank()) {
            transport.verify(directoryHandle.uri());
            return;
        }
        withBrowseConnection(directoryHandle, connection -> {
            connection.verify(directoryHandle.uri());
            return null;
        });
    }

    /**
     * Verifies through the transport with a one-off connection and never registers a logical
     * connection, so nothing needs releasing afterwards. A null log sink is replaced with NONE.
     */
    public void verifyConnection(SmbConnectionSpec spec, RemoteConnectionLogSink logSink) throws IOException {
        PanelLocation location = locationFromConnection(spec);
        SmbHandle handle = handleOf(location);
        if (handle == null) {
            throw new IOException(invalidConnectionMessage());
        }
        try {
            transport.verify(handle.uri(), logSink == null ? RemoteConnectionLogSink.NONE : logSink);
        } catch (IOException ex) {
            throw convertVerificationFailure(ex);
        }
    }

    public PanelLocation connect(SmbConnectionSpec spec, String panelId, String detailsRef, RemoteConnectionLogSink logSink)
            throws IOException {
        URI uri = spec == null ? null : spec.toUri();
        if (uri == null || shareName(uri).isBlank()) {
            throw new IOException(invalidConnectionMessage());
        }
        // Without managed connections the spec is only verified, and the location carries an empty
        // connection id, so later calls use per-call connections.
        if (!supportsManagedConnections()) {
            verifyConnection(spec, logSink);
            return toLocation(panelId, "", rebuildUri(uri, normalizeDirectoryPath(uri.getPath())));
        }

        RemoteConnectionLogSink effectiveLogSink = logSink == null ? RemoteConnectionLogSink.NONE : logSink;
        // The random id is the map key and is handed to toLocation, so handles built from the
        // returned location find this connection again.
        String connectionId = java.util.UUID.randomUUID().toString();
        SmbConnection browseConnection;
        // The browse connection is opened before anything is registered, so a failed connect
        // leaves the map unchanged.
        try {
            browseConnection = SmbjTransport.openConnection(uri, effectiveLogSink);
        } catch (IOException ex) {
            throw convertVerificationFailure(ex);
        }

        LogicalConnection logicalConnection = new LogicalConnection(
                connectionId,
                panelId,
                spec,
                detailsRef == null ? "" : detailsRef,
                effectiveLogSink,
                browseConnection);
        // Registered only after the connection is open; other threads look connections up under
        // the same lock.
        synchronized (connections) {
            connections.put(connectionId, logicalConnection);
        }

        effectiveLogSink.info(I18n.tr("log.smb_logical_connection_established"));
        return toLocation(panelId, connectionId, rebuildUri(uri, normalizeDirectoryPath(uri.getPath())));
    }

    /**
     * With the smbj transport, a missing entry yields null rather than an exception, because
     * SmbConnection.readEntry maps not-found statuses to null.
     */
    @Override
    protected SmbListEntry readEntry(SmbHandle entryHandle) throws IOException {
        if (!supportsManagedConnections() || entryHandle.connectionId().isBlank()) {
            return transport.readEntry(entryHandle.uri());
        }
        return withBrowseConnection(entryHandle, connection -> connection.readEntry(entryHandle.uri()));
    }

    @Override
    protected String entryName(SmbListEntry entry) {
        return entry == null ? null : entry.name();
    }

    @Override
    protected boolean entryIsDirectory(SmbListEntry entry) {
        return entry != null && entry.directory();
    }

    /**
     * Keeps the attribute letters from attributesFor, such as "DH", for display.
     */
    @Override
    protected FileItem toFileItem(SmbHandle parentHandle, SmbListEntry entry) {
        return buildFileItem(
                parentHandle.panelId(),
                parentHandle.connectionId(),
                parentHandle.uri(),
                entry.name(),
                entry.sizeBytes(),
                entry.modifiedAt(),
                entry.attributes(),
                entry.directory());
    }

    /**
     * Differs from toFileItem only in passing an empty attribute string and a trailing false to
     * buildFileItem.
     */
    @Override
    protected FileItem toOperationFileItem(SmbHandle parentHandle, SmbListEntry entry) {
        return buildFileItem(
                parentHandle.panelId(),
                parentHandle.connectionId(),
                parentHandle.uri(),
                entry.name(),
                entry.sizeBytes(),
                entry.modifiedAt(),
                "",
                entry.directory(),
                false);
    }

    @Override
    protected void createDirectoryHandle(SmbHandle directoryHandle, String name) throws IOException {
        // The target is the child name appended to the parent directory's path, built with the
        // directory flag set.
        URI targetUri = rebuildUri(directoryHandle.uri(), childPath(directoryHandle.uri().getPath(), name, true));
        if (!supportsManagedConnections() || directoryHandle.connectionId().isBlank()) {
            transport.createDirectory(targetUri);
            return;
        }
        withBrowseConnection(directoryHandle, connection -> {
            connection.createDirectory(targetUri);
            return null;
        });
    }

    /**
     * The per-call path lets the transport read the entry to learn whether it is a directory; the
     * managed path trusts the handle's isDirectory flag instead.
     */
    @Override
    protected void renameHandle(SmbHandle entryHandle, String newName) throws IOException {
        URI sourceUri = entryHandle.uri();
        String currentPath = sourceUri.getPath();
        // Searching from length - 2 skips a trailing slash, so a directory path finds the slash
        // before its own name instead of its final slash.
        int lastSlash = currentPath.lastIndexOf('/', currentPath.length() - 2);
        // Keeps the trailing slash of the parent. For example "/share/a/b.txt" and the directory
        // "/share/a/b/" give "/share/a/".
        String parentPath = lastSlash < 0 ? "/" : currentPath.substring(0, lastSlash + 1);
        URI targetUri = rebuildUri(sourceUri, childPath(parentPath, newName, entryHandle.isDirectory()));
        if (!supportsManagedConnections() || entryHandle.connectionId().isBlank()) {
            transport.rename(sourceUri, targetUri);
            return;
        }
        withBrowseConnection(entryHandle, connection -> {
            connection.rename(sourceUri, targetUri, entryHandle.isDirectory());
            return null;
        });
    }

    /**
     * Directory deletion is not recursive (rmdir with false), so a directory that still has
     * contents is refused by the server.
     */
    @Override
    protected void deleteHandle(SmbHandle entryHandle) throws IOException {
        if (!supportsManagedConnections() || entryHandle.connectionId().isBlank()) {
            if (entryHandle.isDirectory()) {
                transport.deleteDirectory(entryHandle.uri());
            } else {
                transport.deleteFile(entryHandle.uri());
            }
            return;
        }
        withBrowseConnection(entryHandle, connection -> {
            if (entryHandle.isDirectory()) {
                connection.deleteDirectory(entryHandle.uri());
            } else {
                connection.deleteFile(entryHandle.uri());
            }
            return null;
        });
    }

    /**
     * Streams always go through the transport, even for managed handles, so each stream gets its
     * own connection, released when the stream is closed, and never holds the browse connection's
     * lock. Only the log sink comes from the logical connection, or NONE if it is gone.
     */
    @Override
    protected InputStream openInputUri(SmbHandle fileHandle) throws IOException {
        return transport.openInput(fileHandle.uri(), logSink(fileHandle.connectionId()));
    }

    /**
     * Like openInputUri, writing uses a connection of its own and borrows only the log sink.
     */
    @Override
    protected void writeFileUri(SmbHandle fileHandle, InputStream input) throws IOException {
        transport.writeFile(fileHandle.uri(), input, logSink(fileHandle.connectionId()));
    }

    private boolean supportsManagedConnections() {
        return transport instanceof SmbjTransport;
    }

    /**
     * Unknown ids, blank ones included, get the NONE sink instead of null.
     */
    private RemoteConnectionLogSink logSink(String connectionId) {
        synchronized (connections) {
            LogicalConnection connection = connections.get(connectionId);
            return connection == null ? RemoteConnectionLogSink.NONE : connection.logSink();
        }
    }

    private boolean hasLogicalConnection(String connectionId) {
        synchronized (connections) {
            return connections.containsKey(connectionId);
        }
    }

    /**
     * Runs one operation on the held browse connection while holding the connection's monitor, so
     * operations on one logical connection never overlap. On an IOException it logs the root
     * cause, reopens the browse connection and runs the callback exactly once more; a second
     * failure propagates. For example, a list that fails because the server dropped the session is
     * repeated on a fresh session. RuntimeExceptions are not retried.
     */
    private <T> T withBrowseConnection(SmbHandle handle, SmbConnectionCallback<T> callback) throws IOException {
        LogicalConnection connection = requireConnection(handle.connectionId());
        synchronized (connection) {
            // Checked again under the connection lock because closeLogicalConnection may have
            // removed the entry between the lookup and acquiring the lock. The map lock is taken
            // while the connection lock is held here, and closeLogicalConnection releases the map
            // lock before taking the connection lock, so the two are never acquired in opposite
            // orders.
            if (!hasLogicalConnection(handle.connectionId())) {
                throw new ProviderUnavailableException("SMB");
            }
            ensureBrowseConnection(connection, false);
            try {
                return callback.execute(connection.browseConnection());
            } catch (IOException ex) {
                connection.logSink().error(rootCauseMessage(ex));
                ensureBrowseConnection(connection, true);
                return callback.execute(connection.browseConnection());
            }
        }
    }

    /**
     * The lookup happens under the map lock, but the exception is thrown after releasing it.
     */
    private LogicalConnection requireConnection(String connectionId) throws IOException {
        synchronized (connections) {
            LogicalConnection connection = connections.get(connectionId);
            if (connection != null) {
                return connection;
            }
        }
        throw new ProviderUnavailableException("SMB");
    }

    /**
     * Without reconnect, an existing browse connection is kept as is. With reconnect, the old
     * connection is closed first, with close errors only logged, and a new one is opened from the
     * spec URI. If opening throws, the exception reaches the caller and setBrowseConnection is not
     * called.
     */
    private void ensureBrowseConnection(LogicalConnection connection, boolean reconnect) throws IOException {
        SmbConnection browseConnection = connection.browseConnection();
        if (!reconnect && browseConnection != null) {
            return;
        }
        if (browseConnection != null) {
            try {
                browseConnection.close();
            } catch (IOException ex) {
                connection.logSink().error(rootCauseMessage(ex));
            }
        }
        connection.logSink().info(
                reconnect ? "Reconnecting SMB browse session." : "Opening held SMB browse session.");
        connection.setBrowseConnection(SmbjTransport.openConnection(connection.spec().toUri(), connection.logSink()));
    }

    /**
     * The entry is removed before closing, so new withBrowseConnection calls fail at once. Closing
     * under the connection's monitor waits for any operation already running on it. Close errors
     * are logged, not thrown. A second call with the same id finds nothing and returns. The log
     * session is completed in the finally block even when closing fails.
     */
    private void closeLogicalConnection(String connectionId, boolean completeLog) {
        LogicalConnection connection;
        synchronized (connections) {
            connection = connections.remove(connectionId);
        }
        if (connection == null) {
            return;
        }
        connection.logSink().info("Closing SMB logical connection.");
        try {
            synchronized (connection) {
                connection.close();
            }
        } catch (IOException ex) {
            connection.logSink().error(rootCauseMessage(ex));
        } finally {
            if (completeLog && !connection.detailsRef().isBlank()) {
                remoteSessionLogService.completeSession(connection.detailsRef());
            }
        }
    }

    /**
     * If the cause chain holds an SMBApiException, its status alone decides and the message is
     * never read. Only otherwise does the lowercased root-cause message decide, so a plain "Access
     * denied" message counts as an authentication failure.
     */
    @Override
    protected boolean isAuthenticationFailure(IOException ex) {
        SMBApiException apiException = smbApiException(ex);
        if (apiException != null) {
            NtStatus status = apiException.getStatus();
            return status == NtStatus.STATUS_LOGON_FAILURE
                    || status == NtStatus.STATUS_PASSWORD_EXPIRED
                    || status == NtStatus.STATUS_ACCOUNT_DISABLED
                    || status == NtStatus.STATUS_LOGON_TYPE_NOT_GRANTED;
        }
        String message = rootCauseMessage(ex).toLowerCase(java.util.Locale.ROOT);
        return message.contains("logon failure")
                || message.contains("authentication")
                || message.contains("access denied");
    }

    /**
     * Unlike isAuthenticationFailure, every cause in the chain is checked, for socket timeouts and
     * for SMB timeout statuses. A message such as "Read timed out" matches the text fallback.
     */
    @Override
    protected boolean isTimeoutFailure(IOException ex) {
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            if (cause instanceof SocketTimeoutException) {
                return true;
            }
            if (cause instanceof SMBApiException apiException
                    && (apiException.getStatus() == NtStatus.STATUS_IO_TIMEOUT
                    || apiException.getStatus() == NtStatus.STATUS_TIMEOUT)) {
                return true;
            }
        }
        String message = rootCauseMessage(ex).toLowerCase(java.util.Locale.ROOT);
        return message.contains("timed out") || message.contains("timeout");
    }

    /**
     * Each operation has a two-argument default that drops the log sink and calls the one-argument
     * form, so an implementation needs to supply only the one-argument methods. SmbjTransport
     * overrides both forms, with the one-argument ones passing NONE to the two-argument ones.
     */
    public interface SmbTransport {
        /**
         * A shared instance; SmbjTransport holds no fields, so every connection it opens is local
         * to a single call or stream.
         */
        SmbTransport SYSTEM = new SmbjTransport();

        List<SmbListEntry> list(URI directoryUri) throws IOException;

        default List<SmbListEntry> list(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
            return list(directoryUri);
        }

        void verify(URI directoryUri) throws IOException;

        default void verify(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
            verify(directoryUri);
        }

        SmbListEntry readEntry(URI entryUri) throws IOException;

        default SmbListEntry readEntry(URI entryUri, RemoteConnectionLogSink logSink) throws IOException {
            return readEntry(entryUri);
        }

        void createDirectory(URI directoryUri) throws IOException;

        default void createDirectory(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
            createDirectory(directoryUri);
        }

        void rename(URI sourceUri, URI targetUri) throws IOException;

        default void rename(URI sourceUri, URI targetUri, RemoteConnectionLogSink logSink) throws IOException {
            rename(sourceUri, targetUri);
        }

        void deleteFile(URI fileUri) throws IOException;

        default void deleteFile(URI fileUri, RemoteConnectionLogSink logSink) throws IOException {
            deleteFile(fileUri);
        }

        void deleteDirectory(URI directoryUri) throws IOException;

        default void deleteDirectory(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
            deleteDirectory(directoryUri);
        }

        InputStream openInput(URI fileUri) throws IOException;

        default InputStream openInput(URI fileUri, RemoteConnectionLogSink logSink) throws IOException {
            return openInput(fileUri);
        }

        void writeFile(URI fileUri, InputStream input) throws IOException;

        default void writeFile(URI fileUri, InputStream input, RemoteConnectionLogSink logSink) throws IOException {
            writeFile(fileUri, input);
        }
    }

    /**
     * Directories always carry size 0; modifiedAt is EPOCH when the server gives no time;
     * attributes holds letters from attributesFor; hidden comes from the SMB hidden bit.
     */
    public record SmbListEntry(
            String name,
            boolean directory,
            long sizeBytes,
            Instant modifiedAt,
            String attributes,
            boolean hidden) {
    }

    /**
     * Null ids become empty strings so the isBlank checks throughout the provider need no null
     * guard; the URI is not normalized.
     */
    record SmbHandle(String panelId, String connectionId, URI uri)
            implements AbstractRemoteUriEntryProvider.RemoteHandle {
        SmbHandle {
            panelId = panelId == null ? "" : panelId;
            connectionId = connectionId == null ? "" : connectionId;
        }
    }

    /**
     * One held browse session per bound panel. browseConnection is the only mutable field and is
     * replaced or cleared under this object's monitor in withBrowseConnection and
     * closeLogicalConnection.
     */
    private static final class LogicalConnection implements AutoCloseable {
        private final String id;
        private final String panelId;
        private final SmbConnectionSpec spec;
        private final String detailsRef;
        private final RemoteConnectionLogSink logSink;
        private SmbConnection browseConnection;

        private LogicalConnection(
                String id,
                String panelId,
                SmbConnectionSpec spec,
                String detailsRef,
                RemoteConnectionLogSink logSink,
                SmbConnection browseConnection) {
            this.id = id;
            this.panelId = panelId == null ? "" : panelId;
            this.spec = spec;
            this.detailsRef = detailsRef == null ? "" : detailsRef;
            this.logSink = logSink == null ? RemoteConnectionLogSink.NONE : logSink;
            this.browseConnection = browseConnection;
        }

        String detailsRef() {
            return detailsRef;
        }

        RemoteConnectionLogSink logSink() {
            return logSink;
        }

        SmbConnectionSpec spec() {
            return spec;
        }

        SmbConnection browseConnection() {
            return browseConnection;
        }

        void setBrowseConnection(SmbConnection browseConnection) {
            this.browseConnection = browseConnection;
        }

        /**
         * The field is cleared only after close succeeds; if close throws, it stays set.
         */
        @Override
        public void close() throws IOException {
            if (browseConnection != null) {
                browseConnection.close();
                browseConnection = null;
            }
        }
    }

    /**
     * Each method opens a connection, performs one operation and closes it with
     * try-with-resources; if both the operation and the close fail, Java attaches the close
     * failure as suppressed to the operation's exception.
     */
    private static final class SmbjTransport implements SmbTransport {
        @Override
        public List<SmbListEntry> list(URI directoryUri) throws IOException {
            return list(directoryUri, RemoteConnectionLogSink.NONE);
        }

        @Override
        public List<SmbListEntry> list(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
            try (SmbConnection connection = openConnection(directoryUri, logSink)) {
                return connection.list(directoryUri);
            }
        }

        @Override
        public void verify(URI directoryUri) throws IOException {
            verify(directoryUri, RemoteConnectionLogSink.NONE);
        }

        @Override
        public void verify(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
            try (SmbConnection connection = openConnection(directoryUri, logSink)) {
                connection.verify(directoryUri);
            }
        }

        @Override
        public SmbListEntry readEntry(URI entryUri) throws IOException {
            return readEntry(entryUri, RemoteConnectionLogSink.NONE);
        }

        @Override
        public SmbListEntry readEntry(URI entryUri, RemoteConnectionLogSink logSink) throws IOException {
            try (SmbConnection connection = openConnection(entryUri, logSink)) {
                return connection.readEntry(entryUri);
            }
        }

        @Override
        public void createDirectory(URI directoryUri) throws IOException {
            createDirectory(directoryUri, RemoteConnectionLogSink.NONE);
        }

        @Override
        public void createDirectory(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
            try (SmbConnection connection = openConnection(directoryUri, logSink)) {
                connection.createDirectory(directoryUri);
            }
        }

        @Override
        public void rename(URI sourceUri, URI targetUri) throws IOException {
            rename(sourceUri, targetUri, RemoteConnectionLogSink.NONE);
        }

        /**
         * The entry is read first to learn whether to open it as a file or a directory; a missing
         * source gives the not-found message instead of a server error.
         */
        @Override
        public void rename(URI sourceUri, URI targetUri, RemoteConnectionLogSink logSink) throws IOException {
            try (SmbConnection connection = openConnection(sourceUri, logSink)) {
                SmbListEntry entry = connection.readEntry(sourceUri);
                if (entry == null) {
                    throw new IOException(VfsMessages.smbEntryNotFound());
                }
                connection.rename(sourceUri, targetUri, entry.directory());
            }
        }

        @Override
        public void deleteFile(URI fileUri) throws IOException {
            deleteFile(fileUri, RemoteConnectionLogSink.NONE);
        }

        @Override
        public void deleteFile(URI fileUri, RemoteConnectionLogSink logSink) throws IOException {
            try (SmbConnection connection = openConnection(fileUri, logSink)) {
                connection.deleteFile(fileUri);
            }
        }

        @Override
        public void deleteDirectory(URI directoryUri) throws IOException {
            deleteDirectory(directoryUri, RemoteConnectionLogSink.NONE);
        }

        @Override
        public void deleteDirectory(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
            try (SmbConnection connection = openConnection(directoryUri, logSink)) {
                connection.deleteDirectory(directoryUri);
            }
        }

        @Override
        public InputStream openInput(URI fileUri) throws IOException {
            return openInput(fileUri, RemoteConnectionLogSink.NONE);
        }

        /**
         * The connection and file stay open after this method returns and are owned by the
         * returned stream. Its close releases, in order, the wrapped stream, the file and the
         * connection, always attempting all three, then throws the first failure with later ones
         * suppressed. For example, if the stream closes cleanly but both the file and the
         * connection fail, the file's failure is thrown with the connection's attached.
         */
        @Override
        public InputStream openInput(URI fileUri, RemoteConnectionLogSink logSink) throws IOException {
            SmbConnection connection = openConnection(fileUri, logSink);
            File file = null;
            try {
                file = connection.openFile(
                        fileUri,
                        EnumSet.of(AccessMask.GENERIC_READ),
                        SMB2CreateDisposition.FILE_OPEN,
                        fileOpenOptions());
                InputStream input = file.getInputStream();
                // An effectively final copy is needed for capture by the anonymous class, because
                // file is assigned after its declaration.
                File openedFile = file;
                return new FilterInputStream(input) {
                    @Override
                    public void close() throws IOException {
                        IOException failure = null;
                        try {
                            super.close();
                        } catch (IOException ex) {
                            failure = ex;
                        } finally {
                            IOException fileCloseFailure = closeQuietly(openedFile);
                            IOException connectionCloseFailure = closeQuietly(connection);
                            if (failure == null) {
                                failure = fileCloseFailure;
                            } else if (fileCloseFailure != null) {
                                failure.addSuppressed(fileCloseFailure);
                            }
                            if (failure == null) {
                                failure = connectionCloseFailure;
                            } else if (connectionCloseFailure != null) {
                                failure.addSuppressed(connectionCloseFailure);
                            }
                        }
                        if (failure != null) {
                            throw failure;
                        }
                    }
                };
            } catch (RuntimeException ex) {
                IOException fileCloseFailure = closeQuietly(file);
                IOException connectionCloseFailure = closeQuietly(connection);
                if (fileCloseFailure != null) {
                    ex.addSuppressed(fileCloseFailure);
                }
                if (connectionCloseFailure != null) {
                    ex.addSuppressed(connectionCloseFailure);
                }
                throw asIOException(ex);
            }
        }

        @Override
        public void writeFile(URI fileUri, InputStream input) throws IOException {
            writeFile(fileUri, input, RemoteConnectionLogSink.NONE);
        }

        /**
         * FILE_OVERWRITE_IF creates the file or truncates an existing one. Resources close in
         * reverse order: output stream, file, connection. IOExceptions from transferTo propagate
         * unchanged; runtime exceptions are wrapped.
         */
        @Override
        public void writeFile(URI fileUri, InputStream input, RemoteConnectionLogSink logSink) throws IOException {
            try (SmbConnection connection = openConnection(fileUri, logSink);
                    File file = connection.openFile(
                            fileUri,
                            EnumSet.of(AccessMask.GENERIC_WRITE),
                            SMB2CreateDisposition.FILE_OVERWRITE_IF,
                            fileCreateOptions());
                    OutputStream output = file.getOutputStream()) {
                input.transferTo(output);
            } catch (RuntimeException ex) {
                throw asIOException(ex);
            }
        }

        /**
         * Builds a fresh client for every call: connect to the host, authenticate, then open the
         * share named by the first path segment. The timeout supplier is read for each config and
         * clamped to at least 1 second, so 0 or a negative value gives 1. A null port means 445.
         * On any failure, everything opened so far is closed from share back to client, close
         * failures are suppressed onto the original error, and runtime errors are turned into
         * IOException.
         */
        static SmbConnection openConnection(URI uri, RemoteConnectionLogSink logSink) throws IOException {
            String shareName = shareName(uri);
            if (shareName.isBlank()) {
                throw new IOException(VfsMessages.smbShareRequired());
            }
            SmbConnectionSpec spec = SmbConnectionSpec.fromUri(uri);
            SmbConfig config = SmbConfig.builder()
                    .withTimeout(Math.max(1, connectionTimeoutSecondsSupplier.getAsInt()), TimeUnit.SECONDS)
                    .withSoTimeout(Math.max(1, connectionTimeoutSecondsSupplier.getAsInt()), TimeUnit.SECONDS)
                    .build();
            SMBClient client = new SMBClient(config);
            Connection connection = null;
            Session session = null;
            DiskShare share = null;
            RemoteConnectionLogSink effectiveLogSink = logSink == null ? RemoteConnectionLogSink.NONE : logSink;
            try {
                effectiveLogSink.info(I18n.tr(
                        "log.smb_connection_opening",
                        spec.host(),
                        spec.port() == null ? 445 : spec.port()));
                AuthenticationIdentity identity = authenticationIdentity(spec.username());
                effectiveLogSink.info(identity.isGuest()
                        ? I18n.tr("log.smb_authenticating_guest")
                        : I18n.tr("log.smb_authenticating_as", identity.displayName()));
                connection = client.connect(spec.host(), spec.port() == null ? 445 : spec.port());
                session = connection.authenticate(authenticationContext(identity, spec.password()));
                // A share that is not a disk share makes this cast throw ClassCastException, which
                // the catch below converts into an IOException after cleanup.
                share = (DiskShare) session.connectShare(shareName);
                effectiveLogSink.info(I18n.tr("log.smb_session_authenticated"));
                return new SmbConnection(client, connection, session, share, effectiveLogSink);
            } catch (IOException | RuntimeException ex) {
                IOException shareCloseFailure = closeQuietly(share);
                IOException sessionCloseFailure = closeQuietly(session);
                IOException connectionCloseFailure = closeQuietly(connection);
                IOException clientCloseFailure = closeQuietly(client);
                addSuppressed(ex, shareCloseFailure);
                addSuppressed(ex, sessionCloseFailure);
                addSuppressed(ex, connectionCloseFailure);
                addSuppressed(ex, clientCloseFailure);
                throw asIOException(ex);
            }
        }

        /**
         * Derives the identity from the spec's username and pairs it with the spec's password.
         */
        private static AuthenticationContext authenticationContext(SmbConnectionSpec spec) {
            return authenticationContext(authenticationIdentity(spec.username()), spec.password());
        }

        /**
         * A blank username gives a guest context and the password is not used; otherwise the
         * domain may be null when the username named none.
         */
        private static AuthenticationContext authenticationContext(AuthenticationIdentity identity, String password) {
            if (identity.isGuest()) {
                return AuthenticationContext.guest();
            }
            return new AuthenticationContext(identity.username(), password.toCharArray(), identity.domain());
        }

        private static AuthenticationIdentity authenticationIdentity(String rawUsername) {
            String username = rawUsername == null ? "" : rawUsername.trim();
            if (username.isBlank()) {
                return AuthenticationIdentity.guest();
            }
            String domain = null;
            int slash = username.indexOf('\\');
            if (slash > 0 && slash < username.length() - 1) {
                domain = username.substring(0, slash);
                username = username.substring(slash + 1);
                return new AuthenticationIdentity(username, domain);
            }
            int forwardSlash = username.indexOf('/');
            if (forwardSlash > 0 && forwardSlash < username.length() - 1) {
                domain = username.substring(0, forwardSlash);
                username = username.substring(forwardSlash + 1);
                return new AuthenticationIdentity(username, domain);
            }
            int at = username.indexOf('@');
            if (at > 0 && at < username.length() - 1) {
                domain = username.substring(at + 1);
                username = username.substring(0, at);
            }
            return new AuthenticationIdentity(username, domain);
        }
    }

    /**
     * The guest identity is the empty username; displayName shows "CORP\alice" when a domain is
     * present, else the bare username.
     */
    private record AuthenticationIdentity(String username, String domain) {
        static AuthenticationIdentity guest() {
            return new AuthenticationIdentity("", null);
        }

        boolean isGuest() {
            return username.isBlank();
        }

        String displayName() {
            return domain == null || domain.isBlank() ? username : domain + "\\" + username;
        }
    }

    /**
     * Allows the callback to throw IOException, which java.util.function types do not, so
     * withBrowseConnection can catch it and retry.
     */
    private interface SmbConnectionCallback<T> {
        T execute(SmbConnection connection) throws IOException;
    }

    /**
     * Bundles the client, connection, session and share opened by openConnection. close releases
     * them from share back to client, keeps going after failures, logs the closed session even
     * when a step failed, and then throws the first failure with the others suppressed.
     */
    private record SmbConnection(
            SMBClient client,
            Connection connection,
            Session session,
            DiskShare share,
            RemoteConnectionLogSink logSink)
            implements AutoCloseable {
        /**
         * For a share root, sharePath is empty and the share's top level is listed. Entries with
         * no file name are skipped; the rest are converted one by one.
         */
        List<SmbListEntry> list(URI directoryUri) throws IOException {
            try {
                List<SmbListEntry> entries = new java.util.ArrayList<>();
                for (FileIdBothDirectoryInformation entry : share.list(sharePath(directoryUri))) {
                    if (entry == null || entry.getFileName() == null) {
                        continue;
                    }
                    entries.add(fromDirectoryInformation(entry));
                }
                return entries;
            } catch (RuntimeException ex) {
                throw asIOException(ex);
            }
        }

        /**
         * A share root needs no further check, since openConnection already connected the share; a
         * path naming a file, or nothing, gives the not-a-directory message.
         */
        void verify(URI directoryUri) throws IOException {
            if (shareName(directoryUri).isBlank()) {
                throw new IOException(VfsMessages.smbShareRequired());
            }
            try {
                if (!isShareRoot(directoryUri) && !share.folderExists(sharePath(directoryUri))) {
                    throw new IOException(VfsMessages.remotePathNotDirectory());
                }
            } catch (RuntimeException ex) {
                throw asIOException(ex);
            }
        }

        /**
         * A share root is synthesized instead of queried: the share name, a directory, size 0,
         * EPOCH and attributes "D". Otherwise the name is the last segment of the URI path, not a
         * name reported by the server. Not-found statuses give null; other failures become
         * IOException.
         */
        SmbListEntry readEntry(URI entryUri) throws IOException {
            try {
                if (isShareRoot(entryUri)) {
                    return new SmbListEntry(shareName(entryUri), true, 0L, Instant.EPOCH, "D", false);
                }
                FileAllInformation information = share.getFileInformation(sharePath(entryUri));
                return fromFileInformation(fileName(entryUri.getPath()), information);
            } catch (SMBApiException ex) {
                if (notFound(ex)) {
                    return null;
                }
                throw asIOException(ex);
            } catch (RuntimeException ex) {
                throw asIOException(ex);
            }
        }

        void createDirectory(URI directoryUri) throws IOException {
            try {
                share.mkdir(sharePath(directoryUri));
            } catch (RuntimeException ex) {
                throw asIOException(ex);
            }
        }

        /**
         * The entry is opened with DELETE and GENERIC_READ access; the true argument asks the
         * server to replace an existing entry at the target. The target is given as a path inside
         * this connection's share.
         */
        void rename(URI sourceUri, URI targetUri, boolean directory) throws IOException {
            try (DiskEntry entry = openDiskEntry(sourceUri, directory, EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_READ))) {
                entry.rename(sharePath(targetUri), true);
            } catch (RuntimeException ex) {
                throw asIOException(ex);
            }
        }

        void deleteFile(URI fileUri) throws IOException {
            try {
                share.rm(sharePath(fileUri));
            } catch (RuntimeException ex) {
                throw asIOException(ex);
            }
        }

        /**
         * The false flag makes the removal non-recursive.
         */
        void deleteDirectory(URI directoryUri) throws IOException {
            try {
                share.rmdir(sharePath(directoryUri), false);
            } catch (RuntimeException ex) {
                throw asIOException(ex);
            }
        }

        /**
         * Opens with no attributes and full share access so other openers are not locked out.
         * Runtime exceptions are not caught here; every caller in this class wraps them.
         */
        File openFile(URI fileUri, Set<AccessMask> accessMask, SMB2CreateDisposition disposition, Set<SMB2CreateOptions> options) {
            return share.openFile(
                    sharePath(fileUri),
                    accessMask,
                    EnumSet.noneOf(FileAttributes.class),
                    SMB2ShareAccess.ALL,
                    disposition,
                    options);
        }

        /**
         * Directories must be opened with FILE_DIRECTORY_FILE and files with
         * FILE_NON_DIRECTORY_FILE, so the flag has to match the entry's real kind or the server
         * refuses the open.
         */
        private DiskEntry openDiskEntry(URI uri, boolean directory, Set<AccessMask> accessMask) {
            if (directory) {
                return share.openDirectory(
                        sharePath(uri),
                        accessMask,
                        EnumSet.noneOf(FileAttributes.class),
                        SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OPEN,
                        EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE));
            }
            return openFile(uri, accessMask, SMB2CreateDisposition.FILE_OPEN, fileOpenOptions());
        }

        @Override
        public void close() throws IOException {
            IOException failure = null;
            failure = firstFailure(failure, closeQuietly(share));
            failure = firstFailure(failure, closeQuietly(session));
            failure = firstFailure(failure, closeQuietly(connection));
            failure = firstFailure(failure, closeQuietly(client));
            if (logSink != null) {
                logSink.info(I18n.tr("log.smb_session_closed"));
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * Attribute bits decide both the kind and visibility. For example, attributes 0x12 (directory
     * plus hidden) give a directory with size 0, attributes "DH" and hidden true. A missing write
     * time becomes EPOCH.
     */
    private static SmbListEntry fromDirectoryInformation(FileIdBothDirectoryInformation entry) {
        long attributes = entry.getFileAttributes();
        boolean directory = hasAttribute(attributes, FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
        boolean hidden = hasAttribute(attributes, FileAttributes.FILE_ATTRIBUTE_HIDDEN);
        Instant modifiedAt = entry.getLastWriteTime() == null ? Instant.EPOCH : entry.getLastWriteTime().toInstant();
        return new SmbListEntry(
                entry.getFileName(),
                directory,
                directory ? 0L : entry.getEndOfFile(),
                modifiedAt,
                attributesFor(attributes),
                hidden);
    }

    /**
     * Tolerates null information and missing parts: missing basic information gives attributes 0
     * and EPOCH, missing standard information gives a non-directory of size 0. The directory flag
     * comes from the standard information, not the attribute bits.
     */
    private static SmbListEntry fromFileInformation(String name, FileAllInformation information) {
        long attributes = information == null || information.getBasicInformation() == null
                ? 0L
                : information.getBasicInformation().getFileAttributes();
        boolean directory = information != null
                && information.getStandardInformation() != null
                && information.getStandardInformation().isDirectory();
        long size = information == null || information.getStandardInformation() == null
                ? 0L
                : information.getStandardInformation().getEndOfFile();
        Instant modifiedAt = information == null || information.getBasicInformation() == null
                || information.getBasicInformation().getLastWriteTime() == null
                ? Instant.EPOCH
                : information.getBasicInformation().getLastWriteTime().toInstant();
        return new SmbListEntry(
                name,
                directory,
                directory ? 0L : size,
                modifiedAt,
                attributesFor(attributes),
                hasAttribute(attributes, FileAttributes.FILE_ATTRIBUTE_HIDDEN));
    }

    /**
     * FILE_NON_DIRECTORY_FILE makes the server refuse the open when the path is a directory.
     */
    private static Set<SMB2CreateOptions> fileOpenOptions() {
        return EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);
    }

    /**
     * Adds FILE_SEQUENTIAL_ONLY to the non-directory flag for the sequential write in writeFile.
     */
    private static Set<SMB2CreateOptions> fileCreateOptions() {
        return EnumSet.of(
                SMB2CreateOptions.FILE_NON_DIRECTORY_FILE,
                SMB2CreateOptions.FILE_SEQUENTIAL_ONLY);
    }

    /**
     * The first path segment, for example "docs" for "/docs/a/b.txt"; empty when the path has no
     * segments.
     */
    private static String shareName(URI uri) {
        List<String> segments = pathSegments(uri);
        return segments.isEmpty() ? "" : segments.get(0);
    }

    /**
     * Drops the share segment and joins the rest with backslashes: "/docs/a/b.txt" gives
     * "a\b.txt", and "/docs/" gives "", which the share treats as its top level.
     */
    private static String sharePath(URI uri) {
        List<String> segments = pathSegments(uri);
        if (segments.size() <= 1) {
            return "";
        }
        return String.join("\\", segments.subList(1, segments.size()));
    }

    /**
     * True for "/", "" and any single segment such as "/docs" or "/docs/".
     */
    private static boolean isShareRoot(URI uri) {
        return pathSegments(uri).size() <= 1;
    }

    /**
     * Backslashes count as separators, and empty segments from doubled slashes are dropped, so
     * "//docs//a" gives ["docs", "a"]. A null URI or null path gives an empty list. The returned
     * list is immutable.
     */
    private static List<String> pathSegments(URI uri) {
        String path = uri == null ? "" : uri.getPath();
        if (path == null || path.isBlank() || "/".equals(path)) {
            return List.of();
        }
        String normalized = path.replace('\\', '/');
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.isBlank()) {
            return List.of();
        }
        String[] parts = normalized.split("/");
        List<String> segments = new java.util.ArrayList<>();
        for (String part : parts) {
            if (!part.isBlank()) {
                segments.add(part);
            }
        }
        return List.copyOf(segments);
    }

    /**
     * Strips one trailing slash and returns the text after the last forward slash: "/docs/a/b.txt"
     * gives "b.txt", "/docs/a/" gives "a", and "/" gives "".
     */
    private static String fileName(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }
        String normalized = path.endsWith("/") && path.length() > 1
                ? path.substring(0, path.length() - 1)
                : path;
        int lastSlash = normalized.lastIndexOf('/');
        return lastSlash >= 0 ? normalized.substring(lastSlash + 1) : normalized;
    }

    /**
     * Letters always appear in the order D, R, H, S, A, one per set bit. For example, read-only
     * plus archive (0x21) gives "RA", and 0 gives "".
     */
    private static String attributesFor(long attributes) {
        StringBuilder builder = new StringBuilder();
        if (hasAttribute(attributes, FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
            builder.append('D');
        }
        if (hasAttribute(attributes, FileAttributes.FILE_ATTRIBUTE_READONLY)) {
            builder.append('R');
        }
        if (hasAttribute(attributes, FileAttributes.FILE_ATTRIBUTE_HIDDEN)) {
            builder.append('H');
        }
        if (hasAttribute(attributes, FileAttributes.FILE_ATTRIBUTE_SYSTEM)) {
            builder.append('S');
        }
        if (hasAttribute(attributes, FileAttributes.FILE_ATTRIBUTE_ARCHIVE)) {
            builder.append('A');
        }
        return builder.toString();
    }

    private static boolean hasAttribute(long attributes, FileAttributes attribute) {
        return (attributes & attribute.getValue()) != 0L;
    }

    /**
     * Besides missing files and paths, a missing share or network path also counts as not found,
     * so readEntry returns null for those too.
     */
    private static boolean notFound(SMBApiException ex) {
        return ex.getStatus() == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND
                || ex.getStatus() == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND
                || ex.getStatus() == NtStatus.STATUS_NO_SUCH_FILE
                || ex.getStatus() == NtStatus.STATUS_BAD_NETWORK_NAME
                || ex.getStatus() == NtStatus.STATUS_BAD_NETWORK_PATH;
    }

    /**
     * Returns the SMBApiException closest to the outermost exception, or null when the chain has
     * none.
     */
    private static SMBApiException smbApiException(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SMBApiException apiException) {
                return apiException;
            }
        }
        return null;
    }

    /**
     * IOExceptions are returned unchanged; anything else is wrapped with its root-cause message
     * and kept as the cause.
     */
    private static IOException asIOException(Throwable throwable) {
        if (throwable instanceof IOException ioException) {
            return ioException;
        }
        return new IOException(rootCauseMessage(throwable), throwable);
    }

    /**
     * Converts any close failure into a returned IOException instead of throwing, so callers can
     * close several resources in a row; null resources are skipped.
     */
    private static IOException closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return null;
        }
        try {
            closeable.close();
            return null;
        } catch (Exception ex) {
            return asIOException(ex);
        }
    }

    /**
     * Keeps the earliest failure and attaches later ones as suppressed, so the first error in a
     * close sequence is the one thrown.
     */
    private static IOException firstFailure(IOException current, IOException candidate) {
        if (current == null) {
            return candidate;
        }
        if (candidate != null) {
            current.addSuppressed(candidate);
        }
        return current;
    }

    /**
     * Null-safe on both sides, since most closes in a cleanup succeed and return null.
     */
    private static void addSuppressed(Throwable throwable, IOException suppressed) {
        if (throwable != null && suppressed != null) {
            throwable.addSuppressed(suppressed);
        }
    }
}
