/*
 * Stores and restores the application's UI and behaviour preferences in the shared PREFS store,
 * one named key per setting. Each getter reads its keys with a fallback, usually taken from the
 * matching settings type's defaults(), and turns the raw values back into that type. Each setter
 * maps null input to defaults and writes values back. Several setters remove a key instead of
 * writing it when the value is blank, zero, non-positive or equal to the default, so the next read
 * falls back to the default. storedKeys() lists every key this class uses, for other storage code
 * in the package.
 */
package com.vd.tyrix.settings.storage;

import com.vd.txeditor.EditorSettings;
import com.vd.tyrix.app.actions.AppMenus;
import com.vd.tyrix.operations.recipes.OperationRecipeSettings;
import com.vd.tyrix.settings.model.ContextMenuSettings;
import com.vd.tyrix.settings.model.ExternalOperationSettings;
import com.vd.tyrix.settings.model.FilePanelColumnSettings;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.settings.model.SizeUnitSystem;
import com.vd.tyrix.settings.model.TerminalSettings;
import com.vd.tyrix.settings.model.ToolbarSettings;
import com.vd.tyrix.settings.model.TransferBandwidthSettings;
import com.vd.tyrix.settings.model.UiThemeMode;
import com.vd.tyrix.settings.model.ViewerUiSettings;

import java.util.List;

import static com.vd.tyrix.settings.storage.PreferenceStore.PREFS;

/**
 * Static-only access point. All state lives in PREFS, so every call sees and changes the same
 * stored values.
 */
public final class UiBehaviorPreferences {
    /**
     * These strings are the names under which values are persisted. Renaming one leaves values
     * saved under the old name unread.
     */
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_SHOW_HIDDEN_FILES = "show_hidden_files";
    private static final String KEY_UI_THEME_MODE = "ui_theme_mode";
    private static final String KEY_CONNECTION_TIMEOUT_SECONDS = "connection_timeout_seconds";
    private static final String KEY_LOG_RETENTION_DAYS = "log_retention_days";
    /**
     * Both bandwidth keys may be absent on purpose: putNonNegativeLong removes them when the
     * sanitized rate is zero.
     */
    private static final String KEY_TRANSFER_DOWNLOAD_BYTES_PER_SECOND = "transfer_download_bytes_per_second";
    private static final String KEY_TRANSFER_UPLOAD_BYTES_PER_SECOND = "transfer_upload_bytes_per_second";
    private static final String KEY_SHORTCUT_OVERRIDES = "shortcut_overrides";
    private static final String KEY_EXTERNAL_OPERATIONS = "external_operations";
    private static final String KEY_SELECT_TRANSFERRED_ITEMS_AFTER_OPERATION = "select_transferred_items_after_operation";
    private static final String KEY_SHOW_FILE_TYPE_ICONS = "show_file_type_icons";
    private static final String KEY_SHOW_TOOLBAR = "show_toolbar";
    private static final String KEY_TOOLBAR_SHOW_SETTINGS_BUTTON = "toolbar_show_settings_button";
    /**
     * Each toolbar context has its own key, and a key is present only while that context differs
     * from the default layout.
     */
    private static final String KEY_TOOLBAR_FILES_VISIBLE_COMMANDS = "toolbar_files_visible_commands";
    private static final String KEY_TOOLBAR_EDITOR_VISIBLE_COMMANDS = "toolbar_editor_visible_commands";
    private static final String KEY_TOOLBAR_TERMINAL_VISIBLE_COMMANDS = "toolbar_terminal_visible_commands";
    /**
     * Details-view column keys. The tree view below keeps a separate set, so each view can show
     * different columns.
     */
    private static final String KEY_DETAILS_FILE_PANEL_EXTENSION_COLUMN_VISIBLE = "details_file_panel_extension_column_visible";
    private static final String KEY_DETAILS_FILE_PANEL_SIZE_COLUMN_VISIBLE = "details_file_panel_size_column_visible";
    private static final String KEY_DETAILS_FILE_PANEL_MODIFIED_COLUMN_VISIBLE = "details_file_panel_modified_column_visible";
    private static final String KEY_DETAILS_FILE_PANEL_ATTRIBUTES_COLUMN_VISIBLE = "details_file_panel_attributes_column_visible";
    private static final String KEY_DETAILS_FILE_PANEL_GIT_COLUMN_VISIBLE = "details_file_panel_git_column_visible";
    private static final String KEY_TREE_FILE_PANEL_EXTENSION_COLUMN_VISIBLE = "tree_file_panel_extension_column_visible";
    private static final String KEY_TREE_FILE_PANEL_SIZE_COLUMN_VISIBLE = "tree_file_panel_size_column_visible";
    private static final String KEY_TREE_FILE_PANEL_MODIFIED_COLUMN_VISIBLE = "tree_file_panel_modified_column_visible";
    private static final String KEY_TREE_FILE_PANEL_ATTRIBUTES_COLUMN_VISIBLE = "tree_file_panel_attributes_column_visible";
    private static final String KEY_TREE_FILE_PANEL_GIT_COLUMN_VISIBLE = "tree_file_panel_git_column_visible";
    private static final String KEY_CONTEXT_MENU_ENABLED_ITEMS = "context_menu_enabled_items";
    private static final String KEY_GIT_OVERLAY_ENABLED = "git_overlay_enabled";
    private static final String KEY_COLOR_GIT_STATUSES = "color_git_statuses";
    private static final String KEY_ACTIVITY_COMPLETION_SOUND_ENABLED = "activity_completion_sound_enabled";
    private static final String KEY_SIZE_UNIT_SYSTEM = "size_unit_system";
    /**
     * Holds a positive pixel width or is absent. The getter turns an absent or non-positive value
     * into -1.
     */
    private static final String KEY_FILE_PANEL_EXTENSION_COLUMN_WIDTH = "file_panel_extension_column_width";
    private static final String KEY_AUTOMATIC_UPDATE_CHECKS = "automatic_update_checks";
    private static final String KEY_TERMINAL_FONT_FAMILY = "terminal_font_family";
    private static final String KEY_TERMINAL_FONT_SIZE = "terminal_font_size";
    private static final String KEY_TERMINAL_SCROLLBACK_LINES = "terminal_scrollback_lines";
    private static final String KEY_TERMINAL_COPY_ON_SELECT = "terminal_copy_on_select";
    private static final String KEY_TERMINAL_PASTE_ON_MIDDLE_MOUSE_CLICK = "terminal_paste_on_middle_mouse_click";
    private static final String KEY_TERMINAL_AUDIBLE_BELL = "terminal_audible_bell";
    private static final String KEY_TERMINAL_CURSOR_BLINKING = "terminal_cursor_blinking";
    private static final String KEY_TERMINAL_ALT_SENDS_ESCAPE = "terminal_alt_sends_escape";
    private static final String KEY_TERMINAL_MOUSE_REPORTING = "terminal_mouse_reporting";
    private static final String KEY_EDITOR_FONT_FAMILY = "editor_font_family";
    private static final String KEY_EDITOR_FONT_SIZE = "editor_font_size";
    private static final String KEY_EDITOR_TAB_SIZE = "editor_tab_size";
    private static final String KEY_EDITOR_WORD_WRAP = "editor_word_wrap";
    private static final String KEY_VIEWER_FONT_FAMILY = "viewer_font_family";
    private static final String KEY_VIEWER_FONT_SIZE = "viewer_font_size";
    private static final String KEY_VIEWER_TEXT_WRAP = "viewer_text_wrap";
    private static final String KEY_VIEWER_HEX_BYTES_PER_ROW = "viewer_hex_bytes_per_row";
    private static final String KEY_VIEWER_PAGE_KILOBYTES = "viewer_page_kilobytes";
    private static final String KEY_VIEWER_SHOW_HEX_TEXT_COLUMN = "viewer_show_hex_text_column";
    private static final String KEY_VIEWER_SHOW_IMAGE_METADATA = "viewer_show_image_metadata";
    private static final String KEY_VIEWER_AUDIO_VOLUME = "viewer_audio_volume";
    private static final String KEY_VIEWER_AUDIO_AUTO_NEXT = "viewer_audio_auto_next";
    private static final String KEY_VIEWER_AUDIO_WRAP_TO_FIRST = "viewer_audio_wrap_to_first";
    private static final String KEY_VIEWER_AUDIO_SPECTRUM_ENABLED = "viewer_audio_spectrum_enabled";
    private static final String KEY_OPERATION_RECIPES = "operation_recipes";

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private UiBehaviorPreferences() {
    }

