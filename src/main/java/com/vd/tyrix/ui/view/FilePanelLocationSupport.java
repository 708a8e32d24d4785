/*
 * Drives what one file panel shows. It turns navigation requests into provider locations bound to
 * this panel, loads their listings on a background worker and keeps change detection in step. A
 * navigation records the bound location in the shared FilePanelState, updates the path field, file
 * watcher and change poller, then starts a refresh whose result is applied only if no newer
 * refresh has begun. On failure it reports a status and then restores the previous location, falls
 * back to a nearby or home location, or clears the stale listing. Provider locations are released
 * per panel id when a move succeeds, when superseded, or on shutdown.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.filesystem.FileWatcherService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.state.FilePanelState;
import com.vd.tyrix.vfs.EntryCapability;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.FtpAuthenticationException;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.SftpAuthenticationException;
import com.vd.tyrix.vfs.SmbAuthenticationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * The mutable fields have no synchronization. The worker completions and timer ticks that touch
 * them run on the Swing event dispatch thread.
 */
final class FilePanelLocationSupport {
    /**
     * Poll period of 1.5 seconds. It is used only for locations that lack the WATCH capability but
     * support change polling.
     */
    private static final int VIRTUAL_LOCATION_POLL_INTERVAL_MILLIS = 1_500;

    private final String panelId;
    private final FilePanelState state;
    private final FilePanelRefreshCoordinator refreshCoordinator;
    private final FileWatcherService watcherService;
    private final FilePanelPathFieldController pathFieldController;
    private final BooleanSupplier showHiddenFilesSupplier;
    private final Runnable clearExplicitSelection;
    private final Consumer<List<FileItem>> loadedItemsPreparer;
    private final BiConsumer<List<FileItem>, PanelLocation> loadedItemsApplier;
    private final Runnable finishRefresh;
    private final Runnable requestDefaultFocus;
    private final Consumer<String> statusSink;
    private final Function<PanelLocation, List<Path>> additionalWatchPathsSupplier;
    private final PanelLocationAccessPolicy locationAccessPolicy;
    /**
     * No-op default so refresh can call it without a null check. The setter maps null back to a
     * no-op.
     */
    private Consumer<PanelLocation> displayedLocationListener = ignored -> {
    };
    /**
     * The default refreshes when the polled location still matches the current one. Passing null
     * to the setter restores this default.
     */
    private Consumer<PanelLocation> virtualLocationChangeListener = this::handleVirtualLocationChanged;
    /**
     * When true, navigateToLocation never releases the location it leaves, so the caller must
     * release it.
     */
    private boolean previousLocationReleaseDeferred;
    private Timer virtualLocationPollTimer;
    /**
     * Change token of the last listing applied to a pollable location. While it is null,
     * pollVirtualLocation does nothing.
     */
    private String lastVirtualLocationChangeToken;
    /**
     * Stops a second poll worker from starting when fetching a token takes longer than the timer
     * period.
     */
    private boolean virtualLocationPollInProgress;

    FilePanelLocationSupport(
            String panelId,
            FilePanelState state,
            FilePanelRefreshCoordinator refreshCoordinator,
            FileWatcherService watcherService,
            FilePanelPathFieldController pathFieldController,
            BooleanSupplier showHiddenFilesSupplier,
            Runnable clearExplicitSelection,
            Consumer<List<FileItem>> loadedItemsPreparer,
            BiConsumer<List<FileItem>, PanelLocation> loadedItemsApplier,
            Runnable finishRefresh,
            Runnable requestDefaultFocus,
            Consumer<String> statusSink,
            Function<PanelLocation, List<Path>> additionalWatchPathsSupplier,
            PanelLocationAccessPolicy locationAccessPolicy) {
        this.panelId = panelId;
        this.state = state;
        this.refreshCoordinator = refreshCoordinator;
        this.watcherService = watcherService;
        this.pathFieldController = pathFieldController;
        this.showHiddenFilesSupplier = showHiddenFilesSupplier;
        this.clearExplicitSelection = clearExplicitSelection;
        // A null preparer becomes a no-op. The preparer runs on the worker thread inside
        // doInBackground, not on the event thread.
        this.loadedItemsPreparer = loadedItemsPreparer == null ? items -> {
        } : loadedItemsPreparer;
        this.loadedItemsApplier = loadedItemsApplier;
        this.finishRefresh = finishRefresh;
        this.requestDefaultFocus = requestDefaultFocus;
        this.statusSink = statusSink;
        // Null suppliers and policies get defaults (no extra watch paths, allow all), so later
        // code never checks them for null.
        this.additionalWatchPathsSupplier = additionalWatchPathsSupplier == null ? location -> List.of()
                : additionalWatchPathsSupplier;
        this.locationAccessPolicy = locationAccessPolicy == null ? PanelLocationAccessPolicy.ALLOW_ALL
                : locationAccessPolicy;
    }

