/*
 * Builds the default light and dark appearance settings by reading colors from a FlatLaf
 * look-and-feel's UI defaults table, and uses each settings model's own built-in light or dark
 * defaults wherever the table has no usable color. The public entry points all lead to
 * defaultsFromLookAndFeel. It resolves one color section at a time, in dependency order, so later
 * sections can fall back to colors that earlier ones already settled. Every lookup goes through
 * colorOn: it tries a list of UI keys in order, flattens any translucent color onto a background,
 * and stores the result as an opaque "#RRGGBB" string. The class keeps no fields, so each call
 * starts from a fresh look-and-feel instance and shares no state with earlier calls.
 */
package com.vd.tyrix.app.theme;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;
import com.vd.tyrix.platform.PlatformSupport;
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

import java.awt.Color;

import javax.swing.UIDefaults;

/**
 * Stateless resolver, so any instance gives the same result and every public method recomputes its
 * colors from scratch instead of caching them.
 */
public final class ThemeDefaultsResolver {

    /**
     * Builds both profiles eagerly, which creates and queries one light and one dark look-and-feel
     * instance per call.
     */
    public AppearanceProfiles defaultProfiles() {
        return new AppearanceProfiles(lightDefaults(), darkDefaults());
    }

    /**
     * Resolves both profiles on every call and lets AppearanceProfiles pick one for the mode and
     * platform darkness, so the unused profile is computed and discarded.
     */
    public AppearanceSettings defaultsFor(UiThemeMode mode, boolean darkPlatform) {
        return defaultProfiles().forUiThemeMode(mode, darkPlatform);
    }

    /**
     * Returns exactly what lightDefaults returns; the macOS look comes only from lightLookAndFeel
     * choosing the Mac variant when the platform check succeeds, not from anything in this method.
     */
    public AppearanceSettings macLightDefaults() {
        return lightDefaults();
    }

    /**
     * Returns exactly what darkDefaults returns; on macOS the Mac dark variant is already picked
     * inside darkLookAndFeel.
     */
    public AppearanceSettings macDarkDefaults() {
        return darkDefaults();
    }

    /**
     * The false flag selects the light built-in fallbacks in every section and turns on the UI-key
     * lookups that are skipped for the dark profile.
     */
    public AppearanceSettings lightDefaults() {
        return defaultsFromLookAndFeel(lightLookAndFeel(), false);
    }

    /**
     * The true flag selects the dark built-in fallbacks and makes several file panel and toolbar
     * backgrounds keep those fallbacks instead of reading UI keys.
     */
    public AppearanceSettings darkDefaults() {
        return defaultsFromLookAndFeel(darkLookAndFeel(), true);
    }

    /**
     * The order of the section calls matters: application colors come first because almost every
     * other section falls back to them, file panel colors must exist before the divider and viewer
     * sections, and viewer plus Swing component colors must exist before the markdown section,
     * which reuses their background and scroll bar values.
     */
    private AppearanceSettings defaultsFromLookAndFeel(FlatLaf lookAndFeel, boolean darkPlatform) {
        // Reads the defaults table straight from the new instance; nothing here installs the
        // look-and-feel, so the running UI is not switched by resolving defaults.
        UIDefaults uiDefaults = lookAndFeel.getDefaults();
        ApplicationColors applicationColors = applicationColors(uiDefaults, darkPlatform);
        SwingComponentColors swingComponentColors = swingComponentColors(uiDefaults, applicationColors, darkPlatform);
        TabStripColors tabStripColors = tabStripColors(uiDefaults, applicationColors, darkPlatform);
        FilePanelColors filePanelColors = filePanelColors(uiDefaults, applicationColors, darkPlatform);
        FilePanelDividerColors filePanelDividerColors = filePanelDividerColors(uiDefaults, filePanelColors, darkPlatform);
        ViewerColors viewerColors = viewerColors(uiDefaults, applicationColors, filePanelColors, darkPlatform);
        MarkdownViewerColors markdownViewerColors = markdownViewerColors(
                uiDefaults, applicationColors, viewerColors, swingComponentColors, darkPlatform);
        TerminalColors terminalColors = terminalColors(uiDefaults, applicationColors, darkPlatform);
        // Arguments are positional, so any change to the AppearanceSettings constructor's
        // parameter order must be mirrored here. Chrome colors are resolved inline because no
        // later section depends on them.
        return new AppearanceSettings(
                "",
                13,
                AppearanceSettings.DEFAULT_EDITOR_FONT_FAMILY,
                13,
                AppearanceSettings.DEFAULT_VIEWER_FONT_FAMILY,
                13,
                AppearanceSettings.DEFAULT_TERMINAL_FONT_FAMILY,
                13,
                20,
                10,
                25,
                AppearanceSettings.DEFAULT_TIMESTAMP_PATTERN,
                applicationColors,
                swingComponentColors,
                tabStripColors,
                chromeColors(uiDefaults, applicationColors, darkPlatform),
                filePanelColors,
                filePanelDividerColors,
                EditorColorSettings.automaticFor(
                        filePanelColors.backgroundHex(),
                        filePanelColors.foregroundHex(),
                        filePanelColors.explicitSelectionBackgroundHex(),
                        filePanelColors.explicitSelectionForegroundHex(),
                        filePanelColors.currentRowBackgroundHex(),
                        filePanelColors.borderColorHex()),
                viewerColors,
                markdownViewerColors,
                terminalColors);
    }

