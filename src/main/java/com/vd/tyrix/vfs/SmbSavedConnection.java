/*
 * Stored SMB connection entry without a password; toSpec takes the password to rebuild an
 * SmbConnectionSpec. The constructor trims the names, normalizes the path with the same slash
 * rules as the spec, and fills a null or blank id with a random UUID. displayLabel falls back to a
 * label built from user, host, a port other than 445, and the path.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.remote.SavedRemoteConnection;

import java.util.UUID;

public record SmbSavedConnection(
    String id,
    String displayName,
    String host,
    Integer port,
    String username,
    String remotePath
) implements SavedRemoteConnection<SmbConnectionSpec> {
    public SmbSavedConnection {
        displayName = displayName == null ? "" : displayName.trim();
        host = host == null ? "" : host.trim();
        username = username == null ? "" : username.trim();
        // Blank paths become "/" here because normalizePath itself has no blank check.
        remotePath = remotePath == null || remotePath.isBlank() ? "/" : normalizePath(remotePath);
        id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
    }

    public static SmbSavedConnection from(String id, String displayName, SmbConnectionSpec spec) {
        return new SmbSavedConnection(
            id,
            displayName,
            spec.host(),
            spec.port(),
            spec.username(),
            spec.remotePath()
        );
    }

    @Override
    public SmbConnectionSpec toSpec(String password) {
        return new SmbConnectionSpec(host, port, username, password, remotePath);
    }

    public String fallbackDisplayName() {
        String authority = username.isBlank() ? host : username + "@" + host;
        // Port 445 is left out of the label. Example: host "nas", port 445 and path "/media" give
        // "nas · /media".
        if (port != null && port != 445) {
            authority = authority + ":" + port;
        }
        return remotePath.equals("/") ? authority : authority + " · " + remotePath;
    }

    @Override
    public String displayLabel() {
        return displayName.isBlank() ? fallbackDisplayName() : displayName;
    }

    private static String normalizePath(String path) {
        String normalized = path.trim().replace('\\', '/');
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/");
        }
        return normalized.startsWith("/") ? normalized : "/" + normalized;
    }
}
