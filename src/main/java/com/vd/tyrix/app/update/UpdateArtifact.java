package com.vd.tyrix.app.update;

import com.vd.tyrix.i18n.I18n;

import java.net.URI;
import java.util.Locale;

/**
 * One installer of a release, as the update manifest lists it.
 *
 * @param platform platform id such as {@code windows}, {@code macos} or {@code linux}
 * @param arch architecture such as {@code x64} or {@code arm64}, or {@code universal} for all
 * @param type installer type such as {@code msi}, {@code dmg} or {@code deb}
 * @param url download address
 * @param fileName plain file name the installer is saved under
 * @param size size in bytes; 0 when unknown
 * @param sha256 hex SHA-256 of the installer
 */
public record UpdateArtifact(
        String platform,
        String arch,
        String type,
        URI url,
        String fileName,
        long size,
        String sha256
) {
    private static final String UNIVERSAL_ARCH = "universal";

    /**
     * Platform and arch are trimmed and lower-cased like UpdateRuntimeTarget's. The file name must
     * be a plain name, since the installer is saved under it, and the hash 64 hex digits.
     */
    public UpdateArtifact {
        platform = platform == null ? "" : platform.trim().toLowerCase(Locale.ROOT);
        arch = arch == null ? "" : arch.trim().toLowerCase(Locale.ROOT);
        type = type == null ? "" : type.trim();
        fileName = fileName == null ? "" : fileName.trim();
        sha256 = sha256 == null ? "" : sha256.trim();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")
                || fileName.contains("/") || fileName.contains("\\")) {
            throw new IllegalArgumentException(I18n.tr("update.error.manifest_artifact_field_invalid", "fileName"));
        }
        if (!sha256.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException(I18n.tr("update.error.manifest_artifact_field_invalid", "sha256"));
        }
        if (url == null || size < 0L) {
            throw new IllegalArgumentException(I18n.tr("update.error.manifest_artifact_field_invalid", url == null ? "url" : "size"));
        }
    }

    /**
     * Same platform, and the same arch or a universal installer.
     */
    public boolean matches(UpdateRuntimeTarget target) {
        return target != null
                && platform.equals(target.platform())
                && (arch.equals(target.arch()) || arch.equals(UNIVERSAL_ARCH));
    }
}
