/*
 * Exposes SFTP servers as panel locations for the abstract remote-URI provider. It opens an Apache
 * MINA SSH session with an SFTP client for listing, stat, mkdir, rename, delete, read and write.
 * connect opens a session and registers it in the connections map under a random id. Handles
 * carrying that id send their calls through withClient to that shared session under its lock, and
 * a closed session is reopened there first. Handles with a blank id open and close a session for
 * each call. releaseHandle removes and closes the connection and completes its log session, and
 * failures are sorted into authentication or timeout by walking the exception's cause chain.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.remote.RemoteConnectionLogSink;
import com.vd.tyrix.ssh.MinaSshPtyTransport;
import com.vd.tyrix.ssh.SshAuthenticationMethod;
import com.vd.tyrix.ssh.SshHostKeyTrustPrompter;
import com.vd.tyrix.ssh.SshKeyboardInteractivePrompter;
import com.vd.tyrix.ssh.SshPtyOptions;
import com.vd.tyrix.ssh.SshPtyTimeoutException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.function.IntSupplier;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.SshException;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;

/**
 * VFS provider for SFTP servers. A connected panel holds one SSH session with its SFTP channel
 * as a logical connection; a handle without a connection id gets a session for the one call.
 * Handles carry the authentication method and key path, which the sftp URI cannot hold.
 */
