/*
 * Holds a fixed, UI-free set of toolbar commands and one default toolbar layout per MenuContext,
 * all built once during class initialization. Each command constant comes from a small factory
 * that fixes its contexts and its defaultVisible and customizable flags; the ToolbarCommand
 * constructor then validates it. COMMANDS lists every constant in registry order. COMMANDS_BY_KEY
 * indexes that list by commandKey, and commandIconsByKey derives a key-to-icon map from it. The
 * three layout lists reuse the same command instances, wrapped as layout items, with separators
 * between groups. Because static initialization runs top to bottom, the declaration order of the
 * static fields is part of the contract.
 */
package com.vd.tyrix.app.toolbar;

import com.vd.tyrix.app.actions.AppMenus.MenuContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry command utama + default layout per konteks pipeline. Statis, tanpa UI.
 */
public final class ToolbarCommandCatalog {

    /**
     * Static fields initialize in textual order, so every command constant must be declared above
     * COMMANDS and the layout lists. A constant declared below them would still be null at that
     * point, List.of would throw NullPointerException, and the class would fail to initialize.
     */
    private static final ToolbarCommand HOME = command(
            "home",
            "menu.place_home",
            CommandIconId.HOME,
            Set.of(MenuContext.FILES),
            true,
            true
    );

    /**
     * HISTORY_BACK, HISTORY_FORWARD and UP carry defaultVisible false, yet they are still placed
     * in FILES_DEFAULT_LAYOUT; in this class the flag and layout membership are independent data.
     */
    private static final ToolbarCommand HISTORY_BACK = command(
            "historyBack",
            "toolbar.history_back",
            CommandIconId.BACK,
            Set.of(MenuContext.FILES),
            false,
            true
    );

    private static final ToolbarCommand HISTORY_FORWARD = command(
            "historyForward",
            "toolbar.history_forward",
            CommandIconId.FORWARD,
            Set.of(MenuContext.FILES),
            false,
            true
    );

    private static final ToolbarCommand UP = command(
            "up",
            "toolbar.up",
            CommandIconId.UP,
            Set.of(MenuContext.FILES),
            false,
            true
    );

    /**
     * The four-argument fileCommand keeps the FILES-only context and customizable true but lets
     * defaultVisible differ, here false; REFRESH still sits in FILES_DEFAULT_LAYOUT.
     */
    private static final ToolbarCommand REFRESH = fileCommand(
            "refresh",
            "toolbar.refresh",
            CommandIconId.REFRESH,
            false
    );

    /**
     * The three-argument fileCommand yields a FILES-only command that is visible by default and
     * customizable.
     */
    private static final ToolbarCommand CHOOSE_CURRENT_PANEL_VOLUME = fileCommand(
            "chooseCurrentPanelVolume",
            "menu.choose_volume",
            CommandIconId.VOLUME
    );

    private static final ToolbarCommand CHOOSE_NETWORK_LOCATION = fileCommand(
            "chooseNetworkLocation",
            "menu.network_locations",
            CommandIconId.NETWORK
    );

    private static final ToolbarCommand CHOOSE_CURRENT_PANEL_FAVORITES = fileCommand(
            "chooseCurrentPanelFavorites",
            "menu.choose_favorites",
            CommandIconId.FAVORITES
    );

    private static final ToolbarCommand CONNECT_REMOTE = fileCommand(
            "connectRemote",
            "menu.connect_remote",
            CommandIconId.REMOTE
    );

    private static final ToolbarCommand DISCONNECT_REMOTE = fileCommand(
            "disconnectRemote",
            "menu.disconnect_remote",
            CommandIconId.REMOTE_DISCONNECT
    );

    private static final ToolbarCommand REMOTE_SESSION_LOG = fileCommand(
            "remoteSessionLog",
            "menu.remote_session_log",
            CommandIconId.LOG
    );

    private static final ToolbarCommand NEW_FOLDER = fileCommand(
            "newFolder",
            "menu.new_folder",
            CommandIconId.NEW_FOLDER
    );

    private static final ToolbarCommand RENAME = fileCommand(
            "rename",
            "menu.rename",
            CommandIconId.RENAME
    );

