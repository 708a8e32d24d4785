/*
 * Defines one configuration constant per protocol (FTP, SFTP, SSH, FTPS, SMB, WebDAV and S3) for a
 * shared remote connection panel, plus a blank dialog state for each. Each configuration bundles
 * message keys, a fallback port, factories for a blank spec and a filled-in spec, an
 * account-matching test and an extra validator. Some protocols also add a host-field renderer, a
 * port callback and slots for authentication or S3 options. The private helpers below supply these
 * callbacks. Account matching compares host, effective port, username and remote path. The WebDAV
 * and S3 host renderers print a full endpoint URL only when the scheme, port or (for WebDAV) path
 * cannot be left implied.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.remote.RemoteConnectionSpec;
import com.vd.tyrix.remote.SavedRemoteConnection;
import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.ssh.SshSavedConnection;
import com.vd.tyrix.vfs.FtpConnectionSpec;
import com.vd.tyrix.vfs.FtpSavedConnection;
import com.vd.tyrix.vfs.FtpsSavedConnection;
import com.vd.tyrix.vfs.S3ConnectionSpec;
import com.vd.tyrix.vfs.S3SavedConnection;
import com.vd.tyrix.vfs.SftpConnectionSpec;
import com.vd.tyrix.vfs.SftpSavedConnection;
import com.vd.tyrix.vfs.SmbConnectionSpec;
import com.vd.tyrix.vfs.SmbSavedConnection;
import com.vd.tyrix.vfs.WebDavConnectionSpec;
import com.vd.tyrix.vfs.WebDavSavedConnection;

import java.util.List;
import java.util.Locale;

/**
 * Static holder for the constants and helpers; the private constructor keeps it from being
 * instantiated.
 */
final class RemoteConnectionPanels {
    /**
     * Short Config form. FTP passes null in the slot where SFTP and SSH pass a username-required
     * key, and its extra validator always returns null. FtpConnectionSpec::new fills the
     * five-field factory of host, port, username, password and remote path.
     */
    static final RemoteConnectionPanel.Config<FtpConnectionSpec, FtpSavedConnection> FTP_CONFIG =
            new RemoteConnectionPanel.Config<>(
                    "dialog.ftp_connection_title",
                    "dialog.ftp_connection_saved_account",
                    "dialog.ftp_connection_new_account",
                    "dialog.ftp_connection_account_name",
                    "dialog.ftp_connection_host",
                    "dialog.ftp_connection_port",
                    "dialog.ftp_connection_username",
                    "dialog.ftp_connection_password",
                    "dialog.ftp_connection_path",
                    "dialog.ftp_connection_secure_storage_unavailable",
                    "error.invalid_ftp_connection",
                    "error.ftp_account_name_required",
                    "error.ftp_host_required",
                    null,
                    "error.ftp_port_invalid",
                    21,
                    FtpConnectionSpec::empty,
                    FtpConnectionSpec::new,
                    RemoteConnectionPanels::sameAccount,
                    spec -> null
            );

    /**
     * Long Config form. After the base fields come a host renderer that shows the bare host, a
     * port callback fixed at 22, a true flag, the authentication keys and getters, and a rebuild
     * lambda. The lambda copies every base field into a new SftpConnectionSpec with the chosen
     * authentication method and private-key path. The five trailing nulls fill the slots S3_CONFIG
     * uses for region and path-style access.
     */
    static final RemoteConnectionPanel.Config<SftpConnectionSpec, SftpSavedConnection> SFTP_CONFIG =
            new RemoteConnectionPanel.Config<>(
                    "dialog.sftp_connection_title",
                    "dialog.sftp_connection_saved_account",
                    "dialog.sftp_connection_new_account",
                    "dialog.sftp_connection_account_name",
                    "dialog.sftp_connection_host",
                    "dialog.sftp_connection_port",
                    "dialog.sftp_connection_username",
                    "dialog.sftp_connection_password",
                    "dialog.sftp_connection_path",
                    "dialog.sftp_connection_secure_storage_unavailable",
                    "error.invalid_sftp_connection",
                    "error.sftp_account_name_required",
                    "error.sftp_host_required",
                    "error.sftp_username_required",
                    "error.sftp_port_invalid",
                    22,
                    SftpConnectionSpec::empty,
                    SftpConnectionSpec::new,
                    RemoteConnectionPanels::sameAccount,
                    spec -> null,
                    spec -> spec == null ? "" : spec.host(),
                    spec -> 22,
                    true,
                    "dialog.sftp_connection_auth_method",
                    "dialog.sftp_connection_private_key",
                    "dialog.sftp_connection_passphrase",
                    "error.sftp_private_key_required",
                    "dialog.sftp_connection_keyboard_interactive_initial_response",
                    spec -> spec == null ? null : spec.authenticationMethod(),
                    spec -> spec == null ? "" : spec.privateKeyPath(),
                    (spec, authenticationMethod, privateKeyPath) -> new SftpConnectionSpec(
                            spec.host(),
                            spec.port(),
                            spec.username(),
                            spec.password(),
                            spec.remotePath(),
                            authenticationMethod,
                            privateKeyPath
                    ),
                    null,
                    null,
                    null,
                    null,
                    null
            );