public final class SftpEntryProvider
        extends AbstractRemoteUriEntryProvider<
                SftpConnectionSpec,
                SftpEntryProvider.SftpListEntry,
                SftpEntryProvider.SftpHandle> {
    public static final String ID = "sftp";

    private final RemoteSessionLogService remoteSessionLogService;
    private final Path knownHostsFile;
    /**
     * Logical connections keyed by a random connection id. Every read and write of the map holds
     * the map's own lock, while each entry's session is guarded by the entry's lock.
     */
    private final Map<String, LogicalConnection> connections = new HashMap<>();
    /**
     * Static and shared by every provider instance, like the other remote providers' timeouts.
     * Defaults to 10 seconds.
     */
    private static volatile IntSupplier connectionTimeoutSecondsSupplier = () -> 10;
    /**
     * Volatile so that a prompter set on one thread is seen when openSession runs on another; both
     * prompters start out refusing.
     */
    private volatile SshHostKeyTrustPrompter hostKeyTrustPrompter = SshHostKeyTrustPrompter.REJECTING;
    private volatile SshKeyboardInteractivePrompter keyboardInteractivePrompter = SshKeyboardInteractivePrompter.REJECTING;

    public SftpEntryProvider(RemoteSessionLogService remoteSessionLogService) {
        this(remoteSessionLogService, null);
    }

    /**
     * Package-private so that another known-hosts file can be used. Null means the SSH default
     * file.
     */
    SftpEntryProvider(RemoteSessionLogService remoteSessionLogService, Path knownHostsFile) {
        super(ID, "sftp", 22);
        // A null service is replaced here, so the rest of the class never checks it for null.
        this.remoteSessionLogService =
                remoteSessionLogService == null ? new RemoteSessionLogService() : remoteSessionLogService;
        this.knownHostsFile = knownHostsFile;
    }

    /**
     * Null restores the prompter that refuses every unknown or changed host key.
     */
    public void setHostKeyTrustPrompter(SshHostKeyTrustPrompter prompter) {
        this.hostKeyTrustPrompter = prompter == null ? SshHostKeyTrustPrompter.REJECTING : prompter;
    }

    public void setKeyboardInteractivePrompter(SshKeyboardInteractivePrompter prompter) {
        this.keyboardInteractivePrompter = prompter == null ? SshKeyboardInteractivePrompter.REJECTING : prompter;
    }

    public void setConnectionTimeoutSecondsSupplier(IntSupplier connectionTimeoutSecondsSupplier) {
        // This writes the static field, so the timeout changes for every SftpEntryProvider, not
        // just this one. A null supplier goes back to 10 seconds.
        SftpEntryProvider.connectionTimeoutSecondsSupplier =
                connectionTimeoutSecondsSupplier == null ? () -> 10 : connectionTimeoutSecondsSupplier;
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        // The location is not consulted; every SFTP location reports the same set.
        return EnumSet.of(
                EntryCapability.MUTATE,
                EntryCapability.DELETE,
                EntryCapability.SEARCH,
                EntryCapability.PREVIEW,
                EntryCapability.EXTERNAL_OPEN,
                EntryCapability.EDIT_PATH,
                EntryCapability.OPEN_TERMINAL);
    }

    @Override
    protected SftpConnectionSpec connectionSpecFromUri(URI uri) {
        return SftpConnectionSpec.fromUri(uri);
    }

    @Override
    protected SftpConnectionSpec buildConnectionSpec(String host, Integer port, String username, String password, String remotePath) {
        return new SftpConnectionSpec(host, port, username, password, remotePath);
    }

    /**
     * The method and key path come from the logical connection the id names; without one the
     * handle signs in with the password.
     */
    @Override
    protected SftpHandle newHandle(String panelId, String connectionId, URI uri) {
        LogicalConnection connection = connection(connectionId);
        // The new handle copies the method and key path of the connection the id names, so later
        // per-call sessions built from the handle sign in the same way.
        return connection == null
                ? new SftpHandle(panelId, connectionId, uri, SshAuthenticationMethod.PASSWORD, "")
                : new SftpHandle(panelId, connectionId, uri, connection.spec().authenticationMethod(), connection.spec().privateKeyPath());
    }

    @Override
    protected SftpHandle handleOf(PanelLocation location) {
        // Only a handle created for this very provider instance is accepted; anything else gives
        // null.
        if (location == null || location.provider() != this || !(location.handle() instanceof SftpHandle handle)) {
            return null;
        }
        return handle;
    }

    @Override
    protected SftpHandle handleOf(EntryRef entry) {
        if (entry == null || entry.provider() != this || !(entry.handle() instanceof SftpHandle handle)) {
            return null;
        }
        return handle;
    }

    @Override
    protected String invalidConnectionMessage() {
        return VfsMessages.invalidConnection("SFTP");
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
        return new SftpAuthenticationException(message, cause);
    }

    @Override
    protected IOException timeoutException(String message, IOException cause) {
        return new SftpConnectionTimeoutException(message, cause);
    }

    /**
     * Signs in with the spec itself, so a key or keyboard-interactive method is verified as
     * given, and checks that the remote path is a directory.
     */
    @Override
    protected boolean verifyConnectionSpec(SftpConnectionSpec spec) throws IOException {
        // A spec that yields no URI is refused before any network traffic.
        if (spec == null || spec.toUri() == null) {
            throw new IOException(invalidConnectionMessage());
        }
        // A throwaway session with no log sink that is closed on return; no logical connection is
        // registered, so verifying leaves the map unchanged.
        try (SftpSession session = openSession(spec, RemoteConnectionLogSink.NONE)) {
            requireDirectory(session.client(), spec.remotePath());
        }
        return true;
    }

    @Override
    protected SftpConnectionSpec connectionSpecFromHandle(SftpHandle handle) {
        // Host, port, user, password and path come back from the URI. The method and key path
        // travel on the handle and are added back here.
        SftpConnectionSpec spec = SftpConnectionSpec.fromUri(handle.uri());
        return new SftpConnectionSpec(spec.host(), spec.port(), spec.username(), spec.password(), spec.remotePath(),
                handle.authenticationMethod(), handle.privateKeyPath());
    }

    /**
     * The edited endpoint keeps the current password, method and key path.
     */
    @Override
    protected SftpConnectionSpec mergeEditedConnectionSpec(SftpConnectionSpec currentSpec, SftpConnectionSpec editedSpec) {
        return new SftpConnectionSpec(editedSpec.host(), editedSpec.port(), editedSpec.username(), currentSpec.password(),
                editedSpec.remotePath(), currentSpec.authenticationMethod(), currentSpec.privateKeyPath());
    }

    @Override
    protected PanelLocation locationFromConnectionSpec(SftpConnectionSpec spec, URI normalizedUri) {
        // The handle has no panel and no connection id, so each call through it opens a session of
        // its own until bindHandleToPanel gives it a connection.
        SftpHandle handle = new SftpHandle("", "", normalizedUri, spec.authenticationMethod(), spec.privateKeyPath());
        return new PanelLocation(this, handle, displayUri(normalizedUri), null,
                new EntryRef(this, handle, stableKey(normalizedUri), null));
    }

    /**
     * Reuses the logical connection only for a handle that already belongs to this panel; any
     * other handle gets a log session and a connection of its own.
     */
    @Override
    protected PanelLocation bindHandleToPanel(SftpHandle handle, String panelId) throws IOException {
        // Both the panel and a non-blank id must match; a handle copied from another panel falls
        // through and gets a fresh connection.
        if (panelId.equals(handle.panelId()) && !handle.connectionId().isBlank()) {
            if (connection(handle.connectionId()) == null) {
                // The id no longer names a registered connection, for example after releaseHandle
                // removed it.
                throw new ProviderUnavailableException("SFTP");
            }
            return toLocation(panelId, handle.connectionId(), handle.uri());
        }
        // The log session started here is stored in the new LogicalConnection, and releaseHandle
        // completes it when the connection closes.
        String detailsRef = remoteSessionLogService.startSession(id(), displayUri(handle.uri()));
        try {
            return connect(connectionSpecFromHandle(handle), panelId, detailsRef, remoteSessionLogService.sinkFor(detailsRef));
        } catch (IOException ex) {
            // The connect failed, so no connection owns the log session; it is completed here so
            // that it does not stay open.
            remoteSessionLogService.completeSession(detailsRef);
            throw convertVerificationFailure(ex);
        } catch (RuntimeException ex) {
            remoteSessionLogService.completeSession(detailsRef);
            throw ex;
        }
    }

    /**
     * Only the panel that owns the connection closes it.
     */
    @Override
    protected void releaseHandle(SftpHandle handle, String panelId) {
        // Handles of other panels and per-call handles with a blank id own no connection, so they
        // close nothing.
        if (handle == null || handle.connectionId().isBlank() || !panelId.equals(handle.panelId())) {
            return;
        }
        LogicalConnection connection;
        synchronized (connections) {
            // The entry leaves the map before the close. A withClient call already holding the
            // connection then finds, once it gets the lock, a closed session and no entry, and
            // fails rather than reconnecting.
            connection = connections.remove(handle.connectionId());
        }
        if (connection == null) {
            return;
        }
        connection.logSink().info("Closing SFTP logical connection.");
        try {
            // Taking the connection's lock makes the close wait for any call running on the
            // session.
            synchronized (connection) {
                connection.close();
            }
        } catch (IOException ex) {
            connection.logSink().error(rootCauseMessage(ex));
        } finally {
            // A blank detailsRef means connect was given no log session, so there is nothing to
            // complete.
            if (!connection.detailsRef().isBlank()) {
                remoteSessionLogService.completeSession(connection.detailsRef());
            }
        }
    }

    @Override
    protected String detailsRef(SftpHandle handle) {
        LogicalConnection connection = connection(handle.connectionId());
        return connection == null ? "" : connection.detailsRef();
    }

    @Override
    protected boolean canReuseHandle(SftpHandle handle) {
        // True for null or per-call handles; a bound handle is reusable only while its id is still
        // registered.
        return handle == null || handle.connectionId().isBlank() || connection(handle.connectionId()) != null;
    }

    /**
     * Opens the session before registering it, so a failed connect leaves nothing behind.
     */
    public PanelLocation connect(SftpConnectionSpec spec, String panelId, String detailsRef, RemoteConnectionLogSink logSink)
            throws IOException {
        URI uri = spec == null ? null : spec.toUri();
        if (uri == null) {
            throw new IOException(invalidConnectionMessage());
        }
        RemoteConnectionLogSink effectiveLogSink = logSink == null ? RemoteConnectionLogSink.NONE : logSink;
        SftpSession session;
        try {
            session = openSession(spec, effectiveLogSink);
        } catch (IOException ex) {
            throw convertVerificationFailure(ex);
        }
        // A random id rather than one derived from the spec, so two connects to the same server
        // get separate sessions and separate entries.
        String connectionId = UUID.randomUUID().toString();
        synchronized (connections) {
            connections.put(connectionId, new LogicalConnection(spec, detailsRef == null ? "" : detailsRef, effectiveLogSink, session));
        }
        effectiveLogSink.info("SFTP logical connection established.");
        // The returned location's path is normalized as a directory and carries the new id, tying
        // later calls to this session.
        return toLocation(panelId == null ? "" : panelId, connectionId, rebuildUri(uri, normalizeDirectoryPath(uri.getPath())));
    }

    @Override
    protected List<SftpListEntry> listEntries(SftpHandle directoryHandle) throws IOException {
        return withClient(directoryHandle, client -> {
            String directory = remotePath(directoryHandle.uri());
            List<SftpListEntry> entries = new ArrayList<>();
            for (SftpClient.DirEntry entry : client.readDir(directory)) {
                SftpClient.Attributes attributes = entry.getAttributes();
                // A link to a directory is listed as the directory it points to.
                if (attributes.isSymbolicLink()) {
                    try {
                        attributes = client.stat(childPath(directory, entry.getFilename(), false));
                    } catch (SftpException ex) {
                        // A broken or unreadable link keeps the link's own attributes and is
                        // listed instead of failing the whole listing.
                        attributes = entry.getAttributes();
                    }
                }
                entries.add(listEntry(entry.getFilename(), attributes));
            }
            return entries;
        });
    }

    @Override
    protected void verifyRemote(SftpHandle directoryHandle) throws IOException {
        withClient(directoryHandle, client -> {
            requireDirectory(client, remotePath(directoryHandle.uri()));
            return null;
        });
    }

    /**
     * A path the server reports missing gives null.
     */
    @Override
    protected SftpListEntry readEntry(SftpHandle entryHandle) throws IOException {
        return withClient(entryHandle, client -> {
            String path = remotePath(entryHandle.uri());
            try {
                // The name is whatever follows the last slash: "/a/b.txt" gives "b.txt", and the
                // root "/" gives "".
                return listEntry(path.substring(path.lastIndexOf('/') + 1), client.stat(path));
            } catch (SftpException ex) {
                // Only a missing path maps to null; permission and other SFTP errors still
                // propagate.
                if (ex.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) {
                    return null;
                }
                throw ex;
            }
        });
    }

    @Override
    protected String entryName(SftpListEntry entry) {
        return entry == null ? null : entry.name();
    }

    @Override
    protected boolean entryIsDirectory(SftpListEntry entry) {
        return entry != null && entry.directory();
    }

    @Override
    protected FileItem toFileItem(SftpHandle parentHandle, SftpListEntry entry) {
        return buildFileItem(parentHandle.panelId(), parentHandle.connectionId(), parentHandle.uri(), entry.name(),
                entry.sizeBytes(), entry.modifiedAt(), entry.attributes(), entry.directory());
    }

    @Override
    protected FileItem toOperationFileItem(SftpHandle parentHandle, SftpListEntry entry) {
        // Same fields as toFileItem but with an empty attributes string.
        return buildFileItem(parentHandle.panelId(), parentHandle.connectionId(), parentHandle.uri(), entry.name(),
                entry.sizeBytes(), entry.modifiedAt(), "", entry.directory(), false);
    }

    @Override
    protected void createDirectoryHandle(SftpHandle directoryHandle, String name) throws IOException {
        withClient(directoryHandle, client -> {
            client.mkdir(childPath(remotePath(directoryHandle.uri()), name, false));
            return null;
        });
    }

    @Override
    protected void renameHandle(SftpHandle entryHandle, String newName) throws IOException {
        String source = remotePath(entryHandle.uri());
        // The target stays in the source's parent: "/a/old.txt" renamed to "new.txt" uses the
        // prefix "/a/". Both paths are computed before any session is opened.
        String target = childPath(source.substring(0, source.lastIndexOf('/') + 1), newName, false);
        withClient(entryHandle, client -> {
            client.rename(source, target);
            return null;
        });
    }

    /**
     * The handle's directory flag decides between rmdir and remove; a directory must be empty.
     */
    @Override
    protected void deleteHandle(SftpHandle entryHandle) throws IOException {
        withClient(entryHandle, client -> {
            if (entryHandle.isDirectory()) {
                client.rmdir(remotePath(entryHandle.uri()));
            } else {
                client.remove(remotePath(entryHandle.uri()));
            }
            return null;
        });
    }

    /**
     * Without a logical connection the stream owns a session of its own, closed with the stream.
     */
    @Override
    protected InputStream openInputUri(SftpHandle fileHandle) throws IOException {
        String path = remotePath(fileHandle.uri());
        if (!fileHandle.connectionId().isBlank()) {
            // The stream comes from the shared session, so closing it leaves the logical
            // connection open.
            return withClient(fileHandle, client -> client.read(path));
        }
        SftpSession session = openSession(connectionSpecFromHandle(fileHandle), RemoteConnectionLogSink.NONE);
        try {
            // Closing the stream closes the per-call session as well, even when closing the remote
            // file throws.
            return new FilterInputStream(session.client().read(path)) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        session.close();
                    }
                }
            };
        } catch (IOException | RuntimeException ex) {
            // Opening the remote file failed, so no stream owns the session and it is closed here.
            session.close();
            throw ex;
        }
    }

    @Override
    protected void writeFileUri(SftpHandle fileHandle, InputStream input) throws IOException {
        withClient(fileHandle, client -> {
            // Copies the input to the end of its stream into the remote file; only the remote
            // output is closed here, and the input stays open for the caller.
            try (OutputStream output = client.write(remotePath(fileHandle.uri()))) {
                input.transferTo(output);
            }
            return null;
        });
    }

    /**
     * A sign-in the server refused after every method, or a private key that could not be
     * decrypted.
     */
    @Override
    protected boolean isAuthenticationFailure(IOException ex) {
        // Each exception in the cause chain is checked, so a wrapped failure is still classified.
        // For example an IOException whose cause is an SshException with the no-more-auth-methods
        // disconnect code gives true.
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            if (cause instanceof SshException sshException
                    && sshException.getDisconnectCode() == SshConstants.SSH2_DISCONNECT_NO_MORE_AUTH_METHODS_AVAILABLE) {
                return true;
            }
            if (cause instanceof GeneralSecurityException) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isTimeoutFailure(IOException ex) {
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            // Any of these three timeout types anywhere in the chain counts.
            if (cause instanceof SshPtyTimeoutException || cause instanceof SocketTimeoutException || cause instanceof TimeoutException) {
                return true;
            }
        }
        return false;
    }

    private SftpSession openSession(SftpConnectionSpec spec, RemoteConnectionLogSink logSink) throws IOException {
        // A fresh options object per session, so a prompter or timeout changed in the meantime
        // applies to the next connect. The timeout is at least 1 second: a supplier returning 0 or
        // -5 gives 1.
        SshPtyOptions options = SshPtyOptions.defaults()
                .withKnownHostsFile(knownHostsFile)
                .withHostKeyTrustPrompter(hostKeyTrustPrompter)
                .withKeyboardInteractivePrompter(keyboardInteractivePrompter)
                .withTimeout(Duration.ofSeconds(Math.max(1, connectionTimeoutSecondsSupplier.getAsInt())))
                .withLogSink(logSink);
        ClientSession session = MinaSshPtyTransport.openSession(spec.toSshConnectionSpec(spec.remotePath()), options);
        try {
            return new SftpSession(session, SftpClientFactory.instance().createSftpClient(session));
        } catch (IOException | RuntimeException ex) {
            // Creating the SFTP client failed, so the SSH session is closed at once (MINA's
            // immediate close) and not left open without an owner.
            session.close(true);
            throw ex;
        }
    }

    /**
     * A blank connection id runs the call on a session of its own. Otherwise the call holds the
     * logical connection's lock, and a session the server or network dropped is opened again
     * first.
     */
    private <T> T withClient(SftpHandle handle, SftpCallback<T> callback) throws IOException {
        if (handle.connectionId().isBlank()) {
            // The per-call session is closed as the callback returns, so any result must not
            // depend on it afterwards.
            try (SftpSession session = openSession(connectionSpecFromHandle(handle), RemoteConnectionLogSink.NONE)) {
                return callback.execute(session.client());
            }
        }
        LogicalConnection connection = connection(handle.connectionId());
        if (connection == null) {
            throw new ProviderUnavailableException("SFTP");
        }
        synchronized (connection) {
            if (!connection.session().isOpen()) {
                // A closed session whose entry was removed or replaced belongs to a released
                // connection, so the call fails instead of reconnecting it.
                if (connection(handle.connectionId()) != connection) {
                    throw new ProviderUnavailableException("SFTP");
                }
                connection.logSink().info("Reconnecting SFTP session.");
                try {
                    // The half-dead session is closed before the new one opens; a close failure is
                    // only logged since the session is replaced anyway.
                    connection.close();
                } catch (IOException ex) {
                    connection.logSink().error(rootCauseMessage(ex));
                }
                // If reopening throws, the old closed session stays in place, so the next call
                // tries to reconnect again.
                connection.setSession(openSession(connection.spec(), connection.logSink()));
            }
            return callback.execute(connection.session().client());
        }
    }

    private LogicalConnection connection(String connectionId) {
        synchronized (connections) {
            // A null id gives null, so callers can pass a handle's id unchecked.
            return connectionId == null ? null : connections.get(connectionId);
        }
    }

    private static void requireDirectory(SftpClient client, String path) throws IOException {
        // A missing path fails inside stat with an SftpException, which is an IOException; only an
        // existing non-directory reaches this message.
        if (!client.stat(path).isDirectory()) {
            throw new IOException(VfsMessages.remotePathNotDirectory());
        }
    }

    /**
     * The URI path without its directory slash: "/a/b/" gives "/a/b", and the root stays "/".
     */
    private static String remotePath(URI uri) {
        // A null or blank URI path counts as the root.
        String path = uri.getPath() == null || uri.getPath().isBlank() ? "/" : uri.getPath();
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static SftpListEntry listEntry(String name, SftpClient.Attributes attributes) {
        // A directory's size is always 0, whatever the server reports, and a missing modify time
        // becomes the epoch.
        return new SftpListEntry(
                name,
                attributes.isDirectory(),
                attributes.isDirectory() ? 0L : attributes.getSize(),
                attributes.getModifyTime() == null ? Instant.EPOCH : attributes.getModifyTime().toInstant(),
                attributesText(attributes));
    }

    /**
     * Ten characters as in the FTP listing: 'D' or '-', then rwx for user, group and others, for
     * example "Drwxr-xr-x".
     */
    private static String attributesText(SftpClient.Attributes attributes) {
        StringBuilder text = new StringBuilder(attributes.isDirectory() ? "D" : "-");
        int permissions = attributes.getPermissions();
        // Only the low nine permission bits are read, from bit 8 down. (8 - bit) % 3 cycles r, w,
        // x: 0755 is 111101101 in binary and gives "rwxr-xr-x".
        for (int bit = 8; bit >= 0; bit--) {
            text.append((permissions & (1 << bit)) == 0 ? '-' : "rwx".charAt((8 - bit) % 3));
        }
        return text.toString();
    }

    @FunctionalInterface
    private interface SftpCallback<T> {
        T execute(SftpClient client) throws IOException;
    }

    public record SftpListEntry(String name, boolean directory, long sizeBytes, Instant modifiedAt, String attributes) {
    }

    /**
     * Nulls become "" and PASSWORD. A blank connectionId runs each call on a session of its own.
     */
    record SftpHandle(String panelId, String connectionId, URI uri, SshAuthenticationMethod authenticationMethod, String privateKeyPath)
            implements AbstractRemoteUriEntryProvider.RemoteHandle {
        SftpHandle {
            panelId = panelId == null ? "" : panelId;
            connectionId = connectionId == null ? "" : connectionId;
            authenticationMethod = authenticationMethod == null ? SshAuthenticationMethod.PASSWORD : authenticationMethod;
            privateKeyPath = privateKeyPath == null ? "" : privateKeyPath;
        }
    }

    private record SftpSession(ClientSession session, SftpClient client) implements AutoCloseable {
        boolean isOpen() {
            // Both the SSH session and the SFTP channel must be open; either one closing triggers
            // a reconnect in withClient.
            return session.isOpen() && client.isOpen();
        }

        @Override
        public void close() throws IOException {
            try {
                // The client closes first, and the session closes in finally even when closing the
                // client throws.
                client.close();
            } finally {
                session.close();
            }
        }
    }

    /**
     * The session changes on reconnect and is read and written while holding this object's lock.
     */
    private static final class LogicalConnection implements AutoCloseable {
        private final SftpConnectionSpec spec;
        private final String detailsRef;
        private final RemoteConnectionLogSink logSink;
        private SftpSession session;

        private LogicalConnection(SftpConnectionSpec spec, String detailsRef, RemoteConnectionLogSink logSink, SftpSession session) {
            this.spec = spec;
            this.detailsRef = detailsRef;
            this.logSink = logSink;
            this.session = session;
        }

        SftpConnectionSpec spec() {
            return spec;
        }

        String detailsRef() {
            return detailsRef;
        }

        RemoteConnectionLogSink logSink() {
            return logSink;
        }

        SftpSession session() {
            return session;
        }

        void setSession(SftpSession session) {
            this.session = session;
        }

        @Override
        public void close() throws IOException {
            // Only the current session is closed; the spec, log sink and detailsRef stay for
            // releaseHandle's logging.
            session.close();
        }
    }
}