    /**
     * Package-private list of all 58 keys declared above, in declaration order. A new key must be
     * added here too, or code that walks this list will not see it.
     */
    static List<String> storedKeys() {
        return List.of(
            KEY_LANGUAGE,
            KEY_SHOW_HIDDEN_FILES,
            KEY_UI_THEME_MODE,
            KEY_CONNECTION_TIMEOUT_SECONDS,
            KEY_LOG_RETENTION_DAYS,
            KEY_TRANSFER_DOWNLOAD_BYTES_PER_SECOND,
            KEY_TRANSFER_UPLOAD_BYTES_PER_SECOND,
            KEY_SHORTCUT_OVERRIDES,
            KEY_EXTERNAL_OPERATIONS,
            KEY_SELECT_TRANSFERRED_ITEMS_AFTER_OPERATION,
            KEY_SHOW_FILE_TYPE_ICONS,
            KEY_SHOW_TOOLBAR,
            KEY_TOOLBAR_SHOW_SETTINGS_BUTTON,
            KEY_TOOLBAR_FILES_VISIBLE_COMMANDS,
            KEY_TOOLBAR_EDITOR_VISIBLE_COMMANDS,
            KEY_TOOLBAR_TERMINAL_VISIBLE_COMMANDS,
            KEY_DETAILS_FILE_PANEL_EXTENSION_COLUMN_VISIBLE,
            KEY_DETAILS_FILE_PANEL_SIZE_COLUMN_VISIBLE,
            KEY_DETAILS_FILE_PANEL_MODIFIED_COLUMN_VISIBLE,
            KEY_DETAILS_FILE_PANEL_ATTRIBUTES_COLUMN_VISIBLE,
            KEY_DETAILS_FILE_PANEL_GIT_COLUMN_VISIBLE,
            KEY_TREE_FILE_PANEL_EXTENSION_COLUMN_VISIBLE,
            KEY_TREE_FILE_PANEL_SIZE_COLUMN_VISIBLE,
            KEY_TREE_FILE_PANEL_MODIFIED_COLUMN_VISIBLE,
            KEY_TREE_FILE_PANEL_ATTRIBUTES_COLUMN_VISIBLE,
            KEY_TREE_FILE_PANEL_GIT_COLUMN_VISIBLE,
            KEY_CONTEXT_MENU_ENABLED_ITEMS,
            KEY_GIT_OVERLAY_ENABLED,
            KEY_COLOR_GIT_STATUSES,
            KEY_ACTIVITY_COMPLETION_SOUND_ENABLED,
            KEY_SIZE_UNIT_SYSTEM,
            KEY_FILE_PANEL_EXTENSION_COLUMN_WIDTH,
            KEY_AUTOMATIC_UPDATE_CHECKS,
            KEY_TERMINAL_FONT_FAMILY,
            KEY_TERMINAL_FONT_SIZE,
            KEY_TERMINAL_SCROLLBACK_LINES,
            KEY_TERMINAL_COPY_ON_SELECT,
            KEY_TERMINAL_PASTE_ON_MIDDLE_MOUSE_CLICK,
            KEY_TERMINAL_AUDIBLE_BELL,
            KEY_TERMINAL_CURSOR_BLINKING,
            KEY_TERMINAL_ALT_SENDS_ESCAPE,
            KEY_TERMINAL_MOUSE_REPORTING,
            KEY_EDITOR_FONT_FAMILY,
            KEY_EDITOR_FONT_SIZE,
            KEY_EDITOR_TAB_SIZE,
            KEY_EDITOR_WORD_WRAP,
            KEY_VIEWER_FONT_FAMILY,
            KEY_VIEWER_FONT_SIZE,
            KEY_VIEWER_TEXT_WRAP,
            KEY_VIEWER_HEX_BYTES_PER_ROW,
            KEY_VIEWER_PAGE_KILOBYTES,
            KEY_VIEWER_SHOW_HEX_TEXT_COLUMN,
            KEY_VIEWER_SHOW_IMAGE_METADATA,
            KEY_VIEWER_AUDIO_VOLUME,
            KEY_VIEWER_AUDIO_AUTO_NEXT,
            KEY_VIEWER_AUDIO_WRAP_TO_FIRST,
            KEY_VIEWER_AUDIO_SPECTRUM_ENABLED,
            KEY_OPERATION_RECIPES
        );
    }

