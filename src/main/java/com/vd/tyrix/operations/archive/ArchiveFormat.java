/*
 * Defines eight archive formats, each with a display name (returned by toString), a default
 * extension and the suffixes it recognises; the family predicates sort them into ZIP, 7z and
 * tar-based, which is every other constant. A static list merges all format suffixes with extra
 * container suffixes. stripKnownExtension uses that list to peel repeated suffixes off a file
 * name, case-insensitively.
 */
package com.vd.tyrix.operations.archive;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public enum ArchiveFormat {
    ZIP("ZIP", ".zip", ".zip"),
    SEVEN_Z("7z", ".7z", ".7z"),
    TAR("TAR", ".tar", ".tar"),
    TAR_GZ("TAR.GZ", ".tar.gz", ".tar.gz", ".tgz"),
    TAR_BZ2("TAR.BZ2", ".tar.bz2", ".tar.bz2", ".tbz2", ".tbz"),
    TAR_XZ("TAR.XZ", ".tar.xz", ".tar.xz", ".txz"),
    TAR_ZST("TAR.ZST", ".tar.zst", ".tar.zst", ".tzst"),
    TAR_LZ4("TAR.LZ4", ".tar.lz4", ".tar.lz4", ".tlz4");

    private final String displayName;
    private final String defaultExtension;
    private final String[] extensions;
    /**
     * These suffixes belong to no constant and serve only to recognise and strip names in
     * stripKnownExtension.
     */
    private static final List<String> ADDITIONAL_KNOWN_EXTENSIONS = List.of(
            ".arj", ".rar", ".ar", ".a", ".xar", ".pkg", ".xip",
            ".ipa", ".xpi", ".vsix", ".nupkg", ".whl", ".aab",
            ".iso", ".cdr", ".img", ".dmg",
            ".cab", ".rpm",
            ".cpio", ".cpio.gz", ".cpgz", ".cpio.bz2", ".cpio.xz", ".cpio.zst", ".cpio.lz4"
    );
    /**
     * This list is built after the constants exist, so values() and each extensions array are
     * already set. Duplicates are removed, and the list is ordered longest first, so when several
     * listed suffixes end a name the longest one is the one stripped.
     */
    private static final List<String> KNOWN_EXTENSIONS = Stream.concat(
                    Arrays.stream(values()).flatMap(format -> Arrays.stream(format.extensions)),
                    ADDITIONAL_KNOWN_EXTENSIONS.stream()
            )
            .distinct()
            .sorted(Comparator.comparingInt(String::length).reversed())
            .toList();

    ArchiveFormat(String displayName, String defaultExtension, String... extensions) {
        this.displayName = displayName;
        this.defaultExtension = defaultExtension;
        // A null varargs array falls back to the default extension alone, and a copy keeps the
        // array private to the constant.
        this.extensions = extensions == null ? new String[]{defaultExtension} : Arrays.copyOf(extensions, extensions.length);
    }

    public String defaultExtension() {
        return defaultExtension;
    }

    public boolean zipFamily() {
        return this == ZIP;
    }

    public boolean sevenZFamily() {
        return this == SEVEN_Z;
    }

    /**
     * Any constant that is not ZIP or 7z counts as tar-based, including constants added later.
     */
    public boolean tarFamily() {
        return this != ZIP && this != SEVEN_Z;
    }

    /**
     * Checks only this format's own suffixes, ignoring case, so "A.TGZ" matches TAR_GZ.
     */
    public boolean matchesFileName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        String lowerCaseName = fileName.toLowerCase(Locale.ROOT);
        return Arrays.stream(extensions).anyMatch(lowerCaseName::endsWith);
    }

    private static boolean hasKnownExtension(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        // Requiring the name to be longer than the suffix means a bare ".zip" has no known
        // extension, and such a name is left whole.
        String lowerCaseName = fileName.trim().toLowerCase(Locale.ROOT);
        return KNOWN_EXTENSIONS.stream()
                .anyMatch(extension -> lowerCaseName.endsWith(extension) && lowerCaseName.length() > extension.length());
    }

    /**
     * Strips suffixes until none is left, trimming each time: "Backup.tar.gz.zip " becomes
     * "Backup.tar.gz", then "Backup". Null or blank input gives "".
     */
    public static String stripKnownExtension(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        String stripped = fileName.trim();
        while (hasKnownExtension(stripped)) {
            String lowerCaseName = stripped.toLowerCase(Locale.ROOT);
            for (String extension : KNOWN_EXTENSIONS) {
                if (lowerCaseName.endsWith(extension)) {
                    stripped = stripped.substring(0, stripped.length() - extension.length()).trim();
                    break;
                }
            }
        }
        return stripped;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
