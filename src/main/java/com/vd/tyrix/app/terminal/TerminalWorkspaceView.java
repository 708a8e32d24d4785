/*
 * Runs a tabbed terminal workspace that holds local shells and SSH sessions, each shown as one
 * card in a CardLayout under a custom tab strip. tabPanels keeps the tab order, and terminalTabs
 * maps each panel to an immutable TerminalTab record; every change of state swaps in a new record.
 * A tab starts as CONNECTING while a SwingWorker opens its session off the event thread. It
 * becomes OPEN once a JediTerm widget is installed, and CLOSED or ERROR when the session ends or
 * fails, from which it can be reopened in place. Background threads always return to the event
 * thread and check that the tab's current record still owns the session or connector before they
 * touch the UI, so results from closed or replaced attempts are dropped.
 */
package com.vd.tyrix.app.terminal;

import com.jediterm.terminal.ui.JediTermWidget;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.terminal.jediterm.JediTermTerminalWidgetFactory;
import com.vd.tyrix.app.terminal.jediterm.SshJediTermConnector;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.TabStripColors;
import com.vd.tyrix.settings.model.TerminalColors;
import com.vd.tyrix.settings.model.TerminalSettings;
import com.vd.tyrix.ssh.SshConnectionSpec;
import com.vd.tyrix.ssh.SshPtyExitStatus;
import com.vd.tyrix.ssh.SshPtyOptions;
import com.vd.tyrix.ssh.SshPtySessionListener;
import com.vd.tyrix.ssh.SshPtyTimeoutException;
import com.vd.tyrix.ui.view.TyrixTabStrip;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class TerminalWorkspaceView extends JPanel {
    /**
     * Card name of the placeholder shown when no tabs exist; tab cards use "terminal-tab-N" names,
     * so they cannot collide with it.
     */
    private static final String EMPTY_CARD_ID = "terminal-empty";

    private final AppDialogService dialogService;
    private final LocalTerminalSessionManager localSessionManager;
    private final SshTerminalSessionManager sshSessionManager;
    private final Supplier<TerminalSettings> terminalSettingsSupplier;
    private final Supplier<Path> defaultDirectorySupplier;
    private final TyrixTabStrip tabStrip = new TyrixTabStrip();
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);
    private final JPanel emptyPanel = new JPanel(new BorderLayout());
    private final JLabel emptyLabel = new JLabel(I18n.tr("workspace.terminal_empty"), JLabel.CENTER);
    /**
     * Tab order as shown in the strip; strip indices from callbacks are resolved against this
     * list.
     */
    private final List<JPanel> tabPanels = new ArrayList<>();
    /**
     * Current record per tab panel, keyed by panel identity; a panel missing from this map means
     * its tab was closed, which pending workers and listeners check before installing anything.
     */
    private final Map<JPanel, TerminalTab> terminalTabs = new LinkedHashMap<>();
    private Runnable stateChangeListener = () -> {};
    private com.vd.tyrix.settings.model.TabStripColors tabStripColors = com.vd.tyrix.settings.model.TabStripColors.darkDefaults();
    /**
     * Counter behind nextCardId, only ever incremented, so card names are never reused within this
     * view.
     */
    private int nextTabId;
    /**
     * Panel of the active tab, or null when there are no tabs.
     */
    private JPanel selectedTabPanel;

    TerminalWorkspaceView(
            AppDialogService dialogService,
            LocalTerminalSessionManager localSessionManager,
            SshTerminalSessionManager sshSessionManager,
            Supplier<TerminalSettings> terminalSettingsSupplier,
            Supplier<Path> defaultDirectorySupplier
    ) {
        super(new BorderLayout());
        // Null collaborators fall back to defaults, so later calls need no null checks on these
        // fields.
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.localSessionManager = localSessionManager == null ? new LocalTerminalSessionManager() : localSessionManager;
        this.sshSessionManager = sshSessionManager;
        this.terminalSettingsSupplier = terminalSettingsSupplier == null ? TerminalSettings::defaults : terminalSettingsSupplier;
        this.defaultDirectorySupplier = defaultDirectorySupplier == null ? TerminalWorkspaceView::homeDirectory : defaultDirectorySupplier;
        configureView();
    }

    void requestTerminalFocus() {
        // Deferred to the event queue so focus is requested after any pending layout or tab
        // switch. It prefers the live terminal widget, then the tab panel (connecting or message
        // content), then the workspace itself.
        SwingUtilities.invokeLater(() -> {
            TerminalTab tab = selectedTabPanel == null ? null : terminalTabs.get(selectedTabPanel);
            if (tab != null && tab.widget() != null) {
                tab.widget().requestFocusInWindow();
                return;
            }
            if (selectedTabPanel != null) {
                selectedTabPanel.requestFocusInWindow();
                return;
            }
            requestFocusInWindow();
        });
    }

    void openLocalAt(Path directory) {
        // A null directory opens nothing.
        if (directory == null) {
            return;
        }
        JPanel tabPanel = new JPanel(new BorderLayout());
        String title = localTerminalTitle(directory);
        // The tab is registered first because connectLocalTab only works on panels already present
        // in terminalTabs.
        addTerminalTab(TerminalTabKind.LOCAL, title, tabPanel, directory, null, null);
        connectLocalTab(tabPanel, title, directory);
    }

    void openLocalNewTab() {
        openLocalAt(selectedLocalDirectory());
    }

    void openSshFromSftp(PanelLocation location) {
        // Only locations served by the SFTP provider can become SSH terminals; anything else is
        // ignored.
        if (location == null || !EntryProviders.sftp().id().equals(location.providerId())) {
            return;
        }
        openSshTerminal(
                sshTerminalTitle(location),
                listener -> sshSessionManager.openFromSftp(location, SshPtyOptions.defaults(), listener),
                null
        );
    }

    void openSsh(SshConnectionSpec spec) {
        // A spec that yields no URI is treated as unusable and opens nothing.
        if (spec == null || spec.toUri() == null) {
            return;
        }
        openSshTerminal(
                sshTerminalTitle(spec),
                listener -> sshSessionManager.open(spec, SshPtyOptions.defaults(), listener),
                null
        );
    }

    void openSavedSshConnection(String connectionId) {
        // Unknown or non-restorable saved connections are silently skipped.
        if (!sshSessionManager.canRestoreSavedConnection(connectionId)) {
            return;
        }
        openSavedSshConnectionTab(connectionId);
    }

    void restoreSavedSshConnectionTabs(List<String> connectionIds, int activeTabIndex) {
        if (connectionIds == null || connectionIds.isEmpty()) {
            return;
        }

        List<JPanel> restoredPanels = new ArrayList<>();
        for (String connectionId : connectionIds) {
            // IDs that can no longer be restored are dropped, so the restored list can be shorter
            // than the input.
            if (sshSessionManager.canRestoreSavedConnection(connectionId)) {
                restoredPanels.add(openSavedSshConnectionTab(connectionId));
            }
        }
        if (restoredPanels.isEmpty()) {
            return;
        }

        // activeTabIndex is clamped into the restored list, not the requested IDs: with 3 restored
        // tabs an index of 5 selects the third and -1 selects the first.
        int selectedIndex = Math.max(0, Math.min(activeTabIndex, restoredPanels.size() - 1));
        selectTab(restoredPanels.get(selectedIndex));
    }

    List<String> persistentSavedSshConnectionIds() {
        // Yields saved connection IDs in tab order, only for OPEN SSH tabs whose saved connection
        // can still be restored (see persistentSshTabPanels).
        return persistentSshTabs().stream()
                .map(TerminalTab::savedSshConnectionId)
                .toList();
    }

    int persistentActiveSshTabIndex() {
        List<JPanel> panels = persistentSshTabPanels();
        if (panels.isEmpty()) {
            return 0;
        }
        // indexOf gives -1 when the active tab is not a persistent SSH tab, which is reported as
        // 0.
        return Math.max(0, panels.indexOf(selectedTabPanel));
    }

    boolean hasTabs() {
        return !tabPanels.isEmpty();
    }

    void setStateChangeListener(Runnable listener) {
        // Null installs a no-op; rebuildTabStrip runs this listener after every rebuild, so it
        // fires on nearly every tab change.
        stateChangeListener = listener == null ? () -> {
        } : listener;
    }

    void closeAllSessions() {
        closeAllTabs();
    }

    void applyTerminalSettings(TerminalSettings settings) {
        // Tabs still connecting or showing a message have no widget; they are skipped here and get
        // the new colours through the chrome pass below.
        TerminalSettings effectiveSettings = settings == null ? TerminalSettings.defaults() : settings;
        for (Map.Entry<JPanel, TerminalTab> entry : terminalTabs.entrySet()) {
            TerminalTab tab = entry.getValue();
            if (tab == null || tab.widget() == null) {
                continue;
            }
            // The panel is revalidated and repainted because new settings can change the widget's
            // preferred size and look.
            JediTermTerminalWidgetFactory.applyTerminalSettings(tab.widget(), effectiveSettings);
            entry.getKey().revalidate();
            entry.getKey().repaint();
        }
        applyTerminalWorkspaceChrome(effectiveSettings);
    }

    void applyTabStripColors(com.vd.tyrix.settings.model.TabStripColors colors) {
        // Null restores the dark defaults; the strip is recoloured at once together with the rest
        // of the chrome.
        tabStripColors = colors == null ? com.vd.tyrix.settings.model.TabStripColors.darkDefaults() : colors;
        applyTerminalWorkspaceChrome(currentTerminalSettings());
    }

    void closeCurrentTab() {
        if (selectedTabPanel != null) {
            closeTab(selectedTabPanel);
        }
    }

    boolean canCloseCurrentTab() {
        return selectedTabPanel != null && terminalTabs.containsKey(selectedTabPanel);
    }

    void closeAllTabs() {
        // Iterates over a copy because closeTab removes entries from tabPanels.
        for (JPanel tabPanel : new ArrayList<>(tabPanels)) {
            closeTab(tabPanel);
        }
    }

    boolean canCloseAllTabs() {
        return !tabPanels.isEmpty();
    }

    void reopenCurrentTab() {
        if (selectedTabPanel != null) {
            reopenTab(selectedTabPanel);
        }
    }

    boolean canReopenCurrentTab() {
        return canReopenTab(selectedTabPanel);
    }

    boolean isSelectedTabOpen() {
        TerminalTab tab = selectedTabPanel == null ? null : terminalTabs.get(selectedTabPanel);
        // A tab counts as open only once its widget is installed; CONNECTING tabs return false.
        return tab != null && tab.state() == TerminalTabState.OPEN;
    }

    private JPanel openSavedSshConnectionTab(String connectionId) {
        String title = sshSessionManager.savedConnectionTitle(connectionId);
        // A missing or blank saved title falls back to the plain label "SSH".
        if (title == null || title.isBlank()) {
            title = "SSH";
        }
        return openSshTerminal(
                title,
                listener -> sshSessionManager.openSavedConnection(connectionId, SshPtyOptions.defaults(), listener),
                connectionId
        );
    }

    /**
     * Shared by every SSH entry point; the opener is kept in the tab record so reopen and new-tab
     * can run the same connection again. The panel is returned so restore can select it later.
     */
    private JPanel openSshTerminal(String title, SshTerminalSessionOpener opener, String savedSshConnectionId) {
        JPanel tabPanel = new JPanel(new BorderLayout());
        addTerminalTab(TerminalTabKind.SSH, title, tabPanel, null, opener, savedSshConnectionId);
        connectSshTab(tabPanel, title, opener);
        return tabPanel;
    }

    private void configureView() {
        // Header goes north and cards fill the center. The empty card is added first, so
        // CardLayout shows it until a tab is selected.
        setMinimumSize(new Dimension(760, 420));
        tabStrip.setForceHeaderVisible(true);
        tabStrip.setShowCloseButtonForSingleTab(true);
        add(tabStrip.header(), BorderLayout.NORTH);

        configureEmptyPanel();
        cardPanel.add(emptyPanel, EMPTY_CARD_ID);
        add(cardPanel, BorderLayout.CENTER);

        applyTerminalWorkspaceChrome(currentTerminalSettings());
        rebuildTabStrip();
    }

    private void configureEmptyPanel() {
        emptyLabel.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        emptyPanel.add(emptyLabel, BorderLayout.CENTER);
    }

    /**
     * Colours come from the terminal colour settings so the workspace around the terminals matches
     * them. Color.decode throws NumberFormatException for a hex string it cannot parse.
     */
    private void applyTerminalWorkspaceChrome(TerminalSettings settings) {
        TerminalSettings effectiveSettings = settings == null ? TerminalSettings.defaults() : settings;
        TerminalColors colors = effectiveSettings.colors();
        Color background = color(colors.backgroundHex());
        Color foreground = color(colors.foregroundHex());

        tabStrip.setColors(tabStripColors);
        setBackground(background);
        cardPanel.setBackground(background);
        emptyPanel.setBackground(background);
        emptyLabel.setForeground(foreground);

        for (Map.Entry<JPanel, TerminalTab> entry : terminalTabs.entrySet()) {
            applyTerminalTabChrome(entry.getKey(), entry.getValue(), background, foreground);
        }
    }

    /**
     * Tabs with a widget only get the panel background, leaving the widget to its own colours.
     * Tabs still showing a label or retry panel are recoloured all the way down.
     */
    private void applyTerminalTabChrome(JPanel tabPanel, TerminalTab tab, Color background, Color foreground) {
        if (tabPanel == null) {
            return;
        }
        tabPanel.setBackground(background);
        if (tab == null || tab.widget() == null) {
            applyMessageChrome(tabPanel, background, foreground);
        }
    }

    /**
     * Recurses through the whole component tree. JPanels are made opaque so their background is
     * actually painted, not left to show through.
     */
    private static void applyMessageChrome(Component component, Color background, Color foreground) {
        if (component == null) {
            return;
        }
        component.setBackground(background);
        component.setForeground(foreground);
        if (component instanceof JPanel panel) {
            panel.setOpaque(true);
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                applyMessageChrome(child, background, foreground);
            }
        }
    }

    private static Color color(String hex) {
        return Color.decode(hex);
    }

    /**
     * Takes a new card name, appends the panel to the tab order, registers a CONNECTING record and
     * selects the tab, which rebuilds the strip. Session fields stay null until a connect step
     * fills them in.
     */
    private void addTerminalTab(
            TerminalTabKind kind,
            String title,
            JPanel tabPanel,
            Path localDirectory,
            SshTerminalSessionOpener sshOpener,
            String savedSshConnectionId
    ) {
        String cardId = nextCardId();
        tabPanels.add(tabPanel);
        cardPanel.add(tabPanel, cardId);
        terminalTabs.put(tabPanel, new TerminalTab(
                kind,
                title,
                title,
                cardId,
                localDirectory,
                sshOpener,
                savedSshConnectionId,
                null,
                null,
                null,
                null,
                null,
                TerminalTabState.CONNECTING
        ));
        selectTab(tabPanel);
    }

    /**
     * Used for the first connect and for reopen. The existing card name is kept so the panel stays
     * in the same card slot.
     */
    private void connectLocalTab(JPanel tabPanel, String title, Path directory) {
        if (tabPanel == null || directory == null || !terminalTabs.containsKey(tabPanel)) {
            return;
        }
        TerminalTab previousTab = terminalTabs.get(tabPanel);
        String cardId = previousTab == null ? nextCardId() : previousTab.cardId();
        // Cancels any earlier worker and closes earlier sessions before a new attempt starts.
        closeTerminalResources(previousTab);
        showLocalStartingContent(tabPanel, directory);
        SwingWorker<LocalTerminalSession, Void> worker = new SwingWorker<>() {
            @Override
            protected LocalTerminalSession doInBackground() throws Exception {
                LocalTerminalSession session = localSessionManager.open(directory);
                // If the tab was closed while the shell was starting, the session just opened is
                // closed here rather than leaked.
                if (isCancelled()) {
                    session.close();
                    throw new CancellationException();
                }
                return session;
            }

            @Override
            protected void done() {
                // Runs on the event thread. A tab closed while connecting is no longer in the map,
                // so its result is closed instead of installed.
                if (isCancelled()) {
                    // A cancelled worker was started by an attempt that has already been replaced
                    // or closed, so its outcome is ignored.
                    return;
                }
                try {
                    LocalTerminalSession session = get();
                    // A closed tab no longer has a record; the session is then closed instead of
                    // installed.
                    if (!terminalTabs.containsKey(tabPanel)) {
                        session.close();
                        return;
                    }
                    installLocalTerminal(tabPanel, title, session);
                } catch (CancellationException ignored) {
                } catch (Exception ex) {
                    if (terminalTabs.containsKey(tabPanel)) {
                        showTerminalOpenFailure(tabPanel, rootCause(ex));
                    }
                }
            }
        };
        // The record is replaced before execute() so that closing the tab during the attempt can
        // find and cancel this worker. Reusing the base title also drops any "closed" or "error"
        // suffix from the display title.
        terminalTabs.put(tabPanel, new TerminalTab(
                TerminalTabKind.LOCAL,
                title,
                title,
                cardId,
                directory,
                null,
                null,
                null,
                null,
                null,
                worker,
                null,
                TerminalTabState.CONNECTING
        ));
        rebuildTabStrip();
        worker.execute();
    }

    /**
     * Runs on the event thread from done(). The tab's message content is swapped for the widget,
     * and the record becomes OPEN and takes ownership of the session so closeTerminalResources can
     * close it later.
     */
    private void installLocalTerminal(JPanel tabPanel, String title, LocalTerminalSession session) {
        JediTermWidget widget = JediTermTerminalWidgetFactory.create(session.connector(), currentTerminalSettings());
        tabPanel.removeAll();
        tabPanel.add(widget.getComponent(), BorderLayout.CENTER);
        TerminalTab previousTab = terminalTabs.get(tabPanel);
        String cardId = previousTab == null ? nextCardId() : previousTab.cardId();
        TerminalTab tab = new TerminalTab(
                TerminalTabKind.LOCAL,
                title,
                title,
                cardId,
                session.directory(),
                null,
                null,
                session,
                null,
                null,
                null,
                widget,
                TerminalTabState.OPEN
        );
        terminalTabs.put(tabPanel, tab);
        rebuildTabStrip();
        tabPanel.revalidate();
        tabPanel.repaint();
        // The widget is started only after its component is in the panel and the record is stored,
        // so exit detection below can match this session.
        widget.start();
        watchLocalSessionExit(tabPanel, session);
        SwingUtilities.invokeLater(widget::requestFocusInWindow);
    }

    /**
     * SSH counterpart of connectLocalTab. A fresh connector is made per attempt, and its identity
     * marks which attempt the tab currently belongs to.
     */
    private void connectSshTab(JPanel tabPanel, String title, SshTerminalSessionOpener opener) {
        if (tabPanel == null || opener == null || !terminalTabs.containsKey(tabPanel)) {
            return;
        }
        TerminalTab previousTab = terminalTabs.get(tabPanel);
        String cardId = previousTab == null ? nextCardId() : previousTab.cardId();
        closeTerminalResources(previousTab);
        showSshConnectingContent(tabPanel, title);
        // Created on the event thread so it can be stored in the CONNECTING record below;
        // closeTerminalResources closes it if the tab is closed before a session exists.
        SshJediTermConnector connector = new SshJediTermConnector();
        SwingWorker<OpenedSshTerminal, Void> worker = new SwingWorker<>() {
            @Override
            protected OpenedSshTerminal doInBackground() throws Exception {
                // The listener is passed into open so output arriving during the handshake already
                // reaches the connector; attach then binds the connector to the session.
                SshPtySessionListener listener = terminalListener(connector, tabPanel);
                SshTerminalSession session = opener.open(listener);
                connector.attach(session);
                if (isCancelled()) {
                    session.close();
                    throw new CancellationException();
                }
                return new OpenedSshTerminal(session, connector);
            }

            @Override
            protected void done() {
                // Returns early both for cancelled attempts and for tabs already closed.
                if (isCancelled() || !terminalTabs.containsKey(tabPanel)) {
                    return;
                }
                try {
                    OpenedSshTerminal openedTerminal = get();
                    if (!terminalTabs.containsKey(tabPanel)) {
                        openedTerminal.session().close();
                        return;
                    }
                    installSshTerminal(tabPanel, title, openedTerminal);
                } catch (CancellationException ignored) {
                } catch (Exception ex) {
                    // Open failures turn this tab into a retry panel in the ERROR state and show a
                    // dialog.
                    showTerminalOpenFailure(tabPanel, rootCause(ex));
                }
            }
        };
        terminalTabs.put(tabPanel, new TerminalTab(
                TerminalTabKind.SSH,
                title,
                title,
                cardId,
                null,
                opener,
                previousTab == null ? null : previousTab.savedSshConnectionId(),
                null,
                null,
                connector,
                worker,
                null,
                TerminalTabState.CONNECTING
        ));
        rebuildTabStrip();
        worker.execute();
    }

    /**
     * Installs the widget for an opened SSH session. Unlike the local case no exit watcher is
     * started; session end arrives through the listener's onClosed.
     */
    private void installSshTerminal(JPanel tabPanel, String title, OpenedSshTerminal openedTerminal) {
        JediTermWidget widget = JediTermTerminalWidgetFactory.create(openedTerminal.connector(), currentTerminalSettings());
        tabPanel.removeAll();
        tabPanel.add(widget.getComponent(), BorderLayout.CENTER);
        TerminalTab previousTab = terminalTabs.get(tabPanel);
        String cardId = previousTab == null ? nextCardId() : previousTab.cardId();
        TerminalTab tab = new TerminalTab(
                TerminalTabKind.SSH,
                title,
                title,
                cardId,
                null,
                previousTab == null ? null : previousTab.sshOpener(),
                previousTab == null ? null : previousTab.savedSshConnectionId(),
                null,
                openedTerminal.session(),
                openedTerminal.connector(),
                null,
                widget,
                TerminalTabState.OPEN
        );
        terminalTabs.put(tabPanel, tab);
        rebuildTabStrip();
        tabPanel.revalidate();
        tabPanel.repaint();
        widget.start();
        SwingUtilities.invokeLater(widget::requestFocusInWindow);
    }

    /**
     * Blocks a dedicated daemon thread on the shell process so the view notices when it exits; as
     * a daemon the thread does not keep the JVM running.
     */
    private void watchLocalSessionExit(JPanel tabPanel, LocalTerminalSession session) {
        Thread watcher = new Thread(() -> {
            try {
                session.connector().waitFor();
                SwingUtilities.invokeLater(() -> {
                    // The tab may have been closed or reopened meanwhile; only an exit of the
                    // session the record still holds marks the tab closed.
                    if (isCurrentLocalSession(tabPanel, session)) {
                        markTabClosed(tabPanel);
                    }
                });
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and ends without touching the tab.
                Thread.currentThread().interrupt();
            }
        }, "tyrix-local-terminal-exit-watch");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Data callbacks go straight to the connector on the SSH thread. Close and error callbacks hop
     * to the event thread and affect the tab only if this connector is still the tab's current
     * one, so late events from a replaced attempt are ignored.
     */
    private SshPtySessionListener terminalListener(SshJediTermConnector connector, JPanel tabPanel) {
        return new SshPtySessionListener() {
            @Override
            public void onStdout(byte[] data) {
                connector.onStdout(data);
            }

            @Override
            public void onStderr(byte[] data) {
                connector.onStderr(data);
            }

            @Override
            public void onClosed(SshPtyExitStatus status) {
                connector.onClosed(status);
                SwingUtilities.invokeLater(() -> {
                    if (isCurrentSshConnector(tabPanel, connector)) {
                        markTabClosed(tabPanel);
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                connector.onError(error);
                SwingUtilities.invokeLater(() -> {
                    if (isCurrentSshConnector(tabPanel, connector)) {
                        markTabError(tabPanel);
                    }
                });
            }
        };
    }

    private boolean isCurrentLocalSession(JPanel tabPanel, LocalTerminalSession session) {
        TerminalTab tab = tabPanel == null ? null : terminalTabs.get(tabPanel);
        // Compared by reference: a session from an earlier attempt never matches the current
        // record.
        return tab != null && tab.localSession() == session;
    }

    private boolean isCurrentSshConnector(JPanel tabPanel, SshJediTermConnector connector) {
        TerminalTab tab = tabPanel == null ? null : terminalTabs.get(tabPanel);
        return tab != null && tab.sshConnector() == connector;
    }

    /**
     * The retry panel is shown before the state change, and the modal dialog comes last so the tab
     * is already updated behind it.
     */
    private void showTerminalOpenFailure(JPanel tabPanel, Throwable failure) {
        String message = failureMessage(failure);
        showRetryableMessage(tabPanel, message);
        markTabError(tabPanel);
        dialogService.showMessage(this, message, I18n.tr("dialog.open_terminal_error"), JOptionPane.ERROR_MESSAGE);
    }

    private void markTabClosed(JPanel tabPanel) {
        TerminalTab tab = terminalTabs.get(tabPanel);
        if (tab == null) {
            return;
        }
        // State is stored first, then renameTab rebuilds the strip from the new record. The label
        // is built from the base title, so marking twice does not stack suffixes.
        terminalTabs.put(tabPanel, tab.withState(TerminalTabState.CLOSED));
        if (tab.kind() == TerminalTabKind.SSH) {
            renameTab(tabPanel, I18n.tr("tab.ssh_terminal_closed", tab.title()));
        } else {
            renameTab(tabPanel, I18n.tr("tab.terminal_closed", tab.title()));
        }
    }

    /**
     * Records ERROR, which makes the tab reopenable, and relabels it from its base title.
     */
    private void markTabError(JPanel tabPanel) {
        TerminalTab tab = terminalTabs.get(tabPanel);
        if (tab != null) {
            terminalTabs.put(tabPanel, tab.withState(TerminalTabState.ERROR));
        }
        String title;
        if (tab == null) {
            title = I18n.tr("tab.terminal_error");
        } else if (tab.kind() == TerminalTabKind.SSH) {
            title = I18n.tr("tab.ssh_terminal_error_with_title", tab.title());
        } else {
            title = I18n.tr("tab.terminal_error_with_title", tab.title());
        }
        renameTab(tabPanel, title);
    }

    /**
     * Changes only the display title; the base title stays for later labels and reconnects.
     */
    private void renameTab(JPanel tabPanel, String title) {
        TerminalTab tab = terminalTabs.get(tabPanel);
        if (tab == null) {
            return;
        }
        terminalTabs.put(tabPanel, new TerminalTab(
                tab.kind(),
                tab.title(),
                title,
                tab.cardId(),
                tab.localDirectory(),
                tab.sshOpener(),
                tab.savedSshConnectionId(),
                tab.localSession(),
                tab.sshSession(),
                tab.sshConnector(),
                tab.worker(),
                tab.widget(),
                tab.state()
        ));
        rebuildTabStrip();
    }

    private void selectTab(JPanel tabPanel) {
        // Panels with no record, including closed ones, are ignored.
        TerminalTab tab = tabPanel == null ? null : terminalTabs.get(tabPanel);
        if (tab == null) {
            return;
        }
        selectedTabPanel = tabPanel;
        cardLayout.show(cardPanel, tab.cardId());
        rebuildTabStrip();
    }

    /**
     * Handles the strip's new-tab action: an SSH selection is duplicated with the same opener and
     * saved ID, a local one opens at the same directory, and with no selection a local tab opens
     * at the fallback directory.
     */
    private void openSiblingTabFromSelection() {
        TerminalTab tab = selectedTabPanel == null ? null : terminalTabs.get(selectedTabPanel);
        if (tab == null) {
            openLocalNewTab();
            return;
        }
        if (tab.kind() == TerminalTabKind.SSH && tab.sshOpener() != null) {
            openSshTerminal(tab.title(), tab.sshOpener(), tab.savedSshConnectionId());
            return;
        }
        openLocalAt(tab.localDirectory() == null ? selectedLocalDirectory() : tab.localDirectory());
    }

    private boolean canReopenTab(JPanel tabPanel) {
        TerminalTab tab = tabPanel == null ? null : terminalTabs.get(tabPanel);
        // Only CLOSED and ERROR tabs can be reopened; CONNECTING and OPEN cannot.
        return tab != null && tab.state().reopenable();
    }

    /**
     * Reconnects in place, reusing the tab's panel and card. An SSH tab with no opener, or a local
     * tab with no directory, is left as is.
     */
    private void reopenTab(JPanel tabPanel) {
        TerminalTab tab = tabPanel == null ? null : terminalTabs.get(tabPanel);
        if (tab == null || !tab.state().reopenable()) {
            return;
        }
        if (tab.kind() == TerminalTabKind.SSH && tab.sshOpener() != null) {
            connectSshTab(tabPanel, tab.title(), tab.sshOpener());
            return;
        }
        if (tab.kind() == TerminalTabKind.LOCAL && tab.localDirectory() != null) {
            connectLocalTab(tabPanel, tab.title(), tab.localDirectory());
        }
    }

    /**
     * Rebuilds the whole strip from tabPanels on each change. The callbacks look up indices in the
     * list at call time and bound-check them, since the strip may report a stale index.
     */
    private void rebuildTabStrip() {
        List<TyrixTabStrip.Tab> tabs = tabPanels.stream()
                .map(tabPanel -> {
                    TerminalTab tab = terminalTabs.get(tabPanel);
                    // Each strip entry is given the display title for both of its text values.
                    String title = tab == null ? "" : tab.displayTitle();
                    return new TyrixTabStrip.Tab(title, title);
                })
                .toList();
        // -1 means no tab is active.
        int activeTabIndex = selectedTabPanel == null ? -1 : tabPanels.indexOf(selectedTabPanel);
        tabStrip.rebuild(
                tabs,
                activeTabIndex,
                true,
                new TyrixTabStrip.Callbacks() {
                    @Override
                    public void onSelectTab(int tabIndex, boolean requestActivation, boolean requestFocus) {
                        if (tabIndex < 0 || tabIndex >= tabPanels.size()) {
                            return;
                        }
                        selectTab(tabPanels.get(tabIndex));
                    }

                    @Override
                    public void onCloseTab(int tabIndex) {
                        if (tabIndex < 0 || tabIndex >= tabPanels.size()) {
                            return;
                        }
                        closeTab(tabPanels.get(tabIndex));
                    }

                    @Override
                    public void onOpenNewTab() {
                        openSiblingTabFromSelection();
                    }

                    @Override
                    public void onReconnectCurrentTab() {
                        reopenCurrentTab();
                    }

                    @Override
                    public void onCloseCurrentTab() {
                        if (selectedTabPanel != null) {
                            closeTab(selectedTabPanel);
                        }
                    }

                    @Override
                    public boolean canCloseCurrentTab() {
                        return !tabPanels.isEmpty();
                    }

                    @Override
                    public boolean canReconnectCurrentTab() {
                        return TerminalWorkspaceView.this.canReopenCurrentTab();
                    }

                    @Override
                    public Component focusRestoreTarget() {
                        return selectedTabPanel;
                    }
                }
        );
        stateChangeListener.run();
    }

    /**
     * The record is removed before resources are closed, so workers finishing later and listener
     * events find no record and discard their results.
     */
    private void closeTab(JPanel tabPanel) {
        int removedIndex = tabPanels.indexOf(tabPanel);
        boolean selected = tabPanel == selectedTabPanel;
        TerminalTab tab = terminalTabs.remove(tabPanel);
        closeTerminalResources(tab);

        tabPanels.remove(tabPanel);
        cardPanel.remove(tabPanel);
        // With no tabs left, selection is cleared and the placeholder card is shown.
        if (tabPanels.isEmpty()) {
            selectedTabPanel = null;
            rebuildTabStrip();
            cardLayout.show(cardPanel, EMPTY_CARD_ID);
            return;
        }

        if (selected) {
            // The tab that moved into the removed slot is selected, or the new last tab: closing
            // index 2 of 3 leaves 2 tabs and selects index min(2, 1) = 1; closing index 0 selects
            // the former second tab.
            int nextIndex = Math.max(0, Math.min(removedIndex, tabPanels.size() - 1));
            selectTab(tabPanels.get(nextIndex));
        } else {
            rebuildTabStrip();
        }
    }

    /**
     * Cancels an unfinished worker with interruption, then closes any local session, and closes
     * the SSH session or, if none exists yet, the bare connector. Close failures are ignored so
     * closing always finishes.
     */
    private void closeTerminalResources(TerminalTab tab) {
        if (tab == null) {
            return;
        }
        if (tab.worker() != null && !tab.worker().isDone()) {
            tab.worker().cancel(true);
        }
        if (tab.localSession() != null) {
            try {
                tab.localSession().close();
            } catch (IOException ignored) {
            }
        }
        if (tab.sshSession() != null) {
            try {
                tab.sshSession().close();
            } catch (IOException ignored) {
            }
        } else if (tab.sshConnector() != null) {
            tab.sshConnector().close();
        }
    }

    /**
     * Picks the directory for a new local tab: the selected local tab's directory, else the
     * supplied default if it is an existing directory, else the user's home.
     */
    private Path selectedLocalDirectory() {
        TerminalTab tab = selectedTabPanel == null ? null : terminalTabs.get(selectedTabPanel);
        if (tab != null && tab.kind() == TerminalTabKind.LOCAL && tab.localDirectory() != null) {
            return tab.localDirectory();
        }
        Path defaultDirectory = defaultDirectorySupplier.get();
        if (defaultDirectory != null && Files.isDirectory(defaultDirectory)) {
            return defaultDirectory.toAbsolutePath().normalize();
        }
        return homeDirectory();
    }

    /**
     * Pre-increment makes the first card name "terminal-tab-1".
     */
    private String nextCardId() {
        nextTabId++;
        return "terminal-tab-" + nextTabId;
    }

    private TerminalSettings currentTerminalSettings() {
        TerminalSettings settings = terminalSettingsSupplier.get();
        return settings == null ? TerminalSettings.defaults() : settings;
    }

    private void showLocalStartingContent(JPanel tabPanel, Path directory) {
        showMessageContent(tabPanel, I18n.tr("status.terminal_starting", directory));
    }

    private void showSshConnectingContent(JPanel tabPanel, String title) {
        showMessageContent(tabPanel, I18n.tr("status.ssh_terminal_connecting", title));
    }

    /**
     * Replaces the tab content with a centred status label, then reapplies chrome so the label
     * takes the terminal colours.
     */
    private void showMessageContent(JPanel tabPanel, String message) {
        tabPanel.removeAll();
        JLabel label = new JLabel(message, JLabel.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        tabPanel.add(label, BorderLayout.CENTER);
        applyTerminalWorkspaceChrome(currentTerminalSettings());
        tabPanel.revalidate();
        tabPanel.repaint();
    }

    /**
     * Shows the failure with a reconnect button that calls reopenTab for this same panel; the
     * ERROR state set right after lets that call go through.
     */
    private void showRetryableMessage(JPanel tabPanel, String message) {
        tabPanel.removeAll();
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        JLabel label = new JLabel(message, JLabel.CENTER);
        JButton reopenButton = new JButton(I18n.tr("menu.reconnect_tab"));
        reopenButton.addActionListener(event -> reopenTab(tabPanel));
        panel.add(label, BorderLayout.CENTER);
        panel.add(reopenButton, BorderLayout.SOUTH);
        tabPanel.add(panel, BorderLayout.CENTER);
        applyTerminalWorkspaceChrome(currentTerminalSettings());
        tabPanel.revalidate();
        tabPanel.repaint();
    }

    private static Path homeDirectory() {
        // Falls back to the working directory "." when user.home is unset.
        return Path.of(System.getProperty("user.home", ".")).toAbsolutePath().normalize();
    }

    private static String localTerminalTitle(Path directory) {
        if (directory == null) {
            return I18n.tr("workspace.terminal");
        }
        // A root path has no file name, so "/" is used whole, while "/home/user/project" becomes
        // "project".
        Path fileName = directory.getFileName();
        return fileName == null ? directory.toString() : fileName.toString();
    }

    private static String sshTerminalTitle(PanelLocation location) {
        if (location == null || location.displayPath() == null || location.displayPath().isBlank()) {
            return "SSH";
        }
        String displayPath = location.displayPath();
        int separator = displayPath.indexOf("://");
        return separator >= 0 ? displayPath.substring(separator + 3) : displayPath;
    }

    private static String sshTerminalTitle(SshConnectionSpec spec) {
        if (spec == null || spec.host().isBlank()) {
            return "SSH";
        }
        // Builds "user@host", or just "host" with a blank username, and adds the port only when it
        // is set and not 22, giving "user@host:2222".
        String title = spec.username().isBlank() ? spec.host() : spec.username() + "@" + spec.host();
        if (spec.port() != null && spec.port() != 22) {
            title += ":" + spec.port();
        }
        return title;
    }

    /**
     * Follows getCause to the deepest throwable; an ExecutionException wrapping an IOException
     * yields the IOException. A null input is returned as null.
     */
    private static Throwable rootCause(Throwable error) {
        Throwable current = error;
        while (current != null && current.getCause() != null) {
            current = current.getCause();
        }
        return current == null ? error : current;
    }

    private static String failureMessage(Throwable failure) {
        // Null or blank messages are replaced by a localized generic text; otherwise the
        // exception's own message is shown.
        if (failure == null || failure.getMessage() == null || failure.getMessage().isBlank()) {
            return I18n.tr("error.open_terminal_failed_without_details");
        }
        if (failure instanceof SshPtyTimeoutException) {
            return failure.getMessage();
        }
        return failure.getMessage();
    }

    private List<TerminalTab> persistentSshTabs() {
        return persistentSshTabPanels().stream()
                .map(terminalTabs::get)
                .toList();
    }

    /**
     * A tab is persistent only if it is SSH, OPEN, tied to a non-blank saved ID, and still
     * restorable by the session manager. The result keeps tab order.
     */
    private List<JPanel> persistentSshTabPanels() {
        return tabPanels.stream()
                .filter(tabPanel -> {
                    TerminalTab tab = terminalTabs.get(tabPanel);
                    return tab != null
                            && tab.kind() == TerminalTabKind.SSH
                            && tab.state() == TerminalTabState.OPEN
                            && tab.savedSshConnectionId() != null
                            && !tab.savedSshConnectionId().isBlank()
                            && sshSessionManager.canRestoreSavedConnection(tab.savedSshConnectionId());
                })
                .toList();
    }

    private enum TerminalTabKind {
        LOCAL,
        SSH
    }

    /**
     * Lifecycle of a tab: CONNECTING during an attempt, OPEN once the widget runs, CLOSED when the
     * session ends, ERROR when opening or the session fails.
     */
    private enum TerminalTabState {
        CONNECTING,
        OPEN,
        CLOSED,
        ERROR;

        private boolean reopenable() {
            return this == CLOSED || this == ERROR;
        }
    }

    /**
     * Deferred SSH open step stored per tab, so the same connection can be reopened or duplicated.
     */
    @FunctionalInterface
    private interface SshTerminalSessionOpener {
        SshTerminalSession open(SshPtySessionListener listener) throws IOException;
    }

    /**
     * Result handed from the SSH worker's background step to done() on the event thread.
     */
    private record OpenedSshTerminal(SshTerminalSession session, SshJediTermConnector connector) {
    }

    /**
     * Immutable snapshot of one tab: title is the base name and displayTitle the strip label with
     * any status suffix. The resource fields are filled only for the phase the tab is in: worker
     * while connecting, session and widget once open.
     */
    private record TerminalTab(
            TerminalTabKind kind,
            String title,
            String displayTitle,
            String cardId,
            Path localDirectory,
            SshTerminalSessionOpener sshOpener,
            String savedSshConnectionId,
            LocalTerminalSession localSession,
            SshTerminalSession sshSession,
            SshJediTermConnector sshConnector,
            SwingWorker<?, ?> worker,
            JediTermWidget widget,
            TerminalTabState state
    ) {
        private TerminalTab {
            // A null state defaults to CONNECTING, so reopenable() and the state checks never see
            // null.
            state = state == null ? TerminalTabState.CONNECTING : state;
        }

        /**
         * Copies every field and replaces only the state, leaving the display title to renameTab.
         */
        private TerminalTab withState(TerminalTabState newState) {
            return new TerminalTab(
                    kind,
                    title,
                    displayTitle,
                    cardId,
                    localDirectory,
                    sshOpener,
                    savedSshConnectionId,
                    localSession,
                    sshSession,
                    sshConnector,
                    worker,
                    widget,
                    newState
            );
        }
    }
}
