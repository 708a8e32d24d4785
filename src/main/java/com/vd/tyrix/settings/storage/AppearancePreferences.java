/*
 * Maps appearance settings onto flat string keys in the shared PREFS store and back. Light and
 * dark profiles each get their own key prefix, and layout values sit under one shared prefix.
 * Reading builds a full AppearanceSettings per profile by fetching each key with the theme default
 * as fallback, so absent keys resolve to the current defaults. Writing stores each layout value
 * outright but passes each color through putOverride, which removes the key when the color is null
 * or equals its default ignoring case, so only differences stay stored. Two color groups are
 * mapped by reflection over all-String records, with key suffixes derived from component names,
 * and storedKeys lists the key names for both profiles and two legacy prefixes.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.app.theme.ThemeDefaultsResolver;
import com.vd.tyrix.settings.model.AppearanceProfiles;
import com.vd.tyrix.settings.model.AppearanceSettings;
import com.vd.tyrix.settings.model.ApplicationColors;
import com.vd.tyrix.settings.model.ChromeColors;
import com.vd.tyrix.settings.model.EditorColorSettings;
import com.vd.tyrix.settings.model.FilePanelColors;
import com.vd.tyrix.settings.model.FilePanelDividerColors;
import com.vd.tyrix.settings.model.MarkdownViewerColors;
import com.vd.tyrix.settings.model.SwingComponentColors;
import com.vd.tyrix.settings.model.TabStripColors;
import com.vd.tyrix.settings.model.TerminalColors;
import com.vd.tyrix.settings.model.UiThemeMode;
import com.vd.tyrix.settings.model.ViewerColors;

import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;

import static com.vd.tyrix.settings.storage.PreferenceStore.PREFS;

/**
 * Appearance settings storage. Layout values are shared between profiles; colors are persisted per light and
 * dark profile as overrides of the theme defaults. Reads resolve missing values from the theme defaults; color
 * writes store only values that differ from those defaults.
 */
public final class AppearancePreferences {

    /**
     * Prefix of the layout keys that both profiles read and write, giving keys such as
     * appearance.font_size. The profile prefixes begin with the same text, but no suffix in this
     * class starts with light., dark. or mac_, so a shared key cannot collide with a profile key.
     */
    private static final String PREFIX_SHARED = "appearance.";
    /**
     * Prefix for light-profile color overrides. key() appends a suffix directly, so terminal_red
     * becomes appearance.light.terminal_red. keysForPrefix also lists the layout suffixes under
     * this prefix, although reads and writes use PREFIX_SHARED for them.
     */
    private static final String PREFIX_LIGHT = "appearance.light.";
    /**
     * Dark counterpart of PREFIX_LIGHT. The same suffixes are stored under it, so the two profiles
     * keep separate overrides of the same fields.
     */
    private static final String PREFIX_DARK = "appearance.dark.";
    /**
     * Within this class the two legacy prefixes appear only in storedKeys. Nothing here reads or
     * writes values under them; they only add their key names to the list that storedKeys returns.
     */
    private static final String PREFIX_LEGACY_MAC_LIGHT = "appearance.mac_light.";
    private static final String PREFIX_LEGACY_MAC_DARK = "appearance.mac_dark.";
    /**
     * The layout suffixes from here through SUFFIX_FILE_PANEL_HEADER_HEIGHT, plus
     * SUFFIX_TIMESTAMP_PATTERN, are combined only with PREFIX_SHARED when reading or writing, so
     * one stored value serves both profiles. Sizes and metrics go through getInt and putInt; font
     * families and the pattern are strings.
     */
    private static final String SUFFIX_FONT_FAMILY = "font_family";
    private static final String SUFFIX_FONT_SIZE = "font_size";
    private static final String SUFFIX_EDITOR_FONT_FAMILY = "editor_font_family";
    private static final String SUFFIX_EDITOR_FONT_SIZE = "editor_font_size";
    private static final String SUFFIX_VIEWER_FONT_FAMILY = "viewer_font_family";
    private static final String SUFFIX_VIEWER_FONT_SIZE = "viewer_font_size";
    private static final String SUFFIX_TERMINAL_FONT_FAMILY = "terminal_font_family";
    private static final String SUFFIX_TERMINAL_FONT_SIZE = "terminal_font_size";
    private static final String SUFFIX_FILE_PANEL_ROW_HEIGHT = "file_panel_row_height";
    private static final String SUFFIX_SCROLL_BAR_WIDTH = "scroll_bar_width";
    private static final String SUFFIX_FILE_PANEL_HEADER_HEIGHT = "file_panel_header_height";
    /**
     * File-panel color suffixes. Together with the header, path-bar and status-bar suffixes
     * further down, they back the fourteen positional FilePanelColors values, read and written
     * under the profile prefix.
     */
    private static final String SUFFIX_FILE_PANEL_BACKGROUND = "file_panel_background";
    private static final String SUFFIX_FILE_PANEL_FOREGROUND = "file_panel_foreground";
    private static final String SUFFIX_FILE_PANEL_BORDER_COLOR = "file_panel_border_color";
    private static final String SUFFIX_EXPLICIT_SELECTION_BACKGROUND = "explicit_selection_background";
    private static final String SUFFIX_EXPLICIT_SELECTION_FOREGROUND = "explicit_selection_foreground";
    private static final String SUFFIX_CURRENT_ROW_BACKGROUND = "current_row_background";
    private static final String SUFFIX_CURRENT_ROW_FOREGROUND = "current_row_foreground";
    /**
     * Although it sits among the file-panel color suffixes, the timestamp pattern is a layout
     * value. It is read and written under PREFIX_SHARED with the fonts and metrics, not per
     * profile.
     */
    private static final String SUFFIX_TIMESTAMP_PATTERN = "file_timestamp_pattern";
    private static final String SUFFIX_FILE_PANEL_HEADER_SEPARATOR_COLOR = "file_panel_header_separator_color";
    private static final String SUFFIX_FILE_PANEL_HEADER_BACKGROUND = "file_panel_header_background";
    private static final String SUFFIX_FILE_PANEL_HEADER_FOREGROUND = "file_panel_header_foreground";
    private static final String SUFFIX_FILE_PANEL_PATH_BAR_BACKGROUND = "file_panel_path_bar_background";
    private static final String SUFFIX_FILE_PANEL_PATH_BAR_FOREGROUND = "file_panel_path_bar_foreground";
    private static final String SUFFIX_FILE_PANEL_STATUS_BAR_BACKGROUND = "file_panel_status_bar_background";
    private static final String SUFFIX_FILE_PANEL_STATUS_BAR_FOREGROUND = "file_panel_status_bar_foreground";
    private static final String SUFFIX_FILE_PANEL_DIVIDER_BACKGROUND = "file_panel_divider_background";
    /**
     * Application color suffixes. Each one is used in getApplicationColors, setApplicationColors
     * and keysForPrefix, so a new field needs its suffix in all three. The string itself is the
     * stored key: renaming it makes reads fall back to the default for values saved under the old
     * name.
     */
    private static final String SUFFIX_APPLICATION_PANEL_BACKGROUND = "application_panel_background";
    private static final String SUFFIX_APPLICATION_LABEL_FOREGROUND = "application_label_foreground";
    private static final String SUFFIX_APPLICATION_DISABLED_FOREGROUND = "application_disabled_foreground";
    private static final String SUFFIX_APPLICATION_BORDER_COLOR = "application_border_color";
    private static final String SUFFIX_APPLICATION_SEPARATOR_COLOR = "application_separator_color";
    private static final String SUFFIX_APPLICATION_TOOLBAR_BACKGROUND = "application_toolbar_background";
    private static final String SUFFIX_APPLICATION_TOOLBAR_FOREGROUND = "application_toolbar_foreground";
    private static final String SUFFIX_APPLICATION_BUTTON_BACKGROUND = "application_button_background";
    private static final String SUFFIX_APPLICATION_BUTTON_FOREGROUND = "application_button_foreground";
    private static final String SUFFIX_APPLICATION_INPUT_BACKGROUND = "application_input_background";
    private static final String SUFFIX_APPLICATION_INPUT_FOREGROUND = "application_input_foreground";
    private static final String SUFFIX_APPLICATION_SELECTION_BACKGROUND = "application_selection_background";
    private static final String SUFFIX_APPLICATION_SELECTION_FOREGROUND = "application_selection_foreground";
    private static final String SUFFIX_APPLICATION_TOOLBAR_SELECTED_ICON = "application_toolbar_selected_icon";
    private static final String SUFFIX_APPLICATION_ACTIVITY_RUNNING_BADGE = "application_activity_running_badge";
    private static final String SUFFIX_APPLICATION_ACTIVITY_COMPLETED_BADGE = "application_activity_completed_badge";
    private static final String SUFFIX_APPLICATION_ACTIVITY_WARNING_BADGE = "application_activity_warning_badge";
    private static final String SUFFIX_APPLICATION_ACTIVITY_ERROR_BADGE = "application_activity_error_badge";
    private static final String SUFFIX_APPLICATION_ACTIVITY_PAUSED_BADGE = "application_activity_paused_badge";
    private static final String SUFFIX_APPLICATION_GIT_UNTRACKED_STATUS = "application_git_untracked_status";
    private static final String SUFFIX_APPLICATION_GIT_IGNORED_STATUS = "application_git_ignored_status";
    private static final String SUFFIX_APPLICATION_GIT_CLEAN_STATUS = "application_git_clean_status";
    private static final String SUFFIX_APPLICATION_GIT_MODIFIED_STATUS = "application_git_modified_status";
    private static final String SUFFIX_APPLICATION_GIT_STAGED_STATUS = "application_git_staged_status";
    private static final String SUFFIX_APPLICATION_GIT_PARTIALLY_STAGED_STATUS =
        "application_git_partially_staged_status";
    private static final String SUFFIX_APPLICATION_GIT_DELETED_STATUS = "application_git_deleted_status";
    private static final String SUFFIX_APPLICATION_GIT_CONFLICTED_STATUS = "application_git_conflicted_status";
    private static final String SUFFIX_APPLICATION_DIFF_FILE_HEADER = "application_diff_file_header";
    private static final String SUFFIX_APPLICATION_DIFF_HUNK_HEADER = "application_diff_hunk_header";
    private static final String SUFFIX_APPLICATION_DIFF_ADDED_LINE = "application_diff_added_line";
    private static final String SUFFIX_APPLICATION_DIFF_REMOVED_LINE = "application_diff_removed_line";
    private static final String SUFFIX_APPLICATION_DIFF_CHANGED_LINE = "application_diff_changed_line";
    private static final String SUFFIX_APPLICATION_GIT_GRAPH_LANE_1 = "application_git_graph_lane_1";
    private static final String SUFFIX_APPLICATION_GIT_GRAPH_LANE_2 = "application_git_graph_lane_2";
    private static final String SUFFIX_APPLICATION_GIT_GRAPH_LANE_3 = "application_git_graph_lane_3";
    private static final String SUFFIX_APPLICATION_GIT_GRAPH_LANE_4 = "application_git_graph_lane_4";
    private static final String SUFFIX_APPLICATION_GIT_GRAPH_LANE_5 = "application_git_graph_lane_5";
    private static final String SUFFIX_APPLICATION_VALIDATION_ERROR_TEXT = "application_validation_error_text";
    /**
     * Second-level prefix for SwingComponentColors keys. Their suffixes are not constants:
     * recordSuffix appends the snake-case form of each component name. A component named
     * selectedContentsHex would map to appearance.dark.swing_component_selected_contents.
     */
    private static final String PREFIX_SWING_COMPONENT_COLOR = "swing_component_";
    /**
     * Same scheme for MarkdownViewerColors. Renaming a component of either record changes its
     * derived key, so values saved under the old key are no longer read.
     */
    private static final String PREFIX_MARKDOWN_VIEWER_COLOR = "markdown_viewer_";
    /**
     * Tab-strip suffixes back the four TabStripColors values, in the constructor order background,
     * foreground, selection background, border.
     */
    private static final String SUFFIX_TAB_STRIP_BACKGROUND = "tab_strip_background";
    private static final String SUFFIX_TAB_STRIP_FOREGROUND = "tab_strip_foreground";
    private static final String SUFFIX_TAB_STRIP_SELECTION_BACKGROUND = "tab_strip_selection_background";
    private static final String SUFFIX_TAB_STRIP_BORDER_COLOR = "tab_strip_border_color";
    /**
     * Chrome suffixes back the three ChromeColors values: background, foreground and separator.
     */
    private static final String SUFFIX_CHROME_BACKGROUND = "chrome_background";
    private static final String SUFFIX_CHROME_FOREGROUND = "chrome_foreground";
    private static final String SUFFIX_CHROME_SEPARATOR = "chrome_separator";
    /**
     * Viewer suffixes map to the twelve positional ViewerColors arguments, declared in the same
     * order here and in getViewerColors.
     */
    private static final String SUFFIX_VIEWER_BACKGROUND = "viewer_background";
    private static final String SUFFIX_VIEWER_FOREGROUND = "viewer_foreground";
    private static final String SUFFIX_VIEWER_SELECTION_BACKGROUND = "viewer_selection_background";
    private static final String SUFFIX_VIEWER_SELECTION_FOREGROUND = "viewer_selection_foreground";
    private static final String SUFFIX_VIEWER_SEARCH_RESULT_BACKGROUND = "viewer_search_result_background";
    private static final String SUFFIX_VIEWER_TOOLBAR_BACKGROUND = "viewer_toolbar_background";
    private static final String SUFFIX_VIEWER_TOOLBAR_FOREGROUND = "viewer_toolbar_foreground";
    private static final String SUFFIX_VIEWER_FOOTER_BACKGROUND = "viewer_footer_background";
    private static final String SUFFIX_VIEWER_FOOTER_FOREGROUND = "viewer_footer_foreground";
    private static final String SUFFIX_VIEWER_SPECTRUM_NORMAL_LED = "viewer_spectrum_normal_led";
    private static final String SUFFIX_VIEWER_SPECTRUM_WARNING_LED = "viewer_spectrum_warning_led";
    private static final String SUFFIX_VIEWER_SPECTRUM_PEAK_LED = "viewer_spectrum_peak_led";
    /**
     * Terminal suffixes: six interface colors, then eight normal and eight bright palette entries,
     * matching the 22 positional TerminalColors arguments.
     */
    private static final String SUFFIX_TERMINAL_BACKGROUND = "terminal_background";
    private static final String SUFFIX_TERMINAL_FOREGROUND = "terminal_foreground";
    private static final String SUFFIX_TERMINAL_CURSOR = "terminal_cursor";
    private static final String SUFFIX_TERMINAL_SELECTION_BACKGROUND = "terminal_selection_background";
    private static final String SUFFIX_TERMINAL_SELECTION_FOREGROUND = "terminal_selection_foreground";
    private static final String SUFFIX_TERMINAL_HYPERLINK = "terminal_hyperlink";
    private static final String SUFFIX_TERMINAL_BLACK = "terminal_black";
    private static final String SUFFIX_TERMINAL_RED = "terminal_red";
    private static final String SUFFIX_TERMINAL_GREEN = "terminal_green";
    private static final String SUFFIX_TERMINAL_YELLOW = "terminal_yellow";
    private static final String SUFFIX_TERMINAL_BLUE = "terminal_blue";
    private static final String SUFFIX_TERMINAL_MAGENTA = "terminal_magenta";
    private static final String SUFFIX_TERMINAL_CYAN = "terminal_cyan";
    private static final String SUFFIX_TERMINAL_WHITE = "terminal_white";
    private static final String SUFFIX_TERMINAL_BRIGHT_BLACK = "terminal_bright_black";
    private static final String SUFFIX_TERMINAL_BRIGHT_RED = "terminal_bright_red";
    private static final String SUFFIX_TERMINAL_BRIGHT_GREEN = "terminal_bright_green";
    private static final String SUFFIX_TERMINAL_BRIGHT_YELLOW = "terminal_bright_yellow";
    private static final String SUFFIX_TERMINAL_BRIGHT_BLUE = "terminal_bright_blue";
    private static final String SUFFIX_TERMINAL_BRIGHT_MAGENTA = "terminal_bright_magenta";
    private static final String SUFFIX_TERMINAL_BRIGHT_CYAN = "terminal_bright_cyan";
    private static final String SUFFIX_TERMINAL_BRIGHT_WHITE = "terminal_bright_white";
    /**
     * Editor suffixes cover sixteen surface, gutter, highlight, bracket, tab-line and hyperlink
     * colors, then twelve token colors. Together they are the 28 positional EditorColorSettings
     * arguments.
     */
    private static final String SUFFIX_EDITOR_BACKGROUND = "editor_background";
    private static final String SUFFIX_EDITOR_FOREGROUND = "editor_foreground";
    private static final String SUFFIX_EDITOR_CARET_FOREGROUND = "editor_caret_foreground";
    private static final String SUFFIX_EDITOR_SELECTION_BACKGROUND = "editor_selection_background";
    private static final String SUFFIX_EDITOR_SELECTION_FOREGROUND = "editor_selection_foreground";
    private static final String SUFFIX_EDITOR_CURRENT_LINE_BACKGROUND = "editor_current_line_background";
    private static final String SUFFIX_EDITOR_GUTTER_BACKGROUND = "editor_gutter_background";
    private static final String SUFFIX_EDITOR_GUTTER_FOREGROUND = "editor_gutter_foreground";
    private static final String SUFFIX_EDITOR_GUTTER_CURRENT_LINE_FOREGROUND =
        "editor_gutter_current_line_foreground";
    private static final String SUFFIX_EDITOR_GUTTER_BORDER = "editor_gutter_border";
    private static final String SUFFIX_EDITOR_MARK_ALL_BACKGROUND = "editor_mark_all_background";
    private static final String SUFFIX_EDITOR_MARK_OCCURRENCE_BACKGROUND = "editor_mark_occurrence_background";
    private static final String SUFFIX_EDITOR_MATCHED_BRACKET_BACKGROUND = "editor_matched_bracket_background";
    private static final String SUFFIX_EDITOR_MATCHED_BRACKET_BORDER = "editor_matched_bracket_border";
    private static final String SUFFIX_EDITOR_TAB_LINE = "editor_tab_line";
    private static final String SUFFIX_EDITOR_HYPERLINK = "editor_hyperlink";
    private static final String SUFFIX_EDITOR_TOKEN_COMMENT = "editor_token_comment";
    private static final String SUFFIX_EDITOR_TOKEN_KEYWORD = "editor_token_keyword";
    private static final String SUFFIX_EDITOR_TOKEN_FUNCTION = "editor_token_function";
    private static final String SUFFIX_EDITOR_TOKEN_STRING = "editor_token_string";
    private static final String SUFFIX_EDITOR_TOKEN_NUMBER = "editor_token_number";
    private static final String SUFFIX_EDITOR_TOKEN_TYPE = "editor_token_type";
    private static final String SUFFIX_EDITOR_TOKEN_VARIABLE = "editor_token_variable";
    private static final String SUFFIX_EDITOR_TOKEN_ANNOTATION = "editor_token_annotation";
    private static final String SUFFIX_EDITOR_TOKEN_REGEX = "editor_token_regex";
    private static final String SUFFIX_EDITOR_TOKEN_PREPROCESSOR = "editor_token_preprocessor";
    private static final String SUFFIX_EDITOR_TOKEN_MARKUP = "editor_token_markup";
    private static final String SUFFIX_EDITOR_TOKEN_ERROR = "editor_token_error";

