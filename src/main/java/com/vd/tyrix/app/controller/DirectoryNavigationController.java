/*
 * Routes the main window's navigation actions (opening the trash, connecting to and disconnecting
 * from remote locations, and opening SSH terminals) to a LocationNavigator or a
 * RemoteConnectionFlow, acting on whichever file panel is active at call time. The constructors
 * form a chain that fills in defaults and all end in one full constructor. That constructor builds
 * a single SavedConnectionService and hands it to the RemoteConnectionFlow, so both share the same
 * stores, secret store, verifiers and dialog service. Every remote or terminal action first passes
 * a FeatureGuard check, and a null guard lets everything through. Saved panel locations are mapped
 * back to connection specs by matching EntryProviders ids, then dispatched by spec type; static
 * factories adapt EntryProviders to ConnectionVerifier and build stores that keep nothing.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.features.FeatureGuard;
import com.vd.tyrix.app.features.FeatureId;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.remote.RemoteConnectionLogSink;
import com.vd.tyrix.remote.RemoteConnectionSpec;
import com.vd.tyrix.settings.storage.SecretStore;
import com.vd.tyrix.settings.storage.SystemSecretStore;
import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.ssh.SshSavedConnection;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.FtpConnectionSpec;
import com.vd.tyrix.vfs.FtpSavedConnection;
import com.vd.tyrix.vfs.FtpsSavedConnection;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.S3ConnectionSpec;
import com.vd.tyrix.vfs.SftpConnectionSpec;
import com.vd.tyrix.vfs.SftpSavedConnection;
import com.vd.tyrix.vfs.SmbConnectionSpec;
import com.vd.tyrix.vfs.SmbSavedConnection;
import com.vd.tyrix.vfs.WebDavConnectionSpec;
import com.vd.tyrix.vfs.WebDavSavedConnection;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * All fields are final and set once in the full constructor, so the controller's wiring cannot
 * change after construction; only the supplier's answer varies between calls.
 */
public final class DirectoryNavigationController {
    /**
     * Owner window for the trash warning dialog, and also passed to RemoteConnectionFlow as its
     * parent.
     */
    private final JFrame parentFrame;
    /**
     * Read on every call rather than cached, so each action targets whichever panel is active at
     * that moment; it may return null, which openTrash checks for.
     */
    private final Supplier<FilePanel> activePanelSupplier;
    private final AppDialogService dialogService;
    private final LocationNavigator locationNavigator;
    /**
     * The same instance is passed to remoteConnectionFlow and returned by
     * savedConnectionService(), so edits made through the accessor are seen by the connection
     * flow.
     */
    private final SavedConnectionService savedConnectionService;
    private final RemoteConnectionFlow remoteConnectionFlow;
    /**
     * May be null; the three guard helpers treat null as permission for every feature.
     */
    private final FeatureGuard featureGuard;

    /**
     * Simplest public entry point: a fresh OperationLogService and the remote session log service
     * from EntryProviders, with no SSH terminal support and no feature guard.
     */
    public DirectoryNavigationController(JFrame parentFrame,
                                         Supplier<FilePanel> activePanelSupplier) {
        this(parentFrame, activePanelSupplier, new OperationLogService(), EntryProviders.remoteSessionLogs());
    }

    public DirectoryNavigationController(JFrame parentFrame,
                                         Supplier<FilePanel> activePanelSupplier,
                                         OperationLogService operationLogService,
                                         RemoteSessionLogService remoteSessionLogService) {
        // Keeps the caller's log services and adds SshTerminalLauncher.UNSUPPORTED as the terminal
        // launcher.
        this(parentFrame, activePanelSupplier, operationLogService,
                remoteSessionLogService, SshTerminalLauncher.UNSUPPORTED);
    }

    public DirectoryNavigationController(JFrame parentFrame,
                                         Supplier<FilePanel> activePanelSupplier,
                                         OperationLogService operationLogService,
                                         RemoteSessionLogService remoteSessionLogService,
                                         SshTerminalLauncher sshTerminalLauncher) {
        // Passes a null feature guard, so an instance built this way performs no feature checks.
        this(parentFrame, activePanelSupplier, operationLogService,
                remoteSessionLogService, sshTerminalLauncher, null);
    }

