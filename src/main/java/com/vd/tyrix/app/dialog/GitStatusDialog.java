/*
 * Shows a repository's Git status in a modeless dialog: a branch line, the repository root, an
 * optional active-operation panel and a sortable table of changes with a check column. Checked
 * rows feed the bulk actions (stage, unstage, discard, ignore), each narrowed to the change kinds
 * it accepts. The single selected row feeds diff, conflict details and partial staging. Every
 * write handler also receives updateStatus as a callback; a status passed back through it replaces
 * the current one, rebuilds the table with every row checked again and recomputes which buttons
 * are shown and enabled. A null handler leaves its button disabled or hidden rather than failing.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.git.GitBranchStatus;
import com.vd.tyrix.git.GitChange;
import com.vd.tyrix.git.GitRepositoryOperationState;
import com.vd.tyrix.git.GitRepositoryStatus;
import com.vd.tyrix.git.GitStatusKind;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * List repository changes in a selectable table and expose Git write actions.
 */
final class GitStatusDialog {
    /**
     * Preferred size of the table's scroll pane only; the dialog is packed around it and then
     * fitted to the screen.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(860, 420);
    /**
     * Appended by branchText with a count, so a branch two commits ahead and one behind its
     * upstream reads as "main ↑2 ↓1".
     */
    private static final String AHEAD_MARKER = "↑";
    private static final String BEHIND_MARKER = "↓";

    /**
     * Model column indices; configureTable turns off header reordering, so they also match view
     * columns, which the header click handler relies on when it compares columnAtPoint with
     * CHECK_COLUMN.
     */
    private static final int CHECK_COLUMN = 0;
    private static final int STATUS_COLUMN = 1;
    private static final int PATH_COLUMN = 2;

    /**
     * Used both to find the owning window and to position the dialog on screen.
     */
    private final Component parent;
    /**
     * Never null after construction: a missing handler is replaced by a no-op, so openSelectedDiff
     * can call it directly.
     */
    private final Consumer<GitChange> diffHandler;
    /**
     * Single-change handlers receive the selected row's change plus a callback for publishing the
     * refreshed status; null hides or disables the matching button.
     */
    private final BiConsumer<GitChange, Consumer<GitRepositoryStatus>> conflictHandler;
    private final BiConsumer<GitChange, Consumer<GitRepositoryStatus>> partialStageHandler;
    /**
     * Bulk handlers receive only the checked changes that pass the matching isStageable,
     * isUnstageable, isDiscardable or isIgnorable filter, never an empty list.
     */
    private final BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> stageHandler;
    private final BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> unstageHandler;
    private final BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> discardHandler;
    private final BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> ignoreHandler;
    /**
     * Repository-wide handlers receive the whole current status instead of the checked rows.
     */
    private final BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> commitHandler;
    private final BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> amendHandler;
    private final BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> continueHandler;
    private final BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> abortHandler;
    private final JLabel branchLabel = new JLabel();
    private final JLabel repositoryLabel = new JLabel();
    /**
     * Hidden unless the status reports an active operation; updateOperationLabels toggles it on
     * every refresh.
     */
    private final JPanel operationPanel = new JPanel(new GridLayout(0, 1, 0, 4));
    private final JLabel operationLabel = new JLabel();
    private final JLabel operationHintLabel = new JLabel();
    /**
     * Shown only when the status reports a clean tree; the table stays in place beneath it.
     */
    private final JLabel emptyLabel = new JLabel(I18n.tr("dialog.git_status_clean"));
    /**
     * Starts empty and is filled by the first updateStatus call in show().
     */
    private final GitStatusTableModel model = new GitStatusTableModel(List.of());
    private final JTable table = new JTable(model);
    private final JButton diffButton = new JButton(I18n.tr("button.diff"));
    private final JButton conflictButton = new JButton(I18n.tr("button.git_conflict_details"));
    private final JButton partialStageButton = new JButton(I18n.tr("button.git_partial_stage"));
    private final JButton stageButton = new JButton(I18n.tr("button.stage"));
    private final JButton unstageButton = new JButton(I18n.tr("button.unstage"));
    private final JButton discardButton = new JButton(I18n.tr("button.git_discard_changes"));
    private final JButton ignoreButton = new JButton(I18n.tr("button.git_ignore"));
    private final JButton commitButton = new JButton(I18n.tr("button.commit"));
    private final JButton amendButton = new JButton(I18n.tr("button.git_amend_commit"));
    private final JButton continueButton = new JButton(I18n.tr("button.git_continue_operation"));
    private final JButton abortButton = new JButton(I18n.tr("button.git_discard_operation"));
    private final JButton closeButton = new JButton(I18n.tr("button.close"));
    /**
     * Current status, read by the commit, amend, continue and abort checks; replaced only by
     * updateStatus with a non-null value.
     */
    private GitRepositoryStatus status;