    /**
     * Background, foreground and selected tab reuse the already resolved toolbar and selection
     * colors; only the border is looked up again, with the separator key tried before the
     * component border key.
     */
    private TabStripColors tabStripColors(UIDefaults uiDefaults, ApplicationColors applicationColors, boolean darkPlatform) {
        TabStripColors defaults = darkPlatform ? TabStripColors.darkDefaults() : TabStripColors.lightDefaults();
        return new TabStripColors(
                applicationColors.toolbarBackgroundHex(),
                applicationColors.toolbarForegroundHex(),
                applicationColors.selectionBackgroundHex(),
                color(uiDefaults, defaults.borderColorHex(), "Separator.foreground", "Component.borderColor"));
    }

    /**
     * Resolves a handful of shared colors once and reuses them in many constructor slots, so every
     * status and badge color driven by the same key stays identical across the application.
     */
    private ApplicationColors applicationColors(UIDefaults uiDefaults, boolean darkPlatform) {
        ApplicationColors defaults = darkPlatform ? ApplicationColors.darkDefaults() : ApplicationColors.lightDefaults();
        String panelBackground = color(uiDefaults, defaults.panelBackgroundHex(), "Panel.background");
        // For the dark profile the toolbar keeps the built-in dark color and ignores the UI table;
        // only the light profile reads ToolBar.background, then Panel.background.
        String toolbarBackground = darkPlatform
                ? defaults.toolbarBackgroundHex()
                : color(uiDefaults, defaults.toolbarBackgroundHex(), "ToolBar.background", "Panel.background");
        // Keys are tried in order, so Component.accentColor wins over Actions.Blue, which wins
        // over the default button background; the built-in selected-icon color is used only when
        // none of the three holds a Color.
        String accent = color(uiDefaults, defaults.toolbarSelectedIconHex(),
                "Component.accentColor",
                "Actions.Blue",
                "Button.default.background");
        String green = color(uiDefaults, defaults.activityCompletedBadgeHex(), "Actions.Green");
        String yellow = color(uiDefaults, defaults.activityWarningBadgeHex(), "Actions.Yellow");
        String red = color(uiDefaults, defaults.activityErrorBadgeHex(),
                "Actions.Red",
                "Component.error.focusedBorderColor",
                "Component.error.borderColor");
        String grey = color(uiDefaults, defaults.activityPausedBadgeHex(), "Actions.Grey", "Actions.GreyInline");
        return new ApplicationColors(
                panelBackground,
                color(uiDefaults, defaults.labelForegroundHex(), "Label.foreground"),
                color(uiDefaults, defaults.disabledForegroundHex(), "Label.disabledForeground", "Component.disabledText"),
                colorOn(uiDefaults, defaults.borderColorHex(), panelBackground, "Component.borderColor", "Separator.foreground"),
                colorOn(uiDefaults, defaults.separatorColorHex(), panelBackground, "Separator.foreground", "Separator.background"),
                toolbarBackground,
                color(uiDefaults, defaults.toolbarForegroundHex(), "ToolBar.foreground", "Label.foreground"),
                color(uiDefaults, defaults.buttonBackgroundHex(), "Button.background"),
                color(uiDefaults, defaults.buttonForegroundHex(), "Button.foreground"),
                color(uiDefaults, defaults.inputBackgroundHex(), "TextField.background", "TextArea.background"),
                color(uiDefaults, defaults.inputForegroundHex(), "TextField.foreground", "TextArea.foreground"),
                color(uiDefaults, defaults.selectionBackgroundHex(), "List.selectionBackground", "Table.selectionBackground", "TextField.selectionBackground"),
                color(uiDefaults, defaults.selectionForegroundHex(), "List.selectionForeground", "Table.selectionForeground", "TextField.selectionForeground"),
                accent,
                accent,
                green,
                yellow,
                red,
                grey,
                accent,
                grey,
                grey,
                yellow,
                green,
                color(uiDefaults, defaults.gitPartiallyStagedStatusHex(), "Actions.Green"),
                red,
                color(uiDefaults, defaults.gitConflictedStatusHex(),
                        "Actions.Red",
                        "Component.error.focusedBorderColor",
                        "Component.error.borderColor"),
                grey,
                accent,
                green,
                red,
                yellow,
                accent,
                green,
                red,
                yellow,
                grey,
                red);
    }

