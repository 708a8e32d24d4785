/*
 * Shows a modal dialog with two editable combo boxes that pick the old and new revision to
 * compare. It returns a GitCompareRefsRequest, or null when the user cancels, closes the dialog or
 * no revisions exist. Both combos list the same refs; the old one starts on the second entry when
 * there is one, the new one on the first. On compare, selectedRevision turns each selection into a
 * string, either the ref's revision or the typed text. RevisionRenderer labels refs with their
 * type and marks the current one.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.git.GitCompareRefsRequest;
import com.vd.tyrix.git.GitRevisionList;
import com.vd.tyrix.git.GitRevisionRef;
import com.vd.tyrix.git.GitRevisionRefType;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

final class GitCompareRefsDialog {
	private GitCompareRefsDialog() {
	}

	static GitCompareRefsRequest show(Component parent, GitRevisionList revisions) {
		// Returns before any UI is built, so the caller sees the same null as a cancel.
		if (revisions == null || revisions.empty()) {
			return null;
		}
		AtomicReference<GitCompareRefsRequest> result = new AtomicReference<>();
		Window owner = DialogUi.resolveOwner(parent);
		JDialog dialog = new JDialog(owner, I18n.tr("dialog.git_compare_refs_title"), Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JComboBox<Object> oldRevisionCombo = revisionCombo(revisions);
		JComboBox<Object> newRevisionCombo = revisionCombo(revisions);
		// With a single ref, both combos select the same entry.
		if (oldRevisionCombo.getItemCount() > 1) {
			oldRevisionCombo.setSelectedIndex(1);
		}
		newRevisionCombo.setSelectedIndex(0);

		JPanel form = new JPanel(new GridBagLayout());
		addRow(form, 0, I18n.tr("dialog.git_compare_refs_from"), oldRevisionCombo);
		addRow(form, 1, I18n.tr("dialog.git_compare_refs_to"), newRevisionCombo);

		JButton compareButton = new JButton(I18n.tr("button.git_compare_refs"));
		JButton cancelButton = new JButton(I18n.tr("button.cancel"));
		// No check is made here, so blank typed text reaches the request as "".
		compareButton.addActionListener(event -> {
			result.set(new GitCompareRefsRequest(
					selectedRevision(oldRevisionCombo),
					selectedRevision(newRevisionCombo)));
			dialog.dispose();
		});
		cancelButton.addActionListener(event -> dialog.dispose());

		dialog.setContentPane(DialogUi.contentPanel(null, form, DialogUi.buttonRow(compareButton, cancelButton)));
		DialogUi.applyDialogChrome(dialog);
		DialogUi.registerCloseOnEscape(dialog);
		FocusSupport.installDialogFocus(dialog, () -> oldRevisionCombo);
		dialog.getRootPane().setDefaultButton(compareButton);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		DialogUi.fitToScreen(dialog);
		dialog.setVisible(true);
		return result.get();
	}

	private static JComboBox<Object> revisionCombo(GitRevisionList revisions) {
		// Each call builds its own model from a fresh array, so the two selections are
		// independent.
		JComboBox<Object> comboBox = new JComboBox<>(revisions.refs().toArray());
		// Editable so that a revision not in the list can be typed; such a value arrives as a
		// String, not a GitRevisionRef.
		comboBox.setEditable(true);
		// Sizes the combo from this sample text rather than from the widest item.
		comboBox.setPrototypeDisplayValue("refs/remotes/origin/main");
		comboBox.setRenderer(new RevisionRenderer());
		return comboBox;
	}

	private static void addRow(JPanel form, int row, String label, JComponent field) {
		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.gridx = 0;
		labelConstraints.gridy = row;
		labelConstraints.anchor = GridBagConstraints.LINE_START;
		labelConstraints.insets = new Insets(row == 0 ? 0 : 8, 0, 0, 8);
		form.add(new JLabel(label), labelConstraints);

		GridBagConstraints fieldConstraints = new GridBagConstraints();
		fieldConstraints.gridx = 1;
		fieldConstraints.gridy = row;
		fieldConstraints.weightx = 1.0;
		fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		fieldConstraints.insets = new Insets(row == 0 ? 0 : 8, 0, 0, 0);
		form.add(field, fieldConstraints);
	}

	/**
	 * A GitRevisionRef yields its revision; any other value yields its trimmed text. A null combo
	 * or no selection yields "".
	 */
	static String selectedRevision(JComboBox<?> comboBox) {
		Object item = comboBox == null ? null : comboBox.getSelectedItem();
		if (item instanceof GitRevisionRef ref) {
			return ref.revision();
		}
		return item == null ? "" : item.toString().trim();
	}

	/**
	 * Treats a null type as HEAD; the switch covers every constant without a default.
	 */
	private static String typeText(GitRevisionRefType type) {
		GitRevisionRefType safeType = type == null ? GitRevisionRefType.HEAD : type;
		return switch (safeType) {
			case HEAD -> I18n.tr("git.ref.type.head");
			case LOCAL_BRANCH -> I18n.tr("git.ref.type.local_branch");
			case REMOTE_BRANCH -> I18n.tr("git.ref.type.remote_branch");
			case TAG -> I18n.tr("git.ref.type.tag");
		};
	}

	/**
	 * Shows a ref as its display name followed by the translated type and, for the current ref,
	 * the current marker, as in "name (type, current)". Typed strings keep the default text set by
	 * super.
	 */
	private static final class RevisionRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(
				JList<?> list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof GitRevisionRef ref) {
				String suffix = ref.current() ? ", " + I18n.tr("git.ref.current") : "";
				setText(ref.displayName() + " (" + typeText(ref.type()) + suffix + ")");
			}
			return this;
		}
	}
}