    private static final ToolbarCommand COPY = fileCommand(
            "copy",
            "toolbar.copy",
            CommandIconId.COPY
    );

    /**
     * DUPLICATE_IN_PLACE, GENERATE_CHECKSUM and VERIFY_CHECKSUM are the other FILES commands
     * hidden by default, and all three still appear in FILES_DEFAULT_LAYOUT.
     */
    private static final ToolbarCommand DUPLICATE_IN_PLACE = fileCommand(
            "duplicateInPlace",
            "menu.duplicate_in_place",
            CommandIconId.DUPLICATE,
            false
    );

    private static final ToolbarCommand MOVE = fileCommand(
            "move",
            "toolbar.move",
            CommandIconId.MOVE
    );

    private static final ToolbarCommand DELETE = fileCommand(
            "delete",
            "toolbar.delete",
            CommandIconId.DELETE
    );

    private static final ToolbarCommand BATCH_RENAME = fileCommand(
            "batchRename",
            "menu.batch_rename",
            CommandIconId.BATCH_RENAME
    );

    private static final ToolbarCommand COMPRESS = fileCommand(
            "compress",
            "menu.compress",
            CommandIconId.ARCHIVE
    );

    private static final ToolbarCommand EXTRACT_TO = fileCommand(
            "extractTo",
            "menu.extract_to",
            CommandIconId.EXTRACT_TO
    );

    /**
     * Passing true gives exactly the same flags as the three-argument overload would.
     */
    private static final ToolbarCommand TEST_ARCHIVE = fileCommand(
            "testArchive",
            "menu.test_archive",
            CommandIconId.ARCHIVE_TEST,
            true
    );

    private static final ToolbarCommand SEARCH = fileCommand(
            "search",
            "toolbar.search",
            CommandIconId.SEARCH
    );

    private static final ToolbarCommand PREVIEW = fileCommand(
            "preview",
            "menu.preview",
            CommandIconId.PREVIEW
    );

    private static final ToolbarCommand OPEN = fileCommand(
            "open",
            "menu.open_externally",
            CommandIconId.OPEN,
            true
    );

    private static final ToolbarCommand EDIT_FILE = fileCommand(
            "editFile",
            "menu.edit_file",
            CommandIconId.EDIT_FILE
    );

    private static final ToolbarCommand COMPARE_FILES = fileCommand(
            "compareFiles",
            "menu.compare_files_internal",
            CommandIconId.COMPARE_FILES
    );

    private static final ToolbarCommand COMPARE_DIRECTORIES = fileCommand(
            "compareDirectories",
            "menu.compare_directories",
            CommandIconId.COMPARE_DIRECTORIES
    );

    private static final ToolbarCommand FIND_DUPLICATES = fileCommand(
            "findDuplicates",
            "menu.find_duplicates",
            CommandIconId.FIND_DUPLICATES
    );

    private static final ToolbarCommand GENERATE_CHECKSUM = fileCommand(
            "generateChecksum",
            "menu.generate_checksum",
            CommandIconId.CHECKSUM,
            false
    );

    private static final ToolbarCommand VERIFY_CHECKSUM = fileCommand(
            "verifyChecksum",
            "menu.verify_checksum",
            CommandIconId.VERIFY,
            false
    );

    private static final ToolbarCommand EDIT_ATTRIBUTES = fileCommand(
            "editAttributes",
            "menu.edit_attributes",
            CommandIconId.EDIT_ATTRIBUTES
    );

    private static final ToolbarCommand OPEN_TERMINAL_HERE = fileCommand(
            "openTerminalHere",
            "menu.open_terminal_here",
            CommandIconId.TERMINAL
    );

    private static final ToolbarCommand NEW_FILE = fileCommand(
            "newFile",
            "menu.new_file",
            CommandIconId.NEW_FILE
    );

    private static final ToolbarCommand ADD_FAVORITE = fileCommand(
            "addFavorite",
            "menu.add_current_location_to_favorites",
            CommandIconId.ADD_FAVORITE
    );

