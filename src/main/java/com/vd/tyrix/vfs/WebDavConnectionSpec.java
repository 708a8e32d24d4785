/*
 * Holds WebDAV connection settings in normalized form and converts them to and from a URI. The
 * compact constructor sends every input through parseEndpoint. When the host field holds a full
 * http, https or webdav URL, parseEndpoint takes the scheme, host, port, user name and path from
 * it. The constructor then defaults the password to empty and normalizes the path. fromUri splits
 * the URI's user info into name and password before calling the canonical constructor. toUri
 * rebuilds a URI, or returns null when the host is blank or the URI cannot be built.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.remote.RemoteConnectionSpec;

import java.net.URI;
import java.util.Locale;

public record WebDavConnectionSpec(
	String scheme,
	String host,
	Integer port,
	String username,
	String password,
	String remotePath) implements RemoteConnectionSpec {

	/**
	 * Passes a null scheme, which normalizeScheme turns into "https".
	 */
	public WebDavConnectionSpec(String host, Integer port, String username, String password, String remotePath) {
		this(null, host, port, username, password, remotePath);
	}

	public WebDavConnectionSpec {
		ParsedEndpoint endpoint = parseEndpoint(scheme, host, port, username, remotePath);
		scheme = endpoint.scheme();
		host = endpoint.host();
		port = endpoint.port();
		username = endpoint.username();
		// The password is kept untrimmed, unlike the user name.
		password = password == null ? "" : password;
		remotePath = normalizeRemotePath(endpoint.remotePath());
	}

	public static WebDavConnectionSpec empty() {
		return new WebDavConnectionSpec("https", "", null, "", "", "/");
	}

	/**
	 * A null URI gives the empty spec. The password is everything after the first colon, so it may
	 * itself contain colons.
	 */
	public static WebDavConnectionSpec fromUri(URI uri) {
		if (uri == null) {
			return empty();
		}
		String username = "";
		String password = "";
		String userInfo = uri.getUserInfo();
		if (userInfo != null && !userInfo.isBlank()) {
			int separator = userInfo.indexOf(':');
			if (separator >= 0) {
				username = userInfo.substring(0, separator);
				password = userInfo.substring(separator + 1);
			} else {
				username = userInfo;
			}
		}
		// getPort reports -1 when no port is given, and that becomes a null port.
		return new WebDavConnectionSpec(
			normalizeScheme(uri.getScheme()),
			uri.getHost() == null ? "" : uri.getHost(),
			uri.getPort() >= 0 ? uri.getPort() : null,
			username,
			password,
			uri.getPath());
	}

	@Override
	public URI toUri() {
		// Callers must handle null here, both for a blank host and for a URI that fails to build.
		if (host.isBlank()) {
			return null;
		}
		// The password is only included when a user name exists. User "u" with password "p" gives
		// "u:p", and a blank password gives just "u".
		String userInfo = username.isBlank() ? null : password.isBlank() ? username : username + ":" + password;
		try {
			return new URI(scheme, userInfo, host, port == null ? -1 : port.intValue(), remotePath, null, null);
		} catch (Exception ex) {
			return null;
		}
	}

	private static ParsedEndpoint parseEndpoint(String scheme, String host, Integer port, String username, String remotePath) {
		String effectiveScheme = normalizeScheme(scheme);
		String effectiveHost = host == null ? "" : host.trim();
		Integer effectivePort = port;
		String effectiveUsername = username == null ? "" : username.trim();
		String effectiveRemotePath = remotePath;

		if (looksLikeWebDavUri(effectiveHost)) {
			try {
				// URI.create throws before anything is reassigned, so on a malformed URL the
				// caught exception leaves the trimmed inputs as they were.
				URI uri = URI.create(effectiveHost);
				effectiveScheme = normalizeScheme(uri.getScheme());
				// If the URL yields no host, the whole text is kept as the host.
				effectiveHost = uri.getHost() == null ? effectiveHost : uri.getHost();
				if (uri.getPort() >= 0) {
					effectivePort = uri.getPort();
				} else if ("http".equals(effectiveScheme) && Integer.valueOf(443).equals(effectivePort)) {
					effectivePort = null;
				}
				// The user from the URL only fills a blank user name. Any password in the URL is
				// not taken here.
				if (effectiveUsername.isBlank() && uri.getUserInfo() != null && !uri.getUserInfo().isBlank()) {
					int separator = uri.getUserInfo().indexOf(':');
					effectiveUsername = separator >= 0 ? uri.getUserInfo().substring(0, separator) : uri.getUserInfo();
				}
				// The URL path only replaces a given path that is blank or "/".
				if (pathIsBlankOrRoot(effectiveRemotePath) && uri.getPath() != null && !uri.getPath().isBlank()) {
					effectiveRemotePath = uri.getPath();
				}
			} catch (IllegalArgumentException ignored) {
			}
		}
		return new ParsedEndpoint(effectiveScheme, effectiveHost, effectivePort, effectiveUsername, effectiveRemotePath);
	}

	private static boolean looksLikeWebDavUri(String text) {
		return text.regionMatches(true, 0, "http://", 0, 7)
			|| text.regionMatches(true, 0, "https://", 0, 8)
			|| text.regionMatches(true, 0, "webdav://", 0, 9);
	}

	private static String normalizeScheme(String scheme) {
		if (scheme == null || scheme.isBlank()) {
			return "https";
		}
		String normalized = scheme.trim().toLowerCase(java.util.Locale.ROOT);
		// "webdav" is treated as an alias of "https".
		return "webdav".equals(normalized) ? "https" : normalized;
	}

	private static boolean pathIsBlankOrRoot(String path) {
		return path == null || path.isBlank() || "/".equals(path.trim());
	}

	private static String normalizeRemotePath(String path) {
		if (path == null || path.isBlank()) {
			return "/";
		}
		// Backslashes become slashes. The loop repeats because a single replace turns "///" into
		// "//". For example, "dir\\\\x" becomes "dir//x", then "dir/x", then "/dir/x".
		String normalized = path.trim().replace('\\', '/');
		while (normalized.contains("//")) {
			normalized = normalized.replace("//", "/");
		}
		return normalized.startsWith("/") ? normalized : "/" + normalized;
	}

	/**
	 * Carries the values resolved by parseEndpoint back to the compact constructor.
	 */
	private record ParsedEndpoint(String scheme, String host, Integer port, String username, String remotePath) {
	}
}
