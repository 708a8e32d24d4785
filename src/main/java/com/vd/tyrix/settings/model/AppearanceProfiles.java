/*
 * Holds one appearance profile for light mode and one for dark mode, and picks or replaces the one
 * matching a theme mode. Both lookup and replacement go through resolveConcreteMode, which reduces
 * any mode plus the platform's dark flag to DARK or LIGHT.
 */
package com.vd.tyrix.settings.model;

public record AppearanceProfiles(AppearanceSettings macLight,
                                 AppearanceSettings macDark) {
    /**
     * Null profiles become defaults, so neither accessor returns null.
     */
    public AppearanceProfiles {
        macLight = macLight == null ? AppearanceSettings.defaults() : macLight;
        macDark = macDark == null ? AppearanceSettings.defaults() : macDark;
    }

    public AppearanceSettings forUiThemeMode(UiThemeMode uiThemeMode, boolean platformDark) {
        return resolveConcreteMode(uiThemeMode, platformDark) == UiThemeMode.DARK
                ? macDark
                : macLight;
    }

    /**
     * Only the profile for the resolved mode changes; for example, PLATFORM_DEFAULT with
     * platformDark false replaces macLight and keeps macDark.
     */
    public AppearanceProfiles withAppearanceFor(UiThemeMode uiThemeMode,
                                                boolean platformDark,
                                                AppearanceSettings appearanceSettings) {
        AppearanceSettings sanitized = appearanceSettings == null
                ? AppearanceSettings.defaults()
                : appearanceSettings;
        return resolveConcreteMode(uiThemeMode, platformDark) == UiThemeMode.DARK
                ? new AppearanceProfiles(macLight, sanitized)
                : new AppearanceProfiles(sanitized, macDark);
    }

    /**
     * Null falls back to the platform's default mode; any mode other than DARK or PLATFORM_DEFAULT
     * ends up as LIGHT.
     */
    public static UiThemeMode resolveConcreteMode(UiThemeMode uiThemeMode, boolean platformDark) {
        UiThemeMode effectiveMode = uiThemeMode == null ? UiThemeMode.defaultForCurrentPlatform() : uiThemeMode;
        if (effectiveMode == UiThemeMode.PLATFORM_DEFAULT) {
            return platformDark ? UiThemeMode.DARK : UiThemeMode.LIGHT;
        }
        return effectiveMode == UiThemeMode.DARK ? UiThemeMode.DARK : UiThemeMode.LIGHT;
    }
}
