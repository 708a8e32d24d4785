/*
 * Builds the application's Swing Action objects from caller-supplied Runnables, giving each a
 * localized label and tooltip and a string command key, and hands them out through one getter per
 * action plus a lookup by command key. Callers construct it with one Runnable per command, and a
 * few commands run through replaceable handler fields instead, which setters can swap after
 * construction and which default to a no-op. Keyboard accelerators come from two places. The
 * constructor sets fixed defaults for several editor actions, and then applyAccelerators copies
 * keystrokes from ShortcutSettings, overwriting those defaults where both exist. The command-key
 * map built at the end of construction is what applyAccelerators and actionByCommandKey use, so an
 * action left out of it can get no configured shortcut.
 */
package com.vd.tyrix.app.actions;

import com.vd.tyrix.app.shortcuts.ShortcutId;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.ShortcutSettings;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * One instance owns every Action reference for its lifetime. The Action fields are final and set
 * once, while the handler fields stay mutable so that behaviour wired up after construction can be
 * plugged in. Swing components configured from one of these Actions follow its property changes. A
 * later putValue for the name or accelerator therefore reaches every menu item or button that
 * shares the instance.
 */
public final class AppActions {
    /**
     * Each Action field is assigned exactly once by the full constructor and never replaced. Most
     * wrap a Runnable passed to the constructor directly, so their behaviour is fixed at
     * construction. The few that can be rebound later are noted where they are declared.
     */
    private final Action copyAction;
    private final Action duplicateInPlaceAction;
    private final Action moveAction;
    private final Action deleteAction;
    private final Action restoreFromTrashAction;
    private final Action compressAction;
    private final Action extractToAction;
    private final Action testArchiveAction;
    private final Action searchAction;
    private final Action refreshAction;
    private final Action compareDirectoriesAction;
    private final Action chooseCurrentPanelVolumeAction;
    private final Action showCurrentPanelVolumeDetailsAction;
    private final Action chooseLeftPanelVolumeAction;
    private final Action chooseRightPanelVolumeAction;
    private final Action chooseNetworkLocationAction;
    private final Action openTrashAction;
    private final Action connectRemoteAction;
    private final Action disconnectRemoteAction;
    private final Action remoteSessionLogAction;
    private final Action gitCloneAction;
    private final Action gitInitAction;
    private final Action gitRemotesAction;
    private final Action gitStashesAction;
    private final Action gitTagsAction;
    private final Action gitHistoryAction;
    private final Action gitFileHistoryAction;
    private final Action gitBlameAction;
    private final Action gitStatusAction;
    private final Action gitBranchesAction;
    private final Action gitCommitAction;
    private final Action gitAmendAction;
    private final Action gitUndoLastCommitAction;
    private final Action gitCompareRefsAction;
    private final Action gitResetBranchAction;
    private final Action gitFetchAction;
    private final Action gitPullAction;
    private final Action gitContinueAction;
    private final Action gitAbortAction;
    private final Action gitPushAction;
    private final Action openTerminalHereAction;
    /**
     * Not a constructor parameter. The full constructor builds it around a lambda that reads
     * newFileHandler at the moment the action fires. setNewFileHandler can therefore change what
     * it does after the Action is already attached to menus.
     */
    private final Action newFileAction;
    private final Action newFolderAction;
    private final Action renameAction;
    private final Action batchRenameAction;
    private final Action normalizeFilenamesAction;
    private final Action filenamePortabilityAuditAction;
    private final Action convertTextFilesAction;
    private final Action editAttributesAction;
    private final Action modifyTimestampsAction;
    private final Action openAction;
    private final Action editFileAction;
    private final Action previewAction;
    private final Action compareFilesAction;
    private final Action directorySummaryAction;
    private final Action findDuplicatesAction;
    private final Action generateChecksumAction;
    private final Action verifyChecksumAction;
    private final Action showLogAction;
    private final Action showFilesWorkspaceAction;
    private final Action showTerminalWindowAction;
    private final Action terminalNewTabAction;
    private final Action terminalCloseTabAction;
    private final Action terminalCloseAllTabsAction;
    private final Action showSshTerminalWindowAction;
    private final Action sshNewTabAction;
    private final Action sshReconnectTabAction;
    private final Action sshCloseTabAction;
    private final Action sshCloseAllTabsAction;
    private final Action showEditorWindowAction;
    /**
     * With the shortest constructor, editorOpen runs the editFile Runnable. Save-as and the copy,
     * cut, paste, undo, redo, find, replace and go-to-line actions still exist but run no-ops.
     * They keep their labels and, for several of them, default accelerators.
     */
    private final Action editorOpenAction;
    private final Action editorNewFileAction;
    private final Action editorSaveAction;
    private final Action editorSaveAsAction;
    private final Action editorCloseTabAction;
    /**
     * Both shorter constructors fill this slot with a no-op, so only callers of the full
     * constructor get a working close-other-tabs command. The default control shift W accelerator
     * is attached in every case.
     */
    private final Action editorCloseOtherTabsAction;
    private final Action editorCloseAllTabsAction;
    private final Action editorCopyAction;
    private final Action editorCutAction;
    private final Action editorPasteAction;
    private final Action editorUndoAction;
    private final Action editorRedoAction;
    private final Action editorFindAction;
    private final Action editorReplaceAction;
    private final Action editorGoToLineAction;
    private final Action sameFolderInBothWindowsAction;
    private final Action swapPanelsAction;
    private final Action newTabAction;
    private final Action closeTabAction;
    private final Action closeHiddenTabsAction;
    private final Action chooseCurrentPanelFavoritesAction;
    private final Action chooseLeftPanelFavoritesAction;
    private final Action chooseRightPanelFavoritesAction;
    private final Action addFavoriteAction;
    private final Action removeFavoriteAction;
    private final Action manageFavoritesAction;
    private final Action detailsViewAction;
    private final Action simpleListViewAction;
    private final Action multiColumnNamesViewAction;
    /**
     * treeViewAction and iconGridViewAction are built around lambdas that read their handler
     * fields on each invocation, not around constructor arguments. Until a handler is set, firing
     * them does nothing.
     */
    private final Action treeViewAction;
    private final Action iconGridViewAction;
    private final Action createTxVaultAction;
    private final Action showTxVaultStatusAction;
    private final Action optimizeTxVaultAction;
    private final Action changeTxVaultSecurityAction;
    private final Action changeTxVaultPasswordAction;
    private final Action lockUnlockedContainersAction;
    private final Action exportProfileAction;
    private final Action importProfileAction;
    private final Action settingsAction;
    /**
     * License registration and the support bundle are handler-backed in the same way as newFile.
     * Their behaviour comes from setLicenseRegistrationHandler and setSupportBundleHandler, not
     * from the constructor.
     */
    private final Action licenseRegistrationAction;
    private final Action supportBundleAction;
    private final Action checkForUpdatesAction;
    private final Action aboutAction;
    private final Action keyboardShortcutsAction;
    private final Action activityCenterAction;
    /**
     * The print action runs two handlers in sequence and is the only Action whose label changes
     * after construction, through setPrintTargetLabel.
     */
    private final Action printAction;
    /**
     * These six actions are handler-backed. All of them are in globalShortcutActions and in
     * applyAccelerators, so they can hold a key binding while their handlers are still no-ops.
     */
    private final Action sendToBackgroundAction;
    private final Action togglePlaybackAction;
    private final Action increasePlaybackVolumeAction;
    private final Action decreasePlaybackVolumeAction;
    private final Action previousPlaybackTrackAction;
    private final Action nextPlaybackTrackAction;
    /**
     * Immutable lookup from command key to Action, filled once at the end of the full constructor.
     * applyAccelerators and actionByCommandKey both go through it, so an Action left out of it can
     * neither be found by key nor receive a configured shortcut.
     */
    private final Map<String, Action> actionsByCommandKey;
    /**
     * Handler fields start as no-ops through their initializers, which run before any constructor
     * body, so every handler-backed action can be fired even if its setter is never called. Each
     * setter maps null back to the no-op. This keeps these fields non-null for the lambdas that
     * call run() on them without checking.
     */
    private Runnable newFileHandler = AppActions::noop;
    private Runnable licenseRegistrationHandler = AppActions::noop;
    private Runnable supportBundleHandler = AppActions::noop;
    private Runnable printHandler = AppActions::noop;
    /**
     * Run by refreshPrintPresentation. The print action calls that method immediately before
     * printHandler, and outside callers can call it directly to update print state without
     * printing.
     */
    private Runnable printPresentationRefreshHandler = AppActions::noop;
    private Runnable sendToBackgroundHandler = AppActions::noop;
    private Runnable togglePlaybackHandler = AppActions::noop;
    private Runnable increasePlaybackVolumeHandler = AppActions::noop;
    private Runnable decreasePlaybackVolumeHandler = AppActions::noop;
    private Runnable previousPlaybackTrackHandler = AppActions::noop;
    private Runnable nextPlaybackTrackHandler = AppActions::noop;
    private Runnable treeViewHandler = AppActions::noop;
    private Runnable iconGridViewHandler = AppActions::noop;