    /**
     * Returns the empty string when no language has been saved, so callers must treat "" as "not
     * chosen".
     */
    public static String getLanguageCode() {
        return PREFS.get(KEY_LANGUAGE, "");
    }

    /**
     * Stores the code as given, with no validation or null mapping, unlike most setters here.
     */
    public static void setLanguageCode(String languageCode) {
        PREFS.put(KEY_LANGUAGE, languageCode);
    }

    /**
     * Hidden files stay off until a value is saved.
     */
    public static boolean isShowHiddenFiles() {
        return PREFS.getBoolean(KEY_SHOW_HIDDEN_FILES, false);
    }

    public static void setShowHiddenFiles(boolean showHiddenFiles) {
        PREFS.putBoolean(KEY_SHOW_HIDDEN_FILES, showHiddenFiles);
    }

    /**
     * An absent key reaches UiThemeMode.fromStoredValue as "", so that method decides what an
     * unset or unknown theme means.
     */
    public static UiThemeMode getUiThemeMode() {
        return UiThemeMode.fromStoredValue(PREFS.get(KEY_UI_THEME_MODE, ""));
    }

    /**
     * A null mode is stored as the current platform's default mode. The enum constant name is
     * saved, so renaming a constant makes older saved values unrecognised by the getter.
     */
    public static void setUiThemeMode(UiThemeMode uiThemeMode) {
        UiThemeMode sanitized = uiThemeMode == null ? UiThemeMode.defaultForCurrentPlatform() : uiThemeMode;
        PREFS.put(KEY_UI_THEME_MODE, sanitized.name());
    }

    /**
     * Clamps on read as well as on write, so a value from outside this class still gives a usable
     * timeout. For example, a stored 0 or 301 reads as 10, and 45 reads as 45.
     */
    public static int getConnectionTimeoutSeconds() {
        int stored = PREFS.getInt(KEY_CONNECTION_TIMEOUT_SECONDS, 10);
        return stored >= 1 && stored <= 300 ? stored : 10;
    }

    /**
     * Values outside 1 to 300 are replaced by 10 instead of being clamped to the nearest bound. So
     * 500 is saved as 10, not as 300.
     */
    public static void setConnectionTimeoutSeconds(int timeoutSeconds) {
        int sanitized = timeoutSeconds >= 1 && timeoutSeconds <= 300 ? timeoutSeconds : 10;
        PREFS.putInt(KEY_CONNECTION_TIMEOUT_SECONDS, sanitized);
    }

    /**
     * The accepted range is 1 to 365 days, and anything else reads as 10. A stored 400 returns 10.
     */
    public static int getLogRetentionDays() {
        int stored = PREFS.getInt(KEY_LOG_RETENTION_DAYS, 10);
        return stored >= 1 && stored <= 365 ? stored : 10;
    }