    void setDisplayedLocationListener(Consumer<PanelLocation> displayedLocationListener) {
        this.displayedLocationListener = displayedLocationListener == null ? location -> {
        } : displayedLocationListener;
    }

    void setVirtualLocationChangeListener(Consumer<PanelLocation> virtualLocationChangeListener) {
        this.virtualLocationChangeListener = virtualLocationChangeListener == null
                ? this::handleVirtualLocationChanged
                : virtualLocationChangeListener;
    }

    void setPreviousLocationReleaseDeferred(boolean previousLocationReleaseDeferred) {
        this.previousLocationReleaseDeferred = previousLocationReleaseDeferred;
    }

    /**
     * At a root, parentOf returns null and nothing happens. An IOException is reported against the
     * current location, and state is left unchanged.
     */
    void navigateUp() {
        PanelLocation current = state.currentLocation();
        if (current == null) {
            return;
        }
        try {
            PanelLocation parent = current.provider().parentOf(current);
            if (parent == null) {
                return;
            }
            // Runs before navigation starts, so the state is in place when the new listing is
            // applied.
            state.prepareNavigateUp();
            navigateToLocation(parent);
        } catch (IOException ex) {
            reportRefreshFailure(ex);
        }
    }

    /**
     * Accepts only paths that resolve to an existing local directory. Anything else is ignored
     * silently.
     */
    void navigateTo(Path path) {
        PanelLocation location = EntryProviders.locationForPath(path);
        if (location == null || location.localPath() == null || !Files.isDirectory(location.localPath())) {
            return;
        }
        navigateToLocation(location);
    }