    public DirectoryNavigationController(JFrame parentFrame,
                                         Supplier<FilePanel> activePanelSupplier,
                                         OperationLogService operationLogService,
                                         RemoteSessionLogService remoteSessionLogService,
                                         SshTerminalLauncher sshTerminalLauncher,
                                         FeatureGuard featureGuard) {
        // Production wiring: a new dialog service, a null remote connection prompter passed
        // unchanged to SavedConnectionService, the default navigator, the default saved-connection
        // stores for FTP, FTPS, SFTP, SSH, SMB and WebDAV, the system secret store, and verifiers
        // for FTP, FTPS, SFTP, SMB and WebDAV.
        this(
                parentFrame,
                activePanelSupplier,
                new AppDialogService(),
                null,
                LocationNavigator.DEFAULT,
                operationLogService,
                remoteSessionLogService,
                SavedConnectionsStore.ftpDefaults(),
                SavedConnectionsStore.ftpsDefaults(),
                SavedConnectionsStore.sftpDefaults(),
                SavedConnectionsStore.sshDefaults(),
                SavedConnectionsStore.smbDefaults(),
                SavedConnectionsStore.webDavDefaults(),
                SystemSecretStore.DEFAULT,
                ftpVerifier(),
                ftpsVerifier(),
                sftpVerifier(),
                smbVerifier(),
                webDavVerifier(),
                sshTerminalLauncher,
                featureGuard
        );
    }
    /**
     * Package-private form taking only the FTP and SFTP stores and verifiers; it delegates with
     * SshTerminalLauncher.UNSUPPORTED.
     */
    DirectoryNavigationController(JFrame parentFrame,
                                  Supplier<FilePanel> activePanelSupplier,
                                  AppDialogService dialogService,
                                  RemoteConnectionPrompter remoteConnectionPrompter,
                                  LocationNavigator locationNavigator,
                                  OperationLogService operationLogService,
                                  RemoteSessionLogService remoteSessionLogService,
                                  SavedConnectionsStore<FtpConnectionSpec, FtpSavedConnection> ftpSavedConnectionsStore,
                                  SavedConnectionsStore<SftpConnectionSpec, SftpSavedConnection> sftpSavedConnectionsStore,
                                  SecretStore secretStore,
                                  ConnectionVerifier<FtpConnectionSpec> ftpConnectionVerifier,
                                  ConnectionVerifier<SftpConnectionSpec> sftpConnectionVerifier) {
        this(parentFrame, activePanelSupplier, dialogService, remoteConnectionPrompter, locationNavigator,
                operationLogService, remoteSessionLogService, ftpSavedConnectionsStore, sftpSavedConnectionsStore,
                secretStore, ftpConnectionVerifier, sftpConnectionVerifier, SshTerminalLauncher.UNSUPPORTED);
    }

    DirectoryNavigationController(JFrame parentFrame,
                                  Supplier<FilePanel> activePanelSupplier,
                                  AppDialogService dialogService,
                                  RemoteConnectionPrompter remoteConnectionPrompter,
                                  LocationNavigator locationNavigator,
                                  OperationLogService operationLogService,
                                  RemoteSessionLogService remoteSessionLogService,
                                  SavedConnectionsStore<FtpConnectionSpec, FtpSavedConnection> ftpSavedConnectionsStore,
                                  SavedConnectionsStore<SftpConnectionSpec, SftpSavedConnection> sftpSavedConnectionsStore,
                                  SecretStore secretStore,
                                  ConnectionVerifier<FtpConnectionSpec> ftpConnectionVerifier,
                                  ConnectionVerifier<SftpConnectionSpec> sftpConnectionVerifier,
                                  SshTerminalLauncher sshTerminalLauncher) {
        // Fills the FTPS and SSH store slots with stores that keep nothing, uses ftpsVerifier()
        // for FTPS, and passes null for the SMB and WebDAV stores and verifiers and for the
        // feature guard, all of which reach SavedConnectionService unchanged.
        this(parentFrame, activePanelSupplier, dialogService, remoteConnectionPrompter, locationNavigator,
                operationLogService, remoteSessionLogService, ftpSavedConnectionsStore, emptyFtpsStore(),
                sftpSavedConnectionsStore, emptySshStore(), null, null, secretStore,
                ftpConnectionVerifier, ftpsVerifier(), sftpConnectionVerifier, null, null, sshTerminalLauncher, null);
    }

