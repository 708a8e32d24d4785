/*
 * Computes a normalized file name from a FileItem using only its name strings. normalize decides
 * whether the extension is processed separately. normalizePart then applies each enabled step in a
 * fixed order: Unicode form, accent removal, unsafe-character replacement, whitespace collapsing,
 * edge trimming, and finally the case mode.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

import java.text.Normalizer;

/**
 * Локальные трансформации имени файла. Нормализатор не читает содержимое и работает только со строками имени.
 */
public final class FilenameNormalizer {
    private FilenameNormalizer() {
    }

    /**
     * A null item gives an empty string, and null options use the defaults. When extensions are
     * preserved and a non-directory item has a non-blank extension, name and extension are
     * normalized separately. The case mode then touches only the name, so an extension like 'TXT'
     * keeps its case. If the extension normalizes to blank, the dot is dropped too.
     */
    public static String normalize(FileItem item, FilenameNormalizationOptions options) {
        if (item == null) {
            return "";
        }
        FilenameNormalizationOptions effectiveOptions = options == null
                ? FilenameNormalizationOptions.defaults()
                : options;
        if (!effectiveOptions.preserveFileExtensions()
                || item.directory()
                || item.extension() == null
                || item.extension().isBlank()) {
            return normalizePart(item.fileName(), effectiveOptions, true);
        }

        String normalizedName = normalizePart(item.name(), effectiveOptions, true);
        String normalizedExtension = normalizePart(item.extension(), effectiveOptions, false);
        return normalizedExtension.isBlank()
                ? normalizedName
                : normalizedName + "." + normalizedExtension;
    }

    /**
     * Order matters: unsafe characters are replaced before trimming, so a trailing '?' becomes '-'
     * and survives the trim.
     */
    private static String normalizePart(String value, FilenameNormalizationOptions options, boolean applyCaseMode) {
        String result = options.unicodeNormalization().apply(value);
        if (options.removeAccents()) {
            result = removeAccents(result);
        }
        if (options.replaceUnsafeCharacters()) {
            result = replaceUnsafeCharacters(result);
        }
        if (options.collapseWhitespace()) {
            result = result.replaceAll("\\s+", " ");
        }
        if (options.trimEdgeSpacesAndDots()) {
            result = trimEdgeSpacesAndDots(result);
        }
        if (applyCaseMode) {
            result = options.caseMode().apply(result);
        }
        return result;
    }

    private static String removeAccents(String value) {
        // NFD нужен только для отделения combining-маркеров, которые затем удаляются.
        String decomposed = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "");
    }

    /**
     * Replacement is one for one, so the length never changes; e.g. 'a:b?' becomes 'a-b-'.
     */
    private static String replaceUnsafeCharacters(String value) {
        StringBuilder builder = new StringBuilder(value == null ? "" : value);
        for (int index = 0; index < builder.length(); index++) {
            char character = builder.charAt(index);
            if (isUnsafeCharacter(character)) {
                builder.setCharAt(index, '-');
            }
        }
        return builder.toString();
    }

    private static boolean isUnsafeCharacter(char character) {
        // Control characters below 0x20 and DEL count as unsafe alongside the listed punctuation.
        if (character < 0x20 || character == 0x7f) {
            return true;
        }
        return switch (character) {
            case '<', '>', ':', '"', '/', '\\', '|', '?', '*' -> true;
            default -> false;
        };
    }

    /**
     * Strips surrounding whitespace first, then leading and trailing dots, so ' ..name.. ' becomes
     * 'name'; dots inside the name are kept.
     */
    private static String trimEdgeSpacesAndDots(String value) {
        String result = value == null ? "" : value.strip();
        int start = 0;
        int end = result.length();
        while (start < end && result.charAt(start) == '.') {
            start++;
        }
        while (end > start && result.charAt(end - 1) == '.') {
            end--;
        }
        return result.substring(start, end);
    }

}
