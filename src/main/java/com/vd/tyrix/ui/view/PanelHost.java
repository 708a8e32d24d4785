/*
 * Hosts one side's stack of file-panel tabs: each tab is a PanelTabSession whose FilePanel sits as
 * a card in a CardLayout, with a tab strip header above it. PanelHostState holds the session list
 * and active index and is shared with PanelHostSessionController, which keeps location history and
 * persisted tabs and calls back here to rebuild the strip. Display settings and listeners are
 * cached in fields, pushed to every existing panel when they change, and reapplied to any new or
 * attached session in configureSession. setActiveTabIndex is the main path that shows a card,
 * marks the selected panel active, rebuilds the strip and notifies the active-panel listener.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.settings.model.AppearanceSettings;
import com.vd.tyrix.settings.model.FilePanelColumnSettings;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.ui.controller.PanelSide;
import com.vd.tyrix.ui.table.FileTableSortState;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JPanel;

/**
 * A BorderLayout panel with the tab strip header in the north and the card panel in the center;
 * the host starts with no tabs until restoreTabs, openTab or attachSessions adds them.
 */
public final class PanelHost extends JPanel {

    private static final String DEFAULT_TAB_TITLE = "...";

    private final PanelSide side;
    private final PanelFactory panelFactory;
    private final Runnable hostActivationAction;
    private final Runnable hostActivationWithoutFocusAction;
    /**
     * State is shared with the session controller created next, which receives rebuildTabStrip so
     * that history navigation and tab fallbacks can refresh the header.
     */
    private final PanelHostState state = new PanelHostState();
    private final PanelHostTabStrip tabStrip = new PanelHostTabStrip();
    private final PanelHostSessionController sessionController = new PanelHostSessionController(
            state,
            this::rebuildTabStrip
    );
    private final JPanel cardPanel = new JPanel();
    private final CardLayout cardLayout = new CardLayout();
    /**
     * Held once at construction; every add, remove and clear in this class goes through this
     * reference to the state's list.
     */
    private final List<PanelTabSession> sessions = state.sessions();

    /**
     * The plain Runnable listeners default to no-ops so callers need no null checks; the two
     * Consumer listeners below stay nullable because null selects the local-refresh fallback in
     * the handlers.
     */
    private Runnable stateChangeListener = () -> {
    };
    private Runnable activePanelChangeListener = () -> {
    };
    private Consumer<Path> watchedPathChangeListener;
    private Consumer<PanelLocation> virtualLocationChangeListener;
    /**
     * Runs host UI actions inline until setHostUiActionRunner installs another runner, which is
     * also shared with the tab strip.
     */
    private Consumer<Runnable> hostUiActionRunner = Runnable::run;

    /**
     * The cached settings below are what configureSession gives each newly created or attached
     * panel, so they must be updated before being pushed to existing panels.
     */
    private ShortcutSettings shortcutSettings = ShortcutSettings.defaults();
    private boolean showHiddenFiles;
    private boolean showFileTypeIcons;
    private FilePanelColumnSettings filePanelColumns = FilePanelColumnSettings.defaults();
    private FilePanelColumnSettings treeFilePanelColumns = FilePanelColumnSettings.defaults();
    private boolean gitOverlayEnabled = true;
    private boolean colorGitStatuses = true;
    private int tableRowHeight = 26;
    private AppearanceSettings appearanceSettings = AppearanceSettings.defaults();
    /**
     * Whether this host is the active side; a panel is marked active only when this is true and it
     * is the selected tab.
     */
    private boolean active;

    /**
     * Uses the same action for activation with and without focus.
     */
    public PanelHost(PanelSide side, PanelFactory panelFactory, Runnable hostActivationAction) {
        this(side, panelFactory, hostActivationAction, hostActivationAction);
    }

