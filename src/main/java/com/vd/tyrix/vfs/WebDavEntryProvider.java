/*
 * Gives the virtual file system access to WebDAV servers. The provider maps panel locations and
 * entry references to handles that hold a URI, and hands listing, reading, creating, renaming,
 * deleting, streaming and verification to a pluggable transport. The default transport sends
 * Apache HttpClient and Jackrabbit WebDAV requests. It builds a new client for each request, reads
 * the timeout from a static supplier shared by all instances, and adds a Basic Authorization
 * header taken from the URI's user info. PROPFIND multistatus replies become list entries.
 * Failures are sorted into authentication and timeout exceptions by their cause chain and message
 * text.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.remote.RemoteConnectionLogSink;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.regex.Pattern;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.HttpCopy;
import org.apache.jackrabbit.webdav.client.methods.HttpDelete;
import org.apache.jackrabbit.webdav.client.methods.HttpMkcol;
import org.apache.jackrabbit.webdav.client.methods.HttpMove;
import org.apache.jackrabbit.webdav.client.methods.HttpOptions;
import org.apache.jackrabbit.webdav.client.methods.HttpPropfind;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.property.ResourceType;

/**
 * WebDAV provider: opaque location handles plus a pluggable transport edge.
 */
public final class WebDavEntryProvider extends AbstractRemoteUriEntryProvider<
        WebDavConnectionSpec,
        WebDavEntryProvider.WebDavListEntry,
        WebDavEntryProvider.WebDavHandle> {
    /**
     * Provider id passed to the base class constructor.
     */
    public static final String ID = "webdav";

    /**
     * Receives every remote operation. It is never null, because the constructor falls back to the
     * shared default transport.
     */
    private final WebDavTransport transport;
    /**
     * Static, so it is shared by every provider and by the default transport, which reads it each
     * time client() builds a request client. Volatile, so a change made on one thread is seen by
     * request threads. Defaults to 10 seconds.
     */
    private static volatile IntSupplier connectionTimeoutSecondsSupplier = () -> 10;

    public WebDavEntryProvider() {
        // Uses the shared Jackrabbit-backed default transport.
        this(WebDavTransport.SYSTEM);
    }

    public WebDavEntryProvider(WebDavTransport transport) {
        // Gives the base class https and 443 as this provider's default scheme and port.
        super(ID, "https", 443);
        // A null transport falls back to the default instead of failing on the first operation.
        this.transport = transport == null ? WebDavTransport.SYSTEM : transport;
    }

    /**
     * This is an instance method, but it replaces the static supplier, so it changes the timeout
     * for every provider. Null restores the 10-second default. The supplier is read again for each
     * request, so a new value takes effect on the next call. Values below 1 are raised to 1 second
     * in client().
     */
    public void setConnectionTimeoutSecondsSupplier(IntSupplier connectionTimeoutSecondsSupplier) {
        WebDavEntryProvider.connectionTimeoutSecondsSupplier = connectionTimeoutSecondsSupplier == null ? () -> 10 : connectionTimeoutSecondsSupplier;
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        // The location argument is ignored, so every WebDAV location reports the same six
        // capabilities.
        return EnumSet.of(
                EntryCapability.MUTATE,
                EntryCapability.DELETE,
                EntryCapability.SEARCH,
                EntryCapability.PREVIEW,
                EntryCapability.EXTERNAL_OPEN,
                EntryCapability.EDIT_PATH
        );
    }

    @Override
    protected boolean supportsUriScheme(String uriScheme) {
        // The check ignores case. A "webdav" URI is accepted on input, but rebuildScheme turns it
        // into https for the actual requests.
        return "http".equalsIgnoreCase(uriScheme)
                || "https".equalsIgnoreCase(uriScheme)
                || "webdav".equalsIgnoreCase(uriScheme);
    }

    @Override
    protected String rebuildScheme(URI baseUri) {
        // A null base URI or a missing scheme gives the empty string here, which the next line
        // maps to https.
        String baseScheme = baseUri == null ? "" : baseUri.getScheme();
        // Only http is kept. For example, "HTTP" becomes "http", while "webdav", "https" or an
        // empty scheme all become "https".
        return "http".equalsIgnoreCase(baseScheme) ? "http" : "https";
    }

    @Override
    protected String displayScheme(URI uri) {
        return rebuildScheme(uri);
    }

    @Override
    protected int defaultPortForScheme(String uriScheme) {
        // Any scheme other than http, including webdav, defaults to port 443.
        return "http".equalsIgnoreCase(uriScheme) ? 80 : 443;
    }

    @Override
    protected WebDavConnectionSpec connectionSpecFromUri(URI uri) {
        return WebDavConnectionSpec.fromUri(uri);
    }

    @Override
    protected WebDavConnectionSpec buildConnectionSpec(
            String host,
            Integer port,
            String username,
            String password,
            String remotePath
    ) {
        return new WebDavConnectionSpec(host, port, username, password, remotePath);
    }

    @Override
    protected WebDavHandle newHandle(String panelId, String connectionId, URI uri) {
        return new WebDavHandle(panelId, connectionId, uri);
    }

    @Override
    protected WebDavHandle handleOf(PanelLocation location) {
        // The provider is compared by identity, so a location made by another WebDavEntryProvider
        // instance, or one carrying a different handle type, gives null rather than a handle.
        if (location == null || location.provider() != this || !(location.handle() instanceof WebDavHandle handle)) {
            return null;
        }
        return handle;
    }

    @Override
    protected WebDavHandle handleOf(EntryRef entry) {
        // Uses the same identity and type test as the location overload; null means the entry does
        // not belong to this provider instance.
        if (entry == null || entry.provider() != this || !(entry.handle() instanceof WebDavHandle handle)) {
            return null;
        }
        return handle;
    }

    @Override
    protected String invalidConnectionMessage() {
        // The message names the protocol so the user can tell which kind of connection was
        // rejected.
        return VfsMessages.invalidConnection("WebDAV");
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
    protected java.io.IOException authenticationException(String message, java.io.IOException cause) {
        // Wrapping in this subtype lets callers tell a credential problem apart from other I/O
        // failures by its type.
        return new WebDavAuthenticationException(message, cause);
    }

    @Override
    protected java.io.IOException timeoutException(String message, java.io.IOException cause) {
        return new WebDavConnectionTimeoutException(message, cause);
    }

    @Override
    protected PanelLocation bindHandleToPanel(WebDavHandle handle, String panelId) {
        // Only the panel changes; the connection id and URI are carried over unchanged.
        return toLocation(panelId, handle.connectionId(), handle.uri());
    }

    @Override
    protected String detailsRef(WebDavHandle handle) {
        // The connection id serves as the details reference. A null handle gives the empty string.
        return handle == null ? "" : handle.connectionId();
    }

    @Override
    protected java.util.List<WebDavListEntry> listEntries(WebDavHandle directoryHandle) throws java.io.IOException {
        // Calls the overload without a log sink, so the default transport logs nothing for
        // ordinary listings.
        return transport.list(directoryHandle.uri());
    }

    @Override
    protected void verifyRemote(WebDavHandle directoryHandle) throws java.io.IOException {
        transport.verify(directoryHandle.uri());
    }

    /**
     * Builds a location through the base class so the spec is checked the same way as any other
     * location. It fails with the invalid-connection message when no WebDAV handle results.
     * Transport errors pass through convertVerificationFailure before they are rethrown.
     */
    public void verifyConnection(WebDavConnectionSpec spec, RemoteConnectionLogSink logSink) throws java.io.IOException {
        PanelLocation location = locationFromConnection(spec);
        WebDavHandle handle = handleOf(location);
        if (handle == null) {
            throw new IOException(invalidConnectionMessage());
        }
        try {
            // A null sink becomes NONE, so the transport can log without checking for null.
            transport.verify(handle.uri(), logSink == null ? RemoteConnectionLogSink.NONE : logSink);
        } catch (java.io.IOException ex) {
            throw convertVerificationFailure(ex);
        }
    }

    public PanelLocation connect(
            WebDavConnectionSpec spec,
            String panelId,
            String detailsRef,
            RemoteConnectionLogSink logSink
    ) throws java.io.IOException {
        // A null spec, or one that cannot form a URI, is rejected before any network traffic.
        URI uri = spec == null ? null : spec.toUri();
        if (uri == null) {
            throw new IOException(invalidConnectionMessage());
        }
        // Verification comes first, so the success log line and the returned location are only
        // produced after the endpoint has answered a depth-0 PROPFIND.
        verifyConnection(spec, logSink);
        RemoteConnectionLogSink effectiveLogSink = logSink == null ? RemoteConnectionLogSink.NONE : logSink;
        effectiveLogSink.info(I18n.tr("log.webdav_endpoint_verified"));
        // The returned location keeps the spec's scheme and authority, but its path goes through
        // normalizeDirectoryPath. A null details reference is stored as the empty string.
        return toLocation(
                panelId,
                detailsRef == null ? "" : detailsRef,
                rebuildUri(uri, normalizeDirectoryPath(uri.getPath()))
        );
    }

    @Override
    protected WebDavListEntry readEntry(WebDavHandle entryHandle) throws java.io.IOException {
        // With the default transport the result can be null when the server answers 404 or returns
        // no response element.
        return transport.readEntry(entryHandle.uri());
    }

    @Override
    protected String entryName(WebDavListEntry entry) {
        // Null-tolerant, like entryIsDirectory, which treats a null entry as a file.
        return entry == null ? null : entry.name();
    }

    @Override
    protected boolean entryIsDirectory(WebDavListEntry entry) {
        return entry != null && entry.directory();
    }

    @Override
    protected FileItem toFileItem(WebDavHandle parentHandle, WebDavListEntry entry) {
        // Passes the entry's own attributes along; the default transport sets "D" for directories
        // and an empty string for files.
        return buildFileItem(
                parentHandle.panelId(),
                parentHandle.connectionId(),
                parentHandle.uri(),
                entry.name(),
                entry.sizeBytes(),
                entry.modifiedAt(),
                entry.attributes(),
                entry.directory()
        );
    }

    @Override
    protected FileItem toOperationFileItem(WebDavHandle parentHandle, WebDavListEntry entry) {
        // Unlike toFileItem, this passes empty attributes and an extra false argument to
        // buildFileItem.
        return buildFileItem(
                parentHandle.panelId(),
                parentHandle.connectionId(),
                parentHandle.uri(),
                entry.name(),
                entry.sizeBytes(),
                entry.modifiedAt(),
                "",
                entry.directory(),
                false
        );
    }

    @Override
    protected void createDirectoryHandle(WebDavHandle directoryHandle, String name) throws java.io.IOException {
        // The new collection's path is built from the parent's path with the directory flag set.
        // Scheme, host, port and user info come from the parent URI through rebuildUri.
        URI directoryUri = rebuildUri(
                directoryHandle.uri(),
                childPath(directoryHandle.uri().getPath(), name, true)
        );
        transport.createDirectory(directoryUri);
    }

    @Override
    protected void renameHandle(WebDavHandle entryHandle, String newName) throws java.io.IOException {
        // The target keeps the parent path with its trailing slash, so "/a/b/file.txt" renamed to
        // "x.txt" targets "/a/b/x.txt", and the directory "/a/b/" targets "/a/x/"; a path without
        // any slash uses "/".
        URI sourceUri = entryHandle.uri();
        String currentPath = sourceUri.getPath();
        // Starting the search at length - 2 skips a trailing slash. For "/a/b/" (length 5) the
        // search starts at index 3 and finds the slash at index 2, giving "/a/". An empty path
        // gives -1, so the parent becomes "/".
        int lastSlash = currentPath.lastIndexOf('/', currentPath.length() - 2);
        String parentPath = lastSlash < 0 ? "/" : currentPath.substring(0, lastSlash + 1);
        // The target keeps the source's directory form, so a renamed collection still ends in a
        // slash.
        URI targetUri = rebuildUri(
                sourceUri,
                childPath(parentPath, newName, entryHandle.isDirectory())
        );
        // The default transport sends MOVE with overwrite off, so it asks the server not to
        // replace an existing target.
        transport.rename(sourceUri, targetUri);
    }

    @Override
    protected void deleteHandle(WebDavHandle entryHandle) throws java.io.IOException {
        transport.delete(entryHandle.uri());
    }

    @Override
    protected InputStream openInputUri(WebDavHandle fileHandle) throws java.io.IOException {
        // The caller owns the returned stream. With the default transport, closing it also
        // releases the HTTP response and client.
        return transport.openInput(fileHandle.uri());
    }

    @Override
    protected void writeFileUri(WebDavHandle fileHandle, InputStream input) throws java.io.IOException {
        transport.writeFile(fileHandle.uri(), input);
    }

    @Override
    protected boolean isAuthenticationFailure(java.io.IOException ex) {
        // Matches "401" only as a whole number, so "PUT failed: 401" counts but "14010" does not.
        // "unauthorized" and "authentication" are also recognised, ignoring case.
        String message = rootCauseMessage(ex).toLowerCase(Locale.ROOT);
        return Pattern.compile("\\b401\\b").matcher(message).find()
                || message.contains("unauthorized")
                || message.contains("authentication");
    }

    @Override
    protected boolean isTimeoutFailure(java.io.IOException ex) {
        // Walks the whole cause chain, so a typed timeout wrapped inside other exceptions is still
        // found.
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            if (cause instanceof org.apache.http.conn.ConnectTimeoutException
                    || cause instanceof org.apache.http.conn.ConnectionPoolTimeoutException
                    || cause instanceof java.net.SocketTimeoutException) {
                return true;
            }
        }
        // Falls back to the message text for timeouts reported without a typed exception.
        String message = rootCauseMessage(ex).toLowerCase(Locale.ROOT);
        return message.contains("timed out") || message.contains("timeout");
    }

    /**
     * Narrow transport edge for WebDAV access; a custom implementation can be passed to the constructor.
     */
    public interface WebDavTransport {
        /**
         * One shared instance. It keeps no per-instance state; its only shared setting is the
         * static timeout supplier.
         */
        WebDavTransport SYSTEM = new JackrabbitWebDavTransport();

        java.util.List<WebDavListEntry> list(URI directoryUri) throws java.io.IOException;

        /**
         * Each logging overload ignores the sink by default and calls the plain method, so a
         * custom transport only needs the abstract methods. The default transport overrides only
         * the list and verify overloads.
         */
        default java.util.List<WebDavListEntry> list(URI directoryUri, RemoteConnectionLogSink logSink)
                throws java.io.IOException {
            return list(directoryUri);
        }

        /**
         * Must throw when the URI cannot be reached as a resource; returning normally counts as a
         * successful verification.
         */
        void verify(URI directoryUri) throws java.io.IOException;

        default void verify(URI directoryUri, RemoteConnectionLogSink logSink) throws java.io.IOException {
            verify(directoryUri);
        }

        /**
         * May return null when the resource does not exist. The default transport does this on a
         * 404 or an empty multistatus.
         */
        WebDavListEntry readEntry(URI entryUri) throws java.io.IOException;

        default WebDavListEntry readEntry(URI entryUri, RemoteConnectionLogSink logSink)
                throws java.io.IOException {
            return readEntry(entryUri);
        }

        void createDirectory(URI directoryUri) throws java.io.IOException;

        default void createDirectory(URI directoryUri, RemoteConnectionLogSink logSink)
                throws java.io.IOException {
            createDirectory(directoryUri);
        }

        void rename(URI sourceUri, URI targetUri) throws java.io.IOException;

        default void rename(URI sourceUri, URI targetUri, RemoteConnectionLogSink logSink)
                throws java.io.IOException {
            rename(sourceUri, targetUri);
        }

        void delete(URI entryUri) throws java.io.IOException;

        default void delete(URI entryUri, RemoteConnectionLogSink logSink) throws java.io.IOException {
            delete(entryUri);
        }

        InputStream openInput(URI fileUri) throws java.io.IOException;

        default InputStream openInput(URI fileUri, RemoteConnectionLogSink logSink) throws java.io.IOException {
            return openInput(fileUri);
        }

        void writeFile(URI fileUri, InputStream input) throws java.io.IOException;

        default void writeFile(URI fileUri, InputStream input, RemoteConnectionLogSink logSink)
                throws java.io.IOException {
            writeFile(fileUri, input);
        }

        /**
         * The default answers with empty sets without contacting the server.
         */
        default WebDavCapabilities capabilities(URI rootUri) throws java.io.IOException {
            return WebDavCapabilities.empty();
        }

        /**
         * Derives properties from a single readEntry call, giving empty properties when the entry
         * is absent.
         */
        default WebDavProperties properties(URI entryUri) throws java.io.IOException {
            WebDavListEntry entry = readEntry(entryUri);
            return entry == null ? WebDavProperties.empty() : entry.properties();
        }

        /**
         * Copying is optional; transports that do not override this fail with an IOException.
         */
        default void copy(URI sourceUri, URI targetUri, boolean overwrite) throws java.io.IOException {
            throw new IOException(VfsMessages.webDavCopyNotSupported());
        }
    }

    /**
     * Both sets are copied into unmodifiable sets and null becomes an empty set. Set.copyOf throws
     * on null elements.
     */
    public record WebDavCapabilities(Set<String> davClasses, Set<String> searchGrammars) {
        public WebDavCapabilities {
            davClasses = davClasses == null ? Set.of() : Set.copyOf(davClasses);
            searchGrammars = searchGrammars == null ? Set.of() : Set.copyOf(searchGrammars);
        }

        public static WebDavCapabilities empty() {
            return new WebDavCapabilities(Set.of(), Set.of());
        }
    }

    /**
     * Each field is normalised: a null string becomes "", a null time becomes the epoch, and a
     * null map becomes empty. Map.copyOf rejects null keys and values, which propertyText never
     * produces.
     */
    public record WebDavProperties(
            String etag,
            String contentType,
            Instant createdAt,
            Map<String, String> values
    ) {
        public WebDavProperties {
            etag = etag == null ? "" : etag;
            contentType = contentType == null ? "" : contentType;
            createdAt = createdAt == null ? Instant.EPOCH : createdAt;
            values = values == null ? Map.of() : Map.copyOf(values);
        }

        public static WebDavProperties empty() {
            return new WebDavProperties("", "", Instant.EPOCH, Map.of());
        }
    }

    /**
     * Entry shape produced by a transport.
     */
    public record WebDavListEntry(
            String name,
            boolean directory,
            long sizeBytes,
            Instant modifiedAt,
            String attributes,
            WebDavProperties properties
    ) {
        /**
         * Shorthand for transports that report no extra properties; it fills in empty properties.
         */
        public WebDavListEntry(
                String name,
                boolean directory,
                long sizeBytes,
                Instant modifiedAt,
                String attributes
        ) {
            this(name, directory, sizeBytes, modifiedAt, attributes, WebDavProperties.empty());
        }

        /**
         * Normalises null fields so consumers never see null. sizeBytes is stored as given.
         */
        public WebDavListEntry {
            name = name == null ? "" : name;
            modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
            attributes = attributes == null ? "" : attributes;
            properties = properties == null ? WebDavProperties.empty() : properties;
        }
    }

    /**
     * Empty strings replace null panel and connection ids. The URI is stored as given.
     */
    record WebDavHandle(String panelId, String connectionId, URI uri) implements AbstractRemoteUriEntryProvider.RemoteHandle {
        WebDavHandle {
            panelId = panelId == null ? "" : panelId;
            connectionId = connectionId == null ? "" : connectionId;
        }
    }

    /**
     * Each request builds its own HttpClient and closes it afterwards, so connections are not
     * reused across calls.
     */
    private static final class JackrabbitWebDavTransport implements WebDavTransport {
        @Override
        public java.util.List<WebDavListEntry> list(URI directoryUri) throws java.io.IOException {
            // Depth 1 returns the directory and its children; parseMultiStatus then drops the
            // directory itself.
            return propFind(directoryUri, DavConstants.DEPTH_1);
        }

        @Override
        public java.util.List<WebDavListEntry> list(URI directoryUri, RemoteConnectionLogSink logSink)
                throws java.io.IOException {
            RemoteConnectionLogSink effectiveLogSink = logSink == null ? RemoteConnectionLogSink.NONE : logSink;
            // safeUri strips user info so credentials never reach the log.
            effectiveLogSink.info(I18n.tr("log.webdav_propfind_depth", safeUri(directoryUri), DavConstants.DEPTH_1));
            return list(directoryUri);
        }

        @Override
        public void verify(URI directoryUri) throws java.io.IOException {
            // A 404 reply, or a 207 without any response element, gives an empty list and is
            // reported as a 404 failure. Other non-success statuses are thrown inside propFind.
            if (propFind(directoryUri, DavConstants.DEPTH_0).isEmpty()) {
                throw statusFailure("PROPFIND", 404);
            }
        }

        @Override
        public void verify(URI directoryUri, RemoteConnectionLogSink logSink) throws java.io.IOException {
            RemoteConnectionLogSink effectiveLogSink = logSink == null ? RemoteConnectionLogSink.NONE : logSink;
            effectiveLogSink.info(I18n.tr("log.webdav_propfind_depth", safeUri(directoryUri), DavConstants.DEPTH_0));
            verify(directoryUri);
        }

        @Override
        public WebDavListEntry readEntry(URI entryUri) throws java.io.IOException {
            // At depth 0 the self entry is not skipped, so the resource itself is the first
            // element.
            java.util.List<WebDavListEntry> entries = propFind(entryUri, DavConstants.DEPTH_0);
            return entries.isEmpty() ? null : entries.get(0);
        }

        @Override
        public void createDirectory(URI directoryUri) throws java.io.IOException {
            // prepare receives the original URI so the credentials in its user info become the
            // Authorization header, while the request line uses the stripped URI.
            HttpMkcol request = prepare(new HttpMkcol(requestUri(directoryUri)), directoryUri);
            sendExpectSuccess(request);
        }

        @Override
        public void rename(URI sourceUri, URI targetUri) throws java.io.IOException {
            // Credentials come from the source URI. The Destination URI is also stripped of user
            // info.
            HttpMove request = prepare(
                    new HttpMove(requestUri(sourceUri), requestUri(targetUri), false),
                    sourceUri
            );
            sendExpectSuccess(request);
        }

        @Override
        public void delete(URI entryUri) throws java.io.IOException {
            // A non-2xx reply to DELETE becomes an IOException in sendExpectSuccess.
            HttpDelete request = prepare(new HttpDelete(requestUri(entryUri)), entryUri);
            sendExpectSuccess(request);
        }

        @Override
        public InputStream openInput(URI fileUri) throws java.io.IOException {
            // The client and response must outlive this method while the caller reads the body.
            // They are closed by the returned stream's close(), or here on failure.
            CloseableHttpClient client = client();
            CloseableHttpResponse response = null;
            try {
                HttpGet request = prepare(new HttpGet(requestUri(fileUri)), fileUri);
                response = client.execute(request);
                int status = response.getStatusLine().getStatusCode();
                // Any status outside 2xx is turned into an exception. A 401 becomes the
                // authentication subtype.
                if (status < 200 || status >= 300) {
                    throw statusFailure("GET", status);
                }
                // Moving the response into a final local and clearing the original hands ownership
                // to the stream wrapper, so the finally block no longer closes it.
                CloseableHttpResponse openResponse = response;
                response = null;
                InputStream content = openResponse.getEntity().getContent();
                // Closing the wrapper closes the content, then the response, then the client. The
                // first failure is kept and later ones are added to it as suppressed.
                return new java.io.FilterInputStream(content) {
                    @Override
                    public void close() throws java.io.IOException {
                        java.io.IOException failure = null;
                        try {
                            super.close();
                        } catch (java.io.IOException ex) {
                            failure = ex;
                        }
                        failure = closeWithSuppression(openResponse, failure);
                        failure = closeWithSuppression(client, failure);
                        if (failure != null) {
                            throw failure;
                        }
                    }
                };
            } catch (java.io.IOException ex) {
                closeQuietly(client);
                throw ex;
            } finally {
                closeQuietly(response);
            }
        }

        @Override
        public void writeFile(URI fileUri, InputStream input) throws java.io.IOException {
            HttpPut request = prepare(new HttpPut(requestUri(fileUri)), fileUri);
            // InputStreamEntity is built without a length, so the body is streamed with unknown
            // length. Because automatic retries are disabled in client(), the stream is never
            // resent.
            request.setEntity(new InputStreamEntity(input));
            sendExpectSuccess(request);
        }

        @Override
        public WebDavCapabilities capabilities(URI rootUri) throws java.io.IOException {
            // OPTIONS replies carry the DAV compliance classes and search grammars in headers,
            // which the Jackrabbit request reads back from the response.
            HttpOptions request = prepare(new HttpOptions(requestUri(rootUri)), rootUri);
            try (CloseableHttpClient client = client(); CloseableHttpResponse response = client.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                if (status < 200 || status >= 300) {
                    throw statusFailure("OPTIONS", status);
                }
                return new WebDavCapabilities(
                        request.getDavComplianceClasses(response),
                        request.getSearchGrammars(response));
            }
        }

        @Override
        public void copy(URI sourceUri, URI targetUri, boolean overwrite) throws java.io.IOException {
            // The fourth argument, true, asks for a shallow copy. The overwrite flag is passed
            // through from the caller.
            HttpCopy request = prepare(
                    new HttpCopy(requestUri(sourceUri), requestUri(targetUri), overwrite, true),
                    sourceUri
            );
            sendExpectSuccess(request);
        }

        private static java.util.List<WebDavListEntry> propFind(URI uri, int depth) throws java.io.IOException {
            // Asks only for the properties in requestedProperties() instead of all properties.
            HttpPropfind request = prepare(
                    new HttpPropfind(requestUri(uri), DavConstants.PROPFIND_BY_PROPERTY, requestedProperties(), depth),
                    uri
            );
            try (CloseableHttpClient client = client(); CloseableHttpResponse response = client.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                // A missing resource is not an error here. Callers decide: verify throws, and
                // readEntry returns null.
                if (status == 404) {
                    return java.util.List.of();
                }
                if (status != 207 && (status < 200 || status >= 300)) {
                    throw statusFailure("PROPFIND", status);
                }
                // The self entry is dropped only for depth 1 listings. DavException from a
                // malformed body becomes an IOException with the invalid-response message.
                return parseMultiStatus(uri, request.getResponseBodyAsMultiStatus(response), depth != DavConstants.DEPTH_0);
            } catch (org.apache.jackrabbit.webdav.DavException ex) {
                throw new IOException(VfsMessages.webDavInvalidResponse(), ex);
            }
        }

        /**
         * Eight properties. Resource type, length, last-modified, creation date, etag and content
         * type feed the entry fields. Lock information only lands in the properties map.
         */
        private static org.apache.jackrabbit.webdav.property.DavPropertyNameSet requestedProperties() {
            org.apache.jackrabbit.webdav.property.DavPropertyNameSet names =
                    new org.apache.jackrabbit.webdav.property.DavPropertyNameSet();
            names.add(org.apache.jackrabbit.webdav.property.DavPropertyName.RESOURCETYPE);
            names.add(org.apache.jackrabbit.webdav.property.DavPropertyName.GETCONTENTLENGTH);
            names.add(org.apache.jackrabbit.webdav.property.DavPropertyName.GETLASTMODIFIED);
            names.add(org.apache.jackrabbit.webdav.property.DavPropertyName.CREATIONDATE);
            names.add(org.apache.jackrabbit.webdav.property.DavPropertyName.GETETAG);
            names.add(org.apache.jackrabbit.webdav.property.DavPropertyName.GETCONTENTTYPE);
            names.add(org.apache.jackrabbit.webdav.property.DavPropertyName.SUPPORTEDLOCK);
            names.add(org.apache.jackrabbit.webdav.property.DavPropertyName.LOCKDISCOVERY);
            return names;
        }

        /**
         * Shared by MKCOL, MOVE, DELETE, PUT and COPY. The status is checked before the body is
         * touched.
         */
        private static void sendExpectSuccess(org.apache.http.client.methods.HttpUriRequest request)
                throws java.io.IOException {
            try (CloseableHttpClient client = client(); CloseableHttpResponse response = client.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                if (status < 200 || status >= 300) {
                    throw statusFailure(request.getMethod(), status);
                }
                // Reads and discards the body so the response is fully consumed before it closes.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }

        /**
         * The generic return type keeps the concrete request class, so callers can still use
         * method-specific helpers afterwards.
         */
        private static <T extends org.apache.http.client.methods.HttpUriRequest> T prepare(T request, URI uri) {
            request.setHeader("User-Agent", "Tyrix WebDAV");
            request.setHeader("Accept", "*/*");
            // Null when the URI has no usable user name, in which case no Authorization header is
            // sent.
            String authorization = basicAuthorization(uri);
            if (authorization != null) {
                request.setHeader("Authorization", authorization);
            }
            return request;
        }

        private static CloseableHttpClient client() {
            // Values below 1 become 1 second. For example, 0 gives 1000 ms and 30 gives 30000 ms.
            // The same value limits connecting, socket reads and waiting for a pooled connection.
            int timeoutMillis = Math.max(1, connectionTimeoutSecondsSupplier.getAsInt()) * 1000;
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(timeoutMillis)
                    .setSocketTimeout(timeoutMillis)
                    .setConnectionRequestTimeout(timeoutMillis)
                    .build();
            // Automatic retries are off, so a failed request is reported at once and a streamed
            // PUT body is never replayed.
            return HttpClients.custom()
                    .setDefaultRequestConfig(requestConfig)
                    .disableAutomaticRetries()
                    .build();
        }

        /**
         * Splits at the first colon. "u:p:q" gives user "u" with password "p:q", and "u" alone
         * gives an empty password. A blank user name means no credentials.
         */
        private static java.net.PasswordAuthentication authentication(URI uri) {
            String userInfo = uri == null ? null : uri.getUserInfo();
            if (userInfo == null || userInfo.isBlank()) {
                return null;
            }
            int separator = userInfo.indexOf(':');
            String username = separator >= 0 ? userInfo.substring(0, separator) : userInfo;
            String password = separator >= 0 ? userInfo.substring(separator + 1) : "";
            if (username.isBlank()) {
                return null;
            }
            return new java.net.PasswordAuthentication(username, password.toCharArray());
        }

        private static String basicAuthorization(URI uri) {
            java.net.PasswordAuthentication authentication = authentication(uri);
            if (authentication == null) {
                return null;
            }
            // Standard Basic scheme: the UTF-8 bytes of "user:password" encoded as Base64.
            String credentials = authentication.getUserName() + ":" + new String(authentication.getPassword());
            return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Rebuilds the URI without user info, so credentials travel only in the header and never
         * in the request line or logs. A port of -1 stays unset.
         */
        private static URI requestUri(URI uri) {
            try {
                return new URI(
                        uri.getScheme(),
                        null,
                        uri.getHost(),
                        uri.getPort(),
                        uri.getPath(),
                        uri.getQuery(),
                        uri.getFragment()
                );
            } catch (Exception ex) {
                // Failure is reported as an unchecked IllegalArgumentException, not an
                // IOException, so it escapes the IOException handlers in callers.
                throw new IllegalArgumentException(VfsMessages.webDavInvalidUri(), ex);
            }
        }

        /**
         * A null multistatus gives an empty list. Responses rejected by parseResponse, such as the
         * self entry, are left out.
         */
        private static java.util.List<WebDavListEntry> parseMultiStatus(URI baseUri, MultiStatus multiStatus, boolean skipSelf) {
            if (multiStatus == null) {
                return java.util.List.of();
            }
            java.util.List<WebDavListEntry> entries = new java.util.ArrayList<>();
            for (MultiStatusResponse response : multiStatus.getResponses()) {
                WebDavListEntry entry = parseResponse(baseUri, response, skipSelf);
                if (entry != null) {
                    entries.add(entry);
                }
            }
            return entries;
        }

        private static WebDavListEntry parseResponse(URI baseUri, MultiStatusResponse response, boolean skipSelf) {
            String href = response.getHref();
            // A relative href is resolved against the request URI, so the name and self test below
            // work on a full path.
            URI entryUri = hrefUri(baseUri, href);
            // Paths are compared without trailing slashes. For example, base "/dav/docs/" and href
            // "/dav/docs" both become "/dav/docs" and are skipped.
            if (skipSelf && normalizedPath(entryUri).equals(normalizedPath(baseUri))) {
                return null;
            }

            String name = entryName(entryUri);
            // The root href "/" gives an empty name, so the request URI's last segment is used
            // instead.
            if (name.isBlank()) {
                name = entryName(baseUri);
            }

            // Only properties the server reported with status 200 are read. Missing ones fall back
            // to 0, the epoch or an empty string below.
            DavPropertySet properties = response.getProperties(200);
            boolean directory = isDirectory(properties, entryUri);
            long size = parseLong(propertyText(properties, DavPropertyName.GETCONTENTLENGTH));
            Instant modifiedAt = parseInstant(propertyText(properties, DavPropertyName.GETLASTMODIFIED));
            WebDavProperties webDavProperties = webDavProperties(properties);
            // Directories always report size 0 and the attribute "D", whatever content length the
            // server sent.
            return new WebDavListEntry(
                    name,
                    directory,
                    directory ? 0L : size,
                    modifiedAt,
                    directory ? "D" : "",
                    webDavProperties
            );
        }

        /**
         * A null, missing or blank path becomes "/". Trailing slashes are removed, but the root
         * stays "/".
         */
        private static String normalizedPath(URI uri) {
            String path = uri == null || uri.getPath() == null || uri.getPath().isBlank() ? "/" : uri.getPath();
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            return path;
        }

        /**
         * A blank or malformed href falls back to the base URI, so in a listing it is treated as
         * the self entry and dropped.
         */
        private static URI hrefUri(URI baseUri, String href) {
            if (href == null || href.isBlank()) {
                return baseUri;
            }
            try {
                URI uri = URI.create(href.trim());
                return uri.isAbsolute() ? uri : baseUri.resolve(uri);
            } catch (IllegalArgumentException ex) {
                return baseUri;
            }
        }

        /**
         * Takes the last segment after removing trailing slashes. For example, "/a/b/" gives "b"
         * and "/" gives "".
         */
        private static String entryName(URI uri) {
            // URI.getPath() is already percent-decoded
            String path = uri == null || uri.getPath() == null ? "" : uri.getPath();
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            int slash = path.lastIndexOf('/');
            return slash >= 0 ? path.substring(slash + 1) : path;
        }

        /**
         * Three tests in order: the parsed resource type, then the property's text form, then a
         * trailing slash on the href path.
         */
        private static boolean isDirectory(DavPropertySet properties, URI entryUri) {
            DavProperty<?> property = properties == null
                    ? null
                    : properties.get(DavPropertyName.RESOURCETYPE);
            if (property instanceof ResourceType resourceType) {
                for (int resourceTypeValue : resourceType.getResourceTypes()) {
                    // 1 marks a collection resource type
                    if (resourceTypeValue == 1) {
                        return true;
                    }
                }
            }
            // Covers servers whose resource type was not parsed into a ResourceType but still
            // mentions a collection in its value.
            Object value = property == null ? null : property.getValue();
            if (value != null && value.toString().toLowerCase(Locale.ROOT).contains("collection")) {
                return true;
            }
            // A last resort for replies without a usable resource type: an href ending in a slash
            // is taken to be a directory.
            String path = entryUri == null ? "" : entryUri.getPath();
            return path != null && path.endsWith("/");
        }

        /**
         * Every property with a name is stored by the name's text form, in the set's iteration
         * order. Etag, content type and creation date are also copied into dedicated fields.
         */
        private static WebDavProperties webDavProperties(DavPropertySet properties) {
            if (properties == null) {
                return WebDavProperties.empty();
            }
            Map<String, String> values = new LinkedHashMap<>();
            for (DavProperty<?> property : properties) {
                if (property != null && property.getName() != null) {
                    values.put(property.getName().toString(), propertyText(property));
                }
            }
            return new WebDavProperties(
                    propertyText(properties, DavPropertyName.GETETAG),
                    propertyText(properties, DavPropertyName.GETCONTENTTYPE),
                    parseInstant(propertyText(properties, DavPropertyName.CREATIONDATE)),
                    values
            );
        }

        private static String propertyText(DavPropertySet properties, DavPropertyName propertyName) {
            DavProperty<?> property = properties == null ? null : properties.get(propertyName);
            return propertyText(property);
        }

        /**
         * A missing property or value gives the empty string, so the value map never holds null.
         */
        private static String propertyText(DavProperty<?> property) {
            Object value = property == null ? null : property.getValue();
            return value == null ? "" : value.toString().trim();
        }

        /**
         * A blank or non-numeric length gives 0 instead of failing the whole listing.
         */
        private static long parseLong(String text) {
            if (text == null || text.isBlank()) {
                return 0L;
            }
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException ex) {
                return 0L;
            }
        }

        /**
         * Tries an ISO-8601 instant first, the usual form of creationdate, then RFC 1123, the
         * usual form of getlastmodified. Text matching neither gives the epoch.
         */
        private static Instant parseInstant(String text) {
            if (text == null || text.isBlank()) {
                return Instant.EPOCH;
            }
            try {
                return Instant.parse(text.trim());
            } catch (java.time.format.DateTimeParseException ignored) {
                try {
                    return java.time.ZonedDateTime.parse(
                            text.trim(),
                            java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                    ).toInstant();
                } catch (java.time.format.DateTimeParseException ignoredAgain) {
                    return Instant.EPOCH;
                }
            }
        }

        /**
         * The message includes the method and status. Only 401 becomes the authentication subtype,
         * which isAuthenticationFailure and callers can then recognise.
         */
        private static java.io.IOException statusFailure(String method, int status) {
            String message = I18n.tr("error.webdav_http_failed", method, status);
            return status == 401 ? new WebDavAuthenticationException(message, null) : new IOException(message);
        }

        /**
         * Used only for log lines. Like requestUri, it can throw IllegalArgumentException on an
         * unbuildable URI.
         */
        private static String safeUri(URI uri) {
            return requestUri(uri).toString();
        }

        /**
         * Used on failure paths, where a close error must not hide the original exception.
         */
        private static void closeQuietly(java.io.Closeable closeable) {
            if (closeable == null) {
                return;
            }
            try {
                closeable.close();
            } catch (java.io.IOException ignored) {
                // ignore secondary close failures
            }
        }

        /**
         * Returns the first failure. A later close error is attached to it as suppressed, or
         * becomes the failure if none was pending.
         */
        private static java.io.IOException closeWithSuppression(
                java.io.Closeable closeable,
                java.io.IOException failure
        ) {
            if (closeable == null) {
                return failure;
            }
            try {
                closeable.close();
            } catch (java.io.IOException ex) {
                if (failure == null) {
                    failure = ex;
                } else {
                    failure.addSuppressed(ex);
                }
            }
            return failure;
        }
    }

}
