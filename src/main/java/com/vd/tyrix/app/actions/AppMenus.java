/*
 * Builds the Swing menu bar for the main window in one of three layouts: the full file-manager
 * bar, a terminal bar, or an editor bar. Every public overload fills in defaults and passes
 * control on until it reaches the fourteen-argument version, which builds the menus. Most items
 * wrap an Action from AppActions. Items that act on a file panel get the active panel from a
 * supplier at click time and then hand keyboard focus back to it. Several menus are rebuilt or
 * re-synced each time they open, through MenuListeners: the system places section, the Columns
 * submenu, the view radio buttons and the print presentation. The navigate menu keeps the size of
 * its system places block in client properties, so the stale block can be removed before it is
 * rebuilt.
 */
package com.vd.tyrix.app.actions;

import com.vd.tyrix.app.SystemPlaces;
import com.vd.tyrix.app.shortcuts.ShortcutId;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.FilePanelColumnSettings;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.FilePanelViewMode;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Holds only static factory methods; the private constructor means it is never instantiated.
 */
public final class AppMenus {
    /**
     * Client property key on the navigate menu, holding how many system place items sit at the top
     * of that menu.
     */
    private static final String SYSTEM_PLACES_COUNT_KEY = "tyrix.systemPlacesCount";
    /**
     * Client property key on the navigate menu, holding a Boolean that says whether a separator
     * follows the system place items.
     */
    private static final String SYSTEM_PLACES_SEPARATOR_KEY = "tyrix.systemPlacesSeparator";

    /**
     * Chooses the menu bar layout. FILES builds the full menu set. TERMINAL and EDITOR build a
     * reduced set that has no file panel items in the Window menu.
     */
    public enum MenuContext {
        FILES,
        TERMINAL,
        EDITOR
    }

    private AppMenus() {
    }

    /**
     * Passes an empty recipe list to the nine-argument overload. That overload uses default
     * columns for both the details and tree modes, turns the git overlay on, uses a no-op column
     * handler and selects the FILES context.
     */
    public static JMenuBar createMenuBar(
            JFrame app,
            Supplier<FilePanel> activePanelSupplier,
            AppActions appActions,
            List<Action> externalOperationActions,
            ShortcutSettings shortcutSettings,
            boolean showHiddenFiles,
            Consumer<Boolean> hiddenFilesToggleHandler,
            boolean useNativeMacMenuBar
    ) {
        // List.of() stands for "no recipes", so the Tools menu gets no recipe group or separator
        // from this path.
        return createMenuBar(app, activePanelSupplier, appActions, externalOperationActions, List.of(), shortcutSettings, showHiddenFiles, hiddenFilesToggleHandler, useNativeMacMenuBar);
    }

    public static JMenuBar createMenuBar(
            JFrame app,
            Supplier<FilePanel> activePanelSupplier,
            AppActions appActions,
            List<Action> externalOperationActions,
            ShortcutSettings shortcutSettings,
            boolean showHiddenFiles,
            Consumer<Boolean> hiddenFilesToggleHandler,
            FilePanelColumnSettings filePanelColumns,
            boolean gitOverlayEnabled,
            Consumer<FilePanelColumnSettings> filePanelColumnToggleHandler,
            boolean useNativeMacMenuBar
    ) {
        // A null consumer becomes a no-op, so clicks on column items have nowhere to fail.
        Consumer<FilePanelColumnSettings> effectiveHandler = filePanelColumnToggleHandler == null ? ignored -> {
        } : filePanelColumnToggleHandler;
        // Adapts the single-mode consumer to the BiConsumer form by dropping the view mode. A
        // toggle made in TREE mode therefore reaches the same consumer as one made in DETAILS
        // mode. Tree columns start from FilePanelColumnSettings.defaults().
        return createMenuBar(app, activePanelSupplier, appActions, externalOperationActions, shortcutSettings, showHiddenFiles, hiddenFilesToggleHandler, filePanelColumns, FilePanelColumnSettings.defaults(), gitOverlayEnabled, (viewMode, settings) -> effectiveHandler.accept(settings), useNativeMacMenuBar);
    }

    public static JMenuBar createMenuBar(
            JFrame app,
            Supplier<FilePanel> activePanelSupplier,
            AppActions appActions,
            List<Action> externalOperationActions,
            ShortcutSettings shortcutSettings,
            boolean showHiddenFiles,
            Consumer<Boolean> hiddenFilesToggleHandler,
            FilePanelColumnSettings filePanelColumns,
            FilePanelColumnSettings treeFilePanelColumns,
            boolean gitOverlayEnabled,
            BiConsumer<FilePanelViewMode, FilePanelColumnSettings> filePanelColumnToggleHandler,
            boolean useNativeMacMenuBar
    ) {
        // Adds an empty recipe list and passes on to the thirteen-argument overload, which selects
        // the FILES context.
        return createMenuBar(app, activePanelSupplier, appActions, externalOperationActions, List.of(), shortcutSettings, showHiddenFiles, hiddenFilesToggleHandler, filePanelColumns, treeFilePanelColumns, gitOverlayEnabled, filePanelColumnToggleHandler, useNativeMacMenuBar);
    }

    public static JMenuBar createMenuBar(
            JFrame app,
            Supplier<FilePanel> activePanelSupplier,
            AppActions appActions,
            List<Action> externalOperationActions,
            List<Action> recipeActions,
            ShortcutSettings shortcutSettings,
            boolean showHiddenFiles,
            Consumer<Boolean> hiddenFilesToggleHandler,
            boolean useNativeMacMenuBar
    ) {
        // Fills in both column sets with defaults, enables the git overlay (so the Version Control
        // submenu appears), and discards every column toggle through an empty BiConsumer.
        return createMenuBar(app, activePanelSupplier, appActions, externalOperationActions, recipeActions, shortcutSettings, showHiddenFiles, hiddenFilesToggleHandler, FilePanelColumnSettings.defaults(), FilePanelColumnSettings.defaults(), true, (viewMode, settings) -> {
        }, useNativeMacMenuBar);
    }