    public PanelHost(
            PanelSide side,
            PanelFactory panelFactory,
            Runnable hostActivationAction,
            Runnable hostActivationWithoutFocusAction
    ) {
        super(new BorderLayout(0, 0));
        // A null side falls back to LEFT, a null activation action to a no-op, and a null
        // without-focus action to the activation action.
        this.side = side == null ? PanelSide.LEFT : side;
        this.panelFactory = Objects.requireNonNull(panelFactory, "panelFactory");
        this.hostActivationAction = hostActivationAction == null ? () -> {
        } : hostActivationAction;
        this.hostActivationWithoutFocusAction = hostActivationWithoutFocusAction == null
                ? this.hostActivationAction
                : hostActivationWithoutFocusAction;
        configureLayout();
    }

    public PanelSide side() {
        return side;
    }

    /**
     * Returns null while no tab is selected, for example during clearSessions or after detaching.
     */
    public FilePanel activePanel() {
        PanelTabSession session = activeSession();
        return session == null ? null : session.panel();
    }

    public void restoreTabs(List<PanelLocation> locations, int preferredActiveTabIndex) {
        restoreTabs(locations, List.of(), List.of(), preferredActiveTabIndex);
    }

    public void restoreTabs(
            List<PanelLocation> locations,
            List<FileTableSortState> sortStates,
            int preferredActiveTabIndex
    ) {
        restoreTabs(locations, sortStates, List.of(), preferredActiveTabIndex);
    }

    /**
     * clearSessions(false) drops the current cards without shutting their panels down. Null or
     * empty locations give a single default tab; each tab takes the sort state and view mode at
     * the same index, or defaults when those lists are shorter. Tabs are added without activation,
     * so only the first becomes selected through addNewSession, and the final call moves the
     * selection to the clamped preferred index without activation or focus.
     */
    public void restoreTabs(
            List<PanelLocation> locations,
            List<FileTableSortState> sortStates,
            List<FilePanelViewMode> viewModes,
            int preferredActiveTabIndex
    ) {
        clearSessions(false);
        List<PanelLocation> initialLocations = locations == null || locations.isEmpty()
                ? List.of(defaultLocation())
                : locations;
        for (int index = 0; index < initialLocations.size(); index++) {
            addNewSession(initialLocations.get(index), sortStateAt(sortStates, index), viewModeAt(viewModes, index), false, false);
        }
        setActiveTabIndex(clampTabIndex(preferredActiveTabIndex), false, false);
    }

    /**
     * The tab operations are routed through hostUiActionRunner, except closeHiddenTabs, which runs
     * inline.
     */
    public void openDuplicateActiveTab() {
        runHostUiAction(this::openDuplicateActiveTabInternal);
    }

    public void openTab(PanelLocation location, boolean requestActivation) {
        runHostUiAction(() -> openTabInternal(location, requestActivation));
    }

    public void closeCurrentTab() {
        runHostUiAction(this::closeCurrentTabInternal);
    }

    public void closeHiddenTabs() {
        closeHiddenTabsInternal();
    }

    /**
     * Copies the active tab's location, sort state and view mode; with no active panel the
     * location is null, which addNewSession turns into the default location.
     */
    private void openDuplicateActiveTabInternal() {
        FilePanel activePanel = activePanel();
        PanelLocation initialLocation = activePanel == null ? null : activePanel.getCurrentLocation();
        FileTableSortState sortState = activePanel == null ? FileTableSortState.defaultSort() : activePanel.sortState();
        FilePanelViewMode viewMode = activePanel == null ? FilePanelViewMode.defaultMode() : activePanel.viewMode();
        openTabInternal(initialLocation, sortState, viewMode, true);
    }

    /**
     * The host is activated before the checks, so it runs even when nothing is closed. The last
     * remaining tab is never closed, which keeps at least one session after the removal.
     */
    private void closeCurrentTabInternal() {
        hostActivationAction.run();
        if (sessions.size() <= 1 || state.activeTabIndex() < 0 || state.activeTabIndex() >= sessions.size()) {
            return;
        }

        // The session leaves the list, its card is removed, its location references are released
        // and then its panel is shut down.
        PanelTabSession removed = sessions.remove(state.activeTabIndex());
        cardPanel.remove(removed.panel());
        sessionController.releaseLocationReferences(removed);
        removed.panel().shutdown();

        if (sessions.isEmpty()) {
            state.activeTabIndex(-1);
        } else if (state.activeTabIndex() >= sessions.size()) {
            state.activeTabIndex(sessions.size() - 1);
        }

        rebuildTabStrip();
        if (!sessions.isEmpty()) {
            // Reselects with host activation, and with focus only when this host is active.
            setActiveTabIndex(state.activeTabIndex(), true, active);
        } else {
            cardPanel.revalidate();
            cardPanel.repaint();
            activePanelChangeListener.run();
        }
    }

