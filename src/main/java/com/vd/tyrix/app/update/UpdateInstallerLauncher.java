package com.vd.tyrix.app.update;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.platform.PlatformSupport;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Opens downloaded installers and gives platform-specific manual installation hints.
 */
final class UpdateInstallerLauncher {

    /**
     * Launches an installer using the best platform-specific mechanism.
     *
     * @param installer installer path
     * @throws IOException if the installer cannot be opened
     */
    void launch(Path installer) throws IOException {
        if (installer == null) {
            throw new IOException(I18n.tr("update.error.installer_path_missing"));
        }
        // Windows always goes through msiexec /i, so this expects an MSI. macOS and Linux hand the
        // file to the associated application. The started process is never waited on, and its exit
        // code is not checked.
        if (PlatformSupport.isWindows()) {
            new ProcessBuilder("msiexec", "/i", installer.toAbsolutePath().toString()).start();
            return;
        }
        if (PlatformSupport.isMacOs()) {
            new ProcessBuilder("open", installer.toAbsolutePath().toString()).start();
            return;
        }
        if (PlatformSupport.isLinux()) {
            new ProcessBuilder("xdg-open", installer.toAbsolutePath().toString()).start();
            return;
        }
        // Platforms other than the three above fall back to java.awt.Desktop, which throws if OPEN
        // is unsupported.
        openWithDesktop(installer);
    }

    /**
     * Shows the installer in the platform file manager when possible.
     *
     * @param installer installer path
     * @throws IOException if the installer folder cannot be opened
     */
    void showInFolder(Path installer) throws IOException {
        if (installer == null) {
            throw new IOException(I18n.tr("update.error.installer_path_missing"));
        }
        Path parent = installer.toAbsolutePath().getParent();
        if (parent == null) {
            openWithDesktop(installer);
            return;
        }
        if (PlatformSupport.isWindows()) {
            // "/select,<path>" is passed as one argument, so Explorer opens the folder with the
            // file selected. Other platforms only open the parent folder.
            new ProcessBuilder("explorer", "/select," + installer.toAbsolutePath()).start();
            return;
        }
        openWithDesktop(parent);
    }

    private static void openWithDesktop(Path path) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(path.toFile());
            return;
        }
        throw new IOException(I18n.tr("update.error.desktop_open_unsupported"));
    }

    /**
     * Returns a platform-specific installation hint for one artifact.
     *
     * @param artifact selected artifact
     * @return platform-specific installation hint
     */
    static String platformInstallHint(UpdateArtifact artifact) {
        // The type is lower-cased with ROOT, so "MSI" still matches. A null artifact gives an
        // empty hint, and an unknown type gives the bare file name.
        String type = artifact == null ? "" : artifact.type().toLowerCase(Locale.ROOT);
        return switch (type) {
            case "msi" -> "msiexec /i " + (artifact == null ? "" : artifact.fileName());
            case "dmg" -> "open " + (artifact == null ? "" : artifact.fileName());
            case "deb" -> "sudo apt install ./" + (artifact == null ? "" : artifact.fileName());
            default -> artifact == null ? "" : artifact.fileName();
        };
    }
}
