/*
 * Immutable SMB connection settings normalized on construction. Null strings become empty and host
 * and username are trimmed. The remote path is rewritten to use forward slashes, with no doubled
 * separators and a leading slash. The first path segment is treated as the share name, and toUri
 * returns null unless both a host and a non-empty share are present. fromUri parses host, port and
 * user info the same way the SFTP spec does.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.remote.RemoteConnectionSpec;

import java.net.URI;

public record SmbConnectionSpec(
    String host,
    Integer port,
    String username,
    String password,
    String remotePath
) implements RemoteConnectionSpec {
    public SmbConnectionSpec {
        host = host == null ? "" : host.trim();
        username = username == null ? "" : username.trim();
        password = password == null ? "" : password;
        remotePath = normalizeRemotePath(remotePath);
    }

    public static SmbConnectionSpec empty() {
        return new SmbConnectionSpec("", null, "", "", "/");
    }

    public static SmbConnectionSpec fromUri(URI uri) {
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
        return new SmbConnectionSpec(
            uri.getHost() == null ? "" : uri.getHost(),
            uri.getPort() >= 0 ? uri.getPort() : null,
            username,
            password,
            uri.getPath()
        );
    }

    @Override
    public URI toUri() {
        // With no share segment in the path, no URI is produced, even when a host is set.
        if (host.isBlank() || !hasShare()) {
            return null;
        }
        String userInfo = username.isBlank()
            ? null
            : password.isBlank()
                ? username
                : username + ":" + password;
        try {
            return new URI("smb", userInfo, host, port == null ? -1 : port, remotePath, null, null);
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean hasShare() {
        return hasShare(remotePath);
    }

    private static boolean hasShare(String remotePath) {
        // Re-normalizes so the helper works on raw input too. Example: "/public/docs" has share
        // "public" and gives true, while "/" gives false.
        String normalized = normalizeRemotePath(remotePath);
        if ("/".equals(normalized)) {
            return false;
        }
        String withoutLeadingSlash = normalized.startsWith("/") ? normalized.substring(1) : normalized;
        int slash = withoutLeadingSlash.indexOf('/');
        String shareName = slash >= 0 ? withoutLeadingSlash.substring(0, slash) : withoutLeadingSlash;
        return !shareName.isBlank();
    }

    private static String normalizeRemotePath(String path) {
        if (path == null || path.isBlank()) {
            return "/";
        }
        // The loop is needed because one replace pass turns "///" into "//". Example: "a\\\\b"
        // becomes "a//b", then "a/b", then "/a/b".
        String normalized = path.trim().replace('\\', '/');
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/");
        }
        return normalized.startsWith("/") ? normalized : "/" + normalized;
    }
}
