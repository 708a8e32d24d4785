package com.vd.tyrix.ssh;

import com.vd.tyrix.remote.RemoteConnectionSpec;

import java.net.URI;

/**
 * Settings of an SSH terminal connection. A blank remote path means the session starts in the
 * remote home directory.
 */
public record SshConnectionSpec(
        String host,
        Integer port,
        String username,
        String password,
        String remotePath,
        SshAuthenticationMethod authenticationMethod,
        String privateKeyPath
) implements RemoteConnectionSpec {

    public SshConnectionSpec(String host, Integer port, String username, String password, String remotePath) {
        this(host, port, username, password, remotePath, SshAuthenticationMethod.PASSWORD, "");
    }

    /**
     * Nulls become empty strings, and everything but the password is trimmed. The method defaults
     * to PASSWORD.
     */
    public SshConnectionSpec {
        host = host == null ? "" : host.trim();
        username = username == null ? "" : username.trim();
        password = password == null ? "" : password;
        remotePath = remotePath == null ? "" : remotePath.trim();
        authenticationMethod = authenticationMethod == null ? SshAuthenticationMethod.PASSWORD : authenticationMethod;
        privateKeyPath = privateKeyPath == null ? "" : privateKeyPath.trim();
    }

    public static SshConnectionSpec empty() {
        return new SshConnectionSpec("", null, "", "", "");
    }

    /**
     * A missing port means the SSH default, 22.
     */
    public int effectivePort() {
        return port == null ? 22 : port;
    }

    public boolean startsInHome() {
        return remotePath.isBlank();
    }

    /**
     * The URI names the endpoint for display and logs, so it never holds the password. Without a
     * host it is null.
     */
    @Override
    public URI toUri() {
        if (host.isBlank()) {
            return null;
        }
        try {
            return new URI("ssh", username.isBlank() ? null : username, host, port == null ? -1 : port,
                    remotePath.startsWith("/") ? remotePath : null, null, null);
        } catch (Exception ex) {
            return null;
        }
    }
}
