/*
 * Joins the shared Swing archive password prompting to the ZIP prompter interface, only passing
 * the parent component up.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.vfs.ZipPasswordPrompter;

import java.awt.Component;

/** ZIP-specific Swing password prompter. */
public final class ZipPasswordDialogPrompter extends ArchivePasswordDialogPrompter implements ZipPasswordPrompter {
	public ZipPasswordDialogPrompter(Component parent) {
		super(parent);
	}
}