    /**
     * Same replace-not-clamp rule as the timeout: 0 or 366 are saved as 10.
     */
    public static void setLogRetentionDays(int logRetentionDays) {
        int sanitized = logRetentionDays >= 1 && logRetentionDays <= 365 ? logRetentionDays : 10;
        PREFS.putInt(KEY_LOG_RETENTION_DAYS, sanitized);
    }

    /**
     * Reads the raw longs without sanitizing them. An absent key yields the corresponding field of
     * TransferBandwidthSettings.defaults().
     */
    public static TransferBandwidthSettings getTransferBandwidthSettings() {
        TransferBandwidthSettings defaults = TransferBandwidthSettings.defaults();
        long download = PREFS.getLong(KEY_TRANSFER_DOWNLOAD_BYTES_PER_SECOND, defaults.downloadBytesPerSecond());
        long upload = PREFS.getLong(KEY_TRANSFER_UPLOAD_BYTES_PER_SECOND, defaults.uploadBytesPerSecond());
        return new TransferBandwidthSettings(download, upload);
    }

    /**
     * Null maps to defaults. The two directions are written independently, so one rate can be
     * stored while the other key is removed.
     */
    public static void setTransferBandwidthSettings(TransferBandwidthSettings settings) {
        TransferBandwidthSettings sanitized = settings == null ? TransferBandwidthSettings.defaults() : settings;
        putNonNegativeLong(KEY_TRANSFER_DOWNLOAD_BYTES_PER_SECOND, sanitized.downloadBytesPerSecond());
        putNonNegativeLong(KEY_TRANSFER_UPLOAD_BYTES_PER_SECOND, sanitized.uploadBytesPerSecond());
    }

    /**
     * Shared writer for the bandwidth keys. It runs the value through
     * TransferBandwidthSettings.sanitize before deciding whether to store or remove it.
     */
    private static void putNonNegativeLong(String key, long value) {
        long sanitized = TransferBandwidthSettings.sanitize(value);
        // A zero result is not saved. Removing the key makes the getter fall back to the default
        // rate for that direction rather than read back 0.
        if (sanitized == 0L) {
            PREFS.remove(key);
            return;
        }
        PREFS.putLong(key, sanitized);
    }

    /**
     * An absent key is passed as "", which ShortcutSettings.fromStoredValue turns into settings.
     */
    public static ShortcutSettings getShortcutSettings() {
        return ShortcutSettings.fromStoredValue(PREFS.get(KEY_SHORTCUT_OVERRIDES, ""));
    }

    /**
     * Null is replaced by ShortcutSettings.defaults() before it is serialized.
     */
    public static void setShortcutSettings(ShortcutSettings shortcutSettings) {
        ShortcutSettings sanitized = shortcutSettings == null ? ShortcutSettings.defaults() : shortcutSettings;
        String storedValue = sanitized.toStoredValue();
        // A blank serialization removes the key, so the next read parses "" again. Writing an
        // empty or whitespace value is never done here.
        if (storedValue.isBlank()) {
            PREFS.remove(KEY_SHORTCUT_OVERRIDES);
            return;
        }
        PREFS.put(KEY_SHORTCUT_OVERRIDES, storedValue);
    }

    /**
     * Same empty-string fallback as the shortcut getter, parsed by ExternalOperationSettings.
     */
    public static ExternalOperationSettings getExternalOperationSettings() {
        return ExternalOperationSettings.fromStoredValue(PREFS.get(KEY_EXTERNAL_OPERATIONS, ""));
    }

    /**
     * Null maps to defaults. A blank serialization deletes the key rather than storing whitespace.
     */
    public static void setExternalOperationSettings(ExternalOperationSettings externalOperationSettings) {
        ExternalOperationSettings sanitized = externalOperationSettings == null ? ExternalOperationSettings.defaults() : externalOperationSettings;
        String storedValue = sanitized.toStoredValue();
        if (storedValue.isBlank()) {
            PREFS.remove(KEY_EXTERNAL_OPERATIONS);
            return;
        }
        PREFS.put(KEY_EXTERNAL_OPERATIONS, storedValue);
    }

    /**
     * Operation recipes use the same serialized-string pattern, so an unset key is parsed from "".
     */
    public static OperationRecipeSettings getOperationRecipeSettings() {
        return OperationRecipeSettings.fromStoredValue(PREFS.get(KEY_OPERATION_RECIPES, ""));
    }

    /**
     * Null maps to OperationRecipeSettings.defaults(). A blank serialization clears the key, and
     * any other value replaces it whole.
     */
    public static void setOperationRecipeSettings(OperationRecipeSettings operationRecipeSettings) {
        OperationRecipeSettings sanitized = operationRecipeSettings == null ? OperationRecipeSettings.defaults() : operationRecipeSettings;
        String storedValue = sanitized.toStoredValue();
        if (storedValue.isBlank()) {
            PREFS.remove(KEY_OPERATION_RECIPES);
            return;
        }
        PREFS.put(KEY_OPERATION_RECIPES, storedValue);
    }

    /**
     * Off until the user turns it on.
     */
    public static boolean isSelectTransferredItemsAfterOperation() {
        return PREFS.getBoolean(KEY_SELECT_TRANSFERRED_ITEMS_AFTER_OPERATION, false);
    }

