/*
 * Describes a shareable UI theme with a format version, identity, author, light-or-dark mode and
 * appearance settings. The constructor throws IllegalArgumentException with a message key when the
 * mode is not LIGHT or DARK or when the id or name is blank. It also trims text and fills in a
 * missing appearance. fromAppearance creates new themes, and suggestedFileName derives a file name
 * from the theme name.
 */
package com.vd.tyrix.settings.model;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public record TyrixTheme(
        int formatVersion,
        String id,
        String name,
        String author,
        UiThemeMode mode,
        AppearanceSettings appearance
) {
    public static final int CURRENT_FORMAT_VERSION = 1;
    public static final String FILE_EXTENSION = "tyrixtheme";

    /**
     * The mode check runs first, so a bad mode is reported even when the id or name is also
     * missing. A null author becomes an empty string.
     */
    public TyrixTheme {
        if (mode != UiThemeMode.LIGHT && mode != UiThemeMode.DARK) {
            throw new IllegalArgumentException("theme.mode_invalid");
        }
        id = normalizeRequired(id, "theme.id_missing");
        name = normalizeRequired(name, "theme.name_missing");
        author = normalizeOptional(author);
        appearance = appearance == null ? AppearanceSettings.defaults() : appearance;
    }

    public static TyrixTheme fromAppearance(
            String name,
            String author,
            UiThemeMode mode,
            AppearanceSettings appearance
    ) {
        // Gets a fresh random UUID as its id. concreteMode maps null, or any mode other than DARK,
        // to LIGHT so that the constructor's check passes.
        return new TyrixTheme(
                CURRENT_FORMAT_VERSION,
                UUID.randomUUID().toString(),
                name,
                author,
                concreteMode(mode),
                appearance
        );
    }

    public boolean currentFormat() {
        return formatVersion == CURRENT_FORMAT_VERSION;
    }

    public boolean valid() {
        return currentFormat()
                && !id.isBlank()
                && !name.isBlank()
                && (mode == UiThemeMode.LIGHT || mode == UiThemeMode.DARK)
                && appearance != null;
    }

    /**
     * Lowercases the name, turns each run of other characters into one hyphen, then trims hyphens
     * from both ends. "My Theme!" becomes "my-theme.tyrixtheme". A name left empty by this, such
     * as one made only of symbols, gets "tyrix-theme".
     */
    public String suggestedFileName() {
        String base = name.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "-")
                .replaceAll("^-+|-+$", "");
        if (base.isBlank()) {
            base = "tyrix-theme";
        }
        return base + "." + FILE_EXTENSION;
    }

    private static UiThemeMode concreteMode(UiThemeMode mode) {
        return mode == UiThemeMode.DARK ? UiThemeMode.DARK : UiThemeMode.LIGHT;
    }

    private static String normalizeRequired(String value, String errorKey) {
        String normalized = normalizeOptional(value);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException(Objects.requireNonNull(errorKey));
        }
        return normalized;
    }

    private static String normalizeOptional(String value) {
        return value == null ? "" : value.trim();
    }
}
