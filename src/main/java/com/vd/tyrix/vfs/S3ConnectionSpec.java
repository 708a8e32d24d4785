package com.vd.tyrix.vfs;

import com.vd.tyrix.remote.RemoteConnectionSpec;

import java.net.URI;
import java.util.Locale;

/**
 * An S3 endpoint with its bucket path. The username is the access key id and the password the
 * secret key. remotePath is "/bucket/key-prefix". The endpoint scheme is "http" or "https"; the
 * "s3" scheme names locations only.
 */
public record S3ConnectionSpec(
	String endpointScheme,
	String host,
	Integer port,
	String username,
	String password,
	String remotePath,
	String region,
	boolean pathStyleAccess) implements RemoteConnectionSpec {

	public S3ConnectionSpec(String host, Integer port, String username, String password, String remotePath) {
		this(null, host, port, username, password, remotePath, "", defaultPathStyleAccess(host));
	}

	/**
	 * A host typed as a URL, such as "http://minio:9000", gives the scheme and, unless a URL port
	 * is missing, the port. A blank scheme becomes "https", and 443 with plain http is dropped.
	 * The password keeps its spaces; the path always starts with "/" and has no doubled slashes.
	 */
	public S3ConnectionSpec {
		endpointScheme = normalizeScheme(endpointScheme);
		host = host == null ? "" : host.trim();
		if (host.regionMatches(true, 0, "http://", 0, 7) || host.regionMatches(true, 0, "https://", 0, 8)) {
			try {
				URI uri = URI.create(host);
				endpointScheme = normalizeScheme(uri.getScheme());
				host = uri.getHost() == null ? host : uri.getHost();
				if (uri.getPort() >= 0) {
					port = uri.getPort();
				} else if ("http".equals(endpointScheme) && Integer.valueOf(443).equals(port)) {
					port = null;
				}
			} catch (IllegalArgumentException ignored) {
			}
		}
		username = username == null ? "" : username.trim();
		password = password == null ? "" : password;
		remotePath = normalizeRemotePath(remotePath);
		region = region == null ? "" : region.trim();
	}

	public static S3ConnectionSpec empty() {
		return new S3ConnectionSpec("https", "", null, "", "", "/", "", true);
	}

	/**
	 * Amazon's own endpoints are addressed virtual-host style; any other S3-compatible server
	 * (MinIO, Ceph and the like) gets path-style access.
	 */
	public static boolean defaultPathStyleAccess(String host) {
		return host == null || !host.trim().toLowerCase(Locale.ROOT).endsWith("amazonaws.com");
	}

	/**
	 * Reads "s3://key:secret@host:port/bucket/prefix?scheme=http&region=eu-west-1&pathStyle=true".
	 * Missing query values give "https", no region and the default path style. A null URI gives
	 * empty().
	 */
	public static S3ConnectionSpec fromUri(URI uri) {
		if (uri == null) {
			return empty();
		}
		String username = "";
		String password = "";
		String userInfo = uri.getUserInfo();
		if (userInfo != null && !userInfo.isBlank()) {
			int separator = userInfo.indexOf(':');
			username = separator >= 0 ? userInfo.substring(0, separator) : userInfo;
			password = separator >= 0 ? userInfo.substring(separator + 1) : "";
		}
		String host = uri.getHost() == null ? "" : uri.getHost();
		String pathStyle = queryValue(uri, "pathStyle");
		return new S3ConnectionSpec(
			queryValue(uri, "scheme"),
			host,
			uri.getPort() >= 0 ? uri.getPort() : null,
			username,
			password,
			uri.getPath(),
			queryValue(uri, "region"),
			pathStyle == null ? defaultPathStyleAccess(host) : Boolean.parseBoolean(pathStyle));
	}

	/**
	 * The port of the endpoint: the one given, else 80 for http and 443 for https.
	 */
	public int effectivePort() {
		return port != null ? port : "http".equals(endpointScheme) ? 80 : 443;
	}

	public boolean hasBucket() {
		String path = remotePath.substring(1);
		int slash = path.indexOf('/');
		return !(slash < 0 ? path : path.substring(0, slash)).isBlank();
	}

	@Override
	public URI toUri() {
		// Returns null when no host is set or the URI cannot be built. The secret key is included
		// only together with an access key.
		if (host.isBlank()) {
			return null;
		}
		String userInfo = username.isBlank() ? null : password.isBlank() ? username : username + ":" + password;
		try {
			return new URI("s3", userInfo, host, port == null ? -1 : port, remotePath, null, null);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The location as it is stored: no secret key, and the endpoint scheme, region and path style
	 * in the query, so fromUri gives the same endpoint back.
	 */
	public URI persistenceUri() {
		if (host.isBlank()) {
			return null;
		}
		String query = "scheme=" + endpointScheme
			+ (region.isBlank() ? "" : "&region=" + region)
			+ "&pathStyle=" + pathStyleAccess;
		try {
			return new URI("s3", username.isBlank() ? null : username, host, port == null ? -1 : port, remotePath, query, null);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The HTTP endpoint the S3 client talks to, for example "http://minio:9000".
	 */
	public URI endpointUri() {
		if (host.isBlank()) {
			return null;
		}
		try {
			return new URI(endpointScheme, null, host, port == null ? -1 : port, null, null, null);
		} catch (Exception ex) {
			return null;
		}
	}

	private static String queryValue(URI uri, String name) {
		String query = uri.getQuery();
		if (query == null) {
			return null;
		}
		for (String parameter : query.split("&")) {
			int equals = parameter.indexOf('=');
			String key = equals < 0 ? parameter : parameter.substring(0, equals);
			if (key.equalsIgnoreCase(name)) {
				return equals < 0 ? "" : parameter.substring(equals + 1);
			}
		}
		return null;
	}

	private static String normalizeScheme(String scheme) {
		return scheme == null || scheme.isBlank() ? "https" : scheme.trim().toLowerCase(Locale.ROOT);
	}

	private static String normalizeRemotePath(String path) {
		if (path == null || path.isBlank()) {
			return "/";
		}
		String normalized = path.trim().replace('\\', '/');
		while (normalized.contains("//")) {
			normalized = normalized.replace("//", "/");
		}
		return normalized.startsWith("/") ? normalized : "/" + normalized;
	}
}
