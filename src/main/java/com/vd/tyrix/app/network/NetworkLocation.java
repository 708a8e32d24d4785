/*
 * Describes one entry in a list of network places (a mounted volume, a Windows UNC share or a
 * saved remote connection) and decides whether a file panel is currently showing it. Static
 * factories fill in the kind, a prefixed id, labels and at most one connection spec, leaving the
 * other spec slots and localPath null. matches picks a rule by kind: the local-path kinds compare
 * real paths by prefix, and the remote kinds rebuild a location from the stored spec and compare
 * it with the panel's current location through its provider.
 */
package com.vd.tyrix.app.network;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.ssh.SshSavedConnection;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.FtpConnectionSpec;
import com.vd.tyrix.vfs.FtpSavedConnection;
import com.vd.tyrix.vfs.FtpsSavedConnection;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.S3ConnectionSpec;
import com.vd.tyrix.vfs.S3SavedConnection;
import com.vd.tyrix.vfs.SftpConnectionSpec;
import com.vd.tyrix.vfs.SftpSavedConnection;
import com.vd.tyrix.vfs.SmbConnectionSpec;
import com.vd.tyrix.vfs.SmbSavedConnection;
import com.vd.tyrix.vfs.WebDavConnectionSpec;
import com.vd.tyrix.vfs.WebDavSavedConnection;
import com.vd.tyrix.volumes.VolumeDescriptor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

