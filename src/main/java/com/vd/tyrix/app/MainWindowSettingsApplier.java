/*
 * Pushes a UiSettings snapshot into an already open main window through Target, using a
 * SettingsChangeSet to decide which costly rebuilds and refreshes run. File formatters, visibility
 * toggles and panel shortcuts are set on every call, while language, appearance, actions, chrome,
 * terminal, editor, panel and log work runs only when its flag is set. Language and appearance are
 * applied before actions are rebuilt, and at most one of the three chrome-updating branches runs
 * before the activity center and action availability are refreshed.
 */
package com.vd.tyrix.app;

import com.vd.txeditor.EditorSettings;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.EditorColorSettings;
import com.vd.tyrix.settings.model.FilePanelColumnSettings;
import com.vd.tyrix.settings.model.SettingsChangeSet;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.settings.model.TabStripColors;
import com.vd.tyrix.settings.model.TerminalSettings;
import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.ui.table.FileFormatters;

/**
 * Применяет effective-настройки приложения к уже открытому главному окну.
 *
 * <p>Воздействия на окно выполняются через интерфейс {@link Target}.</p>
 *
 * @see SettingsChangeSet
 * @see UiSettings
 */
public final class MainWindowSettingsApplier {

    /**
     * Receives every effect on the window; the applier keeps no other state, so it can be reused
     * across calls.
     */
    private final Target target;

    /**
     * Создает applier с целью применения к главному окну.
     */
    public MainWindowSettingsApplier(Target target) {
        this.target = target;
    }

    /**
     * Применяет не только UI-группы, но и настройки терминала и редактора.
     */
    public void apply(UiSettings settings, SettingsChangeSet changeSet) {
        // These static formatter settings are global and set before any panel refresh below, so
        // refreshed tables already use the new units and timestamp pattern.
        FileFormatters.setSizeUnitSystem(settings.sizeUnitSystem());
        FileFormatters.setTimestampPattern(settings.activeAppearance().timestampPattern());

        if (changeSet.languageChanged()) {
            target.applyLanguage(settings.languageCode());
        }
        if (changeSet.effectiveAppearanceChanged()) {
            target.applyAppearance(settings);
        }
        // A language change alone is enough to rebuild actions, as are changes to shortcuts,
        // external operations or operation recipes.
        if (changeSet.languageChanged()
                || changeSet.shortcutsChanged()
                || changeSet.externalOperationsChanged()
                || changeSet.operationRecipesChanged()) {
            target.rebuildActions(settings.shortcuts());
        }
        // These setters run on every apply regardless of the change set, so a Target gets them
        // even when the values are unchanged.
        target.setShowHiddenFiles(settings.showHiddenFiles());
        target.setShowFileTypeIcons(settings.showFileTypeIcons());
        target.setFilePanelColumns(settings.filePanelColumns(), settings.treeFilePanelColumns());
        target.setGitOverlayEnabled(settings.gitOverlayEnabled());
        target.setColorGitStatuses(settings.colorGitStatuses());
        target.setActivityCompletionSoundEnabled(settings.activityCompletionSoundEnabled());
        target.applyPanelShortcuts(settings.shortcuts());

        // Каждая из этих веток уже обновляет chrome, поэтому отдельный
        // rebuildChrome ниже нужен только если ни одна из них не сработала.
        boolean chromeRebuilt = false;
        // The branches are exclusive: if both a localized rebuild and an appearance refresh are
        // flagged, only rebuildLocalizedUi runs. The row height is read from the target right
        // before the call.
        if (changeSet.requiresLocalizedUiRebuild()) {
            target.rebuildLocalizedUi(target.currentTableRowHeight(), settings);
            chromeRebuilt = true;
        } else if (changeSet.requiresAppearanceRefresh()) {
            target.refreshAppearance(target.currentTableRowHeight(), settings);
            chromeRebuilt = true;
        } else if (changeSet.shortcutsChanged()
                || changeSet.externalOperationsChanged()
                || changeSet.operationRecipesChanged()) {
            target.refreshShortcuts();
            chromeRebuilt = true;
        }
        // For example, when only the chrome flag is set, none of the branches above ran, so
        // chromeRebuilt is false and rebuildChrome is called here.
        if (changeSet.requiresChromeRebuild() && !chromeRebuilt) {
            target.rebuildChrome();
        }
        target.refreshActivityCenter();
        target.refreshActionAvailability();
        if (changeSet.effectiveAppearanceChanged()) {
            target.applyWorkspaceTabStripColors(settings.activeAppearance().tabStripColors());
        }
        // Terminal colors come from the active appearance, so an appearance change alone
        // re-applies the terminal settings with the new colors merged in.
        if (changeSet.terminalSettingsChanged() || changeSet.effectiveAppearanceChanged()) {
            target.applyTerminalSettings(settings.terminalSettings()
                    .withColors(settings.activeAppearance().terminalColors()));
        }
        // Editor settings and editor colors have separate flags, so changing one does not re-apply
        // the other.
        if (changeSet.editorSettingsChanged()) {
            target.applyEditorSettings(settings.editorSettings());
        }
        if (changeSet.effectiveAppearanceChanged()) {
            target.applyEditorColors(settings.activeAppearance().editorColors());
        }

        if (changeSet.requiresPanelRefresh()) {
            target.refreshPanelsSilently();
        }

        // The logs are persisted right after the new retention period is applied.
        if (changeSet.logRetentionChanged()) {
            target.applyLogRetention(settings.logRetentionDays());
            target.persistLogs();
        }

        // The status message depends on appearanceChanged, not effectiveAppearanceChanged, so it
        // can differ from the appearance branches above.
        if (changeSet.languageChanged() || changeSet.appearanceChanged()) {
            target.showSettingsAppliedStatus(I18n.tr("status.settings_applied"));
        }
    }

    /** Узкий контракт воздействий на окно без передачи приложению его Swing-компонентов. */
    public interface Target {
        void applyLanguage(String languageCode);
        void applyAppearance(UiSettings settings);
        void rebuildActions(ShortcutSettings shortcuts);
        void setShowHiddenFiles(boolean showHiddenFiles);
        void setShowFileTypeIcons(boolean showFileTypeIcons);
        void setFilePanelColumns(FilePanelColumnSettings dirSettings, FilePanelColumnSettings treeSettings);
        void setGitOverlayEnabled(boolean gitOverlayEnabled);
        void setColorGitStatuses(boolean colorGitStatuses);
        void setActivityCompletionSoundEnabled(boolean enabled);
        void applyPanelShortcuts(ShortcutSettings shortcuts);
        /**
         * Supplies the row height that is passed back into rebuildLocalizedUi or
         * refreshAppearance.
         */
        int currentTableRowHeight();
        void rebuildLocalizedUi(int requestedRowHeight, UiSettings settings);
        void refreshAppearance(int requestedRowHeight, UiSettings settings);
        void refreshShortcuts();
        void rebuildChrome();
        void refreshActivityCenter();
        void refreshActionAvailability();
        void applyWorkspaceTabStripColors(TabStripColors tabStripColors);
        void applyTerminalSettings(TerminalSettings settings);
        void applyEditorSettings(EditorSettings settings);
        void applyEditorColors(EditorColorSettings colors);
        void refreshPanelsSilently();
        void applyLogRetention(int logRetentionDays);
        void persistLogs();
        void showSettingsAppliedStatus(String message);
    }
}