    DirectoryNavigationController(JFrame parentFrame,
                                  Supplier<FilePanel> activePanelSupplier,
                                  AppDialogService dialogService,
                                  RemoteConnectionPrompter remoteConnectionPrompter,
                                  LocationNavigator locationNavigator,
                                  OperationLogService operationLogService,
                                  RemoteSessionLogService remoteSessionLogService,
                                  SavedConnectionsStore<FtpConnectionSpec, FtpSavedConnection> ftpSavedConnectionsStore,
                                  SavedConnectionsStore<SftpConnectionSpec, SftpSavedConnection> sftpSavedConnectionsStore,
                                  SavedConnectionsStore<SmbConnectionSpec, SmbSavedConnection> smbSavedConnectionsStore,
                                  SavedConnectionsStore<WebDavConnectionSpec, WebDavSavedConnection> webDavSavedConnectionsStore,
                                  SecretStore secretStore,
                                  ConnectionVerifier<FtpConnectionSpec> ftpConnectionVerifier,
                                  ConnectionVerifier<SftpConnectionSpec> sftpConnectionVerifier,
                                  ConnectionVerifier<SmbConnectionSpec> smbConnectionVerifier,
                                  ConnectionVerifier<WebDavConnectionSpec> webDavConnectionVerifier) {
        // Adds SMB and WebDAV stores and verifiers to the FTP/SFTP form; FTPS and SSH again get
        // the stores that keep nothing, and the instance has no terminal support and no feature
        // guard.
        this(parentFrame, activePanelSupplier, dialogService, remoteConnectionPrompter, locationNavigator,
                operationLogService, remoteSessionLogService, ftpSavedConnectionsStore, emptyFtpsStore(),
                sftpSavedConnectionsStore, emptySshStore(), smbSavedConnectionsStore, webDavSavedConnectionsStore,
                secretStore, ftpConnectionVerifier, ftpsVerifier(), sftpConnectionVerifier,
                smbConnectionVerifier, webDavConnectionVerifier, SshTerminalLauncher.UNSUPPORTED, null);
    }

    DirectoryNavigationController(JFrame parentFrame,
                                  Supplier<FilePanel> activePanelSupplier,
                                  AppDialogService dialogService,
                                  RemoteConnectionPrompter remoteConnectionPrompter,
                                  LocationNavigator locationNavigator,
                                  OperationLogService operationLogService,
                                  RemoteSessionLogService remoteSessionLogService,
                                  SavedConnectionsStore<FtpConnectionSpec, FtpSavedConnection> ftpSavedConnectionsStore,
                                  SavedConnectionsStore<SftpConnectionSpec, SftpSavedConnection> sftpSavedConnectionsStore,
                                  SavedConnectionsStore<SmbConnectionSpec, SmbSavedConnection> smbSavedConnectionsStore,
                                  SecretStore secretStore,
                                  ConnectionVerifier<FtpConnectionSpec> ftpConnectionVerifier,
                                  ConnectionVerifier<SftpConnectionSpec> sftpConnectionVerifier,
                                  ConnectionVerifier<SmbConnectionSpec> smbConnectionVerifier) {
        // Same as the form with WebDAV, except that the WebDAV store and verifier are passed as
        // null.
        this(parentFrame, activePanelSupplier, dialogService, remoteConnectionPrompter, locationNavigator,
                operationLogService, remoteSessionLogService, ftpSavedConnectionsStore, emptyFtpsStore(),
                sftpSavedConnectionsStore, emptySshStore(), smbSavedConnectionsStore, null, secretStore,
                ftpConnectionVerifier, ftpsVerifier(), sftpConnectionVerifier, smbConnectionVerifier,
                null, SshTerminalLauncher.UNSUPPORTED, null);
    }