    /**
     * Shortest constructor, for callers without editor open, save-as, close-other-tabs or
     * clipboard, undo and search commands. It builds no Action itself and forwards to the full
     * constructor. That constructor is chosen because the argument list built here has exactly the
     * full parameter count. Nothing checks the Runnables for null, so a null one would only
     * surface when its action is performed.
     */
    public AppActions(
            Runnable copyAction,
            Runnable moveAction,
            Runnable deleteAction,
            Runnable restoreFromTrashAction,
            Runnable compressAction,
            Runnable extractToAction,
            Runnable testArchiveAction,
            Runnable searchAction,
            Runnable refreshAction,
            Runnable chooseCurrentPanelVolumeAction,
            Runnable showCurrentPanelVolumeDetailsAction,
            Runnable chooseLeftPanelVolumeAction,
            Runnable chooseRightPanelVolumeAction,
            Runnable chooseNetworkLocationAction,
            Runnable openTrashAction,
            Runnable connectRemoteAction,
            Runnable disconnectRemoteAction,
            Runnable remoteSessionLogAction,
            Runnable gitCloneAction,
            Runnable gitInitAction,
            Runnable gitRemotesAction,
            Runnable gitStashesAction,
            Runnable gitTagsAction,
            Runnable gitHistoryAction,
            Runnable gitFileHistoryAction,
            Runnable gitBlameAction,
            Runnable gitStatusAction,
            Runnable gitBranchesAction,
            Runnable gitCommitAction,
            Runnable gitAmendAction,
            Runnable gitUndoLastCommitAction,
            Runnable gitFetchAction,
            Runnable gitPullAction,
            Runnable gitContinueAction,
            Runnable gitAbortAction,
            Runnable gitPushAction,
            Runnable openTerminalHereAction,
            Runnable showFilesWorkspaceAction,
            Runnable showTerminalWindowAction,
            Runnable terminalNewTabAction,
            Runnable terminalCloseTabAction,
            Runnable terminalCloseAllTabsAction,
            Runnable showSshTerminalWindowAction,
            Runnable sshNewTabAction,
            Runnable sshReconnectTabAction,
            Runnable sshCloseTabAction,
            Runnable sshCloseAllTabsAction,
            Runnable showEditorWindowAction,
            Runnable editorNewFileAction,
            Runnable editorSaveAction,
            Runnable editorCloseTabAction,
            Runnable editorCloseAllTabsAction,
            Runnable newFolderAction,
            Runnable renameAction,
            Runnable batchRenameAction,
            Runnable normalizeFilenamesAction,
            Runnable filenamePortabilityAuditAction,
            Runnable convertTextFilesAction,
            Runnable editAttributesAction,
            Runnable modifyTimestampsAction,
            Runnable openAction,
            Runnable editFileAction,
            Runnable previewAction,
            Runnable compareFilesAction,
            Runnable directorySummaryAction,
            Runnable findDuplicatesAction,
            Runnable showLogAction,
            Runnable sameFolderInBothWindowsAction,
            Runnable swapPanelsAction,
            Runnable newTabAction,
            Runnable closeTabAction,
            Runnable closeHiddenTabsAction,
            Runnable chooseCurrentPanelFavoritesAction,
            Runnable chooseLeftPanelFavoritesAction,
            Runnable chooseRightPanelFavoritesAction,
            Runnable addFavoriteAction,
            Runnable removeFavoriteAction,
            Runnable manageFavoritesAction,
            Runnable detailsViewAction,
            Runnable simpleListViewAction,
            Runnable multiColumnNamesViewAction,
            Runnable createTxVaultAction,
            Runnable showTxVaultStatusAction,
            Runnable optimizeTxVaultAction,
            Runnable changeTxVaultSecurityAction,
            Runnable changeTxVaultPasswordAction,
            Runnable lockUnlockedContainersAction,
            Runnable exportProfileAction,
            Runnable importProfileAction,
            Runnable settingsAction,
            Runnable checkForUpdatesAction,
            Runnable aboutAction,
            Runnable keyboardShortcutsAction,
            Runnable activityCenterAction,
            Runnable compareDirectoriesAction,
            Runnable duplicateInPlaceAction,
            Runnable generateChecksumAction,
            Runnable verifyChecksumAction,
            Runnable gitCompareRefsAction,
            Runnable gitResetBranchAction
    ) {
        // The editor arguments are padded to the full constructor's order. editFileAction fills
        // the editorOpen slot, followed by new file, save, a no-op for save-as, close tab, a no-op
        // for close-other-tabs, close all tabs, and eight no-ops for copy, cut, paste, undo, redo,
        // find, replace and go-to-line. editFileAction is passed again later in its own slot, so
        // two distinct Actions run the same Runnable. Every parameter is a Runnable, so a shifted
        // argument compiles and silently binds a command to the wrong work.
        this(
                copyAction,
                moveAction,
                deleteAction,
                restoreFromTrashAction,
                compressAction,
                extractToAction,
                testArchiveAction,
                searchAction,
                refreshAction,
                chooseCurrentPanelVolumeAction,
                showCurrentPanelVolumeDetailsAction,
                chooseLeftPanelVolumeAction,
                chooseRightPanelVolumeAction,
                chooseNetworkLocationAction,
                openTrashAction,
                connectRemoteAction,
                disconnectRemoteAction,
                remoteSessionLogAction,
                gitCloneAction,
                gitInitAction,
                gitRemotesAction,
                gitStashesAction,
                gitTagsAction,
                gitHistoryAction,
                gitFileHistoryAction,
                gitBlameAction,
                gitStatusAction,
                gitBranchesAction,
                gitCommitAction,
                gitAmendAction,
                gitUndoLastCommitAction,
                gitFetchAction,
                gitPullAction,
                gitContinueAction,
                gitAbortAction,
                gitPushAction,
                openTerminalHereAction,
                showFilesWorkspaceAction,
                showTerminalWindowAction,
                terminalNewTabAction,
                terminalCloseTabAction,
                terminalCloseAllTabsAction,
                showSshTerminalWindowAction,
                sshNewTabAction,
                sshReconnectTabAction,
                sshCloseTabAction,
                sshCloseAllTabsAction,
                showEditorWindowAction,
                editFileAction,
                editorNewFileAction,
                editorSaveAction,
                AppActions::noop,
                editorCloseTabAction,
                AppActions::noop,
                editorCloseAllTabsAction,
                AppActions::noop,
                AppActions::noop,
                AppActions::noop,
                AppActions::noop,
                AppActions::noop,
                AppActions::noop,
                AppActions::noop,
                AppActions::noop,
                newFolderAction,
                renameAction,
                batchRenameAction,
                normalizeFilenamesAction,
                filenamePortabilityAuditAction,
                convertTextFilesAction,
                editAttributesAction,
                modifyTimestampsAction,
                openAction,
                editFileAction,
                previewAction,
                compareFilesAction,
                directorySummaryAction,
                findDuplicatesAction,
                showLogAction,
                sameFolderInBothWindowsAction,
                swapPanelsAction,
                newTabAction,
                closeTabAction,
                closeHiddenTabsAction,
                chooseCurrentPanelFavoritesAction,
                chooseLeftPanelFavoritesAction,
                chooseRightPanelFavoritesAction,
                addFavoriteAction,
                removeFavoriteAction,
                manageFavoritesAction,
                detailsViewAction,
                simpleListViewAction,
                multiColumnNamesViewAction,
                createTxVaultAction,
                showTxVaultStatusAction,
                optimizeTxVaultAction,
                changeTxVaultSecurityAction,
                changeTxVaultPasswordAction,
                lockUnlockedContainersAction,
                exportProfileAction,
                importProfileAction,
                settingsAction,
                checkForUpdatesAction,
                aboutAction,
                keyboardShortcutsAction,
                activityCenterAction,
                compareDirectoriesAction,
                duplicateInPlaceAction,
                generateChecksumAction,
                verifyChecksumAction,
                gitCompareRefsAction,
                gitResetBranchAction
        );
    }

    /**
     * Middle constructor, identical to the full one except that it takes no close-other-tabs
     * Runnable. It forwards every argument in place and inserts a single no-op. The resulting
     * editorCloseOtherTabs Action has its label and default accelerator but does nothing when
     * fired.
     */
    public AppActions(
            Runnable copyAction,
            Runnable moveAction,
            Runnable deleteAction,
            Runnable restoreFromTrashAction,
            Runnable compressAction,
            Runnable extractToAction,
            Runnable testArchiveAction,
            Runnable searchAction,
            Runnable refreshAction,
            Runnable chooseCurrentPanelVolumeAction,
            Runnable showCurrentPanelVolumeDetailsAction,
            Runnable chooseLeftPanelVolumeAction,
            Runnable chooseRightPanelVolumeAction,
            Runnable chooseNetworkLocationAction,
            Runnable openTrashAction,
            Runnable connectRemoteAction,
            Runnable disconnectRemoteAction,
            Runnable remoteSessionLogAction,
            Runnable gitCloneAction,
            Runnable gitInitAction,
            Runnable gitRemotesAction,
            Runnable gitStashesAction,
            Runnable gitTagsAction,
            Runnable gitHistoryAction,
            Runnable gitFileHistoryAction,
            Runnable gitBlameAction,
            Runnable gitStatusAction,
            Runnable gitBranchesAction,
            Runnable gitCommitAction,
            Runnable gitAmendAction,
            Runnable gitUndoLastCommitAction,
            Runnable gitFetchAction,
            Runnable gitPullAction,
            Runnable gitContinueAction,
            Runnable gitAbortAction,
            Runnable gitPushAction,
            Runnable openTerminalHereAction,
            Runnable showFilesWorkspaceAction,
            Runnable showTerminalWindowAction,
            Runnable terminalNewTabAction,
            Runnable terminalCloseTabAction,
            Runnable terminalCloseAllTabsAction,
            Runnable showSshTerminalWindowAction,
            Runnable sshNewTabAction,
            Runnable sshReconnectTabAction,
            Runnable sshCloseTabAction,
            Runnable sshCloseAllTabsAction,
            Runnable showEditorWindowAction,
            Runnable editorOpenAction,
            Runnable editorNewFileAction,
            Runnable editorSaveAction,
            Runnable editorSaveAsAction,
            Runnable editorCloseTabAction,
            Runnable editorCloseAllTabsAction,
            Runnable editorCopyAction,
            Runnable editorCutAction,
            Runnable editorPasteAction,
            Runnable editorUndoAction,
            Runnable editorRedoAction,
            Runnable editorFindAction,
            Runnable editorReplaceAction,
            Runnable editorGoToLineAction,
            Runnable newFolderAction,
            Runnable renameAction,
            Runnable batchRenameAction,
            Runnable normalizeFilenamesAction,
            Runnable filenamePortabilityAuditAction,
            Runnable convertTextFilesAction,
            Runnable editAttributesAction,
            Runnable modifyTimestampsAction,
            Runnable openAction,
            Runnable editFileAction,
            Runnable previewAction,
            Runnable compareFilesAction,
            Runnable directorySummaryAction,
            Runnable findDuplicatesAction,
            Runnable showLogAction,
            Runnable sameFolderInBothWindowsAction,
            Runnable swapPanelsAction,
            Runnable newTabAction,
            Runnable closeTabAction,
            Runnable closeHiddenTabsAction,
            Runnable chooseCurrentPanelFavoritesAction,
            Runnable chooseLeftPanelFavoritesAction,
            Runnable chooseRightPanelFavoritesAction,
            Runnable addFavoriteAction,
            Runnable removeFavoriteAction,
            Runnable manageFavoritesAction,
            Runnable detailsViewAction,
            Runnable simpleListViewAction,
            Runnable multiColumnNamesViewAction,
            Runnable createTxVaultAction,
            Runnable showTxVaultStatusAction,
            Runnable optimizeTxVaultAction,
            Runnable changeTxVaultSecurityAction,
            Runnable changeTxVaultPasswordAction,
            Runnable lockUnlockedContainersAction,
            Runnable exportProfileAction,
            Runnable importProfileAction,
            Runnable settingsAction,
            Runnable checkForUpdatesAction,
            Runnable aboutAction,
            Runnable keyboardShortcutsAction,
            Runnable activityCenterAction,
            Runnable compareDirectoriesAction,
            Runnable duplicateInPlaceAction,
            Runnable generateChecksumAction,
            Runnable verifyChecksumAction,
            Runnable gitCompareRefsAction,
            Runnable gitResetBranchAction
    ) {
        // The only change from the received parameters is the no-op placed between
        // editorCloseTabAction and editorCloseAllTabsAction. All parameters share one type, so the
        // compiler cannot catch a position shifted by one, and it would quietly move each later
        // Runnable to the neighbouring command.
        this(
                copyAction,
                moveAction,
                deleteAction,
                restoreFromTrashAction,
                compressAction,
                extractToAction,
                testArchiveAction,
                searchAction,
                refreshAction,
                chooseCurrentPanelVolumeAction,
                showCurrentPanelVolumeDetailsAction,
                chooseLeftPanelVolumeAction,
                chooseRightPanelVolumeAction,
                chooseNetworkLocationAction,
                openTrashAction,
                connectRemoteAction,
                disconnectRemoteAction,
                remoteSessionLogAction,
                gitCloneAction,
                gitInitAction,
                gitRemotesAction,
                gitStashesAction,
                gitTagsAction,
                gitHistoryAction,
                gitFileHistoryAction,
                gitBlameAction,
                gitStatusAction,
                gitBranchesAction,
                gitCommitAction,
                gitAmendAction,
                gitUndoLastCommitAction,
                gitFetchAction,
                gitPullAction,
                gitContinueAction,
                gitAbortAction,
                gitPushAction,
                openTerminalHereAction,
                showFilesWorkspaceAction,
                showTerminalWindowAction,
                terminalNewTabAction,
                terminalCloseTabAction,
                terminalCloseAllTabsAction,
                showSshTerminalWindowAction,
                sshNewTabAction,
                sshReconnectTabAction,
                sshCloseTabAction,
                sshCloseAllTabsAction,
                showEditorWindowAction,
                editorOpenAction,
                editorNewFileAction,
                editorSaveAction,
                editorSaveAsAction,
                editorCloseTabAction,
                AppActions::noop,
                editorCloseAllTabsAction,
                editorCopyAction,
                editorCutAction,
                editorPasteAction,
                editorUndoAction,
                editorRedoAction,
                editorFindAction,
                editorReplaceAction,
                editorGoToLineAction,
                newFolderAction,
                renameAction,
                batchRenameAction,
                normalizeFilenamesAction,
                filenamePortabilityAuditAction,
                convertTextFilesAction,
                editAttributesAction,
                modifyTimestampsAction,
                openAction,
                editFileAction,
                previewAction,
                compareFilesAction,
                directorySummaryAction,
                findDuplicatesAction,
                showLogAction,
                sameFolderInBothWindowsAction,
                swapPanelsAction,
                newTabAction,
                closeTabAction,
                closeHiddenTabsAction,
                chooseCurrentPanelFavoritesAction,
                chooseLeftPanelFavoritesAction,
                chooseRightPanelFavoritesAction,
                addFavoriteAction,
                removeFavoriteAction,
                manageFavoritesAction,
                detailsViewAction,
                simpleListViewAction,
                multiColumnNamesViewAction,
                createTxVaultAction,
                showTxVaultStatusAction,
                optimizeTxVaultAction,
                changeTxVaultSecurityAction,
                changeTxVaultPasswordAction,
                lockUnlockedContainersAction,
                exportProfileAction,
                importProfileAction,
                settingsAction,
                checkForUpdatesAction,
                aboutAction,
                keyboardShortcutsAction,
                activityCenterAction,
                compareDirectoriesAction,
                duplicateInPlaceAction,
                generateChecksumAction,
                verifyChecksumAction,
                gitCompareRefsAction,
                gitResetBranchAction
        );
    }