    /**
     * Passes null for the path label. Its factory ignores the typed remote path and stores an
     * empty string, so SSH specs built here carry no path and the rebuild lambda copies that empty
     * path. The flag after the port callback is false here, while SFTP and S3 pass true.
     */
    static final RemoteConnectionPanel.Config<SshConnectionSpec, SshSavedConnection> SSH_CONFIG =
            new RemoteConnectionPanel.Config<>(
                    "dialog.ssh_connection_title",
                    "dialog.ssh_connection_saved_account",
                    "dialog.ssh_connection_new_account",
                    "dialog.ssh_connection_account_name",
                    "dialog.ssh_connection_host",
                    "dialog.ssh_connection_port",
                    "dialog.ssh_connection_username",
                    "dialog.ssh_connection_password",
                    null,
                    "dialog.ssh_connection_secure_storage_unavailable",
                    "error.invalid_ssh_connection",
                    "error.ssh_account_name_required",
                    "error.ssh_host_required",
                    "error.ssh_username_required",
                    "error.ssh_port_invalid",
                    22,
                    SshConnectionSpec::empty,
                    (host, port, username, password, remotePath) -> new SshConnectionSpec(host, port, username, password, ""),
                    RemoteConnectionPanels::sameAccount,
                    spec -> null,
                    spec -> spec == null ? "" : spec.host(),
                    spec -> 22,
                    false,
                    "dialog.ssh_connection_auth_method",
                    "dialog.ssh_connection_private_key",
                    "dialog.ssh_connection_passphrase",
                    "error.ssh_private_key_required",
                    "dialog.ssh_connection_keyboard_interactive_initial_response",
                    spec -> spec == null ? null : spec.authenticationMethod(),
                    spec -> spec == null ? "" : spec.privateKeyPath(),
                    (spec, authenticationMethod, privateKeyPath) -> new SshConnectionSpec(
                            spec.host(),
                            spec.port(),
                            spec.username(),
                            spec.password(),
                            spec.remotePath(),
                            authenticationMethod,
                            privateKeyPath
                    ),
                    null,
                    null,
                    null,
                    null,
                    null
            );

    /**
     * Shares FtpConnectionSpec with FTP, but the blank and filled factories both pin the first
     * argument to "ftps". Saved accounts use FtpsSavedConnection. Account matching still goes
     * through sameAccount, which compares no scheme, and ftp and ftps both resolve to port 21
     * there.
     */
    static final RemoteConnectionPanel.Config<FtpConnectionSpec, FtpsSavedConnection> FTPS_CONFIG =
            new RemoteConnectionPanel.Config<>(
                    "dialog.ftps_connection_title",
                    "dialog.ftps_connection_saved_account",
                    "dialog.ftps_connection_new_account",
                    "dialog.ftps_connection_account_name",
                    "dialog.ftps_connection_host",
                    "dialog.ftps_connection_port",
                    "dialog.ftps_connection_username",
                    "dialog.ftps_connection_password",
                    "dialog.ftps_connection_path",
                    "dialog.ftps_connection_secure_storage_unavailable",
                    "error.invalid_ftps_connection",
                    "error.ftps_account_name_required",
                    "error.ftps_host_required",
                    null,
                    "error.ftps_port_invalid",
                    21,
                    () -> FtpConnectionSpec.empty("ftps"),
                    (host, port, username, password, remotePath) -> new FtpConnectionSpec(
                            "ftps",
                            host,
                            port,
                            username,
                            password,
                            remotePath
                    ),
                    RemoteConnectionPanels::sameAccount,
                    spec -> null
            );

