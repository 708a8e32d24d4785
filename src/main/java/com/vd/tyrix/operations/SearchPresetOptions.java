/*
 * Holds the settings of a saved search: a name pattern, location flags, optional content text and
 * filters kept as raw text. The canonical constructor turns nulls into empty strings or default
 * enum values, so every accessor can be read without null checks. hasCriteria tells whether
 * anything beyond the location choice narrows the search.
 */
package com.vd.tyrix.operations;

public record SearchPresetOptions(
    String namePattern,
    boolean currentFolder,
    boolean documents,
    boolean downloads,
    boolean desktop,
    boolean home,
    boolean currentDrive,
    boolean allLocalDrives,
    boolean contentSearchEnabled,
    String contentText,
    boolean includeArchives,
    EntrySearchService.PatternMode patternMode,
    boolean caseSensitive,
    EntrySearchService.EntryTypeFilter typeFilter,
    String minSizeText,
    String maxSizeText,
    String modifiedFromText,
    String modifiedToText,
    String excludePatternsText,
    String maxDepthText) {

    /**
     * Name, size, date and depth texts are trimmed, but contentText and excludePatternsText only
     * lose null, so their surrounding whitespace is kept. Content search is forced off when its
     * text is blank: enabled with "  " ends up false, so callers can trust contentSearchEnabled
     * alone.
     */
    public SearchPresetOptions {
        namePattern = normalize(namePattern);
        contentText = contentText == null ? "" : contentText;
        contentSearchEnabled = contentSearchEnabled && !contentText.isBlank();
        patternMode = patternMode == null ? EntrySearchService.PatternMode.WILDCARD : patternMode;
        typeFilter = typeFilter == null ? EntrySearchService.EntryTypeFilter.ANY : typeFilter;
        minSizeText = normalize(minSizeText);
        maxSizeText = normalize(maxSizeText);
        modifiedFromText = normalize(modifiedFromText);
        modifiedToText = normalize(modifiedToText);
        excludePatternsText = excludePatternsText == null ? "" : excludePatternsText;
        maxDepthText = normalize(maxDepthText);
    }

    /**
     * Shorter form for callers that don't pass caseSensitive; all other arguments go on to the
     * canonical constructor and get the same normalization.
     */
    public SearchPresetOptions(
        String namePattern,
        boolean currentFolder,
        boolean documents,
        boolean downloads,
        boolean desktop,
        boolean home,
        boolean currentDrive,
        boolean allLocalDrives,
        boolean contentSearchEnabled,
        String contentText,
        boolean includeArchives,
        EntrySearchService.PatternMode patternMode,
        EntrySearchService.EntryTypeFilter typeFilter,
        String minSizeText,
        String maxSizeText,
        String modifiedFromText,
        String modifiedToText,
        String excludePatternsText,
        String maxDepthText) {
        // Case-insensitive matching unless requested otherwise
        this(
            namePattern,
            currentFolder,
            documents,
            downloads,
            desktop,
            home,
            currentDrive,
            allLocalDrives,
            contentSearchEnabled,
            contentText,
            includeArchives,
            patternMode,
            false,
            typeFilter,
            minSizeText,
            maxSizeText,
            modifiedFromText,
            modifiedToText,
            excludePatternsText,
            maxDepthText);
    }

    /**
     * Only currentFolder is on, every text is empty and the enums are WILDCARD and ANY, so
     * hasCriteria() is false for these defaults.
     */
    public static SearchPresetOptions defaults() {
        return new SearchPresetOptions(
            "",
            true,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            "",
            false,
            EntrySearchService.PatternMode.WILDCARD,
            false,
            EntrySearchService.EntryTypeFilter.ANY,
            "",
            "",
            "",
            "",
            "",
            "");
    }

    /**
     * Location flags, includeArchives, patternMode and caseSensitive are ignored here, so a preset
     * with just documents set still reports false. Text fields count once non-blank, and the type
     * filter counts only when it differs from ANY.
     */
    public boolean hasCriteria() {
        return !namePattern.isBlank()
            || contentSearchEnabled
            || typeFilter != EntrySearchService.EntryTypeFilter.ANY
            || !minSizeText.isBlank()
            || !maxSizeText.isBlank()
            || !modifiedFromText.isBlank()
            || !modifiedToText.isBlank()
            || !excludePatternsText.isBlank()
            || !maxDepthText.isBlank();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
