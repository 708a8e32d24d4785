package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.git.GitBranchList;
import com.vd.tyrix.git.GitCloneRequest;
import com.vd.tyrix.git.GitHistoryResult;
import com.vd.tyrix.git.GitRemoteList;
import com.vd.tyrix.git.GitRepositoryStatus;
import com.vd.tyrix.git.GitRevisionList;
import com.vd.tyrix.git.GitService;
import com.vd.tyrix.git.GitStashCreateRequest;
import com.vd.tyrix.git.GitStashEntry;
import com.vd.tyrix.git.GitStashList;
import com.vd.tyrix.git.GitTagList;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.FilePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Git 面板控制器，负责把仓库路径、Git 服务调用与对话框动作串起来。
 */
public final class GitController {
    private static final String PROVIDER_GIT = "git";

    private static final Dimension GIT_OPERATION_REPORT_SIZE = new Dimension(640, 420);
    private static final Dimension GIT_FILE_VERSION_VIEW_SIZE = new Dimension(820, 560);
    /**
     * 65536 bytes is 64 KiB.
     */
    private static final int GIT_FILE_VERSION_PAGE_BYTES = 65536;

    private final Component parent;
    private final Supplier<FilePanel> activePanelSupplier;
    private final GitService gitService;
    private final AppDialogService dialogService;
    private final OperationLogService logService;

    private final Consumer<String> statusSink;
    /**
     * Each flag guards one kind of background operation, so different operations can run at once
     * but the same one cannot stack. Some flags are shared between related entry points.
     */
    private final AtomicBoolean cloneInProgress = new AtomicBoolean();

    private final AtomicBoolean initInProgress = new AtomicBoolean();

    private final AtomicBoolean fetchInProgress = new AtomicBoolean();

    private final AtomicBoolean pullInProgress = new AtomicBoolean();
    private final AtomicBoolean pushInProgress = new AtomicBoolean();
    private final AtomicBoolean historyInProgress = new AtomicBoolean();
    private final AtomicBoolean blameInProgress = new AtomicBoolean();
    private final AtomicBoolean statusInProgress = new AtomicBoolean();
    private final AtomicBoolean diffInProgress = new AtomicBoolean();
    private final AtomicBoolean conflictInProgress = new AtomicBoolean();
    private final AtomicBoolean partialStageInProgress = new AtomicBoolean();
    private final AtomicBoolean fileVersionInProgress = new AtomicBoolean();
    private final AtomicBoolean fileRestoreInProgress = new AtomicBoolean();
    private final AtomicBoolean discardInProgress = new AtomicBoolean();
    private final AtomicBoolean ignoreInProgress = new AtomicBoolean();
    private final AtomicBoolean indexOperationInProgress = new AtomicBoolean();
    private final AtomicBoolean commitInProgress = new AtomicBoolean();
    private final AtomicBoolean amendInProgress = new AtomicBoolean();
    private final AtomicBoolean undoLastCommitInProgress = new AtomicBoolean();
    private final AtomicBoolean resetBranchInProgress = new AtomicBoolean();
    private final AtomicBoolean revertInProgress = new AtomicBoolean();
    private final AtomicBoolean cherryPickInProgress = new AtomicBoolean();
    private final AtomicBoolean branchInProgress = new AtomicBoolean();
    private final AtomicBoolean remoteInProgress = new AtomicBoolean();
    private final AtomicBoolean stashInProgress = new AtomicBoolean();
    private final AtomicBoolean tagInProgress = new AtomicBoolean();
    private final AtomicBoolean abortInProgress = new AtomicBoolean();
    private final AtomicBoolean continueInProgress = new AtomicBoolean();

    /**
     * 创建使用默认 Git 服务和对话框服务、无父组件的控制器。
     *
     * @param activePanelSupplier 当前活动面板提供者
     * @param logService          操作日志服务
     * @param statusSink          状态输出回调
     */
    public GitController(Supplier<FilePanel> activePanelSupplier, OperationLogService logService, Consumer<String> statusSink) {
        // There is no parent component, so dialogs get a null parent.
        this(null, activePanelSupplier, new GitService(), new AppDialogService(), logService, statusSink);
    }

