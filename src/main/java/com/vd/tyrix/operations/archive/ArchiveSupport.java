package com.vd.tyrix.operations.archive;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Name rules for the ZIP family that zip4j reads and writes: plain ZIP files and the packages
 * built on ZIP.
 */
public final class ArchiveSupport {
    private static final List<String> ZIP_PACKAGE_EXTENSIONS = List.of(
            ".ipa", ".xpi", ".vsix", ".nupkg", ".whl", ".aab");

    private ArchiveSupport() {
    }

    public static boolean isSupportedArchive(Path path) {
        if (path == null) {
            return false;
        }
        Path fileName = path.getFileName();
        return isSupportedArchiveName(fileName == null ? path.toString() : fileName.toString());
    }

    public static boolean isSupportedArchiveName(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        String lowerCaseName = name.trim().toLowerCase(Locale.ROOT);
        return ArchiveFormat.ZIP.matchesFileName(lowerCaseName)
                || ZIP_PACKAGE_EXTENSIONS.stream().anyMatch(lowerCaseName::endsWith);
    }

    /**
     * Appends the format's default extension unless the name already carries one of its
     * extensions, so "backup" becomes "backup.tar.gz" and "backup.tgz" stays.
     */
    public static Path ensureExtension(Path path, ArchiveFormat format) {
        ArchiveFormat effectiveFormat = format == null ? ArchiveFormat.ZIP : format;
        Path fileName = path.getFileName();
        if (fileName == null || effectiveFormat.matchesFileName(fileName.toString())) {
            return path;
        }
        return path.resolveSibling(fileName + effectiveFormat.defaultExtension());
    }

    /**
     * Entry names use "/" and have no leading "./" or "/" and no trailing "/", so "\docs\a.txt"
     * and "./docs/a.txt" both give "docs/a.txt". Null gives "".
     */
    public static String normalizeArchiveEntryName(String entryName) {
        String normalized = entryName == null ? "" : entryName.trim().replace('\\', '/');
        while (normalized.startsWith("./") || normalized.startsWith("/")) {
            normalized = normalized.startsWith("./") ? normalized.substring(2) : normalized.substring(1);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