    public static void setSelectTransferredItemsAfterOperation(boolean selectTransferredItemsAfterOperation) {
        PREFS.putBoolean(KEY_SELECT_TRANSFERRED_ITEMS_AFTER_OPERATION, selectTransferredItemsAfterOperation);
    }

    /**
     * Defaults to true, as do the toolbar, git overlay, git colouring, completion sound and
     * update-check flags below.
     */
    public static boolean isShowFileTypeIcons() {
        return PREFS.getBoolean(KEY_SHOW_FILE_TYPE_ICONS, true);
    }

    public static void setShowFileTypeIcons(boolean showFileTypeIcons) {
        PREFS.putBoolean(KEY_SHOW_FILE_TYPE_ICONS, showFileTypeIcons);
    }

    /**
     * This visibility flag is stored apart from ToolbarSettings, so hiding the toolbar keeps its
     * saved command layout.
     */
    public static boolean isShowToolbar() {
        return PREFS.getBoolean(KEY_SHOW_TOOLBAR, true);
    }

    public static void setShowToolbar(boolean showToolbar) {
        PREFS.putBoolean(KEY_SHOW_TOOLBAR, showToolbar);
    }

    /**
     * Combines three per-context command strings and the settings-button flag. Removed keys arrive
     * as "" and true, which ToolbarSettings.fromStoredValues must interpret.
     */
    public static ToolbarSettings getToolbarSettings() {
        return ToolbarSettings.fromStoredValues(
            PREFS.get(KEY_TOOLBAR_FILES_VISIBLE_COMMANDS, ""),
            PREFS.get(KEY_TOOLBAR_EDITOR_VISIBLE_COMMANDS, ""),
            PREFS.get(KEY_TOOLBAR_TERMINAL_VISIBLE_COMMANDS, ""),
            PREFS.getBoolean(KEY_TOOLBAR_SHOW_SETTINGS_BUTTON, true)
        );
    }

    /**
     * Null maps to defaults. Every part is then compared against ToolbarSettings.defaults(), and
     * only the parts that differ are kept in storage.
     */
    public static void setToolbarSettings(ToolbarSettings toolbarSettings) {
        ToolbarSettings sanitized = toolbarSettings == null ? ToolbarSettings.defaults() : toolbarSettings;
        // The flag is removed when it equals the default and saved only when it differs. Changing
        // the default later therefore also changes the flag for users who never altered it.
        if (sanitized.showSettingsButton() == ToolbarSettings.defaults().showSettingsButton()) {
            PREFS.remove(KEY_TOOLBAR_SHOW_SETTINGS_BUTTON);
        } else {
            PREFS.putBoolean(KEY_TOOLBAR_SHOW_SETTINGS_BUTTON, sanitized.showSettingsButton());
        }
        // The three contexts are written one after another with separate keys. An exception
        // partway through can leave some contexts updated and others not.
        putToolbarStoredValue(KEY_TOOLBAR_FILES_VISIBLE_COMMANDS, sanitized, AppMenus.MenuContext.FILES);
        putToolbarStoredValue(KEY_TOOLBAR_EDITOR_VISIBLE_COMMANDS, sanitized, AppMenus.MenuContext.EDITOR);
        putToolbarStoredValue(KEY_TOOLBAR_TERMINAL_VISIBLE_COMMANDS, sanitized, AppMenus.MenuContext.TERMINAL);
    }

    /**
     * Serializes one context and compares the string, not the object, with the default's
     * serialization for that same context.
     */
    private static void putToolbarStoredValue(String key, ToolbarSettings toolbarSettings, AppMenus.MenuContext context) {
        String storedValue = toolbarSettings.toStoredValue(context);
        // An exact string match with the default removes the key. A later read then passes "" for
        // that context instead of the serialized default.
        if (storedValue.equals(ToolbarSettings.defaults().toStoredValue(context))) {
            PREFS.remove(key);
            return;
        }
        PREFS.put(key, storedValue);
    }

    /**
     * No-argument form that returns the details-view columns. Tree-view columns need
     * getTreeFilePanelColumnSettings.
     */
    public static FilePanelColumnSettings getFilePanelColumnSettings() {
        return getDetailsFilePanelColumnSettings();
    }

    /**
     * Passes the five details keys and the model defaults to the private reader, which resolves
     * each column on its own.
     */
    public static FilePanelColumnSettings getDetailsFilePanelColumnSettings() {
        FilePanelColumnSettings defaults = FilePanelColumnSettings.defaults();
        return getFilePanelColumnSettings(
            KEY_DETAILS_FILE_PANEL_EXTENSION_COLUMN_VISIBLE,
            KEY_DETAILS_FILE_PANEL_SIZE_COLUMN_VISIBLE,
            KEY_DETAILS_FILE_PANEL_MODIFIED_COLUMN_VISIBLE,
            KEY_DETAILS_FILE_PANEL_ATTRIBUTES_COLUMN_VISIBLE,
            KEY_DETAILS_FILE_PANEL_GIT_COLUMN_VISIBLE,
            defaults
        );
    }

    /**
     * Writes to the details-view keys only. Tree-view columns are unaffected.
     */
    public static void setFilePanelColumnSettings(FilePanelColumnSettings settings) {
        setDetailsFilePanelColumnSettings(settings);
    }

