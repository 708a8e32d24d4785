/*
 * Keeps the non-secret settings of a saved S3 connection, normalizing each on construction, and
 * converts them to and from S3ConnectionSpec. It also builds the label shown for the connection.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.remote.SavedRemoteConnection;

import java.util.UUID;

/**
 * No secret key is stored here. toSpec takes it from the caller each time.
 */
public record S3SavedConnection(
	String id,
	String displayName,
	String endpointScheme,
	String host,
	Integer port,
	String username,
	String remotePath,
	String region,
	boolean pathStyleAccess) implements SavedRemoteConnection<S3ConnectionSpec> {

	public S3SavedConnection {
		displayName = displayName == null ? "" : displayName.trim();
		// A null or blank scheme becomes https.
		endpointScheme = endpointScheme == null || endpointScheme.isBlank() ? "https" : endpointScheme.trim();
		host = host == null ? "" : host.trim();
		username = username == null ? "" : username.trim();
		// The path is not trimmed; null or blank becomes "/", and "photos" becomes "/photos".
		remotePath = remotePath == null || remotePath.isBlank() ? "/" : remotePath.startsWith("/") ? remotePath : "/" + remotePath;
		region = region == null ? "" : region.trim();
		// A null or blank id gets a fresh random UUID.
		id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
	}

	public static S3SavedConnection from(String id, String displayName, S3ConnectionSpec spec) {
		return new S3SavedConnection(id, displayName, spec.endpointScheme(), spec.host(), spec.port(), spec.username(),
			spec.remotePath(), spec.region(), spec.pathStyleAccess());
	}

	@Override
	public S3ConnectionSpec toSpec(String password) {
		return new S3ConnectionSpec(endpointScheme, host, port, username, password, remotePath, region, pathStyleAccess);
	}

	/**
	 * For example "s3://minio:9000/bucket/photos", with the port left out when it is the default
	 * of the endpoint scheme.
	 */
	public String fallbackDisplayName() {
		// Any scheme other than http, in any case, counts as defaulting to 443.
		int defaultPort = "http".equalsIgnoreCase(endpointScheme) ? 80 : 443;
		// A null port is also left out; with https, port 9000 gives "host:9000".
		String authority = port != null && port != defaultPort ? host + ":" + port : host;
		return remotePath.equals("/") ? "s3://" + authority : "s3://" + authority + remotePath;
	}

	@Override
	public String displayLabel() {
		// The name was trimmed on construction, so a name of only spaces falls back too.
		return displayName.isBlank() ? fallbackDisplayName() : displayName;
	}
}
