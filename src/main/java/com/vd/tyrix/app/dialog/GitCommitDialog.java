/*
 * Shows a modal dialog for writing a commit message above a read-only table of staged changes. It
 * returns the trimmed message, or null when the user cancels or closes the dialog. Both public
 * entry points go through the private show. showAmend pre-fills the message and allows confirming
 * with no staged changes. The confirm button is enabled only while the message is not blank and,
 * for a plain commit, at least one change is staged. A document listener re-evaluates this on
 * every edit, and the table model renders each change through kindText.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.git.GitChange;
import com.vd.tyrix.git.GitStatusKind;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

final class GitCommitDialog {
	private static final Dimension FILES_SIZE = new Dimension(720, 220);
	private static final Dimension MESSAGE_SIZE = new Dimension(720, 96);

	private GitCommitDialog() {
	}

	static String show(Component parent, List<GitChange> stagedChanges) {
		return show(parent, stagedChanges, "", false, I18n.tr("dialog.git_commit_title"), I18n.tr("button.commit"));
	}

	static String showAmend(Component parent, List<GitChange> stagedChanges, String initialMessage) {
		return show(parent, stagedChanges, initialMessage, true, I18n.tr("dialog.git_amend_title"), I18n.tr("button.amend"));
	}

	private static String show(
			Component parent,
			List<GitChange> stagedChanges,
			String initialMessage,
			boolean allowNoChanges,
			String title,
			String confirmButtonText) {
		// Snapshots the caller's list so the table and the count label agree. List.copyOf throws
		// NullPointerException on null elements.
		List<GitChange> changes = stagedChanges == null ? List.of() : List.copyOf(stagedChanges);
		AtomicReference<String> result = new AtomicReference<>();
		Window owner = DialogUi.resolveOwner(parent);
		JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JTextArea messageArea = new JTextArea();
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		messageArea.setText(initialMessage == null ? "" : initialMessage);
		// Moves the caret to the start so that a long pre-filled amend message shows from its
		// first line.
		messageArea.setCaretPosition(0);
		JScrollPane messageScrollPane = new JScrollPane(messageArea);
		messageScrollPane.setPreferredSize(MESSAGE_SIZE);

		JTable table = new JTable(new StagedChangesTableModel(changes));
		// Lets the user sort either column; nothing reads the selection, so view and model row
		// order may differ freely.
		table.setAutoCreateRowSorter(true);
		table.setFillsViewportHeight(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getColumn(0).setPreferredWidth(130);
		table.getColumnModel().getColumn(1).setPreferredWidth(560);
		JScrollPane tableScrollPane = new JScrollPane(table);
		tableScrollPane.setPreferredSize(FILES_SIZE);

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.add(new JLabel(I18n.tr("dialog.git_commit_message")), BorderLayout.NORTH);
		content.add(messageScrollPane, BorderLayout.CENTER);
		JPanel filesPanel = new JPanel(new BorderLayout(0, 4));
		// The staged-file count is passed as an argument to the translated label.
		filesPanel.add(new JLabel(I18n.tr("dialog.git_commit_staged_files", changes.size())), BorderLayout.NORTH);
		filesPanel.add(tableScrollPane, BorderLayout.CENTER);
		content.add(filesPanel, BorderLayout.SOUTH);

		JButton commitButton = new JButton(confirmButtonText);
		JButton cancelButton = new JButton(I18n.tr("button.cancel"));
		// Shared by the initial check below and by the document listener, so both apply the same
		// rule.
		Runnable updateCommitButton = () ->
				commitButton.setEnabled((allowNoChanges || !changes.isEmpty()) && !messageArea.getText().trim().isBlank());
		// Needed because the listener only reacts to later edits, and an amend message may already
		// make the button valid.
		updateCommitButton.run();

		commitButton.addActionListener(event -> {
			// The button is enabled only with non-blank text, so the returned message is never
			// empty.
			result.set(messageArea.getText().trim());
			dialog.dispose();
		});
		cancelButton.addActionListener(event -> dialog.dispose());
		messageArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent event) {
				updateCommitButton();
			}

			@Override
			public void removeUpdate(DocumentEvent event) {
				updateCommitButton();
			}

			@Override
			public void changedUpdate(DocumentEvent event) {
				updateCommitButton();
			}

			private void updateCommitButton() {
				updateCommitButton.run();
			}
		});

		dialog.setContentPane(DialogUi.contentPanel(null, content, DialogUi.buttonRow(commitButton, cancelButton)));
		DialogUi.applyDialogChrome(dialog);
		DialogUi.registerCloseOnEscape(dialog);
		FocusSupport.installDialogFocus(dialog, () -> messageArea);
		dialog.getRootPane().setDefaultButton(commitButton);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		DialogUi.fitToScreen(dialog);
		dialog.setVisible(true);
		return result.get();
	}

	/**
	 * Treats a null kind as STAGED. The switch lists every constant, so it needs no default. A
	 * non-blank display code is prefixed: code C and label L give "C L".
	 */
	private static String kindText(GitStatusKind kind) {
		GitStatusKind safeKind = kind == null ? GitStatusKind.STAGED : kind;
		String label = switch (safeKind) {
			case MODIFIED -> I18n.tr("git.status.modified");
			case UNTRACKED -> I18n.tr("git.status.untracked");
			case DELETED -> I18n.tr("git.status.deleted");
			case CONFLICTED -> I18n.tr("git.status.conflicted");
			case IGNORED -> I18n.tr("git.status.ignored");
			case PARTIALLY_STAGED -> I18n.tr("git.status.partially_staged");
			case STAGED -> I18n.tr("git.status.staged");
			case CLEAN -> I18n.tr("git.status.clean");
		};
		return safeKind.displayCode().isBlank() ? label : safeKind.displayCode() + " " + label;
	}

	/**
	 * Two fixed columns, status text and path; any other column index yields "".
	 */
	private static final class StagedChangesTableModel extends AbstractTableModel {
		private final List<GitChange> changes;

		private StagedChangesTableModel(List<GitChange> changes) {
			// Copies again so the model does not depend on the list it was given.
			this.changes = changes == null ? List.of() : List.copyOf(changes);
		}

		@Override
		public int getRowCount() {
			return changes.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			return switch (column) {
				case 0 -> I18n.tr("dialog.git_status_column_status");
				case 1 -> I18n.tr("dialog.git_status_column_path");
				default -> "";
			};
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			GitChange change = changes.get(rowIndex);
			return switch (columnIndex) {
				case 0 -> kindText(change.kind());
				case 1 -> change.path();
				default -> "";
			};
		}
	}
}
