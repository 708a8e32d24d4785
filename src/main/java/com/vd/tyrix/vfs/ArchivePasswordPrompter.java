/*
 * Callback that asks the user for an archive password; REJECTING always answers null without
 * asking.
 */
package com.vd.tyrix.vfs;

import java.nio.file.Path;

public interface ArchivePasswordPrompter {
    ArchivePasswordPrompter REJECTING = (archivePath, retryMessage) -> null;

    char[] promptForPassword(Path archivePath, String retryMessage);
}
