/*
 * Clears every stored setting and loads or saves the UI settings through several preference
 * groups. clearStoredValues first reads the ids of saved connections of each protocol and the
 * secret keys of recipe steps. It then wipes the preference keys, presets, favorites, connection
 * lists and application log, and finally deletes secrets by the ids it read. loadUiSettings builds
 * one UiSettings from the getters of the preference groups, and saveUiSettings writes each field
 * back through the matching setter.
 */
package com.vd.tyrix.settings.storage;

import com.vd.tyrix.app.operations.ApplicationLogStore;
import com.vd.tyrix.app.theme.PlatformThemeResolver;
import com.vd.tyrix.app.theme.ThemeDefaultsResolver;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.ssh.SshSavedConnection;
import com.vd.tyrix.vfs.FtpSavedConnection;
import com.vd.tyrix.vfs.FtpsSavedConnection;
import com.vd.tyrix.vfs.S3SavedConnection;
import com.vd.tyrix.vfs.SftpSavedConnection;
import com.vd.tyrix.vfs.SmbSavedConnection;
import com.vd.tyrix.vfs.WebDavSavedConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AppPreferences {
    private AppPreferences() {
    }

    /**
     * Public entry point: resets everything using the default system secret store and a new log
     * store.
     */
    public static void clearStoredValues() {
        clearStoredValues(SystemSecretStore.DEFAULT, new ApplicationLogStore());
    }

    /**
     * Lets the caller supply the secret store, for example one that is not backed by the system,
     * while still creating a new log store.
     */
    static void clearStoredValues(SecretStore secretStore) {
        clearStoredValues(secretStore, new ApplicationLogStore());
    }

    static void clearStoredValues(SecretStore secretStore, ApplicationLogStore applicationLogStore) {
        // The ids are collected before any clear call below, because the secrets are deleted by
        // these ids only after the connection lists have been wiped.
        List<String> savedConnectionIds = FtpConnectionPreferences.getSavedConnections()
                .stream()
                .map(FtpSavedConnection::id)
                .toList();
        List<String> savedFtpsConnectionIds = FtpsConnectionPreferences.getSavedConnections()
                .stream()
                .map(FtpsSavedConnection::id)
                .toList();
        List<String> savedSftpConnectionIds = SftpConnectionPreferences.getSavedConnections()
                .stream()
                .map(SftpSavedConnection::id)
                .toList();
        List<String> savedSshConnectionIds = SshConnectionPreferences.getSavedConnections()
                .stream()
                .map(SshSavedConnection::id)
                .toList();
        List<String> savedSmbConnectionIds = SmbConnectionPreferences.getSavedConnections()
                .stream()
                .map(SmbSavedConnection::id)
                .toList();
        List<String> savedWebDavConnectionIds = WebDavConnectionPreferences.getSavedConnections()
                .stream()
                .map(WebDavSavedConnection::id)
                .toList();
        List<String> savedS3ConnectionIds = S3ConnectionPreferences.getSavedConnections()
                .stream()
                .map(S3SavedConnection::id)
                .toList();
        // Gathers the secret key of every step of every recipe, keeping only keys that are neither
        // null nor blank. Steps with keys "a", null and " " yield just ["a"].
        List<String> recipeSecretKeys = UiBehaviorPreferences.getOperationRecipeSettings().recipes()
                .stream()
                .flatMap(recipe -> recipe.steps().stream())
                .map(RecipeStep::secretKey)
                .filter(key -> key != null && !key.isBlank())
                .toList();

        // Keys from five preference groups are merged into one list so PreferenceStore removes
        // them in a single call.
        List<String> allKeys = new ArrayList<>();
        allKeys.addAll(WindowPreferences.storedKeys());
        allKeys.addAll(PanelPreferences.storedKeys());
        allKeys.addAll(UiBehaviorPreferences.storedKeys());
        allKeys.addAll(AppearancePreferences.storedKeys());
        allKeys.addAll(UpdatePreferences.storedKeys());

        PreferenceStore.clearKeys(allKeys);
        // Batch rename presets and favorites are cleared through their own helpers rather than by
        // key.
        BatchRenamePresetPreferences.clearPresets();
        FavoriteLocationPreferences.clearFavorites();
        FtpConnectionPreferences.clearSavedConnections();
        FtpsConnectionPreferences.clearSavedConnections();
        SftpConnectionPreferences.clearSavedConnections();
        SshConnectionPreferences.clearSavedConnections();
        SmbConnectionPreferences.clearSavedConnections();
        WebDavConnectionPreferences.clearSavedConnections();
        S3ConnectionPreferences.clearSavedConnections();
        // A null log store skips log clearing, and the remaining steps still run.
        if (applicationLogStore != null) {
            applicationLogStore.clear();
        }
        // When the store is null or unavailable, no secrets are deleted, but the preferences above
        // are already cleared.
        if (secretStore != null && secretStore.available()) {
            for (String id : savedConnectionIds) {
                secretStore.delete(id);
            }
            for (String id : savedFtpsConnectionIds) {
                secretStore.delete(id);
            }
            for (String id : savedSftpConnectionIds) {
                secretStore.delete(id);
            }
            for (String id : savedSshConnectionIds) {
                secretStore.delete(id);
            }
            for (String id : savedSmbConnectionIds) {
                secretStore.delete(id);
            }
            for (String id : savedWebDavConnectionIds) {
                secretStore.delete(id);
            }
            for (String id : savedS3ConnectionIds) {
                secretStore.delete(id);
            }
            // Recipe step secrets are deleted in the same way as connection secrets, using the
            // filtered keys.
            for (String key : recipeSecretKeys) {
                secretStore.delete(key);
            }
        }
    }

    /**
     * Arguments are passed by position, so their order must match the UiSettings constructor
     * exactly.
     */
    public static UiSettings loadUiSettings() {
        // The raw stored code is resolved against the default JVM locale through I18n, so the
        // settings always carry a code that I18n resolved.
        String languageCode = UiBehaviorPreferences.getLanguageCode();
        // A new resolver is created on each load and used only to supply the theme defaults for
        // the appearance profiles.
        ThemeDefaultsResolver themeDefaultsResolver = new ThemeDefaultsResolver();
        return new UiSettings(
                AppearancePreferences.getAppearanceProfiles(themeDefaultsResolver),
                UiBehaviorPreferences.getUiThemeMode(),
                UiBehaviorPreferences.isShowHiddenFiles(),
                I18n.resolveSupportedLanguageCode(languageCode, Locale.getDefault()),
                UiBehaviorPreferences.getConnectionTimeoutSeconds(),
                UiBehaviorPreferences.getLogRetentionDays(),
                UiBehaviorPreferences.getShortcutSettings(),
                UiBehaviorPreferences.getExternalOperationSettings(),
                UiBehaviorPreferences.isSelectTransferredItemsAfterOperation(),
                UiBehaviorPreferences.isShowFileTypeIcons(),
                UiBehaviorPreferences.getDetailsFilePanelColumnSettings(),
                UiBehaviorPreferences.getContextMenuSettings(),
                UiBehaviorPreferences.isGitOverlayEnabled(),
                UiBehaviorPreferences.isColorGitStatuses(),
                UiBehaviorPreferences.isActivityCompletionSoundEnabled(),
                UiBehaviorPreferences.isAutomaticUpdateChecks(),
                UiBehaviorPreferences.getSizeUnitSystem(),
                UiBehaviorPreferences.getTerminalSettings(),
                UiBehaviorPreferences.getEditorSettings(),
                UiBehaviorPreferences.getViewerSettings(),
                UiBehaviorPreferences.getTransferBandwidthSettings(),
                UiBehaviorPreferences.isShowToolbar(),
                UiBehaviorPreferences.getToolbarSettings(),
                UiBehaviorPreferences.getOperationRecipeSettings(),
                UiBehaviorPreferences.getTreeFilePanelColumnSettings()
        );
    }

    /**
     * settings must be non-null, because each accessor is called on it directly.
     */
    public static void saveUiSettings(UiSettings settings) {
        // Appearance profiles are stored together with the theme mode and whether the platform
        // currently uses a dark theme, which is queried at save time.
        AppearancePreferences.setAppearanceProfiles(settings.appearanceProfiles(),
                settings.uiThemeMode(),
                new PlatformThemeResolver().useDarkPlatformTheme());
        UiBehaviorPreferences.setUiThemeMode(settings.uiThemeMode());
        UiBehaviorPreferences.setShowHiddenFiles(settings.showHiddenFiles());
        UiBehaviorPreferences.setLanguageCode(settings.languageCode());
        UiBehaviorPreferences.setConnectionTimeoutSeconds(settings.connectionTimeoutSeconds());
        UiBehaviorPreferences.setLogRetentionDays(settings.logRetentionDays());
        UiBehaviorPreferences.setTransferBandwidthSettings(settings.transferBandwidthSettings());
        UiBehaviorPreferences.setShortcutSettings(settings.shortcuts());
        UiBehaviorPreferences.setExternalOperationSettings(settings.externalOperations());
        UiBehaviorPreferences.setSelectTransferredItemsAfterOperation(settings.selectTransferredItemsAfterOperation());
        UiBehaviorPreferences.setShowFileTypeIcons(settings.showFileTypeIcons());
        UiBehaviorPreferences.setDetailsFilePanelColumnSettings(settings.filePanelColumns());
        UiBehaviorPreferences.setTreeFilePanelColumnSettings(settings.treeFilePanelColumns());
        UiBehaviorPreferences.setContextMenuSettings(settings.contextMenuSettings());
        UiBehaviorPreferences.setGitOverlayEnabled(settings.gitOverlayEnabled());
        UiBehaviorPreferences.setColorGitStatuses(settings.colorGitStatuses());
        UiBehaviorPreferences.setActivityCompletionSoundEnabled(settings.activityCompletionSoundEnabled());
        UiBehaviorPreferences.setAutomaticUpdateChecks(settings.automaticUpdateChecks());
        UiBehaviorPreferences.setSizeUnitSystem(settings.sizeUnitSystem());
        UiBehaviorPreferences.setTerminalSettings(settings.terminalSettings());
        UiBehaviorPreferences.setEditorSettings(settings.editorSettings());
        UiBehaviorPreferences.setViewerSettings(settings.viewerSettings());
        UiBehaviorPreferences.setShowToolbar(settings.showToolbar());
        UiBehaviorPreferences.setToolbarSettings(settings.toolbarSettings());
        UiBehaviorPreferences.setOperationRecipeSettings(settings.operationRecipes());
    }
}
