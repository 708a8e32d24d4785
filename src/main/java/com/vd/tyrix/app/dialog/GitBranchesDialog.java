/*
 * Builds and shows a modeless Swing dialog listing a repository's Git branches in a sortable
 * six-column table, with buttons for checkout, merge, rebase, rename, delete, push, remote delete,
 * create and fetch. The dialog runs no Git commands itself; each button hands the selected branch,
 * or nothing for create and fetch, to a caller-supplied handler together with a callback. The
 * handler may call that callback with a fresh branch list, which replaces the shared branches
 * field, refreshes the labels and table, reselects the current branch and re-evaluates which
 * buttons are enabled. Each button's enabled state and its click action use the same
 * can-predicate, so a stale button still cannot run a disallowed action.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.git.GitBranchInfo;
import com.vd.tyrix.git.GitBranchList;
import com.vd.tyrix.git.GitBranchStatus;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

final class GitBranchesDialog {
    /**
     * Applied to the table's scroll pane, not the dialog, so pack() sizes the window around it
     * before fitToScreen adjusts it.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(980, 420);
    private static final String AHEAD_MARKER = "\u2191";
    private static final String BEHIND_MARKER = "\u2193";
    /**
     * Column indexes shared by configureTable and the table model; they must stay 0 to 5 in step
     * with getColumnCount returning 6.
     */
    private static final int CURRENT_COLUMN = 0;
    private static final int TYPE_COLUMN = 1;
    private static final int BRANCH_COLUMN = 2;
    private static final int UPSTREAM_COLUMN = 3;
    private static final int AHEAD_COLUMN = 4;
    private static final int BEHIND_COLUMN = 5;

    private final Component parent;
    /**
     * Any handler may be null; the matching can-method then reports false, so that button stays
     * disabled and its action does nothing.
     */
    private final BiConsumer<GitBranchInfo, Consumer<GitBranchList>> checkoutHandler;
    private final BiConsumer<GitBranchInfo, Consumer<GitBranchList>> mergeHandler;
    private final BiConsumer<GitBranchInfo, Consumer<GitBranchList>> rebaseHandler;
    private final BiConsumer<GitBranchInfo, Consumer<GitBranchList>> renameHandler;
    private final BiConsumer<GitBranchInfo, Consumer<GitBranchList>> deleteHandler;
    private final BiConsumer<GitBranchInfo, Consumer<GitBranchList>> pushHandler;
    private final BiConsumer<GitBranchInfo, Consumer<GitBranchList>> deleteRemoteHandler;
    private final Consumer<Consumer<GitBranchList>> createHandler;
    private final Consumer<Consumer<GitBranchList>> fetchHandler;
    private final JLabel branchLabel = new JLabel();
    private final JLabel repositoryLabel = new JLabel();
    private final JLabel dirtyLabel = new JLabel(I18n.tr("dialog.git_branches_dirty"));
    private final BranchTableModel model = new BranchTableModel(List.of());
    private final JTable table = new JTable(model);
    private final JButton checkoutButton = new JButton(I18n.tr("button.git_checkout_branch"));
    private final JButton mergeButton = new JButton(I18n.tr("button.git_merge_branch"));
    private final JButton rebaseButton = new JButton(I18n.tr("button.git_rebase_branch"));
    private final JButton renameButton = new JButton(I18n.tr("button.git_rename_branch"));
    private final JButton deleteButton = new JButton(I18n.tr("button.git_delete_branch"));
    private final JButton pushButton = new JButton(I18n.tr("button.git_push_branch"));
    private final JButton deleteRemoteButton = new JButton(I18n.tr("button.git_delete_remote_branch"));
    private final JButton createButton = new JButton(I18n.tr("button.git_create_branch"));
    private final JButton fetchButton = new JButton(I18n.tr("button.git_fetch_branches"));
    private final JButton closeButton = new JButton(I18n.tr("button.close"));
    /**
     * Latest branch list; replaced by updateBranches each time a handler reports a refreshed list,
     * and read by the predicates that depend on repository state.
     */
    private GitBranchList branches;

    private GitBranchesDialog(
            Component parent,
            GitBranchList branches,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> checkoutHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> mergeHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> rebaseHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> renameHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> deleteHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> pushHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> deleteRemoteHandler,
            Consumer<Consumer<GitBranchList>> createHandler,
            Consumer<Consumer<GitBranchList>> fetchHandler) {
        this.parent = parent;
        this.branches = branches;
        this.checkoutHandler = checkoutHandler;
        this.mergeHandler = mergeHandler;
        this.rebaseHandler = rebaseHandler;
        this.renameHandler = renameHandler;
        this.deleteHandler = deleteHandler;
        this.pushHandler = pushHandler;
        this.deleteRemoteHandler = deleteRemoteHandler;
        this.createHandler = createHandler;
        this.fetchHandler = fetchHandler;
    }

    /**
     * Entry point; a null branch list returns without building any window, so the instance and its
     * methods can rely on a non-null starting list.
     */
    static void show(
            Component parent,
            GitBranchList branches,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> checkoutHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> mergeHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> rebaseHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> renameHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> deleteHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> pushHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> deleteRemoteHandler,
            Consumer<Consumer<GitBranchList>> createHandler,
            Consumer<Consumer<GitBranchList>> fetchHandler) {
        if (branches == null) {
            return;
        }
        new GitBranchesDialog(
                parent,
                branches,
                checkoutHandler,
                mergeHandler,
                rebaseHandler,
                renameHandler,
                deleteHandler,
                pushHandler,
                deleteRemoteHandler,
                createHandler,
                fetchHandler).show();
    }

    /**
     * Wires the UI in order: the table is configured and listeners attached before updateBranches
     * fills the model, so the first selection already fires the button-state listener, and the
     * content is set before pack() so sizing sees every component.
     */
    private void show() {
        Window owner = DialogUi.resolveOwner(parent);
        // Modeless, so the owner window stays usable while the dialog is open.
        JDialog dialog = new JDialog(owner, I18n.tr("dialog.git_branches_title"), Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel header = new JPanel(new BorderLayout(0, 4));
        header.add(branchLabel, BorderLayout.NORTH);
        JPanel repositoryPanel = new JPanel(new BorderLayout(0, 4));
        repositoryPanel.add(repositoryLabel, BorderLayout.NORTH);
        repositoryPanel.add(dirtyLabel, BorderLayout.SOUTH);
        header.add(repositoryPanel, BorderLayout.SOUTH);

        configureTable();
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(PREFERRED_SIZE);

        checkoutButton.addActionListener(event -> checkoutSelected());
        mergeButton.addActionListener(event -> mergeSelected());
        rebaseButton.addActionListener(event -> rebaseSelected());
        renameButton.addActionListener(event -> renameSelected());
        deleteButton.addActionListener(event -> deleteSelected());
        pushButton.addActionListener(event -> pushSelected());
        deleteRemoteButton.addActionListener(event -> deleteSelectedRemote());
        createButton.addActionListener(event -> createBranch());
        fetchButton.addActionListener(event -> fetchBranches());
        DialogPrintTargets.registerTable(dialog, table);
        closeButton.addActionListener(event -> dialog.dispose());

        // Fills the labels, table and button states from the initial list before the window is
        // packed.
        updateBranches(branches);

        dialog.setContentPane(DialogUi.contentPanel(
                header,
                scrollPane,
                DialogUi.buttonRow(
                        checkoutButton,
                        mergeButton,
                        rebaseButton,
                        renameButton,
                        deleteButton,
                        pushButton,
                        deleteRemoteButton,
                        createButton,
                        fetchButton,
                        closeButton)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // When focus returns to the dialog it goes to the table if it has any rows, otherwise to
        // the Close button.
        FocusSupport.installDialogFocusRestore(dialog, () -> table.getRowCount() > 0 ? table : closeButton);
        // Makes Close the root pane's default button.
        dialog.getRootPane().setDefaultButton(closeButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * Turns on row sorting, so view and model row indexes can differ and every lookup must convert
     * between them. Single selection keeps exactly one branch as the target of each action.
     */
    private void configureTable() {
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Narrow marker and count columns get fixed width bounds, while the branch and upstream
        // columns only get preferred widths, so they take up the remaining space.
        table.getColumnModel().getColumn(CURRENT_COLUMN).setMinWidth(72);
        table.getColumnModel().getColumn(CURRENT_COLUMN).setMaxWidth(96);
        table.getColumnModel().getColumn(TYPE_COLUMN).setMinWidth(96);
        table.getColumnModel().getColumn(TYPE_COLUMN).setMaxWidth(132);
        table.getColumnModel().getColumn(BRANCH_COLUMN).setPreferredWidth(260);
        table.getColumnModel().getColumn(UPSTREAM_COLUMN).setPreferredWidth(220);
        table.getColumnModel().getColumn(AHEAD_COLUMN).setMinWidth(72);
        table.getColumnModel().getColumn(AHEAD_COLUMN).setMaxWidth(96);
        table.getColumnModel().getColumn(BEHIND_COLUMN).setMinWidth(72);
        table.getColumnModel().getColumn(BEHIND_COLUMN).setMaxWidth(96);
        // Column reordering is disabled, so the view column positions stay equal to the constants.
        table.getTableHeader().setReorderingAllowed(false);
        table.getSelectionModel().addListSelectionListener(event -> {
            // Skips intermediate events during a drag so buttons are recomputed once per final
            // selection.
            if (!event.getValueIsAdjusting()) {
                updateActionButtons();
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // A left double-click is a shortcut for checkout; it goes through the same
                // canCheckout guard, so double-clicking the current branch or a row in a dirty
                // tree does nothing.
                if (event.getClickCount() == 2 && event.getButton() == MouseEvent.BUTTON1) {
                    checkoutSelected();
                }
            }
        });
    }

    /**
     * Callback given to every handler. A null list is ignored, so a handler that reports nothing
     * leaves the dialog unchanged. The model is reset before reselecting, and the selection is
     * made before the buttons are refreshed.
     */
    private void updateBranches(GitBranchList updatedBranches) {
        if (updatedBranches == null) {
            return;
        }
        branches = updatedBranches;
        // Both header labels are width-capped, so a long branch name or repository path cannot
        // widen the dialog past that limit.
        DialogUi.setCappedWidthLabelText(branchLabel, branchText(branches.branchStatus()), 620);
        DialogUi.setCappedWidthLabelText(repositoryLabel, I18n.tr("dialog.git_status_repository", branches.repositoryRoot()), 620);
        // The dirty warning label is shown only while the working tree is reported dirty.
        dirtyLabel.setVisible(branches.dirty());
        model.setBranches(branches.branches());
        selectCurrentBranch();
        updateActionButtons();
    }

    /**
     * Scans model rows for the branch marked current and selects its position in the sorted view.
     * If no row is current, the first view row is selected; an empty table gets no selection, so
     * every row-based button disables.
     */
    private void selectCurrentBranch() {
        for (int modelRow = 0; modelRow < model.getRowCount(); modelRow++) {
            GitBranchInfo branch = model.branchAt(modelRow);
            if (branch == null || !branch.current()) {
                continue;
            }
            int viewRow = table.convertRowIndexToView(modelRow);
            // A negative view index means the row is not shown by the sorter; the method then
            // returns without falling back to row 0.
            if (viewRow >= 0) {
                table.setRowSelectionInterval(viewRow, viewRow);
            }
            return;
        }
        if (table.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
        }
    }

    private void updateActionButtons() {
        GitBranchInfo selectedBranch = selectedBranch();
        checkoutButton.setEnabled(canCheckout(selectedBranch));
        mergeButton.setEnabled(canMerge(selectedBranch));
        rebaseButton.setEnabled(canRebase(selectedBranch));
        renameButton.setEnabled(canRename(selectedBranch));
        deleteButton.setEnabled(canDelete(selectedBranch));
        pushButton.setEnabled(canPush(selectedBranch));
        deleteRemoteButton.setEnabled(canDeleteRemote(selectedBranch));
        // Create and fetch do not depend on the selection, only on their handler and, for fetch,
        // on the list reporting that fetching is available.
        createButton.setEnabled(createHandler != null);
        fetchButton.setEnabled(fetchHandler != null && branches != null && branches.fetchAvailable());
    }

    private void checkoutSelected() {
        GitBranchInfo selectedBranch = selectedBranch();
        if (canCheckout(selectedBranch)) {
            // Passes updateBranches as the callback, so the handler decides when, or whether, the
            // table refreshes.
            checkoutHandler.accept(selectedBranch, this::updateBranches);
        }
    }

    private void mergeSelected() {
        GitBranchInfo selectedBranch = selectedBranch();
        if (canMerge(selectedBranch)) {
            mergeHandler.accept(selectedBranch, this::updateBranches);
        }
    }

    private void rebaseSelected() {
        GitBranchInfo selectedBranch = selectedBranch();
        if (canRebase(selectedBranch)) {
            rebaseHandler.accept(selectedBranch, this::updateBranches);
        }
    }

    private void renameSelected() {
        GitBranchInfo selectedBranch = selectedBranch();
        if (canRename(selectedBranch)) {
            renameHandler.accept(selectedBranch, this::updateBranches);
        }
    }

    private void deleteSelected() {
        GitBranchInfo selectedBranch = selectedBranch();
        if (canDelete(selectedBranch)) {
            deleteHandler.accept(selectedBranch, this::updateBranches);
        }
    }

    private void pushSelected() {
        GitBranchInfo selectedBranch = selectedBranch();
        if (canPush(selectedBranch)) {
            pushHandler.accept(selectedBranch, this::updateBranches);
        }
    }

    private void deleteSelectedRemote() {
        GitBranchInfo selectedBranch = selectedBranch();
        if (canDeleteRemote(selectedBranch)) {
            deleteRemoteHandler.accept(selectedBranch, this::updateBranches);
        }
    }

    private void createBranch() {
        if (createHandler != null) {
            createHandler.accept(this::updateBranches);
        }
    }

    private void fetchBranches() {
        // Repeats the enable condition so a fetch cannot start after a refresh has turned fetching
        // off.
        if (fetchHandler != null && branches != null && branches.fetchAvailable()) {
            fetchHandler.accept(this::updateBranches);
        }
    }

    /**
     * Returns null when nothing is selected; otherwise maps the sorted view row back to the model
     * row before reading the branch.
     */
    private GitBranchInfo selectedBranch() {
        int viewRow = table.getSelectedRow();
        if (viewRow < 0 || viewRow >= table.getRowCount()) {
            return null;
        }
        return model.branchAt(table.convertRowIndexToModel(viewRow));
    }

    /**
     * Checkout is refused for the current branch and while the working tree is dirty. A remote
     * branch qualifies only when it has a non-blank local name; a local branch qualifies whatever
     * its localName holds.
     */
    private boolean canCheckout(GitBranchInfo selectedBranch) {
        return checkoutHandler != null
                && selectedBranch != null
                && !selectedBranch.current()
                && (!selectedBranch.remote() || !selectedBranch.localName().isBlank())
                && branches != null
                && !branches.dirty();
    }

    /**
     * Merge needs a clean tree, a named non-current target, and a checked-out branch that is named
     * and not detached, since the selected branch is merged into it. canRebase applies the
     * identical rule.
     */
    private boolean canMerge(GitBranchInfo selectedBranch) {
        GitBranchStatus branchStatus = branches == null ? null : branches.branchStatus();
        return mergeHandler != null
                && selectedBranch != null
                && !selectedBranch.current()
                && !selectedBranch.name().isBlank()
                && branches != null
                && !branches.dirty()
                && branchStatus != null
                && !branchStatus.detached()
                && !branchStatus.branchName().isBlank();
    }

    private boolean canRebase(GitBranchInfo selectedBranch) {
        GitBranchStatus branchStatus = branches == null ? null : branches.branchStatus();
        return rebaseHandler != null
                && selectedBranch != null
                && !selectedBranch.current()
                && !selectedBranch.name().isBlank()
                && branches != null
                && !branches.dirty()
                && branchStatus != null
                && !branchStatus.detached()
                && !branchStatus.branchName().isBlank();
    }

    /**
     * Renaming is limited to named local branches; unlike delete, the current branch may be
     * renamed and no repository state is consulted.
     */
    private boolean canRename(GitBranchInfo selectedBranch) {
        return renameHandler != null
                && selectedBranch != null
                && !selectedBranch.remote()
                && !selectedBranch.name().isBlank();
    }

    /**
     * Delete excludes the current branch and remote-tracking rows; remote removal goes through
     * canDeleteRemote instead.
     */
    private boolean canDelete(GitBranchInfo selectedBranch) {
        return deleteHandler != null
                && selectedBranch != null
                && !selectedBranch.current()
                && !selectedBranch.remote()
                && !selectedBranch.name().isBlank();
    }

    /**
     * Push works on named local branches only and also requires the list to report pushing as
     * available, whether or not the branch already has an upstream.
     */
    private boolean canPush(GitBranchInfo selectedBranch) {
        return pushHandler != null
                && selectedBranch != null
                && !selectedBranch.remote()
                && !selectedBranch.name().isBlank()
                && branches != null
                && branches.pushAvailable();
    }

    /**
     * Valid for a remote row, or a local row whose upstream is named and not marked missing. For
     * example, a local branch whose upstream name is blank disables the button.
     */
    private boolean canDeleteRemote(GitBranchInfo selectedBranch) {
        return deleteRemoteHandler != null
                && selectedBranch != null
                && !remoteBranchName(selectedBranch).isBlank()
                && !selectedBranch.upstreamMissing();
    }

    /**
     * A remote-tracking row names the remote branch itself, while a local row refers to it through
     * its upstream name. A null branch yields an empty string, so callers can test isBlank without
     * a null check.
     */
    private static String remoteBranchName(GitBranchInfo branch) {
        if (branch == null) {
            return "";
        }
        return branch.remote() ? branch.name() : branch.upstreamName();
    }

    /**
     * Builds the header text. A null status or blank name gives the template with an empty
     * argument; a detached head wraps the name in the detached message. Otherwise the arrow counts
     * are added only when positive: a branch named main that is 2 ahead and 0 behind gives main
     * ↑2, and one that is 1 ahead and 3 behind gives main ↑1 ↓3.
     */
    private static String branchText(GitBranchStatus branchStatus) {
        if (branchStatus == null || branchStatus.branchName().isBlank()) {
            return I18n.tr("dialog.git_status_branch", "");
        }
        if (branchStatus.detached()) {
            return I18n.tr("dialog.git_status_branch", I18n.tr("git.branch.detached", branchStatus.branchName()));
        }
        StringBuilder builder = new StringBuilder(branchStatus.branchName());
        if (branchStatus.aheadCount() > 0) {
            builder.append(' ').append(AHEAD_MARKER).append(branchStatus.aheadCount());
        }
        if (branchStatus.behindCount() > 0) {
            builder.append(' ').append(BEHIND_MARKER).append(branchStatus.behindCount());
        }
        return I18n.tr("dialog.git_status_branch", builder);
    }

    /**
     * Read-only table model holding an immutable snapshot of the branch list; rows are in list
     * order, and the JTable's sorter reorders only the view.
     */
    private static final class BranchTableModel extends AbstractTableModel {
        private List<GitBranchInfo> branches;

        private BranchTableModel(List<GitBranchInfo> branches) {
            // List.copyOf makes an unmodifiable snapshot and throws on null elements, while a null
            // list becomes empty.
            this.branches = branches == null ? List.of() : List.copyOf(branches);
        }

        void setBranches(List<GitBranchInfo> branches) {
            this.branches = branches == null ? List.of() : List.copyOf(branches);
            // Signals a full data change, which also makes the row sorter rebuild its mapping and
            // clears the selection, so callers reselect afterwards.
            fireTableDataChanged();
        }

        /**
         * Bounds-checked access returning null instead of throwing, which lets getValueAt and the
         * selection code handle a stale index without an exception.
         */
        GitBranchInfo branchAt(int row) {
            if (row < 0 || row >= branches.size()) {
                return null;
            }
            return branches.get(row);
        }

        @Override
        public int getRowCount() {
            return branches.size();
        }

        @Override
        public int getColumnCount() {
            return 6;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case CURRENT_COLUMN -> I18n.tr("dialog.git_branches_column_current");
                case TYPE_COLUMN -> I18n.tr("dialog.git_branches_column_type");
                case BRANCH_COLUMN -> I18n.tr("dialog.git_branches_column_branch");
                case UPSTREAM_COLUMN -> I18n.tr("dialog.git_branches_column_upstream");
                case AHEAD_COLUMN -> I18n.tr("dialog.git_branches_column_ahead");
                case BEHIND_COLUMN -> I18n.tr("dialog.git_branches_column_behind");
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            GitBranchInfo branch = branchAt(rowIndex);
            if (branch == null) {
                return "";
            }
            return switch (columnIndex) {
                // The current branch is marked with an asterisk; the other rows show an empty
                // cell.
                case CURRENT_COLUMN -> branch.current() ? "*" : "";
                case TYPE_COLUMN -> branch.remote()
                        ? I18n.tr("dialog.git_branches_type_remote")
                        : I18n.tr("dialog.git_branches_type_local");
                case BRANCH_COLUMN -> branch.name();
                case UPSTREAM_COLUMN -> upstreamText(branch);
                case AHEAD_COLUMN -> countText(branch, branch.aheadCount());
                case BEHIND_COLUMN -> countText(branch, branch.behindCount());
                default -> "";
            };
        }

        /**
         * Remote rows and rows without an upstream show nothing; an upstream marked missing is
         * wrapped in the missing-upstream message instead of showing the bare name.
         */
        private static String upstreamText(GitBranchInfo branch) {
            if (branch.remote() || branch.upstreamName().isBlank()) {
                return "";
            }
            if (branch.upstreamMissing()) {
                return I18n.tr("dialog.git_branches_upstream_missing", branch.upstreamName());
            }
            return branch.upstreamName();
        }

        /**
         * Counts are shown only for local branches with a live upstream, so a zero count prints as
         * 0 and stays distinguishable from a blank cell meaning there is nothing to compare
         * against.
         */
        private static String countText(GitBranchInfo branch, int count) {
            if (branch.remote() || !branch.hasUpstream() || branch.upstreamMissing()) {
                return "";
            }
            return Integer.toString(count);
        }
    }
}