    /**
     * True only with at least two tabs and a valid active index, matching the early return in
     * closeCurrentTabInternal.
     */
    public boolean canCloseCurrentTab() {
        return sessions.size() > 1
                && state.activeTabIndex() >= 0
                && state.activeTabIndex() < sessions.size();
    }

    public boolean canCloseHiddenTabs() {
        return sessions.size() > 1
                && state.activeTabIndex() >= 0
                && state.activeTabIndex() < sessions.size();
    }

    public boolean hasMultipleTabs() {
        return sessions.size() > 1;
    }

    /**
     * Wraps around: from index 0 with 3 tabs the selection moves to index 2.
     */
    public void selectPreviousTab() {
        if (sessions.size() <= 1) {
            return;
        }
        int nextIndex = state.activeTabIndex() <= 0 ? sessions.size() - 1 : state.activeTabIndex() - 1;
        setActiveTabIndex(nextIndex, true, active);
    }

    /**
     * Wraps around: from index 2 with 3 tabs the selection moves to index 0.
     */
    public void selectNextTab() {
        if (sessions.size() <= 1) {
            return;
        }
        int nextIndex = state.activeTabIndex() >= sessions.size() - 1 ? 0 : state.activeTabIndex() + 1;
        setActiveTabIndex(nextIndex, true, active);
    }

    /**
     * History navigation is delegated to the session controller, which tracks it for the active
     * session.
     */
    public boolean canNavigateBack() {
        return sessionController.canNavigateBack();
    }

    public boolean canNavigateForward() {
        return sessionController.canNavigateForward();
    }

    public void navigateBack() {
        sessionController.navigateBack();
    }

    public void navigateForward() {
        sessionController.navigateForward();
    }

    public boolean canShowLocationHistory() {
        return sessionController.canShowLocationHistory();
    }

    /**
     * The active panel is captured now, so the popup's focus supplier returns that panel's default
     * focus owner even if the selection changes meanwhile; a chosen entry is handed to the
     * controller.
     */
    public void showLocationHistory(Component invoker) {
        FilePanel panel = activePanel();
        PanelLocationHistoryPopup.show(
                invoker,
                sessionController.locationHistoryEntries(),
                sessionController::navigateToHistoryEntry,
                () -> panel == null ? null : panel.defaultFocusOwner()
        );
    }

    /**
     * Tabs whose current location is null are skipped, so the list can be shorter than the tab
     * count.
     */
    public List<PanelLocation> tabLocations() {
        return sessions.stream()
                .map(PanelTabSession::currentLocation)
                .filter(Objects::nonNull)
                .toList();
    }

    public List<PanelLocation> locationHistoryLocations() {
        return sessionController.locationHistoryLocations();
    }

    /**
     * Only the selected tab is refreshed; the broadcasts below reach every tab and leave each
     * panel to decide whether the change concerns it.
     */
    public void refresh() {
        FilePanel panel = activePanel();
        if (panel != null) {
            panel.refresh();
        }
    }

    public void refreshWatchedPath(Path path) {
        forEachPanel(panel -> panel.refreshIfWatchedPathChanged(path));
    }

    public void refreshVirtualLocation(PanelLocation location) {
        forEachPanel(panel -> panel.refreshIfVirtualLocationChanged(location));
    }

    public void refreshStorageInfo(Set<Path> volumeRoots) {
        forEachPanel(panel -> panel.refreshStorageInfo(volumeRoots));
    }

    public void fallbackTabsOnLocalRoot(Path rootPath) {
        sessionController.fallbackTabsOnLocalRoot(rootPath);
    }

    public boolean fallbackTabs(Predicate<PanelLocation> locationMatcher, Function<PanelLocation, PanelLocation> fallbackFactory) {
        return sessionController.fallbackTabs(locationMatcher, fallbackFactory);
    }

