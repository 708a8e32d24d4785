/*
 * Holds extraction settings, and the password array is copied on the way in and on each read.
 * defaults() means no password, overwrite existing files, and do not extract symbolic links.
 */
package com.vd.tyrix.operations.archive;

import java.util.Arrays;

public record ArchiveExtractOptions(
        char[] password,
        boolean overwriteExisting,
        boolean extractSymbolicLinks) {

    public ArchiveExtractOptions {
        password = copyPassword(password);
    }

    public static ArchiveExtractOptions defaults() {
        return new ArchiveExtractOptions(null, true, false);
    }

    public char[] password() {
        return copyPassword(password);
    }

    private static char[] copyPassword(char[] password) {
        return password == null ? null : Arrays.copyOf(password, password.length);
    }
}