    /**
     * Full constructor, and the only one that builds Actions; the other two both end here. The
     * steps run in a fixed order: Actions first, then the editor default accelerators, then the
     * command-key map. The map must come last because it reads every field and rejects nulls.
     * Parameter names shadow the fields, which is why assignments use this. Fields with no
     * matching parameter, such as newFileAction or printAction, are read by their bare names in
     * the map.
     */
    public AppActions(
            Runnable copyAction,
            Runnable moveAction,
            Runnable deleteAction,
            Runnable restoreFromTrashAction,
            Runnable compressAction,
            Runnable extractToAction,
            Runnable testArchiveAction,
            Runnable searchAction,
            Runnable refreshAction,
            Runnable chooseCurrentPanelVolumeAction,
            Runnable showCurrentPanelVolumeDetailsAction,
            Runnable chooseLeftPanelVolumeAction,
            Runnable chooseRightPanelVolumeAction,
            Runnable chooseNetworkLocationAction,
            Runnable openTrashAction,
            Runnable connectRemoteAction,
            Runnable disconnectRemoteAction,
            Runnable remoteSessionLogAction,
            Runnable gitCloneAction,
            Runnable gitInitAction,
            Runnable gitRemotesAction,
            Runnable gitStashesAction,
            Runnable gitTagsAction,
            Runnable gitHistoryAction,
            Runnable gitFileHistoryAction,
            Runnable gitBlameAction,
            Runnable gitStatusAction,
            Runnable gitBranchesAction,
            Runnable gitCommitAction,
            Runnable gitAmendAction,
            Runnable gitUndoLastCommitAction,
            Runnable gitFetchAction,
            Runnable gitPullAction,
            Runnable gitContinueAction,
            Runnable gitAbortAction,
            Runnable gitPushAction,
            Runnable openTerminalHereAction,
            Runnable showFilesWorkspaceAction,
            Runnable showTerminalWindowAction,
            Runnable terminalNewTabAction,
            Runnable terminalCloseTabAction,
            Runnable terminalCloseAllTabsAction,
            Runnable showSshTerminalWindowAction,
            Runnable sshNewTabAction,
            Runnable sshReconnectTabAction,
            Runnable sshCloseTabAction,
            Runnable sshCloseAllTabsAction,
            Runnable showEditorWindowAction,
            Runnable editorOpenAction,
            Runnable editorNewFileAction,
            Runnable editorSaveAction,
            Runnable editorSaveAsAction,
            Runnable editorCloseTabAction,
            Runnable editorCloseOtherTabsAction,
            Runnable editorCloseAllTabsAction,
            Runnable editorCopyAction,
            Runnable editorCutAction,
            Runnable editorPasteAction,
            Runnable editorUndoAction,
            Runnable editorRedoAction,
            Runnable editorFindAction,
            Runnable editorReplaceAction,
            Runnable editorGoToLineAction,
            Runnable newFolderAction,
            Runnable renameAction,
            Runnable batchRenameAction,
            Runnable normalizeFilenamesAction,
            Runnable filenamePortabilityAuditAction,
            Runnable convertTextFilesAction,
            Runnable editAttributesAction,
            Runnable modifyTimestampsAction,
            Runnable openAction,
            Runnable editFileAction,
            Runnable previewAction,
            Runnable compareFilesAction,
            Runnable directorySummaryAction,
            Runnable findDuplicatesAction,
            Runnable showLogAction,
            Runnable sameFolderInBothWindowsAction,
            Runnable swapPanelsAction,
            Runnable newTabAction,
            Runnable closeTabAction,
            Runnable closeHiddenTabsAction,
            Runnable chooseCurrentPanelFavoritesAction,
            Runnable chooseLeftPanelFavoritesAction,
            Runnable chooseRightPanelFavoritesAction,
            Runnable addFavoriteAction,
            Runnable removeFavoriteAction,
            Runnable manageFavoritesAction,
            Runnable detailsViewAction,
            Runnable simpleListViewAction,
            Runnable multiColumnNamesViewAction,
            Runnable createTxVaultAction,
            Runnable showTxVaultStatusAction,
            Runnable optimizeTxVaultAction,
            Runnable changeTxVaultSecurityAction,
            Runnable changeTxVaultPasswordAction,
            Runnable lockUnlockedContainersAction,
            Runnable exportProfileAction,
            Runnable importProfileAction,
            Runnable settingsAction,
            Runnable checkForUpdatesAction,
            Runnable aboutAction,
            Runnable keyboardShortcutsAction,
            Runnable activityCenterAction,
            Runnable compareDirectoriesAction,
            Runnable duplicateInPlaceAction,
            Runnable generateChecksumAction,
            Runnable verifyChecksumAction,
            Runnable gitCompareRefsAction,
            Runnable gitResetBranchAction
    ) {
        // Each call pairs a command key with a text key. The command key is stored as the Action's
        // ACTION_COMMAND_KEY and reused as the map key below. action() resolves the text key
        // through I18n.tr for both the label and the tooltip. The label is resolved once here, so
        // a later locale change does not relabel these Actions.
        this.copyAction = action("copy", "toolbar.copy", copyAction);
        this.duplicateInPlaceAction = action("duplicateInPlace", "menu.duplicate_in_place", duplicateInPlaceAction);
        this.moveAction = action("move", "toolbar.move", moveAction);
        this.deleteAction = action("delete", "toolbar.delete", deleteAction);
        this.restoreFromTrashAction = action("restoreFromTrash", "menu.restore_from_trash", restoreFromTrashAction);
        this.compressAction = action("compress", "menu.compress", compressAction);
        this.extractToAction = action("extractTo", "menu.extract_to", extractToAction);
        this.testArchiveAction = action("testArchive", "menu.test_archive", testArchiveAction);
        this.searchAction = action("search", "toolbar.search", searchAction);
        this.refreshAction = action("refresh", "toolbar.refresh", refreshAction);
        this.compareDirectoriesAction = action("compareDirectories", "menu.compare_directories", compareDirectoriesAction);
        this.chooseCurrentPanelVolumeAction = action("chooseCurrentPanelVolume", "menu.choose_volume", chooseCurrentPanelVolumeAction);
        this.showCurrentPanelVolumeDetailsAction = action("showCurrentPanelVolumeDetails", "menu.volume_details", showCurrentPanelVolumeDetailsAction);
        this.chooseLeftPanelVolumeAction = action("chooseLeftPanelVolume", "menu.left_panel_volumes", chooseLeftPanelVolumeAction);
        this.chooseRightPanelVolumeAction = action("chooseRightPanelVolume", "menu.right_panel_volumes", chooseRightPanelVolumeAction);
        this.chooseNetworkLocationAction = action("chooseNetworkLocation", "menu.network_locations", chooseNetworkLocationAction);
        this.openTrashAction = action("openTrash", "menu.trash", openTrashAction);
        this.connectRemoteAction = action("connectRemote", "menu.connect_remote", connectRemoteAction);
        this.disconnectRemoteAction = action("disconnectRemote", "menu.disconnect_remote", disconnectRemoteAction);
        this.remoteSessionLogAction = action("remoteSessionLog", "menu.remote_session_log", remoteSessionLogAction);
        this.gitCloneAction = action("gitClone", "menu.git_clone", gitCloneAction);
        this.gitInitAction = action("gitInit", "menu.git_init", gitInitAction);
        this.gitRemotesAction = action("gitRemotes", "menu.git_remotes", gitRemotesAction);
        this.gitStashesAction = action("gitStashes", "menu.git_stashes", gitStashesAction);
        this.gitTagsAction = action("gitTags", "menu.git_tags", gitTagsAction);
        this.gitHistoryAction = action("gitHistory", "menu.git_history", gitHistoryAction);
        this.gitFileHistoryAction = action("gitFileHistory", "menu.git_file_history", gitFileHistoryAction);
        this.gitBlameAction = action("gitBlame", "menu.git_blame", gitBlameAction);
        this.gitStatusAction = action("gitStatus", "menu.git_status", gitStatusAction);
        this.gitBranchesAction = action("gitBranches", "menu.git_branches", gitBranchesAction);
        this.gitCommitAction = action("gitCommit", "menu.git_commit", gitCommitAction);
        this.gitAmendAction = action("gitAmend", "menu.git_amend", gitAmendAction);
        this.gitUndoLastCommitAction = action("gitUndoLastCommit", "menu.git_undo_last_commit", gitUndoLastCommitAction);
        this.gitCompareRefsAction = action("gitCompareRefs", "menu.git_compare_refs", gitCompareRefsAction);
        this.gitResetBranchAction = action("gitResetBranch", "menu.git_reset_branch", gitResetBranchAction);
        this.gitFetchAction = action("gitFetch", "menu.git_fetch", gitFetchAction);
        this.gitPullAction = action("gitPull", "menu.git_pull", gitPullAction);
        this.gitContinueAction = action("gitContinue", "menu.git_continue_operation", gitContinueAction);
        this.gitAbortAction = action("gitAbort", "menu.git_abort_operation", gitAbortAction);
        this.gitPushAction = action("gitPush", "menu.git_push", gitPushAction);
        this.openTerminalHereAction = action("openTerminalHere", "menu.open_terminal_here", openTerminalHereAction);
        // A lambda is used instead of the current field value, which at this point is the no-op;
        // capturing that value would freeze it. The lambda reads newFileHandler on every
        // invocation, so a handler set later takes effect without rebuilding the Action.
        this.newFileAction = action("newFile", "menu.new_file", () -> newFileHandler.run());
        this.showFilesWorkspaceAction = action("showFilesWorkspace", "workspace.files", showFilesWorkspaceAction);
        this.showTerminalWindowAction = action("showTerminalWindow", "workspace.terminal", showTerminalWindowAction);
        this.terminalNewTabAction = action("terminalNewTab", "menu.terminal_new_tab", terminalNewTabAction);
        this.terminalCloseTabAction = action("terminalCloseTab", "menu.terminal_close_tab", terminalCloseTabAction);
        this.terminalCloseAllTabsAction = action("terminalCloseAllTabs", "menu.terminal_close_all_tabs", terminalCloseAllTabsAction);
        this.showSshTerminalWindowAction = action("showSshTerminalWindow", "workspace.terminal", showSshTerminalWindowAction);
        this.sshNewTabAction = action("sshNewTab", "menu.ssh_terminal_new_tab", sshNewTabAction);
        this.sshReconnectTabAction = action("sshReconnectTab", "menu.reconnect_tab", sshReconnectTabAction);
        this.sshCloseTabAction = action("sshCloseTab", "menu.ssh_terminal_close_tab", sshCloseTabAction);
        this.sshCloseAllTabsAction = action("sshCloseAllTabs", "menu.ssh_terminal_close_all_tabs", sshCloseAllTabsAction);
        this.showEditorWindowAction = action("showEditorWindow", "workspace.editor", showEditorWindowAction);
        this.editorOpenAction = action("editorOpen", "menu.editor_open", editorOpenAction);
        this.editorNewFileAction = action("editorNewFile", "menu.editor_new_file", editorNewFileAction);
        this.editorSaveAction = action("editorSave", "menu.editor_save", editorSaveAction);
        this.editorSaveAsAction = action("editorSaveAs", "menu.editor_save_as", editorSaveAsAction);
        this.editorCloseTabAction = action("editorCloseTab", "menu.editor_close_tab", editorCloseTabAction);
        this.editorCloseOtherTabsAction = action("editorCloseOtherTabs", "menu.editor_close_other_tabs", editorCloseOtherTabsAction);
        this.editorCloseAllTabsAction = action("editorCloseAllTabs", "menu.editor_close_all_tabs", editorCloseAllTabsAction);
        this.editorCopyAction = action("editorCopy", "menu.editor_copy", editorCopyAction);
        this.editorCutAction = action("editorCut", "menu.editor_cut", editorCutAction);
        this.editorPasteAction = action("editorPaste", "menu.editor_paste", editorPasteAction);
        this.editorUndoAction = action("editorUndo", "menu.editor_undo", editorUndoAction);
        this.editorRedoAction = action("editorRedo", "menu.editor_redo", editorRedoAction);
        this.editorFindAction = action("editorFind", "menu.editor_find", editorFindAction);
        this.editorReplaceAction = action("editorReplace", "menu.editor_replace", editorReplaceAction);
        this.editorGoToLineAction = action("editorGoToLine", "menu.editor_go_to_line", editorGoToLineAction);
        // Default editor accelerators, written in the string form KeyStroke.getKeyStroke parses,
        // where control S means Ctrl+S. These calls read the editor Action fields, so they must
        // stay after those assignments. applyAccelerators later replaces six of them with
        // ShortcutSettings keystrokes: save, find, replace, go to line, close tab and close other
        // tabs. Copy, cut, paste, undo and redo keep these defaults because applyAccelerators
        // never sets them.
        setDefaultAccelerator(this.editorSaveAction, "control S");
        setDefaultAccelerator(this.editorCopyAction, "control C");
        setDefaultAccelerator(this.editorCutAction, "control X");
        setDefaultAccelerator(this.editorPasteAction, "control V");
        setDefaultAccelerator(this.editorUndoAction, "control Z");
        setDefaultAccelerator(this.editorRedoAction, "control Y");
        setDefaultAccelerator(this.editorFindAction, "control F");
        setDefaultAccelerator(this.editorReplaceAction, "control H");
        setDefaultAccelerator(this.editorGoToLineAction, "control G");
        setDefaultAccelerator(this.editorCloseTabAction, "control W");
        // Differs from the close-tab keystroke just above only by the shift modifier, so the two
        // editor bindings remain separate keystrokes.
        setDefaultAccelerator(this.editorCloseOtherTabsAction, "control shift W");
        this.newFolderAction = action("newFolder", "menu.new_folder", newFolderAction);
        this.renameAction = action("rename", "menu.rename", renameAction);
        this.batchRenameAction = action("batchRename", "menu.batch_rename", batchRenameAction);
        this.normalizeFilenamesAction = action("normalizeFilenames", "menu.normalize_filenames", normalizeFilenamesAction);
        this.filenamePortabilityAuditAction = action("filenamePortabilityAudit", "menu.filename_portability_audit", filenamePortabilityAuditAction);
        this.convertTextFilesAction = action("convertTextFiles", "menu.convert_text_files", convertTextFilesAction);
        this.editAttributesAction = action("editAttributes", "menu.edit_attributes", editAttributesAction);
        this.modifyTimestampsAction = action("modifyTimestamps", "menu.modify_timestamps", modifyTimestampsAction);
        this.openAction = action("open", "menu.open_externally", openAction);
        this.editFileAction = action("editFile", "menu.edit_file", editFileAction);
        this.previewAction = action("preview", "menu.preview", previewAction);
        this.compareFilesAction = action("compareFiles", "menu.compare_files_internal", compareFilesAction);
        this.directorySummaryAction = action("directorySummary", "menu.directory_summary", directorySummaryAction);
        this.findDuplicatesAction = action("findDuplicates", "menu.find_duplicates", findDuplicatesAction);
        this.generateChecksumAction = action("generateChecksum", "menu.generate_checksum", generateChecksumAction);
        this.verifyChecksumAction = action("verifyChecksum", "menu.verify_checksum", verifyChecksumAction);
        this.showLogAction = action("showLog", "menu.operation_log", showLogAction);
        this.sameFolderInBothWindowsAction = action("sameFolderInBothWindows", "menu.same_folder_in_both_windows", sameFolderInBothWindowsAction);
        this.swapPanelsAction = action("swapPanels", "menu.swap_panels", swapPanelsAction);
        this.newTabAction = action("newTab", "menu.new_tab", newTabAction);
        this.closeTabAction = action("closeTab", "menu.close_tab", closeTabAction);
        this.closeHiddenTabsAction = action("closeHiddenTabs", "menu.close_hidden_tabs", closeHiddenTabsAction);
        this.chooseCurrentPanelFavoritesAction = action("chooseCurrentPanelFavorites", "menu.choose_favorites", chooseCurrentPanelFavoritesAction);
        this.chooseLeftPanelFavoritesAction = action("chooseLeftPanelFavorites", "menu.left_panel_favorites", chooseLeftPanelFavoritesAction);
        this.chooseRightPanelFavoritesAction = action("chooseRightPanelFavorites", "menu.right_panel_favorites", chooseRightPanelFavoritesAction);
        this.addFavoriteAction = action("addFavorite", "menu.add_current_location_to_favorites", addFavoriteAction);
        this.removeFavoriteAction = action("removeFavorite", "menu.remove_current_location_from_favorites", removeFavoriteAction);
        this.manageFavoritesAction = action("manageFavorites", "menu.manage_favorites", manageFavoritesAction);
        this.detailsViewAction = action("detailsView", "menu.view_details", detailsViewAction);
        this.simpleListViewAction = action("simpleListView", "menu.view_simple_list", simpleListViewAction);
        this.multiColumnNamesViewAction = action("multiColumnNamesView", "menu.view_multi_column_names", multiColumnNamesViewAction);
        // Unlike the three view actions before them, the tree and icon-grid views are
        // handler-backed, so they start as no-ops. They do nothing until setTreeViewHandler or
        // setIconGridViewHandler supplies behaviour. Meanwhile they exist, carry labels and can
        // receive accelerators.
        this.treeViewAction = action("treeView", "menu.view_tree", () -> treeViewHandler.run());
        this.iconGridViewAction = action("iconGridView", "menu.view_icon_grid", () -> iconGridViewHandler.run());
        this.createTxVaultAction = action("createTxVault", "menu.txvault_create", createTxVaultAction);
        this.showTxVaultStatusAction = action("showTxVaultStatus", "menu.txvault_status", showTxVaultStatusAction);
        this.optimizeTxVaultAction = action("optimizeTxVault", "menu.txvault_optimize", optimizeTxVaultAction);
        this.changeTxVaultSecurityAction = action("changeTxVaultSecurity", "menu.txvault_security_change", changeTxVaultSecurityAction);
        this.changeTxVaultPasswordAction = action("changeTxVaultPassword", "menu.txvault_password_change", changeTxVaultPasswordAction);
        this.lockUnlockedContainersAction = action("lockUnlockedContainers", "menu.lock_unlocked_containers", lockUnlockedContainersAction);
        this.exportProfileAction = action("exportProfile", "menu.profile_export", exportProfileAction);
        this.importProfileAction = action("importProfile", "menu.profile_import", importProfileAction);
        this.settingsAction = action("settings", "menu.settings_open", settingsAction);
        // Same late-binding pattern as newFile. Each lambda dereferences its handler field when
        // fired, and that field is never null because the setters map null to the no-op.
        this.licenseRegistrationAction = action("licenseRegistration", "menu.license_registration", () -> licenseRegistrationHandler.run());
        this.supportBundleAction = action("supportBundle", "menu.support_bundle", () -> supportBundleHandler.run());
        this.checkForUpdatesAction = action("checkForUpdates", "menu.check_for_updates", checkForUpdatesAction);
        this.aboutAction = action("about", "menu.about", aboutAction);
        this.keyboardShortcutsAction = action("keyboardShortcuts", "menu.keyboard_shortcuts", keyboardShortcutsAction);
        this.activityCenterAction = action("activityCenter", "menu.activity_center", activityCenterAction);
        // Printing runs two steps in order. refreshPrintPresentation comes first, so whatever the
        // refresh handler updates is current when printHandler runs. If the refresh handler
        // throws, printHandler does not run. If printHandler throws, the refresh has already
        // happened.
        this.printAction = action("print", "menu.print", () -> {
            refreshPrintPresentation();
            printHandler.run();
        });
        // sendToBackground and the five playback actions use dialog text keys rather than menu
        // keys. Otherwise they are built like the other handler-backed actions and start as
        // no-ops.
        this.sendToBackgroundAction = action("sendToBackground", "dialog.operation_background", () -> sendToBackgroundHandler.run());
        this.togglePlaybackAction = action("togglePlayback", "dialog.keyboard_shortcuts_audio_play_pause", () -> togglePlaybackHandler.run());
        this.increasePlaybackVolumeAction = action("increasePlaybackVolume", "dialog.keyboard_shortcuts_audio_volume_up", () -> increasePlaybackVolumeHandler.run());
        this.decreasePlaybackVolumeAction = action("decreasePlaybackVolume", "dialog.keyboard_shortcuts_audio_volume_down", () -> decreasePlaybackVolumeHandler.run());
        this.previousPlaybackTrackAction = action("previousPlaybackTrack", "dialog.keyboard_shortcuts_audio_previous_track", () -> previousPlaybackTrackHandler.run());
        this.nextPlaybackTrackAction = action("nextPlaybackTrack", "dialog.keyboard_shortcuts_audio_next_track", () -> nextPlaybackTrackHandler.run());
        // Built last, after every Action field is set. Map.ofEntries throws during construction if
        // two entries share a key or any value is null. Each command key may therefore appear only
        // once, and each referenced action must already be assigned. The keys repeat the command
        // keys given to action() above. If one is renamed in only one place, lookups by the other
        // string return null, and applyAccelerators or actionByCommandKey will miss that action.
        this.actionsByCommandKey = Map.ofEntries(
                Map.entry("copy", this.copyAction),
                Map.entry("duplicateInPlace", this.duplicateInPlaceAction),
                Map.entry("move", this.moveAction),
                Map.entry("delete", this.deleteAction),
                Map.entry("restoreFromTrash", this.restoreFromTrashAction),
                Map.entry("compress", this.compressAction),
                Map.entry("extractTo", this.extractToAction),
                Map.entry("testArchive", this.testArchiveAction),
                Map.entry("search", this.searchAction),
                Map.entry("refresh", this.refreshAction),
                Map.entry("compareDirectories", this.compareDirectoriesAction),
                Map.entry("chooseCurrentPanelVolume", this.chooseCurrentPanelVolumeAction),
                Map.entry("showCurrentPanelVolumeDetails", this.showCurrentPanelVolumeDetailsAction),
                Map.entry("chooseLeftPanelVolume", this.chooseLeftPanelVolumeAction),
                Map.entry("chooseRightPanelVolume", this.chooseRightPanelVolumeAction),
                Map.entry("chooseNetworkLocation", this.chooseNetworkLocationAction),
                Map.entry("openTrash", this.openTrashAction),
                Map.entry("connectRemote", this.connectRemoteAction),
                Map.entry("disconnectRemote", this.disconnectRemoteAction),
                Map.entry("remoteSessionLog", this.remoteSessionLogAction),
                Map.entry("gitClone", this.gitCloneAction),
                Map.entry("gitInit", this.gitInitAction),
                Map.entry("gitRemotes", this.gitRemotesAction),
                Map.entry("gitStashes", this.gitStashesAction),
                Map.entry("gitTags", this.gitTagsAction),
                Map.entry("gitHistory", this.gitHistoryAction),
                Map.entry("gitFileHistory", this.gitFileHistoryAction),
                Map.entry("gitBlame", this.gitBlameAction),
                Map.entry("gitStatus", this.gitStatusAction),
                Map.entry("gitBranches", this.gitBranchesAction),
                Map.entry("gitCommit", this.gitCommitAction),
                Map.entry("gitAmend", this.gitAmendAction),
                Map.entry("gitUndoLastCommit", this.gitUndoLastCommitAction),
                Map.entry("gitCompareRefs", this.gitCompareRefsAction),
                Map.entry("gitResetBranch", this.gitResetBranchAction),
                Map.entry("gitFetch", this.gitFetchAction),
                Map.entry("gitPull", this.gitPullAction),
                Map.entry("gitContinue", this.gitContinueAction),
                Map.entry("gitAbort", this.gitAbortAction),
                Map.entry("gitPush", this.gitPushAction),
                Map.entry("openTerminalHere", this.openTerminalHereAction),
                Map.entry("newFile", newFileAction),
                Map.entry("showFilesWorkspace", this.showFilesWorkspaceAction),
                Map.entry("showTerminalWindow", this.showTerminalWindowAction),
                Map.entry("terminalNewTab", this.terminalNewTabAction),
                Map.entry("terminalCloseTab", this.terminalCloseTabAction),
                Map.entry("terminalCloseAllTabs", this.terminalCloseAllTabsAction),
                Map.entry("showSshTerminalWindow", this.showSshTerminalWindowAction),
                Map.entry("sshNewTab", this.sshNewTabAction),
                Map.entry("sshReconnectTab", this.sshReconnectTabAction),
                Map.entry("sshCloseTab", this.sshCloseTabAction),
                Map.entry("sshCloseAllTabs", this.sshCloseAllTabsAction),
                Map.entry("showEditorWindow", this.showEditorWindowAction),
                Map.entry("editorOpen", this.editorOpenAction),
                Map.entry("editorNewFile", this.editorNewFileAction),
                Map.entry("editorSave", this.editorSaveAction),
                Map.entry("editorSaveAs", this.editorSaveAsAction),
                Map.entry("editorCloseTab", this.editorCloseTabAction),
                Map.entry("editorCloseOtherTabs", this.editorCloseOtherTabsAction),
                Map.entry("editorCloseAllTabs", this.editorCloseAllTabsAction),
                Map.entry("editorCopy", this.editorCopyAction),
                Map.entry("editorCut", this.editorCutAction),
                Map.entry("editorPaste", this.editorPasteAction),
                Map.entry("editorUndo", this.editorUndoAction),
                Map.entry("editorRedo", this.editorRedoAction),
                Map.entry("editorFind", this.editorFindAction),
                Map.entry("editorReplace", this.editorReplaceAction),
                Map.entry("editorGoToLine", this.editorGoToLineAction),
                Map.entry("newFolder", this.newFolderAction),
                Map.entry("rename", this.renameAction),
                Map.entry("batchRename", this.batchRenameAction),
                Map.entry("normalizeFilenames", this.normalizeFilenamesAction),
                Map.entry("filenamePortabilityAudit", this.filenamePortabilityAuditAction),
                Map.entry("convertTextFiles", this.convertTextFilesAction),
                Map.entry("editAttributes", this.editAttributesAction),
                Map.entry("modifyTimestamps", this.modifyTimestampsAction),
                Map.entry("open", this.openAction),
                Map.entry("editFile", this.editFileAction),
                Map.entry("preview", this.previewAction),
                Map.entry("compareFiles", this.compareFilesAction),
                Map.entry("directorySummary", this.directorySummaryAction),
                Map.entry("findDuplicates", this.findDuplicatesAction),
                Map.entry("generateChecksum", this.generateChecksumAction),
                Map.entry("verifyChecksum", this.verifyChecksumAction),
                Map.entry("showLog", this.showLogAction),
                Map.entry("sameFolderInBothWindows", this.sameFolderInBothWindowsAction),
                Map.entry("swapPanels", this.swapPanelsAction),
                Map.entry("newTab", this.newTabAction),
                Map.entry("closeTab", this.closeTabAction),
                Map.entry("closeHiddenTabs", this.closeHiddenTabsAction),
                Map.entry("chooseCurrentPanelFavorites", this.chooseCurrentPanelFavoritesAction),
                Map.entry("chooseLeftPanelFavorites", this.chooseLeftPanelFavoritesAction),
                Map.entry("chooseRightPanelFavorites", this.chooseRightPanelFavoritesAction),
                Map.entry("addFavorite", this.addFavoriteAction),
                Map.entry("removeFavorite", this.removeFavoriteAction),
                Map.entry("manageFavorites", this.manageFavoritesAction),
                Map.entry("detailsView", this.detailsViewAction),
                Map.entry("simpleListView", this.simpleListViewAction),
                Map.entry("multiColumnNamesView", this.multiColumnNamesViewAction),
                Map.entry("treeView", treeViewAction),
                Map.entry("iconGridView", iconGridViewAction),
                Map.entry("createTxVault", this.createTxVaultAction),
                Map.entry("showTxVaultStatus", this.showTxVaultStatusAction),
                Map.entry("optimizeTxVault", this.optimizeTxVaultAction),
                Map.entry("changeTxVaultSecurity", this.changeTxVaultSecurityAction),
                Map.entry("changeTxVaultPassword", this.changeTxVaultPasswordAction),
                Map.entry("lockUnlockedContainers", this.lockUnlockedContainersAction),
                Map.entry("exportProfile", this.exportProfileAction),
                Map.entry("importProfile", this.importProfileAction),
                Map.entry("settings", this.settingsAction),
                Map.entry("licenseRegistration", licenseRegistrationAction),
                Map.entry("supportBundle", supportBundleAction),
                Map.entry("checkForUpdates", this.checkForUpdatesAction),
                Map.entry("about", this.aboutAction),
                Map.entry("keyboardShortcuts", this.keyboardShortcutsAction),
                Map.entry("activityCenter", this.activityCenterAction),
                Map.entry("print", printAction),
                Map.entry("sendToBackground", sendToBackgroundAction),
                Map.entry("togglePlayback", togglePlaybackAction),
                Map.entry("increasePlaybackVolume", increasePlaybackVolumeAction),
                Map.entry("decreasePlaybackVolume", decreasePlaybackVolumeAction),
                Map.entry("previousPlaybackTrack", previousPlaybackTrackAction),
                Map.entry("nextPlaybackTrack", nextPlaybackTrackAction)
        );
    }

