/*
 * Pairs a lower-cased language code with the Locale built from it. A null or blank code becomes
 * English.
 */
package com.vd.tyrix.i18n;

import java.util.Locale;

public record LanguageOption(String code, Locale locale) {

    public static LanguageOption fromCode(String code) {
        String normalized = code == null || code.isBlank() ? "en" : code.trim().toLowerCase(java.util.Locale.ROOT);
        return new LanguageOption(normalized, java.util.Locale.forLanguageTag(normalized));
    }

}
