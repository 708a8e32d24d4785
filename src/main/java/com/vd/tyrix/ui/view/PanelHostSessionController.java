package com.vd.tyrix.ui.view;

import com.vd.tyrix.ui.table.FileTableSortState;
import com.vd.tyrix.vfs.EntryLocationPersistencePurpose;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Session logic of one panel side: each tab's title, back and forward history, and the locations
 * a tab still refers to. Panels defer releasing the locations they leave; this controller releases
 * a location once neither the tab nor its history refers to it any more, or when the tab goes.
 */
final class PanelHostSessionController {
    private final PanelHostState state;
    private final Runnable tabStripChanged;

    PanelHostSessionController(PanelHostState state, Runnable tabStripChanged) {
        this.state = state;
        this.tabStripChanged = tabStripChanged == null ? () -> { } : tabStripChanged;
    }

    /**
     * The user's home directory.
     */
    static PanelLocation defaultLocation() {
        return EntryProviders.local().locationForPath(Path.of(System.getProperty("user.home", ".")));
    }

    void initializeSession(PanelTabSession session) {
        PanelLocation location = session.panel().getCurrentLocation();
        if (location != null) {
            session.currentLocation(location);
        }
        session.title(titleFor(session.currentLocation()));
    }

    /**
     * A location reached by back, forward or the history popup moves the history along; any other
     * new location is a new step that the previous location is recorded for. A reload of the same
     * location changes nothing.
     */
    void handleDisplayedLocation(PanelTabSession session, PanelLocation location) {
        if (session == null || location == null) {
            return;
        }
        List<PanelLocation> referencedBefore = referencedLocations(session);
        PanelLocation previousLocation = session.currentLocation();
        PendingHistoryNavigation pending = session.pendingNavigation();
        session.pendingNavigation(null);
        PanelLocationHistory history = session.history();
        if (pending != null && PanelLocationHistory.sameLocation(pending.targetLocation(), location)) {
            switch (pending.mode()) {
                case BACK -> history.completeBackNavigation(pending.targetLocation(), pending.previousLocation());
                case FORWARD -> history.completeForwardNavigation(pending.targetLocation(), pending.previousLocation());
                case LOCATION_PICK -> history.completeLocationPickNavigation(pending.targetLocation(), pending.previousLocation());
            }
        } else if (!PanelLocationHistory.sameLocation(previousLocation, location)) {
            history.recordNewLocation(previousLocation);
        }
        session.currentLocation(location);
        session.title(titleFor(location));
        releaseUnreferenced(session, referencedBefore);
        tabStripChanged.run();
    }

    boolean canNavigateBack() {
        PanelTabSession session = state.activeSession();
        return session != null && session.history().canNavigateBack();
    }

    boolean canNavigateForward() {
        PanelTabSession session = state.activeSession();
        return session != null && session.history().canNavigateForward();
    }

    void navigateBack() {
        if (canNavigateBack()) {
            PanelTabSession session = state.activeSession();
            navigateHistory(session, HistoryNavigationMode.BACK, session.history().peekBackLocation());
        }
    }

    void navigateForward() {
        if (canNavigateForward()) {
            PanelTabSession session = state.activeSession();
            navigateHistory(session, HistoryNavigationMode.FORWARD, session.history().peekForwardLocation());
        }
    }

    boolean canShowLocationHistory() {
        PanelTabSession session = state.activeSession();
        return session != null && session.history().hasEntries();
    }

    List<PanelLocationHistoryEntry> locationHistoryEntries() {
        PanelTabSession session = state.activeSession();
        return session == null ? List.of() : session.history().selectableLocationEntries();
    }

    void navigateToHistoryEntry(PanelLocationHistoryEntry entry) {
        PanelTabSession session = state.activeSession();
        if (session != null && entry != null && entry.location() != null) {
            navigateHistory(session, HistoryNavigationMode.LOCATION_PICK, entry.location());
        }
    }

    List<PanelLocation> locationHistoryLocations() {
        PanelTabSession session = state.activeSession();
        return session == null ? List.of() : session.history().referencedLocations();
    }

    /**
     * Tabs on a removed volume go to the home directory.
     */
    void fallbackTabsOnLocalRoot(Path rootPath) {
        if (rootPath == null) {
            return;
        }
        Path root = rootPath.toAbsolutePath().normalize();
        fallbackTabs(
                location -> location.localPath() != null && location.localPath().toAbsolutePath().normalize().startsWith(root),
                location -> defaultLocation()
        );
    }