    public static void setDetailsFilePanelColumnSettings(FilePanelColumnSettings settings) {
        setFilePanelColumnSettings(
            settings,
            KEY_DETAILS_FILE_PANEL_EXTENSION_COLUMN_VISIBLE,
            KEY_DETAILS_FILE_PANEL_SIZE_COLUMN_VISIBLE,
            KEY_DETAILS_FILE_PANEL_MODIFIED_COLUMN_VISIBLE,
            KEY_DETAILS_FILE_PANEL_ATTRIBUTES_COLUMN_VISIBLE,
            KEY_DETAILS_FILE_PANEL_GIT_COLUMN_VISIBLE
        );
    }

    /**
     * Same reader as the details view with the tree keys. An unset tree view starts from the same
     * model defaults, not from the details view's saved values.
     */
    public static FilePanelColumnSettings getTreeFilePanelColumnSettings() {
        FilePanelColumnSettings defaults = FilePanelColumnSettings.defaults();
        return getFilePanelColumnSettings(
            KEY_TREE_FILE_PANEL_EXTENSION_COLUMN_VISIBLE,
            KEY_TREE_FILE_PANEL_SIZE_COLUMN_VISIBLE,
            KEY_TREE_FILE_PANEL_MODIFIED_COLUMN_VISIBLE,
            KEY_TREE_FILE_PANEL_ATTRIBUTES_COLUMN_VISIBLE,
            KEY_TREE_FILE_PANEL_GIT_COLUMN_VISIBLE,
            defaults
        );
    }

    /**
     * Writes the five tree keys. The details keys are left untouched.
     */
    public static void setTreeFilePanelColumnSettings(FilePanelColumnSettings settings) {
        setFilePanelColumnSettings(
            settings,
            KEY_TREE_FILE_PANEL_EXTENSION_COLUMN_VISIBLE,
            KEY_TREE_FILE_PANEL_SIZE_COLUMN_VISIBLE,
            KEY_TREE_FILE_PANEL_MODIFIED_COLUMN_VISIBLE,
            KEY_TREE_FILE_PANEL_ATTRIBUTES_COLUMN_VISIBLE,
            KEY_TREE_FILE_PANEL_GIT_COLUMN_VISIBLE
        );
    }

    /**
     * Each column falls back to its own default, so saving only some keys still yields a full
     * record. For example, if only the size key holds false, the other four columns come from
     * defaults.
     */
    private static FilePanelColumnSettings getFilePanelColumnSettings(
        String extensionKey,
        String sizeKey,
        String modifiedKey,
        String attributesKey,
        String gitKey,
        FilePanelColumnSettings defaults
    ) {
        return new FilePanelColumnSettings(
            PREFS.getBoolean(extensionKey, defaults.extension()),
            PREFS.getBoolean(sizeKey, defaults.size()),
            PREFS.getBoolean(modifiedKey, defaults.modified()),
            PREFS.getBoolean(attributesKey, defaults.attributes()),
            PREFS.getBoolean(gitKey, defaults.git())
        );
    }

    /**
     * Shared writer for both views. The caller's key order must match extension, size, modified,
     * attributes, git, or values land under the wrong column.
     */
    private static void setFilePanelColumnSettings(
        FilePanelColumnSettings settings,
        String extensionKey,
        String sizeKey,
        String modifiedKey,
        String attributesKey,
        String gitKey
    ) {
        // Null maps to defaults. All five keys are then written, including values equal to the
        // default, unlike the toolbar setter.
        FilePanelColumnSettings sanitized = settings == null ? FilePanelColumnSettings.defaults() : settings;
        PREFS.putBoolean(extensionKey, sanitized.extension());
        PREFS.putBoolean(sizeKey, sanitized.size());
        PREFS.putBoolean(modifiedKey, sanitized.modified());
        PREFS.putBoolean(attributesKey, sanitized.attributes());
        PREFS.putBoolean(gitKey, sanitized.git());
    }

    /**
     * An absent key becomes "" for ContextMenuSettings.fromStoredValue, the same pattern as
     * shortcuts.
     */
    public static ContextMenuSettings getContextMenuSettings() {
        return ContextMenuSettings.fromStoredValue(PREFS.get(KEY_CONTEXT_MENU_ENABLED_ITEMS, ""));
    }

    /**
     * Null maps to defaults. A blank serialization removes the key, and anything else overwrites
     * it.
     */
    public static void setContextMenuSettings(ContextMenuSettings settings) {
        ContextMenuSettings sanitized = settings == null ? ContextMenuSettings.defaults() : settings;
        String storedValue = sanitized.toStoredValue();
        if (storedValue.isBlank()) {
            PREFS.remove(KEY_CONTEXT_MENU_ENABLED_ITEMS);
            return;
        }
        PREFS.put(KEY_CONTEXT_MENU_ENABLED_ITEMS, storedValue);
    }

    /**
     * Git overlay and git status colouring are separate flags. Each defaults to true and is saved
     * as given.
     */
    public static boolean isGitOverlayEnabled() {
        return PREFS.getBoolean(KEY_GIT_OVERLAY_ENABLED, true);
    }

    public static void setGitOverlayEnabled(boolean gitOverlayEnabled) {
        PREFS.putBoolean(KEY_GIT_OVERLAY_ENABLED, gitOverlayEnabled);
    }