    public static JMenuBar createMenuBar(
            JFrame app,
            Supplier<FilePanel> activePanelSupplier,
            AppActions appActions,
            List<Action> externalOperationActions,
            ShortcutSettings shortcutSettings,
            boolean showHiddenFiles,
            Consumer<Boolean> hiddenFilesToggleHandler,
            FilePanelColumnSettings filePanelColumns,
            boolean gitOverlayEnabled,
            Consumer<FilePanelColumnSettings> filePanelColumnToggleHandler,
            boolean useNativeMacMenuBar,
            MenuContext menuContext
    ) {
        // Same null-to-no-op guard as the other Consumer overloads, applied here so the caller's
        // menuContext is kept.
        Consumer<FilePanelColumnSettings> effectiveHandler = filePanelColumnToggleHandler == null ? ignored -> {
        } : filePanelColumnToggleHandler;
        // Drops the view mode to fit the Consumer handler and uses default tree columns, keeping
        // the given context.
        return createMenuBar(app, activePanelSupplier, appActions, externalOperationActions, shortcutSettings, showHiddenFiles, hiddenFilesToggleHandler, filePanelColumns, FilePanelColumnSettings.defaults(), gitOverlayEnabled, (viewMode, settings) -> effectiveHandler.accept(settings), useNativeMacMenuBar, menuContext);
    }

    public static JMenuBar createMenuBar(
            JFrame app,
            Supplier<FilePanel> activePanelSupplier,
            AppActions appActions,
            List<Action> externalOperationActions,
            ShortcutSettings shortcutSettings,
            boolean showHiddenFiles,
            Consumer<Boolean> hiddenFilesToggleHandler,
            FilePanelColumnSettings filePanelColumns,
            FilePanelColumnSettings treeFilePanelColumns,
            boolean gitOverlayEnabled,
            BiConsumer<FilePanelViewMode, FilePanelColumnSettings> filePanelColumnToggleHandler,
            boolean useNativeMacMenuBar,
            MenuContext menuContext
    ) {
        // Adds an empty recipe list and goes straight to the full builder with the caller's
        // context.
        return createMenuBar(app, activePanelSupplier, appActions, externalOperationActions, List.of(), shortcutSettings, showHiddenFiles, hiddenFilesToggleHandler, filePanelColumns, treeFilePanelColumns, gitOverlayEnabled, filePanelColumnToggleHandler, useNativeMacMenuBar, menuContext);
    }

    public static JMenuBar createMenuBar(
            JFrame app,
            Supplier<FilePanel> activePanelSupplier,
            AppActions appActions,
            List<Action> externalOperationActions,
            List<Action> recipeActions,
            ShortcutSettings shortcutSettings,
            boolean showHiddenFiles,
            Consumer<Boolean> hiddenFilesToggleHandler,
            FilePanelColumnSettings filePanelColumns,
            boolean gitOverlayEnabled,
            Consumer<FilePanelColumnSettings> filePanelColumnToggleHandler,
            boolean useNativeMacMenuBar
    ) {
        // Replaces a null consumer with a no-op before it is wrapped in the BiConsumer adapter
        // below.
        Consumer<FilePanelColumnSettings> effectiveHandler = filePanelColumnToggleHandler == null ? ignored -> {
        } : filePanelColumnToggleHandler;
        // The wrapped handler ignores the view mode, so tree and details toggles reach the same
        // consumer.
        return createMenuBar(app, activePanelSupplier, appActions, externalOperationActions, recipeActions, shortcutSettings, showHiddenFiles, hiddenFilesToggleHandler, filePanelColumns, FilePanelColumnSettings.defaults(), gitOverlayEnabled, (viewMode, settings) -> effectiveHandler.accept(settings), useNativeMacMenuBar);
    }

    public static JMenuBar createMenuBar(
            JFrame app,
            Supplier<FilePanel> activePanelSupplier,
            AppActions appActions,
            List<Action> externalOperationActions,
            List<Action> recipeActions,
            ShortcutSettings shortcutSettings,
            boolean showHiddenFiles,
            Consumer<Boolean> hiddenFilesToggleHandler,
            FilePanelColumnSettings filePanelColumns,
            FilePanelColumnSettings treeFilePanelColumns,
            boolean gitOverlayEnabled,
            BiConsumer<FilePanelViewMode, FilePanelColumnSettings> filePanelColumnToggleHandler,
            boolean useNativeMacMenuBar
    ) {
        // Without an explicit context, the full file-manager layout is built.
        return createMenuBar(app, activePanelSupplier, appActions, externalOperationActions, recipeActions, shortcutSettings, showHiddenFiles, hiddenFilesToggleHandler, filePanelColumns, treeFilePanelColumns, gitOverlayEnabled, filePanelColumnToggleHandler, useNativeMacMenuBar, MenuContext.FILES);
    }