    public void clearSensitiveThumbnailCaches() {
        forEachPanel(FilePanel::clearSensitiveThumbnailCache);
    }

    /**
     * Exactly one panel, the selected one, becomes active, and only while this host is active; the
     * strip is rebuilt to show the new state.
     */
    public void setActive(boolean active) {
        this.active = active;
        for (int i = 0; i < sessions.size(); i++) {
            sessions.get(i).panel().setActive(active && i == state.activeTabIndex());
        }
        rebuildTabStrip();
    }

    public boolean consumePointerActivationPending() {
        FilePanel panel = activePanel();
        return panel != null && panel.consumePointerActivationPending();
    }

    public void requestPanelFocus() {
        FilePanel panel = activePanel();
        if (panel != null) {
            panel.requestPanelFocus();
        }
    }

    public void requestPanelFocusImmediately() {
        FilePanel panel = activePanel();
        if (panel != null) {
            panel.requestPanelFocusImmediately();
        }
    }

    /**
     * Each setter stores the value for future tabs and then pushes it to all current panels.
     */
    public void setShowHiddenFiles(boolean showHiddenFiles) {
        this.showHiddenFiles = showHiddenFiles;
        forEachPanel(panel -> panel.setShowHiddenFiles(showHiddenFiles));
    }

    public void setShowFileTypeIcons(boolean showFileTypeIcons) {
        this.showFileTypeIcons = showFileTypeIcons;
        forEachPanel(panel -> panel.setShowFileTypeIcons(showFileTypeIcons));
    }

    public void setFilePanelColumns(FilePanelColumnSettings filePanelColumns) {
        setFilePanelColumns(filePanelColumns, treeFilePanelColumns);
    }

    /**
     * Null arguments fall back to defaults; the one-argument overload keeps the stored tree
     * columns.
     */
    public void setFilePanelColumns(
            FilePanelColumnSettings filePanelColumns,
            FilePanelColumnSettings treeFilePanelColumns
    ) {
        this.filePanelColumns = filePanelColumns == null ? FilePanelColumnSettings.defaults() : filePanelColumns;
        this.treeFilePanelColumns = treeFilePanelColumns == null ? FilePanelColumnSettings.defaults() : treeFilePanelColumns;
        forEachPanel(panel -> panel.setFilePanelColumns(this.filePanelColumns, this.treeFilePanelColumns));
    }

    public void setGitOverlayEnabled(boolean gitOverlayEnabled) {
        this.gitOverlayEnabled = gitOverlayEnabled;
        forEachPanel(panel -> panel.setGitOverlayEnabled(gitOverlayEnabled));
    }

    public void setColorGitStatuses(boolean colorGitStatuses) {
        this.colorGitStatuses = colorGitStatuses;
        forEachPanel(panel -> panel.setColorGitStatuses(colorGitStatuses));
    }

    public void applyAppearance(int tableRowHeight) {
        applyAppearance(tableRowHeight, appearanceSettings);
    }

    /**
     * Tab strip colors are set before the panels are updated and the strip is rebuilt, so the
     * rebuilt header uses the new colors.
     */
    public void applyAppearance(int tableRowHeight, AppearanceSettings appearanceSettings) {
        this.tableRowHeight = tableRowHeight;
        this.appearanceSettings = appearanceSettings == null ? AppearanceSettings.defaults() : appearanceSettings;
        applyTabStripAppearance();
        forEachPanel(panel -> panel.applyAppearance(tableRowHeight, this.appearanceSettings));
        rebuildTabStrip();
    }

    public void setShortcutSettings(ShortcutSettings shortcutSettings) {
        this.shortcutSettings = shortcutSettings == null ? ShortcutSettings.defaults() : shortcutSettings;
        forEachPanel(panel -> panel.setShortcutSettings(this.shortcutSettings));
    }

    public void updateTexts() {
        forEachPanel(FilePanel::updateTexts);
        rebuildTabStrip();
    }

    public void shutdown() {
        clearSessions(true);
    }

