/*
 * Gives a file panel browsing and file operations on FTP and explicit-TLS FTP servers through
 * commons-net, filling in the hooks of the abstract remote provider. When the transport is the
 * commons-net one, connect registers a logical connection under a random id, and that logical
 * connection holds one live browse connection used for listing, verification and delete. Entry
 * reads, create, rename and streams open their own short-lived connections and borrow the logical
 * connection's log sink. The registry map and each logical connection are guarded by their own
 * monitors. Transfer targets keep a single session connection open until they are closed, and
 * protocol traffic is logged through a listener that masks PASS and ACCT arguments.
 */
package com.vd.tyrix.vfs;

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
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * VFS provider for remote browsing over FTP-family connections ({@code ftp://} and explicit
 * {@code ftps://}) backed by commons-net.
 *
 * <p>
 * The provider keeps a small logical connection registry so one browsed session can hold a live
 * browse connection across listing, refresh and delete, while entry lookups and file transfers
 * open their own technical connections.</p>
 */
public class FtpEntryProvider
    extends AbstractRemoteUriEntryProvider<FtpConnectionSpec, FtpEntryProvider.FtpListEntry, FtpEntryProvider.FtpHandle> {

  /**
   * Provider id, also passed to the session log service when a session starts.
   */
  public static final String ID = "ftp";
  private final FtpTransport transport;
  /**
   * Non-null only when the transport is the commons-net one; that is the sole test for whether
   * logical connections and held browse sessions are used at all.
   */
  private final CommonsNetFtpTransport managedTransport;
  /**
   * Starts and completes the per-session detail logs whose refs are kept on logical connections.
   */
  private final RemoteSessionLogService remoteSessionLogService;
  private final String protocolLabel;
  /**
   * Registry of live logical connections keyed by UUID. Every read and write synchronizes on this
   * map; each entry is in turn locked on its own monitor while its browse connection is used.
   */
  private final Map<String, LogicalConnection> connections = new HashMap<>();
  /**
   * Static, so a supplier set through any provider instance changes the timeout for every
   * connection opened afterwards by any commons-net transport. Read once per openConnection call.
   */
  private static volatile IntSupplier connectionTimeoutSecondsSupplier = () -> 10;

  /**
   * Uses the shared plain-FTP transport, so logical connections are enabled.
   */
  public FtpEntryProvider() {
    this(FtpTransport.SYSTEM, new RemoteSessionLogService());
  }

  public FtpEntryProvider(RemoteSessionLogService remoteSessionLogService) {
    this(FtpTransport.SYSTEM, remoteSessionLogService);
  }

  /**
   * Adapts a list-only source into a full transport: list and verify both just list the directory,
   * and every other operation throws UnsupportedOperationException. Because the adapter is not the
   * commons-net transport, no logical connections are used.
   */
  FtpEntryProvider(ListingTransport listingTransport) {
    this(new FtpTransport() {
      @Override
      public List<FtpListEntry> list(URI directoryUri) throws IOException {
        return listingTransport.list(directoryUri);
      }

      @Override
      public void verify(URI directoryUri) throws IOException {
        listingTransport.list(directoryUri);
      }

      @Override
      public FtpListEntry readEntry(URI entryUri) throws IOException {
        throw new UnsupportedOperationException();
      }

      @Override
      public void createDirectory(URI directoryUri) throws IOException {
        throw new UnsupportedOperationException();
      }

      @Override
      public void rename(URI sourceUri, URI targetUri) throws IOException {
        throw new UnsupportedOperationException();
      }

      @Override
      public void deleteFile(URI fileUri) throws IOException {
        throw new UnsupportedOperationException();
      }

      @Override
      public void deleteDirectory(URI directoryUri) throws IOException {
        throw new UnsupportedOperationException();
      }

      @Override
      public InputStream openInput(URI fileUri) throws IOException {
        throw new UnsupportedOperationException();
      }

      @Override
      public void writeFile(URI fileUri, InputStream input) throws IOException {
        throw new UnsupportedOperationException();
      }
    }, new RemoteSessionLogService());
  }

  public FtpEntryProvider(FtpTransport transport) {
    this(transport, new RemoteSessionLogService());
  }

  /**
   * A null supplier restores the 10-second default rather than being stored.
   */
  public void setConnectionTimeoutSecondsSupplier(IntSupplier connectionTimeoutSecondsSupplier) {
    FtpEntryProvider.connectionTimeoutSecondsSupplier = connectionTimeoutSecondsSupplier == null ? () -> 10
        : connectionTimeoutSecondsSupplier;
  }

  public FtpEntryProvider(FtpTransport transport, RemoteSessionLogService remoteSessionLogService) {
    this(ID, "ftp", 21, "FTP", transport, remoteSessionLogService);
  }

  /**
   * Lets a subclass supply its own id, scheme, default port and protocol label. Null arguments
   * fall back to the shared FTP transport, a fresh log service and the label "FTP", so later code
   * never checks these fields for null.
   */
  protected FtpEntryProvider(String providerId, String scheme, int defaultPort, String protocolLabel,
                             FtpTransport transport, RemoteSessionLogService remoteSessionLogService) {
    super(providerId, scheme, defaultPort);
    this.transport = transport == null ? FtpTransport.SYSTEM : transport;
    // The pattern binding picks up the commons-net type only when the transport really is one; a
    // test or wrapper transport leaves this null.
    this.managedTransport = this.transport instanceof CommonsNetFtpTransport commonsNetTransport
        ? commonsNetTransport
        : null;
    this.remoteSessionLogService = remoteSessionLogService == null
        ? new RemoteSessionLogService()
        : remoteSessionLogService;
    this.protocolLabel = protocolLabel == null || protocolLabel.isBlank() ? "FTP" : protocolLabel.trim();
  }

  /**
   * The same capability set is returned for every location, whether or not it is connected.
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
  protected FtpConnectionSpec connectionSpecFromUri(URI uri) {
    return FtpConnectionSpec.fromUri(uri);
  }

  @Override
  protected FtpConnectionSpec buildConnectionSpec(String host, Integer port, String username,
                                                  String password, String remotePath) {
    return new FtpConnectionSpec(host, port, username, password, remotePath);
  }

  @Override
  protected FtpHandle newHandle(String panelId, String connectionId, URI uri) {
    return new FtpHandle(panelId, connectionId, uri);
  }

  @Override
  protected FtpHandle handleOf(PanelLocation location) {
    // The identity check rejects locations from other providers, even other FtpEntryProvider
    // instances, so a handle is only used by the provider that created it.
    if (location == null || location.provider() != this || !(location.handle() instanceof FtpHandle handle)) {
      return null;
    }
    return handle;
  }

  @Override
  protected FtpHandle handleOf(EntryRef entry) {
    if (entry == null || entry.provider() != this || !(entry.handle() instanceof FtpHandle handle)) {
      return null;
    }
    return handle;
  }

  @Override
  protected String invalidConnectionMessage() {
    return VfsMessages.invalidConnection(protocolLabel);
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
    return new FtpAuthenticationException(message, cause);
  }

  @Override
  protected IOException timeoutException(String message, IOException cause) {
    return new FtpConnectionTimeoutException(message, cause);
  }

  /**
   * Binding a handle to a different panel, or a handle with no connection id, opens a brand-new
   * logical connection for the target panel. A handle already owned by this panel is reused only
   * while its connection is still registered.
   */
  @Override
  protected PanelLocation bindHandleToPanel(FtpHandle handle, String panelId) throws IOException {
    if (!supportsManagedConnections()) {
      return toLocation(panelId, "", handle.uri());
    }
    if (!panelId.equals(handle.panelId()) || handle.connectionId().isBlank()) {
      // The session log is started before connecting so the sink captures the login exchange; on
      // any failure it is completed at once, so no open session is left behind.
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
    // The connection may have been released by another path since the handle was made; reporting
    // unavailable lets the caller reconnect.
    if (!hasLogicalConnection(handle.connectionId())) {
      throw new ProviderUnavailableException(protocolLabel);
    }
    return toLocation(panelId, handle.connectionId(), handle.uri());
  }

  /**
   * Only the panel that owns the handle may close its logical connection, so releasing a copy seen
   * by another panel leaves the session open. Closing also completes the session log.
   */
  @Override
  protected void releaseHandle(FtpHandle handle, String panelId) {
    if (!supportsManagedConnections() || handle == null) {
      return;
    }
    if (handle.connectionId().isBlank() || !panelId.equals(handle.panelId())) {
      return;
    }
    closeLogicalConnection(handle.connectionId(), true);
  }

  /**
   * Returns "" when the handle has no connection or the connection has already been closed.
   */
  @Override
  protected String detailsRef(FtpHandle handle) {
    if (handle == null || handle.connectionId().isBlank()) {
      return "";
    }
    synchronized (connections) {
      LogicalConnection connection = connections.get(handle.connectionId());
      return connection == null ? "" : connection.detailsRef();
    }
  }

  /**
   * A handle is reusable when it never relied on a logical connection, or when its connection is
   * still in the registry.
   */
  @Override
  protected boolean canReuseHandle(FtpHandle handle) {
    return handle == null
        || !supportsManagedConnections()
        || handle.connectionId().isBlank()
        || hasLogicalConnection(handle.connectionId());
  }

  @Override
  protected List<FtpListEntry> listEntries(FtpHandle directoryHandle) throws IOException {
    // Handles without a connection id, or non-commons-net transports, fall back to a one-shot
    // listing on its own connection.
    if (!supportsManagedConnections() || directoryHandle.connectionId().isBlank()) {
      return transport.list(directoryHandle.uri());
    }
    // Lists over the held browse connection. Entries with a null name are dropped, the same as in
    // the transport's own list.
    return withBrowseConnection(directoryHandle, connection -> {
      FTPFile[] files = listDirectory(connection.client(), connection.capabilities(), directoryHandle.uri().getPath());
      List<FtpListEntry> entries = new ArrayList<>();
      for (FTPFile file : files) {
        if (file == null || file.getName() == null) {
          continue;
        }
        entries.add(CommonsNetFtpTransport.fromFtpFile(file));
      }
      return entries;
    });
  }

  @Override
  protected void verifyRemote(FtpHandle directoryHandle) throws IOException {
    if (!supportsManagedConnections() || directoryHandle.connectionId().isBlank()) {
      transport.verify(directoryHandle.uri());
      return;
    }
    // Verification here only lists over the browse connection; unlike the transport's verify, it
    // does not change into the directory first.
    withBrowseConnection(directoryHandle, connection -> {
      FTPFile[] files = listDirectory(connection.client(), connection.capabilities(), directoryHandle.uri().getPath());
      if (files == null) {
        throw new IOException(CommonsNetFtpTransport.replyMessage(connection.client()));
      }
      return null;
    });
  }

  /**
   * Checks a connection spec with a throwaway connection, passing the caller's sink so the
   * exchange is logged. Transport failures go through convertVerificationFailure before they are
   * rethrown.
   */
  public void verifyConnection(FtpConnectionSpec spec, RemoteConnectionLogSink logSink) throws IOException {
    PanelLocation location = locationFromConnection(spec);
    FtpHandle handle = handleOf(location);
    if (handle == null) {
      throw new IOException(invalidConnectionMessage());
    }
    try {
      transport.verify(handle.uri(), logSink == null ? RemoteConnectionLogSink.NONE : logSink);
    } catch (IOException ex) {
      throw convertVerificationFailure(ex);
    }
  }

  /**
   * Without managed connections the spec is only verified, and the location gets a blank
   * connection id. With them, the browse connection is opened first and registered only after it
   * succeeds, so a failed login leaves no registry entry.
   */
  public PanelLocation connect(FtpConnectionSpec spec, String panelId, String detailsRef,
                               RemoteConnectionLogSink logSink) throws IOException {
    URI uri = spec == null ? null : spec.toUri();
    if (uri == null) {
      throw new IOException(invalidConnectionMessage());
    }
    if (!supportsManagedConnections()) {
      verifyConnection(spec, logSink);
      return toLocation(panelId, "", rebuildUri(uri, normalizeDirectoryPath(uri.getPath())));
    }
    RemoteConnectionLogSink effectiveLogSink = logSink == null ? RemoteConnectionLogSink.NONE : logSink;
    // A random UUID keeps the ids of concurrent sessions, even sessions to the same server,
    // distinct.
    String connectionId = UUID.randomUUID().toString();
    FtpConnection browseConnection;
    try {
      browseConnection = managedTransport.openConnection(uri, effectiveLogSink);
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
    synchronized (connections) {
      connections.put(connectionId, logicalConnection);
    }
    effectiveLogSink.info(protocolLabel + " logical connection established.");
    return toLocation(panelId, connectionId, rebuildUri(uri, normalizeDirectoryPath(uri.getPath())));
  }

  @Override
  protected FtpListEntry readEntry(FtpHandle entryHandle) throws IOException {
    if (!supportsManagedConnections() || entryHandle.connectionId().isBlank()) {
      return transport.readEntry(entryHandle.uri());
    }
    // Entry reads use a separate connection that is opened and closed per call, so they do not
    // wait for the browse connection's lock.
    return withTechnicalConnection(entryHandle, connection -> readEntryWithConnection(connection, entryHandle.uri()));
  }

  @Override
  protected String entryName(FtpListEntry entry) {
    return entry == null ? null : entry.name();
  }

  @Override
  protected boolean entryIsDirectory(FtpListEntry entry) {
    return entry != null && entry.directory();
  }

  @Override
  protected FileItem toFileItem(FtpHandle parentHandle, FtpListEntry entry) {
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
   * Same as toFileItem except that attributes are passed as "" and buildFileItem gets an extra
   * false flag.
   */
  @Override
  protected FileItem toOperationFileItem(FtpHandle parentHandle, FtpListEntry entry) {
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
  protected void createDirectoryHandle(FtpHandle directoryHandle, String name) throws IOException {
    URI directoryUri = rebuildUri(directoryHandle.uri(), childPath(directoryHandle.uri().getPath(), name, true));
    if (!supportsManagedConnections() || directoryHandle.connectionId().isBlank()) {
      transport.createDirectory(directoryUri);
      return;
    }
    // Still opens its own connection through the transport; only the log sink comes from the
    // logical connection.
    transport.createDirectory(directoryUri, logSink(directoryHandle.connectionId()));
  }

  @Override
  protected void renameHandle(FtpHandle entryHandle, String newName) throws IOException {
    URI sourceUri = entryHandle.uri();
    String currentPath = sourceUri.getPath();
    int lastSlash = currentPath.lastIndexOf('/', currentPath.length() - 2);
    // Parent keeps its trailing slash, e.g. "/a/b.txt" and the directory "/a/b/" give "/a/". A
    // path with no slash falls back to "/".
    String parentPath = lastSlash < 0 ? "/" : currentPath.substring(0, lastSlash + 1);
    // The directory flag is passed to childPath so the target keeps the same file-or-directory
    // form as the source.
    URI targetUri = rebuildUri(sourceUri, childPath(parentPath, newName, entryHandle.isDirectory()));
    if (!supportsManagedConnections() || entryHandle.connectionId().isBlank()) {
      transport.rename(sourceUri, targetUri);
      return;
    }
    transport.rename(sourceUri, targetUri, logSink(entryHandle.connectionId()));
  }

  @Override
  protected void deleteHandle(FtpHandle entryHandle) throws IOException {
    if (!supportsManagedConnections() || entryHandle.connectionId().isBlank()) {
      if (entryHandle.isDirectory()) {
        transport.deleteDirectory(entryHandle.uri());
      } else {
        transport.deleteFile(entryHandle.uri());
      }
      return;
    }
    // Deletes run over the held browse connection and so get its single reconnect-and-retry on
    // failure.
    withBrowseConnection(entryHandle, connection -> {
      deleteEntryWithConnection(connection, entryHandle.uri(), entryHandle.isDirectory());
      return null;
    });
  }

  @Override
  protected InputStream openInputUri(FtpHandle fileHandle) throws IOException {
    if (!supportsManagedConnections() || fileHandle.connectionId().isBlank()) {
      return transport.openInput(fileHandle.uri());
    }
    // If the logical connection is gone, logSink returns NONE and the read still proceeds on a
    // fresh connection.
    return transport.openInput(fileHandle.uri(), logSink(fileHandle.connectionId()));
  }

  @Override
  protected void writeFileUri(FtpHandle fileHandle, InputStream input) throws IOException {
    if (!supportsManagedConnections() || fileHandle.connectionId().isBlank()) {
      transport.writeFile(fileHandle.uri(), input);
      return;
    }
    transport.writeFile(fileHandle.uri(), input, logSink(fileHandle.connectionId()));
  }

  /**
   * Opens one transfer session that serves all findChild, createDirectory and writeFile calls
   * until the target is closed. With a live logical connection, the session URI is rebuilt from
   * the host, port and credentials stored at connect time, combined with the handle's path, and it
   * logs to that connection's sink.
   */
  @Override
  public EntryTransferTarget openTransferTarget(PanelLocation location) throws IOException {
    FtpHandle rootHandle = handleOf(location);
    if (rootHandle == null) {
      throw new IOException(invalidDestinationMessage());
    }
    FtpConnectionSpec rootSpec = connectionSpecFromUri(rootHandle.uri());
    URI sessionUri = rootHandle.uri();
    RemoteConnectionLogSink effectiveLogSink = RemoteConnectionLogSink.NONE;
    if (supportsManagedConnections() && !rootHandle.connectionId().isBlank()) {
      LogicalConnection connection = requireConnection(rootHandle.connectionId());
      rootSpec = specWithRemotePath(connection.spec(), rootHandle.uri().getPath());
      sessionUri = rootSpec.toUri();
      effectiveLogSink = connection.logSink();
    }
    FtpTransport.FtpTransferSession session = transport.openTransferSession(sessionUri, effectiveLogSink);
    // A transport that keeps the default openTransferSession returns null, and the caller then
    // gets a provider-backed target.
    if (session == null) {
      return EntryTransferTarget.providerBacked();
    }
    return new FtpTransferTarget(rootHandle, rootSpec, session);
  }

  private boolean supportsManagedConnections() {
    return managedTransport != null;
  }

  /**
   * Returns NONE for an unknown id, so operations on a closed connection still run, just without
   * logging.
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
   * Holds the logical connection's monitor for the whole callback, so browse operations on one
   * session run one at a time. If the first attempt throws an IOException, the error is logged,
   * the browse connection is reopened and the callback runs exactly once more; a second failure
   * propagates. Callbacks must therefore tolerate being repeated.
   */
  private <T> T withBrowseConnection(FtpHandle handle, FtpConnectionCallback<T> callback) throws IOException {
    LogicalConnection connection = requireConnection(handle.connectionId());
    synchronized (connection) {
      // Checked again after the lock is taken, because closeLogicalConnection removes the entry
      // from the map before it locks the connection; an operation that was waiting on the lock
      // sees the removal here.
      if (!hasLogicalConnection(connection.id())) {
        throw new ProviderUnavailableException(protocolLabel);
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

  private <T> T withTechnicalConnection(FtpHandle handle, FtpConnectionCallback<T> callback) throws IOException {
    LogicalConnection connection = requireConnection(handle.connectionId());
    return managedTransport.withConnection(handle.uri(), callback, connection.logSink());
  }

  private LogicalConnection requireConnection(String connectionId) throws IOException {
    synchronized (connections) {
      LogicalConnection connection = connections.get(connectionId);
      if (connection != null) {
        return connection;
      }
    }
    throw new ProviderUnavailableException(protocolLabel);
  }

  /**
   * With reconnect false, a still-connected browse connection is kept. Otherwise the old one is
   * closed (close errors are only logged) and a new one is opened from the spec stored at connect
   * time.
   */
  private void ensureBrowseConnection(LogicalConnection connection, boolean reconnect) throws IOException {
    FtpConnection browseConnection = connection.browseConnection();
    if (!reconnect && browseConnection != null && browseConnection.client().isConnected()) {
      return;
    }
    if (browseConnection != null) {
      try {
        browseConnection.close();
      } catch (IOException ex) {
        connection.logSink().error(rootCauseMessage(ex));
      }
    }
    connection.logSink().info(reconnect
        ? "Reconnecting " + protocolLabel + " browse session."
        : "Opening held " + protocolLabel + " browse session.");
    // If opening fails, the exception propagates and the closed connection stays in the field; the
    // next call sees it disconnected and tries to open again.
    connection.setBrowseConnection(managedTransport.openConnection(connection.spec().toUri(), connection.logSink()));
  }

  /**
   * Removing the entry under the map lock first makes new lookups fail right away. Locking the
   * connection afterwards waits for any browse operation in progress before the socket is closed.
   */
  private void closeLogicalConnection(String connectionId, boolean completeLog) {
    LogicalConnection connection;
    synchronized (connections) {
      connection = connections.remove(connectionId);
    }
    if (connection == null) {
      return;
    }
    connection.logSink().info("Closing " + protocolLabel + " logical connection.");
    try {
      synchronized (connection) {
        connection.close();
      }
    } catch (IOException ex) {
      connection.logSink().error(rootCauseMessage(ex));
    } finally {
      // Runs in finally so the session log is completed even when closing the socket fails.
      if (completeLog && !connection.detailsRef().isBlank()) {
        remoteSessionLogService.completeSession(connection.detailsRef());
      }
    }
  }

  /**
   * Matches the 530 reply code or common "not logged in" texts anywhere in the root cause message,
   * lower-cased with the ROOT locale so matching does not depend on the default locale.
   */
  @Override
  protected boolean isAuthenticationFailure(IOException ex) {
    String message = rootCauseMessage(ex).toLowerCase(Locale.ROOT);
    return message.contains("530")
        || message.contains("login incorrect")
        || message.contains("not logged in");
  }

  /**
   * Splits a directory path into the segments that changeWorkingDirectory enters one at a time.
   * The root gives an empty list. Splitting on runs of slashes turns "/a//b/" into "", "a", "b",
   * and the blank leading piece is skipped.
   */
  static List<String> workingDirectorySegments(String directoryPath) {
    String normalized = normalizeDirectoryPath(directoryPath);
    if ("/".equals(normalized)) {
      return List.of();
    }
    List<String> segments = new ArrayList<>();
    for (String segment : normalized.split("/+")) {
      if (segment == null || segment.isBlank()) {
        continue;
      }
      segments.add(segment);
    }
    return segments;
  }

  /**
   * Walks the whole cause chain for a SocketTimeoutException, then falls back to a "timed out"
   * text match for wrapped or message-only failures.
   */
  @Override
  protected boolean isTimeoutFailure(IOException ex) {
    for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
      if (cause instanceof SocketTimeoutException) {
        return true;
      }
    }
    String message = rootCauseMessage(ex).toLowerCase(Locale.ROOT);
    return message.contains("timed out");
  }

  /**
   * Uses MLSD when FEAT advertised MLST or MLSD, and falls back to LIST when MLSD throws or
   * returns null. Never returns null: a null client or a null LIST result gives an empty array.
   */
  static FTPFile[] listDirectory(FTPClient client, FtpCapabilities capabilities, String path) throws IOException {
    if (client == null) {
      return new FTPFile[0];
    }
    FTPFile[] files = null;
    if (capabilities != null && capabilities.supportsMachineListing()) {
      try {
        files = client.mlistDir(path);
      } catch (IOException ignored) {
        // Fall back to a plain LIST below.
        files = null;
      }
    }
    if (files == null) {
      files = client.listFiles(path);
    }
    return files == null ? new FTPFile[0] : files;
  }

  /**
   * Sends FEAT. A negative reply or an IOException yields empty capabilities, so listing and entry
   * lookup use only LIST afterwards.
   */
  static FtpCapabilities detectCapabilities(FTPClient client) {
    if (client == null) {
      return FtpCapabilities.empty();
    }
    try {
      if (!client.features()) {
        return FtpCapabilities.empty();
      }
      return FtpCapabilities.fromFeatReply(client.getReplyStrings());
    } catch (IOException ignored) {
      return FtpCapabilities.empty();
    }
  }

  /**
   * Keeps the scheme, host, port and credentials of the stored spec and swaps only the remote
   * path.
   */
  private static FtpConnectionSpec specWithRemotePath(FtpConnectionSpec spec, String remotePath) {
    return new FtpConnectionSpec(spec.scheme(), spec.host(), spec.port(), spec.username(), spec.password(),
        remotePath);
  }

  private static FtpListEntry readEntryWithConnection(FtpConnection connection, URI entryUri) throws IOException {
    FTPClient client = connection.client();
    // MLST is tried only when FEAT advertised it. The fallback lists the parent directory and
    // picks the entry with the requested name, so a missing entry yields null.
    FTPFile file = connection.capabilities().supportsMachineListing()
        ? client.mlistFile(entryUri.getPath())
        : null;
    if (file == null) {
      String name = CommonsNetFtpTransport.fileName(entryUri.getPath());
      for (FTPFile candidate : client.listFiles(CommonsNetFtpTransport.parentDirectory(entryUri.getPath()))) {
        if (candidate != null && name.equals(candidate.getName())) {
          file = candidate;
          break;
        }
      }
    }
    // Converted only after a match, so the caller sees null for a missing entry rather than an
    // exception.
    return file == null ? null : CommonsNetFtpTransport.fromFtpFile(file);
  }

  /**
   * Uses the absolute path directly, with no change of working directory.
   */
  private static void createDirectoryWithConnection(FtpConnection connection, URI directoryUri) throws IOException {
    FTPClient client = connection.client();
    if (!client.makeDirectory(directoryUri.getPath())) {
      throw new IOException(CommonsNetFtpTransport.replyMessage(client));
    }
  }

  /**
   * Changes into the parent first and then deletes by bare name, so the command uses a name
   * relative to the working directory. For "/a/b.txt" this changes into "a" and deletes "b.txt".
   */
  private static void deleteEntryWithConnection(FtpConnection connection, URI entryUri, boolean directory)
      throws IOException {
    FTPClient client = connection.client();
    CommonsNetFtpTransport.changeWorkingDirectory(client,
        CommonsNetFtpTransport.parentDirectory(entryUri.getPath()));
    boolean deleted = directory
        ? client.removeDirectory(CommonsNetFtpTransport.fileName(entryUri.getPath()))
        : client.deleteFile(CommonsNetFtpTransport.fileName(entryUri.getPath()));
    if (!deleted) {
      throw new IOException(CommonsNetFtpTransport.replyMessage(client));
    }
  }

  /**
   * Uploads over a session connection that stays open. On any failure the transfer is aborted and,
   * once the server has accepted the store, the partial file is deleted over the same connection,
   * best effort. The original IOException or RuntimeException is then rethrown unchanged.
   */
  private static void writeFileWithConnection(FtpConnection connection, URI fileUri, InputStream input)
      throws IOException {
    FTPClient client = connection.client();
    IOException ioFailure = null;
    RuntimeException runtimeFailure = null;
    boolean completed = false;
    boolean storeStarted = false;
    try {
      CommonsNetFtpTransport.changeWorkingDirectory(client,
          CommonsNetFtpTransport.parentDirectory(fileUri.getPath()));
      // The output stream is closed by try-with-resources before completePendingCommand; the
      // server sends the final transfer reply only after the data connection closes, so reversing
      // the order would wait on a reply that never comes.
      try (OutputStream output = client.storeFileStream(CommonsNetFtpTransport.fileName(fileUri.getPath()))) {
        if (output == null) {
          throw new IOException(CommonsNetFtpTransport.replyMessage(client));
        }
        // Set only once the server has accepted STOR and opened the data stream. A failure before
        // this point, such as a failed directory change, leaves nothing to delete.
        storeStarted = true;
        input.transferTo(output);
      }
      if (!client.completePendingCommand()) {
        throw new IOException(CommonsNetFtpTransport.replyMessage(client));
      }
      completed = true;
    } catch (IOException ex) {
      ioFailure = ex;
      CommonsNetFtpTransport.safeAbortTransfer(client);
    } catch (RuntimeException ex) {
      runtimeFailure = ex;
      CommonsNetFtpTransport.safeAbortTransfer(client);
    } finally {
      // The delete runs over the same session connection, which stays open; the caught failure is
      // rethrown only after this cleanup.
      if (!completed && storeStarted) {
        deletePartialUploadQuietly(connection, fileUri);
      }
    }
    if (ioFailure != null) {
      throw ioFailure;
    }
    if (runtimeFailure != null) {
      throw runtimeFailure;
    }
  }

  /**
   * Any deletion error is swallowed, so the caller sees the upload failure and not the cleanup
   * failure.
   */
  private static void deletePartialUploadQuietly(FtpConnection connection, URI fileUri) {
    try {
      deleteEntryWithConnection(connection, fileUri, false);
    } catch (IOException ignored) {
      // Best effort only.
    }
  }

  /**
   * Operations each take absolute URIs. The log-sink overloads default to dropping the sink and
   * calling the plain form, so a minimal transport only implements the plain methods.
   */
  public interface FtpTransport {
    /**
     * One shared plain-FTP instance on port 21. Its connections are opened per call, so sharing it
     * keeps no state across calls.
     */
    FtpTransport SYSTEM = new CommonsNetFtpTransport("FTP", 21, false);

    /**
     * Returns a new explicit-TLS transport on each call; it also defaults to port 21.
     */
    static FtpTransport explicitTlsSystem() {
      return new CommonsNetFtpTransport("FTPS", 21, true);
    }

    List<FtpListEntry> list(URI directoryUri) throws IOException;

    default List<FtpListEntry> list(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
      return list(directoryUri);
    }

    void verify(URI directoryUri) throws IOException;

    default void verify(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
      verify(directoryUri);
    }

    FtpListEntry readEntry(URI entryUri) throws IOException;

    default FtpListEntry readEntry(URI entryUri, RemoteConnectionLogSink logSink) throws IOException {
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

    /**
     * The default null tells openTransferTarget that this transport has no session support.
     */
    default FtpTransferSession openTransferSession(URI rootUri, RemoteConnectionLogSink logSink) throws IOException {
      return null;
    }

    /**
     * Every method acts on one connection held open until close.
     */
    interface FtpTransferSession extends AutoCloseable {
      FtpListEntry readEntry(URI entryUri) throws IOException;

      void createDirectory(URI directoryUri) throws IOException;

      void writeFile(URI fileUri, InputStream input) throws IOException;

      @Override
      void close() throws IOException;
    }
  }

  public record FtpListEntry(String name, boolean directory, long sizeBytes, Instant modifiedAt,
                             String attributes) {
  }

  /**
   * The compact constructor turns null ids into "", so callers can call isBlank without null
   * checks; a blank connection id means no logical connection.
   */
  record FtpHandle(String panelId, String connectionId, URI uri) implements RemoteHandle {
    FtpHandle {
      panelId = panelId == null ? "" : panelId;
      connectionId = connectionId == null ? "" : connectionId;
    }
  }

  /**
   * Routes transfer writes into directories on the root's server through the one session.
   * Directory arguments are accepted only when they share the root's logical connection or point
   * to the same endpoint.
   */
  private final class FtpTransferTarget implements EntryTransferTarget {
    private final FtpHandle rootHandle;
    private final FtpConnectionSpec rootSpec;
    private final FtpTransport.FtpTransferSession session;
    private boolean closed;

    private FtpTransferTarget(FtpHandle rootHandle, FtpConnectionSpec rootSpec,
                              FtpTransport.FtpTransferSession session) {
      this.rootHandle = rootHandle;
      this.rootSpec = rootSpec;
      this.session = session;
    }

    @Override
    public EntryRef findChild(PanelLocation directory, String childName) throws IOException {
      FtpHandle handle = requireDirectoryHandle(directory);
      if (childName == null || childName.isBlank()) {
        return null;
      }
      // The name is probed first as a file path, then as a directory path with a trailing slash.
      // The directory URI is kept only when the server reports that entry as a directory.
      URI childUri = rebuildUri(handle.uri(), childPath(handle.uri().getPath(), childName, false));
      FtpListEntry child = session.readEntry(childUri);
      if (child == null) {
        URI childDirectoryUri = rebuildUri(handle.uri(), childPath(handle.uri().getPath(), childName, true));
        child = session.readEntry(childDirectoryUri);
        if (child != null && child.directory()) {
          childUri = childDirectoryUri;
        }
      }
      if (child == null) {
        return null;
      }
      // The child URI is rebuilt from the name and type the server returned, so a file is given a
      // file-form URI and a directory a directory-form URI, whichever probe matched.
      URI normalizedChildUri = rebuildUri(handle.uri(), childPath(handle.uri().getPath(), child.name(), child.directory()));
      return new EntryRef(FtpEntryProvider.this,
          newHandle(handle.panelId(), handle.connectionId(), normalizedChildUri),
          stableKey(normalizedChildUri), null);
    }

    @Override
    public void createDirectory(PanelLocation directory, String name) throws IOException {
      FtpHandle handle = requireDirectoryHandle(directory);
      if (name == null || name.isBlank()) {
        throw new IOException(invalidDestinationMessage());
      }
      // The directory path is built in directory form, and a blank name is rejected before any
      // server call.
      session.createDirectory(rebuildUri(handle.uri(), childPath(handle.uri().getPath(), name, true)));
    }

    @Override
    public void writeFile(PanelLocation directory, String fileName, InputStream input) throws IOException {
      FtpHandle handle = requireDirectoryHandle(directory);
      if (fileName == null || fileName.isBlank()) {
        throw new IOException(invalidDestinationMessage());
      }
      session.writeFile(rebuildUri(handle.uri(), childPath(handle.uri().getPath(), fileName, false)), input);
    }

    @Override
    public EntryAttributes readAttributes(EntryRef entry) throws IOException {
      // Attributes go through the entry's own provider, not through the session connection.
      return entry.provider().readAttributes(entry);
    }

    @Override
    public void applyAttributes(EntryRef entry, EntryAttributes values) throws IOException {
      entry.provider().applyAttributes(entry, values);
    }

    /**
     * The closed flag makes a second close a no-op instead of closing the session twice.
     */
    @Override
    public void close() throws IOException {
      if (closed) {
        return;
      }
      closed = true;
      session.close();
    }

    private FtpHandle requireDirectoryHandle(PanelLocation directory) throws IOException {
      FtpHandle handle = handleOf(directory);
      if (!accepts(handle)) {
        throw new IOException(invalidDestinationMessage());
      }
      return handle;
    }

    private boolean accepts(FtpHandle handle) {
      if (handle == null) {
        return false;
      }
      // The same non-blank connection id is the fast match; otherwise the endpoints are compared
      // with sameEndpoint.
      if (!rootHandle.connectionId().isBlank() && rootHandle.connectionId().equals(handle.connectionId())) {
        return true;
      }
      return sameEndpoint(rootSpec, connectionSpecFromUri(handle.uri()));
    }
  }

  /**
   * One registered browse session per connect. The browse connection field is the only mutable
   * state; it is replaced and closed only while the LogicalConnection's own monitor is held.
   */
  private static final class LogicalConnection implements AutoCloseable {
    private final String id;
    private final String panelId;
    private final FtpConnectionSpec spec;
    private final String detailsRef;
    private final RemoteConnectionLogSink logSink;
    private FtpConnection browseConnection;

    private LogicalConnection(String id, String panelId, FtpConnectionSpec spec, String detailsRef,
                              RemoteConnectionLogSink logSink, FtpConnection browseConnection) {
      this.id = id;
      this.panelId = panelId == null ? "" : panelId;
      this.spec = spec;
      this.detailsRef = detailsRef == null ? "" : detailsRef;
      this.logSink = logSink == null ? RemoteConnectionLogSink.NONE : logSink;
      this.browseConnection = browseConnection;
    }

    String id() {
      return id;
    }

    String panelId() {
      return panelId;
    }

    FtpConnectionSpec spec() {
      return spec;
    }

    String detailsRef() {
      return detailsRef;
    }

    RemoteConnectionLogSink logSink() {
      return logSink;
    }

    FtpConnection browseConnection() {
      return browseConnection;
    }

    void setBrowseConnection(FtpConnection browseConnection) {
      this.browseConnection = browseConnection;
    }

    /**
     * Nulls the field after closing, so ensureBrowseConnection sees no connection and opens a
     * fresh one.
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
   * Feature names are upper-cased and copied into an immutable set. Each FEAT line is stored both
   * whole and by its first word, so advertises can match "MLST" even when the server lists facts
   * after it.
   */
  record FtpCapabilities(Set<String> advertisedFeatures) {
    FtpCapabilities {
      advertisedFeatures = advertisedFeatures == null ? Set.of() : Set.copyOf(advertisedFeatures);
    }

    static FtpCapabilities empty() {
      return new FtpCapabilities(Set.of());
    }

    /**
     * Example reply lines "211-Features:", " MLST type*;size*;", " UTF8" and "211 End" give the
     * set {"MLST TYPE*;SIZE*;", "MLST", "UTF8"}. The header ends in ':' and the closing line is
     * END, so both are dropped.
     */
    static FtpCapabilities fromFeatReply(String[] replyLines) {
      if (replyLines == null || replyLines.length == 0) {
        return empty();
      }
      LinkedHashSet<String> features = new LinkedHashSet<>();
      for (String replyLine : replyLines) {
        if (replyLine == null) {
          continue;
        }
        String normalized = normalizeFeatLine(replyLine);
        if (normalized == null || normalized.isBlank()) {
          continue;
        }
        String upper = normalized.toUpperCase(Locale.ROOT);
        features.add(upper);
        int separator = upper.indexOf(' ');
        features.add(separator < 0 ? upper : upper.substring(0, separator));
      }
      return new FtpCapabilities(features);
    }

    /**
     * Trims and upper-cases the query, so advertises(" mlsd") matches a stored "MLSD".
     */
    boolean advertises(String feature) {
      return feature != null && advertisedFeatures.contains(feature.trim().toUpperCase(Locale.ROOT));
    }

    boolean supportsMachineListing() {
      return advertises("MLST") || advertises("MLSD");
    }

    /**
     * Strips a three-digit code followed by '-' or space, such as "211-" or "211 ". It then
     * returns null for blank lines, for headers ending in ':' and for END, so only feature lines
     * remain.
     */
    private static String normalizeFeatLine(String replyLine) {
      String trimmed = replyLine.trim();
      if (trimmed.isBlank()) {
        return null;
      }
      if (trimmed.length() >= 4
          && Character.isDigit(trimmed.charAt(0))
          && Character.isDigit(trimmed.charAt(1))
          && Character.isDigit(trimmed.charAt(2))
          && (trimmed.charAt(3) == '-' || trimmed.charAt(3) == ' ')) {
        trimmed = trimmed.substring(4).trim();
      }
      if (trimmed.isBlank()) {
        return null;
      }
      if (trimmed.endsWith(":")) {
        return null;
      }
      if ("END".equalsIgnoreCase(trimmed)) {
        return null;
      }
      return trimmed;
    }
  }

  @FunctionalInterface
  interface ListingTransport {
    List<FtpListEntry> list(URI directoryUri) throws IOException;
  }

  /**
   * Each operation opens its own connection, and withConnection closes it through
   * try-with-resources. The exceptions are openInput, whose connection lives as long as the
   * returned stream, and transfer sessions, whose connection lives until close.
   */
  static final class CommonsNetFtpTransport implements FtpTransport {
    private final String protocolLabel;
    private final int defaultPort;
    private final boolean explicitTls;

    CommonsNetFtpTransport() {
      this("FTP", 21, false);
    }

    CommonsNetFtpTransport(String protocolLabel, int defaultPort, boolean explicitTls) {
      this.protocolLabel = protocolLabel == null || protocolLabel.isBlank() ? "FTP" : protocolLabel.trim();
      this.defaultPort = defaultPort;
      this.explicitTls = explicitTls;
    }

    @Override
    public List<FtpListEntry> list(URI directoryUri) throws IOException {
      return list(directoryUri, RemoteConnectionLogSink.NONE);
    }

    @Override
    public List<FtpListEntry> list(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
      return withConnection(directoryUri, connection -> {
        FTPFile[] files = listDirectory(connection.client(), connection.capabilities(), directoryUri.getPath());
        List<FtpListEntry> entries = new ArrayList<>();
        for (FTPFile file : files) {
          if (file == null || file.getName() == null) {
            continue;
          }
          entries.add(fromFtpFile(file));
        }
        return entries;
      }, logSink);
    }

    @Override
    public void verify(URI directoryUri) throws IOException {
      verify(directoryUri, RemoteConnectionLogSink.NONE);
    }

    /**
     * Changes into the directory before listing, so a missing or unreadable directory fails with
     * the server's CWD reply even when LIST alone would succeed.
     */
    @Override
    public void verify(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
      withConnection(directoryUri, connection -> {
        changeWorkingDirectory(connection.client(), directoryUri.getPath());
        FTPFile[] files = listDirectory(connection.client(), connection.capabilities(), directoryUri.getPath());
        if (files == null) {
          throw new IOException(replyMessage(connection.client()));
        }
        return null;
      }, logSink);
    }

    @Override
    public FtpListEntry readEntry(URI entryUri) throws IOException {
      return readEntry(entryUri, RemoteConnectionLogSink.NONE);
    }

    @Override
    public FtpListEntry readEntry(URI entryUri, RemoteConnectionLogSink logSink) throws IOException {
      return withConnection(entryUri, connection -> readEntryWithConnection(connection, entryUri), logSink);
    }

    @Override
    public void createDirectory(URI directoryUri) throws IOException {
      createDirectory(directoryUri, RemoteConnectionLogSink.NONE);
    }

    @Override
    public void createDirectory(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
      withConnection(directoryUri, connection -> {
        FTPClient client = connection.client();
        if (!client.makeDirectory(directoryUri.getPath())) {
          throw new IOException(replyMessage(client));
        }
        return null;
      }, logSink);
    }

    @Override
    public void rename(URI sourceUri, URI targetUri) throws IOException {
      rename(sourceUri, targetUri, RemoteConnectionLogSink.NONE);
    }

    /**
     * The rename uses both absolute paths, with no change of working directory.
     */
    @Override
    public void rename(URI sourceUri, URI targetUri, RemoteConnectionLogSink logSink) throws IOException {
      withConnection(sourceUri, connection -> {
        FTPClient client = connection.client();
        if (!client.rename(sourceUri.getPath(), targetUri.getPath())) {
          throw new IOException(replyMessage(client));
        }
        return null;
      }, logSink);
    }

    @Override
    public void deleteFile(URI fileUri) throws IOException {
      deleteFile(fileUri, RemoteConnectionLogSink.NONE);
    }

    @Override
    public void deleteFile(URI fileUri, RemoteConnectionLogSink logSink) throws IOException {
      withConnection(fileUri, connection -> {
        FTPClient client = connection.client();
        changeWorkingDirectory(client, parentDirectory(fileUri.getPath()));
        if (!client.deleteFile(fileName(fileUri.getPath()))) {
          throw new IOException(replyMessage(client));
        }
        return null;
      }, logSink);
    }

    @Override
    public void deleteDirectory(URI directoryUri) throws IOException {
      deleteDirectory(directoryUri, RemoteConnectionLogSink.NONE);
    }

    @Override
    public void deleteDirectory(URI directoryUri, RemoteConnectionLogSink logSink) throws IOException {
      withConnection(directoryUri, connection -> {
        FTPClient client = connection.client();
        changeWorkingDirectory(client, parentDirectory(directoryUri.getPath()));
        if (!client.removeDirectory(fileName(directoryUri.getPath()))) {
          throw new IOException(replyMessage(client));
        }
        return null;
      }, logSink);
    }

    @Override
    public InputStream openInput(URI fileUri) throws IOException {
      return openInput(fileUri, RemoteConnectionLogSink.NONE);
    }

    /**
     * The connection stays open for the lifetime of the returned stream. Closing the stream
     * finishes the transfer with completePendingCommand and then closes the control connection.
     */
    @Override
    public InputStream openInput(URI fileUri, RemoteConnectionLogSink logSink) throws IOException {
      FtpConnection connection = openConnection(fileUri, logSink);
      InputStream input;
      try {
        input = connection.client().retrieveFileStream(fileUri.getPath());
      } catch (IOException ex) {
        closeQuietly(connection);
        throw ex;
      }
      if (input == null) {
        // The reply text is read before close, because logout sends QUIT and would replace the
        // reply string.
        String message = replyMessage(connection.client());
        connection.close();
        throw new IOException(message);
      }
      return new FilterInputStream(input) {
        @Override
        public void close() throws IOException {
          IOException failure = null;
          try {
            super.close();
            if (!connection.client().completePendingCommand()) {
              failure = new IOException(replyMessage(connection.client()));
            }
          } catch (IOException ex) {
            failure = ex;
          } finally {
            // Runs in finally, so the control connection is closed even when reading the final
            // transfer reply fails.
            connection.close();
          }
          if (failure != null) {
            throw failure;
          }
        }
      };
    }

    @Override
    public void writeFile(URI fileUri, InputStream input) throws IOException {
      writeFile(fileUri, input, RemoteConnectionLogSink.NONE);
    }

    @Override
    public void writeFile(URI fileUri, InputStream input, RemoteConnectionLogSink logSink) throws IOException {
      // Same sequence as writeFileWithConnection, except that the connection is opened per call
      // and closed before any cleanup.
      FtpConnection connection = openConnection(fileUri, logSink);
      IOException ioFailure = null;
      RuntimeException runtimeFailure = null;
      boolean completed = false;
      boolean storeStarted = false;
      try {
        changeWorkingDirectory(connection.client(), parentDirectory(fileUri.getPath()));
        try (OutputStream output = connection.client().storeFileStream(fileName(fileUri.getPath()))) {
          if (output == null) {
            throw new IOException(replyMessage(connection.client()));
          }
          storeStarted = true;
          input.transferTo(output);
        }
        if (!connection.client().completePendingCommand()) {
          throw new IOException(replyMessage(connection.client()));
        }
        completed = true;
      } catch (IOException ex) {
        ioFailure = ex;
        safeAbortTransfer(connection.client());
      } catch (RuntimeException ex) {
        runtimeFailure = ex;
        safeAbortTransfer(connection.client());
      } finally {
        // The upload connection is closed first; the partial-file delete below opens its own
        // connection through withConnection.
        IOException closeFailure = closeQuietly(connection);
        if (!completed && storeStarted) {
          deletePartialUploadQuietly(fileUri);
        }
        // A close failure is reported only when the upload itself succeeded, so an upload error is
        // never masked by a close error.
        if (ioFailure == null && runtimeFailure == null && closeFailure != null) {
          ioFailure = closeFailure;
        }
      }
      if (ioFailure != null) {
        throw ioFailure;
      }
      if (runtimeFailure != null) {
        throw runtimeFailure;
      }
    }

    @Override
    public FtpTransport.FtpTransferSession openTransferSession(URI rootUri, RemoteConnectionLogSink logSink) throws IOException {
      // Opens one connection that the returned session keeps until its close.
      return new CommonsNetFtpTransferSession(openConnection(rootUri, logSink));
    }

    private static final class CommonsNetFtpTransferSession implements FtpTransport.FtpTransferSession {
      private final FtpConnection connection;

      private CommonsNetFtpTransferSession(FtpConnection connection) {
        this.connection = connection;
      }

      @Override
      public FtpListEntry readEntry(URI entryUri) throws IOException {
        return FtpEntryProvider.readEntryWithConnection(connection, entryUri);
      }

      @Override
      public void createDirectory(URI directoryUri) throws IOException {
        FtpEntryProvider.createDirectoryWithConnection(connection, directoryUri);
      }

      @Override
      public void writeFile(URI fileUri, InputStream input) throws IOException {
        FtpEntryProvider.writeFileWithConnection(connection, fileUri, input);
      }

      @Override
      public void close() throws IOException {
        connection.close();
      }
    }

    static FtpListEntry fromFtpFile(FTPFile file) {
      // MLST reports the entry's whole path name; only its last segment is the entry's name.
      String name = file.getName() == null ? null : file.getName().substring(file.getName().lastIndexOf('/') + 1);
      // A missing timestamp becomes Instant.EPOCH instead of null.
      return new FtpListEntry(
          name,
          file.isDirectory(),
          file.getSize(),
          file.getTimestamp() == null ? Instant.EPOCH : file.getTimestamp().toInstant(),
          attributesFor(file));
    }

    /**
     * Builds a ten-character Unix-style mode string. For example, a directory with user rwx and
     * group rx only gives "Drwxr-x---".
     */
    private static String attributesFor(FTPFile file) {
      if (file == null) {
        return "";
      }
      StringBuilder attributes = new StringBuilder();
      attributes.append(file.isDirectory() ? 'D' : '-');
      attributes.append(file.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION) ? 'r' : '-');
      attributes.append(file.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION) ? 'w' : '-');
      attributes.append(file.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION) ? 'x' : '-');
      attributes.append(file.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION) ? 'r' : '-');
      attributes.append(file.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION) ? 'w' : '-');
      attributes.append(file.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.EXECUTE_PERMISSION) ? 'x' : '-');
      attributes.append(file.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION) ? 'r' : '-');
      attributes.append(file.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION) ? 'w' : '-');
      attributes.append(file.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.EXECUTE_PERMISSION) ? 'x' : '-');
      return attributes.toString();
    }

    /**
     * Trims the last server reply, and falls back to a fixed text when there is no client or the
     * reply is blank.
     */
    static String replyMessage(FTPClient client) {
      String reply = client == null ? null : client.getReplyString();
      return reply == null || reply.isBlank() ? "FTP command failed." : reply.trim();
    }

    <T> T withConnection(URI uri, FtpConnectionCallback<T> callback) throws IOException {
      return withConnection(uri, callback, RemoteConnectionLogSink.NONE);
    }

    <T> T withConnection(URI uri, FtpConnectionCallback<T> callback, RemoteConnectionLogSink logSink) throws IOException {
      try (FtpConnection connection = openConnection(uri, logSink)) {
        return callback.execute(connection);
      }
    }

    /**
     * Sends ABOR only while the client is connected; abort errors are swallowed so the transfer
     * failure stays the one reported.
     */
    private static void safeAbortTransfer(FTPClient client) {
      try {
        if (client != null && client.isConnected()) {
          client.abort();
        }
      } catch (IOException ignored) {
        // Ignore abort failures while closing a broken transfer session.
      }
    }

    private void deletePartialUploadQuietly(URI fileUri) {
      try {
        withConnection(fileUri, connection -> {
          FTPClient client = connection.client();
          changeWorkingDirectory(client, parentDirectory(fileUri.getPath()));
          client.deleteFile(fileName(fileUri.getPath()));
          return null;
        });
      } catch (IOException ignored) {
        // Best effort only. The original upload/close failure is the user-facing signal.
      }
    }

    /**
     * Returns the close failure instead of throwing it, so the caller can decide whether it
     * outranks an earlier failure.
     */
    private static IOException closeQuietly(FtpConnection connection) {
      try {
        connection.close();
        return null;
      } catch (IOException ex) {
        return ex;
      }
    }

    FtpConnection openConnection(URI uri) throws IOException {
      return openConnection(uri, RemoteConnectionLogSink.NONE);
    }

    FtpConnection openConnection(URI uri, RemoteConnectionLogSink logSink) throws IOException {
      RemoteConnectionLogSink effectiveLogSink = logSink == null ? RemoteConnectionLogSink.NONE : logSink;
      FTPClient client = createClient();
      // Clamped to at least one second, then converted to milliseconds. A supplier returning 0
      // gives 1000 ms and the default 10 gives 10000 ms. The same value is applied to connect,
      // data and default socket timeouts.
      int timeoutMillis = Math.max(1, connectionTimeoutSecondsSupplier.getAsInt()) * 1000;
      client.setConnectTimeout(timeoutMillis);
      client.setDataTimeout(timeoutMillis);
      client.setDefaultTimeout(timeoutMillis);
      // The command listener is attached only for a real sink, so unlogged connections do no
      // sanitizing work.
      if (effectiveLogSink != RemoteConnectionLogSink.NONE) {
        client.addProtocolCommandListener(new SanitizingProtocolCommandLogger(effectiveLogSink));
      }
      int port = uri.getPort() >= 0 ? uri.getPort() : defaultPort;
      effectiveLogSink.info(I18n.tr("log.ftp_control_connection_opening",
          protocolLabel,
          uri.getHost(),
          port));
      try {
        client.connect(uri.getHost(), port);
        // Checks the greeting reply right after the socket connects and disconnects when it is not
        // a 2xx completion.
        ensurePositiveReply(client);
        FtpConnectionSpec spec = FtpConnectionSpec.fromUri(uri);
        // A blank username switches to anonymous login with the password "anonymous@", ignoring
        // any password in the spec.
        String username = spec.username().isBlank() ? "anonymous" : spec.username();
        String password = spec.username().isBlank() ? "anonymous@" : spec.password();
        if (!client.login(username, password)) {
          String message = replyMessage(client);
          client.disconnect();
          effectiveLogSink.error(message);
          throw new IOException(message);
        }
        // On FTPS, after login, PBSZ 0 and PROT P request a protected data channel for listings
        // and transfers.
        if (client instanceof FTPSClient ftpsClient) {
          ftpsClient.execPBSZ(0L);
          ftpsClient.execPROT("P");
        }
        // Passive mode and binary type are set on every connection, so transfers are byte-exact.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        return new FtpConnection(client, detectCapabilities(client), effectiveLogSink, protocolLabel);
      } catch (IOException ex) {
        // Any failure after the socket opened disconnects it before rethrowing, so a failed login
        // or setup does not leave the socket open.
        if (client.isConnected()) {
          try {
            client.disconnect();
          } catch (IOException ignored) {
            // Best effort only.
          }
        }
        throw ex;
      }
    }

    private FTPClient createClient() throws IOException {
      if (!explicitTls) {
        return new FTPClient();
      }
      // The false flag selects explicit TLS on the normal control port. Endpoint checking turns on
      // host name verification, and the trust manager is built from the JVM's default trust store.
      FTPSClient client = new FTPSClient("TLS", false);
      client.setEndpointCheckingEnabled(true);
      try {
        client.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
        return client;
      } catch (GeneralSecurityException ex) {
        throw new IOException(I18n.tr("error.ftps_trust_manager_init_failed"), ex);
      }
    }

    /**
     * First resets to "/" (a failed reset is ignored), then enters each segment in turn. A segment
     * that cannot be entered fails with that CWD's reply.
     */
    static void changeWorkingDirectory(FTPClient client, String directoryPath) throws IOException {
      if (client == null) {
        throw new IOException(VfsMessages.ftpClientUnavailable());
      }
      try {
        client.changeWorkingDirectory("/");
      } catch (IOException ignored) {
        // Best effort reset to the root directory.
      }
      for (String segment : workingDirectorySegments(directoryPath)) {
        if (!client.changeWorkingDirectory(segment)) {
          throw new IOException(replyMessage(client));
        }
      }
    }

    /**
     * Trims one trailing slash and keeps the parent's trailing slash. "/a/b/" gives "/a/", and
     * "/a", "a", "/" and blank all give "/".
     */
    static String parentDirectory(String path) {
      if (path == null || path.isBlank() || "/".equals(path)) {
        return "/";
      }
      String normalized = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
      int lastSlash = normalized.lastIndexOf('/');
      if (lastSlash <= 0) {
        return "/";
      }
      return normalized.substring(0, lastSlash + 1);
    }

    /**
     * Trims one trailing slash before taking the last segment. "/a/b/" gives "b", "x" gives "x",
     * and "/" gives "".
     */
    static String fileName(String path) {
      if (path == null || path.isBlank()) {
        return "";
      }
      String normalized = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
      int lastSlash = normalized.lastIndexOf('/');
      return lastSlash >= 0 ? normalized.substring(lastSlash + 1) : normalized;
    }

    private static void ensurePositiveReply(FTPClient client) throws IOException {
      int replyCode = client.getReplyCode();
      if (!FTPReply.isPositiveCompletion(replyCode)) {
        String message = replyMessage(client);
        try {
          client.disconnect();
        } catch (IOException ignored) {
          // Best effort only.
        }
        throw new IOException(message);
      }
    }
  }

  private interface FtpConnectionCallback<T> {
    T execute(FtpConnection connection) throws IOException;
  }

  private record FtpConnection(FTPClient client,
                               FtpCapabilities capabilities,
                               RemoteConnectionLogSink logSink,
                               String protocolLabel)
      implements AutoCloseable {
    /**
     * Sends QUIT and always disconnects afterwards. A failure is logged and rethrown after a
     * disconnect attempt, so callers still see the error.
     */
    @Override
    public void close() throws IOException {
      try {
        if (client.isConnected()) {
          try {
            client.logout();
          } finally {
            client.disconnect();
            logSink.info((protocolLabel == null || protocolLabel.isBlank() ? "FTP" : protocolLabel) + " control connection closed.");
          }
        }
      } catch (IOException ex) {
        if (client.isConnected()) {
          client.disconnect();
        }
        logSink.error(rootCauseMessage(ex));
        throw ex;
      }
    }
  }

  /**
   * PASS and ACCT arguments are masked, so passwords and account data never reach the log. Any
   * other command line only has its line breaks removed.
   */
  static String sanitizeCommandMessage(String command, String message) {
    String normalizedCommand = command == null ? "" : command.trim().toUpperCase(Locale.ROOT);
    if ("PASS".equals(normalizedCommand) || "ACCT".equals(normalizedCommand)) {
      return normalizedCommand + " ********";
    }
    return sanitizeProtocolLine(message);
  }

  /**
   * Splits a multi-line reply on any line break, so each line reaches the log separately, and
   * blank lines are skipped.
   */
  static List<String> sanitizeReplyLines(String message) {
    List<String> lines = new ArrayList<>();
    if (message == null || message.isBlank()) {
      return lines;
    }
    for (String line : message.split("\\R")) {
      String normalized = sanitizeProtocolLine(line);
      if (!normalized.isBlank()) {
        lines.add(normalized);
      }
    }
    return lines;
  }

  /**
   * Removes CR and LF characters, so one protocol line always stays one log line.
   */
  private static String sanitizeProtocolLine(String message) {
    if (message == null) {
      return "";
    }
    return message.replace("\r", "").replace("\n", "").trim();
  }

  /**
   * Attached to a client only when there is a real log sink. It sends commands to command() after
   * masking, and each reply line to reply().
   */
  private static final class SanitizingProtocolCommandLogger implements ProtocolCommandListener {
    private final RemoteConnectionLogSink logSink;

    private SanitizingProtocolCommandLogger(RemoteConnectionLogSink logSink) {
      this.logSink = logSink;
    }

    @Override
    public void protocolCommandSent(ProtocolCommandEvent event) {
      logSink.command(sanitizeCommandMessage(event.getCommand(), event.getMessage()));
    }

    @Override
    public void protocolReplyReceived(ProtocolCommandEvent event) {
      for (String line : sanitizeReplyLines(event.getMessage())) {
        logSink.reply(line);
      }
    }
  }
}