    private static final ToolbarCommand NEW_TAB = fileCommand(
            "newTab",
            "menu.new_tab",
            CommandIconId.NEW_TAB,
            true
    );

    /**
     * Icons may repeat across commands, as NEW_FILE does here and NEW_TAB does for the terminal
     * tabs. Command keys must stay distinct, because COMMANDS_BY_KEY is keyed by them.
     */
    private static final ToolbarCommand EDITOR_NEW_FILE = editorCommand(
            "editorNewFile",
            "menu.editor_new_file",
            CommandIconId.NEW_FILE
    );

    private static final ToolbarCommand EDITOR_OPEN = editorCommand(
            "editorOpen",
            "menu.editor_open",
            CommandIconId.EDITOR_OPEN
    );

    private static final ToolbarCommand EDITOR_SAVE = editorCommand(
            "editorSave",
            "menu.editor_save",
            CommandIconId.SAVE
    );

    private static final ToolbarCommand EDITOR_SAVE_AS = editorCommand(
            "editorSaveAs",
            "menu.editor_save_as",
            CommandIconId.SAVE_AS
    );

    private static final ToolbarCommand EDITOR_UNDO = editorCommand(
            "editorUndo",
            "menu.editor_undo",
            CommandIconId.UNDO
    );

    private static final ToolbarCommand EDITOR_REDO = editorCommand(
            "editorRedo",
            "menu.editor_redo",
            CommandIconId.REDO
    );

    private static final ToolbarCommand EDITOR_CUT = editorCommand(
            "editorCut",
            "menu.editor_cut",
            CommandIconId.CUT
    );

    private static final ToolbarCommand EDITOR_COPY = editorCommand(
            "editorCopy",
            "menu.editor_copy",
            CommandIconId.EDITOR_COPY
    );

    private static final ToolbarCommand EDITOR_PASTE = editorCommand(
            "editorPaste",
            "menu.editor_paste",
            CommandIconId.PASTE
    );

    private static final ToolbarCommand EDITOR_FIND = editorCommand(
            "editorFind",
            "menu.editor_find",
            CommandIconId.EDITOR_FIND
    );

    private static final ToolbarCommand EDITOR_REPLACE = editorCommand(
            "editorReplace",
            "menu.editor_replace",
            CommandIconId.EDITOR_REPLACE
    );

    private static final ToolbarCommand EDITOR_GO_TO_LINE = editorCommand(
            "editorGoToLine",
            "menu.editor_go_to_line",
            CommandIconId.GO_TO_LINE
    );

    /**
     * Despite its unprefixed key, PRINT is built with editorCommand, so it is available only in
     * the EDITOR context.
     */
    private static final ToolbarCommand PRINT = editorCommand(
            "print",
            "menu.print",
            CommandIconId.PRINT
    );

    private static final ToolbarCommand TERMINAL_NEW_TAB = terminalCommand(
            "terminalNewTab",
            "menu.terminal_new_tab",
            CommandIconId.NEW_TAB
    );

    private static final ToolbarCommand SSH_NEW_TAB = terminalCommand(
            "sshNewTab",
            "menu.ssh_terminal_new_tab",
            CommandIconId.NEW_TAB
    );

    private static final ToolbarCommand SSH_RECONNECT_TAB = terminalCommand(
            "sshReconnectTab",
            "menu.reconnect_tab",
            CommandIconId.RECONNECT
    );

    /**
     * SETTINGS and the three workspace switchers are the only non-customizable commands and the
     * only ones available in all three contexts. None of them appears in a default layout, so
     * callers reach them through settingsCommand and fixedWorkspaceCommands.
     */
    private static final ToolbarCommand SETTINGS = fixedWorkspaceCommand(
            "settings",
            "menu.settings_open",
            CommandIconId.SETTINGS
    );

    private static final ToolbarCommand SHOW_FILES_WORKSPACE = fixedWorkspaceCommand(
            "showFilesWorkspace",
            "workspace.files",
            CommandIconId.FILES
    );

    private static final ToolbarCommand SHOW_EDITOR_WINDOW = fixedWorkspaceCommand(
            "showEditorWindow",
            "workspace.editor",
            CommandIconId.EDITOR_WINDOW
    );