    /**
     * Only diffHandler gets a fallback; every other handler may stay null and is checked before
     * each use.
     */
    private GitStatusDialog(Component parent,
                            GitRepositoryStatus status,
                            Consumer<GitChange> diffHandler,
                            BiConsumer<GitChange, Consumer<GitRepositoryStatus>> conflictHandler,
                            BiConsumer<GitChange, Consumer<GitRepositoryStatus>> partialStageHandler,
                            BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> stageHandler,
                            BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> unstageHandler,
                            BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> discardHandler,
                            BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> ignoreHandler,
                            BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> commitHandler,
                            BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> amendHandler,
                            BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> continueHandler,
                            BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> abortHandler) {
        this.parent = parent;
        this.status = status;
        this.diffHandler = diffHandler == null ? change -> {} : diffHandler;
        this.conflictHandler = conflictHandler;
        this.partialStageHandler = partialStageHandler;
        this.stageHandler = stageHandler;
        this.unstageHandler = unstageHandler;
        this.discardHandler = discardHandler;
        this.ignoreHandler = ignoreHandler;
        this.commitHandler = commitHandler;
        this.amendHandler = amendHandler;
        this.continueHandler = continueHandler;
        this.abortHandler = abortHandler;
    }

    /**
     * Show the Git status dialog.
     *
     * @param parent component used to locate the dialog
     * @param status repository status to display
     */
    static void show(Component parent, GitRepositoryStatus status) {
        // Passes no diff handler, so the Diff button has no effect and every write action is left
        // disabled or hidden.
        show(parent, status, null);
    }

