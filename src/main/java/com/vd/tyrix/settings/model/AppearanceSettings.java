/*
 * Immutable appearance record for one theme profile: fonts, sizes, a timestamp pattern and ten
 * colour groups, with a compact constructor that normalizes every value on each construction.
 * Sizes outside their allowed range fall back to defaults, null colour groups become dark
 * defaults, and null editor colours are derived from the file panel colours. Three shorter
 * constructors fill the fields they lack with defaults or with values derived from their
 * arguments, then delegate to the canonical one. Every with method builds a new record through
 * that constructor, so each copy is validated again, and the file panel accessors read through the
 * nested file panel colours.
 */
package com.vd.tyrix.settings.model;

import com.vd.txeditor.EditorSettings;
import com.vd.tyrix.format.DateTimePatterns;

/**
 * Appearance settings stored per theme mode profile.
 */
public record AppearanceSettings(
        String fontFamily,
        int fontSize,
        String editorFontFamily,
        int editorFontSize,
        String viewerFontFamily,
        int viewerFontSize,
        String terminalFontFamily,
        int terminalFontSize,
        int filePanelRowHeight,
        int scrollBarWidth,
        int filePanelHeaderHeight,
        String timestampPattern,
        ApplicationColors applicationColors,
        SwingComponentColors swingComponentColors,
        TabStripColors tabStripColors,
        ChromeColors chromeColors,
        FilePanelColors filePanelColors,
        FilePanelDividerColors filePanelDividerColors,
        EditorColorSettings editorColors,
        ViewerColors viewerColors,
        MarkdownViewerColors markdownViewerColors,
        TerminalColors terminalColors
) {
    public static final String DEFAULT_FONT_FAMILY = "";
    /**
     * Every default size lies inside the range the compact constructor checks for it: 13 within
     * 10–24, 8–48 and 8–36; 20 within 16–40 for rows; 10 within 8–30 for scroll bars; and 25
     * within 18–40 for headers. Defaults therefore survive sanitizing unchanged.
     */
    public static final int DEFAULT_FONT_SIZE = 13;
    /**
     * Tool font defaults come from static methods of the editor, viewer and terminal settings
     * classes at class initialization, and they also replace any null or blank tool font family.
     */
    public static final String DEFAULT_EDITOR_FONT_FAMILY = EditorSettings.defaultFontFamily();
    public static final int DEFAULT_EDITOR_FONT_SIZE = 13;
    public static final String DEFAULT_VIEWER_FONT_FAMILY = ViewerUiSettings.defaultFontFamily();
    public static final int DEFAULT_VIEWER_FONT_SIZE = 13;
    public static final String DEFAULT_TERMINAL_FONT_FAMILY = TerminalSettings.defaultFontFamily();
    public static final int DEFAULT_TERMINAL_FONT_SIZE = 13;
    public static final int DEFAULT_FILE_PANEL_ROW_HEIGHT = 20;
    public static final int DEFAULT_SCROLL_BAR_WIDTH = 10;
    public static final int DEFAULT_FILE_PANEL_HEADER_HEIGHT = 25;
    /**
     * Computed once, when the class initializes.
     */
    public static final String DEFAULT_TIMESTAMP_PATTERN = DateTimePatterns.defaultLocalizedNumericDateTimePattern();
    public static final String DEFAULT_FILE_PANEL_BACKGROUND_HEX = "#181818";
    public static final String DEFAULT_FILE_PANEL_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_FILE_PANEL_BORDER_COLOR_HEX = "#424242";
    public static final String DEFAULT_EXPLICIT_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_EXPLICIT_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_CURRENT_ROW_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_CURRENT_ROW_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_FILE_PANEL_HEADER_SEPARATOR_COLOR_HEX = "#424242";
    public static final String DEFAULT_FILE_PANEL_HEADER_BACKGROUND_HEX = "#1E1E1E";
    public static final String DEFAULT_FILE_PANEL_HEADER_FOREGROUND_HEX = "#F0F0F0";
    /**
     * Path bar and status bar defaults reuse the header defaults, so all three strips share the
     * same colours unless they are set apart.
     */
    public static final String DEFAULT_FILE_PANEL_PATH_BAR_BACKGROUND_HEX = DEFAULT_FILE_PANEL_HEADER_BACKGROUND_HEX;
    public static final String DEFAULT_FILE_PANEL_PATH_BAR_FOREGROUND_HEX = DEFAULT_FILE_PANEL_HEADER_FOREGROUND_HEX;
    public static final String DEFAULT_FILE_PANEL_STATUS_BAR_BACKGROUND_HEX = DEFAULT_FILE_PANEL_HEADER_BACKGROUND_HEX;
    public static final String DEFAULT_FILE_PANEL_STATUS_BAR_FOREGROUND_HEX = DEFAULT_FILE_PANEL_HEADER_FOREGROUND_HEX;

    /**
     * Builds a profile from application, chrome, file panel, editor, viewer and terminal colours.
     * Editor, viewer and terminal fonts get their defaults, and Swing component and Markdown
     * viewer colours get dark defaults. Tab strip colours are derived from the application colours
     * and divider colours from the file panel colours.
     */
    public AppearanceSettings(String fontFamily,
                              int fontSize,
                              int filePanelRowHeight,
                              int scrollBarWidth,
                              int filePanelHeaderHeight,
                              String timestampPattern,
                              ApplicationColors applicationColors,
                              ChromeColors chromeColors,
                              FilePanelColors filePanelColors,
                              EditorColorSettings editorColors,
                              ViewerColors viewerColors,
                              TerminalColors terminalColors) {
        // The helper calls run while the arguments are evaluated, before the compact constructor
        // has replaced any null, which is why tabStripFrom and dividerFrom handle null input
        // themselves.
        this(
                fontFamily,
                fontSize,
                DEFAULT_EDITOR_FONT_FAMILY,
                DEFAULT_EDITOR_FONT_SIZE,
                DEFAULT_VIEWER_FONT_FAMILY,
                DEFAULT_VIEWER_FONT_SIZE,
                DEFAULT_TERMINAL_FONT_FAMILY,
                DEFAULT_TERMINAL_FONT_SIZE,
                filePanelRowHeight,
                scrollBarWidth,
                filePanelHeaderHeight,
                timestampPattern,
                applicationColors,
                SwingComponentColors.darkDefaults(),
                tabStripFrom(applicationColors),
                chromeColors,
                filePanelColors,
                dividerFrom(filePanelColors),
                editorColors,
                viewerColors,
                MarkdownViewerColors.darkDefaults(),
                terminalColors
        );
    }

    /**
     * Same as the constructor above, except that tab strip and divider colours are taken as given
     * instead of derived; nulls there still become dark defaults in the compact constructor.
     */
    public AppearanceSettings(String fontFamily,
                              int fontSize,
                              int filePanelRowHeight,
                              int scrollBarWidth,
                              int filePanelHeaderHeight,
                              String timestampPattern,
                              ApplicationColors applicationColors,
                              TabStripColors tabStripColors,
                              ChromeColors chromeColors,
                              FilePanelColors filePanelColors,
                              FilePanelDividerColors filePanelDividerColors,
                              EditorColorSettings editorColors,
                              ViewerColors viewerColors,
                              TerminalColors terminalColors) {
        this(
                fontFamily,
                fontSize,
                DEFAULT_EDITOR_FONT_FAMILY,
                DEFAULT_EDITOR_FONT_SIZE,
                DEFAULT_VIEWER_FONT_FAMILY,
                DEFAULT_VIEWER_FONT_SIZE,
                DEFAULT_TERMINAL_FONT_FAMILY,
                DEFAULT_TERMINAL_FONT_SIZE,
                filePanelRowHeight,
                scrollBarWidth,
                filePanelHeaderHeight,
                timestampPattern,
                applicationColors,
                SwingComponentColors.darkDefaults(),
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                MarkdownViewerColors.darkDefaults(),
                terminalColors
        );
    }

    /**
     * Flat form that takes the file panel colours as separate hex strings; every other colour
     * group except the editor colours becomes its dark default.
     */
    public AppearanceSettings(String fontFamily,
                              int fontSize,
                              int filePanelRowHeight,
                              int scrollBarWidth,
                              int filePanelHeaderHeight,
                              String filePanelBackgroundHex,
                              String filePanelForegroundHex,
                              String filePanelBorderColorHex,
                              String explicitSelectionBackgroundHex,
                              String explicitSelectionForegroundHex,
                              String currentRowBackgroundHex,
                              String currentRowForegroundHex,
                              String timestampPattern,
                              String filePanelHeaderSeparatorColorHex,
                              String filePanelHeaderBackgroundHex,
                              String filePanelHeaderForegroundHex) {
        // The header background and foreground fill the last four colour slots of FilePanelColors,
        // and the divider uses the header background. Editor colours are passed as null, so the
        // compact constructor derives them from the file panel colours built here.
        this(
                fontFamily,
                fontSize,
                DEFAULT_EDITOR_FONT_FAMILY,
                DEFAULT_EDITOR_FONT_SIZE,
                DEFAULT_VIEWER_FONT_FAMILY,
                DEFAULT_VIEWER_FONT_SIZE,
                DEFAULT_TERMINAL_FONT_FAMILY,
                DEFAULT_TERMINAL_FONT_SIZE,
                filePanelRowHeight,
                scrollBarWidth,
                filePanelHeaderHeight,
                timestampPattern,
                ApplicationColors.darkDefaults(),
                SwingComponentColors.darkDefaults(),
                TabStripColors.darkDefaults(),
                ChromeColors.darkDefaults(),
                new FilePanelColors(
                        filePanelBackgroundHex,
                        filePanelForegroundHex,
                        filePanelBorderColorHex,
                        explicitSelectionBackgroundHex,
                        explicitSelectionForegroundHex,
                        currentRowBackgroundHex,
                        currentRowForegroundHex,
                        filePanelHeaderSeparatorColorHex,
                        filePanelHeaderBackgroundHex,
                        filePanelHeaderForegroundHex,
                        filePanelHeaderBackgroundHex,
                        filePanelHeaderForegroundHex,
                        filePanelHeaderBackgroundHex,
                        filePanelHeaderForegroundHex
                ),
                new FilePanelDividerColors(filePanelHeaderBackgroundHex),
                null,
                ViewerColors.darkDefaults(),
                MarkdownViewerColors.darkDefaults(),
                TerminalColors.darkDefaults()
        );
    }

    /**
     * Runs on every construction path, including each with method, so a record never holds a null
     * colour group or an out-of-range size.
     */
    public AppearanceSettings {
        // Unlike the tool font families, the main font family is only trimmed: null becomes
        // DEFAULT_FONT_FAMILY, but a blank value is kept in its trimmed form.
        fontFamily = normalizeFontFamily(fontFamily);
        // Out-of-range sizes are replaced by the default, not clamped: a font size of 30 is above
        // 24 and becomes 13, while 10 and 24 are kept because both bounds are inclusive.
        fontSize = sanitize(fontSize, DEFAULT_FONT_SIZE, 10, 24);
        editorFontFamily = normalizeToolFontFamily(editorFontFamily, DEFAULT_EDITOR_FONT_FAMILY);
        editorFontSize = sanitize(editorFontSize, DEFAULT_EDITOR_FONT_SIZE, 8, 48);
        viewerFontFamily = normalizeToolFontFamily(viewerFontFamily, DEFAULT_VIEWER_FONT_FAMILY);
        viewerFontSize = sanitize(viewerFontSize, DEFAULT_VIEWER_FONT_SIZE, 8, 36);
        terminalFontFamily = normalizeToolFontFamily(terminalFontFamily, DEFAULT_TERMINAL_FONT_FAMILY);
        terminalFontSize = sanitize(terminalFontSize, DEFAULT_TERMINAL_FONT_SIZE, 8, 36);
        // A row height of 12 is below 16 and becomes 20; heights from 16 to 40 are kept.
        filePanelRowHeight = sanitize(filePanelRowHeight, DEFAULT_FILE_PANEL_ROW_HEIGHT, 16, 40);
        // A scroll bar width of 31 exceeds 30 and becomes 10, not 30.
        scrollBarWidth = sanitize(scrollBarWidth, DEFAULT_SCROLL_BAR_WIDTH, 8, 30);
        filePanelHeaderHeight = sanitize(filePanelHeaderHeight, DEFAULT_FILE_PANEL_HEADER_HEIGHT, 18, 40);
        timestampPattern = DateTimePatterns.normalizeDateTimePattern(timestampPattern);
        // Missing colour groups other than editor colours take their dark defaults, whichever
        // profile this record belongs to.
        applicationColors = applicationColors == null ? ApplicationColors.darkDefaults() : applicationColors;
        swingComponentColors = swingComponentColors == null ? SwingComponentColors.darkDefaults() : swingComponentColors;
        tabStripColors = tabStripColors == null ? TabStripColors.darkDefaults() : tabStripColors;
        chromeColors = chromeColors == null ? ChromeColors.darkDefaults() : chromeColors;
        filePanelColors = filePanelColors == null ? FilePanelColors.darkDefaults() : filePanelColors;
        filePanelDividerColors = filePanelDividerColors == null
                ? FilePanelDividerColors.darkDefaults()
                : filePanelDividerColors;
        viewerColors = viewerColors == null ? ViewerColors.darkDefaults() : viewerColors;
        markdownViewerColors = markdownViewerColors == null
                ? MarkdownViewerColors.darkDefaults()
                : markdownViewerColors;
        terminalColors = terminalColors == null ? TerminalColors.darkDefaults() : terminalColors;
        // Editor colours must be resolved last because they are derived from filePanelColors,
        // which is non-null only after the replacement above. Moving this block earlier would
        // dereference a possibly null filePanelColors.
        if (editorColors == null) {
            editorColors = EditorColorSettings.automaticFor(
                    filePanelColors.backgroundHex(),
                    filePanelColors.foregroundHex(),
                    filePanelColors.explicitSelectionBackgroundHex(),
                    filePanelColors.explicitSelectionForegroundHex(),
                    filePanelColors.currentRowBackgroundHex(),
                    filePanelColors.borderColorHex()
            );
        }
    }

    /**
     * Unlike the compact constructor's fallback, this sets editor colours to
     * EditorColorSettings.defaults() instead of deriving them from the file panel colours.
     */
    public static AppearanceSettings defaults() {
        return new AppearanceSettings(
                DEFAULT_FONT_FAMILY,
                DEFAULT_FONT_SIZE,
                DEFAULT_EDITOR_FONT_FAMILY,
                DEFAULT_EDITOR_FONT_SIZE,
                DEFAULT_VIEWER_FONT_FAMILY,
                DEFAULT_VIEWER_FONT_SIZE,
                DEFAULT_TERMINAL_FONT_FAMILY,
                DEFAULT_TERMINAL_FONT_SIZE,
                DEFAULT_FILE_PANEL_ROW_HEIGHT,
                DEFAULT_SCROLL_BAR_WIDTH,
                DEFAULT_FILE_PANEL_HEADER_HEIGHT,
                DEFAULT_TIMESTAMP_PATTERN,
                ApplicationColors.darkDefaults(),
                SwingComponentColors.darkDefaults(),
                TabStripColors.darkDefaults(),
                ChromeColors.darkDefaults(),
                FilePanelColors.darkDefaults(),
                FilePanelDividerColors.darkDefaults(),
                EditorColorSettings.defaults(),
                ViewerColors.darkDefaults(),
                MarkdownViewerColors.darkDefaults(),
                TerminalColors.darkDefaults()
        );
    }

    /**
     * These file panel accessors delegate to filePanelColors, which the compact constructor makes
     * non-null, so they never reach a null group.
     */
    public String filePanelBackgroundHex() {
        return filePanelColors.backgroundHex();
    }

    public String filePanelForegroundHex() {
        return filePanelColors.foregroundHex();
    }

    public String filePanelBorderColorHex() {
        return filePanelColors.borderColorHex();
    }

    public String explicitSelectionBackgroundHex() {
        return filePanelColors.explicitSelectionBackgroundHex();
    }

    public String explicitSelectionForegroundHex() {
        return filePanelColors.explicitSelectionForegroundHex();
    }

    public String currentRowBackgroundHex() {
        return filePanelColors.currentRowBackgroundHex();
    }

    public String currentRowForegroundHex() {
        return filePanelColors.currentRowForegroundHex();
    }

    public String filePanelHeaderSeparatorColorHex() {
        return filePanelColors.headerSeparatorColorHex();
    }

    public String filePanelHeaderBackgroundHex() {
        return filePanelColors.headerBackgroundHex();
    }

    public String filePanelHeaderForegroundHex() {
        return filePanelColors.headerForegroundHex();
    }

    /**
     * Path bar and status bar values come from the nested group and are not tied to the header
     * values here; only the flat constructor sets them equal to the header colours.
     */
    public String filePanelPathBarBackgroundHex() {
        return filePanelColors.pathBarBackgroundHex();
    }

    public String filePanelPathBarForegroundHex() {
        return filePanelColors.pathBarForegroundHex();
    }

    public String filePanelStatusBarBackgroundHex() {
        return filePanelColors.statusBarBackgroundHex();
    }

    public String filePanelStatusBarForegroundHex() {
        return filePanelColors.statusBarForegroundHex();
    }

    /**
     * Each with...Colors method swaps one colour group through copy and keeps all fonts and sizes.
     * Passing null yields that group's dark default on re-construction, for every group except
     * editor colours.
     */
    public AppearanceSettings withApplicationColors(ApplicationColors applicationColors) {
        return copy(
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    public AppearanceSettings withSwingComponentColors(SwingComponentColors swingComponentColors) {
        return copy(
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    public AppearanceSettings withTabStripColors(TabStripColors tabStripColors) {
        return copy(
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    public AppearanceSettings withChromeColors(ChromeColors chromeColors) {
        return copy(
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    /**
     * Replacing the file panel colours does not refresh editor, divider or tab strip colours. The
     * existing editorColors is non-null, so the compact constructor does not derive it again.
     */
    public AppearanceSettings withFilePanelColors(FilePanelColors filePanelColors) {
        return copy(
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    public AppearanceSettings withFilePanelDividerColors(FilePanelDividerColors filePanelDividerColors) {
        return copy(
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    /**
     * Passing null makes the compact constructor derive editor colours from the current file panel
     * colours through EditorColorSettings.automaticFor, instead of using a dark default.
     */
    public AppearanceSettings withEditorColors(EditorColorSettings editorColors) {
        return copy(
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    public AppearanceSettings withViewerColors(ViewerColors viewerColors) {
        return copy(
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    public AppearanceSettings withMarkdownViewerColors(MarkdownViewerColors markdownViewerColors) {
        return copy(
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    public AppearanceSettings withTerminalColors(TerminalColors terminalColors) {
        return copy(
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    /**
     * Replaces only the editor font family and size. A null or blank family falls back to
     * DEFAULT_EDITOR_FONT_FAMILY, and a size outside 8–48, such as 50, becomes 13.
     */
    public AppearanceSettings withEditorTypography(String toolFontFamily, int toolFontSize) {
        return new AppearanceSettings(
                fontFamily(),
                fontSize(),
                toolFontFamily,
                toolFontSize,
                viewerFontFamily,
                viewerFontSize,
                terminalFontFamily,
                terminalFontSize,
                filePanelRowHeight,
                scrollBarWidth,
                filePanelHeaderHeight,
                timestampPattern,
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    /**
     * Viewer sizes are accepted from 8 to 36, so a size of 40 is replaced by 13 while 36 is kept;
     * a blank family gives DEFAULT_VIEWER_FONT_FAMILY.
     */
    public AppearanceSettings withViewerTypography(String toolFontFamily, int toolFontSize) {
        return new AppearanceSettings(
                fontFamily(),
                fontSize(),
                editorFontFamily,
                editorFontSize,
                toolFontFamily,
                toolFontSize,
                terminalFontFamily,
                terminalFontSize,
                filePanelRowHeight,
                scrollBarWidth,
                filePanelHeaderHeight,
                timestampPattern,
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    /**
     * Terminal typography follows the viewer rules: a blank family gives
     * DEFAULT_TERMINAL_FONT_FAMILY, and sizes outside 8–36 give 13.
     */
    public AppearanceSettings withTerminalTypography(String toolFontFamily, int toolFontSize) {
        return new AppearanceSettings(
                fontFamily(),
                fontSize(),
                editorFontFamily,
                editorFontSize,
                viewerFontFamily,
                viewerFontSize,
                toolFontFamily,
                toolFontSize,
                filePanelRowHeight,
                scrollBarWidth,
                filePanelHeaderHeight,
                timestampPattern,
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    /**
     * The new pattern passes through DateTimePatterns.normalizeDateTimePattern in the compact
     * constructor before it is stored.
     */
    public AppearanceSettings withTimestampPattern(String timestampPattern) {
        return new AppearanceSettings(
                fontFamily,
                fontSize,
                editorFontFamily,
                editorFontSize,
                viewerFontFamily,
                viewerFontSize,
                terminalFontFamily,
                terminalFontSize,
                filePanelRowHeight,
                scrollBarWidth,
                filePanelHeaderHeight,
                timestampPattern,
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    /**
     * Shared by the with...Colors methods: keeps every font, size and the timestamp pattern from
     * this record and takes all ten colour groups from the caller. Each of those methods therefore
     * passes nine current groups plus its replacement.
     */
    private AppearanceSettings copy(ApplicationColors applicationColors,
                                    SwingComponentColors swingComponentColors,
                                    TabStripColors tabStripColors,
                                    ChromeColors chromeColors,
                                    FilePanelColors filePanelColors,
                                    FilePanelDividerColors filePanelDividerColors,
                                    EditorColorSettings editorColors,
                                    ViewerColors viewerColors,
                                    MarkdownViewerColors markdownViewerColors,
                                    TerminalColors terminalColors) {
        return new AppearanceSettings(
                fontFamily,
                fontSize,
                editorFontFamily,
                editorFontSize,
                viewerFontFamily,
                viewerFontSize,
                terminalFontFamily,
                terminalFontSize,
                filePanelRowHeight,
                scrollBarWidth,
                filePanelHeaderHeight,
                timestampPattern,
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors,
                filePanelColors,
                filePanelDividerColors,
                editorColors,
                viewerColors,
                markdownViewerColors,
                terminalColors
        );
    }

    /**
     * Returns the fallback rather than the nearest bound: sanitize(5, 20, 16, 40) gives 20, while
     * sanitize(16, 20, 16, 40) gives 16.
     */
    private static int sanitize(int value, int fallback, int min, int max) {
        if (value < min || value > max) {
            return fallback;
        }
        return value;
    }

    /**
     * Trims without a blank check, so "  Serif  " becomes "Serif" and a blank string stays blank
     * after trimming.
     */
    private static String normalizeFontFamily(String value) {
        return value == null ? DEFAULT_FONT_FAMILY : value.trim();
    }

    /**
     * Unlike normalizeFontFamily, this treats a blank value as missing, so "   " returns the
     * fallback; any other value is trimmed.
     */
    private static String normalizeToolFontFamily(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.trim();
    }

    /**
     * Maps the toolbar background and foreground, the selection background and the separator
     * colour of the application colours into tab strip colours. Null input uses the application
     * dark defaults because this runs before the compact constructor.
     */
    private static TabStripColors tabStripFrom(ApplicationColors applicationColors) {
        ApplicationColors colors = applicationColors == null ? ApplicationColors.darkDefaults() : applicationColors;
        return new TabStripColors(
                colors.toolbarBackgroundHex(),
                colors.toolbarForegroundHex(),
                colors.selectionBackgroundHex(),
                colors.separatorColorHex()
        );
    }

    /**
     * Divider colours take the file panel path bar background; null input uses the file panel dark
     * defaults for the same reason as tabStripFrom.
     */
    private static FilePanelDividerColors dividerFrom(FilePanelColors filePanelColors) {
        FilePanelColors colors = filePanelColors == null ? FilePanelColors.darkDefaults() : filePanelColors;
        return new FilePanelDividerColors(colors.pathBarBackgroundHex());
    }
}