    public static boolean isColorGitStatuses() {
        return PREFS.getBoolean(KEY_COLOR_GIT_STATUSES, true);
    }

    public static void setColorGitStatuses(boolean colorGitStatuses) {
        PREFS.putBoolean(KEY_COLOR_GIT_STATUSES, colorGitStatuses);
    }

    /**
     * Defaults to true when the key is absent.
     */
    public static boolean isActivityCompletionSoundEnabled() {
        return PREFS.getBoolean(KEY_ACTIVITY_COMPLETION_SOUND_ENABLED, true);
    }

    public static void setActivityCompletionSoundEnabled(boolean activityCompletionSoundEnabled) {
        PREFS.putBoolean(KEY_ACTIVITY_COMPLETION_SOUND_ENABLED, activityCompletionSoundEnabled);
    }

    /**
     * Parsing, including the "" case for an absent key, is left to SizeUnitSystem.fromStoredValue.
     */
    public static SizeUnitSystem getSizeUnitSystem() {
        return SizeUnitSystem.fromStoredValue(PREFS.get(KEY_SIZE_UNIT_SYSTEM, ""));
    }

    /**
     * Saves storageValue() rather than the enum name, so the stored form can stay the same if
     * constants are renamed. Null maps to SizeUnitSystem.defaultSystem().
     */
    public static void setSizeUnitSystem(SizeUnitSystem sizeUnitSystem) {
        SizeUnitSystem sanitized = sizeUnitSystem == null ? SizeUnitSystem.defaultSystem() : sizeUnitSystem;
        PREFS.put(KEY_SIZE_UNIT_SYSTEM, sanitized.storageValue());
    }

    /**
     * Defaults to true. The setter below saves whatever boolean it receives.
     */
    public static boolean isAutomaticUpdateChecks() {
        return PREFS.getBoolean(KEY_AUTOMATIC_UPDATE_CHECKS, true);
    }

    public static void setAutomaticUpdateChecks(boolean automaticUpdateChecks) {
        PREFS.putBoolean(KEY_AUTOMATIC_UPDATE_CHECKS, automaticUpdateChecks);
    }

    /**
     * Each of the nine fields falls back on its own to the matching field of
     * TerminalSettings.defaults(). No range checks happen here, so any limits depend on the
     * TerminalSettings constructor.
     */
    public static TerminalSettings getTerminalSettings() {
        TerminalSettings defaults = TerminalSettings.defaults();
        return new TerminalSettings(
            PREFS.get(KEY_TERMINAL_FONT_FAMILY, defaults.fontFamily()),
            PREFS.getInt(KEY_TERMINAL_FONT_SIZE, defaults.fontSize()),
            PREFS.getInt(KEY_TERMINAL_SCROLLBACK_LINES, defaults.scrollbackLines()),
            PREFS.getBoolean(KEY_TERMINAL_COPY_ON_SELECT, defaults.copyOnSelect()),
            PREFS.getBoolean(KEY_TERMINAL_PASTE_ON_MIDDLE_MOUSE_CLICK, defaults.pasteOnMiddleMouseClick()),
            PREFS.getBoolean(KEY_TERMINAL_AUDIBLE_BELL, defaults.audibleBell()),
            PREFS.getBoolean(KEY_TERMINAL_CURSOR_BLINKING, defaults.cursorBlinking()),
            PREFS.getBoolean(KEY_TERMINAL_ALT_SENDS_ESCAPE, defaults.altSendsEscape()),
            PREFS.getBoolean(KEY_TERMINAL_MOUSE_REPORTING, defaults.mouseReporting())
        );
    }

    /**
     * Null maps to defaults, and then all nine keys are written. Even an unchanged value is saved,
     * so later changes to defaults do not affect users who have saved once.
     */
    public static void setTerminalSettings(TerminalSettings terminalSettings) {
        TerminalSettings sanitized = terminalSettings == null ? TerminalSettings.defaults() : terminalSettings;
        PREFS.put(KEY_TERMINAL_FONT_FAMILY, sanitized.fontFamily());
        PREFS.putInt(KEY_TERMINAL_FONT_SIZE, sanitized.fontSize());
        PREFS.putInt(KEY_TERMINAL_SCROLLBACK_LINES, sanitized.scrollbackLines());
        PREFS.putBoolean(KEY_TERMINAL_COPY_ON_SELECT, sanitized.copyOnSelect());
        PREFS.putBoolean(KEY_TERMINAL_PASTE_ON_MIDDLE_MOUSE_CLICK, sanitized.pasteOnMiddleMouseClick());
        PREFS.putBoolean(KEY_TERMINAL_AUDIBLE_BELL, sanitized.audibleBell());
        PREFS.putBoolean(KEY_TERMINAL_CURSOR_BLINKING, sanitized.cursorBlinking());
        PREFS.putBoolean(KEY_TERMINAL_ALT_SENDS_ESCAPE, sanitized.altSendsEscape());
        PREFS.putBoolean(KEY_TERMINAL_MOUSE_REPORTING, sanitized.mouseReporting());
    }

