/*
 * Stores a WebDAV connection without its password; toSpec supplies the password when a live spec
 * is needed. The compact constructor normalizes the fields and gives a blank id a random UUID.
 * displayLabel prefers the user's display name and otherwise builds a URL-like label from scheme,
 * user, host, a non-default port and path.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.remote.SavedRemoteConnection;

import java.util.Locale;
import java.util.UUID;

public record WebDavSavedConnection(
	String id,
	String displayName,
	String scheme,
	String host,
	Integer port,
	String username,
	String remotePath) implements SavedRemoteConnection<WebDavConnectionSpec> {

	public WebDavSavedConnection {
		displayName = displayName == null ? "" : displayName.trim();
		// This mirrors the spec's scheme handling. The path below only gains a leading slash;
		// backslash conversion and slash collapsing happen when toSpec builds the spec.
		scheme = scheme == null || scheme.isBlank() ? "https" : scheme.trim().toLowerCase(Locale.ROOT);
		if ("webdav".equals(scheme)) {
			scheme = "https";
		}
		host = host == null ? "" : host.trim();
		username = username == null ? "" : username.trim();
		remotePath = remotePath == null || remotePath.isBlank() ? "/" : remotePath.startsWith("/") ? remotePath : "/" + remotePath;
		// A blank id yields a new UUID on every construction, so two records built from the same
		// blank id differ.
		id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
	}

	public static WebDavSavedConnection from(String id, String displayName, WebDavConnectionSpec spec) {
		return new WebDavSavedConnection(id, displayName, spec.scheme(), spec.host(), spec.port(), spec.username(), spec.remotePath());
	}

	@Override
	public WebDavConnectionSpec toSpec(String password) {
		return new WebDavConnectionSpec(scheme, host, port, username, password, remotePath);
	}

	public String fallbackDisplayName() {
		String authority = username.isBlank() ? host : username + "@" + host;
		int defaultPort = "http".equalsIgnoreCase(scheme) ? 80 : 443;
		if (port != null && port.intValue() != defaultPort) {
			authority = authority + ":" + port;
		}
		return remotePath.equals("/")
			? scheme + "://" + authority
			: scheme + "://" + authority + remotePath;
	}

	@Override
	public String displayLabel() {
		if (!displayName.isBlank()) {
			return displayName;
		}
		return fallbackDisplayName();
	}
}
