/*
 * Builds a short text summary of a file's attributes, picking the format from the attribute views
 * the file's file system offers: DOS flags first, then a POSIX permission string, then generic
 * access checks. The public formatAttributes dispatches to one private formatter. Each formatter
 * takes pre-read basic attributes for the directory flag and queries the path again for the rest.
 * Errors while reading the extra attributes are swallowed, so the caller gets a partial summary
 * instead of an exception.
 */
package com.vd.tyrix.filesystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public final class FileUtils {
    private FileUtils() {
    }

    public static String formatAttributes(Path path, BasicFileAttributes attributes) {
        // DOS is tested before POSIX, so a file system offering both views gets the flag-letter
        // form.
        DosFileAttributeView dosView = Files.getFileAttributeView(path, DosFileAttributeView.class);
        if (dosView != null) {
            return formatDosAttributes(path, attributes, dosView);
        }

        PosixFileAttributeView posixView = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        if (posixView != null) {
            return formatPosixAttributes(path, attributes);
        }

        return formatBasicAttributes(path, attributes);
    }

    private static String formatDosAttributes(Path path, BasicFileAttributes attributes, DosFileAttributeView dosView) {
        StringBuilder sb = new StringBuilder();
        // Each flag is followed by a space and the final trim removes the last one. For example, a
        // hidden read-only directory gives "D RO H".
        if (attributes.isDirectory()) sb.append("D ");
        try {
            DosFileAttributes dos = dosView.readAttributes();
            if (dos.isReadOnly()) sb.append("RO ");
            if (dos.isHidden()) sb.append("H ");
            if (dos.isArchive()) sb.append("A ");
            if (dos.isSystem()) sb.append("S ");
        } catch (IOException ignored) {
        }
        if (Files.isSymbolicLink(path)) sb.append("LNK ");
        return sb.toString().trim();
    }

    /**
     * Produces an ls-style string of one type character and nine rwx characters for owner, group
     * and others, such as "drwxr-x---". A symbolic link gets " LNK" appended.
     */
    private static String formatPosixAttributes(Path path, BasicFileAttributes attributes) {
        StringBuilder sb = new StringBuilder();
        sb.append(attributes.isDirectory() ? "d" : "-");
        try {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);
            sb.append(permissionChar(permissions, PosixFilePermission.OWNER_READ, 'r'));
            sb.append(permissionChar(permissions, PosixFilePermission.OWNER_WRITE, 'w'));
            sb.append(permissionChar(permissions, PosixFilePermission.OWNER_EXECUTE, 'x'));
            sb.append(permissionChar(permissions, PosixFilePermission.GROUP_READ, 'r'));
            sb.append(permissionChar(permissions, PosixFilePermission.GROUP_WRITE, 'w'));
            sb.append(permissionChar(permissions, PosixFilePermission.GROUP_EXECUTE, 'x'));
            sb.append(permissionChar(permissions, PosixFilePermission.OTHERS_READ, 'r'));
            sb.append(permissionChar(permissions, PosixFilePermission.OTHERS_WRITE, 'w'));
            sb.append(permissionChar(permissions, PosixFilePermission.OTHERS_EXECUTE, 'x'));
        } catch (IOException ignored) {
            // Nine dashes keep the string at its fixed ten-character width when the permissions
            // cannot be read.
            sb.append("---------");
        }
        if (Files.isSymbolicLink(path)) sb.append(" LNK");
        return sb.toString();
    }

    /**
     * Reports the current process's access checks rather than stored flags. For example, a
     * writable plain file that is not executable gives "R W".
     */
    private static String formatBasicAttributes(Path path, BasicFileAttributes attributes) {
        StringBuilder sb = new StringBuilder();
        if (attributes.isDirectory()) sb.append("D ");
        if (Files.isReadable(path)) sb.append("R ");
        if (Files.isWritable(path)) sb.append("W ");
        if (Files.isExecutable(path)) sb.append("X ");
        try {
            if (Files.isHidden(path)) sb.append("H ");
        } catch (IOException ignored) {
        }
        if (Files.isSymbolicLink(path)) sb.append("LNK ");
        return sb.toString().trim();
    }

    private static char permissionChar(Set<PosixFilePermission> permissions, PosixFilePermission permission, char value) {
        return permissions.contains(permission) ? value : '-';
    }

    public static BasicFileAttributes readAttributes(Path path) throws IOException {
        return Files.readAttributes(path, BasicFileAttributes.class);
    }
}
