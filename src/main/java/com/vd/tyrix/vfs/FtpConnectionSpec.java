/*
 * Holds the settings for an FTP or FTPS endpoint and cleans them on construction. Every instance
 * has a scheme of ftp or ftps, a trimmed host and username, a non-null password and a remote path
 * that starts with a slash. Instances come from the constructors, from a URI via fromUri, or as
 * blanks via empty. toUri turns one back into a URI.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.remote.RemoteConnectionSpec;

import java.net.URI;
import java.util.Locale;

public record FtpConnectionSpec(
        String scheme,
        String host,
        Integer port,
        String username,
        String password,
        String remotePath
) implements RemoteConnectionSpec {

    /**
     * Sets the scheme to plain ftp, so FTPS callers must use the canonical constructor.
     */
    public FtpConnectionSpec(String host, Integer port, String username, String password, String remotePath) {
        this("ftp", host, port, username, password, remotePath);
    }

    public FtpConnectionSpec {
        scheme = normalizeScheme(scheme);
        host = host == null ? "" : host.trim();
        username = username == null ? "" : username.trim();
        password = password == null ? "" : password;
        remotePath = normalizeRemotePath(remotePath);
    }

    public static FtpConnectionSpec empty() {
        return new FtpConnectionSpec("ftp", "", null, "", "", "/");
    }

    public static FtpConnectionSpec empty(String scheme) {
        return new FtpConnectionSpec(scheme, "", null, "", "", "/");
    }

    public static FtpConnectionSpec fromUri(URI uri) {
        if (uri == null) {
            return empty();
        }
        String username = "";
        String password = "";
        String userInfo = uri.getUserInfo();
        if (userInfo != null && !userInfo.isBlank()) {
            // Splits at the first colon only, so user info bob:pa:ss gives username bob and
            // password pa:ss.
            int separator = userInfo.indexOf(':');
            if (separator >= 0) {
                username = userInfo.substring(0, separator);
                password = userInfo.substring(separator + 1);
            } else {
                username = userInfo;
            }
        }
        // A URI with no explicit port reports -1, which becomes a null port. A missing path
        // becomes / through the constructor.
        return new FtpConnectionSpec(
                uri.getScheme(),
                uri.getHost() == null ? "" : uri.getHost(),
                uri.getPort() >= 0 ? uri.getPort() : null,
                username,
                password,
                uri.getPath()
        );
    }

    @Override
    public URI toUri() {
        // Callers must expect null both here and when URI construction fails below.
        if (host.isBlank()) {
            return null;
        }
        // A password is included only together with a username, so a password with a blank
        // username is dropped from the URI.
        String userInfo = username.isBlank()
                ? null
                : (password.isBlank() ? username : username + ":" + password);
        try {
            return new URI(
                    scheme,
                    userInfo,
                    host,
                    port == null ? -1 : port,
                    remotePath,
                    null,
                    null
            );
        } catch (Exception ex) {
            return null;
        }
    }

    private static String normalizeScheme(String scheme) {
        if (scheme == null || scheme.isBlank()) {
            return "ftp";
        }
        String normalized = scheme.trim().toLowerCase(Locale.ROOT);
        // Any other scheme, such as sftp or http, maps to ftp; ftps is matched case-insensitively.
        return "ftps".equals(normalized) ? "ftps" : "ftp";
    }

    private static String normalizeRemotePath(String path) {
        if (path == null || path.isBlank()) {
            return "/";
        }
        String normalized = path.trim();
        // Only a leading slash is added, so docs becomes /docs; the path is not cleaned up any
        // further.
        return normalized.startsWith("/") ? normalized : "/" + normalized;
    }
}