    private static final ToolbarCommand SHOW_TERMINAL_WINDOW = fixedWorkspaceCommand(
            "showTerminalWindow",
            "workspace.terminal",
            CommandIconId.TERMINAL_WINDOW
    );

    /**
     * Registry order of all commands, including the fixed workspace ones; it sets the iteration
     * order of COMMANDS_BY_KEY and therefore of commandIconsByKey. It must come after every
     * constant and before COMMANDS_BY_KEY, which reads it during initialization.
     */
    private static final List<ToolbarCommand> COMMANDS = List.of(
            HOME,
            HISTORY_BACK,
            HISTORY_FORWARD,
            UP,
            REFRESH,

            CHOOSE_CURRENT_PANEL_VOLUME,
            CHOOSE_NETWORK_LOCATION,
            CHOOSE_CURRENT_PANEL_FAVORITES,

            CONNECT_REMOTE,
            DISCONNECT_REMOTE,
            REMOTE_SESSION_LOG,

            NEW_FOLDER,
            RENAME,
            COPY,
            DUPLICATE_IN_PLACE,
            MOVE,
            DELETE,
            BATCH_RENAME,

            COMPRESS,
            EXTRACT_TO,
            TEST_ARCHIVE,

            SEARCH,
            PREVIEW,
            OPEN,
            EDIT_FILE,
            COMPARE_FILES,
            COMPARE_DIRECTORIES,
            FIND_DUPLICATES,

            GENERATE_CHECKSUM,
            VERIFY_CHECKSUM,
            EDIT_ATTRIBUTES,

            OPEN_TERMINAL_HERE,

            NEW_FILE,
            ADD_FAVORITE,
            NEW_TAB,

            EDITOR_NEW_FILE,
            EDITOR_OPEN,
            EDITOR_SAVE,
            EDITOR_SAVE_AS,
            EDITOR_UNDO,
            EDITOR_REDO,
            EDITOR_CUT,
            EDITOR_COPY,
            EDITOR_PASTE,
            EDITOR_FIND,
            EDITOR_REPLACE,
            EDITOR_GO_TO_LINE,
            PRINT,

            TERMINAL_NEW_TAB,
            SSH_NEW_TAB,
            SSH_RECONNECT_TAB,

            SETTINGS,
            SHOW_FILES_WORKSPACE,
            SHOW_EDITOR_WINDOW,
            SHOW_TERMINAL_WINDOW
    );

    /**
     * Each of the 35 FILES-only commands appears here exactly once, regrouped rather than kept in
     * COMMANDS order, with 8 separators and none at either end. The fixed workspace commands are
     * also available in FILES but are left out.
     */
    private static final List<ToolbarLayoutItem> FILES_DEFAULT_LAYOUT = List.of(
            item(HOME),
            item(HISTORY_BACK),
            item(HISTORY_FORWARD),
            item(UP),
            item(REFRESH),
            ToolbarLayoutItem.separator(),

            item(CHOOSE_CURRENT_PANEL_VOLUME),
            item(CHOOSE_NETWORK_LOCATION),
            item(CHOOSE_CURRENT_PANEL_FAVORITES),
            ToolbarLayoutItem.separator(),

            item(OPEN),
            item(PREVIEW),
            item(EDIT_FILE),
            item(NEW_FILE),
            item(DUPLICATE_IN_PLACE),
            item(EDIT_ATTRIBUTES),
            item(RENAME),
            item(COPY),
            item(MOVE),
            item(NEW_FOLDER),
            item(DELETE),
            ToolbarLayoutItem.separator(),

            item(SEARCH),
            item(FIND_DUPLICATES),
            ToolbarLayoutItem.separator(),

            item(COMPRESS),
            item(EXTRACT_TO),
            item(TEST_ARCHIVE),
            ToolbarLayoutItem.separator(),

            item(GENERATE_CHECKSUM),
            item(VERIFY_CHECKSUM),
            ToolbarLayoutItem.separator(),

            item(BATCH_RENAME),
            item(COMPARE_FILES),
            item(COMPARE_DIRECTORIES),
            ToolbarLayoutItem.separator(),

            item(CONNECT_REMOTE),
            item(DISCONNECT_REMOTE),
            item(REMOTE_SESSION_LOG),
            ToolbarLayoutItem.separator(),

            item(OPEN_TERMINAL_HERE),
            item(ADD_FAVORITE),
            item(NEW_TAB)
    );