    /**
     * The title-pane keys are tried before the internal-frame and panel keys, so the chrome falls
     * back to the general panel background when no title-specific color exists.
     */
    private ChromeColors chromeColors(UIDefaults uiDefaults, ApplicationColors applicationColors, boolean darkPlatform) {
        ChromeColors defaults = darkPlatform ? ChromeColors.darkDefaults() : ChromeColors.lightDefaults();
        String background = color(uiDefaults, defaults.backgroundHex(),
                "TitlePane.background", "InternalFrame.activeTitleBackground", "Panel.background");
        return new ChromeColors(
                background,
                color(uiDefaults, defaults.foregroundHex(),
                        "TitlePane.foreground", "InternalFrame.activeTitleForeground", "Label.foreground"),
                colorOn(uiDefaults, applicationColors.borderColorHex(), background,
                        "TitlePane.borderColor", "Component.borderColor", "Separator.foreground"));
    }

    /**
     * Nearly every entry falls back to an application color rather than a built-in default, so
     * when the look-and-feel lacks a component key that component follows the application palette.
     * Only the entries with no natural application equivalent (scroll bar thumbs, hover and
     * pressed states, tooltip and tab highlights) use the section's own built-in values.
     */
    private SwingComponentColors swingComponentColors(
            UIDefaults uiDefaults,
            ApplicationColors applicationColors,
            boolean darkPlatform) {
        SwingComponentColors defaults = darkPlatform
                ? SwingComponentColors.darkDefaults()
                : SwingComponentColors.lightDefaults();
        // The disabled input background moves 55% from the input background toward the panel
        // background. For example, input #FFFFFF and panel #F0F0F0 give 255*0.45 + 240*0.55 =
        // 246.75, rounded to 247, so #F7F7F7. An unparsable hex counts as black.
        String disabledInputBackground = hex(blend(
                parse(applicationColors.inputBackgroundHex(), Color.BLACK),
                parse(applicationColors.panelBackgroundHex(), Color.BLACK),
                0.55));
        // The disabled border moves 38% from the border toward the panel background. For example,
        // border #C0C0C0 over panel #F0F0F0 gives 192*0.62 + 240*0.38 = 210.24, so #D2D2D2. An
        // unparsable border counts as gray and an unparsable panel as black.
        String disabledBorder = hex(blend(
                parse(applicationColors.borderColorHex(), Color.GRAY),
                parse(applicationColors.panelBackgroundHex(), Color.BLACK),
                0.38));
        // Arguments are positional and many adjacent ones share the same fallback, so a slip in
        // this list swaps colors silently rather than failing to compile.
        return new SwingComponentColors(
                color(uiDefaults, defaults.menuBarBackgroundHex(), "MenuBar.background", "Panel.background"),
                color(uiDefaults, defaults.menuBarForegroundHex(), "MenuBar.foreground", "Label.foreground"),
                color(uiDefaults, applicationColors.selectionBackgroundHex(),
                        "MenuBar.selectionBackground", "Menu.selectionBackground"),
                color(uiDefaults, applicationColors.selectionForegroundHex(),
                        "MenuBar.selectionForeground", "Menu.selectionForeground"),
                color(uiDefaults, defaults.menuBarHoverBackgroundHex(),
                        "MenuBar.hoverBackground", "Menu.hoverBackground"),
                colorOn(uiDefaults, applicationColors.borderColorHex(), applicationColors.panelBackgroundHex(),
                        "MenuBar.borderColor", "Component.borderColor"),
                color(uiDefaults, applicationColors.panelBackgroundHex(), "ScrollBar.track"),
                color(uiDefaults, defaults.scrollBarThumbHex(), "ScrollBar.thumb"),
                color(uiDefaults, defaults.scrollBarHoverThumbHex(), "ScrollBar.hoverThumbColor"),
                color(uiDefaults, defaults.scrollBarPressedThumbHex(), "ScrollBar.pressedThumbColor"),
                color(uiDefaults, defaults.scrollBarHoverTrackHex(), "ScrollBar.hoverTrackColor"),
                color(uiDefaults, defaults.scrollBarPressedTrackHex(), "ScrollBar.pressedTrackColor"),
                color(uiDefaults, applicationColors.panelBackgroundHex(), "ScrollBar.buttonBackground"),
                color(uiDefaults, applicationColors.disabledForegroundHex(), "ScrollBar.buttonArrowColor"),
                color(uiDefaults, applicationColors.inputBackgroundHex(),
                        "Spinner.background", "TextField.background"),
                color(uiDefaults, applicationColors.inputForegroundHex(),
                        "Spinner.foreground", "TextField.foreground"),
                color(uiDefaults, disabledInputBackground,
                        "Spinner.disabledBackground", "TextField.disabledBackground"),
                color(uiDefaults, applicationColors.disabledForegroundHex(),
                        "Spinner.disabledForeground", "TextField.disabledForeground"),
                color(uiDefaults, applicationColors.inputBackgroundHex(),
                        "Spinner.buttonBackground", "ComboBox.buttonBackground"),
                color(uiDefaults, applicationColors.inputForegroundHex(),
                        "Spinner.buttonArrowColor", "ComboBox.buttonArrowColor"),
                color(uiDefaults, applicationColors.disabledForegroundHex(),
                        "Spinner.buttonDisabledArrowColor", "ComboBox.buttonDisabledArrowColor"),
                color(uiDefaults, applicationColors.borderColorHex(),
                        "Spinner.buttonSeparatorColor", "ComboBox.buttonSeparatorColor"),
                color(uiDefaults, defaults.sliderTrackHex(),
                        "Slider.trackColor", "Slider.track"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "Slider.trackValueColor", "Component.accentColor"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "Slider.thumbColor", "Component.accentColor"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "Slider.thumbBorderColor", "Component.accentColor"),
                color(uiDefaults, applicationColors.disabledForegroundHex(), "Slider.tickColor"),
                color(uiDefaults, defaults.sliderFocusHex(),
                        "Slider.focusedColor", "Component.focusColor"),
                color(uiDefaults, defaults.sliderDisabledTrackHex(), "Slider.disabledTrackColor"),
                color(uiDefaults, defaults.sliderDisabledThumbHex(), "Slider.disabledThumbColor"),
                color(uiDefaults, defaults.progressBarBackgroundHex(), "ProgressBar.background"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "ProgressBar.foreground", "Component.accentColor"),
                color(uiDefaults, applicationColors.selectionBackgroundHex(),
                        "ProgressBar.selectionBackground"),
                color(uiDefaults, applicationColors.selectionForegroundHex(),
                        "ProgressBar.selectionForeground"),
                color(uiDefaults, defaults.toolTipBackgroundHex(),
                        "ToolTip.background", "Panel.background"),
                color(uiDefaults, defaults.toolTipForegroundHex(),
                        "ToolTip.foreground", "Label.foreground"),
                colorOn(uiDefaults, applicationColors.borderColorHex(), defaults.toolTipBackgroundHex(),
                        "ToolTip.borderColor", "Component.borderColor"),
                color(uiDefaults, applicationColors.panelBackgroundHex(),
                        "TabbedPane.background", "Panel.background"),
                color(uiDefaults, applicationColors.labelForegroundHex(),
                        "TabbedPane.foreground", "Label.foreground"),
                color(uiDefaults, applicationColors.toolbarBackgroundHex(),
                        "TabbedPane.tabAreaBackground", "ToolBar.background"),
                color(uiDefaults, defaults.tabbedPaneSelectedBackgroundHex(),
                        "TabbedPane.selectedBackground"),
                color(uiDefaults, applicationColors.labelForegroundHex(),
                        "TabbedPane.selectedForeground", "Label.foreground"),
                color(uiDefaults, defaults.tabbedPaneHoverBackgroundHex(), "TabbedPane.hoverColor"),
                color(uiDefaults, defaults.tabbedPaneFocusBackgroundHex(), "TabbedPane.focusColor"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "TabbedPane.underlineColor", "Component.accentColor"),
                color(uiDefaults, applicationColors.separatorColorHex(),
                        "TabbedPane.inactiveUnderlineColor", "Separator.foreground"),
                color(uiDefaults, applicationColors.panelBackgroundHex(),
                        "TabbedPane.contentAreaColor", "Panel.background"),
                color(uiDefaults, applicationColors.separatorColorHex(),
                        "TabbedPane.tabSeparatorColor", "Separator.foreground"),
                color(uiDefaults, applicationColors.disabledForegroundHex(),
                        "TabbedPane.disabledForeground", "Label.disabledForeground"),
                color(uiDefaults, applicationColors.panelBackgroundHex(),
                        "SplitPane.background", "Panel.background"),
                color(uiDefaults, applicationColors.separatorColorHex(),
                        "SplitPaneDivider.draggingColor", "Separator.foreground"),
                color(uiDefaults, applicationColors.separatorColorHex(),
                        "SplitPaneDivider.gripColor", "Separator.foreground"),
                color(uiDefaults, applicationColors.panelBackgroundHex(),
                        "FileChooser.background", "Panel.background"),
                color(uiDefaults, applicationColors.labelForegroundHex(),
                        "FileChooser.foreground", "Label.foreground"),
                color(uiDefaults, applicationColors.selectionBackgroundHex(),
                        "FileChooser.selectionBackground", "List.selectionBackground"),
                color(uiDefaults, applicationColors.selectionForegroundHex(),
                        "FileChooser.selectionForeground", "List.selectionForeground"),
                color(uiDefaults, applicationColors.panelBackgroundHex(),
                        "ColorChooser.background", "Panel.background"),
                color(uiDefaults, applicationColors.labelForegroundHex(),
                        "ColorChooser.foreground", "Label.foreground"),
                color(uiDefaults, applicationColors.inputBackgroundHex(),
                        "ColorChooser.swatchesDefaultRecentColor", "TextField.background"),
                color(uiDefaults, applicationColors.panelBackgroundHex(),
                        "Menu.background", "MenuItem.background"),
                color(uiDefaults, applicationColors.labelForegroundHex(),
                        "Menu.foreground", "MenuItem.foreground", "Label.foreground"),
                color(uiDefaults, applicationColors.selectionBackgroundHex(),
                        "Menu.selectionBackground", "MenuItem.selectionBackground"),
                color(uiDefaults, applicationColors.selectionForegroundHex(),
                        "Menu.selectionForeground", "MenuItem.selectionForeground"),
                color(uiDefaults, applicationColors.disabledForegroundHex(),
                        "Menu.disabledForeground", "MenuItem.disabledForeground"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "CheckBoxMenuItem.icon.checkmarkColor",
                        "RadioButtonMenuItem.icon.checkmarkColor"),
                color(uiDefaults, applicationColors.disabledForegroundHex(),
                        "CheckBoxMenuItem.icon.disabledCheckmarkColor",
                        "RadioButtonMenuItem.icon.disabledCheckmarkColor"),
                color(uiDefaults, applicationColors.separatorColorHex(),
                        "PopupMenuSeparator.foreground", "Separator.foreground"),
                color(uiDefaults, applicationColors.panelBackgroundHex(),
                        "PopupMenu.background", "Menu.background"),
                colorOn(uiDefaults, applicationColors.borderColorHex(), applicationColors.panelBackgroundHex(),
                        "PopupMenu.borderColor", "Component.borderColor"),
                color(uiDefaults, applicationColors.inputForegroundHex(),
                        "PopupMenu.scrollArrowColor", "ComboBox.buttonArrowColor"),
                color(uiDefaults, defaults.popupMenuHoverScrollArrowBackgroundHex(),
                        "PopupMenu.hoverScrollArrowBackground"),
                color(uiDefaults, applicationColors.labelForegroundHex(),
                        "CheckBox.foreground", "Label.foreground"),
                color(uiDefaults, applicationColors.disabledForegroundHex(),
                        "CheckBox.disabledText", "Label.disabledForeground"),
                color(uiDefaults, applicationColors.inputBackgroundHex(),
                        "CheckBox.icon.background"),
                colorOn(uiDefaults, applicationColors.borderColorHex(), applicationColors.inputBackgroundHex(),
                        "CheckBox.icon.borderColor", "Component.borderColor"),
                color(uiDefaults, applicationColors.inputBackgroundHex(),
                        "CheckBox.icon.selectedBackground"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "CheckBox.icon.selectedBorderColor", "Component.accentColor"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "CheckBox.icon.checkmarkColor", "Component.accentColor"),
                color(uiDefaults, disabledInputBackground, "CheckBox.icon.disabledBackground"),
                colorOn(uiDefaults, disabledBorder, disabledInputBackground,
                        "CheckBox.icon.disabledBorderColor", "Component.disabledBorderColor"),
                color(uiDefaults, applicationColors.disabledForegroundHex(),
                        "CheckBox.icon.disabledCheckmarkColor"),
                color(uiDefaults, defaults.checkBoxIconFocusedBackgroundHex(),
                        "CheckBox.icon.focusedBackground"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "CheckBox.icon.focusedBorderColor", "Component.focusedBorderColor"),
                color(uiDefaults, defaults.checkBoxIconHoverBackgroundHex(),
                        "CheckBox.icon.hoverBackground"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "CheckBox.icon.hoverBorderColor", "Component.focusedBorderColor"),
                color(uiDefaults, defaults.checkBoxIconPressedBackgroundHex(),
                        "CheckBox.icon.pressedBackground"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "CheckBox.icon.pressedBorderColor", "Component.focusedBorderColor"),
                color(uiDefaults, applicationColors.labelForegroundHex(),
                        "RadioButton.foreground", "Label.foreground"),
                color(uiDefaults, applicationColors.disabledForegroundHex(),
                        "RadioButton.disabledText", "Label.disabledForeground"),
                color(uiDefaults, applicationColors.inputBackgroundHex(),
                        "RadioButton.icon.background", "CheckBox.icon.background"),
                colorOn(uiDefaults, applicationColors.borderColorHex(), applicationColors.inputBackgroundHex(),
                        "RadioButton.icon.borderColor", "CheckBox.icon.borderColor"),
                color(uiDefaults, applicationColors.inputBackgroundHex(),
                        "RadioButton.icon.selectedBackground", "CheckBox.icon.selectedBackground"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "RadioButton.icon.selectedBorderColor", "CheckBox.icon.selectedBorderColor",
                        "Component.accentColor"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "RadioButton.icon.checkmarkColor", "CheckBox.icon.checkmarkColor",
                        "Component.accentColor"),
                color(uiDefaults, disabledInputBackground,
                        "RadioButton.icon.disabledBackground", "CheckBox.icon.disabledBackground"),
                colorOn(uiDefaults, disabledBorder, disabledInputBackground,
                        "RadioButton.icon.disabledBorderColor", "CheckBox.icon.disabledBorderColor",
                        "Component.disabledBorderColor"),
                color(uiDefaults, applicationColors.disabledForegroundHex(),
                        "RadioButton.icon.disabledCheckmarkColor", "CheckBox.icon.disabledCheckmarkColor"),
                color(uiDefaults, defaults.radioButtonIconFocusedBackgroundHex(),
                        "RadioButton.icon.focusedBackground", "CheckBox.icon.focusedBackground"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "RadioButton.icon.focusedBorderColor", "CheckBox.icon.focusedBorderColor",
                        "Component.focusedBorderColor"),
                color(uiDefaults, defaults.radioButtonIconHoverBackgroundHex(),
                        "RadioButton.icon.hoverBackground", "CheckBox.icon.hoverBackground"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "RadioButton.icon.hoverBorderColor", "CheckBox.icon.hoverBorderColor",
                        "Component.focusedBorderColor"),
                color(uiDefaults, defaults.radioButtonIconPressedBackgroundHex(),
                        "RadioButton.icon.pressedBackground", "CheckBox.icon.pressedBackground"),
                color(uiDefaults, applicationColors.toolbarSelectedIconHex(),
                        "RadioButton.icon.pressedBorderColor", "CheckBox.icon.pressedBorderColor",
                        "Component.focusedBorderColor"));
    }

