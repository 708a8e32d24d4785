/*
 * Validates one entry name: it trims it, throws an IOException for an empty name, '.', '..' or any
 * name containing a forward or back slash, and otherwise returns the trimmed name.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;

import java.io.IOException;

public final class FileNameValidator {
    private FileNameValidator() {
    }

    public static String requireValidName(String rawName) throws IOException {
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty()) {
            throw new IOException(I18n.tr("error.invalid_target_name"));
        }
        if (".".equals(name) || "..".equals(name) || name.contains("/") || name.contains("\\")) {
            throw new IOException(I18n.tr("error.invalid_file_name", name));
        }
        return name;
    }
}