    public void setStateChangeListener(Runnable stateChangeListener) {
        this.stateChangeListener = stateChangeListener == null ? () -> {
        } : stateChangeListener;
        forEachPanel(panel -> panel.setStateChangeListener(this.stateChangeListener));
    }

    public void setActivePanelChangeListener(Runnable activePanelChangeListener) {
        this.activePanelChangeListener = activePanelChangeListener == null ? () -> {
        } : activePanelChangeListener;
    }

    /**
     * Panels receive this host's handler rather than the listener itself, so setting the listener
     * to null later makes them fall back to refreshing this host's panels.
     */
    public void setWatchedPathChangeListener(Consumer<Path> watchedPathChangeListener) {
        this.watchedPathChangeListener = watchedPathChangeListener;
        forEachPanel(panel -> panel.setWatchedPathChangeListener(this::handleWatchedPathChanged));
    }

    public void setVirtualLocationChangeListener(Consumer<PanelLocation> virtualLocationChangeListener) {
        this.virtualLocationChangeListener = virtualLocationChangeListener;
        forEachPanel(panel -> panel.setVirtualLocationChangeListener(this::handleVirtualLocationChanged));
    }

    public void setTabHeaderVisibilityChangeListener(Runnable tabHeaderVisibilityChangeListener) {
        tabStrip.setVisibilityChangeListener(tabHeaderVisibilityChangeListener);
    }

    public void setHostUiActionRunner(Consumer<Runnable> hostUiActionRunner) {
        this.hostUiActionRunner = hostUiActionRunner == null ? Runnable::run : hostUiActionRunner;
        tabStrip.setUiActionRunner(this.hostUiActionRunner);
    }

    /**
     * The header is preferred only when there is more than one tab; setForceTabHeaderVisible can
     * override this in the strip.
     */
    public boolean prefersVisibleTabHeader() {
        return sessions.size() > 1;
    }

    public void setForceTabHeaderVisible(boolean forceTabHeaderVisible) {
        tabStrip.setForceHeaderVisible(forceTabHeaderVisible);
        rebuildTabStrip();
    }

    public PersistedTabs persistedTabs() {
        return sessionController.persistedTabs();
    }

    public List<String> persistedLocations() {
        return persistedTabs().locations();
    }

    /**
     * Reports 0 instead of -1 when no tab is selected.
     */
    public int activeTabIndex() {
        return state.activeTabIndex() < 0 ? 0 : state.activeTabIndex();
    }

    /**
     * Both hosts are detached before either attaches, so a session never sits in two hosts;
     * attaching rebinds each session's activation relay and applies the receiving host's settings
     * and listeners.
     */
    public void swapSessions(PanelHost other) {
        if (other == null || other == this) {
            return;
        }

        HostSnapshot mine = detachSessions();
        HostSnapshot theirs = other.detachSessions();
        attachSessions(theirs.sessions(), theirs.activeTabIndex());
        other.attachSessions(mine.sessions(), mine.activeTabIndex());
    }

    private void configureLayout() {
        cardPanel.setLayout(cardLayout);
        tabStrip.setUiActionRunner(hostUiActionRunner);
        add(tabStrip.header(), BorderLayout.NORTH);
        add(cardPanel, BorderLayout.CENTER);
    }

    /**
     * A null location becomes the default one and null sort or view mode become defaults. The card
     * is registered under the session's card id before any selection shows it.
     */
    private void addNewSession(
            PanelLocation initialLocation,
            FileTableSortState sortState,
            FilePanelViewMode viewMode,
            boolean activateAfterAdd,
            boolean requestActivation
    ) {
        PanelTabSession session = createSession(initialLocation == null ? defaultLocation() : initialLocation);
        session.panel().applySortState(sortState == null ? FileTableSortState.defaultSort() : sortState);
        session.panel().applyViewMode(viewMode == null ? FilePanelViewMode.defaultMode() : viewMode);
        sessions.add(session);
        cardPanel.add(session.panel(), session.cardId());
        rebuildTabStrip();

        // The first tab is always selected, without activation or focus; later tabs are selected
        // only when activateAfterAdd is set, and focus is requested only when activation is
        // requested and this host is active.
        if (sessions.size() == 1) {
            setActiveTabIndex(0, false, false);
        } else if (activateAfterAdd) {
            setActiveTabIndex(sessions.size() - 1, requestActivation, requestActivation && active);
        }
    }