    public static JMenuBar createMenuBar(
            JFrame app,
            Supplier<FilePanel> activePanelSupplier,
            AppActions appActions,
            List<Action> externalOperationActions,
            List<Action> recipeActions,
            ShortcutSettings shortcutSettings,
            boolean showHiddenFiles,
            Consumer<Boolean> hiddenFilesToggleHandler,
            FilePanelColumnSettings filePanelColumns,
            FilePanelColumnSettings treeFilePanelColumns,
            boolean gitOverlayEnabled,
            BiConsumer<FilePanelViewMode, FilePanelColumnSettings> filePanelColumnToggleHandler,
            boolean useNativeMacMenuBar,
            MenuContext menuContext
    ) {
        // effectiveShortcuts is used only for the hidden-files accelerator. The items below that
        // read shortcutSettings directly get no accelerator when it is null, while the
        // hidden-files toggle still gets the default key.
        ShortcutSettings effectiveShortcuts = shortcutSettings == null ? ShortcutSettings.defaults() : shortcutSettings;
        JMenuBar menuBar = new JMenuBar();
        // The terminal layout returns early, so none of the file menus below are built and none of
        // their listeners are installed.
        if (menuContext == MenuContext.TERMINAL) {
            menuBar.add(terminalMenu(appActions));
            // false leaves out the tab and panel items, which act on file panels.
            menuBar.add(windowMenu(appActions, activePanelSupplier, false));
            addApplicationMenus(menuBar, appActions, useNativeMacMenuBar);
            return menuBar;
        }
        // The editor layout also returns early. Its File menu carries the shared print action and
        // installs its own print refresh.
        if (menuContext == MenuContext.EDITOR) {
            menuBar.add(editorFileMenu(appActions));
            menuBar.add(editorEditMenu(appActions));
            menuBar.add(editorSearchMenu(appActions));
            menuBar.add(windowMenu(appActions, activePanelSupplier, false));
            addApplicationMenus(menuBar, appActions, useNativeMacMenuBar);
            return menuBar;
        }
        // From here on, only the FILES layout is built. The menus are assembled first and added to
        // the bar in a fixed order near the end.
        JMenu operationsMenu = new JMenu(I18n.tr("menu.operations"));
        operationsMenu.add(menuItem(appActions.copy()));
        operationsMenu.add(menuItem(appActions.duplicateInPlace()));
        operationsMenu.add(menuItem(appActions.move()));
        operationsMenu.add(menuItem(appActions.delete()));
        operationsMenu.add(menuItem(appActions.restoreFromTrash()));
        operationsMenu.addSeparator();
        operationsMenu.add(menuItem(appActions.newFolder()));
        operationsMenu.add(menuItem(appActions.rename()));
        operationsMenu.add(menuItem(appActions.batchRename()));
        operationsMenu.add(menuItem(appActions.normalizeFilenames()));
        operationsMenu.add(menuItem(appActions.convertTextFiles()));
        operationsMenu.add(menuItem(appActions.editFile()));
        operationsMenu.add(menuItem(appActions.print()));
        operationsMenu.add(menuItem(appActions.editAttributes()));
        operationsMenu.add(menuItem(appActions.modifyTimestamps()));
        operationsMenu.addSeparator();
        operationsMenu.add(menuItem(appActions.compress()));
        operationsMenu.add(menuItem(appActions.extractTo()));
        operationsMenu.add(menuItem(appActions.testArchive()));
        operationsMenu.addSeparator();
        operationsMenu.add(menuItem(appActions.compareDirectories()));
        operationsMenu.add(menuItem(appActions.compareFiles()));
        operationsMenu.add(menuItem(appActions.directorySummary()));
        operationsMenu.add(menuItem(appActions.findDuplicates()));
        operationsMenu.add(menuItem(appActions.generateChecksum()));
        operationsMenu.add(menuItem(appActions.verifyChecksum()));
        operationsMenu.addSeparator();
        operationsMenu.add(menuItem(appActions.showLog()));
        // Lets AppActions update the print action every time Operations opens, before the items
        // are shown.
        installPrintPresentationRefresh(operationsMenu, appActions);

        JMenu navigateMenu = new JMenu(I18n.tr("menu.navigate"));
        // Must run before any other item is added to navigateMenu. The system places block is
        // inserted at index 0 and removed from index 0, so it only works while it stays the first
        // run of components.
        installSystemPlacesSection(navigateMenu, activePanelSupplier);
        navigateMenu.add(menuItem(appActions.chooseCurrentPanelVolume()));
        navigateMenu.add(menuItem(appActions.chooseNetworkLocation()));
        navigateMenu.add(menuItem(appActions.openTrash()));
        // The lambda asks the supplier for the active panel on each click, so it acts on whichever
        // panel is active at that moment. A null panel makes the click a no-op, but focus is still
        // restored.
        navigateMenu.add(simpleMenuItem(I18n.tr("menu.up"), shortcutSettings == null ? null : shortcutSettings.primaryKeyStroke(ShortcutId.NAVIGATE_UP), () -> {
            FilePanel activePanel = activePanelSupplier.get();
            if (activePanel != null) {
                activePanel.navigateUp();
            }
        }, activePanelSupplier));
        navigateMenu.add(panelMenuItem(appActions.refresh(), activePanelSupplier));
        // Uses its own label key instead of the action's name, while keeping the action's
        // behaviour and accelerator.
        navigateMenu.add(menuItem(appActions.search(), "menu.search"));

        JMenu selectionMenu = new JMenu(I18n.tr("menu.selection"));
        // The four selection items share one pattern: read the active panel at click time, skip
        // when it is null, then return focus to the panel.
        selectionMenu.add(simpleMenuItem(I18n.tr("menu.select_all"), shortcutSettings == null ? null : shortcutSettings.primaryKeyStroke(ShortcutId.SELECT_ALL), () -> {
            FilePanel activePanel = activePanelSupplier.get();
            if (activePanel != null) {
                activePanel.selectAllEntries();
            }
        }, activePanelSupplier));
        selectionMenu.add(simpleMenuItem(I18n.tr("menu.select_by_wildcard"), shortcutSettings == null ? null : shortcutSettings.primaryKeyStroke(ShortcutId.SELECT_BY_WILDCARD), () -> {
            FilePanel activePanel = activePanelSupplier.get();
            if (activePanel != null) {
                activePanel.selectByWildcard();
            }
        }, activePanelSupplier));
        selectionMenu.add(simpleMenuItem(I18n.tr("menu.unselect_by_wildcard"), shortcutSettings == null ? null : shortcutSettings.primaryKeyStroke(ShortcutId.UNSELECT_BY_WILDCARD), () -> {
            FilePanel activePanel = activePanelSupplier.get();
            if (activePanel != null) {
                activePanel.unselectByWildcard();
            }
        }, activePanelSupplier));
        selectionMenu.add(simpleMenuItem(I18n.tr("menu.reverse_selection"), shortcutSettings == null ? null : shortcutSettings.primaryKeyStroke(ShortcutId.REVERSE_SELECTION), () -> {
            FilePanel activePanel = activePanelSupplier.get();
            if (activePanel != null) {
                activePanel.reverseSelection();
            }
        }, activePanelSupplier));

        JMenu favoritesMenu = new JMenu(I18n.tr("menu.favorites"));
        favoritesMenu.add(menuItem(appActions.chooseCurrentPanelFavorites()));
        favoritesMenu.add(menuItem(appActions.manageFavorites()));
        favoritesMenu.addSeparator();
        favoritesMenu.add(menuItem(appActions.addCurrentLocationToFavorites()));
        favoritesMenu.add(menuItem(appActions.removeCurrentLocationFromFavorites()));

        JMenu connectionsMenu = new JMenu(I18n.tr("menu.connections"));
        connectionsMenu.add(menuItem(appActions.connectRemote()));
        connectionsMenu.add(menuItem(appActions.disconnectRemote()));
        connectionsMenu.add(menuItem(appActions.remoteSessionLog()));

        JMenu toolsMenu = new JMenu(I18n.tr("menu.tools"));
        toolsMenu.add(menuItem(appActions.openTerminalHere()));
        toolsMenu.add(menuItem(appActions.showCurrentPanelVolumeDetails()));
        toolsMenu.add(menuItem(appActions.filenamePortabilityAudit()));
        toolsMenu.add(menuItem(appActions.lockUnlockedContainers()));
        toolsMenu.addSeparator();
        // Both submenus are plain action menus and are not refreshed on open.
        toolsMenu.add(txVaultMenu(appActions));
        toolsMenu.add(profileMenu(appActions));
        // The Version Control submenu appears only while the git overlay is on. The same flag also
        // disables the git column checkbox in rebuildColumnsMenu.
        if (gitOverlayEnabled) {
            toolsMenu.addSeparator();
            toolsMenu.add(versionControlMenu(appActions, activePanelSupplier));
        }
        // Recipe actions come before external operation actions. Each non-empty group gets its own
        // leading separator, and a null or empty list adds nothing.
        if (recipeActions != null && !recipeActions.isEmpty()) {
            toolsMenu.addSeparator();
            for (Action action : recipeActions) {
                toolsMenu.add(menuItem(action));
            }
        }
        // External actions are added in list order as plain items, with no focus restore.
        if (externalOperationActions != null && !externalOperationActions.isEmpty()) {
            toolsMenu.addSeparator();
            for (Action action : externalOperationActions) {
                toolsMenu.add(menuItem(action));
            }
        }

        JMenu viewMenu = new JMenu(I18n.tr("menu.view"));
        JCheckBoxMenuItem showHiddenFilesItem = new JCheckBoxMenuItem(I18n.tr("menu.show_hidden_files"));
        // The check state starts from the caller's value and is not re-read later, so it changes
        // only when the user clicks it.
        showHiddenFilesItem.setSelected(showHiddenFiles);
        showHiddenFilesItem.setAccelerator(effectiveShortcuts.primaryKeyStroke(ShortcutId.TOGGLE_HIDDEN_FILES));
        showHiddenFilesItem.setToolTipText(null);
        // Swing flips the selection before it notifies listeners, so isSelected() already holds
        // the new value. For example, an unchecked item that is clicked passes true to the
        // handler. Focus returns to the panel even if the handler throws.
        showHiddenFilesItem.addActionListener(e -> runWithPanelFocusRestore(activePanelSupplier, () -> hiddenFilesToggleHandler.accept(showHiddenFilesItem.isSelected())));
        JMenu fileListViewMenu = new JMenu(I18n.tr("menu.file_list_view"));
        fileListViewMenu.setToolTipText(null);
        // The five radio items take their text and behaviour from AppActions. Focus restore is
        // added as an extra listener on each.
        JRadioButtonMenuItem detailsViewItem = radioMenuItem(appActions.detailsView());
        JRadioButtonMenuItem simpleListViewItem = radioMenuItem(appActions.simpleListView());
        JRadioButtonMenuItem multiColumnNamesViewItem = radioMenuItem(appActions.multiColumnNamesView());
        JRadioButtonMenuItem treeViewItem = radioMenuItem(appActions.treeView());
        JRadioButtonMenuItem iconGridViewItem = radioMenuItem(appActions.iconGridView());
        restorePanelFocusAfterAction(detailsViewItem, activePanelSupplier);
        restorePanelFocusAfterAction(simpleListViewItem, activePanelSupplier);
        restorePanelFocusAfterAction(multiColumnNamesViewItem, activePanelSupplier);
        restorePanelFocusAfterAction(treeViewItem, activePanelSupplier);
        restorePanelFocusAfterAction(iconGridViewItem, activePanelSupplier);
        // The ButtonGroup keeps at most one view radio selected, so selecting one in
        // syncFileListViewSelection clears the others.
        ButtonGroup fileListViewGroup = new ButtonGroup();
        fileListViewGroup.add(detailsViewItem);
        fileListViewGroup.add(simpleListViewItem);
        fileListViewGroup.add(multiColumnNamesViewItem);
        fileListViewGroup.add(treeViewItem);
        fileListViewGroup.add(iconGridViewItem);
        // columnsMenu is built once here and then reused, and the shared listener below rebuilds
        // it.
        JMenu columnsMenu = columnsMenu(activePanelSupplier, filePanelColumns, treeFilePanelColumns, gitOverlayEnabled, filePanelColumnToggleHandler);
        // The radio states are not bound to the panel, so the panel's current view mode is read
        // again whenever View or its File List View submenu opens. The columns are rebuilt at the
        // same moment so they match that mode.
        MenuListener fileListViewSelectionUpdater = new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                syncFileListViewSelection(activePanelSupplier, detailsViewItem, simpleListViewItem, multiColumnNamesViewItem, treeViewItem, iconGridViewItem);
                rebuildColumnsMenu(columnsMenu, activePanelSupplier, filePanelColumns, treeFilePanelColumns, gitOverlayEnabled, filePanelColumnToggleHandler);
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        };
        // The listener is registered on both menus, so a submenu opened without reopening View
        // still shows the right state.
        viewMenu.addMenuListener(fileListViewSelectionUpdater);
        fileListViewMenu.addMenuListener(fileListViewSelectionUpdater);
        fileListViewMenu.add(detailsViewItem);
        fileListViewMenu.add(simpleListViewItem);
        fileListViewMenu.add(multiColumnNamesViewItem);
        fileListViewMenu.add(treeViewItem);
        fileListViewMenu.add(iconGridViewItem);
        viewMenu.add(fileListViewMenu);
        // The Columns submenu also rebuilds itself when it opens, so opening View and then Columns
        // rebuilds it twice, each time from the same inputs.
        viewMenu.add(columnsMenu);
        viewMenu.addSeparator();
        viewMenu.add(menuItem(appActions.preview()));
        viewMenu.addSeparator();
        viewMenu.add(showHiddenFilesItem);