    /**
     * For the dark profile the backgrounds, border, header and bar colors keep the built-in dark
     * values and only the foregrounds and selections are read from the UI table. The light profile
     * reads all of them.
     */
    private FilePanelColors filePanelColors(
            UIDefaults uiDefaults,
            ApplicationColors applicationColors,
            boolean darkPlatform) {
        FilePanelColors defaults = darkPlatform ? FilePanelColors.darkDefaults() : FilePanelColors.lightDefaults();
        String background = darkPlatform
                ? defaults.backgroundHex()
                : color(uiDefaults, defaults.backgroundHex(), "Table.background", "List.background");
        // The light border is composited onto the file panel background resolved just above, so
        // its grid color is flattened onto the surface it separates.
        String border = darkPlatform
                ? defaults.borderColorHex()
                : colorOn(uiDefaults, applicationColors.borderColorHex(), background,
                        "Table.gridColor", "Component.borderColor", "Separator.foreground");
        String headerBackground = darkPlatform
                ? defaults.headerBackgroundHex()
                : color(uiDefaults, defaults.headerBackgroundHex(), "TableHeader.background", "Panel.background");
        // The header separator is composited onto the header background rather than the panel
        // body, because it is drawn inside the header.
        String headerSeparator = darkPlatform
                ? defaults.headerSeparatorColorHex()
                : colorOn(uiDefaults, applicationColors.separatorColorHex(), headerBackground,
                        "TableHeader.separatorColor", "Table.gridColor", "Separator.foreground");
        String pathBarBackground = darkPlatform
                ? defaults.pathBarBackgroundHex()
                : color(uiDefaults, defaults.pathBarBackgroundHex(), "ToolBar.background", "Panel.background");
        String statusBackground = darkPlatform
                ? defaults.statusBarBackgroundHex()
                : color(uiDefaults, defaults.statusBarBackgroundHex(), "Panel.background", "ToolBar.background");
        return new FilePanelColors(
                background,
                color(uiDefaults, defaults.foregroundHex(), "Table.foreground", "List.foreground"),
                border,
                color(uiDefaults, applicationColors.selectionBackgroundHex(), "Table.selectionBackground", "List.selectionBackground"),
                color(uiDefaults, applicationColors.selectionForegroundHex(), "Table.selectionForeground", "List.selectionForeground"),
                color(uiDefaults, applicationColors.selectionBackgroundHex(), "Table.selectionBackground", "List.selectionBackground"),
                color(uiDefaults, applicationColors.selectionForegroundHex(), "Table.selectionForeground", "List.selectionForeground"),
                headerSeparator,
                headerBackground,
                color(uiDefaults, defaults.headerForegroundHex(), "TableHeader.foreground", "Label.foreground"),
                pathBarBackground,
                color(uiDefaults, defaults.pathBarForegroundHex(), "TextField.foreground", "Label.foreground"),
                statusBackground,
                color(uiDefaults, defaults.statusBarForegroundHex(), "Label.foreground"));
    }