    private void openTabInternal(PanelLocation initialLocation, boolean requestActivation) {
        openTabInternal(initialLocation, FileTableSortState.defaultSort(), FilePanelViewMode.defaultMode(), requestActivation);
    }

    private void openTabInternal(
            PanelLocation initialLocation,
            FileTableSortState sortState,
            FilePanelViewMode viewMode,
            boolean requestActivation
    ) {
        // After the new tab is selected, focus is requested again through requestPanelFocus when
        // activation was requested and the host is active.
        addNewSession(initialLocation, sortState, viewMode, true, requestActivation);
        if (requestActivation && active) {
            requestPanelFocus();
        }
    }

    /**
     * Keeps only the selected tab. The others are collected first and then removed, so the list is
     * not changed while it is being iterated.
     */
    private void closeHiddenTabsInternal() {
        if (!canCloseHiddenTabs()) {
            return;
        }

        PanelTabSession visibleSession = sessions.get(state.activeTabIndex());
        List<PanelTabSession> removedSessions = new java.util.ArrayList<>(sessions.size() - 1);
        for (PanelTabSession session : sessions) {
            if (session != visibleSession) {
                removedSessions.add(session);
            }
        }

        for (PanelTabSession removedSession : removedSessions) {
            cardPanel.remove(removedSession.panel());
            sessionController.releaseLocationReferences(removedSession);
            removedSession.panel().shutdown();
        }

        // The selection is set directly instead of through setActiveTabIndex, so
        // hostActivationAction is not run here.
        sessions.clear();
        sessions.add(visibleSession);
        state.activeTabIndex(0);
        cardLayout.show(cardPanel, visibleSession.cardId());
        visibleSession.panel().setActive(active);
        rebuildTabStrip();
        cardPanel.revalidate();
        cardPanel.repaint();
        activePanelChangeListener.run();
    }

    /**
     * The relay is created before the panel so the factory can hand it to the panel, and its
     * delegate is set afterwards because the lambda needs the session. The index is looked up on
     * each activation, since the tab's position shifts as other tabs close.
     */
    private PanelTabSession createSession(PanelLocation initialLocation) {
        ActivationRelay activationRelay = new ActivationRelay(hostActivationWithoutFocusAction);
        FilePanel panel = panelFactory.create(initialLocation, activationRelay);
        PanelTabSession session = new PanelTabSession(panel, activationRelay);
        activationRelay.setDelegate(() -> {
            hostActivationWithoutFocusAction.run();
            setActiveTabIndex(indexOfSession(session), false, false);
        });
        configureSession(session);
        return session;
    }

    /**
     * Used for both new and attached sessions, so a session moved in from another host takes this
     * host's settings and listeners. Deferred release of previous locations lets the controller
     * manage location references, and the displayed-location listener is bound to this session so
     * the controller can record its history.
     */
    private void configureSession(PanelTabSession session) {
        FilePanel panel = session.panel();
        panel.setPreviousLocationReleaseDeferred(true);
        panel.setShowHiddenFiles(showHiddenFiles);
        panel.setShowFileTypeIcons(showFileTypeIcons);
        panel.setFilePanelColumns(filePanelColumns, treeFilePanelColumns);
        panel.setGitOverlayEnabled(gitOverlayEnabled);
        panel.setColorGitStatuses(colorGitStatuses);
        panel.applyAppearance(tableRowHeight, appearanceSettings);
        panel.setShortcutSettings(shortcutSettings);
        panel.setStateChangeListener(stateChangeListener);
        panel.setWatchedPathChangeListener(this::handleWatchedPathChanged);
        panel.setVirtualLocationChangeListener(this::handleVirtualLocationChanged);
        panel.setDisplayedLocationListener(location -> sessionController.handleDisplayedLocation(session, location));
        sessionController.initializeSession(session);
    }

    /**
     * The field is read once into a local; with no listener only this host's panels are refreshed.
     */
    private void handleWatchedPathChanged(Path path) {
        Consumer<Path> listener = watchedPathChangeListener;
        if (listener == null) {
            refreshWatchedPath(path);
            return;
        }
        listener.accept(path);
    }

