/*
 * Connects a file panel to a remote location, or opens an SSH terminal, from either the connection
 * dialog or a saved connection spec. Each attempt opens a remote session log and builds a
 * `ConnectionAttemptResult`. The connect call runs on a `SwingWorker` while a modal progress
 * dialog blocks the caller. Any `IOException` is sorted into an authentication, timeout or general
 * connection failure. The outcome goes to the operation log, then either the panel navigates to
 * the new location or an error is shown or fed back into the dialog. Disconnecting logs the event
 * and moves the panel back to its remembered local location, or to the user's home directory.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.app.dialog.RemoteConnectionDialog;
import com.vd.tyrix.app.dialog.RemoteConnectionPanel;
import com.vd.tyrix.app.operations.OperationLogAction;
import com.vd.tyrix.app.operations.OperationLogOutcome;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.remote.RemoteConnectionLogSink;
import com.vd.tyrix.remote.RemoteConnectionSpec;
import com.vd.tyrix.remote.SavedRemoteConnection;
import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.ssh.SshSavedConnection;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.FtpConnectionSpec;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.S3ConnectionSpec;
import com.vd.tyrix.vfs.SftpConnectionSpec;
import com.vd.tyrix.vfs.SmbConnectionSpec;
import com.vd.tyrix.vfs.WebDavConnectionSpec;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Holds no mutable state of its own: every field is set once in the constructor, and each public
 * entry point runs its whole prompt, connect, log and navigate sequence within one call.
 */
final class RemoteConnectionFlow {
    private final JFrame parentFrame;
    private final AppDialogService dialogService;
    private final LocationNavigator locationNavigator;
    private final OperationLogService operationLogService;
    private final RemoteSessionLogService remoteSessionLogService;
    private final SavedConnectionService savedConnectionService;
    private final SshTerminalLauncher sshTerminalLauncher;

    RemoteConnectionFlow(
            JFrame parentFrame,
            AppDialogService dialogService,
            LocationNavigator locationNavigator,
            OperationLogService operationLogService,
            RemoteSessionLogService remoteSessionLogService,
            SavedConnectionService savedConnectionService,
            SshTerminalLauncher sshTerminalLauncher
    ) {
        this.parentFrame = parentFrame;
        this.dialogService = dialogService;
        this.locationNavigator = locationNavigator;
        this.operationLogService = operationLogService;
        this.remoteSessionLogService = remoteSessionLogService;
        this.savedConnectionService = savedConnectionService;
        // A null launcher is replaced by `SshTerminalLauncher.UNSUPPORTED`, so the SSH paths below
        // call the launcher without null checks and report its `IOException` like any other open
        // failure.
        this.sshTerminalLauncher = sshTerminalLauncher == null ? SshTerminalLauncher.UNSUPPORTED : sshTerminalLauncher;
    }

