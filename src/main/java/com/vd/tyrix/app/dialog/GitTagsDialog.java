/*
 * Shows a modeless Swing window that lists a repository's git tags under header lines for the
 * branch, the repository and the remote, and offers buttons to create, push, fetch, delete
 * locally, delete remotely and refresh. The static show entry builds an instance that holds
 * caller-supplied handlers. Each action passes its handler a target and the updateTags callback,
 * and the handler hands back a new GitTagList through that callback. updateTags then rewrites the
 * header, the table model, the selection and the enabled state of the buttons. The tags field
 * holds the last list received, and which actions are allowed depends on it.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.git.GitBranchStatus;
import com.vd.tyrix.git.GitTagCreateRequest;
import com.vd.tyrix.git.GitTagEntry;
import com.vd.tyrix.git.GitTagList;
import com.vd.tyrix.git.GitTagRemoteState;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

final class GitTagsDialog {

	private static final Dimension PREFERRED_SIZE = new Dimension(980, 460);
	/**
	 * Arrows that branchText puts before the ahead and behind commit counts.
	 */
	private static final String AHEAD_MARKER = "\u2191";
	private static final String BEHIND_MARKER = "\u2193";
	/**
	 * Column indices shared by configureTable and by the model's column names and values; they run
	 * 0 to 6 and must agree with getColumnCount's 7.
	 */
	private static final int TAG_COLUMN = 0;
	private static final int STATE_COLUMN = 1;
	private static final int TYPE_COLUMN = 2;
	private static final int TARGET_COLUMN = 3;
	private static final int REMOTE_COLUMN = 4;
	private static final int DATE_COLUMN = 5;
	private static final int MESSAGE_COLUMN = 6;
	/**
	 * withZone is needed because an Instant has no calendar fields of its own; times show to the
	 * minute in the machine's default zone.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
		.withZone(ZoneId.systemDefault());

	private final Component parent;
	/**
	 * Each handler receives its target and a callback that takes the reloaded list; a null handler
	 * keeps its button disabled.
	 */
	private final BiConsumer<GitTagCreateRequest, Consumer<GitTagList>> createHandler;
	private final BiConsumer<GitTagEntry, Consumer<GitTagList>> pushHandler;
	private final BiConsumer<GitTagEntry, Consumer<GitTagList>> fetchHandler;
	private final BiConsumer<GitTagEntry, Consumer<GitTagList>> deleteLocalHandler;
	private final BiConsumer<GitTagEntry, Consumer<GitTagList>> deleteRemoteHandler;
	private final Consumer<Consumer<GitTagList>> refreshHandler;

	private final JLabel branchLabel = new JLabel();
	private final JLabel repositoryLabel = new JLabel();
	private final JLabel remoteLabel = new JLabel();
	private final JLabel emptyLabel = new JLabel(I18n.tr("dialog.git_tags_empty"));
	private final TagTableModel model = new TagTableModel(List.of());
	private final JTable table = new JTable(model);
	private final JButton createButton = new JButton(I18n.tr("button.git_tag_create"));
	private final JButton pushButton = new JButton(I18n.tr("button.git_tag_push"));
	private final JButton fetchButton = new JButton(I18n.tr("button.git_tag_fetch"));
	private final JButton deleteLocalButton = new JButton(I18n.tr("button.git_tag_delete_local"));
	private final JButton deleteRemoteButton = new JButton(I18n.tr("button.git_tag_delete_remote"));
	private final JButton refreshButton = new JButton(I18n.tr("button.git_tag_refresh"));
	private final JButton closeButton = new JButton(I18n.tr("button.close"));

	/**
	 * Replaced by every non-null result passed to updateTags; read by updateActionButtons and
	 * refreshTags to decide what the remote allows.
	 */
	private GitTagList tags;
	/**
	 * Set in show(); it owns the create editor and is disposed by the close button.
	 */
	private JDialog dialog;

	private GitTagsDialog(Component parent, GitTagList tags, BiConsumer<GitTagCreateRequest, Consumer<GitTagList>> createHandler,
			BiConsumer<GitTagEntry, Consumer<GitTagList>> pushHandler,
			BiConsumer<GitTagEntry, Consumer<GitTagList>> fetchHandler,
			BiConsumer<GitTagEntry, Consumer<GitTagList>> deleteLocalHandler,
			BiConsumer<GitTagEntry, Consumer<GitTagList>> deleteRemoteHandler,
			Consumer<Consumer<GitTagList>> refreshHandler) {
		this.parent = parent;
		this.tags = tags;
		this.createHandler = createHandler;
		this.pushHandler = pushHandler;
		this.fetchHandler = fetchHandler;
		this.deleteLocalHandler = deleteLocalHandler;
		this.deleteRemoteHandler = deleteRemoteHandler;
		this.refreshHandler = refreshHandler;
	}

	static void show(Component parent, GitTagList tags,
			BiConsumer<GitTagCreateRequest, Consumer<GitTagList>> createHandler,
			BiConsumer<GitTagEntry, Consumer<GitTagList>> pushHandler,
			BiConsumer<GitTagEntry, Consumer<GitTagList>> fetchHandler,
			BiConsumer<GitTagEntry, Consumer<GitTagList>> deleteLocalHandler,
			BiConsumer<GitTagEntry, Consumer<GitTagList>> deleteRemoteHandler,
			Consumer<Consumer<GitTagList>> refreshHandler) {
		// A null list opens no window.
		if (tags == null) {
			return;
		}
		new GitTagsDialog(parent, tags, createHandler, pushHandler, fetchHandler, deleteLocalHandler,
			deleteRemoteHandler, refreshHandler).show();
	}

	private void show() {
		Window owner = DialogUi.resolveOwner(parent);
		// Modeless, so the owner window stays usable while the list is open, and DISPOSE_ON_CLOSE
		// releases it when closed.
		dialog = new JDialog(owner, I18n.tr("dialog.git_tags_title"), Dialog.ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel header = new JPanel(new BorderLayout(0, 4));
		header.add(branchLabel, BorderLayout.NORTH);
		JPanel repositoryPanel = new JPanel(new BorderLayout(0, 4));
		repositoryPanel.add(repositoryLabel, BorderLayout.NORTH);
		repositoryPanel.add(remoteLabel, BorderLayout.SOUTH);
		header.add(repositoryPanel, BorderLayout.SOUTH);

		// Widths, renderer and the selection listener are set before updateTags runs, so the first
		// selection already drives the buttons.
		configureTable();
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(PREFERRED_SIZE);
		JPanel centerPanel = new JPanel(new BorderLayout(0, 8));
		centerPanel.add(emptyLabel, BorderLayout.NORTH);
		centerPanel.add(scrollPane, BorderLayout.CENTER);

		createButton.addActionListener(event -> createTag());
		pushButton.addActionListener(event -> pushSelectedTag());
		fetchButton.addActionListener(event -> fetchSelectedTag());
		deleteLocalButton.addActionListener(event -> deleteSelectedLocalTag());
		deleteRemoteButton.addActionListener(event -> deleteSelectedRemoteTag());
		refreshButton.addActionListener(event -> refreshTags());
		DialogPrintTargets.registerTable(dialog, table);
		closeButton.addActionListener(event -> dialog.dispose());
		// Filled before pack so the packed size takes in the label texts and rows.
		updateTags(tags);

		dialog.setContentPane(DialogUi.contentPanel(header, centerPanel, DialogUi.buttonRow(createButton, pushButton,
			fetchButton, deleteLocalButton, deleteRemoteButton, refreshButton, closeButton)));
		DialogUi.applyDialogChrome(dialog);
		DialogUi.registerCloseOnEscape(dialog);
		// Focus returns to the table when it has rows, and to Create otherwise.
		FocusSupport.installDialogFocusRestore(dialog, () -> table.getRowCount() > 0 ? table : createButton);
		// Enter triggers Close unless a focused component consumes it.
		dialog.getRootPane().setDefaultButton(closeButton);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		DialogUi.fitToScreen(dialog);
		dialog.setVisible(true);
	}

	private void configureTable() {
		// With the row sorter, view rows can differ from model rows; selectedTag converts them
		// back.
		table.setAutoCreateRowSorter(true);
		table.setFillsViewportHeight(true);
		// Single selection keeps every action aimed at exactly one tag.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getColumn(TAG_COLUMN).setPreferredWidth(180);
		table.getColumnModel().getColumn(STATE_COLUMN).setPreferredWidth(120);
		table.getColumnModel().getColumn(STATE_COLUMN).setMaxWidth(150);
		table.getColumnModel().getColumn(TYPE_COLUMN).setPreferredWidth(110);
		table.getColumnModel().getColumn(TYPE_COLUMN).setMaxWidth(140);
		table.getColumnModel().getColumn(TARGET_COLUMN).setPreferredWidth(110);
		table.getColumnModel().getColumn(TARGET_COLUMN).setMaxWidth(140);
		table.getColumnModel().getColumn(REMOTE_COLUMN).setPreferredWidth(110);
		table.getColumnModel().getColumn(REMOTE_COLUMN).setMaxWidth(140);
		table.getColumnModel().getColumn(DATE_COLUMN).setPreferredWidth(140);
		table.getColumnModel().getColumn(DATE_COLUMN).setMaxWidth(180);
		table.getColumnModel().getColumn(MESSAGE_COLUMN).setPreferredWidth(320);
		table.getTableHeader().setReorderingAllowed(false);
		// Registered for Object because the model leaves getColumnClass at the AbstractTableModel
		// default, so every column uses this renderer.
		table.setDefaultRenderer(Object.class, new TooltipCellRenderer());
		table.getSelectionModel().addListSelectionListener(event -> {
			// Waits until a selection gesture settles, so a drag does not recompute the buttons on
			// each intermediate event.
			if (!event.getValueIsAdjusting()) {
				updateActionButtons();
			}
		});
	}

	/**
	 * Callback given to every handler; a null result leaves the current list and view as they are.
	 */
	private void updateTags(GitTagList updatedTags) {
		if (updatedTags == null) {
			return;
		}
		this.tags = updatedTags;
		DialogUi.setCappedWidthLabelText(branchLabel, branchText(tags.branchStatus()), 780);
		DialogUi.setCappedWidthLabelText(repositoryLabel, I18n.tr("dialog.git_status_repository", tags.repositoryRoot()), 780);
		DialogUi.setCappedWidthLabelText(remoteLabel, remoteText(tags), 780);
		emptyLabel.setVisible(tags.empty());
		// The full data change resets the table's row selection, which is why the first row is
		// selected again right after.
		model.setTags(tags.tags());
		selectFirstTag();
		// Called directly because an empty list selects nothing and so fires no selection event.
		updateActionButtons();
	}

	private void selectFirstTag() {
		if (table.getRowCount() > 0) {
			// Row 0 is the first view row, so the top tag in the current sort order is selected.
			table.setRowSelectionInterval(0, 0);
		}
	}

	/**
	 * A local UP_TO_DATE tag with a loaded remote, for example, enables delete local and delete
	 * remote but not push or fetch. Push needs a local tag in state LOCAL_ONLY or UNKNOWN and a
	 * remote that exists. Fetch needs a REMOTE_ONLY tag and a loaded remote.
	 */
	private void updateActionButtons() {
		GitTagEntry selectedTag = selectedTag();
		boolean remoteAvailable = tags != null && tags.remoteAvailable();
		boolean remoteLoaded = tags != null && tags.remoteLoaded();
		createButton.setEnabled(createHandler != null);
		pushButton.setEnabled(pushHandler != null && selectedTag != null && selectedTag.local() && remoteAvailable
			&& (selectedTag.remoteState() == GitTagRemoteState.LOCAL_ONLY
				|| selectedTag.remoteState() == GitTagRemoteState.UNKNOWN));
		fetchButton.setEnabled(fetchHandler != null && selectedTag != null && remoteLoaded
			&& selectedTag.remoteState() == GitTagRemoteState.REMOTE_ONLY);
		deleteLocalButton.setEnabled(deleteLocalHandler != null && selectedTag != null && selectedTag.local());
		deleteRemoteButton.setEnabled(deleteRemoteHandler != null && selectedTag != null && selectedTag.remote()
			&& remoteLoaded);
		refreshButton.setEnabled(refreshHandler != null && remoteAvailable);
	}

	private void createTag() {
		if (createHandler == null) {
			return;
		}
		// The editor is application-modal, so this call blocks until it closes; null means the
		// user left without a valid name.
		GitTagCreateRequest request = showCreateEditor(dialog);
		if (request != null) {
			createHandler.accept(request, this::updateTags);
		}
	}

	private void pushSelectedTag() {
		GitTagEntry selectedTag = selectedTag();
		// Only part of the button rule is checked again at click time; the remote conditions are
		// enforced through the enabled state alone.
		if (pushHandler != null && selectedTag != null && selectedTag.local()) {
			pushHandler.accept(selectedTag, this::updateTags);
		}
	}

	private void fetchSelectedTag() {
		GitTagEntry selectedTag = selectedTag();
		// A REMOTE_ONLY tag has no local copy, so this is the only state that fetch acts on.
		if (fetchHandler != null && selectedTag != null && selectedTag.remoteState() == GitTagRemoteState.REMOTE_ONLY) {
			fetchHandler.accept(selectedTag, this::updateTags);
		}
	}

	private void deleteSelectedLocalTag() {
		GitTagEntry selectedTag = selectedTag();
		if (deleteLocalHandler != null && selectedTag != null && selectedTag.local()) {
			deleteLocalHandler.accept(selectedTag, this::updateTags);
		}
	}

	private void deleteSelectedRemoteTag() {
		GitTagEntry selectedTag = selectedTag();
		if (deleteRemoteHandler != null && selectedTag != null && selectedTag.remote()) {
			deleteRemoteHandler.accept(selectedTag, this::updateTags);
		}
	}

	private void refreshTags() {
		// Refresh needs a remote and needs no selection.
		if (refreshHandler != null && tags != null && tags.remoteAvailable()) {
			refreshHandler.accept(this::updateTags);
		}
	}

	private GitTagEntry selectedTag() {
		int viewRow = table.getSelectedRow();
		// -1 means no selection; the upper bound guards against a selection that is stale after
		// the rows change.
		if (viewRow < 0 || viewRow >= table.getRowCount()) {
			return null;
		}
		// The model index is required because sorting reorders view rows.
		return model.tagAt(table.convertRowIndexToModel(viewRow));
	}

	private GitTagCreateRequest showCreateEditor(Window owner) {
		// Application-modal, so setVisible below blocks and result.get() runs only after the
		// editor has closed.
		JDialog editor = new JDialog(owner, I18n.tr("dialog.git_tag_create_title"), Dialog.ModalityType.APPLICATION_MODAL);
		editor.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JTextField nameField = new JTextField(28);
		JTextField messageField = new JTextField(28);
		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.LINE_END;
		constraints.insets = new Insets(0, 0, 8, 8);
		form.add(new JLabel(I18n.tr("dialog.git_tag_create_name")), constraints);
		constraints.gridy++;
		form.add(new JLabel(I18n.tr("dialog.git_tag_create_message")), constraints);
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		constraints.insets = new Insets(0, 0, 8, 0);
		form.add(nameField, constraints);
		constraints.gridy++;
		form.add(messageField, constraints);

		// Holder that the OK listener can write from inside the lambda; it stays empty on cancel,
		// Escape or window close, so null is returned.
		AtomicReference<GitTagCreateRequest> result = new AtomicReference<>();
		JButton okButton = new JButton(I18n.tr("button.git_tag_create"));
		JButton cancelButton = new JButton(I18n.tr("button.cancel"));
		okButton.addActionListener(event -> {
			// The name is trimmed and a blank one keeps the editor open; the message is passed
			// untrimmed and may be empty.
			String name = nameField.getText() == null ? "" : nameField.getText().trim();
			if (name.isBlank()) {
				return;
			}
			result.set(new GitTagCreateRequest(name, messageField.getText()));
			editor.dispose();
		});
		cancelButton.addActionListener(event -> editor.dispose());
		editor.setContentPane(DialogUi.contentPanel(null, form, DialogUi.buttonRow(okButton, cancelButton)));
		DialogUi.applyDialogChrome(editor);
		DialogUi.registerCloseOnEscape(editor);
		FocusSupport.installDialogFocusRestore(editor, () -> nameField);
		editor.getRootPane().setDefaultButton(okButton);
		editor.pack();
		editor.setLocationRelativeTo(owner);
		DialogUi.fitToScreen(editor);
		editor.setVisible(true);
		return result.get();
	}

	private static String branchText(GitBranchStatus branchStatus) {
		// A null status or blank branch name yields the label with an empty value.
		if (branchStatus == null || branchStatus.branchName().isBlank()) {
			return I18n.tr("dialog.git_status_branch", "");
		}
		if (branchStatus.detached()) {
			// Detached state shows its own wording and no ahead or behind counts.
			return I18n.tr("dialog.git_status_branch", I18n.tr("git.branch.detached", branchStatus.branchName()));
		}
		// A branch two ahead and zero behind gives the name, a space, the up arrow and 2; zero
		// counts add nothing.
		StringBuilder builder = new StringBuilder(branchStatus.branchName());
		if (branchStatus.aheadCount() > 0) {
			builder.append(' ').append(AHEAD_MARKER).append(branchStatus.aheadCount());
		}
		if (branchStatus.behindCount() > 0) {
			builder.append(' ').append(BEHIND_MARKER).append(branchStatus.behindCount());
		}
		return I18n.tr("dialog.git_status_branch", builder);
	}

	private static String remoteText(GitTagList tags) {
		// Checked in order no remote, failed, ready, so a failure shows only when a remote exists.
		if (tags == null || !tags.remoteAvailable()) {
			return I18n.tr("dialog.git_tags_remote_none");
		}
		if (tags.remoteFailed()) {
			return I18n.tr("dialog.git_tags_remote_failed", tags.remoteName(), tags.remoteError());
		}
		return I18n.tr("dialog.git_tags_remote_ready", tags.remoteName());
	}

	private static String stateText(GitTagRemoteState state) {
		// A null state is shown as UNKNOWN instead of failing the switch.
		return switch (state == null ? GitTagRemoteState.UNKNOWN : state) {
			case LOCAL_ONLY -> I18n.tr("dialog.git_tags_state_local_only");
			case REMOTE_ONLY -> I18n.tr("dialog.git_tags_state_remote_only");
			case UP_TO_DATE -> I18n.tr("dialog.git_tags_state_up_to_date");
			case DIVERGED -> I18n.tr("dialog.git_tags_state_diverged");
			case UNKNOWN -> I18n.tr("dialog.git_tags_state_unknown");
		};
	}

	private static final class TagTableModel extends AbstractTableModel {
		private List<GitTagEntry> tags;

		private TagTableModel(List<GitTagEntry> tags) {
			// List.copyOf gives an unmodifiable list, so the rows cannot be changed through the
			// model.
			this.tags = tags == null ? List.of() : List.copyOf(tags);
		}

		void setTags(List<GitTagEntry> tags) {
			this.tags = tags == null ? List.of() : List.copyOf(tags);
			// Notifies the JTable and its sorter that all rows may have changed.
			fireTableDataChanged();
		}

		GitTagEntry tagAt(int row) {
			// Out-of-range rows give null, which getValueAt turns into an empty cell.
			if (row < 0 || row >= tags.size()) {
				return null;
			}
			return tags.get(row);
		}

		@Override
		public int getRowCount() {
			return tags.size();
		}

		@Override
		public int getColumnCount() {
			// Seven columns, matching the indices TAG_COLUMN through MESSAGE_COLUMN.
			return 7;
		}

		@Override
		public String getColumnName(int column) {
			return switch (column) {
				case TAG_COLUMN -> I18n.tr("dialog.git_tags_column_tag");
				case STATE_COLUMN -> I18n.tr("dialog.git_tags_column_state");
				case TYPE_COLUMN -> I18n.tr("dialog.git_tags_column_type");
				case TARGET_COLUMN -> I18n.tr("dialog.git_tags_column_target");
				case REMOTE_COLUMN -> I18n.tr("dialog.git_tags_column_remote");
				case DATE_COLUMN -> I18n.tr("dialog.git_tags_column_date");
				case MESSAGE_COLUMN -> I18n.tr("dialog.git_tags_column_message");
				default -> "";
			};
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			GitTagEntry tag = tagAt(rowIndex);
			if (tag == null) {
				return "";
			}
			return switch (columnIndex) {
				case TAG_COLUMN -> tag.name();
				case STATE_COLUMN -> stateText(tag.remoteState());
				// Local tags are shown as annotated or lightweight, and tags that are not local
				// are shown with the remote type.
				case TYPE_COLUMN -> tag.local()
					? (tag.annotated() ? I18n.tr("dialog.git_tags_type_annotated")
						: I18n.tr("dialog.git_tags_type_lightweight"))
					: I18n.tr("dialog.git_tags_type_remote");
				// Target shows the local object id and Remote shows the remote one, so a tag on
				// both sides shows both ids side by side.
				case TARGET_COLUMN -> tag.local() ? tag.shortObjectId() : "";
				case REMOTE_COLUMN -> tag.remote() ? tag.remoteShortObjectId() : "";
				// Instant.EPOCH stands for no tag time and renders as an empty cell.
				case DATE_COLUMN -> tag.tagTime().equals(Instant.EPOCH)
					? ""
					: DATE_FORMATTER.format(tag.tagTime());
				case MESSAGE_COLUMN -> tag.message();
				default -> "";
			};
		}
	}

	private static final class TooltipCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The tooltip repeats the full cell text, which helps in columns capped by a max
			// width; a null value gives an empty tooltip.
			setToolTipText(value == null ? "" : value.toString());
			return component;
		}
	}
}