    /**
     * For the light profile the divider falls back to the resolved path bar background rather than
     * to its own built-in default, so a missing split pane key makes the divider match the path
     * bar.
     */
    private FilePanelDividerColors filePanelDividerColors(
            UIDefaults uiDefaults,
            FilePanelColors filePanelColors,
            boolean darkPlatform) {
        FilePanelDividerColors defaults = darkPlatform
                ? FilePanelDividerColors.darkDefaults()
                : FilePanelDividerColors.lightDefaults();
        String background = darkPlatform
                ? defaults.backgroundHex()
                : color(uiDefaults, filePanelColors.pathBarBackgroundHex(), "SplitPane.background", "Panel.background");
        return new FilePanelDividerColors(background);
    }

    /**
     * The viewer background is resolved first so that the search highlight can be derived from it
     * instead of being a fixed color.
     */
    private ViewerColors viewerColors(
            UIDefaults uiDefaults,
            ApplicationColors applicationColors,
            FilePanelColors filePanelColors,
            boolean darkPlatform) {
        ViewerColors defaults = darkPlatform ? ViewerColors.darkDefaults() : ViewerColors.lightDefaults();
        String background = color(uiDefaults, defaults.backgroundHex(), "TextArea.background", "TextPane.background", "EditorPane.background");
        String foreground = color(uiDefaults, defaults.foregroundHex(), "TextArea.foreground", "TextPane.foreground", "EditorPane.foreground");
        return new ViewerColors(
                background,
                foreground,
                color(uiDefaults, applicationColors.selectionBackgroundHex(), "TextArea.selectionBackground", "TextPane.selectionBackground"),
                color(uiDefaults, applicationColors.selectionForegroundHex(), "TextArea.selectionForeground", "TextPane.selectionForeground"),
                searchResultColor(background, darkPlatform),
                color(uiDefaults, applicationColors.panelBackgroundHex(), "ToolBar.background", "Panel.background"),
                color(uiDefaults, applicationColors.labelForegroundHex(), "ToolBar.foreground", "Label.foreground"),
                color(uiDefaults, applicationColors.panelBackgroundHex(), "Panel.background"),
                color(uiDefaults, filePanelColors.foregroundHex(), "Label.disabledForeground", "Label.foreground"),
                color(uiDefaults, applicationColors.activityCompletedBadgeHex(), "Actions.Green"),
                color(uiDefaults, applicationColors.activityWarningBadgeHex(), "Actions.Yellow"),
                color(uiDefaults, applicationColors.activityErrorBadgeHex(),
                        "Actions.Red", "Component.error.focusedBorderColor", "Component.error.borderColor"));
    }

