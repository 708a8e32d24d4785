/*
 * Runs every Git action the file manager offers: each public entry point reads the active panel's
 * local directory, checks it, may prompt or confirm through AppDialogService, and runs the
 * GitService work off the event thread, either through UiBackgroundOperationRunner or a
 * SwingWorker built in place. Each action family has its own AtomicBoolean, and some families
 * share one: diff views share diffInProgress, index edits share indexOperationInProgress, and the
 * branch, remote, stash and tag lists share one flag with every action taken from their windows.
 * Amend, undo, reset, ref compare, continue and abort load state in one worker, then prompt and
 * start a second worker while still holding the flag taken at the start. Outcomes go to
 * statusSink, DiagnosticsLog, the optional OperationLogService, the calling window's updater, a
 * panel refresh and plain-text report dialogs.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.operations.OperationLogAction;
import com.vd.tyrix.app.operations.OperationLogOutcome;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.git.GitAbortOperation;
import com.vd.tyrix.git.GitAbortResult;
import com.vd.tyrix.git.GitAmendResult;
import com.vd.tyrix.git.GitAuthenticationException;
import com.vd.tyrix.git.GitBranchInfo;
import com.vd.tyrix.git.GitBranchList;
import com.vd.tyrix.git.GitChange;
import com.vd.tyrix.git.GitCherryPickException;
import com.vd.tyrix.git.GitCherryPickResult;
import com.vd.tyrix.git.GitCloneRequest;
import com.vd.tyrix.git.GitCloneResult;
import com.vd.tyrix.git.GitCommitResult;
import com.vd.tyrix.git.GitCompareRefsRequest;
import com.vd.tyrix.git.GitConflictFile;
import com.vd.tyrix.git.GitConflictSide;
import com.vd.tyrix.git.GitContinueException;
import com.vd.tyrix.git.GitContinueOperation;
import com.vd.tyrix.git.GitContinueResult;
import com.vd.tyrix.git.GitDiff;
import com.vd.tyrix.git.GitFetchResult;
import com.vd.tyrix.git.GitFileRestoreResult;
import com.vd.tyrix.git.GitFileVersion;
import com.vd.tyrix.git.GitHeadCommit;
import com.vd.tyrix.git.GitHistoryCommit;
import com.vd.tyrix.git.GitHistoryFile;
import com.vd.tyrix.git.GitHistoryResult;
import com.vd.tyrix.git.GitInitResult;
import com.vd.tyrix.git.GitMergeException;
import com.vd.tyrix.git.GitMergeResult;
import com.vd.tyrix.git.GitPartialStageFile;
import com.vd.tyrix.git.GitPullException;
import com.vd.tyrix.git.GitPullMode;
import com.vd.tyrix.git.GitPullResult;
import com.vd.tyrix.git.GitPushResult;
import com.vd.tyrix.git.GitRebaseException;
import com.vd.tyrix.git.GitRebaseResult;
import com.vd.tyrix.git.GitRemoteInfo;
import com.vd.tyrix.git.GitRemoteList;
import com.vd.tyrix.git.GitRemoteUpdateRequest;
import com.vd.tyrix.git.GitRepositoryStatus;
import com.vd.tyrix.git.GitResetMode;
import com.vd.tyrix.git.GitResetRequest;
import com.vd.tyrix.git.GitResetResult;
import com.vd.tyrix.git.GitRevertException;
import com.vd.tyrix.git.GitRevertResult;
import com.vd.tyrix.git.GitRevisionList;
import com.vd.tyrix.git.GitService;
import com.vd.tyrix.git.GitStashApplyException;
import com.vd.tyrix.git.GitStashCreateRequest;
import com.vd.tyrix.git.GitStashEntry;
import com.vd.tyrix.git.GitStashList;
import com.vd.tyrix.git.GitStatusKind;
import com.vd.tyrix.git.GitTagCreateRequest;
import com.vd.tyrix.git.GitTagEntry;
import com.vd.tyrix.git.GitTagList;
import com.vd.tyrix.git.GitUndoLastCommitResult;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Git 面板控制器，负责把仓库路径、Git 服务调用与对话框动作串起来。
 * <p>
 * Runs Git actions for the branch, stash, tag and remote views. It checks the inputs, asks for
 * confirmation on destructive actions, and hands the Git work to UiBackgroundOperationRunner. Each
 * family reports progress through statusSink and sends refreshed lists to the caller's updater.
 * <p>
 * Runs git actions for the UI. Inputs are checked and dialogs shown on the calling thread, git
 * work runs in a SwingWorker, and results come back in done() on the event dispatch thread through
 * statusSink and the given updaters. The entry points open dialogs synchronously, so they are
 * expected to be called on the event dispatch thread.
 * <p>
 * Starts each Git action on a SwingWorker and reports progress through statusSink. Each action
 * kind is guarded by its own flag, so a second request of the same kind is refused with an
 * "already running" status instead of being queued.
 * <p>
 * Turns the outcome of each git operation into a status line, an optional operation log entry, a
 * diagnostics warning for failures, a view refresh, and a report dialog. Every handler accepts
 * null results and failures and substitutes "" or the caller's directory.
 * <p>
 * Routes the outcome of Git operations to the status line, the diagnostics log, the operation log
 * (only when logService is non-null), dialogs and a refresh of the active panel. Every handler
 * accepts a null result or error and falls back to empty text.
 * <p>
 * Turns git operation results into localized plain-text reports and shows them in report dialogs
 * owned by the parent component. Every report builder returns an empty string for a null result,
 * and every show method skips a blank report, so a missing result never opens an empty dialog.
 */
public final class GitController {
    private static final String PROVIDER_GIT = "git";

    /**
     * Every operation report dialog, from clone to abort, opens at this one fixed size of 640 by
     * 420.
     */
    private static final Dimension GIT_OPERATION_REPORT_SIZE = new Dimension(640, 420);
    /**
     * A file version opened from history shows in a text viewer of 820 by 560, and
     * GIT_FILE_VERSION_PAGE_BYTES (65536 bytes, 64 KiB) is passed to PathTextViewerPageSource as
     * its page size.
     */
    private static final Dimension GIT_FILE_VERSION_VIEW_SIZE = new Dimension(820, 560);
    private static final int GIT_FILE_VERSION_PAGE_BYTES = 65536;

    /**
     * May be null when the three-argument constructor is used; it is then passed as the owner of
     * every dialog this controller opens.
     */
    private final Component parent;
    /**
     * Never null after construction: a null supplier is replaced by one that returns null, so
     * every entry point treats that case as "no active panel" and posts its unavailable status.
     */
    private final Supplier<FilePanel> activePanelSupplier;
    private final GitService gitService;
    private final AppDialogService dialogService;
    /**
     * Stays null if none is given; every handler checks it before logging, and some handlers then
     * also skip building the report.
     */
    private final OperationLogService logService;

    /**
     * Never null after construction, so handlers post status text without a null check.
     */
    private final Consumer<String> statusSink;
    /**
     * Each in-progress flag is set when an action of its family is accepted and cleared when its
     * last worker finishes or a prompt is declined, so a second request of the same family is
     * turned away rather than queued.
     */
    private final AtomicBoolean cloneInProgress = new AtomicBoolean();

    private final AtomicBoolean initInProgress = new AtomicBoolean();

    private final AtomicBoolean fetchInProgress = new AtomicBoolean();

    /**
     * Besides being handed to the runner, this flag is read before the pull mode prompt so the
     * mode dialog does not open while a pull is already under way.
     */
    private final AtomicBoolean pullInProgress = new AtomicBoolean();
    private final AtomicBoolean pushInProgress = new AtomicBoolean();
    /**
     * Shared by repository history and single-file history, so only one history query of either
     * kind can be started at a time.
     */
    private final AtomicBoolean historyInProgress = new AtomicBoolean();
    private final AtomicBoolean blameInProgress = new AtomicBoolean();
    private final AtomicBoolean statusInProgress = new AtomicBoolean();
    /**
     * Shared by working-tree diffs, commit diffs, commit compares from history and the ref compare
     * flow, so only one diff view loads at a time.
     */
    private final AtomicBoolean diffInProgress = new AtomicBoolean();
    private final AtomicBoolean conflictInProgress = new AtomicBoolean();
    /**
     * Covers only loading a file's hunks for the partial-stage window; staging the chosen hunks
     * takes indexOperationInProgress instead.
     */
    private final AtomicBoolean partialStageInProgress = new AtomicBoolean();
    private final AtomicBoolean fileVersionInProgress = new AtomicBoolean();
    private final AtomicBoolean fileRestoreInProgress = new AtomicBoolean();
    private final AtomicBoolean discardInProgress = new AtomicBoolean();
    private final AtomicBoolean ignoreInProgress = new AtomicBoolean();
    /**
     * Shared by stage, unstage, hunk staging and taking a conflict side, because each of them
     * rewrites the index of the repository.
     */
    private final AtomicBoolean indexOperationInProgress = new AtomicBoolean();
    /**
     * Taken only when the commit worker starts in runCommit; the status read and the message
     * prompt that come before it are not guarded.
     */
    private final AtomicBoolean commitInProgress = new AtomicBoolean();
    private final AtomicBoolean amendInProgress = new AtomicBoolean();
    private final AtomicBoolean undoLastCommitInProgress = new AtomicBoolean();
    private final AtomicBoolean resetBranchInProgress = new AtomicBoolean();
    private final AtomicBoolean revertInProgress = new AtomicBoolean();
    private final AtomicBoolean cherryPickInProgress = new AtomicBoolean();
    /**
     * Shared by loading the branch list and every action taken from the branch window, including
     * merge and rebase, so a checkout is refused while the list is still loading.
     */
    private final AtomicBoolean branchInProgress = new AtomicBoolean();
    /**
     * Shared by loading the remote list and adding, updating or removing a remote.
     */
    private final AtomicBoolean remoteInProgress = new AtomicBoolean();
    /**
     * Shared by loading the stash list and creating, applying, popping or dropping a stash.
     */
    private final AtomicBoolean stashInProgress = new AtomicBoolean();
    /**
     * Shared by loading the tag list and every tag action, including the refresh button.
     */
    private final AtomicBoolean tagInProgress = new AtomicBoolean();
    /**
     * Held from the moment the abortable operation is queried, through the confirmation, until the
     * abort worker finishes.
     */
    private final AtomicBoolean abortInProgress = new AtomicBoolean();
    /**
     * Held from the moment the continuable operation is queried until the continue worker
     * finishes; no confirmation comes between the two.
     */
    private final AtomicBoolean continueInProgress = new AtomicBoolean();

    /**
     * 创建使用默认 Git 服务和对话框服务、无父组件的控制器。
     *
     * @param activePanelSupplier 当前活动面板提供者
     * @param logService          操作日志服务
     * @param statusSink          状态输出回调
     */
    public GitController(Supplier<FilePanel> activePanelSupplier, OperationLogService logService, Consumer<String> statusSink) {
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
     * Package-private so callers can supply their own GitService; the public constructors always
     * pass a new one.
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
        // A null supplier, git service, dialog service or status sink is replaced with a working
        // default, while parent and logService are kept as given, even when null.
        this.activePanelSupplier = activePanelSupplier == null ? () -> null : activePanelSupplier;
        this.gitService = gitService == null ? new GitService() : gitService;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.logService = logService;
        // A no-op sink lets the rest of the class post status text without checking for null.
        this.statusSink = statusSink == null ? ignored -> {
        } : statusSink;
    }

    /**
     * 请求当前活动本地面板执行 Git clone。
     * <p>
     * 重复点击只会丢弃本次请求；已有 clone 在后台运行时不会叠加第二个 clone 操作。
     */
    public void cloneRepository() {
        // The panel is read once here and captured, so the clone's success handler navigates the
        // panel that was active when the clone was requested.
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        // The clone needs a panel that allows cloning and a location with a local path; a missing
        // panel, a refusal from the panel or a location without a local path all give the same
        // unavailable status.
        if (panel == null || !panel.canCloneGitRepository() || directory == null) {
            statusSink.accept(I18n.tr("status.git_clone_unavailable"));
            return;
        }
        // The clone dialog receives the current directory, and a null request from it ends the
        // action without any status message.
        GitCloneRequest request = dialogService.promptGitClone(parent, directory);
        if (request == null) {
            return;
        }

        // Failures go to handleCloneFailure with the request rather than a result, because the
        // request is the only place the target directory and remote URI are known when the clone
        // throws.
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
        // Init is offered only where the panel allows it and a local path exists; both checks run
        // before any dialog opens.
        if (panel == null || !panel.canInitGitRepository() || directory == null) {
            statusSink.accept(I18n.tr("status.git_init_unavailable"));
            return;
        }
        // confirmInitRepository asks only when the directory already has entries; an empty
        // directory is initialised without a question.
        if (!confirmInitRepository(directory)) {
            return;
        }

        // The directory captured here is reused by the failure handler, which reports it because
        // no result exists when init throws.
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
        // Only a local path is required; unlike clone and init, the panel is not asked whether the
        // action is allowed, so any local directory can be queried.
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_status_unavailable"));
            return;
        }

        // A successful status read opens the status window, whose callbacks then drive diff,
        // conflict, partial stage, stage, unstage, discard, ignore, commit, amend, continue and
        // abort.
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

        // The history result opens the history window, from which diffs, compares, file versions,
        // restores, reverts and cherry-picks start.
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
        // The target path comes from the panel's current operation target, which can differ from
        // the directory being shown; both must be present.
        Path targetPath = panel == null ? null : panel.currentOperationTargetPath();
        if (panel == null || !panel.canShowGitFileHistory() || directory == null || targetPath == null) {
            statusSink.accept(I18n.tr("status.git_file_history_unavailable"));
            return;
        }

        // The file name is worked out once so the start and ready messages name the same file;
        // fileNameText falls back to the whole path when the path has no file name part.
        String targetName = fileNameText(targetPath);
        // Uses historyInProgress, the same flag as repository history, so a file history request
        // is refused while a repository history loads and the other way round.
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
        if (panel == null || !panel.canShowGitBlame() || directory == null || targetPath == null) {
            statusSink.accept(I18n.tr("status.git_blame_unavailable"));
            return;
        }

        String targetName = fileNameText(targetPath);
        // Blame results go straight to dialogService.showGitBlame; unlike status or history, the
        // blame window is given no action callbacks.
        UiBackgroundOperationRunner.run(
                blameInProgress,
                () -> statusSink.accept(I18n.tr("status.git_blame_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_blame_started", targetName)),
                () -> gitService.blame(directory, targetPath),
                result -> {
                    statusSink.accept(I18n.tr("status.git_blame_ready", targetName));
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

        // The branch list shares branchInProgress with every branch action, so clicking a branch
        // action while this list is still loading is refused with the branches-already-running
        // message.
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

        // The remotes window is opened with add, update and remove callbacks that reuse
        // remoteInProgress.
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

        // The stash list and every stash action share stashInProgress, so a pop cannot start while
        // the list itself is still loading.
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

        // The tag list shares tagInProgress with push, fetch, delete and refresh actions from the
        // tag window.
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

        // This status read is not guarded by any flag; commitInProgress is only taken later in
        // runCommit, after the staged check and the message prompt.
        statusSink.accept(I18n.tr("status.git_commit_prepare_started"));
        new SwingWorker<GitRepositoryStatus, Void>() {
            @Override
            protected GitRepositoryStatus doInBackground() throws Exception {
                return gitService.repositoryStatus(directory);
            }

            @Override
            protected void done() {
                try {
                    GitRepositoryStatus result = get();
                    // A null updater is passed because no status window is open on this path;
                    // commit() does the null-root check, the staged-change check and the message
                    // prompt itself.
                    commit(result, null);
                } catch (InterruptedException ex) {
                    // get() clears the thread's interrupt status when it throws
                    // InterruptedException, so it is set again before the failure is reported.
                    Thread.currentThread().interrupt();
                    handleCommitFailure(directory, ex);
                } catch (ExecutionException ex) {
                    // The ExecutionException is unwrapped so the commit failure handler sees and
                    // logs the GitService exception rather than the worker wrapper.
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

        // A null updater means no status window is refreshed after the amend; the status-window
        // path passes its own updater into the same prepareAmend.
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

        // Shares prepareUndoLastCommit with no other caller shown here; the null updater again
        // means only the panel and report dialog reflect the result.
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
        // The panel must allow comparing refs; unlike history, a local directory alone is not
        // enough.
        if (panel == null || !panel.canCompareGitRefs() || directory == null) {
            statusSink.accept(I18n.tr("status.git_compare_refs_unavailable"));
            return;
        }
        // The flag is taken directly rather than through the runner because it must stay held
        // across the revision read, the compare prompt and the compare worker;
        // promptAndRunCompareRefs is responsible for releasing it.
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
                    // On success the flag is still held when promptAndRunCompareRefs runs; every
                    // exit path of that method either releases it or starts a worker whose done()
                    // releases it.
                    promptAndRunCompareRefs(directory, revisions);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    // The flag is released before the failure handler runs, because on this path
                    // no later step would ever clear it.
                    diffInProgress.set(false);
                    // Both revisions are reported as empty strings since none had been chosen when
                    // the revision read failed.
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
        // Reset is offered only where the panel allows it; the flag and revision read are handled
        // in prepareResetBranch.
        if (panel == null || !panel.canResetGitBranch() || directory == null) {
            statusSink.accept(I18n.tr("status.git_reset_unavailable"));
            return;
        }
        // A null updater means no status window is refreshed; the result still refreshes the panel
        // and the overlay.
        prepareResetBranch(directory, null);
    }

    public void fetchActiveRepository() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_fetch_unavailable"));
            return;
        }
        // Fetch asks nothing beforehand; its success handler only logs, posts a status and
        // refreshes the overlay, and shows no report dialog.
        UiBackgroundOperationRunner.run(
                fetchInProgress,
                () -> statusSink.accept(I18n.tr("status.git_fetch_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_fetch_started")),
                () -> gitService.fetch(directory),
                result -> handleFetchSuccess(panel, directory, result),
                failure -> handleFetchFailure(directory, failure));
    }

    public void pullActiveRepository() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_pull_unavailable"));
            return;
        }
        // This early read keeps the merge-or-rebase question from opening while a pull is running;
        // the flag is still passed to the runner with the same already-running message for a pull
        // started between this check and the run.
        if (pullInProgress.get()) {
            statusSink.accept(I18n.tr("status.git_pull_already_running"));
            return;
        }
        // A null mode comes from cancelling or closing the choice dialog and ends the action
        // without any status.
        GitPullMode mode = promptPullMode();
        if (mode == null) {
            return;
        }
        UiBackgroundOperationRunner.run(
                pullInProgress,
                () -> statusSink.accept(I18n.tr("status.git_pull_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_pull_started")),
                () -> gitService.pull(directory, mode),
                result -> handlePullSuccess(panel, directory, result),
                failure -> handlePullFailure(directory, failure));
    }