    /**
     * Uses 445 as the fallback port and plugs in validateSmbConnection, so a spec without a share
     * fails with the error aimed at the path field.
     */
    static final RemoteConnectionPanel.Config<SmbConnectionSpec, SmbSavedConnection> SMB_CONFIG =
            new RemoteConnectionPanel.Config<>(
                    "dialog.smb_connection_title",
                    "dialog.smb_connection_saved_account",
                    "dialog.smb_connection_new_account",
                    "dialog.smb_connection_account_name",
                    "dialog.smb_connection_host",
                    "dialog.smb_connection_port",
                    "dialog.smb_connection_username",
                    "dialog.smb_connection_password",
                    "dialog.smb_connection_path",
                    "dialog.smb_connection_secure_storage_unavailable",
                    "error.invalid_smb_connection",
                    "error.smb_account_name_required",
                    "error.smb_host_required",
                    null,
                    "error.smb_port_invalid",
                    445,
                    SmbConnectionSpec::empty,
                    SmbConnectionSpec::new,
                    RemoteConnectionPanels::sameAccount,
                    RemoteConnectionPanels::validateSmbConnection
            );

    /**
     * Mid-length Config form that adds a host renderer and a scheme-dependent port callback.
     * Account matching also requires the same scheme, so http and https entries for one host and
     * path count as different accounts.
     */
    static final RemoteConnectionPanel.Config<WebDavConnectionSpec, WebDavSavedConnection> WEBDAV_CONFIG =
            new RemoteConnectionPanel.Config<>(
                    "dialog.webdav_connection_title",
                    "dialog.webdav_connection_saved_account",
                    "dialog.webdav_connection_new_account",
                    "dialog.webdav_connection_account_name",
                    "dialog.webdav_connection_host",
                    "dialog.webdav_connection_port",
                    "dialog.webdav_connection_username",
                    "dialog.webdav_connection_password",
                    "dialog.webdav_connection_path",
                    "dialog.webdav_connection_secure_storage_unavailable",
                    "error.invalid_webdav_connection",
                    "error.webdav_account_name_required",
                    "error.webdav_host_required",
                    null,
                    "error.webdav_port_invalid",
                    443,
                    WebDavConnectionSpec::empty,
                    WebDavConnectionSpec::new,
                    RemoteConnectionPanels::sameWebDavAccount,
                    spec -> null,
                    RemoteConnectionPanels::webDavHostFieldText,
                    RemoteConnectionPanels::webDavDefaultPort
            );

    /**
     * Leaves all eight authentication slots null. The extra text field carries the region and the
     * checkbox carries path-style access. The final lambda rebuilds the spec with the edited
     * region and flag, copying endpoint scheme, host, port, credentials and path. The
     * username-required slot holds the access-key message, and validateS3Connection treats the
     * password as the secret key.
     */
    static final RemoteConnectionPanel.Config<S3ConnectionSpec, S3SavedConnection> S3_CONFIG =
            new RemoteConnectionPanel.Config<>(
                    "dialog.s3_connection_title",
                    "dialog.s3_connection_saved_account",
                    "dialog.s3_connection_new_account",
                    "dialog.s3_connection_account_name",
                    "dialog.s3_connection_host",
                    "dialog.s3_connection_port",
                    "dialog.s3_connection_username",
                    "dialog.s3_connection_password",
                    "dialog.s3_connection_path",
                    "dialog.s3_connection_secure_storage_unavailable",
                    "error.invalid_s3_connection",
                    "error.s3_account_name_required",
                    "error.s3_host_required",
                    "error.s3_access_key_required",
                    "error.s3_port_invalid",
                    443,
                    S3ConnectionSpec::empty,
                    S3ConnectionSpec::new,
                    RemoteConnectionPanels::sameS3Account,
                    RemoteConnectionPanels::validateS3Connection,
                    RemoteConnectionPanels::s3HostFieldText,
                    RemoteConnectionPanels::s3DefaultPort,
                    true,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    "dialog.s3_connection_region",
                    spec -> spec == null ? "" : spec.region(),
                    "dialog.s3_connection_path_style_access",
                    spec -> spec != null && spec.pathStyleAccess(),
                    (spec, region, pathStyleAccess) -> new S3ConnectionSpec(
                            spec.endpointScheme(),
                            spec.host(),
                            spec.port(),
                            spec.username(),
                            spec.password(),
                            spec.remotePath(),
                            region,
                            pathStyleAccess
                    )
            );

    private RemoteConnectionPanels() {
    }

    static RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpSavedConnection> emptyFtpState() {
        return emptyState(FtpConnectionSpec.empty());
    }

    static RemoteConnectionPanel.DialogState<SftpConnectionSpec, SftpSavedConnection> emptySftpState() {
        return emptyState(SftpConnectionSpec.empty());
    }