    /**
     * Text is resolved relative to the current location. Only local results are checked for being
     * a directory. Parse errors surface as RuntimeException and become false.
     */
    boolean navigateToText(String text) {
        try {
            PanelLocation location = EntryProviders.resolveLocation(text, state.currentLocation());
            if (location == null) {
                return false;
            }
            if (location.localPath() != null && !Files.isDirectory(location.localPath())) {
                return false;
            }
            return navigateToLocation(location);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns true once the navigation has started, not once the listing has loaded. Listing
     * failures are handled later in handleRefreshFailure.
     */
    boolean navigateToLocation(PanelLocation location) {
        if (location == null) {
            return false;
        }
        if (!locationAccessPolicy.requireOpen(location)) {
            return false;
        }
        PanelLocation previousLocation = state.currentLocation();
        PanelLocation boundLocation;
        try {
            // Binding can open a connection. If it fails, state still holds the previous location
            // and handleBindFailure decides what to show.
            boundLocation = location.provider().bindLocationToPanel(location, panelId);
        } catch (IOException ex) {
            handleBindFailure(ex, location, previousLocation);
            return false;
        }
        // Example: moving between folders on one connection keeps that connection, because it is
        // still in use. Moving to another connection marks the old location for release, which
        // happens only after the new listing loads.
        boolean releasePreviousOnSuccess = !previousLocationReleaseDeferred
                && previousLocation != null
                && !previousLocation.provider().sameConnection(previousLocation, boundLocation);
        // State is updated before the refresh starts, because the completion and failure paths
        // compare state.currentLocation() with the requested location.
        state.setCurrentLocation(boundLocation);
        pathFieldController.showPath(boundLocation.displayPath());
        clearExplicitSelection.run();
        updateWatcher(boundLocation);
        updateVirtualLocationPoller(boundLocation);
        // A navigation refresh may restore the previous location on failure and notifies the
        // displayed-location listener on success.
        refresh(new RefreshRequest(boundLocation, previousLocation, releasePreviousOnSuccess, true, true));
        return true;
    }

    /**
     * The target's parent must be an existing local directory. The target is recorded before
     * navigateTo, which can still return silently.
     */
    void revealPath(Path targetPath) {
        if (targetPath == null) {
            return;
        }
        Path parent = targetPath.getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            return;
        }
        state.prepareReveal(EntryProviders.local().entryForPath(targetPath), false);
        navigateTo(parent);
        requestDefaultFocus.run();
    }

    /**
     * An entry with no parent, such as a root, opens its own location, and no reveal is prepared.
     * Otherwise the entry is recorded and its parent is opened.
     */
    void revealEntry(EntryRef targetEntry, boolean cursorOnly) {
        if (targetEntry == null) {
            return;
        }
        try {
            PanelLocation parent = targetEntry.provider().parentOf(targetEntry);
            if (parent == null) {
                PanelLocation location = targetEntry.provider().locationForEntry(targetEntry);
                if (location == null) {
                    return;
                }
                navigateToLocation(location);
            } else {
                state.prepareReveal(targetEntry, cursorOnly);
                navigateToLocation(parent);
            }
            requestDefaultFocus.run();
        } catch (IOException ex) {
            reportRefreshFailure(ex);
        }
    }

    /**
     * A plain refresh has no previous location and releases nothing. It leaves a failing location
     * only for local, container and trash providers, as decided by fallbackOnRefreshFailure.
     */
    void refresh() {
        PanelLocation current = state.currentLocation();
        if (current == null) {
            return;
        }
        refresh(new RefreshRequest(current, null, false, fallbackOnRefreshFailure(current), false));
    }

    /**
     * When something was already shown, a failed bind leaves the panel on it. Only a panel with no
     * location moves to a fallback.
     */
    private void handleBindFailure(Exception exception, PanelLocation failedLocation, PanelLocation previousLocation) {
        reportRefreshFailure(exception, failedLocation);
        if (previousLocation != null) {
            return;
        }
        PanelLocation fallback = fallbackLocationFor(failedLocation);
        // If the fallback shows the same display path as the failed location, no retry is made, so
        // the same place is not bound again in a loop.
        if (fallback == null || Objects.equals(fallback.displayPath(), failedLocation == null ? null : failedLocation.displayPath())) {
            return;
        }
        state.setCurrentLocation(fallback);
        pathFieldController.showPath(fallback.displayPath());
        clearExplicitSelection.run();
        updateWatcher(fallback);
        updateVirtualLocationPoller(fallback);
        // The fallback refresh uses restorePreviousOnFailure false, so a failure there clears the
        // listing instead of starting another fallback.
        refresh(new RefreshRequest(fallback, null, false, false, true));
    }

    private void refresh(RefreshRequest request) {
        PanelLocation current = request.location();
        if (current == null) {
            return;
        }
        // Read once on the calling thread, so the background listing uses the setting in force
        // when the refresh began.
        boolean includeHiddenFiles = showHiddenFilesSupplier.getAsBoolean();
        // Each refresh takes a ticket; a newer refresh makes older ones stale. A stale result is
        // dropped: no items applied, no listener called, and finishRefresh is not run. Its previous
        // location is still released unless it is shown again or shares the shown connection.
        int currentRefresh = refreshCoordinator.beginRefresh();
        PanelLocation locationToLoad = current;
        new SwingWorker<List<FileItem>, Void>() {
            @Override
            protected List<FileItem> doInBackground() throws IOException {
                // Runs on the worker thread. A thrown IOException reaches done() through get().
                List<FileItem> items = locationToLoad.provider().list(locationToLoad, includeHiddenFiles);
                loadedItemsPreparer.accept(items);
                return items;
            }

            @Override
            protected void done() {
                if (!refreshCoordinator.accepts(currentRefresh)) {
                    releaseSupersededPrevious(request);
                    return;
                }
                try {
                    // get() wraps a background exception in ExecutionException. It is caught
                    // below, and rootCause unwraps it for the log and status.
                    List<FileItem> loadedItems = get();
                    loadedItemsApplier.accept(loadedItems, locationToLoad);
                    // The token is synced only after the items are applied, so later polls compare
                    // against what the panel actually shows.
                    syncVirtualLocationChangeToken(locationToLoad, loadedItems);
                    // The previous location is released only after the new listing is shown. A
                    // failure therefore leaves it bound and available to restore.
                    if (request.releasePreviousOnSuccess() && request.previousLocation() != null) {
                        request.previousLocation().provider().releaseLocation(request.previousLocation(), panelId);
                    }
                    if (request.notifyDisplayedLocationOnSuccess()) {
                        displayedLocationListener.accept(locationToLoad);
                    }
                } catch (Exception ex) {
                    handleRefreshFailure(ex, request);
                } finally {
                    // Every accepted refresh runs finishRefresh, on success and on failure. Stale
                    // refreshes return earlier and skip it.
                    finishRefresh.run();
                }
            }
        }.execute();
    }

    /**
     * Example: navigating A, then B, then C quickly makes B's refresh stale. A is then released
     * here unless C is A itself or shares A's connection.
     */
    private void releaseSupersededPrevious(RefreshRequest request) {
        PanelLocation previous = request.previousLocation();
        PanelLocation current = state.currentLocation();
        if (!request.releasePreviousOnSuccess() || previous == null || Objects.equals(previous, current)
                || (current != null && previous.provider().sameConnection(previous, current))) {
            return;
        }
        previous.provider().releaseLocation(previous, panelId);
    }

    /**
     * Refreshes when the changed path is the current directory, one of its ancestors or one of its
     * descendants. Path.startsWith compares whole name elements, so a change at /a/bc does not
     * match /a/b.
     */
    void handleWatchedPathChanged(Path changedPath) {
        Path currentPath = state.currentPath();
        if (currentPath != null
                && changedPath != null
                && (changedPath.equals(currentPath)
                || currentPath.startsWith(changedPath)
                || changedPath.startsWith(currentPath))) {
            refresh();
        }
    }

    /**
     * Locations are matched by provider id and persistence key, so an equal place reached through
     * a different location object still counts.
     */
    void handleVirtualLocationChanged(PanelLocation changedLocation) {
        PanelLocation currentLocation = state.currentLocation();
        if (samePollingLocation(currentLocation, changedLocation)) {
            refresh();
        }
    }

    /**
     * The poller stops before the location is released, so no tick runs against a released
     * location. Unlike releaseCurrentLocation, this also shuts down the watcher service.
     */
    void shutdown() {
        stopVirtualLocationPoller();
        PanelLocation current = state.currentLocation();
        if (current != null) {
            current.provider().releaseLocation(current, panelId);
        }
        watcherService.shutdown();
    }

    /**
     * Releases only the provider binding. State, watcher and poller are left as they are.
     */
    void releaseCurrentLocation() {
        PanelLocation current = state.currentLocation();
        if (current != null) {
            current.provider().releaseLocation(current, panelId);
        }
    }

    private void reportRefreshFailure(Exception ex) {
        reportRefreshFailure(ex, state.currentLocation());
    }

    /**
     * The log records provider id, location key and root cause. The status line gets a localized
     * message, which is specific for authentication failures.
     */
    private void reportRefreshFailure(Exception ex, PanelLocation failedLocation) {
        DiagnosticsLog.warn("panel.refresh_failed", Map.of(
                "provider", diagnosticProvider(failedLocation),
                "location", diagnosticLocation(failedLocation)
        ), rootCause(ex));
        statusSink.accept(refreshFailureMessage(ex));
    }

    private void handleRefreshFailure(Exception exception, RefreshRequest request) {
        reportRefreshFailure(exception, request == null ? state.currentLocation() : request.location());
        if (request == null) {
            return;
        }
        // Failed refreshes that do not restore clear the listing and stay on the location. A
        // manual refresh of a remote location ends here.
        if (!request.restorePreviousOnFailure()) {
            clearStaleItemsAfterRefreshFailure(request);
            return;
        }
        // If another navigation has already replaced the failed location, nothing is restored.
        if (!Objects.equals(state.currentLocation(), request.location())) {
            return;
        }

        PanelLocation previousLocation = request.previousLocation();
        // The previous location was never released and its listing never replaced, because both
        // happen only on success. Its state is restored and it is reloaded, so change polling gets
        // a new baseline.
        if (previousLocation != null) {
            // The failed location was bound successfully, so it is released before the panel
            // switches back.
            request.location().provider().releaseLocation(request.location(), panelId);
            state.setCurrentLocation(previousLocation);
            pathFieldController.showPath(previousLocation.displayPath());
            updateWatcher(previousLocation);
            updateVirtualLocationPoller(previousLocation);
            // This refresh has no previous location. If it fails too, it does not restore again.
            refresh();
            return;
        }

        // Reached when no previous location existed, for example the very first navigation
        // failing.
        PanelLocation fallback = fallbackLocationFor(request.location());
        if (fallback == null || Objects.equals(fallback.displayPath(), request.location().displayPath())) {
            return;
        }
        request.location().provider().releaseLocation(request.location(), panelId);
        state.setCurrentLocation(fallback);
        pathFieldController.showPath(fallback.displayPath());
        clearExplicitSelection.run();
        updateWatcher(fallback);
        updateVirtualLocationPoller(fallback);
        refresh(new RefreshRequest(fallback, null, false, false, true));
    }

    private void clearStaleItemsAfterRefreshFailure(RefreshRequest request) {
        // Acts only if the failed location is still shown. The token is reset so polling idles
        // until a later listing succeeds.
        if (request == null || !Objects.equals(state.currentLocation(), request.location())) {
            return;
        }
        clearExplicitSelection.run();
        loadedItemsApplier.accept(List.of(), request.location());
        lastVirtualLocationChangeToken = null;
    }

    /**
     * Tries, in order: the nearest non-container ancestor, a reusable trash ancestor or the trash
     * root, the local directory or its parent, and finally the user home directory.
     */
    private PanelLocation fallbackLocationFor(PanelLocation failedLocation) {
        if (failedLocation != null && EntryProviders.isContainerProviderId(failedLocation.providerId())) {
            try {
                PanelLocation candidate = failedLocation;
                // Example: for a location inside an archive stored in a local folder, parentOf is
                // followed until the provider is no longer a container, giving that enclosing
                // folder.
                while (candidate != null && EntryProviders.isContainerProviderId(candidate.providerId())) {
                    candidate = candidate.provider().parentOf(candidate);
                }
                if (candidate != null) {
                    return candidate;
                }
            } catch (IOException ignored) {
                // Fall through to the local filesystem fallback below.
            }
        }

        if (failedLocation != null && EntryProviders.trash().id().equals(failedLocation.providerId())) {
            try {
                // The walk starts at the parent, so the failed trash location itself is never
                // returned.
                PanelLocation candidate = failedLocation.provider().parentOf(failedLocation);
                while (candidate != null
                        && EntryProviders.trash().id().equals(candidate.providerId())
                        && !candidate.provider().canReuseLocationHandle(candidate)) {
                    candidate = candidate.provider().parentOf(candidate);
                }
                if (candidate != null) {
                    return candidate;
                }
            } catch (IOException ignored) {
                // Fall through to the local filesystem fallback below.
            }
            PanelLocation trashRoot = EntryProviders.trash().defaultLocation().orElse(null);
            if (trashRoot != null) {
                return trashRoot;
            }
        }

        Path localPath = failedLocation == null ? null : failedLocation.localPath();
        if (localPath != null) {
            // A deleted directory falls back to its parent, but only one level up. If that is
            // missing too, home is used.
            Path fallback = Files.isDirectory(localPath) ? localPath : localPath.getParent();
            if (fallback != null && Files.isDirectory(fallback)) {
                return EntryProviders.local().locationForPath(fallback);
            }
        }

        return EntryProviders.local().locationForPath(Path.of(System.getProperty("user.home")));
    }

    /**
     * Remote providers return false here, so a failed manual refresh clears their listing instead
     * of navigating away.
     */
    private boolean fallbackOnRefreshFailure(PanelLocation location) {
        return location != null && (
                EntryProviders.local().id().equals(location.providerId())
                        || EntryProviders.isContainerProviderId(location.providerId())
                        || EntryProviders.trash().id().equals(location.providerId())
        );
    }

    /**
     * Authentication types are matched anywhere in the cause chain, in this order. The message
     * text comes from the root cause.
     */
    private static String refreshFailureMessage(Exception exception) {
        if (findCause(exception, FtpAuthenticationException.class) != null) {
            return I18n.tr("error.ftp_authentication_failed", rootCauseMessage(exception));
        }
        if (findCause(exception, SftpAuthenticationException.class) != null) {
            return I18n.tr("error.sftp_authentication_failed", rootCauseMessage(exception));
        }
        if (findCause(exception, SmbAuthenticationException.class) != null) {
            return I18n.tr("error.smb_authentication_failed", rootCauseMessage(exception));
        }
        return I18n.tr("status.refresh_failed");
    }

    private static String diagnosticProvider(PanelLocation location) {
        return location == null || location.providerId() == null ? "" : location.providerId();
    }

    /**
     * Returns an empty string instead of null, for use in the Map.of call in reportRefreshFailure.
     */
    private static String diagnosticLocation(PanelLocation location) {
        if (location == null) {
            return "";
        }
        String key = persistenceKey(location);
        return key == null ? "" : key;
    }

    /**
     * Walks from the throwable itself through getCause and returns the first instance of the type,
     * or null.
     */
    private static <T extends Throwable> T findCause(Throwable throwable, Class<T> type) {
        Throwable current = throwable;
        while (current != null) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            current = current.getCause();
        }
        return null;
    }

