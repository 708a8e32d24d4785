/*
 * Adapts a remote server reached by URI to the EntryProvider interface by turning URI strings and
 * connection specs into PanelLocation and EntryRef values that share one HANDLE holding a panel
 * id, a connection id and a URI. Each public operation first resolves that handle with handleOf
 * and checks its arguments, then hands the work to an abstract hook that a subclass implements for
 * listing, reading entries, writing, deleting and verifying. Paths follow one convention: a
 * directory path ends in "/", and each derived URI is rebuilt from a base URI's scheme, user info,
 * host and port plus a new path, with no query or fragment. Stable keys are providerId plus the
 * normalized URI, so the same remote address gives the same key across listings.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.remote.RemoteConnectionSpec;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * SPEC describes a connection (host, port, username, password, path, toUri), LIST_ENTRY is the raw
 * record a subclass lists or reads, and HANDLE is the per-location address that handleOf recovers
 * from locations and entries.
 */
abstract class AbstractRemoteUriEntryProvider<SPEC extends RemoteConnectionSpec, LIST_ENTRY, HANDLE extends AbstractRemoteUriEntryProvider.RemoteHandle>
        implements EntryProvider {
    /**
     * Prefix of every stable key, so keys from different providers cannot collide.
     */
    private final String providerId;
    /**
     * Default scheme for accepting parsed URIs, rebuilding them and showing them; subclasses may
     * widen each use through the overridable scheme hooks.
     */
    private final String scheme;
    /**
     * Port assumed when a spec has none; it lets sameEndpoint treat an explicit default port and
     * an absent port as equal.
     */
    private final int defaultPort;

    protected AbstractRemoteUriEntryProvider(String providerId, String scheme, int defaultPort) {
        this.providerId = providerId;
        this.scheme = scheme;
        this.defaultPort = defaultPort;
    }

    @Override
    public final String id() {
        return providerId;
    }

    /**
     * Returns null for blank, malformed, wrong-scheme or hostless input; otherwise the path is
     * forced into directory form, so "/a" becomes "/a/", and the location has empty panel and
     * connection ids, meaning it is not yet bound to a panel.
     */
    public final PanelLocation locationFromUri(String uri) {
        URI parsedUri = parseUri(uri);
        if (parsedUri == null) {
            return null;
        }
        return toLocation("", "", rebuildUri(parsedUri, normalizeDirectoryPath(parsedUri.getPath())));
    }

    /**
     * A password typed into the edited text always wins and starts a fresh connection; without
     * one, if the edit keeps the current scheme, host, port and username, the current password and
     * the current handle's panel and connection ids are kept, so editing only the path stays on
     * the same connection.
     */
    public final PanelLocation locationFromEditedDisplayPath(String uri, PanelLocation currentLocation) {
        URI editedUri = parseUri(uri);
        if (editedUri == null) {
            return null;
        }

        SPEC editedSpec = connectionSpecFromUri(editedUri);
        // Relies on connectionSpecFromUri returning a spec whose password is non-null, empty when
        // the URI carries none.
        if (!editedSpec.password().isBlank()) {
            return locationFromConnection(editedSpec);
        }

        SPEC currentSpec = connectionSpec(currentLocation);
        HANDLE currentHandle = handleOf(currentLocation);
        if (currentSpec == null || currentHandle == null || !sameEndpoint(currentSpec, editedSpec)) {
            return locationFromConnection(editedSpec);
        }

        // Example: current spec for user alice on host h with password pw, edited text pointing
        // alice at h with path /tmp; the merged spec has host h, user alice, password pw and path
        // /tmp.
        SPEC effectiveSpec = mergeEditedConnectionSpec(currentSpec, editedSpec);
        URI effectiveUri = effectiveSpec.toUri();
        if (effectiveUri == null) {
            return null;
        }
        return toLocation(currentHandle.panelId(), currentHandle.connectionId(),
                rebuildUri(effectiveUri, normalizeDirectoryPath(effectiveUri.getPath())));
    }

    public final PanelLocation locationFromConnection(SPEC spec) {
        URI parsedUri = spec == null ? null : spec.toUri();
        if (parsedUri == null) {
            return null;
        }
        return locationFromConnectionSpec(spec, rebuildUri(parsedUri, normalizeDirectoryPath(parsedUri.getPath())));
    }

    public final SPEC connectionSpec(String uri) {
        URI parsedUri = parseUri(uri);
        return parsedUri == null ? null : connectionSpecFromUri(parsedUri);
    }

    public final SPEC connectionSpec(PanelLocation location) {
        HANDLE handle = handleOf(location);
        return handle == null ? null : connectionSpecFromHandle(handle);
    }

    /**
     * Checks in two stages: the spec-level hook may settle it on its own by returning true;
     * otherwise a location is built and verifyRemote runs against its handle. Failures from either
     * stage pass through convertVerificationFailure, so authentication and timeout errors reach
     * the caller as the subclass's own exception types.
     */
    public final void verifyConnection(SPEC spec) throws IOException {
        try {
            if (verifyConnectionSpec(spec)) {
                return;
            }
        } catch (IOException ex) {
            throw convertVerificationFailure(ex);
        }
        PanelLocation location = locationFromConnection(spec);
        HANDLE handle = handleOf(location);
        if (handle == null) {
            throw new IOException(invalidConnectionMessage());
        }
        try {
            verifyRemote(handle);
        } catch (IOException ex) {
            throw convertVerificationFailure(ex);
        }
    }

    /**
     * Default of false makes verifyConnection always fall through to the handle-based verifyRemote
     * check.
     */
    protected boolean verifyConnectionSpec(SPEC spec) throws IOException {
        return false;
    }

    /**
     * By default the spec is rebuilt only from the handle's URI, so it holds exactly what that URI
     * carries.
     */
    protected SPEC connectionSpecFromHandle(HANDLE handle) {
        return handle == null ? null : connectionSpecFromUri(handle.uri());
    }

    /**
     * Keeps everything from the edited spec except the password, which comes from the current one.
     */
    protected SPEC mergeEditedConnectionSpec(SPEC currentSpec, SPEC editedSpec) {
        return buildConnectionSpec(editedSpec.host(), editedSpec.port(), editedSpec.username(), currentSpec.password(),
                editedSpec.remotePath());
    }

    /**
     * Default ignores the spec and returns an unbound location; the spec parameter is there for
     * overrides.
     */
    protected PanelLocation locationFromConnectionSpec(SPEC spec, URI normalizedUri) {
        return toLocation("", "", normalizedUri);
    }

    interface RemoteHandle {
        String panelId();

        String connectionId();

        URI uri();

        /**
         * Decides purely from the URI path: "/a/b" is a file, while "/a/b/", a blank path or no
         * path count as directories.
         */
        default boolean isDirectory() {
            String path = uri().getPath();
            return path == null || path.isBlank() || path.endsWith("/");
        }
    }

    @Override
    public final List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        HANDLE handle = handleOf(location);
        if (handle == null) {
            return List.of();
        }

        List<FileItem> items = new ArrayList<>();
        PanelLocation parent = parentOf(location);
        if (parent != null) {
            items.add(FileItem.parent(parent.asEntry(), parent));
        }
        for (LIST_ENTRY entry : listEntries(handle)) {
            if (!shouldIncludeEntry(entry, showHiddenFiles)) {
                continue;
            }
            items.add(toFileItem(handle, entry));
        }
        // Booleans sort false before true, so reversed() is what brings directories to the top.
        items.sort(Comparator.comparing(FileItem::directory).reversed()
                .thenComparing(item -> item.directory() ? "" : item.extension().toLowerCase(Locale.ROOT))
                .thenComparing(item -> item.name().toLowerCase(Locale.ROOT)));
        return items;
    }

    @Override
    public final Optional<String> changeToken(PanelLocation location, boolean showHiddenFiles) throws IOException {
        HANDLE handle = handleOf(location);
        if (handle == null || !canReuseHandle(handle)) {
            return Optional.empty();
        }
        List<FileItem> items = new ArrayList<>();
        for (LIST_ENTRY entry : listEntries(handle)) {
            if (!shouldIncludeEntry(entry, showHiddenFiles)) {
                continue;
            }
            items.add(toFileItem(handle, entry));
        }
        return Optional.of(itemsChangeToken(items));
    }

    @Override
    public final boolean supportsChangePolling(PanelLocation location) {
        HANDLE handle = handleOf(location);
        return handle != null && canReuseHandle(handle);
    }

    @Override
    public final List<FileItem> listChildren(EntryRef directoryEntry, boolean showHiddenFiles) throws IOException {
        HANDLE handle = handleOf(directoryEntry);
        if (handle == null || !handle.isDirectory()) {
            return List.of();
        }
        List<FileItem> children = new ArrayList<>();
        for (LIST_ENTRY entry : listEntries(handle)) {
            if (!shouldIncludeEntry(entry, showHiddenFiles)) {
                continue;
            }
            children.add(toOperationFileItem(handle, entry));
        }
        return children;
    }

    @Override
    public final PanelLocation parentOf(PanelLocation location) {
        // parentOfHandle returns null for a null handle, so an unknown location simply has no
        // parent.
        return parentOfHandle(handleOf(location));
    }

    @Override
    public final PanelLocation parentOf(EntryRef entry) {
        return parentOfHandle(handleOf(entry));
    }

    @Override
    public final PanelLocation locationForEntry(EntryRef entry) {
        HANDLE handle = handleOf(entry);
        if (handle == null || !handle.isDirectory()) {
            return null;
        }
        return toLocation(handle.panelId(), handle.connectionId(), handle.uri());
    }

    @Override
    public final EntryRef findChild(PanelLocation directory, String childName) throws IOException {
        HANDLE directoryHandle = handleOf(directory);
        if (directoryHandle == null || childName == null || childName.isBlank()) {
            return null;
        }
        URI childUri = rebuildUri(directoryHandle.uri(), childPath(directoryHandle.uri().getPath(), childName, false));
        LIST_ENTRY child = readEntry(newHandle(directoryHandle.panelId(), directoryHandle.connectionId(), childUri));
        if (child == null) {
            // Not found as a file path; retry with a trailing slash as a directory path.
            URI childDirectoryUri = rebuildUri(directoryHandle.uri(),
                    childPath(directoryHandle.uri().getPath(), childName, true));
            child = readEntry(newHandle(directoryHandle.panelId(), directoryHandle.connectionId(), childDirectoryUri));
            if (child != null && entryIsDirectory(child)) {
                childUri = childDirectoryUri;
            }
        }
        if (child == null) {
            return null;
        }
        // The final URI uses the server's spelling of the name and the entry's own directory flag,
        // so a child found as "docs" that is a directory gets the path "<parent>/docs/" with the
        // trailing slash.
        childUri = rebuildUri(directoryHandle.uri(),
                childPath(directoryHandle.uri().getPath(), entryName(child), entryIsDirectory(child)));
        return new EntryRef(this, newHandle(directoryHandle.panelId(), directoryHandle.connectionId(), childUri),
                stableKey(childUri), null);
    }

    @Override
    public final PanelLocation childDirectoryLocation(PanelLocation directory, String childName) {
        HANDLE handle = handleOf(directory);
        if (handle == null || childName == null || childName.isBlank()) {
            return null;
        }
        URI childUri = rebuildUri(handle.uri(), childPath(handle.uri().getPath(), childName, true));
        return toLocation(handle.panelId(), handle.connectionId(), childUri);
    }

    @Override
    public final void createDirectory(PanelLocation directory, String name) throws IOException {
        HANDLE handle = handleOf(directory);
        // Null handle, null or blank name all fail with the destination message before any remote
        // call.
        if (handle == null || name == null || name.isBlank()) {
            throw new IOException(invalidDestinationMessage());
        }
        createDirectoryHandle(handle, name);
    }

    @Override
    public final void rename(EntryRef entry, String newName) throws IOException {
        HANDLE handle = handleOf(entry);
        // Null handle, null or blank new name all fail with the source message before any remote
        // call.
        if (handle == null || newName == null || newName.isBlank()) {
            throw new IOException(invalidSourceMessage());
        }
        renameHandle(handle, newName);
    }

    @Override
    public final void delete(EntryRef entry) throws IOException {
        HANDLE handle = handleOf(entry);
        if (handle == null) {
            throw new IOException(invalidSourceMessage());
        }
        deleteHandle(handle);
    }

    @Override
    public final InputStream openInput(EntryRef entry) throws IOException {
        HANDLE handle = handleOf(entry);
        // Directory handles are refused here, so openInputUri only ever receives file handles.
        if (handle == null || handle.isDirectory()) {
            throw new IOException(invalidSourceMessage());
        }
        return openInputUri(handle);
    }

    @Override
    public final void writeFile(PanelLocation directory, String fileName, InputStream input) throws IOException {
        HANDLE directoryHandle = handleOf(directory);
        if (directoryHandle == null || fileName == null || fileName.isBlank()) {
            throw new IOException(invalidDestinationMessage());
        }
        // The target path has no trailing slash, so the written child is addressed as a file under
        // the directory.
        HANDLE childHandle = newHandle(directoryHandle.panelId(), directoryHandle.connectionId(),
                rebuildUri(directoryHandle.uri(), childPath(directoryHandle.uri().getPath(), fileName, false)));
        writeFileUri(childHandle, input);
    }

    @Override
    public final String displayEntryPath(EntryRef entry) {
        HANDLE handle = handleOf(entry);
        // Without a handle the interface default is used; with one, the shown path drops any
        // password from the URI.
        return handle == null ? EntryProvider.super.displayEntryPath(entry) : displayUri(handle.uri());
    }

    @Override
    public final PanelLocation bindLocationToPanel(PanelLocation location, String panelId) throws IOException {
        HANDLE handle = handleOf(location);
        // A null panel id is passed on as "", and a location with no handle is returned unchanged.
        return handle == null ? location : bindHandleToPanel(handle, panelId == null ? "" : panelId);
    }

    @Override
    public final void releaseLocation(PanelLocation location, String panelId) {
        HANDLE handle = handleOf(location);
        if (handle == null) {
            return;
        }
        // Uses the same null-to-"" panel id rule as bindLocationToPanel so binding and releasing
        // see matching ids.
        releaseHandle(handle, panelId == null ? "" : panelId);
    }

    @Override
    public final String connectionId(PanelLocation location) {
        HANDLE handle = handleOf(location);
        return handle == null ? "" : handle.connectionId();
    }

    @Override
    public final String connectionId(EntryRef entry) {
        HANDLE handle = handleOf(entry);
        return handle == null ? "" : handle.connectionId();
    }

    @Override
    public final String detailsRef(PanelLocation location) {
        HANDLE handle = handleOf(location);
        return handle == null ? "" : detailsRef(handle);
    }

    @Override
    public final String detailsRef(EntryRef entry) {
        HANDLE handle = handleOf(entry);
        return handle == null ? "" : detailsRef(handle);
    }

    @Override
    public final boolean canReuseLocationHandle(PanelLocation location) {
        HANDLE handle = handleOf(location);
        // Without a handle this answers true; only a handle that canReuseHandle rejects gives
        // false.
        return handle == null || canReuseHandle(handle);
    }

    protected abstract SPEC connectionSpecFromUri(URI uri);

    protected abstract SPEC buildConnectionSpec(String host, Integer port, String username, String password,
            String remotePath);

    protected abstract HANDLE newHandle(String panelId, String connectionId, URI uri);

    protected abstract HANDLE handleOf(PanelLocation location);

    protected abstract HANDLE handleOf(EntryRef entry);

    protected abstract String invalidConnectionMessage();

    protected abstract String invalidSourceMessage();

    protected abstract String invalidDestinationMessage();

    protected abstract IOException authenticationException(String message, IOException cause);

    protected abstract IOException timeoutException(String message, IOException cause);

    protected abstract PanelLocation bindHandleToPanel(HANDLE handle, String panelId) throws IOException;

    protected void releaseHandle(HANDLE handle, String panelId) {
    }

    protected String detailsRef(HANDLE handle) {
        return "";
    }

    protected boolean canReuseHandle(HANDLE handle) {
        return true;
    }

    protected boolean hasParent(HANDLE handle) {
        return true;
    }

    protected abstract List<LIST_ENTRY> listEntries(HANDLE handle) throws IOException;

    protected abstract void verifyRemote(HANDLE handle) throws IOException;

    protected abstract LIST_ENTRY readEntry(HANDLE handle) throws IOException;

    protected abstract String entryName(LIST_ENTRY entry);

    protected abstract boolean entryIsDirectory(LIST_ENTRY entry);

    protected abstract FileItem toFileItem(HANDLE parentHandle, LIST_ENTRY entry);

    protected FileItem toOperationFileItem(HANDLE parentHandle, LIST_ENTRY entry) {
        return toFileItem(parentHandle, entry);
    }

    protected abstract void createDirectoryHandle(HANDLE parentHandle, String name) throws IOException;

    protected abstract void renameHandle(HANDLE handle, String newName) throws IOException;

    protected abstract void deleteHandle(HANDLE handle) throws IOException;

    protected abstract InputStream openInputUri(HANDLE handle) throws IOException;

    protected abstract void writeFileUri(HANDLE handle, InputStream input) throws IOException;

    protected abstract boolean isAuthenticationFailure(IOException ex);

    protected abstract boolean isTimeoutFailure(IOException ex);

    protected final boolean sameEndpoint(SPEC left, SPEC right) {
        // Host compares case-insensitively, username case-sensitively, and ports after defaulting,
        // so a spec with no port matches one whose port equals the default for its scheme.
        return left != null && right != null
                && sameScheme(left, right)
                && left.host().equalsIgnoreCase(right.host())
                && effectivePort(left) == effectivePort(right)
                && left.username().equals(right.username());
    }

    protected final int effectivePort(SPEC spec) {
        // A null spec or a spec with no port gets the default port of its scheme, which schemeOf
        // falls back to the provider scheme for.
        return spec == null || spec.port() == null ? defaultPortForScheme(schemeOf(spec)) : spec.port();
    }

    protected final FileItem buildFileItem(String panelId, String connectionId, URI parentUri, String name,
            long sizeBytes, Instant modifiedAt, String attributes, boolean directory) {
        return buildFileItem(panelId, connectionId, parentUri, name, sizeBytes, modifiedAt, attributes, directory, true);
    }

    /**
     * With includeNavigationTarget false the item is built directly with no navigation target, the
     * name (or "" when null) in both name slots, an empty string after them and null attributes
     * turned into ""; otherwise FileItem.from is used, and only directories get a navigation
     * target.
     */
    protected final FileItem buildFileItem(String panelId, String connectionId, URI parentUri, String name,
            long sizeBytes, Instant modifiedAt, String attributes, boolean directory, boolean includeNavigationTarget) {
        // The child path takes a trailing slash only for directories, matching what
        // RemoteHandle.isDirectory later reads back.
        URI childUri = rebuildUri(parentUri, childPath(parentUri.getPath(), name, directory));
        EntryRef entryRef = new EntryRef(this, newHandle(panelId, connectionId, childUri), stableKey(childUri), null);
        PanelLocation navigationTarget = includeNavigationTarget && directory
                ? toLocation(panelId, connectionId, childUri)
                : null;
        if (!includeNavigationTarget) {
            String safeName = name == null ? "" : name;
            return new FileItem(
                    entryRef,
                    null,
                    null,
                    safeName,
                    safeName,
                    "",
                    sizeBytes,
                    modifiedAt,
                    attributes == null ? "" : attributes,
                    directory);
        }
        return FileItem.from(entryRef, navigationTarget, name, sizeBytes, modifiedAt, attributes, directory);
    }

    protected final PanelLocation toLocation(String panelId, String connectionId, URI uri) {
        // The location and its own EntryRef share one handle, so both resolve to the same URI and
        // ids.
        HANDLE handle = newHandle(panelId, connectionId, uri);
        EntryRef entry = new EntryRef(this, handle, stableKey(uri), null);
        return new PanelLocation(this, handle, displayUri(uri), null, entry);
    }

    protected final String stableKey(URI uri) {
        // URI.normalize removes "." and ".." segments, so "/a/./b/" and "/a/b/" produce the same
        // key.
        return providerId + ":" + uri.normalize();
    }

    /**
     * Each item becomes one line of stable key, name, size, modified time and directory flag; the
     * lines are sorted so listing order does not change the token, and the item count heads the
     * text, e.g. two items give "count=2\n<line1>\n<line2>". A null item adds an empty line.
     */
    private static String itemsChangeToken(List<FileItem> items) {
        List<FileItem> effectiveItems = items == null ? List.of() : items;
        return effectiveItems.stream()
                .map(item -> item == null
                        ? ""
                        : item.stableKey() + "|" + item.fileName() + "|" + item.sizeBytes() + "|"
                        + item.modifiedAt() + "|" + item.directory())
                .sorted()
                .reduce("count=" + effectiveItems.size(), (left, right) -> left + "\n" + right);
    }

    /**
     * Only the user part of user info is kept, so a URI with user alice, password pw, host h, port
     * 2222 and path /x shows as "alice@h:2222/x" after the scheme; a blank path shows as "/".
     */
    protected final String displayUri(URI uri) {
        String authority = uri.getHost() == null ? "" : uri.getHost();
        if (uri.getPort() >= 0) {
            authority += ":" + uri.getPort();
        }
        String userInfo = uri.getUserInfo();
        if (userInfo != null && !userInfo.isBlank()) {
            String user = userInfo.contains(":") ? userInfo.substring(0, userInfo.indexOf(':')) : userInfo;
            authority = user + "@" + authority;
        }
        String path = uri.getPath() == null || uri.getPath().isBlank() ? "/" : uri.getPath();
        return displayScheme(uri) + "://" + authority + path;
    }

    /**
     * Input is trimmed; null, blank, syntactically invalid text, an unsupported scheme or a
     * missing host all give null instead of an exception.
     */
    protected final URI parseUri(String uri) {
        if (uri == null || uri.isBlank()) {
            return null;
        }
        try {
            URI parsedUri = URI.create(uri.trim());
            if (!supportsUriScheme(parsedUri.getScheme()) || parsedUri.getHost() == null || parsedUri.getHost().isBlank()) {
                return null;
            }
            return parsedUri;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * The multi-argument URI constructor quotes characters such as spaces in the path and rejects
     * a relative path when a host is present, so callers pass paths starting with "/"; query and
     * fragment are always dropped. Any failure becomes an IllegalArgumentException naming the
     * upper-cased scheme.
     */
    protected final URI rebuildUri(URI baseUri, String path) {
        String rebuiltScheme = rebuildScheme(baseUri);
        try {
            return new URI(rebuiltScheme, baseUri.getUserInfo(), baseUri.getHost(), baseUri.getPort(), path, null, null);
        } catch (Exception ex) {
            throw new IllegalArgumentException(VfsMessages.remoteUriInvalid(rebuiltScheme.toUpperCase(Locale.ROOT)), ex);
        }
    }

    /**
     * Overridable so a subclass can accept more than one scheme.
     */
    protected boolean supportsUriScheme(String uriScheme) {
        return scheme.equalsIgnoreCase(uriScheme);
    }

    protected String rebuildScheme(URI baseUri) {
        return scheme;
    }

    protected String displayScheme(URI uri) {
        return scheme;
    }

    /**
     * The scheme argument is ignored by default, so every scheme shares defaultPort unless
     * overridden.
     */
    protected int defaultPortForScheme(String uriScheme) {
        return defaultPort;
    }

    protected boolean sameScheme(SPEC left, SPEC right) {
        return schemeOf(left).equalsIgnoreCase(schemeOf(right));
    }

    /**
     * Falls back to the provider's scheme when the spec is null, has no URI or its URI has no
     * scheme.
     */
    protected String schemeOf(SPEC spec) {
        URI uri = spec == null ? null : spec.toUri();
        String uriScheme = uri == null ? null : uri.getScheme();
        return uriScheme == null || uriScheme.isBlank() ? scheme : uriScheme;
    }

    /**
     * Example: "/a/b/" is trimmed to "/a/b", the last slash is at index 2, giving "/a/"; "/a"
     * becomes "/a/", then "/a", slash at 0, giving "/". The root, a blank path or a handle the
     * subclass marks as having no parent yields null.
     */
    protected final PanelLocation parentOfHandle(HANDLE handle) {
        if (handle == null) {
            return null;
        }
        if (!hasParent(handle)) {
            return null;
        }
        String path = handle.uri().getPath();
        if (path == null || "/".equals(path) || path.isBlank()) {
            return null;
        }
        String normalized = normalizeDirectoryPath(path);
        if (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        int lastSlash = normalized.lastIndexOf('/');
        String parentPath = lastSlash <= 0 ? "/" : normalized.substring(0, lastSlash + 1);
        return toLocation(handle.panelId(), handle.connectionId(), rebuildUri(handle.uri(), parentPath));
    }

    /**
     * Drops "." and ".." self and parent records; any other name starting with "." counts as
     * hidden and is kept only when showHiddenFiles is true.
     */
    protected boolean shouldIncludeEntry(LIST_ENTRY entry, boolean showHiddenFiles) {
        String name = entryName(entry);
        if (entry == null || name == null || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        return showHiddenFiles || !name.startsWith(".");
    }

    /**
     * Authentication is tested before timeout, so an error matching both is reported as
     * authentication; anything else is returned unchanged.
     */
    protected IOException convertVerificationFailure(IOException ex) {
        if (isAuthenticationFailure(ex)) {
            return authenticationException(rootCauseMessage(ex), ex);
        }
        if (isTimeoutFailure(ex)) {
            return timeoutException(rootCauseMessage(ex), ex);
        }
        return ex;
    }

    /**
     * Examples: null or "" gives "/", "a" gives "/a/", "/a/" stays as it is.
     */
    protected static String normalizeDirectoryPath(String path) {
        if (path == null || path.isBlank()) {
            return "/";
        }
        String normalized = path.startsWith("/") ? path : "/" + path;
        if (!normalized.endsWith("/")) {
            normalized = normalized + "/";
        }
        return normalized;
    }

    /**
     * Joins without encoding or checking the name; parent "/x" and name "y" give "/x/y" for a file
     * and "/x/y/" for a directory.
     */
    protected static String childPath(String parentPath, String name, boolean directory) {
        String normalizedParent = normalizeDirectoryPath(parentPath);
        String childPath = normalizedParent + name;
        return directory ? normalizeDirectoryPath(childPath) : childPath;
    }

    /**
     * Walks to the deepest cause and uses its message; if that message is missing or blank, the
     * simple class name of the outer throwable is returned instead, and "" for null.
     */
    protected static String rootCauseMessage(Throwable throwable) {
        Throwable cause = throwable;
        while (cause != null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause == null || cause.getMessage() == null || cause.getMessage().isBlank()
                ? (throwable == null ? "" : throwable.getClass().getSimpleName())
                : cause.getMessage();
    }
}