    /**
     * Show the Git status dialog with a diff action handler.
     *
     * @param parent component used to locate the dialog
     * @param status repository status to display
     * @param diffHandler callback opening the selected file diff, or {@code null}
     */
    static void show(Component parent, GitRepositoryStatus status, Consumer<GitChange> diffHandler) {
        // All write handlers are null here, which keeps stage, unstage, discard, ignore, commit
        // and amend disabled.
        show(parent, status, diffHandler, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Show the Git status dialog with Git action handlers.
     *
     * @param parent component used to locate the dialog
     * @param status repository status to display
     * @param diffHandler callback opening the selected file diff, or {@code null}
     * @param conflictHandler callback opening conflict details, or {@code null}
     * @param partialStageHandler callback opening partial staging, or {@code null}
     * @param stageHandler callback staging selected changes, or {@code null}
     * @param unstageHandler callback unstaging selected changes, or {@code null}
     * @param discardHandler callback discarding selected changes, or {@code null}
     * @param ignoreHandler callback ignoring selected changes, or {@code null}
     * @param commitHandler callback committing staged changes, or {@code null}
     * @param amendHandler callback amending the last commit, or {@code null}
     * @param continueHandler callback continuing an active Git operation, or {@code null}
     * @param abortHandler callback discarding an active Git operation, or {@code null}
     */
    static void show(Component parent,
                     GitRepositoryStatus status,
                     Consumer<GitChange> diffHandler,
                     BiConsumer<GitChange, Consumer<GitRepositoryStatus>> conflictHandler,
                     BiConsumer<GitChange, Consumer<GitRepositoryStatus>> partialStageHandler,
                     BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> stageHandler,
                     BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> unstageHandler,
                     BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> discardHandler,
                     BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> ignoreHandler,
                     BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> commitHandler,
                     BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> amendHandler,
                     BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> continueHandler,
                     BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> abortHandler) {
        // Without a status there is nothing to show, so no dialog is created.
        if (status == null) {
            return;
        }
        // Each call builds a fresh instance, so every open dialog keeps its own table model, check
        // state and status.
        new GitStatusDialog(parent,
                status,
                diffHandler,
                conflictHandler,
                partialStageHandler,
                stageHandler,
                unstageHandler,
                discardHandler,
                ignoreHandler,
                commitHandler,
                amendHandler,
                continueHandler,
                abortHandler).show();
    }

    private void show() {
        Window owner = DialogUi.resolveOwner(parent);
        // Modeless, so the owner window stays usable while the dialog is open.
        JDialog dialog = new JDialog(owner, I18n.tr("dialog.git_status_title"), Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel header = new JPanel(new BorderLayout(0, 4));
        JPanel repositoryPanel = new JPanel(new GridLayout(0, 1, 0, 4));
        // Bold font for the operation name, set before the label is added so the first layout
        // measures it.
        operationLabel.setFont(operationLabel.getFont().deriveFont(Font.BOLD));
        repositoryPanel.add(branchLabel);
        repositoryPanel.add(repositoryLabel);
        operationPanel.add(operationLabel);
        operationPanel.add(operationHintLabel);
        header.add(repositoryPanel, BorderLayout.NORTH);
        header.add(operationPanel, BorderLayout.SOUTH);
        // Installs renderers and listeners before updateStatus fills the model, so the first fill
        // already goes through them.
        configureTable();
        // Hidden until updateStatus decides from the status whether the tree is clean.
        emptyLabel.setVisible(false);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(PREFERRED_SIZE);
        JPanel centerPanel = new JPanel(new BorderLayout(0, 8));
        centerPanel.add(emptyLabel, BorderLayout.NORTH);
        centerPanel.add(scrollPane, BorderLayout.CENTER);
        // Listeners are added here once; show() runs once per instance, so no button ends up with
        // duplicate actions.
        diffButton.addActionListener(event -> openSelectedDiff());
        conflictButton.addActionListener(event -> openSelectedConflict());
        partialStageButton.addActionListener(event -> openSelectedPartialStage());
        stageButton.addActionListener(event -> stageSelected());
        unstageButton.addActionListener(event -> unstageSelected());
        discardButton.addActionListener(event -> discardSelected());
        ignoreButton.addActionListener(event -> ignoreSelected());
        commitButton.addActionListener(event -> commitStaged());
        amendButton.addActionListener(event -> amendLastCommit());
        continueButton.addActionListener(event -> continueOperation());
        abortButton.addActionListener(event -> abortOperation());
        DialogPrintTargets.registerTable(dialog, table);
        // Dispose rather than hide, matching DISPOSE_ON_CLOSE, so closing releases the dialog.
        closeButton.addActionListener(event -> dialog.dispose());
        // Fills labels, table, selection and button states before pack(), so the packed size
        // reflects the real content and button texts with counts.
        updateStatus(status);
        dialog.setContentPane(DialogUi.contentPanel(
                header,
                centerPanel,
                DialogUi.buttonRow(diffButton,
                        conflictButton,
                        partialStageButton,
                        stageButton,
                        unstageButton,
                        discardButton,
                        ignoreButton,
                        commitButton,
                        amendButton,
                        continueButton,
                        abortButton,
                        closeButton)));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // The supplier is evaluated at restore time: the table gets focus while it has rows,
        // otherwise the Close button.
        FocusSupport.installDialogFocusRestore(dialog, () -> table.getRowCount() > 0 ? table : closeButton);
        // Enter closes the dialog unless the focused component consumes it first.
        dialog.getRootPane().setDefaultButton(closeButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // Runs after centring so a dialog larger than the screen is shrunk or moved back into
        // view.
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    private void configureTable() {
        // Rows can be sorted, so view row indices may differ from model indices; selectedChange
        // and the cell renderer convert with convertRowIndexToModel.
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        // Single selection keeps diff, conflict and partial-stage actions tied to exactly one
        // change.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Fixed 44-pixel width for the check column, with equal minimum and maximum so resizing
        // never widens it.
        table.getColumnModel().getColumn(CHECK_COLUMN).setMinWidth(44);
        table.getColumnModel().getColumn(CHECK_COLUMN).setMaxWidth(44);
        table.getColumnModel().getColumn(CHECK_COLUMN).setHeaderRenderer(new CheckBoxHeaderRenderer());
        table.getColumnModel().getColumn(STATUS_COLUMN).setPreferredWidth(130);
        table.getColumnModel().getColumn(PATH_COLUMN).setPreferredWidth(650);
        GitChangeCellRenderer changeRenderer = new GitChangeCellRenderer();
        table.getColumnModel().getColumn(STATUS_COLUMN).setCellRenderer(changeRenderer);
        table.getColumnModel().getColumn(PATH_COLUMN).setCellRenderer(changeRenderer);
        table.getTableHeader().setReorderingAllowed(false);
        // A left click on the check column header flips every row: with three rows of which two
        // are checked, allChecked() is false, so all three become checked; a second click unchecks
        // all three.
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                int viewColumn = table.getTableHeader().columnAtPoint(event.getPoint());
                if (viewColumn == CHECK_COLUMN) {
                    model.setAllChecked(!model.allChecked());
                }
            }
        });
        // A check-box edit fires an update for CHECK_COLUMN, setAllChecked and setChanges fire
        // ALL_COLUMNS events, and a structure change uses HEADER_ROW; each refreshes the button
        // counts and repaints the header check box so it matches allChecked().
        table.getModel().addTableModelListener(event -> {
            if (event.getColumn() == CHECK_COLUMN || event.getColumn() == TableModelEvent.ALL_COLUMNS
                    || event.getFirstRow() == TableModelEvent.HEADER_ROW) {
                updateActionButtons();
                table.getTableHeader().repaint();
            }
        });
        // Adjusting events are skipped so a drag-select recomputes buttons once, when the
        // selection settles.
        table.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                updateActionButtons();
            }
        });
        // A double left click opens the diff of the selected row, the same as the Diff button.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2 && event.getButton() == MouseEvent.BUTTON1) {
                    openSelectedDiff();
                }
            }
        });
    }

    /**
     * A null status from a handler keeps the current one and changes nothing on screen.
     */
    private void updateStatus(GitRepositoryStatus updatedStatus) {
        if (updatedStatus == null) {
            return;
        }
        // Assigned first because updateOperationLabels and hasConflictedChanges read the field,
        // not the parameter.
        this.status = updatedStatus;
        // Labels are capped at 720 pixels wide so long branch names or paths do not stretch the
        // dialog.
        DialogUi.setCappedWidthLabelText(branchLabel, branchText(status.branchStatus()), 720);
        DialogUi.setCappedWidthLabelText(repositoryLabel, I18n.tr("dialog.git_status_repository", status.repositoryRoot()), 720);
        updateOperationLabels();
        // Rebuilding the model checks every row again, so checks made before an action are not
        // carried over to the refreshed list.
        model.setChanges(status.changes());
        emptyLabel.setVisible(status.clean());
        // A clean tree clears the selection; otherwise the first row in view order, after sorting,
        // is selected, which also enables Diff.
        if (status.clean()) {
            table.clearSelection();
        } else if (table.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
        }
        // Called explicitly because nothing above is guaranteed to have changed the selection or
        // check state.
        updateActionButtons();
    }

    /**
     * Counts come from the checked rows and are shown in the labels: checking an untracked, a
     * staged and a partially staged change gives stage 2, unstage 2, discard 2 and ignore 1, since
     * a partially staged change counts for stage, unstage and discard.
     */
    private void updateActionButtons() {
        List<GitChange> checkedChanges = checkedChanges();
        int stageableCount = stageableChanges(checkedChanges).size();
        int unstageableCount = unstageableChanges(checkedChanges).size();
        int discardableCount = discardableChanges(checkedChanges).size();
        int ignorableCount = ignorableChanges(checkedChanges).size();
        diffButton.setEnabled(selectedChange() != null);
        // The conflict button is shown when any change in the status is conflicted, but enabled
        // only while the selected row itself is conflicted.
        conflictButton.setVisible(conflictHandler != null && hasConflictedChanges());
        conflictButton.setEnabled(conflictHandler != null && selectedConflictedChange() != null);
        // Partial staging is both shown and enabled only for a selected modified or partially
        // staged change.
        partialStageButton.setVisible(partialStageHandler != null && selectedPartialStageChange() != null);
        partialStageButton.setEnabled(partialStageHandler != null && selectedPartialStageChange() != null);
        stageButton.setText(actionButtonText("button.stage", stageableCount));
        stageButton.setEnabled(stageHandler != null && stageableCount > 0);
        unstageButton.setText(actionButtonText("button.unstage", unstageableCount));
        unstageButton.setEnabled(unstageHandler != null && unstageableCount > 0);
        discardButton.setText(actionButtonText("button.git_discard_changes", discardableCount));
        discardButton.setEnabled(discardHandler != null && discardableCount > 0);
        ignoreButton.setText(actionButtonText("button.git_ignore", ignorableCount));
        ignoreButton.setEnabled(ignoreHandler != null && ignorableCount > 0);
        // Commit looks at all changes in the status, not only the checked rows, so unchecking
        // staged files does not disable it.
        commitButton.setEnabled(commitHandler != null && hasStagedChanges());
        amendButton.setEnabled(amendHandler != null && canAmend());
        // Continue and Abort are shown whenever an operation is active, even without a handler,
        // but stay disabled in that case.
        boolean operationActive = hasActiveOperation();
        continueButton.setVisible(operationActive);
        continueButton.setEnabled(continueHandler != null && operationActive);
        abortButton.setVisible(operationActive);
        abortButton.setEnabled(abortHandler != null && operationActive);

    }

    private void openSelectedDiff() {
        GitChange change = selectedChange();
        if (change != null) {
            diffHandler.accept(change);
        }
    }

    /**
     * The guards repeat the enablement rules because the action reads the selection again at click
     * time.
     */
    private void openSelectedConflict() {
        GitChange change = selectedConflictedChange();
        if (change != null && conflictHandler != null) {
            conflictHandler.accept(change, this::updateStatus);
        }
    }

    private void openSelectedPartialStage() {
        GitChange change = selectedPartialStageChange();
        if (change != null && partialStageHandler != null) {
            partialStageHandler.accept(change, this::updateStatus);
        }
    }

    /**
     * The checked rows are read and filtered again at click time, so the handler gets exactly what
     * the label counted, and it receives updateStatus to publish the result.
     */
    private void stageSelected() {
        List<GitChange> changes = stageableChanges(checkedChanges());
        if (!changes.isEmpty() && stageHandler != null) {
            stageHandler.accept(changes, this::updateStatus);
        }
    }

    private void unstageSelected() {
        List<GitChange> changes = unstageableChanges(checkedChanges());
        if (!changes.isEmpty() && unstageHandler != null) {
            unstageHandler.accept(changes, this::updateStatus);
        }
    }

    private void discardSelected() {
        List<GitChange> changes = discardableChanges(checkedChanges());
        if (!changes.isEmpty() && discardHandler != null) {
            discardHandler.accept(changes, this::updateStatus);
        }
    }

    private void ignoreSelected() {
        List<GitChange> changes = ignorableChanges(checkedChanges());
        if (!changes.isEmpty() && ignoreHandler != null) {
            ignoreHandler.accept(changes, this::updateStatus);
        }
    }

    /**
     * Commit receives the whole current status rather than the checked list.
     */
    private void commitStaged() {
        if (commitHandler != null && hasStagedChanges()) {
            commitHandler.accept(status, this::updateStatus);
        }
    }

    private void amendLastCommit() {
        if (amendHandler != null && canAmend()) {
            amendHandler.accept(status, this::updateStatus);
        }
    }

    private void continueOperation() {
        if (continueHandler != null && hasActiveOperation()) {
            continueHandler.accept(status, this::updateStatus);
        }
    }

    private void abortOperation() {
        if (abortHandler != null && hasActiveOperation()) {
            abortHandler.accept(status, this::updateStatus);
        }
    }

    /**
     * True when any change in the status, checked or not, is staged or partially staged with a
     * non-blank path.
     */
    private boolean hasStagedChanges() {
        return !unstageableChanges(statusChanges()).isEmpty();
    }

    /**
     * A missing operation state counts as no active operation.
     */
    private boolean hasActiveOperation() {
        return status != null && status.operationState() != null && status.operationState().active();
    }

    /**
     * Amending needs an existing HEAD commit and is refused while a merge, rebase or similar
     * operation is active.
     */
    private boolean canAmend() {
        return status != null && status.hasHead() && !hasActiveOperation();
    }

    private boolean hasConflictedChanges() {
        return statusChanges().stream().anyMatch(change -> change != null && change.kind() == GitStatusKind.CONFLICTED);
    }

    /**
     * Bounds are checked against the view, then the sorted view row is mapped to the model row so
     * the right change is returned.
     */
    private GitChange selectedChange() {
        int viewRow = table.getSelectedRow();
        if (viewRow < 0 || viewRow >= table.getRowCount()) {
            return null;
        }
        return model.changeAt(table.convertRowIndexToModel(viewRow));
    }

    private GitChange selectedConflictedChange() {
        GitChange change = selectedChange();
        return change != null && change.kind() == GitStatusKind.CONFLICTED ? change : null;
    }

    /**
     * Only modified and partially staged files qualify; untracked, deleted, staged and conflicted
     * ones do not.
     */
    private GitChange selectedPartialStageChange() {
        GitChange change = selectedChange();
        if (change == null) {
            return null;
        }
        GitStatusKind kind = change.kind();
        return kind == GitStatusKind.MODIFIED || kind == GitStatusKind.PARTIALLY_STAGED ? change : null;
    }

    private List<GitChange> checkedChanges() {
        return model.checkedChanges();
    }

    /**
     * Null-safe view of the status's changes; an empty list stands in for a missing status or
     * list.
     */
    private List<GitChange> statusChanges() {
        return status == null || status.changes() == null ? List.of() : status.changes();
    }

    /**
     * Null or empty input returns an empty list; otherwise the filtered result from toList() is
     * unmodifiable and keeps the input order.
     */
    private static List<GitChange> stageableChanges(List<GitChange> changes) {
        return changes == null || changes.isEmpty() ? List.of() : changes.stream().filter(GitStatusDialog::isStageable).toList();
    }

    private static List<GitChange> unstageableChanges(List<GitChange> changes) {
        return changes == null || changes.isEmpty() ? List.of() : changes.stream().filter(GitStatusDialog::isUnstageable).toList();
    }

    private static List<GitChange> discardableChanges(List<GitChange> changes) {
        return changes == null || changes.isEmpty() ? List.of() : changes.stream().filter(GitStatusDialog::isDiscardable).toList();
    }

    private static List<GitChange> ignorableChanges(List<GitChange> changes) {
        return changes == null || changes.isEmpty() ? List.of() : changes.stream().filter(GitStatusDialog::isIgnorable).toList();
    }

    /**
     * Stageable kinds are untracked, deleted, modified, partially staged and conflicted; staged,
     * ignored and clean are excluded, as is any change with a blank path.
     */
    private static boolean isStageable(GitChange change) {
        if (change == null || change.path().isBlank()) {
            return false;
        }
        GitStatusKind kind = change.kind();
        return kind == GitStatusKind.UNTRACKED
                || kind == GitStatusKind.DELETED
                || kind == GitStatusKind.MODIFIED
                || kind == GitStatusKind.PARTIALLY_STAGED
                || kind == GitStatusKind.CONFLICTED;
    }

    /**
     * Partially staged counts here as well as in isStageable, because it has both a staged and an
     * unstaged part.
     */
    private static boolean isUnstageable(GitChange change) {
        if (change == null || change.path().isBlank()) {
            return false;
        }
        return change.kind() == GitStatusKind.STAGED || change.kind() == GitStatusKind.PARTIALLY_STAGED;
    }

    /**
     * Same kinds as isStageable except conflicted, which this method excludes.
     */
    private static boolean isDiscardable(GitChange change) {
        if (change == null || change.path().isBlank()) {
            return false;
        }
        GitStatusKind kind = change.kind();
        return kind == GitStatusKind.UNTRACKED
                || kind == GitStatusKind.DELETED
                || kind == GitStatusKind.MODIFIED
                || kind == GitStatusKind.PARTIALLY_STAGED;
    }

    /**
     * Only untracked files with a non-blank path can be added to the ignore list.
     */
    private static boolean isIgnorable(GitChange change) {
        return change != null && !change.path().isBlank() && change.kind() == GitStatusKind.UNTRACKED;
    }

    /**
     * A count of zero or less leaves the plain label; a count of 3 yields the label followed by "
     * (3)".
     */
    private static String actionButtonText(String key, int count) {
        String label = I18n.tr(key);
        return count <= 0 ? label : label + " (" + count + ")";
    }

    /**
     * A missing status or blank name fills the branch template with an empty value, and a detached
     * HEAD uses the detached wording; otherwise the name gets ahead and behind markers when an
     * upstream exists, or a no-upstream suffix when it does not.
     */
    private static String branchText(GitBranchStatus branchStatus) {
        if (branchStatus == null || branchStatus.branchName().isBlank()) {
            return I18n.tr("dialog.git_status_branch", "");
        }
        if (branchStatus.detached()) {
            return I18n.tr("dialog.git_status_branch", I18n.tr("git.branch.detached", branchStatus.branchName()));
        }
        StringBuilder builder = new StringBuilder(branchStatus.branchName());
        if (branchStatus.hasUpstream()) {
            // Zero counts add nothing, so a branch in sync with its upstream shows only its name.
            if (branchStatus.aheadCount() > 0) {
                builder.append(' ').append(AHEAD_MARKER).append(branchStatus.aheadCount());
            }
            if (branchStatus.behindCount() > 0) {
                builder.append(' ').append(BEHIND_MARKER).append(branchStatus.behindCount());
            }
        } else if (!branchStatus.detached()) {
            builder.append(" (").append(I18n.tr("git.branch.no_upstream_suffix")).append(')');
        }
        return I18n.tr("dialog.git_status_branch", builder);
    }

    /**
     * With no active operation the panel is hidden and both labels are cleared, so text from an
     * earlier status cannot reappear.
     */
    private void updateOperationLabels() {
        GitRepositoryOperationState operationState = status == null ? null : status.operationState();
        boolean activeOperation = operationState != null && operationState.active();
        operationPanel.setVisible(activeOperation);
        operationLabel.setVisible(activeOperation);
        operationHintLabel.setVisible(activeOperation);
        if (!activeOperation) {
            operationLabel.setText("");
            operationHintLabel.setText("");
            return;
        }
        String operationText = operationStateText(operationState);
        // The state name is added to the label only when it is not blank.
        String label = operationState.stateName().isBlank()
                ? I18n.tr("dialog.git_status_operation", operationText)
                : I18n.tr("dialog.git_status_operation_with_state", operationText, operationState.stateName());
        DialogUi.setCappedWidthLabelText(operationLabel, label, 720);
        // The hint depends on whether any change in the current status is conflicted, so
        // updateStatus must assign the new status before this runs.
        DialogUi.setCappedWidthLabelText(operationHintLabel,
                hasConflictedChanges()
                        ? I18n.tr("dialog.git_status_operation_conflict_hint")
                        : I18n.tr("dialog.git_status_operation_ready_hint"),
                720);
    }

    /**
     * Flags are checked in a fixed order, merge then rebase, revert and cherry-pick, so if several
     * are set the first one in that order is shown; with none set the operation name is used, or
     * an unknown label when it is blank.
     */
    private static String operationStateText(GitRepositoryOperationState operationState) {
        if (operationState == null || !operationState.active()) {
            return "";
        }
        if (operationState.merge()) {
            return I18n.tr("git.operation_state.merge");
        }
        if (operationState.rebase()) {
            return I18n.tr("git.operation_state.rebase");
        }
        if (operationState.revert()) {
            return I18n.tr("git.operation_state.revert");
        }
        if (operationState.cherryPick()) {
            return I18n.tr("git.operation_state.cherry_pick");
        }
        return operationState.operationName().isBlank() ? I18n.tr("git.operation_state.unknown") : operationState.operationName();
    }

    /**
     * A null kind is shown as clean, and a non-blank display code is placed before the translated
     * label.
     */
    private static String kindText(GitStatusKind kind) {
        GitStatusKind safeKind = kind == null ? GitStatusKind.CLEAN : kind;
        // A switch expression over an enum without a default must cover every constant, so a new
        // GitStatusKind value will not compile until a case is added here.
        String label = switch (safeKind) {
            case STAGED -> I18n.tr("git.status.staged");
            case PARTIALLY_STAGED -> I18n.tr("git.status.partially_staged");
            case CONFLICTED -> I18n.tr("git.status.conflicted");
            case MODIFIED -> I18n.tr("git.status.modified");
            case DELETED -> I18n.tr("git.status.deleted");
            case UNTRACKED -> I18n.tr("git.status.untracked");
            case IGNORED -> I18n.tr("git.status.ignored");
            case CLEAN -> I18n.tr("git.status.clean");
        };
        return safeKind.displayCode().isBlank() ? label : safeKind.displayCode() + " " + label;
    }

    /**
     * Rows are held in model order in an immutable list, with a parallel mutable list of check
     * flags where index i belongs to change i.
     */
    private static final class GitStatusTableModel extends AbstractTableModel {
        private List<GitChange> changes;
        private List<Boolean> checked;

        private GitStatusTableModel(List<GitChange> changes) {
            setChanges(changes);
        }

        private void setChanges(List<GitChange> changes) {
            // List.copyOf rejects null elements, so the given list must not contain null; the copy
            // also shields the model from later changes to the caller's list.
            this.changes = changes == null ? List.of() : List.copyOf(changes);
            this.checked = new ArrayList<>();
            for (int index = 0; index < this.changes.size(); index++) {
                // Every change starts checked, so the bulk actions apply to all eligible changes
                // until the user unchecks some.
                checked.add(Boolean.TRUE);
            }
            // A full data-changed event lets the sorter and the dialog's model listener refresh
            // the view and the button counts.
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return changes.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case CHECK_COLUMN -> "";
                case STATUS_COLUMN -> I18n.tr("dialog.git_status_column_status");
                case PATH_COLUMN -> I18n.tr("dialog.git_status_column_path");
                default -> "";
            };
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Declaring Boolean makes JTable use its check-box renderer and editor for the first
            // column.
            return columnIndex == CHECK_COLUMN ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the check column is editable; status and path are display-only.
            return columnIndex == CHECK_COLUMN;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            // Out-of-range rows are ignored, and any value other than Boolean.TRUE, null included,
            // is stored as unchecked.
            if (columnIndex == CHECK_COLUMN && rowIndex >= 0 && rowIndex < checked.size()) {
                checked.set(rowIndex, Boolean.TRUE.equals(value));
                // The cell event carries CHECK_COLUMN, which the dialog's model listener uses to
                // recount the action buttons.
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // rowIndex is a model index supplied by JTable, so it is not bounds-checked here,
            // unlike changeAt.
            GitChange change = changes.get(rowIndex);
            return switch (columnIndex) {
                case CHECK_COLUMN -> Boolean.TRUE.equals(checked.get(rowIndex));
                case STATUS_COLUMN -> kindText(change.kind());
                case PATH_COLUMN -> change.path();
                default -> "";
            };
        }

        private GitChange changeAt(int rowIndex) {
            return rowIndex >= 0 && rowIndex < changes.size() ? changes.get(rowIndex) : null;
        }

        /**
         * Results follow model order, not the sorted view order, and only rows whose flag is TRUE
         * are included.
         */
        private List<GitChange> checkedChanges() {
            if (changes.isEmpty()) {
                return List.of();
            }
            List<GitChange> result = new ArrayList<>();
            for (int index = 0; index < changes.size(); index++) {
                if (index < checked.size() && Boolean.TRUE.equals(checked.get(index))) {
                    result.add(changes.get(index));
                }
            }
            return result;
        }

        private boolean allChecked() {
            // An empty table is never "all checked", so the header box stays unchecked when there
            // are no rows.
            return !checked.isEmpty() && checked.stream().allMatch(Boolean.TRUE::equals);
        }

        private void setAllChecked(boolean selected) {
            // With no rows there is nothing to update, and firing rows 0 to -1 is avoided.
            if (checked.isEmpty()) {
                return;
            }
            for (int index = 0; index < checked.size(); index++) {
                checked.set(index, selected);
            }
            // One event covers all rows; it reports ALL_COLUMNS, which the dialog's model listener
            // treats as a check change.
            fireTableRowsUpdated(0, checked.size() - 1);
        }
    }

    /**
     * Inner class so it can read the dialog's model; the view row is converted before lookup
     * because the table may be sorted.
     */
    private final class GitChangeCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            GitChange change = row < 0 ? null : model.changeAt(table.convertRowIndexToModel(row));
            boolean conflicted = change != null && change.kind() == GitStatusKind.CONFLICTED;
            // Conflicted rows are drawn bold and, unless selected, in the theme's conflict colour;
            // selected rows keep the table's selection colours.
            component.setFont(table.getFont().deriveFont(conflicted ? Font.BOLD : Font.PLAIN));
            if (!isSelected) {
                component.setForeground(conflicted ? UiStateColors.gitConflictedStatus() : table.getForeground());
            }
            return component;
        }
    }

    /**
     * One check box is reused for every header paint: it copies the header's colours and font, is
     * checked only when every row is checked and is disabled when the table is empty.
     */
    private final class CheckBoxHeaderRenderer extends JCheckBox implements TableCellRenderer {
        private CheckBoxHeaderRenderer() {
            setHorizontalAlignment(CENTER);
            setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            JTableHeader header = table == null ? null : table.getTableHeader();
            if (header != null) {
                setForeground(header.getForeground());
                setBackground(header.getBackground());
                setFont(header.getFont());
            }
            setSelected(GitStatusDialog.this.model.allChecked());
            setEnabled(GitStatusDialog.this.model.getRowCount() > 0);
            return this;
        }
    }
}