    /**
     * Every getter returns the same instance on each call. Components built from one Action share
     * its enabled state, label and accelerator, so disabling it through one getter's result
     * affects all of them.
     */
    public Action copy() {
        return copyAction;
    }

    public Action duplicateInPlace() {
        return duplicateInPlaceAction;
    }

    public Action move() {
        return moveAction;
    }

    public Action delete() {
        return deleteAction;
    }

    public Action restoreFromTrash() {
        return restoreFromTrashAction;
    }

    public Action compress() {
        return compressAction;
    }

    public Action extractTo() {
        return extractToAction;
    }

    public Action testArchive() {
        return testArchiveAction;
    }

    public Action search() {
        return searchAction;
    }

    public Action refresh() {
        return refreshAction;
    }

    public Action compareDirectories() {
        return compareDirectoriesAction;
    }

    public Action chooseCurrentPanelVolume() {
        return chooseCurrentPanelVolumeAction;
    }

    public Action showCurrentPanelVolumeDetails() {
        return showCurrentPanelVolumeDetailsAction;
    }

    public Action chooseLeftPanelVolume() {
        return chooseLeftPanelVolumeAction;
    }

    public Action chooseRightPanelVolume() {
        return chooseRightPanelVolumeAction;
    }

    public Action chooseNetworkLocation() {
        return chooseNetworkLocationAction;
    }