    /**
     * Only the six basic colors go through UI keys. Each of the 16 palette entries is copied
     * directly from the built-in terminal defaults, so the look-and-feel never changes the ANSI
     * palette.
     */
    private TerminalColors terminalColors(
            UIDefaults uiDefaults,
            ApplicationColors applicationColors,
            boolean darkPlatform) {
        TerminalColors defaults = darkPlatform ? TerminalColors.darkDefaults() : TerminalColors.lightDefaults();
        return new TerminalColors(
                color(uiDefaults, defaults.backgroundHex(), "Terminal.background", "TextArea.background"),
                color(uiDefaults, defaults.foregroundHex(), "Terminal.foreground", "TextArea.foreground"),
                color(uiDefaults, defaults.cursorHex(), "Terminal.cursor", "TextArea.caretForeground"),
                color(uiDefaults, defaults.selectionBackgroundHex(), "Terminal.selectionBackground", "TextArea.selectionBackground"),
                color(uiDefaults, defaults.selectionForegroundHex(), "Terminal.selectionForeground", "TextArea.selectionForeground"),
                color(uiDefaults, defaults.hyperlinkHex(), "Component.linkColor", "Hyperlink.linkColor"),
                defaults.blackHex(), defaults.redHex(), defaults.greenHex(), defaults.yellowHex(),
                defaults.blueHex(), defaults.magentaHex(), defaults.cyanHex(), defaults.whiteHex(),
                defaults.brightBlackHex(), defaults.brightRedHex(), defaults.brightGreenHex(), defaults.brightYellowHex(),
                defaults.brightBlueHex(), defaults.brightMagentaHex(), defaults.brightCyanHex(), defaults.brightWhiteHex());
    }