    /**
     * Private so that the class is used only through its static methods.
     */
    private AppearancePreferences() {}

    /**
     * Returns every appearance preference key that belongs to the persisted appearance
     * section, including the legacy profile prefixes.
     *
     * @return the appearance keys
     */
    static List<String> storedKeys() {
        // storedKeys is package-private and is not called within this class. It builds a new
        // mutable list on each call by copying the lists from the helpers below.
        List<String> keys = new ArrayList<>();
        // layoutKeysForPrefix lists exactly the twelve shared keys that getAppearanceSettings and
        // setSharedAppearanceSettings use.
        keys.addAll(layoutKeysForPrefix(PREFIX_SHARED));
        // keysForPrefix also lists the layout suffixes under each profile prefix. The result
        // therefore holds keys such as appearance.light.font_size, which this class neither reads
        // nor writes, besides every profile key it does touch.
        keys.addAll(keysForPrefix(PREFIX_LIGHT));
        keys.addAll(keysForPrefix(PREFIX_DARK));
        // The legacy mac_light and mac_dark prefixes get the same full key set, including the
        // reflective Swing and Markdown keys, so their names appear in the list although nothing
        // here stores under them.
        keys.addAll(keysForPrefix(PREFIX_LEGACY_MAC_LIGHT));
        keys.addAll(keysForPrefix(PREFIX_LEGACY_MAC_DARK));
        return keys;
    }

    /**
     * Returns persisted appearance settings independently for the light and dark macOS modes. Unstored values
     * resolve from the corresponding default palette.
     *
     * @return appearance settings for each profile
     */
    public static AppearanceProfiles getAppearanceProfiles() {
        // Each call builds a fresh ThemeDefaultsResolver, so this class caches no defaults between
        // calls.
        return getAppearanceProfiles(new ThemeDefaultsResolver());
    }

    /**
     * Returns persisted appearance profiles relative to the given defaults resolver.
     *
     * @param defaultsResolver the resolver supplying default profiles, or null for a new resolver
     * @return appearance profiles with unstored values resolved from that resolver
     */
    static AppearanceProfiles getAppearanceProfiles(ThemeDefaultsResolver defaultsResolver) {
        // A null resolver is replaced rather than rejected, which gives the same result as the
        // public no-argument overload.
        final ThemeDefaultsResolver effectiveResolver =
            (defaultsResolver == null) ? new ThemeDefaultsResolver() : defaultsResolver;
        // Defaults are fetched once and split: macLight() seeds the light read and macDark() the
        // dark one. A key missing in one profile therefore falls back to that profile's own
        // default.
        final AppearanceProfiles defaults = effectiveResolver.defaultProfiles();
        // Constructor order is light, then dark. Both reads share the layout keys, so the two
        // settings can differ only in colors, and in layout values when a layout key is absent and
        // the two profile defaults differ.
        return new AppearanceProfiles(
            getAppearanceSettings(PREFIX_LIGHT, defaults.macLight()),
            getAppearanceSettings(PREFIX_DARK, defaults.macDark())
        );
    }

    /**
     * Saves macOS light and dark appearance settings independently.
     *
     * @param appearanceProfiles the appearance profiles
     */
    public static void setAppearanceProfiles(AppearanceProfiles appearanceProfiles) {
        // Passes PLATFORM_DEFAULT with platformDark false to pick which profile supplies the
        // shared layout values. The color overrides of both profiles are written either way.
        setAppearanceProfiles(appearanceProfiles, UiThemeMode.PLATFORM_DEFAULT, false);
    }

    /**
     * Saves the shared layout values taken from the profile selected by the UI theme mode, and the color
     * overrides of both the light and the dark profile.
     *
     * @param appearanceProfiles appearance settings saved from the current UI controls
     * @param uiThemeMode the effective UI mode represented by the saved controls
     * @param platformDark whether the platform appearance is currently dark
     */
    public static void setAppearanceProfiles(AppearanceProfiles appearanceProfiles,
                                             UiThemeMode uiThemeMode,
                                             boolean platformDark) {
        // A null argument is replaced with the default profiles of a new resolver, so the save
        // writes theme defaults instead of dereferencing null.
        final AppearanceProfiles sanitizedProfiles = (appearanceProfiles == null)
            ? new ThemeDefaultsResolver().defaultProfiles()
            : appearanceProfiles;
        // Overrides are measured against a new resolver's defaults, not against a resolver given
        // to the package-private getAppearanceProfiles overload. Reading back with these same
        // defaults reproduces the saved colors, because removed keys resolve to exactly these
        // defaults.
        final AppearanceProfiles defaults = new ThemeDefaultsResolver().defaultProfiles();
        // Shared layout values come from one profile only, the one chosen by forUiThemeMode.
        // Layout values held in the other profile are not written anywhere.
        setSharedAppearanceSettings(sanitizedProfiles.forUiThemeMode(uiThemeMode, platformDark));
        // Light and dark overrides are written separately, each compared with its own default
        // profile. A color that equals the light default but not the dark one is removed under the
        // light prefix and stored under the dark prefix.
        setAppearanceColorOverrides(PREFIX_LIGHT, sanitizedProfiles.macLight(), defaults.macLight());
        setAppearanceColorOverrides(PREFIX_DARK, sanitizedProfiles.macDark(), defaults.macDark());
    }