    public Action openTrash() {
        return openTrashAction;
    }

    public Action connectRemote() {
        return connectRemoteAction;
    }

    public Action disconnectRemote() {
        return disconnectRemoteAction;
    }

    public Action remoteSessionLog() {
        return remoteSessionLogAction;
    }

    public Action gitClone() {
        return gitCloneAction;
    }

    public Action gitInit() {
        return gitInitAction;
    }

    public Action gitRemotes() {
        return gitRemotesAction;
    }

    public Action gitStashes() {
        return gitStashesAction;
    }

    public Action gitTags() {
        return gitTagsAction;
    }

    public Action gitHistory() {
        return gitHistoryAction;
    }

    public Action gitFileHistory() {
        return gitFileHistoryAction;
    }

    public Action gitBlame() {
        return gitBlameAction;
    }

    public Action gitStatus() {
        return gitStatusAction;
    }

    public Action gitBranches() {
        return gitBranchesAction;
    }

    public Action gitCommit() {
        return gitCommitAction;
    }

    public Action gitAmend() {
        return gitAmendAction;
    }

    public Action gitUndoLastCommit() {
        return gitUndoLastCommitAction;
    }

    public Action gitCompareRefs() {
        return gitCompareRefsAction;
    }

    public Action gitResetBranch() {
        return gitResetBranchAction;
    }