    /**
     * Background and foreground fall back to the viewer colors already resolved, so markdown
     * matches the plain viewer when the text pane keys are missing.
     */
    private MarkdownViewerColors markdownViewerColors(
            UIDefaults uiDefaults,
            ApplicationColors applicationColors,
            ViewerColors viewerColors,
            SwingComponentColors swingComponentColors,
            boolean darkPlatform) {
        MarkdownViewerColors defaults = darkPlatform
                ? MarkdownViewerColors.darkDefaults()
                : MarkdownViewerColors.lightDefaults();
        String background = color(uiDefaults, viewerColors.backgroundHex(), "TextPane.background", "EditorPane.background");
        String foreground = color(uiDefaults, viewerColors.foregroundHex(), "TextPane.foreground", "EditorPane.foreground");
        // The parse fallbacks matter only when the resolved strings cannot be decoded; they give
        // the blends below a usable base color per mode.
        Color parsedBackground = parse(background, darkPlatform ? Color.decode("#0D1117") : Color.WHITE);
        Color parsedForeground = parse(foreground, darkPlatform ? Color.decode("#E6EDF3") : Color.BLACK);
        return new MarkdownViewerColors(
                background,
                foreground,
                color(uiDefaults, applicationColors.disabledForegroundHex(), "Label.disabledForeground"),
                color(uiDefaults, applicationColors.borderColorHex(), "Component.borderColor", "Separator.foreground"),
                color(uiDefaults, hex(blend(parsedBackground, parsedForeground, darkPlatform ? 0.06 : 0.04)), "Panel.background"),
                hex(blend(parsedBackground, parsedForeground, darkPlatform ? 0.14 : 0.08)),
                color(uiDefaults, defaults.linkHex(), "Component.linkColor", "Hyperlink.linkColor", "Actions.Blue"),
                swingComponentColors.scrollBarTrackHex(),
                swingComponentColors.scrollBarThumbHex(),
                swingComponentColors.scrollBarHoverThumbHex());
    }