    /**
     * 创建主界面控制器。
     *
     * @param parent              父组件
     * @param activePanelSupplier 当前活动面板提供者
     * @param dialogService       对话框服务
     * @param logService          操作日志服务
     * @param statusSink          状态输出回调
     */
    public GitController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            AppDialogService dialogService,
            OperationLogService logService,
            Consumer<String> statusSink
    ) {
        this(parent, activePanelSupplier, new GitService(), dialogService, logService, statusSink);
    }

    /**
     * This package-private constructor lets the Git service be supplied directly. Each null
     * collaborator, except parent and logService, is replaced with a default.
     */
    GitController(
            Component parent,
            Supplier<FilePanel> activePanelSupplier,
            GitService gitService,
            AppDialogService dialogService,
            OperationLogService logService,
            Consumer<String> statusSink
    ) {
        this.parent = parent;
        // A null supplier becomes one that yields null, so every entry point falls into its
        // "unavailable" branch instead of throwing.
        this.activePanelSupplier = activePanelSupplier == null ? () -> null : activePanelSupplier;
        this.gitService = gitService == null ? new GitService() : gitService;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        // logService is stored as given, with no default, so it may be null.
        this.logService = logService;
        // A null sink becomes a no-op, so status messages can always be sent without a null check.
        this.statusSink = statusSink == null ? ignored -> {
        } : statusSink;
    }

    /**
     * 请求当前活动本地面板执行 Git clone。
     * <p>
     * 重复点击只会丢弃本次请求；已有 clone 在后台运行时不会叠加第二个 clone 操作。
     */
    public void cloneRepository() {
        FilePanel panel = activePanelSupplier.get();
        // currentLocalPath receives the panel before any null check, so a null panel from the
        // supplier reaches it. The guard below still rejects a null panel or directory.
        Path directory = currentLocalPath(panel);
        if (panel == null || !panel.canCloneGitRepository() || directory == null) {
            statusSink.accept(I18n.tr("status.git_clone_unavailable"));
            return;
        }
        // A null request ends the clone with no status message and no flag set.
        GitCloneRequest request = dialogService.promptGitClone(parent, directory);
        if (request == null) {
            return;
        }

        // The arguments go in this order: the flag, the callback when it is already set, the
        // callback when work starts, the background work, then the success and failure handlers. A
        // repeated request while a clone runs only gets the "already running" status and is
        // otherwise dropped.
        UiBackgroundOperationRunner.run(
                cloneInProgress,
                () -> statusSink.accept(I18n.tr("status.git_clone_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_clone_started")),
                () -> gitService.cloneRepository(request),
                result -> handleCloneSuccess(panel, result),
                failure -> handleCloneFailure(request, failure)
        );
    }

    /**
     * 请求当前活动本地面板初始化 Git 仓库。
     * <p>
     * 初始化前必须二次确认；已有 init 后台操作运行时不会叠加第二个 init 操作。
     */
    public void initActiveRepository() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (panel == null || !panel.canInitGitRepository() || directory == null) {
            statusSink.accept(I18n.tr("status.git_init_unavailable"));
            return;
        }
        // Confirmation happens before the runner takes initInProgress. Declining leaves the flag
        // untouched and reports nothing.
        if (!confirmInitRepository(directory)) {
            return;
        }

        UiBackgroundOperationRunner.run(
                initInProgress,
                () -> statusSink.accept(I18n.tr("status.git_init_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_init_started")),
                () -> gitService.initRepository(directory),
                result -> handleInitSuccess(panel, result),
                failure -> handleInitFailure(directory, failure)
        );
    }

    /**
     * 请求查看当前活动本地面板所在仓库的状态。
     * <p>
     * 查询在后台运行并打开状态窗口；已有 status 后台操作运行时不会叠加第二个状态请求。
     */
    public void showActiveRepositoryStatus() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        // Unlike clone and init, this only checks the directory. No panel capability is consulted.
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_status_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
                statusInProgress,
                () -> statusSink.accept(I18n.tr("status.git_status_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_status_started")),
                () -> gitService.repositoryStatus(directory),
                result -> {
                    statusSink.accept(I18n.tr("status.git_status_ready"));
                    showGitStatusDialog(result);
                },
                failure -> handleStatusFailure(directory, failure)
        );
    }

    /**
     * 请求查看当前活动本地面板所在仓库的提交历史。
     * <p>
     * 查询在后台运行；已有 history 后台操作运行时不会叠加第二个历史请求。
     */
    public void showActiveRepositoryHistory() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_history_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
                historyInProgress,
                () -> statusSink.accept(I18n.tr("status.git_history_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_history_started")),
                () -> gitService.history(directory),
                result -> {
                    statusSink.accept(I18n.tr("status.git_history_ready"));
                    showGitHistoryDialog(result);
                },
                failure -> handleHistoryFailure(directory, failure)
        );
    }

    /**
     * 请求查看当前活动本地文件的 Git 提交历史。
     * <p>
     * 查询在后台运行，与仓库历史共用运行标记；重复触发时返回“正在运行”状态。
     */
    public void showActiveFileHistory() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        Path targetPath = panel == null ? null : panel.currentOperationTargetPath();
        // File history needs a current target path on the panel, not just the directory.
        if (panel == null || !panel.canShowGitFileHistory() || directory == null || targetPath == null) {
            statusSink.accept(I18n.tr("status.git_file_history_unavailable"));
            return;
        }

        // The display name is computed once, on the calling thread, and reused by the started and
        // ready messages.
        String targetName = fileNameText(targetPath);
        // This shares historyInProgress with showActiveRepositoryHistory. A file history request
        // is turned away while a repository history runs, and the other way round.
        UiBackgroundOperationRunner.run(
                historyInProgress,
                () -> statusSink.accept(I18n.tr("status.git_file_history_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_file_history_started", targetName)),
                () -> gitService.fileHistory(directory, targetPath),
                result -> {
                    statusSink.accept(I18n.tr("status.git_file_history_ready", targetName));
                    showGitHistoryDialog(result);
                },
                failure -> handleFileHistoryFailure(directory, targetPath, failure)
        );
    }

    /**
     * 请求查看当前活动本地文件的 Git blame 归因。
     * <p>
     * 查询在后台运行，结果使用独立窗口展示；重复触发不会叠加第二个请求。
     */
    public void showActiveFileBlame() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        Path targetPath = panel == null ? null : panel.currentOperationTargetPath();
        // Blame needs both the panel's permission and a current target file.
        if (panel == null || !panel.canShowGitBlame() || directory == null || targetPath == null) {
            statusSink.accept(I18n.tr("status.git_blame_unavailable"));
            return;
        }

        String targetName = fileNameText(targetPath);
        UiBackgroundOperationRunner.run(
                blameInProgress,
                () -> statusSink.accept(I18n.tr("status.git_blame_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_blame_started", targetName)),
                () -> gitService.blame(directory, targetPath),
                result -> {
                    statusSink.accept(I18n.tr("status.git_blame_ready", targetName));
                    // Blame results open in a separate window through the dialog service, with no
                    // further callbacks.
                    dialogService.showGitBlame(parent, result);
                },
                failure -> handleBlameFailure(directory, targetPath, failure)
        );
    }

    /**
     * 请求查看当前活动本地面板所在仓库的分支。
     * <p>
     * 查询在后台运行；已有 branches 后台操作运行时不会叠加第二个请求。
     */
    public void showActiveRepositoryBranches() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_branches_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
                branchInProgress,
                () -> statusSink.accept(I18n.tr("status.git_branches_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_branches_started")),
                () -> gitService.branches(directory),
                result -> {
                    statusSink.accept(I18n.tr("status.git_branches_ready"));
                    showGitBranchesDialog(result);
                },
                failure -> handleBranchFailure(directory, failure)
        );
    }

    /**
     * 请求查看当前活动本地面板所在仓库的远端配置。
     * <p>
     * 查询在后台运行；已有 remotes 后台操作运行时不会叠加第二个请求。
     */
    public void showActiveRepositoryRemotes() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_remotes_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
                remoteInProgress,
                () -> statusSink.accept(I18n.tr("status.git_remotes_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_remotes_started")),
                () -> gitService.remotes(directory),
                result -> {
                    statusSink.accept(I18n.tr("status.git_remotes_ready"));
                    showGitRemotesDialog(result);
                },
                failure -> handleRemoteFailure(directory, failure)
        );
    }

    /**
     * 请求查看当前活动本地面板所在仓库的 stash 列表。
     * <p>
     * 查询在后台运行；stash 窗口可创建、应用、弹出或丢弃 stash，丢弃前需确认。
     */
    public void showActiveRepositoryStashes() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_stashes_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
                stashInProgress,
                () -> statusSink.accept(I18n.tr("status.git_stashes_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_stashes_started")),
                () -> gitService.stashes(directory),
                result -> {
                    statusSink.accept(I18n.tr("status.git_stashes_ready"));
                    showGitStashesDialog(result);
                },
                failure -> handleStashFailure(directory, failure)
        );
    }

    /**
     * 请求查看当前活动本地面板所在仓库的标签列表。
     * <p>
     * 查询在后台运行；已有 tags 后台操作运行时不会叠加第二个请求。
     */
    public void showActiveRepositoryTags() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_tags_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
                tagInProgress,
                () -> statusSink.accept(I18n.tr("status.git_tags_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_tags_started")),
                () -> gitService.tags(directory),
                result -> {
                    statusSink.accept(I18n.tr("status.git_tags_ready"));
                    showGitTagsDialog(result);
                },
                failure -> handleTagFailure(directory, failure)
        );
    }

    /**
     * 请求提交当前活动本地面板所在 Git 仓库的已暂存变更。
     * <p>
     * 先在后台读取仓库状态，再交给提交流程。
     */
    public void commitActiveRepository() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_commit_unavailable"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_commit_prepare_started"));
        // No in-progress flag guards this status read, so each call starts its own worker. done()
        // runs on the Swing event thread after doInBackground has finished, so get() returns
        // without blocking.
        new SwingWorker<GitRepositoryStatus, Void>() {
            @Override
            protected GitRepositoryStatus doInBackground() throws Exception {
                return gitService.repositoryStatus(directory);
            }

            @Override
            protected void done() {
                try {
                    GitRepositoryStatus result = get();
                    commit(result, null);
                } catch (InterruptedException ex) {
                    // Restore the interrupt flag that InterruptedException cleared, then report
                    // the interruption as a commit failure.
                    Thread.currentThread().interrupt();
                    handleCommitFailure(directory, ex);
                } catch (ExecutionException ex) {
                    // ExecutionException wraps whatever doInBackground threw. The failure is
                    // passed through workerFailure before reporting.
                    handleCommitFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * 请求 amend 当前活动本地面板所在 Git 仓库的 HEAD 提交。
     * <p>
     * 交给 amend 准备流程处理。
     */
    public void amendActiveRepository() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_amend_unavailable"));
            return;
        }

        // No flag is checked here. prepareAmend receives the directory with a null second
        // argument.
        prepareAmend(directory, null);
    }

    /**
     * 请求撤销当前活动本地面板所在 Git 仓库的 HEAD 提交。
     * <p>
     * 交给撤销提交的准备流程处理。
     */
    public void undoLastCommitActiveRepository() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_undo_last_commit_unavailable"));
            return;
        }

        // No flag is checked here. prepareUndoLastCommit receives the directory with a null second
        // argument.
        prepareUndoLastCommit(directory, null);
    }

    /**
     * 请求比较当前活动本地面板所在仓库的两个 revision。
     * <p>
     * 先在后台读取可选 revision，再提示用户选择并比较；读取失败时释放运行标记。
     */
    public void compareRefsActiveRepository() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        // Comparing refs needs the panel's permission as well as a local directory.
        if (panel == null || !panel.canCompareGitRefs() || directory == null) {
            statusSink.accept(I18n.tr("status.git_compare_refs_unavailable"));
            return;
        }
        // The flag is taken by hand here, not through UiBackgroundOperationRunner, because it has
        // to stay set past this worker while the user picks two revisions. On success, done()
        // leaves it set when handing off to promptAndRunCompareRefs. Only the two failure paths
        // below clear it.
        if (!diffInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_compare_refs_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_compare_refs_prepare_started"));
        new SwingWorker<GitRevisionList, Void>() {
            @Override
            protected GitRevisionList doInBackground() throws Exception {
                return gitService.revisions(directory);
            }

            @Override
            protected void done() {
                try {
                    GitRevisionList revisions = get();
                    promptAndRunCompareRefs(directory, revisions);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    // Clear the flag before reporting, or every later compare request would see
                    // "already running". The refs are empty strings because none were chosen yet.
                    diffInProgress.set(false);
                    handleCompareRefsFailure(directory, "", "", ex);
                } catch (ExecutionException ex) {
                    diffInProgress.set(false);
                    handleCompareRefsFailure(directory, "", "", workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * 请求重置当前活动本地面板所在 Git 仓库的当前分支。
     * <p>
     * 交给重置分支的准备流程处理。
     */
    public void resetBranchActiveRepository() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (panel == null || !panel.canResetGitBranch() || directory == null) {
            statusSink.accept(I18n.tr("status.git_reset_unavailable"));
            return;
        }
        // Unlike amend and undo, reset also requires the panel to allow it before preparation
        // starts.
        prepareResetBranch(directory, null);
    }

    /**
     * A null result opens no window and reports nothing beyond the "ready" status already sent.
     */
    private void showGitStatusDialog(GitRepositoryStatus status) {
        if (status == null) {
            return;
        }
        // Every callback closes over this one status snapshot, so actions started from the window
        // use this status object even after the window refreshes through statusUpdater.
        dialogService.showGitStatus(
                parent,
                status,
                change -> showDiff(status, change),
                (change, statusUpdater) -> showConflict(status, change, statusUpdater),
                (change, statusUpdater) -> showPartialStage(status, change, statusUpdater),
                (changes, statusUpdater) -> stage(status, changes, statusUpdater),
                (changes, statusUpdater) -> unstage(status, changes, statusUpdater),
                (changes, statusUpdater) -> discard(status, changes, statusUpdater),
                (changes, statusUpdater) -> ignore(status, changes, statusUpdater),
                this::commit,
                this::amend,
                this::continueStatusOperation,
                this::abortStatusOperation
        );
    }

    private void showGitHistoryDialog(GitHistoryResult history) {
        if (history == null) {
            return;
        }
        // The action handlers are passed in the order showGitHistory expects: diff, compare, view
        // version, restore version, revert, cherry-pick.
        dialogService.showGitHistory(
                parent,
                history,
                (commit, file) -> showCommitDiff(history.repositoryRoot(), commit, file),
                (oldCommit, newCommit) -> showCommitCompare(history, oldCommit, newCommit),
                (commit, file) -> showCommitFileVersion(history.repositoryRoot(), commit, file),
                (commit, file) -> restoreCommitFileVersion(history.repositoryRoot(), commit, file),
                (commit, historyUpdater) -> revertCommit(history, commit, historyUpdater),
                (commit, historyUpdater) -> cherryPickCommit(history, commit, historyUpdater)
        );
    }

    private void showGitBranchesDialog(GitBranchList branches) {
        if (branches == null) {
            return;
        }
        dialogService.showGitBranches(
                parent,
                branches,
                (branch, branchUpdater) -> checkoutBranch(branches, branch, branchUpdater),

                (branch, branchUpdater) -> mergeBranch(branches, branch, branchUpdater),
                (branch, branchUpdater) -> rebaseOntoBranch(branches, branch, branchUpdater),
                (branch, branchUpdater) -> renameBranch(branches, branch, branchUpdater),
                (branch, branchUpdater) -> deleteBranch(branches, branch, branchUpdater),
                (branch, branchUpdater) -> pushBranch(branches, branch, branchUpdater),
                (branch, branchUpdater) -> deleteRemoteBranch(branches, branch, branchUpdater),
                branchUpdater -> createBranch(branches, branchUpdater),
                branchUpdater -> fetchBranches(branches, branchUpdater)
        );
    }

    private void showGitRemotesDialog(GitRemoteList remotes) {
        if (remotes == null) {
            return;
        }
        dialogService.showGitRemotes(
                parent,
                remotes,
                (request, remoteUpdater) -> addRemote(remotes, request, remoteUpdater),
                (request, remoteUpdater) -> updateRemote(remotes, request, remoteUpdater),
                (remote, remoteUpdater) -> removeRemote(remotes, remote, remoteUpdater)
        );
    }

    private void showGitStashesDialog(GitStashList stashes) {
        if (stashes == null) {
            return;
        }
        dialogService.showGitStashes(
                parent,
                stashes,
                (request, stashUpdater) -> createStash(stashes, request, stashUpdater),
                (stash, stashUpdater) -> applyStash(stashes, stash, false, stashUpdater),
                (stash, stashUpdater) -> applyStash(stashes, stash, true, stashUpdater),
                (stash, stashUpdater) -> dropStash(stashes, stash, stashUpdater)
        );
    }

    private void showGitTagsDialog(GitTagList tags) {
        if (tags == null) {
            return;
        }
        dialogService.showGitTags(
                parent,
                tags,
                (request, tagUpdater) -> createTag(tags, request, tagUpdater),
                (tag, tagUpdater) -> pushTag(tags, tag, tagUpdater),
                (tag, tagUpdater) -> fetchTag(tags, tag, tagUpdater),
                (tag, tagUpdater) -> deleteTag(tags, tag, tagUpdater),
                (tag, tagUpdater) -> deleteRemoteTag(tags, tag, tagUpdater),
                tagUpdater -> refreshTags(tags, tagUpdater)
        );
    }

    private void createStash(GitStashList stashes, GitStashCreateRequest request, Consumer<GitStashList> stashUpdater) {
        // All three are needed: the root addresses the repository, and the request carries what to
        // stash.
        if (stashes == null || stashes.repositoryRoot() == null || request == null) {
            statusSink.accept(I18n.tr("status.git_stash_create_unavailable"));
            return;
        }
        runStashOperation(
                stashes.repositoryRoot(),
                I18n.tr("status.git_stash_create_started"),
                () -> gitService.createStash(stashes.repositoryRoot(), request),
                result -> handleStashSuccess(result, stashUpdater, I18n.tr("status.git_stash_create_success"))
        );
    }

    private void applyStash(
            GitStashList stashes,
            GitStashEntry stash,
            boolean dropAfterApply,
            Consumer<GitStashList> stashUpdater
    ) {
        if (stashes == null || stashes.repositoryRoot() == null || stash == null) {
            // The "unavailable" message depends on whether this was a pop or an apply, so the user
            // sees which action was refused.
            statusSink.accept(I18n.tr(dropAfterApply
                    ? "status.git_stash_pop_unavailable"
                    : "status.git_stash_apply_unavailable"));
            return;
        }
        runStashOperation(
                stashes.repositoryRoot(),
                I18n.tr(dropAfterApply ? "status.git_stash_pop_started" : "status.git_stash_apply_started", stash.ref()),
                () -> gitService.applyStash(stashes.repositoryRoot(), stash.index(), dropAfterApply),
                result -> handleStashSuccess(
                        result,
                        stashUpdater,
                        I18n.tr(dropAfterApply ? "status.git_stash_pop_success" : "status.git_stash_apply_success", stash.ref())
                )
        );
    }

    private void dropStash(GitStashList stashes, GitStashEntry stash, Consumer<GitStashList> stashUpdater) {
        if (stashes == null || stashes.repositoryRoot() == null || stash == null) {
            statusSink.accept(I18n.tr("status.git_stash_drop_unavailable"));
            return;
        }
        // Dropping a stash cannot be undone from here, so it is confirmed first. Any answer other
        // than YES cancels, including closing the dialog, which yields CLOSED_OPTION.
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_stash_drop_confirm_message", stash.ref(), stash.message()),
                I18n.tr("dialog.git_stash_drop_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        // Returning here takes no stash flag and sends no status message.
        if (choice != JOptionPane.YES_OPTION) {
            return;
        }
        runStashOperation(
                stashes.repositoryRoot(),
                I18n.tr("status.git_stash_drop_started", stash.ref()),
                () -> gitService.dropStash(stashes.repositoryRoot(), stash.index()),
                result -> handleStashSuccess(result, stashUpdater, I18n.tr("status.git_stash_drop_success", stash.ref()))
        );
    }

}