    public Action gitFetch() {
        return gitFetchAction;
    }

    public Action gitPull() {
        return gitPullAction;
    }

    public Action gitContinue() {
        return gitContinueAction;
    }

    public Action gitAbort() {
        return gitAbortAction;
    }

    public Action gitPush() {
        return gitPushAction;
    }

    public Action newFolder() {
        return newFolderAction;
    }

    /**
     * Returns the handler-backed new-file action. It runs the handler most recently given to
     * setNewFileHandler, and does nothing before one is set.
     */
    public Action newFile() {
        return newFileAction;
    }

    public Action openTerminalHere() {
        return openTerminalHereAction;
    }

    public Action rename() {
        return renameAction;
    }

    public Action batchRename() {
        return batchRenameAction;
    }

    public Action normalizeFilenames() {
        return normalizeFilenamesAction;
    }

    public Action filenamePortabilityAudit() {
        return filenamePortabilityAuditAction;
    }

    public Action convertTextFiles() {
        return convertTextFilesAction;
    }

    /**
     * Registered under the command key open, which is the key applyAccelerators pairs with the
     * OPEN_EXTERNALLY shortcut. Its label comes from the menu.open_externally text key.
     */
    public Action open() {
        return openAction;
    }

    /**
     * Under the shortest constructor, the editFile Runnable also backs editorOpen. The two remain
     * separate Action objects with their own labels, enabled state and accelerators.
     */
    public Action editFile() {
        return editFileAction;
    }

    public Action editAttributes() {
        return editAttributesAction;
    }

    public Action modifyTimestamps() {
        return modifyTimestampsAction;
    }

    public Action preview() {
        return previewAction;
    }

    public Action compareFiles() {
        return compareFilesAction;
    }

    public Action directorySummary() {
        return directorySummaryAction;
    }

    public Action findDuplicates() {
        return findDuplicatesAction;
    }

    public Action generateChecksum() {
        return generateChecksumAction;
    }

    public Action verifyChecksum() {
        return verifyChecksumAction;
    }

    public Action showLog() {
        return showLogAction;
    }

    public Action showFilesWorkspace() {
        return showFilesWorkspaceAction;
    }

    public Action showTerminalWindow() {
        return showTerminalWindowAction;
    }

    public Action terminalNewTab() {
        return terminalNewTabAction;
    }

    public Action terminalCloseTab() {
        return terminalCloseTabAction;
    }

    public Action terminalCloseAllTabs() {
        return terminalCloseAllTabsAction;
    }

    public Action showSshTerminalWindow() {
        return showSshTerminalWindowAction;
    }

    public Action sshNewTab() {
        return sshNewTabAction;
    }

    public Action sshReconnectTab() {
        return sshReconnectTabAction;
    }

    public Action sshCloseTab() {
        return sshCloseTabAction;
    }

    public Action sshCloseAllTabs() {
        return sshCloseAllTabsAction;
    }

    public Action showEditorWindow() {
        return showEditorWindowAction;
    }

    /**
     * Returns the action built from the editorOpen argument, or from editFileAction when the
     * shortest constructor was used. It has no default accelerator and applyAccelerators assigns
     * it none.
     */
    public Action editorOpen() {
        return editorOpenAction;
    }

    public Action editorNewFile() {
        return editorNewFileAction;
    }

    public Action editorSave() {
        return editorSaveAction;
    }

    /**
     * Runs the no-op under the shortest constructor and the supplied save-as Runnable under the
     * other two. No default or configured accelerator is ever attached to it.
     */
    public Action editorSaveAs() {
        return editorSaveAsAction;
    }

    public Action editorCloseTab() {
        return editorCloseTabAction;
    }

    /**
     * Works only through the full constructor, since both shorter ones supply a no-op. Its
     * accelerator starts as control shift W and is replaced by the EDITOR_CLOSE_OTHER_TABS
     * keystroke whenever applyAccelerators runs.
     */
    public Action editorCloseOtherTabs() {
        return editorCloseOtherTabsAction;
    }

    public Action editorCloseAllTabs() {
        return editorCloseAllTabsAction;
    }

    /**
     * Keeps its control C default for the life of the object. applyAccelerators does not set
     * editorCopy, editorCut, editorPaste, editorUndo or editorRedo, so those five defaults cannot
     * be changed through ShortcutSettings.
     */
    public Action editorCopy() {
        return editorCopyAction;
    }

    public Action editorCut() {
        return editorCutAction;
    }

    public Action editorPaste() {
        return editorPasteAction;
    }

    public Action editorUndo() {
        return editorUndoAction;
    }

    public Action editorRedo() {
        return editorRedoAction;
    }

    public Action editorFind() {
        return editorFindAction;
    }

    public Action editorReplace() {
        return editorReplaceAction;
    }

    public Action editorGoToLine() {
        return editorGoToLineAction;
    }

    public Action sameFolderInBothWindows() {
        return sameFolderInBothWindowsAction;
    }

    public Action swapPanels() {
        return swapPanelsAction;
    }

    public Action newTab() {
        return newTabAction;
    }

    public Action closeTab() {
        return closeTabAction;
    }

    public Action closeHiddenTabs() {
        return closeHiddenTabsAction;
    }

    public Action chooseCurrentPanelFavorites() {
        return chooseCurrentPanelFavoritesAction;
    }

    public Action chooseLeftPanelFavorites() {
        return chooseLeftPanelFavoritesAction;
    }

    public Action chooseRightPanelFavorites() {
        return chooseRightPanelFavoritesAction;
    }

    /**
     * The accessor name differs from the command key. This action is registered as addFavorite,
     * the key applyAccelerators uses with ADD_CURRENT_LOCATION_TO_FAVORITES. The remove accessor
     * below returns the action registered as removeFavorite, which gets no configured shortcut.
     */
    public Action addCurrentLocationToFavorites() {
        return addFavoriteAction;
    }

    public Action removeCurrentLocationFromFavorites() {
        return removeFavoriteAction;
    }

    public Action manageFavorites() {
        return manageFavoritesAction;
    }

    public Action detailsView() {
        return detailsViewAction;
    }

    public Action simpleListView() {
        return simpleListViewAction;
    }

    public Action multiColumnNamesView() {
        return multiColumnNamesViewAction;
    }

    /**
     * Returns the same Action before and after setTreeViewHandler. Components built from it early
     * pick up the handler without being rebuilt.
     */
    public Action treeView() {
        return treeViewAction;
    }

    /**
     * Replaces the work run by the tree-view action. Null restores the no-op instead of being
     * stored, because the action's lambda calls run() on this field unconditionally.
     */
    public void setTreeViewHandler(Runnable handler) {
        this.treeViewHandler = handler == null ? AppActions::noop : handler;
    }

    public Action iconGridView() {
        return iconGridViewAction;
    }

    /**
     * Same contract as setTreeViewHandler, for the icon-grid view action: the handler takes effect
     * on the next firing, and null means do nothing.
     */
    public void setIconGridViewHandler(Runnable handler) {
        this.iconGridViewHandler = handler == null ? AppActions::noop : handler;
    }

    public Action createTxVault() {
        return createTxVaultAction;
    }

    public Action showTxVaultStatus() {
        return showTxVaultStatusAction;
    }

    public Action optimizeTxVault() {
        return optimizeTxVaultAction;
    }

    public Action changeTxVaultSecurity() {
        return changeTxVaultSecurityAction;
    }

    public Action changeTxVaultPassword() {
        return changeTxVaultPasswordAction;
    }

    public Action lockUnlockedContainers() {
        return lockUnlockedContainersAction;
    }

    public Action exportProfile() {
        return exportProfileAction;
    }

    public Action importProfile() {
        return importProfileAction;
    }

    public Action settings() {
        return settingsAction;
    }

    /**
     * Null resets to the no-op. Only the newFile action reads this handler. applyAccelerators
     * gives the NEW_FILE shortcut to editorNewFile, so newFile itself gets no configured
     * accelerator.
     */
    public void setNewFileHandler(Runnable handler) {
        this.newFileHandler = handler == null ? AppActions::noop : handler;
    }

