/*
 * Binds file-panel commands to keystrokes in a Swing component's focused input map and action map,
 * with each action key running a supplied Runnable. install does the work: it picks the given or
 * default shortcut settings and calls clearInstalled to undo the previous install. It then calls
 * the bind overloads, which all end in the KeyStroke overload that writes to the maps. Each write
 * is also logged in a keystroke-to-action-key map that is stored as a client property on the
 * component. That stored map is the only state carried from one install to the next, and
 * clearInstalled depends on it.
 */
package com.vd.tyrix.ui.controller;

import com.vd.tyrix.app.shortcuts.ShortcutId;
import com.vd.tyrix.settings.model.ShortcutSettings;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Installs the file-panel's action shortcuts. Each binding is keyed on an action name in the
 * component's action map; the shortcut settings dictate which keystroke(s) are live for the
 * configurable commands. Pass {@code null} as the {@code enabled} predicate to keep a binding
 * always active.
 *
 * <p>The installed keystrokes are remembered on the component, so a later install first removes
 * the bindings of the previous one.
 */
public final class FilePanelKeyBindings {
    /**
     * Client-property key under which install stores its keystroke-to-action-key record; prefixing
     * the class name keeps it apart from other properties on the same component.
     */
    private static final String INSTALLED_SHORTCUTS_PROPERTY = FilePanelKeyBindings.class.getName() + ".installed";

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private FilePanelKeyBindings() {
    }

