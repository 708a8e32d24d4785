/*
 * Turns the app's appearance settings into Swing look-and-feel state. Either apply method installs
 * a light or dark FlatLaf base first and then writes a font and a long list of color keys into
 * UIManager, so the order of those two steps matters. Each color is a hex string from the
 * settings, a blend of two of them, or a black, white or settings color picked for contrast. When
 * a theme baseline is given, a color that textually equals the baseline falls back to the look and
 * feel's own entry instead of being pinned. The file-panel row height from the last apply is kept
 * in a field for callers to read.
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
import com.vd.tyrix.settings.model.SwingComponentColors;
import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.settings.model.UiThemeMode;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;

import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

/**
 * Applies Tyrix appearance settings onto FlatLaf and synchronizes custom UI
 * defaults for touched Swing surfaces.
 */
public final class UiThemeManager {

    /**
     * Reads 20 until the first apply call, and after that holds the filePanelRowHeight of the last
     * settings applied. It is only stored and returned here and is never written into UIManager,
     * so table code must fetch it through currentTableRowHeight().
     */
    private int currentTableRowHeight = 20;
    /**
     * One resolver serves the whole manager and is asked about platform darkness in both
     * apply(UiSettings) and resolveLookAndFeel, so one apply call queries it twice.
     */
    private final PlatformThemeResolver platformThemeResolver = new PlatformThemeResolver();

    /**
     * Full theme path: picks the FlatLaf base from the theme mode and platform darkness, installs
     * it, then overlays the active appearance on top while comparing against the theme's own
     * defaults. Keys whose value equals the baseline go back to the look and feel's entry, so only
     * colors that differ from the theme stay pinned.
     */
    public void apply(UiSettings settings) {
        // A null argument is handled like an unset configuration, so callers may pass null before
        // any settings have loaded.
        UiSettings effectiveSettings = settings == null ? UiSettings.defaults() : settings;
        // Resolving the mode up front means a null mode and the platform's default mode give the
        // same base look and feel and the same defaults baseline.
        UiThemeMode themeMode = sanitizeThemeMode(effectiveSettings.uiThemeMode());
        // Read once so that activeAppearance and defaultsFor below see the same platform darkness
        // and cannot pick profiles for different variants within one call.
        boolean useDarkPlatformTheme = platformThemeResolver.useDarkPlatformTheme();
        // Must run before applyApplicationDefaults, because installing the look and feel replaces
        // UIManager's look-and-feel defaults. putColor and createBaseFont read those defaults, and
        // calling them first would compare against, and restore from, the previous theme's table.
        installBaseLookAndFeel(themeMode);
        AppearanceSettings active = effectiveSettings.activeAppearance(useDarkPlatformTheme);
        // The baseline is the stock appearance for the same mode and darkness. It exists only so
        // putColor can spot values the user left unchanged; nothing from it is applied except
        // through that comparison.
        AppearanceSettings defaults = new ThemeDefaultsResolver().defaultsFor(themeMode, useDarkPlatformTheme);
        applyApplicationDefaults(active, defaults);
        // Updated last, so the row height changes only after every font and color write above has
        // completed without an exception.
        currentTableRowHeight = active.filePanelRowHeight();
    }

    /**
     * Legacy path for a bare appearance: it always installs the dark base and passes no baseline.
     * With a null baseline every putColor call writes an explicit color and the
     * restore-to-look-and-feel branch never runs.
     */
    public void apply(AppearanceSettings settings) {
        AppearanceSettings effectiveSettings = settings == null ? AppearanceSettings.defaults() : settings;
        // DARK is passed explicitly, so sanitizeThemeMode leaves it unchanged and the light
        // variants are never chosen on this path, whatever the platform theme is.
        installBaseLookAndFeel(UiThemeMode.DARK);
        applyApplicationDefaults(effectiveSettings, null);
        currentTableRowHeight = effectiveSettings.filePanelRowHeight();
    }

    /**
     * Returns the value cached by the last apply, or the initial 20 if apply has never run; it
     * does not look at current UIManager state.
     */
    public int currentTableRowHeight() {
        return currentTableRowHeight;
    }

    /**
     * Installs a new look-and-feel instance on each call, so every apply rebuilds the defaults
     * from scratch before the overrides are layered on.
     */
    private void installBaseLookAndFeel(UiThemeMode themeMode) {
        FlatLaf.setup(resolveLookAndFeel(themeMode));
    }

    /**
     * Chooses among exactly four FlatLaf classes: dark or light, each in a macOS or generic
     * variant.
     */
    private FlatLaf resolveLookAndFeel(UiThemeMode themeMode) {
        UiThemeMode effectiveThemeMode = sanitizeThemeMode(themeMode);
        // Any concrete mode other than DARK falls through to a light look and feel, so a mode that
        // resolves to something other than DARK or LIGHT still gets a light base.
        boolean dark = AppearanceProfiles.resolveConcreteMode(effectiveThemeMode, platformThemeResolver.useDarkPlatformTheme()) == UiThemeMode.DARK;
        if (dark) {
            // Only the platform check separates the Mac variant from the generic one; darkness is
            // decided entirely by the line above.
            return PlatformSupport.isMacOs() ? new FlatMacDarkLaf() : new FlatDarkLaf();
        }
        return PlatformSupport.isMacOs() ? new FlatMacLightLaf() : new FlatLightLaf();
    }

    private UiThemeMode sanitizeThemeMode(UiThemeMode themeMode) {
        // Null is the only value replaced; every non-null mode passes through unchanged.
        return themeMode == null ? UiThemeMode.defaultForCurrentPlatform() : themeMode;
    }

