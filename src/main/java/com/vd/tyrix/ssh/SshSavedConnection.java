/*
 * Stored SSH connection without its password. It fills defaults for missing fields, rebuilds an
 * SshConnectionSpec when given a password, and computes a label for display.
 */
package com.vd.tyrix.ssh;

import com.vd.tyrix.remote.SavedRemoteConnection;

import java.util.UUID;

public record SshSavedConnection(
        String id,
        String displayName,
        String host,
        Integer port,
        String username,
        SshAuthenticationMethod authenticationMethod,
        String privateKeyPath
) implements SavedRemoteConnection<SshConnectionSpec> {

    public SshSavedConnection {
        // Each construction with a null or blank id draws a new random UUID, so only a supplied id
        // stays stable across rebuilds.
        id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
        displayName = displayName == null ? "" : displayName.trim();
        host = host == null ? "" : host.trim();
        username = username == null ? "" : username.trim();
        // A null method falls back to PASSWORD; port is left null when unset.
        authenticationMethod = authenticationMethod == null ? SshAuthenticationMethod.PASSWORD : authenticationMethod;
        privateKeyPath = privateKeyPath == null ? "" : privateKeyPath.trim();
    }

    public static SshSavedConnection from(String id, String displayName, SshConnectionSpec spec) {
        return new SshSavedConnection(
                id,
                displayName,
                spec.host(),
                spec.port(),
                spec.username(),
                spec.authenticationMethod(),
                spec.privateKeyPath()
        );
    }

    @Override
    public SshConnectionSpec toSpec(String password) {
        return new SshConnectionSpec(
                host,
                port,
                username,
                password,
                "",
                authenticationMethod,
                privateKeyPath
        );
    }

    public String fallbackDisplayName() {
        String authority = username.isBlank() ? host : username + "@" + host;
        if (port != null && port != 22) {
            return authority + ":" + port;
        }
        return authority;
    }

    @Override
    public String displayLabel() {
        // A blank saved name falls back to the user@host:port form.
        return displayName.isBlank() ? fallbackDisplayName() : displayName;
    }
}
