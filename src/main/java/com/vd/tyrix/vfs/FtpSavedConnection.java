/*
 * Stores an FTP connection for reuse without its password. toSpec takes the password at call time
 * and rebuilds a full FtpConnectionSpec. The compact constructor cleans the fields much as the
 * spec does and assigns a random UUID when no id is given.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.remote.SavedRemoteConnection;

import java.util.UUID;

public record FtpSavedConnection(
        String id,
        String displayName,
        String host,
        Integer port,
        String username,
        String remotePath
) implements SavedRemoteConnection<FtpConnectionSpec> {

    public FtpSavedConnection {
        displayName = displayName == null ? "" : displayName.trim();
        host = host == null ? "" : host.trim();
        username = username == null ? "" : username.trim();
        remotePath = remotePath == null || remotePath.isBlank()
                ? "/"
                : (remotePath.startsWith("/") ? remotePath : "/" + remotePath);
        // A null or blank id gets a new UUID on every construction, so calling from without an id
        // always yields a new id.
        id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
    }

    public static FtpSavedConnection from(String id, String displayName, FtpConnectionSpec spec) {
        return new FtpSavedConnection(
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
        // The five-argument spec constructor always sets the scheme to ftp.
        return new FtpConnectionSpec(
                host,
                port,
                username,
                password,
                remotePath
        );
    }

    public String fallbackDisplayName() {
        String authority = username.isBlank() ? host : username + "@" + host;
        // The default port 21 and an unset port are left out. For example, user bob on host files
        // at port 2121 with path /pub reads bob@files:2121 · /pub.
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