    /**
     * All 13 EDITOR-only commands, in four groups split by 3 separators; PRINT closes the last
     * group after find, replace and go-to-line.
     */
    private static final List<ToolbarLayoutItem> EDITOR_DEFAULT_LAYOUT = List.of(
            item(EDITOR_NEW_FILE),
            item(EDITOR_OPEN),
            item(EDITOR_SAVE),
            item(EDITOR_SAVE_AS),
            ToolbarLayoutItem.separator(),

            item(EDITOR_UNDO),
            item(EDITOR_REDO),
            ToolbarLayoutItem.separator(),

            item(EDITOR_CUT),
            item(EDITOR_COPY),
            item(EDITOR_PASTE),
            ToolbarLayoutItem.separator(),

            item(EDITOR_FIND),
            item(EDITOR_REPLACE),
            item(EDITOR_GO_TO_LINE),
            item(PRINT)
    );

    /**
     * The three TERMINAL-only commands, with no separators between them.
     */
    private static final List<ToolbarLayoutItem> TERMINAL_DEFAULT_LAYOUT = List.of(
            item(TERMINAL_NEW_TAB),
            item(SSH_NEW_TAB),
            item(SSH_RECONNECT_TAB)
    );

    /**
     * This must stay declared after COMMANDS, because commandsByKey iterates COMMANDS; if this
     * field came first, COMMANDS would still be null and class initialization would fail with a
     * NullPointerException.
     */
    private static final Map<String, ToolbarCommand> COMMANDS_BY_KEY = commandsByKey();

    private ToolbarCommandCatalog() {
    }

    /**
     * Returns the shared immutable layout for the context. The switch expression has no default
     * branch, so every MenuContext constant must have its own case, and adding a context means
     * adding a layout here. A null context throws NullPointerException.
     */
    public static List<ToolbarLayoutItem> defaultLayout(MenuContext context) {
        return switch (context) {
            case FILES -> FILES_DEFAULT_LAYOUT;
            case EDITOR -> EDITOR_DEFAULT_LAYOUT;
            case TERMINAL -> TERMINAL_DEFAULT_LAYOUT;
        };
    }

    /**
     * Returns the single immutable registry list, so callers cannot add or remove commands through
     * it.
     */
    public static List<ToolbarCommand> commands() {
        return COMMANDS;
    }

    /**
     * Looks the key up in COMMANDS_BY_KEY and returns null rather than throwing when no command
     * has that key; for example, command("home") gives HOME and command("missing") gives null.
     */
    public static ToolbarCommand command(String commandKey) {
        return COMMANDS_BY_KEY.get(commandKey);
    }

    /**
     * Builds a new map on every call by copying each command's iconId under its key. The
     * LinkedHashMap keeps COMMANDS order, so "home" maps to HOME and comes first, and the result
     * is wrapped read-only.
     */
    public static Map<String, CommandIconId> commandIconsByKey() {
        LinkedHashMap<String, CommandIconId> iconsByKey = new LinkedHashMap<String, CommandIconId>();
        COMMANDS_BY_KEY.forEach((commandKey, command) -> iconsByKey.put(commandKey, command.iconId()));
        return Collections.unmodifiableMap(iconsByKey);
    }

    /**
     * Shorthand used by most file commands: FILES context only, with defaultVisible and
     * customizable both true.
     */
    private static ToolbarCommand fileCommand(String commandKey, String labelKey, CommandIconId iconId) {
        return command(commandKey, labelKey, iconId, Set.of(MenuContext.FILES), true, true);
    }

    /**
     * Same as the three-argument form, but the caller picks defaultVisible; customizable stays
     * true.
     */
    private static ToolbarCommand fileCommand(
            String commandKey,
            String labelKey,
            CommandIconId iconId,
            boolean defaultVisible
    ) {
        return command(commandKey, labelKey, iconId, Set.of(MenuContext.FILES), defaultVisible, true);
    }