    /**
     * Writes the default font and then every color key. Each putColor call pairs an active value
     * with its baseline counterpart, or null when there is no baseline, plus a literal fallback
     * used when the active value is null or blank. A null defaults argument turns off the restore
     * branch for every key in one place.
     */
    private void applyApplicationDefaults(AppearanceSettings settings, AppearanceSettings defaults) {
        // The size is passed to the font without clamping, so whatever range AppearanceSettings
        // allows reaches the Font constructor as is.
        int fontSize = settings.fontSize();
        Font baseFont = createBaseFont(settings.fontFamily(), fontSize);
        // Wrapping the font in FontUIResource marks it as a UI default, so components that
        // reinstall their UI pick up the replacement font instead of keeping an older one.
        UIManager.put("defaultFont", new FontUIResource(baseFont));

        ApplicationColors colors = settings.applicationColors();
        // The baseline color groups are derived only when a baseline exists; every later null
        // check on defaultColors or defaultComponents comes from this split.
        ApplicationColors defaultColors = defaults == null ? null : defaults.applicationColors();
        SwingComponentColors components = settings.swingComponentColors();
        SwingComponentColors defaultComponents = defaults == null ? null : defaults.swingComponentColors();
        // mixed takes its third argument as the weight of the second color, so here 55% panel
        // blends into 45% button. Per channel, button 32 and panel 160 give 32*0.45 + 160*0.55 =
        // 102.4, which rounds to 102 (0x66).
        String disabledButtonBackground = mixed(colors.buttonBackgroundHex(), colors.panelBackgroundHex(), 0.55f);
        // Each derived color is also computed from the baseline with the same formula and ratio,
        // so an unchanged source pair produces the same hex string and putColor treats the derived
        // key as unchanged too.
        String defaultDisabledButtonBackground = defaultColors == null ? null : mixed(defaultColors.buttonBackgroundHex(), defaultColors.panelBackgroundHex(), 0.55f);
        String disabledInputBackground = mixed(colors.inputBackgroundHex(), colors.panelBackgroundHex(), 0.55f);
        String defaultDisabledInputBackground = defaultColors == null ? null : mixed(defaultColors.inputBackgroundHex(), defaultColors.panelBackgroundHex(), 0.55f);
        // A lighter 38% pull toward the panel than the 55% used for backgrounds, so disabled
        // borders fade less than disabled fills.
        String disabledBorderColor = mixed(colors.borderColorHex(), colors.panelBackgroundHex(), 0.38f);
        String defaultDisabledBorderColor = defaultColors == null ? null : mixed(defaultColors.borderColorHex(), defaultColors.panelBackgroundHex(), 0.38f);
        // Blends 42% of the selection color into the input background for selections in unfocused
        // lists, tables and trees. Input 30 and selection 200 on a channel give 30*0.58 + 200*0.42
        // = 101.4, which rounds to 101.
        String inactiveSelectionBackground = mixed(colors.inputBackgroundHex(), colors.selectionBackgroundHex(), 0.42f);
        String defaultInactiveSelectionBackground = defaultColors == null ? null : mixed(defaultColors.inputBackgroundHex(), defaultColors.selectionBackgroundHex(), 0.42f);
        // Picks a readable foreground for anything drawn on the accent color, trying the selection
        // foreground first and the panel background second. It is reused below for the default
        // button's text.
        String checkboxSelectedCheckmark = contrastingText(colors.toolbarSelectedIconHex(), colors.selectionForegroundHex(), colors.panelBackgroundHex());
        String defaultCheckboxSelectedCheckmark = defaultColors == null
                ? null
                : contrastingText(defaultColors.toolbarSelectedIconHex(), defaultColors.selectionForegroundHex(), defaultColors.panelBackgroundHex());

        // Four containers share the panel background, so changing panelBackgroundHex recolors all
        // of them, and the disabled and inactive blends above follow it too.
        putColor("Panel.background", colors.panelBackgroundHex(), defaultColors == null ? null : defaultColors.panelBackgroundHex(), "#242424");
        putColor("OptionPane.background", colors.panelBackgroundHex(), defaultColors == null ? null : defaultColors.panelBackgroundHex(), "#242424");
        putColor("ScrollPane.background", colors.panelBackgroundHex(), defaultColors == null ? null : defaultColors.panelBackgroundHex(), "#242424");
        putColor("Viewport.background", colors.panelBackgroundHex(), defaultColors == null ? null : defaultColors.panelBackgroundHex(), "#242424");
        putColor("Label.foreground", colors.labelForegroundHex(), defaultColors == null ? null : defaultColors.labelForegroundHex(), "#F0F0F0");
        putColor("Label.disabledForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("Component.disabledText", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        // The plain border color feeds this key and the combo box separator, while its 38% blend
        // feeds the disabled border keys.
        putColor("Component.borderColor", colors.borderColorHex(), defaultColors == null ? null : defaultColors.borderColorHex(), "#424242");
        // Uses the blended pair computed above; since both sides came from the same mix, it counts
        // as unchanged only when both source colors match their baseline values.
        putColor("Component.disabledBorderColor", disabledBorderColor, defaultDisabledBorderColor, "#424242");
        // The toolbar selected-icon color serves as the general accent here and again for focus
        // borders, the default button, Actions.Blue and Tyrix.toolbar.selectedIcon, so one setting
        // drives all of them.
        putColor("Component.accentColor", colors.toolbarSelectedIconHex(), defaultColors == null ? null : defaultColors.toolbarSelectedIconHex(), "#3B82F6");
        // The focus color is the panel background with 26% accent blended in, a softer tint than
        // the full accent used for focused borders on the next line.
        putColor("Component.focusColor", mixed(colors.panelBackgroundHex(), colors.toolbarSelectedIconHex(), 0.26f), defaultColors == null ? null : mixed(defaultColors.panelBackgroundHex(), defaultColors.toolbarSelectedIconHex(), 0.26f), "#3B82F6");
        putColor("Component.focusedBorderColor", colors.toolbarSelectedIconHex(), defaultColors == null ? null : defaultColors.toolbarSelectedIconHex(), "#3B82F6");
        putColor("Separator.foreground", colors.separatorColorHex(), defaultColors == null ? null : defaultColors.separatorColorHex(), "#424242");
        putColor("Actions.Blue", colors.toolbarSelectedIconHex(), defaultColors == null ? null : defaultColors.toolbarSelectedIconHex(), "#3B82F6");
        // Split pane and menu bar keys read from the component color group rather than the
        // application group, so they are set separately from the panel and toolbar colors.
        putColor("SplitPane.background", components.splitPaneBackgroundHex(), defaultComponents == null ? null : defaultComponents.splitPaneBackgroundHex(), "#242424");
        putColor("SplitPaneDivider.draggingColor", components.splitPaneDividerColorHex(), defaultComponents == null ? null : defaultComponents.splitPaneDividerColorHex(), "#424242");
        putColor("SplitPaneDivider.gripColor", components.splitPaneGripColorHex(), defaultComponents == null ? null : defaultComponents.splitPaneGripColorHex(), "#424242");

        // Table headers further down reuse these toolbar background and foreground colors.
        putColor("ToolBar.background", colors.toolbarBackgroundHex(), defaultColors == null ? null : defaultColors.toolbarBackgroundHex(), "#1E1E1E");
        putColor("ToolBar.foreground", colors.toolbarForegroundHex(), defaultColors == null ? null : defaultColors.toolbarForegroundHex(), "#F0F0F0");
        putColor("MenuBar.background", components.menuBarBackgroundHex(), defaultComponents == null ? null : defaultComponents.menuBarBackgroundHex(), "#1E1E1E");
        putColor("MenuBar.foreground", components.menuBarForegroundHex(), defaultComponents == null ? null : defaultComponents.menuBarForegroundHex(), "#F0F0F0");
        putColor("MenuBar.selectionBackground", components.menuBarSelectionBackgroundHex(), defaultComponents == null ? null : defaultComponents.menuBarSelectionBackgroundHex(), "#0054CC");
        putColor("MenuBar.selectionForeground", components.menuBarSelectionForegroundHex(), defaultComponents == null ? null : defaultComponents.menuBarSelectionForegroundHex(), "#FFFFFF");
        putColor("MenuBar.hoverBackground", components.menuBarHoverBackgroundHex(), defaultComponents == null ? null : defaultComponents.menuBarHoverBackgroundHex(), "#2A3444");
        putColor("MenuBar.borderColor", components.menuBarBorderColorHex(), defaultComponents == null ? null : defaultComponents.menuBarBorderColorHex(), "#424242");

        // Button and ToggleButton read the same button colors and share the disabled blends, so
        // the two stay visually matched.
        putColor("Button.background", colors.buttonBackgroundHex(), defaultColors == null ? null : defaultColors.buttonBackgroundHex(), "#333333");
        putColor("Button.foreground", colors.buttonForegroundHex(), defaultColors == null ? null : defaultColors.buttonForegroundHex(), "#F0F0F0");
        // The disabled fill is the 55% panel blend and the disabled text is the shared disabled
        // foreground, so disabled buttons follow any change to the panel color.
        putColor("Button.disabledBackground", disabledButtonBackground, defaultDisabledButtonBackground, "#333333");
        putColor("Button.disabledText", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("Button.disabledBorderColor", disabledBorderColor, defaultDisabledBorderColor, "#424242");
        // The default button is filled with the accent, which is why its text on the next line
        // uses the contrast pick instead of the plain button foreground.
        putColor("Button.default.background", colors.toolbarSelectedIconHex(), defaultColors == null ? null : defaultColors.toolbarSelectedIconHex(), "#3B82F6");
        // The value comes from contrastingText, so it is a settings color only when that color
        // reaches a contrast ratio of at least 3 against the accent; otherwise it becomes pure
        // black or white.
        putColor("Button.default.foreground", checkboxSelectedCheckmark, defaultCheckboxSelectedCheckmark, "#FFFFFF");

        putColor("ToggleButton.background", colors.buttonBackgroundHex(), defaultColors == null ? null : defaultColors.buttonBackgroundHex(), "#333333");
        putColor("ToggleButton.foreground", colors.buttonForegroundHex(), defaultColors == null ? null : defaultColors.buttonForegroundHex(), "#F0F0F0");
        putColor("ToggleButton.disabledBackground", disabledButtonBackground, defaultDisabledButtonBackground, "#333333");
        putColor("ToggleButton.disabledText", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        // Blends twice: the 18% accent goes over a color that is already a 55% panel mix. Per
        // channel that is 36.9% button, 45.1% panel and 18% accent (0.45*0.82, 0.55*0.82 and
        // 0.18), so disabled selected toggles keep a faint accent.
        putColor("ToggleButton.disabledSelectedBackground", mixed(disabledButtonBackground, colors.toolbarSelectedIconHex(), 0.18f), defaultColors == null ? null : mixed(defaultDisabledButtonBackground, defaultColors.toolbarSelectedIconHex(), 0.18f), "#333333");

        // The six text components below get the same set of entries: input colors, the 55%
        // disabled blend, the disabled foreground and the selection colors. Changing one input
        // setting therefore changes all of them together.
        putColor("TextField.background", colors.inputBackgroundHex(), defaultColors == null ? null : defaultColors.inputBackgroundHex(), "#1F1F1F");
        putColor("TextField.foreground", colors.inputForegroundHex(), defaultColors == null ? null : defaultColors.inputForegroundHex(), "#F0F0F0");
        putColor("TextField.disabledBackground", disabledInputBackground, defaultDisabledInputBackground, "#1F1F1F");
        putColor("TextField.disabledForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        // Inactive, meaning non-editable, fields reuse the disabled background and disabled
        // foreground instead of having colors of their own.
        putColor("TextField.inactiveBackground", disabledInputBackground, defaultDisabledInputBackground, "#1F1F1F");
        putColor("TextField.inactiveForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("TextField.selectionBackground", colors.selectionBackgroundHex(), defaultColors == null ? null : defaultColors.selectionBackgroundHex(), "#0054CC");
        putColor("TextField.selectionForeground", colors.selectionForegroundHex(), defaultColors == null ? null : defaultColors.selectionForegroundHex(), "#FFFFFF");
        // Placeholder text shares the disabled foreground. Only the three single-line fields get
        // this key; TextArea, TextPane and EditorPane below do not.
        putColor("TextField.placeholderForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");

        // Same layout as TextField so formatted fields look the same as plain ones.
        putColor("FormattedTextField.background", colors.inputBackgroundHex(), defaultColors == null ? null : defaultColors.inputBackgroundHex(), "#1F1F1F");
        putColor("FormattedTextField.foreground", colors.inputForegroundHex(), defaultColors == null ? null : defaultColors.inputForegroundHex(), "#F0F0F0");
        putColor("FormattedTextField.disabledBackground", disabledInputBackground, defaultDisabledInputBackground, "#1F1F1F");
        putColor("FormattedTextField.disabledForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("FormattedTextField.inactiveBackground", disabledInputBackground, defaultDisabledInputBackground, "#1F1F1F");
        putColor("FormattedTextField.inactiveForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("FormattedTextField.selectionBackground", colors.selectionBackgroundHex(), defaultColors == null ? null : defaultColors.selectionBackgroundHex(), "#0054CC");
        putColor("FormattedTextField.selectionForeground", colors.selectionForegroundHex(), defaultColors == null ? null : defaultColors.selectionForegroundHex(), "#FFFFFF");
        putColor("FormattedTextField.placeholderForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");

        // Same layout as TextField, placeholder included.
        putColor("PasswordField.background", colors.inputBackgroundHex(), defaultColors == null ? null : defaultColors.inputBackgroundHex(), "#1F1F1F");
        putColor("PasswordField.foreground", colors.inputForegroundHex(), defaultColors == null ? null : defaultColors.inputForegroundHex(), "#F0F0F0");
        putColor("PasswordField.disabledBackground", disabledInputBackground, defaultDisabledInputBackground, "#1F1F1F");
        putColor("PasswordField.disabledForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("PasswordField.inactiveBackground", disabledInputBackground, defaultDisabledInputBackground, "#1F1F1F");
        putColor("PasswordField.inactiveForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("PasswordField.selectionBackground", colors.selectionBackgroundHex(), defaultColors == null ? null : defaultColors.selectionBackgroundHex(), "#0054CC");
        putColor("PasswordField.selectionForeground", colors.selectionForegroundHex(), defaultColors == null ? null : defaultColors.selectionForegroundHex(), "#FFFFFF");
        putColor("PasswordField.placeholderForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");

        // Multi-line text keeps the input, disabled, inactive and selection layout but has no
        // placeholder key.
        putColor("TextArea.background", colors.inputBackgroundHex(), defaultColors == null ? null : defaultColors.inputBackgroundHex(), "#1F1F1F");
        putColor("TextArea.foreground", colors.inputForegroundHex(), defaultColors == null ? null : defaultColors.inputForegroundHex(), "#F0F0F0");
        putColor("TextArea.disabledBackground", disabledInputBackground, defaultDisabledInputBackground, "#1F1F1F");
        putColor("TextArea.disabledForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("TextArea.inactiveBackground", disabledInputBackground, defaultDisabledInputBackground, "#1F1F1F");
        putColor("TextArea.inactiveForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("TextArea.selectionBackground", colors.selectionBackgroundHex(), defaultColors == null ? null : defaultColors.selectionBackgroundHex(), "#0054CC");
        putColor("TextArea.selectionForeground", colors.selectionForegroundHex(), defaultColors == null ? null : defaultColors.selectionForegroundHex(), "#FFFFFF");

        // Same colors as TextArea.
        putColor("TextPane.background", colors.inputBackgroundHex(), defaultColors == null ? null : defaultColors.inputBackgroundHex(), "#1F1F1F");
        putColor("TextPane.foreground", colors.inputForegroundHex(), defaultColors == null ? null : defaultColors.inputForegroundHex(), "#F0F0F0");
        putColor("TextPane.disabledBackground", disabledInputBackground, defaultDisabledInputBackground, "#1F1F1F");
        putColor("TextPane.disabledForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("TextPane.inactiveBackground", disabledInputBackground, defaultDisabledInputBackground, "#1F1F1F");
        putColor("TextPane.inactiveForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("TextPane.selectionBackground", colors.selectionBackgroundHex(), defaultColors == null ? null : defaultColors.selectionBackgroundHex(), "#0054CC");
        putColor("TextPane.selectionForeground", colors.selectionForegroundHex(), defaultColors == null ? null : defaultColors.selectionForegroundHex(), "#FFFFFF");

        // Same colors as TextArea.
        putColor("EditorPane.background", colors.inputBackgroundHex(), defaultColors == null ? null : defaultColors.inputBackgroundHex(), "#1F1F1F");
        putColor("EditorPane.foreground", colors.inputForegroundHex(), defaultColors == null ? null : defaultColors.inputForegroundHex(), "#F0F0F0");
        putColor("EditorPane.disabledBackground", disabledInputBackground, defaultDisabledInputBackground, "#1F1F1F");
        putColor("EditorPane.disabledForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("EditorPane.inactiveBackground", disabledInputBackground, defaultDisabledInputBackground, "#1F1F1F");
        putColor("EditorPane.inactiveForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("EditorPane.selectionBackground", colors.selectionBackgroundHex(), defaultColors == null ? null : defaultColors.selectionBackgroundHex(), "#0054CC");
        putColor("EditorPane.selectionForeground", colors.selectionForegroundHex(), defaultColors == null ? null : defaultColors.selectionForegroundHex(), "#FFFFFF");

        // Combo boxes mix putColor and putResolvedColor: the focused, button and popup backgrounds
        // and the hover and pressed arrows are always written from the active input colors, while
        // the rest can fall back to the look-and-feel entry.
        putColor("ComboBox.background", colors.inputBackgroundHex(), defaultColors == null ? null : defaultColors.inputBackgroundHex(), "#1F1F1F");
        putColor("ComboBox.foreground", colors.inputForegroundHex(), defaultColors == null ? null : defaultColors.inputForegroundHex(), "#F0F0F0");
        putColor("ComboBox.editableBackground", colors.inputBackgroundHex(), defaultColors == null ? null : defaultColors.inputBackgroundHex(), "#1F1F1F");
        // putResolvedColor skips the baseline comparison, so this key is pinned to the input
        // background even when that equals the theme default and the look and feel would pick some
        // other color.
        putResolvedColor("ComboBox.focusedBackground", colors.inputBackgroundHex(), "#1F1F1F");
        putResolvedColor("ComboBox.buttonBackground", colors.inputBackgroundHex(), "#1F1F1F");
        putResolvedColor("ComboBox.buttonEditableBackground", colors.inputBackgroundHex(), "#1F1F1F");
        putResolvedColor("ComboBox.buttonFocusedBackground", colors.inputBackgroundHex(), "#1F1F1F");
        // The disabled combo background is the same 55% panel blend as disabled text fields.
        putColor("ComboBox.disabledBackground", disabledInputBackground, defaultDisabledInputBackground, "#1F1F1F");
        putColor("ComboBox.disabledForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("ComboBox.buttonArrowColor", colors.inputForegroundHex(), defaultColors == null ? null : defaultColors.inputForegroundHex(), "#F0F0F0");
        putColor("ComboBox.buttonDisabledArrowColor", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        // Hover and pressed arrows are always pinned to the input foreground, so arrows do not
        // change color on hover or press.
        putResolvedColor("ComboBox.buttonHoverArrowColor", colors.inputForegroundHex(), "#F0F0F0");
        putResolvedColor("ComboBox.buttonPressedArrowColor", colors.inputForegroundHex(), "#F0F0F0");
        putColor("ComboBox.buttonSeparatorColor", colors.borderColorHex(), defaultColors == null ? null : defaultColors.borderColorHex(), "#424242");
        // The disabled separator uses the 38% border blend, matching the disabled borders of
        // buttons and components.
        putColor("ComboBox.buttonDisabledSeparatorColor", disabledBorderColor, defaultDisabledBorderColor, "#424242");
        // The popup list under the combo box is always pinned to the input background so it
        // matches the field.
        putResolvedColor("ComboBox.popupBackground", colors.inputBackgroundHex(), "#1F1F1F");

        // Spinners read dedicated spinner colors from the component group, not the input colors
        // the text fields use.
        putColor("Spinner.background", components.spinnerBackgroundHex(), defaultComponents == null ? null : defaultComponents.spinnerBackgroundHex(), "#1F1F1F");
        putColor("Spinner.foreground", components.spinnerForegroundHex(), defaultComponents == null ? null : defaultComponents.spinnerForegroundHex(), "#F0F0F0");
        // Pinned to the spinner background even when focused; the enabled background on the line
        // above may still revert to the look-and-feel entry.
        putResolvedColor("Spinner.focusedBackground", components.spinnerBackgroundHex(), "#1F1F1F");
        putResolvedColor("Spinner.buttonBackground", components.spinnerButtonBackgroundHex(), "#1F1F1F");
        // Disabled spinner fill and text have their own settings here, not the blends used for
        // text fields and combo boxes.
        putColor("Spinner.disabledBackground", components.spinnerDisabledBackgroundHex(), defaultComponents == null ? null : defaultComponents.spinnerDisabledBackgroundHex(), "#222222");
        putColor("Spinner.disabledForeground", components.spinnerDisabledForegroundHex(), defaultComponents == null ? null : defaultComponents.spinnerDisabledForegroundHex(), "#8A8A8A");
        putColor("Spinner.buttonArrowColor", components.spinnerButtonArrowHex(), defaultComponents == null ? null : defaultComponents.spinnerButtonArrowHex(), "#F0F0F0");
        putColor("Spinner.buttonDisabledArrowColor", components.spinnerButtonDisabledArrowHex(), defaultComponents == null ? null : defaultComponents.spinnerButtonDisabledArrowHex(), "#8A8A8A");
        // Hover and pressed arrows are pinned to the normal arrow color, as for combo boxes.
        putResolvedColor("Spinner.buttonHoverArrowColor", components.spinnerButtonArrowHex(), "#F0F0F0");
        putResolvedColor("Spinner.buttonPressedArrowColor", components.spinnerButtonArrowHex(), "#F0F0F0");
        putColor("Spinner.buttonSeparatorColor", components.spinnerButtonSeparatorHex(), defaultComponents == null ? null : defaultComponents.spinnerButtonSeparatorHex(), "#424242");
        // The disabled separator uses the same setting as the enabled one, so it does not fade
        // when the spinner is disabled.
        putColor("Spinner.buttonDisabledSeparatorColor", components.spinnerButtonSeparatorHex(), defaultComponents == null ? null : defaultComponents.spinnerButtonSeparatorHex(), "#424242");

        // Each slider state gets its own setting, except that the hover and pressed thumbs below
        // reuse the normal thumb color.
        putColor("Slider.trackColor", components.sliderTrackHex(), defaultComponents == null ? null : defaultComponents.sliderTrackHex(), "#494949");
        putColor("Slider.trackValueColor", components.sliderTrackValueHex(), defaultComponents == null ? null : defaultComponents.sliderTrackValueHex(), "#3B82F6");
        putColor("Slider.thumbColor", components.sliderThumbHex(), defaultComponents == null ? null : defaultComponents.sliderThumbHex(), "#3B82F6");
        putColor("Slider.thumbBorderColor", components.sliderThumbBorderHex(), defaultComponents == null ? null : defaultComponents.sliderThumbBorderHex(), "#3B82F6");
        // Pointing hover and pressed at the normal thumb color keeps the thumb the same while it
        // is dragged.
        putColor("Slider.hoverThumbColor", components.sliderThumbHex(), defaultComponents == null ? null : defaultComponents.sliderThumbHex(), "#3B82F6");
        putColor("Slider.pressedThumbColor", components.sliderThumbHex(), defaultComponents == null ? null : defaultComponents.sliderThumbHex(), "#3B82F6");
        putColor("Slider.tickColor", components.sliderTickHex(), defaultComponents == null ? null : defaultComponents.sliderTickHex(), "#8A8A8A");
        putColor("Slider.focusedColor", components.sliderFocusHex(), defaultComponents == null ? null : defaultComponents.sliderFocusHex(), "#2E4774");
        putColor("Slider.disabledTrackColor", components.sliderDisabledTrackHex(), defaultComponents == null ? null : defaultComponents.sliderDisabledTrackHex(), "#333333");
        putColor("Slider.disabledThumbColor", components.sliderDisabledThumbHex(), defaultComponents == null ? null : defaultComponents.sliderDisabledThumbHex(), "#333333");

        // Progress bars have four independent settings; the selection pair is the text color drawn
        // over the unfilled and filled parts.
        putColor("ProgressBar.background", components.progressBarBackgroundHex(), defaultComponents == null ? null : defaultComponents.progressBarBackgroundHex(), "#383838");
        putColor("ProgressBar.foreground", components.progressBarForegroundHex(), defaultComponents == null ? null : defaultComponents.progressBarForegroundHex(), "#3B82F6");
        putColor("ProgressBar.selectionBackground", components.progressBarSelectionBackgroundHex(), defaultComponents == null ? null : defaultComponents.progressBarSelectionBackgroundHex(), "#F0F0F0");
        putColor("ProgressBar.selectionForeground", components.progressBarSelectionForegroundHex(), defaultComponents == null ? null : defaultComponents.progressBarSelectionForegroundHex(), "#181818");

        // Tooltips draw only on their own three settings and are not tied to the panel or border
        // colors.
        putColor("ToolTip.background", components.toolTipBackgroundHex(), defaultComponents == null ? null : defaultComponents.toolTipBackgroundHex(), "#171717");
        putColor("ToolTip.foreground", components.toolTipForegroundHex(), defaultComponents == null ? null : defaultComponents.toolTipForegroundHex(), "#F0F0F0");
        putColor("ToolTip.borderColor", components.toolTipBorderColorHex(), defaultComponents == null ? null : defaultComponents.toolTipBorderColorHex(), "#424242");

        // The check box block below feeds dozens of state keys (plain, selected, indeterminate,
        // disabled, focused, hover, pressed and the [filled] variant) from about a dozen settings,
        // so one setting often recolors several states at once.
        putColor("CheckBox.foreground", components.checkBoxForegroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxForegroundHex(), "#F0F0F0");
        putColor("CheckBox.disabledText", components.checkBoxDisabledForegroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxDisabledForegroundHex(), "#8A8A8A");
        // The plain, unselected icon uses the icon border and icon background settings.
        putColor("CheckBox.icon.borderColor", components.checkBoxIconBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconBorderHex(), "#424242");
        putColor("CheckBox.icon.background", components.checkBoxIconBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconBackgroundHex(), "#1F1F1F");
        putColor("CheckBox.icon.selectedBorderColor", components.checkBoxIconSelectedBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconSelectedBorderHex(), "#3B82F6");
        putColor("CheckBox.icon.selectedBackground", components.checkBoxIconSelectedBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconSelectedBackgroundHex(), "#1F1F1F");
        putColor("CheckBox.icon.checkmarkColor", components.checkBoxIconCheckmarkHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconCheckmarkHex(), "#3B82F6");
        // Indeterminate states reuse the selected border, background and checkmark, so a partly
        // checked box looks like a checked one apart from its mark.
        putColor("CheckBox.icon.indeterminateBorderColor", components.checkBoxIconSelectedBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconSelectedBorderHex(), "#3B82F6");
        putColor("CheckBox.icon.indeterminateBackground", components.checkBoxIconSelectedBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconSelectedBackgroundHex(), "#1F1F1F");
        putColor("CheckBox.icon.indeterminateCheckmarkColor", components.checkBoxIconCheckmarkHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconCheckmarkHex(), "#3B82F6");
        // Every disabled state, selected or not and indeterminate or not, shares one disabled
        // border, one disabled background and one disabled checkmark setting.
        putColor("CheckBox.icon.disabledBorderColor", components.checkBoxIconDisabledBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconDisabledBorderHex(), "#343434");
        putColor("CheckBox.icon.disabledBackground", components.checkBoxIconDisabledBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconDisabledBackgroundHex(), "#222222");
        putColor("CheckBox.icon.disabledSelectedBorderColor", components.checkBoxIconDisabledBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconDisabledBorderHex(), "#343434");
        putColor("CheckBox.icon.disabledSelectedBackground", components.checkBoxIconDisabledBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconDisabledBackgroundHex(), "#222222");
        putColor("CheckBox.icon.disabledCheckmarkColor", components.checkBoxIconDisabledCheckmarkHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconDisabledCheckmarkHex(), "#667085");
        putColor("CheckBox.icon.disabledIndeterminateBorderColor", components.checkBoxIconDisabledBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconDisabledBorderHex(), "#343434");
        putColor("CheckBox.icon.disabledIndeterminateBackground", components.checkBoxIconDisabledBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconDisabledBackgroundHex(), "#222222");
        putColor("CheckBox.icon.disabledIndeterminateCheckmarkColor", components.checkBoxIconDisabledCheckmarkHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconDisabledCheckmarkHex(), "#667085");
        // The focus ring and focused border share the focus-border setting, and the focused
        // checkmark stays at the normal checkmark color.
        putColor("CheckBox.icon.focusColor", components.checkBoxIconFocusBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconFocusBorderHex(), "#3B82F6");
        putColor("CheckBox.icon.focusedBorderColor", components.checkBoxIconFocusBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconFocusBorderHex(), "#3B82F6");
        putColor("CheckBox.icon.focusedBackground", components.checkBoxIconFocusedBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconFocusedBackgroundHex(), "#25344D");
        putColor("CheckBox.icon.focusedSelectedBorderColor", components.checkBoxIconFocusBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconFocusBorderHex(), "#3B82F6");
        putColor("CheckBox.icon.focusedSelectedBackground", components.checkBoxIconFocusedBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconFocusedBackgroundHex(), "#25344D");
        putColor("CheckBox.icon.focusedCheckmarkColor", components.checkBoxIconCheckmarkHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconCheckmarkHex(), "#3B82F6");
        // Hover and pressed states each have their own border and background, used for both the
        // selected and unselected box, while their checkmarks stay at the normal checkmark color.
        putColor("CheckBox.icon.hoverBorderColor", components.checkBoxIconHoverBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconHoverBorderHex(), "#3B82F6");
        putColor("CheckBox.icon.hoverBackground", components.checkBoxIconHoverBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconHoverBackgroundHex(), "#233047");
        putColor("CheckBox.icon.hoverSelectedBorderColor", components.checkBoxIconHoverBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconHoverBorderHex(), "#3B82F6");
        putColor("CheckBox.icon.hoverSelectedBackground", components.checkBoxIconHoverBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconHoverBackgroundHex(), "#233047");
        putColor("CheckBox.icon.hoverCheckmarkColor", components.checkBoxIconCheckmarkHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconCheckmarkHex(), "#3B82F6");
        putColor("CheckBox.icon.pressedBorderColor", components.checkBoxIconPressedBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconPressedBorderHex(), "#3B82F6");
        putColor("CheckBox.icon.pressedBackground", components.checkBoxIconPressedBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconPressedBackgroundHex(), "#283B58");
        putColor("CheckBox.icon.pressedSelectedBorderColor", components.checkBoxIconPressedBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconPressedBorderHex(), "#3B82F6");
        putColor("CheckBox.icon.pressedSelectedBackground", components.checkBoxIconPressedBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconPressedBackgroundHex(), "#283B58");
        putColor("CheckBox.icon.pressedCheckmarkColor", components.checkBoxIconCheckmarkHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconCheckmarkHex(), "#3B82F6");
        // The [filled] variant has its own keys. Its unselected and disabled looks mirror the
        // outlined icon, but its selected look is a solid fill.
        putColor("CheckBox.icon[filled].borderColor", components.checkBoxIconBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconBorderHex(), "#424242");
        putColor("CheckBox.icon[filled].background", components.checkBoxIconBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconBackgroundHex(), "#1F1F1F");
        putColor("CheckBox.icon[filled].selectedBorderColor", components.checkBoxIconSelectedBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconSelectedBorderHex(), "#3B82F6");
        // The selected fill uses the selected border color, not the selected background setting,
        // so the filled box is one solid color. The checkmark on the next entry is picked to
        // contrast with it.
        putColor("CheckBox.icon[filled].selectedBackground", components.checkBoxIconSelectedBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconSelectedBorderHex(), "#3B82F6");
        // The checkmark runs through contrastingText against the selected border color and prefers
        // the selection foreground, with the panel background as the second choice. Inside the
        // baseline branch, a missing baseline color group falls back to the active colors for
        // those two candidates.
        putColor(
                "CheckBox.icon[filled].checkmarkColor",
                contrastingText(components.checkBoxIconSelectedBorderHex(), colors.selectionForegroundHex(), colors.panelBackgroundHex()),
                defaultComponents == null
                        ? null
                        : contrastingText(
                                defaultComponents.checkBoxIconSelectedBorderHex(),
                                defaultColors == null ? colors.selectionForegroundHex() : defaultColors.selectionForegroundHex(),
                                defaultColors == null ? colors.panelBackgroundHex() : defaultColors.panelBackgroundHex()),
                "#FFFFFF");
        // Disabled filled states mirror the outlined disabled icon exactly.
        putColor("CheckBox.icon[filled].disabledBorderColor", components.checkBoxIconDisabledBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconDisabledBorderHex(), "#343434");
        putColor("CheckBox.icon[filled].disabledBackground", components.checkBoxIconDisabledBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconDisabledBackgroundHex(), "#222222");
        putColor("CheckBox.icon[filled].disabledSelectedBorderColor", components.checkBoxIconDisabledBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconDisabledBorderHex(), "#343434");
        putColor("CheckBox.icon[filled].disabledSelectedBackground", components.checkBoxIconDisabledBackgroundHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconDisabledBackgroundHex(), "#222222");
        putColor("CheckBox.icon[filled].disabledCheckmarkColor", components.checkBoxIconDisabledCheckmarkHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconDisabledCheckmarkHex(), "#667085");
        // Hovered and pressed selected filled boxes use the hover and pressed border colors as
        // their fill, keeping the solid-fill look while the pointer interacts.
        putColor("CheckBox.icon[filled].hoverSelectedBackground", components.checkBoxIconHoverBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconHoverBorderHex(), "#3B82F6");
        putColor("CheckBox.icon[filled].pressedSelectedBackground", components.checkBoxIconPressedBorderHex(), defaultComponents == null ? null : defaultComponents.checkBoxIconPressedBorderHex(), "#3B82F6");

        // Radio buttons follow the same state layout as the check box icon. The dot takes the
        // checkmark keys, fed by the icon center settings.
        putColor("RadioButton.foreground", components.radioButtonForegroundHex(), defaultComponents == null ? null : defaultComponents.radioButtonForegroundHex(), "#F0F0F0");
        putColor("RadioButton.disabledText", components.radioButtonDisabledForegroundHex(), defaultComponents == null ? null : defaultComponents.radioButtonDisabledForegroundHex(), "#8A8A8A");
        putColor("RadioButton.icon.borderColor", components.radioButtonIconBorderHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconBorderHex(), "#424242");
        putColor("RadioButton.icon.background", components.radioButtonIconBackgroundHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconBackgroundHex(), "#1F1F1F");
        putColor("RadioButton.icon.selectedBorderColor", components.radioButtonIconSelectedBorderHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconSelectedBorderHex(), "#3B82F6");
        putColor("RadioButton.icon.selectedBackground", components.radioButtonIconSelectedBackgroundHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconSelectedBackgroundHex(), "#1F1F1F");
        // The selected dot uses the center setting, which also feeds the focused, hover and
        // pressed checkmark keys below.
        putColor("RadioButton.icon.checkmarkColor", components.radioButtonIconCenterHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconCenterHex(), "#3B82F6");
        putColor("RadioButton.icon.disabledBorderColor", components.radioButtonIconDisabledBorderHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconDisabledBorderHex(), "#343434");
        putColor("RadioButton.icon.disabledBackground", components.radioButtonIconDisabledBackgroundHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconDisabledBackgroundHex(), "#222222");
        putColor("RadioButton.icon.disabledSelectedBorderColor", components.radioButtonIconDisabledBorderHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconDisabledBorderHex(), "#343434");
        putColor("RadioButton.icon.disabledSelectedBackground", components.radioButtonIconDisabledBackgroundHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconDisabledBackgroundHex(), "#222222");
        // Disabled radio states share one disabled border, one disabled background and one
        // disabled center setting, as for check boxes.
        putColor("RadioButton.icon.disabledCheckmarkColor", components.radioButtonIconDisabledCenterHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconDisabledCenterHex(), "#667085");
        // The focus ring and focused border share one setting, and focused backgrounds have a
        // separate one.
        putColor("RadioButton.icon.focusColor", components.radioButtonIconFocusBorderHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconFocusBorderHex(), "#3B82F6");
        putColor("RadioButton.icon.focusedBorderColor", components.radioButtonIconFocusBorderHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconFocusBorderHex(), "#3B82F6");
        putColor("RadioButton.icon.focusedBackground", components.radioButtonIconFocusedBackgroundHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconFocusedBackgroundHex(), "#25344D");
        putColor("RadioButton.icon.focusedSelectedBorderColor", components.radioButtonIconFocusBorderHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconFocusBorderHex(), "#3B82F6");
        putColor("RadioButton.icon.focusedSelectedBackground", components.radioButtonIconFocusedBackgroundHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconFocusedBackgroundHex(), "#25344D");
        putColor("RadioButton.icon.focusedCheckmarkColor", components.radioButtonIconCenterHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconCenterHex(), "#3B82F6");
        // The hover and pressed border and background settings apply to both selected and
        // unselected radio buttons.
        putColor("RadioButton.icon.hoverBorderColor", components.radioButtonIconHoverBorderHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconHoverBorderHex(), "#3B82F6");
        putColor("RadioButton.icon.hoverBackground", components.radioButtonIconHoverBackgroundHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconHoverBackgroundHex(), "#233047");
        putColor("RadioButton.icon.hoverSelectedBorderColor", components.radioButtonIconHoverBorderHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconHoverBorderHex(), "#3B82F6");
        putColor("RadioButton.icon.hoverSelectedBackground", components.radioButtonIconHoverBackgroundHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconHoverBackgroundHex(), "#233047");
        putColor("RadioButton.icon.hoverCheckmarkColor", components.radioButtonIconCenterHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconCenterHex(), "#3B82F6");
        putColor("RadioButton.icon.pressedBorderColor", components.radioButtonIconPressedBorderHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconPressedBorderHex(), "#3B82F6");
        putColor("RadioButton.icon.pressedBackground", components.radioButtonIconPressedBackgroundHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconPressedBackgroundHex(), "#283B58");
        putColor("RadioButton.icon.pressedSelectedBorderColor", components.radioButtonIconPressedBorderHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconPressedBorderHex(), "#3B82F6");
        putColor("RadioButton.icon.pressedSelectedBackground", components.radioButtonIconPressedBackgroundHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconPressedBackgroundHex(), "#283B58");
        putColor("RadioButton.icon.pressedCheckmarkColor", components.radioButtonIconCenterHex(), defaultComponents == null ? null : defaultComponents.radioButtonIconCenterHex(), "#3B82F6");

        // Every scroll bar part has its own setting, with no blends or links to the panel colors.
        putColor("ScrollBar.track", components.scrollBarTrackHex(), defaultComponents == null ? null : defaultComponents.scrollBarTrackHex(), "#242424");
        putColor("ScrollBar.thumb", components.scrollBarThumbHex(), defaultComponents == null ? null : defaultComponents.scrollBarThumbHex(), "#545454");
        putColor("ScrollBar.hoverThumbColor", components.scrollBarHoverThumbHex(), defaultComponents == null ? null : defaultComponents.scrollBarHoverThumbHex(), "#646464");
        putColor("ScrollBar.pressedThumbColor", components.scrollBarPressedThumbHex(), defaultComponents == null ? null : defaultComponents.scrollBarPressedThumbHex(), "#747474");
        putColor("ScrollBar.hoverTrackColor", components.scrollBarHoverTrackHex(), defaultComponents == null ? null : defaultComponents.scrollBarHoverTrackHex(), "#2B2B2B");
        putColor("ScrollBar.pressedTrackColor", components.scrollBarPressedTrackHex(), defaultComponents == null ? null : defaultComponents.scrollBarPressedTrackHex(), "#303030");
        putColor("ScrollBar.buttonBackground", components.scrollBarButtonBackgroundHex(), defaultComponents == null ? null : defaultComponents.scrollBarButtonBackgroundHex(), "#242424");
        putColor("ScrollBar.buttonArrowColor", components.scrollBarButtonArrowHex(), defaultComponents == null ? null : defaultComponents.scrollBarButtonArrowHex(), "#8A8A8A");

        // Lists, the table body and trees use the input colors, and their inactive selection uses
        // the 42% blend computed at the top.
        putColor("List.background", colors.inputBackgroundHex(), defaultColors == null ? null : defaultColors.inputBackgroundHex(), "#1F1F1F");
        putColor("List.foreground", colors.inputForegroundHex(), defaultColors == null ? null : defaultColors.inputForegroundHex(), "#F0F0F0");
        putColor("List.disabledForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("List.selectionBackground", colors.selectionBackgroundHex(), defaultColors == null ? null : defaultColors.selectionBackgroundHex(), "#0054CC");
        putColor("List.selectionForeground", colors.selectionForegroundHex(), defaultColors == null ? null : defaultColors.selectionForegroundHex(), "#FFFFFF");
        // This blended inactive selection is paired with the full selection foreground on the next
        // entry, so text in an unfocused selection keeps the active text color.
        putColor("List.selectionInactiveBackground", inactiveSelectionBackground, defaultInactiveSelectionBackground, "#0054CC");
        putColor("List.selectionInactiveForeground", colors.selectionForegroundHex(), defaultColors == null ? null : defaultColors.selectionForegroundHex(), "#FFFFFF");
        // The combo box selection keys sit in this list block because the dropdown uses a list for
        // its items.
        putColor("ComboBox.selectionBackground", colors.selectionBackgroundHex(), defaultColors == null ? null : defaultColors.selectionBackgroundHex(), "#0054CC");
        putColor("ComboBox.selectionForeground", colors.selectionForegroundHex(), defaultColors == null ? null : defaultColors.selectionForegroundHex(), "#FFFFFF");

        // The grid uses the separator color, so table lines follow the Separator.foreground
        // setting.
        putColor("Table.background", colors.inputBackgroundHex(), defaultColors == null ? null : defaultColors.inputBackgroundHex(), "#1F1F1F");
        putColor("Table.foreground", colors.inputForegroundHex(), defaultColors == null ? null : defaultColors.inputForegroundHex(), "#F0F0F0");
        putColor("Table.disabledForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("Table.gridColor", colors.separatorColorHex(), defaultColors == null ? null : defaultColors.separatorColorHex(), "#424242");
        putColor("Table.selectionBackground", colors.selectionBackgroundHex(), defaultColors == null ? null : defaultColors.selectionBackgroundHex(), "#0054CC");
        putColor("Table.selectionForeground", colors.selectionForegroundHex(), defaultColors == null ? null : defaultColors.selectionForegroundHex(), "#FFFFFF");
        putColor("Table.selectionInactiveBackground", inactiveSelectionBackground, defaultInactiveSelectionBackground, "#0054CC");
        putColor("Table.selectionInactiveForeground", colors.selectionForegroundHex(), defaultColors == null ? null : defaultColors.selectionForegroundHex(), "#FFFFFF");
        // Headers borrow the toolbar background and foreground so they match the toolbar, not the
        // table body.
        putColor("TableHeader.background", colors.toolbarBackgroundHex(), defaultColors == null ? null : defaultColors.toolbarBackgroundHex(), "#1E1E1E");
        putColor("TableHeader.foreground", colors.toolbarForegroundHex(), defaultColors == null ? null : defaultColors.toolbarForegroundHex(), "#F0F0F0");

        // Tree colors match lists: input background and foreground, full selection, and the 42%
        // inactive selection.
        putColor("Tree.background", colors.inputBackgroundHex(), defaultColors == null ? null : defaultColors.inputBackgroundHex(), "#1F1F1F");
        putColor("Tree.foreground", colors.inputForegroundHex(), defaultColors == null ? null : defaultColors.inputForegroundHex(), "#F0F0F0");
        putColor("Tree.disabledForeground", colors.disabledForegroundHex(), defaultColors == null ? null : defaultColors.disabledForegroundHex(), "#8A8A8A");
        putColor("Tree.selectionBackground", colors.selectionBackgroundHex(), defaultColors == null ? null : defaultColors.selectionBackgroundHex(), "#0054CC");
        putColor("Tree.selectionForeground", colors.selectionForegroundHex(), defaultColors == null ? null : defaultColors.selectionForegroundHex(), "#FFFFFF");
        putColor("Tree.selectionInactiveBackground", inactiveSelectionBackground, defaultInactiveSelectionBackground, "#0054CC");
        putColor("Tree.selectionInactiveForeground", colors.selectionForegroundHex(), defaultColors == null ? null : defaultColors.selectionForegroundHex(), "#FFFFFF");

        // Tabbed panes read a dedicated group of settings for every state and line, none linked to
        // the panel or accent colors.
        putColor("TabbedPane.background", components.tabbedPaneBackgroundHex(), defaultComponents == null ? null : defaultComponents.tabbedPaneBackgroundHex(), "#242424");
        putColor("TabbedPane.tabAreaBackground", components.tabbedPaneTabAreaBackgroundHex(), defaultComponents == null ? null : defaultComponents.tabbedPaneTabAreaBackgroundHex(), "#1E1E1E");
        putColor("TabbedPane.contentAreaColor", components.tabbedPaneContentAreaColorHex(), defaultComponents == null ? null : defaultComponents.tabbedPaneContentAreaColorHex(), "#424242");
        putColor("TabbedPane.selectedBackground", components.tabbedPaneSelectedBackgroundHex(), defaultComponents == null ? null : defaultComponents.tabbedPaneSelectedBackgroundHex(), "#29384F");
        putColor("TabbedPane.hoverColor", components.tabbedPaneHoverBackgroundHex(), defaultComponents == null ? null : defaultComponents.tabbedPaneHoverBackgroundHex(), "#263040");
        putColor("TabbedPane.focusColor", components.tabbedPaneFocusBackgroundHex(), defaultComponents == null ? null : defaultComponents.tabbedPaneFocusBackgroundHex(), "#30405A");
        putColor("TabbedPane.foreground", components.tabbedPaneForegroundHex(), defaultComponents == null ? null : defaultComponents.tabbedPaneForegroundHex(), "#F0F0F0");
        putColor("TabbedPane.selectedForeground", components.tabbedPaneSelectedForegroundHex(), defaultComponents == null ? null : defaultComponents.tabbedPaneSelectedForegroundHex(), "#F0F0F0");
        putColor("TabbedPane.disabledForeground", components.tabbedPaneDisabledForegroundHex(), defaultComponents == null ? null : defaultComponents.tabbedPaneDisabledForegroundHex(), "#8A8A8A");
        putColor("TabbedPane.underlineColor", components.tabbedPaneUnderlineHex(), defaultComponents == null ? null : defaultComponents.tabbedPaneUnderlineHex(), "#3B82F6");
        putColor("TabbedPane.inactiveUnderlineColor", components.tabbedPaneInactiveUnderlineHex(), defaultComponents == null ? null : defaultComponents.tabbedPaneInactiveUnderlineHex(), "#424242");
        putColor("TabbedPane.tabSeparatorColor", components.tabbedPaneSeparatorColorHex(), defaultComponents == null ? null : defaultComponents.tabbedPaneSeparatorColorHex(), "#424242");

        // The file chooser's list and details views reuse its background and foreground settings,
        // so the two views and the dialog share one pair.
        putColor("FileChooser.background", components.fileChooserBackgroundHex(), defaultComponents == null ? null : defaultComponents.fileChooserBackgroundHex(), "#242424");
        putColor("FileChooser.foreground", components.fileChooserForegroundHex(), defaultComponents == null ? null : defaultComponents.fileChooserForegroundHex(), "#F0F0F0");
        putColor("FileChooser.selectionBackground", components.fileChooserSelectionBackgroundHex(), defaultComponents == null ? null : defaultComponents.fileChooserSelectionBackgroundHex(), "#0054CC");
        putColor("FileChooser.selectionForeground", components.fileChooserSelectionForegroundHex(), defaultComponents == null ? null : defaultComponents.fileChooserSelectionForegroundHex(), "#FFFFFF");
        putColor("FileChooser.listViewBackground", components.fileChooserBackgroundHex(), defaultComponents == null ? null : defaultComponents.fileChooserBackgroundHex(), "#242424");
        putColor("FileChooser.listViewForeground", components.fileChooserForegroundHex(), defaultComponents == null ? null : defaultComponents.fileChooserForegroundHex(), "#F0F0F0");
        putColor("FileChooser.detailsViewBackground", components.fileChooserBackgroundHex(), defaultComponents == null ? null : defaultComponents.fileChooserBackgroundHex(), "#242424");
        putColor("FileChooser.detailsViewForeground", components.fileChooserForegroundHex(), defaultComponents == null ? null : defaultComponents.fileChooserForegroundHex(), "#F0F0F0");

        // The swatch border reuses the chooser foreground setting, and the default recent-color
        // swatch has its own setting.
        putColor("ColorChooser.background", components.colorChooserBackgroundHex(), defaultComponents == null ? null : defaultComponents.colorChooserBackgroundHex(), "#242424");
        putColor("ColorChooser.foreground", components.colorChooserForegroundHex(), defaultComponents == null ? null : defaultComponents.colorChooserForegroundHex(), "#F0F0F0");
        putColor("ColorChooser.swatchesDefaultRecentColor", components.colorChooserSwatchColorHex(), defaultComponents == null ? null : defaultComponents.colorChooserSwatchColorHex(), "#1F1F1F");
        putColor("ColorChooser.swatchesSwatchBorderColor", components.colorChooserForegroundHex(), defaultComponents == null ? null : defaultComponents.colorChooserForegroundHex(), "#F0F0F0");

        // Menu, MenuItem, CheckBoxMenuItem and RadioButtonMenuItem all read the same five menu
        // settings, so their rows match however an item is implemented.
        putColor("Menu.selectionBackground", components.menuSelectionBackgroundHex(), defaultComponents == null ? null : defaultComponents.menuSelectionBackgroundHex(), "#0054CC");
        putColor("Menu.selectionForeground", components.menuSelectionForegroundHex(), defaultComponents == null ? null : defaultComponents.menuSelectionForegroundHex(), "#FFFFFF");
        putColor("Menu.disabledForeground", components.menuDisabledForegroundHex(), defaultComponents == null ? null : defaultComponents.menuDisabledForegroundHex(), "#8A8A8A");
        putColor("Menu.background", components.menuBackgroundHex(), defaultComponents == null ? null : defaultComponents.menuBackgroundHex(), "#242424");
        putColor("Menu.foreground", components.menuForegroundHex(), defaultComponents == null ? null : defaultComponents.menuForegroundHex(), "#F0F0F0");
        putColor("MenuItem.selectionBackground", components.menuSelectionBackgroundHex(), defaultComponents == null ? null : defaultComponents.menuSelectionBackgroundHex(), "#0054CC");
        putColor("MenuItem.selectionForeground", components.menuSelectionForegroundHex(), defaultComponents == null ? null : defaultComponents.menuSelectionForegroundHex(), "#FFFFFF");
        putColor("MenuItem.disabledForeground", components.menuDisabledForegroundHex(), defaultComponents == null ? null : defaultComponents.menuDisabledForegroundHex(), "#8A8A8A");
        putColor("MenuItem.background", components.menuBackgroundHex(), defaultComponents == null ? null : defaultComponents.menuBackgroundHex(), "#242424");
        putColor("MenuItem.foreground", components.menuForegroundHex(), defaultComponents == null ? null : defaultComponents.menuForegroundHex(), "#F0F0F0");
        putColor("CheckBoxMenuItem.selectionBackground", components.menuSelectionBackgroundHex(), defaultComponents == null ? null : defaultComponents.menuSelectionBackgroundHex(), "#0054CC");
        putColor("CheckBoxMenuItem.selectionForeground", components.menuSelectionForegroundHex(), defaultComponents == null ? null : defaultComponents.menuSelectionForegroundHex(), "#FFFFFF");
        putColor("CheckBoxMenuItem.disabledForeground", components.menuDisabledForegroundHex(), defaultComponents == null ? null : defaultComponents.menuDisabledForegroundHex(), "#8A8A8A");
        putColor("CheckBoxMenuItem.background", components.menuBackgroundHex(), defaultComponents == null ? null : defaultComponents.menuBackgroundHex(), "#242424");
        putColor("CheckBoxMenuItem.foreground", components.menuForegroundHex(), defaultComponents == null ? null : defaultComponents.menuForegroundHex(), "#F0F0F0");
        // Only check box menu items get checkmark keys here; radio menu items have none in this
        // list.
        putColor("CheckBoxMenuItem.icon.checkmarkColor", components.menuCheckmarkHex(), defaultComponents == null ? null : defaultComponents.menuCheckmarkHex(), "#3B82F6");
        putColor("CheckBoxMenuItem.icon.disabledCheckmarkColor", components.menuDisabledCheckmarkHex(), defaultComponents == null ? null : defaultComponents.menuDisabledCheckmarkHex(), "#667085");
        putColor("RadioButtonMenuItem.selectionBackground", components.menuSelectionBackgroundHex(), defaultComponents == null ? null : defaultComponents.menuSelectionBackgroundHex(), "#0054CC");
        putColor("RadioButtonMenuItem.selectionForeground", components.menuSelectionForegroundHex(), defaultComponents == null ? null : defaultComponents.menuSelectionForegroundHex(), "#FFFFFF");
        putColor("RadioButtonMenuItem.disabledForeground", components.menuDisabledForegroundHex(), defaultComponents == null ? null : defaultComponents.menuDisabledForegroundHex(), "#8A8A8A");
        putColor("RadioButtonMenuItem.background", components.menuBackgroundHex(), defaultComponents == null ? null : defaultComponents.menuBackgroundHex(), "#242424");
        putColor("RadioButtonMenuItem.foreground", components.menuForegroundHex(), defaultComponents == null ? null : defaultComponents.menuForegroundHex(), "#F0F0F0");
        // The popup container and its scroll arrows have their own settings, separate from the
        // menu item colors.
        putColor("PopupMenu.background", components.popupMenuBackgroundHex(), defaultComponents == null ? null : defaultComponents.popupMenuBackgroundHex(), "#242424");
        putColor("PopupMenu.borderColor", components.popupMenuBorderColorHex(), defaultComponents == null ? null : defaultComponents.popupMenuBorderColorHex(), "#424242");
        putColor("PopupMenu.scrollArrowColor", components.popupMenuScrollArrowHex(), defaultComponents == null ? null : defaultComponents.popupMenuScrollArrowHex(), "#F0F0F0");
        putColor("PopupMenu.hoverScrollArrowBackground", components.popupMenuHoverScrollArrowBackgroundHex(), defaultComponents == null ? null : defaultComponents.popupMenuHoverScrollArrowBackgroundHex(), "#29384F");
        putColor("PopupMenuSeparator.foreground", components.menuSeparatorHex(), defaultComponents == null ? null : defaultComponents.menuSeparatorHex(), "#424242");

        // From here on the keys are app-specific names. When a value equals the baseline and the
        // look-and-feel defaults have no such key, putColor removes it, so code reading these keys
        // should handle an absent entry.
        putColor("Tyrix.toolbar.selectedIcon", colors.toolbarSelectedIconHex(), defaultColors == null ? null : defaultColors.toolbarSelectedIconHex(), "#3B82F6");
        putColor("Tyrix.activity.runningBadge", colors.activityRunningBadgeHex(), defaultColors == null ? null : defaultColors.activityRunningBadgeHex(), "#3B82F6");
        putColor("Tyrix.activity.completedBadge", colors.activityCompletedBadgeHex(), defaultColors == null ? null : defaultColors.activityCompletedBadgeHex(), "#3AA657");
        putColor("Tyrix.activity.warningBadge", colors.activityWarningBadgeHex(), defaultColors == null ? null : defaultColors.activityWarningBadgeHex(), "#D6A13D");
        putColor("Tyrix.activity.errorBadge", colors.activityErrorBadgeHex(), defaultColors == null ? null : defaultColors.activityErrorBadgeHex(), "#D14F4A");
        putColor("Tyrix.activity.pausedBadge", colors.activityPausedBadgeHex(), defaultColors == null ? null : defaultColors.activityPausedBadgeHex(), "#7A7A7A");
        // Git status colors are independent settings, one per file state.
        putColor("Tyrix.git.status.untracked", colors.gitUntrackedStatusHex(), defaultColors == null ? null : defaultColors.gitUntrackedStatusHex(), "#3B82F6");
        putColor("Tyrix.git.status.ignored", colors.gitIgnoredStatusHex(), defaultColors == null ? null : defaultColors.gitIgnoredStatusHex(), "#7A7A7A");
        putColor("Tyrix.git.status.clean", colors.gitCleanStatusHex(), defaultColors == null ? null : defaultColors.gitCleanStatusHex(), "#7A7A7A");
        putColor("Tyrix.git.status.modified", colors.gitModifiedStatusHex(), defaultColors == null ? null : defaultColors.gitModifiedStatusHex(), "#D6A13D");
        putColor("Tyrix.git.status.staged", colors.gitStagedStatusHex(), defaultColors == null ? null : defaultColors.gitStagedStatusHex(), "#3AA657");
        putColor("Tyrix.git.status.partiallyStaged", colors.gitPartiallyStagedStatusHex(), defaultColors == null ? null : defaultColors.gitPartiallyStagedStatusHex(), "#6DBB75");
        putColor("Tyrix.git.status.deleted", colors.gitDeletedStatusHex(), defaultColors == null ? null : defaultColors.gitDeletedStatusHex(), "#D14F4A");
        putColor("Tyrix.git.status.conflicted", colors.gitConflictedStatusHex(), defaultColors == null ? null : defaultColors.gitConflictedStatusHex(), "#F14C4C");
        // Diff line colors are set separately from the Git status colors even where their
        // fallbacks are the same hex.
        putColor("Tyrix.diff.fileHeader", colors.diffFileHeaderHex(), defaultColors == null ? null : defaultColors.diffFileHeaderHex(), "#7A7A7A");
        putColor("Tyrix.diff.hunkHeader", colors.diffHunkHeaderHex(), defaultColors == null ? null : defaultColors.diffHunkHeaderHex(), "#3B82F6");
        putColor("Tyrix.diff.addedLine", colors.diffAddedLineHex(), defaultColors == null ? null : defaultColors.diffAddedLineHex(), "#3AA657");
        putColor("Tyrix.diff.removedLine", colors.diffRemovedLineHex(), defaultColors == null ? null : defaultColors.diffRemovedLineHex(), "#D14F4A");
        putColor("Tyrix.diff.changedLine", colors.diffChangedLineHex(), defaultColors == null ? null : defaultColors.diffChangedLineHex(), "#D6A13D");
        // The five graph lane colors are set one by one; any cycling through lanes is up to the
        // code that reads them.
        putColor("Tyrix.git.graph.lane1", colors.gitGraphLane1Hex(), defaultColors == null ? null : defaultColors.gitGraphLane1Hex(), "#3B82F6");
        putColor("Tyrix.git.graph.lane2", colors.gitGraphLane2Hex(), defaultColors == null ? null : defaultColors.gitGraphLane2Hex(), "#3AA657");
        putColor("Tyrix.git.graph.lane3", colors.gitGraphLane3Hex(), defaultColors == null ? null : defaultColors.gitGraphLane3Hex(), "#D14F4A");
        putColor("Tyrix.git.graph.lane4", colors.gitGraphLane4Hex(), defaultColors == null ? null : defaultColors.gitGraphLane4Hex(), "#D6A13D");
        putColor("Tyrix.git.graph.lane5", colors.gitGraphLane5Hex(), defaultColors == null ? null : defaultColors.gitGraphLane5Hex(), "#7A7A7A");
        // The last key written. Because the font and every color are written in one pass, an
        // exception from a malformed hex in any putColor call stops all later keys from being
        // written.
        putColor("Tyrix.validation.errorText", colors.validationErrorTextHex(), defaultColors == null ? null : defaultColors.validationErrorTextHex(), "#D14F4A");
    }

    /**
     * Writes a color unless the active value equals the baseline. The comparison is on text,
     * ignoring case only, so two spellings of the same color (for example a three-digit and a
     * six-digit form) count as different and get pinned. On a match, the fallback argument is
     * never used.
     */
    private void putColor(String key, String value, String defaultValue, String fallback) {
        // All three conditions must hold: a baseline value, an active value and a textual match. A
        // null active value therefore always goes through color() and resolves to the literal
        // fallback.
        if (defaultValue != null && value != null && value.equalsIgnoreCase(defaultValue)) {
            // Reads the table of the look and feel installed just before, so the restored value
            // belongs to the current theme and not to an older one.
            Object lookAndFeelDefault = UIManager.getLookAndFeelDefaults().get(key);
            if (lookAndFeelDefault == null) {
                // With no look-and-feel entry, any explicit override left from an earlier apply
                // has to be removed, or an old theme's color would stay after the user returned to
                // the default.
                UIManager.getDefaults().remove(key);
            } else {
                // Putting the look-and-feel value back explicitly replaces any override written by
                // an earlier apply call.
                UIManager.put(key, lookAndFeelDefault);
            }
            return;
        }
        // A value that is blank or null resolves to the literal fallback inside color().
        UIManager.put(key, color(value, fallback));
    }

    /**
     * Always writes the active or fallback color, with no baseline comparison, for keys that must
     * follow a specific settings value regardless of theme defaults.
     */
    private void putResolvedColor(String key, String value, String fallback) {
        UIManager.put(key, color(value, fallback));
    }

    /**
     * The ColorUIResource wrapper marks the color as coming from the UI defaults, so Swing
     * replaces it when a component reinstalls its UI, unlike a color set directly on the
     * component.
     */
    private ColorUIResource color(String hex, String fallback) {
        // Null or blank text uses the fallback. Other text is passed to Color.decode without the
        // exception guard that decoded() adds.
        return new ColorUIResource(Color.decode(hex == null || hex.isBlank() ? fallback : hex));
    }

    /**
     * Linear per-channel blend in which overlayRatio is the overlay's share. Inputs that are null,
     * blank or malformed are replaced by fixed fallbacks through decoded, so this method never
     * throws on bad hex and always returns a six-digit uppercase string.
     */
    private String mixed(String baseHex, String overlayHex, float overlayRatio) {
        Color base = decoded(baseHex, "#242424");
        Color overlay = decoded(overlayHex, "#8A8A8A");
        // Clamping keeps the result a convex blend: a ratio of 1.5 acts as 1 and returns the
        // overlay, and a negative ratio returns the base.
        float ratio = Math.max(0f, Math.min(1f, overlayRatio));
        float inverse = 1f - ratio;
        // Rounding each weighted channel keeps it within 0 to 255, so two-digit hex fields are
        // always enough. For example, base 32 and overlay 160 at 0.55 give 102.4, which rounds to
        // 102 and prints as 66.
        return String.format("#%02X%02X%02X",
                Math.round(base.getRed() * inverse + overlay.getRed() * ratio),
                Math.round(base.getGreen() * inverse + overlay.getGreen() * ratio),
                Math.round(base.getBlue() * inverse + overlay.getBlue() * ratio));
    }

    /**
     * Chooses a foreground for text or marks drawn on the background. Whichever of the two
     * candidates contrasts more is returned when its ratio is at least 3; otherwise the method
     * returns whichever of black or white contrasts more.
     */
    private String contrastingText(String backgroundHex, String preferredForegroundHex, String fallbackForegroundHex) {
        Color background = decoded(backgroundHex, "#3B82F6");
        Color preferred = decoded(preferredForegroundHex, "#FFFFFF");
        Color fallback = decoded(fallbackForegroundHex, "#242424");

        // On a tie the preferred color wins, because the comparison uses greater than or equal.
        Color bestForeground = contrastRatio(background, preferred) >= contrastRatio(background, fallback)
                ? preferred
                : fallback;
        // With ratios of 2.1 for the preferred color and 2.5 for the fallback, the fallback is the
        // better one but still under 3, so execution moves on to black or white.
        if (contrastRatio(background, bestForeground) >= 3.0d) {
            return hex(bestForeground);
        }

        Color black = Color.BLACK;
        Color white = Color.WHITE;
        // Black and white together always leave one choice at or above about 4.58:1 against any
        // background, so this last step gives a usable contrast even when both settings colors
        // fail.
        return hex(contrastRatio(background, black) >= contrastRatio(background, white) ? black : white);
    }

    /**
     * The ratio of the lighter luminance plus 0.05 to the darker plus 0.05. It is symmetric in its
     * arguments and runs from 1 for identical colors up to 21 for black against white, which is
     * 1.05 / 0.05.
     */
    private double contrastRatio(Color first, Color second) {
        double firstLuminance = relativeLuminance(first) + 0.05d;
        double secondLuminance = relativeLuminance(second) + 0.05d;
        return Math.max(firstLuminance, secondLuminance) / Math.min(firstLuminance, secondLuminance);
    }

    /**
     * Converts each 0 to 255 channel to linear light and weights them 0.2126, 0.7152 and 0.0722.
     * The weights add up to 1, so white gives 1 and black gives 0.
     */
    private double relativeLuminance(Color color) {
        double red = linearized(color.getRed() / 255d);
        double green = linearized(color.getGreen() / 255d);
        double blue = linearized(color.getBlue() / 255d);
        return 0.2126d * red + 0.7152d * green + 0.0722d * blue;
    }

    /**
     * Values at or below 0.03928 fall on the linear segment, so 0.02 gives about 0.00155. Above it
     * the power curve applies, so 0.5 gives ((0.5+0.055)/1.055)^2.4, about 0.214.
     */
    private double linearized(double channel) {
        return channel <= 0.03928d
                ? channel / 12.92d
                : Math.pow((channel + 0.055d) / 1.055d, 2.4d);
    }

    /**
     * Drops alpha and prints the RGB channels as six uppercase hex digits in the same format
     * mixed() uses, so the results compare equal as text in putColor.
     */
    private String hex(Color color) {
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Unlike color(), this catches decode failures and falls back, so the blend and contrast
     * helpers tolerate malformed settings. The fallback strings are literals in this class, so the
     * second decode does not fail.
     */
    private Color decoded(String hex, String fallback) {
        try {
            return Color.decode(hex == null || hex.isBlank() ? fallback : hex);
        } catch (RuntimeException ex) {
            return Color.decode(fallback);
        }
    }

    /**
     * Reads the default font of the look and feel just installed, so the family fallback follows
     * the current FlatLaf base. The style is always plain and the size comes unchanged from the
     * settings.
     */
    private Font createBaseFont(String requestedFamily, int fontSize) {
        Font lookAndFeelDefaultFont = UIManager.getLookAndFeelDefaults().getFont("defaultFont");
        String family = resolveFontFamily(requestedFamily, lookAndFeelDefaultFont);
        return new Font(family, Font.PLAIN, fontSize);
    }

    /**
     * Tries three sources in order: the requested family if the system has it, then the
     * look-and-feel default font's family, then the logical SansSerif family. A requested family
     * that is not installed is silently replaced.
     */
    private String resolveFontFamily(String requestedFamily, Font defaultFont) {
        // The null and blank checks come before the availability lookup, so an unset family never
        // triggers the font enumeration.
        if (requestedFamily != null
                && !requestedFamily.isBlank()
                && isAvailableFontFamily(requestedFamily)) {
            return requestedFamily;
        }
        // Reached when the requested family is missing or not installed, or when the look and feel
        // has no default font.
        if (defaultFont != null && defaultFont.getFamily() != null && !defaultFont.getFamily().isBlank()) {
            return defaultFont.getFamily();
        }
        return Font.SANS_SERIF;
    }

    /**
     * Matches the exact name, with case counting, against the installed family list and rebuilds
     * that list from the graphics environment on every call.
     */
    private boolean isAvailableFontFamily(String family) {
        return Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()).contains(family);
    }
}