    static RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection> emptySshState() {
        return emptyState(SshConnectionSpec.empty());
    }

    static RemoteConnectionPanel.DialogState<FtpConnectionSpec, FtpsSavedConnection> emptyFtpsState() {
        // Uses the ftps-tagged blank spec, the same one FTPS_CONFIG's blank factory produces.
        return emptyState(FtpConnectionSpec.empty("ftps"));
    }

    static RemoteConnectionPanel.DialogState<SmbConnectionSpec, SmbSavedConnection> emptySmbState() {
        return emptyState(SmbConnectionSpec.empty());
    }

    static RemoteConnectionPanel.DialogState<WebDavConnectionSpec, WebDavSavedConnection> emptyWebDavState() {
        return emptyState(WebDavConnectionSpec.empty());
    }

    static RemoteConnectionPanel.DialogState<S3ConnectionSpec, S3SavedConnection> emptyS3State() {
        return emptyState(S3ConnectionSpec.empty());
    }

    /**
     * Every empty*State factory funnels here. The state gets the blank spec, a true flag, an empty
     * List.of(), null and an empty string. List.of() is unmodifiable, so code holding this state
     * cannot add to that list in place.
     */
    private static <SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>> RemoteConnectionPanel.DialogState<SPEC, ACCOUNT> emptyState(
            SPEC spec
    ) {
        return new RemoteConnectionPanel.DialogState<>(spec, true, List.of(), null, "");
    }

    /**
     * A null on either side is never a match. Host compares ignoring case, but username and remote
     * path are case-sensitive. Ports compare through effectivePort, so an unset port equals the
     * scheme default. For example, specs whose toUri scheme is sftp match when one has port null
     * and the other 22. host, username and remotePath are dereferenced directly, so matched specs
     * must return non-null values for them.
     */
    private static boolean sameAccount(RemoteConnectionSpec left, RemoteConnectionSpec right) {
        return left != null
                && right != null
                && left.host().equalsIgnoreCase(right.host())
                && effectivePort(left) == effectivePort(right)
                && left.username().equals(right.username())
                && left.remotePath().equals(right.remotePath());
    }

    /**
     * The scheme check runs only after sameAccount returns true, so left and right are non-null by
     * then. Scheme case is ignored, so "HTTPS" matches "https".
     */
    private static boolean sameWebDavAccount(WebDavConnectionSpec left, WebDavConnectionSpec right) {
        return sameAccount(left, right) && left.scheme().equalsIgnoreCase(right.scheme());
    }

    /**
     * Adds endpoint scheme and region, both case-insensitive, and requires an identical path-style
     * flag. As with WebDAV, the null guard comes from sameAccount short-circuiting first.
     */
    private static boolean sameS3Account(S3ConnectionSpec left, S3ConnectionSpec right) {
        return sameAccount(left, right)
                && left.endpointScheme().equalsIgnoreCase(right.endpointScheme())
                && left.region().equalsIgnoreCase(right.region())
                && left.pathStyleAccess() == right.pathStyleAccess();
    }

    private static String webDavHostFieldText(WebDavConnectionSpec spec) {
        if (spec == null || spec.host().isBlank()) {
            return "";
        }
        // A null or blank scheme counts as https. The scheme is lower-cased, so "HTTP" still takes
        // the URL branch and prints as "http".
        String scheme = spec.scheme() == null || spec.scheme().isBlank()
                ? "https"
                : spec.scheme().toLowerCase(java.util.Locale.ROOT);
        if ("http".equals(scheme)
                || hasNonDefaultWebDavPort(spec)
                || !isRootPath(spec.remotePath())) {
            String endpoint = scheme + "://" + spec.host();
            if (spec.port() != null) {
                endpoint += ":" + spec.port();
            }
            return endpoint + normalizedWebDavPath(spec.remotePath());
        }
        return spec.host();
    }

    /**
     * Only a case-insensitive "http" scheme gives 80. A null spec, a null scheme or any other
     * scheme gives 443.
     */
    private static int webDavDefaultPort(WebDavConnectionSpec spec) {
        return spec != null && "http".equalsIgnoreCase(spec.scheme()) ? 80 : 443;
    }

    private static String s3HostFieldText(S3ConnectionSpec spec) {
        if (spec == null || spec.host().isBlank()) {
            return "";
        }
        String endpoint = spec.host();
        if ("http".equalsIgnoreCase(spec.endpointScheme()) || spec.port() != null) {
            endpoint = spec.endpointScheme() + "://" + endpoint;
            if (spec.port() != null) {
                endpoint += ":" + spec.port();
            }
        }
        return endpoint;
    }