    public Action licenseRegistration() {
        return licenseRegistrationAction;
    }

    /**
     * Takes effect on the next firing of the license registration action without touching the
     * Action object, so menus already built from it keep working. Null maps to the no-op.
     */
    public void setLicenseRegistrationHandler(Runnable handler) {
        this.licenseRegistrationHandler = handler == null ? AppActions::noop : handler;
    }

    public Action supportBundle() {
        return supportBundleAction;
    }

    /**
     * Same pattern for the support bundle action: the handler is read when the action fires, and
     * null resets it to doing nothing.
     */
    public void setSupportBundleHandler(Runnable handler) {
        this.supportBundleHandler = handler == null ? AppActions::noop : handler;
    }

    public Action checkForUpdates() {
        return checkForUpdatesAction;
    }

    public Action about() {
        return aboutAction;
    }

    public Action keyboardShortcuts() {
        return keyboardShortcutsAction;
    }

    public Action activityCenter() {
        return activityCenterAction;
    }

    /**
     * Its label is changed later by setPrintTargetLabel, but its tooltip keeps the text resolved
     * at construction.
     */
    public Action print() {
        return printAction;
    }

    public Action sendToBackground() {
        return sendToBackgroundAction;
    }

    public Action togglePlayback() {
        return togglePlaybackAction;
    }

    public Action increasePlaybackVolume() {
        return increasePlaybackVolumeAction;
    }

    public Action decreasePlaybackVolume() {
        return decreasePlaybackVolumeAction;
    }

    public Action previousPlaybackTrack() {
        return previousPlaybackTrackAction;
    }

    public Action nextPlaybackTrack() {
        return nextPlaybackTrackAction;
    }

    /**
     * Sets the second step of the print action. The refresh handler still runs before it on every
     * print. Null maps to the no-op, which turns printing into a refresh only.
     */
    public void setPrintHandler(Runnable handler) {
        this.printHandler = handler == null ? AppActions::noop : handler;
    }

    /**
     * Sets what refreshPrintPresentation runs, both when it is called directly and when it runs as
     * the first step of the print action. Null maps to the no-op.
     */
    public void setPrintPresentationRefreshHandler(Runnable handler) {
        this.printPresentationRefreshHandler = handler == null ? AppActions::noop : handler;
    }

    /**
     * Null maps to the no-op. The sendToBackground action is in globalShortcutActions and receives
     * SEND_TO_BACKGROUND from applyAccelerators whether or not a handler has been set.
     */
    public void setSendToBackgroundHandler(Runnable handler) {
        this.sendToBackgroundHandler = handler == null ? AppActions::noop : handler;
    }

    /**
     * The five playback setters share one contract. The handler replaces what the matching action
     * runs from its next firing, and null restores the no-op so the action's lambda always has
     * something to call.
     */
    public void setTogglePlaybackHandler(Runnable handler) {
        this.togglePlaybackHandler = handler == null ? AppActions::noop : handler;
    }

    public void setIncreasePlaybackVolumeHandler(Runnable handler) {
        this.increasePlaybackVolumeHandler = handler == null ? AppActions::noop : handler;
    }

    public void setDecreasePlaybackVolumeHandler(Runnable handler) {
        this.decreasePlaybackVolumeHandler = handler == null ? AppActions::noop : handler;
    }

    public void setPreviousPlaybackTrackHandler(Runnable handler) {
        this.previousPlaybackTrackHandler = handler == null ? AppActions::noop : handler;
    }

    public void setNextPlaybackTrackHandler(Runnable handler) {
        this.nextPlaybackTrackHandler = handler == null ? AppActions::noop : handler;
    }

    /**
     * Lets callers bring print state up to date without printing. The print action calls this same
     * method as its first step, so both paths run whichever refresh handler is current.
     */
    public void refreshPrintPresentation() {
        printPresentationRefreshHandler.run();
    }

    /**
     * Changes only the print action's NAME; the tooltip keeps the menu.print text set at
     * construction. A null or blank label restores the plain menu.print text. Any other label is
     * trimmed and passed as the argument of menu.print_target. For example, the label made of two
     * spaces, Left and two spaces yields tr of menu.print_target with Left.
     */
    public void setPrintTargetLabel(String label) {
        // isBlank treats whitespace-only labels, such as three spaces, as empty. They fall back to
        // the plain print text instead of producing a target text with an empty argument.
        if (label == null || label.isBlank()) {
            printAction.putValue(Action.NAME, I18n.tr("menu.print"));
            return;
        }
        // trim removes only leading and trailing whitespace, so inner spaces in a label such as My
        // Docs are kept.
        printAction.putValue(Action.NAME, I18n.tr("menu.print_target", label.trim()));
    }

