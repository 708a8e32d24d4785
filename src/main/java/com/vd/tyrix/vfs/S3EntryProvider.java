/*
 * Presents S3 buckets as browsable panel locations and entries. Each location or entry carries a
 * private S3Handle that holds the connection spec, bucket, key and a directory flag. Public
 * methods unwrap that handle, derive keys with the static key helpers, and pass network work to an
 * S3Transport; the default transport builds a fresh SDK client for each call. Directories are
 * emulated with "/"-delimited key prefixes. Transport IOExceptions pass through convertFailure,
 * which turns 401/403 responses and timeouts into dedicated exception types.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.remote.RemoteConnectionLogSink;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntSupplier;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.ApiCallAttemptTimeoutException;
import software.amazon.awssdk.core.exception.ApiCallTimeoutException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;

public final class S3EntryProvider implements EntryProvider {
	public static final String ID = "s3";
	/**
	 * Writes whose stream holds at most 8 MiB (8,388,608 bytes) go out as one put. Larger streams
	 * are uploaded in parts of this size. Each part is buffered fully in memory before it is sent.
	 */
	private static final int MULTIPART_PART_SIZE = 8 * 1024 * 1024;
	/**
	 * Maximum number of keys sent in one deleteObjects request by deletePrefix.
	 */
	private static final int DELETE_BATCH_SIZE = 1000;

	private final S3Transport transport;
	/**
	 * Static, so the supplier is shared by every instance even though its setter is an instance
	 * method. It is read each time AwsS3Transport builds a client.
	 */
	private static volatile IntSupplier connectionTimeoutSecondsSupplier = () -> 10;

	public S3EntryProvider() {
		this(S3Transport.SYSTEM);
	}

	/**
	 * Lets another transport be supplied; null falls back to the shared SDK-backed transport.
	 */
	S3EntryProvider(S3Transport transport) {
		this.transport = transport == null ? S3Transport.SYSTEM : transport;
	}

	/**
	 * Replaces the timeout for all instances at once. Null restores the 10-second default, and the
	 * client clamps values below 1 up to 1 second.
	 */
	public void setConnectionTimeoutSecondsSupplier(IntSupplier supplier) {
		connectionTimeoutSecondsSupplier = supplier == null ? () -> 10 : supplier;
	}

	@Override
	public String id() {
		return ID;
	}

	@Override
	public Set<EntryCapability> capabilities(PanelLocation location) {
		return EnumSet.of(EntryCapability.MUTATE, EntryCapability.DELETE, EntryCapability.SEARCH,
				EntryCapability.PREVIEW, EntryCapability.EXTERNAL_OPEN, EntryCapability.EDIT_PATH);
	}

	/**
	 * Returns null instead of throwing when the spec has no URI or its remote path names no
	 * bucket, and makes no network call. The handle has empty panel, connection and details ids
	 * and is always a directory.
	 */
	public PanelLocation locationFromConnection(S3ConnectionSpec spec) {
		if (spec == null || spec.toUri() == null)
			return null;
		ParsedS3Path path = parseRemotePath(spec.remotePath());
		if (path.bucket().isBlank())
			return null;
		return toLocation(new S3Handle("", "", "", spec, path.bucket(), path.key(), true));
	}

	public PanelLocation locationFromEditedDisplayPath(String displayPath, PanelLocation currentLocation) {
		URI uri = parseUri(displayPath);
		if (uri == null)
			return null;
		S3ConnectionSpec spec = S3ConnectionSpec.fromUri(uri);
		S3ConnectionSpec currentSpec = connectionSpec(currentLocation);
		// Only a blank password triggers the merge, so a typed password always wins over the
		// current one.
		if (currentSpec != null && spec.password().isBlank() && sameEndpointWithoutPath(currentSpec, spec)) {
			spec = new S3ConnectionSpec(spec.endpointScheme(), spec.host(), spec.port(), spec.username(),
					currentSpec.password(), spec.remotePath(), queryContains(uri, "region") ? spec.region() : currentSpec.region(),
					queryContains(uri, "pathStyle") ? spec.pathStyleAccess() : currentSpec.pathStyleAccess());
		}
		PanelLocation location = locationFromConnection(spec);
		S3Handle currentHandle = handleOf(currentLocation);
		S3Handle handle = handleOf(location);
		// When the new spec still points at the same endpoint, the panel, connection and details
		// ids carry over, so the panel stays tied to its existing connection. currentSpec is
		// non-null here because currentHandle is.
		if (currentHandle != null && handle != null && sameEndpointWithoutPath(currentSpec, spec)) {
			return toLocation(handle.withPanel(currentHandle.panelId(), currentHandle.connectionId(), currentHandle.detailsRef()));
		}
		return location;
	}

	/**
	 * Rebuilds the spec with its remote path pointing at the handle's bucket and key, always as a
	 * directory path: bucket "b", key "a/x" gives "/b/a/x/".
	 */
	public S3ConnectionSpec connectionSpec(PanelLocation location) {
		S3Handle handle = handleOf(location);
		return handle == null ? null : specFor(handle);
	}

	public void verifyConnection(S3ConnectionSpec spec) throws IOException {
		verifyConnection(spec, RemoteConnectionLogSink.NONE);
	}

	/**
	 * parsedPathFor throws before any network call when the spec is invalid or has no bucket. Only
	 * then does the transport check the bucket and prefix.
	 */
	public void verifyConnection(S3ConnectionSpec spec, RemoteConnectionLogSink log) throws IOException {
		ParsedS3Path path = parsedPathFor(spec);
		try {
			transport.verify(spec, path.bucket(), directoryPrefix(path.key()), log == null ? RemoteConnectionLogSink.NONE : log);
		} catch (IOException ex) {
			throw convertFailure(ex);
		}
	}

	/**
	 * Verification runs first, so no location is returned unless the check succeeded. detailsRef
	 * fills both the connection id and the details ref of the new handle.
	 */
	public PanelLocation connect(S3ConnectionSpec spec, String panelId, String detailsRef, RemoteConnectionLogSink log) throws IOException {
		verifyConnection(spec, log);
		ParsedS3Path path = parsedPathFor(spec);
		RemoteConnectionLogSink sink = log == null ? RemoteConnectionLogSink.NONE : log;
		sink.info(I18n.tr("log.s3_endpoint_verified"));
		return toLocation(new S3Handle(panelId == null ? "" : panelId, detailsRef == null ? "" : detailsRef,
				detailsRef == null ? "" : detailsRef, spec, path.bucket(), path.key(), true));
	}

	@Override
	public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
		S3Handle handle = handleOf(location);
		if (handle == null || !handle.directory())
			return List.of();
		List<FileItem> items = new ArrayList<>();
		PanelLocation parent = parentOf(location);
		if (parent != null)
			items.add(FileItem.parent(parent.asEntry(), parent));
		List<S3ListEntry> entries;
		try {
			entries = transport.list(handle.spec(), handle.bucket(), directoryPrefix(handle.key()));
		} catch (IOException ex) {
			throw convertFailure(ex);
		}
		for (S3ListEntry child : entries) {
			// S3ListEntry turns a null name into "", so the blank check drops entries whose name
			// is empty after that.
			if (child == null || child.name() == null || child.name().isBlank())
				continue;
			if (!showHiddenFiles && child.name().startsWith("."))
				continue;
			items.add(fileItem(handle, child, true));
		}
		// Sorting on the directory flag puts false before true, and reversing puts directories
		// first. Directories then compare with an empty extension, so they are ordered by name
		// only. Files are ordered by lower-case extension, then by lower-case name.
		items.sort(Comparator.comparing(FileItem::directory).reversed()
				.thenComparing(item -> item.directory() ? "" : item.extension().toLowerCase(Locale.ROOT))
				.thenComparing(item -> item.name().toLowerCase(Locale.ROOT)));
		return items;
	}

	@Override
	public Optional<String> changeToken(PanelLocation location, boolean showHiddenFiles) throws IOException {
		S3Handle handle = handleOf(location);
		if (handle == null || !handle.directory())
			return Optional.empty();
		List<FileItem> items = new ArrayList<>();
		List<S3ListEntry> entries;
		try {
			entries = transport.list(handle.spec(), handle.bucket(), directoryPrefix(handle.key()));
		} catch (IOException ex) {
			throw convertFailure(ex);
		}
		for (S3ListEntry child : entries) {
			// name() is never null because of S3ListEntry's constructor, so only the dot filter
			// applies here.
			if (child == null || (!showHiddenFiles && child.name().startsWith(".")))
				continue;
			items.add(fileItem(handle, child, false));
		}
		return Optional.of(items.stream()
				.map(item -> item.stableKey() + "|" + item.fileName() + "|" + item.sizeBytes() + "|"
						+ item.modifiedAt() + "|" + item.directory())
				.sorted()
				.reduce("count=" + items.size(), (left, right) -> left + "\n" + right));
	}

	@Override
	public boolean supportsChangePolling(PanelLocation location) {
		return handleOf(location) != null;
	}

	@Override
	public List<FileItem> listChildren(EntryRef directory, boolean showHiddenFiles) throws IOException {
		S3Handle parent = handleOf(directory);
		if (parent == null || !parent.directory())
			return List.of();
		List<FileItem> result = new ArrayList<>();
		List<S3ListEntry> entries;
		try {
			entries = transport.list(parent.spec(), parent.bucket(), directoryPrefix(parent.key()));
		} catch (IOException ex) {
			throw convertFailure(ex);
		}
		for (S3ListEntry child : entries) {
			if (child == null || (!showHiddenFiles && child.name().startsWith(".")))
				continue;
			result.add(fileItem(parent, child, false));
		}
		return result;
	}

	@Override
	public PanelLocation parentOf(PanelLocation location) {
		return parentOfHandle(handleOf(location));
	}

	@Override
	public PanelLocation parentOf(EntryRef entry) {
		return parentOfHandle(handleOf(entry));
	}

	@Override
	public PanelLocation locationForEntry(EntryRef entry) {
		S3Handle handle = handleOf(entry);
		return handle == null || !handle.directory() ? null : toLocation(handle);
	}

	@Override
	public EntryRef findChild(PanelLocation directory, String childName) throws IOException {
		S3Handle parent = handleOf(directory);
		if (parent == null || childName == null || childName.isBlank())
			return null;
		String fileKey = childKey(parent.key(), childName);
		S3ListEntry file = readEntry(parent, fileKey, false);
		if (file != null) {
			S3Handle child = parent.withPath(parent.bucket(), fileKey, false);
			return new EntryRef(this, child, stableKey(child), null);
		}
		// This key equals fileKey; only the directory flag passed to readEntry changes, which
		// switches the probe from HEAD to a prefix listing.
		String directoryKey = childKey(parent.key(), childName);
		S3ListEntry directoryEntry = readEntry(parent, directoryKey, true);
		if (directoryEntry == null)
			return null;
		S3Handle child = parent.withPath(parent.bucket(), directoryKey, true);
		return new EntryRef(this, child, stableKey(child), null);
	}

	@Override
	public PanelLocation childDirectoryLocation(PanelLocation directory, String childName) {
		S3Handle parent = handleOf(directory);
		if (parent == null || childName == null || childName.isBlank())
			return null;
		return toLocation(parent.withPath(parent.bucket(), childKey(parent.key(), childName), true));
	}

	@Override
	public void createDirectory(PanelLocation directory, String name) throws IOException {
		S3Handle parent = handleOf(directory);
		if (parent == null || name == null || name.isBlank())
			throw new IOException(VfsMessages.invalidDestination());
		try {
			transport.createDirectory(parent.spec(), parent.bucket(), childKey(parent.key(), name));
		} catch (IOException ex) {
			throw convertFailure(ex);
		}
	}

	@Override
	public void rename(EntryRef entry, String newName) throws IOException {
		S3Handle handle = handleOf(entry);
		if (handle == null || newName == null || newName.isBlank())
			throw new IOException(VfsMessages.invalidSource());
		String newKey = siblingKey(handle.key(), newName);
		try {
			transport.rename(handle.spec(), handle.bucket(), handle.key(), newKey, handle.directory());
		} catch (IOException ex) {
			throw convertFailure(ex);
		}
	}

	@Override
	public void delete(EntryRef entry) throws IOException {
		S3Handle handle = handleOf(entry);
		if (handle == null)
			throw new IOException(VfsMessages.invalidSource());
		try {
			transport.delete(handle.spec(), handle.bucket(), handle.key(), handle.directory());
		} catch (IOException ex) {
			throw convertFailure(ex);
		}
	}

	@Override
	public boolean deleteHandlesDescendants(EntryRef entry) {
		S3Handle handle = handleOf(entry);
		return handle != null && handle.directory();
	}

	@Override
	public InputStream openInput(EntryRef entry) throws IOException {
		S3Handle handle = handleOf(entry);
		if (handle == null || handle.directory())
			throw new IOException(VfsMessages.invalidSource());
		try {
			return transport.openInput(handle.spec(), handle.bucket(), handle.key());
		} catch (IOException ex) {
			throw convertFailure(ex);
		}
	}

	@Override
	public void writeFile(PanelLocation directory, String fileName, InputStream input) throws IOException {
		S3Handle parent = handleOf(directory);
		if (parent == null || fileName == null || fileName.isBlank())
			throw new IOException(VfsMessages.invalidDestination());
		try {
			transport.writeFile(parent.spec(), parent.bucket(), childKey(parent.key(), fileName), input);
		} catch (IOException ex) {
			throw convertFailure(ex);
		}
	}

	@Override
	public String displayEntryPath(EntryRef entry) {
		S3Handle handle = handleOf(entry);
		return handle == null ? EntryProvider.super.displayEntryPath(entry) : displayPath(handle, false);
	}

	@Override
	public PanelLocation bindLocationToPanel(PanelLocation location, String panelId) {
		S3Handle handle = handleOf(location);
		return handle == null ? location : toLocation(handle.withPanel(panelId, handle.connectionId(), handle.detailsRef()));
	}

	@Override
	public String connectionId(PanelLocation location) {
		S3Handle handle = handleOf(location);
		return handle == null ? "" : handle.connectionId();
	}

	@Override
	public String connectionId(EntryRef entry) {
		S3Handle handle = handleOf(entry);
		return handle == null ? "" : handle.connectionId();
	}

	@Override
	public String detailsRef(PanelLocation location) {
		S3Handle handle = handleOf(location);
		return handle == null ? "" : handle.detailsRef();
	}

	@Override
	public String detailsRef(EntryRef entry) {
		S3Handle handle = handleOf(entry);
		return handle == null ? "" : handle.detailsRef();
	}

	@Override
	public String persistenceKey(PanelLocation location) {
		S3Handle handle = handleOf(location);
		return handle == null ? EntryProvider.super.persistenceKey(location) : displayPath(handle, true);
	}

	/**
	 * Key "a/b" gives a directory location for "a", and key "a" gives the bucket root (empty key).
	 * A bucket root has no parent, so the result is null.
	 */
	private PanelLocation parentOfHandle(S3Handle handle) {
		if (handle == null)
			return null;
		String key = handle.key();
		if (key.isBlank())
			return null;
		String parent = parentKey(key);
		return toLocation(handle.withPath(handle.bucket(), parent, true));
	}

	private S3ListEntry readEntry(S3Handle parent, String key, boolean directory) throws IOException {
		try {
			return transport.readEntry(parent.spec(), parent.bucket(), key, directory);
		} catch (IOException ex) {
			throw convertFailure(ex);
		}
	}

	/**
	 * When includePayload is set, directories get a child location through FileItem.from.
	 * Otherwise a plain item without one is built, which is what changeToken and listChildren use.
	 * "D" marks directories.
	 */
	private FileItem fileItem(S3Handle parent, S3ListEntry entry, boolean includePayload) {
		String key = trimDirectorySuffix(entry.key());
		S3Handle handle = parent.withPath(parent.bucket(), key, entry.directory());
		EntryRef ref = new EntryRef(this, handle, stableKey(handle), null);
		PanelLocation child = includePayload && entry.directory() ? toLocation(handle) : null;
		if (!includePayload)
			return new FileItem(ref, null, null, entry.name(), entry.name(), "", entry.sizeBytes(),
					entry.modifiedAt(), entry.directory() ? "D" : "", entry.directory());
		return FileItem.from(ref, child, entry.name(), entry.sizeBytes(), entry.modifiedAt(),
				entry.directory() ? "D" : "", entry.directory());
	}

	/**
	 * The location and its entry ref share one handle and stable key. The display path has no
	 * query.
	 */
	private PanelLocation toLocation(S3Handle handle) {
		EntryRef ref = new EntryRef(this, handle, stableKey(handle), null);
		return new PanelLocation(this, handle, displayPath(handle, false), null, ref);
	}

	private S3ConnectionSpec specFor(S3Handle handle) {
		return new S3ConnectionSpec(handle.spec().endpointScheme(), handle.spec().host(), handle.spec().port(),
				handle.spec().username(), handle.spec().password(), remotePath(handle.bucket(), handle.key(), true),
				handle.spec().region(), handle.spec().pathStyleAccess());
	}

	/**
	 * Unlike locationFromConnection, this throws when the spec has no URI or no bucket. A missing
	 * bucket gets its own message.
	 */
	private static ParsedS3Path parsedPathFor(S3ConnectionSpec spec) throws IOException {
		if (spec == null || spec.toUri() == null)
			throw new IOException(VfsMessages.invalidConnection("S3"));
		ParsedS3Path path = parseRemotePath(spec.remotePath());
		if (path.bucket().isBlank())
			throw new IOException(I18n.tr("error.s3_bucket_required"));
		return path;
	}

	/**
	 * Splits a path into bucket and key. For example, " //bucket//dir/sub/ " is trimmed, collapsed
	 * to "/bucket/dir/sub/", and stripped to "bucket/dir/sub", giving bucket "bucket" and key
	 * "dir/sub". Backslashes count as slashes.
	 */
	private static ParsedS3Path parseRemotePath(String rawPath) {
		String value = rawPath == null ? "" : rawPath.trim().replace('\\', '/');
		// A loop is needed because one pass of replace turns "///" into "//".
		while (value.contains("//"))
			value = value.replace("//", "/");
		if (value.startsWith("/"))
			value = value.substring(1);
		if (value.endsWith("/") && value.length() > 1)
			value = value.substring(0, value.length() - 1);
		int slash = value.indexOf('/');
		if (slash < 0)
			return new ParsedS3Path(value, "");
		return new ParsedS3Path(value.substring(0, slash), value.substring(slash + 1));
	}

	/**
	 * The provider must be this very instance, so handles made by another S3EntryProvider are
	 * rejected.
	 */
	private S3Handle handleOf(PanelLocation location) {
		return location != null && location.provider() == this && location.handle() instanceof S3Handle handle ? handle : null;
	}

	private S3Handle handleOf(EntryRef entry) {
		return entry != null && entry.provider() == this && entry.handle() instanceof S3Handle handle ? handle : null;
	}

	/**
	 * Accepts only the "s3" scheme, in any case, with a non-blank host. Malformed text gives null
	 * instead of an exception.
	 */
	private static URI parseUri(String value) {
		if (value == null || value.isBlank())
			return null;
		try {
			URI uri = URI.create(value.trim());
			String scheme = uri.getScheme();
			if (!"s3".equalsIgnoreCase(scheme) || uri.getHost() == null || uri.getHost().isBlank())
				return null;
			return uri;
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * Matches the parameter name as a whole query item, with or without a value, ignoring case.
	 * "region=x&pathStyle" contains "pathStyle", but "myregion=x" does not contain "region". \Q
	 * and \E make the name match literally.
	 */
	private static boolean queryContains(URI uri, String parameter) {
		String query = uri == null ? null : uri.getRawQuery();
		return query != null && query.matches("(?i)(^|.*&)\\Q" + parameter + "\\E(?:=.*)?($|&.*)");
	}

	/**
	 * Compares only scheme, host, effective port and user; path, password, region and path style
	 * are ignored.
	 */
	private static boolean sameEndpointWithoutPath(S3ConnectionSpec left, S3ConnectionSpec right) {
		return left != null && right != null
				&& left.endpointScheme().equalsIgnoreCase(right.endpointScheme())
				&& left.host().equalsIgnoreCase(right.host())
				&& left.effectivePort() == right.effectivePort()
				&& left.username().equals(right.username());
	}

	/**
	 * The multi-argument URI constructor quotes characters that are illegal in a URI. A port of -1
	 * means none is written. If construction fails, the fallback keeps only host and path,
	 * dropping user, port and query.
	 */
	private static String displayPath(S3Handle handle, boolean persistence) {
		String path = remotePath(handle.bucket(), handle.key(), handle.directory());
		String userInfo = handle.spec().username().isBlank() ? null : handle.spec().username();
		try {
			URI uri = new URI("s3", userInfo, handle.spec().host(),
					handle.spec().port() == null ? -1 : handle.spec().port(), path, persistenceQuery(handle.spec(), persistence), null);
			return uri.toString();
		} catch (Exception ex) {
			return "s3://" + handle.spec().host() + path;
		}
	}

	private static String persistenceQuery(S3ConnectionSpec spec, boolean persistence) {
		if (!persistence)
			return null;
		URI uri = spec.persistenceUri();
		return uri == null ? null : uri.getQuery();
	}

	/**
	 * Entries share a stable key exactly when their persistence paths match: same endpoint, query,
	 * bucket, key and directory flag.
	 */
	private static String stableKey(S3Handle handle) {
		return ID + ":" + displayPath(handle, true);
	}

	/**
	 * Bucket "b" with key "a/x" gives "/b/a/x/" for a directory and "/b/a/x" for a file. An empty
	 * key always gives "/b/".
	 */
	private static String remotePath(String bucket, String key, boolean directory) {
		String encodedBucket = bucket == null ? "" : bucket;
		String encodedKey = key == null ? "" : trimDirectorySuffix(key);
		if (encodedKey.isBlank())
			return "/" + encodedBucket + "/";
		return "/" + encodedBucket + "/" + encodedKey + (directory ? "/" : "");
	}

	/**
	 * Parent "a/" and child " f " give "a/f"; an empty parent gives just "f".
	 */
	private static String childKey(String parentKey, String childName) {
		String parent = trimDirectorySuffix(parentKey);
		String child = childName == null ? "" : childName.trim();
		return parent.isBlank() ? child : parent + "/" + child;
	}

	private static String siblingKey(String key, String newName) {
		String parent = parentKey(key);
		return parent.isBlank() ? newName : parent + "/" + newName;
	}

	/**
	 * "a/b/c" gives "a/b", and a key with no slash gives "" (the bucket root).
	 */
	private static String parentKey(String key) {
		String normalized = trimDirectorySuffix(key);
		int slash = normalized.lastIndexOf('/');
		return slash < 0 ? "" : normalized.substring(0, slash);
	}

	/**
	 * "a/b" gives "a/b/", so listings match only keys inside that folder. An empty key gives "",
	 * which covers the whole bucket.
	 */
	private static String directoryPrefix(String key) {
		String normalized = trimDirectorySuffix(key);
		return normalized.isBlank() ? "" : normalized + "/";
	}

	/**
	 * Leading slashes are all removed first, so "///" becomes "" and "/a/b//" becomes "a/b".
	 */
	private static String trimDirectorySuffix(String key) {
		String value = key == null ? "" : key.trim();
		while (value.startsWith("/"))
			value = value.substring(1);
		while (value.endsWith("/") && value.length() > 1)
			value = value.substring(0, value.length() - 1);
		return value;
	}

	/**
	 * Authentication is checked before timeout, so a 403 wrapped around a timeout is reported as
	 * an authentication failure. Anything else is returned unchanged.
	 */
	private static IOException convertFailure(IOException ex) {
		if (isAuthenticationFailure(ex))
			return new S3AuthenticationException(rootCauseMessage(ex), ex);
		if (isTimeoutFailure(ex))
			return new S3ConnectionTimeoutException(rootCauseMessage(ex), ex);
		return ex;
	}

	/**
	 * Stops at the first S3Exception in the cause chain; only its status decides, and deeper
	 * causes are not examined.
	 */
	private static boolean isAuthenticationFailure(Throwable throwable) {
		for (Throwable current = throwable; current != null; current = current.getCause()) {
			if (current instanceof S3Exception s3Exception) {
				int status = s3Exception.statusCode();
				return status == 401 || status == 403;
			}
		}
		return false;
	}

	/**
	 * A timeout at any depth of the cause chain counts.
	 */
	private static boolean isTimeoutFailure(Throwable throwable) {
		for (Throwable current = throwable; current != null; current = current.getCause()) {
			if (current instanceof SocketTimeoutException
					|| current instanceof ApiCallTimeoutException
					|| current instanceof ApiCallAttemptTimeoutException)
				return true;
		}
		return false;
	}

	/**
	 * Prefers the deepest cause's message. If that message is missing or blank, it falls back to
	 * the outer exception's simple class name.
	 */
	private static String rootCauseMessage(Throwable throwable) {
		Throwable current = throwable;
		while (current != null && current.getCause() != null)
			current = current.getCause();
		if (current != null && current.getMessage() != null && !current.getMessage().isBlank())
			return current.getMessage();
		return throwable == null ? "" : throwable.getClass().getSimpleName();
	}

	/**
	 * Every method receives the spec, so implementations need no connection state. SYSTEM is one
	 * instance shared by all providers built without a transport.
	 */
	interface S3Transport {
		S3Transport SYSTEM = new AwsS3Transport();

		List<S3ListEntry> list(S3ConnectionSpec spec, String bucket, String prefix) throws IOException;
		void verify(S3ConnectionSpec spec, String bucket, String prefix, RemoteConnectionLogSink log) throws IOException;
		S3ListEntry readEntry(S3ConnectionSpec spec, String bucket, String key, boolean directory) throws IOException;
		InputStream openInput(S3ConnectionSpec spec, String bucket, String key) throws IOException;
		void writeFile(S3ConnectionSpec spec, String bucket, String key, InputStream input) throws IOException;
		void createDirectory(S3ConnectionSpec spec, String bucket, String key) throws IOException;
		void delete(S3ConnectionSpec spec, String bucket, String key, boolean directory) throws IOException;
		void rename(S3ConnectionSpec spec, String bucket, String oldKey, String newKey, boolean directory) throws IOException;
	}

	/**
	 * Null name and key become "", and a null time becomes the epoch, which directory entries also
	 * use.
	 */
	public record S3ListEntry(String name, boolean directory, long sizeBytes, Instant modifiedAt, String key) {
		public S3ListEntry {
			name = name == null ? "" : name;
			modifiedAt = modifiedAt == null ? Instant.EPOCH : modifiedAt;
			key = key == null ? "" : key;
		}
	}

	/**
	 * Immutable; the key is stored without leading or trailing slashes, and a null spec fails at
	 * construction.
	 */
	private record S3Handle(String panelId, String connectionId, String detailsRef, S3ConnectionSpec spec,
			String bucket, String key, boolean directory) {
		private S3Handle {
			panelId = panelId == null ? "" : panelId;
			connectionId = connectionId == null ? "" : connectionId;
			detailsRef = detailsRef == null ? "" : detailsRef;
			spec = Objects.requireNonNull(spec, "spec");
			bucket = bucket == null ? "" : bucket;
			key = trimDirectorySuffix(key);
		}

		S3Handle withPanel(String newPanelId, String newConnectionId, String newDetailsRef) {
			return new S3Handle(newPanelId, newConnectionId, newDetailsRef, spec, bucket, key, directory);
		}

		S3Handle withPath(String newBucket, String newKey, boolean newDirectory) {
			return new S3Handle(panelId, connectionId, detailsRef, spec, newBucket, newKey, newDirectory);
		}
	}

	private record ParsedS3Path(String bucket, String key) {
		private ParsedS3Path {
			bucket = bucket == null ? "" : bucket;
			key = trimDirectorySuffix(key);
		}
	}

	/**
	 * Each call opens its own client and closes it before returning, except openInput, whose
	 * stream closes it. SDK runtime failures are rethrown as IOExceptions.
	 */
	private static final class AwsS3Transport implements S3Transport {
		@Override
		public List<S3ListEntry> list(S3ConnectionSpec spec, String bucket, String prefix) throws IOException {
			try (S3Client client = client(spec)) {
				return list(client, bucket, prefix);
			} catch (RuntimeException ex) {
				throw asIOException(ex);
			}
		}

		@Override
		public void verify(S3ConnectionSpec spec, String bucket, String prefix, RemoteConnectionLogSink log) throws IOException {
			try (S3Client client = client(spec)) {
				ListObjectsV2Request request = ListObjectsV2Request.builder()
						.bucket(bucket)
						.prefix(prefix)
						.maxKeys(1)
						.build();
				client.listObjectsV2(request);
				RemoteConnectionLogSink sink = log == null ? RemoteConnectionLogSink.NONE : log;
				sink.info(I18n.tr("log.s3_bucket_prefix_verified"));
			} catch (RuntimeException ex) {
				throw asIOException(ex);
			}
		}

		@Override
		public S3ListEntry readEntry(S3ConnectionSpec spec, String bucket, String key, boolean directory) throws IOException {
			try (S3Client client = client(spec)) {
				if (directory) {
					String prefix = directoryPrefix(key);
					ListObjectsV2Response response = client.listObjectsV2(ListObjectsV2Request.builder()
							.bucket(bucket)
							.prefix(prefix)
							.maxKeys(1)
							.build());
					return response.keyCount() <= 0 ? null : new S3ListEntry(fileName(key), true, 0, Instant.EPOCH, key);
				}
				try {
					HeadObjectResponse response = client.headObject(HeadObjectRequest.builder()
							.bucket(bucket)
							.key(key)
							.build());
					return new S3ListEntry(fileName(key), false, response.contentLength(), response.lastModified(), key);
				} catch (NoSuchKeyException ex) {
					return null;
				} catch (S3Exception ex) {
					if (ex.statusCode() == 404)
						return null;
					throw ex;
				}
			} catch (RuntimeException ex) {
				throw asIOException(ex);
			}
		}

		@Override
		public InputStream openInput(S3ConnectionSpec spec, String bucket, String key) throws IOException {
			S3Client client = client(spec);
			try {
				ResponseInputStream<GetObjectResponse> response = client.getObject(GetObjectRequest.builder()
						.bucket(bucket)
						.key(key)
						.build());
				return new FilterInputStream(response) {
					@Override
					public void close() throws IOException {
						try {
							super.close();
						} finally {
							client.close();
						}
					}
				};
			} catch (RuntimeException ex) {
				// On failure no stream reaches the caller, so the client is closed here.
				client.close();
				throw asIOException(ex);
			}
		}

		@Override
		public void writeFile(S3ConnectionSpec spec, String bucket, String key, InputStream input) throws IOException {
			if (input == null)
				throw new IOException(VfsMessages.invalidSource());
			try (S3Client client = client(spec)) {
				byte[] firstPart = readPart(input, MULTIPART_PART_SIZE);
				// One more byte decides between a single put and a multipart upload.
				int extraByte = input.read();
				if (extraByte < 0) {
					client.putObject(PutObjectRequest.builder().bucket(bucket).key(key).build(),
							RequestBody.fromBytes(firstPart));
					return;
				}
				multipartUpload(client, bucket, key, firstPart, extraByte, input);
			} catch (RuntimeException ex) {
				throw asIOException(ex);
			}
		}

		@Override
		public void createDirectory(S3ConnectionSpec spec, String bucket, String key) throws IOException {
			try (S3Client client = client(spec)) {
				client.putObject(PutObjectRequest.builder().bucket(bucket).key(directoryPrefix(key)).build(), RequestBody.empty());
			} catch (RuntimeException ex) {
				throw asIOException(ex);
			}
		}

		@Override
		public void delete(S3ConnectionSpec spec, String bucket, String key, boolean directory) throws IOException {
			try (S3Client client = client(spec)) {
				if (!directory) {
					client.deleteObject(DeleteObjectRequest.builder().bucket(bucket).key(key).build());
					return;
				}
				deletePrefix(client, bucket, directoryPrefix(key));
			} catch (RuntimeException ex) {
				throw asIOException(ex);
			}
		}

		@Override
		public void rename(S3ConnectionSpec spec, String bucket, String oldKey, String newKey, boolean directory) throws IOException {
			try (S3Client client = client(spec)) {
				if (!directory) {
					copyObject(client, bucket, oldKey, newKey);
					client.deleteObject(DeleteObjectRequest.builder().bucket(bucket).key(oldKey).build());
					return;
				}
				String oldPrefix = directoryPrefix(oldKey);
				String newPrefix = directoryPrefix(newKey);
				String continuationToken = null;
				do {
					ListObjectsV2Response response = client.listObjectsV2(ListObjectsV2Request.builder()
							.bucket(bucket)
							.prefix(oldPrefix)
							.continuationToken(continuationToken)
							.build());
					for (S3Object object : response.contents()) {
						String targetKey = newPrefix + object.key().substring(oldPrefix.length());
						copyObject(client, bucket, object.key(), targetKey);
					}
					continuationToken = response.nextContinuationToken();
				} while (continuationToken != null);
				deletePrefix(client, bucket, oldPrefix);
			} catch (RuntimeException ex) {
				throw asIOException(ex);
			}
		}

		/**
		 * The timeout is clamped to at least 1 second and used for both connecting and socket
		 * reads. Credentials and region come straight from the spec.
		 */
		private static S3Client client(S3ConnectionSpec spec) throws IOException {
			URI endpoint = spec.endpointUri();
			if (endpoint == null)
				throw new IOException(VfsMessages.invalidConnection("S3"));
			int timeoutSeconds = Math.max(1, connectionTimeoutSecondsSupplier.getAsInt());
			return S3Client.builder()
					.endpointOverride(endpoint)
					.region(Region.of(spec.region()))
					.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(spec.username(), spec.password())))
					.serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(spec.pathStyleAccess()).build())
					.httpClientBuilder(UrlConnectionHttpClient.builder()
							.connectionTimeout(Duration.ofSeconds(timeoutSeconds))
							.socketTimeout(Duration.ofSeconds(timeoutSeconds)))
					.build();
		}

		/**
		 * The "/" delimiter folds deeper keys into common prefixes, which become directory
		 * entries. With prefix "a/", the keys "a/", "a/f.txt" and "a/sub/x" give directory "sub"
		 * and file "f.txt"; the marker "a/" is skipped. On each page, directories are added before
		 * files.
		 */
		private static List<S3ListEntry> list(S3Client client, String bucket, String prefix) {
			List<S3ListEntry> result = new ArrayList<>();
			String continuationToken = null;
			do {
				ListObjectsV2Response response = client.listObjectsV2(ListObjectsV2Request.builder()
						.bucket(bucket)
						.prefix(prefix)
						.delimiter("/")
						.continuationToken(continuationToken)
						.build());
				response.commonPrefixes().forEach(commonPrefix -> {
					String key = trimDirectorySuffix(commonPrefix.prefix());
					result.add(new S3ListEntry(fileName(key), true, 0, Instant.EPOCH, key));
				});
				for (S3Object object : response.contents()) {
					if (object.key().equals(prefix))
						continue;
					String suffix = object.key().substring(prefix.length());
					if (suffix.isBlank() || suffix.contains("/"))
						continue;
					result.add(new S3ListEntry(suffix, false, object.size(), object.lastModified(), object.key()));
				}
				continuationToken = response.nextContinuationToken();
			} while (continuationToken != null);
			return result;
		}

		/**
		 * Part numbers start at 1. Every part except the last is exactly MULTIPART_PART_SIZE,
		 * which keeps non-final parts above S3's 5 MiB minimum. The second part begins with the
		 * byte that writeFile read ahead.
		 */
		private static void multipartUpload(S3Client client, String bucket, String key, byte[] firstPart, int extraByte, InputStream input)
				throws IOException {
			String uploadId = client.createMultipartUpload(CreateMultipartUploadRequest.builder()
					.bucket(bucket)
					.key(key)
					.build()).uploadId();
			List<CompletedPart> parts = new ArrayList<>();
			int partNumber = 1;
			try {
				parts.add(uploadPart(client, bucket, key, uploadId, partNumber++, firstPart));
				byte[] part = readPartWithFirstByte(input, extraByte, MULTIPART_PART_SIZE);
				while (part.length > 0) {
					parts.add(uploadPart(client, bucket, key, uploadId, partNumber++, part));
					part = readPart(input, MULTIPART_PART_SIZE);
				}
				client.completeMultipartUpload(spec -> spec
						.bucket(bucket)
						.key(key)
						.uploadId(uploadId)
						.multipartUpload(CompletedMultipartUpload.builder().parts(parts).build()));
			} catch (Exception ex) {
				// Any failure aborts the upload, so parts already stored are discarded instead of
				// left pending.
				client.abortMultipartUpload(request -> request.bucket(bucket).key(key).uploadId(uploadId));
				// Read failures and SDK runtime failures are rethrown unchanged; the caller's
				// catch converts the runtime ones.
				if (ex instanceof IOException io)
					throw io;
				throw ex;
			}
		}

		/**
		 * The returned part keeps its number and ETag, which completeMultipartUpload needs to
		 * assemble the object.
		 */
		private static CompletedPart uploadPart(S3Client client, String bucket, String key, String uploadId, int partNumber, byte[] data) {
			UploadPartResponse response = client.uploadPart(UploadPartRequest.builder()
					.bucket(bucket)
					.key(key)
					.uploadId(uploadId)
					.partNumber(partNumber)
					.contentLength((long) data.length)
					.build(), RequestBody.fromBytes(data));
			return CompletedPart.builder().partNumber(partNumber).eTag(response.eTag()).build();
		}

		/**
		 * Source and destination are always the same bucket.
		 */
		private static void copyObject(S3Client client, String bucket, String sourceKey, String targetKey) {
			client.copyObject(CopyObjectRequest.builder()
					.sourceBucket(bucket)
					.sourceKey(sourceKey)
					.destinationBucket(bucket)
					.destinationKey(targetKey)
					.build());
		}

		/**
		 * Each listing page is split into batches of DELETE_BATCH_SIZE keys for deleteObjects, and
		 * paging continues until no continuation token remains.
		 */
		private static void deletePrefix(S3Client client, String bucket, String prefix) {
			String continuationToken = null;
			do {
				ListObjectsV2Response response = client.listObjectsV2(ListObjectsV2Request.builder()
						.bucket(bucket)
						.prefix(prefix)
						.continuationToken(continuationToken)
						.build());
				List<ObjectIdentifier> objects = response.contents().stream()
						.map(object -> ObjectIdentifier.builder().key(object.key()).build())
						.toList();
				for (int offset = 0; offset < objects.size(); offset += DELETE_BATCH_SIZE) {
					int end = Math.min(objects.size(), offset + DELETE_BATCH_SIZE);
					client.deleteObjects(DeleteObjectsRequest.builder()
							.bucket(bucket)
							.delete(Delete.builder().objects(objects.subList(offset, end)).build())
							.build());
				}
				continuationToken = response.nextContinuationToken();
			} while (continuationToken != null);
		}

		/**
		 * Keeps reading until size bytes are collected or the stream ends, so a shorter result
		 * means end of stream. An empty array means nothing was left.
		 */
		private static byte[] readPart(InputStream input, int size) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(size, 64 * 1024));
			byte[] buffer = new byte[64 * 1024];
			int remaining = size;
			while (remaining > 0) {
				int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
				if (read < 0)
					break;
				bytes.write(buffer, 0, read);
				remaining -= read;
			}
			return bytes.toByteArray();
		}

		/**
		 * The read-ahead byte comes first and at most size - 1 more follow, so the part never
		 * exceeds size.
		 */
		private static byte[] readPartWithFirstByte(InputStream input, int firstByte, int size) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(size, 64 * 1024));
			bytes.write(firstByte);
			byte[] buffer = new byte[64 * 1024];
			int remaining = size - 1;
			while (remaining > 0) {
				int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
				if (read < 0)
					break;
				bytes.write(buffer, 0, read);
				remaining -= read;
			}
			return bytes.toByteArray();
		}

		/**
		 * For SDK exceptions the message is the root cause's message; other runtime exceptions
		 * keep their own message.
		 */
		private static IOException asIOException(RuntimeException ex) {
			if (ex instanceof S3Exception || ex instanceof SdkClientException)
				return new IOException(rootCauseMessage(ex), ex);
			return new IOException(ex.getMessage(), ex);
		}

		/**
		 * "a/b/c/" gives "c", and a key without a slash is returned as it is.
		 */
		private static String fileName(String key) {
			String normalized = trimDirectorySuffix(key);
			int slash = normalized.lastIndexOf('/');
			return slash < 0 ? normalized : normalized.substring(slash + 1);
		}
	}
}
