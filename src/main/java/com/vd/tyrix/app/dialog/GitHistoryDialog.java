/*
 * Shows a modeless Swing dialog listing git commits with a lane graph, plus the selected commit's
 * details, full message and changed files, and passes the selection to caller-supplied handlers.
 * The static show overloads each add a null handler and delegate down to the last one, which skips
 * a null history and builds the dialog. A commit row selection drives updateSelectedCommit, which
 * reloads the file table, labels and message, selects the first file, and refreshes the buttons.
 * Revert and cherry-pick handlers also receive updateHistory as a callback that swaps in a new
 * history and reloads both tables. CommitTableModel computes one CommitGraphRow per commit, and
 * CommitGraphRenderer paints it in the first column.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.git.GitBranchStatus;
import com.vd.tyrix.git.GitHistoryCommit;
import com.vd.tyrix.git.GitHistoryFile;
import com.vd.tyrix.git.GitHistoryResult;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Each call to the last show overload creates one instance, which owns the widgets of one dialog;
 * the fields below are shared by the event listeners for as long as that dialog lives.
 */
final class GitHistoryDialog {

    /**
     * Preferred size of the split pane, not of the whole dialog; the header and button row are
     * added around it when the dialog is packed.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(980, 600);
    /**
     * Up and down arrows placed before the ahead and behind counts in branchText, for example
     * "main ↑2 ↓1".
     */
    private static final String AHEAD_MARKER = "\u2191";
    private static final String BEHIND_MARKER = "\u2193";
    /**
     * Column indices shared by configureCommitTable, CommitTableModel's switches and the renderer
     * install; they must stay in step with getColumnCount returning 5.
     */
    private static final int COMMIT_GRAPH_COLUMN = 0;
    private static final int COMMIT_HASH_COLUMN = 1;
    private static final int COMMIT_DATE_COLUMN = 2;
    private static final int COMMIT_AUTHOR_COLUMN = 3;
    private static final int COMMIT_MESSAGE_COLUMN = 4;
    private static final int FILE_STATUS_COLUMN = 0;
    private static final int FILE_PATH_COLUMN = 1;
    /**
     * withZone lets the pattern's fields be resolved in the machine's local time zone, so every
     * date in the table, the details label and the copied info uses the same zone.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    private final Component parent;
    /**
     * Not final because updateHistory replaces it after a revert or cherry-pick handler reports a
     * refreshed result.
     */
    private GitHistoryResult history;
    private final java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler;
    private final java.util.function.BiConsumer<GitHistoryCommit, GitHistoryCommit> compareHandler;
    private final java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> versionHandler;
    private final java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> restoreHandler;
    /**
     * Receives the selected commit and a callback taking the refreshed history; a null value hides
     * and disables the revert button instead of being replaced by a no-op.
     */
    private final java.util.function.BiConsumer<GitHistoryCommit, java.util.function.Consumer<GitHistoryResult>> revertHandler;
    private final java.util.function.BiConsumer<GitHistoryCommit, java.util.function.Consumer<GitHistoryResult>> cherryPickHandler;

    private final JLabel branchLabel = new JLabel();
    private final JLabel repositoryLabel = new JLabel();
    private final JLabel pathLabel = new JLabel();
    private final CommitTableModel commitModel;
    /**
     * Starts empty and is refilled from the selected commit's files each time the commit selection
     * changes.
     */
    private final FileTableModel fileModel = new FileTableModel(List.of());
    private final JTable commitTable;
    private final JTable fileTable = new JTable(fileModel);
    private final JLabel detailsLabel = new JLabel();
    private final JLabel filesLabel = new JLabel();
    private final JTextArea messageArea = new JTextArea(4, 40);
    private final JButton diffButton = new JButton(I18n.tr("button.diff"));
    private final JButton compareButton = new JButton(I18n.tr("button.git_compare_commits"));
    private final JButton viewVersionButton = new JButton(I18n.tr("button.view_version"));
    private final JButton restoreVersionButton = new JButton(I18n.tr("button.restore_version"));
    private final JButton revertButton = new JButton(I18n.tr("button.git_revert_commit"));
    private final JButton cherryPickButton = new JButton(I18n.tr("button.git_cherry_pick_commit"));
    private final JButton copyHashButton = new JButton(I18n.tr("button.copy_hash"));
    private final JButton copyCommitInfoButton = new JButton(I18n.tr("button.copy_commit_info"));
    private final JButton closeButton = new JButton(I18n.tr("button.close"));

