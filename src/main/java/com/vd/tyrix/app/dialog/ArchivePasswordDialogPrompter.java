/*
 * Meets the archive password prompter interface by passing each request, with its archive path and
 * retry message, to ZipPasswordDialog.prompt under the stored parent component.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.vfs.ArchivePasswordPrompter;

import java.awt.Component;
import java.nio.file.Path;

public class ArchivePasswordDialogPrompter implements ArchivePasswordPrompter {
    private final Component parent;

    public ArchivePasswordDialogPrompter(Component parent) {
        this.parent = parent;
    }

    @Override
    public char[] promptForPassword(Path archivePath, String retryMessage) {
        return ZipPasswordDialog.prompt(parent, archivePath, retryMessage);
    }
}
