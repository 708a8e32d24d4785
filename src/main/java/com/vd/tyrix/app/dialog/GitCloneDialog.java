/*
 * Shows a modal dialog that collects a remote URI, a parent folder and a target folder name. It
 * returns a GitCloneRequest whose destination is the parent resolved with the name, or null when
 * the user cancels or closes the dialog. One shared document listener re-runs validRequest on
 * every edit to the three fields, so the clone button is enabled only while the input is valid.
 * Leaving the remote field fills an empty name through deriveTargetName. The clone action rebuilds
 * the request through request, stores it in an AtomicReference and disposes the dialog. Because
 * the dialog is application-modal, setVisible blocks until disposal, and show then reads the
 * reference.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.git.GitCloneRequest;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class GitCloneDialog {
	private GitCloneDialog() {
	}

	static GitCloneRequest show(Component parent, Path defaultParentDirectory) {
		// Carries the request out of the listener lambdas; it stays null unless the clone action
		// completes.
		AtomicReference<GitCloneRequest> result = new AtomicReference<>();
		Window owner = DialogUi.resolveOwner(parent);
		JDialog dialog = new JDialog(owner, I18n.tr("dialog.git_clone_title"), Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JTextField remoteField = new JTextField(36);
		JTextField parentField = new JTextField(defaultParentText(defaultParentDirectory), 36);
		JTextField targetNameField = new JTextField(24);
		JButton browseButton = new JButton(I18n.tr("button.browse"));
		JButton cloneButton = new JButton(I18n.tr("button.git_clone"));
		JButton cancelButton = new JButton(I18n.tr("button.cancel"));

		JPanel form = new JPanel(new GridBagLayout());
		addRow(form, 0, I18n.tr("dialog.git_clone_remote_uri"), remoteField, null);
		addRow(form, 1, I18n.tr("dialog.git_clone_parent_folder"), parentField, browseButton);
		addRow(form, 2, I18n.tr("dialog.git_clone_target_name"), targetNameField, null);

		DocumentListener validationListener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent event) {
				updateButton();
			}

			@Override
			public void removeUpdate(DocumentEvent event) {
				updateButton();
			}

			@Override
			public void changedUpdate(DocumentEvent event) {
				updateButton();
			}

			private void updateButton() {
				cloneButton.setEnabled(validRequest(remoteField, parentField, targetNameField));
			}
		};
		remoteField.getDocument().addDocumentListener(validationListener);
		parentField.getDocument().addDocumentListener(validationListener);
		targetNameField.getDocument().addDocumentListener(validationListener);
		// The listener fires only on later edits, so the initial state is set here; the remote
		// field starts empty, which already makes the input invalid.
		cloneButton.setEnabled(false);
		remoteField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				// Only a blank name is filled in, so a name the user typed is never overwritten.
				if (targetNameField.getText().trim().isBlank()) {
					targetNameField.setText(deriveTargetName(remoteField.getText()));
				}
			}
		});

		browseButton.addActionListener(event -> chooseParentDirectory(dialog, parentField));
		cloneButton.addActionListener(event -> {
			GitCloneRequest request = request(remoteField, parentField, targetNameField);
			// request repeats the parent and name checks and yields null when they fail; the
			// dialog then stays open.
			if (request == null) {
				return;
			}
			result.set(request);
			dialog.dispose();
		});
		cancelButton.addActionListener(event -> dialog.dispose());

		dialog.setContentPane(DialogUi.contentPanel(null, form, DialogUi.buttonRow(cloneButton, cancelButton)));
		DialogUi.applyDialogChrome(dialog);
		DialogUi.registerCloseOnEscape(dialog);
		FocusSupport.installDialogFocus(dialog, () -> remoteField);
		dialog.getRootPane().setDefaultButton(cloneButton);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		DialogUi.fitToScreen(dialog);
		// Blocks until clone, cancel, Escape or the window close disposes the dialog.
		dialog.setVisible(true);
		return result.get();
	}

	static String deriveTargetName(String remoteUri) {
		String text = remoteUri == null ? "" : remoteUri.trim();
		// Cuts at whichever of '?' or '#' comes first.
		int queryIndex = firstSuffixIndex(text, '?', '#');
		if (queryIndex >= 0) {
			text = text.substring(0, queryIndex);
		}
		// Loops so that several trailing separators are all removed, as in "repo//".
		while (text.endsWith("/") || text.endsWith("\\")) {
			text = text.substring(0, text.length() - 1);
		}
		if (text.endsWith(".git")) {
			text = text.substring(0, text.length() - 4);
		}
		// The colon counts as a separator, so "user@host:repo" yields "repo".
		int separator = Math.max(Math.max(text.lastIndexOf('/'), text.lastIndexOf('\\')), text.lastIndexOf(':'));
		String name = separator >= 0 ? text.substring(separator + 1) : text;
		// Rejects what validTargetName rejects, such as "." or "..", so the field is never filled
		// with an unusable name.
		return validTargetName(name) ? name.trim() : "";
	}

	/**
	 * Puts the label in column 0, the field in column 1, which alone takes extra width, and an
	 * optional trailing component in column 2. Every row except the first gets an 8 px top gap.
	 */
	private static void addRow(JPanel form, int row, String labelText, Component field, Component trailing) {
		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.gridx = 0;
		labelConstraints.gridy = row;
		labelConstraints.anchor = GridBagConstraints.LINE_END;
		labelConstraints.insets = new Insets(row == 0 ? 0 : 8, 0, 0, 8);
		form.add(new JLabel(labelText), labelConstraints);

		GridBagConstraints fieldConstraints = new GridBagConstraints();
		fieldConstraints.gridx = 1;
		fieldConstraints.gridy = row;
		fieldConstraints.weightx = 1.0;
		fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		// A right gap is added only when a trailing component follows the field.
		fieldConstraints.insets = new Insets(row == 0 ? 0 : 8, 0, 0, trailing == null ? 0 : 8);
		form.add(field, fieldConstraints);

		if (trailing != null) {
			GridBagConstraints trailingConstraints = new GridBagConstraints();
			trailingConstraints.gridx = 2;
			trailingConstraints.gridy = row;
			trailingConstraints.insets = new Insets(row == 0 ? 0 : 8, 0, 0, 0);
			form.add(trailing, trailingConstraints);
		}
	}

	/**
	 * Opens a directory-only chooser seeded from the parent text when that text parses. It writes
	 * the chosen folder back as an absolute, normalized path, and that edit fires the validation
	 * listener.
	 */
	private static void chooseParentDirectory(Component parent, JTextField parentField) {
		JFileChooser chooser = new TyrixFileChooser();
		chooser.setDialogTitle(I18n.tr("dialog.git_clone_parent_folder"));
		chooser.setApproveButtonText(I18n.tr("button.select"));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		Path current = path(parentField.getText());
		if (current != null) {
			chooser.setCurrentDirectory(current.toFile());
			chooser.setSelectedFile(current.toFile());
		}
		// Cancelling, or approving with no selection, leaves the field unchanged.
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
			parentField.setText(chooser.getSelectedFile().toPath().toAbsolutePath().normalize().toString());
		}
	}

	/**
	 * All three must hold: a non-blank remote, a parsable parent path and a single-segment target
	 * name.
	 */
	private static boolean validRequest(JTextField remoteField, JTextField parentField, JTextField targetNameField) {
		return !remoteField.getText().trim().isBlank()
				&& path(parentField.getText()) != null
				&& validTargetName(targetNameField.getText());
	}

	/**
	 * The remote text is passed untrimmed, while the name is trimmed. For example, parent "/work"
	 * and name " repo " give "/work/repo".
	 */
	private static GitCloneRequest request(
			JTextField remoteField,
			JTextField parentField,
			JTextField targetNameField) {
		Path parent = path(parentField.getText());
		if (parent == null || !validTargetName(targetNameField.getText())) {
			return null;
		}
		return new GitCloneRequest(
				remoteField.getText(),
				parent.resolve(targetNameField.getText().trim()).toAbsolutePath().normalize());
	}

	/**
	 * Falls back to the user.home property, and to "." when that property is absent.
	 */
	private static String defaultParentText(Path defaultParentDirectory) {
		if (defaultParentDirectory != null) {
			return defaultParentDirectory.toAbsolutePath().normalize().toString();
		}
		return Path.of(System.getProperty("user.home", ".")).toAbsolutePath().normalize().toString();
	}

	/**
	 * Accepts exactly one relative name element. "a/b" has two elements and "/x" is absolute. "."
	 * and ".." are rejected explicitly because each parses as a single element. Text the platform
	 * cannot parse as a path is also rejected.
	 */
	private static boolean validTargetName(String name) {
		String safeName = name == null ? "" : name.trim();
		if (safeName.isBlank() || ".".equals(safeName) || "..".equals(safeName)) {
			return false;
		}
		try {
			Path path = Path.of(safeName);
			return !path.isAbsolute() && path.getNameCount() == 1;
		} catch (InvalidPathException ex) {
			return false;
		}
	}

	/**
	 * Returns null for blank or unparsable text. Relative text is resolved against the working
	 * directory.
	 */
	private static Path path(String text) {
		String safeText = text == null ? "" : text.trim();
		if (safeText.isBlank()) {
			return null;
		}
		try {
			return Path.of(safeText).toAbsolutePath().normalize();
		} catch (InvalidPathException ex) {
			return null;
		}
	}

	/**
	 * Returns the smaller non-negative index, or -1 when neither character occurs; for example,
	 * "a#b?c" gives 1.
	 */
	private static int firstSuffixIndex(String text, char first, char second) {
		int firstIndex = text.indexOf(first);
		int secondIndex = text.indexOf(second);
		if (firstIndex < 0) {
			return secondIndex;
		}
		if (secondIndex < 0) {
			return firstIndex;
		}
		return Math.min(firstIndex, secondIndex);
	}
}