    /**
     * Copies one primary keystroke per listed command from the settings onto the matching Action's
     * ACCELERATOR_KEY, going through the command-key map. Each call rewrites every listed action,
     * so calling it again after settings change replaces earlier shortcuts, including six editor
     * defaults from the constructor. Unlisted actions, such as gitClone, editorCopy or every
     * TxVault action except lockUnlockedContainers, keep whatever accelerator they had.
     */
    public void applyAccelerators(ShortcutSettings shortcutSettings) {
        // A null argument falls back to ShortcutSettings.defaults(), so the method can run before
        // any settings object is available.
        ShortcutSettings effectiveShortcuts = shortcutSettings == null ? ShortcutSettings.defaults() : shortcutSettings;
        // Whatever primaryKeyStroke returns is stored as is. If it returns null, the action ends
        // up with no accelerator rather than keeping an earlier one.
        applyAccelerator("print", effectiveShortcuts.primaryKeyStroke(ShortcutId.PRINT));
        applyAccelerator("showLog", effectiveShortcuts.primaryKeyStroke(ShortcutId.SHOW_OPERATION_LOG));
        applyAccelerator("settings", effectiveShortcuts.primaryKeyStroke(ShortcutId.OPEN_SETTINGS));
        applyAccelerator("keyboardShortcuts", effectiveShortcuts.primaryKeyStroke(ShortcutId.SHOW_KEYBOARD_SHORTCUTS));
        applyAccelerator("activityCenter", effectiveShortcuts.primaryKeyStroke(ShortcutId.SHOW_ACTIVITY_CENTER));
        applyAccelerator("lockUnlockedContainers", effectiveShortcuts.primaryKeyStroke(ShortcutId.LOCK_UNLOCKED_CONTAINERS));
        applyAccelerator("sendToBackground", effectiveShortcuts.primaryKeyStroke(ShortcutId.SEND_TO_BACKGROUND));
        applyAccelerator("togglePlayback", effectiveShortcuts.primaryKeyStroke(ShortcutId.TOGGLE_PLAYBACK));
        applyAccelerator("increasePlaybackVolume", effectiveShortcuts.primaryKeyStroke(ShortcutId.INCREASE_PLAYBACK_VOLUME));
        applyAccelerator("decreasePlaybackVolume", effectiveShortcuts.primaryKeyStroke(ShortcutId.DECREASE_PLAYBACK_VOLUME));
        applyAccelerator("previousPlaybackTrack", effectiveShortcuts.primaryKeyStroke(ShortcutId.PREVIOUS_PLAYBACK_TRACK));
        applyAccelerator("nextPlaybackTrack", effectiveShortcuts.primaryKeyStroke(ShortcutId.NEXT_PLAYBACK_TRACK));
        // These editor entries override the control-key defaults set in the constructor for save,
        // find, replace, go to line, close tab and close other tabs.
        applyAccelerator("editorSave", effectiveShortcuts.primaryKeyStroke(ShortcutId.EDITOR_SAVE));
        applyAccelerator("editorFind", effectiveShortcuts.primaryKeyStroke(ShortcutId.EDITOR_FIND));
        applyAccelerator("editorReplace", effectiveShortcuts.primaryKeyStroke(ShortcutId.EDITOR_REPLACE));
        applyAccelerator("editorGoToLine", effectiveShortcuts.primaryKeyStroke(ShortcutId.EDITOR_GO_TO_LINE));
        applyAccelerator("editorCloseTab", effectiveShortcuts.primaryKeyStroke(ShortcutId.EDITOR_CLOSE_TAB));
        applyAccelerator("editorCloseOtherTabs", effectiveShortcuts.primaryKeyStroke(ShortcutId.EDITOR_CLOSE_OTHER_TABS));
        applyAccelerator("open", effectiveShortcuts.primaryKeyStroke(ShortcutId.OPEN_EXTERNALLY));
        applyAccelerator("editFile", effectiveShortcuts.primaryKeyStroke(ShortcutId.EDIT_FILE));
        // The NEW_FILE shortcut is bound to the editorNewFile command, so the editor's new-file
        // action, not the newFile action, carries it.
        applyAccelerator("editorNewFile", effectiveShortcuts.primaryKeyStroke(ShortcutId.NEW_FILE));
        applyAccelerator("preview", effectiveShortcuts.primaryKeyStroke(ShortcutId.PREVIEW));
        applyAccelerator("compareFiles", effectiveShortcuts.primaryKeyStroke(ShortcutId.COMPARE_FILES));
        applyAccelerator("directorySummary", effectiveShortcuts.primaryKeyStroke(ShortcutId.DIRECTORY_SUMMARY));
        applyAccelerator("findDuplicates", effectiveShortcuts.primaryKeyStroke(ShortcutId.FIND_DUPLICATES));
        applyAccelerator("generateChecksum", effectiveShortcuts.primaryKeyStroke(ShortcutId.GENERATE_CHECKSUM));
        applyAccelerator("verifyChecksum", effectiveShortcuts.primaryKeyStroke(ShortcutId.VERIFY_CHECKSUM));
        applyAccelerator("copy", effectiveShortcuts.primaryKeyStroke(ShortcutId.COPY));
        applyAccelerator("duplicateInPlace", effectiveShortcuts.primaryKeyStroke(ShortcutId.DUPLICATE_IN_PLACE));
        applyAccelerator("move", effectiveShortcuts.primaryKeyStroke(ShortcutId.MOVE));
        applyAccelerator("newFolder", effectiveShortcuts.primaryKeyStroke(ShortcutId.NEW_FOLDER));
        applyAccelerator("compress", effectiveShortcuts.primaryKeyStroke(ShortcutId.COMPRESS));
        applyAccelerator("extractTo", effectiveShortcuts.primaryKeyStroke(ShortcutId.EXTRACT_ARCHIVE));
        applyAccelerator("testArchive", effectiveShortcuts.primaryKeyStroke(ShortcutId.TEST_ARCHIVE));
        applyAccelerator("search", effectiveShortcuts.primaryKeyStroke(ShortcutId.SEARCH));
        applyAccelerator("delete", effectiveShortcuts.primaryKeyStroke(ShortcutId.DELETE));
        applyAccelerator("rename", effectiveShortcuts.primaryKeyStroke(ShortcutId.RENAME));
        applyAccelerator("batchRename", effectiveShortcuts.primaryKeyStroke(ShortcutId.BATCH_RENAME));
        applyAccelerator("editAttributes", effectiveShortcuts.primaryKeyStroke(ShortcutId.EDIT_ATTRIBUTES));
        applyAccelerator("refresh", effectiveShortcuts.primaryKeyStroke(ShortcutId.REFRESH));
        applyAccelerator("chooseCurrentPanelVolume", effectiveShortcuts.primaryKeyStroke(ShortcutId.CHOOSE_CURRENT_PANEL_VOLUME));
        applyAccelerator("showCurrentPanelVolumeDetails", effectiveShortcuts.primaryKeyStroke(ShortcutId.SHOW_CURRENT_PANEL_VOLUME_DETAILS));
        applyAccelerator("chooseLeftPanelVolume", effectiveShortcuts.primaryKeyStroke(ShortcutId.CHOOSE_LEFT_PANEL_VOLUME));
        applyAccelerator("chooseRightPanelVolume", effectiveShortcuts.primaryKeyStroke(ShortcutId.CHOOSE_RIGHT_PANEL_VOLUME));
        applyAccelerator("chooseNetworkLocation", effectiveShortcuts.primaryKeyStroke(ShortcutId.CHOOSE_NETWORK_LOCATION));
        applyAccelerator("openTrash", effectiveShortcuts.primaryKeyStroke(ShortcutId.OPEN_TRASH));
        applyAccelerator("compareDirectories", effectiveShortcuts.primaryKeyStroke(ShortcutId.COMPARE_DIRECTORIES));
        applyAccelerator("connectRemote", effectiveShortcuts.primaryKeyStroke(ShortcutId.CONNECT_REMOTE));
        applyAccelerator("disconnectRemote", effectiveShortcuts.primaryKeyStroke(ShortcutId.DISCONNECT_REMOTE));
        applyAccelerator("remoteSessionLog", effectiveShortcuts.primaryKeyStroke(ShortcutId.SHOW_REMOTE_SESSION_LOG));
        applyAccelerator("gitStatus", effectiveShortcuts.primaryKeyStroke(ShortcutId.GIT_STATUS));
        applyAccelerator("gitHistory", effectiveShortcuts.primaryKeyStroke(ShortcutId.GIT_HISTORY));
        applyAccelerator("gitBranches", effectiveShortcuts.primaryKeyStroke(ShortcutId.GIT_BRANCHES));
        applyAccelerator("gitFetch", effectiveShortcuts.primaryKeyStroke(ShortcutId.GIT_FETCH));
        applyAccelerator("gitPull", effectiveShortcuts.primaryKeyStroke(ShortcutId.GIT_PULL));
        applyAccelerator("gitPush", effectiveShortcuts.primaryKeyStroke(ShortcutId.GIT_PUSH));
        applyAccelerator("openTerminalHere", effectiveShortcuts.primaryKeyStroke(ShortcutId.OPEN_TERMINAL_HERE));
        applyAccelerator("showFilesWorkspace", effectiveShortcuts.primaryKeyStroke(ShortcutId.SHOW_FILES_WORKSPACE));
        applyAccelerator("showEditorWindow", effectiveShortcuts.primaryKeyStroke(ShortcutId.SHOW_EDITOR_WORKSPACE));
        applyAccelerator("showTerminalWindow", effectiveShortcuts.primaryKeyStroke(ShortcutId.SHOW_SSH_TERMINAL_WINDOW));
        applyAccelerator("sshNewTab", effectiveShortcuts.primaryKeyStroke(ShortcutId.SSH_NEW_TAB));
        applyAccelerator("sshReconnectTab", effectiveShortcuts.primaryKeyStroke(ShortcutId.SSH_RECONNECT_TAB));
        applyAccelerator("sshCloseTab", effectiveShortcuts.primaryKeyStroke(ShortcutId.SSH_CLOSE_TAB));
        applyAccelerator("sshCloseAllTabs", effectiveShortcuts.primaryKeyStroke(ShortcutId.SSH_CLOSE_ALL_TABS));
        applyAccelerator("sameFolderInBothWindows", effectiveShortcuts.primaryKeyStroke(ShortcutId.SAME_FOLDER_IN_BOTH_WINDOWS));
        applyAccelerator("swapPanels", effectiveShortcuts.primaryKeyStroke(ShortcutId.SWAP_PANELS));
        applyAccelerator("newTab", effectiveShortcuts.primaryKeyStroke(ShortcutId.NEW_TAB));
        applyAccelerator("closeTab", effectiveShortcuts.primaryKeyStroke(ShortcutId.CLOSE_TAB));
        applyAccelerator("closeHiddenTabs", effectiveShortcuts.primaryKeyStroke(ShortcutId.CLOSE_HIDDEN_TABS));
        applyAccelerator("chooseCurrentPanelFavorites", effectiveShortcuts.primaryKeyStroke(ShortcutId.CHOOSE_CURRENT_PANEL_FAVORITES));
        applyAccelerator("chooseLeftPanelFavorites", effectiveShortcuts.primaryKeyStroke(ShortcutId.CHOOSE_LEFT_PANEL_FAVORITES));
        applyAccelerator("chooseRightPanelFavorites", effectiveShortcuts.primaryKeyStroke(ShortcutId.CHOOSE_RIGHT_PANEL_FAVORITES));
        applyAccelerator("addFavorite", effectiveShortcuts.primaryKeyStroke(ShortcutId.ADD_CURRENT_LOCATION_TO_FAVORITES));
        applyAccelerator("detailsView", effectiveShortcuts.primaryKeyStroke(ShortcutId.DETAILS_VIEW));
        applyAccelerator("simpleListView", effectiveShortcuts.primaryKeyStroke(ShortcutId.SIMPLE_LIST_VIEW));
        applyAccelerator("multiColumnNamesView", effectiveShortcuts.primaryKeyStroke(ShortcutId.MULTI_COLUMN_NAMES_VIEW));
        // Tree and icon-grid view accelerators are applied even while their handlers are still
        // no-ops, so the key is already bound when a handler arrives.
        applyAccelerator("treeView", effectiveShortcuts.primaryKeyStroke(ShortcutId.TREE_VIEW));
        applyAccelerator("iconGridView", effectiveShortcuts.primaryKeyStroke(ShortcutId.ICON_GRID_VIEW));
    }

    /**
     * Builds a new immutable list on each call, in a fixed order, holding the same Action
     * instances this object keeps, so later accelerator or label changes show through it. List.of
     * rejects nulls, which holds because every field is assigned in the constructor. The list is a
     * subset of the shortcut-bearing actions: copy, the git actions and the view actions, for
     * example, are not in it.
     */
    public List<Action> globalShortcutActions() {
        return List.of(
                showLogAction,
                settingsAction,
                keyboardShortcutsAction,
                printAction,
                activityCenterAction,
                lockUnlockedContainersAction,
                sendToBackgroundAction,
                togglePlaybackAction,
                increasePlaybackVolumeAction,
                decreasePlaybackVolumeAction,
                previousPlaybackTrackAction,
                nextPlaybackTrackAction,
                showFilesWorkspaceAction,
                showEditorWindowAction,
                showTerminalWindowAction,
                chooseCurrentPanelVolumeAction,
                showCurrentPanelVolumeDetailsAction,
                chooseLeftPanelVolumeAction,
                chooseRightPanelVolumeAction,
                chooseCurrentPanelFavoritesAction,
                chooseLeftPanelFavoritesAction,
                chooseRightPanelFavoritesAction,
                chooseNetworkLocationAction,
                openTrashAction,
                compareDirectoriesAction,
                sshNewTabAction,
                sshReconnectTabAction,
                sshCloseTabAction,
                sshCloseAllTabsAction
        );
    }

    /**
     * Returns the Action registered under the exact, case-sensitive key, or null for an unknown
     * key. A null key throws NullPointerException, because maps built by Map.ofEntries reject null
     * lookups. For example, copy yields the same instance as copy(), while Copy yields null.
     */
    public Action actionByCommandKey(String commandKey) {
        return actionsByCommandKey.get(commandKey);
    }

    /**
     * Applies a single keystroke through the command-key map. The key must match an entry in
     * actionsByCommandKey exactly, since nothing normalizes it.
     */
    private void applyAccelerator(String commandKey, KeyStroke accelerator) {
        Action action = actionsByCommandKey.get(commandKey);
        // Unknown keys return quietly. A misspelt key in applyAccelerators leaves that action
        // without its shortcut and raises no error.
        if (action == null) {
            return;
        }
        // putValue fires a property change, which is how components configured from this Action
        // pick up the new accelerator without being rebuilt.
        action.putValue(Action.ACCELERATOR_KEY, accelerator);
    }

    /**
     * Sets a fixed keystroke from its string form. Null or blank input does nothing and leaves any
     * existing accelerator in place.
     */
    private static void setDefaultAccelerator(Action action, String keyStroke) {
        if (action == null || keyStroke == null || keyStroke.isBlank()) {
            return;
        }
        // KeyStroke.getKeyStroke returns null for a string it cannot parse, so a malformed default
        // would store null and leave the action without an accelerator instead of failing. control
        // shift W parses to the W key with the control and shift modifiers.
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(keyStroke));
    }

    /**
     * Passes the text key as the tooltip key as well, so the label and tooltip show the same
     * localized text.
     */
    private static Action action(String commandKey, String textKey, Runnable runnable) {
        return action(commandKey, textKey, textKey, runnable);
    }

    /**
     * Only the three-argument overload calls this, and always with equal text and tooltip keys.
     * The separate tooltip parameter is what would let the two texts differ.
     */
    private static Action action(String commandKey, String textKey, String tooltipKey, Runnable runnable) {
        // The name given to AbstractAction is translated once here and stored as a plain string.
        // The only later change to any NAME in this class is setPrintTargetLabel.
        AbstractAction action = new AbstractAction(I18n.tr(textKey)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The event is ignored. The captured Runnable runs with no arguments on whatever
                // thread performs the action, and any exception it throws propagates to that
                // caller.
                runnable.run();
            }
        };
        // Buttons and menu items configured from this Action take their action command from this
        // value. It is the same string used as this action's key in actionsByCommandKey.
        action.putValue(Action.ACTION_COMMAND_KEY, commandKey);
        // Resolved through I18n.tr at construction like the label. setPrintTargetLabel does not
        // update it, so the print tooltip keeps its original text.
        action.putValue(Action.SHORT_DESCRIPTION, I18n.tr(tooltipKey));
        return action;
    }

    /**
     * Does nothing. It is the default for every handler field, the filler for editor slots the
     * shorter constructors lack, and the fallback each setter uses when given null.
     */
    private static void noop() {
    }
}