    /**
     * Reads all appearance settings for a specific profile, including shared layout metrics.
     *
     * @param prefix the preference key family prefix
     * @param defaults the profile defaults used when a value is not stored
     * @return a complete appearance settings snapshot
     */
    private static AppearanceSettings getAppearanceSettings(String prefix, AppearanceSettings defaults) {
        // A null defaults argument falls back to AppearanceSettings.defaults(), which then
        // supplies every layout fallback and every color group passed on below.
        final AppearanceSettings sanitizedDefaults = (defaults == null) ? AppearanceSettings.defaults() : defaults;
        // Arguments are positional, so the order of these reads must match the AppearanceSettings
        // constructor. The first twelve read the shared keys whatever the prefix, with this
        // profile's values only as fallback; the color groups after them use the profile prefix.
        return new AppearanceSettings(
            PREFS.get(key(PREFIX_SHARED, SUFFIX_FONT_FAMILY), sanitizedDefaults.fontFamily()),
            PREFS.getInt(key(PREFIX_SHARED, SUFFIX_FONT_SIZE), sanitizedDefaults.fontSize()),
            PREFS.get(key(PREFIX_SHARED, SUFFIX_EDITOR_FONT_FAMILY), sanitizedDefaults.editorFontFamily()),
            PREFS.getInt(key(PREFIX_SHARED, SUFFIX_EDITOR_FONT_SIZE), sanitizedDefaults.editorFontSize()),
            PREFS.get(key(PREFIX_SHARED, SUFFIX_VIEWER_FONT_FAMILY), sanitizedDefaults.viewerFontFamily()),
            PREFS.getInt(key(PREFIX_SHARED, SUFFIX_VIEWER_FONT_SIZE), sanitizedDefaults.viewerFontSize()),
            PREFS.get(key(PREFIX_SHARED, SUFFIX_TERMINAL_FONT_FAMILY), sanitizedDefaults.terminalFontFamily()),
            PREFS.getInt(key(PREFIX_SHARED, SUFFIX_TERMINAL_FONT_SIZE), sanitizedDefaults.terminalFontSize()),
            PREFS.getInt(key(PREFIX_SHARED, SUFFIX_FILE_PANEL_ROW_HEIGHT), sanitizedDefaults.filePanelRowHeight()),
            PREFS.getInt(key(PREFIX_SHARED, SUFFIX_SCROLL_BAR_WIDTH), sanitizedDefaults.scrollBarWidth()),
            PREFS.getInt(key(PREFIX_SHARED, SUFFIX_FILE_PANEL_HEADER_HEIGHT), sanitizedDefaults.filePanelHeaderHeight()),
            PREFS.get(key(PREFIX_SHARED, SUFFIX_TIMESTAMP_PATTERN), sanitizedDefaults.timestampPattern()),
            getApplicationColors(prefix, sanitizedDefaults.applicationColors()),
            getSwingComponentColors(prefix, sanitizedDefaults.swingComponentColors()),
            getTabStripColors(prefix, sanitizedDefaults.tabStripColors()),
            getChromeColors(prefix, sanitizedDefaults.chromeColors()),
            getFilePanelColors(prefix, sanitizedDefaults.filePanelColors()),
            getFilePanelDividerColors(prefix, sanitizedDefaults.filePanelDividerColors()),
            getEditorColorSettings(prefix, sanitizedDefaults.editorColors()),
            getViewerColors(prefix, sanitizedDefaults.viewerColors()),
            getMarkdownViewerColors(prefix, sanitizedDefaults.markdownViewerColors()),
            getTerminalColors(prefix, sanitizedDefaults.terminalColors())
        );
    }

    /**
     * Writes the shared layout values that apply to every profile.
     *
     * @param settings the current shared layout values
     */
    private static void setSharedAppearanceSettings(AppearanceSettings settings) {
        // A null argument writes the layout values of AppearanceSettings.defaults().
        final AppearanceSettings sanitized = (settings == null) ? AppearanceSettings.defaults() : settings;
        // Layout values are put unconditionally, not through putOverride. After a save they stay
        // stored, and later reads no longer pick up changes to the theme's layout defaults.
        PREFS.put(key(PREFIX_SHARED, SUFFIX_FONT_FAMILY), sanitized.fontFamily());
        PREFS.putInt(key(PREFIX_SHARED, SUFFIX_FONT_SIZE), sanitized.fontSize());
        PREFS.put(key(PREFIX_SHARED, SUFFIX_EDITOR_FONT_FAMILY), sanitized.editorFontFamily());
        PREFS.putInt(key(PREFIX_SHARED, SUFFIX_EDITOR_FONT_SIZE), sanitized.editorFontSize());
        PREFS.put(key(PREFIX_SHARED, SUFFIX_VIEWER_FONT_FAMILY), sanitized.viewerFontFamily());
        PREFS.putInt(key(PREFIX_SHARED, SUFFIX_VIEWER_FONT_SIZE), sanitized.viewerFontSize());
        PREFS.put(key(PREFIX_SHARED, SUFFIX_TERMINAL_FONT_FAMILY), sanitized.terminalFontFamily());
        PREFS.putInt(key(PREFIX_SHARED, SUFFIX_TERMINAL_FONT_SIZE), sanitized.terminalFontSize());
        PREFS.putInt(key(PREFIX_SHARED, SUFFIX_FILE_PANEL_ROW_HEIGHT), sanitized.filePanelRowHeight());
        PREFS.putInt(key(PREFIX_SHARED, SUFFIX_SCROLL_BAR_WIDTH), sanitized.scrollBarWidth());
        PREFS.putInt(key(PREFIX_SHARED, SUFFIX_FILE_PANEL_HEADER_HEIGHT), sanitized.filePanelHeaderHeight());
        PREFS.put(key(PREFIX_SHARED, SUFFIX_TIMESTAMP_PATTERN), sanitized.timestampPattern());
    }

    /**
     * Writes one profile's color groups under the given prefix, pairing each group of settings
     * with the same group of defaults. Layout values are left to setSharedAppearanceSettings.
     */
    private static void setAppearanceColorOverrides(String prefix, AppearanceSettings settings,
                                                    AppearanceSettings defaults) {
        // Null settings or defaults become AppearanceSettings.defaults(). A group accessor that
        // still returns null is handled by that group's writer, which substitutes its own
        // fallback.
        final AppearanceSettings sanitized = (settings == null) ? AppearanceSettings.defaults() : settings;
        final AppearanceSettings sanitizedDefaults =
            (defaults == null) ? AppearanceSettings.defaults() : defaults;
        // The groups write disjoint keys, since no two suffixes, hand-written or derived,
        // coincide. Their order here does not change the stored result.
        setApplicationColors(prefix, sanitized.applicationColors(), sanitizedDefaults.applicationColors());
        setSwingComponentColors(prefix, sanitized.swingComponentColors(), sanitizedDefaults.swingComponentColors());
        setTabStripColors(prefix, sanitized.tabStripColors(), sanitizedDefaults.tabStripColors());
        setChromeColors(prefix, sanitized.chromeColors(), sanitizedDefaults.chromeColors());
        setFilePanelColors(prefix, sanitized.filePanelColors(), sanitizedDefaults.filePanelColors());
        setFilePanelDividerColors(prefix, sanitized.filePanelDividerColors(),
            sanitizedDefaults.filePanelDividerColors());
        setEditorColorSettings(prefix, sanitized.editorColors(), sanitizedDefaults.editorColors());
        setViewerColors(prefix, sanitized.viewerColors(), sanitizedDefaults.viewerColors());
        setMarkdownViewerColors(prefix, sanitized.markdownViewerColors(),
            sanitizedDefaults.markdownViewerColors());
        setTerminalColors(prefix, sanitized.terminalColors(), sanitizedDefaults.terminalColors());
    }

