package com.vd.tyrix.settings.model;

import com.vd.tyrix.platform.PlatformSupport;

import java.util.List;

/**
 * Selects the application's current user-facing UI theme mode.
 */
public enum UiThemeMode {
    /**
     * Stored by enum name. Renaming a constant sends old stored values to the default unless
     * fromStoredValue maps the old name.
     */
    PLATFORM_DEFAULT("settings.appearance.theme_mode.platform_default"),
    LIGHT("settings.appearance.theme_mode.light"),
    DARK("settings.appearance.theme_mode.dark");

    private final String labelKey;

    UiThemeMode(String labelKey) {
        this.labelKey = labelKey;
    }

    /**
     * Returns the display-name message key for this theme mode.
     *
     * @return message key for the theme-mode label
     */
    public String labelKey() {
        return labelKey;
    }

    /**
     * Resolves the default UI theme mode for the current platform.
     *
     * @return default UI theme mode for the current platform
     */
    public static UiThemeMode defaultForCurrentPlatform() {
        return PLATFORM_DEFAULT;
    }

    /**
     * Resolves one stored theme-mode value while tolerating older enum names.
     *
     * @param storedValue stored enum name
     * @return stored theme mode or the platform default when unavailable
     */
    public static UiThemeMode fromStoredValue(String storedValue) {
        if (storedValue == null || storedValue.isBlank()) {
            return defaultForCurrentPlatform();
        }
        String normalized = storedValue.trim();
        // Older stored names are mapped to their platform-neutral replacements.
        if ("MAC_LIGHT".equals(normalized)) {
            return LIGHT;
        }
        if ("MAC_DARK".equals(normalized)) {
            return DARK;
        }
        // valueOf is case-sensitive, so "dark" or any unknown name falls back to the default
        // instead of throwing.
        try {
            return UiThemeMode.valueOf(normalized);
        } catch (IllegalArgumentException ex) {
            return defaultForCurrentPlatform();
        }
    }

    /**
     * Returns the theme modes offered by the settings UI.
     *
     * @return user-selectable theme modes in preferred order
     */
    public static List<UiThemeMode> selectableModes() {
        return List.of(PLATFORM_DEFAULT, LIGHT, DARK);
    }

    /**
     * Returns whether this theme mode can be selected on the current platform.
     *
     * @return {@code true} when the current platform supports this theme mode
     */
    public boolean availableOnCurrentPlatform() {
        return true;
    }

    /**
     * Returns whether this theme mode should use the native macOS menu bar on macOS.
     *
     * @return {@code true} on macOS for any of the known theme modes
     */
    public boolean supportsNativeMacMenuBar() {
        // Every constant qualifies, so the result depends only on the platform check.
        return PlatformSupport.isMacOs()
                && (this == PLATFORM_DEFAULT || this == LIGHT || this == DARK);
    }
}