        // This fixes the left-to-right order of the file layout. Window and then the application
        // menus always come last.
        menuBar.add(operationsMenu);
        menuBar.add(navigateMenu);
        menuBar.add(selectionMenu);
        menuBar.add(favoritesMenu);
        menuBar.add(connectionsMenu);
        menuBar.add(toolsMenu);
        menuBar.add(viewMenu);
        menuBar.add(windowMenu(appActions, activePanelSupplier, true));
        addApplicationMenus(menuBar, appActions, useNativeMacMenuBar);
        return menuBar;
    }

    /**
     * Settings is added only when the native macOS menu bar is off. Help is always added, and it
     * leaves out About in native mode.
     */
    private static void addApplicationMenus(JMenuBar menuBar, AppActions appActions, boolean useNativeMacMenuBar) {
        if (!useNativeMacMenuBar) {
            JMenu settingsMenu = new JMenu(I18n.tr("menu.settings"));
            settingsMenu.add(menuItem(appActions.settings()));
            menuBar.add(settingsMenu);
        }
        menuBar.add(helpMenu(appActions, useNativeMacMenuBar));
    }

    /**
     * The submenu is built with a fixed set of actions and is not refreshed on open.
     */
    private static JMenu txVaultMenu(AppActions appActions) {
        JMenu txVaultMenu = new JMenu(I18n.tr("menu.txvault"));
        txVaultMenu.setToolTipText(null);
        txVaultMenu.add(menuItem(appActions.createTxVault()));
        txVaultMenu.add(menuItem(appActions.showTxVaultStatus()));
        txVaultMenu.add(menuItem(appActions.optimizeTxVault()));
        txVaultMenu.add(menuItem(appActions.changeTxVaultSecurity()));
        txVaultMenu.add(menuItem(appActions.changeTxVaultPassword()));
        return txVaultMenu;
    }

    private static JMenu profileMenu(AppActions appActions) {
        JMenu profileMenu = new JMenu(I18n.tr("menu.tyrix_profile"));
        profileMenu.setToolTipText(null);
        profileMenu.add(menuItem(appActions.exportProfile()));
        profileMenu.add(menuItem(appActions.importProfile()));
        return profileMenu;
    }

    /**
     * Titled with the workspace.terminal key, not a menu.* key. The close items are set apart from
     * the tab-opening items by a separator.
     */
    private static JMenu terminalMenu(AppActions appActions) {
        JMenu terminalMenu = new JMenu(I18n.tr("workspace.terminal"));
        terminalMenu.add(menuItem(appActions.terminalNewTab()));
        terminalMenu.add(menuItem(appActions.sshNewTab()));
        terminalMenu.add(menuItem(appActions.sshReconnectTab()));
        terminalMenu.addSeparator();
        terminalMenu.add(menuItem(appActions.terminalCloseTab()));
        terminalMenu.add(menuItem(appActions.terminalCloseAllTabs()));
        return terminalMenu;
    }

    /**
     * Shares appActions.print() with the Operations menu. Each menu installs its own print
     * refresh, so whichever one opens updates the shared action first.
     */
    private static JMenu editorFileMenu(AppActions appActions) {
        JMenu fileMenu = new JMenu(I18n.tr("menu.file"));
        fileMenu.add(menuItem(appActions.editorNewFile()));
        fileMenu.add(menuItem(appActions.editorOpen()));
        fileMenu.addSeparator();
        fileMenu.add(menuItem(appActions.editorSave()));
        fileMenu.add(menuItem(appActions.editorSaveAs()));
        fileMenu.addSeparator();
        fileMenu.add(menuItem(appActions.print()));
        fileMenu.addSeparator();
        fileMenu.add(menuItem(appActions.editorCloseTab()));
        fileMenu.add(menuItem(appActions.editorCloseOtherTabs()));
        fileMenu.add(menuItem(appActions.editorCloseAllTabs()));
        installPrintPresentationRefresh(fileMenu, appActions);
        return fileMenu;
    }

    /**
     * Adds a listener that calls refreshPrintPresentation on every menuSelected. Deselect and
     * cancel do nothing.
     */
    private static void installPrintPresentationRefresh(JMenu menu, AppActions appActions) {
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(javax.swing.event.MenuEvent event) {
                appActions.refreshPrintPresentation();
            }

            @Override
            public void menuDeselected(javax.swing.event.MenuEvent event) {
            }

            @Override
            public void menuCanceled(javax.swing.event.MenuEvent event) {
            }
        });
    }

    /**
     * A fixed undo, redo and clipboard menu for the editor layout, with no refresh on open.
     */
    private static JMenu editorEditMenu(AppActions appActions) {
        JMenu editMenu = new JMenu(I18n.tr("menu.edit"));
        editMenu.add(menuItem(appActions.editorUndo()));
        editMenu.add(menuItem(appActions.editorRedo()));
        editMenu.addSeparator();
        editMenu.add(menuItem(appActions.editorCut()));
        editMenu.add(menuItem(appActions.editorCopy()));
        editMenu.add(menuItem(appActions.editorPaste()));
        return editMenu;
    }

    /**
     * A fixed find, replace and go-to-line menu for the editor layout.
     */
    private static JMenu editorSearchMenu(AppActions appActions) {
        JMenu searchMenu = new JMenu(I18n.tr("menu.editor_search"));
        searchMenu.add(menuItem(appActions.editorFind()));
        searchMenu.add(menuItem(appActions.editorReplace()));
        searchMenu.addSeparator();
        searchMenu.add(menuItem(appActions.editorGoToLine()));
        return searchMenu;
    }

    /**
     * includeFilePanelItems is true only for the FILES layout. The tab and panel items above the
     * separator need file panels and restore focus to the active one. The workspace switchers and
     * Activity Center appear in every layout.
     */
    private static JMenu windowMenu(AppActions appActions, Supplier<FilePanel> activePanelSupplier, boolean includeFilePanelItems) {
        JMenu windowMenu = new JMenu(I18n.tr("menu.window"));
        if (includeFilePanelItems) {
            windowMenu.add(panelMenuItem(appActions.newTab(), activePanelSupplier));
            windowMenu.add(panelMenuItem(appActions.closeTab(), activePanelSupplier));
            windowMenu.add(panelMenuItem(appActions.closeHiddenTabs(), activePanelSupplier));
            windowMenu.addSeparator();
            windowMenu.add(panelMenuItem(appActions.sameFolderInBothWindows(), activePanelSupplier));
            windowMenu.add(panelMenuItem(appActions.swapPanels(), activePanelSupplier));
            windowMenu.addSeparator();
        }
        windowMenu.add(menuItem(appActions.showFilesWorkspace()));
        windowMenu.add(menuItem(appActions.showEditorWindow()));
        windowMenu.add(menuItem(appActions.showTerminalWindow()));
        windowMenu.addSeparator();
        windowMenu.add(menuItem(appActions.activityCenter()));
        return windowMenu;
    }

    /**
     * About and its separator are added only when the native menu bar is off. The other four items
     * are always present.
     */
    private static JMenu helpMenu(AppActions appActions, boolean useNativeMacMenuBar) {
        JMenu helpMenu = new JMenu(I18n.tr("menu.help"));
        helpMenu.add(menuItem(appActions.keyboardShortcuts()));
        helpMenu.add(menuItem(appActions.licenseRegistration()));
        helpMenu.add(menuItem(appActions.supportBundle()));
        helpMenu.add(menuItem(appActions.checkForUpdates()));
        if (!useNativeMacMenuBar) {
            helpMenu.addSeparator();
            helpMenu.add(menuItem(appActions.about()));
        }
        return helpMenu;
    }

    /**
     * Every item is a panelMenuItem, so focus goes back to the active file panel after each git
     * action.
     */
    private static JMenu versionControlMenu(AppActions appActions, Supplier<FilePanel> activePanelSupplier) {
        JMenu versionControlMenu = new JMenu(I18n.tr("menu.version_control"));
        versionControlMenu.setToolTipText(null);
        versionControlMenu.add(panelMenuItem(appActions.gitClone(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitInit(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitRemotes(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitStashes(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitTags(), activePanelSupplier));
        versionControlMenu.addSeparator();
        versionControlMenu.add(panelMenuItem(appActions.gitHistory(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitFileHistory(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitBlame(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitStatus(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitBranches(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitCommit(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitAmend(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitUndoLastCommit(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitCompareRefs(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitResetBranch(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitFetch(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitPull(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitContinue(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitAbort(), activePanelSupplier));
        versionControlMenu.add(panelMenuItem(appActions.gitPush(), activePanelSupplier));
        return versionControlMenu;
    }

    /**
     * Fills the section at once, so the menu has its places before it first opens. It then
     * rebuilds the section on every open, so places that appear or disappear later are picked up.
     */
    private static void installSystemPlacesSection(JMenu navigateMenu, Supplier<FilePanel> activePanelSupplier) {
        refreshSystemPlacesSection(navigateMenu, activePanelSupplier);
        navigateMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(javax.swing.event.MenuEvent event) {
                refreshSystemPlacesSection(navigateMenu, activePanelSupplier);
            }

            @Override
            public void menuDeselected(javax.swing.event.MenuEvent event) {
            }

            @Override
            public void menuCanceled(javax.swing.event.MenuEvent event) {
            }
        });
    }

    /**
     * Removes the previous block, then inserts one item per place from index 0 upward, followed by
     * a separator, and records the count. For example, 3 places go to indexes 0 to 2 with the
     * separator at 3, and the stored values are 3 and true. With 0 places there is no separator,
     * and the stored values are 0 and false.
     */
    private static void refreshSystemPlacesSection(JMenu navigateMenu, Supplier<FilePanel> activePanelSupplier) {
        removeSystemPlacesSection(navigateMenu);
        int index = 0;
        for (SystemPlaces.Place place : SystemPlaces.availablePlaces()) {
            // index++ both places each item and counts it, so after the loop index equals the
            // number of places inserted. Each lambda captures its own place, so clicking it
            // navigates to that place's path.
            navigateMenu.insert(simpleMenuItem(placeLabel(place), null, () -> navigateActivePanelTo(activePanelSupplier, place.path()), activePanelSupplier), index++);
        }
        boolean hasSeparator = index > 0;
        if (hasSeparator) {
            navigateMenu.insertSeparator(index);
        }
        // Saving both values lets the next removal know exactly how many leading components belong
        // to the section.
        navigateMenu.putClientProperty(SYSTEM_PLACES_COUNT_KEY, index);
        navigateMenu.putClientProperty(SYSTEM_PLACES_SEPARATOR_KEY, hasSeparator);
    }

    /**
     * Removes count + separator components from the front. With 3 places and a separator, it
     * removes 4 times at index 0. On the first call no properties exist yet, so count is 0 and
     * nothing is removed.
     */
    private static void removeSystemPlacesSection(JMenu navigateMenu) {
        int count = clientInt(navigateMenu, SYSTEM_PLACES_COUNT_KEY);
        boolean hasSeparator = Boolean.TRUE.equals(navigateMenu.getClientProperty(SYSTEM_PLACES_SEPARATOR_KEY));
        int removeCount = count + (hasSeparator ? 1 : 0);
        // The component-count check stops the loop early if the menu holds fewer components than
        // the recorded block size, so remove(0) is never called on an empty menu.
        for (int index = 0; index < removeCount && navigateMenu.getMenuComponentCount() > 0; index++) {
            navigateMenu.remove(0);
        }
    }

    /**
     * A missing or non-Integer property reads as 0, and a negative Integer is raised to 0, so the
     * removal count is never negative.
     */
    private static int clientInt(JMenu menu, String key) {
        Object value = menu.getClientProperty(key);
        return value instanceof Integer integer ? Math.max(0, integer) : 0;
    }

    /**
     * A null place gives an empty label. Otherwise the translated base label is returned, with " -
     * " and the suffix added when the suffix is neither null nor blank. For example, base
     * "Documents" with suffix "backup" gives "Documents - backup".
     */
    private static String placeLabel(SystemPlaces.Place place) {
        if (place == null) {
            return "";
        }
        String baseLabel = I18n.tr(place.labelKey());
        String suffix = place.labelSuffix();
        return suffix == null || suffix.isBlank() ? baseLabel : baseLabel + " - " + suffix;
    }

    /**
     * A null supplier or path does nothing. Otherwise the panel that is active at click time
     * navigates, and a null panel is skipped.
     */
    private static void navigateActivePanelTo(Supplier<FilePanel> activePanelSupplier, Path path) {
        if (activePanelSupplier == null || path == null) {
            return;
        }
        FilePanel activePanel = activePanelSupplier.get();
        if (activePanel != null) {
            activePanel.navigateTo(path);
        }
    }

    /**
     * The menu is filled once right away, and the same refresh runnable rebuilds it on each open.
     * The runnable captures the settings objects and the handler that were passed when the menu
     * bar was built.
     */
    private static JMenu columnsMenu(Supplier<FilePanel> activePanelSupplier, FilePanelColumnSettings filePanelColumns, FilePanelColumnSettings treeFilePanelColumns, boolean gitOverlayEnabled, BiConsumer<FilePanelViewMode, FilePanelColumnSettings> filePanelColumnToggleHandler) {
        JMenu columnsMenu = new JMenu(I18n.tr("menu.columns"));
        columnsMenu.setToolTipText(null);
        Runnable refresh = () -> rebuildColumnsMenu(columnsMenu, activePanelSupplier, filePanelColumns, treeFilePanelColumns, gitOverlayEnabled, filePanelColumnToggleHandler);
        refresh.run();
        columnsMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                refresh.run();
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        return columnsMenu;
    }

    /**
     * Throws away all items and recreates them for the active panel's current mode. The Name item
     * is always checked and disabled. The whole submenu is disabled when the mode is neither
     * DETAILS nor TREE, and the git item is also disabled when the git overlay is off.
     */
    private static void rebuildColumnsMenu(JMenu columnsMenu, Supplier<FilePanel> activePanelSupplier, FilePanelColumnSettings filePanelColumns, FilePanelColumnSettings treeFilePanelColumns, boolean gitOverlayEnabled, BiConsumer<FilePanelViewMode, FilePanelColumnSettings> filePanelColumnToggleHandler) {
        FilePanelViewMode viewMode = columnSettingsViewMode(activePanelSupplier);
        boolean itemsEnabled = viewMode != null;
        // The check states come from the settings captured when the menu bar was built. A toggle
        // passes a new settings object to the handler but does not replace these captured values.
        FilePanelColumnSettings effectiveColumns = columnsForViewMode(viewMode, filePanelColumns, treeFilePanelColumns);
        // A null handler becomes a no-op, so the click listeners can always call accept.
        BiConsumer<FilePanelViewMode, FilePanelColumnSettings> effectiveHandler = filePanelColumnToggleHandler == null ? (ignoredViewMode, ignoredColumns) -> {
        } : filePanelColumnToggleHandler;
        columnsMenu.removeAll();
        columnsMenu.setEnabled(itemsEnabled);
        JCheckBoxMenuItem nameItem = new JCheckBoxMenuItem(I18n.tr("menu.column_name"), true);
        nameItem.setToolTipText(null);
        nameItem.setEnabled(false);
        columnsMenu.add(nameItem);
        // Each supplier flips one flag on effectiveColumns when clicked. For example, if extension
        // is true, the click sends withExtension(false) to the handler, together with the view
        // mode that was current when the menu was rebuilt.
        columnsMenu.add(columnMenuItem(I18n.tr("menu.column_extension"), effectiveColumns.extension(), () -> effectiveColumns.withExtension(!effectiveColumns.extension()), effectiveHandler, activePanelSupplier, viewMode, itemsEnabled));
        columnsMenu.add(columnMenuItem(I18n.tr("menu.column_size"), effectiveColumns.size(), () -> effectiveColumns.withSize(!effectiveColumns.size()), effectiveHandler, activePanelSupplier, viewMode, itemsEnabled));
        columnsMenu.add(columnMenuItem(I18n.tr("menu.column_modified"), effectiveColumns.modified(), () -> effectiveColumns.withModified(!effectiveColumns.modified()), effectiveHandler, activePanelSupplier, viewMode, itemsEnabled));
        columnsMenu.add(columnMenuItem(I18n.tr("menu.column_attributes"), effectiveColumns.attributes(), () -> effectiveColumns.withAttributes(!effectiveColumns.attributes()), effectiveHandler, activePanelSupplier, viewMode, itemsEnabled));
        JCheckBoxMenuItem gitItem = columnMenuItem(I18n.tr("menu.column_git"), effectiveColumns.git(), () -> effectiveColumns.withGit(!effectiveColumns.git()), effectiveHandler, activePanelSupplier, viewMode, itemsEnabled && gitOverlayEnabled);
        columnsMenu.add(gitItem);
    }

    /**
     * With no supplier or no active panel, the result is treated as DETAILS, so the items stay
     * enabled. A panel in SIMPLE_LIST, MULTI_COLUMN_NAMES or ICON_GRID gives null, which disables
     * the columns.
     */
    private static FilePanelViewMode columnSettingsViewMode(Supplier<FilePanel> activePanelSupplier) {
        FilePanel activePanel = activePanelSupplier == null ? null : activePanelSupplier.get();
        FilePanelViewMode viewMode = activePanel == null ? FilePanelViewMode.DETAILS : activePanel.viewMode();
        return viewMode == FilePanelViewMode.DETAILS || viewMode == FilePanelViewMode.TREE ? viewMode : null;
    }

    /**
     * TREE selects the tree settings. DETAILS or null selects filePanelColumns. A null choice
     * falls back to defaults, so the caller never gets null.
     */
    private static FilePanelColumnSettings columnsForViewMode(FilePanelViewMode viewMode, FilePanelColumnSettings filePanelColumns, FilePanelColumnSettings treeFilePanelColumns) {
        FilePanelColumnSettings columns = viewMode == FilePanelViewMode.TREE ? treeFilePanelColumns : filePanelColumns;
        return columns == null ? FilePanelColumnSettings.defaults() : columns;
    }

    /**
     * settingsSupplier is called only at click time, so the flipped settings are computed when the
     * user acts. With a null viewMode the click does nothing but return focus to the panel.
     */
    private static JCheckBoxMenuItem columnMenuItem(String text, boolean selected, Supplier<FilePanelColumnSettings> settingsSupplier, BiConsumer<FilePanelViewMode, FilePanelColumnSettings> settingsHandler, Supplier<FilePanel> activePanelSupplier, FilePanelViewMode viewMode, boolean enabled) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(text, selected);
        item.setToolTipText(null);
        item.setEnabled(enabled);
        item.addActionListener(event -> runWithPanelFocusRestore(activePanelSupplier, () -> {
            if (viewMode != null) {
                settingsHandler.accept(viewMode, settingsSupplier.get());
            }
        }));
        return item;
    }

    /**
     * JMenuItem(Action) takes its text, icon, accelerator and enabled state from the action.
     * Clearing the tooltip afterwards removes the one copied from the action's short description.
     */
    private static JMenuItem menuItem(Action action) {
        JMenuItem item = new JMenuItem(action);
        item.setToolTipText(null);
        return item;
    }

    /**
     * Adds a focus-restore listener next to the action's own listener, so after the click the
     * keyboard focus goes back to the active file panel.
     */
    private static JMenuItem panelMenuItem(Action action, Supplier<FilePanel> activePanelSupplier) {
        JMenuItem item = menuItem(action);
        restorePanelFocusAfterAction(item, activePanelSupplier);
        return item;
    }

    /**
     * Keeps the action's behaviour but replaces the text it supplied with the translated string
     * for textKey.
     */
    private static JMenuItem menuItem(Action action, String textKey) {
        JMenuItem item = menuItem(action);
        item.setText(I18n.tr(textKey));
        return item;
    }

    /**
     * The radio counterpart of menuItem. Selection is synced separately, by
     * syncFileListViewSelection.
     */
    private static JRadioButtonMenuItem radioMenuItem(Action action) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
        item.setToolTipText(null);
        return item;
    }

    /**
     * With no supplier given, the click runs the action and then tries to restore focus, which
     * returns at once on the null supplier.
     */
    private static JMenuItem simpleMenuItem(String text, KeyStroke accelerator, Runnable action) {
        return simpleMenuItem(text, accelerator, action, null);
    }

    /**
     * For items with no backing Action. The accelerator is set only when non-null, and the
     * Runnable runs inside runWithPanelFocusRestore on each click.
     */
    private static JMenuItem simpleMenuItem(String text, KeyStroke accelerator, Runnable action, Supplier<FilePanel> activePanelSupplier) {
        JMenuItem item = new JMenuItem(text);
        item.setToolTipText(null);
        if (accelerator != null) {
            item.setAccelerator(accelerator);
        }
        item.addActionListener(event -> runWithPanelFocusRestore(activePanelSupplier, action));
        return item;
    }

    /**
     * A null item or supplier adds no listener, so such items never move the focus.
     */
    private static void restorePanelFocusAfterAction(JMenuItem item, Supplier<FilePanel> activePanelSupplier) {
        if (item == null || activePanelSupplier == null) {
            return;
        }
        item.addActionListener(event -> restorePanelFocus(activePanelSupplier));
    }

    /**
     * The finally block requests panel focus even when the action throws, and the exception still
     * propagates. A null action only restores focus.
     */
    private static void runWithPanelFocusRestore(Supplier<FilePanel> activePanelSupplier, Runnable action) {
        try {
            if (action != null) {
                action.run();
            }
        } finally {
            restorePanelFocus(activePanelSupplier);
        }
    }

    /**
     * The supplier is asked again at this point, so focus goes to whichever panel is active after
     * the action ran. That may not be the panel that was active before it.
     */
    private static void restorePanelFocus(Supplier<FilePanel> activePanelSupplier) {
        if (activePanelSupplier == null) {
            return;
        }
        FilePanel activePanel = activePanelSupplier.get();
        if (activePanel != null) {
            activePanel.requestPanelFocus();
        }
    }

    /**
     * Reads the active panel's mode, or defaultMode() when no panel exists, and marks the matching
     * radio. Each of the five comparisons sets one item, so exactly one item is selected whenever
     * the mode is one of these five.
     */
    private static void syncFileListViewSelection(
            Supplier<FilePanel> activePanelSupplier,
            JRadioButtonMenuItem detailsViewItem,
            JRadioButtonMenuItem simpleListViewItem,
            JRadioButtonMenuItem multiColumnNamesViewItem,
            JRadioButtonMenuItem treeViewItem,
            JRadioButtonMenuItem iconGridViewItem
    ) {
        FilePanel activePanel = activePanelSupplier.get();
        FilePanelViewMode viewMode = activePanel == null ? FilePanelViewMode.defaultMode() : activePanel.viewMode();
        detailsViewItem.setSelected(viewMode == FilePanelViewMode.DETAILS);
        simpleListViewItem.setSelected(viewMode == FilePanelViewMode.SIMPLE_LIST);
        multiColumnNamesViewItem.setSelected(viewMode == FilePanelViewMode.MULTI_COLUMN_NAMES);
        treeViewItem.setSelected(viewMode == FilePanelViewMode.TREE);
        iconGridViewItem.setSelected(viewMode == FilePanelViewMode.ICON_GRID);
    }
}
