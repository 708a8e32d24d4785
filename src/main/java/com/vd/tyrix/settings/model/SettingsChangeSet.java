/*
 * Records which user settings differ between two UiSettings snapshots as one boolean flag per
 * settings area, and turns those flags into the coarse refresh decisions that callers act on.
 * between compares the two snapshots area by area. It asks the platform theme resolver only once,
 * so both active appearances are worked out against the same platform answer. The requires methods
 * and hasAnyChange only read the flags, so a change set can be built once and queried in any
 * order. Two shorter constructors accept only the first fifteen or sixteen flags and fill the rest
 * with false.
 */
package com.vd.tyrix.settings.model;

import com.vd.tyrix.app.theme.PlatformThemeResolver;

/**
 * Component order is the positional contract for every constructor call in this record. Every
 * component is a boolean, so swapping two arguments still compiles and silently reports the wrong
 * area as changed.
 */
public record SettingsChangeSet(
        boolean languageChanged,
        boolean appearanceChanged,
        boolean effectiveAppearanceChanged,
        boolean hiddenFilesChanged,
        boolean connectionTimeoutChanged,
        boolean logRetentionChanged,
        boolean shortcutsChanged,
        boolean externalOperationsChanged,
        boolean transferSelectionChanged,
        boolean fileTypeIconsChanged,
        boolean filePanelColumnsChanged,
        boolean contextMenuSettingsChanged,
        boolean gitOverlayEnabledChanged,
        boolean gitStatusColorsChanged,
        boolean activityCompletionSoundEnabledChanged,
        boolean automaticUpdateChecksChanged,
        boolean sizeUnitSystemChanged,
        boolean terminalSettingsChanged,
        boolean editorSettingsChanged,
        boolean viewerSettingsChanged,
        boolean transferBandwidthSettingsChanged,
        boolean toolbarVisibilityChanged,
        boolean toolbarSettingsChanged,
        boolean operationRecipesChanged
) {
    /**
     * A single resolver shared by every between call; it is only asked whether the platform
     * currently prefers a dark theme.
     */
    private static final PlatformThemeResolver PLATFORM_THEME_RESOLVER = new PlatformThemeResolver();

    /**
     * Fifteen-flag form: it forces contextMenuSettingsChanged and the eight trailing flags, from
     * sizeUnitSystemChanged to operationRecipesChanged, to false. Those areas therefore never
     * trigger a refresh or count in hasAnyChange for change sets built this way.
     */
    public SettingsChangeSet(
            boolean languageChanged,
            boolean appearanceChanged,
            boolean effectiveAppearanceChanged,
            boolean hiddenFilesChanged,
            boolean connectionTimeoutChanged,
            boolean logRetentionChanged,
            boolean shortcutsChanged,
            boolean externalOperationsChanged,
            boolean transferSelectionChanged,
            boolean fileTypeIconsChanged,
            boolean filePanelColumnsChanged,
            boolean gitOverlayEnabledChanged,
            boolean gitStatusColorsChanged,
            boolean activityCompletionSoundEnabledChanged,
            boolean automaticUpdateChecksChanged
    ) {
        this(
                languageChanged,
                appearanceChanged,
                effectiveAppearanceChanged,
                hiddenFilesChanged,
                connectionTimeoutChanged,
                logRetentionChanged,
                shortcutsChanged,
                externalOperationsChanged,
                transferSelectionChanged,
                fileTypeIconsChanged,
                filePanelColumnsChanged,
                false,
                gitOverlayEnabledChanged,
                gitStatusColorsChanged,
                activityCompletionSoundEnabledChanged,
                automaticUpdateChecksChanged,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false
        );
    }

    /**
     * Sixteen-flag form: it follows the canonical order up to automaticUpdateChecksChanged and
     * forces the eight trailing flags to false. It differs from the fifteen-flag form only by
     * contextMenuSettingsChanged in twelfth position, so Java picks between the two overloads by
     * argument count alone.
     */
    public SettingsChangeSet(
            boolean languageChanged,
            boolean appearanceChanged,
            boolean effectiveAppearanceChanged,
            boolean hiddenFilesChanged,
            boolean connectionTimeoutChanged,
            boolean logRetentionChanged,
            boolean shortcutsChanged,
            boolean externalOperationsChanged,
            boolean transferSelectionChanged,
            boolean fileTypeIconsChanged,
            boolean filePanelColumnsChanged,
            boolean contextMenuSettingsChanged,
            boolean gitOverlayEnabledChanged,
            boolean gitStatusColorsChanged,
            boolean activityCompletionSoundEnabledChanged,
            boolean automaticUpdateChecksChanged
    ) {
        this(
                languageChanged,
                appearanceChanged,
                effectiveAppearanceChanged,
                hiddenFilesChanged,
                connectionTimeoutChanged,
                logRetentionChanged,
                shortcutsChanged,
                externalOperationsChanged,
                transferSelectionChanged,
                fileTypeIconsChanged,
                filePanelColumnsChanged,
                contextMenuSettingsChanged,
                gitOverlayEnabledChanged,
                gitStatusColorsChanged,
                activityCompletionSoundEnabledChanged,
                automaticUpdateChecksChanged,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false
        );
    }

    public static SettingsChangeSet between(UiSettings current, UiSettings updated) {
        // Read once before comparing, so that current and updated are resolved against one
        // identical platform theme answer.
        boolean platformDarkTheme = PLATFORM_THEME_RESOLVER.useDarkPlatformTheme();
        // Arguments follow the canonical component order. Language is compared ignoring case, so
        // en versus EN counts as no change. Any profile edit sets appearanceChanged.
        // effectiveAppearanceChanged is set only when the mode changes or when activeAppearance
        // for the current platform theme returns a different value. So an edit that leaves the
        // active appearance the same sets the first flag but not the second. The columns flag
        // covers both the flat and the tree column sets.
        return new SettingsChangeSet(
                !current.languageCode().equalsIgnoreCase(updated.languageCode()),
                current.uiThemeMode() != updated.uiThemeMode()
                        || !current.appearanceProfiles().equals(updated.appearanceProfiles()),
                current.uiThemeMode() != updated.uiThemeMode()
                        || !current.activeAppearance(platformDarkTheme).equals(updated.activeAppearance(platformDarkTheme)),
                current.showHiddenFiles() != updated.showHiddenFiles(),
                current.connectionTimeoutSeconds() != updated.connectionTimeoutSeconds(),
                current.logRetentionDays() != updated.logRetentionDays(),
                !current.shortcuts().equals(updated.shortcuts()),
                !current.externalOperations().equals(updated.externalOperations()),
                current.selectTransferredItemsAfterOperation() != updated.selectTransferredItemsAfterOperation(),
                current.showFileTypeIcons() != updated.showFileTypeIcons(),
                !current.filePanelColumns().equals(updated.filePanelColumns())
                        || !current.treeFilePanelColumns().equals(updated.treeFilePanelColumns()),
                !current.contextMenuSettings().equals(updated.contextMenuSettings()),
                current.gitOverlayEnabled() != updated.gitOverlayEnabled(),
                current.colorGitStatuses() != updated.colorGitStatuses(),
                current.activityCompletionSoundEnabled() != updated.activityCompletionSoundEnabled(),
                current.automaticUpdateChecks() != updated.automaticUpdateChecks(),
                current.sizeUnitSystem() != updated.sizeUnitSystem(),
                !current.terminalSettings().equals(updated.terminalSettings()),
                !current.editorSettings().equals(updated.editorSettings()),
                !current.viewerSettings().equals(updated.viewerSettings()),
                !current.transferBandwidthSettings().equals(updated.transferBandwidthSettings()),
                current.showToolbar() != updated.showToolbar(),
                !current.toolbarSettings().equals(updated.toolbarSettings()),
                !current.operationRecipes().equals(updated.operationRecipes())
        );
    }

    /**
     * Only a language change asks for localized text to be rebuilt; appearance or shortcut changes
     * do not.
     */
    public boolean requiresLocalizedUiRebuild() {
        return languageChanged;
    }

    /**
     * Reads effectiveAppearanceChanged rather than appearanceChanged, so a profile edit that
     * leaves the active appearance unchanged returns false here. The hidden-files flag appears
     * both here and in requiresPanelRefresh, so toggling it asks for both.
     */
    public boolean requiresAppearanceRefresh() {
        return effectiveAppearanceChanged
                || hiddenFilesChanged
                || fileTypeIconsChanged
                || filePanelColumnsChanged
                || gitOverlayEnabledChanged
                || gitStatusColorsChanged
                || sizeUnitSystemChanged;
    }

    /**
     * True only for the hidden-files toggle; column, icon and Git overlay changes are reported
     * through requiresAppearanceRefresh instead.
     */
    public boolean requiresPanelRefresh() {
        return hiddenFilesChanged;
    }

    /**
     * Reads only the toolbar visibility, toolbar settings and operation recipes flags. Both
     * shorter constructors force all three to false, so their change sets never ask for a chrome
     * rebuild.
     */
    public boolean requiresChromeRebuild() {
        return toolbarVisibilityChanged
                || toolbarSettingsChanged
                || operationRecipesChanged;
    }

    /**
     * OR of all twenty-four flags. For a result of between, false means every compared area
     * matched.
     */
    public boolean hasAnyChange() {
        return languageChanged
                || appearanceChanged
                || effectiveAppearanceChanged
                || hiddenFilesChanged
                || connectionTimeoutChanged
                || logRetentionChanged
                || shortcutsChanged
                || externalOperationsChanged
                || transferSelectionChanged
                || fileTypeIconsChanged
                || filePanelColumnsChanged
                || contextMenuSettingsChanged
                || gitOverlayEnabledChanged
                || gitStatusColorsChanged
                || activityCompletionSoundEnabledChanged
                || automaticUpdateChecksChanged
                || sizeUnitSystemChanged
                || terminalSettingsChanged
                || editorSettingsChanged
                || viewerSettingsChanged
                || transferBandwidthSettingsChanged
                || toolbarVisibilityChanged
                || toolbarSettingsChanged
                || operationRecipesChanged;
    }
}