    /**
     * Matching locations leave every tab's history, and tabs showing one move to the fallback the
     * factory gives, or to the home directory. Returns whether a tab moved.
     */
    boolean fallbackTabs(Predicate<PanelLocation> locationMatcher, Function<PanelLocation, PanelLocation> fallbackFactory) {
        if (locationMatcher == null) {
            return false;
        }
        boolean moved = false;
        for (PanelTabSession session : List.copyOf(state.sessions())) {
            List<PanelLocation> referencedBefore = referencedLocations(session);
            session.history().removeIf(location -> location != null && locationMatcher.test(location));
            PanelLocation current = session.currentLocation();
            if (current != null && locationMatcher.test(current)) {
                PanelLocation fallback = fallbackFactory == null ? null : fallbackFactory.apply(current);
                fallback = fallback == null ? defaultLocation() : fallback;
                // Set first, so the fallback's arrival is not recorded as a step away from the
                // location that is being left.
                session.pendingNavigation(null);
                session.currentLocation(fallback);
                session.title(titleFor(fallback));
                session.panel().navigateToLocation(fallback);
                moved = true;
            }
            releaseUnreferenced(session, referencedBefore);
        }
        if (moved) {
            tabStripChanged.run();
        }
        return moved;
    }

    /**
     * Releases the tab's location and every location in its history, then forgets the history.
     */
    void releaseLocationReferences(PanelTabSession session) {
        if (session == null) {
            return;
        }
        for (PanelLocation location : referencedLocations(session)) {
            location.provider().releaseLocation(location, session.panel().panelId());
        }
        session.history().clear();
    }

    PanelHost.PersistedTabs persistedTabs() {
        List<String> locations = new ArrayList<>();
        List<FileTableSortState> sortStates = new ArrayList<>();
        List<FilePanelViewMode> viewModes = new ArrayList<>();
        for (PanelTabSession session : state.sessions()) {
            locations.add(persistedLocation(session));
            sortStates.add(session.panel().sortState());
            viewModes.add(session.panel().viewMode());
        }
        return new PanelHost.PersistedTabs(locations, sortStates, viewModes, Math.max(0, state.activeTabIndex()));
    }

    private void navigateHistory(PanelTabSession session, HistoryNavigationMode mode, PanelLocation target) {
        if (target == null) {
            return;
        }
        session.pendingNavigation(new PendingHistoryNavigation(mode, target, session.currentLocation()));
        if (!session.panel().navigateToLocation(target)) {
            session.pendingNavigation(null);
        }
    }

    /**
     * The provider's persistence key of a location it keeps across starts; the home directory for
     * one it does not keep, such as search results.
     */
    private static String persistedLocation(PanelTabSession session) {
        PanelLocation location = session.currentLocation();
        if (location == null || !location.provider().persistsLocation(location, EntryLocationPersistencePurpose.SESSION_RESTORE)) {
            return defaultLocation().displayPath();
        }
        String key = location.provider().persistenceKey(location);
        return key == null || key.isBlank() ? session.persistedLocation() : key;
    }

    private static List<PanelLocation> referencedLocations(PanelTabSession session) {
        List<PanelLocation> locations = new ArrayList<>();
        if (session.currentLocation() != null) {
            locations.add(session.currentLocation());
        }
        for (PanelLocation location : session.history().referencedLocations()) {
            if (location != null) {
                locations.add(location);
            }
        }
        return locations;
    }

    /**
     * A location still in use, or sharing a connection with one in use, is kept.
     */
    private static void releaseUnreferenced(PanelTabSession session, List<PanelLocation> referencedBefore) {
        List<PanelLocation> referencedNow = referencedLocations(session);
        for (PanelLocation location : referencedBefore) {
            boolean inUse = referencedNow.stream().anyMatch(kept -> kept.equals(location) || kept.provider().sameConnection(kept, location));
            if (!inUse) {
                location.provider().releaseLocation(location, session.panel().panelId());
            }
        }
    }

    /**
     * The last name of the location: the directory name of a local path, else the last part of the
     * display path with trailing separators and container marks removed.
     */
    private static String titleFor(PanelLocation location) {
        if (location == null) {
            return "";
        }
        Path localPath = location.localPath();
        if (localPath != null) {
            Path name = localPath.getFileName();
            return name == null ? localPath.toString() : name.toString();
        }
        String text = location.displayPath();
        int end = text.length();
        while (end > 0 && "/\\!".indexOf(text.charAt(end - 1)) >= 0) {
            end--;
        }
        int start = Math.max(Math.max(text.lastIndexOf('/', end - 1), text.lastIndexOf('\\', end - 1)), text.lastIndexOf('!', end - 1)) + 1;
        return start < end ? text.substring(start, end) : text;
    }
}
