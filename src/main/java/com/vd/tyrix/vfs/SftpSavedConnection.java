/*
 * Stored SFTP connection entry that keeps every setting except the password, which toSpec takes as
 * an argument when rebuilding an SftpConnectionSpec. The constructor trims the names, gives the
 * path a leading slash ("/" when blank) and defaults the auth method to password. It also assigns
 * a random UUID when the id is null or blank. displayLabel prefers the given name and otherwise
 * builds one from user, host, a port other than 22, and the path.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.remote.SavedRemoteConnection;
import com.vd.tyrix.ssh.SshAuthenticationMethod;

import java.util.UUID;

public record SftpSavedConnection(
    String id,
    String displayName,
    String host,
    Integer port,
    String username,
    String remotePath,
    SshAuthenticationMethod authenticationMethod,
    String privateKeyPath
) implements SavedRemoteConnection<SftpConnectionSpec> {
    public SftpSavedConnection(
        String id,
        String displayName,
        String host,
        Integer port,
        String username,
        String remotePath
    ) {
        this(id, displayName, host, port, username, remotePath, SshAuthenticationMethod.PASSWORD, "");
    }

    public SftpSavedConnection {
        displayName = displayName == null ? "" : displayName.trim();
        host = host == null ? "" : host.trim();
        username = username == null ? "" : username.trim();
        // Null or blank becomes "/"; otherwise a missing leading slash is prepended, so "data"
        // becomes "/data".
        remotePath = remotePath == null || remotePath.isBlank()
            ? "/"
            : remotePath.startsWith("/") ? remotePath : "/" + remotePath;
        authenticationMethod = authenticationMethod == null ? SshAuthenticationMethod.PASSWORD : authenticationMethod;
        privateKeyPath = privateKeyPath == null ? "" : privateKeyPath.trim();
        // A missing id gets a fresh UUID, so each such construction produces a distinct entry.
        id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
    }

    /**
     * The spec's password is not copied; it must be supplied again through toSpec.
     */
    public static SftpSavedConnection from(String id, String displayName, SftpConnectionSpec spec) {
        return new SftpSavedConnection(
            id,
            displayName,
            spec.host(),
            spec.port(),
            spec.username(),
            spec.remotePath(),
            spec.authenticationMethod(),
            spec.privateKeyPath()
        );
    }

    @Override
    public SftpConnectionSpec toSpec(String password) {
        return new SftpConnectionSpec(host, port, username, password, remotePath, authenticationMethod, privateKeyPath);
    }

    public String fallbackDisplayName() {
        String authority = username.isBlank() ? host : username + "@" + host;
        // Port 22 is left out of the label. Example: user "me", host "h", port 2222 and path
        // "/srv" give "me@h:2222 · /srv".
        if (port != null && port != 22) {
            authority = authority + ":" + port;
        }
        return remotePath.equals("/") ? authority : authority + " · " + remotePath;
    }

    @Override
    public String displayLabel() {
        return displayName.isBlank() ? fallbackDisplayName() : displayName;
    }
}
