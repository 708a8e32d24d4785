/*
 * Options for FilenameNormalizer; the compact constructor turns a null Unicode form into NFC and a
 * null case mode into NONE, so the normalizer never sees either as null.
 */
package com.vd.tyrix.operations;

/**
 * Настройки локальной нормализации имён. Значения по умолчанию не меняют регистр и сохраняют расширения.
 */
public record FilenameNormalizationOptions(
        FilenameUnicodeNormalization unicodeNormalization,
        boolean replaceUnsafeCharacters,
        boolean collapseWhitespace,
        boolean trimEdgeSpacesAndDots,
        boolean removeAccents,
        BatchRenameCaseMode caseMode,
        boolean preserveFileExtensions) {

    public FilenameNormalizationOptions {
        unicodeNormalization = unicodeNormalization == null
                ? FilenameUnicodeNormalization.NFC
                : unicodeNormalization;
        caseMode = caseMode == null ? BatchRenameCaseMode.NONE : caseMode;
    }

    /**
     * Defaults: NFC, unsafe characters replaced, whitespace collapsed, edge spaces and dots
     * trimmed, accents kept.
     */
    public static FilenameNormalizationOptions defaults() {
        return new FilenameNormalizationOptions(FilenameUnicodeNormalization.NFC, true, true, true, false,
                BatchRenameCaseMode.NONE, true);
    }
}