    /**
     * On macOS the Mac variant is queried, so both profiles resolve from that platform's key
     * values.
     */
    private FlatLaf lightLookAndFeel() {
        return PlatformSupport.isMacOs() ? new FlatMacLightLaf() : new FlatLightLaf();
    }

    private FlatLaf darkLookAndFeel() {
        return PlatformSupport.isMacOs() ? new FlatMacDarkLaf() : new FlatDarkLaf();
    }

    /**
     * Uses the fallback itself as the compositing background, so a translucent key color is
     * flattened onto the fallback color.
     */
    private String color(UIDefaults uiDefaults, String fallback, String... keys) {
        return colorOn(uiDefaults, fallback, fallback, keys);
    }

    /**
     * Returns the fallback unchanged, without parsing or normalizing it, when the table or key
     * array is null or when no key holds a Color. An empty key array behaves the same way.
     */
    private String colorOn(UIDefaults uiDefaults, String fallback, String backgroundHex, String... keys) {
        if (uiDefaults == null || keys == null) {
            return fallback;
        }
        // Keys are tried in order and the first one that holds a Color wins; missing keys and
        // non-Color values are skipped.
        for (String key : keys) {
            Object value = uiDefaults.get(key);
            if (value instanceof Color color) {
                // Compositing drops alpha. For example, black at alpha 128 over #FFFFFF gives
                // 255*(1 - 128/255) = 127 on each channel, so #7F7F7F. If backgroundHex cannot be
                // decoded the fallback is used as the background, and black if that also fails.
                return hex(composite(color, parse(backgroundHex, parse(fallback, Color.BLACK))));
            }
        }
        return fallback;
    }

    /**
     * The marker color is mixed into the background at 40% for dark and 48% for light. For
     * example, a white light background gives 255, 243.48 and 175.8, which round to #FFF3B0.
     */
    private String searchResultColor(String backgroundHex, boolean darkPlatform) {
        Color background = parse(backgroundHex, darkPlatform ? Color.decode("#181818") : Color.WHITE);
        Color marker = darkPlatform ? new Color(242, 201, 76) : new Color(255, 231, 90);
        return hex(blend(background, marker, darkPlatform ? 0.40 : 0.48));
    }

    /**
     * Decode failures on null or malformed strings surface as runtime exceptions and are replaced
     * by the fallback color; the decoded color is always opaque.
     */
    private static Color parse(String value, Color fallback) {
        try {
            return Color.decode(value);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Writes two uppercase hex digits per channel and drops alpha, so every stored color is an
     * opaque "#RRGGBB".
     */
    private static String hex(Color color) {
        return "#%02X%02X%02X".formatted(color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * The amount is clamped to [0, 1], so 0 returns the base color, 1 returns the overlay, and
     * out-of-range values do not extrapolate. The inputs' alpha is ignored and the result is
     * opaque.
     */
    private static Color blend(Color base, Color overlay, double amount) {
        double clamped = Math.max(0.0, Math.min(1.0, amount));
        int red = clamp((int) Math.round(base.getRed() * (1.0 - clamped) + overlay.getRed() * clamped));
        int green = clamp((int) Math.round(base.getGreen() * (1.0 - clamped) + overlay.getGreen() * clamped));
        int blue = clamp((int) Math.round(base.getBlue() * (1.0 - clamped) + overlay.getBlue() * clamped));
        return new Color(red, green, blue);
    }

    /**
     * Treats the foreground alpha as a mix weight over the background. Alpha 255 returns the
     * foreground without alpha, and alpha 0 returns the background.
     */
    private static Color composite(Color foreground, Color background) {
        int alpha = foreground.getAlpha();
        if (alpha >= 255) {
            return new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue());
        }
        double amount = alpha / 255.0;
        return blend(background, foreground, amount);
    }

    /**
     * Keeps a rounded channel inside 0–255 before it reaches the Color constructor, which rejects
     * values outside that range.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
