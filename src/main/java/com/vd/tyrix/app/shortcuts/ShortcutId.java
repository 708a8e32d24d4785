/*
 * Catalogues the application's keyboard shortcuts as enum constants. Each constant bundles a label
 * key, a section, a scope, one or more default keystrokes and the text that shows them. Default
 * keystrokes are written in Swing's KeyStroke string syntax and are parsed once, as the constants
 * initialise, through ShortcutKeyStrokes.parseDefinition. When a constant gives no text,
 * ShortcutKeyStrokes.display derives it from the first keystroke. The same keystroke can sit on
 * several constants that differ in scope, and orderedValues hands the constants out in declaration
 * order.
 */
package com.vd.tyrix.app.shortcuts;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.KeyStroke;

public enum ShortcutId {
    /**
     * Arguments are, in order: label key, section, scope, default keystroke definitions in
     * KeyStroke.getKeyStroke syntax (modifier words, then a VK_ key name without its prefix), and
     * display text, where null means the constructor derives it from the first keystroke that
     * parses.
     */
    FOCUS_MENU_BAR("dialog.keyboard_shortcuts_focus_menu", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("F10"), null),
    SHOW_ACTIVITY_CENTER("menu.activity_center", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl J"), null),
    SHOW_OPERATION_LOG("menu.operation_log", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl L"), null),
    SHOW_FILES_WORKSPACE("workspace.files", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl 1"), null),
    SHOW_EDITOR_WORKSPACE("workspace.editor", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl 2"), null),
    SHOW_SSH_TERMINAL_WINDOW("workspace.terminal", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl 3"), null),
    PREVIOUS_WORKSPACE("dialog.keyboard_shortcuts_previous_workspace", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl shift LEFT"), null),
    NEXT_WORKSPACE("dialog.keyboard_shortcuts_next_workspace", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl shift RIGHT"), null),
    MINIMIZE_WINDOW("dialog.keyboard_shortcuts_minimize_window", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("shift ESCAPE"), null),
    OPEN_SETTINGS("menu.settings_open", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl COMMA"), null),
    SHOW_KEYBOARD_SHORTCUTS("menu.keyboard_shortcuts", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("F1"), null),
    PRINT("menu.print", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl P"), null),
    LOCK_UNLOCKED_CONTAINERS("menu.lock_unlocked_containers", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl alt shift L"), null),
    SEND_TO_BACKGROUND("dialog.keyboard_shortcuts_send_to_background", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl alt DOWN"), null),
    TOGGLE_PLAYBACK("dialog.keyboard_shortcuts_audio_play_pause", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl alt SPACE"), null),
    INCREASE_PLAYBACK_VOLUME("dialog.keyboard_shortcuts_audio_volume_up", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl alt ADD"), null),
    DECREASE_PLAYBACK_VOLUME("dialog.keyboard_shortcuts_audio_volume_down", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl alt SUBTRACT"), null),
    PREVIOUS_PLAYBACK_TRACK("dialog.keyboard_shortcuts_audio_previous_track", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl alt LEFT"), null),
    NEXT_PLAYBACK_TRACK("dialog.keyboard_shortcuts_audio_next_track", ShortcutSection.GLOBAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl alt RIGHT"), null),
    /**
     * Editor entries reuse keystrokes that file-panel entries also claim: ctrl F here and on
     * CONNECT_REMOTE, ctrl H on EDITOR_REPLACE and TOGGLE_HIDDEN_FILES, and ctrl W and ctrl shift
     * W on the tab-closing pairs; within each pair the scope differs, EDITOR against FILE_PANEL.
     */
    EDITOR_SAVE("menu.editor_save", ShortcutSection.EDITOR, ShortcutScope.EDITOR, List.of("ctrl S"), null),
    EDITOR_FIND("menu.editor_find", ShortcutSection.EDITOR, ShortcutScope.EDITOR, List.of("ctrl F"), null),
    EDITOR_REPLACE("menu.editor_replace", ShortcutSection.EDITOR, ShortcutScope.EDITOR, List.of("ctrl H"), null),
    EDITOR_GO_TO_LINE("menu.editor_go_to_line", ShortcutSection.EDITOR, ShortcutScope.EDITOR, List.of("ctrl G"), null),
    EDITOR_CLOSE_TAB("menu.editor_close_tab", ShortcutSection.EDITOR, ShortcutScope.EDITOR, List.of("ctrl W"), null),
    EDITOR_CLOSE_OTHER_TABS("menu.editor_close_other_tabs", ShortcutSection.EDITOR, ShortcutScope.EDITOR, List.of("ctrl shift W"), null),
    /**
     * alt LEFT and alt RIGHT are also the defaults of HISTORY_BACK and HISTORY_FORWARD; these two
     * take DIALOG scope while those take FILE_PANEL.
     */
    VIEWER_PREVIOUS_ITEM("dialog.keyboard_shortcuts_viewer_previous_item", ShortcutSection.VIEWER, ShortcutScope.DIALOG, List.of("alt LEFT"), null),
    VIEWER_NEXT_ITEM("dialog.keyboard_shortcuts_viewer_next_item", ShortcutSection.VIEWER, ShortcutScope.DIALOG, List.of("alt RIGHT"), null),
    ENTER_SELECTED("menu.enter", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ENTER"), null),
    OPEN_EXTERNALLY("dialog.keyboard_shortcuts_open_externally", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("shift ENTER"), null),
    COPY_NAME_AND_PATH("dialog.keyboard_shortcuts_copy_name_and_path", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl alt C"), null),
    NAVIGATE_UP("menu.up", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("BACK_SPACE"), null),
    PREVIEW("menu.preview", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("F3"), null),
    PREVIEW_HEX("dialog.keyboard_shortcuts_preview_hex", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("shift F3"), null),
    EDIT_FILE("menu.edit_file", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("F4"), null),
    NEW_FILE("menu.new_file", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("shift F4"), null),
    COMPARE_FILES("menu.compare_files_internal", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl alt M"), null),
    DIRECTORY_SUMMARY("menu.directory_summary", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl Q"), null),
    FIND_DUPLICATES("menu.find_duplicates", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl alt D"), null),
    GENERATE_CHECKSUM("menu.generate_checksum", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl K"), null),
    VERIFY_CHECKSUM("menu.verify_checksum", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl shift K"), null),
    COPY("toolbar.copy", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("F5"), null),
    DUPLICATE_IN_PLACE("menu.duplicate_in_place", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl D"), null),
    MOVE("toolbar.move", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("F6"), null),
    NEW_FOLDER("menu.new_folder", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("F7"), null),
    COMPRESS("menu.compress", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("alt F5"), null),
    EXTRACT_ARCHIVE("menu.extract_to", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("alt F9"), null),
    TEST_ARCHIVE("menu.test_archive", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("alt shift F9"), null),
    SEARCH("toolbar.search", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("alt F7"), null),
    /**
     * Two keystrokes, so the display text is given explicitly: the derived text would name F8
     * alone, because the constructor looks only at the first parsed keystroke. PERMANENT_DELETE
     * below is handled the same way for its shifted pair.
     */
    DELETE("toolbar.delete", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("F8", "DELETE"), "F8 / Delete"),
    PERMANENT_DELETE("dialog.keyboard_shortcuts_permanent_delete", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("shift F8", "shift DELETE"), "Shift+F8 / Shift+Delete"),
    RENAME("menu.rename", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("F2"), null),
    BATCH_RENAME("menu.batch_rename", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl M"), null),
    EDIT_ATTRIBUTES("menu.edit_attributes", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("alt ENTER"), null),
    SELECT_ALL("menu.select_all", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl A"), null),
    /**
     * Grey + matches what ShortcutKeyStrokes returns for VK_ADD, and with no modifiers display
     * adds nothing, so here the explicit text equals the derived one.
     */
    SELECT_BY_WILDCARD("menu.select_by_wildcard", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ADD"), "Grey +"),
    UNSELECT_BY_WILDCARD("menu.unselect_by_wildcard", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("SUBTRACT"), "Grey -"),
    /**
     * VK_MULTIPLY has no case of its own in ShortcutKeyStrokes.keyText, so this explicit text
     * replaces whatever KeyEvent.getKeyText would give for it.
     */
    REVERSE_SELECTION("menu.reverse_selection", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("MULTIPLY"), "Grey *"),
    /**
     * HELP is a second default keystroke for the same action, but the explicit display text names
     * only Insert, so defaultDisplayText never mentions HELP.
     */
    TOGGLE_SELECTION_AND_ADVANCE("dialog.keyboard_shortcuts_toggle_selection_and_advance", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("INSERT", "HELP"), "Insert"),
    TOGGLE_HIDDEN_FILES("menu.show_hidden_files", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl H"), null),
    DETAILS_VIEW("menu.view_details", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl alt 1"), null),
    SIMPLE_LIST_VIEW("menu.view_simple_list", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl alt 2"), null),
    MULTI_COLUMN_NAMES_VIEW("menu.view_multi_column_names", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl alt 3"), null),
    TREE_VIEW("menu.view_tree", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl alt 4"), null),
    ICON_GRID_VIEW("menu.view_icon_grid", ShortcutSection.FILE_LIST, ShortcutScope.FILE_PANEL, List.of("ctrl alt 5"), null),
    /**
     * ctrl T is also NEW_TAB's default; this one has DIALOG scope, that one FILE_PANEL.
     */
    SEARCH_TOGGLE_CONTENT("dialog.keyboard_shortcuts_search_toggle_content", ShortcutSection.SEARCH_DIALOG, ShortcutScope.DIALOG, List.of("ctrl T"), null),
    SEARCH_TOGGLE_ARCHIVES("dialog.keyboard_shortcuts_search_toggle_archives", ShortcutSection.SEARCH_DIALOG, ShortcutScope.DIALOG, List.of("ctrl I"), null),
    SWITCH_PANEL("dialog.keyboard_shortcuts_switch_panel", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("TAB"), null),
    NEW_TAB("dialog.keyboard_shortcuts_new_tab", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("ctrl T"), null),
    CLOSE_TAB("dialog.keyboard_shortcuts_close_tab", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("ctrl W"), null),
    CLOSE_HIDDEN_TABS("menu.close_hidden_tabs", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("ctrl shift W"), null),
    /**
     * Explicit text pins the label to Ctrl+PgUp instead of the toolkit-dependent modifier text
     * that InputEvent.getModifiersExText would place before PgUp; NEXT_TAB does the same for PgDn.
     */
    PREVIOUS_TAB("dialog.keyboard_shortcuts_previous_tab", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("ctrl PAGE_UP"), "Ctrl+PgUp"),
    NEXT_TAB("dialog.keyboard_shortcuts_next_tab", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("ctrl PAGE_DOWN"), "Ctrl+PgDn"),
    HISTORY_BACK("dialog.keyboard_shortcuts_history_back", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("alt LEFT"), null),
    HISTORY_FORWARD("dialog.keyboard_shortcuts_history_forward", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("alt RIGHT"), null),
    LOCATION_HISTORY("dialog.keyboard_shortcuts_location_history", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("alt H"), null),
    ADD_CURRENT_LOCATION_TO_FAVORITES("menu.add_current_location_to_favorites", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("ctrl shift D"), null),
    /**
     * Entries from here through COMPARE_DIRECTORIES belong to PANELS but take GLOBAL_WINDOW scope,
     * while the PANELS entries before and after them take FILE_PANEL.
     */
    CHOOSE_CURRENT_PANEL_VOLUME("dialog.keyboard_shortcuts_choose_current_panel_volume", ShortcutSection.PANELS, ShortcutScope.GLOBAL_WINDOW, List.of("alt D"), null),
    SHOW_CURRENT_PANEL_VOLUME_DETAILS("dialog.keyboard_shortcuts_show_current_panel_volume_details", ShortcutSection.PANELS, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl alt I"), null),
    CHOOSE_LEFT_PANEL_VOLUME("dialog.keyboard_shortcuts_choose_left_panel_volume", ShortcutSection.PANELS, ShortcutScope.GLOBAL_WINDOW, List.of("alt F1"), null),
    CHOOSE_RIGHT_PANEL_VOLUME("dialog.keyboard_shortcuts_choose_right_panel_volume", ShortcutSection.PANELS, ShortcutScope.GLOBAL_WINDOW, List.of("alt F2"), null),
    CHOOSE_CURRENT_PANEL_FAVORITES("dialog.keyboard_shortcuts_choose_current_panel_favorites", ShortcutSection.PANELS, ShortcutScope.GLOBAL_WINDOW, List.of("alt F"), null),
    CHOOSE_LEFT_PANEL_FAVORITES("dialog.keyboard_shortcuts_choose_left_panel_favorites", ShortcutSection.PANELS, ShortcutScope.GLOBAL_WINDOW, List.of("shift F1"), null),
    CHOOSE_RIGHT_PANEL_FAVORITES("dialog.keyboard_shortcuts_choose_right_panel_favorites", ShortcutSection.PANELS, ShortcutScope.GLOBAL_WINDOW, List.of("shift F2"), null),
    CHOOSE_NETWORK_LOCATION("dialog.keyboard_shortcuts_choose_network_location", ShortcutSection.PANELS, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl N"), null),
    OPEN_TRASH("menu.trash", ShortcutSection.PANELS, ShortcutScope.GLOBAL_WINDOW, List.of("alt T"), null),
    COMPARE_DIRECTORIES("menu.compare_directories", ShortcutSection.PANELS, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl alt S"), null),
    /**
     * The only constant in the PATH_BAR section.
     */
    EDIT_PATH("menu.edit_path", ShortcutSection.PATH_BAR, ShortcutScope.FILE_PANEL, List.of("alt P"), null),
    CONNECT_REMOTE("menu.connect_remote", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("ctrl F"), null),
    DISCONNECT_REMOTE("menu.disconnect_remote", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("ctrl shift F"), null),
    SHOW_REMOTE_SESSION_LOG("dialog.keyboard_shortcuts_remote_session_log", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("ctrl shift L"), null),
    GIT_STATUS("menu.git_status", ShortcutSection.GIT, ShortcutScope.FILE_PANEL, List.of("ctrl alt G"), null),
    GIT_HISTORY("menu.git_history", ShortcutSection.GIT, ShortcutScope.FILE_PANEL, List.of("ctrl alt H"), null),
    GIT_BRANCHES("menu.git_branches", ShortcutSection.GIT, ShortcutScope.FILE_PANEL, List.of("ctrl alt B"), null),
    GIT_FETCH("menu.git_fetch", ShortcutSection.GIT, ShortcutScope.FILE_PANEL, List.of("ctrl alt F"), null),
    GIT_PULL("menu.git_pull", ShortcutSection.GIT, ShortcutScope.FILE_PANEL, List.of("ctrl alt L"), null),
    GIT_PUSH("menu.git_push", ShortcutSection.GIT, ShortcutScope.FILE_PANEL, List.of("ctrl alt P"), null),
    OPEN_TERMINAL_HERE("menu.open_terminal_here", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("F9"), null),
    REFRESH("toolbar.refresh", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("ctrl R"), null),
    SAME_FOLDER_IN_BOTH_WINDOWS("menu.same_folder_in_both_windows", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("ctrl E"), null),
    SWAP_PANELS("menu.swap_panels", ShortcutSection.PANELS, ShortcutScope.FILE_PANEL, List.of("ctrl U"), null),
    /**
     * Each SSH entry uses ctrl alt plus a letter, with shift added for closing all tabs, and all
     * four take GLOBAL_WINDOW scope like the ctrl alt playback keys.
     */
    SSH_NEW_TAB("dialog.keyboard_shortcuts_ssh_new_tab", ShortcutSection.SSH_TERMINAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl alt N"), null),
    SSH_RECONNECT_TAB("dialog.keyboard_shortcuts_ssh_reconnect_tab", ShortcutSection.SSH_TERMINAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl alt R"), null),
    SSH_CLOSE_TAB("dialog.keyboard_shortcuts_ssh_close_tab", ShortcutSection.SSH_TERMINAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl alt W"), null),
    SSH_CLOSE_ALL_TABS("dialog.keyboard_shortcuts_ssh_close_all_tabs", ShortcutSection.SSH_TERMINAL, ShortcutScope.GLOBAL_WINDOW, List.of("ctrl alt shift W"), null);

    /**
     * All five fields are set once in the constructor and returned unchanged by the accessors
     * below.
     */
    private final String labelKey;
    private final ShortcutSection section;
    private final ShortcutScope scope;
    /**
     * Holds only the definitions that parsed, so it can be shorter than the definition list or
     * even empty.
     */
    private final List<KeyStroke> defaultKeyStrokes;
    /**
     * Never null: it holds either the explicit text or derived text, and it is empty when no
     * keystroke parsed.
     */
    private final String defaultDisplayText;

    /**
     * Runs once per constant while the enum class initialises; an exception thrown here, such as
     * from a null definitions list, would keep ShortcutId from initialising at all.
     */
    ShortcutId(String labelKey, ShortcutSection section, ShortcutScope scope,
            List<String> defaultKeyStrokeDefinitions, String defaultDisplayText) {
        this.labelKey = labelKey;
        this.section = section;
        this.scope = scope;
        // KeyStroke.getKeyStroke returns null for a malformed definition, and the nonNull filter
        // drops it instead of storing null; a list of F8 and an unparseable string thus yields a
        // one-element list. Stream.toList makes the result unmodifiable.
        this.defaultKeyStrokes = defaultKeyStrokeDefinitions.stream()
                .map(ShortcutKeyStrokes::parseDefinition)
                .filter(Objects::nonNull)
                .toList();
        // Derived text uses element 0 only: for EDITOR_SAVE, ctrl S becomes the modifier text, a
        // plus sign and S. An empty keystroke list gives an empty string rather than null.
        this.defaultDisplayText = defaultDisplayText == null
                ? (defaultKeyStrokes.isEmpty() ? "" : ShortcutKeyStrokes.display(defaultKeyStrokes.get(0)))
                : defaultDisplayText;
    }

    public String labelKey() {
        return labelKey;
    }

    public ShortcutSection section() {
        return section;
    }

    public ShortcutScope scope() {
        return scope;
    }

    /**
     * Returns the stored unmodifiable list itself, so a caller's attempt to add or remove entries
     * throws instead of changing the defaults.
     */
    public List<KeyStroke> defaultKeyStrokes() {
        return defaultKeyStrokes;
    }

    /**
     * Explicit overrides come back verbatim and are never checked against defaultKeyStrokes.
     */
    public String defaultDisplayText() {
        return defaultDisplayText;
    }

    /**
     * values() returns a fresh array on each call and Arrays.asList wraps it, so the list follows
     * declaration order and is fixed-size: add and remove throw, and set changes only that copy.
     * Reordering the constants above changes this order.
     */
    public static List<ShortcutId> orderedValues() {
        return Arrays.asList(values());
    }
}
