package com.vd.tyrix.vfs;

/**
 * Asks for the password of an encrypted ZIP archive. It answers the same call as any archive
 * prompter, so ZipEntryProvider takes it through setPasswordPrompter.
 */
public interface ZipPasswordPrompter extends ArchivePasswordPrompter {
}