    /**
     * Reads four editor keys, each with its own fallback from EditorSettings.defaults(). Values
     * are passed straight to the constructor.
     */
    public static EditorSettings getEditorSettings() {
        EditorSettings defaults = EditorSettings.defaults();
        return new EditorSettings(
            PREFS.get(KEY_EDITOR_FONT_FAMILY, defaults.fontFamily()),
            PREFS.getInt(KEY_EDITOR_FONT_SIZE, defaults.fontSize()),
            PREFS.getInt(KEY_EDITOR_TAB_SIZE, defaults.tabSize()),
            PREFS.getBoolean(KEY_EDITOR_WORD_WRAP, defaults.wordWrap())
        );
    }

    /**
     * Null maps to defaults. All four editor keys are always written.
     */
    public static void setEditorSettings(EditorSettings editorSettings) {
        EditorSettings sanitized = editorSettings == null ? EditorSettings.defaults() : editorSettings;
        PREFS.put(KEY_EDITOR_FONT_FAMILY, sanitized.fontFamily());
        PREFS.putInt(KEY_EDITOR_FONT_SIZE, sanitized.fontSize());
        PREFS.putInt(KEY_EDITOR_TAB_SIZE, sanitized.tabSize());
        PREFS.putBoolean(KEY_EDITOR_WORD_WRAP, sanitized.wordWrap());
    }

    /**
     * Builds the viewer record from eleven keys. The argument order must match the
     * ViewerUiSettings constructor, because several neighbouring parameters share a type and a
     * swap would compile.
     */
    public static ViewerUiSettings getViewerSettings() {
        ViewerUiSettings defaults = ViewerUiSettings.defaults();
        return new ViewerUiSettings(
            PREFS.get(KEY_VIEWER_FONT_FAMILY, defaults.fontFamily()),
            PREFS.getInt(KEY_VIEWER_FONT_SIZE, defaults.fontSize()),
            PREFS.getBoolean(KEY_VIEWER_TEXT_WRAP, defaults.textWrap()),
            PREFS.getInt(KEY_VIEWER_HEX_BYTES_PER_ROW, defaults.hexBytesPerRow()),
            PREFS.getInt(KEY_VIEWER_PAGE_KILOBYTES, defaults.pageKilobytes()),
            PREFS.getBoolean(KEY_VIEWER_SHOW_HEX_TEXT_COLUMN, defaults.showHexTextColumn()),
            PREFS.getBoolean(KEY_VIEWER_SHOW_IMAGE_METADATA, defaults.showImageMetadata()),
            PREFS.getInt(KEY_VIEWER_AUDIO_VOLUME, defaults.audioVolume()),
            PREFS.getBoolean(KEY_VIEWER_AUDIO_AUTO_NEXT, defaults.audioAutoNext()),
            PREFS.getBoolean(KEY_VIEWER_AUDIO_WRAP_TO_FIRST, defaults.audioWrapToFirst()),
            PREFS.getBoolean(KEY_VIEWER_AUDIO_SPECTRUM_ENABLED, defaults.audioSpectrumEnabled())
        );
    }

    /**
     * Null maps to defaults, then every viewer key is written in the same field order the getter
     * reads.
     */
    public static void setViewerSettings(ViewerUiSettings viewerSettings) {
        ViewerUiSettings sanitized = viewerSettings == null ? ViewerUiSettings.defaults() : viewerSettings;
        PREFS.put(KEY_VIEWER_FONT_FAMILY, sanitized.fontFamily());
        PREFS.putInt(KEY_VIEWER_FONT_SIZE, sanitized.fontSize());
        PREFS.putBoolean(KEY_VIEWER_TEXT_WRAP, sanitized.textWrap());
        PREFS.putInt(KEY_VIEWER_HEX_BYTES_PER_ROW, sanitized.hexBytesPerRow());
        PREFS.putInt(KEY_VIEWER_PAGE_KILOBYTES, sanitized.pageKilobytes());
        PREFS.putBoolean(KEY_VIEWER_SHOW_HEX_TEXT_COLUMN, sanitized.showHexTextColumn());
        PREFS.putBoolean(KEY_VIEWER_SHOW_IMAGE_METADATA, sanitized.showImageMetadata());
        PREFS.putInt(KEY_VIEWER_AUDIO_VOLUME, sanitized.audioVolume());
        PREFS.putBoolean(KEY_VIEWER_AUDIO_AUTO_NEXT, sanitized.audioAutoNext());
        PREFS.putBoolean(KEY_VIEWER_AUDIO_WRAP_TO_FIRST, sanitized.audioWrapToFirst());
        PREFS.putBoolean(KEY_VIEWER_AUDIO_SPECTRUM_ENABLED, sanitized.audioSpectrumEnabled());
    }

    /**
     * -1 means "no saved width". A stored 0 or negative value is also reported as -1, while 120 is
     * returned unchanged.
     */
    public static int getFilePanelExtensionColumnWidth() {
        int stored = PREFS.getInt(KEY_FILE_PANEL_EXTENSION_COLUMN_WIDTH, -1);
        return stored > 0 ? stored : -1;
    }

    /**
     * Zero or negative widths clear the key instead of being stored. A call with -1, for example,
     * resets the column to the unsaved state.
     */
    public static void setFilePanelExtensionColumnWidth(int width) {
        if (width <= 0) {
            PREFS.remove(KEY_FILE_PANEL_EXTENSION_COLUMN_WIDTH);
            return;
        }
        PREFS.putInt(KEY_FILE_PANEL_EXTENSION_COLUMN_WIDTH, width);
    }
}
