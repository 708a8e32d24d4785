/*
 * Immutable SFTP connection settings, normalized by the canonical constructor. Null strings become
 * empty, host and username are trimmed, the remote path gains a leading slash, and the
 * authentication method defaults to password. fromUri splits a URI's user info at the first colon
 * into username and password, and toUri rebuilds an sftp URI from the same fields.
 * toSshConnectionSpec passes the settings on to the SSH layer with a path chosen by the caller.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.remote.RemoteConnectionSpec;
import com.vd.tyrix.ssh.SshAuthenticationMethod;
import com.vd.tyrix.ssh.SshConnectionSpec;

import java.net.URI;

public record SftpConnectionSpec(
    String host,
    Integer port,
    String username,
    String password,
    String remotePath,
    SshAuthenticationMethod authenticationMethod,
    String privateKeyPath
) implements RemoteConnectionSpec {
    public SftpConnectionSpec(String host, Integer port, String username, String password, String remotePath) {
        // The five-argument form defaults to password authentication with no key file.
        this(host, port, username, password, remotePath, SshAuthenticationMethod.PASSWORD, "");
    }

    public SftpConnectionSpec {
        host = host == null ? "" : host.trim();
        username = username == null ? "" : username.trim();
        // Unlike the other strings, the password is not trimmed; only null is replaced.
        password = password == null ? "" : password;
        remotePath = normalizeRemotePath(remotePath);
        authenticationMethod = authenticationMethod == null ? SshAuthenticationMethod.PASSWORD : authenticationMethod;
        privateKeyPath = privateKeyPath == null ? "" : privateKeyPath.trim();
    }

    public static SftpConnectionSpec empty() {
        return new SftpConnectionSpec("", null, "", "", "/");
    }

    public static SftpConnectionSpec fromUri(URI uri) {
        if (uri == null) {
            return empty();
        }
        String username = "";
        String password = "";
        String userInfo = uri.getUserInfo();
        if (userInfo != null && !userInfo.isBlank()) {
            // Splits at the first colon only: "bob:a:b" gives username "bob" and password "a:b".
            int separator = userInfo.indexOf(':');
            if (separator >= 0) {
                username = userInfo.substring(0, separator);
                password = userInfo.substring(separator + 1);
            } else {
                username = userInfo;
            }
        }
        return new SftpConnectionSpec(
            uri.getHost() == null ? "" : uri.getHost(),
            uri.getPort() >= 0 ? uri.getPort() : null,
            username,
            password,
            uri.getPath()
        );
    }

    /**
     * Every setting is copied except the path: the argument is used, not this spec's remotePath.
     */
    public SshConnectionSpec toSshConnectionSpec(String remotePath) {
        return new SshConnectionSpec(
            host,
            port,
            username,
            password,
            remotePath,
            authenticationMethod,
            privateKeyPath
        );
    }

    @Override
    public URI toUri() {
        // Without a host there is no URI, and callers get null rather than an exception.
        if (host.isBlank()) {
            return null;
        }
        String userInfo = username.isBlank()
            ? null
            : password.isBlank()
                ? username
                : username + ":" + password;
        try {
            // A non-blank password is embedded in the URI's user info. Any construction failure
            // yields null instead of propagating.
            return new URI("sftp", userInfo, host, port == null ? -1 : port, remotePath, null, null);
        } catch (Exception ex) {
            return null;
        }
    }

    private static String normalizeRemotePath(String path) {
        if (path == null || path.isBlank()) {
            return "/";
        }
        String normalized = path.trim();
        // Example: " home/me " becomes "/home/me". Repeated slashes are left as given, unlike the
        // SMB spec.
        return normalized.startsWith("/") ? normalized : "/" + normalized;
    }
}
