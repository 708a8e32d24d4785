/*
 * Opens a network location for a file panel in three steps: load the merged catalog on a
 * background executor, show the chooser on the UI thread, then route the chosen location either to
 * panel navigation or to the DirectoryNavigationController's saved-connection handlers. An
 * AtomicBoolean lets only one lookup run at a time. It is set before the lookup is queued and
 * cleared on the UI thread once the chooser and open step finish, or at once if the executor
 * rejects the task. Executor, UI dispatcher and chooser are injectable, and the six-argument
 * constructor runs everything on the calling thread.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.dialog.NetworkLocationChooserDialog;
import com.vd.tyrix.app.network.NetworkLocation;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.volumes.VolumeCatalogService;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Coordinates the unified network-location picker across mounted network volumes,
 * discovered Windows shares, and saved FTP/FTPS/SFTP/SSH, SMB, WebDAV and S3 connections.
 */
public final class NetworkNavigationController {
    /**
     * Shared by every controller built with the public constructor, so lookups queue on one
     * thread; being a daemon, the thread does not keep the JVM alive at exit.
     */
    private static final Executor NETWORK_LOOKUP_EXECUTOR =
        Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Tyrix network location lookup");
            thread.setDaemon(true);
            return thread;
        });

    private final JFrame parentFrame;
    private final Supplier<FilePanel> activePanelSupplier;
    private final Consumer<String> statusSink;
    private final DirectoryNavigationController directoryNavigationController;
    private final NetworkLocationCatalog catalog;
    private final NetworkLocationChooser chooser;
    private final Executor lookupExecutor;
    private final Consumer<Runnable> uiDispatcher;
    /**
     * True from the moment a lookup is accepted until its chooser result has been handled, which
     * blocks a second picker meanwhile.
     */
    private final AtomicBoolean lookupRunning = new AtomicBoolean();

    public NetworkNavigationController(JFrame parentFrame,
                                       Supplier<FilePanel> activePanelSupplier,
                                       Consumer<String> statusSink,
                                       DirectoryNavigationController directoryNavigationController) {
        // requireNonNull here fires before the delegated constructor's own check, because the
        // saved connection service must be read from the controller while building the catalog.
        this(parentFrame,
            activePanelSupplier,
            statusSink,
            directoryNavigationController,
            new NetworkLocationCatalog(
                new VolumeCatalogService(),
                Objects.requireNonNull(directoryNavigationController, "directoryNavigationController").savedConnectionService()),
            NetworkLocationChooserDialog::show,
            NETWORK_LOOKUP_EXECUTOR,
            SwingUtilities::invokeLater);
    }

    NetworkNavigationController(JFrame parentFrame,
                                Supplier<FilePanel> activePanelSupplier,
                                Consumer<String> statusSink,
                                DirectoryNavigationController directoryNavigationController,
                                NetworkLocationCatalog catalog,
                                NetworkLocationChooser chooser) {
        // Runnable::run for both executor and dispatcher makes the lookup, chooser and open step
        // run synchronously on the caller's thread.
        this(parentFrame, activePanelSupplier, statusSink, directoryNavigationController, catalog, chooser,
            Runnable::run,
            Runnable::run);
    }

    NetworkNavigationController(JFrame parentFrame,
                                Supplier<FilePanel> activePanelSupplier,
                                Consumer<String> statusSink,
                                DirectoryNavigationController directoryNavigationController,
                                NetworkLocationCatalog catalog,
                                NetworkLocationChooser chooser,
                                Executor lookupExecutor,
                                Consumer<Runnable> uiDispatcher) {
        this.parentFrame = parentFrame;
        // Null collaborators fall back to harmless defaults: no active panel, a status sink that
        // discards messages, and direct execution for lookup and UI dispatch.
        this.activePanelSupplier = activePanelSupplier == null ? () -> null : activePanelSupplier;
        this.statusSink = statusSink == null ? ignored -> { } : statusSink;
        this.directoryNavigationController = Objects.requireNonNull(directoryNavigationController, "directoryNavigationController");
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.chooser = Objects.requireNonNull(chooser, "chooser");
        this.lookupExecutor = lookupExecutor == null ? Runnable::run : lookupExecutor;
        this.uiDispatcher = uiDispatcher == null ? Runnable::run : uiDispatcher;
    }

    public void chooseNetworkLocation() {
        chooseNetworkLocationForPanel(activePanelSupplier.get());
    }

    /**
     * A null panel is ignored without touching the lookup flag.
     */
    public void chooseNetworkLocationForPanel(FilePanel panel) {
        if (panel == null) {
            return;
        }
        // compareAndSet claims the flag atomically; a caller that loses only repeats the loading
        // status, and no second dialog is queued.
        if (!lookupRunning.compareAndSet(false, true)) {
            showStatus(I18n.tr("status.network_locations_loading"));
            return;
        }
        showStatus(I18n.tr("status.network_locations_loading"));
        try {
            lookupExecutor.execute(() -> loadAndShowLocations(panel));
        } catch (RejectedExecutionException ex) {
            lookupRunning.set(false);
            showStatus(I18n.tr("status.no_network_locations_available"));
        }
    }

    /**
     * Runs on the lookup executor; a failing catalog is shown as an empty list, and the result is
     * copied before crossing to the UI thread.
     */
    private void loadAndShowLocations(FilePanel panel) {
        List<NetworkLocation> locations;
        try {
            locations = catalog.listLocations();
        } catch (RuntimeException ex) {
            locations = List.of();
        }
        List<NetworkLocation> result = locations == null ? List.of() : List.copyOf(locations);
        runOnUiThread(() -> {
            try {
                showLocations(panel, result);
            } finally {
                lookupRunning.set(false);
            }
        });
    }

    private void showLocations(FilePanel panel, List<NetworkLocation> locations) {
        // A negative currentIndex falls back to preselecting index 0, while the raw value is still
        // passed to the chooser unchanged.
        int currentIndex = NetworkLocationChooserDialog.currentIndex(locations, panel.getCurrentLocation());
        int selectedIndex = currentIndex >= 0 ? currentIndex : 0;
        NetworkLocation selected = chooser.choose(
            parentFrame,
            I18n.tr("dialog.choose_network_location_title"),
            locations,
            selectedIndex,
            currentIndex);
        // A null selection makes open return without doing anything.
        open(panel, selected);
    }

    private void showStatus(String message) {
        runOnUiThread(() -> statusSink.accept(message));
    }

    /**
     * Code already on the Swing event dispatch thread runs immediately; other threads go through
     * uiDispatcher, which by default is SwingUtilities.invokeLater.
     */
    private void runOnUiThread(Runnable action) {
        if (action == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        uiDispatcher.accept(action);
    }

    private void open(FilePanel panel, NetworkLocation location) {
        if (panel == null || location == null) {
            return;
        }
        // Mounted volumes and Windows shares navigate the panel directly and do nothing when
        // localPath is null; SSH opens a terminal from the saved id and spec instead of changing
        // the panel; the other kinds connect the panel through the matching saved-connection
        // method.
        switch (location.kind()) {
            case MOUNTED_VOLUME, WINDOWS_SHARE -> {
                if (location.localPath() != null) {
                    panel.navigateTo(location.localPath());
                    panel.requestPanelFocus();
                }
            }
            case FTP -> directoryNavigationController.connectToSavedFtp(panel, location.ftpSpec());
            case FTPS -> directoryNavigationController.connectToSavedFtps(panel, location.ftpsSpec());
            case SFTP -> directoryNavigationController.connectToSavedSftp(panel, location.sftpSpec());
            case SSH -> directoryNavigationController.openSavedSshTerminal(location.savedConnectionId(), location.sshSpec());
            case SMB -> directoryNavigationController.connectToSavedSmb(panel, location.smbSpec());
            case WEBDAV -> directoryNavigationController.connectToSavedWebDav(panel, location.webDavSpec());
            case S3 -> directoryNavigationController.connectToSavedS3(panel, location.s3Spec());
        }
    }

    /**
     * Seam for the chooser dialog; the default is NetworkLocationChooserDialog::show, and a null
     * return leads open to do nothing.
     */
    @FunctionalInterface
    interface NetworkLocationChooser {
        NetworkLocation choose(JFrame parent, String title, List<NetworkLocation> locations,
                               int selectedIndex, int currentIndex);
    }
}