    /**
     * Only reached through the last show overload, which has already rejected a null history.
     */
    private GitHistoryDialog(
            Component parent
            , GitHistoryResult history
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryCommit> compareHandler
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> versionHandler
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> restoreHandler
            , java.util.function.BiConsumer<GitHistoryCommit, java.util.function.Consumer<GitHistoryResult>> revertHandler
            , java.util.function.BiConsumer<GitHistoryCommit, java.util.function.Consumer<GitHistoryResult>> cherryPickHandler
    ) {
        this.parent = parent;
        this.history = history;
        // Missing diff, compare, version and restore handlers become no-ops, so the action methods
        // can call them without null checks.
        this.diffHandler = diffHandler == null ? (commit, file) -> { } : diffHandler;
        this.compareHandler = compareHandler == null ? (oldCommit, newCommit) -> { } : compareHandler;
        this.versionHandler = versionHandler == null ? (commit, file) -> { } : versionHandler;
        this.restoreHandler = restoreHandler == null ? (commit, file) -> { } : restoreHandler;
        // Revert and cherry-pick handlers stay null on purpose, because canRevert, canCherryPick
        // and the button visibility in show test them for null.
        this.revertHandler = revertHandler;
        this.cherryPickHandler = cherryPickHandler;
        // The commit model must exist before the table is built around it, which is why both are
        // assigned here rather than in the field declarations.
        this.commitModel = new CommitTableModel(history == null ? List.of() : history.commits());
        this.commitTable = new JTable(commitModel);
    }

    /**
     * Each overload in this chain adds one more null handler and delegates to the next, so callers
     * pass only the handlers they support.
     */
    static void show(Component parent, GitHistoryResult history
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler) {
        show(parent, history, diffHandler, null);
    }

    static void show(Component parent, GitHistoryResult history
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> versionHandler) {
        show(parent, history, diffHandler, versionHandler, null);
    }

    static void show(Component parent, GitHistoryResult history
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> versionHandler
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> restoreHandler) {
        show(parent, history, diffHandler, versionHandler, restoreHandler, null);
    }

    static void show(Component parent, GitHistoryResult history
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> versionHandler
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> restoreHandler
            , java.util.function.BiConsumer<GitHistoryCommit, java.util.function.Consumer<GitHistoryResult>> revertHandler) {
        show(parent, history, diffHandler, versionHandler, restoreHandler, revertHandler, null);
    }

    static void show(Component parent, GitHistoryResult history
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> versionHandler
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> restoreHandler
            , java.util.function.BiConsumer<GitHistoryCommit, java.util.function.Consumer<GitHistoryResult>> revertHandler
            , java.util.function.BiConsumer<GitHistoryCommit, java.util.function.Consumer<GitHistoryResult>> cherryPickHandler) {
        if (history == null) {
            return;
        }
        // Passes null for the compare handler, which the constructor turns into a no-op, so the
        // compare button still enables for two selected rows but does nothing.
        show(parent, history, diffHandler, null, versionHandler, restoreHandler, revertHandler, cherryPickHandler);
    }

    static void show(Component parent, GitHistoryResult history
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryCommit> compareHandler
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> versionHandler
            , java.util.function.BiConsumer<GitHistoryCommit, GitHistoryFile> restoreHandler
            , java.util.function.BiConsumer<GitHistoryCommit, java.util.function.Consumer<GitHistoryResult>> revertHandler
            , java.util.function.BiConsumer<GitHistoryCommit, java.util.function.Consumer<GitHistoryResult>> cherryPickHandler) {
        // A null history opens no dialog at all.
        if (history == null) {
            return;
        }
        new GitHistoryDialog(parent, history, diffHandler, compareHandler, versionHandler, restoreHandler, revertHandler, cherryPickHandler).show();
    }

