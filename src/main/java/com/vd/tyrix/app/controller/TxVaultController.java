/*
 * Runs five TxVault actions for the file manager: create, status, security-mode change, password
 * change and defragmentation. Each public entry point checks its AtomicBoolean busy flag, resolves
 * a vault from the active FilePanel and usually asks for input through AppDialogService before
 * claiming the flag with compareAndSet. It then builds an ActivityProgressJobRunner through
 * txVaultRunner and submits it to the ActivityJobManager. Inside the job, credentials are built
 * from request passwords and keyfile bytes, and the temporary arrays are zero-filled in finally
 * blocks. The runner's execution-finished hook releases the flag and clears the request, and
 * foreground or background callbacks post status text and show result or error dialogs.
 */
package com.vd.tyrix.app.controller;

import com.vd.txvault.TxVaultCreateOptions;
import com.vd.txvault.TxVaultCredentials;
import com.vd.txvault.TxVaultDefragAnalysis;
import com.vd.txvault.TxVaultDefragOptions;
import com.vd.txvault.TxVaultDefragPlan;
import com.vd.txvault.TxVaultDefragProgress;
import com.vd.txvault.TxVaultDefragResult;
import com.vd.txvault.TxVaultHeaderInfo;
import com.vd.txvault.TxVaultIntegrityReport;
import com.vd.txvault.TxVaultKdfParameters;
import com.vd.txvault.TxVaultSecurityMode;
import com.vd.txvault.TxVaultSizeMode;
import com.vd.txvault.TxVaultStorageReport;
import com.vd.txvault.TxVaultStore;
import com.vd.tyrix.app.activity.ActivityJobContext;
import com.vd.tyrix.app.activity.ActivityJobDefinition;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.TxVaultCreateRequest;
import com.vd.tyrix.app.dialog.TxVaultPasswordChangeRequest;
import com.vd.tyrix.app.dialog.TxVaultSecurityChangeRequest;
import com.vd.tyrix.app.operations.ActivityProgressJobRunner;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.OperationProgress;
import com.vd.tyrix.operations.OperationProgressControl;
import com.vd.tyrix.operations.OperationType;
import com.vd.tyrix.ui.table.FileFormatters;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.TxVaultEntryProvider;
import com.vd.tyrix.vfs.TxVaultStatusReport;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Coordinates TxVault local-filesystem actions while keeping Swing dialog construction inside
 * {@link AppDialogService} and background vault work inside the shared activity-job dispatcher.
 */
public final class TxVaultController {

    /**
     * Sleep interval for TxVaultOptimizationControl.waitIfPaused. A paused defrag rechecks its
     * pause and cancel flags every 50 ms, so resume or cancel takes effect within about that
     * delay.
     */
    private static final int OPTIMIZE_PAUSE_POLL_MILLIS = 50;
    /**
     * Owner component for every dialog this controller opens and for each job runner it builds. It
     * is stored as given and may be null.
     */
    private final Component parent;
    /**
     * Read on each action rather than cached, so every action uses whichever panel is active at
     * that moment. Callers must handle a null panel.
     */
    private final Supplier<FilePanel> activePanelSupplier;
    private final AppDialogService dialogService;
    /**
     * Receives the localized one-line status texts. The completion callbacks call it without null
     * checks, which is why the constructor replaces null with a no-op.
     */
    private final Consumer<String> statusSink;
    private final Runnable refreshPanelsAction;
    private final ActivityJobManager activityJobManager;
    /**
     * Busy flags, one per job family. Each is claimed by compareAndSet in its public entry point
     * and reset only in the finishedAction given to txVaultRunner. While one is set, a repeated
     * request only posts an "already running" status.
     */
    private final AtomicBoolean createRunning = new AtomicBoolean(false);
    private final AtomicBoolean statusRunning = new AtomicBoolean(false);
    /**
     * Shared by the security change and the password change, so only one of those two jobs can run
     * at a time.
     */
    private final AtomicBoolean securityChangeRunning = new AtomicBoolean(false);
    private final AtomicBoolean optimizeRunning = new AtomicBoolean(false);

    /**
     * Creates a TxVault controller with a private activity manager.
     */
    public TxVaultController(Component parent,
            Supplier<FilePanel> activePanelSupplier,
            AppDialogService dialogService,
            Consumer<String> statusSink,
            Runnable refreshPanelsAction) {
        // Delegates with a new ActivityJobManager owned only by this controller.
        this(parent, activePanelSupplier, dialogService, statusSink, refreshPanelsAction, new ActivityJobManager());
    }

    /**
     * Creates a TxVault controller with explicit collaborators. Missing dependencies are defaulted
     * to no-op or private implementations.
     */
    public TxVaultController(Component parent,
            Supplier<FilePanel> activePanelSupplier,
            AppDialogService dialogService,
            Consumer<String> statusSink,
            Runnable refreshPanelsAction,
            ActivityJobManager activityJobManager) {
        this.parent = parent;
        // A null supplier becomes one that returns null. resolveActiveVaultLocation then yields
        // null, so the target-based actions report "no target", and creation falls back to the
        // home directory.
        this.activePanelSupplier = activePanelSupplier == null ? () -> null : activePanelSupplier;
        // A missing dialog service or job manager is replaced with a private instance, so later
        // code never checks these fields for null.
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        // No-op sink and no-op refresh action, so callbacks can call them without checking.
        this.statusSink = statusSink == null ? ignored -> {
        } : statusSink;
        this.refreshPanelsAction = refreshPanelsAction == null ? () -> {
        } : refreshPanelsAction;
        this.activityJobManager = activityJobManager == null ? new ActivityJobManager() : activityJobManager;
    }