    private void updateWatcher(PanelLocation location) {
        // Watching is used only when the provider reports WATCH and gives a non-null path.
        // Otherwise any existing watch is cleared.
        Path watchPath = location != null && location.provider().supports(location, EntryCapability.WATCH)
                ? location.provider().watchPath(location)
                : null;
        if (watchPath != null) {
            try {
                watcherService.watch(watchTargets(location, watchPath));
            } catch (IllegalStateException exception) {
                // A refused watch is reported on the status line and not rethrown, so navigation
                // still goes ahead.
                statusSink.accept(exception.getMessage());
            }
        } else {
            watcherService.clearWatch();
        }
    }

    private List<FileWatcherService.WatchTarget> watchTargets(PanelLocation location, Path watchPath) {
        List<FileWatcherService.WatchTarget> targets = new ArrayList<>();
        // The main path comes first. Each extra path is paired with the main watch path as its
        // second argument.
        targets.add(new FileWatcherService.WatchTarget(watchPath, watchPath));
        for (Path additionalWatchPath : additionalWatchPaths(location)) {
            targets.add(new FileWatcherService.WatchTarget(additionalWatchPath, watchPath));
        }
        return targets;
    }

    private List<Path> additionalWatchPaths(PanelLocation location) {
        List<Path> paths = additionalWatchPathsSupplier.apply(location);
        return paths == null ? List.of() : paths;
    }

