/*
 * Stores an FTPS connection without its password. toSpec rebuilds an ftps FtpConnectionSpec from
 * the stored fields and a password supplied at call time. Fields are cleaned as in the FTP
 * variant, with a random UUID for a missing id.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.remote.SavedRemoteConnection;

import java.util.UUID;

public record FtpsSavedConnection(
        String id,
        String displayName,
        String host,
        Integer port,
        String username,
        String remotePath
) implements SavedRemoteConnection<FtpConnectionSpec> {

    public FtpsSavedConnection {
        displayName = displayName == null ? "" : displayName.trim();
        host = host == null ? "" : host.trim();
        username = username == null ? "" : username.trim();
        remotePath = remotePath == null || remotePath.isBlank()
                ? "/"
                : (remotePath.startsWith("/") ? remotePath : "/" + remotePath);
        id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
    }

    /**
     * The spec's scheme is not stored, so toSpec returns ftps even if the source spec was plain
     * ftp.
     */
    public static FtpsSavedConnection from(String id, String displayName, FtpConnectionSpec spec) {
        return new FtpsSavedConnection(
                id,
                displayName,
                spec.host(),
                spec.port(),
                spec.username(),
                spec.remotePath()
        );
    }

    @Override
    public FtpConnectionSpec toSpec(String password) {
        return new FtpConnectionSpec(
                "ftps",
                host,
                port,
                username,
                password,
                remotePath
        );
    }

    public String fallbackDisplayName() {
        String authority = username.isBlank() ? host : username + "@" + host;
        // Port 21 and an unset port are left out. For example, user ann on host files with path
        // /data and no port reads ann@files · /data.
        if (port != null && port != 21) {
            authority += ":" + port;
        }
        return remotePath.equals("/") ? authority : authority + " · " + remotePath;
    }

    @Override
    public String displayLabel() {
        if (!displayName.isBlank()) {
            return displayName;
        }
        return fallbackDisplayName();
    }
}