    public void pushActiveRepository() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_push_unavailable"));
            return;
        }
        // Push runs with no prompt at all; the destination shown in status and report comes from
        // the push result.
        UiBackgroundOperationRunner.run(
                pushInProgress,
                () -> statusSink.accept(I18n.tr("status.git_push_already_running")),
                () -> statusSink.accept(I18n.tr("status.git_push_started")),
                () -> gitService.push(directory),
                result -> handlePushSuccess(panel, directory, result),
                failure -> handlePushFailure(directory, failure));
    }

    public void continueActiveOperation() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_continue_unavailable"));
            return;
        }
        // The active-panel path and the status window's continue button both go through
        // prepareContinueOperation; this path passes no updater.
        prepareContinueOperation(directory, null);
    }

    public void abortActiveOperation() {
        FilePanel panel = activePanelSupplier.get();
        Path directory = currentLocalPath(panel);
        if (directory == null) {
            statusSink.accept(I18n.tr("status.git_abort_unavailable"));
            return;
        }
        // Abort from the active panel passes no updater, so only the overlay and the report show
        // the outcome.
        prepareAbortOperation(directory, null);
    }

    /**
     * A null status, which a null result from the status read would give, opens no window and
     * posts nothing further.
     */
    private void showGitStatusDialog(GitRepositoryStatus status) {
        if (status == null) {
            return;
        }
        // The lambdas capture the status this window was opened with, so diff, conflict, partial
        // stage, stage, unstage, discard and ignore keep using that snapshot's repository root
        // even after the window's contents are refreshed; commit, amend, continue and abort
        // instead receive whatever status the window passes at click time.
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

    /**
     * A null history result opens no window.
     */
    private void showGitHistoryDialog(GitHistoryResult history) {
        if (history == null) {
            return;
        }
        // File-level callbacks take only history.repositoryRoot(), while revert and cherry-pick
        // get the whole history so they can refuse filtered histories and reload history
        // afterwards.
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
        // Every callback closes over the list the window was opened with, so actions use its
        // repositoryRoot and, for push and fetch, its pushAvailable and fetchAvailable flags as
        // they were at load time.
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
        // Add and update receive a request built by the remotes window; remove receives the chosen
        // remote entry.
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
        // Apply and pop share applyStash and differ only in dropAfterApply, which is false for
        // apply and true for pop.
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
        // Create receives a request from the tag window, the four tag-entry actions receive the
        // chosen tag, and refresh receives only the updater.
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
        // Only the list root and the request's presence are checked; the request's contents go to
        // GitService unchanged.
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

    /**
     * Handles both apply and pop; dropAfterApply picks the GitService behaviour and the
     * unavailable, started and success message keys together.
     */
    private void applyStash(
            GitStashList stashes,
            GitStashEntry stash,
            boolean dropAfterApply,
            Consumer<GitStashList> stashUpdater
    ) {
        if (stashes == null || stashes.repositoryRoot() == null || stash == null) {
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
        // Dropping asks first, naming the stash ref and its message; any answer other than
        // YES_OPTION ends the action without a status.
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_stash_drop_confirm_message", stash.ref(), stash.message()),
                I18n.tr("dialog.git_stash_drop_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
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

    private void createTag(
        GitTagList tags,
        GitTagCreateRequest request,
        Consumer<GitTagList> tagUpdater
    ) {
        // A blank tag name is refused here, before any worker starts.
        if (tags == null || tags.repositoryRoot() == null || request == null
            || request.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_tag_create_unavailable"));
            return;
        }

        runTagOperation(
            tags.repositoryRoot(),
            I18n.tr("status.git_tag_create_started", request.name()),
            () -> gitService.createTag(tags.repositoryRoot(), request),
            result -> handleTagSuccess(
                result,
                tagUpdater,
                I18n.tr("status.git_tag_create_success", request.name())
            )
        );
    }

    private void deleteTag(
        GitTagList tags,
        GitTagEntry tag,
        Consumer<GitTagList> tagUpdater
    ) {
        if (tags == null || tags.repositoryRoot() == null || tag == null
            || tag.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_tag_delete_unavailable"));
            return;
        }

        // Deleting a local tag asks first; only YES_OPTION continues.
        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_tag_delete_confirm_message", tag.name()),
            I18n.tr("dialog.git_tag_delete_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        runTagOperation(
            tags.repositoryRoot(),
            I18n.tr("status.git_tag_delete_started", tag.name()),
            () -> gitService.deleteTag(tags.repositoryRoot(), tag.name()),
            result -> handleTagSuccess(
                result,
                tagUpdater,
                I18n.tr("status.git_tag_delete_success", tag.name())
            )
        );
    }

    private void pushTag(
        GitTagList tags,
        GitTagEntry tag,
        Consumer<GitTagList> tagUpdater
    ) {
        // Only tags marked local can be pushed; a remote-only tag is refused with the
        // push-unavailable status.
        if (tags == null || tags.repositoryRoot() == null || tag == null
            || tag.name().isBlank() || !tag.local()) {
            statusSink.accept(I18n.tr("status.git_tag_push_unavailable"));
            return;
        }

        runTagOperation(
            tags.repositoryRoot(),
            I18n.tr("status.git_tag_push_started", tag.name()),
            () -> gitService.pushTag(tags.repositoryRoot(), tag.name()),
            result -> handleTagSuccess(
                result,
                tagUpdater,
                I18n.tr("status.git_tag_push_success", tag.name())
            )
        );
    }

    private void fetchTag(
        GitTagList tags,
        GitTagEntry tag,
        Consumer<GitTagList> tagUpdater
    ) {
        // Fetch is the mirror of push: only tags that are not local are accepted, so fetching a
        // tag that already exists locally is refused.
        if (tags == null || tags.repositoryRoot() == null || tag == null
            || tag.name().isBlank() || tag.local()) {
            statusSink.accept(I18n.tr("status.git_tag_fetch_unavailable"));
            return;
        }

        runTagOperation(
            tags.repositoryRoot(),
            I18n.tr("status.git_tag_fetch_started", tag.name()),
            () -> gitService.fetchTag(tags.repositoryRoot(), tag.name()),
            result -> handleTagSuccess(
                result,
                tagUpdater,
                I18n.tr("status.git_tag_fetch_success", tag.name())
            )
        );
    }

    private void deleteRemoteTag(
        GitTagList tags,
        GitTagEntry tag,
        Consumer<GitTagList> tagUpdater
    ) {
        // Only tags marked remote can be deleted on the remote; the confirmation names the tag and
        // tags.remoteName() from the list the window opened with.
        if (tags == null || tags.repositoryRoot() == null || tag == null
            || tag.name().isBlank() || !tag.remote()) {
            statusSink.accept(I18n.tr("status.git_tag_delete_remote_unavailable"));
            return;
        }

        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_tag_delete_remote_confirm_message", tag.name(), tags.remoteName()),
            I18n.tr("dialog.git_tag_delete_remote_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        runTagOperation(
            tags.repositoryRoot(),
            I18n.tr("status.git_tag_delete_remote_started", tag.name()),
            () -> gitService.deleteRemoteTag(tags.repositoryRoot(), tag.name()),
            result -> handleTagSuccess(
                result,
                tagUpdater,
                I18n.tr("status.git_tag_delete_remote_success", tag.name())
            )
        );
    }

    /**
     * Reloading the tag list uses the same tag flag and the same success path as the other tag
     * actions, so the window is replaced with a fresh list and the overlay is refreshed.
     */
    private void refreshTags(
        GitTagList tags,
        Consumer<GitTagList> tagUpdater
    ) {
        if (tags == null || tags.repositoryRoot() == null) {
            statusSink.accept(I18n.tr("status.git_tags_unavailable"));
            return;
        }

        runTagOperation(
            tags.repositoryRoot(),
            I18n.tr("status.git_tags_refresh_started"),
            () -> gitService.tags(tags.repositoryRoot()),
            result -> handleTagSuccess(
                result,
                tagUpdater,
                I18n.tr("status.git_tags_refresh_success")
            )
        );
    }

    private void checkoutBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // A blank name or a missing list root is refused; both local and remote branches are
        // accepted here.
        if (branches == null || branches.repositoryRoot() == null || branch == null
            || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_checkout_unavailable"));
            return;
        }

        // Start and success messages are picked before the worker starts, with separate keys for
        // checking out a remote branch.
        String startStatus = branch.remote()
            ? I18n.tr("status.git_branch_remote_checkout_started", branch.name())
            : I18n.tr("status.git_branch_checkout_started", branch.name());
        String successStatus = branch.remote()
            ? I18n.tr("status.git_branch_remote_checkout_success", branch.name())
            : I18n.tr("status.git_branch_checkout_success", branch.name());

        // Remote branches go to checkoutRemoteBranch and local ones to checkoutBranch; the choice
        // is made inside the background call from the same branch entry.
        runBranchOperation(
            branches.repositoryRoot(),
            startStatus,
            () -> branch.remote()
                ? gitService.checkoutRemoteBranch(branches.repositoryRoot(), branch.name())
                : gitService.checkoutBranch(branches.repositoryRoot(), branch.name()),
            result -> handleBranchSuccess(result, branchUpdater, successStatus)
        );
    }

    private void mergeBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // Merging the current branch into itself is refused, as is a blank name or a missing root.
        if (branches == null || branches.repositoryRoot() == null || branch == null
            || branch.current() || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_merge_unavailable"));
            return;
        }

        // Merging always asks for confirmation, naming the branch to merge in.
        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_branch_merge_confirm_message", branch.name()),
            I18n.tr("dialog.git_branch_merge_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        // The branch entry is passed whole so the merge knows whether it is remote.
        runBranchMergeOperation(branches.repositoryRoot(), branch, branchUpdater);
    }

    private void runBranchMergeOperation(
        Path repositoryRoot,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // These checks repeat the caller's because this method can be reached with its own
        // arguments; a null branch is refused before branch.name() is read.
        if (repositoryRoot == null || branch == null || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_merge_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
            branchInProgress,
            () -> statusSink.accept(I18n.tr("status.git_branches_already_running")),
            () -> statusSink.accept(I18n.tr("status.git_branch_merge_started", branch.name())),
            () -> {
                GitMergeResult mergeResult =
                    gitService.mergeBranch(repositoryRoot, branch.name(), branch.remote());
                GitBranchList branches = gitService.branches(repositoryRoot);
                return new GitBranchMergeResult(mergeResult, branches);
            },
            result -> handleMergeSuccess(result, branchUpdater),
            failure -> handleMergeFailure(repositoryRoot, branch.name(), failure)
        );
    }

    private void rebaseOntoBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // Rebasing onto the current branch is refused, as is a blank name or a missing root.
        if (branches == null || branches.repositoryRoot() == null || branch == null
            || branch.current() || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_rebase_unavailable"));
            return;
        }

        // Rebasing always asks for confirmation, naming the branch to rebase onto.
        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_branch_rebase_confirm_message", branch.name()),
            I18n.tr("dialog.git_branch_rebase_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        runBranchRebaseOperation(branches.repositoryRoot(), branch, branchUpdater);
    }

    private void runBranchRebaseOperation(
        Path repositoryRoot,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // Same checks as the caller, so a null branch is turned away here too.
        if (repositoryRoot == null || branch == null || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_rebase_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
            branchInProgress,
            () -> statusSink.accept(I18n.tr("status.git_branches_already_running")),
            () -> statusSink.accept(I18n.tr("status.git_branch_rebase_started", branch.name())),
            () -> {
                GitRebaseResult rebaseResult =
                    gitService.rebaseOntoBranch(repositoryRoot, branch.name(), branch.remote());
                GitBranchList branches = gitService.branches(repositoryRoot);
                return new GitBranchRebaseResult(rebaseResult, branches);
            },
            result -> handleRebaseSuccess(result, branchUpdater),
            failure -> handleRebaseFailure(repositoryRoot, branch.name(), failure)
        );
    }

    private void renameBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // Only local branches can be renamed; remote entries are refused.
        if (branches == null || branches.repositoryRoot() == null || branch == null
            || branch.remote() || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_rename_unavailable"));
            return;
        }

        // The prompt is prefilled with the current name, and a null answer ends the action
        // silently.
        String newBranchName = dialogService.prompt(
            parent,
            I18n.tr("dialog.git_branch_rename_prompt"),
            I18n.tr("dialog.git_branch_rename_title"),
            JOptionPane.PLAIN_MESSAGE,
            branch.name()
        );

        if (newBranchName == null) {
            return;
        }

        // The answer is trimmed before checking, so "  main " for a branch called "main" becomes
        // "main", equals the old name and is refused like a blank answer.
        String safeNewBranchName = newBranchName.trim();
        if (safeNewBranchName.isBlank() || safeNewBranchName.equals(branch.name())) {
            statusSink.accept(I18n.tr("status.git_branch_rename_unavailable"));
            return;
        }

        runBranchOperation(
            branches.repositoryRoot(),
            I18n.tr("status.git_branch_rename_started", branch.name()),
            () -> gitService.renameBranch(branches.repositoryRoot(), branch.name(), safeNewBranchName),
            result -> handleBranchSuccess(
                result,
                branchUpdater,
                I18n.tr("status.git_branch_rename_success", safeNewBranchName)
            )
        );
    }

    private void deleteBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // Only a local branch that is not checked out can be deleted.
        if (branches == null || branches.repositoryRoot() == null || branch == null
            || branch.current() || branch.remote() || branch.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_delete_unavailable"));
            return;
        }

        // Deleting always asks for confirmation; only YES_OPTION continues.
        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_branch_delete_confirm_message", branch.name()),
            I18n.tr("dialog.git_branch_delete_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        runBranchOperation(
            branches.repositoryRoot(),
            I18n.tr("status.git_branch_delete_started", branch.name()),
            () -> gitService.deleteBranch(branches.repositoryRoot(), branch.name()),
            result -> handleBranchSuccess(
                result,
                branchUpdater,
                I18n.tr("status.git_branch_delete_success", branch.name())
            )
        );
    }

    private void pushBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // Pushing needs a local branch and a list whose pushAvailable flag is set when the window
        // loaded.
        if (branches == null || branches.repositoryRoot() == null || branch == null
            || branch.remote() || branch.name().isBlank() || !branches.pushAvailable()) {
            statusSink.accept(I18n.tr("status.git_branch_push_unavailable"));
            return;
        }

        runBranchOperation(
            branches.repositoryRoot(),
            I18n.tr("status.git_branch_push_started", branch.name()),
            () -> gitService.pushBranch(branches.repositoryRoot(), branch.name()),
            result -> handleBranchRefreshSuccess(
                result,
                branchUpdater,
                I18n.tr("status.git_branch_push_success", branch.name())
            )
        );
    }

    private void deleteRemoteBranch(
        GitBranchList branches,
        GitBranchInfo branch,
        Consumer<GitBranchList> branchUpdater
    ) {
        // The name is worked out before any check so a null branch, which gives "", is refused by
        // the blank test below.
        String remoteBranchName = remoteBranchName(branch);

        // A blank remote name also covers a local branch whose upstream name is blank.
        if (branches == null || branches.repositoryRoot() == null || remoteBranchName.isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_delete_remote_unavailable"));
            return;
        }

        // The confirmation names the remote branch that will be deleted rather than the entry that
        // was clicked.
        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_branch_delete_remote_confirm_message", remoteBranchName),
            I18n.tr("dialog.git_branch_delete_remote_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        runBranchOperation(
            branches.repositoryRoot(),
            I18n.tr("status.git_branch_delete_remote_started", remoteBranchName),
            () -> gitService.deleteRemoteBranch(branches.repositoryRoot(), remoteBranchName),
            result -> handleBranchRefreshSuccess(
                result,
                branchUpdater,
                I18n.tr("status.git_branch_delete_remote_success", remoteBranchName)
            )
        );
    }

    /**
     * A remote entry is deleted by its own name, while a local entry is deleted through its
     * upstream name; a null branch gives "".
     */
    private static String remoteBranchName(GitBranchInfo branch) {
        if (branch == null) {
            return "";
        }

        return branch.remote() ? branch.name() : branch.upstreamName();
    }

    /**
     * Creating asks only for a name; there is no confirmation step.
     */
    private void createBranch(
        GitBranchList branches,
        Consumer<GitBranchList> branchUpdater
    ) {
        if (branches == null || branches.repositoryRoot() == null) {
            statusSink.accept(I18n.tr("status.git_branch_create_unavailable"));
            return;
        }

        String branchName = dialogService.prompt(
            parent,
            I18n.tr("dialog.git_branch_create_prompt"),
            I18n.tr("dialog.git_branch_create_title"),
            JOptionPane.PLAIN_MESSAGE
        );

        if (branchName == null) {
            return;
        }

        // The name is trimmed before the blank check and before it is passed to GitService.
        String safeBranchName = branchName.trim();

        if (safeBranchName.isBlank()) {
            statusSink.accept(I18n.tr("status.git_branch_create_unavailable"));
            return;
        }

        runBranchOperation(
            branches.repositoryRoot(),
            I18n.tr("status.git_branch_create_started", safeBranchName),
            () -> gitService.createBranch(branches.repositoryRoot(), safeBranchName),
            result -> handleBranchSuccess(
                result,
                branchUpdater,
                I18n.tr("status.git_branch_create_success", safeBranchName)
            )
        );
    }

    private void fetchBranches(
        GitBranchList branches,
        Consumer<GitBranchList> branchUpdater
    ) {
        // Fetching from the branch window needs the list's fetchAvailable flag; the main fetch
        // entry point has no such check.
        if (branches == null || branches.repositoryRoot() == null || !branches.fetchAvailable()) {
            statusSink.accept(I18n.tr("status.git_branch_fetch_unavailable"));
            return;
        }

        runBranchOperation(
            branches.repositoryRoot(),
            I18n.tr("status.git_branch_fetch_started"),
            () -> {
                // The fetch result is discarded; only the branch list read afterwards is returned,
                // so handleBranchRefreshSuccess gets a list reflecting the fetch.
                gitService.fetch(branches.repositoryRoot());
                return gitService.branches(branches.repositoryRoot());
            },
            result -> handleBranchRefreshSuccess(
                result,
                branchUpdater,
                I18n.tr("status.git_branch_fetch_success")
            )
        );
    }

    /**
     * Launcher for every branch action except merge and rebase, which build their own result
     * records; all of them share branchInProgress with the branch list.
     */
    private void runBranchOperation(
        Path repositoryRoot,
        String startStatus,
        GitBranchOperation operation,
        Consumer<GitBranchList> successHandler
    ) {
        if (repositoryRoot == null || operation == null) {
            statusSink.accept(I18n.tr("status.git_branches_unavailable"));
            return;
        }

        // The operation is passed as operation::run because GitBranchOperation's run throws
        // checked exceptions, and the failure handler gets the root given to this method.
        UiBackgroundOperationRunner.run(
            branchInProgress,
            () -> statusSink.accept(I18n.tr("status.git_branches_already_running")),
            () -> statusSink.accept(startStatus),
            operation::run,
            successHandler,
            failure -> handleBranchFailure(repositoryRoot, failure)
        );
    }

    /**
     * Launcher shared by create, apply, pop and drop; a stash failure is routed through
     * handleStashFailure, which can open the status window.
     */
    private void runStashOperation(
        Path repositoryRoot,
        String startStatus,
        GitStashOperation operation,
        Consumer<GitStashList> successHandler
    ) {
        if (repositoryRoot == null || operation == null) {
            statusSink.accept(I18n.tr("status.git_stashes_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
            stashInProgress,
            () -> statusSink.accept(I18n.tr("status.git_stashes_already_running")),
            () -> statusSink.accept(startStatus),
            operation::run,
            successHandler,
            failure -> handleStashFailure(repositoryRoot, failure)
        );
    }

    /**
     * Launcher shared by every tag action; tag failures post a status, refresh the overlay and
     * show an error message.
     */
    private void runTagOperation(
        Path repositoryRoot,
        String startStatus,
        GitTagOperation operation,
        Consumer<GitTagList> successHandler
    ) {
        if (repositoryRoot == null || operation == null) {
            statusSink.accept(I18n.tr("status.git_tags_unavailable"));
            return;
        }

        UiBackgroundOperationRunner.run(
            tagInProgress,
            () -> statusSink.accept(I18n.tr("status.git_tags_already_running")),
            () -> statusSink.accept(startStatus),
            operation::run,
            successHandler,
            failure -> handleTagFailure(repositoryRoot, failure)
        );
    }

    /**
     * Used for checkout, rename, delete and create: posts the message, hands a non-null list to a
     * non-null updater, then refreshes the whole panel if it shows a path inside the list's
     * repository.
     */
    private void handleBranchSuccess(
        GitBranchList result,
        Consumer<GitBranchList> branchUpdater,
        String statusMessage
    ) {
        statusSink.accept(statusMessage);

        if (result != null && branchUpdater != null) {
            branchUpdater.accept(result);
        }

        // A null result skips the updater and gives a null root, which
        // refreshActivePanelRepository turns into no refresh.
        refreshActivePanelRepository(result == null ? null : result.repositoryRoot());
    }

    /**
     * Used for push, remote delete and fetch: the same as handleBranchSuccess except that only the
     * Git overlay is refreshed, because these actions change refs but not local files.
     */
    private void handleBranchRefreshSuccess(
        GitBranchList result,
        Consumer<GitBranchList> branchUpdater,
        String statusMessage
    ) {
        statusSink.accept(statusMessage);

        if (result != null && branchUpdater != null) {
            branchUpdater.accept(result);
        }

        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
    }

    /**
     * Stash actions change working-tree files, so the whole panel is refreshed, not just the
     * overlay.
     */
    private void handleStashSuccess(
        GitStashList result,
        Consumer<GitStashList> stashUpdater,
        String statusMessage
    ) {
        statusSink.accept(statusMessage);

        if (result != null && stashUpdater != null) {
            stashUpdater.accept(result);
        }

        refreshActivePanelRepository(result == null ? null : result.repositoryRoot());
    }

    /**
     * Tag actions change only refs, so only the overlay is refreshed.
     */
    private void handleTagSuccess(
        GitTagList result,
        Consumer<GitTagList> tagUpdater,
        String statusMessage
    ) {
        statusSink.accept(statusMessage);

        if (result != null && tagUpdater != null) {
            tagUpdater.accept(result);
        }

        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
    }

    private void addRemote(
        GitRemoteList remotes,
        GitRemoteUpdateRequest request,
        Consumer<GitRemoteList> remoteUpdater
    ) {
        // A blank remote name is refused before any worker starts; URLs or other fields of the
        // request are not checked here.
        if (remotes == null || remotes.repositoryRoot() == null || request == null
            || request.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_remote_add_unavailable"));
            return;
        }

        runRemoteOperation(
            remotes.repositoryRoot(),
            I18n.tr("status.git_remote_add_started", request.name()),
            () -> gitService.addRemote(remotes.repositoryRoot(), request),
            result -> handleRemoteSuccess(
                result,
                remoteUpdater,
                I18n.tr("status.git_remote_add_success", request.name())
            )
        );
    }

    private void updateRemote(
        GitRemoteList remotes,
        GitRemoteUpdateRequest request,
        Consumer<GitRemoteList> remoteUpdater
    ) {
        // Validation and the start message use the remote's original name, while the success
        // message uses request.name(), so a rename reports the new name once it is done.
        if (remotes == null || remotes.repositoryRoot() == null || request == null
            || request.originalName().isBlank()) {
            statusSink.accept(I18n.tr("status.git_remote_update_unavailable"));
            return;
        }

        runRemoteOperation(
            remotes.repositoryRoot(),
            I18n.tr("status.git_remote_update_started", request.originalName()),
            () -> gitService.updateRemote(remotes.repositoryRoot(), request),
            result -> handleRemoteSuccess(
                result,
                remoteUpdater,
                I18n.tr("status.git_remote_update_success", request.name())
            )
        );
    }

    private void removeRemote(
        GitRemoteList remotes,
        GitRemoteInfo remote,
        Consumer<GitRemoteList> remoteUpdater
    ) {
        if (remotes == null || remotes.repositoryRoot() == null || remote == null
            || remote.name().isBlank()) {
            statusSink.accept(I18n.tr("status.git_remote_remove_unavailable"));
            return;
        }

        // Removing a remote always asks for confirmation, naming the remote.
        int choice = dialogService.confirm(
            parent,
            I18n.tr("dialog.git_remote_remove_confirm_message", remote.name()),
            I18n.tr("dialog.git_remote_remove_confirm_title"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        runRemoteOperation(
            remotes.repositoryRoot(),
            I18n.tr("status.git_remote_remove_started", remote.name()),
            () -> gitService.removeRemote(remotes.repositoryRoot(), remote.name()),
            result -> handleRemoteSuccess(
                result,
                remoteUpdater,
                I18n.tr("status.git_remote_remove_success", remote.name())
            )
        );
    }

    /**
     * Launcher shared by add, update and remove; failures go through handleRemoteFailure with the
     * root given here.
     */
    private void runRemoteOperation(Path repositoryRoot, String startStatus, GitRemoteOperation operation, Consumer<GitRemoteList> successHandler) {
        if (repositoryRoot == null || operation == null) {
            statusSink.accept(I18n.tr("status.git_remotes_unavailable"));
            return;
        }
        UiBackgroundOperationRunner.run(
                remoteInProgress,
                () -> statusSink.accept(I18n.tr("status.git_remotes_already_running")),
                () -> statusSink.accept(startStatus),
                operation::run,
                successHandler,
                failure -> handleRemoteFailure(repositoryRoot, failure)
        );
    }

    /**
     * Remote changes only touch configuration and refs, so only the overlay is refreshed.
     */
    private void handleRemoteSuccess(GitRemoteList result, Consumer<GitRemoteList> remoteUpdater, String statusMessage) {
        statusSink.accept(statusMessage);
        if (result != null && remoteUpdater != null) {
            remoteUpdater.accept(result);
        }
        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
    }

    /**
     * The lambda reads status and changes only when the worker runs, after runIndexOperation has
     * refused a null status and an empty path list.
     */
    private void stage(GitRepositoryStatus status, List<GitChange> changes, Consumer<GitRepositoryStatus> statusUpdater) {
        runIndexOperation(status, changes, statusUpdater, true,
                () -> gitService.stage(status.repositoryRoot(), gitPaths(changes)));
    }

    /**
     * Same path as stage with stage set to false, which picks the unstage message keys.
     */
    private void unstage(GitRepositoryStatus status, List<GitChange> changes, Consumer<GitRepositoryStatus> statusUpdater) {
        runIndexOperation(status, changes, statusUpdater, false,
                () -> gitService.unstage(status.repositoryRoot(), gitPaths(changes)));
    }

    private void discard(GitRepositoryStatus status, List<GitChange> changes, Consumer<GitRepositoryStatus> statusUpdater) {
        // Paths are worked out once and reused for the check, the confirmation text and the
        // service call, so the user confirms exactly the list that is discarded.
        List<String> paths = gitPaths(changes);
        if (status == null || status.repositoryRoot() == null || paths.isEmpty()) {
            statusSink.accept(I18n.tr("status.git_discard_unavailable"));
            return;
        }
        // The flag is taken before the confirmation, so a second discard while the question is
        // open is refused; a declined question releases it.
        if (!discardInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_discard_already_running"));
            return;
        }
        // The question gives the count and the joined paths, for example 2 and "a.txt, b.txt".
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_discard_confirm_message", paths.size(), String.join(", ", paths)),
                I18n.tr("dialog.git_discard_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            discardInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_discard_started"));
        new SwingWorker<GitRepositoryStatus, Void>() {
            @Override
            protected GitRepositoryStatus doInBackground() throws Exception {
                return gitService.discardChanges(status.repositoryRoot(), paths);
            }

            @Override
            protected void done() {
                // The flag is released before get() so that an exception from the handlers below
                // cannot leave discard blocked.
                discardInProgress.set(false);
                try {
                    GitRepositoryStatus result = get();
                    statusSink.accept(I18n.tr("status.git_discard_ready"));
                    if (statusUpdater != null) {
                        statusUpdater.accept(result);
                    }
                    // The whole panel is refreshed, since discarding rewrites working-tree files,
                    // and the refresh uses the root of the status the window was opened with.
                    refreshActivePanelRepository(status.repositoryRoot());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    // The failure reports the joined change paths, worked out again from the
                    // original change list.
                    handleDiscardFailure(status.repositoryRoot(), changePathText(changes), ex);
                } catch (ExecutionException ex) {
                    handleDiscardFailure(status.repositoryRoot(), changePathText(changes), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void ignore(GitRepositoryStatus status, List<GitChange> changes, Consumer<GitRepositoryStatus> statusUpdater) {
        // Follows the same steps as discard: paths worked out once, flag taken before the
        // confirmation, released on decline or when the worker finishes.
        List<String> paths = gitPaths(changes);
        if (status == null || status.repositoryRoot() == null || paths.isEmpty()) {
            statusSink.accept(I18n.tr("status.git_ignore_unavailable"));
            return;
        }
        if (!ignoreInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_ignore_already_running"));
            return;
        }
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_ignore_confirm_message", paths.size(), String.join(", ", paths)),
                I18n.tr("dialog.git_ignore_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            ignoreInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_ignore_started"));
        new SwingWorker<GitRepositoryStatus, Void>() {
            @Override
            protected GitRepositoryStatus doInBackground() throws Exception {
                return gitService.ignorePaths(status.repositoryRoot(), paths);
            }

            @Override
            protected void done() {
                // Released before get() for the same reason as in discard.
                ignoreInProgress.set(false);
                try {
                    GitRepositoryStatus result = get();
                    statusSink.accept(I18n.tr("status.git_ignore_ready"));
                    if (statusUpdater != null) {
                        statusUpdater.accept(result);
                    }
                    // Ignoring refreshes the whole panel rather than only the overlay.
                    refreshActivePanelRepository(status.repositoryRoot());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleIgnoreFailure(status.repositoryRoot(), changePathText(changes), ex);
                } catch (ExecutionException ex) {
                    handleIgnoreFailure(status.repositoryRoot(), changePathText(changes), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void commit(GitRepositoryStatus status, Consumer<GitRepositoryStatus> statusUpdater) {
        if (status == null || status.repositoryRoot() == null) {
            statusSink.accept(I18n.tr("status.git_commit_unavailable"));
            return;
        }
        // Only STAGED and PARTIALLY_STAGED entries count; with none, the prompt is never shown and
        // the no-staged-changes status is posted.
        List<GitChange> stagedChanges = stagedChanges(status);
        if (stagedChanges.isEmpty()) {
            statusSink.accept(I18n.tr("status.git_commit_no_staged_changes"));
            return;
        }
        // The commit dialog is given the staged list; a null or all-blank message ends the action
        // silently.
        String message = dialogService.promptGitCommit(parent, stagedChanges);
        if (message == null || message.trim().isBlank()) {
            return;
        }
        // The message is passed untrimmed; the trim above serves only the blank check.
        runCommit(status.repositoryRoot(), message, statusUpdater);
    }

    private void runCommit(Path repositoryRoot, String message, Consumer<GitRepositoryStatus> statusUpdater) {
        // The flag is taken only here, after the prompt, so a second commit is refused only if the
        // first has reached this point.
        if (!commitInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_commit_already_running"));
            return;
        }
        statusSink.accept(I18n.tr("status.git_commit_started"));
        new SwingWorker<GitCommitResult, Void>() {
            @Override
            protected GitCommitResult doInBackground() throws Exception {
                return gitService.commit(repositoryRoot, message);
            }

            @Override
            protected void done() {
                // Released before get(), so a failing success handler cannot leave commits
                // blocked.
                commitInProgress.set(false);
                try {
                    GitCommitResult result = get();
                    handleCommitSuccess(result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleCommitFailure(repositoryRoot, ex);
                } catch (ExecutionException ex) {
                    handleCommitFailure(repositoryRoot, workerFailure(ex));
                }
            }
        }.execute();
    }

    private void amend(GitRepositoryStatus status, Consumer<GitRepositoryStatus> statusUpdater) {
        // Reached from the status window's amend button; the window's updater is carried into the
        // preparation.
        if (status == null || status.repositoryRoot() == null) {
            statusSink.accept(I18n.tr("status.git_amend_unavailable"));
            return;
        }
        prepareAmend(status.repositoryRoot(), statusUpdater);
    }

    private void prepareAmend(Path directory, Consumer<GitRepositoryStatus> statusUpdater) {
        // The flag taken here stays held through the status and head reads, the message prompt,
        // the confirmation and the amend worker.
        if (!amendInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_amend_already_running"));
            return;
        }
        statusSink.accept(I18n.tr("status.git_amend_prepare_started"));
        new SwingWorker<GitAmendPreparationResult, Void>() {
            @Override
            protected GitAmendPreparationResult doInBackground() throws Exception {
                GitRepositoryStatus status = gitService.repositoryStatus(directory);
                GitHeadCommit head = gitService.headCommit(directory);
                return new GitAmendPreparationResult(status, head);
            }

            @Override
            protected void done() {
                // On success the flag is not released here; promptAndRunAmend owns it from this
                // point on.
                try {
                    GitAmendPreparationResult result = get();
                    promptAndRunAmend(result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    // On a failed preparation no later step would clear the flag, so it is cleared
                    // before reporting.
                    amendInProgress.set(false);
                    handleAmendFailure(directory, ex);
                } catch (ExecutionException ex) {
                    amendInProgress.set(false);
                    handleAmendFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    private void promptAndRunAmend(GitAmendPreparationResult preparation, Consumer<GitRepositoryStatus> statusUpdater) {
        GitRepositoryStatus status = preparation == null ? null : preparation.status();
        GitHeadCommit head = preparation == null ? null : preparation.head();
        // A missing preparation, status, root, head or head id, or a status without a head (as in
        // a repository with no commits), is refused with the no-head status and releases the flag.
        if (status == null || status.repositoryRoot() == null || head == null || head.commitId().isBlank() || !status.hasHead()) {
            amendInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_amend_no_head"));
            return;
        }
        // An active repository operation, such as a merge still in progress, blocks the amend.
        if (status.operationState() != null && status.operationState().active()) {
            amendInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_amend_unavailable"));
            return;
        }
        // Unlike commit, an empty staged list is not refused, so an amend can change only the
        // message.
        List<GitChange> stagedChanges = stagedChanges(status);
        // The amend prompt is prefilled with the head commit's message; a null or blank answer
        // releases the flag without a status.
        String message = dialogService.promptGitAmend(parent, stagedChanges, head.message());
        if (message == null || message.trim().isBlank()) {
            amendInProgress.set(false);
            return;
        }
        // After the message, a second confirmation names the short id of the commit being
        // replaced; only YES_OPTION continues.
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_amend_confirm_message", head.shortCommitId()),
                I18n.tr("dialog.git_amend_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            amendInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_amend_started"));
        new SwingWorker<GitAmendResult, Void>() {
            @Override
            protected GitAmendResult doInBackground() throws Exception {
                // The amend runs on the root of the freshly read status rather than the directory
                // given to prepareAmend.
                return gitService.amendCommit(status.repositoryRoot(), message);
            }

            @Override
            protected void done() {
                // The flag is released before get(), which ends the hold that began in
                // prepareAmend.
                amendInProgress.set(false);
                try {
                    GitAmendResult result = get();
                    handleAmendSuccess(result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleAmendFailure(status.repositoryRoot(), ex);
                } catch (ExecutionException ex) {
                    handleAmendFailure(status.repositoryRoot(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void prepareUndoLastCommit(Path directory, Consumer<GitRepositoryStatus> statusUpdater) {
        // The undo flag is held across the preparation read, the confirmation and the undo worker.
        if (!undoLastCommitInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_undo_last_commit_already_running"));
            return;
        }
        statusSink.accept(I18n.tr("status.git_undo_last_commit_prepare_started"));
        new SwingWorker<GitUndoLastCommitPreparationResult, Void>() {
            @Override
            protected GitUndoLastCommitPreparationResult doInBackground() throws Exception {
                // Status and head are read together, matching the amend preparation.
                GitRepositoryStatus status = gitService.repositoryStatus(directory);
                GitHeadCommit head = gitService.headCommit(directory);
                return new GitUndoLastCommitPreparationResult(status, head);
            }

            @Override
            protected void done() {
                try {
                    GitUndoLastCommitPreparationResult result = get();
                    // On success promptAndRunUndoLastCommit takes over the flag.
                    promptAndRunUndoLastCommit(result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    undoLastCommitInProgress.set(false);
                    handleUndoLastCommitFailure(directory, ex);
                } catch (ExecutionException ex) {
                    undoLastCommitInProgress.set(false);
                    handleUndoLastCommitFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    private void promptAndRunUndoLastCommit(GitUndoLastCommitPreparationResult preparation, Consumer<GitRepositoryStatus> statusUpdater) {
        GitRepositoryStatus status = preparation == null ? null : preparation.status();
        GitHeadCommit head = preparation == null ? null : preparation.head();
        // Refused with the no-head status when there is no head commit to undo; the flag is
        // released on this path.
        if (status == null || status.repositoryRoot() == null || head == null || head.commitId().isBlank() || !status.hasHead()) {
            undoLastCommitInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_undo_last_commit_no_head"));
            return;
        }
        // An active operation such as a rebase in progress blocks the undo, with the general
        // unavailable status.
        if (status.operationState() != null && status.operationState().active()) {
            undoLastCommitInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_undo_last_commit_unavailable"));
            return;
        }
        // Undo asks only for confirmation, naming the head's short id; there is no message prompt.
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_undo_last_commit_confirm_message", head.shortCommitId()),
                I18n.tr("dialog.git_undo_last_commit_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            undoLastCommitInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_undo_last_commit_started"));
        new SwingWorker<GitUndoLastCommitResult, Void>() {
            @Override
            protected GitUndoLastCommitResult doInBackground() throws Exception {
                return gitService.undoLastCommit(status.repositoryRoot());
            }

            @Override
            protected void done() {
                // The flag is released before get() so the undo cannot stay blocked if the success
                // handler throws.
                undoLastCommitInProgress.set(false);
                try {
                    GitUndoLastCommitResult result = get();
                    handleUndoLastCommitSuccess(result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleUndoLastCommitFailure(status.repositoryRoot(), ex);
                } catch (ExecutionException ex) {
                    handleUndoLastCommitFailure(status.repositoryRoot(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void prepareResetBranch(Path directory, Consumer<GitRepositoryStatus> statusUpdater) {
        // The reset flag is held across the revision read, the reset prompt, the confirmation and
        // the reset worker.
        if (!resetBranchInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_reset_already_running"));
            return;
        }
        statusSink.accept(I18n.tr("status.git_reset_prepare_started"));
        new SwingWorker<GitRevisionList, Void>() {
            @Override
            protected GitRevisionList doInBackground() throws Exception {
                return gitService.revisions(directory);
            }

            @Override
            protected void done() {
                try {
                    GitRevisionList revisions = get();
                    // On success the flag passes to promptAndRunResetBranch, which releases it on
                    // every early return.
                    promptAndRunResetBranch(directory, revisions, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    resetBranchInProgress.set(false);
                    handleResetBranchFailure(directory, ex);
                } catch (ExecutionException ex) {
                    resetBranchInProgress.set(false);
                    handleResetBranchFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    private void promptAndRunResetBranch(Path directory, GitRevisionList revisions, Consumer<GitRepositoryStatus> statusUpdater) {
        // With no revisions to offer, the reset dialog is never opened.
        if (revisions == null || revisions.empty()) {
            resetBranchInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_reset_unavailable"));
            return;
        }
        // A null request from the reset dialog ends the action with no status but still releases
        // the flag.
        GitResetRequest request = dialogService.promptGitReset(parent, revisions);
        if (request == null) {
            resetBranchInProgress.set(false);
            return;
        }
        // A blank target revision is refused after the prompt.
        if (request.targetRevision().isBlank()) {
            resetBranchInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_reset_unavailable"));
            return;
        }
        // A HARD reset uses the error icon and gitResetConfirmMessage adds an extra warning
        // paragraph; SOFT and MIXED use the warning icon.
        int choice = dialogService.confirm(
                parent,
                gitResetConfirmMessage(request),
                I18n.tr("dialog.git_reset_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                request.mode() == GitResetMode.HARD ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            resetBranchInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_reset_started"));
        new SwingWorker<GitResetResult, Void>() {
            @Override
            protected GitResetResult doInBackground() throws Exception {
                // The reset runs against the directory given to prepareResetBranch, with the
                // target and mode taken from the request.
                return gitService.resetBranch(
                        directory,
                        request.targetRevision(),
                        request.mode()
                );
            }

            @Override
            protected void done() {
                // The flag is released before get(), ending the hold begun in prepareResetBranch.
                resetBranchInProgress.set(false);
                try {
                    GitResetResult result = get();
                    handleResetBranchSuccess(result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleResetBranchFailure(directory, ex);
                } catch (ExecutionException ex) {
                    handleResetBranchFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * Shared by stage and unstage; the stage argument only chooses message keys and the failure
     * label, while the operation does the actual work.
     */
    private void runIndexOperation(
            GitRepositoryStatus status,
            List<GitChange> changes,
            Consumer<GitRepositoryStatus> statusUpdater,
            boolean stage,
            GitStatusOperation operation
    ) {
        // Validation runs before the flag is taken, so a refused request never blocks later index
        // operations.
        if (status == null || gitPaths(changes).isEmpty() || operation == null) {
            statusSink.accept(stage ? I18n.tr("status.git_stage_unavailable") : I18n.tr("status.git_unstage_unavailable"));
            return;
        }
        // indexOperationInProgress is also used by hunk staging and conflict resolution, so any of
        // those running makes this refuse with the stage or unstage already-running message.
        if (!indexOperationInProgress.compareAndSet(false, true)) {
            statusSink.accept(stage ? I18n.tr("status.git_stage_already_running") : I18n.tr("status.git_unstage_already_running"));
            return;
        }
        statusSink.accept(stage ? I18n.tr("status.git_stage_started") : I18n.tr("status.git_unstage_started"));
        new SwingWorker<GitRepositoryStatus, Void>() {
            @Override
            protected GitRepositoryStatus doInBackground() throws Exception {
                return operation.run();
            }

            @Override
            protected void done() {
                // Released before get(), so the index flag cannot stay set if the updater throws.
                indexOperationInProgress.set(false);
                try {
                    GitRepositoryStatus result = get();
                    statusSink.accept(stage ? I18n.tr("status.git_stage_ready") : I18n.tr("status.git_unstage_ready"));
                    if (statusUpdater != null) {
                        statusUpdater.accept(result);
                    }
                    // Only the overlay is refreshed, since staging changes the index and not the
                    // files on disk.
                    refreshActivePanelGitOverlay(status.repositoryRoot());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleIndexOperationFailure(status.repositoryRoot(), changePathText(changes), stage, ex);
                } catch (ExecutionException ex) {
                    handleIndexOperationFailure(status.repositoryRoot(), changePathText(changes), stage, workerFailure(ex));
                }
            }
        }.execute();
    }

    private void showPartialStage(
            GitRepositoryStatus status,
            GitChange change,
            Consumer<GitRepositoryStatus> statusUpdater
    ) {
        // The change must have a non-blank path within a status that has a repository root.
        if (status == null || status.repositoryRoot() == null || change == null || change.path().isBlank()) {
            statusSink.accept(I18n.tr("status.git_partial_stage_unavailable"));
            return;
        }
        // Only MODIFIED and PARTIALLY_STAGED entries have hunks to choose from here; other kinds
        // are refused.
        if (change.kind() != GitStatusKind.MODIFIED && change.kind() != GitStatusKind.PARTIALLY_STAGED) {
            statusSink.accept(I18n.tr("status.git_partial_stage_unavailable"));
            return;
        }
        // This flag guards only the hunk load; the staging that follows uses
        // indexOperationInProgress.
        if (!partialStageInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_partial_stage_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_partial_stage_prepare_started"));
        new SwingWorker<GitPartialStageFile, Void>() {
            @Override
            protected GitPartialStageFile doInBackground() throws Exception {
                return gitService.partialStageFile(status.repositoryRoot(), change.path());
            }

            @Override
            protected void done() {
                // Released before the hunk window is shown, so the flag spans only the load and
                // not the time the window is open.
                partialStageInProgress.set(false);
                try {
                    GitPartialStageFile result = get();
                    statusSink.accept(I18n.tr("status.git_partial_stage_prepare_ready"));
                    // The hunk callback uses the root and path from the loaded result rather than
                    // from the change that was clicked.
                    dialogService.showGitPartialStage(
                            parent,
                            result,
                            hunkIndices -> stagePartialHunks(
                                    result.repositoryRoot(),
                                    result.path(),
                                    hunkIndices,
                                    statusUpdater
                            )
                    );
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handlePartialStageFailure(status.repositoryRoot(), change.path(), ex);
                } catch (ExecutionException ex) {
                    handlePartialStageFailure(status.repositoryRoot(), change.path(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void stagePartialHunks(
            Path repositoryRoot,
            String path,
            List<Integer> hunkIndices,
            Consumer<GitRepositoryStatus> statusUpdater
    ) {
        // An empty or null list of hunk indices is refused, so confirming with nothing selected
        // starts no worker.
        if (repositoryRoot == null || path == null || path.isBlank() || hunkIndices == null || hunkIndices.isEmpty()) {
            statusSink.accept(I18n.tr("status.git_partial_stage_unavailable"));
            return;
        }
        // Shares the index flag with stage, unstage and conflict resolution; a busy flag gives the
        // partial-stage already-running status.
        if (!indexOperationInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_partial_stage_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_partial_stage_started"));
        new SwingWorker<GitRepositoryStatus, Void>() {
            @Override
            protected GitRepositoryStatus doInBackground() throws Exception {
                return gitService.stagePartialHunks(repositoryRoot, path, hunkIndices);
            }

            @Override
            protected void done() {
                indexOperationInProgress.set(false);
                try {
                    GitRepositoryStatus result = get();
                    statusSink.accept(I18n.tr("status.git_partial_stage_ready"));
                    if (statusUpdater != null) {
                        statusUpdater.accept(result);
                    }
                    // Only the overlay is refreshed, since staging hunks changes the index alone.
                    refreshActivePanelGitOverlay(repositoryRoot);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handlePartialStageFailure(repositoryRoot, path, ex);
                } catch (ExecutionException ex) {
                    handlePartialStageFailure(repositoryRoot, path, workerFailure(ex));
                }
            }
        }.execute();
    }

    private void showConflict(
            GitRepositoryStatus status,
            GitChange change,
            Consumer<GitRepositoryStatus> statusUpdater
    ) {
        if (status == null || status.repositoryRoot() == null || change == null || change.path().isBlank()) {
            statusSink.accept(I18n.tr("status.git_conflict_details_unavailable"));
            return;
        }
        // Only CONFLICTED entries open the conflict window; any other kind is refused with the
        // same status as a missing path.
        if (change.kind() != GitStatusKind.CONFLICTED) {
            statusSink.accept(I18n.tr("status.git_conflict_details_unavailable"));
            return;
        }
        // This flag guards only loading the conflict details; picking a side uses
        // indexOperationInProgress.
        if (!conflictInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_conflict_details_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_conflict_details_started"));
        new SwingWorker<GitConflictFile, Void>() {
            @Override
            protected GitConflictFile doInBackground() throws Exception {
                return gitService.conflictFile(status.repositoryRoot(), change.path());
            }

            @Override
            protected void done() {
                // Released before the conflict window is shown, so the flag covers only the load.
                conflictInProgress.set(false);
                try {
                    GitConflictFile result = get();
                    statusSink.accept(I18n.tr("status.git_conflict_details_ready"));
                    // The side callback uses the loaded result's root and path, so resolving acts
                    // on the file the window shows.
                    dialogService.showGitConflict(
                            parent,
                            result,
                            side -> useConflictSide(
                                    result.repositoryRoot(),
                                    result.path(),
                                    side,
                                    statusUpdater
                            )
                    );
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleConflictDetailsFailure(status.repositoryRoot(), change.path(), ex);
                } catch (ExecutionException ex) {
                    handleConflictDetailsFailure(status.repositoryRoot(), change.path(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void useConflictSide(
            Path repositoryRoot,
            String path,
            GitConflictSide side,
            Consumer<GitRepositoryStatus> statusUpdater
    ) {
        // A null side is refused, so conflictSideText below never receives null on this path.
        if (repositoryRoot == null || path == null || path.isBlank() || side == null) {
            statusSink.accept(I18n.tr("status.git_conflict_resolve_unavailable"));
            return;
        }
        // Shares the index flag, so resolving a conflict waits for no one; it is simply refused
        // while a stage or unstage runs.
        if (!indexOperationInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_conflict_resolve_already_running"));
            return;
        }

        // The chosen side is named in both start and ready messages, as ours or theirs.
        statusSink.accept(I18n.tr("status.git_conflict_resolve_started", conflictSideText(side)));
        new SwingWorker<GitRepositoryStatus, Void>() {
            @Override
            protected GitRepositoryStatus doInBackground() throws Exception {
                return gitService.useConflictSide(repositoryRoot, path, side);
            }

            @Override
            protected void done() {
                indexOperationInProgress.set(false);
                try {
                    GitRepositoryStatus result = get();
                    statusSink.accept(I18n.tr("status.git_conflict_resolve_ready", conflictSideText(side)));
                    if (statusUpdater != null) {
                        statusUpdater.accept(result);
                    }
                    // Only the overlay is refreshed after taking a side.
                    refreshActivePanelGitOverlay(repositoryRoot);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleConflictResolveFailure(repositoryRoot, path, side, ex);
                } catch (ExecutionException ex) {
                    handleConflictResolveFailure(repositoryRoot, path, side, workerFailure(ex));
                }
            }
        }.execute();
    }

    private void showDiff(GitRepositoryStatus status, GitChange change) {
        // The status must be present and the change must have a path; the repository root is not
        // checked here.
        if (status == null || change == null || change.path().isBlank()) {
            statusSink.accept(I18n.tr("status.git_diff_unavailable"));
            return;
        }
        // Shares diffInProgress with commit diffs and both compare flows, so only one diff of any
        // kind loads at a time.
        if (!diffInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_diff_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_diff_started"));
        new SwingWorker<GitDiff, Void>() {
            @Override
            protected GitDiff doInBackground() throws Exception {
                return gitService.diff(status.repositoryRoot(), change.path());
            }

            @Override
            protected void done() {
                // Released before get(), so the diff flag clears whether the diff loads or fails.
                diffInProgress.set(false);
                try {
                    GitDiff result = get();
                    statusSink.accept(I18n.tr("status.git_diff_ready"));
                    dialogService.showGitDiff(parent, result);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    // Diff failures post a status and a diagnostics warning but open no dialog.
                    handleDiffFailure(status.repositoryRoot(), change.path(), ex);
                } catch (ExecutionException ex) {
                    handleDiffFailure(status.repositoryRoot(), change.path(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void showCommitDiff(
            Path repositoryRoot,
            GitHistoryCommit commit,
            GitHistoryFile file
    ) {
        // Needs a root, a commit and a file entry with a path; the commit's id is passed to
        // GitService as it is.
        if (repositoryRoot == null || commit == null || file == null || file.path().isBlank()) {
            statusSink.accept(I18n.tr("status.git_diff_unavailable"));
            return;
        }
        // Busy diff flag refuses with the same already-running status as a working-tree diff.
        if (!diffInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_diff_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_diff_started"));
        new SwingWorker<GitDiff, Void>() {
            @Override
            protected GitDiff doInBackground() throws Exception {
                return gitService.commitDiff(repositoryRoot, commit.commitId(), file.path());
            }

            @Override
            protected void done() {
                // Released before get(), as in showDiff.
                diffInProgress.set(false);
                try {
                    GitDiff result = get();
                    statusSink.accept(I18n.tr("status.git_diff_ready"));
                    dialogService.showGitDiff(parent, result);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleDiffFailure(repositoryRoot, file.path(), ex);
                } catch (ExecutionException ex) {
                    handleDiffFailure(repositoryRoot, file.path(), workerFailure(ex));
                }
            }
        }.execute();
    }

    // The diff flag is already held on entry; every path that does not start the worker releases it.
    private void promptAndRunCompareRefs(
            Path repositoryRoot,
            GitRevisionList revisions
    ) {
        // The revision list must be present and non-empty before the compare dialog is opened.
        if (repositoryRoot == null || revisions == null || revisions.empty()) {
            diffInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_compare_refs_unavailable"));
            return;
        }
        // A null request from the compare dialog releases the flag without a status.
        GitCompareRefsRequest request = dialogService.promptGitCompareRefs(parent, revisions);
        if (request == null) {
            diffInProgress.set(false);
            return;
        }
        // Both revisions must be non-blank; one chosen and the other left blank is refused.
        if (request.oldRevision().isBlank() || request.newRevision().isBlank()) {
            diffInProgress.set(false);
            statusSink.accept(I18n.tr("status.git_compare_refs_unavailable"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_compare_refs_started"));
        new SwingWorker<GitDiff, Void>() {
            @Override
            protected GitDiff doInBackground() throws Exception {
                // The three-argument compareCommits is used here, with no path filter.
                return gitService.compareCommits(
                        repositoryRoot,
                        request.oldRevision(),
                        request.newRevision()
                );
            }

            @Override
            protected void done() {
                // Released before get(), ending the hold that began in
                // compareRefsActiveRepository.
                diffInProgress.set(false);
                try {
                    GitDiff result = get();
                    statusSink.accept(I18n.tr("status.git_compare_refs_ready"));
                    dialogService.showGitDiff(parent, result);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleCompareRefsFailure(repositoryRoot, request.oldRevision(), request.newRevision(), ex);
                } catch (ExecutionException ex) {
                    handleCompareRefsFailure(
                            repositoryRoot,
                            request.oldRevision(),
                            request.newRevision(),
                            workerFailure(ex)
                    );
                }
            }
        }.execute();
    }

    private void showCommitCompare(
            GitHistoryResult history,
            GitHistoryCommit oldCommit,
            GitHistoryCommit newCommit
    ) {
        // Both commits must have non-blank ids and the history must have a root.
        if (history == null
                || history.repositoryRoot() == null
                || oldCommit == null
                || newCommit == null
                || oldCommit.commitId().isBlank()
                || newCommit.commitId().isBlank()) {
            statusSink.accept(I18n.tr("status.git_commit_compare_unavailable"));
            return;
        }
        // Uses diffInProgress but reports refusal with its own commit-compare already-running
        // status.
        if (!diffInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_commit_compare_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_commit_compare_started"));
        new SwingWorker<GitDiff, Void>() {
            @Override
            protected GitDiff doInBackground() throws Exception {
                // The history's path filter is passed only when the history is filtered; a
                // repository history passes an empty string.
                return gitService.compareCommits(
                        history.repositoryRoot(),
                        oldCommit.commitId(),
                        newCommit.commitId(),
                        history.filtered() ? history.pathFilter() : ""
                );
            }

            @Override
            protected void done() {
                // Released before get(), so the flag clears on success and on failure.
                diffInProgress.set(false);
                try {
                    GitDiff result = get();
                    statusSink.accept(I18n.tr("status.git_commit_compare_ready"));
                    dialogService.showGitDiff(parent, result);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleCommitCompareFailure(history.repositoryRoot(), oldCommit, newCommit, ex);
                } catch (ExecutionException ex) {
                    handleCommitCompareFailure(
                            history.repositoryRoot(),
                            oldCommit,
                            newCommit,
                            workerFailure(ex)
                    );
                }
            }
        }.execute();
    }

    private void showCommitFileVersion(
            Path repositoryRoot,
            GitHistoryCommit commit,
            GitHistoryFile file
    ) {
        // Entries whose changeType is "DELETE" are refused, as are blank paths, so only files
        // present at that commit are opened.
        if (repositoryRoot == null || commit == null || file == null
                || file.path().isBlank() || "DELETE".equals(file.changeType())) {
            statusSink.accept(I18n.tr("status.git_file_version_unavailable"));
            return;
        }
        // Its own flag, so viewing a file version does not block diffs or restores.
        if (!fileVersionInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_file_version_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.git_file_version_started", file.path()));
        new SwingWorker<GitFileVersion, Void>() {
            @Override
            protected GitFileVersion doInBackground() throws Exception {
                return gitService.fileVersion(repositoryRoot, commit.commitId(), file.path());
            }

            @Override
            protected void done() {
                // Released before get(); the viewer that opens afterwards does not hold the flag.
                fileVersionInProgress.set(false);
                try {
                    GitFileVersion version = get();
                    // The ready status uses the path from the loaded version, not the clicked
                    // entry.
                    statusSink.accept(I18n.tr("status.git_file_version_ready", version.path()));
                    openFileVersionViewer(version, commit);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleFileVersionFailure(repositoryRoot, file.path(), ex);
                } catch (ExecutionException ex) {
                    handleFileVersionFailure(repositoryRoot, file.path(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void restoreCommitFileVersion(
            Path repositoryRoot,
            GitHistoryCommit commit,
            GitHistoryFile file
    ) {
        // Same acceptance rule as viewing: "DELETE" entries and blank paths are refused.
        if (repositoryRoot == null || commit == null || file == null
                || file.path().isBlank() || "DELETE".equals(file.changeType())) {
            statusSink.accept(I18n.tr("status.git_file_restore_unavailable"));
            return;
        }
        // The flag is taken before the confirmation, so a second restore while the question is
        // open is refused; declining releases it.
        if (!fileRestoreInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_file_restore_already_running"));
            return;
        }

        // The question names the file path and the short id of the commit it will be restored
        // from.
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_file_restore_confirm_message", file.path(), commit.shortCommitId()),
                I18n.tr("dialog.git_file_restore_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            fileRestoreInProgress.set(false);
            return;
        }

        statusSink.accept(I18n.tr("status.git_file_restore_started", file.path()));
        new SwingWorker<GitFileRestoreResult, Void>() {
            @Override
            protected GitFileRestoreResult doInBackground() throws Exception {
                return gitService.restoreFileVersion(repositoryRoot, commit.commitId(), file.path());
            }

            @Override
            protected void done() {
                // Released before get(), so the restore flag cannot stay set after a failing
                // handler.
                fileRestoreInProgress.set(false);
                try {
                    GitFileRestoreResult result = get();
                    statusSink.accept(I18n.tr("status.git_file_restore_ready", result.path()));
                    // The whole panel is refreshed from the result's root, since the restore
                    // rewrites a working-tree file.
                    refreshActivePanelRepository(result.repositoryRoot());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleFileRestoreFailure(repositoryRoot, file.path(), ex);
                } catch (ExecutionException ex) {
                    handleFileRestoreFailure(repositoryRoot, file.path(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void revertCommit(
            GitHistoryResult history,
            GitHistoryCommit commit,
            Consumer<GitHistoryResult> historyUpdater
    ) {
        // A filtered history is refused, as is a missing root or a commit without an id.
        if (history == null
                || history.repositoryRoot() == null
                || history.filtered()
                || commit == null
                || commit.commitId().isBlank()) {
            statusSink.accept(I18n.tr("status.git_revert_unavailable"));
            return;
        }
        // Merge commits get their own unavailable status, checked before the flag so the refusal
        // never blocks later reverts.
        if (commit.mergeCommit()) {
            statusSink.accept(I18n.tr("status.git_revert_unavailable_merge"));
            return;
        }
        // The flag is taken before the confirmation and released if the user declines.
        if (!revertInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_revert_already_running"));
            return;
        }

        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_revert_confirm_message", commit.shortCommitId(), commit.summary()),
                I18n.tr("dialog.git_revert_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        if (choice != JOptionPane.YES_OPTION) {
            revertInProgress.set(false);
            return;
        }

        statusSink.accept(I18n.tr("status.git_revert_started", commit.shortCommitId()));
        new SwingWorker<GitRevertOperationResult, Void>() {
            @Override
            protected GitRevertOperationResult doInBackground() throws Exception {
                // The revert and a full history reload run in one worker, reading history from the
                // result's root so the window gets a list that includes the revert; if the revert
                // throws, history is not read.
                GitRevertResult result = gitService.revertCommit(history.repositoryRoot(), commit.commitId());
                return new GitRevertOperationResult(result, gitService.history(result.repositoryRoot()));
            }

            @Override
            protected void done() {
                // Released before get(), so the revert flag clears even if the success handler
                // throws.
                revertInProgress.set(false);
                try {
                    handleRevertSuccess(get(), historyUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleRevertFailure(history.repositoryRoot(), commit.commitId(), ex);
                } catch (ExecutionException ex) {
                    handleRevertFailure(history.repositoryRoot(), commit.commitId(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void cherryPickCommit(
            GitHistoryResult history,
            GitHistoryCommit commit,
            Consumer<GitHistoryResult> historyUpdater) {
        // Follows the same rules as revert: filtered histories, missing roots and blank ids are
        // refused.
        if (history == null
                || history.repositoryRoot() == null
                || history.filtered()
                || commit == null
                || commit.commitId().isBlank()) {
            statusSink.accept(I18n.tr("status.git_cherry_pick_unavailable"));
            return;
        }
        // Merge commits get their own cherry-pick unavailable status.
        if (commit.mergeCommit()) {
            statusSink.accept(I18n.tr("status.git_cherry_pick_unavailable_merge"));
            return;
        }
        // Flag taken before the confirmation; declining releases it.
        if (!cherryPickInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_cherry_pick_already_running"));
            return;
        }
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_cherry_pick_confirm_message", commit.shortCommitId(), commit.summary()),
                I18n.tr("dialog.git_cherry_pick_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) {
            cherryPickInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_cherry_pick_started", commit.shortCommitId()));
        new SwingWorker<GitCherryPickOperationResult, Void>() {
            @Override
            protected GitCherryPickOperationResult doInBackground() throws Exception {
                // Cherry-pick and history reload share one worker, reading history from the
                // result's root.
                GitCherryPickResult result = gitService.cherryPickCommit(
                        history.repositoryRoot(), commit.commitId());
                return new GitCherryPickOperationResult(
                        result, gitService.history(result.repositoryRoot()));
            }

            @Override
            protected void done() {
                // Released before get(), as in revertCommit.
                cherryPickInProgress.set(false);
                try {
                    handleCherryPickSuccess(get(), historyUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleCherryPickFailure(history.repositoryRoot(), commit.commitId(), ex);
                } catch (ExecutionException ex) {
                    handleCherryPickFailure(
                            history.repositoryRoot(), commit.commitId(), workerFailure(ex));
                }
            }
        }.execute();
    }

    private void openFileVersionViewer(GitFileVersion version, GitHistoryCommit commit) {
        // A null content path means there is nothing to page through, so only the unavailable
        // status is posted.
        if (version == null || version.contentPath() == null) {
            statusSink.accept(I18n.tr("status.git_file_version_unavailable"));
            return;
        }
        try {
            // The viewer reads the file at contentPath page by page, GIT_FILE_VERSION_PAGE_BYTES
            // per page.
            PathTextViewerPageSource source = new PathTextViewerPageSource(
                    version.contentPath(), GIT_FILE_VERSION_PAGE_BYTES, true);
            dialogService.showTextViewer(
                    parent, source,
                    I18n.tr("dialog.git_file_version_title",
                            version.path(),
                            commit == null ? "" : commit.shortCommitId()),
                    GIT_FILE_VERSION_VIEW_SIZE);
        } catch (IOException ex) {
            // If the viewer cannot be opened, the file at contentPath is deleted before the
            // failure is reported; a failed delete is only logged as a diagnostics warning.
            try {
                Files.deleteIfExists(version.contentPath());
            } catch (IOException deleteFailure) {
                DiagnosticsLog.warn(
                        "git.file_version_temp_delete_failed",
                        Map.of("path", pathText(version.contentPath())),
                        deleteFailure);
            }
            // The failure is reported with the version's own root and path, which opens the
            // file-version error dialog.
            handleFileVersionFailure(version.repositoryRoot(), version.path(), ex);
        }
    }

    /**
     * The three buttons are merge, rebase and cancel, with merge preselected.
     */
    private GitPullMode promptPullMode() {
        Object[] options = {
                I18n.tr("button.git_pull_merge"),
                I18n.tr("button.git_pull_rebase"),
                I18n.tr("button.cancel")
        };
        int choice = dialogService.choose(
                parent,
                I18n.tr("dialog.git_pull_mode_message"),
                I18n.tr("dialog.git_pull_mode_title"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                options,
                options[0]);
        // Index 0 gives MERGE and 1 gives REBASE; any other value, such as the cancel button's
        // index 2, gives null and the pull is dropped.
        return switch (choice) {
            case 0 -> GitPullMode.MERGE;
            case 1 -> GitPullMode.REBASE;
            default -> null;
        };
    }

    private void abortStatusOperation(
            GitRepositoryStatus status,
            Consumer<GitRepositoryStatus> statusUpdater) {
        // The status window's abort button needs a status with a root; its updater is carried into
        // the preparation.
        if (status == null || status.repositoryRoot() == null) {
            statusSink.accept(I18n.tr("status.git_abort_unavailable"));
            return;
        }
        prepareAbortOperation(status.repositoryRoot(), statusUpdater);
    }

    private void prepareAbortOperation(
            Path directory,
            Consumer<GitRepositoryStatus> statusUpdater) {
        // The abort flag is held across the query for an abortable operation, the confirmation and
        // the abort worker.
        if (!abortInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_abort_already_running"));
            return;
        }
        statusSink.accept(I18n.tr("status.git_abort_prepare_started"));
        new SwingWorker<GitAbortOperation, Void>() {
            @Override
            protected GitAbortOperation doInBackground() throws Exception {
                // The background step only asks which operation could be aborted; nothing is
                // changed yet.
                return gitService.abortableOperation(directory);
            }

            @Override
            protected void done() {
                try {
                    GitAbortOperation operation = get();
                    // A null answer or one that is not abortable releases the flag and posts the
                    // nothing-to-abort status.
                    if (operation == null || !operation.abortable()) {
                        abortInProgress.set(false);
                        statusSink.accept(I18n.tr("status.git_abort_none"));
                        return;
                    }
                    // From here confirmAndAbort owns the flag and releases it on decline or when
                    // its worker finishes.
                    confirmAndAbort(directory, operation, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    abortInProgress.set(false);
                    handleAbortFailure(directory, ex);
                } catch (ExecutionException ex) {
                    abortInProgress.set(false);
                    handleAbortFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    private void continueStatusOperation(
            GitRepositoryStatus status,
            Consumer<GitRepositoryStatus> statusUpdater) {
        // The status window's continue button needs a status with a root.
        if (status == null || status.repositoryRoot() == null) {
            statusSink.accept(I18n.tr("status.git_continue_unavailable"));
            return;
        }
        prepareContinueOperation(status.repositoryRoot(), statusUpdater);
    }

    private void prepareContinueOperation(
            Path directory,
            Consumer<GitRepositoryStatus> statusUpdater) {
        // The continue flag is held across the query for a continuable operation and the continue
        // worker.
        if (!continueInProgress.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.git_continue_already_running"));
            return;
        }
        statusSink.accept(I18n.tr("status.git_continue_prepare_started"));
        new SwingWorker<GitContinueOperation, Void>() {
            @Override
            protected GitContinueOperation doInBackground() throws Exception {
                return gitService.continuableOperation(directory);
            }

            @Override
            protected void done() {
                try {
                    GitContinueOperation operation = get();
                    // A null answer or one that is not continuable releases the flag and posts the
                    // nothing-to-continue status.
                    if (operation == null || !operation.continuable()) {
                        continueInProgress.set(false);
                        statusSink.accept(I18n.tr("status.git_continue_none"));
                        return;
                    }
                    // Continuing starts right away; unlike abort, there is no confirmation step.
                    continueOperation(directory, operation, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    continueInProgress.set(false);
                    handleContinueFailure(directory, ex);
                } catch (ExecutionException ex) {
                    continueInProgress.set(false);
                    handleContinueFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    private void continueOperation(
            Path directory,
            GitContinueOperation operation,
            Consumer<GitRepositoryStatus> statusUpdater) {
        // The operation is used only to name it in messages; the service call receives just the
        // directory.
        String operationName = gitOperationName(operation);
        statusSink.accept(I18n.tr("status.git_continue_started", operationName));
        new SwingWorker<GitContinueResult, Void>() {
            @Override
            protected GitContinueResult doInBackground() throws Exception {
                return gitService.continueOperation(directory);
            }

            @Override
            protected void done() {
                // Released before get(), ending the hold begun in prepareContinueOperation.
                continueInProgress.set(false);
                try {
                    GitContinueResult result = get();
                    handleContinueSuccess(directory, result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleContinueFailure(directory, ex);
                } catch (ExecutionException ex) {
                    handleContinueFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    private void confirmAndAbort(
            Path directory,
            GitAbortOperation operation,
            Consumer<GitRepositoryStatus> statusUpdater) {
        // The confirmation names the operation, mapped through gitOperationName, so "cherry-pick"
        // shows its translated label.
        String operationName = gitOperationName(operation);
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_abort_confirm_message", operationName),
                I18n.tr("dialog.git_abort_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) {
            // Declining releases the flag, since no worker was started.
            abortInProgress.set(false);
            return;
        }
        statusSink.accept(I18n.tr("status.git_abort_started", operationName));
        new SwingWorker<GitAbortResult, Void>() {
            @Override
            protected GitAbortResult doInBackground() throws Exception {
                return gitService.abortOperation(directory);
            }

            @Override
            protected void done() {
                // Released before get(), ending the hold begun in prepareAbortOperation.
                abortInProgress.set(false);
                try {
                    GitAbortResult result = get();
                    handleAbortSuccess(directory, result, statusUpdater);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    handleAbortFailure(directory, ex);
                } catch (ExecutionException ex) {
                    handleAbortFailure(directory, workerFailure(ex));
                }
            }
        }.execute();
    }

    /**
     * Returns true without asking when the directory has no entries, so only a non-empty directory
     * needs a YES_OPTION answer.
     */
    private boolean confirmInitRepository(Path directory) {
        if (!directoryHasEntries(directory)) {
            return true;
        }
        int choice = dialogService.confirm(
                parent,
                I18n.tr("dialog.git_init_confirm_message", pathText(directory)),
                I18n.tr("dialog.git_init_confirm_title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * A null directory or any IOException while listing, including a path that is not a directory,
     * counts as having no entries, so no question is asked.
     */
    private boolean directoryHasEntries(Path directory) {
        if (directory == null) {
            return false;
        }
        try (Stream<Path> entries = Files.list(directory)) {
            // findAny stops after the first entry, so a large directory is not listed in full; the
            // stream is closed by try-with-resources.
            return entries.findAny().isPresent();
        } catch (IOException ex) {
            return false;
        }
    }

    private void handleCloneSuccess(FilePanel panel, GitCloneResult result) {
        // A null result gives empty text for the root and remote, so the report and status still
        // build.
        Path repositoryRoot = result == null ? null : result.repositoryRoot();
        // The report is built once and shared by the operation log entry and the report dialog, so
        // both show the same text.
        String report = gitOperationReport(
                I18n.tr("log.action.git_clone"),
                I18n.tr("log.outcome.success"),
                pathText(repositoryRoot),
                result == null ? "" : result.remoteUri(),
                gitCloneReportDetails(result));
        statusSink.accept(I18n.tr("status.git_clone_success", pathText(repositoryRoot)));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_CLONE,
                    OperationLogOutcome.SUCCESS,
                    pathText(repositoryRoot),
                    result == null ? "" : result.remoteUri(),
                    I18n.tr("log.git_clone_success", pathText(repositoryRoot)),
                    "",
                    report);
        }
        // Navigation goes to the new repository only when both the captured panel and the root are
        // present.
        if (panel != null && repositoryRoot != null) {
            panel.navigateTo(repositoryRoot);
        }
        showGitCloneReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleInitSuccess(FilePanel panel, GitInitResult result) {
        Path repositoryRoot = result == null ? null : result.repositoryRoot();
        String report = gitOperationReport(
                I18n.tr("log.action.git_init"),
                I18n.tr("log.outcome.success"),
                pathText(repositoryRoot),
                "",
                gitInitReportDetails(result));
        statusSink.accept(I18n.tr("status.git_init_success", pathText(repositoryRoot)));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_INIT,
                    OperationLogOutcome.SUCCESS,
                    pathText(repositoryRoot),
                    "",
                    I18n.tr("log.git_init_success", pathText(repositoryRoot)),
                    "",
                    report);
        }
        // After init the captured panel's overlay is refreshed; the panel does not navigate
        // anywhere.
        if (panel != null) {
            panel.refreshGitOverlay();
        }
        showGitInitReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleFetchSuccess(FilePanel panel, Path directory, GitFetchResult result) {
        // The remote name comes from the result, or "" when the result is null.
        String remoteName = result == null ? "" : result.remoteName();
        statusSink.accept(I18n.tr("status.git_fetch_success", remoteName));
        if (logService != null) {
            // The fetch report is built only when there is a log to write it to; fetch shows no
            // report dialog.
            String report = gitOperationReport(
                    I18n.tr("log.action.git_fetch"),
                    I18n.tr("log.outcome.success"),
                    pathText(directory),
                    remoteName,
                    result == null ? "" : I18n.tr(
                            "git.report.updated_refs",
                            Integer.valueOf(result.trackingRefUpdateCount())));
            logService.log(
                    "git",
                    OperationLogAction.GIT_FETCH,
                    OperationLogOutcome.SUCCESS,
                    pathText(directory),
                    remoteName,
                    I18n.tr("log.git_fetch_success", remoteName),
                    "",
                    report);
        }
        if (panel != null) {
            panel.refreshGitOverlay();
        }
    }

    private void handlePullSuccess(FilePanel panel, Path directory, GitPullResult result) {
        // The source from the result names what was pulled, and the same text is used as the
        // report target and in the status line.
        String source = result == null ? "" : result.source();
        String report = gitOperationReport(
                I18n.tr("log.action.git_pull"),
                I18n.tr("log.outcome.success"),
                pathText(directory),
                source,
                gitPullReportDetails(result));
        statusSink.accept(I18n.tr("status.git_pull_success", source));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_PULL,
                    OperationLogOutcome.SUCCESS,
                    pathText(directory),
                    source,
                    I18n.tr("log.git_pull_success", source),
                    "",
                    report);
        }
        if (panel != null) {
            panel.refreshGitOverlay();
        }
        // Success reports open with the information icon; the failure handler reuses this dialog
        // with a warning or error icon.
        showGitPullReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleMergeSuccess(
            GitBranchMergeResult result,
            Consumer<GitBranchList> branchUpdater) {
        // The merge result is taken from the pair built in the worker; the branch list in the same
        // pair goes to the window.
        GitMergeResult mergeResult = result == null ? null : result.mergeResult();
        Path repositoryRoot = mergeResult == null ? null : mergeResult.repositoryRoot();
        String source = mergeResult == null ? "" : mergeResult.sourceBranchName();
        String report = gitOperationReport(
                I18n.tr("log.action.git_merge"),
                I18n.tr("log.outcome.success"),
                pathText(repositoryRoot),
                source,
                gitMergeReportDetails(mergeResult));
        statusSink.accept(I18n.tr("status.git_branch_merge_success", source));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_MERGE,
                    OperationLogOutcome.SUCCESS,
                    pathText(repositoryRoot),
                    source,
                    I18n.tr("log.git_merge_success", source),
                    "",
                    report);
        }
        // The window is updated only with a list read after the merge, and only if one was
        // returned.
        if (result != null && result.branches() != null && branchUpdater != null) {
            branchUpdater.accept(result.branches());
        }
        // The whole panel is refreshed, since a merge can change working-tree files.
        refreshActivePanelRepository(repositoryRoot);
        showGitMergeReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleRebaseSuccess(
            GitBranchRebaseResult result,
            Consumer<GitBranchList> branchUpdater) {
        // The rebase result and the list read afterwards come from the same worker.
        GitRebaseResult rebaseResult = result == null ? null : result.rebaseResult();
        Path repositoryRoot = rebaseResult == null ? null : rebaseResult.repositoryRoot();
        // The upstream branch name serves as the report target and the status argument.
        String upstream = rebaseResult == null ? "" : rebaseResult.upstreamBranchName();
        String report = gitOperationReport(
                I18n.tr("log.action.git_rebase"),
                I18n.tr("log.outcome.success"),
                pathText(repositoryRoot),
                upstream,
                gitRebaseReportDetails(rebaseResult));
        statusSink.accept(I18n.tr("status.git_branch_rebase_success", upstream));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_REBASE,
                    OperationLogOutcome.SUCCESS,
                    pathText(repositoryRoot),
                    upstream,
                    I18n.tr("log.git_rebase_success", upstream),
                    "",
                    report);
        }
        if (result != null && result.branches() != null && branchUpdater != null) {
            branchUpdater.accept(result.branches());
        }
        // The whole panel is refreshed after a rebase.
        refreshActivePanelRepository(repositoryRoot);
        showGitRebaseReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleRevertSuccess(GitRevertOperationResult operationResult,
                                     Consumer<GitHistoryResult> historyUpdater) {
        GitRevertResult result = operationResult == null ? null : operationResult.revertResult();
        Path repositoryRoot = result == null ? null : result.repositoryRoot();
        // The reverted commit's id is cut to at most 8 characters by shortObjectId for status, log
        // and report.
        String target = result == null ? "" : shortObjectId(result.revertedCommitId());
        String report = gitOperationReport(
                I18n.tr("log.action.git_revert"),
                I18n.tr("log.outcome.success"),
                pathText(repositoryRoot),
                target,
                gitRevertReportDetails(result));

        statusSink.accept(I18n.tr("status.git_revert_success", target));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_REVERT,
                    OperationLogOutcome.SUCCESS,
                    pathText(repositoryRoot),
                    target,
                    I18n.tr("log.git_revert_success", target),
                    "",
                    report);
        }

        // The history window is replaced only when the worker returned a reloaded history.
        if (operationResult != null && operationResult.history() != null && historyUpdater != null) {
            historyUpdater.accept(operationResult.history());
        }

        // The whole panel is refreshed, since a revert changes working-tree files.
        refreshActivePanelRepository(repositoryRoot);
        showGitRevertReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleCherryPickSuccess(GitCherryPickOperationResult operationResult,
                                         Consumer<GitHistoryResult> historyUpdater) {
        GitCherryPickResult result = operationResult == null ? null : operationResult.cherryPickResult();
        Path repositoryRoot = result == null ? null : result.repositoryRoot();
        // The picked commit's id is cut to at most 8 characters.
        String target = result == null ? "" : shortObjectId(result.pickedCommitId());
        String report = gitOperationReport(
                I18n.tr("log.action.git_cherry_pick"),
                I18n.tr("log.outcome.success"),
                pathText(repositoryRoot),
                target,
                gitCherryPickReportDetails(result));

        statusSink.accept(I18n.tr("status.git_cherry_pick_success", target));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_CHERRY_PICK,
                    OperationLogOutcome.SUCCESS,
                    pathText(repositoryRoot),
                    target,
                    I18n.tr("log.git_cherry_pick_success", target),
                    "",
                    report);
        }

        // The history reloaded in the same worker replaces the window contents when present.
        if (operationResult != null && operationResult.history() != null && historyUpdater != null) {
            historyUpdater.accept(operationResult.history());
        }

        refreshActivePanelRepository(repositoryRoot);
        showGitCherryPickReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handlePushSuccess(FilePanel panel, Path directory, GitPushResult result) {
        // The destination comes from the push result, or "" when it is null.
        String destination = result == null ? "" : result.destination();
        String report = gitOperationReport(
                I18n.tr("log.action.git_push"),
                I18n.tr("log.outcome.success"),
                pathText(directory),
                destination,
                gitPushReportDetails(result));

        statusSink.accept(I18n.tr("status.git_push_success", destination));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_PUSH,
                    OperationLogOutcome.SUCCESS,
                    pathText(directory),
                    destination,
                    I18n.tr("log.git_push_success", destination),
                    "",
                    report);
        }

        // A push only refreshes the captured panel's overlay, since local files do not change.
        if (panel != null) {
            panel.refreshGitOverlay();
        }
        showGitPushReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleAbortSuccess(Path directory,
                                    GitAbortResult result,
                                    Consumer<GitRepositoryStatus> statusUpdater) {
        // A null result falls back to the directory given to the handler for root and to the
        // unknown-operation label for the name.
        GitAbortOperation operation = result == null ? null : result.operation();
        String operationName = gitOperationName(operation);
        String report = gitOperationReport(
                I18n.tr("log.action.git_abort"),
                I18n.tr("log.outcome.success"),
                pathText(result == null ? directory : result.repositoryRoot()),
                operationName,
                gitAbortReportDetails(result));

        statusSink.accept(I18n.tr("status.git_abort_success", operationName));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_ABORT,
                    OperationLogOutcome.SUCCESS,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    operationName,
                    I18n.tr("log.git_abort_success", operationName),
                    "",
                    report);
        }

        // The window's updater receives result.status() as returned, whenever the result and
        // updater are present.
        if (result != null && statusUpdater != null) {
            statusUpdater.accept(result.status());
        }
        // Only the overlay is refreshed after an abort, using the result's root or the given
        // directory.
        refreshActivePanelGitOverlay(result == null ? directory : result.repositoryRoot());
        showGitAbortReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleContinueSuccess(Path directory,
                                       GitContinueResult result,
                                       Consumer<GitRepositoryStatus> statusUpdater) {
        // Same fallbacks as handleAbortSuccess: directory for root, unknown-operation label for
        // the name.
        GitContinueOperation operation = result == null ? null : result.operation();
        String operationName = gitOperationName(operation);
        String report = gitOperationReport(
                I18n.tr("log.action.git_continue"),
                I18n.tr("log.outcome.success"),
                pathText(result == null ? directory : result.repositoryRoot()),
                operationName,
                gitContinueReportDetails(result));

        statusSink.accept(I18n.tr("status.git_continue_success", operationName));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_CONTINUE,
                    OperationLogOutcome.SUCCESS,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    operationName,
                    I18n.tr("log.git_continue_success", operationName),
                    "",
                    report);
        }

        // The status window is updated from the continue result's status.
        if (result != null && statusUpdater != null) {
            statusUpdater.accept(result.status());
        }
        refreshActivePanelGitOverlay(result == null ? directory : result.repositoryRoot());
        showGitContinueReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The clone failure has no result, so root and remote come from the request; a null request
     * gives empty text for both.
     */
    private void handleCloneFailure(GitCloneRequest request, Throwable failure) {
        // cloneFailureStatus picks the authentication-required status when a
        // GitAuthenticationException appears anywhere in the cause chain.
        statusSink.accept(cloneFailureStatus(failure));
        String message = failureMessage(failure);
        Path targetDirectory = request == null ? null : request.targetDirectory();
        String remoteUri = request == null ? "" : request.remoteUri();
        String report = gitOperationReport(
                I18n.tr("log.action.git_clone"),
                I18n.tr("log.outcome.failure"),
                pathText(targetDirectory),
                remoteUri,
                I18n.tr("git.report.error", message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_CLONE,
                    OperationLogOutcome.FAILURE,
                    pathText(targetDirectory),
                    remoteUri,
                    I18n.tr("log.git_clone_failed", message),
                    "",
                    report);
        }
        // Map.of does not accept null values, so every value here is turned into text, with "" for
        // a null failure; only the exception's simple class name is recorded, with the throwable
        // passed separately.
        DiagnosticsLog.warn("git.clone_failed", Map.of(
                "target", pathText(targetDirectory),
                "remote", remoteUri,
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        // Failure reports use the error icon and the same clone report dialog as success.
        showGitCloneReport(report, JOptionPane.ERROR_MESSAGE);
    }

    private void handleInitFailure(Path directory, Throwable failure) {
        // Init failures always post the same status; there is no authentication variant.
        statusSink.accept(I18n.tr("status.git_init_failed"));
        String message = failureMessage(failure);
        String report = gitOperationReport(
                I18n.tr("log.action.git_init"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                "",
                I18n.tr("git.report.error", message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_INIT,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_init_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.init_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        showGitInitReport(report, JOptionPane.ERROR_MESSAGE);
    }

    private void handlePullFailure(Path directory, Throwable failure) {
        // findCause searches the whole cause chain for a GitPullException, which can carry a
        // partial pull result and a conflicts flag.
        GitPullException pullFailure = findCause(failure, GitPullException.class);
        GitPullResult result = pullFailure == null ? null : pullFailure.result();
        // With conflicts, the status, the logged message and the report's error line all read as
        // the pull-conflicts text instead of the exception message.
        statusSink.accept(pullFailure != null && pullFailure.hasConflicts()
                ? I18n.tr("status.git_pull_conflicts")
                : pullFailureStatus(failure));
        String message = pullFailure != null && pullFailure.hasConflicts()
                ? I18n.tr("status.git_pull_conflicts")
                : failureMessage(failure);
        // The target is the partial result's source, or "" when the failure carries no result.
        String target = result == null ? "" : result.source();
        String report = gitOperationReport(
                I18n.tr("log.action.git_pull"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                target,
                gitPullFailureReportDetails(result, message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_PULL,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    target,
                    I18n.tr("log.git_pull_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.pull_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        // The overlay is refreshed even on failure, so conflict markers or partial changes show in
        // the panel.
        refreshActivePanelGitOverlay(directory);
        // A pull that stopped on conflicts shows a warning icon; any other failure shows an error
        // icon.
        showGitPullReport(
                report,
                pullFailure != null && pullFailure.hasConflicts()
                        ? JOptionPane.WARNING_MESSAGE
                        : JOptionPane.ERROR_MESSAGE);
    }

    private void handleMergeFailure(Path directory, String sourceBranch, Throwable failure) {
        // A GitMergeException anywhere in the cause chain supplies a partial merge result and the
        // conflicts flag.
        GitMergeException mergeFailure = findCause(failure, GitMergeException.class);
        GitMergeResult result = mergeFailure == null ? null : mergeFailure.result();
        boolean hasConflicts = mergeFailure != null && mergeFailure.hasConflicts();
        statusSink.accept(hasConflicts
                ? I18n.tr("status.git_branch_merge_conflicts")
                : I18n.tr("status.git_branch_merge_failed"));
        String message = hasConflicts
                ? I18n.tr("status.git_branch_merge_conflicts")
                : failureMessage(failure);
        // The source prefers the result's branch name, then the name passed in, then "".
        String source = result == null ? (sourceBranch == null ? "" : sourceBranch) : result.sourceBranchName();
        String report = gitOperationReport(
                I18n.tr("log.action.git_merge"),
                I18n.tr("log.outcome.failure"),
                pathText(result == null ? directory : result.repositoryRoot()),
                source,
                gitMergeFailureReportDetails(result, message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_MERGE,
                    OperationLogOutcome.FAILURE,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    source,
                    I18n.tr("log.git_merge_failed", message),
                    "",
                    report);
        }
        // The diagnostics entry uses the directory passed in, while the log and report use the
        // result's root when one exists.
        DiagnosticsLog.warn("git.merge_failed", Map.of(
                "repository", pathText(directory),
                "source", source,
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        // The whole panel is refreshed after a failed merge, from the result's root if present.
        refreshActivePanelRepository(result == null ? directory : result.repositoryRoot());
        // Conflicts give a warning icon, any other failure an error icon.
        showGitMergeReport(report, hasConflicts ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }

    private void handleRebaseFailure(Path directory, String upstreamBranch, Throwable failure) {
        // A GitRebaseException anywhere in the cause chain supplies the partial rebase result and
        // conflicts flag.
        GitRebaseException rebaseFailure = findCause(failure, GitRebaseException.class);
        GitRebaseResult result = rebaseFailure == null ? null : rebaseFailure.result();
        boolean hasConflicts = rebaseFailure != null && rebaseFailure.hasConflicts();
        statusSink.accept(hasConflicts
                ? I18n.tr("status.git_branch_rebase_conflicts")
                : I18n.tr("status.git_branch_rebase_failed"));
        String message = hasConflicts
                ? I18n.tr("status.git_branch_rebase_conflicts")
                : failureMessage(failure);
        // The upstream prefers the result's name, then the name passed in, then "".
        String upstream = result == null ? (upstreamBranch == null ? "" : upstreamBranch) : result.upstreamBranchName();
        String report = gitOperationReport(
                I18n.tr("log.action.git_rebase"),
                I18n.tr("log.outcome.failure"),
                pathText(result == null ? directory : result.repositoryRoot()),
                upstream,
                gitRebaseFailureReportDetails(result, message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_REBASE,
                    OperationLogOutcome.FAILURE,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    upstream,
                    I18n.tr("log.git_rebase_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.rebase_failed", Map.of(
                "repository", pathText(directory),
                "upstream", upstream,
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        refreshActivePanelRepository(result == null ? directory : result.repositoryRoot());
        showGitRebaseReport(report, hasConflicts ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }

    private void handleRevertFailure(Path directory, String commitId, Throwable failure) {
        // A GitRevertException anywhere in the cause chain supplies the partial revert result and
        // conflicts flag.
        GitRevertException revertFailure = findCause(failure, GitRevertException.class);
        GitRevertResult result = revertFailure == null ? null : revertFailure.result();
        boolean hasConflicts = revertFailure != null && revertFailure.hasConflicts();
        statusSink.accept(hasConflicts
                ? I18n.tr("status.git_revert_conflicts")
                : I18n.tr("status.git_revert_failed"));
        String message = hasConflicts
                ? I18n.tr("status.git_revert_conflicts")
                : failureMessage(failure);
        // The target prefers the result's reverted id, otherwise the id passed in, and is cut to 8
        // characters either way.
        String target = result == null ? shortObjectId(commitId) : shortObjectId(result.revertedCommitId());
        String report = gitOperationReport(
                I18n.tr("log.action.git_revert"),
                I18n.tr("log.outcome.failure"),
                pathText(result == null ? directory : result.repositoryRoot()),
                target,
                gitRevertFailureReportDetails(result, message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_REVERT,
                    OperationLogOutcome.FAILURE,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    target,
                    I18n.tr("log.git_revert_failed", message),
                    "",
                    report);
        }
        // The diagnostics entry records the full commit id, not the shortened one.
        DiagnosticsLog.warn("git.revert_failed", Map.of(
                "repository", pathText(directory),
                "commit", commitId == null ? "" : commitId,
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        refreshActivePanelRepository(result == null ? directory : result.repositoryRoot());
        showGitRevertReport(report, hasConflicts ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }

    private void handleCherryPickFailure(Path directory, String commitId, Throwable failure) {
        // Same pattern as revert: a GitCherryPickException in the chain supplies the partial
        // result and conflicts flag.
        GitCherryPickException cherryPickFailure = findCause(failure, GitCherryPickException.class);
        GitCherryPickResult result = cherryPickFailure == null ? null : cherryPickFailure.result();
        boolean hasConflicts = cherryPickFailure != null && cherryPickFailure.hasConflicts();
        statusSink.accept(hasConflicts
                ? I18n.tr("status.git_cherry_pick_conflicts")
                : I18n.tr("status.git_cherry_pick_failed"));
        String message = hasConflicts
                ? I18n.tr("status.git_cherry_pick_conflicts")
                : failureMessage(failure);
        // The target is shortened to 8 characters, from the result's picked id when present.
        String target = result == null ? shortObjectId(commitId) : shortObjectId(result.pickedCommitId());
        String report = gitOperationReport(
                I18n.tr("log.action.git_cherry_pick"),
                I18n.tr("log.outcome.failure"),
                pathText(result == null ? directory : result.repositoryRoot()),
                target,
                gitCherryPickFailureReportDetails(result, message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_CHERRY_PICK,
                    OperationLogOutcome.FAILURE,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    target,
                    I18n.tr("log.git_cherry_pick_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.cherry_pick_failed", Map.of(
                "repository", pathText(directory),
                "commit", commitId == null ? "" : commitId,
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        refreshActivePanelRepository(result == null ? directory : result.repositoryRoot());
        showGitCherryPickReport(report, hasConflicts ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }

    private void handlePushFailure(Path directory, Throwable failure) {
        // pushFailureStatus picks the authentication-required status when a
        // GitAuthenticationException appears in the cause chain.
        statusSink.accept(pushFailureStatus(failure));
        String message = failureMessage(failure);
        // Push failures carry no partial result, so the report has an empty target and only the
        // error line as details.
        String report = gitOperationReport(
                I18n.tr("log.action.git_push"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                "",
                I18n.tr("git.report.error", message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_PUSH,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_push_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.push_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        showGitPushReport(report, JOptionPane.ERROR_MESSAGE);
    }

    private void handleAbortFailure(Path directory, Throwable failure) {
        // Abort failures always post the same status and carry no partial result.
        statusSink.accept(I18n.tr("status.git_abort_failed"));
        String message = failureMessage(failure);
        String report = gitOperationReport(
                I18n.tr("log.action.git_abort"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                "",
                I18n.tr("git.report.error", message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_ABORT,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_abort_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.abort_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        // The overlay is refreshed even after a failed abort.
        refreshActivePanelGitOverlay(directory);
        showGitAbortReport(report, JOptionPane.ERROR_MESSAGE);
    }

    private void handleContinueFailure(Path directory, Throwable failure) {
        // A GitContinueException anywhere in the cause chain supplies the partial continue result
        // and conflicts flag.
        GitContinueException continueFailure = findCause(failure, GitContinueException.class);
        GitContinueResult result = continueFailure == null ? null : continueFailure.result();
        boolean hasConflicts = continueFailure != null && continueFailure.hasConflicts();
        statusSink.accept(hasConflicts
                ? I18n.tr("status.git_continue_conflicts")
                : I18n.tr("status.git_continue_failed"));
        String message = hasConflicts
                ? I18n.tr("status.git_continue_conflicts")
                : failureMessage(failure);
        // The operation name is taken from the partial result only when it has an operation;
        // otherwise the target is "".
        String target = result == null || result.operation() == null ? "" : gitOperationName(result.operation());
        String report = gitOperationReport(
                I18n.tr("log.action.git_continue"),
                I18n.tr("log.outcome.failure"),
                pathText(result == null ? directory : result.repositoryRoot()),
                target,
                gitContinueFailureReportDetails(result, message));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_CONTINUE,
                    OperationLogOutcome.FAILURE,
                    pathText(result == null ? directory : result.repositoryRoot()),
                    target,
                    I18n.tr("log.git_continue_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.continue_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        // The overlay is refreshed from the result's root when present, so resolved or new
        // conflicts show.
        refreshActivePanelGitOverlay(result == null ? directory : result.repositoryRoot());
        showGitContinueReport(report, hasConflicts ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
    }

    private void handleFetchFailure(Path directory, Throwable failure) {
        // fetchFailureStatus picks the authentication-required status when a
        // GitAuthenticationException appears in the cause chain.
        statusSink.accept(fetchFailureStatus(failure));
        String message = failureMessage(failure);
        // As on success, the fetch report is built only for the log, and no dialog is shown.
        if (logService != null) {
            String report = gitOperationReport(
                    I18n.tr("log.action.git_fetch"),
                    I18n.tr("log.outcome.failure"),
                    pathText(directory),
                    "",
                    I18n.tr("git.report.error", message));
            logService.log(
                    "git",
                    OperationLogAction.GIT_FETCH,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_fetch_failed", message),
                    "",
                    report);
        }
        DiagnosticsLog.warn("git.fetch_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
    }

    private void handleBranchFailure(Path directory, Throwable failure) {
        // Branch failures post a status, log diagnostics, refresh the overlay and show the bare
        // failure message; nothing is written to the operation log.
        statusSink.accept(I18n.tr("status.git_branches_failed"));
        String message = failureMessage(failure);
        DiagnosticsLog.warn("git.branches_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        refreshActivePanelGitOverlay(directory);
        dialogService.showMessage(
                parent,
                message,
                I18n.tr("dialog.git_branches_error_title"),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Remote failures follow the same route as branch failures: status, diagnostics, overlay
     * refresh and a message dialog.
     */
    private void handleRemoteFailure(Path directory, Throwable failure) {
        statusSink.accept(I18n.tr("status.git_remotes_failed"));
        String message = failureMessage(failure);
        DiagnosticsLog.warn("git.remotes_failed", Map.of(
                "repository", pathText(directory),
                "error", failure == null ? "" : failure.getClass().getSimpleName()),
                failure);
        refreshActivePanelGitOverlay(directory);
        dialogService.showMessage(
                parent,
                message,
                I18n.tr("dialog.git_remotes_error_title"),
                JOptionPane.ERROR_MESSAGE);
    }

    private void handleStashFailure(Path directory, Throwable error) {
        // A GitStashApplyException anywhere in the chain switches the status to the apply-failed
        // text.
        GitStashApplyException stashApplyError = findCause(error, GitStashApplyException.class);
        statusSink.accept(stashApplyError == null
                ? I18n.tr("status.git_stashes_failed")
                : I18n.tr("status.git_stash_apply_failed"));
        DiagnosticsLog.warn("git.stashes_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        // The whole panel is refreshed on any stash failure, since an apply or pop may have
        // touched files.
        refreshActivePanelRepository(directory);
        // When the apply failure carries a repository status, the status window opens with it
        // instead of an error message, so the user lands on the resulting changes.
        if (stashApplyError != null && stashApplyError.status() != null) {
            showGitStatusDialog(stashApplyError.status());
            return;
        }
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_stashes_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private void handleTagFailure(Path directory, Throwable error) {
        // Tag failures post a status, log diagnostics, refresh the overlay and show the failure
        // message.
        statusSink.accept(I18n.tr("status.git_tags_failed"));
        String message = failureMessage(error);
        DiagnosticsLog.warn("git.tags_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        refreshActivePanelGitOverlay(directory);
        dialogService.showMessage(
                parent,
                message,
                I18n.tr("dialog.git_tags_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private void handleStatusFailure(Path directory, Throwable error) {
        // Status failures are shown only on the status line and in diagnostics; no dialog opens.
        statusSink.accept(I18n.tr("status.git_status_failed"));
        DiagnosticsLog.warn("git.status_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleHistoryFailure(Path directory, Throwable error) {
        // History failures, like status failures, open no dialog.
        statusSink.accept(I18n.tr("status.git_history_failed"));
        DiagnosticsLog.warn("git.history_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleFileHistoryFailure(Path directory, Path path, Throwable error) {
        // The diagnostics entry records both the repository and the file path.
        statusSink.accept(I18n.tr("status.git_file_history_failed"));
        DiagnosticsLog.warn("git.file_history_failed", Map.of(
                "repository", pathText(directory),
                "path", pathText(path),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleBlameFailure(Path directory, Path path, Throwable error) {
        // Blame failures open no dialog.
        statusSink.accept(I18n.tr("status.git_blame_failed"));
        DiagnosticsLog.warn("git.blame_failed", Map.of(
                "repository", pathText(directory),
                "path", pathText(path),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleFileVersionFailure(Path directory, String path, Throwable error) {
        // File-version failures show an error dialog with the failure message in addition to the
        // status and diagnostics.
        statusSink.accept(I18n.tr("status.git_file_version_failed"));
        DiagnosticsLog.warn("git.file_version_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_file_version_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private void handleFileRestoreFailure(Path directory, String path, Throwable error) {
        // Restore failures show an error dialog with the failure message.
        statusSink.accept(I18n.tr("status.git_file_restore_failed"));
        DiagnosticsLog.warn("git.file_restore_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_file_restore_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private void handleDiffFailure(Path directory, String path, Throwable error) {
        // Diff failures are shown only on the status line and in diagnostics.
        statusSink.accept(I18n.tr("status.git_diff_failed"));
        DiagnosticsLog.warn("git.diff_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleConflictDetailsFailure(Path directory, String path, Throwable error) {
        // Conflict-detail failures show the conflict error dialog.
        statusSink.accept(I18n.tr("status.git_conflict_details_failed"));
        DiagnosticsLog.warn("git.conflict_details_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_conflict_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private void handleConflictResolveFailure(Path directory, String path, GitConflictSide side, Throwable error) {
        // The diagnostics entry records the enum name of the chosen side, or "" when none.
        statusSink.accept(I18n.tr("status.git_conflict_resolve_failed"));
        DiagnosticsLog.warn("git.conflict_resolve_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "side", side == null ? "" : side.name(),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_conflict_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    /**
     * Partial-stage failures, during load or hunk staging, show the same partial-stage error
     * dialog.
     */
    private void handlePartialStageFailure(Path directory, String path, Throwable error) {
        statusSink.accept(I18n.tr("status.git_partial_stage_failed"));
        DiagnosticsLog.warn("git.partial_stage_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_partial_stage_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private void handleCommitCompareFailure(
            Path directory,
            GitHistoryCommit oldCommit,
            GitHistoryCommit newCommit,
            Throwable error
    ) {
        // The diagnostics entry records the full ids of both commits, with "" for a missing
        // commit.
        statusSink.accept(I18n.tr("status.git_commit_compare_failed"));
        DiagnosticsLog.warn("git.commit_compare_failed", Map.of(
                "repository", pathText(directory),
                "oldCommit", oldCommit == null ? "" : oldCommit.commitId(),
                "newCommit", newCommit == null ? "" : newCommit.commitId(),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleCompareRefsFailure(
            Path directory,
            String oldRevision,
            String newRevision,
            Throwable error
    ) {
        // Both revisions are recorded, and are "" when the failure happened before any were
        // chosen.
        statusSink.accept(I18n.tr("status.git_compare_refs_failed"));
        DiagnosticsLog.warn("git.compare_refs_failed", Map.of(
                "repository", pathText(directory),
                "oldRevision", oldRevision == null ? "" : oldRevision,
                "newRevision", newRevision == null ? "" : newRevision,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleIndexOperationFailure(Path directory, String path, boolean staged, Throwable error) {
        // The staged argument picks both the status key and the diagnostics key,
        // "git.stage_failed" or "git.unstage_failed".
        statusSink.accept(staged
                ? I18n.tr("status.git_stage_failed")
                : I18n.tr("status.git_unstage_failed"));
        DiagnosticsLog.warn(staged ? "git.stage_failed" : "git.unstage_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleDiscardFailure(Path directory, String path, Throwable error) {
        // Discard failures show an error dialog with the failure message.
        statusSink.accept(I18n.tr("status.git_discard_failed"));
        DiagnosticsLog.warn("git.discard_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_discard_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private void handleIgnoreFailure(Path directory, String path, Throwable error) {
        // Ignore failures show an error dialog with the failure message.
        statusSink.accept(I18n.tr("status.git_ignore_failed"));
        DiagnosticsLog.warn("git.ignore_failed", Map.of(
                "repository", pathText(directory),
                "path", path == null ? "" : path,
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        dialogService.showMessage(
                parent,
                failureMessage(error),
                I18n.tr("dialog.git_ignore_error_title"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    private void handleCommitSuccess(
            GitCommitResult result,
            Consumer<GitRepositoryStatus> statusDialogRefresher
    ) {
        // The short commit id comes from the result, or "" when it is null.
        String shortId = result == null ? "" : result.shortCommitId();
        statusSink.accept(I18n.tr("status.git_commit_success", shortId));
        // The commit report is built only for the log; commits show no report dialog.
        if (logService != null) {
            String report = gitOperationReport(
                    I18n.tr("log.action.git_commit"),
                    I18n.tr("log.outcome.success"),
                    pathText(result == null ? null : result.repositoryRoot()),
                    shortId,
                    gitCommitReportDetails(result)
            );
            logService.log(
                    "git",
                    OperationLogAction.GIT_COMMIT,
                    OperationLogOutcome.SUCCESS,
                    pathText(result == null ? null : result.repositoryRoot()),
                    shortId,
                    I18n.tr("log.git_commit_success", shortId),
                    "",
                    report
            );
        }
        // The status window, when there is one, gets the status returned with the commit.
        if (result != null && statusDialogRefresher != null) {
            statusDialogRefresher.accept(result.status());
        }
        // Only the overlay is refreshed, from the result's root; a null result gives a null root
        // and no refresh.
        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
    }

    private void handleCommitFailure(Path directory, Throwable error) {
        // Commit failures post a status, write the log when available, log diagnostics, and open
        // no dialog.
        statusSink.accept(I18n.tr("status.git_commit_failed"));
        String message = failureMessage(error);
        if (logService != null) {
            String report = gitOperationReport(
                    I18n.tr("log.action.git_commit"),
                    I18n.tr("log.outcome.failure"),
                    pathText(directory),
                    "",
                    I18n.tr("git.report.error", message)
            );
            logService.log(
                    "git",
                    OperationLogAction.GIT_COMMIT,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_commit_failed", message),
                    "",
                    report
            );
        }
        DiagnosticsLog.warn("git.commit_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
    }

    private void handleAmendSuccess(
            GitAmendResult result,
            Consumer<GitRepositoryStatus> statusDialogRefresher
    ) {
        String shortId = result == null ? "" : result.shortCommitId();
        // Unlike commit, the amend report is always built because it is also shown in a dialog.
        String report = gitOperationReport(
                I18n.tr("log.action.git_amend"),
                I18n.tr("log.outcome.success"),
                pathText(result == null ? null : result.repositoryRoot()),
                shortId,
                gitAmendReportDetails(result)
        );
        statusSink.accept(I18n.tr("status.git_amend_success", shortId));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_AMEND,
                    OperationLogOutcome.SUCCESS,
                    pathText(result == null ? null : result.repositoryRoot()),
                    shortId,
                    I18n.tr("log.git_amend_success", shortId),
                    "",
                    report
            );
        }
        // The status window receives the status returned with the amend, when there is a window.
        if (result != null && statusDialogRefresher != null) {
            statusDialogRefresher.accept(result.status());
        }
        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
        showGitAmendReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleAmendFailure(Path directory, Throwable error) {
        statusSink.accept(I18n.tr("status.git_amend_failed"));
        // The amend failure report holds only the error line, since no result exists.
        String message = failureMessage(error);
        String report = gitOperationReport(
                I18n.tr("log.action.git_amend"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                "",
                I18n.tr("git.report.error", message)
        );
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_AMEND,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_amend_failed", message),
                    "",
                    report
            );
        }
        DiagnosticsLog.warn("git.amend_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        showGitAmendReport(report, JOptionPane.ERROR_MESSAGE);
    }

    private void handleUndoLastCommitSuccess(
            GitUndoLastCommitResult result,
            Consumer<GitRepositoryStatus> statusDialogRefresher
    ) {
        // The undo is named by the short id of the previous head, the commit that was undone.
        String shortId = result == null ? "" : result.shortPreviousCommitId();
        String report = gitOperationReport(
                I18n.tr("log.action.git_undo_last_commit"),
                I18n.tr("log.outcome.success"),
                pathText(result == null ? null : result.repositoryRoot()),
                shortId,
                gitUndoLastCommitReportDetails(result)
        );
        statusSink.accept(I18n.tr("status.git_undo_last_commit_success", shortId));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_UNDO_LAST_COMMIT,
                    OperationLogOutcome.SUCCESS,
                    pathText(result == null ? null : result.repositoryRoot()),
                    shortId,
                    I18n.tr("log.git_undo_last_commit_success", shortId),
                    "",
                    report
            );
        }
        // The status window receives the status returned with the undo.
        if (result != null && statusDialogRefresher != null) {
            statusDialogRefresher.accept(result.status());
        }
        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
        showGitUndoLastCommitReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleUndoLastCommitFailure(Path directory, Throwable error) {
        statusSink.accept(I18n.tr("status.git_undo_last_commit_failed"));
        String message = failureMessage(error);
        String report = gitOperationReport(
                I18n.tr("log.action.git_undo_last_commit"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                "",
                I18n.tr("git.report.error", message)
        );
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_UNDO_LAST_COMMIT,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_undo_last_commit_failed", message),
                    "",
                    report
            );
        }
        DiagnosticsLog.warn("git.undo_last_commit_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        showGitUndoLastCommitReport(report, JOptionPane.ERROR_MESSAGE);
    }

    private void handleResetBranchSuccess(
            GitResetResult result,
            Consumer<GitRepositoryStatus> statusDialogRefresher
    ) {
        // The reset is named by the short id of the resulting head.
        String shortId = result == null ? "" : result.shortCommitId();
        String report = gitOperationReport(
                I18n.tr("log.action.git_reset"),
                I18n.tr("log.outcome.success"),
                pathText(result == null ? null : result.repositoryRoot()),
                shortId,
                gitResetReportDetails(result)
        );
        statusSink.accept(I18n.tr("status.git_reset_success", shortId));
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_RESET,
                    OperationLogOutcome.SUCCESS,
                    pathText(result == null ? null : result.repositoryRoot()),
                    shortId,
                    I18n.tr("log.git_reset_success", shortId),
                    "",
                    report
            );
        }
        if (result != null && statusDialogRefresher != null) {
            statusDialogRefresher.accept(result.status());
        }
        // The whole panel and then the overlay are refreshed, since a reset can change both the
        // files and their Git status.
        refreshActivePanelRepository(result == null ? null : result.repositoryRoot());
        refreshActivePanelGitOverlay(result == null ? null : result.repositoryRoot());
        showGitResetReport(report, JOptionPane.INFORMATION_MESSAGE);
    }

    private void handleResetBranchFailure(Path directory, Throwable error) {
        statusSink.accept(I18n.tr("status.git_reset_failed"));
        // Reset failures show the report dialog with the error line only.
        String message = failureMessage(error);
        String report = gitOperationReport(
                I18n.tr("log.action.git_reset"),
                I18n.tr("log.outcome.failure"),
                pathText(directory),
                "",
                I18n.tr("git.report.error", message)
        );
        if (logService != null) {
            logService.log(
                    "git",
                    OperationLogAction.GIT_RESET,
                    OperationLogOutcome.FAILURE,
                    pathText(directory),
                    "",
                    I18n.tr("log.git_reset_failed", message),
                    "",
                    report
            );
        }
        DiagnosticsLog.warn("git.reset_failed", Map.of(
                "repository", pathText(directory),
                "error", error == null ? "" : error.getClass().getSimpleName()
        ), error);
        showGitResetReport(report, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Refreshes only when the active panel shows a local path inside repositoryRoot, comparing
     * absolute normalized paths element by element: with root "/r", "/r/src/.." becomes "/r" and
     * matches, while "/rx" does not.
     */
    private void refreshActivePanelRepository(Path repositoryRoot) {
        FilePanel activePanel = activePanelSupplier.get();
        Path currentPath = currentLocalPath(activePanel);
        if (activePanel == null
                || repositoryRoot == null
                || currentPath == null
                || !currentPath.toAbsolutePath().normalize().startsWith(repositoryRoot.toAbsolutePath().normalize())) {
            return;
        }
        activePanel.refresh();
    }

    /**
     * Uses the same containment test as refreshActivePanelRepository but refreshes only the Git
     * overlay.
     */
    private void refreshActivePanelGitOverlay(Path repositoryRoot) {
        FilePanel activePanel = activePanelSupplier.get();
        Path currentPath = currentLocalPath(activePanel);
        if (activePanel == null
                || repositoryRoot == null
                || currentPath == null
                || !currentPath.toAbsolutePath().normalize().startsWith(repositoryRoot.toAbsolutePath().normalize())) {
            return;
        }
        activePanel.refreshGitOverlay();
    }

    /**
     * Searches the whole cause chain, so an authentication exception wrapped inside another still
     * selects the authentication-required text.
     */
    private String cloneFailureStatus(Throwable error) {
        return findCause(error, GitAuthenticationException.class) == null
                ? I18n.tr("status.git_clone_failed")
                : I18n.tr("status.git_clone_authentication_required");
    }

    private String fetchFailureStatus(Throwable error) {
        return findCause(error, GitAuthenticationException.class) == null
                ? I18n.tr("status.git_fetch_failed")
                : I18n.tr("status.git_fetch_authentication_required");
    }

    private String pullFailureStatus(Throwable error) {
        return findCause(error, GitAuthenticationException.class) == null
                ? I18n.tr("status.git_pull_failed")
                : I18n.tr("status.git_pull_authentication_required");
    }

    private String pushFailureStatus(Throwable error) {
        return findCause(error, GitAuthenticationException.class) == null
                ? I18n.tr("status.git_push_failed")
                : I18n.tr("status.git_push_authentication_required");
    }

    /**
     * A null panel or location gives null, which every entry point treats as unavailable.
     */
    private Path currentLocalPath(FilePanel panel) {
        PanelLocation location = panel == null ? null : panel.getCurrentLocation();
        return location == null ? null : location.localPath();
    }

    /**
     * Returns the worker's underlying exception, or the ExecutionException itself when it has no
     * cause.
     */
    private Throwable workerFailure(ExecutionException error) {
        return error.getCause() == null ? error : error.getCause();
    }

    /**
     * Walks the cause chain from the given throwable and returns the first element of the
     * requested type; a null start or no match returns null.
     */
    private <T extends Throwable> T findCause(Throwable error, Class<T> type) {
        Throwable current = error;
        while (current != null) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            current = current.getCause();
        }
        return null;
    }

    /**
     * A null throwable or a null or blank message gives the localized unknown-error text, so
     * reports and dialogs never show an empty error.
     */
    private String failureMessage(Throwable error) {
        return error == null || error.getMessage() == null || error.getMessage().isBlank()
                ? I18n.tr("error.unknown_error")
                : error.getMessage();
    }

    /**
     * Null paths become "", which report lines and the diagnostics maps accept.
     */
    private String pathText(Path path) {
        return path == null ? "" : path.toString();
    }

    /**
     * Trims, then keeps at most the first 8 characters: a 40-character id becomes its first 8, an
     * id of 6 characters stays whole, and null becomes "".
     */
    private String shortObjectId(String objectId) {
        String text = objectId == null ? "" : objectId.trim();
        return text.length() <= 8 ? text : text.substring(0, 8);
    }

    /**
     * A path with no file name part, such as a root, falls back to the full path text; null gives
     * "".
     */
    private String fileNameText(Path path) {
        Path fileName = path == null ? null : path.getFileName();
        return fileName == null ? pathText(path) : fileName.toString();
    }

    /**
     * Keeps STAGED and PARTIALLY_STAGED entries in their original order, skipping nulls; a null
     * status gives an empty list.
     */
    private List<GitChange> stagedChanges(GitRepositoryStatus status) {
        if (status == null) {
            return List.of();
        }
        return status.changes().stream()
                .filter(change -> change != null)
                .filter(change -> change.kind() == GitStatusKind.STAGED
                        || change.kind() == GitStatusKind.PARTIALLY_STAGED)
                .toList();
    }

    /**
     * Drops null entries and blank paths, then removes duplicates keeping first occurrences:
     * changes with paths "a", "a" and "" give ["a"].
     */
    private List<String> gitPaths(List<GitChange> changes) {
        if (changes == null || changes.isEmpty()) {
            return List.of();
        }
        return changes.stream()
                .filter(change -> change != null && !change.path().isBlank())
                .map(GitChange::path)
                .distinct()
                .toList();
    }

    /**
     * Joins the distinct change paths with ", ", for example "a.txt, b.txt", for failure reports
     * and diagnostics.
     */
    private String changePathText(List<GitChange> changes) {
        return String.join(", ", gitPaths(changes));
    }

    /**
     * Builds the shared report layout: action, outcome and repository lines first, then a target
     * line and the details only when they are non-blank.
     */
    private String gitOperationReport(
            String action,
            String outcome,
            String repository,
            String target,
            String details
    ) {
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.action", action));
        appendReportLine(report, I18n.tr("git.report.outcome", outcome));
        appendReportLine(report, I18n.tr("git.report.repository", repository));
        if (target != null && !target.isBlank()) {
            appendReportLine(report, I18n.tr("git.report.target", target));
        }
        if (details != null && !details.isBlank()) {
            appendReportLine(report, details);
        }
        // trim removes any whitespace left at either end, so the show methods' blank check works
        // on the final text.
        return report.toString().trim();
    }

    /**
     * A null result gives "", which callers' appendReportLine then skips.
     */
    private String gitCloneReportDetails(GitCloneResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.remote", result.remoteUri()));
        appendReportBranchStatus(report, result.status());
        // The remaining-changes count is the size of the status's change list, with 0 when the
        // result has no status.
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    private String gitInitReportDetails(GitInitResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    /**
     * Lists remote, local branch, remote branch, integration mode, updated-ref count and result
     * status, then any conflict paths and the branch status.
     */
    private String gitPullReportDetails(GitPullResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.remote", result.remoteName()));
        appendReportLine(report, I18n.tr("git.report.branch", result.branchName()));
        appendReportLine(report, I18n.tr("git.report.remote_branch", result.remoteBranchName()));
        appendReportLine(report, I18n.tr("git.report.integration", pullModeText(result.mode())));
        appendReportLine(report, I18n.tr("git.report.updated_refs", result.trackingRefUpdateCount()));
        appendReportLine(report, I18n.tr("git.report.result_status", result.resultStatus()));
        appendReportConflictPaths(report, result.conflictPaths());
        appendReportBranchStatus(report, result.status());
        return report.toString().trim();
    }

    /**
     * A null mode is reported as merge; the switch covers both GitPullMode values with no default.
     */
    private static String pullModeText(GitPullMode mode) {
        return switch (mode == null ? GitPullMode.MERGE : mode) {
            case MERGE -> I18n.tr("git.pull_mode.merge");
            case REBASE -> I18n.tr("git.pull_mode.rebase");
        };
    }

    /**
     * With a null result the details part is "", which appendReportLine skips, leaving only the
     * error line.
     */
    private String gitPullFailureReportDetails(GitPullResult result, String message) {
        StringBuilder report = new StringBuilder();
        appendReportLine(report, gitPullReportDetails(result));
        appendReportLine(report, I18n.tr("git.report.error", message));
        return report.toString().trim();
    }

    /**
     * The commit line is added only when the merge produced a non-blank commit id.
     */
    private String gitMergeReportDetails(GitMergeResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.source_branch", result.sourceBranchName()));
        appendReportLine(report, I18n.tr("git.report.target_branch", result.targetBranchName()));
        appendReportLine(report, I18n.tr("git.report.result_status", result.resultStatus()));
        if (!result.commitId().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.commit", result.commitId()));
        }
        appendReportConflictPaths(report, result.conflictPaths());
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    /**
     * Prepends the merge details, when any, before the error line.
     */
    private String gitMergeFailureReportDetails(GitMergeResult result, String message) {
        StringBuilder report = new StringBuilder();
        appendReportLine(report, gitMergeReportDetails(result));
        appendReportLine(report, I18n.tr("git.report.error", message));
        return report.toString().trim();
    }

    /**
     * The upstream is reported under the source-branch label and the rebased branch under the
     * target-branch label.
     */
    private String gitRebaseReportDetails(GitRebaseResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.source_branch", result.upstreamBranchName()));
        appendReportLine(report, I18n.tr("git.report.target_branch", result.rebasedBranchName()));
        appendReportLine(report, I18n.tr("git.report.result_status", result.resultStatus()));
        // The commit line shows the head after the rebase, added only when its id is non-blank.
        if (!result.headCommitId().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.commit", result.headCommitId()));
        }
        appendReportConflictPaths(report, result.conflictPaths());
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    /**
     * Prepends the rebase details, when any, before the error line.
     */
    private String gitRebaseFailureReportDetails(GitRebaseResult result, String message) {
        StringBuilder report = new StringBuilder();
        appendReportLine(report, gitRebaseReportDetails(result));
        appendReportLine(report, I18n.tr("git.report.error", message));
        return report.toString().trim();
    }

    private String gitRevertReportDetails(GitRevertResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.reverted_commit", result.revertedCommitId()));
        // The new revert commit's id is added only when it is non-blank.
        if (!result.revertCommitId().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.revert_commit", result.revertCommitId()));
        }
        appendReportLine(report, I18n.tr("git.report.result_status", result.resultStatus()));
        appendReportConflictPaths(report, result.conflictPaths());
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    /**
     * Prepends the revert details, when any, before the error line.
     */
    private String gitRevertFailureReportDetails(GitRevertResult result, String message) {
        StringBuilder report = new StringBuilder();
        appendReportLine(report, gitRevertReportDetails(result));
        appendReportLine(report, I18n.tr("git.report.error", message));
        return report.toString().trim();
    }

    private String gitCherryPickReportDetails(GitCherryPickResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.picked_commit", result.pickedCommitId()));
        // The new cherry-pick commit's id is added only when it is non-blank.
        if (!result.cherryPickCommitId().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.cherry_pick_commit", result.cherryPickCommitId()));
        }
        appendReportLine(report, I18n.tr("git.report.result_status", result.resultStatus()));
        appendReportConflictPaths(report, result.conflictPaths());
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    /**
     * Prepends the cherry-pick details, when any, before the error line.
     */
    private String gitCherryPickFailureReportDetails(GitCherryPickResult result, String message) {
        StringBuilder report = new StringBuilder();
        appendReportLine(report, gitCherryPickReportDetails(result));
        appendReportLine(report, I18n.tr("git.report.error", message));
        return report.toString().trim();
    }

    /**
     * Push details have no result-status or conflict lines, only the names, the update count and
     * the branch status.
     */
    private String gitPushReportDetails(GitPushResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.remote", result.remoteName()));
        appendReportLine(report, I18n.tr("git.report.branch", result.branchName()));
        appendReportLine(report, I18n.tr("git.report.remote_branch", result.remoteBranchName()));
        appendReportLine(report, I18n.tr("git.report.updated_refs", result.updateCount()));
        appendReportBranchStatus(report, result.status());
        return report.toString().trim();
    }

    /**
     * Lists the full commit id, the branch status and the count of changes still left.
     */
    private String gitCommitReportDetails(GitCommitResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.commit", result.commitId()));
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    /**
     * Lists the replaced commit id, the new commit id, the branch status and the remaining-change
     * count.
     */
    private String gitAmendReportDetails(GitAmendResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.previous_commit", result.previousCommitId()));
        appendReportLine(report, I18n.tr("git.report.commit", result.commitId()));
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    private String gitUndoLastCommitReportDetails(GitUndoLastCommitResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.previous_head", result.previousCommitId()));
        appendReportLine(report, I18n.tr("git.report.new_head", result.commitId()));
        // The reset mode from the undo result is passed to the reset-mode line as it is, without
        // resetModeText.
        appendReportLine(report, I18n.tr("git.report.reset_mode", result.resetMode()));
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    /**
     * Lists the previous and new head ids and the mode through resetModeText, then the branch
     * status and remaining-change count.
     */
    private String gitResetReportDetails(GitResetResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.previous_head", result.previousCommitId()));
        appendReportLine(report, I18n.tr("git.report.new_head", result.commitId()));
        appendReportLine(report, I18n.tr("git.report.reset_mode", resetModeText(result.mode())));
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    /**
     * Builds the confirmation text from target and mode; for HARD, a blank line and a hard-reset
     * warning paragraph follow.
     */
    private String gitResetConfirmMessage(GitResetRequest request) {
        if (request == null) {
            return "";
        }
        String message = I18n.tr(
                "dialog.git_reset_confirm_message",
                request.targetRevision(),
                resetModeText(request.mode()));
        if (request.mode() == GitResetMode.HARD) {
            return message
                    + System.lineSeparator()
                    + System.lineSeparator()
                    + I18n.tr("dialog.git_reset_confirm_hard_warning");
        }
        return message;
    }

    /**
     * A null mode is shown as mixed; the switch covers SOFT, MIXED and HARD with no default.
     */
    private String resetModeText(GitResetMode mode) {
        GitResetMode safeMode = mode == null ? GitResetMode.MIXED : mode;
        return switch (safeMode) {
            case SOFT -> I18n.tr("git.reset.mode.soft");
            case MIXED -> I18n.tr("git.reset.mode.mixed");
            case HARD -> I18n.tr("git.reset.mode.hard");
        };
    }

    /**
     * Only THEIRS maps to the theirs label; any other value, null included, maps to ours.
     */
    private String conflictSideText(GitConflictSide side) {
        return side == GitConflictSide.THEIRS
                ? I18n.tr("git.conflict_side.theirs")
                : I18n.tr("git.conflict_side.ours");
    }

    /**
     * Names the aborted operation, adds its state name only when non-blank, then the branch status
     * and remaining-change count.
     */
    private String gitAbortReportDetails(GitAbortResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.operation", gitOperationName(result.operation())));
        if (result.operation() != null && !result.operation().stateName().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.state", result.operation().stateName()));
        }
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    /**
     * Like abort details, plus result-status and commit lines each added only when non-blank, and
     * any conflict paths.
     */
    private String gitContinueReportDetails(GitContinueResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendReportLine(report, I18n.tr("git.report.operation", gitOperationName(result.operation())));
        if (result.operation() != null && !result.operation().stateName().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.state", result.operation().stateName()));
        }
        if (!result.resultStatus().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.result_status", result.resultStatus()));
        }
        if (!result.commitId().isBlank()) {
            appendReportLine(report, I18n.tr("git.report.commit", result.commitId()));
        }
        appendReportConflictPaths(report, result.conflictPaths());
        appendReportBranchStatus(report, result.status());
        int remainingChanges = result.status() == null ? 0 : result.status().changes().size();
        appendReportLine(report, I18n.tr("git.report.remaining_changes", remainingChanges));
        return report.toString().trim();
    }

    /**
     * Prepends the continue details, when any, before the error line.
     */
    private String gitContinueFailureReportDetails(GitContinueResult result, String message) {
        StringBuilder report = new StringBuilder();
        appendReportLine(report, gitContinueReportDetails(result));
        appendReportLine(report, I18n.tr("git.report.error", message));
        return report.toString().trim();
    }

    /**
     * A null operation gives "", which maps to the unknown-operation label.
     */
    private String gitOperationName(GitAbortOperation operation) {
        return gitOperationName(operation == null ? "" : operation.operationName());
    }

    /**
     * A null operation gives "", which maps to the unknown-operation label.
     */
    private String gitOperationName(GitContinueOperation operation) {
        return gitOperationName(operation == null ? "" : operation.operationName());
    }

    /**
     * Maps "merge", "rebase", "revert" and "cherry-pick" to translated labels; a blank or null
     * name gives the unknown label, and any other name is shown as given.
     */
    private String gitOperationName(String operationName) {
        String safeOperationName = operationName == null ? "" : operationName;
        return switch (safeOperationName) {
            case "merge" -> I18n.tr("git.operation.merge");
            case "rebase" -> I18n.tr("git.operation.rebase");
            case "revert" -> I18n.tr("git.operation.revert");
            case "cherry-pick" -> I18n.tr("git.operation.cherry_pick");
            default -> safeOperationName.isBlank()
                    ? I18n.tr("git.operation.unknown")
                    : safeOperationName;
        };
    }

    /**
     * Adds the branch line, plus upstream, ahead and behind lines only when the branch has an
     * upstream; a null status or branch status adds nothing.
     */
    private void appendReportBranchStatus(StringBuilder report, GitRepositoryStatus status) {
        if (status == null || status.branchStatus() == null) {
            return;
        }
        appendReportLine(report, I18n.tr("git.report.branch", status.branchStatus().branchName()));
        if (status.branchStatus().hasUpstream()) {
            appendReportLine(report, I18n.tr("git.report.upstream", status.branchStatus().upstreamName()));
            appendReportLine(report, I18n.tr("git.report.ahead", status.branchStatus().aheadCount()));
            appendReportLine(report, I18n.tr("git.report.behind", status.branchStatus().behindCount()));
        }
    }

    /**
     * Adds a count line, a header and each path indented by two spaces: ["a", "b"] gives the count
     * 2, the header, "  a" and "  b".
     */
    private void appendReportConflictPaths(StringBuilder report, List<String> conflictPaths) {
        if (conflictPaths == null || conflictPaths.isEmpty()) {
            return;
        }
        appendReportLine(report, I18n.tr("git.report.conflicts", conflictPaths.size()));
        appendReportLine(report, I18n.tr("git.report.conflict_paths"));
        for (String path : conflictPaths) {
            appendReportLine(report, "  " + path);
        }
    }

    /**
     * Skips null and blank lines and puts a line separator only between lines, so a report never
     * starts with an empty line.
     */
    private void appendReportLine(StringBuilder report, String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        if (!report.isEmpty()) {
            report.append(System.lineSeparator());
        }
        report.append(line);
    }

    /**
     * All the report show methods work the same way: a null or blank report opens nothing,
     * otherwise the report opens at GIT_OPERATION_REPORT_SIZE with its own title and the given
     * icon type.
     */
    private void showGitPushReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_push_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitCloneReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_clone_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitInitReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_init_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitPullReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_pull_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitMergeReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_merge_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitRebaseReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_rebase_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitRevertReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_revert_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitCherryPickReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_cherry_pick_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitAmendReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_amend_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitUndoLastCommitReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_undo_last_commit_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitResetReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_reset_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitContinueReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_continue_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    private void showGitAbortReport(String report, int messageType) {
        if (report == null || report.isBlank()) {
            return;
        }
        dialogService.showOperationReport(
                parent,
                report,
                I18n.tr("dialog.git_abort_report_title"),
                messageType,
                GIT_OPERATION_REPORT_SIZE,
                false);
    }

    /**
     * Allows the background lambdas to throw checked exceptions from GitService; instances are
     * passed on as operation::run or run in doInBackground.
     */
    @FunctionalInterface
    private interface GitStatusOperation {
        GitRepositoryStatus run() throws Exception;
    }

    /**
     * Return type of runBranchOperation's work, always a branch list for the window's updater.
     */
    @FunctionalInterface
    private interface GitBranchOperation {
        GitBranchList run() throws Exception;
    }

    /**
     * Return type of runRemoteOperation's work, a remote list for the window's updater.
     */
    @FunctionalInterface
    private interface GitRemoteOperation {
        GitRemoteList run() throws Exception;
    }

    /**
     * Return type of runStashOperation's work, a stash list for the window's updater.
     */
    @FunctionalInterface
    private interface GitStashOperation {
        GitStashList run() throws Exception;
    }

    /**
     * Return type of runTagOperation's work, a tag list for the window's updater.
     */
    @FunctionalInterface
    private interface GitTagOperation {
        GitTagList run() throws Exception;
    }

    /**
     * Lets one background task return both the merge result and the branch list read after it.
     */
    private record GitBranchMergeResult(GitMergeResult mergeResult, GitBranchList branches) {
    }

    /**
     * Lets one background task return both the rebase result and the branch list read after it.
     */
    private record GitBranchRebaseResult(GitRebaseResult rebaseResult, GitBranchList branches) {
    }

    /**
     * Pairs the revert result with the history reloaded in the same worker.
     */
    private record GitRevertOperationResult(
            GitRevertResult revertResult,
            GitHistoryResult history
    ) {
    }

    /**
     * Pairs the cherry-pick result with the history reloaded in the same worker.
     */
    private record GitCherryPickOperationResult(GitCherryPickResult cherryPickResult, GitHistoryResult history) {}

    /**
     * Carries the status and head commit read together before the amend prompt.
     */
    private record GitAmendPreparationResult(
            GitRepositoryStatus status,
            GitHeadCommit head
    ) {
    }

    /**
     * Carries the status and head commit read together before the undo confirmation.
     */
    private record GitUndoLastCommitPreparationResult(
            GitRepositoryStatus status,
            GitHeadCommit head
    ) {
    }
}