    /**
     * Restarting always clears the token first. A new timer starts only for locations without
     * WATCH that support polling.
     */
    private void updateVirtualLocationPoller(PanelLocation location) {
        stopVirtualLocationPoller();
        if (location == null
                || location.provider().supports(location, EntryCapability.WATCH)
                || !location.provider().supportsChangePolling(location)) {
            return;
        }
        // The timer captures this location, so ticks that fire after a later navigation fail the
        // equality check in pollVirtualLocation.
        virtualLocationPollTimer = new Timer(VIRTUAL_LOCATION_POLL_INTERVAL_MILLIS, event -> pollVirtualLocation(location));
        virtualLocationPollTimer.start();
    }

    private void syncVirtualLocationChangeToken(PanelLocation location, List<FileItem> loadedItems) {
        // Skips the update if the panel has moved on or the location is not polled, so a late
        // listing cannot set a token for another location.
        if (!Objects.equals(state.currentLocation(), location)
                || location == null
                || location.provider().supports(location, EntryCapability.WATCH)
                || !location.provider().supportsChangePolling(location)) {
            return;
        }
        lastVirtualLocationChangeToken = itemsChangeToken(loadedItems);
    }

    private void pollVirtualLocation(PanelLocation location) {
        // Skips while a refresh is running, while another poll is active, and before the first
        // listing has set a token.
        if (!Objects.equals(state.currentLocation(), location)
                || refreshCoordinator.inProgress()
                || virtualLocationPollInProgress
                || lastVirtualLocationChangeToken == null) {
            return;
        }
        virtualLocationPollInProgress = true;
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws IOException {
                // An empty Optional becomes null, which done() treats as no change.
                return location.provider()
                        .changeToken(location, showHiddenFilesSupplier.getAsBoolean())
                        .orElse(null);
            }

            @Override
            protected void done() {
                // Cleared before the checks, so the next tick can poll even when this result is
                // discarded.
                virtualLocationPollInProgress = false;
                if (!Objects.equals(state.currentLocation(), location) || refreshCoordinator.inProgress()) {
                    return;
                }
                try {
                    String changeToken = get();
                    if (changeToken == null || Objects.equals(changeToken, lastVirtualLocationChangeToken)) {
                        return;
                    }
                    // The token is stored before the listener runs, so one change is reported
                    // once. The listener's refresh then re-syncs the token from the new listing.
                    lastVirtualLocationChangeToken = changeToken;
                    virtualLocationChangeListener.accept(location);
                } catch (Exception ignored) {
                    // Polling is best-effort; the next timer tick tries again.
                }
            }
        }.execute();
    }

    private void stopVirtualLocationPoller() {
        if (virtualLocationPollTimer != null) {
            virtualLocationPollTimer.stop();
            virtualLocationPollTimer = null;
        }
        lastVirtualLocationChangeToken = null;
        virtualLocationPollInProgress = false;
    }

    private static String itemsChangeToken(List<FileItem> items) {
        // The ".." parent entry is dropped, so it does not affect the count or the token.
        List<FileItem> tokenItems = (items == null ? List.<FileItem>of() : items).stream()
                .filter(item -> item == null || !"..".equals(item.name()))
                .toList();
        // Example: with two items the token is "count=2", then the two item lines in sorted order,
        // joined by newlines. Sorting makes the token independent of listing order. A null item
        // adds an empty line.
        return tokenItems.stream()
                .map(item -> item == null ? "" : item.stableKey()
                        + "|" + item.fileName()
                        + "|" + item.sizeBytes()
                        + "|" + item.modifiedAt()
                        + "|" + item.directory())
                .sorted()
                .reduce("count=" + tokenItems.size(), (left, right) -> left + "\n" + right);
    }

    /**
     * Requires the same provider id and then equal persistence keys. A null on either side never
     * matches.
     */
    private static boolean samePollingLocation(PanelLocation left, PanelLocation right) {
        if (left == null || right == null || !Objects.equals(left.providerId(), right.providerId())) {
            return false;
        }
        return Objects.equals(persistenceKey(left), persistenceKey(right));
    }

    /**
     * If the provider throws a RuntimeException, the display path is used as the key instead.
     */
    private static String persistenceKey(PanelLocation location) {
        try {
            return location.provider().persistenceKey(location);
        } catch (RuntimeException ex) {
            return location.displayPath();
        }
    }

    /**
     * Per-refresh options that control what the completion and failure paths release, restore or
     * notify.
     */
    private record RefreshRequest(
            PanelLocation location,
            PanelLocation previousLocation,
            boolean releasePreviousOnSuccess,
            boolean restorePreviousOnFailure,
            boolean notifyDisplayedLocationOnSuccess
    ) {
    }

    private static String rootCauseMessage(Exception exception) {
        Throwable cause = rootCause(exception);
        // Uses the root cause's class simple name when it has no message.
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }

    private static Throwable rootCause(Throwable throwable) {
        // A null throwable becomes a localized unknown-error exception, so callers always get a
        // non-null result.
        Throwable cause = throwable == null ? new RuntimeException(I18n.tr("error.unknown_error")) : throwable;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }
}
