package com.vd.tyrix.settings.model;

import com.vd.txeditor.EditorSettings;
import com.vd.tyrix.app.theme.PlatformThemeResolver;
import com.vd.tyrix.app.theme.ThemeDefaultsResolver;
import com.vd.tyrix.operations.recipes.OperationRecipeSettings;
import com.vd.tyrix.platform.PlatformSupport;

/**
 * Stores UI-related user preferences used by the desktop shell.
 *
 * @param appearanceProfiles persisted appearance profiles shared across UI themes for the same platform mode
 * @param uiThemeMode selected application theme mode
 * @param showHiddenFiles whether hidden files are shown by default
 * @param languageCode persisted UI language code
 * @param connectionTimeoutSeconds global connection timeout in seconds
 * @param logRetentionDays retention period for persisted operation logs in days
 * @param shortcuts persisted keyboard shortcut settings
 * @param externalOperations persisted external-operation panel settings
 * @param selectTransferredItemsAfterOperation whether panels should select matching items after successful file operations
 * @param showFileTypeIcons whether file rows show filesystem-derived type icons
 * @param filePanelColumns persisted entry-table column settings for file panels
 * @param contextMenuSettings persisted context-menu shortcut settings
 * @param gitOverlayEnabled whether supported Git hosts render managed file status overlays in file panels
 * @param colorGitStatuses whether managed Git status overlays use semantic status colors
 * @param activityCompletionSoundEnabled whether finished long file operations play the completion sound
 * @param automaticUpdateChecks whether Tyrix should check for updates automatically
 * @param sizeUnitSystem persisted byte-size unit system for file panel and status bar presentation
 */