    /**
     * Lowest-level binding that every other overload reaches: it writes one keystroke into the
     * component's maps and logs it in the record that clearInstalled later reads.
     */
    private static void bind(
            final JComponent target,
            final Map<KeyStroke, String> installedShortcuts,
            final KeyStroke keyStroke,
            final String actionKey,
            final Runnable action
    ) {
        // A null keystroke is skipped silently, so an unparseable string or a null entry from the
        // settings leaves that command unbound instead of failing the whole install.
        if (keyStroke == null) {
            return;
        }
        final InputMap inputMap = target.getInputMap(JComponent.WHEN_FOCUSED);
        final ActionMap actionMap = target.getActionMap();
        // WHEN_FOCUSED means the key fires only while the target itself has focus; putting a
        // keystroke that is already mapped replaces the earlier action key, so when two commands
        // share a keystroke the one bound later wins.
        inputMap.put(keyStroke, actionKey);
        // A fresh wrapper is put on every call, so when one command has several keystrokes the
        // action-map entry is rewritten with an equivalent wrapper each time and the last one
        // stays.
        actionMap.put(actionKey, new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                action.run();
            }
        });
        // The record mirrors the input-map write, including overwrites, so for a shared keystroke
        // it holds the same action key the input map ends up with.
        installedShortcuts.put(keyStroke, actionKey);
    }

    /**
     * For the fixed, non-configurable keys; the text is parsed with
     * KeyStroke.getKeyStroke(String), which yields null on text it cannot parse, and the null
     * check above then skips it.
     */
    private static void bind(
            final JComponent target,
            final Map<KeyStroke, String> installedShortcuts,
            final String keyStroke,
            final String actionKey,
            final Runnable action
    ) {
        bind(target, installedShortcuts, KeyStroke.getKeyStroke(keyStroke), actionKey, action);
    }

    /**
     * For configurable commands with no gate: every keystroke the settings list for the id is
     * bound to the same action key, so an empty list leaves the command without a key.
     */
    private static void bind(
            final JComponent target,
            final Map<KeyStroke, String> installedShortcuts,
            final ShortcutSettings shortcuts,
            final ShortcutId shortcutId,
            final String actionKey,
            final Runnable action
    ) {
        // For example, if the settings give two keystrokes for an id, both input-map entries point
        // to one action key and pressing either runs the same Runnable.
        for (KeyStroke keyStroke : shortcuts.keyStrokesFor(shortcutId)) {
            bind(target, installedShortcuts, keyStroke, actionKey, action);
        }
    }

    /**
     * Same as the ungated settings overload, except that the action is wrapped in a check that
     * runs on each key press.
     */
    private static void bind(
            final JComponent target,
            final Map<KeyStroke, String> installedShortcuts,
            final ShortcutSettings shortcuts,
            final ShortcutId shortcutId,
            final String actionKey,
            final BooleanSupplier enabled,
            final Runnable action
    ) {
        // The predicate is read when the key is pressed, not when it is bound, so a command whose
        // state changes later needs no new install; while it returns false the key is still
        // consumed by the binding and nothing runs.
        final Runnable guardedAction = () -> {
            // A null predicate makes the guard pass every time, which keeps the binding always
            // active.
            if (enabled == null || enabled.getAsBoolean()) {
                action.run();
            }
        };
        // All keystrokes of this id share one guarded wrapper, so they are enabled and disabled
        // together.
        for (KeyStroke keyStroke : shortcuts.keyStrokesFor(shortcutId)) {
            bind(target, installedShortcuts, keyStroke, actionKey, guardedAction);
        }
    }

    /**
     * Registers keystroke bindings for the file-panel commands, replacing any bindings installed earlier. The
     * {@code enabled} predicates gate their bindings so the action runs only while the predicate holds; a
     * {@code null} predicate leaves the binding always active. Without shortcut settings the defaults are used.
     */
    public static void install(
            final JComponent target,
            final ShortcutSettings shortcuts,
            final Runnable navigateAction,
            final Runnable navigateUpAction,
            final Runnable moveCursorToTopRowAction,
            final Runnable moveCursorUpAction,
            final Runnable moveCursorDownAction,
            final BooleanSupplier horizontalNavigationEnabled,
            final Runnable moveCursorLeftAction,
            final Runnable moveCursorRightAction,
            final Runnable extendSelectionUpAction,
            final Runnable extendSelectionDownAction,
            final Runnable moveCursorPageUpAction,
            final Runnable moveCursorPageDownAction,
            final Runnable selectFirstRowAction,
            final Runnable selectLastRowAction,
            final Runnable toggleSelectionAndAdvanceAction,
            final Runnable selectAllAction,
            final Runnable reverseSelectionAction,
            final Runnable clearSelectionAction,
            final Runnable permanentDeleteAction,
            final BooleanSupplier externalOpenEnabled,
            final Runnable externalOpenAction,
            final BooleanSupplier copyNameAndPathEnabled,
            final Runnable copyNameAndPathAction,
            final BooleanSupplier editFileEnabled,
            final Runnable editFileAction,
            final BooleanSupplier newFileEnabled,
            final Runnable newFileAction,
            final Runnable switchPanelAction,
            final BooleanSupplier newTabEnabled,
            final Runnable newTabAction,
            final BooleanSupplier closeTabEnabled,
            final Runnable closeTabAction,
            final BooleanSupplier closeHiddenTabsEnabled,
            final Runnable closeHiddenTabsAction,
            final BooleanSupplier previousTabEnabled,
            final Runnable previousTabAction,
            final BooleanSupplier nextTabEnabled,
            final Runnable nextTabAction,
            final BooleanSupplier historyBackEnabled,
            final Runnable historyBackAction,
            final BooleanSupplier historyForwardEnabled,
            final Runnable historyForwardAction,
            final BooleanSupplier locationHistoryEnabled,
            final Runnable locationHistoryAction,
            final BooleanSupplier addCurrentLocationToFavoritesEnabled,
            final Runnable addCurrentLocationToFavoritesAction,
            final BooleanSupplier editPathEnabled,
            final Runnable editPathAction,
            final Runnable refreshAction,
            final BooleanSupplier searchEnabled,
            final Runnable searchAction,
            final BooleanSupplier connectRemoteEnabled,
            final Runnable connectRemoteAction,
            final BooleanSupplier disconnectRemoteEnabled,
            final Runnable disconnectRemoteAction,
            final BooleanSupplier remoteSessionLogEnabled,
            final Runnable remoteSessionLogAction,
            final BooleanSupplier gitStatusEnabled,
            final Runnable gitStatusAction,
            final BooleanSupplier gitHistoryEnabled,
            final Runnable gitHistoryAction,
            final BooleanSupplier gitBranchesEnabled,
            final Runnable gitBranchesAction,
            final BooleanSupplier gitFetchEnabled,
            final Runnable gitFetchAction,
            final BooleanSupplier gitPullEnabled,
            final Runnable gitPullAction,
            final BooleanSupplier gitPushEnabled,
            final Runnable gitPushAction,
            final BooleanSupplier openTerminalEnabled,
            final Runnable openTerminalAction,
            final BooleanSupplier syncPassivePanelPathEnabled,
            final Runnable syncPassivePanelPathAction,
            final BooleanSupplier swapPanelsEnabled,
            final Runnable swapPanelsAction,
            final BooleanSupplier copyEnabled,
            final Runnable copyAction,
            final BooleanSupplier duplicateInPlaceEnabled,
            final Runnable duplicateInPlaceAction,
            final BooleanSupplier moveEnabled,
            final Runnable moveAction,
            final BooleanSupplier deleteEnabled,
            final Runnable deleteAction,
            final BooleanSupplier renameEnabled,
            final Runnable renameAction,
            final BooleanSupplier batchRenameEnabled,
            final Runnable batchRenameAction,
            final BooleanSupplier editAttributesEnabled,
            final Runnable editAttributesAction,
            final BooleanSupplier previewEnabled,
            final Runnable previewAction,
            final BooleanSupplier previewHexEnabled,
            final Runnable previewHexAction,
            final BooleanSupplier compareFilesEnabled,
            final Runnable compareFilesAction,
            final BooleanSupplier directorySummaryEnabled,
            final Runnable directorySummaryAction,
            final BooleanSupplier findDuplicatesEnabled,
            final Runnable findDuplicatesAction,
            final BooleanSupplier checksumEnabled,
            final Runnable checksumAction,
            final BooleanSupplier verifyChecksumEnabled,
            final Runnable verifyChecksumAction,
            final BooleanSupplier newFolderEnabled,
            final Runnable newFolderAction,
            final BooleanSupplier compressEnabled,
            final Runnable compressAction,
            final BooleanSupplier extractArchiveEnabled,
            final Runnable extractArchiveAction,
            final BooleanSupplier testArchiveEnabled,
            final Runnable testArchiveAction,
            final Runnable toggleHiddenFilesAction,
            final Runnable detailsViewAction,
            final Runnable simpleListViewAction,
            final Runnable multiColumnNamesViewAction,
            final Runnable treeViewAction,
            final Runnable iconGridViewAction,
            final Runnable selectByWildcardAction,
            final Runnable unselectByWildcardAction
    ) {
        // Resolved before anything else so that every configurable bind below reads the same
        // settings object.
        final ShortcutSettings effectiveShortcuts = shortcuts == null ? ShortcutSettings.defaults() : shortcuts;
        // Earlier bindings are removed before new ones are added. If this ran after the binds, it
        // would delete the keystrokes just installed under the same action keys.
        clearInstalled(target);
        // A new record for this install only; the old one was discarded by clearInstalled.
        // Insertion order follows the bind calls below.
        final Map<KeyStroke, String> installedShortcuts = new LinkedHashMap<>();
        // The configurable commands go through ShortcutSettings.keyStrokesFor, so their keys
        // depend on the settings, while the string-keyed calls below always use the same key.
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.ENTER_SELECTED, "navigateSelectedEntry", navigateAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.NAVIGATE_UP, "navigateUp", navigateUpAction);
        // HOME moves the cursor to the top row, while ctrl HOME and END further down bind separate
        // selectFirstRow and selectLastRow actions.
        bind(target, installedShortcuts, "HOME", "moveCursorToTopRow", moveCursorToTopRowAction);
        bind(target, installedShortcuts, "UP", "moveCursorUp", moveCursorUpAction);
        bind(target, installedShortcuts, "DOWN", "moveCursorDown", moveCursorDownAction);
        // Unlike the gate predicates, this one is checked once at install time. If it is null or
        // returns false, LEFT and RIGHT are not bound at all, and turning it on later takes
        // another install.
        if (horizontalNavigationEnabled != null && horizontalNavigationEnabled.getAsBoolean()) {
            bind(target, installedShortcuts, "LEFT", "moveCursorLeft", moveCursorLeftAction);
            bind(target, installedShortcuts, "RIGHT", "moveCursorRight", moveCursorRightAction);
        }
        // Shift plus arrow is a separate keystroke from the plain arrow, so these entries sit
        // beside UP and DOWN and do not replace them.
        bind(target, installedShortcuts, "shift UP", "extendSelectionUp", extendSelectionUpAction);
        bind(target, installedShortcuts, "shift DOWN", "extendSelectionDown", extendSelectionDownAction);
        bind(target, installedShortcuts, "PAGE_UP", "moveCursorPageUp", moveCursorPageUpAction);
        bind(target, installedShortcuts, "PAGE_DOWN", "moveCursorPageDown", moveCursorPageDownAction);
        bind(target, installedShortcuts, "ctrl HOME", "selectFirstRow", selectFirstRowAction);
        bind(target, installedShortcuts, "END", "selectLastRow", selectLastRowAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.TOGGLE_SELECTION_AND_ADVANCE, "toggleSelectionAndAdvance", toggleSelectionAndAdvanceAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.SELECT_ALL, "selectAllEntries", selectAllAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.REVERSE_SELECTION, "reverseSelection", reverseSelectionAction);
        // ESCAPE is fixed here, so a configurable shortcut that also resolves to ESCAPE and is
        // bound later takes the key over.
        bind(target, installedShortcuts, "ESCAPE", "clearExplicitSelection", clearSelectionAction);
        // From here on, most configurable commands pass a gate predicate. The ones passed without
        // one (switchPanel, refreshPanel, selection toggles, view modes, wildcard selection) use
        // the ungated overload and always run.
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.OPEN_EXTERNALLY, "openSelectedExternally", externalOpenEnabled, externalOpenAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.COPY_NAME_AND_PATH, "copyNameAndPath", copyNameAndPathEnabled, copyNameAndPathAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.EDIT_FILE, "editSelectedFile", editFileEnabled, editFileAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.NEW_FILE, "createNewFile", newFileEnabled, newFileAction);
        // switchPanel has no gate, so its Runnable runs on every press of its keys while the panel
        // has focus.
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.SWITCH_PANEL, "switchPanel", switchPanelAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.NEW_TAB, "newTab", newTabEnabled, newTabAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.CLOSE_TAB, "closeTab", closeTabEnabled, closeTabAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.CLOSE_HIDDEN_TABS, "closeHiddenTabs", closeHiddenTabsEnabled, closeHiddenTabsAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.PREVIOUS_TAB, "previousTab", previousTabEnabled, previousTabAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.NEXT_TAB, "nextTab", nextTabEnabled, nextTabAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.HISTORY_BACK, "historyBack", historyBackEnabled, historyBackAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.HISTORY_FORWARD, "historyForward", historyForwardEnabled, historyForwardAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.LOCATION_HISTORY, "locationHistory", locationHistoryEnabled, locationHistoryAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.ADD_CURRENT_LOCATION_TO_FAVORITES, "addCurrentLocationToFavorites", addCurrentLocationToFavoritesEnabled, addCurrentLocationToFavoritesAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.EDIT_PATH, "editPath", editPathEnabled, editPathAction);
        // refreshPanel is ungated and always runs when its keys are pressed.
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.REFRESH, "refreshPanel", refreshAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.SEARCH, "searchEntries", searchEnabled, searchAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.CONNECT_REMOTE, "connectRemote", connectRemoteEnabled, connectRemoteAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.DISCONNECT_REMOTE, "disconnectRemote", disconnectRemoteEnabled, disconnectRemoteAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.SHOW_REMOTE_SESSION_LOG, "showRemoteSessionLog", remoteSessionLogEnabled, remoteSessionLogAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.GIT_STATUS, "gitStatus", gitStatusEnabled, gitStatusAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.GIT_HISTORY, "gitHistory", gitHistoryEnabled, gitHistoryAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.GIT_BRANCHES, "gitBranches", gitBranchesEnabled, gitBranchesAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.GIT_FETCH, "gitFetch", gitFetchEnabled, gitFetchAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.GIT_PULL, "gitPull", gitPullEnabled, gitPullAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.GIT_PUSH, "gitPush", gitPushEnabled, gitPushAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.OPEN_TERMINAL_HERE, "openTerminalHere", openTerminalEnabled, openTerminalAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.SAME_FOLDER_IN_BOTH_WINDOWS, "syncPassivePanelPath", syncPassivePanelPathEnabled, syncPassivePanelPathAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.SWAP_PANELS, "swapPanels", swapPanelsEnabled, swapPanelsAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.COPY, "copySelectedEntry", copyEnabled, copyAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.DUPLICATE_IN_PLACE, "duplicateSelectedEntryInPlace", duplicateInPlaceEnabled, duplicateInPlaceAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.MOVE, "moveSelectedEntry", moveEnabled, moveAction);
        // Delete and permanent delete share the deleteEnabled gate, so both are enabled together
        // and disabled together.
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.DELETE, "deleteSelectedEntry", deleteEnabled, deleteAction);
        // Only the Runnable differs from the plain delete binding above; the gate is the same
        // deleteEnabled predicate.
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.PERMANENT_DELETE, "permanentlyDeleteSelectedEntry", deleteEnabled, permanentDeleteAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.RENAME, "renameSelectedEntry", renameEnabled, renameAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.BATCH_RENAME, "batchRenameSelectedEntries", batchRenameEnabled, batchRenameAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.PREVIEW, "previewSelectedEntry", previewEnabled, previewAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.PREVIEW_HEX, "previewSelectedEntryAsHex", previewHexEnabled, previewHexAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.COMPARE_FILES, "compareSelectedFiles", compareFilesEnabled, compareFilesAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.DIRECTORY_SUMMARY, "showDirectorySummary", directorySummaryEnabled, directorySummaryAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.FIND_DUPLICATES, "findDuplicateFiles", findDuplicatesEnabled, findDuplicatesAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.GENERATE_CHECKSUM, "generateChecksumForSelectedEntry", checksumEnabled, checksumAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.VERIFY_CHECKSUM, "verifyChecksumForSelectedEntry", verifyChecksumEnabled, verifyChecksumAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.EDIT_ATTRIBUTES, "editSelectedAttributes", editAttributesEnabled, editAttributesAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.NEW_FOLDER, "createNewFolder", newFolderEnabled, newFolderAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.COMPRESS, "compressSelection", compressEnabled, compressAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.EXTRACT_ARCHIVE, "extractArchive", extractArchiveEnabled, extractArchiveAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.TEST_ARCHIVE, "testArchive", testArchiveEnabled, testArchiveAction);
        // The view-mode and hidden-file bindings that follow are ungated; each just runs its
        // Runnable.
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.TOGGLE_HIDDEN_FILES, "toggleHiddenFiles", toggleHiddenFilesAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.DETAILS_VIEW, "detailsView", detailsViewAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.SIMPLE_LIST_VIEW, "simpleListView", simpleListViewAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.MULTI_COLUMN_NAMES_VIEW, "multiColumnNamesView", multiColumnNamesViewAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.TREE_VIEW, "treeView", treeViewAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.ICON_GRID_VIEW, "iconGridView", iconGridViewAction);
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.SELECT_BY_WILDCARD, "selectByWildcard", selectByWildcardAction);
        // This is the last bind, so if a keystroke is shared, the commands bound nearer this line
        // take it over from earlier ones.
        bind(target, installedShortcuts, effectiveShortcuts, ShortcutId.UNSELECT_BY_WILDCARD, "unselectByWildcard", unselectByWildcardAction);
        // The record is stored only after every bind has returned. If a bind throws partway
        // through, the property stays cleared and the bindings already made are not in any record.
        target.putClientProperty(INSTALLED_SHORTCUTS_PROPERTY, installedShortcuts);
    }

    /**
     * Reverses the previous install using the stored record: input-map entries are removed only
     * where they still map to the recorded action key, while the recorded action keys are removed
     * from the action map in every case.
     */
    @SuppressWarnings("unchecked")
    private static void clearInstalled(final JComponent target) {
        // The unchecked cast relies on install being the only writer of this property, which
        // always stores a KeyStroke-to-String map.
        final Map<KeyStroke, String> installedShortcuts = (Map<KeyStroke, String>) target.getClientProperty(INSTALLED_SHORTCUTS_PROPERTY);
        // A first install finds no record and returns here; an empty record has nothing to undo.
        if (installedShortcuts == null || installedShortcuts.isEmpty()) {
            return;
        }
        final InputMap inputMap = target.getInputMap(JComponent.WHEN_FOCUSED);
        final ActionMap actionMap = target.getActionMap();
        // Several keystrokes can share one action key, so the keys are collected into a set; for
        // example, three keystrokes for one command give one action-map removal.
        final Set<String> actionKeys = new HashSet<String>(installedShortcuts.values());
        // Only drop keystrokes that still point at the action this class installed.
        for (Map.Entry<KeyStroke, String> entry : installedShortcuts.entrySet()) {
            // InputMap.get also looks in parent maps, but the remove below changes only this
            // component's own map.
            final Object mappedAction = inputMap.get(entry.getKey());
            // equals is called on the recorded action key, so a keystroke that now maps to null or
            // to another action key is kept.
            if (entry.getValue().equals(mappedAction)) {
                inputMap.remove(entry.getKey());
            }
        }
        // Action-map entries are removed whether or not their keystrokes were still mapped, so a
        // keystroke that other code left pointing at one of these keys finds no action afterwards.
        for (String actionKey : actionKeys) {
            actionMap.remove(actionKey);
        }
        // Clearing the property means a second clear without an install in between returns early
        // instead of removing entries again.
        target.putClientProperty(INSTALLED_SHORTCUTS_PROPERTY, null);
    }
}
