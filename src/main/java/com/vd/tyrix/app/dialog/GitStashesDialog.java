/*
 * Shows the stash entries of a GitStashList as a table under a branch and repository header, with
 * one button per stash operation. The static show refuses a null list, builds one instance per
 * call and the private show assembles the window. Every refresh goes through updateStashes, which
 * stores the new list in the stashes field, refills the shared table model, reselects the first
 * row and recomputes which buttons are enabled. Apply, pop and drop act on the selected row, while
 * create first asks for a message and an untracked-files flag in a modal editor. Each handler
 * receives updateStashes as its callback, so the dialog refreshes only when a handler reports
 * back.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.git.GitBranchStatus;
import com.vd.tyrix.git.GitStashCreateRequest;
import com.vd.tyrix.git.GitStashEntry;
import com.vd.tyrix.git.GitStashList;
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Modeless dialog listing the stash stack. Create, apply, pop and drop go through the handlers,
 * which get the request or the stash plus a callback that takes the updated GitStashList. A null
 * handler leaves its button disabled.
 */
final class GitStashesDialog {
    private static final Dimension PREFERRED_SIZE = new Dimension(900, 380);
    /**
     * The formatter needs a zone because an Instant has no calendar fields of its own, and
     * formatting it with this pattern without one would throw; here times show in local time to
     * the minute.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());
    /**
     * These indices must agree with getColumnCount, getColumnName and getValueAt in
     * StashTableModel.
     */
    private static final int STASH_COLUMN = 0;
    private static final int MESSAGE_COLUMN = 1;
    private static final int COMMIT_COLUMN = 2;
    private static final int AUTHOR_COLUMN = 3;
    private static final int DATE_COLUMN = 4;

    /**
     * Used twice: to find the owner window and to centre the dialog on screen.
     */
    private final Component parent;
    /**
     * Each handler is given updateStashes as its callback, and that method touches Swing
     * components directly, so the callback should run on the event dispatch thread.
     */
    private final BiConsumer<GitStashCreateRequest, Consumer<GitStashList>> createHandler;
    private final BiConsumer<GitStashEntry, Consumer<GitStashList>> applyHandler;
    private final BiConsumer<GitStashEntry, Consumer<GitStashList>> popHandler;
    private final BiConsumer<GitStashEntry, Consumer<GitStashList>> dropHandler;
    /**
     * Filled by updateStashes from the branch status and repository root of the current list.
     */
    private final JLabel branchLabel = new JLabel();
    private final JLabel repositoryLabel = new JLabel();
    private final JLabel emptyLabel = new JLabel(I18n.tr("dialog.git_stashes_empty"));
    /**
     * The table and updateStashes share this one model; it starts empty and is filled when show
     * calls updateStashes.
     */
    private final StashTableModel model = new StashTableModel(List.of());
    private final JTable table = new JTable(model);
    private final JButton createButton = new JButton(I18n.tr("button.git_stash_create"));
    private final JButton applyButton = new JButton(I18n.tr("button.git_stash_apply"));
    private final JButton popButton = new JButton(I18n.tr("button.git_stash_pop"));
    private final JButton dropButton = new JButton(I18n.tr("button.git_stash_drop"));
    private final JButton closeButton = new JButton(I18n.tr("button.close"));

    /**
     * The latest list a handler reported; updateActionButtons reads its dirty flag to decide
     * whether create is allowed.
     */
    private GitStashList stashes;
    /**
     * Stays null until show runs; createStash uses it as the owner of the editor, which is safe to
     * rely on because the buttons are only wired inside show.
     */
    private JDialog dialog;

    /**
     * Only stores its arguments; all Swing setup waits until show.
     */
    private GitStashesDialog(
            Component parent,
            GitStashList stashes,
            BiConsumer<GitStashCreateRequest, Consumer<GitStashList>> createHandler,
            BiConsumer<GitStashEntry, Consumer<GitStashList>> applyHandler,
            BiConsumer<GitStashEntry, Consumer<GitStashList>> popHandler,
            BiConsumer<GitStashEntry, Consumer<GitStashList>> dropHandler) {
        this.parent = parent;
        this.stashes = stashes;
        this.createHandler = createHandler;
        this.applyHandler = applyHandler;
        this.popHandler = popHandler;
        this.dropHandler = dropHandler;
    }