public record UiSettings(
        AppearanceProfiles appearanceProfiles,
        UiThemeMode uiThemeMode,
        boolean showHiddenFiles,
        String languageCode,
        int connectionTimeoutSeconds,
        int logRetentionDays,
        ShortcutSettings shortcuts,
        ExternalOperationSettings externalOperations,
        boolean selectTransferredItemsAfterOperation,
        boolean showFileTypeIcons,
        FilePanelColumnSettings filePanelColumns,
        ContextMenuSettings contextMenuSettings,
        boolean gitOverlayEnabled,
        boolean colorGitStatuses,
        boolean activityCompletionSoundEnabled,
        boolean automaticUpdateChecks,
        SizeUnitSystem sizeUnitSystem,
        TerminalSettings terminalSettings,
        EditorSettings editorSettings,
        ViewerUiSettings viewerSettings,
        TransferBandwidthSettings transferBandwidthSettings,
        boolean showToolbar,
        ToolbarSettings toolbarSettings,
        OperationRecipeSettings operationRecipes,
        FilePanelColumnSettings treeFilePanelColumns
) {

    /**
     * Default global connection timeout in seconds.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_SECONDS = 10;

    /**
     * Default retention period for persisted operation logs in days.
     */
    public static final int DEFAULT_LOG_RETENTION_DAYS = 10;
    /**
     * Shared by the compact constructor, defaults() and the accessors, so one resolver instance
     * serves every settings object.
     */
    private static final ThemeDefaultsResolver THEME_DEFAULTS_RESOLVER = new ThemeDefaultsResolver();
    /**
     * Queried for the dark or light platform section each time an appearance is resolved, so the
     * answer is read at call time, not stored in the record.
     */
    private static final PlatformThemeResolver PLATFORM_THEME_RESOLVER = new PlatformThemeResolver();

    /**
     * Every instance passes through here, including the copies made by the with-methods. Null
     * components are replaced with their defaults, out-of-range numbers are reset, and the
     * terminal, editor and viewer fonts are overwritten from the active appearance profile. A
     * with-method can therefore pass null to restore a default.
     */
    public UiSettings {
        // The profiles and theme mode must be filled before the typography step at the end of this
        // constructor, which calls methods on both.
        if (appearanceProfiles == null) {
            appearanceProfiles = THEME_DEFAULTS_RESOLVER.defaultProfiles();
        }
        if (uiThemeMode == null) {
            uiThemeMode = UiThemeMode.defaultForCurrentPlatform();
        }
        // Blank strings such as "  " also fall back to "en". Non-blank codes are stored as given,
        // without trimming.
        if (languageCode == null || languageCode.isBlank()) {
            languageCode = "en";
        }
        // Out-of-range values are reset to the default, not clamped. For example, 0 or 301 becomes
        // 10, while 1 and 300 are kept.
        if (connectionTimeoutSeconds < 1 || connectionTimeoutSeconds > 300) {
            connectionTimeoutSeconds = DEFAULT_CONNECTION_TIMEOUT_SECONDS;
        }
        // Uses the same reset rule as the timeout. For example, 0 or 366 becomes 10, while 1 and
        // 365 are kept.
        if (logRetentionDays < 1 || logRetentionDays > 365) {
            logRetentionDays = DEFAULT_LOG_RETENTION_DAYS;
        }
        if (shortcuts == null) {
            shortcuts = ShortcutSettings.defaults();
        }
        if (externalOperations == null) {
            externalOperations = ExternalOperationSettings.defaults();
        }
        if (filePanelColumns == null) {
            filePanelColumns = FilePanelColumnSettings.defaults();
        }
        if (contextMenuSettings == null) {
            contextMenuSettings = ContextMenuSettings.defaults();
        }
        // The terminal, editor and viewer defaults must be non-null before the typography step,
        // which calls withTypography on each of them.
        if (terminalSettings == null) {
            terminalSettings = TerminalSettings.defaults();
        }
        if (sizeUnitSystem == null) {
            sizeUnitSystem = SizeUnitSystem.defaultSystem();
        }
        if (editorSettings == null) {
            editorSettings = EditorSettings.defaults();
        }
        if (viewerSettings == null) {
            viewerSettings = ViewerUiSettings.defaults();
        }
        if (transferBandwidthSettings == null) {
            transferBandwidthSettings = TransferBandwidthSettings.defaults();
        }
        if (toolbarSettings == null) {
            toolbarSettings = ToolbarSettings.defaults();
        }
        if (operationRecipes == null) {
            operationRecipes = OperationRecipeSettings.defaults();
        }
        if (treeFilePanelColumns == null) {
            treeFilePanelColumns = FilePanelColumnSettings.defaults();
        }

        // Resolved with the platform dark flag at construction time. The fonts stored in this
        // instance reflect the platform theme when the instance was built, not when it is later
        // read.
        AppearanceSettings activeAppearance = appearanceProfiles.forUiThemeMode(
                uiThemeMode,
                PLATFORM_THEME_RESOLVER.useDarkPlatformTheme()
        );
        // Font family and size always come from the active appearance profile. Any typography
        // already held by the passed-in terminal, editor or viewer settings is replaced, so fonts
        // are changed through the appearance, not through these component settings.
        terminalSettings = terminalSettings.withTypography(
                activeAppearance.terminalFontFamily(),
                activeAppearance.terminalFontSize()
        );
        editorSettings = editorSettings.withTypography(
                activeAppearance.editorFontFamily(),
                activeAppearance.editorFontSize()
        );
        viewerSettings = viewerSettings.withTypography(
                activeAppearance.viewerFontFamily(),
                activeAppearance.viewerFontSize()
        );
    }

    /**
     * Creates settings with sensible initial defaults.
     *
     * @return default UI settings
     */
    public static UiSettings defaults() {
        // Goes through the compact constructor like any other instance, so the typography step
        // also applies to these defaults. Hidden files and post-operation selection start off.
        // File-type icons, the Git overlay and its colors, the completion sound, update checks and
        // the toolbar start on.
        return new UiSettings(
                THEME_DEFAULTS_RESOLVER.defaultProfiles(),
                UiThemeMode.defaultForCurrentPlatform(),
                false,
                "en",
                DEFAULT_CONNECTION_TIMEOUT_SECONDS,
                DEFAULT_LOG_RETENTION_DAYS,
                ShortcutSettings.defaults(),
                ExternalOperationSettings.defaults(),
                false,
                true,
                FilePanelColumnSettings.defaults(),
                ContextMenuSettings.defaults(),
                true,
                true,
                true,
                true,
                SizeUnitSystem.defaultSystem(),
                TerminalSettings.defaults(),
                EditorSettings.defaults(),
                ViewerUiSettings.defaults(),
                TransferBandwidthSettings.defaults(),
                true,
                ToolbarSettings.defaults(),
                OperationRecipeSettings.defaults(),
                FilePanelColumnSettings.defaults());
    }

    /**
     * Returns the currently active appearance profile for the stored UI theme mode.
     *
     * @return active appearance settings
     */
    public AppearanceSettings appearance() {
        // Gives the same result as activeAppearance(), including reading the platform dark flag on
        // each call.
        return activeAppearance();
    }

    /**
     * Returns the currently active appearance profile for the current UI theme mode.
     *
     * @return active appearance settings
     */
    public AppearanceSettings activeAppearance() {
        // Reads the platform dark flag on every call, whereas the fonts stored in the component
        // settings were fixed at construction.
        return activeAppearance(PLATFORM_THEME_RESOLVER.useDarkPlatformTheme());
    }

    /**
     * Returns the currently active appearance profile for the current UI theme mode on one platform section.
     *
     * @param platformDark {@code true} for the dark platform profile section
     * @return active appearance settings
     */
    public AppearanceSettings activeAppearance(boolean platformDark) {
        // Lets the caller choose the light or dark platform section directly, without depending on
        // the current platform theme.
        return appearanceProfiles.forUiThemeMode(effectiveUiThemeMode(), platformDark);
    }

    /**
     * Returns the stored UI theme mode, falling back to the platform default when none is set.
     *
     * @return effective UI theme mode
     */
    public UiThemeMode effectiveUiThemeMode() {
        // The compact constructor already replaces a null mode, so for any constructed instance
        // this returns the stored mode.
        return sanitizeUiThemeMode(uiThemeMode);
    }

    /**
     * Returns a copy with replaced per-theme appearance profiles.
     *
     * @param appearanceProfiles replacement appearance profiles
     * @return updated settings
     */
    public UiSettings withAppearanceProfiles(AppearanceProfiles appearanceProfiles) {
        // The new profiles also drive the terminal, editor and viewer fonts of the returned copy,
        // because the constructor reapplies typography from them.
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with the active appearance profile replaced for the current UI theme mode.
     *
     * @param appearance replacement active appearance
     * @return updated settings
     */
    public UiSettings withAppearance(AppearanceSettings appearance) {
        // Only the profile for the effective mode in the current platform dark or light section is
        // replaced. The other section keeps its values, and the constructor then copies fonts from
        // the new appearance into the terminal, editor and viewer settings.
        return copy(
                appearanceProfiles.withAppearanceFor(
                        effectiveUiThemeMode(),
                        PLATFORM_THEME_RESOLVER.useDarkPlatformTheme(),
                        appearance
                ),
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with a replacement UI theme mode.
     *
     * @param uiThemeMode replacement UI theme mode
     * @return updated settings
     */
    public UiSettings withUiThemeMode(UiThemeMode uiThemeMode) {
        // Switching the mode can select a different appearance profile, and with it different
        // terminal, editor and viewer fonts in the returned copy. Null falls back to the platform
        // default in the constructor.
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with a replacement hidden-file visibility value.
     *
     * @param showHiddenFiles replacement hidden-file visibility
     * @return updated settings
     */
    public UiSettings withShowHiddenFiles(boolean showHiddenFiles) {
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with a replacement language code.
     *
     * @param languageCode replacement language code
     * @return updated settings
     */
    public UiSettings withLanguageCode(String languageCode) {
        // Null or blank codes fall back to "en" in the constructor.
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with a replacement global connection timeout.
     *
     * @param connectionTimeoutSeconds timeout in seconds
     * @return updated settings
     */
    public UiSettings withConnectionTimeoutSeconds(int connectionTimeoutSeconds) {
        // Values outside 1 to 300 are reset to the default of 10 rather than rejected.
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with a replacement operation-log retention period.
     *
     * @param logRetentionDays retention in days
     * @return updated settings
     */
    public UiSettings withLogRetentionDays(int logRetentionDays) {
        // Values outside 1 to 365 are reset to the default of 10 rather than rejected.
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with a replacement shortcut configuration.
     *
     * @param shortcuts replacement shortcut settings
     * @return updated settings
     */
    public UiSettings withShortcuts(ShortcutSettings shortcuts) {
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with replacement external-operation panel settings.
     *
     * @param externalOperations replacement external-operation settings
     * @return updated settings
     */
    public UiSettings withExternalOperations(ExternalOperationSettings externalOperations) {
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with a replacement selection-after-operation flag.
     *
     * @param selectTransferredItemsAfterOperation replacement selection flag
     * @return updated settings
     */
    public UiSettings withSelectTransferredItemsAfterOperation(boolean selectTransferredItemsAfterOperation) {
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with a replacement file-type icon visibility value.
     *
     * @param showFileTypeIcons replacement file-type icon visibility
     * @return updated settings
     */
    public UiSettings withShowFileTypeIcons(boolean showFileTypeIcons) {
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with replacement entry-table column settings.
     *
     * @param filePanelColumns replacement entry-table settings
     * @return updated settings
     */
    public UiSettings withFilePanelColumns(FilePanelColumnSettings filePanelColumns) {
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with replacement tree-mode entry-table column settings.
     *
     * @param treeFilePanelColumns replacement tree-mode entry-table settings
     * @return updated settings
     */
    public UiSettings withTreeFilePanelColumns(FilePanelColumnSettings treeFilePanelColumns) {
        // Calls the full constructor because copy() has no parameter for the tree-mode columns.
        // The ordinary file-panel columns are kept unchanged.
        return new UiSettings(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                sizeUnitSystem,
                terminalSettings,
                editorSettings,
                viewerSettings,
                transferBandwidthSettings,
                showToolbar,
                toolbarSettings,
                operationRecipes,
                treeFilePanelColumns
        );
    }

    /**
     * Returns a copy with replacement context-menu shortcuts.
     *
     * @param contextMenuSettings replacement context-menu settings
     * @return updated settings
     */
    public UiSettings withContextMenuSettings(ContextMenuSettings contextMenuSettings) {
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with a replacement Git overlay visibility value.
     *
     * @param gitOverlayEnabled replacement Git overlay visibility
     * @return updated settings
     */
    public UiSettings withGitOverlayEnabled(boolean gitOverlayEnabled) {
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with a replacement Git status color mode.
     *
     * @param colorGitStatuses replacement Git status color mode
     * @return updated settings
     */
    public UiSettings withColorGitStatuses(boolean colorGitStatuses) {
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with a replacement completion-sound setting.
     *
     * @param activityCompletionSoundEnabled replacement completion-sound mode
     * @return updated settings
     */
    public UiSettings withActivityCompletionSoundEnabled(boolean activityCompletionSoundEnabled) {
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with a replacement automatic-update-check setting.
     *
     * @param automaticUpdateChecks replacement automatic-update-check mode
     * @return updated settings
     */
    public UiSettings withAutomaticUpdateChecks(boolean automaticUpdateChecks) {
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with a replacement shared terminal configuration.
     *
     * @param terminalSettings replacement terminal settings
     * @return updated settings
     */
    public UiSettings withTerminalSettings(TerminalSettings terminalSettings) {
        // The fonts in the passed settings are overwritten from the active appearance, so only
        // their non-typography parts take effect.
        return copy(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                terminalSettings
        );
    }

    /**
     * Returns a copy with replacement editor settings.
     *
     * @param editorSettings editor settings
     * @return updated settings
     */
    public UiSettings withEditorSettings(EditorSettings editorSettings) {
        // As with the terminal, the editor font family and size are overwritten from the active
        // appearance in the constructor.
        return new UiSettings(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                sizeUnitSystem,
                terminalSettings,
                editorSettings,
                viewerSettings,
                transferBandwidthSettings,
                showToolbar,
                toolbarSettings,
                operationRecipes,
                treeFilePanelColumns
        );
    }

    /**
     * Returns a copy with a replacement byte-size unit system.
     *
     * @param sizeUnitSystem replacement unit system
     * @return updated settings
     */
    public UiSettings withSizeUnitSystem(SizeUnitSystem sizeUnitSystem) {
        return new UiSettings(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                sizeUnitSystem,
                terminalSettings,
                editorSettings,
                viewerSettings,
                transferBandwidthSettings,
                showToolbar,
                toolbarSettings,
                operationRecipes,
                treeFilePanelColumns
        );
    }

    /**
     * Returns a copy with replacement transfer-bandwidth settings.
     *
     * @param transferBandwidthSettings replacement bandwidth settings
     * @return updated settings
     */
    public UiSettings withTransferBandwidthSettings(TransferBandwidthSettings transferBandwidthSettings) {
        return new UiSettings(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                sizeUnitSystem,
                terminalSettings,
                editorSettings,
                viewerSettings,
                transferBandwidthSettings,
                showToolbar,
                toolbarSettings,
                operationRecipes,
                treeFilePanelColumns
        );
    }

    /**
     * Returns a copy with replacement viewer settings.
     *
     * @param viewerSettings viewer settings
     * @return updated settings
     */
    public UiSettings withViewerSettings(ViewerUiSettings viewerSettings) {
        // The viewer font family and size are overwritten from the active appearance in the
        // constructor.
        return new UiSettings(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                sizeUnitSystem,
                terminalSettings,
                editorSettings,
                viewerSettings,
                transferBandwidthSettings,
                showToolbar,
                toolbarSettings,
                operationRecipes,
                treeFilePanelColumns
        );
    }

    /**
     * Returns a copy with a replacement toolbar visibility value.
     *
     * @param showToolbar replacement toolbar visibility
     * @return updated settings
     */
    public UiSettings withShowToolbar(boolean showToolbar) {
        return new UiSettings(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                sizeUnitSystem,
                terminalSettings,
                editorSettings,
                viewerSettings,
                transferBandwidthSettings,
                showToolbar,
                toolbarSettings,
                operationRecipes,
                treeFilePanelColumns
        );
    }

    /**
     * Returns a copy with replacement operation recipes.
     *
     * @param operationRecipes replacement recipe settings
     * @return updated settings
     */
    public UiSettings withOperationRecipes(OperationRecipeSettings operationRecipes) {
        return new UiSettings(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                sizeUnitSystem,
                terminalSettings,
                editorSettings,
                viewerSettings,
                transferBandwidthSettings,
                showToolbar,
                toolbarSettings,
                operationRecipes,
                treeFilePanelColumns
        );
    }

    /**
     * Returns a copy with replacement toolbar settings.
     *
     * @param toolbarSettings replacement toolbar settings
     * @return updated settings
     */
    public UiSettings withToolbarSettings(ToolbarSettings toolbarSettings) {
        return new UiSettings(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                sizeUnitSystem,
                terminalSettings,
                editorSettings,
                viewerSettings,
                transferBandwidthSettings,
                showToolbar,
                toolbarSettings,
                operationRecipes,
                treeFilePanelColumns
        );
    }

    /**
     * Returns whether the current UI settings allow the macOS native menu bar on this platform.
     *
     * @return {@code true} when the native macOS menu bar should be used
     */
    public boolean effectiveUseNativeMacMenuBar() {
        // The macOS check must hold on its own, and the theme mode must also permit the native
        // menu bar.
        return PlatformSupport.isMacOs()
                && effectiveUiThemeMode().supportsNativeMacMenuBar();
    }

    private UiThemeMode sanitizeUiThemeMode(UiThemeMode requestedUiThemeMode) {
        return requestedUiThemeMode == null
                ? UiThemeMode.defaultForCurrentPlatform()
                : requestedUiThemeMode;
    }

    /**
     * Takes only the first seventeen record components. The size unit system, editor, viewer,
     * bandwidth, toolbar visibility, toolbar, recipe and tree-column components always come from
     * this instance. A with-method for any of those components has to call the full constructor
     * instead.
     */
    private UiSettings copy(
            AppearanceProfiles appearanceProfiles,
            UiThemeMode uiThemeMode,
            boolean showHiddenFiles,
            String languageCode,
            int connectionTimeoutSeconds,
            int logRetentionDays,
            ShortcutSettings shortcuts,
            ExternalOperationSettings externalOperations,
            boolean selectTransferredItemsAfterOperation,
            boolean showFileTypeIcons,
            FilePanelColumnSettings filePanelColumns,
            ContextMenuSettings contextMenuSettings,
            boolean gitOverlayEnabled,
            boolean colorGitStatuses,
            boolean activityCompletionSoundEnabled,
            boolean automaticUpdateChecks,
            TerminalSettings terminalSettings
    ) {
        // The argument order must match the record components exactly. Many neighbouring
        // components share a type, such as the booleans and the two column settings, so a swap
        // still compiles.
        return new UiSettings(
                appearanceProfiles,
                uiThemeMode,
                showHiddenFiles,
                languageCode,
                connectionTimeoutSeconds,
                logRetentionDays,
                shortcuts,
                externalOperations,
                selectTransferredItemsAfterOperation,
                showFileTypeIcons,
                filePanelColumns,
                contextMenuSettings,
                gitOverlayEnabled,
                colorGitStatuses,
                activityCompletionSoundEnabled,
                automaticUpdateChecks,
                sizeUnitSystem,
                terminalSettings,
                editorSettings,
                viewerSettings,
                transferBandwidthSettings,
                showToolbar,
                toolbarSettings,
                operationRecipes,
                treeFilePanelColumns
        );
    }
}