    /**
     * Starts the TxVault creation workflow. The credential dialog is shown from this method and the
     * actual vault work runs through a shared activity-job progress runner.
     */
    public void createTxVault() {
        // Early check before the modal dialog opens. The flag is not claimed yet, so a job that
        // finishes while the dialog is open does not block the new request.
        if (createRunning.get()) {
            statusSink.accept(I18n.tr("status.txvault_create_already_running"));
            return;
        }

        // A null request means the user dismissed the dialog. Nothing has been claimed yet, so
        // there is nothing to release.
        TxVaultCreateRequest request = dialogService.promptTxVaultCreate(parent, defaultCreateDirectory());
        if (request == null) {
            return;
        }

        // The flag is claimed only after the dialog closes. If another create started while it was
        // open, no job will own this request, so its secret material is cleared here.
        if (!createRunning.compareAndSet(false, true)) {
            request.clear();
            statusSink.accept(I18n.tr("status.txvault_create_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.txvault_create_started"));
        // From here on, the job's finishedAction owns both resetting createRunning and clearing
        // the request.
        startCreateJob(request);
    }

    /**
     * Starts TxVault status collection for the active panel target, which is either the current
     * panel location or a single selected vault file. On completion a read-only status dialog is
     * displayed.
     */
    public void showTxVaultStatus() {
        if (statusRunning.get()) {
            statusSink.accept(I18n.tr("status.txvault_status_already_running"));
            return;
        }

        // Null when the active panel neither shows a vault nor has exactly one selected item that
        // maps to one. See resolveActiveVaultLocation.
        PanelLocation vaultLocation = resolveActiveVaultLocation();
        if (vaultLocation == null) {
            statusSink.accept(I18n.tr("status.txvault_status_no_target"));
            return;
        }

        // Second check closes the gap between the early get() and this point. Unlike create, no
        // request exists here that would need clearing.
        if (!statusRunning.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.txvault_status_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.txvault_status_started"));
        startStatusJob(vaultLocation);
    }

    /**
     * Lets the user choose a target security mode, optional fixed/variable container mode, and replacement
     * credentials. When the vault has an open session, the dialog also displays storage facts
     * gathered through that session. The change itself runs through the shared background activity
     * job.
     */
    public void changeTxVaultSecurity() {
        if (securityChangeRunning.get()) {
            statusSink.accept(I18n.tr("status.txvault_security_change_already_running"));
            return;
        }

        PanelLocation vaultLocation = resolveActiveVaultLocation();
        if (vaultLocation == null) {
            statusSink.accept(I18n.tr("status.txvault_security_change_no_target"));
            return;
        }

        // The header and optional storage figures are read on the calling thread before the
        // dialog, so the dialog can preselect the current modes and size. Any IOException ends the
        // action with an error dialog before a flag is claimed.
        TxVaultEntryProvider provider = EntryProviders.txVault();
        Path vaultPath;
        TxVaultSecurityMode currentSecurityMode;
        TxVaultSizeMode currentSizeMode;
        long currentFixedOuterSize;
        TxVaultStorageReport currentStorage = null;
        try {
            vaultPath = provider.vaultPath(vaultLocation);
            TxVaultHeaderInfo headerInfo = provider.headerInfo(vaultLocation);
            currentSecurityMode = headerInfo.securityMode();
            currentSizeMode = headerInfo.sizeMode();
            currentFixedOuterSize = headerInfo.fixedOuterSize();
            // Storage is fetched only when the vault already has a sensitive session, so opening
            // this dialog never causes an unlock. Otherwise the dialog receives a null report.
            if (provider.hasSensitiveSession(vaultLocation)) {
                currentStorage = provider.storageReport(vaultLocation);
            }
        } catch (IOException ex) {
            dialogService.showMessage(parent, securityChangeFailureMessage(ex),
                    I18n.tr("dialog.txvault_security_change_title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // defaultSecurityChangeDirectory resolves to the vault's parent folder, or to the create
        // default when the path has no parent.
        TxVaultSecurityChangeRequest request = dialogService.promptTxVaultSecurityChange(parent,
                vaultPath,
                currentSecurityMode,
                currentSizeMode,
                currentFixedOuterSize,
                currentStorage,
                defaultSecurityChangeDirectory(vaultPath));
        if (request == null) {
            return;
        }

        // Losing the race after the dialog means no job takes ownership, so the request is cleared
        // here.
        if (!securityChangeRunning.compareAndSet(false, true)) {
            request.clear();
            statusSink.accept(I18n.tr("status.txvault_security_change_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.txvault_security_change_started"));
        // The header values captured before the dialog go to the job, where
        // sizeModeChangeRequested compares them with the requested size mode.
        startSecurityChangeJob(vaultLocation, currentSecurityMode, currentSizeMode, currentFixedOuterSize,
                request);
    }

    /**
     * Lets the user replace only the unlock password while keeping the existing security mode. The
     * change runs through the shared background activity job, and the request is cleared once the
     * job has finished.
     */
    public void changeTxVaultPassword() {
        if (securityChangeRunning.get()) {
            statusSink.accept(I18n.tr("status.txvault_password_change_already_running"));
            return;
        }

        PanelLocation vaultLocation = resolveActiveVaultLocation();
        if (vaultLocation == null) {
            statusSink.accept(I18n.tr("status.txvault_password_change_no_target"));
            return;
        }

        TxVaultEntryProvider provider = EntryProviders.txVault();
        Path vaultPath;
        TxVaultSecurityMode currentSecurityMode;
        try {
            vaultPath = provider.vaultPath(vaultLocation);
            // Only the security mode is read, because the password change keeps it and needs it
            // only to decide whether a keyfile is part of the credentials.
            currentSecurityMode = provider.headerInfo(vaultLocation).securityMode();
        } catch (IOException ex) {
            dialogService.showMessage(parent, passwordChangeFailureMessage(ex),
                    I18n.tr("dialog.txvault_password_change_title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        TxVaultPasswordChangeRequest request = dialogService.promptTxVaultPasswordChange(parent,
                vaultPath,
                currentSecurityMode,
                defaultSecurityChangeDirectory(vaultPath));
        if (request == null) {
            return;
        }

        // Uses the same flag as the security change, so a password change cannot start while a
        // security change is running, and the reverse.
        if (!securityChangeRunning.compareAndSet(false, true)) {
            request.clear();
            statusSink.accept(I18n.tr("status.txvault_password_change_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.txvault_password_change_started"));
        // The job's finishedAction takes over resetting the flag and clearing the request.
        startPasswordChangeJob(vaultLocation, currentSecurityMode, request);
    }

    /**
     * Confirms and starts defragmentation of the TxVault selected by the active file panel or a
     * selected vault file. The work runs through the shared progress dialog and supports
     * pause/resume/cancel. Fixed-size vaults that lack relocation workspace are planned again with
     * temporary growth allowed.
     */
    public void optimizeTxVault() {
        if (optimizeRunning.get()) {
            statusSink.accept(I18n.tr("status.txvault_optimize_already_running"));
            return;
        }

        PanelLocation vaultLocation = resolveActiveVaultLocation();
        if (vaultLocation == null) {
            statusSink.accept(I18n.tr("status.txvault_optimize_no_target"));
            return;
        }

        // No request exists yet, so losing this race needs no cleanup. The confirmation dialog
        // comes later, from inside the job after planning.
        if (!optimizeRunning.compareAndSet(false, true)) {
            statusSink.accept(I18n.tr("status.txvault_optimize_already_running"));
            return;
        }

        statusSink.accept(I18n.tr("status.txvault_optimize_started"));
        startOptimizeJob(vaultLocation);
    }

    private void startCreateJob(TxVaultCreateRequest request) {
        // Captured on the calling thread so session binding and navigation target the panel that
        // was active when creation started, even if focus moves during the job. A missing panel
        // gives an empty id, which rememberCreatedVaultSession treats as nothing to bind.
        FilePanel targetPanel = activePanelSupplier.get();
        String targetPanelId = targetPanel == null ? "" : targetPanel.panelId();

        // The same title serves as dialog title and error title. The initial progress shows the
        // new vault path with the "started" message before any work.
        var runner = txVaultRunner(
                I18n.tr("dialog.txvault_create_title"),
                I18n.tr("status.txvault_create_started"),
                I18n.tr("dialog.txvault_create_title"),
                progress(request.path(), null, I18n.tr("status.txvault_create_started")),
                executor -> {
                    // Built inside the job because reading an existing keyfile or writing a
                    // generated one is file I/O. createOptions hands ownership of the credentials
                    // to the returned options.
                    TxVaultCreateOptions options = createOptions(request);
                    try {
                        TxVaultStore.create(request.path(), options);
                        // Binding must come before the finally block clears the credentials.
                        // Binding is best-effort, so a failure here does not fail the creation.
                        rememberCreatedVaultSession(request.path(), targetPanelId, options.credentials());
                        return request.path();
                    } finally {
                        // Clears the credentials whether creation succeeded or threw. The request
                        // itself is cleared later in finishedAction.
                        options.credentials().clear();
                    }
                },
                refreshPanelsAction,
                vaultPath -> {
                    // The foreground completion navigates the captured panel to the new vault
                    // right away.
                    navigateToVault(vaultPath, targetPanel);
                    statusSink.accept(I18n.tr("status.txvault_create_success", vaultPath.getFileName()));
                },
                vaultPath -> {
                    // The background variant posts status and wraps navigation in the
                    // ActivityJobOutcome action instead of navigating directly.
                    statusSink.accept(I18n.tr("status.txvault_create_success", vaultPath.getFileName()));
                    return new ActivityJobOutcome(I18n.tr("status.txvault_create_success", vaultPath.getFileName()),
                            () -> navigateToVault(vaultPath, targetPanel));
                },
                error -> {
                    statusSink.accept(I18n.tr("status.txvault_create_failed"));
                    // The error dialog is deferred into the outcome action. The foreground failure
                    // below shows it directly.
                    return new ActivityJobOutcome(I18n.tr("status.txvault_create_failed"),
                            () -> showError(I18n.tr("dialog.txvault_create_title"), createFailureMessage(error)));
                },
                error -> {
                    statusSink.accept(I18n.tr("status.txvault_create_failed"));
                    showError(I18n.tr("dialog.txvault_create_title"), createFailureMessage(error));
                },
                () -> {
                    // Runs after execution finishes, on success and on failure, through the
                    // onExecutionFinished hook. It releases the flag and clears the request's
                    // secrets.
                    createRunning.set(false);
                    request.clear();
                });

        submitTxVaultJob(I18n.tr("dialog.txvault_create_title"), runner);
    }

    /**
     * Collects a read-only status report. It has no initial progress and no panel refresh, and its
     * progress dialog is not forced open at start.
     */
    private void startStatusJob(PanelLocation vaultLocation) {
        var runner = txVaultRunner(
                I18n.tr("dialog.txvault_status_title"),
                I18n.tr("status.txvault_status_started"),
                I18n.tr("dialog.txvault_status_title"),
                null,
                executor -> {
                    TxVaultEntryProvider provider = EntryProviders.txVault();
                    // The vault is unlocked before the first progress update, so status progress
                    // appears only once unlocking has succeeded.
                    provider.ensureUnlocked(vaultLocation);
                    executor.updateProgress(progress(vaultLocation.displayPath(), null,
                            I18n.tr("status.txvault_status_started")));

                    TxVaultStatusReport report = provider.statusReport(vaultLocation);
                    // Copies the four report fields into a private record, so the completion
                    // callbacks carry only what the status dialog needs.
                    return new TxVaultStatusSnapshot(report.vaultPath(), report.securityMode(),
                            report.storage(), report.integrity());
                },
                () -> {
                },
                snapshot -> {
                    statusSink.accept(I18n.tr("status.txvault_status_success"));
                    dialogService.showTxVaultStatus(parent,
                            snapshot.vaultPath(),
                            snapshot.securityMode(),
                            snapshot.storage(),
                            snapshot.integrity());
                },
                snapshot -> {
                    statusSink.accept(I18n.tr("status.txvault_status_success"));
                    return new ActivityJobOutcome(I18n.tr("status.txvault_status_success"),
                            () -> dialogService.showTxVaultStatus(parent,
                                    snapshot.vaultPath(),
                                    snapshot.securityMode(),
                                    snapshot.storage(),
                                    snapshot.integrity()));
                },
                error -> {
                    statusSink.accept(I18n.tr("status.txvault_status_failed"));
                    return new ActivityJobOutcome(I18n.tr("status.txvault_status_failed"),
                            () -> showError(I18n.tr("dialog.txvault_status_title"), statusFailureMessage(error)));
                },
                error -> {
                    statusSink.accept(I18n.tr("status.txvault_status_failed"));
                    showError(I18n.tr("dialog.txvault_status_title"), statusFailureMessage(error));
                },
                () -> statusRunning.set(false));
        runner.setShowProgressDialogImmediately(false);

        submitTxVaultJob(I18n.tr("dialog.txvault_status_title"), runner);
    }

    private void startSecurityChangeJob(PanelLocation vaultLocation,
            TxVaultSecurityMode currentSecurityMode,
            TxVaultSizeMode currentSizeMode,
            long currentFixedOuterSize,
            TxVaultSecurityChangeRequest request) {
        var runner = txVaultRunner(
                I18n.tr("dialog.txvault_security_change_title"),
                I18n.tr("status.txvault_security_change_started"),
                I18n.tr("dialog.txvault_security_change_title"),
                progress(vaultLocation.displayPath(), null, I18n.tr("status.txvault_security_change_started")),
                executor -> {
                    TxVaultEntryProvider provider = EntryProviders.txVault();
                    // Current credentials follow the security mode read from the header before the
                    // dialog, not the mode requested in the dialog.
                    TxVaultCredentials currentCredentials = currentSecurityChangeCredentials(request,
                            currentSecurityMode);
                    TxVaultCredentials newCredentials = null;
                    try {
                        // Verification runs before the new credentials are built. A wrong current
                        // password or keyfile therefore fails before any new keyfile is created on
                        // disk.
                        provider.verifyUnlockCredentials(vaultLocation, currentCredentials);
                        newCredentials = newSecurityChangeCredentials(request);
                        // The size-mode change runs first because it is authenticated with
                        // currentCredentials, which the credential change that follows replaces.
                        if (sizeModeChangeRequested(currentSizeMode, currentFixedOuterSize, request)) {
                            provider.changeSizeMode(vaultLocation,
                                    currentCredentials,
                                    request.sizeMode(),
                                    request.fixedOuterSize());
                        }
                        // Applies the requested security mode and new credentials in one call,
                        // using the verified current credentials.
                        provider.changeUnlockCredentials(vaultLocation,
                                currentCredentials,
                                request.securityMode(),
                                newCredentials);
                        return provider.vaultPath(vaultLocation);
                    } finally {
                        // Clears both credential sets on every path. newCredentials is still null
                        // when verification or its own construction threw.
                        currentCredentials.clear();
                        if (newCredentials != null) {
                            newCredentials.clear();
                        }
                    }
                },
                refreshPanelsAction,
                vaultPath -> statusSink.accept(I18n.tr("status.txvault_security_change_success")),
                vaultPath -> {
                    statusSink.accept(I18n.tr("status.txvault_security_change_success"));
                    // A null outcome action: a successful credential change has no follow-up
                    // dialog.
                    return new ActivityJobOutcome(I18n.tr("status.txvault_security_change_success"), null);
                },
                error -> {
                    statusSink.accept(I18n.tr("status.txvault_security_change_failed"));
                    return new ActivityJobOutcome(I18n.tr("status.txvault_security_change_failed"),
                            () -> showError(I18n.tr("dialog.txvault_security_change_title"),
                                    securityChangeFailureMessage(error)));
                },
                error -> {
                    statusSink.accept(I18n.tr("status.txvault_security_change_failed"));
                    showError(I18n.tr("dialog.txvault_security_change_title"),
                            securityChangeFailureMessage(error));
                },
                () -> {
                    // Releases the shared security flag and clears the request after the job ends,
                    // whatever its result.
                    securityChangeRunning.set(false);
                    request.clear();
                });

        submitTxVaultJob(I18n.tr("dialog.txvault_security_change_title"), runner);
    }

    private void startPasswordChangeJob(PanelLocation vaultLocation,
            TxVaultSecurityMode currentSecurityMode,
            TxVaultPasswordChangeRequest request) {
        var runner = txVaultRunner(
                I18n.tr("dialog.txvault_password_change_title"),
                I18n.tr("status.txvault_password_change_started"),
                I18n.tr("dialog.txvault_password_change_title"),
                progress(vaultLocation.displayPath(), null, I18n.tr("status.txvault_password_change_started")),
                executor -> {
                    TxVaultEntryProvider provider = EntryProviders.txVault();
                    // Built from the request's current password and current keyfile path under the
                    // header's security mode.
                    TxVaultCredentials currentCredentials = currentPasswordChangeCredentials(request,
                            currentSecurityMode);
                    TxVaultCredentials newCredentials = null;
                    try {
                        provider.verifyUnlockCredentials(vaultLocation, currentCredentials);
                        // The new credentials keep the current security mode and reuse the current
                        // keyfile path, so only the password differs.
                        newCredentials = newPasswordChangeCredentials(request, currentSecurityMode);
                        // The current mode is passed as the target mode, so the vault's security
                        // mode stays the same.
                        provider.changeUnlockCredentials(vaultLocation,
                                currentCredentials,
                                currentSecurityMode,
                                newCredentials);
                        return provider.vaultPath(vaultLocation);
                    } finally {
                        currentCredentials.clear();
                        if (newCredentials != null) {
                            newCredentials.clear();
                        }
                    }
                },
                refreshPanelsAction,
                vaultPath -> statusSink.accept(I18n.tr("status.txvault_password_change_success")),
                vaultPath -> {
                    statusSink.accept(I18n.tr("status.txvault_password_change_success"));
                    return new ActivityJobOutcome(I18n.tr("status.txvault_password_change_success"), null);
                },
                error -> {
                    statusSink.accept(I18n.tr("status.txvault_password_change_failed"));
                    return new ActivityJobOutcome(I18n.tr("status.txvault_password_change_failed"),
                            () -> showError(I18n.tr("dialog.txvault_password_change_title"),
                                    passwordChangeFailureMessage(error)));
                },
                error -> {
                    statusSink.accept(I18n.tr("status.txvault_password_change_failed"));
                    showError(I18n.tr("dialog.txvault_password_change_title"),
                            passwordChangeFailureMessage(error));
                },
                () -> {
                    securityChangeRunning.set(false);
                    request.clear();
                });

        submitTxVaultJob(I18n.tr("dialog.txvault_password_change_title"), runner);
    }

    /**
     * Defrag job. It uses the longer txVaultRunner overload with a progress bar and cancel
     * support, and it does not force the progress dialog open at start.
     */
    private void startOptimizeJob(PanelLocation vaultLocation) {
        var runner = txVaultRunner(
                I18n.tr("dialog.txvault_optimize_title"),
                I18n.tr("status.txvault_optimize_started"),
                I18n.tr("dialog.txvault_optimize_title"),
                null,
                true,
                true,
                executor -> {
                    TxVaultEntryProvider provider = EntryProviders.txVault();
                    // Unlock, path and the "before" analysis come first. The analysis is kept in
                    // every snapshot as the baseline for the result messages.
                    provider.ensureUnlocked(vaultLocation);
                    Path vaultPath = provider.vaultPath(vaultLocation);
                    TxVaultDefragAnalysis analysis = provider.analyzeDefrag(vaultLocation);

                    TxVaultDefragOptions defragOptions = TxVaultDefragOptions.defaults();
                    // Plans with default options first. If that plan is not executable only
                    // because a fixed-size vault needs temporary growth, it plans again with
                    // growth allowed. Example: a FIXED plan with requiredTemporaryGrowthBytes
                    // above zero and executable false triggers the growth plan.
                    TxVaultDefragPlan plan = provider.planDefrag(vaultLocation);
                    if (!plan.executable() && fixedWorkspaceLimit(plan)) {
                        // A fixed-size vault without enough workspace is planned again with
                        // temporary growth allowed.
                        TxVaultDefragOptions growthOptions = TxVaultDefragOptions.allowTemporaryGrowth();
                        TxVaultDefragPlan growthPlan = provider.planDefrag(vaultLocation, growthOptions);
                        // The growth plan replaces the default only if it has work. Otherwise the
                        // non-executable default plan stays and becomes a notExecutable snapshot
                        // with the fixed-workspace message.
                        if (growthPlan.hasWork()) {
                            defragOptions = growthOptions;
                            plan = growthPlan;
                        }
                    }
                    // Order of outcomes: no work, then not executable, then user declined. Each
                    // returns a snapshot without a result.
                    if (!plan.hasWork()) {
                        return TxVaultOptimizeSnapshot.noWork(vaultPath, analysis, plan);
                    }
                    if (!plan.executable()) {
                        return TxVaultOptimizeSnapshot.notExecutable(vaultPath, analysis, plan);
                    }
                    // The confirmation dialog is shown from inside the job's work after planning,
                    // so its figures come from the plan actually chosen. Declining yields a
                    // skipped snapshot.
                    if (!confirmOptimize(vaultPath, plan)) {
                        return TxVaultOptimizeSnapshot.skipped(vaultPath, analysis, plan);
                    }

                    // Attaching the control lets the runner's pause and cancel controls reach the
                    // flags that the defrag callback checks.
                    TxVaultOptimizationControl control = new TxVaultOptimizationControl();
                    executor.attachProgressOperations(control);
                    TxVaultDefragResult result = provider.defrag(vaultLocation,
                            defragOptions,
                            progress -> {
                                control.waitIfPaused();
                                executor.updateProgress(defragProgress(vaultLocation.displayPath(), progress));
                                return !control.isCancellationRequested()
                                        && !Thread.currentThread().isInterrupted();
                            });
                    // A completed snapshot holds the result even when the defrag was cancelled or
                    // stopped early. optimizeStatus and optimizeResultMessage tell those cases
                    // apart from the result's flags.
                    return TxVaultOptimizeSnapshot.completed(vaultPath, analysis, plan, result);
                },
                refreshPanelsAction,
                this::showOptimizeResult,
                snapshot -> {
                    statusSink.accept(optimizeStatus(snapshot));
                    return new ActivityJobOutcome(optimizeStatus(snapshot),
                            () -> showOptimizeResult(snapshot));
                },
                error -> {
                    statusSink.accept(I18n.tr("status.txvault_optimize_failed"));
                    return new ActivityJobOutcome(I18n.tr("status.txvault_optimize_failed"),
                            () -> showError(I18n.tr("dialog.txvault_optimize_title"), optimizeFailureMessage(error)));
                },
                error -> {
                    statusSink.accept(I18n.tr("status.txvault_optimize_failed"));
                    showError(I18n.tr("dialog.txvault_optimize_title"), optimizeFailureMessage(error));
                },
                () -> optimizeRunning.set(false));
        runner.setShowProgressDialogImmediately(false);

        submitTxVaultJob(I18n.tr("dialog.txvault_optimize_title"), runner);
    }

    /**
     * Binds the unlocked session of a new vault to the panel that started creation. Without a
     * path, a non-blank panel id or credentials, it does nothing.
     */
    private void rememberCreatedVaultSession(Path vaultPath, String panelId, TxVaultCredentials credentials) {
        if (vaultPath == null || panelId == null || panelId.isBlank() || credentials == null) {
            return;
        }
        try {
            // An IOException is swallowed because the container already exists on disk and only
            // the panel binding is lost.
            EntryProviders.txVault().bindUnlockedLocationToPanel(vaultPath, panelId, credentials);
        } catch (IOException ex) {
            // The container was created; binding the session to the panel is best-effort only.
        }
    }

    /**
     * Shorthand for jobs without a progress bar and without cancel support. Every job except
     * optimize uses it.
     */
    private <T> ActivityProgressJobRunner<T> txVaultRunner(String dialogTitle,
            String runningStatus,
            String errorTitle,
            OperationProgress initialProgress,
            ActivityProgressJobRunner.TaskWork<T> work,
            Runnable refreshAction,
            java.util.function.Consumer<T> foregroundCompletion,
            Function<T, ActivityJobOutcome> backgroundCompletion,
            Function<Exception, ActivityJobOutcome> backgroundFailure,
            java.util.function.Consumer<Exception> foregroundFailure,
            Runnable finishedAction) {
        return txVaultRunner(dialogTitle, runningStatus, errorTitle, initialProgress, false, false, work,
                refreshAction, foregroundCompletion, backgroundCompletion, backgroundFailure, foregroundFailure, finishedAction);
    }

    private <T> ActivityProgressJobRunner<T> txVaultRunner(String dialogTitle,
            String runningStatus,
            String errorTitle,
            OperationProgress initialProgress,
            boolean showProgressBar,
            boolean cancelable,
            ActivityProgressJobRunner.TaskWork<T> work,
            Runnable refreshAction,
            java.util.function.Consumer<T> foregroundCompletion,
            Function<T, ActivityJobOutcome> backgroundCompletion,
            Function<Exception, ActivityJobOutcome> backgroundFailure,
            java.util.function.Consumer<Exception> foregroundFailure,
            Runnable finishedAction) {
        // Wraps the caller's callbacks into the runner's form. The foreground failure receives
        // only the exception and drops the title the runner supplies.
        var runner = new ActivityProgressJobRunner<T>(
                parent,
                refreshAction,
                (title, exception) -> foregroundFailure.accept(exception),
                dialogTitle,
                runningStatus,
                errorTitle,
                showProgressBar,
                executor -> {
                    // Pushes the initial progress, if any, before the work runs, so the dialog
                    // shows the path and message at once.
                    if (initialProgress != null) {
                        executor.updateProgress(initialProgress);
                    }
                    return work.run(executor);
                },
                ignored -> {
                },
                foregroundCompletion,
                backgroundCompletion == null ? null : result -> ActivityProgressJobRunner.TerminalOutcome.completed(
                        backgroundCompletion.apply(result)),
                backgroundFailure == null ? null : error -> ActivityProgressJobRunner.TerminalOutcome.failed(
                        backgroundFailure.apply(error)),
                new ActivityProgressJobRunner.LifecycleHooks() {
                    @Override
                    public void onExecutionFinished(ActivityJobContext jobContext) {
                        // Runs the caller's finishedAction when execution finishes. This is the
                        // only place the busy flags are reset and the requests cleared.
                        finishedAction.run();
                    }
                },
                progress -> progress == null ? null : progress.message());
        // setCancelable returns the runner, so the configured instance is returned directly.
        return runner.setCancelable(cancelable);
    }

    private void submitTxVaultJob(String title, ActivityProgressJobRunner<?> runner) {
        // Every TxVault job is submitted as an OPERATION kind under its dialog title, with
        // runner::start as the job body.
        activityJobManager.submit(new ActivityJobDefinition(
                ActivityJobKind.OPERATION,
                title,
                runner::start));
    }

    /**
     * Converts paths to strings, keeping null as null, and delegates to the string overload.
     */
    private OperationProgress progress(Path source, Path target, String message) {
        return progress(source == null ? null : source.toString(), target == null ? null : target.toString(), message);
    }

    /**
     * A message-only progress with zero counts and byte totals, used for the initial "started"
     * updates.
     */
    private OperationProgress progress(String source, String target, String message) {
        return new OperationProgress(OperationType.RESTORE, source, target,
                0, 0, 0L, 0L, message);
    }

    private OperationProgress defragProgress(String source, TxVaultDefragProgress progress) {
        // Clamps the counts to keep the display consistent. With 0 planned moves or a null
        // progress the total is 1 and the count is 0, shown as 0/1. With 10 planned and 12
        // reported the count is capped, shown as 10/10.
        int totalMoves = Math.max(1, progress == null ? 0 : progress.plannedMoveCount());
        int completedMoves = progress == null ? 0 : Math.min(progress.completedMoveCount(), totalMoves);
        return new OperationProgress(OperationType.RESTORE, source, null, completedMoves, totalMoves,
                0L, 0L, I18n.tr("status.txvault_optimize_progress", completedMoves, totalMoves));
    }

    private boolean confirmOptimize(Path vaultPath, TxVaultDefragPlan plan) {
        // The message arguments are the path, expected recovered bytes, move count, required
        // growth, planned peak size and expected final size, with byte figures formatted by
        // byteText.
        int choice = dialogService.confirm(parent,
                I18n.tr("dialog.txvault_optimize_confirm_message",
                        vaultPath == null ? "" : vaultPath.toString(),
                        byteText(plan.expectedRecoveredBytes()),
                        plan.plannedMoveCount(),
                        byteText(plan.requiredTemporaryGrowthBytes()),
                        byteText(plan.plannedPeakOuterSize()),
                        byteText(plan.expectedFinalOuterSize())),
                I18n.tr("dialog.txvault_optimize_title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Only OK confirms. Cancel or closing the dialog gives a skipped snapshot.
        return choice == JOptionPane.OK_OPTION;
    }

    /**
     * Posts the status line and then shows the detailed result as an information dialog.
     */
    private void showOptimizeResult(TxVaultOptimizeSnapshot snapshot) {
        statusSink.accept(optimizeStatus(snapshot));
        dialogService.showMessage(parent, optimizeResultMessage(snapshot),
                I18n.tr("dialog.txvault_optimize_title"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Checks run in a fixed order: null, skipped, no work and not executable come before the
     * result is read. A result that is neither cancelled nor completed is reported as partial.
     */
    private String optimizeStatus(TxVaultOptimizeSnapshot snapshot) {
        if (snapshot == null) {
            return I18n.tr("status.txvault_optimize_failed");
        }
        if (snapshot.skipped()) {
            return I18n.tr("status.txvault_optimize_skipped");
        }
        if (snapshot.noWork()) {
            return I18n.tr("status.txvault_optimize_no_work");
        }
        if (snapshot.notExecutable()) {
            // A not-executable fixed-size plan that needs growth gets its own message. After the
            // growth replan this means the growth plan had no work.
            if (fixedWorkspaceLimit(snapshot)) {
                return I18n.tr("status.txvault_optimize_not_executable_fixed_workspace");
            }
            return I18n.tr("status.txvault_optimize_not_executable");
        }
        TxVaultDefragResult result = snapshot.result();
        if (result != null && result.cancelled()) {
            return I18n.tr("status.txvault_optimize_cancelled");
        }
        if (result != null && result.completed()) {
            return I18n.tr("status.txvault_optimize_success");
        }
        return I18n.tr("status.txvault_optimize_partial");
    }

    private String optimizeResultMessage(TxVaultOptimizeSnapshot snapshot) {
        // Converts a snapshot into the detailed dialog text, using the same ordering as
        // optimizeStatus.
        if (snapshot == null) {
            return I18n.tr("error.txvault_optimize_failed");
        }
        TxVaultDefragAnalysis before = snapshot.analysisBefore();
        if (snapshot.skipped()) {
            return I18n.tr("dialog.txvault_optimize_skipped");
        }
        if (snapshot.noWork()) {
            // A no-work result reports only the baseline outer size and internal free space.
            return I18n.tr("dialog.txvault_optimize_no_work",
                    byteText(before.outerSize()),
                    byteText(before.internalFreeBytes()));
        }

        TxVaultDefragPlan plan = snapshot.planBefore();
        if (snapshot.notExecutable()) {
            // A not-executable result reports the plan figures: initial size, planned peak,
            // required growth, move count and expected recovery.
            return I18n.tr(fixedWorkspaceLimit(snapshot)
                            ? "dialog.txvault_optimize_not_executable_fixed_workspace"
                            : "dialog.txvault_optimize_not_executable",
                    byteText(plan.initialOuterSize()),
                    byteText(plan.plannedPeakOuterSize()),
                    byteText(plan.requiredTemporaryGrowthBytes()),
                    plan.plannedMoveCount(),
                    byteText(plan.expectedRecoveredBytes()));
        }

        // Result is not null here: noWork() covers a null result when neither flag is set, and the
        // earlier branches return for the flagged cases.
        TxVaultDefragResult result = snapshot.result();
        TxVaultDefragAnalysis after = result.analysisAfter();
        // Clamped at zero so growth is not shown as a negative recovery. For example, 100 MiB
        // before and 120 MiB after yields 0.
        long recoveredOuterBytes = Math.max(0L, before.outerSize() - after.outerSize());
        String messageKey;
        if (result.cancelled()) {
            messageKey = "dialog.txvault_optimize_cancelled";
        } else if (result.completed()) {
            messageKey = "dialog.txvault_optimize_complete";
        } else {
            messageKey = "dialog.txvault_optimize_partial";
        }
        // Cancelled, complete and partial share the same eight arguments and differ only in the
        // message key.
        return I18n.tr(messageKey,
                byteText(before.outerSize()),
                byteText(after.outerSize()),
                byteText(recoveredOuterBytes),
                result.movedExtentCount(),
                byteText(result.movedPlaintextBytes()),
                byteText(after.internalFreeBytes()),
                byteText(plan.plannedPeakOuterSize()),
                byteText(plan.requiredTemporaryGrowthBytes()));
    }

    /**
     * Null-tolerant wrapper that tests the plan stored in the snapshot.
     */
    private boolean fixedWorkspaceLimit(TxVaultOptimizeSnapshot snapshot) {
        TxVaultDefragPlan plan = snapshot == null ? null : snapshot.planBefore();
        return fixedWorkspaceLimit(plan);
    }

    /**
     * True only for a non-executable FIXED plan that needs more than zero bytes of temporary
     * growth. A VARIABLE plan, or a fixed plan needing 0 bytes, gives false.
     */
    private boolean fixedWorkspaceLimit(TxVaultDefragPlan plan) {
        return plan != null && plan.sizeMode() == TxVaultSizeMode.FIXED
                && !plan.executable()
                && plan.requiredTemporaryGrowthBytes() > 0L;
    }

    /**
     * Posted with invokeLater so job callbacks can call it from any thread while the dialog still
     * opens on the Swing event thread.
     */
    private void showError(String title, String message) {
        SwingUtilities.invokeLater(() -> dialogService.showMessage(parent, message, title, JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Builds the creation options from the dialog request. The fixed outer size is kept only for
     * FIXED mode and is 0 otherwise, and the KDF parameters are TxVaultKdfParameters.minimum().
     */
    private static TxVaultCreateOptions createOptions(TxVaultCreateRequest request) throws IOException {
        char[] password = request.password();
        byte[] keyfile = null;
        TxVaultCredentials credentials = null;
        boolean success = false;
        try {
            if (request.securityMode() == TxVaultSecurityMode.SUPER_SECURE) {
                // A keyfile is part of the credentials only in SUPER_SECURE mode. Depending on the
                // request, it is read from disk or newly generated and written.
                keyfile = keyfileMaterial(request);
                credentials = TxVaultCredentials.superSecure(password, keyfile);
            } else {
                credentials = TxVaultCredentials.basic(password);
            }
            TxVaultCreateOptions options = new TxVaultCreateOptions(
                    request.securityMode(),
                    request.sizeMode(),
                    request.sizeMode() == TxVaultSizeMode.FIXED ? request.fixedOuterSize() : 0L,
                    credentials,
                    TxVaultKdfParameters.minimum());
            success = true;
            return options;
        } finally {
            // The local password and keyfile arrays are zeroed on every path after the credential
            // factories return.
            Arrays.fill(password, '\0');
            if (keyfile != null) {
                Arrays.fill(keyfile, (byte) 0);
            }
            // On failure the partly built credentials are cleared. On success they belong to the
            // returned options, which the caller clears.
            if (!success && credentials != null) {
                credentials.clear();
            }
        }
    }

    /**
     * Builds the credentials for the vault's current mode. The keyfile is always read, never
     * created, because createKeyfile is false.
     */
    private static TxVaultCredentials currentSecurityChangeCredentials(
            TxVaultSecurityChangeRequest request,
            TxVaultSecurityMode currentSecurityMode) throws IOException {
        char[] password = request.currentPassword();
        byte[] keyfile = null;
        boolean success = false;
        try {
            TxVaultCredentials credentials;
            if (currentSecurityMode == TxVaultSecurityMode.SUPER_SECURE) {
                keyfile = keyfileMaterial(request.currentKeyfilePath(), false);
                credentials = TxVaultCredentials.superSecure(password, keyfile);
            } else {
                credentials = TxVaultCredentials.basic(password);
            }
            success = true;
            return credentials;
        } finally {
            Arrays.fill(password, '\0');
            if (keyfile != null) {
                Arrays.fill(keyfile, (byte) 0);
            }
            // On failure the whole request is cleared, not only the local arrays, because the job
            // will not reach later steps that use it.
            if (!success) {
                request.clear();
            }
        }
    }

    /**
     * Builds the replacement credentials for the requested security mode. If the request asks for
     * a new keyfile, a file is generated and written at its keyfile path.
     */
    private static TxVaultCredentials newSecurityChangeCredentials(
            TxVaultSecurityChangeRequest request) throws IOException {
        char[] password = request.currentPassword();
        byte[] keyfile = null;
        boolean success = false;
        try {
            TxVaultCredentials credentials;
            if (request.securityMode() == TxVaultSecurityMode.SUPER_SECURE) {
                keyfile = keyfileMaterial(request.keyfilePath(), request.createKeyfile());
                credentials = TxVaultCredentials.superSecure(password, keyfile);
            } else {
                credentials = TxVaultCredentials.basic(password);
            }
            success = true;
            return credentials;
        } finally {
            Arrays.fill(password, '\0');
            if (keyfile != null) {
                Arrays.fill(keyfile, (byte) 0);
            }
            if (!success) {
                request.clear();
            }
        }
    }

    /**
     * Same shape as currentSecurityChangeCredentials, but reads the current password and keyfile
     * path from a password-change request.
     */
    private static TxVaultCredentials currentPasswordChangeCredentials(
            TxVaultPasswordChangeRequest request,
            TxVaultSecurityMode currentSecurityMode) throws IOException {
        char[] password = request.currentPassword();
        byte[] keyfile = null;
        boolean success = false;
        try {
            TxVaultCredentials credentials;
            if (currentSecurityMode == TxVaultSecurityMode.SUPER_SECURE) {
                keyfile = keyfileMaterial(request.currentKeyfilePath(), false);
                credentials = TxVaultCredentials.superSecure(password, keyfile);
            } else {
                credentials = TxVaultCredentials.basic(password);
            }
            success = true;
            return credentials;
        } finally {
            Arrays.fill(password, '\0');
            if (keyfile != null) {
                Arrays.fill(keyfile, (byte) 0);
            }
            if (!success) {
                request.clear();
            }
        }
    }

    /**
     * The keyfile is read from the current keyfile path, so a SUPER_SECURE vault keeps its keyfile
     * and only the password changes.
     */
    private static TxVaultCredentials newPasswordChangeCredentials(
            TxVaultPasswordChangeRequest request,
            TxVaultSecurityMode currentSecurityMode) throws IOException {
        char[] password = request.newPassword();
        byte[] keyfile = null;
        boolean success = false;
        try {
            TxVaultCredentials credentials;
            if (currentSecurityMode == TxVaultSecurityMode.SUPER_SECURE) {
                keyfile = keyfileMaterial(request.currentKeyfilePath(), false);
                credentials = TxVaultCredentials.superSecure(password, keyfile);
            } else {
                credentials = TxVaultCredentials.basic(password);
            }
            success = true;
            return credentials;
        } finally {
            Arrays.fill(password, '\0');
            if (keyfile != null) {
                Arrays.fill(keyfile, (byte) 0);
            }
            if (!success) {
                request.clear();
            }
        }
    }

    /**
     * True when the size mode differs or a FIXED size changes. Example: FIXED 1 GiB to FIXED 2 GiB
     * is true; FIXED 1 GiB to FIXED 1 GiB is false; VARIABLE to VARIABLE is false whatever the
     * request's size field holds.
     */
    private static boolean sizeModeChangeRequested(TxVaultSizeMode currentSizeMode,
            long currentFixedOuterSize,
            TxVaultSecurityChangeRequest request) {
        if (request == null) {
            return false;
        }
        // A null current mode counts as VARIABLE, and a negative fixed size is clamped to 0 before
        // comparing.
        TxVaultSizeMode safeCurrentSizeMode = currentSizeMode == null
                ? TxVaultSizeMode.VARIABLE
                : currentSizeMode;
        long safeCurrentFixedOuterSize = safeCurrentSizeMode == TxVaultSizeMode.FIXED
                ? Math.max(0L, currentFixedOuterSize)
                : 0L;
        if (safeCurrentSizeMode != request.sizeMode()) {
            return true;
        }
        return request.sizeMode() == TxVaultSizeMode.FIXED && safeCurrentFixedOuterSize != request.fixedOuterSize();
    }

    private static byte[] keyfileMaterial(TxVaultCreateRequest request) throws IOException {
        return keyfileMaterial(request.keyfilePath(), request.createKeyfile());
    }

    /**
     * Returns keyfile bytes. A null path is an error, an existing file is read whole, and
     * otherwise new bytes are generated. Read or security errors are rethrown as a localized
     * IOException that keeps the cause.
     */
    private static byte[] keyfileMaterial(Path keyfilePath, boolean createKeyfile) throws IOException {
        if (keyfilePath == null) {
            throw new IOException(I18n.tr("error.txvault_keyfile_missing"));
        }
        if (!createKeyfile) {
            try {
                return Files.readAllBytes(keyfilePath);
            } catch (IOException | SecurityException ex) {
                throw new IOException(I18n.tr("error.txvault_keyfile_read_failed"), ex);
            }
        }

        byte[] generated = TxVaultStore.generateKeyfile();
        try {
            // Missing parent directories are created first. CREATE_NEW makes the write fail rather
            // than overwrite an existing file, and that failure surfaces as the write-failed
            // error.
            Path parent = keyfilePath.toAbsolutePath().normalize().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.write(keyfilePath, generated,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE);
            return generated;
        } catch (IOException | SecurityException ex) {
            // Generated bytes are zeroed only on failure. On success the caller receives them and
            // zeroes them in its own finally block.
            Arrays.fill(generated, (byte) 0);
            throw new IOException(I18n.tr("error.txvault_keyfile_write_failed"), ex);
        }
    }

    /**
     * Uses the active panel's local directory when it has one, otherwise the user.home property,
     * or "." if that is unset, made absolute and normalized.
     */
    private Path defaultCreateDirectory() {
        FilePanel activePanel = activePanelSupplier.get();
        PanelLocation location = activePanel == null ? null : activePanel.getCurrentLocation();
        Path localPath = localDirectory(location);
        if (localPath != null) {
            return localPath;
        }
        return Path.of(System.getProperty("user.home", ".")).toAbsolutePath().normalize();
    }

    /**
     * A vault path with a parent uses that folder. Otherwise it falls back to the create default.
     */
    private Path defaultSecurityChangeDirectory(Path vaultPath) {
        if (vaultPath != null && vaultPath.getParent() != null) {
            return vaultPath.getParent();
        }
        return defaultCreateDirectory();
    }

    /**
     * Only locations of the local provider with a local path qualify. A directory path is used as
     * is, and a file path yields its parent folder.
     */
    private static Path localDirectory(PanelLocation location) {
        if (location == null
                || !EntryProviders.local().id().equals(location.providerId())
                || location.localPath() == null) {
            return null;
        }
        Path path = location.localPath().toAbsolutePath().normalize();
        if (Files.isDirectory(path)) {
            return path;
        }
        return path.getParent();
    }

    /**
     * Looks in three places in order: the panel's current location when it is inside a vault, then
     * the single selected item's navigation target if it is a vault location, then the selected
     * item's path treated as a vault file.
     */
    private PanelLocation resolveActiveVaultLocation() {
        FilePanel activePanel = activePanelSupplier.get();
        if (activePanel == null) {
            return null;
        }
        PanelLocation currentLocation = activePanel.getCurrentLocation();
        if (currentLocation != null && currentLocation.provider() == EntryProviders.txVault()) {
            return bindVaultLocationToActivePanel(activePanel, currentLocation);
        }

        List<FileItem> targets = activePanel.getOperationTargetItems();
        // Zero or several selected items give no target, so the action is not applied to an
        // arbitrary item.
        if (targets.size() != 1) {
            return null;
        }
        FileItem target = targets.get(0);
        PanelLocation navigationTarget = target.navigationTarget();
        if (navigationTarget != null && navigationTarget.provider() == EntryProviders.txVault()) {
            return bindVaultLocationToActivePanel(activePanel, navigationTarget);
        }
        // Falls back to the item's plain path. locationForVault may return null, and a null
        // location passes through the bind step unchanged.
        Path path = target.path();
        PanelLocation vaultLocation = path == null ? null : EntryProviders.txVault().locationForVault(path);
        return bindVaultLocationToActivePanel(activePanel, vaultLocation);
    }

    /**
     * Ties the vault location to the active panel's id. A null location or one from another
     * provider comes back unchanged, and a binding IOException returns the unbound location.
     */
    private PanelLocation bindVaultLocationToActivePanel(FilePanel activePanel, PanelLocation vaultLocation) {
        if (activePanel == null
                || vaultLocation == null
                || vaultLocation.provider() != EntryProviders.txVault()) {
            return vaultLocation;
        }
        try {
            return EntryProviders.txVault().bindLocationToPanel(vaultLocation, activePanel.panelId());
        } catch (IOException ex) {
            return vaultLocation;
        }
    }

    private void navigateToVault(Path vaultPath) {
        navigateToVault(vaultPath, null);
    }

    /**
     * Navigates the preferred panel to the vault, falling back to the active panel when no
     * preferred panel is given.
     */
    private void navigateToVault(Path vaultPath, FilePanel preferredPanel) {
        // Resolves the vault location freshly from the path. Nothing happens when there is no
        // panel or no location.
        FilePanel activePanel = activePanelSupplier.get();
        FilePanel targetPanel = preferredPanel == null ? activePanel : preferredPanel;
        PanelLocation vaultLocation = EntryProviders.txVault().locationForVault(vaultPath);
        if (targetPanel != null && vaultLocation != null) {
            targetPanel.navigateToLocation(vaultLocation);
        }
    }

    /**
     * Wraps the mapped detail text in the create-specific key when it is present. The four failure
     * helpers below follow the same pattern with their own keys.
     */
    private static String createFailureMessage(Throwable failure) {
        String message = txVaultDetailMessage(failure);
        if (message != null && !message.isBlank()) {
            return I18n.tr("error.txvault_create_failed_with_detail", message);
        }
        return I18n.tr("error.txvault_create_failed");
    }

    private static String statusFailureMessage(Throwable failure) {
        String message = txVaultDetailMessage(failure);
        if (message != null && !message.isBlank()) {
            return I18n.tr("error.txvault_status_failed_with_detail", message);
        }
        return I18n.tr("error.txvault_status_failed");
    }

    private static String securityChangeFailureMessage(Throwable failure) {
        String message = txVaultDetailMessage(failure);
        if (message != null && !message.isBlank()) {
            return I18n.tr("error.txvault_security_change_failed_with_detail", message);
        }
        return I18n.tr("error.txvault_security_change_failed");
    }

    private static String passwordChangeFailureMessage(Throwable failure) {
        String message = txVaultDetailMessage(failure);
        if (message != null && !message.isBlank()) {
            return I18n.tr("error.txvault_password_change_failed_with_detail", message);
        }
        return I18n.tr("error.txvault_password_change_failed");
    }

    private static String optimizeFailureMessage(Throwable failure) {
        String message = txVaultDetailMessage(failure);
        if (message != null && !message.isBlank()) {
            return I18n.tr("error.txvault_optimize_failed_with_detail", message);
        }
        return I18n.tr("error.txvault_optimize_failed");
    }

    /**
     * Translates known store messages by exact text and returns any other message unchanged.
     * Example: "TxVault store is closed." becomes error.txvault_store_closed, while an unknown
     * message is shown raw. A null or blank message returns null, which leads callers to the
     * generic message.
     */
    private static String txVaultDetailMessage(Throwable failure) {
        if (failure == null || failure.getMessage() == null || failure.getMessage().isBlank()) {
            return null;
        }

        String message = failure.getMessage();
        return switch (message) {
            case "The encrypted container could not be opened." -> I18n.tr("error.txvault_open_failed");
            case "TxVault path is missing." -> I18n.tr("error.txvault_path_missing");
            case "TxVault parent path is missing." -> I18n.tr("error.txvault_parent_missing");
            case "No valid TxVault header found." -> I18n.tr("error.txvault_header_invalid");
            case "Fixed TxVault size is too small." -> I18n.tr("error.txvault_fixed_size_too_small");
            case "Fixed TxVault size cannot be smaller than the currently referenced container data." ->
                    I18n.tr("error.txvault_fixed_size_below_current");
            case "Atomic TxVault creation is not supported on this filesystem." ->
                    I18n.tr("error.txvault_atomic_creation_not_supported");
            case "TxVault entry is not a file." -> I18n.tr("error.txvault_entry_not_file");
            case "TxVault entry does not exist." -> I18n.tr("error.txvault_entry_not_found");
            case "TxVault path is not a directory." -> I18n.tr("error.txvault_path_not_directory");
            case "TxVault entry already exists." -> I18n.tr("error.txvault_entry_exists");
            case "Cannot delete TxVault root." -> I18n.tr("error.txvault_root_delete_not_supported");
            case "Cannot rename TxVault root." -> I18n.tr("error.txvault_root_rename_not_supported");
            case "Cannot move TxVault root." -> I18n.tr("error.txvault_root_move_not_supported");
            case "Cannot move a TxVault directory into itself." ->
                    I18n.tr("error.txvault_move_directory_into_itself");
            case "Invalid TxVault item name." -> I18n.tr("error.txvault_item_name_invalid");
            case "Not enough free space in fixed-size TxVault container." ->
                    I18n.tr("error.txvault_fixed_container_full");
            case "Super-secure TxVault mode requires a keyfile." -> I18n.tr("error.txvault_keyfile_missing");
            case "Basic TxVault mode does not accept a keyfile." ->
                    I18n.tr("error.txvault_basic_mode_rejects_keyfile");
            case "TxVault store is closed." -> I18n.tr("error.txvault_store_closed");
            default -> message;
        };
    }

    /**
     * Shows the formatted size followed by the exact byte count, with the count clamped at zero.
     * For -5 the parenthesized part reads "(0 B)".
     */
    private static String byteText(long bytes) {
        return FileFormatters.formatSize(bytes) + " (" + Math.max(0L, bytes) + " B)";
    }

    /**
     * Carries the status report fields from the job thread to the completion callbacks.
     */
    private record TxVaultStatusSnapshot(
            Path vaultPath,
            TxVaultSecurityMode securityMode,
            TxVaultStorageReport storage,
            TxVaultIntegrityReport integrity) {
    }

    /**
     * Encodes four outcomes. skipped and notExecutable are explicit flags, completed is the only
     * case with a non-null result, and no-work is what remains.
     */
    private record TxVaultOptimizeSnapshot(
            Path vaultPath,
            TxVaultDefragAnalysis analysisBefore,
            TxVaultDefragPlan planBefore,
            TxVaultDefragResult result,
            boolean skipped,
            boolean notExecutable) {

        static TxVaultOptimizeSnapshot noWork(Path vaultPath, TxVaultDefragAnalysis analysis, TxVaultDefragPlan plan) {
            return new TxVaultOptimizeSnapshot(vaultPath, analysis, plan, null, false, false);
        }

        static TxVaultOptimizeSnapshot skipped(Path vaultPath, TxVaultDefragAnalysis analysis, TxVaultDefragPlan plan) {
            return new TxVaultOptimizeSnapshot(vaultPath, analysis, plan, null, true, false);
        }

        static TxVaultOptimizeSnapshot notExecutable(Path vaultPath, TxVaultDefragAnalysis analysis, TxVaultDefragPlan plan) {
            return new TxVaultOptimizeSnapshot(vaultPath, analysis, plan, null, false, true);
        }

        static TxVaultOptimizeSnapshot completed(Path vaultPath,
                TxVaultDefragAnalysis analysisBefore,
                TxVaultDefragPlan planBefore,
                TxVaultDefragResult result) {
            return new TxVaultOptimizeSnapshot(vaultPath, analysisBefore, planBefore, result, false, false);
        }

        /**
         * Derived rather than stored: no result and neither flag set.
         */
        boolean noWork() {
            return result == null && !skipped && !notExecutable;
        }
    }

    /**
     * Pause and cancel state shared between the progress controls and the defrag callback. Both
     * fields are volatile so a change made by one thread is seen by the polling thread.
     */
    private static final class TxVaultOptimizationControl implements OperationProgressControl {
        private volatile boolean paused;
        private volatile boolean cancellationRequested;

        @Override
        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        @Override
        public boolean isPaused() {
            return paused;
        }

        @Override
        public void resetPauseState() {
            // Clears both flags, so a reused control starts neither paused nor cancelled.
            paused = false;
            cancellationRequested = false;
        }

        @Override
        public void requestCancel() {
            // Also clears paused, so a job blocked in waitIfPaused leaves its loop and the
            // callback then reports cancellation.
            cancellationRequested = true;
            paused = false;
        }

        @Override
        public boolean isCancellationRequested() {
            return cancellationRequested;
        }

        private void waitIfPaused() throws IOException {
            // Blocks the defrag thread while paused and not cancelled, polling every
            // OPTIMIZE_PAUSE_POLL_MILLIS.
            while (paused && !cancellationRequested) {
                try {
                    Thread.sleep(OPTIMIZE_PAUSE_POLL_MILLIS);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag, marks cancellation and throws, so the defrag
                    // stops with the localized cancellation text.
                    Thread.currentThread().interrupt();
                    cancellationRequested = true;
                    throw new IOException(I18n.tr("status.txvault_optimize_cancelled"), ex);
                }
            }
        }
    }
}
