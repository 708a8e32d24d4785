/*
 * Supplies the ZIP-specific title, message and label texts to the shared password prompt, which
 * builds each dialog through the given supplier and also receives the retry message.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;

import java.awt.Component;
import java.nio.file.Path;

/** Password dialog used when opening password-protected ZIP archives. */
final class ZipPasswordDialog extends PasswordPromptDialog {
	ZipPasswordDialog(String retryMessage) {
		super(I18n.tr("dialog.zip_password_message"), I18n.tr("dialog.zip_password_label"), retryMessage);
	}

	static char[] prompt(Component parent, Path archivePath, String retryMessage) {
		return PasswordPromptDialog.prompt(parent, I18n.tr("dialog.zip_password_title"),
				() -> new ZipPasswordDialog(retryMessage), retryMessage);
	}
}