public record NetworkLocation(
        NetworkLocationKind kind,
        String id,
        String displayName,
        String details,
        Path localPath,
        FtpConnectionSpec ftpSpec,
        FtpConnectionSpec ftpsSpec,
        SftpConnectionSpec sftpSpec,
        SshConnectionSpec sshSpec,
        SmbConnectionSpec smbSpec,
        WebDavConnectionSpec webDavSpec,
        S3ConnectionSpec s3Spec
) {
    /**
     * The kind is required, while id, displayName and details are trimmed and null becomes "", so
     * readers need no null checks. Specs and localPath are stored as given.
     */
    public NetworkLocation {
        Objects.requireNonNull(kind, "kind");
        id = id == null ? "" : id.trim();
        displayName = displayName == null ? "" : displayName.trim();
        details = details == null ? "" : details.trim();
    }

    /**
     * The volume root is both the details text and the localPath that matchesLocalPath compares
     * against. The volume id is kept without a prefix.
     */
    public static NetworkLocation mountedVolume(VolumeDescriptor volume) {
        Objects.requireNonNull(volume, "volume");
        return new NetworkLocation(
                NetworkLocationKind.MOUNTED_VOLUME,
                volume.id(),
                volume.effectiveDisplayName(),
                volume.rootPath().toString(),
                volume.rootPath(),
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

    /**
     * Throws IllegalArgumentException for a blank or non-UNC path. A blank display name falls back
     * to the normalized path, e.g. "//srv/docs/" with no name is shown as "\\srv\docs".
     */
    public static NetworkLocation windowsShare(String uncPath, String displayName, String details) {
        String normalizedPath = normalizeUncPath(uncPath);
        String effectiveDisplayName = displayName == null || displayName.isBlank()
                ? normalizedPath
                : displayName.trim();
        // The id lowercases the normalized path, so "\\SRV\Docs" and "\\srv\docs" share the id
        // "windows-share:\\srv\docs", while the display name and localPath keep their case.
        return new NetworkLocation(
                NetworkLocationKind.WINDOWS_SHARE,
                "windows-share:" + normalizedPath.toLowerCase(Locale.ROOT),
                effectiveDisplayName,
                details,
                Path.of(normalizedPath),
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

    /**
     * Each saved-connection factory prefixes the account id with its scheme, e.g. account "a1"
     * becomes "ftp:a1", and puts the spec in the slot for its kind. A null spec is accepted, but
     * such a location can then never match.
     */
    public static NetworkLocation ftp(FtpSavedConnection account, FtpConnectionSpec spec) {
        Objects.requireNonNull(account, "account");
        return new NetworkLocation(
                NetworkLocationKind.FTP,
                "ftp:" + account.id(),
                account.displayLabel(),
                account.fallbackDisplayName(),
                null,
                spec,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

    public static NetworkLocation ftps(FtpsSavedConnection account, FtpConnectionSpec spec) {
        Objects.requireNonNull(account, "account");
        return new NetworkLocation(
                NetworkLocationKind.FTPS,
                "ftps:" + account.id(),
                account.displayLabel(),
                account.fallbackDisplayName(),
                null,
                null,
                spec,
                null,
                null,
                null,
                null,
                null
        );
    }

    public static NetworkLocation sftp(SftpSavedConnection account, SftpConnectionSpec spec) {
        Objects.requireNonNull(account, "account");
        return new NetworkLocation(
                NetworkLocationKind.SFTP,
                "sftp:" + account.id(),
                account.displayLabel(),
                account.fallbackDisplayName(),
                null,
                null,
                null,
                spec,
                null,
                null,
                null,
                null
        );
    }

    public static NetworkLocation ssh(SshSavedConnection account, SshConnectionSpec spec) {
        Objects.requireNonNull(account, "account");
        return new NetworkLocation(
                NetworkLocationKind.SSH,
                "ssh:" + account.id(),
                account.displayLabel(),
                account.fallbackDisplayName(),
                null,
                null,
                null,
                null,
                spec,
                null,
                null,
                null
        );
    }

    public static NetworkLocation smb(SmbSavedConnection account, SmbConnectionSpec spec) {
        Objects.requireNonNull(account, "account");
        return new NetworkLocation(
                NetworkLocationKind.SMB,
                "smb:" + account.id(),
                account.displayLabel(),
                account.fallbackDisplayName(),
                null,
                null,
                null,
                null,
                null,
                spec,
                null,
                null
        );
    }

    public static NetworkLocation webDav(WebDavSavedConnection account, WebDavConnectionSpec spec) {
        Objects.requireNonNull(account, "account");
        return new NetworkLocation(
                NetworkLocationKind.WEBDAV,
                "webdav:" + account.id(),
                account.displayLabel(),
                account.fallbackDisplayName(),
                null,
                null,
                null,
                null,
                null,
                null,
                spec,
                null
        );
    }

    public static NetworkLocation s3(S3SavedConnection account, S3ConnectionSpec spec) {
        Objects.requireNonNull(account, "account");
        return new NetworkLocation(
                NetworkLocationKind.S3,
                "s3:" + account.id(),
                account.displayLabel(),
                account.fallbackDisplayName(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                spec
        );
    }

    /**
     * A null panel location never matches. The switch expression must name every kind, so a new
     * kind needs a case here.
     */
    public boolean matches(PanelLocation currentLocation) {
        if (currentLocation == null) {
            return false;
        }
        return switch (kind) {
            // Both local kinds use the path-prefix rule, so a panel open in a subfolder of the
            // volume or share also matches.
            case MOUNTED_VOLUME -> matchesLocalPath(currentLocation);
            case WINDOWS_SHARE -> matchesLocalPath(currentLocation);
            case FTP -> sameRemoteLocation(
                    currentLocation,
                    EntryProviders.ftp().id(),
                    expectedFtpDisplayPath()
            );
            case FTPS -> sameRemoteLocation(
                    currentLocation,
                    EntryProviders.ftps().id(),
                    expectedFtpsDisplayPath()
            );
            case SFTP -> sameRemoteLocation(
                    currentLocation,
                    EntryProviders.sftp().id(),
                    expectedSftpDisplayPath()
            );
            // SSH entries never match any panel location.
            case SSH -> false;
            case SMB -> sameRemoteLocation(
                    currentLocation,
                    EntryProviders.smb().id(),
                    expectedSmbDisplayPath()
            );
            case WEBDAV -> sameRemoteLocation(
                    currentLocation,
                    EntryProviders.webDav().id(),
                    expectedWebDavDisplayPath()
            );
            case S3 -> sameRemoteLocation(
                    currentLocation,
                    EntryProviders.s3().id(),
                    expectedS3DisplayPath()
            );
        };
    }

    /**
     * Returns the text after the first colon, e.g. "sftp:a1" gives "a1" and
     * "windows-share:\\srv\docs" gives "\\srv\docs". An id without a colon is returned whole.
     */
    public String savedConnectionId() {
        int separator = id.indexOf(':');
        return separator < 0 ? id : id.substring(separator + 1);
    }

    /**
     * Only panels on the local provider can match, and both sides need a path. A runtime failure
     * while resolving counts as no match instead of reaching the caller.
     */
    private boolean matchesLocalPath(PanelLocation currentLocation) {
        if (!EntryProviders.local().id().equals(currentLocation.providerId())
                || currentLocation.localPath() == null
                || localPath == null) {
            return false;
        }
        try {
            // Path.startsWith compares whole name elements, so "/mnt/data/docs" matches a root of
            // "/mnt/data" but "/mnt/data2" does not.
            return normalizePath(currentLocation.localPath()).startsWith(normalizePath(localPath));
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Prefers the real path so that symbolic links resolve to one form. If resolving fails (a
     * missing path, an unreachable share or a denied check), it falls back to the absolute,
     * normalized path.
     */
    private static Path normalizePath(Path path) {
        try {
            return path.toRealPath().normalize();
        } catch (IOException | SecurityException ex) {
            return path.toAbsolutePath().normalize();
        }
    }

    /**
     * Trims, turns forward slashes into backslashes and drops trailing backslashes, e.g. "
     * //srv/docs/ " becomes "\\srv\docs".
     */
    private static String normalizeUncPath(String path) {
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException(I18n.tr("error.unc_path_required"));
        }
        String normalized = path.trim().replace('/', '\\');
        // The length guard stops at two characters, so an input such as "\\\" is cut only to "\\",
        // never to an empty string.
        while (normalized.endsWith("\\") && normalized.length() > 2) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        // Checked after normalizing, so a drive path such as "C:\share" is rejected with the
        // localized invalid-path message.
        if (!normalized.startsWith("\\\\")) {
            throw new IllegalArgumentException(I18n.tr("error.unc_path_invalid"));
        }
        return normalized;
    }

    /**
     * Rebuilds the panel location that the provider would open for the stored spec and returns its
     * display path. A null spec or null location yields "", which sameRemoteLocation treats as no
     * match. The five methods below follow the same pattern for their own provider and spec slot.
     */
    private String expectedFtpDisplayPath() {
        PanelLocation location = ftpSpec == null ? null : EntryProviders.ftp().locationFromConnection(ftpSpec);
        return location == null ? "" : location.displayPath();
    }

    private String expectedFtpsDisplayPath() {
        PanelLocation location = ftpsSpec == null ? null : EntryProviders.ftps().locationFromConnection(ftpsSpec);
        return location == null ? "" : location.displayPath();
    }

    private String expectedSftpDisplayPath() {
        PanelLocation location = sftpSpec == null ? null : EntryProviders.sftp().locationFromConnection(sftpSpec);
        return location == null ? "" : location.displayPath();
    }

    private String expectedSmbDisplayPath() {
        PanelLocation location = smbSpec == null ? null : EntryProviders.smb().locationFromConnection(smbSpec);
        return location == null ? "" : location.displayPath();
    }

    private String expectedWebDavDisplayPath() {
        PanelLocation location = webDavSpec == null ? null : EntryProviders.webDav().locationFromConnection(webDavSpec);
        return location == null ? "" : location.displayPath();
    }

    private String expectedS3DisplayPath() {
        PanelLocation location = s3Spec == null ? null : EntryProviders.s3().locationFromConnection(s3Spec);
        return location == null ? "" : location.displayPath();
    }

    /**
     * Matches only when the panel uses the expected provider and the expected string is not blank.
     * That string is then compared exactly, case included, with the provider's persistence key for
     * the current location.
     */
    private static boolean sameRemoteLocation(
            PanelLocation currentLocation,
            String providerId,
            String expectedDisplayPath
    ) {
        if (!Objects.equals(providerId, currentLocation.providerId())
                || expectedDisplayPath == null
                || expectedDisplayPath.isBlank()) {
            return false;
        }
        try {
            // An exception from the provider while it builds the key counts as no match.
            String currentKey = currentLocation.provider().persistenceKey(currentLocation);
            return Objects.equals(expectedDisplayPath, currentKey);
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
