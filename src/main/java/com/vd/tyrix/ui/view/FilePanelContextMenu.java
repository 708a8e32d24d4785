/*
 * Builds the right-click popup for a file panel from a fixed, grouped list of entries. Each entry
 * can be hidden through ContextMenuSettings; otherwise it is shown and enabled or disabled from a
 * check made while the menu is being built. The FilePanelActions object supplies most of the
 * checks and operations, and the injected suppliers and runnables supply the panel-specific ones.
 * Separators between groups are added only after a visible item and never twice in a row, and any
 * trailing separators are removed at the end. A per-menu flag that is shared with the focus
 * support decides whether focus is restored when the popup closes; the items that open dialogs
 * clear this flag.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.app.actions.AvailabilityAwareAction;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.ContextMenuItemId;
import com.vd.tyrix.settings.model.ContextMenuSettings;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

final class FilePanelContextMenu {
    /**
     * Supplies most can-checks and the operations they guard, and also the recipe and user-defined
     * Action lists added near the end of the menu.
     */
    private final FilePanelActions actions;
    /**
     * Read lazily by the focus support, so it gets the component at the time it is needed, not at
     * construction.
     */
    private final Supplier<? extends Component> defaultFocusOwnerSupplier;
    private final BooleanSupplier canNavigateCurrentRowSupplier;
    private final Runnable navigateSelectedEntry;
    private final Runnable openSelectionExternally;
    private final BooleanSupplier canGoToContainingFolderSupplier;
    private final Runnable goToContainingFolder;
    /**
     * Read once per build; it enables the four selection items and Up.
     */
    private final BooleanSupplier hasLocationSupplier;
    /**
     * Only chooses between the SSH and the plain label of the terminal entry; it does not change
     * whether that entry is enabled.
     */
    private final BooleanSupplier sftpLocationSupplier;
    private final Runnable navigateUp;
    private final Runnable refresh;
    private final Runnable selectAllEntries;
    private final Runnable reverseSelection;
    /**
     * Queried once for every fixed item during each build, so changes to the settings show up the
     * next time the menu opens.
     */
    private final Supplier<ContextMenuSettings> contextMenuSettingsSupplier;

    /**
     * Delegates to the full constructor with the containing-folder entry turned off (its supplier
     * is always false and its runnable is a no-op), no SFTP location and default item settings.
     */
    FilePanelContextMenu(
            FilePanelActions actions,
            Supplier<? extends Component> defaultFocusOwnerSupplier,
            BooleanSupplier canNavigateCurrentRowSupplier,
            Runnable navigateSelectedEntry,
            Runnable openSelectionExternally,
            BooleanSupplier hasLocationSupplier,
            Runnable navigateUp,
            Runnable refresh,
            Runnable selectAllEntries,
            Runnable reverseSelection
    ) {
        this(actions, defaultFocusOwnerSupplier, canNavigateCurrentRowSupplier, navigateSelectedEntry,
                openSelectionExternally, () -> false, () -> {
                }, hasLocationSupplier, () -> false, navigateUp, refresh, selectAllEntries, reverseSelection,
                ContextMenuSettings::defaults);
    }

    /**
     * Same as the shortest form, except that the caller's SFTP supplier picks the terminal label.
     */
    FilePanelContextMenu(
            FilePanelActions actions,
            Supplier<? extends Component> defaultFocusOwnerSupplier,
            BooleanSupplier canNavigateCurrentRowSupplier,
            Runnable navigateSelectedEntry,
            Runnable openSelectionExternally,
            BooleanSupplier hasLocationSupplier,
            BooleanSupplier sftpLocationSupplier,
            Runnable navigateUp,
            Runnable refresh,
            Runnable selectAllEntries,
            Runnable reverseSelection
    ) {
        this(actions, defaultFocusOwnerSupplier, canNavigateCurrentRowSupplier, navigateSelectedEntry,
                openSelectionExternally, () -> false, () -> {
                }, hasLocationSupplier, sftpLocationSupplier, navigateUp, refresh, selectAllEntries, reverseSelection,
                ContextMenuSettings::defaults);
    }

    /**
     * Same as the SFTP form, plus caller-controlled item settings; the containing-folder entry
     * stays off.
     */
    FilePanelContextMenu(
            FilePanelActions actions,
            Supplier<? extends Component> defaultFocusOwnerSupplier,
            BooleanSupplier canNavigateCurrentRowSupplier,
            Runnable navigateSelectedEntry,
            Runnable openSelectionExternally,
            BooleanSupplier hasLocationSupplier,
            BooleanSupplier sftpLocationSupplier,
            Runnable navigateUp,
            Runnable refresh,
            Runnable selectAllEntries,
            Runnable reverseSelection,
            Supplier<ContextMenuSettings> contextMenuSettingsSupplier
    ) {
        this(actions, defaultFocusOwnerSupplier, canNavigateCurrentRowSupplier, navigateSelectedEntry,
                openSelectionExternally, () -> false, () -> {
                }, hasLocationSupplier, sftpLocationSupplier, navigateUp, refresh, selectAllEntries, reverseSelection,
                contextMenuSettingsSupplier);
    }

    /**
     * Only the containing-folder pair and the settings supplier get fallbacks for null; every
     * other argument is stored as given.
     */
    FilePanelContextMenu(
            FilePanelActions actions,
            Supplier<? extends Component> defaultFocusOwnerSupplier,
            BooleanSupplier canNavigateCurrentRowSupplier,
            Runnable navigateSelectedEntry,
            Runnable openSelectionExternally,
            BooleanSupplier canGoToContainingFolderSupplier,
            Runnable goToContainingFolder,
            BooleanSupplier hasLocationSupplier,
            BooleanSupplier sftpLocationSupplier,
            Runnable navigateUp,
            Runnable refresh,
            Runnable selectAllEntries,
            Runnable reverseSelection,
            Supplier<ContextMenuSettings> contextMenuSettingsSupplier
    ) {
        this.actions = actions;
        this.defaultFocusOwnerSupplier = defaultFocusOwnerSupplier;
        this.canNavigateCurrentRowSupplier = canNavigateCurrentRowSupplier;
        this.navigateSelectedEntry = navigateSelectedEntry;
        this.openSelectionExternally = openSelectionExternally;
        this.canGoToContainingFolderSupplier = canGoToContainingFolderSupplier == null ? () -> false : canGoToContainingFolderSupplier;
        this.goToContainingFolder = goToContainingFolder == null ? () -> {
        } : goToContainingFolder;
        // These are not checked for null. A null supplier fails when build calls it, and a null
        // runnable fails only when its item is clicked.
        this.hasLocationSupplier = hasLocationSupplier;
        this.sftpLocationSupplier = sftpLocationSupplier;
        this.navigateUp = navigateUp;
        this.refresh = refresh;
        this.selectAllEntries = selectAllEntries;
        this.reverseSelection = reverseSelection;
        // A null supplier becomes the defaults here; a supplier that returns null is handled
        // separately for each item in contextMenuItemEnabled.
        this.contextMenuSettingsSupplier = contextMenuSettingsSupplier == null ? ContextMenuSettings::defaults : contextMenuSettingsSupplier;
    }

    /**
     * A new menu is built on each call, so enabled states reflect the panel at the moment the menu
     * opens.
     */
    void show(Component invoker, int x, int y) {
        build().show(invoker, x, y);
    }

    /**
     * Order matters: groups are separated by addSeparatorIfNeeded calls placed between them, and
     * every fixed item is first filtered by settings, then shown enabled or disabled.
     */
    JPopupMenu build() {
        JPopupMenu popupMenu = new JPopupMenu();
        // One flag per menu, starting true. It is shared between the focus hook and the dialog
        // items' listeners, and a dialog item sets it false before its dialog opens.
        AtomicBoolean restorePopupFocusAfterClose = new AtomicBoolean(true);
        // Method references are passed instead of values, so the focus support reads the current
        // focus owner and the flag's current value when it runs, after any dialog item has cleared
        // it.
        FocusSupport.installPopupFocus(popupMenu, null, defaultFocusOwnerSupplier::get, restorePopupFocusAfterClose::get);
        // Read once so that all five location-gated items below use the same answer.
        boolean hasLocation = hasLocationSupplier.getAsBoolean();

        addItem(popupMenu, ContextMenuItemId.ENTER, I18n.tr("menu.enter"),
                canNavigateCurrentRowSupplier.getAsBoolean(), navigateSelectedEntry);
        addItem(popupMenu, ContextMenuItemId.OPEN_EXTERNALLY, I18n.tr("menu.open_externally"),
                actions.canOpenExternallySelection(), openSelectionExternally);
        addItem(popupMenu, ContextMenuItemId.EDIT_FILE, I18n.tr("menu.edit_file"),
                actions.canEditFile(), actions::editFile);
        // Unlike the other entries, this one is left out completely when unavailable instead of
        // being added disabled; when it is added, it is always enabled.
        if (canGoToContainingFolderSupplier.getAsBoolean()) {
            addItem(popupMenu, ContextMenuItemId.GO_TO_CONTAINING_FOLDER, I18n.tr("menu.go_to_containing_folder"),
                    true, goToContainingFolder);
        }
        addItem(popupMenu, ContextMenuItemId.PREVIEW, I18n.tr("menu.preview"),
                actions.canPreview(), actions::preview);
        addItem(popupMenu, ContextMenuItemId.COMPARE_FILES_INTERNAL, I18n.tr("menu.compare_files_internal"),
                actions.canCompareFiles(), actions::compareFiles);
        // If settings hide every item above, the menu is still empty here and no separator is
        // added.
        addSeparatorIfNeeded(popupMenu);
        addItem(popupMenu, ContextMenuItemId.COPY_TO_OTHER_PANEL, I18n.tr("menu.copy_to_other_panel"),
                actions.canCopy(), actions::copy);
        addItem(popupMenu, ContextMenuItemId.DUPLICATE_IN_PLACE, I18n.tr("menu.duplicate_in_place"),
                actions.canDuplicateInPlace(), actions::duplicateInPlace);
        addItem(popupMenu, ContextMenuItemId.MOVE_TO_OTHER_PANEL, I18n.tr("menu.move_to_other_panel"),
                actions.canMove(), actions::move);
        addItem(popupMenu, ContextMenuItemId.COPY_TO_CLIPBOARD, I18n.tr("menu.copy_to_clipboard"),
                actions.canCopyToClipboard(), actions::copyToClipboard);
        addItem(popupMenu, ContextMenuItemId.COPY_NAME_AND_PATH, I18n.tr("menu.copy_name_and_path"),
                actions.canCopyNameAndPathToClipboard(), actions::copyNameAndPathToClipboard);
        addItem(popupMenu, ContextMenuItemId.CUT, I18n.tr("menu.cut"),
                actions.canCutToClipboard(), actions::cutToClipboard);
        addItem(popupMenu, ContextMenuItemId.PASTE, I18n.tr("menu.paste"),
                actions.canPaste(), actions::paste);
        addItem(popupMenu, ContextMenuItemId.RENAME, I18n.tr("menu.rename"),
                actions.canRename(), actions::rename);
        addItem(popupMenu, ContextMenuItemId.BATCH_RENAME, I18n.tr("menu.batch_rename"),
                actions.canBatchRename(), actions::batchRename);
        addItem(popupMenu, ContextMenuItemId.NORMALIZE_FILENAMES, I18n.tr("menu.normalize_filenames"),
                actions.canNormalizeFilenames(), actions::normalizeFilenames);
        addItem(popupMenu, ContextMenuItemId.CONVERT_TEXT_FILES, I18n.tr("menu.convert_text_files"),
                actions.canConvertTextFiles(), actions::convertTextFiles);
        addItem(popupMenu, ContextMenuItemId.DELETE, I18n.tr("menu.delete"),
                actions.canDelete(), actions::delete);
        addItem(popupMenu, ContextMenuItemId.RESTORE_FROM_TRASH, I18n.tr("menu.restore_from_trash"),
                actions.canRestoreFromTrash(), actions::restoreFromTrash);
        addItem(popupMenu, ContextMenuItemId.EDIT_ATTRIBUTES, I18n.tr("menu.edit_attributes"),
                actions.canEditAttributes(), actions::editAttributes);
        addItem(popupMenu, ContextMenuItemId.MODIFY_TIMESTAMPS, I18n.tr("menu.modify_timestamps"),
                actions.canModifyTimestamps(), actions::modifyTimestamps);
        addItem(popupMenu, ContextMenuItemId.NEW_FILE, I18n.tr("menu.new_file"),
                actions.canCreateFile(), actions::createFile);
        addItem(popupMenu, ContextMenuItemId.NEW_FOLDER, I18n.tr("menu.new_folder"),
                actions.canCreateFolder(), actions::createFolder);
        addSeparatorIfNeeded(popupMenu);
        addItem(popupMenu, ContextMenuItemId.COMPRESS, I18n.tr("menu.compress"),
                actions.canCompressSelection(), actions::compressSelection);
        addItem(popupMenu, ContextMenuItemId.EXTRACT_TO, I18n.tr("menu.extract_to"),
                actions.canExtractTo(), actions::extractTo);
        addItem(popupMenu, ContextMenuItemId.TEST_ARCHIVE, I18n.tr("menu.test_archive"),
                actions.canTestArchive(), actions::testArchive);
        addItem(popupMenu, ContextMenuItemId.DIRECTORY_SUMMARY, I18n.tr("menu.directory_summary"),
                actions.canShowDirectorySummary(), actions::showDirectorySummary);
        addItem(popupMenu, ContextMenuItemId.FIND_DUPLICATES, I18n.tr("menu.find_duplicates"),
                actions.canFindDuplicates(), actions::findDuplicates);
        addItem(popupMenu, ContextMenuItemId.FILENAME_PORTABILITY_AUDIT, I18n.tr("menu.filename_portability_audit"),
                actions.canAuditFilenamePortability(), actions::auditFilenamePortability);
        addItem(popupMenu, ContextMenuItemId.GENERATE_CHECKSUM, I18n.tr("menu.generate_checksum"),
                actions.canGenerateChecksum(), actions::generateChecksum);
        addItem(popupMenu, ContextMenuItemId.VERIFY_CHECKSUM, I18n.tr("menu.verify_checksum"),
                actions.canVerifyChecksum(), actions::verifyChecksum);
        addItem(popupMenu, ContextMenuItemId.GIT_FILE_HISTORY, I18n.tr("menu.git_file_history"),
                actions.canGitFileHistory(), actions::gitFileHistory);
        addItem(popupMenu, ContextMenuItemId.GIT_BLAME, I18n.tr("menu.git_blame"),
                actions.canGitBlame(), actions::gitBlame);
        addSeparatorIfNeeded(popupMenu);
        addItem(popupMenu, ContextMenuItemId.SELECT_ALL, I18n.tr("menu.select_all"),
                hasLocation, selectAllEntries);
        addItem(popupMenu, ContextMenuItemId.REVERSE_SELECTION, I18n.tr("menu.reverse_selection"),
                hasLocation, reverseSelection);
        addItem(popupMenu, ContextMenuItemId.SELECT_BY_WILDCARD, I18n.tr("menu.select_by_wildcard"),
                hasLocation, actions::selectByWildcard);
        addItem(popupMenu, ContextMenuItemId.UNSELECT_BY_WILDCARD, I18n.tr("menu.unselect_by_wildcard"),
                hasLocation, actions::unselectByWildcard);
        addSeparatorIfNeeded(popupMenu);
        addItem(popupMenu, ContextMenuItemId.UP, I18n.tr("menu.up"), hasLocation, navigateUp);
        addItem(popupMenu, ContextMenuItemId.SEARCH, I18n.tr("menu.search"), actions.canSearch(), actions::search);
        // Refresh is always enabled, though settings can still hide it.
        addItem(popupMenu, ContextMenuItemId.REFRESH, I18n.tr("menu.refresh"), true, refresh);
        addSeparatorIfNeeded(popupMenu);
        // The label is worked out on every build, so moving between SFTP and local locations
        // changes the label without rebuilding this object.
        addItem(popupMenu, ContextMenuItemId.OPEN_TERMINAL_HERE, terminalHereText(),
                actions.canOpenTerminalHere(), actions::openTerminalHere);
        // Recipe items come before user operations, and each group adds its own leading separator
        // only when it has actions.
        addRecipeItems(popupMenu);
        addExternalOperationItems(popupMenu);
        addSeparatorIfNeeded(popupMenu);
        // Dialog items use the shared flag so that closing the popup does not take focus back from
        // the dialog.
        addDialogItem(popupMenu, restorePopupFocusAfterClose, ContextMenuItemId.CHOOSE_VOLUME, I18n.tr("menu.choose_volume"),
                actions.canChooseCurrentPanelVolume(), actions::chooseCurrentPanelVolume);
        addDialogItem(popupMenu, restorePopupFocusAfterClose, ContextMenuItemId.VOLUME_DETAILS, I18n.tr("menu.volume_details"),
                actions.canShowCurrentPanelVolumeDetails(), actions::showCurrentPanelVolumeDetails);
        addDialogItem(popupMenu, restorePopupFocusAfterClose, ContextMenuItemId.CHOOSE_FAVORITES, I18n.tr("menu.choose_favorites"),
                actions.canChooseCurrentPanelFavorites(), actions::chooseCurrentPanelFavorites);
        addItem(popupMenu, ContextMenuItemId.SAME_FOLDER_IN_BOTH_WINDOWS, I18n.tr("menu.same_folder_in_both_windows"),
                actions.canSyncPassivePanelPath(), actions::syncPassivePanelPath);
        addItem(popupMenu, ContextMenuItemId.CONNECT_REMOTE, I18n.tr("menu.connect_remote"),
                actions.canConnectRemote(), actions::connectRemote);
        addItem(popupMenu, ContextMenuItemId.DISCONNECT_REMOTE, I18n.tr("menu.disconnect_remote"),
                actions.canDisconnectRemote(), actions::disconnectRemote);
        addItem(popupMenu, ContextMenuItemId.REMOTE_SESSION_LOG, I18n.tr("menu.remote_session_log"),
                actions.canShowRemoteSessionLog(), actions::showRemoteSessionLog);
        // Removes separators left at the end when the groups after them added nothing, for example
        // when settings hide every volume and remote entry.
        trimTrailingSeparator(popupMenu);
        return popupMenu;
    }

    /**
     * The choice depends only on the SFTP supplier; both strings come from I18n.
     */
    private String terminalHereText() {
        return sftpLocationSupplier.getAsBoolean()
                ? I18n.tr("menu.open_ssh_terminal_here")
                : I18n.tr("menu.open_terminal_here");
    }

    /**
     * A null or empty list returns before any separator is added, so an empty group leaves no
     * mark. These items are never filtered by ContextMenuSettings.
     */
    private void addExternalOperationItems(JPopupMenu popupMenu) {
        List<Action> userActions = actions.userContextActions();
        if (userActions == null || userActions.isEmpty()) {
            return;
        }
        addSeparatorIfNeeded(popupMenu);
        for (Action action : userActions) {
            // Availability is refreshed before the menu item is built, because JMenuItem(Action)
            // takes its initial enabled state from the Action.
            if (action instanceof AvailabilityAwareAction availabilityAwareAction) {
                availabilityAwareAction.refreshAvailability();
            }
            JMenuItem item = new JMenuItem(action);
            // The Action's tooltip is cleared on enabled items, so tooltip text stays only on
            // disabled ones.
            if (item.isEnabled()) {
                item.setToolTipText(null);
            }
            popupMenu.add(item);
        }
    }

    /**
     * Same pattern as addExternalOperationItems for the recipe Actions: skip a null or empty list,
     * add a separator, refresh availability, keep the tooltip only on disabled items. These are
     * not filtered by settings either.
     */
    private void addRecipeItems(JPopupMenu popupMenu) {
        List<Action> recipeActions = actions.recipeContextActions();
        if (recipeActions == null || recipeActions.isEmpty()) {
            return;
        }
        addSeparatorIfNeeded(popupMenu);
        for (Action action : recipeActions) {
            if (action instanceof AvailabilityAwareAction availabilityAwareAction) {
                availabilityAwareAction.refreshAvailability();
            }
            JMenuItem item = new JMenuItem(action);
            if (item.isEnabled()) {
                item.setToolTipText(null);
            }
            popupMenu.add(item);
        }
    }

    /**
     * Returns false and adds nothing when settings hide the item. Otherwise the item is always
     * added, and a disabled item stays visible but cannot be clicked. The ActionEvent is ignored;
     * only the runnable is called.
     */
    private boolean addItem(JPopupMenu popupMenu, ContextMenuItemId itemId, String text, boolean enabled, Runnable action) {
        if (!contextMenuItemEnabled(itemId)) {
            return false;
        }
        JMenuItem item = new JMenuItem(text);
        item.setEnabled(enabled);
        item.addActionListener(e -> action.run());
        popupMenu.add(item);
        return true;
    }

    /**
     * Same as addItem, but clicking the item also clears the shared restore-focus flag before the
     * runnable opens its dialog.
     */
    private boolean addDialogItem(
            JPopupMenu popupMenu,
            AtomicBoolean restorePopupFocusAfterClose,
            ContextMenuItemId itemId,
            String text,
            boolean enabled,
            Runnable action
    ) {
        if (!contextMenuItemEnabled(itemId)) {
            return false;
        }
        JMenuItem item = new JMenuItem(text);
        item.setEnabled(enabled);
        item.addActionListener(e -> {
            // The opened dialog takes focus, so the popup must not restore it when closing.
            restorePopupFocusAfterClose.set(false);
            action.run();
        });
        popupMenu.add(item);
        return true;
    }

    /**
     * Called for every fixed item, so the supplier is asked about forty times per build; each time
     * a null result falls back to the defaults.
     */
    private boolean contextMenuItemEnabled(ContextMenuItemId itemId) {
        ContextMenuSettings settings = contextMenuSettingsSupplier.get();
        ContextMenuSettings effectiveSettings = settings == null ? ContextMenuSettings.defaults() : settings;
        return effectiveSettings.isEnabled(itemId);
    }

    /**
     * Does nothing on an empty menu, so the menu never starts with a separator, and nothing after
     * an existing separator, so separators are never doubled. For example, if PREVIEW is the last
     * visible item, one separator is added; a second call right after adds none.
     */
    private static void addSeparatorIfNeeded(JPopupMenu popupMenu) {
        if (popupMenu == null || popupMenu.getComponentCount() == 0) {
            return;
        }
        Component last = popupMenu.getComponent(popupMenu.getComponentCount() - 1);
        if (!(last instanceof JPopupMenu.Separator)) {
            popupMenu.addSeparator();
        }
    }

    /**
     * Loops instead of removing a single element, so any run of trailing separators is removed. If
     * every item is hidden, the loop stops at an empty menu.
     */
    private static void trimTrailingSeparator(JPopupMenu popupMenu) {
        while (popupMenu != null && popupMenu.getComponentCount() > 0) {
            Component last = popupMenu.getComponent(popupMenu.getComponentCount() - 1);
            if (!(last instanceof JPopupMenu.Separator)) {
                return;
            }
            popupMenu.remove(popupMenu.getComponentCount() - 1);
        }
    }
}