    /**
     * Every other constructor ends here. Only the dialog service, navigator, log services, secret
     * store and terminal launcher receive defaults when null; stores, verifiers, the prompter and
     * the feature guard are kept as given.
     */
    DirectoryNavigationController(JFrame parentFrame,
                                  Supplier<FilePanel> activePanelSupplier,
                                  AppDialogService dialogService,
                                  RemoteConnectionPrompter remoteConnectionPrompter,
                                  LocationNavigator locationNavigator,
                                  OperationLogService operationLogService,
                                  RemoteSessionLogService remoteSessionLogService,
                                  SavedConnectionsStore<FtpConnectionSpec, FtpSavedConnection> ftpSavedConnectionsStore,
                                  SavedConnectionsStore<FtpConnectionSpec, FtpsSavedConnection> ftpsSavedConnectionsStore,
                                  SavedConnectionsStore<SftpConnectionSpec, SftpSavedConnection> sftpSavedConnectionsStore,
                                  SavedConnectionsStore<SshConnectionSpec, SshSavedConnection> sshSavedConnectionsStore,
                                  SavedConnectionsStore<SmbConnectionSpec, SmbSavedConnection> smbSavedConnectionsStore,
                                  SavedConnectionsStore<WebDavConnectionSpec, WebDavSavedConnection> webDavSavedConnectionsStore,
                                  SecretStore secretStore,
                                  ConnectionVerifier<FtpConnectionSpec> ftpConnectionVerifier,
                                  ConnectionVerifier<FtpConnectionSpec> ftpsConnectionVerifier,
                                  ConnectionVerifier<SftpConnectionSpec> sftpConnectionVerifier,
                                  ConnectionVerifier<SmbConnectionSpec> smbConnectionVerifier,
                                  ConnectionVerifier<WebDavConnectionSpec> webDavConnectionVerifier,
                                  SshTerminalLauncher sshTerminalLauncher,
                                  FeatureGuard featureGuard) {
        this.parentFrame = parentFrame;
        this.activePanelSupplier = activePanelSupplier;
        this.featureGuard = featureGuard;
        // The effective dialog service is stored and also handed to both SavedConnectionService
        // and RemoteConnectionFlow, so every dialog this controller causes goes through one
        // instance.
        AppDialogService effectiveDialogService = dialogService == null ? new AppDialogService() : dialogService;
        LocationNavigator effectiveLocationNavigator = locationNavigator == null ? LocationNavigator.DEFAULT : locationNavigator;
        // Each null log service is replaced with a new or shared default before
        // RemoteConnectionFlow is built, because the flow receives only these effective values.
        OperationLogService effectiveOperationLogService = operationLogService == null
                ? new OperationLogService()
                : operationLogService;
        RemoteSessionLogService effectiveRemoteSessionLogService = remoteSessionLogService == null
                ? EntryProviders.remoteSessionLogs()
                : remoteSessionLogService;
        this.dialogService = effectiveDialogService;
        this.locationNavigator = effectiveLocationNavigator;
        // Built before RemoteConnectionFlow because the flow receives this field; the field is
        // read by simple name below, and Java's definite-assignment rule would reject the
        // constructor if the two statements were swapped.
        this.savedConnectionService = new SavedConnectionService(
                effectiveDialogService,
                secretStore == null ? SystemSecretStore.DEFAULT : secretStore,
                ftpSavedConnectionsStore,
                ftpsSavedConnectionsStore,
                sftpSavedConnectionsStore,
                sshSavedConnectionsStore,
                smbSavedConnectionsStore,
                webDavSavedConnectionsStore,
                ftpConnectionVerifier,
                ftpsConnectionVerifier,
                sftpConnectionVerifier,
                smbConnectionVerifier,
                webDavConnectionVerifier,
                remoteConnectionPrompter
        );
        // A null launcher becomes UNSUPPORTED here, so the flow always gets a non-null launcher
        // even from the full constructor.
        this.remoteConnectionFlow = new RemoteConnectionFlow(
                parentFrame,
                effectiveDialogService,
                effectiveLocationNavigator,
                effectiveOperationLogService,
                effectiveRemoteSessionLogService,
                savedConnectionService,
                sshTerminalLauncher == null ? SshTerminalLauncher.UNSUPPORTED : sshTerminalLauncher
        );
    }