    /**
     * Builds the layout from top to bottom: header labels, then a vertical split with commits
     * above and message plus files below, then the button row.
     */
    private void show() {
        Window owner = DialogUi.resolveOwner(parent);
        // MODELESS keeps the owner window usable while the history is open, and DISPOSE_ON_CLOSE
        // frees the dialog when it is closed.
        JDialog dialog = new JDialog(owner, dialogTitle(), Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel header = new JPanel(new GridLayout(0, 1, 0, 4));
        DialogUi.setCappedWidthLabelText(branchLabel, branchText(history.branchStatus()), 780);
        DialogUi.setCappedWidthLabelText(repositoryLabel, I18n.tr("dialog.git_status_repository", history.repositoryRoot()), 780);
        header.add(branchLabel);
        header.add(repositoryLabel);
        // The path label is only added when the history is filtered by path; updateHistory changes
        // its text but never adds or removes it, so the header rows are fixed once the dialog is
        // built.
        if (history.filtered()) {
            DialogUi.setCappedWidthLabelText(pathLabel, I18n.tr("dialog.git_history_path", history.pathFilter()), 780);
            header.add(pathLabel);
        }

        configureCommitTable();
        configureFileTable();
        configureMessageArea();

        JScrollPane commitScrollPane = new JScrollPane(commitTable);
        JScrollPane fileScrollPane = new JScrollPane(fileTable);

        JPanel messagePanel = new JPanel(new BorderLayout(0, 4));
        messagePanel.add(detailsLabel, BorderLayout.NORTH);
        messagePanel.add(new JScrollPane(messageArea), BorderLayout.CENTER);

        JPanel filesPanel = new JPanel(new BorderLayout(0, 4));
        filesPanel.add(filesLabel, BorderLayout.NORTH);
        filesPanel.add(fileScrollPane, BorderLayout.CENTER);

        JPanel detailPanel = new JPanel(new BorderLayout(0, 8));
        detailPanel.add(messagePanel, BorderLayout.NORTH);
        detailPanel.add(filesPanel, BorderLayout.CENTER);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, commitScrollPane, detailPanel);
        // The commit list gets 58% of any extra height when the split pane is resized, and the
        // detail panel gets the rest.
        splitPane.setResizeWeight(0.58);
        splitPane.setPreferredSize(PREFERRED_SIZE);

        diffButton.addActionListener(event -> openSelectedDiff());
        compareButton.addActionListener(event -> compareSelectedCommits());
        viewVersionButton.addActionListener(event -> openSelectedVersion());
        restoreVersionButton.addActionListener(event -> restoreSelectedVersion());
        revertButton.addActionListener(event -> revertSelectedCommit());
        // Revert and cherry-pick are offered only for unfiltered history with a handler; canRevert
        // and canCherryPick repeat these tests, so the buttons also stay disabled.
        revertButton.setVisible(revertHandler != null && !history.filtered());
        cherryPickButton.addActionListener(event -> cherryPickSelectedCommit());
        cherryPickButton.setVisible(cherryPickHandler != null && !history.filtered());
        copyHashButton.addActionListener(event -> copySelectedHash());
        copyCommitInfoButton.addActionListener(event -> copySelectedCommitInfo());
        DialogPrintTargets.registerTable(dialog, commitTable);
        closeButton.addActionListener(event -> dialog.dispose());

        // Selecting the first row fills the detail panes at once; with no commits the panes show the
        // empty-history text and the buttons end up disabled except compare rules.
        if (!history.empty()) {
            commitTable.setRowSelectionInterval(0, 0);
            updateSelectedCommit();
        } else {
            updateSelectedCommit();
        }

        dialog.setContentPane(DialogUi.contentPanel(
                header,
                splitPane,
                DialogUi.buttonRow(diffButton, compareButton, viewVersionButton, restoreVersionButton, revertButton, cherryPickButton, copyHashButton, copyCommitInfoButton, closeButton)
        ));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // Focus goes back to the commit table when it has rows, otherwise to the close button,
        // which is also the default button triggered by Enter.
        FocusSupport.installDialogFocusRestore(dialog, () -> commitTable.getRowCount() > 0 ? commitTable : closeButton);
        dialog.getRootPane().setDefaultButton(closeButton);
        // pack must run first so the size is known when the dialog is centred on the parent and
        // then fitted to the screen.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    private void configureCommitTable() {
        // No row sorter, so rows keep the model's order; the lane graph needs this because each
        // row's lanes continue the lanes of the row above.
        commitTable.setAutoCreateRowSorter(false);
        commitTable.setFillsViewportHeight(true);
        // Row height is at least 24 pixels so the graph node and lane lines have room; a larger
        // default height is kept.
        commitTable.setRowHeight(Math.max(commitTable.getRowHeight(), 24));
        // Multiple selection lets the user pick two commits for compare; the detail panes still
        // show only the first selected row.
        commitTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        commitTable.getColumnModel().getColumn(COMMIT_GRAPH_COLUMN).setPreferredWidth(110);
        commitTable.getColumnModel().getColumn(COMMIT_GRAPH_COLUMN).setMinWidth(80);
        commitTable.getColumnModel().getColumn(COMMIT_GRAPH_COLUMN).setMaxWidth(180);
        commitTable.getColumnModel().getColumn(COMMIT_GRAPH_COLUMN).setCellRenderer(new CommitGraphRenderer());
        commitTable.getColumnModel().getColumn(COMMIT_HASH_COLUMN).setPreferredWidth(90);
        commitTable.getColumnModel().getColumn(COMMIT_DATE_COLUMN).setPreferredWidth(140);
        commitTable.getColumnModel().getColumn(COMMIT_AUTHOR_COLUMN).setPreferredWidth(170);
        commitTable.getColumnModel().getColumn(COMMIT_MESSAGE_COLUMN).setPreferredWidth(520);
        commitTable.getTableHeader().setReorderingAllowed(false);
        // Adjusting events are skipped, so a mouse drag across rows reloads the details once, when
        // the selection settles.
        commitTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                updateSelectedCommit();
            }
        });
    }

    private void configureFileTable() {
        // Unlike the commit table, the file table can be sorted, which is why selectedFile
        // converts the view row to a model row.
        fileTable.setAutoCreateRowSorter(true);
        fileTable.setFillsViewportHeight(true);
        fileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileTable.getColumnModel().getColumn(FILE_STATUS_COLUMN).setPreferredWidth(120);
        fileTable.getColumnModel().getColumn(FILE_STATUS_COLUMN).setMaxWidth(180);
        fileTable.getColumnModel().getColumn(FILE_PATH_COLUMN).setPreferredWidth(760);
        fileTable.getTableHeader().setReorderingAllowed(false);
        // File selection changes only which buttons are enabled; the detail panes depend on the
        // commit alone.
        fileTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                updateActionButtons();
            }
        });
        // A left double-click opens the diff for the file selected by that click, the same as the
        // diff button.
        fileTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2 && event.getButton() == MouseEvent.BUTTON1) {
                    openSelectedDiff();
                }
            }
        });
    }

    private void configureMessageArea() {
        messageArea.setEditable(false);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
    }

    /**
     * Null commit means no row is selected, for example after an empty history or a model reload;
     * the panes then show the empty-history text and zero files.
     */
    private void updateSelectedCommit() {
        GitHistoryCommit commit = selectedCommit();
        // setFiles fires a full data change, which clears the file selection, so the first file is
        // selected again below.
        fileModel.setFiles(commit == null ? List.of() : commit.files());
        DialogUi.setCappedWidthLabelText(detailsLabel, commit == null ? "" : detailsText(commit), 820);
        filesLabel.setText(filesText(commit));
        messageArea.setText(commit == null ? emptyText() : commit.fullMessage());
        messageArea.setCaretPosition(0);
        // Selecting the first file right away lets the diff, view and restore buttons work without
        // a second click.
        if (fileTable.getRowCount() > 0) {
            fileTable.setRowSelectionInterval(0, 0);
        }
        updateActionButtons();
    }

    /**
     * A null result leaves the current view untouched.
     */
    private void updateHistory(GitHistoryResult updatedHistory) {
        if (updatedHistory == null) {
            return;
        }
        history = updatedHistory;
        DialogUi.setCappedWidthLabelText(branchLabel, branchText(history.branchStatus()), 780);
        DialogUi.setCappedWidthLabelText(repositoryLabel, I18n.tr("dialog.git_status_repository", history.repositoryRoot()), 780);
        // Only the label text is updated; whether the path label is shown was decided when the
        // dialog was built.
        if (history.filtered()) {
            DialogUi.setCappedWidthLabelText(pathLabel, I18n.tr("dialog.git_history_path", history.pathFilter()), 780);
        }
        // setCommits fires a full data change, which makes JTable clear the row selection, so the
        // first row is selected again; with an empty history the selection stays cleared and the
        // panes show the empty text.
        commitModel.setCommits(history.commits());
        if (!history.empty()) {
            commitTable.setRowSelectionInterval(0, 0);
            updateSelectedCommit();
        } else {
            updateSelectedCommit();
        }
    }

    /**
     * Called on every commit or file selection change, so button state always matches the current
     * selection.
     */
    private void updateActionButtons() {
        GitHistoryCommit commit = selectedCommit();
        GitHistoryFile file = selectedFile();
        diffButton.setEnabled(commit != null && file != null);
        // Compare needs exactly two selected rows; one or three rows disable it.
        compareButton.setEnabled(selectedCommitRange() != null);
        // View and restore also refuse deleted files and blank paths, through versionAvailable.
        viewVersionButton.setEnabled(commit != null && versionAvailable(file));
        restoreVersionButton.setEnabled(commit != null && versionAvailable(file));
        revertButton.setEnabled(canRevert(commit));
        cherryPickButton.setEnabled(canCherryPick(commit));
        copyHashButton.setEnabled(commit != null);
        copyCommitInfoButton.setEnabled(commit != null);
    }

    private void openSelectedDiff() {
        GitHistoryCommit commit = selectedCommit();
        GitHistoryFile file = selectedFile();
        if (commit != null && file != null) {
            diffHandler.accept(commit, file);
        }
    }

    private void compareSelectedCommits() {
        CommitRange range = selectedCommitRange();
        if (range != null) {
            compareHandler.accept(range.oldCommit(), range.newCommit());
        }
    }

    private void openSelectedVersion() {
        GitHistoryCommit commit = selectedCommit();
        GitHistoryFile file = selectedFile();
        if (commit != null && versionAvailable(file)) {
            versionHandler.accept(commit, file);
        }
    }

    private void restoreSelectedVersion() {
        GitHistoryCommit commit = selectedCommit();
        GitHistoryFile file = selectedFile();
        if (commit != null && versionAvailable(file)) {
            restoreHandler.accept(commit, file);
        }
    }

    private void revertSelectedCommit() {
        GitHistoryCommit commit = selectedCommit();
        if (canRevert(commit)) {
            revertHandler.accept(commit, this::updateHistory);
        }
    }

    private void cherryPickSelectedCommit() {
        GitHistoryCommit commit = selectedCommit();
        if (canCherryPick(commit)) {
            cherryPickHandler.accept(commit, this::updateHistory);
        }
    }

    private void copySelectedHash() {
        GitHistoryCommit commit = selectedCommit();
        if (commit != null) {
            copyToClipboard(commit.commitId());
        }
    }

    private void copySelectedCommitInfo() {
        GitHistoryCommit commit = selectedCommit();
        if (commit != null) {
            copyToClipboard(commitInfoText(commit));
        }
    }

    /**
     * getSelectedRow returns the smallest selected index, or -1 when nothing is selected; the
     * bounds check also covers a selection left over from a reload.
     */
    private GitHistoryCommit selectedCommit() {
        int viewRow = commitTable.getSelectedRow();
        if (viewRow < 0 || viewRow >= commitTable.getRowCount()) {
            return null;
        }
        // With no sorter the conversion leaves the index unchanged, but it keeps the lookup
        // correct if sorting is ever enabled.
        return commitModel.commitAt(commitTable.convertRowIndexToModel(viewRow));
    }

    /**
     * Returns null unless exactly two rows are selected or either row has no commit.
     */
    private CommitRange selectedCommitRange() {
        int[] viewRows = commitTable.getSelectedRows();
        if (viewRows == null || viewRows.length != 2) {
            return null;
        }
        int firstModelRow = commitTable.convertRowIndexToModel(viewRows[0]);
        int secondModelRow = commitTable.convertRowIndexToModel(viewRows[1]);
        GitHistoryCommit first = commitModel.commitAt(firstModelRow);
        GitHistoryCommit second = commitModel.commitAt(secondModelRow);
        if (first == null || second == null) {
            return null;
        }
        // The row further down the list becomes the old commit: selecting rows 2 and 5 gives
        // oldCommit from row 5 and newCommit from row 2.
        return firstModelRow > secondModelRow
                ? new CommitRange(first, second)
                : new CommitRange(second, first);
    }

    /**
     * Same rules as selectedCommit, but the conversion here matters because the file table has a
     * row sorter.
     */
    private GitHistoryFile selectedFile() {
        int viewRow = fileTable.getSelectedRow();
        if (viewRow < 0 || viewRow >= fileTable.getRowCount()) {
            return null;
        }
        return fileModel.fileAt(fileTable.convertRowIndexToModel(viewRow));
    }

    /**
     * Builds the branch text, for example "main ↑2" when ahead by 2 and behind by 0, or "feature
     * (suffix)" without an upstream; a null status or blank name gives an empty value.
     */
    private static String branchText(GitBranchStatus branchStatus) {
        if (branchStatus == null || branchStatus.branchName().isBlank()) {
            return I18n.tr("dialog.git_status_branch", "");
        }
        // The detached check comes after the blank-name check, so a detached head with a blank
        // name also shows empty.
        if (branchStatus.detached()) {
            return I18n.tr("dialog.git_status_branch", I18n.tr("git.branch.detached", branchStatus.branchName()));
        }
        StringBuilder builder = new StringBuilder(branchStatus.branchName());
        // Zero counts are left out, so a branch in step with its upstream shows only its name.
        if (branchStatus.hasUpstream()) {
            if (branchStatus.aheadCount() > 0) {
                builder.append(' ').append(AHEAD_MARKER).append(branchStatus.aheadCount());
            }
            if (branchStatus.behindCount() > 0) {
                builder.append(' ').append(BEHIND_MARKER).append(branchStatus.behindCount());
            }
        } else {
            builder.append(" (").append(I18n.tr("git.branch.no_upstream_suffix")).append(')');
        }
        return I18n.tr("dialog.git_status_branch", builder);
    }

    private String dialogTitle() {
        return history.filtered()
                ? I18n.tr("dialog.git_file_history_title")
                : I18n.tr("dialog.git_history_title");
    }

    private String emptyText() {
        return history.filtered()
                ? I18n.tr("dialog.git_file_history_empty")
                : I18n.tr("dialog.git_history_empty");
    }

    /**
     * Maps the five known change types to translated labels; any other value is shown as it is,
     * and null shows as empty text.
     */
    private static String changeTypeText(String changeType) {
        // Null is turned into an empty string first because a switch on a null String throws
        // NullPointerException.
        return switch (changeType == null ? "" : changeType) {
            case "ADD" -> I18n.tr("git.history.change.add");
            case "MODIFY" -> I18n.tr("git.history.change.modify");
            case "DELETE" -> I18n.tr("git.history.change.delete");
            case "RENAME" -> I18n.tr("git.history.change.rename");
            case "COPY" -> I18n.tr("git.history.change.copy");
            default -> changeType == null ? "" : changeType;
        };
    }

    /**
     * A file is eligible for view and restore only with a non-blank path and a change type other
     * than DELETE.
     */
    private static boolean versionAvailable(GitHistoryFile file) {
        return file != null
                && file.path() != null
                && !file.path().isBlank()
                && !"DELETE".equals(file.changeType());
    }

    /**
     * Revert needs a handler, an unfiltered history, a commit with a non-blank id, and a commit
     * that is not a merge; canCherryPick applies the same rules with its own handler.
     */
    private boolean canRevert(GitHistoryCommit commit) {
        return revertHandler != null
                && history != null
                && !history.filtered()
                && commit != null
                && !commit.commitId().isBlank()
                && !commit.mergeCommit();
    }

    private boolean canCherryPick(GitHistoryCommit commit) {
        return cherryPickHandler != null
                && history != null
                && !history.filtered()
                && commit != null
                && !commit.commitId().isBlank()
                && !commit.mergeCommit();
    }

    /**
     * Author is "name <email>" when an email is present, otherwise the name alone; merge commits
     * get a suffix with their parent count.
     */
    private static String detailsText(GitHistoryCommit commit) {
        String author = commit.authorEmail().isBlank()
                ? commit.authorName()
                : commit.authorName() + " <" + commit.authorEmail() + ">";
        String base = I18n.tr("dialog.git_history_details", commit.commitId(), DATE_FORMATTER.format(commit.commitTime()), author);
        return commit.mergeCommit()
                ? base + " - " + I18n.tr("dialog.git_history_merge_commit", commit.parentCount())
                : base;
    }

    /**
     * Zero files are reported when no commit is selected.
     */
    private static String filesText(GitHistoryCommit commit) {
        int count = commit == null ? 0 : commit.files().size();
        return I18n.tr("dialog.git_history_files", count);
    }

    /**
     * Multi-line text for the clipboard using the platform line separator: commit id, date,
     * author, parent count, then a message heading with the full message last.
     */
    private static String commitInfoText(GitHistoryCommit commit) {
        String lineSeparator = System.lineSeparator();
        return new StringBuilder()
                .append(I18n.tr("git.report.commit", commit.commitId())).append(lineSeparator)
                .append(I18n.tr("dialog.git_history_column_date")).append(": ").append(DATE_FORMATTER.format(commit.commitTime())).append(lineSeparator)
                .append(I18n.tr("dialog.git_history_column_author")).append(": ").append(commit.authorName())
                .append(commit.authorEmail().isBlank() ? "" : " <" + commit.authorEmail() + ">").append(lineSeparator)
                .append(I18n.tr("dialog.git_history_parents")).append(": ").append(commit.parentCount()).append(lineSeparator)
                .append(I18n.tr("dialog.git_history_column_message")).append(":").append(lineSeparator)
                .append(commit.fullMessage())
                .toString();
    }

    /**
     * Null text is copied as an empty string; the null owner means no notice is sent when the
     * clipboard content is later replaced.
     */
    private static void copyToClipboard(String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text == null ? "" : text), null);
    }

    /**
     * Table model for the commit list, keeping the commits and their graph rows in two lists with
     * the same indices.
     */
    private static final class CommitTableModel extends AbstractTableModel {

        /**
         * Both lists are replaced together in setCommits, so graphRows.get(i) always belongs to
         * commits.get(i).
         */
        private List<GitHistoryCommit> commits;
        private List<CommitGraphRow> graphRows;

        private CommitTableModel(List<GitHistoryCommit> commits) {
            setCommits(commits);
        }

        private void setCommits(List<GitHistoryCommit> commits) {
            // The list is copied so later changes to the caller's list cannot change rows the
            // table is showing.
            this.commits = commits == null ? List.of() : List.copyOf(commits);
            // Graph rows must be rebuilt from the same list before the change event, because the
            // renderer reads them during the repaint that follows.
            this.graphRows = graphRows(this.commits);
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return commits.size();
        }

        /**
         * Must equal the number of commit column constants, 0 through 4.
         */
        @Override
        public int getColumnCount() {
            return 5;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case COMMIT_GRAPH_COLUMN -> I18n.tr("dialog.git_history_column_graph");
                case COMMIT_HASH_COLUMN -> I18n.tr("dialog.git_history_column_commit");
                case COMMIT_DATE_COLUMN -> I18n.tr("dialog.git_history_column_date");
                case COMMIT_AUTHOR_COLUMN -> I18n.tr("dialog.git_history_column_author");
                case COMMIT_MESSAGE_COLUMN -> I18n.tr("dialog.git_history_column_message");
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            GitHistoryCommit commit = commits.get(rowIndex);
            return switch (columnIndex) {
                // The graph column returns the CommitGraphRow object itself, not text, for
                // CommitGraphRenderer to paint.
                case COMMIT_GRAPH_COLUMN -> graphRows.get(rowIndex);
                case COMMIT_HASH_COLUMN -> commit.shortCommitId();
                case COMMIT_DATE_COLUMN -> DATE_FORMATTER.format(commit.commitTime());
                case COMMIT_AUTHOR_COLUMN -> commit.authorName();
                case COMMIT_MESSAGE_COLUMN -> commit.summary();
                default -> "";
            };
        }

        /**
         * Returns null for an out-of-range index instead of throwing, so callers only need to
         * check for null.
         */
        private GitHistoryCommit commitAt(int rowIndex) {
            if (rowIndex < 0 || rowIndex >= commits.size()) {
                return null;
            }
            return commits.get(rowIndex);
        }

        /**
         * Assigns lanes top to bottom: each lane holds the id of the commit it is waiting for, and
         * a commit takes over the lane holding its id or opens a new lane. Example C→B→A: row C
         * opens lane 0 with [C] and leaves [B]; row B finds B in lane 0 (incoming) and leaves [A];
         * row A finds A and leaves no lanes.
         */
        private static java.util.List<CommitGraphRow> graphRows(java.util.List<GitHistoryCommit> commits) {
            if (commits == null || commits.isEmpty()) {
                return List.of();
            }
            // Only parents that appear in this list get lanes, so a parent outside the loaded or
            // filtered commits ends its lane at the child.
            java.util.List<String> visibleIds = commits.stream()
                    .map(GitHistoryCommit::commitId)
                    .filter(commitId -> commitId != null && !commitId.isBlank())
                    .toList();
            // Current lanes between rows, updated in place as each commit is processed.
            java.util.List<String> lanes = new java.util.ArrayList<>();
            java.util.List<CommitGraphRow> rows = new java.util.ArrayList<>(commits.size());
            // Relies on the list's order: a child must come before its parents for its lane to
            // lead into them.
            for (GitHistoryCommit commit : commits) {
                // Found means a lane from a row above already points at this commit, which the
                // renderer draws as a line into the node.
                int commitLane = lanes.indexOf(commit.commitId());
                boolean commitLaneIncoming = commitLane >= 0;
                if (commitLane < 0) {
                    commitLane = lanes.size();
                    lanes.add(commit.commitId());
                }
                // Snapshot of the lanes above the node, including the commit's own lane, taken
                // before its parents replace it.
                java.util.List<String> beforeLanes = List.copyOf(lanes);
                // Parents are kept in the commit's own order, so the first parent takes the
                // commit's position and later parents are placed to its right.
                java.util.List<String> parents = commit.parentCommitIds().stream()
                        .filter(visibleIds::contains)
                        .toList();
                // Removes by index, not by value, since the argument is an int.
                lanes.remove(commitLane);
                // Parents are inserted where the commit's lane was, keeping a straight line on a
                // first-parent chain.
                int insertAt = Math.min(commitLane, lanes.size());
                // A parent already waited on by another lane is not added twice; both children
                // then point at the same lane, which is how two branches join.
                for (String parent : parents) {
                    if (!lanes.contains(parent)) {
                        lanes.add(insertAt++, parent);
                    }
                }
                // Lane indices of the parents in the new lanes, without duplicates, used for the
                // horizontal connectors. Example merge M with parents X and Y and no other lanes:
                // after lanes are [X, Y] and parentLanes are [0, 1].
                java.util.List<Integer> parentLanes = new java.util.ArrayList<>();
                for (String parent : parents) {
                    int parentLane = lanes.indexOf(parent);
                    if (parentLane >= 0 && !parentLanes.contains(parentLane)) {
                        parentLanes.add(parentLane);
                    }
                }
                // Each row stores immutable copies, since the lanes list keeps changing for the
                // rows after it.
                rows.add(new CommitGraphRow(beforeLanes, List.copyOf(lanes), commitLane, List.copyOf(parentLanes), commitLaneIncoming));
            }
            return List.copyOf(rows);
        }
    }

    /**
     * Table model for the files of the selected commit; replaced entirely on each commit
     * selection.
     */
    private static final class FileTableModel extends AbstractTableModel {

        private List<GitHistoryFile> files;

        private FileTableModel(List<GitHistoryFile> files) {
            setFiles(files);
        }

        private void setFiles(List<GitHistoryFile> files) {
            this.files = files == null ? List.of() : List.copyOf(files);
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return files.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case FILE_STATUS_COLUMN -> I18n.tr("dialog.git_status_column_status");
                case FILE_PATH_COLUMN -> I18n.tr("dialog.git_status_column_path");
                default -> "";
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            GitHistoryFile file = files.get(rowIndex);
            return switch (columnIndex) {
                case FILE_STATUS_COLUMN -> changeTypeText(file.changeType());
                // Renames and copies show "old -> new", for example "a.txt -> b.txt"; a blank old
                // path or one equal to the new path shows just the path.
                case FILE_PATH_COLUMN -> file.oldPath().isBlank() || file.oldPath().equals(file.path())
                        ? file.path()
                        : file.oldPath() + " -> " + file.path();
                default -> "";
            };
        }

        private GitHistoryFile fileAt(int rowIndex) {
            if (rowIndex < 0 || rowIndex >= files.size()) {
                return null;
            }
            return files.get(rowIndex);
        }
    }

    /**
     * beforeLanes are the lanes crossing the top half of the row, afterLanes the lanes crossing
     * the bottom half, and commitLane indexes the node in beforeLanes.
     */
    private record CommitGraphRow(
            List<String> beforeLanes
            , List<String> afterLanes
            , int commitLane
            , List<Integer> parentLanes
            , boolean commitLaneIncoming
    ) {
        /**
         * Row with no lanes and lane -1, which paintComponent treats as nothing to draw.
         */
        private static CommitGraphRow empty() {
            return new CommitGraphRow(List.of(), List.of(), -1, List.of(), false);
        }

        /**
         * Lane spacing uses the wider of the two halves, so both halves of a row are laid out on
         * the same grid.
         */
        private int laneCount() {
            return Math.max(beforeLanes.size(), afterLanes.size());
        }
    }

    /**
     * One component is reused for every graph cell: getTableCellRendererComponent loads the row's
     * data, then Swing paints it at that cell's size.
     */
    private static final class CommitGraphRenderer extends JPanel implements TableCellRenderer {

        private static final int LEFT_PADDING = 10;
        private static final int RIGHT_PADDING = 10;
        private static final int MAX_LANE_SPACING = 14;
        private static final int MIN_LANE_SPACING = 7;
        private static final int NODE_RADIUS = 5;

        /**
         * Holds the row of the last cell handed out, read by the paint methods below.
         */
        private CommitGraphRow graphRow = CommitGraphRow.empty();

        private CommitGraphRenderer() {
            setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(
                JTable table
                , Object value
                , boolean isSelected
                , boolean hasFocus
                , int row
                , int column
        ) {
            // Any value that is not a CommitGraphRow renders as an empty cell.
            this.graphRow = value instanceof CommitGraphRow rowValue ? rowValue : CommitGraphRow.empty();
            // The background follows the table's selection colours; super.paintComponent fills it
            // because the panel is opaque.
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            return this;
        }

        /**
         * Paint order is lanes first, then connectors, then the node, so the node sits on top of
         * the lines through it.
         */
        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            // Empty rows and rows without a commit lane get only the background.
            if (graphRow.laneCount() == 0 || graphRow.commitLane() < 0) {
                return;
            }
            // Works on a copy of the graphics context, so the antialiasing and stroke settings do
            // not carry over to other cells; the finally block releases the copy.
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Vertical centre of the row, at least 6 pixels down, so the node of radius 5 is
                // not cut off at the top of a very short row.
                int centerY = Math.max(6, getHeight() / 2);
                drawBeforeLanes(g2, centerY);
                drawAfterLanes(g2, centerY);
                drawParentConnections(g2, centerY);
                drawCommitNode(g2, centerY);
            } finally {
                g2.dispose();
            }
        }

        /**
         * Draws each lane from the top edge to the centre; the commit's own lane is skipped when
         * the commit opened it, since no line comes from above.
         */
        private void drawBeforeLanes(Graphics2D g2, int centerY) {
            for (int lane = 0; lane < graphRow.beforeLanes().size(); lane++) {
                // The lane ids change at each node, but the segment below a node and the segment
                // above the next node in that lane share an id, so colours match across the row
                // boundary.
                if (lane == graphRow.commitLane() && !graphRow.commitLaneIncoming()) {
                    continue;
                }
                g2.setColor(laneColor(graphRow.beforeLanes().get(lane)));
                int x = laneX(lane);
                g2.drawLine(x, 0, x, centerY);
            }
        }

        /**
         * Every lane left after the commit continues from the centre to the bottom edge, including
         * lanes for newly added parents.
         */
        private void drawAfterLanes(Graphics2D g2, int centerY) {
            for (int lane = 0; lane < graphRow.afterLanes().size(); lane++) {
                g2.setColor(laneColor(graphRow.afterLanes().get(lane)));
                int x = laneX(lane);
                g2.drawLine(x, centerY, x, getHeight());
            }
        }

        /**
         * Draws horizontal connectors at the centre from the node to each parent lane, in the
         * commit's colour; a first parent in the same lane gives a zero-length line.
         */
        private void drawParentConnections(Graphics2D g2, int centerY) {
            if (graphRow.commitLane() >= graphRow.beforeLanes().size()) {
                return;
            }
            // The id at the commit's index in beforeLanes is the commit's own id, so connector and
            // node share its colour.
            String commitLaneId = graphRow.beforeLanes().get(graphRow.commitLane());
            g2.setColor(laneColor(commitLaneId));
            int commitX = laneX(graphRow.commitLane());
            for (int parentLane : graphRow.parentLanes()) {
                g2.drawLine(commitX, centerY, laneX(parentLane), centerY);
            }
        }

        /**
         * Filled circle in the lane colour with an outline in the background colour, which
         * separates the node from lines passing through it.
         */
        private void drawCommitNode(Graphics2D g2, int centerY) {
            if (graphRow.commitLane() >= graphRow.beforeLanes().size()) {
                return;
            }
            String commitLaneId = graphRow.beforeLanes().get(graphRow.commitLane());
            int x = laneX(graphRow.commitLane());
            g2.setColor(laneColor(commitLaneId));
            g2.fillOval(x - NODE_RADIUS, centerY - NODE_RADIUS, NODE_RADIUS * 2, NODE_RADIUS * 2);
            // getBackground is the selection or table colour set for this cell.
            g2.setColor(getBackground());
            g2.drawOval(x - NODE_RADIUS, centerY - NODE_RADIUS, NODE_RADIUS * 2, NODE_RADIUS * 2);
        }

        /**
         * Spacing starts at 14 pixels and shrinks, down to 7, to fit the lanes in the cell width
         * minus 20 pixels of padding. Width 110 with 4 lanes: 90/3 = 30, capped to 14, giving x =
         * 10, 24, 38, 52; with 10 lanes, 90/9 = 10, giving x = 10 to 100.
         */
        private int laneX(int lane) {
            int laneCount = Math.max(1, graphRow.laneCount());
            int available = Math.max(MIN_LANE_SPACING, getWidth() - LEFT_PADDING - RIGHT_PADDING);
            // A single lane has no gaps to divide, so it uses the full spacing and sits at x = 10.
            int spacing = laneCount <= 1
                    ? MAX_LANE_SPACING
                    : Math.min(MAX_LANE_SPACING, Math.max(MIN_LANE_SPACING, available / (laneCount - 1)));
            return LEFT_PADDING + lane * spacing;
        }

        /**
         * Colour comes from the id's hashCode, so the same id gets the same colour in every row; a
         * null id uses hash 0.
         */
        private Color laneColor(String laneId) {
            int hash = laneId == null ? 0 : laneId.hashCode();
            return UiStateColors.gitGraphLane(hash);
        }
    }

    /**
     * Commit pair for the compare handler, ordered by selectedCommitRange with the row further
     * down as oldCommit.
     */
    private record CommitRange(
            GitHistoryCommit oldCommit
            , GitHistoryCommit newCommit
    ) {
    }
}