    /**
     * Editor counterpart of fileCommand: EDITOR context only, visible by default and customizable.
     */
    private static ToolbarCommand editorCommand(String commandKey, String labelKey, CommandIconId iconId) {
        return command(commandKey, labelKey, iconId, Set.of(MenuContext.EDITOR), true, true);
    }

    private static ToolbarCommand editorCommand(
            String commandKey,
            String labelKey,
            CommandIconId iconId,
            boolean defaultVisible
    ) {
        return command(commandKey, labelKey, iconId, Set.of(MenuContext.EDITOR), defaultVisible, true);
    }

    /**
     * Terminal counterpart of fileCommand: TERMINAL context only, visible by default and
     * customizable.
     */
    private static ToolbarCommand terminalCommand(String commandKey, String labelKey, CommandIconId iconId) {
        return command(commandKey, labelKey, iconId, Set.of(MenuContext.TERMINAL), true, true);
    }

    private static ToolbarCommand terminalCommand(
            String commandKey,
            String labelKey,
            CommandIconId iconId,
            boolean defaultVisible
    ) {
        return command(commandKey, labelKey, iconId, Set.of(MenuContext.TERMINAL), defaultVisible, true);
    }

    private static ToolbarCommand workspaceCommand(String commandKey, String labelKey, CommandIconId iconId) {
        return command(
                commandKey,
                labelKey,
                iconId,
                Set.of(MenuContext.FILES, MenuContext.EDITOR, MenuContext.TERMINAL),
                true,
                true
        );
    }

    /**
     * Differs from the other factories in setting customizable to false; the command is available
     * in FILES, EDITOR and TERMINAL and is visible by default.
     */
    private static ToolbarCommand fixedWorkspaceCommand(String commandKey, String labelKey, CommandIconId iconId) {
        return command(
                commandKey,
                labelKey,
                iconId,
                Set.of(MenuContext.FILES, MenuContext.EDITOR, MenuContext.TERMINAL),
                true,
                false
        );
    }

    /**
     * Returns a fresh immutable list on each call, holding the same three instances in files,
     * editor, terminal order; SETTINGS is exposed separately through settingsCommand.
     */
    public static List<ToolbarCommand> fixedWorkspaceCommands() {
        return List.of(
                SHOW_FILES_WORKSPACE,
                SHOW_EDITOR_WINDOW,
                SHOW_TERMINAL_WINDOW
        );
    }

    /**
     * This is the same instance stored in COMMANDS, so command("settings") also finds it.
     */
    public static ToolbarCommand settingsCommand() {
        return SETTINGS;
    }

    /**
     * Single point where commands are built. The ToolbarCommand constructor rejects null or blank
     * keys and empty contexts, and because this runs inside static initializers, such an error
     * makes the whole class fail to load.
     */
    private static ToolbarCommand command(
            String commandKey,
            String labelKey,
            CommandIconId iconId,
            Set<MenuContext> contexts,
            boolean defaultVisible,
            boolean customizable
    ) {
        return new ToolbarCommand(commandKey, labelKey, iconId, contexts, defaultVisible, customizable);
    }

    /**
     * Wraps a command constant as a layout entry; separators are added directly with
     * ToolbarLayoutItem.separator().
     */
    private static ToolbarLayoutItem item(ToolbarCommand command) {
        return ToolbarLayoutItem.command(command);
    }

    /**
     * Fills an insertion-ordered map from COMMANDS. If two commands shared a key, put would store
     * the later command at the first one's position, and the earlier command would become
     * unreachable by key.
     */
    private static Map<String, ToolbarCommand> commandsByKey() {
        LinkedHashMap<String, ToolbarCommand> commands = new LinkedHashMap<String, ToolbarCommand>();

        for (ToolbarCommand command : COMMANDS) {
            commands.put(command.commandKey(), command);
        }

        // The wrapper blocks writes, and no other reference to the local map exists, so the index
        // cannot change after initialization.
        return Collections.unmodifiableMap(commands);
    }
}