    private void handleVirtualLocationChanged(PanelLocation location) {
        Consumer<PanelLocation> listener = virtualLocationChangeListener;
        if (listener == null) {
            refreshVirtualLocation(location);
            return;
        }
        listener.accept(location);
    }

    /**
     * An empty host resets the index to -1; a negative clamp result leaves the selection
     * unchanged. The order matters: the card is shown and active flags set before the strip
     * rebuild and listener, and host activation and focus come last.
     */
    private void setActiveTabIndex(int index, boolean requestActivation, boolean requestFocus) {
        if (sessions.isEmpty()) {
            state.activeTabIndex(-1);
            return;
        }

        int clampedIndex = clampTabIndex(index);
        if (clampedIndex < 0) {
            return;
        }
        state.activeTabIndex(clampedIndex);
        PanelTabSession activeSession = sessions.get(clampedIndex);
        cardLayout.show(cardPanel, activeSession.cardId());
        for (int i = 0; i < sessions.size(); i++) {
            sessions.get(i).panel().setActive(active && i == state.activeTabIndex());
        }
        rebuildTabStrip();
        activePanelChangeListener.run();

        if (requestActivation) {
            hostActivationAction.run();
        }
        if (requestFocus && active) {
            activeSession.panel().requestPanelFocus();
        }
    }

    /**
     * A fresh callback object is passed on every rebuild and routes strip events back into this
     * host.
     */
    private void rebuildTabStrip() {
        tabStrip.rebuild(
                sessions,
                state.activeTabIndex(),
                active,
                new PanelHostTabStrip.Callbacks() {
                    @Override
                    public void onSelectTab(int tabIndex, boolean requestActivation, boolean requestFocus) {
                        setActiveTabIndex(tabIndex, requestActivation, requestFocus);
                    }

                    @Override
                    public void onCloseTab(int tabIndex) {
                        // closeCurrentTabInternal always removes the active tab, so a different
                        // tab is first selected without activation or focus.
                        if (tabIndex != state.activeTabIndex()) {
                            setActiveTabIndex(tabIndex, false, false);
                        }
                        closeCurrentTabInternal();
                    }

                    @Override
                    public void onOpenDuplicateActiveTab() {
                        openDuplicateActiveTabInternal();
                    }

                    @Override
                    public void onCloseCurrentTab() {
                        closeCurrentTabInternal();
                    }

                    @Override
                    public boolean canCloseCurrentTab() {
                        return PanelHost.this.canCloseCurrentTab();
                    }

                    @Override
                    public Component focusRestoreTarget() {
                        FilePanel panel = activePanel();
                        return panel == null ? null : panel.defaultFocusOwner();
                    }
                }
        );
    }

    private void applyTabStripAppearance() {
        tabStrip.setColors(appearanceSettings.tabStripColors());
    }

    /**
     * Hands the sessions and active index to the caller; cards are removed but panels keep
     * running.
     */
    private HostSnapshot detachSessions() {
        HostSnapshot snapshot = state.detach();
        cardPanel.removeAll();
        rebuildTabStrip();
        return snapshot;
    }

    /**
     * A null action becomes a no-op so the runner always receives a Runnable.
     */
    private void runHostUiAction(Runnable action) {
        Consumer<Runnable> runner = hostUiActionRunner == null ? Runnable::run : hostUiActionRunner;
        runner.accept(action == null ? () -> {
        } : action);
    }

    /**
     * The relay delegate is replaced so activations from an incoming panel select the tab in this
     * host. The index is stored before the strip rebuild so the header shows a valid selection,
     * and setActiveTabIndex then shows the card and marks the active panel.
     */
    private void attachSessions(List<PanelTabSession> incomingSessions, int preferredActiveTabIndex) {
        clearSessions(false);
        for (PanelTabSession session : incomingSessions) {
            session.activationRelay().setDelegate(() -> {
                hostActivationWithoutFocusAction.run();
                setActiveTabIndex(indexOfSession(session), false, false);
            });
            configureSession(session);
            sessions.add(session);
            cardPanel.add(session.panel(), session.cardId());
        }
        state.activeTabIndex(state.clampTabIndex(preferredActiveTabIndex));
        rebuildTabStrip();
        if (!sessions.isEmpty()) {
            setActiveTabIndex(clampTabIndex(preferredActiveTabIndex), false, false);
        }
    }