    /**
     * Same rule as webDavDefaultPort, keyed on the S3 endpoint scheme instead.
     */
    private static int s3DefaultPort(S3ConnectionSpec spec) {
        return spec != null && "http".equalsIgnoreCase(spec.endpointScheme()) ? 80 : 443;
    }

    /**
     * An explicit port equal to the scheme's default (443 for https, 80 for http) does not count,
     * so such a spec can still be shown as a bare host.
     */
    private static boolean hasNonDefaultWebDavPort(WebDavConnectionSpec spec) {
        return spec != null && spec.port() != null && spec.port() != webDavDefaultPort(spec);
    }

    /**
     * Null, blank, or "/" after trimming all count as root, so " / " is treated the same as "/".
     */
    private static boolean isRootPath(String path) {
        return path == null || path.isBlank() || "/".equals(path.trim());
    }

    /**
     * A blank path becomes "/". Otherwise backslashes become slashes, repeated slashes collapse
     * and a leading slash is ensured. Example: the text \a\\b becomes "/a//b", then "/a/b".
     */
    private static String normalizedWebDavPath(String path) {
        if (path == null || path.isBlank()) {
            return "/";
        }
        String normalized = path.trim().replace('\\', '/');
        // The loop is needed because a single replace pass is not enough: "///" becomes "//" after
        // one pass and "/" after the second.
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/");
        }
        return normalized.startsWith("/") ? normalized : "/" + normalized;
    }

    /**
     * An explicit port always wins. Otherwise the default comes from the lower-cased scheme of
     * toUri(). A null spec, a missing URI or an unknown scheme gives -1, and two specs that both
     * resolve to -1 compare equal in sameAccount.
     */
    private static int effectivePort(RemoteConnectionSpec spec) {
        if (spec == null) {
            return -1;
        }
        if (spec.port() != null) {
            return spec.port();
        }
        String scheme = spec.toUri() == null ? "" : spec.toUri().getScheme();
        // The null guard matters because URI.getScheme() returns null for a URI without a scheme,
        // and switching on a null String throws NullPointerException.
        return switch (scheme == null ? "" : scheme.toLowerCase(java.util.Locale.ROOT)) {
            case "ftp", "ftps" -> 21;
            case "ssh", "sftp" -> 22;
            case "smb" -> 445;
            case "s3" -> 443;
            case "http" -> 80;
            case "https" -> 443;
            default -> -1;
        };
    }

    /**
     * Returns null when the spec is valid. Otherwise it returns the translated share-required
     * message aimed at the PATH target. A null spec fails the same way instead of throwing.
     */
    private static RemoteConnectionPanel.ValidationFailure validateSmbConnection(SmbConnectionSpec spec) {
        if (spec == null || !spec.hasShare()) {
            return new RemoteConnectionPanel.ValidationFailure(
                    com.vd.tyrix.i18n.I18n.tr("error.smb_share_required"),
                    RemoteConnectionPanel.ValidationTarget.PATH
            );
        }
        return null;
    }

    /**
     * The checks run in a fixed order and stop at the first failure: bucket (PATH), then secret
     * key held in the password (PASSWORD), then region (EXTRA_TEXT). A spec missing both a bucket
     * and a region therefore reports only the bucket. A null spec fails at the bucket check.
     */
    private static RemoteConnectionPanel.ValidationFailure validateS3Connection(S3ConnectionSpec spec) {
        if (spec == null || !spec.hasBucket()) {
            return new RemoteConnectionPanel.ValidationFailure(
                    com.vd.tyrix.i18n.I18n.tr("error.s3_bucket_required"),
                    RemoteConnectionPanel.ValidationTarget.PATH
            );
        }
        if (spec.password() == null || spec.password().isBlank()) {
            return new RemoteConnectionPanel.ValidationFailure(
                    com.vd.tyrix.i18n.I18n.tr("error.s3_secret_key_required"),
                    RemoteConnectionPanel.ValidationTarget.PASSWORD
            );
        }
        if (spec.region() == null || spec.region().isBlank()) {
            return new RemoteConnectionPanel.ValidationFailure(
                    com.vd.tyrix.i18n.I18n.tr("error.s3_region_required"),
                    RemoteConnectionPanel.ValidationTarget.EXTRA_TEXT
            );
        }
        return null;
    }
}
