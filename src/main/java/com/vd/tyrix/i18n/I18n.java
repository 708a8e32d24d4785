/*
 * Supplies translated message strings from the i18n.messages resource bundle and keeps the active
 * language as shared static state. At class load it finds which languages ship by scanning the
 * class's own code location, a directory or a jar, for messages_<code>.properties files. It then
 * picks the starting language from the default locale, falling back to English. setLanguage
 * replaces both the current language and the bundle that tr and displayName read.
 */
package com.vd.tyrix.i18n;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class I18n {

    /**
     * Filled once during class initialisation. If the code location cannot be listed the set stays
     * empty, supportsLanguage then rejects every code, and resolution always yields "en".
     */
    private static final Set<String> AVAILABLE_LANGUAGE_CODES = Collections.unmodifiableSet(findLanguageCodes());

    /**
     * This field must be declared after AVAILABLE_LANGUAGE_CODES, because resolving the default
     * code already reads that set.
     */
    private static LanguageOption currentLanguage = LanguageOption.fromCode(
            resolveSupportedLanguageCode(null, Locale.getDefault()));
    private static ResourceBundle bundle = loadBundle(currentLanguage);

    private I18n() {
    }

    /**
     * The language must be non-null, since loadBundle reads its locale.
     */
    public static void setLanguage(LanguageOption language) {
        currentLanguage = language;
        bundle = loadBundle(language);
    }

    public static LanguageOption currentLanguage() {
        return currentLanguage;
    }

    /**
     * Sorted case-insensitively by the name shown in the current UI language, so the order can
     * change after setLanguage.
     */
    public static List<LanguageOption> availableLanguages() {
        return AVAILABLE_LANGUAGE_CODES.stream()
                .map(LanguageOption::fromCode)
                .sorted(Comparator.comparing(language -> displayName(language).toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * Looks up the name in this order: the language's entry in the active bundle, then in that
     * language's own bundle, then the JDK's native name for its locale. Whichever is found gets
     * its first letter upper-cased using the target language's locale.
     */
    public static String displayName(LanguageOption language) {
        if (language == null) {
            return "";
        }
        String key = "language." + language.code();
        if (bundle.containsKey(key)) {
            return capitalizeDisplayName(bundle.getString(key), language.locale());
        }
        ResourceBundle ownBundle = loadBundle(language);
        if (ownBundle.containsKey(key)) {
            return capitalizeDisplayName(ownBundle.getString(key), language.locale());
        }
        return capitalizeDisplayName(language.locale().getDisplayLanguage(language.locale()), language.locale());
    }

    /**
     * With no arguments the pattern is returned untouched, so MessageFormat never processes its
     * quotes or braces. With arguments, a pattern "{0} files" and the argument 3 give "3 files". A
     * missing key throws MissingResourceException from getString.
     */
    public static String tr(String key, Object... args) {
        String pattern = bundle.getString(key);
        return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }

    public static boolean supportsLanguage(String code) {
        if (code == null || code.isBlank()) {
            return false;
        }
        return AVAILABLE_LANGUAGE_CODES.contains(code.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Tries the preferred code first, then the default locale's language, then "en". For example,
     * " IT " normalises to "it" and is returned if messages_it.properties was found; otherwise a
     * default locale of de_DE tries "de".
     */
    public static String resolveSupportedLanguageCode(String preferredCode, Locale defaultLocale) {
        String preferred = normalizeLanguageCode(preferredCode);
        if (preferred != null && supportsLanguage(preferred)) {
            return preferred;
        }
        String system = defaultLocale == null ? null : normalizeLanguageCode(defaultLocale.getLanguage());
        if (system != null && supportsLanguage(system)) {
            return system;
        }
        return "en";
    }

    private static ResourceBundle loadBundle(LanguageOption language) {
        // Standard ResourceBundle candidate lookup applies, so an unmatched locale falls back
        // through the default locale to the base messages bundle.
        return ResourceBundle.getBundle("i18n.messages", language.locale());
    }

    private static String normalizeLanguageCode(String code) {
        if (code == null) {
            return null;
        }
        String trimmed = code.trim();
        return trimmed.isEmpty() ? null : trimmed.toLowerCase(Locale.ROOT);
    }

    private static Set<String> findLanguageCodes() {
        Set<String> codes = new LinkedHashSet<>();
        try {
            // The code location is the directory or jar the class was loaded from, and its type
            // decides which listing strategy runs.
            URL location = I18n.class.getProtectionDomain().getCodeSource().getLocation();
            if (location == null) {
                return codes;
            }
            File source = Path.of(location.toURI()).toFile();
            if (source.isDirectory()) {
                collectFromDirectory(source.toPath(), codes);
            } else if (source.getName().endsWith(".jar")) {
                collectFromJar(source, codes);
            }
        } catch (IOException | URISyntaxException ignored) {
            // Fallback se l'enumerazione dinamica non e' disponibile.
        }
        return codes;
    }

    private static void collectFromDirectory(Path root, Set<String> codes) throws IOException {
        // In a directory layout the bundles sit in an i18n subfolder, and only its direct entries
        // are listed.
        Path i18nDir = root.resolve("i18n");
        if (!Files.isDirectory(i18nDir)) {
            return;
        }
        try (Stream<Path> stream = Files.list(i18nDir)) {
            stream.map(path -> path.getFileName().toString())
                    .map(I18n::extractLanguageCodeFromFileName)
                    .filter(code -> code != null && !code.isBlank())
                    .forEach(codes::add);
        }
    }

    private static void collectFromJar(File jarFile, Set<String> codes) throws IOException {
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // Jar entry names are full paths, so the prefix includes the i18n/ folder, unlike
                // the directory scan, which sees bare file names.
                String code = extractLanguageCode(name);
                if (code != null && !code.isBlank()) {
                    codes.add(code);
                }
            }
        }
    }

    /**
     * "i18n/messages_fr.properties" yields "fr". The base "i18n/messages.properties" has no
     * underscore after messages and yields null.
     */
    private static String extractLanguageCode(String fileName) {
        String prefix = "i18n/messages_";
        String suffix = ".properties";
        if (fileName.startsWith(prefix) && fileName.endsWith(suffix)) {
            return fileName.substring(prefix.length(), fileName.length() - suffix.length());
        }
        return null;
    }

    private static String extractLanguageCodeFromFileName(String fileName) {
        String prefix = "messages_";
        String suffix = ".properties";
        if (fileName.startsWith(prefix) && fileName.endsWith(suffix)) {
            return fileName.substring(prefix.length(), fileName.length() - suffix.length());
        }
        return null;
    }

    /**
     * Upper-cases only the first code point, so surrogate pairs and locale rules are respected;
     * for example, "italiano" becomes "Italiano". A blank value gives "".
     */
    private static String capitalizeDisplayName(String value, Locale locale) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String trimmed = value.trim();
        int firstCodePoint = trimmed.codePointAt(0);
        int firstCharLength = Character.charCount(firstCodePoint);
        String leading = new String(Character.toChars(firstCodePoint)).toUpperCase(locale == null ? Locale.ROOT : locale);
        // A value of a single code point has no remainder to append.
        if (trimmed.length() <= firstCharLength) {
            return leading;
        }
        return leading + trimmed.substring(firstCharLength);
    }
}