    /**
     * Location references are released and panels shut down only when shutdownPanels is true;
     * otherwise the panels stay alive for reuse elsewhere.
     */
    private void clearSessions(boolean shutdownPanels) {
        if (shutdownPanels) {
            for (PanelTabSession session : sessions) {
                sessionController.releaseLocationReferences(session);
                session.panel().shutdown();
            }
        }
        state.clear();
        cardPanel.removeAll();
        rebuildTabStrip();
    }

    private void forEachPanel(Consumer<FilePanel> consumer) {
        for (PanelTabSession session : sessions) {
            consumer.accept(session.panel());
        }
    }

    private int indexOfSession(PanelTabSession session) {
        return state.indexOfSession(session);
    }

    private int clampTabIndex(int index) {
        return state.clampTabIndex(index);
    }

    private PanelTabSession activeSession() {
        return state.activeSession();
    }

    private PanelLocation defaultLocation() {
        return PanelHostSessionController.defaultLocation();
    }

    /**
     * Missing, out-of-range and null entries give the default: with two sort states for three
     * tabs, the third tab gets the default sort.
     */
    private static FileTableSortState sortStateAt(List<FileTableSortState> sortStates, int index) {
        if (sortStates == null || index < 0 || index >= sortStates.size() || sortStates.get(index) == null) {
            return FileTableSortState.defaultSort();
        }
        return sortStates.get(index);
    }

    private static FilePanelViewMode viewModeAt(List<FilePanelViewMode> viewModes, int index) {
        if (viewModes == null || index < 0 || index >= viewModes.size() || viewModes.get(index) == null) {
            return FilePanelViewMode.defaultMode();
        }
        return viewModes.get(index);
    }

    /**
     * The Runnable passed in is the session's activation relay, which the panel runs to select its
     * tab in the host.
     */
    @FunctionalInterface
    public interface PanelFactory {
        FilePanel create(PanelLocation location, Runnable activationRelay);
    }

    public record PersistedTabs(List<String> locations, List<FileTableSortState> sortStates,
                                List<FilePanelViewMode> viewModes, int activeTabIndex) {
        public PersistedTabs(List<String> locations, int activeTabIndex) {
            this(locations, List.of(), List.of(), activeTabIndex);
        }

        public PersistedTabs(List<String> locations, List<FileTableSortState> sortStates, int activeTabIndex) {
            this(locations, sortStates, List.of(), activeTabIndex);
        }

        /**
         * Null or empty locations become the single default location's display path. The locations
         * parameter is reassigned before normalizing, so the sort and view lists match its length:
         * 3 locations and 1 sort state give that state followed by two defaults, and extra entries
         * are dropped.
         */
        public PersistedTabs {
            locations = locations == null || locations.isEmpty()
                    ? List.of(PanelHostSessionController.defaultLocation().displayPath())
                    : List.copyOf(locations);
            sortStates = normalizedSortStates(locations, sortStates);
            viewModes = normalizedViewModes(locations, viewModes);
        }

        private static List<FileTableSortState> normalizedSortStates(
                List<String> locations,
                List<FileTableSortState> sortStates
        ) {
            java.util.ArrayList<FileTableSortState> normalized = new java.util.ArrayList<>();
            for (int index = 0; index < locations.size(); index++) {
                normalized.add(sortStateAt(sortStates, index));
            }
            return List.copyOf(normalized);
        }

        private static List<FilePanelViewMode> normalizedViewModes(
                List<String> locations,
                List<FilePanelViewMode> viewModes
        ) {
            java.util.ArrayList<FilePanelViewMode> normalized = new java.util.ArrayList<>();
            for (int index = 0; index < locations.size(); index++) {
                normalized.add(viewModeAt(viewModes, index));
            }
            return List.copyOf(normalized);
        }
    }
}