    static void show(
            Component parent,
            GitStashList stashes,
            BiConsumer<GitStashCreateRequest, Consumer<GitStashList>> createHandler,
            BiConsumer<GitStashEntry, Consumer<GitStashList>> applyHandler,
            BiConsumer<GitStashEntry, Consumer<GitStashList>> popHandler,
            BiConsumer<GitStashEntry, Consumer<GitStashList>> dropHandler) {
        // Without a stash list there is nothing to show, so no dialog is opened.
        if (stashes == null) {
            return;
        }
        // Each call builds a new instance, so two calls open two independent windows.
        new GitStashesDialog(parent, stashes, createHandler, applyHandler, popHandler, dropHandler).show();
    }

    private void show() {
        Window owner = DialogUi.resolveOwner(parent);
        // Modeless, so the owner stays usable while handlers run and report back through
        // updateStashes.
        dialog = new JDialog(owner, I18n.tr("dialog.git_stashes_title"), Dialog.ModalityType.MODELESS);
        // Both the title bar close box and the close button dispose the window.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel header = new JPanel(new BorderLayout(0, 4));
        header.add(branchLabel, BorderLayout.NORTH);
        header.add(repositoryLabel, BorderLayout.SOUTH);

        configureTable();
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(PREFERRED_SIZE);
        // The empty notice sits above the table and is visible only when the list reports no
        // stashes.
        JPanel centerPanel = new JPanel(new BorderLayout(0, 8));
        centerPanel.add(emptyLabel, BorderLayout.NORTH);
        centerPanel.add(scrollPane, BorderLayout.CENTER);

        createButton.addActionListener(event -> createStash());
        // Apply, pop and drop share runOnSelected and differ only in the handler passed.
        applyButton.addActionListener(event -> runOnSelected(applyHandler));
        popButton.addActionListener(event -> runOnSelected(popHandler));
        dropButton.addActionListener(event -> runOnSelected(dropHandler));
        DialogPrintTargets.registerTable(dialog, table);
        closeButton.addActionListener(event -> dialog.dispose());
        // Runs after the listeners exist and before pack, so the first selection decides the
        // initial button states.
        updateStashes(stashes);

        dialog.setContentPane(DialogUi.contentPanel(header, centerPanel,
                DialogUi.buttonRow(createButton, applyButton, popButton, dropButton, closeButton)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // The supplier runs when focus is restored, so it picks the table only if it has rows at
        // that moment.
        FocusSupport.installDialogFocusRestore(dialog, () -> table.getRowCount() > 0 ? table : createButton);
        // Enter closes the dialog rather than changing the working tree.
        dialog.getRootPane().setDefaultButton(closeButton);
        // Pack first so the window has a size before it is centred on the parent and then fitted
        // to the screen.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    private void configureTable() {
        // The stash order is the stack order, so sorting stays off and view rows are model rows.
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Stash, commit and date get maximum widths, so extra width goes to the message and author
        // columns.
        table.getColumnModel().getColumn(STASH_COLUMN).setPreferredWidth(90);
        table.getColumnModel().getColumn(STASH_COLUMN).setMaxWidth(120);
        table.getColumnModel().getColumn(MESSAGE_COLUMN).setPreferredWidth(380);
        table.getColumnModel().getColumn(COMMIT_COLUMN).setPreferredWidth(90);
        table.getColumnModel().getColumn(COMMIT_COLUMN).setMaxWidth(120);
        table.getColumnModel().getColumn(AUTHOR_COLUMN).setPreferredWidth(140);
        table.getColumnModel().getColumn(DATE_COLUMN).setPreferredWidth(140);
        table.getColumnModel().getColumn(DATE_COLUMN).setMaxWidth(180);
        // Reordering is off because getColumn takes view indices; with columns fixed in place, the
        // column constants stay valid for both view and model.
        table.getTableHeader().setReorderingAllowed(false);
        table.getSelectionModel().addListSelectionListener(event -> {
            // Skipping adjusting events avoids recomputing buttons on every step of a mouse drag.
            if (!event.getValueIsAdjusting()) {
                updateActionButtons();
            }
        });
    }

    /**
     * Callback target for every handler. A null result keeps the list already shown.
     */
    private void updateStashes(GitStashList updatedStashes) {
        if (updatedStashes == null) {
            return;
        }
        stashes = updatedStashes;
        // Both header labels use the same width cap of 720.
        DialogUi.setCappedWidthLabelText(branchLabel, branchText(stashes.branchStatus()), 720);
        DialogUi.setCappedWidthLabelText(repositoryLabel, I18n.tr("dialog.git_status_repository", stashes.repositoryRoot()), 720);
        emptyLabel.setVisible(stashes.empty());
        // setStashes fires a data change, which clears the table selection.
        model.setStashes(stashes.stashes());
        // Replacing the rows drops the selection, so the newest stash is selected again.
        if (table.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
        }
        // Also needed when the list is empty: no row is selected then, so no selection event would
        // update the buttons.
        updateActionButtons();
    }

    private void updateActionButtons() {
        // With no selected row getSelectedRow yields -1, which stashAt turns into null.
        boolean selected = selectedStash() != null;
        // A stash records uncommitted changes, so create needs a working tree with some.
        createButton.setEnabled(createHandler != null && stashes != null && stashes.dirty());
        applyButton.setEnabled(applyHandler != null && selected);
        popButton.setEnabled(popHandler != null && selected);
        dropButton.setEnabled(dropHandler != null && selected);
    }

    private void createStash() {
        if (createHandler == null) {
            return;
        }
        // Blocks until the modal editor closes; null means it was cancelled.
        GitStashCreateRequest request = showCreateEditor(dialog);
        if (request != null) {
            // The handler decides when, or whether, to report the new list back.
            createHandler.accept(request, this::updateStashes);
        }
    }

    private void runOnSelected(BiConsumer<GitStashEntry, Consumer<GitStashList>> handler) {
        GitStashEntry selectedStash = selectedStash();
        // The handler is checked again even though its button is disabled when null, because this
        // method is reached only through the listeners.
        if (handler != null && selectedStash != null) {
            handler.accept(selectedStash, this::updateStashes);
        }
    }

    private GitStashEntry selectedStash() {
        // The selected view row is used directly as a model index.
        return model.stashAt(table.getSelectedRow());
    }

    /**
     * Builds a modal form with a message field and an untracked checkbox; setVisible on a modal
     * dialog blocks, so the return value is read only after the editor closes.
     */
    private GitStashCreateRequest showCreateEditor(Window owner) {
        JDialog editor = new JDialog(owner, I18n.tr("dialog.git_stash_create_title"), Dialog.ModalityType.APPLICATION_MODAL);
        editor.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JTextField messageField = new JTextField(32);
        JCheckBox untrackedBox = new JCheckBox(I18n.tr("dialog.git_stash_create_include_untracked"));
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        // Row 0 puts the label in column 0, aligned to the line end, next to the field in column
        // 1.
        constraints.anchor = GridBagConstraints.LINE_END;
        constraints.insets = new Insets(0, 0, 8, 8);
        form.add(new JLabel(I18n.tr("dialog.git_stash_create_message")), constraints);
        constraints.gridx = 1;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 0, 8, 0);
        form.add(messageField, constraints);
        // The checkbox reuses the column 1 constraints on the next row, so it lines up under the
        // message field and stretches the same way.
        constraints.gridy++;
        form.add(untrackedBox, constraints);

        // Stays null unless OK is pressed. The message may be empty; git then names the stash
        // after the branch and HEAD commit.
        AtomicReference<GitStashCreateRequest> result = new AtomicReference<>();
        JButton okButton = new JButton(I18n.tr("button.git_stash_create"));
        JButton cancelButton = new JButton(I18n.tr("button.cancel"));
        // The text and checkbox state are captured at the moment OK is clicked, then disposing the
        // editor ends the blocking setVisible call.
        okButton.addActionListener(event -> {
            result.set(new GitStashCreateRequest(messageField.getText(), untrackedBox.isSelected()));
            editor.dispose();
        });
        // Cancel, Escape and the close box all close the editor without setting a result, so the
        // method returns null.
        cancelButton.addActionListener(event -> editor.dispose());
        editor.setContentPane(DialogUi.contentPanel(null, form, DialogUi.buttonRow(okButton, cancelButton)));
        DialogUi.applyDialogChrome(editor);
        DialogUi.registerCloseOnEscape(editor);
        FocusSupport.installDialogFocusRestore(editor, () -> messageField);
        // Enter in the message field triggers OK.
        editor.getRootPane().setDefaultButton(okButton);
        editor.pack();
        editor.setLocationRelativeTo(owner);
        DialogUi.fitToScreen(editor);
        editor.setVisible(true);
        return result.get();
    }

    private static String branchText(GitBranchStatus branchStatus) {
        // A null status or a blank branch name still fills the branch label, with an empty name.
        if (branchStatus == null || branchStatus.branchName().isBlank()) {
            return I18n.tr("dialog.git_status_branch", "");
        }
        // For a detached HEAD the name is first wrapped in the detached text, then placed in the
        // branch label.
        return I18n.tr("dialog.git_status_branch", branchStatus.detached()
                ? I18n.tr("git.branch.detached", branchStatus.branchName())
                : branchStatus.branchName());
    }

    /**
     * A read-only model backed by an immutable copy of the entries, with one row per stash in list
     * order.
     */
    private static final class StashTableModel extends AbstractTableModel {
        private List<GitStashEntry> stashes;

        private StashTableModel(List<GitStashEntry> stashes) {
            // List.copyOf keeps later changes by the caller out of the table and rejects null
            // entries.
            this.stashes = stashes == null ? List.of() : List.copyOf(stashes);
        }

        void setStashes(List<GitStashEntry> stashes) {
            this.stashes = stashes == null ? List.of() : List.copyOf(stashes);
            fireTableDataChanged();
        }

        /**
         * Out-of-range rows, including -1 for no selection, yield null.
         */
        GitStashEntry stashAt(int row) {
            if (row < 0 || row >= stashes.size()) {
                return null;
            }
            return stashes.get(row);
        }

        @Override
        public int getRowCount() {
            return stashes.size();
        }

        @Override
        public int getColumnCount() {
            // Must equal the number of column constants, STASH_COLUMN through DATE_COLUMN.
            return 5;
        }

        @Override
        public String getColumnName(int column) {
            // Indices other than the five constants get an empty header.
            return switch (column) {
                case STASH_COLUMN -> I18n.tr("dialog.git_stashes_column_stash");
                case MESSAGE_COLUMN -> I18n.tr("dialog.git_stashes_column_message");
                case COMMIT_COLUMN -> I18n.tr("dialog.git_stashes_column_commit");
                case AUTHOR_COLUMN -> I18n.tr("dialog.git_stashes_column_author");
                case DATE_COLUMN -> I18n.tr("dialog.git_stashes_column_date");
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Going through stashAt means an index past the end, for example one left over after a
            // refresh, renders as an empty cell instead of throwing.
            GitStashEntry stash = stashAt(rowIndex);
            if (stash == null) {
                return "";
            }
            return switch (columnIndex) {
                case STASH_COLUMN -> stash.ref();
                case MESSAGE_COLUMN -> stash.message();
                case COMMIT_COLUMN -> stash.shortCommitId();
                case AUTHOR_COLUMN -> stash.author();
                // Instant.EPOCH stands for "no date" and renders as an empty cell.
                case DATE_COLUMN -> stash.commitTime().equals(Instant.EPOCH) ? "" : DATE_FORMATTER.format(stash.commitTime());
                default -> "";
            };
        }
    }
}