    /**
     * Not gated by the feature guard, unlike the remote actions; it does nothing when no panel is
     * active.
     */
    public void openTrash() {
        FilePanel panel = activePanelSupplier.get();
        if (panel == null) {
            return;
        }

        // An empty Optional from the trash provider means no trash location exists on this system,
        // and the user is shown the provider's own explanation instead.
        PanelLocation trashLocation = EntryProviders.trash().defaultLocation().orElse(null);
        if (trashLocation == null) {
            // The title comes from the "menu.trash" translation key, so the dialog is titled like
            // the menu entry that triggered it.
            dialogService.showMessage(
                    parentFrame,
                    EntryProviders.trash().defaultUnavailableMessage(),
                    I18n.tr("menu.trash"),
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        // Navigation goes through the injected navigator, so a different LocationNavigator passed
        // to a package-private constructor changes how the panel moves.
        locationNavigator.navigate(panel, trashLocation);
    }

    /**
     * The feature check runs before the active panel is read, so a denied action never queries the
     * supplier; the panel passed on may be null.
     */
    public void connectToRemote() {
        if (!requireRemoteProviders()) {
            return;
        }
        remoteConnectionFlow.connectToRemote(activePanelSupplier.get());
    }

    /**
     * Same as the no-argument form but for a panel chosen by the caller, for example a panel other
     * than the active one.
     */
    public void connectToRemote(FilePanel targetPanel) {
        if (!requireRemoteProviders()) {
            return;
        }
        remoteConnectionFlow.connectToRemote(targetPanel);
    }

    /**
     * Package-private saved-connection entry points gate on REMOTE_PROVIDERS and then delegate;
     * the flow's boolean result, used by connectToSavedRemoteLocation, is discarded here.
     */
    void connectToSavedFtp(FilePanel targetPanel, FtpConnectionSpec spec) {
        if (!requireRemoteProviders()) {
            return;
        }
        remoteConnectionFlow.connectToSavedFtp(targetPanel, spec);
    }

    /**
     * FTPS shares FtpConnectionSpec with FTP; the caller picks this method, whereas
     * connectToSavedRemoteLocation chooses by the spec's scheme.
     */
    void connectToSavedFtps(FilePanel targetPanel, FtpConnectionSpec spec) {
        if (!requireRemoteProviders()) {
            return;
        }
        remoteConnectionFlow.connectToSavedFtps(targetPanel, spec);
    }

    void connectToSavedSftp(FilePanel targetPanel, SftpConnectionSpec spec) {
        if (!requireRemoteProviders()) {
            return;
        }
        remoteConnectionFlow.connectToSavedSftp(targetPanel, spec);
    }

    /**
     * Terminal actions are gated by SSH_TERMINAL rather than REMOTE_PROVIDERS and involve no file
     * panel.
     */
    void openSavedSshTerminal(SshConnectionSpec spec) {
        if (!requireSshTerminal()) {
            return;
        }
        remoteConnectionFlow.openSavedSshTerminal(spec);
    }

    /**
     * Both the id and the fallback spec are passed through unchanged; how they are combined is
     * decided inside RemoteConnectionFlow.
     */
    void openSavedSshTerminal(String connectionId, SshConnectionSpec fallbackSpec) {
        if (!requireSshTerminal()) {
            return;
        }
        remoteConnectionFlow.openSavedSshTerminal(connectionId, fallbackSpec);
    }

    /**
     * Opens a terminal from a connection dialog run by the flow, rather than from an existing
     * spec.
     */
    public void openSshTerminalConnection() {
        if (!requireSshTerminal()) {
            return;
        }
        remoteConnectionFlow.openSshTerminalFromDialog();
    }

    void connectToSavedSmb(FilePanel targetPanel, SmbConnectionSpec spec) {
        if (!requireRemoteProviders()) {
            return;
        }
        remoteConnectionFlow.connectToSavedSmb(targetPanel, spec);
    }

    void connectToSavedWebDav(FilePanel targetPanel, WebDavConnectionSpec spec) {
        if (!requireRemoteProviders()) {
            return;
        }
        remoteConnectionFlow.connectToSavedWebDav(targetPanel, spec);
    }

    /**
     * S3 reaches the flow the same way, with a spec produced by EntryProviders.s3() in
     * savedRemoteConnectionSpec.
     */
    void connectToSavedS3(FilePanel targetPanel, S3ConnectionSpec spec) {
        if (!requireRemoteProviders()) {
            return;
        }
        remoteConnectionFlow.connectToSavedS3(targetPanel, spec);
    }

    /**
     * Uses canUse rather than require, since this is a query. Because of the && short-circuit, the
     * location is not resolved at all when the feature is unavailable.
     */
    public boolean canConnectSavedRemoteLocation(PanelLocation location) {
        return canUseRemoteProviders() && savedRemoteConnectionSpec(location) != null;
    }

    /**
     * The spec is resolved before the feature check, so a location with no saved-connection
     * mapping returns false without consulting the guard; a mapped location that the guard denies
     * also returns false.
     */
    public boolean connectToSavedRemoteLocation(FilePanel targetPanel, PanelLocation location) {
        RemoteConnectionSpec spec = savedRemoteConnectionSpec(location);
        if (spec == null) {
            return false;
        }
        if (!requireRemoteProviders()) {
            return false;
        }
        // FTP and FTPS specs share one type, so the scheme string picks the route: a spec whose
        // scheme is "FTPS" or "ftps" goes to the FTPS flow, and any other scheme goes to the plain
        // FTP flow.
        if (spec instanceof FtpConnectionSpec ftpSpec) {
            if ("ftps".equalsIgnoreCase(ftpSpec.scheme())) {
                return remoteConnectionFlow.connectToSavedFtps(targetPanel, ftpSpec);
            }
            return remoteConnectionFlow.connectToSavedFtp(targetPanel, ftpSpec);
        }
        if (spec instanceof SftpConnectionSpec sftpSpec) {
            return remoteConnectionFlow.connectToSavedSftp(targetPanel, sftpSpec);
        }
        if (spec instanceof SmbConnectionSpec smbSpec) {
            return remoteConnectionFlow.connectToSavedSmb(targetPanel, smbSpec);
        }
        if (spec instanceof WebDavConnectionSpec webDavSpec) {
            return remoteConnectionFlow.connectToSavedWebDav(targetPanel, webDavSpec);
        }
        if (spec instanceof S3ConnectionSpec s3Spec) {
            return remoteConnectionFlow.connectToSavedS3(targetPanel, s3Spec);
        }
        // Reached only if a provider returns a spec of a type none of the checks above match.
        return false;
    }

    /**
     * Disconnects the panel active at call time, after the REMOTE_PROVIDERS check.
     */
    public void disconnectRemote() {
        if (!requireRemoteProviders()) {
            return;
        }
        remoteConnectionFlow.disconnectRemote(activePanelSupplier.get());
    }

    public void disconnectRemote(FilePanel targetPanel) {
        if (!requireRemoteProviders()) {
            return;
        }
        remoteConnectionFlow.disconnectRemote(targetPanel);
    }

    /**
     * Package-private access to the shared SavedConnectionService, the same instance the
     * connection flow uses.
     */
    SavedConnectionService savedConnectionService() {
        return savedConnectionService;
    }

    /**
     * Checks the location's provider id against each remote provider in a fixed order, and the
     * first match builds the spec from the location. For example, a location whose providerId
     * equals EntryProviders.sftp().id() yields that provider's SftpConnectionSpec.
     */
    private static RemoteConnectionSpec savedRemoteConnectionSpec(PanelLocation location) {
        // A null location cannot map to any provider, so callers get null and treat it as not
        // connectable.
        if (location == null) {
            return null;
        }
        if (EntryProviders.ftp().id().equals(location.providerId())) {
            return EntryProviders.ftp().connectionSpec(location);
        }
        if (EntryProviders.ftps().id().equals(location.providerId())) {
            return EntryProviders.ftps().connectionSpec(location);
        }
        if (EntryProviders.sftp().id().equals(location.providerId())) {
            return EntryProviders.sftp().connectionSpec(location);
        }
        if (EntryProviders.smb().id().equals(location.providerId())) {
            return EntryProviders.smb().connectionSpec(location);
        }
        if (EntryProviders.webDav().id().equals(location.providerId())) {
            return EntryProviders.webDav().connectionSpec(location);
        }
        if (EntryProviders.s3().id().equals(location.providerId())) {
            return EntryProviders.s3().connectionSpec(location);
        }
        // Any other provider id has no saved remote connection, which makes
        // canConnectSavedRemoteLocation false and connectToSavedRemoteLocation return false.
        return null;
    }

    /**
     * Used before every remote action; a null guard allows the action.
     */
    private boolean requireRemoteProviders() {
        return featureGuard == null || featureGuard.require(FeatureId.REMOTE_PROVIDERS);
    }

    /**
     * Query counterpart of requireRemoteProviders, called only from canConnectSavedRemoteLocation.
     */
    private boolean canUseRemoteProviders() {
        return featureGuard == null || featureGuard.canUse(FeatureId.REMOTE_PROVIDERS);
    }

    /**
     * Guards the terminal actions separately from file-panel remote providers.
     */
    private boolean requireSshTerminal() {
        return featureGuard == null || featureGuard.require(FeatureId.SSH_TERMINAL);
    }

    /**
     * Adapts the FTP provider to ConnectionVerifier; each method forwards to EntryProviders.ftp(),
     * so the provider is looked up again on each call.
     */
    static ConnectionVerifier<FtpConnectionSpec> ftpVerifier() {
        return new ConnectionVerifier<>() {
            @Override
            public void verify(FtpConnectionSpec spec) throws IOException {
                EntryProviders.ftp().verifyConnection(spec);
            }

            @Override
            public void verify(FtpConnectionSpec spec, RemoteConnectionLogSink logSink) throws IOException {
                EntryProviders.ftp().verifyConnection(spec, logSink);
            }

            // The locationFactory argument is not passed on; the provider's own connect builds the
            // returned PanelLocation from the spec, panel id and details reference.
            @Override
            public com.vd.tyrix.vfs.PanelLocation connect(FtpConnectionSpec spec,
                                                          String panelId,
                                                          String detailsRef,
                                                          RemoteConnectionLogSink logSink,
                                                          Function<FtpConnectionSpec, com.vd.tyrix.vfs.PanelLocation> locationFactory) throws IOException {
                return EntryProviders.ftp().connect(spec, panelId, detailsRef, logSink);
            }
        };
    }

    /**
     * Same adapter for the FTPS provider; the package-private constructors also use it as their
     * FTPS verifier.
     */
    static ConnectionVerifier<FtpConnectionSpec> ftpsVerifier() {
        return new ConnectionVerifier<>() {
            @Override
            public void verify(FtpConnectionSpec spec) throws IOException {
                EntryProviders.ftps().verifyConnection(spec);
            }

            @Override
            public void verify(FtpConnectionSpec spec, RemoteConnectionLogSink logSink) throws IOException {
                EntryProviders.ftps().verifyConnection(spec, logSink);
            }

            @Override
            public com.vd.tyrix.vfs.PanelLocation connect(FtpConnectionSpec spec,
                                                          String panelId,
                                                          String detailsRef,
                                                          RemoteConnectionLogSink logSink,
                                                          Function<FtpConnectionSpec, com.vd.tyrix.vfs.PanelLocation> locationFactory) throws IOException {
                // As with FTP, locationFactory is not passed on and the FTPS provider builds the
                // location.
                return EntryProviders.ftps().connect(spec, panelId, detailsRef, logSink);
            }
        };
    }

    /**
     * Overrides only the one-argument verify, so a call to verify with a log sink falls back to
     * whatever ConnectionVerifier itself provides for that overload.
     */
    static ConnectionVerifier<SftpConnectionSpec> sftpVerifier() {
        return new ConnectionVerifier<>() {
            @Override
            public void verify(SftpConnectionSpec spec) throws IOException {
                EntryProviders.sftp().verifyConnection(spec);
            }

            @Override
            public com.vd.tyrix.vfs.PanelLocation connect(SftpConnectionSpec spec,
                                                          String panelId,
                                                          String detailsRef,
                                                          RemoteConnectionLogSink logSink,
                                                          Function<SftpConnectionSpec, com.vd.tyrix.vfs.PanelLocation> locationFactory) throws IOException {
                // Log sink and panel identifiers go to the SFTP provider, and locationFactory does
                // not.
                return EntryProviders.sftp().connect(spec, panelId, detailsRef, logSink);
            }
        };
    }

    /**
     * SMB adapter, with the same shape as the FTP one, including both verify overloads.
     */
    static ConnectionVerifier<SmbConnectionSpec> smbVerifier() {
        return new ConnectionVerifier<>() {
            @Override
            public void verify(SmbConnectionSpec spec) throws IOException {
                EntryProviders.smb().verifyConnection(spec);
            }

            @Override
            public void verify(SmbConnectionSpec spec, RemoteConnectionLogSink logSink) throws IOException {
                EntryProviders.smb().verifyConnection(spec, logSink);
            }

            @Override
            public com.vd.tyrix.vfs.PanelLocation connect(SmbConnectionSpec spec,
                                                          String panelId,
                                                          String detailsRef,
                                                          RemoteConnectionLogSink logSink,
                                                          Function<SmbConnectionSpec, com.vd.tyrix.vfs.PanelLocation> locationFactory) throws IOException {
                return EntryProviders.smb().connect(spec, panelId, detailsRef, logSink);
            }
        };
    }

    /**
     * WebDAV adapter; both verify overloads forward to EntryProviders.webDav().
     */
    static ConnectionVerifier<WebDavConnectionSpec> webDavVerifier() {
        return new ConnectionVerifier<>() {
            @Override
            public void verify(WebDavConnectionSpec spec) throws IOException {
                EntryProviders.webDav().verifyConnection(spec);
            }

            @Override
            public void verify(WebDavConnectionSpec spec, RemoteConnectionLogSink logSink) throws IOException {
                EntryProviders.webDav().verifyConnection(spec, logSink);
            }

            @Override
            public com.vd.tyrix.vfs.PanelLocation connect(WebDavConnectionSpec spec,
                                                          String panelId,
                                                          String detailsRef,
                                                          RemoteConnectionLogSink logSink,
                                                          Function<WebDavConnectionSpec, com.vd.tyrix.vfs.PanelLocation> locationFactory) throws IOException {
                return EntryProviders.webDav().connect(spec, panelId, detailsRef, logSink);
            }
        };
    }

    /**
     * S3 adapter built the same way, forwarding each call to EntryProviders.s3().
     */
    static ConnectionVerifier<S3ConnectionSpec> s3Verifier() {
        return new ConnectionVerifier<>() {
            @Override
            public void verify(S3ConnectionSpec spec) throws IOException {
                EntryProviders.s3().verifyConnection(spec);
            }

            @Override
            public void verify(S3ConnectionSpec spec, RemoteConnectionLogSink logSink) throws IOException {
                EntryProviders.s3().verifyConnection(spec, logSink);
            }

            @Override
            public com.vd.tyrix.vfs.PanelLocation connect(S3ConnectionSpec spec,
                                                          String panelId,
                                                          String detailsRef,
                                                          RemoteConnectionLogSink logSink,
                                                          Function<S3ConnectionSpec, com.vd.tyrix.vfs.PanelLocation> locationFactory) throws IOException {
                // The S3 provider creates the location itself; locationFactory is not passed on.
                return EntryProviders.s3().connect(spec, panelId, detailsRef, logSink);
            }
        };
    }

    /**
     * Store for constructors that take no FTPS store: it reports no saved connections and writes
     * nothing.
     */
    private static SavedConnectionsStore<FtpConnectionSpec, FtpsSavedConnection> emptyFtpsStore() {
        return new SavedConnectionsStore<>() {
            @Override
            public List<FtpsSavedConnection> load() {
                // List.of() is immutable, so callers cannot add entries to the result.
                return List.of();
            }

            @Override
            public FtpsSavedConnection save(String existingId, String displayName, FtpConnectionSpec spec) {
                // Builds the saved-connection record from the arguments without keeping it, so a
                // later load() still returns an empty list; the record exists only as this return
                // value.
                return FtpsSavedConnection.from(existingId, displayName, spec);
            }

            @Override
            public void remove(String id) {
                // Nothing is stored, so there is nothing to remove.
            }
        };
    }

    /**
     * Same behaviour for the SSH slot: load() is always empty and save() returns a record that is
     * not kept.
     */
    private static SavedConnectionsStore<SshConnectionSpec, SshSavedConnection> emptySshStore() {
        return new SavedConnectionsStore<>() {
            @Override
            public List<SshSavedConnection> load() {
                return List.of();
            }

            @Override
            public SshSavedConnection save(String existingId, String displayName, SshConnectionSpec spec) {
                // The record is built through SshSavedConnection.from with the caller's id, name
                // and spec, but nothing is stored for later loads.
                return SshSavedConnection.from(existingId, displayName, spec);
            }

            @Override
            public void remove(String id) {
                // Nothing is stored, so there is nothing to remove.
            }
        };
    }
}