    /**
     * Reads one profile's application colors. Each key is looked up under the profile prefix and,
     * when absent, takes the matching field of the defaults.
     */
    private static ApplicationColors getApplicationColors(String prefix, ApplicationColors defaults) {
        // A null defaults group falls back to darkDefaults() whichever prefix is read, the light
        // one included.
        final ApplicationColors sanitized =
            (defaults == null) ? ApplicationColors.darkDefaults() : defaults;
        // The 38 values are positional and all strings, so this order must match the
        // ApplicationColors constructor exactly. Swapping two lines would still compile and would
        // exchange two colors.
        return new ApplicationColors(
            PREFS.get(key(prefix, SUFFIX_APPLICATION_PANEL_BACKGROUND), sanitized.panelBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_LABEL_FOREGROUND), sanitized.labelForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_DISABLED_FOREGROUND), sanitized.disabledForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_BORDER_COLOR), sanitized.borderColorHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_SEPARATOR_COLOR), sanitized.separatorColorHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_TOOLBAR_BACKGROUND), sanitized.toolbarBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_TOOLBAR_FOREGROUND), sanitized.toolbarForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_BUTTON_BACKGROUND), sanitized.buttonBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_BUTTON_FOREGROUND), sanitized.buttonForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_INPUT_BACKGROUND), sanitized.inputBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_INPUT_FOREGROUND), sanitized.inputForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_SELECTION_BACKGROUND),
                sanitized.selectionBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_SELECTION_FOREGROUND),
                sanitized.selectionForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_TOOLBAR_SELECTED_ICON),
                sanitized.toolbarSelectedIconHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_ACTIVITY_RUNNING_BADGE),
                sanitized.activityRunningBadgeHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_ACTIVITY_COMPLETED_BADGE),
                sanitized.activityCompletedBadgeHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_ACTIVITY_WARNING_BADGE),
                sanitized.activityWarningBadgeHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_ACTIVITY_ERROR_BADGE),
                sanitized.activityErrorBadgeHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_ACTIVITY_PAUSED_BADGE),
                sanitized.activityPausedBadgeHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_GIT_UNTRACKED_STATUS),
                sanitized.gitUntrackedStatusHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_GIT_IGNORED_STATUS),
                sanitized.gitIgnoredStatusHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_GIT_CLEAN_STATUS),
                sanitized.gitCleanStatusHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_GIT_MODIFIED_STATUS),
                sanitized.gitModifiedStatusHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_GIT_STAGED_STATUS),
                sanitized.gitStagedStatusHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_GIT_PARTIALLY_STAGED_STATUS),
                sanitized.gitPartiallyStagedStatusHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_GIT_DELETED_STATUS),
                sanitized.gitDeletedStatusHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_GIT_CONFLICTED_STATUS),
                sanitized.gitConflictedStatusHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_DIFF_FILE_HEADER),
                sanitized.diffFileHeaderHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_DIFF_HUNK_HEADER),
                sanitized.diffHunkHeaderHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_DIFF_ADDED_LINE),
                sanitized.diffAddedLineHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_DIFF_REMOVED_LINE),
                sanitized.diffRemovedLineHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_DIFF_CHANGED_LINE),
                sanitized.diffChangedLineHex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_1),
                sanitized.gitGraphLane1Hex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_2),
                sanitized.gitGraphLane2Hex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_3),
                sanitized.gitGraphLane3Hex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_4),
                sanitized.gitGraphLane4Hex()),
            PREFS.get(key(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_5),
                sanitized.gitGraphLane5Hex()),
                PREFS.get(key(prefix, SUFFIX_APPLICATION_VALIDATION_ERROR_TEXT),
                sanitized.validationErrorTextHex())
        );
    }

    /**
     * Writes application-color overrides independently for the light and dark appearance profiles.
     *
     * @param prefix the appearance profile prefix
     * @param colors the colors to persist
     * @param defaults the profile default colors
     */
    private static void setApplicationColors(String prefix, ApplicationColors colors,
                                             ApplicationColors defaults) {
        // A null colors argument compares darkDefaults() against the profile defaults, which
        // stores the dark values wherever they differ from those defaults.
        final ApplicationColors sanitized =
            (colors == null) ? ApplicationColors.darkDefaults() : colors;
        // A null defaults argument compares against darkDefaults() as well, so putOverride never
        // reads from a null record here.
        final ApplicationColors base = (defaults == null) ? ApplicationColors.darkDefaults() : defaults;
        // Each call stores the color only when it differs from the default. For example, #2B2B2B
        // against a default of #2b2b2b removes the key, because putOverride ignores case.
        putOverride(prefix, SUFFIX_APPLICATION_PANEL_BACKGROUND, sanitized.panelBackgroundHex(),
            base.panelBackgroundHex());
        putOverride(prefix, SUFFIX_APPLICATION_LABEL_FOREGROUND, sanitized.labelForegroundHex(),
            base.labelForegroundHex());
        putOverride(prefix, SUFFIX_APPLICATION_DISABLED_FOREGROUND, sanitized.disabledForegroundHex(),
            base.disabledForegroundHex());
        putOverride(prefix, SUFFIX_APPLICATION_BORDER_COLOR, sanitized.borderColorHex(),
            base.borderColorHex());
        putOverride(prefix, SUFFIX_APPLICATION_SEPARATOR_COLOR, sanitized.separatorColorHex(),
            base.separatorColorHex());
        putOverride(prefix, SUFFIX_APPLICATION_TOOLBAR_BACKGROUND, sanitized.toolbarBackgroundHex(),
            base.toolbarBackgroundHex());
        putOverride(prefix, SUFFIX_APPLICATION_TOOLBAR_FOREGROUND, sanitized.toolbarForegroundHex(),
            base.toolbarForegroundHex());
        putOverride(prefix, SUFFIX_APPLICATION_BUTTON_BACKGROUND, sanitized.buttonBackgroundHex(),
            base.buttonBackgroundHex());
        putOverride(prefix, SUFFIX_APPLICATION_BUTTON_FOREGROUND, sanitized.buttonForegroundHex(),
            base.buttonForegroundHex());
        putOverride(prefix, SUFFIX_APPLICATION_INPUT_BACKGROUND, sanitized.inputBackgroundHex(),
            base.inputBackgroundHex());
        putOverride(prefix, SUFFIX_APPLICATION_INPUT_FOREGROUND, sanitized.inputForegroundHex(),
            base.inputForegroundHex());
        putOverride(prefix, SUFFIX_APPLICATION_SELECTION_BACKGROUND, sanitized.selectionBackgroundHex(),
            base.selectionBackgroundHex());
        putOverride(prefix, SUFFIX_APPLICATION_SELECTION_FOREGROUND, sanitized.selectionForegroundHex(),
            base.selectionForegroundHex());
        putOverride(prefix, SUFFIX_APPLICATION_TOOLBAR_SELECTED_ICON, sanitized.toolbarSelectedIconHex(),
            base.toolbarSelectedIconHex());
        putOverride(prefix, SUFFIX_APPLICATION_ACTIVITY_RUNNING_BADGE, sanitized.activityRunningBadgeHex(),
            base.activityRunningBadgeHex());
        putOverride(prefix, SUFFIX_APPLICATION_ACTIVITY_COMPLETED_BADGE, sanitized.activityCompletedBadgeHex(),
            base.activityCompletedBadgeHex());
        putOverride(prefix, SUFFIX_APPLICATION_ACTIVITY_WARNING_BADGE, sanitized.activityWarningBadgeHex(),
            base.activityWarningBadgeHex());
        putOverride(prefix, SUFFIX_APPLICATION_ACTIVITY_ERROR_BADGE, sanitized.activityErrorBadgeHex(),
            base.activityErrorBadgeHex());
        putOverride(prefix, SUFFIX_APPLICATION_ACTIVITY_PAUSED_BADGE, sanitized.activityPausedBadgeHex(),
            base.activityPausedBadgeHex());
        putOverride(prefix, SUFFIX_APPLICATION_GIT_UNTRACKED_STATUS, sanitized.gitUntrackedStatusHex(),
            base.gitUntrackedStatusHex());
        putOverride(prefix, SUFFIX_APPLICATION_GIT_IGNORED_STATUS, sanitized.gitIgnoredStatusHex(),
            base.gitIgnoredStatusHex());
        putOverride(prefix, SUFFIX_APPLICATION_GIT_CLEAN_STATUS, sanitized.gitCleanStatusHex(),
            base.gitCleanStatusHex());
        putOverride(prefix, SUFFIX_APPLICATION_GIT_MODIFIED_STATUS, sanitized.gitModifiedStatusHex(),
            base.gitModifiedStatusHex());
        putOverride(prefix, SUFFIX_APPLICATION_GIT_STAGED_STATUS, sanitized.gitStagedStatusHex(),
            base.gitStagedStatusHex());
        putOverride(prefix, SUFFIX_APPLICATION_GIT_PARTIALLY_STAGED_STATUS,
            sanitized.gitPartiallyStagedStatusHex(), base.gitPartiallyStagedStatusHex());
        putOverride(prefix, SUFFIX_APPLICATION_GIT_DELETED_STATUS, sanitized.gitDeletedStatusHex(),
            base.gitDeletedStatusHex());
        putOverride(prefix, SUFFIX_APPLICATION_GIT_CONFLICTED_STATUS, sanitized.gitConflictedStatusHex(),
            base.gitConflictedStatusHex());
        putOverride(prefix, SUFFIX_APPLICATION_DIFF_FILE_HEADER, sanitized.diffFileHeaderHex(),
            base.diffFileHeaderHex());
        putOverride(prefix, SUFFIX_APPLICATION_DIFF_HUNK_HEADER, sanitized.diffHunkHeaderHex(),
            base.diffHunkHeaderHex());
        putOverride(prefix, SUFFIX_APPLICATION_DIFF_ADDED_LINE, sanitized.diffAddedLineHex(),
            base.diffAddedLineHex());
        putOverride(prefix, SUFFIX_APPLICATION_DIFF_REMOVED_LINE, sanitized.diffRemovedLineHex(),
            base.diffRemovedLineHex());
        putOverride(prefix, SUFFIX_APPLICATION_DIFF_CHANGED_LINE, sanitized.diffChangedLineHex(),
            base.diffChangedLineHex());
        putOverride(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_1, sanitized.gitGraphLane1Hex(),
            base.gitGraphLane1Hex());
        putOverride(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_2, sanitized.gitGraphLane2Hex(),
            base.gitGraphLane2Hex());
        putOverride(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_3, sanitized.gitGraphLane3Hex(),
            base.gitGraphLane3Hex());
        putOverride(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_4, sanitized.gitGraphLane4Hex(),
            base.gitGraphLane4Hex());
        putOverride(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_5, sanitized.gitGraphLane5Hex(),
            base.gitGraphLane5Hex());
        putOverride(prefix, SUFFIX_APPLICATION_VALIDATION_ERROR_TEXT, sanitized.validationErrorTextHex(),
            base.validationErrorTextHex());
    }

    /**
     * Swing component colors use the reflective reader, so they have no suffix constants: keys
     * come from the SwingComponentColors component names. A null defaults group becomes
     * darkDefaults().
     */
    private static SwingComponentColors getSwingComponentColors(String prefix,
                                                                SwingComponentColors defaults) {
        return getStringRecordColors(prefix, PREFIX_SWING_COMPONENT_COLOR,
            (defaults == null) ? SwingComponentColors.darkDefaults() : defaults,
            SwingComponentColors.class);
    }

    /**
     * Writes extracted Swing component-color overrides independently for each profile.
     *
     * @param prefix the appearance profile prefix
     * @param colors component colors to persist
     * @param defaults profile default colors
     */
    private static void setSwingComponentColors(String prefix, SwingComponentColors colors,
                                                SwingComponentColors defaults) {
        // Null colors or defaults become darkDefaults(). setStringRecordColors takes the
        // components from the runtime class of colors, so both arguments must be
        // SwingComponentColors, as they are here.
        setStringRecordColors(prefix, PREFIX_SWING_COMPONENT_COLOR,
            (colors == null) ? SwingComponentColors.darkDefaults() : colors,
            (defaults == null) ? SwingComponentColors.darkDefaults() : defaults);
    }

    /**
     * Reads the four tab-strip colors for one profile, each falling back to the matching default
     * field. A null group uses darkDefaults().
     */
    private static TabStripColors getTabStripColors(String prefix, TabStripColors defaults) {
        final TabStripColors sanitized =
            (defaults == null) ? TabStripColors.darkDefaults() : defaults;
        return new TabStripColors(
            PREFS.get(key(prefix, SUFFIX_TAB_STRIP_BACKGROUND), sanitized.backgroundHex()),
            PREFS.get(key(prefix, SUFFIX_TAB_STRIP_FOREGROUND), sanitized.foregroundHex()),
            PREFS.get(key(prefix, SUFFIX_TAB_STRIP_SELECTION_BACKGROUND), sanitized.selectionBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_TAB_STRIP_BORDER_COLOR), sanitized.borderColorHex())
        );
    }

    /**
     * Writes tab-strip overrides independently for each profile.
     *
     * @param prefix the appearance profile prefix
     * @param colors colors to persist
     * @param defaults profile default colors
     */
    private static void setTabStripColors(String prefix, TabStripColors colors, TabStripColors defaults) {
        // Null colors or defaults are replaced with darkDefaults() before comparing, so neither
        // side of putOverride is read from a null record.
        final TabStripColors sanitized = (colors == null) ? TabStripColors.darkDefaults() : colors;
        final TabStripColors base = (defaults == null) ? TabStripColors.darkDefaults() : defaults;
        putOverride(prefix, SUFFIX_TAB_STRIP_BACKGROUND, sanitized.backgroundHex(), base.backgroundHex());
        putOverride(prefix, SUFFIX_TAB_STRIP_FOREGROUND, sanitized.foregroundHex(), base.foregroundHex());
        putOverride(prefix, SUFFIX_TAB_STRIP_SELECTION_BACKGROUND, sanitized.selectionBackgroundHex(),
            base.selectionBackgroundHex());
        putOverride(prefix, SUFFIX_TAB_STRIP_BORDER_COLOR, sanitized.borderColorHex(), base.borderColorHex());
    }

    /**
     * Reads the three chrome colors in constructor order: background, foreground, separator. A
     * null group uses darkDefaults().
     */
    private static ChromeColors getChromeColors(String prefix, ChromeColors defaults) {
        final ChromeColors sanitized = (defaults == null) ? ChromeColors.darkDefaults() : defaults;
        return new ChromeColors(
            PREFS.get(key(prefix, SUFFIX_CHROME_BACKGROUND), sanitized.backgroundHex()),
            PREFS.get(key(prefix, SUFFIX_CHROME_FOREGROUND), sanitized.foregroundHex()),
            PREFS.get(key(prefix, SUFFIX_CHROME_SEPARATOR), sanitized.separatorHex())
        );
    }

    /**
     * Writes chrome overrides independently for each appearance profile.
     *
     * @param prefix the appearance profile prefix
     * @param colors the colors to persist
     * @param defaults the profile default colors
     */
    private static void setChromeColors(String prefix, ChromeColors colors, ChromeColors defaults) {
        // Same null handling as the other group writers: darkDefaults() replaces null on either
        // side.
        final ChromeColors sanitized = (colors == null) ? ChromeColors.darkDefaults() : colors;
        final ChromeColors base = (defaults == null) ? ChromeColors.darkDefaults() : defaults;
        putOverride(prefix, SUFFIX_CHROME_BACKGROUND, sanitized.backgroundHex(), base.backgroundHex());
        putOverride(prefix, SUFFIX_CHROME_FOREGROUND, sanitized.foregroundHex(), base.foregroundHex());
        putOverride(prefix, SUFFIX_CHROME_SEPARATOR, sanitized.separatorHex(), base.separatorHex());
    }

    /**
     * Reads the fourteen file-panel colors. Suffix names and accessor names differ, for example
     * SUFFIX_EXPLICIT_SELECTION_BACKGROUND pairs with explicitSelectionBackgroundHex, so each
     * pairing must stay the same here and in setFilePanelColors.
     */
    private static FilePanelColors getFilePanelColors(String prefix, FilePanelColors defaults) {
        final FilePanelColors sanitized = (defaults == null) ? FilePanelColors.darkDefaults() : defaults;
        return new FilePanelColors(
            PREFS.get(key(prefix, SUFFIX_FILE_PANEL_BACKGROUND), sanitized.backgroundHex()),
            PREFS.get(key(prefix, SUFFIX_FILE_PANEL_FOREGROUND), sanitized.foregroundHex()),
            PREFS.get(key(prefix, SUFFIX_FILE_PANEL_BORDER_COLOR), sanitized.borderColorHex()),
            PREFS.get(key(prefix, SUFFIX_EXPLICIT_SELECTION_BACKGROUND),
                sanitized.explicitSelectionBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_EXPLICIT_SELECTION_FOREGROUND),
                sanitized.explicitSelectionForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_CURRENT_ROW_BACKGROUND),
                sanitized.currentRowBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_CURRENT_ROW_FOREGROUND),
                sanitized.currentRowForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_FILE_PANEL_HEADER_SEPARATOR_COLOR),
                sanitized.headerSeparatorColorHex()),
            PREFS.get(key(prefix, SUFFIX_FILE_PANEL_HEADER_BACKGROUND),
                sanitized.headerBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_FILE_PANEL_HEADER_FOREGROUND),
                sanitized.headerForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_FILE_PANEL_PATH_BAR_BACKGROUND),
                sanitized.pathBarBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_FILE_PANEL_PATH_BAR_FOREGROUND),
                sanitized.pathBarForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_FILE_PANEL_STATUS_BAR_BACKGROUND),
                sanitized.statusBarBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_FILE_PANEL_STATUS_BAR_FOREGROUND),
                sanitized.statusBarForegroundHex())
        );
    }

    /**
     * Writes all file-panel color overrides independently for each profile.
     *
     * @param prefix the appearance profile prefix
     * @param colors the colors to persist
     * @param defaults the profile default colors
     */
    private static void setFilePanelColors(String prefix, FilePanelColors colors, FilePanelColors defaults) {
        // Writes the file-panel overrides using the same suffix-to-accessor pairs as
        // getFilePanelColors. A mismatched pair would store one color under another color's key.
        final FilePanelColors sanitized = (colors == null) ? FilePanelColors.darkDefaults() : colors;
        final FilePanelColors base = (defaults == null) ? FilePanelColors.darkDefaults() : defaults;
        putOverride(prefix, SUFFIX_FILE_PANEL_BACKGROUND, sanitized.backgroundHex(), base.backgroundHex());
        putOverride(prefix, SUFFIX_FILE_PANEL_FOREGROUND, sanitized.foregroundHex(), base.foregroundHex());
        putOverride(prefix, SUFFIX_FILE_PANEL_BORDER_COLOR, sanitized.borderColorHex(),
            base.borderColorHex());
        putOverride(prefix, SUFFIX_EXPLICIT_SELECTION_BACKGROUND, sanitized.explicitSelectionBackgroundHex(),
            base.explicitSelectionBackgroundHex());
        putOverride(prefix, SUFFIX_EXPLICIT_SELECTION_FOREGROUND, sanitized.explicitSelectionForegroundHex(),
            base.explicitSelectionForegroundHex());
        putOverride(prefix, SUFFIX_CURRENT_ROW_BACKGROUND, sanitized.currentRowBackgroundHex(),
            base.currentRowBackgroundHex());
        putOverride(prefix, SUFFIX_CURRENT_ROW_FOREGROUND, sanitized.currentRowForegroundHex(),
            base.currentRowForegroundHex());
        putOverride(prefix, SUFFIX_FILE_PANEL_HEADER_SEPARATOR_COLOR,
            sanitized.headerSeparatorColorHex(), base.headerSeparatorColorHex());
        putOverride(prefix, SUFFIX_FILE_PANEL_HEADER_BACKGROUND, sanitized.headerBackgroundHex(),
            base.headerBackgroundHex());
        putOverride(prefix, SUFFIX_FILE_PANEL_HEADER_FOREGROUND, sanitized.headerForegroundHex(),
            base.headerForegroundHex());
        putOverride(prefix, SUFFIX_FILE_PANEL_PATH_BAR_BACKGROUND, sanitized.pathBarBackgroundHex(),
            base.pathBarBackgroundHex());
        putOverride(prefix, SUFFIX_FILE_PANEL_PATH_BAR_FOREGROUND, sanitized.pathBarForegroundHex(),
            base.pathBarForegroundHex());
        putOverride(prefix, SUFFIX_FILE_PANEL_STATUS_BAR_BACKGROUND, sanitized.statusBarBackgroundHex(),
            base.statusBarBackgroundHex());
        putOverride(prefix, SUFFIX_FILE_PANEL_STATUS_BAR_FOREGROUND, sanitized.statusBarForegroundHex(),
            base.statusBarForegroundHex());
    }

    /**
     * The divider group holds a single color, read under file_panel_divider_background with the
     * profile prefix.
     */
    private static FilePanelDividerColors getFilePanelDividerColors(String prefix,
                                                                    FilePanelDividerColors defaults) {
        final FilePanelDividerColors sanitized =
            (defaults == null) ? FilePanelDividerColors.darkDefaults() : defaults;
        return new FilePanelDividerColors(
            PREFS.get(key(prefix, SUFFIX_FILE_PANEL_DIVIDER_BACKGROUND), sanitized.backgroundHex())
        );
    }

    /**
     * Writes file-panel divider overrides independently for each profile.
     *
     * @param prefix the appearance profile prefix
     * @param colors the colors to persist
     * @param defaults the profile default colors
     */
    private static void setFilePanelDividerColors(String prefix, FilePanelDividerColors colors,
                                                  FilePanelDividerColors defaults) {
        // Null colors or defaults become darkDefaults() before the single comparison.
        final FilePanelDividerColors sanitized =
            (colors == null) ? FilePanelDividerColors.darkDefaults() : colors;
        final FilePanelDividerColors base =
            (defaults == null) ? FilePanelDividerColors.darkDefaults() : defaults;
        putOverride(prefix, SUFFIX_FILE_PANEL_DIVIDER_BACKGROUND, sanitized.backgroundHex(),
            base.backgroundHex());
    }

    /**
     * Retrieves all editor color preferences from the persistent store.
     *
     * @return the editor color settings instance
     */
    private static EditorColorSettings getEditorColorSettings(String prefix,
                                                              EditorColorSettings defaults) {
        // Unlike the other groups, a null editor defaults group falls back to
        // EditorColorSettings.defaults() rather than to a darkDefaults() factory.
        final EditorColorSettings sanitizedDefaults =
            (defaults == null) ? EditorColorSettings.defaults() : defaults;
        // Twenty-eight positional values: sixteen surface, gutter, highlight and bracket colors,
        // then twelve token colors. The order must match the EditorColorSettings constructor.
        return new EditorColorSettings(
            PREFS.get(key(prefix, SUFFIX_EDITOR_BACKGROUND), sanitizedDefaults.backgroundHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_FOREGROUND), sanitizedDefaults.foregroundHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_CARET_FOREGROUND), sanitizedDefaults.caretForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_SELECTION_BACKGROUND), sanitizedDefaults.selectionBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_SELECTION_FOREGROUND), sanitizedDefaults.selectionForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_CURRENT_LINE_BACKGROUND), sanitizedDefaults.currentLineBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_GUTTER_BACKGROUND), sanitizedDefaults.gutterBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_GUTTER_FOREGROUND), sanitizedDefaults.gutterForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_GUTTER_CURRENT_LINE_FOREGROUND), sanitizedDefaults.gutterCurrentLineForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_GUTTER_BORDER), sanitizedDefaults.gutterBorderHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_MARK_ALL_BACKGROUND), sanitizedDefaults.markAllBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_MARK_OCCURRENCE_BACKGROUND), sanitizedDefaults.markOccurrenceBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_MATCHED_BRACKET_BACKGROUND), sanitizedDefaults.matchedBracketBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_MATCHED_BRACKET_BORDER), sanitizedDefaults.matchedBracketBorderHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_TAB_LINE), sanitizedDefaults.tabLineHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_HYPERLINK), sanitizedDefaults.hyperlinkHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_TOKEN_COMMENT), sanitizedDefaults.tokenCommentHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_TOKEN_KEYWORD), sanitizedDefaults.tokenKeywordHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_TOKEN_FUNCTION), sanitizedDefaults.tokenFunctionHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_TOKEN_STRING), sanitizedDefaults.tokenStringHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_TOKEN_NUMBER), sanitizedDefaults.tokenNumberHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_TOKEN_TYPE), sanitizedDefaults.tokenTypeHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_TOKEN_VARIABLE), sanitizedDefaults.tokenVariableHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_TOKEN_ANNOTATION), sanitizedDefaults.tokenAnnotationHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_TOKEN_REGEX), sanitizedDefaults.tokenRegexHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_TOKEN_PREPROCESSOR), sanitizedDefaults.tokenPreprocessorHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_TOKEN_MARKUP), sanitizedDefaults.tokenMarkupHex()),
            PREFS.get(key(prefix, SUFFIX_EDITOR_TOKEN_ERROR), sanitizedDefaults.tokenErrorHex())
        );
    }

    /**
     * Writes all editor color overrides independently for each appearance profile.
     *
     * @param prefix the appearance profile prefix
     * @param settings the colors to persist
     * @param defaults the profile default colors
     */
    private static void setEditorColorSettings(String prefix, EditorColorSettings settings,
                                               EditorColorSettings defaults) {
        // Null settings or defaults become EditorColorSettings.defaults(), the same fallback the
        // reader uses for this group.
        final EditorColorSettings sanitized =
            (settings == null) ? EditorColorSettings.defaults() : settings;
        final EditorColorSettings base = (defaults == null) ? EditorColorSettings.defaults() : defaults;
        putOverride(prefix, SUFFIX_EDITOR_BACKGROUND, sanitized.backgroundHex(), base.backgroundHex());
        putOverride(prefix, SUFFIX_EDITOR_FOREGROUND, sanitized.foregroundHex(), base.foregroundHex());
        putOverride(prefix, SUFFIX_EDITOR_CARET_FOREGROUND, sanitized.caretForegroundHex(),
            base.caretForegroundHex());
        putOverride(prefix, SUFFIX_EDITOR_SELECTION_BACKGROUND, sanitized.selectionBackgroundHex(),
            base.selectionBackgroundHex());
        putOverride(prefix, SUFFIX_EDITOR_SELECTION_FOREGROUND, sanitized.selectionForegroundHex(),
            base.selectionForegroundHex());
        putOverride(prefix, SUFFIX_EDITOR_CURRENT_LINE_BACKGROUND, sanitized.currentLineBackgroundHex(),
            base.currentLineBackgroundHex());
        putOverride(prefix, SUFFIX_EDITOR_GUTTER_BACKGROUND, sanitized.gutterBackgroundHex(),
            base.gutterBackgroundHex());
        putOverride(prefix, SUFFIX_EDITOR_GUTTER_FOREGROUND, sanitized.gutterForegroundHex(),
            base.gutterForegroundHex());
        putOverride(prefix, SUFFIX_EDITOR_GUTTER_CURRENT_LINE_FOREGROUND,
            sanitized.gutterCurrentLineForegroundHex(), base.gutterCurrentLineForegroundHex());
        putOverride(prefix, SUFFIX_EDITOR_GUTTER_BORDER, sanitized.gutterBorderHex(),
            base.gutterBorderHex());
        putOverride(prefix, SUFFIX_EDITOR_MARK_ALL_BACKGROUND, sanitized.markAllBackgroundHex(),
            base.markAllBackgroundHex());
        putOverride(prefix, SUFFIX_EDITOR_MARK_OCCURRENCE_BACKGROUND,
            sanitized.markOccurrenceBackgroundHex(), base.markOccurrenceBackgroundHex());
        putOverride(prefix, SUFFIX_EDITOR_MATCHED_BRACKET_BACKGROUND,
            sanitized.matchedBracketBackgroundHex(), base.matchedBracketBackgroundHex());
        putOverride(prefix, SUFFIX_EDITOR_MATCHED_BRACKET_BORDER, sanitized.matchedBracketBorderHex(),
            base.matchedBracketBorderHex());
        // The tab-line, hyperlink and token colors follow the same rule: a key exists only while
        // its color differs from the profile default.
        putOverride(prefix, SUFFIX_EDITOR_TAB_LINE, sanitized.tabLineHex(), base.tabLineHex());
        putOverride(prefix, SUFFIX_EDITOR_HYPERLINK, sanitized.hyperlinkHex(), base.hyperlinkHex());
        putOverride(prefix, SUFFIX_EDITOR_TOKEN_COMMENT, sanitized.tokenCommentHex(),
            base.tokenCommentHex());
        putOverride(prefix, SUFFIX_EDITOR_TOKEN_KEYWORD, sanitized.tokenKeywordHex(),
            base.tokenKeywordHex());
        putOverride(prefix, SUFFIX_EDITOR_TOKEN_FUNCTION, sanitized.tokenFunctionHex(),
            base.tokenFunctionHex());
        putOverride(prefix, SUFFIX_EDITOR_TOKEN_STRING, sanitized.tokenStringHex(),
            base.tokenStringHex());
        putOverride(prefix, SUFFIX_EDITOR_TOKEN_NUMBER, sanitized.tokenNumberHex(),
            base.tokenNumberHex());
        putOverride(prefix, SUFFIX_EDITOR_TOKEN_TYPE, sanitized.tokenTypeHex(),
            base.tokenTypeHex());
        putOverride(prefix, SUFFIX_EDITOR_TOKEN_VARIABLE, sanitized.tokenVariableHex(),
            base.tokenVariableHex());
        putOverride(prefix, SUFFIX_EDITOR_TOKEN_ANNOTATION, sanitized.tokenAnnotationHex(),
            base.tokenAnnotationHex());
        putOverride(prefix, SUFFIX_EDITOR_TOKEN_REGEX, sanitized.tokenRegexHex(),
            base.tokenRegexHex());
        putOverride(prefix, SUFFIX_EDITOR_TOKEN_PREPROCESSOR, sanitized.tokenPreprocessorHex(),
            base.tokenPreprocessorHex());
        putOverride(prefix, SUFFIX_EDITOR_TOKEN_MARKUP, sanitized.tokenMarkupHex(),
            base.tokenMarkupHex());
        putOverride(prefix, SUFFIX_EDITOR_TOKEN_ERROR, sanitized.tokenErrorHex(),
            base.tokenErrorHex());
    }

    /**
     * Reads the persisted viewer colors from storage.
     *
     * @return a complete snapshot of viewer colors, falling back to the given defaults
     */
    private static ViewerColors getViewerColors(String prefix, ViewerColors defaults) {
        // Reads the twelve viewer colors, the three spectrum colors included. darkDefaults() is
        // the fallback for a null group.
        final ViewerColors sanitized = (defaults == null) ? ViewerColors.darkDefaults() : defaults;
        return new ViewerColors(
            PREFS.get(key(prefix, SUFFIX_VIEWER_BACKGROUND), sanitized.backgroundHex()),
            PREFS.get(key(prefix, SUFFIX_VIEWER_FOREGROUND), sanitized.foregroundHex()),
            PREFS.get(key(prefix, SUFFIX_VIEWER_SELECTION_BACKGROUND), sanitized.selectionBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_VIEWER_SELECTION_FOREGROUND), sanitized.selectionForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_VIEWER_SEARCH_RESULT_BACKGROUND), sanitized.searchResultBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_VIEWER_TOOLBAR_BACKGROUND), sanitized.toolbarBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_VIEWER_TOOLBAR_FOREGROUND), sanitized.toolbarForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_VIEWER_FOOTER_BACKGROUND), sanitized.footerBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_VIEWER_FOOTER_FOREGROUND), sanitized.footerForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_VIEWER_SPECTRUM_NORMAL_LED), sanitized.spectrumNormalLedHex()),
            PREFS.get(key(prefix, SUFFIX_VIEWER_SPECTRUM_WARNING_LED), sanitized.spectrumWarningLedHex()),
            PREFS.get(key(prefix, SUFFIX_VIEWER_SPECTRUM_PEAK_LED), sanitized.spectrumPeakLedHex())
        );
    }

    /**
     * Writes viewer color overrides independently for each appearance profile.
     *
     * @param prefix the appearance profile prefix
     * @param colors the colors to persist
     * @param defaults the profile default colors
     */
    private static void setViewerColors(String prefix, ViewerColors colors, ViewerColors defaults) {
        // Null colors or defaults become darkDefaults(). putOverride then stores or removes each
        // of the twelve keys.
        final ViewerColors sanitized = (colors == null) ? ViewerColors.darkDefaults() : colors;
        final ViewerColors base = (defaults == null) ? ViewerColors.darkDefaults() : defaults;
        putOverride(prefix, SUFFIX_VIEWER_BACKGROUND, sanitized.backgroundHex(), base.backgroundHex());
        putOverride(prefix, SUFFIX_VIEWER_FOREGROUND, sanitized.foregroundHex(), base.foregroundHex());
        putOverride(prefix, SUFFIX_VIEWER_SELECTION_BACKGROUND, sanitized.selectionBackgroundHex(),
            base.selectionBackgroundHex());
        putOverride(prefix, SUFFIX_VIEWER_SELECTION_FOREGROUND, sanitized.selectionForegroundHex(),
            base.selectionForegroundHex());
        putOverride(prefix, SUFFIX_VIEWER_SEARCH_RESULT_BACKGROUND, sanitized.searchResultBackgroundHex(),
            base.searchResultBackgroundHex());
        putOverride(prefix, SUFFIX_VIEWER_TOOLBAR_BACKGROUND, sanitized.toolbarBackgroundHex(),
            base.toolbarBackgroundHex());
        putOverride(prefix, SUFFIX_VIEWER_TOOLBAR_FOREGROUND, sanitized.toolbarForegroundHex(),
            base.toolbarForegroundHex());
        putOverride(prefix, SUFFIX_VIEWER_FOOTER_BACKGROUND, sanitized.footerBackgroundHex(),
            base.footerBackgroundHex());
        putOverride(prefix, SUFFIX_VIEWER_FOOTER_FOREGROUND, sanitized.footerForegroundHex(),
            base.footerForegroundHex());
        putOverride(prefix, SUFFIX_VIEWER_SPECTRUM_NORMAL_LED, sanitized.spectrumNormalLedHex(),
            base.spectrumNormalLedHex());
        putOverride(prefix, SUFFIX_VIEWER_SPECTRUM_WARNING_LED, sanitized.spectrumWarningLedHex(),
            base.spectrumWarningLedHex());
        putOverride(prefix, SUFFIX_VIEWER_SPECTRUM_PEAK_LED, sanitized.spectrumPeakLedHex(),
            base.spectrumPeakLedHex());
    }

    /**
     * Markdown viewer colors use the reflective reader, so a component added to
     * MarkdownViewerColors gets a key with no other change, provided the component is a String.
     */
    private static MarkdownViewerColors getMarkdownViewerColors(String prefix,
                                                                MarkdownViewerColors defaults) {
        return getStringRecordColors(prefix, PREFIX_MARKDOWN_VIEWER_COLOR,
            (defaults == null) ? MarkdownViewerColors.darkDefaults() : defaults,
            MarkdownViewerColors.class);
    }

    /**
     * Writes Markdown-viewer color overrides independently for each profile.
     *
     * @param prefix the appearance profile prefix
     * @param colors colors to persist
     * @param defaults profile default colors
     */
    private static void setMarkdownViewerColors(String prefix, MarkdownViewerColors colors,
                                                MarkdownViewerColors defaults) {
        // Null colors or defaults become darkDefaults(). Both records passed on are
        // MarkdownViewerColors, which the reflective writer needs because it invokes the accessors
        // of colors on defaults.
        setStringRecordColors(prefix, PREFIX_MARKDOWN_VIEWER_COLOR,
            (colors == null) ? MarkdownViewerColors.darkDefaults() : colors,
            (defaults == null) ? MarkdownViewerColors.darkDefaults() : defaults);
    }

    /**
     * Reads the persisted terminal colors from storage.
     *
     * @return a complete snapshot of terminal colors, falling back to the given defaults
     */
    private static TerminalColors getTerminalColors(String prefix, TerminalColors defaults) {
        // A null group falls back to darkDefaults(), so under the light prefix a missing terminal
        // defaults group resolves to the dark values.
        final TerminalColors sanitized =
            (defaults == null) ? TerminalColors.darkDefaults() : defaults;
        // The 22 positional values are background, foreground, cursor, selection background and
        // foreground, hyperlink, then the eight normal and the eight bright colors, in constructor
        // order.
        return new TerminalColors(
            PREFS.get(key(prefix, SUFFIX_TERMINAL_BACKGROUND), sanitized.backgroundHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_FOREGROUND), sanitized.foregroundHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_CURSOR), sanitized.cursorHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_SELECTION_BACKGROUND), sanitized.selectionBackgroundHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_SELECTION_FOREGROUND), sanitized.selectionForegroundHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_HYPERLINK), sanitized.hyperlinkHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_BLACK), sanitized.blackHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_RED), sanitized.redHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_GREEN), sanitized.greenHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_YELLOW), sanitized.yellowHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_BLUE), sanitized.blueHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_MAGENTA), sanitized.magentaHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_CYAN), sanitized.cyanHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_WHITE), sanitized.whiteHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_BRIGHT_BLACK), sanitized.brightBlackHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_BRIGHT_RED), sanitized.brightRedHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_BRIGHT_GREEN), sanitized.brightGreenHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_BRIGHT_YELLOW), sanitized.brightYellowHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_BRIGHT_BLUE), sanitized.brightBlueHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_BRIGHT_MAGENTA), sanitized.brightMagentaHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_BRIGHT_CYAN), sanitized.brightCyanHex()),
            PREFS.get(key(prefix, SUFFIX_TERMINAL_BRIGHT_WHITE), sanitized.brightWhiteHex())
        );
    }

    /**
     * Persists terminal color overrides independently for each appearance profile.
     *
     * @param prefix the appearance profile prefix
     * @param colors the terminal colors to store
     * @param defaults the profile default colors
     */
    private static void setTerminalColors(String prefix, TerminalColors colors,
                                          TerminalColors defaults) {
        // Null colors or defaults become darkDefaults() before the comparisons.
        final TerminalColors sanitized =
            (colors == null) ? TerminalColors.darkDefaults() : colors;
        final TerminalColors base = (defaults == null) ? TerminalColors.darkDefaults() : defaults;
        putOverride(prefix, SUFFIX_TERMINAL_BACKGROUND, sanitized.backgroundHex(), base.backgroundHex());
        putOverride(prefix, SUFFIX_TERMINAL_FOREGROUND, sanitized.foregroundHex(), base.foregroundHex());
        putOverride(prefix, SUFFIX_TERMINAL_CURSOR, sanitized.cursorHex(), base.cursorHex());
        putOverride(prefix, SUFFIX_TERMINAL_SELECTION_BACKGROUND, sanitized.selectionBackgroundHex(),
            base.selectionBackgroundHex());
        putOverride(prefix, SUFFIX_TERMINAL_SELECTION_FOREGROUND, sanitized.selectionForegroundHex(),
            base.selectionForegroundHex());
        putOverride(prefix, SUFFIX_TERMINAL_HYPERLINK, sanitized.hyperlinkHex(), base.hyperlinkHex());
        // Palette colors are compared one at a time. Changing a single palette color stores one
        // key and leaves the rest resolving from the defaults.
        putOverride(prefix, SUFFIX_TERMINAL_BLACK, sanitized.blackHex(), base.blackHex());
        putOverride(prefix, SUFFIX_TERMINAL_RED, sanitized.redHex(), base.redHex());
        putOverride(prefix, SUFFIX_TERMINAL_GREEN, sanitized.greenHex(), base.greenHex());
        putOverride(prefix, SUFFIX_TERMINAL_YELLOW, sanitized.yellowHex(), base.yellowHex());
        putOverride(prefix, SUFFIX_TERMINAL_BLUE, sanitized.blueHex(), base.blueHex());
        putOverride(prefix, SUFFIX_TERMINAL_MAGENTA, sanitized.magentaHex(), base.magentaHex());
        putOverride(prefix, SUFFIX_TERMINAL_CYAN, sanitized.cyanHex(), base.cyanHex());
        putOverride(prefix, SUFFIX_TERMINAL_WHITE, sanitized.whiteHex(), base.whiteHex());
        putOverride(prefix, SUFFIX_TERMINAL_BRIGHT_BLACK, sanitized.brightBlackHex(),
            base.brightBlackHex());
        putOverride(prefix, SUFFIX_TERMINAL_BRIGHT_RED, sanitized.brightRedHex(), base.brightRedHex());
        putOverride(prefix, SUFFIX_TERMINAL_BRIGHT_GREEN, sanitized.brightGreenHex(),
            base.brightGreenHex());
        putOverride(prefix, SUFFIX_TERMINAL_BRIGHT_YELLOW, sanitized.brightYellowHex(),
            base.brightYellowHex());
        putOverride(prefix, SUFFIX_TERMINAL_BRIGHT_BLUE, sanitized.brightBlueHex(), base.brightBlueHex());
        putOverride(prefix, SUFFIX_TERMINAL_BRIGHT_MAGENTA, sanitized.brightMagentaHex(),
            base.brightMagentaHex());
        putOverride(prefix, SUFFIX_TERMINAL_BRIGHT_CYAN, sanitized.brightCyanHex(), base.brightCyanHex());
        putOverride(prefix, SUFFIX_TERMINAL_BRIGHT_WHITE, sanitized.brightWhiteHex(), base.brightWhiteHex());
    }

    /**
     * Returns all persisted key names that are valid for the given appearance profile prefix.
     *
     * @param prefix the appearance profile prefix
     * @return list of fully-qualified preference keys
     */
    private static List<String> keysForPrefix(String prefix) {
        // Lists the suffix constants under the given prefix, including the layout suffixes and the
        // timestamp pattern, which readers and writers use only with PREFIX_SHARED. The list is
        // wrapped in an ArrayList because List.of is immutable and the reflective keys are
        // appended below.
        final List<String> keys = new ArrayList<>(List.of(
            key(prefix, SUFFIX_FONT_FAMILY),
            key(prefix, SUFFIX_FONT_SIZE),
            key(prefix, SUFFIX_EDITOR_FONT_FAMILY),
            key(prefix, SUFFIX_EDITOR_FONT_SIZE),
            key(prefix, SUFFIX_VIEWER_FONT_FAMILY),
            key(prefix, SUFFIX_VIEWER_FONT_SIZE),
            key(prefix, SUFFIX_TERMINAL_FONT_FAMILY),
            key(prefix, SUFFIX_TERMINAL_FONT_SIZE),
            key(prefix, SUFFIX_FILE_PANEL_ROW_HEIGHT),
            key(prefix, SUFFIX_SCROLL_BAR_WIDTH),
            key(prefix, SUFFIX_FILE_PANEL_HEADER_HEIGHT),
            key(prefix, SUFFIX_FILE_PANEL_BACKGROUND),
            key(prefix, SUFFIX_FILE_PANEL_FOREGROUND),
            key(prefix, SUFFIX_FILE_PANEL_BORDER_COLOR),
            key(prefix, SUFFIX_EXPLICIT_SELECTION_BACKGROUND),
            key(prefix, SUFFIX_EXPLICIT_SELECTION_FOREGROUND),
            key(prefix, SUFFIX_CURRENT_ROW_BACKGROUND),
            key(prefix, SUFFIX_CURRENT_ROW_FOREGROUND),
            key(prefix, SUFFIX_TIMESTAMP_PATTERN),
            key(prefix, SUFFIX_APPLICATION_PANEL_BACKGROUND),
            key(prefix, SUFFIX_APPLICATION_LABEL_FOREGROUND),
            key(prefix, SUFFIX_APPLICATION_DISABLED_FOREGROUND),
            key(prefix, SUFFIX_APPLICATION_BORDER_COLOR),
            key(prefix, SUFFIX_APPLICATION_SEPARATOR_COLOR),
            key(prefix, SUFFIX_APPLICATION_TOOLBAR_BACKGROUND),
            key(prefix, SUFFIX_APPLICATION_TOOLBAR_FOREGROUND),
            key(prefix, SUFFIX_APPLICATION_BUTTON_BACKGROUND),
            key(prefix, SUFFIX_APPLICATION_BUTTON_FOREGROUND),
            key(prefix, SUFFIX_APPLICATION_INPUT_BACKGROUND),
            key(prefix, SUFFIX_APPLICATION_INPUT_FOREGROUND),
            key(prefix, SUFFIX_APPLICATION_SELECTION_BACKGROUND),
            key(prefix, SUFFIX_APPLICATION_SELECTION_FOREGROUND),
            key(prefix, SUFFIX_APPLICATION_TOOLBAR_SELECTED_ICON),
            key(prefix, SUFFIX_APPLICATION_ACTIVITY_RUNNING_BADGE),
            key(prefix, SUFFIX_APPLICATION_ACTIVITY_COMPLETED_BADGE),
            key(prefix, SUFFIX_APPLICATION_ACTIVITY_WARNING_BADGE),
            key(prefix, SUFFIX_APPLICATION_ACTIVITY_ERROR_BADGE),
            key(prefix, SUFFIX_APPLICATION_ACTIVITY_PAUSED_BADGE),
            key(prefix, SUFFIX_APPLICATION_GIT_UNTRACKED_STATUS),
            key(prefix, SUFFIX_APPLICATION_GIT_IGNORED_STATUS),
            key(prefix, SUFFIX_APPLICATION_GIT_CLEAN_STATUS),
            key(prefix, SUFFIX_APPLICATION_GIT_MODIFIED_STATUS),
            key(prefix, SUFFIX_APPLICATION_GIT_STAGED_STATUS),
            key(prefix, SUFFIX_APPLICATION_GIT_PARTIALLY_STAGED_STATUS),
            key(prefix, SUFFIX_APPLICATION_GIT_DELETED_STATUS),
            key(prefix, SUFFIX_APPLICATION_GIT_CONFLICTED_STATUS),
            key(prefix, SUFFIX_APPLICATION_DIFF_FILE_HEADER),
            key(prefix, SUFFIX_APPLICATION_DIFF_HUNK_HEADER),
            key(prefix, SUFFIX_APPLICATION_DIFF_ADDED_LINE),
            key(prefix, SUFFIX_APPLICATION_DIFF_REMOVED_LINE),
            key(prefix, SUFFIX_APPLICATION_DIFF_CHANGED_LINE),
            key(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_1),
            key(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_2),
            key(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_3),
            key(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_4),
            key(prefix, SUFFIX_APPLICATION_GIT_GRAPH_LANE_5),
                key(prefix, SUFFIX_APPLICATION_VALIDATION_ERROR_TEXT),
            key(prefix, SUFFIX_TAB_STRIP_BACKGROUND),
            key(prefix, SUFFIX_TAB_STRIP_FOREGROUND),
            key(prefix, SUFFIX_TAB_STRIP_SELECTION_BACKGROUND),
            key(prefix, SUFFIX_TAB_STRIP_BORDER_COLOR),
            key(prefix, SUFFIX_CHROME_BACKGROUND),
            key(prefix, SUFFIX_CHROME_FOREGROUND),
            key(prefix, SUFFIX_CHROME_SEPARATOR),
            key(prefix, SUFFIX_FILE_PANEL_HEADER_SEPARATOR_COLOR),
            key(prefix, SUFFIX_FILE_PANEL_HEADER_BACKGROUND),
            key(prefix, SUFFIX_FILE_PANEL_HEADER_FOREGROUND),
            key(prefix, SUFFIX_FILE_PANEL_PATH_BAR_BACKGROUND),
            key(prefix, SUFFIX_FILE_PANEL_PATH_BAR_FOREGROUND),
            key(prefix, SUFFIX_FILE_PANEL_STATUS_BAR_BACKGROUND),
            key(prefix, SUFFIX_FILE_PANEL_STATUS_BAR_FOREGROUND),
            key(prefix, SUFFIX_FILE_PANEL_DIVIDER_BACKGROUND),
            key(prefix, SUFFIX_EDITOR_BACKGROUND),
            key(prefix, SUFFIX_EDITOR_FOREGROUND),
            key(prefix, SUFFIX_EDITOR_CARET_FOREGROUND),
            key(prefix, SUFFIX_EDITOR_SELECTION_BACKGROUND),
            key(prefix, SUFFIX_EDITOR_SELECTION_FOREGROUND),
            key(prefix, SUFFIX_EDITOR_CURRENT_LINE_BACKGROUND),
            key(prefix, SUFFIX_EDITOR_GUTTER_BACKGROUND),
            key(prefix, SUFFIX_EDITOR_GUTTER_FOREGROUND),
            key(prefix, SUFFIX_EDITOR_GUTTER_CURRENT_LINE_FOREGROUND),
            key(prefix, SUFFIX_EDITOR_GUTTER_BORDER),
            key(prefix, SUFFIX_EDITOR_MARK_ALL_BACKGROUND),
            key(prefix, SUFFIX_EDITOR_MARK_OCCURRENCE_BACKGROUND),
            key(prefix, SUFFIX_EDITOR_MATCHED_BRACKET_BACKGROUND),
            key(prefix, SUFFIX_EDITOR_MATCHED_BRACKET_BORDER),
            key(prefix, SUFFIX_EDITOR_TAB_LINE),
            key(prefix, SUFFIX_EDITOR_HYPERLINK),
            key(prefix, SUFFIX_EDITOR_TOKEN_COMMENT),
            key(prefix, SUFFIX_EDITOR_TOKEN_KEYWORD),
            key(prefix, SUFFIX_EDITOR_TOKEN_FUNCTION),
            key(prefix, SUFFIX_EDITOR_TOKEN_STRING),
            key(prefix, SUFFIX_EDITOR_TOKEN_NUMBER),
            key(prefix, SUFFIX_EDITOR_TOKEN_TYPE),
            key(prefix, SUFFIX_EDITOR_TOKEN_VARIABLE),
            key(prefix, SUFFIX_EDITOR_TOKEN_ANNOTATION),
            key(prefix, SUFFIX_EDITOR_TOKEN_REGEX),
            key(prefix, SUFFIX_EDITOR_TOKEN_PREPROCESSOR),
            key(prefix, SUFFIX_EDITOR_TOKEN_MARKUP),
            key(prefix, SUFFIX_EDITOR_TOKEN_ERROR),
            key(prefix, SUFFIX_VIEWER_BACKGROUND),
            key(prefix, SUFFIX_VIEWER_FOREGROUND),
            key(prefix, SUFFIX_VIEWER_SELECTION_BACKGROUND),
            key(prefix, SUFFIX_VIEWER_SELECTION_FOREGROUND),
            key(prefix, SUFFIX_VIEWER_SEARCH_RESULT_BACKGROUND),
            key(prefix, SUFFIX_VIEWER_TOOLBAR_BACKGROUND),
            key(prefix, SUFFIX_VIEWER_TOOLBAR_FOREGROUND),
            key(prefix, SUFFIX_VIEWER_FOOTER_BACKGROUND),
            key(prefix, SUFFIX_VIEWER_FOOTER_FOREGROUND),
            key(prefix, SUFFIX_VIEWER_SPECTRUM_NORMAL_LED),
            key(prefix, SUFFIX_VIEWER_SPECTRUM_WARNING_LED),
            key(prefix, SUFFIX_VIEWER_SPECTRUM_PEAK_LED),
            key(prefix, SUFFIX_TERMINAL_BACKGROUND),
            key(prefix, SUFFIX_TERMINAL_FOREGROUND),
            key(prefix, SUFFIX_TERMINAL_CURSOR),
            key(prefix, SUFFIX_TERMINAL_SELECTION_BACKGROUND),
            key(prefix, SUFFIX_TERMINAL_SELECTION_FOREGROUND),
            key(prefix, SUFFIX_TERMINAL_HYPERLINK),
            key(prefix, SUFFIX_TERMINAL_BLACK),
            key(prefix, SUFFIX_TERMINAL_RED),
            key(prefix, SUFFIX_TERMINAL_GREEN),
            key(prefix, SUFFIX_TERMINAL_YELLOW),
            key(prefix, SUFFIX_TERMINAL_BLUE),
            key(prefix, SUFFIX_TERMINAL_MAGENTA),
            key(prefix, SUFFIX_TERMINAL_CYAN),
            key(prefix, SUFFIX_TERMINAL_WHITE),
            key(prefix, SUFFIX_TERMINAL_BRIGHT_BLACK),
            key(prefix, SUFFIX_TERMINAL_BRIGHT_RED),
            key(prefix, SUFFIX_TERMINAL_BRIGHT_GREEN),
            key(prefix, SUFFIX_TERMINAL_BRIGHT_YELLOW),
            key(prefix, SUFFIX_TERMINAL_BRIGHT_BLUE),
            key(prefix, SUFFIX_TERMINAL_BRIGHT_MAGENTA),
            key(prefix, SUFFIX_TERMINAL_BRIGHT_CYAN),
            key(prefix, SUFFIX_TERMINAL_BRIGHT_WHITE)
        ));
        // Reflective keys come from recordKeysForPrefix, which calls recordSuffix just as the
        // reflective reader and writer do, so the listed names match the stored ones.
        keys.addAll(recordKeysForPrefix(prefix, PREFIX_SWING_COMPONENT_COLOR,
            SwingComponentColors.class));
        keys.addAll(recordKeysForPrefix(prefix, PREFIX_MARKDOWN_VIEWER_COLOR,
            MarkdownViewerColors.class));
        // Returns the mutable ArrayList; storedKeys copies it into its own list through addAll.
        return keys;
    }

    /**
     * Restores a string-based color record from independently stored profile keys.
     *
     * @param <T> record type being read
     * @param prefix appearance profile prefix
     * @param suffixPrefix field-key prefix
     * @param defaults default record values
     * @param type record class to instantiate
     * @return restored color record
     */
    private static <T extends Record> T getStringRecordColors(String prefix, String suffixPrefix,
                                                              T defaults, Class<T> type) {
        // getRecordComponents returns components in declaration order, which is also the canonical
        // constructor's parameter order. The values array relies on this to line up with the
        // constructor below.
        final RecordComponent[] components = type.getRecordComponents();
        // One slot per component: values[i] belongs to components[i].
        final String[] values = new String[components.length];
        for (int i = 0; i < components.length; i++) {
            // The fallback is read from defaults through the component's accessor. A non-String
            // component fails in stringComponentValue with ClassCastException before any
            // constructor lookup.
            values[i] = PREFS.get(key(prefix, recordSuffix(suffixPrefix, components[i])),
                stringComponentValue(defaults, components[i]));
        }
        // Only the constructor lookup and the invocation are inside the try; the PREFS reads above
        // are not.
        try {
            // The parameter list is all String.class. For a record whose components are all
            // String, this matches its canonical constructor.
            final Class<?>[] parameterTypes = new Class<?>[components.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                parameterTypes[i] = String.class;
            }
            // getDeclaredConstructor throws NoSuchMethodException when no constructor has exactly
            // these parameter types, and the catch below wraps it.
            final Constructor<T> constructor = type.getDeclaredConstructor(parameterTypes);
            // The cast passes the array itself as the varargs argument list, one element per
            // constructor parameter. An exception thrown inside the constructor arrives as
            // InvocationTargetException and is wrapped as well.
            return constructor.newInstance((Object[]) values);
        } catch (ReflectiveOperationException ex) {
            // Reflective failures become an unchecked IllegalStateException naming the record's
            // simple name, with the original as cause, so the public getAppearanceProfiles
            // declares no checked exception.
            throw new IllegalStateException("Unable to restore color settings for "
                + type.getSimpleName(), ex);
        }
    }

    /**
     * Persists a string-based color record as profile-specific overrides.
     *
     * @param prefix appearance profile prefix
     * @param suffixPrefix field-key prefix
     * @param colors colors to persist
     * @param defaults profile defaults used to write only overrides
     */
    private static void setStringRecordColors(String prefix, String suffixPrefix, Record colors,
                                              Record defaults) {
        // Components come from the runtime class of colors, and their accessors are also invoked
        // on defaults, so both must be instances of the same record class. Both callers pass the
        // same type on each side.
        final RecordComponent[] components = colors.getClass().getRecordComponents();
        for (RecordComponent component : components) {
            // Each component is treated like a hand-written field: recordSuffix derives its key,
            // and putOverride stores or removes it by comparing the two accessor values.
            putOverride(prefix, recordSuffix(suffixPrefix, component),
                stringComponentValue(colors, component),
                stringComponentValue(defaults, component));
        }
    }

    /**
     * Returns every per-profile preference key for a string-based color record.
     *
     * @param prefix appearance profile prefix
     * @param suffixPrefix field-key prefix
     * @param type record class declaring storage fields
     * @return all fully-qualified preference keys
     */
    private static List<String> recordKeysForPrefix(String prefix, String suffixPrefix,
                                                    Class<? extends Record> type) {
        // Builds keys without an instance, using only the class's component names in declaration
        // order.
        final List<String> keys = new ArrayList<>();
        for (RecordComponent component : type.getRecordComponents()) {
            // The key is prefix, then suffixPrefix, then the snake-case component name, matching
            // what getStringRecordColors and setStringRecordColors read and write.
            keys.add(key(prefix, recordSuffix(suffixPrefix, component)));
        }
        return keys;
    }

    /**
     * Converts a record accessor name to its persisted color-field suffix.
     *
     * @param suffixPrefix field-key prefix
     * @param component record component carrying the color value
     * @return preference-key suffix
     */
    private static String recordSuffix(String suffixPrefix, RecordComponent component) {
        // Concatenates without a separator, so suffixPrefix must carry its own trailing
        // underscore, as swing_component_ and markdown_viewer_ do.
        return suffixPrefix + storageName(component.getName());
    }

    /**
     * Converts a Java component name such as {@code selectedContentsHex} to the underscore
     * storage suffix {@code selected_contents}.
     *
     * @param componentName Java record component name
     * @return snake-case storage name without a trailing {@code _hex}
     */
    private static String storageName(String componentName) {
        // Only a trailing Hex with a capital H is stripped: backgroundHex becomes background,
        // while a name ending in lowercase hex keeps it. A name that is exactly Hex becomes empty,
        // which leaves just the suffix prefix as the key suffix.
        final String name = componentName.endsWith("Hex")
            ? componentName.substring(0, componentName.length() - 3) : componentName;
        final StringBuilder builder = new StringBuilder();
        // Each uppercase letter becomes an underscore followed by its lowercase form. For
        // selectedContents, the letters selected are copied, C gives _c, then ontents is copied,
        // which yields selected_contents.
        for (int i = 0; i < name.length(); i++) {
            final char ch = name.charAt(i);
            if (Character.isUpperCase(ch)) {
                // No underscore is added before a leading capital, so a name starting in uppercase
                // gets no leading underscore. Runs of capitals split letter by letter, so fooURL
                // becomes foo_u_r_l, and digits are copied unchanged, so lane1 stays lane1.
                if (i > 0) {
                    builder.append('_');
                }
                builder.append(Character.toLowerCase(ch));
            } else {
                builder.append(ch);
            }
        }
        // The result depends only on the component name, so renaming a record component changes
        // the key its value is stored under.
        return builder.toString();
    }

    /**
     * Reads a string-valued record component through its accessor.
     *
     * @param record the record instance to read
     * @param component component metadata
     * @return component value
     */
    private static String stringComponentValue(Record record, RecordComponent component) {
        // Reads through the record's accessor method, which the component metadata supplies.
        try {
            // The cast throws ClassCastException for a non-String component, and that exception
            // passes through the catch unchanged. A null component value returns null, which
            // putOverride treats as a reason to remove the key.
            return (String) component.getAccessor().invoke(record);
        } catch (ReflectiveOperationException ex) {
            // IllegalAccessException, or an exception thrown inside the accessor, is wrapped in an
            // unchecked IllegalStateException naming the component.
            throw new IllegalStateException("Unable to read color component "
                + component.getName(), ex);
        }
    }

    /**
     * Lists the twelve layout keys in the order getAppearanceSettings reads them. The List.of
     * result is immutable; storedKeys only copies from it.
     */
    private static List<String> layoutKeysForPrefix(String prefix) {
        return List.of(
            key(prefix, SUFFIX_FONT_FAMILY),
            key(prefix, SUFFIX_FONT_SIZE),
            key(prefix, SUFFIX_EDITOR_FONT_FAMILY),
            key(prefix, SUFFIX_EDITOR_FONT_SIZE),
            key(prefix, SUFFIX_VIEWER_FONT_FAMILY),
            key(prefix, SUFFIX_VIEWER_FONT_SIZE),
            key(prefix, SUFFIX_TERMINAL_FONT_FAMILY),
            key(prefix, SUFFIX_TERMINAL_FONT_SIZE),
            key(prefix, SUFFIX_FILE_PANEL_ROW_HEIGHT),
            key(prefix, SUFFIX_SCROLL_BAR_WIDTH),
            key(prefix, SUFFIX_FILE_PANEL_HEADER_HEIGHT),
            key(prefix, SUFFIX_TIMESTAMP_PATTERN)
        );
    }

    /**
     * Stores a value only when it differs, ignoring case, from the profile default; otherwise the stored key
     * is removed.
     *
     * @param prefix appearance profile prefix
     * @param suffix preference key suffix
     * @param value the value to evaluate
     * @param defaultValue the profile default represented by the value
     */
    private static void putOverride(String prefix, String suffix, String value, String defaultValue) {
        // The key is built the same way as in the readers, so a removed key makes the next read
        // fall back to the profile default.
        final String storageKey = key(prefix, suffix);
        // A null value is treated like the default and removes the key. A null defaultValue never
        // matches, because equalsIgnoreCase(null) is false, so any non-null value is then stored.
        if (value == null || value.equalsIgnoreCase(defaultValue)) {
            // Removing the key instead of writing the default lets a later change to the theme
            // defaults reach this field on the next read.
            PREFS.remove(storageKey);
        } else {
            // The value is stored with its own casing: #AABBCC stays #AABBCC even when the default
            // is written #aabbcc, though such a pair would already have been removed above.
            PREFS.put(storageKey, value);
        }
    }

    /**
     * Plain concatenation, with the prefix supplying the dot or underscore separator. For example,
     * appearance.dark. plus terminal_cursor gives appearance.dark.terminal_cursor.
     */
    private static String key(String prefix, String suffix) {
        return prefix + suffix;
    }

}