    /**
     * Loops on the dialog until the user cancels or an attempt ends the flow. An authentication
     * failure re-prompts with feedback on the password field and shows no message box. Timeout and
     * connection failures show an error box and then re-prompt with the values the user entered.
     * Success logs the connect and navigates `activePanel`.
     */
    void connectToRemote(FilePanel activePanel) {
        if (activePanel == null) {
            return;
        }
        // Captured before any navigation so the log records where the panel was when the connect
        // started, or "" when it had no location.
        String sourceDisplayPath = currentLocationDisplayPath(activePanel);

        // Seeds only the first prompt; after a failure `initialState` is replaced so the dialog
        // reopens with the user's last input instead of these defaults.
        RemoteConnectionDialog.DialogState initialState = savedConnectionService.initialDialogState(activePanel);
        while (true) {
            RemoteConnectionDialog.DialogState dialogState = savedConnectionService.prompter().prompt(parentFrame, initialState);
            if (dialogState == null) {
                return;
            }

            RemoteConnectionDialog.Protocol protocol = dialogState.protocol();

            ConnectionAttemptResult attempt = attemptConnection(dialogState, protocol, activePanel);
            if (attempt.authenticationError() != null) {
                logRemoteConnectionAttempt(attempt, sourceDisplayPath, RemoteConnectionFailureKind.AUTHENTICATION);
                // Keeps every field the user typed and only adds a protocol-specific retry message
                // aimed at the password field.
                initialState = dialogState.withPromptFeedback(
                        protocol,
                        RemoteConnectionDialog.PromptFeedback.password(authenticationRetryMessage(protocol))
                );
                continue;
            }
            if (attempt.timeoutError() != null) {
                logRemoteConnectionAttempt(attempt, sourceDisplayPath, RemoteConnectionFailureKind.TIMEOUT);
                showRemoteConnectionError(protocol, RemoteConnectionFailureKind.TIMEOUT, attempt.timeoutError());
                initialState = dialogState;
                continue;
            }
            if (attempt.connectionError() != null) {
                logRemoteConnectionAttempt(attempt, sourceDisplayPath, RemoteConnectionFailureKind.CONNECTION);
                showRemoteConnectionError(protocol, RemoteConnectionFailureKind.CONNECTION, attempt.connectionError());
                initialState = dialogState;
                continue;
            }
            // The error checks above never fire for SSH, because `attemptConnection` returns a
            // success for SSH without connecting. SSH is handed to the terminal launcher here and
            // is neither logged nor navigated.
            if (protocol == RemoteConnectionDialog.Protocol.SSH) {
                openSshTerminal(dialogState.sshState());
                return;
            }
            // Reached when the support's `connect` finished without an `IOException` but returned
            // no location; the flow ends with an error box instead of re-prompting.
            if (attempt.location() == null) {
                dialogService.showMessage(parentFrame, I18n.tr(invalidConnectionKey(protocol)), I18n.tr("dialog.remote_connection_title"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            logRemoteConnectionAttempt(attempt, sourceDisplayPath, null);
            // Recorded before navigating away so `disconnectRemote` can later return the panel to
            // this local location.
            activePanel.rememberLastLocalLocation();
            locationNavigator.navigate(activePanel, attempt.location());
            return;
        }
    }

    /**
     * Prompts with a dialog that opens on the SSH protocol and repeats until the user cancels or
     * confirms an SSH entry. If another protocol is confirmed, the prompt reopens with a general
     * "invalid SSH connection" message.
     */
    void openSshTerminalFromDialog() {
        RemoteConnectionDialog.DialogState initialState = sshInitialDialogState();
        while (true) {
            RemoteConnectionDialog.DialogState dialogState = savedConnectionService.sshPrompter().prompt(parentFrame, initialState);
            if (dialogState == null) {
                return;
            }
            if (dialogState.protocol() == RemoteConnectionDialog.Protocol.SSH) {
                openSshTerminal(dialogState.sshState());
                return;
            }
            initialState = dialogState.withPromptFeedback(
                    dialogState.protocol(),
                    new RemoteConnectionDialog.PromptFeedback(
                            I18n.tr("error.invalid_ssh_connection"),
                            RemoteConnectionDialog.FeedbackTarget.GENERAL
                    )
            );
        }
    }

    /**
     * Acts only when the panel shows one of the six remote providers listed here; local or other
     * locations are left untouched.
     */
    void disconnectRemote(FilePanel activePanel) {
        if (activePanel == null || activePanel.getCurrentLocation() == null) {
            return;
        }

        String providerId = activePanel.getCurrentLocation().providerId();
        if (Objects.equals(providerId, EntryProviders.ftp().id())
                || Objects.equals(providerId, EntryProviders.ftps().id())
                || Objects.equals(providerId, EntryProviders.sftp().id())
                || Objects.equals(providerId, EntryProviders.smb().id())
                || Objects.equals(providerId, EntryProviders.webDav().id())
                || Objects.equals(providerId, EntryProviders.s3().id())) {
            disconnectRemote(activePanel, providerId);
        }
    }

    /**
     * This and the following `connectToSaved*` methods pair a saved spec with its protocol support
     * object and return true only when the panel navigated.
     */
    boolean connectToSavedFtp(FilePanel activePanel, FtpConnectionSpec spec) {
        return connectToSavedRemote(activePanel, spec, savedConnectionService.ftpSupport());
    }

    boolean connectToSavedFtps(FilePanel activePanel, FtpConnectionSpec spec) {
        return connectToSavedRemote(activePanel, spec, savedConnectionService.ftpsSupport());
    }

    boolean connectToSavedSftp(FilePanel activePanel, SftpConnectionSpec spec) {
        return connectToSavedRemote(activePanel, spec, savedConnectionService.sftpSupport());
    }

    boolean connectToSavedSmb(FilePanel activePanel, SmbConnectionSpec spec) {
        return connectToSavedRemote(activePanel, spec, savedConnectionService.smbSupport());
    }

    boolean connectToSavedWebDav(FilePanel activePanel, WebDavConnectionSpec spec) {
        return connectToSavedRemote(activePanel, spec, savedConnectionService.webDavSupport());
    }

    boolean connectToSavedS3(FilePanel activePanel, S3ConnectionSpec spec) {
        return connectToSavedRemote(activePanel, spec, savedConnectionService.s3Support());
    }

    /**
     * Opens a terminal from the spec alone; returns false for a null spec or when the launcher
     * throws.
     */
    boolean openSavedSshTerminal(SshConnectionSpec spec) {
        if (spec == null) {
            return false;
        }
        return openSshTerminal(spec);
    }

    /**
     * A blank or null id falls back to the spec-only path. Otherwise the launcher gets both the
     * saved id and the spec, and an `IOException` is shown in an error box rather than thrown.
     */
    boolean openSavedSshTerminal(String connectionId, SshConnectionSpec fallbackSpec) {
        if (connectionId == null || connectionId.isBlank()) {
            return openSavedSshTerminal(fallbackSpec);
        }
        try {
            sshTerminalLauncher.openSavedConnection(connectionId, fallbackSpec);
            return true;
        } catch (IOException ex) {
            showSshTerminalOpenError(ex);
            return false;
        }
    }

    /**
     * Same classification as `connectToRemote`, but with no retry. Every failure, authentication
     * included, shows an error box and returns false, because there is no dialog to send feedback
     * to.
     */
    private <SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>> boolean connectToSavedRemote(
            FilePanel activePanel,
            SPEC spec,
            RemoteProtocolSupport<SPEC, ACCOUNT> support
    ) {
        if (activePanel == null || spec == null || support == null) {
            return false;
        }

        String sourceDisplayPath = currentLocationDisplayPath(activePanel);
        ConnectionAttemptResult attempt = attemptConnection(spec, support, activePanel);
        if (attempt.authenticationError() != null) {
            logRemoteConnectionAttempt(attempt, sourceDisplayPath, RemoteConnectionFailureKind.AUTHENTICATION);
            showRemoteConnectionError(support.protocol(), RemoteConnectionFailureKind.AUTHENTICATION, attempt.authenticationError());
            return false;
        }
        if (attempt.timeoutError() != null) {
            logRemoteConnectionAttempt(attempt, sourceDisplayPath, RemoteConnectionFailureKind.TIMEOUT);
            showRemoteConnectionError(support.protocol(), RemoteConnectionFailureKind.TIMEOUT, attempt.timeoutError());
            return false;
        }
        if (attempt.connectionError() != null) {
            logRemoteConnectionAttempt(attempt, sourceDisplayPath, RemoteConnectionFailureKind.CONNECTION);
            showRemoteConnectionError(support.protocol(), RemoteConnectionFailureKind.CONNECTION, attempt.connectionError());
            return false;
        }
        if (attempt.location() == null) {
            dialogService.showMessage(parentFrame, I18n.tr(support.invalidConnectionKey()), I18n.tr("dialog.remote_connection_title"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        logRemoteConnectionAttempt(attempt, sourceDisplayPath, null);
        activePanel.rememberLastLocalLocation();
        locationNavigator.navigate(activePanel, attempt.location());
        return true;
    }

    /**
     * Re-checks that the panel still shows `providerId`. The fallback is the panel's last local
     * location, or the user's home directory when none was remembered.
     */
    private void disconnectRemote(FilePanel activePanel, String providerId) {
        PanelLocation currentLocation = activePanel.getCurrentLocation();
        if (currentLocation == null || !Objects.equals(currentLocation.providerId(), providerId)) {
            return;
        }

        PanelLocation fallback = activePanel.lastLocalLocation();
        if (fallback == null) {
            fallback = EntryProviders.local().locationForPath(Path.of(System.getProperty("user.home")));
        }
        // If the local provider yields no location for the home path, nothing is logged and the
        // panel stays connected.
        if (fallback != null) {
            // The details reference comes from the provider of the location being left, so the
            // disconnect log entry links to that session's details.
            String detailsRef = currentLocation.provider().detailsRef(currentLocation);
            operationLogService.log(
                    providerId,
                    OperationLogAction.DISCONNECT,
                    OperationLogOutcome.SUCCESS,
                    currentLocation.displayPath(),
                    fallback.displayPath(),
                    I18n.tr("log.remote_disconnected", currentLocation.displayPath()),
                    detailsRef
            );
            // Released before navigating so the remote location is let go of before the panel
            // moves to `fallback`.
            activePanel.releaseCurrentLocation();
            locationNavigator.navigate(activePanel, fallback);
        }
    }

    /**
     * Picks the per-protocol state and support object from the dialog state. SSH is not connected
     * here: it yields a success with no location and an endpoint built from the SSH URI, and the
     * caller opens a terminal instead.
     */
    private ConnectionAttemptResult attemptConnection(
            RemoteConnectionDialog.DialogState dialogState,
            RemoteConnectionDialog.Protocol protocol,
            FilePanel activePanel
    ) {
        return switch (protocol) {
            case FTP -> attemptConnection(dialogState.ftpState(), savedConnectionService.ftpSupport(), activePanel);
            case FTPS -> attemptConnection(dialogState.ftpsState(), savedConnectionService.ftpsSupport(), activePanel);
            case SFTP -> attemptConnection(dialogState.sftpState(), savedConnectionService.sftpSupport(), activePanel);
            case SSH -> ConnectionAttemptResult.success(null, "ssh", sshEndpoint(dialogState.sshState().spec()), "");
            case SMB -> attemptConnection(dialogState.smbState(), savedConnectionService.smbSupport(), activePanel);
            case WEBDAV -> attemptConnection(dialogState.webDavState(), savedConnectionService.webDavSupport(), activePanel);
            case S3 -> attemptConnection(dialogState.s3State(), savedConnectionService.s3Support(), activePanel);
        };
    }

    private <SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>> ConnectionAttemptResult attemptConnection(
            RemoteConnectionPanel.DialogState<SPEC, ACCOUNT> dialogState,
            RemoteProtocolSupport<SPEC, ACCOUNT> support,
            FilePanel activePanel
    ) {
        return attemptConnection(dialogState.spec(), support, activePanel);
    }

    /**
     * The location factory is applied to the spec before connecting only to label the attempt. Its
     * display path becomes the endpoint, or the protocol name when it is null or blank; for
     * example, a factory returning null for an FTP spec gives the endpoint "FTP". A session log is
     * started under that endpoint before the connect runs.
     */
    private <SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>> ConnectionAttemptResult attemptConnection(
            SPEC spec,
            RemoteProtocolSupport<SPEC, ACCOUNT> support,
            FilePanel activePanel
    ) {
        String host = spec.host();
        PanelLocation attemptedLocation = support.locationFactory().apply(spec);
        String endpoint = attemptedLocation == null || attemptedLocation.displayPath() == null
                || attemptedLocation.displayPath().isBlank()
                ? support.protocol().name()
                : attemptedLocation.displayPath();
        String detailsRef = remoteSessionLogService.startSession(support.providerId(), endpoint);
        RemoteConnectionLogSink logSink = remoteSessionLogService.sinkFor(detailsRef);
        return attemptConnection(
                I18n.tr("dialog.remote_connection_title"),
                I18n.tr(support.connectingMessageKey(), host == null || host.isBlank() ? support.protocol().name() : host),
                () -> {
                    // Runs inside the worker. The session log is completed on a runtime exception
                    // or any unsucceeded result, and left open only when a location was obtained.
                    ConnectionAttemptResult result;
                    try {
                        result = connectRemote(
                                spec,
                                support,
                                activePanel.panelId(),
                                support.authenticationType(),
                                support.timeoutType(),
                                logSink,
                                endpoint,
                                support.providerId(),
                                detailsRef
                        );
                    } catch (RuntimeException ex) {
                        remoteSessionLogService.completeSession(detailsRef);
                        throw ex;
                    }
                    if (!result.succeeded()) {
                        remoteSessionLogService.completeSession(detailsRef);
                    }
                    return result;
                }
        );
    }

    /**
     * Calls the support's `connect` and wraps its location. Caught `IOException`s are classified
     * against the two exception classes: authentication is tested first, so an exception that is
     * an instance of both classes counts as an authentication failure. Any other `IOException`
     * becomes a connection failure, and runtime exceptions propagate to the caller.
     */
    private <SPEC extends RemoteConnectionSpec, ACCOUNT extends SavedRemoteConnection<SPEC>> ConnectionAttemptResult connectRemote(
            SPEC spec,
            RemoteProtocolSupport<SPEC, ACCOUNT> support,
            String panelId,
            Class<? extends IOException> authenticationType,
            Class<? extends IOException> timeoutType,
            RemoteConnectionLogSink logSink,
            String endpoint,
            String providerId,
            String detailsRef
    ) {
        try {
            return ConnectionAttemptResult.success(support.connect(spec, panelId, detailsRef, logSink), providerId, endpoint, detailsRef);
        } catch (IOException ex) {
            if (authenticationType.isInstance(ex)) {
                return ConnectionAttemptResult.authenticationError(ex, providerId, endpoint, detailsRef);
            }
            if (timeoutType.isInstance(ex)) {
                return ConnectionAttemptResult.timeoutError(ex, providerId, endpoint, detailsRef);
            }
            return ConnectionAttemptResult.connectionError(ex, providerId, endpoint, detailsRef);
        }
    }

    /**
     * Without a parent frame the verifier runs on the calling thread with no progress dialog.
     * Otherwise it runs in a `SwingWorker`, and `showDialog` blocks on the modal dialog until
     * `done` hides it, after which the stored result is read.
     */
    private ConnectionAttemptResult attemptConnection(String title, String message, RemoteConnectionVerifier verifier) {
        if (parentFrame == null) {
            return verifier.verify();
        }

        AtomicReference<ConnectionAttemptResult> resultRef = new AtomicReference<>();
        ConnectingDialog progressDialog = ConnectingDialog.create(parentFrame, title, message);

        SwingWorker<ConnectionAttemptResult, Void> worker = new SwingWorker<>() {
            @Override
            protected ConnectionAttemptResult doInBackground() {
                return verifier.verify();
            }

            @Override
            protected void done() {
                try {
                    // `done` runs on the event dispatch thread once `doInBackground` has finished,
                    // so `get` returns at once with the verifier's result or its failure.
                    resultRef.set(get());
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that was cleared when `InterruptedException` was
                    // thrown, then reports the attempt as an interrupted connection failure.
                    Thread.currentThread().interrupt();
                    resultRef.set(ConnectionAttemptResult.connectionError(new IOException(I18n.tr("error.remote_connection_attempt_interrupted"), ex)));
                } catch (ExecutionException ex) {
                    // A runtime exception rethrown by the verifier arrives here wrapped. It
                    // becomes a connection error with provider id "app" and empty endpoint and
                    // details reference, since the original attempt's values are not available
                    // here.
                    Throwable cause = ex.getCause();
                    if (cause instanceof IOException ioEx) {
                        resultRef.set(ConnectionAttemptResult.connectionError(ioEx));
                    } else {
                        resultRef.set(ConnectionAttemptResult.connectionError(new IOException(cause == null ? ex.getMessage() : cause.getMessage(), cause)));
                    }
                } finally {
                    // The dialog is closed whatever `get` produced, so the blocked `showDialog`
                    // call returns.
                    progressDialog.close();
                }
            }
        };
        worker.execute();
        progressDialog.showDialog();

        // Null when the modal dialog returned without `done` having stored a result; this is
        // reported as an interrupted attempt rather than returning null.
        ConnectionAttemptResult result = resultRef.get();
        return result == null
                ? ConnectionAttemptResult.connectionError(new IOException(I18n.tr("error.remote_connection_attempt_interrupted")))
                : result;
    }

    /**
     * A null `failureKind` records a successful connect from `sourceDisplayPath` to the endpoint.
     * Otherwise the error matching the kind is logged as a failure.
     */
    private void logRemoteConnectionAttempt(ConnectionAttemptResult attempt, String sourceDisplayPath, RemoteConnectionFailureKind failureKind) {
        if (attempt == null) {
            return;
        }
        if (failureKind == null) {
            operationLogService.log(
                    attempt.providerId(),
                    OperationLogAction.CONNECT,
                    OperationLogOutcome.SUCCESS,
                    sourceDisplayPath,
                    attempt.endpoint(),
                    I18n.tr("log.remote_connected", attempt.endpoint()),
                    attempt.detailsRef()
            );
            return;
        }

        IOException error = switch (failureKind) {
            case AUTHENTICATION -> attempt.authenticationError();
            case TIMEOUT -> attempt.timeoutError();
            case CONNECTION -> attempt.connectionError();
        };
        // When the root cause gives no readable detail, the "_without_details" variant of the key
        // is used with the endpoint only. For example, a timeout whose deepest cause has a blank
        // message is logged with "log.remote_timeout_without_details".
        String detail = userFacingRootCauseMessage(error);
        String messageKey = switch (failureKind) {
            case AUTHENTICATION -> "log.remote_auth_failed";
            case TIMEOUT -> "log.remote_timeout";
            case CONNECTION -> "log.remote_connect_failed";
        };
        String message = detail == null
                ? I18n.tr(messageKey + "_without_details", attempt.endpoint())
                : I18n.tr(messageKey, attempt.endpoint(), detail);
        operationLogService.log(
                attempt.providerId(),
                OperationLogAction.CONNECT,
                OperationLogOutcome.FAILURE,
                sourceDisplayPath,
                attempt.endpoint(),
                message,
                attempt.detailsRef()
        );
    }

    /**
     * Builds the message key from protocol and failure kind, for example SMB with TIMEOUT gives
     * "error.smb_connection_timed_out". The "_without_details" variant is used when the root cause
     * has no readable message.
     */
    private void showRemoteConnectionError(RemoteConnectionDialog.Protocol protocol, RemoteConnectionFailureKind failureKind, IOException error) {
        String messageKey = switch (protocol) {
            case FTP -> switch (failureKind) {
                case AUTHENTICATION -> "error.ftp_authentication_failed";
                case TIMEOUT -> "error.ftp_connection_timed_out";
                case CONNECTION -> "error.ftp_connection_failed";
            };
            case FTPS -> switch (failureKind) {
                case AUTHENTICATION -> "error.ftps_authentication_failed";
                case TIMEOUT -> "error.ftps_connection_timed_out";
                case CONNECTION -> "error.ftps_connection_failed";
            };
            case SFTP -> switch (failureKind) {
                case AUTHENTICATION -> "error.sftp_authentication_failed";
                case TIMEOUT -> "error.sftp_connection_timed_out";
                case CONNECTION -> "error.sftp_connection_failed";
            };
            case SSH -> switch (failureKind) {
                case AUTHENTICATION -> "error.ssh_authentication_failed";
                case TIMEOUT -> "error.ssh_connection_timed_out";
                case CONNECTION -> "error.ssh_connection_failed";
            };
            case SMB -> switch (failureKind) {
                case AUTHENTICATION -> "error.smb_authentication_failed";
                case TIMEOUT -> "error.smb_connection_timed_out";
                case CONNECTION -> "error.smb_connection_failed";
            };
            case WEBDAV -> switch (failureKind) {
                case AUTHENTICATION -> "error.webdav_authentication_failed";
                case TIMEOUT -> "error.webdav_connection_timed_out";
                case CONNECTION -> "error.webdav_connection_failed";
            };
            case S3 -> switch (failureKind) {
                case AUTHENTICATION -> "error.s3_authentication_failed";
                case TIMEOUT -> "error.s3_connection_timed_out";
                case CONNECTION -> "error.s3_connection_failed";
            };
        };

        String detail = userFacingRootCauseMessage(error);
        String message = detail == null
                ? I18n.tr(messageKey + "_without_details")
                : I18n.tr(messageKey, detail);
        dialogService.showMessage(parentFrame, message, I18n.tr("dialog.remote_connection_title"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Text for the password-field feedback shown when `connectToRemote` re-prompts after an
     * authentication failure.
     */
    private static String authenticationRetryMessage(RemoteConnectionDialog.Protocol protocol) {
        String key = switch (protocol) {
            case FTP -> "error.ftp_authentication_retry";
            case FTPS -> "error.ftps_authentication_retry";
            case SFTP -> "error.sftp_authentication_retry";
            case SSH -> "error.ssh_authentication_retry";
            case SMB -> "error.smb_authentication_retry";
            case WEBDAV -> "error.webdav_authentication_retry";
            case S3 -> "error.s3_authentication_retry";
        };
        return I18n.tr(key);
    }

    /**
     * SSH has no support object in this flow, so its key is fixed; the other protocols take the
     * key from their support.
     */
    private String invalidConnectionKey(RemoteConnectionDialog.Protocol protocol) {
        return switch (protocol) {
            case FTP -> savedConnectionService.ftpSupport().invalidConnectionKey();
            case FTPS -> savedConnectionService.ftpsSupport().invalidConnectionKey();
            case SFTP -> savedConnectionService.sftpSupport().invalidConnectionKey();
            case SSH -> "error.invalid_ssh_connection";
            case SMB -> savedConnectionService.smbSupport().invalidConnectionKey();
            case WEBDAV -> savedConnectionService.webDavSupport().invalidConnectionKey();
            case S3 -> savedConnectionService.s3Support().invalidConnectionKey();
        };
    }

    /**
     * Opens by saved connection id only when the chosen saved profile was left unedited in the
     * dialog; any edit, or no selection, opens from the spec alone.
     */
    private boolean openSshTerminal(RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection> state) {
        if (state == null) {
            return false;
        }
        String savedConnectionId = matchingUnmodifiedSavedSshConnectionId(state);
        if (savedConnectionId != null) {
            return openSavedSshTerminal(savedConnectionId, state.spec());
        }
        return openSshTerminal(state.spec());
    }

    private boolean openSshTerminal(SshConnectionSpec spec) {
        try {
            sshTerminalLauncher.open(spec);
            return true;
        } catch (IOException ex) {
            showSshTerminalOpenError(ex);
            return false;
        }
    }

    private void showSshTerminalOpenError(IOException ex) {
        dialogService.showMessage(
                parentFrame,
                ex.getMessage() == null || ex.getMessage().isBlank() ? I18n.tr("error.open_terminal_failed_without_details") : ex.getMessage(),
                I18n.tr("dialog.open_terminal_error"),
                JOptionPane.ERROR_MESSAGE
        );
    }

    /**
     * Returns the selected id only if a saved profile with that account id exists and its spec
     * equals the dialog's current spec; otherwise null.
     */
    private static String matchingUnmodifiedSavedSshConnectionId(RemoteConnectionPanel.DialogState<SshConnectionSpec, SshSavedConnection> state) {
        if (state == null || state.selectedConnectionId() == null || state.selectedConnectionId().isBlank()) {
            return null;
        }
        SshConnectionSpec currentSpec = state.spec();
        return state.savedConnections().stream()
                .filter(profile -> state.selectedConnectionId().equals(profile.account().id()))
                .filter(profile -> sameSshConnectionSpec(profile.spec(), currentSpec))
                .map(profile -> profile.account().id())
                .findFirst()
                .orElse(null);
    }

    /**
     * The host is compared ignoring case and the port through `effectivePort`. Username, password,
     * authentication method and private key path must match exactly.
     */
    private static boolean sameSshConnectionSpec(SshConnectionSpec left, SshConnectionSpec right) {
        return left != null
                && right != null
                && left.host().equalsIgnoreCase(right.host())
                && left.effectivePort() == right.effectivePort()
                && left.username().equals(right.username())
                && left.password().equals(right.password())
                && left.authenticationMethod() == right.authenticationMethod()
                && left.privateKeyPath().equals(right.privateKeyPath());
    }

    /**
     * Copies the default dialog state for no panel and only switches the selected protocol to SSH,
     * keeping every protocol's sub-state.
     */
    private RemoteConnectionDialog.DialogState sshInitialDialogState() {
        RemoteConnectionDialog.DialogState initial = savedConnectionService.initialDialogState(null);
        return new RemoteConnectionDialog.DialogState(
                RemoteConnectionDialog.Protocol.SSH,
                initial.ftpState(),
                initial.ftpsState(),
                initial.sftpState(),
                initial.sshState(),
                initial.smbState(),
                initial.webDavState(),
                initial.s3State()
        );
    }

    /**
     * Falls back to "ssh" when there is no spec or no URI, so the SSH result still carries an
     * endpoint.
     */
    private static String sshEndpoint(SshConnectionSpec spec) {
        if (spec == null || spec.toUri() == null) {
            return "ssh";
        }
        return spec.toUri().toString();
    }

    /**
     * Returns "" rather than null so log entries get a non-null source path.
     */
    private static String currentLocationDisplayPath(FilePanel activePanel) {
        if (activePanel == null || activePanel.getCurrentLocation() == null) {
            return "";
        }
        String displayPath = activePanel.getCurrentLocation().displayPath();
        return displayPath == null ? "" : displayPath;
    }

    /**
     * Walks to the deepest cause and returns its trimmed message. It returns null when that
     * message is blank or is only an exception class name. For example, "Connection refused" is
     * kept, while "java.net.UnknownHostException" gives null.
     */
    private static String userFacingRootCauseMessage(Exception exception) {
        Throwable cause = exception;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        if (message == null || message.isBlank()) {
            return null;
        }
        String trimmed = message.trim();
        return isTechnicalExceptionName(trimmed) ? null : trimmed;
    }

    private static boolean isTechnicalExceptionName(String message) {
        // Matches optional dotted package segments followed by a capitalized simple name ending in
        // "Exception" or "Error", with no spaces. So "IOException" and "java.io.IOException"
        // match, but "Read timed out" does not.
        return message.matches("(?:[a-zA-Z_$][\\w$]*\\.)*[A-Z][A-Za-z0-9_$]*(?:Exception|Error)");
    }

    /**
     * The unit of work the progress wrapper runs, either on the calling thread or on the worker
     * thread.
     */
    @FunctionalInterface
    private interface RemoteConnectionVerifier {
        ConnectionAttemptResult verify();
    }

    /**
     * Selects both the log message key and, in `connectToRemote`, whether the user is re-prompted
     * or shown an error box.
     */
    private enum RemoteConnectionFailureKind {
        AUTHENTICATION,
        TIMEOUT,
        CONNECTION
    }

    /**
     * The factory methods below set at most one of the three error fields; a success sets none and
     * carries the connected location.
     */
    private record ConnectionAttemptResult(
            PanelLocation location,
            String providerId,
            String endpoint,
            String detailsRef,
            IOException authenticationError,
            IOException timeoutError,
            IOException connectionError
    ) {
        ConnectionAttemptResult {
            // Missing provider ids become "app" and missing endpoint or details reference become
            // "", so log calls never receive null for these.
            providerId = providerId == null || providerId.isBlank() ? "app" : providerId;
            endpoint = endpoint == null ? "" : endpoint;
            detailsRef = detailsRef == null ? "" : detailsRef;
        }

        static ConnectionAttemptResult success(PanelLocation location, String providerId, String endpoint, String detailsRef) {
            return new ConnectionAttemptResult(location, providerId, endpoint, detailsRef, null, null, null);
        }

        static ConnectionAttemptResult authenticationError(IOException error, String providerId, String endpoint, String detailsRef) {
            return new ConnectionAttemptResult(null, providerId, endpoint, detailsRef, error, null, null);
        }

        static ConnectionAttemptResult timeoutError(IOException error, String providerId, String endpoint, String detailsRef) {
            return new ConnectionAttemptResult(null, providerId, endpoint, detailsRef, null, error, null);
        }

        static ConnectionAttemptResult connectionError(IOException error, String providerId, String endpoint, String detailsRef) {
            return new ConnectionAttemptResult(null, providerId, endpoint, detailsRef, null, null, error);
        }

        static ConnectionAttemptResult connectionError(IOException error) {
            return connectionError(error, "app", "", "");
        }

        /**
         * Requires a location as well as no errors. The SSH result and a `connect` that returned
         * null are therefore not succeeded, which makes the worker complete their session logs.
         */
        boolean succeeded() {
            return location != null && authenticationError == null && timeoutError == null && connectionError == null;
        }
    }

    /**
     * Wraps the modal "connecting" window. Without a parent frame it holds no dialog, and both
     * `showDialog` and `close` do nothing.
     */
    private static final class ConnectingDialog {
        private final JDialog dialog;

        private ConnectingDialog(JDialog dialog) {
            this.dialog = dialog;
        }

        static ConnectingDialog create(JFrame parentFrame, String title, String messageText) {
            if (parentFrame == null) {
                return new ConnectingDialog(null);
            }

            // Modal, so `setVisible(true)` in `showDialog` blocks the caller until `close` hides
            // the dialog.
            JDialog dialog = new JDialog(parentFrame, title, true);
            // The window's close button is ignored, so the dialog goes away only through `close`,
            // after the worker has finished.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            JLabel message = new JLabel(messageText);
            JProgressBar progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);

            JPanel panel = DialogUi.contentPanel(message, DialogUi.progressBarPanel(progressBar), null);
            panel.setPreferredSize(new Dimension(360, 96));
            dialog.setContentPane(panel);
            DialogUi.applyDialogChrome(dialog);
            // Puts the initial focus on the progress bar, since the dialog has no buttons to
            // focus.
            FocusSupport.installDialogFocus(dialog, () -> progressBar);
            dialog.pack();
            dialog.setLocationRelativeTo(parentFrame);
            // Applied after `pack` and centering so a fixed 360 by 96 layout is kept within the
            // screen bounds.
            DialogUi.fitToScreen(dialog);
            return new ConnectingDialog(dialog);
        }

        void showDialog() {
            if (dialog != null) {
                dialog.setVisible(true);
            }
        }

        void close() {
            if (dialog == null) {
                return;
            }
            // Hiding and disposing are posted as a later event on the event dispatch thread
            // instead of being done inside `done`.
            SwingUtilities.invokeLater(() -> {
                dialog.setVisible(false);
                dialog.dispose();
            });
        }
    }
}
