/*
 * Implements the two window-level Target contracts by forwarding each call to something injected
 * at construction: the two panel hosts, the theme manager, the option-pane localizer, the static
 * I18n entry point, or a callback. The constructor swaps every missing callback for a no-op, so
 * the forwarding methods can call them without null checks, and a missing callback quietly ignores
 * its request. The refresh controller is the one exception: it comes from a supplier that is read
 * on every call, and a missing controller is skipped. The frame, hosts, theme manager and
 * localizer are stored as given, so the methods that use them need them to be non-null.
 */
package com.vd.tyrix.app;

import com.vd.txeditor.EditorSettings;
import com.vd.tyrix.app.controller.UiRefreshController;
import com.vd.tyrix.app.theme.UiThemeManager;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.i18n.LanguageOption;
import com.vd.tyrix.settings.model.EditorColorSettings;
import com.vd.tyrix.settings.model.FilePanelColumnSettings;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.settings.model.TabStripColors;
import com.vd.tyrix.settings.model.TerminalSettings;
import com.vd.tyrix.settings.model.UiSettings;
import com.vd.tyrix.ui.view.PanelHost;

import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

/**
 * Owns main-window bridge methods that forward shell, UI, settings, and refresh concerns.
 */
final class MainWindowUiSettingsBridge implements UiRefreshController.Target, MainWindowSettingsApplier.Target {

    /**
     * Stored without a null check; rebuildChrome revalidates and repaints it, so it must be
     * non-null by the time that method is called.
     */
    private final JFrame frame;
    private final OptionPaneLocalizationSupport optionPaneLocalizationSupport;
    private final UiThemeManager uiThemeManager;
    /**
     * Each panel-level setting is pushed to both hosts, left first and then right, so the two
     * sides stay configured the same way.
     */
    private final PanelHost leftHost;
    private final PanelHost rightHost;
    private final Runnable rebuildChromeAction;
    private final Consumer<ShortcutSettings> rebuildActionsAction;
    private final IntSupplier tableRowHeightSupplier;
    /**
     * Kept as a supplier rather than a controller: every refresh call asks it again, so the call
     * reaches whatever controller it returns at that moment. A null supplier or a null result
     * turns the refresh calls into no-ops.
     */
    private final Supplier<UiRefreshController> uiRefreshControllerSupplier;
    private final Runnable refreshActivityCenterAction;
    private final Consumer<Boolean> setActivityCompletionSoundEnabledAction;
    private final Runnable refreshActionAvailabilityAction;
    private final Consumer<TabStripColors> applyWorkspaceTabStripColorsAction;
    private final Consumer<TerminalSettings> applyTerminalSettingsAction;
    private final Consumer<EditorSettings> applyEditorSettingsAction;
    private final Consumer<EditorColorSettings> applyEditorColorsAction;
    private final Runnable refreshPanelsSilentlyAction;
    private final IntConsumer applyLogRetentionAction;
    private final Runnable persistLogsAction;
    /**
     * Shared by setStatus and showSettingsAppliedStatus, so both kinds of message end up in the
     * same place.
     */
    private final Consumer<String> statusSink;
    private final AbstractButton backgroundOperationsButton;

    MainWindowUiSettingsBridge(JFrame frame,
                               OptionPaneLocalizationSupport optionPaneLocalizationSupport,
                               UiThemeManager uiThemeManager,
                               PanelHost leftHost,
                               PanelHost rightHost,
                               Runnable rebuildChromeAction,
                               Consumer<ShortcutSettings> rebuildActionsAction,
                               IntSupplier tableRowHeightSupplier,
                               Supplier<UiRefreshController> uiRefreshControllerSupplier,
                               Runnable refreshActivityCenterAction,
                               Consumer<Boolean> setActivityCompletionSoundEnabledAction,
                               Runnable refreshActionAvailabilityAction,
                               Consumer<TabStripColors> applyWorkspaceTabStripColorsAction,
                               Consumer<TerminalSettings> applyTerminalSettingsAction,
                               Consumer<EditorSettings> applyEditorSettingsAction,
                               Consumer<EditorColorSettings> applyEditorColorsAction,
                               Runnable refreshPanelsSilentlyAction,
                               IntConsumer applyLogRetentionAction,
                               Runnable persistLogsAction,
                               Consumer<String> statusSink,
                               AbstractButton backgroundOperationsButton) {
        this.frame = frame;
        this.optionPaneLocalizationSupport = optionPaneLocalizationSupport;
        this.uiThemeManager = uiThemeManager;
        this.leftHost = leftHost;
        this.rightHost = rightHost;
        // Each null callback becomes an empty lambda of the matching shape. Because of this, the
        // forwarding methods below never check for null, and an absent action simply does nothing.
        this.rebuildChromeAction = rebuildChromeAction == null ? () -> { } : rebuildChromeAction;
        this.rebuildActionsAction = rebuildActionsAction == null ? settings -> { } : rebuildActionsAction;
        // With no supplier, currentTableRowHeight falls back to a fixed 26.
        this.tableRowHeightSupplier = tableRowHeightSupplier == null ? () -> 26 : tableRowHeightSupplier;
        // This is the only callback that is not defaulted; currentUiRefreshController checks it
        // for null on each use instead.
        this.uiRefreshControllerSupplier = uiRefreshControllerSupplier;
        this.refreshActivityCenterAction = refreshActivityCenterAction == null ? () -> { } : refreshActivityCenterAction;
        this.setActivityCompletionSoundEnabledAction = setActivityCompletionSoundEnabledAction == null
                ? enabled -> { }
                : setActivityCompletionSoundEnabledAction;
        this.refreshActionAvailabilityAction = refreshActionAvailabilityAction == null
                ? () -> { }
                : refreshActionAvailabilityAction;
        this.applyWorkspaceTabStripColorsAction = applyWorkspaceTabStripColorsAction == null
                ? colors -> { }
                : applyWorkspaceTabStripColorsAction;
        this.applyTerminalSettingsAction = applyTerminalSettingsAction == null
                ? settings -> { }
                : applyTerminalSettingsAction;
        this.applyEditorSettingsAction = applyEditorSettingsAction == null
                ? settings -> { }
                : applyEditorSettingsAction;
        this.applyEditorColorsAction = applyEditorColorsAction == null
                ? settings -> { }
                : applyEditorColorsAction;
        this.refreshPanelsSilentlyAction = refreshPanelsSilentlyAction == null
                ? () -> { }
                : refreshPanelsSilentlyAction;
        this.applyLogRetentionAction = applyLogRetentionAction == null
                ? retention -> { }
                : applyLogRetentionAction;
        this.persistLogsAction = persistLogsAction == null ? () -> { } : persistLogsAction;
        this.statusSink = statusSink == null ? status -> { } : statusSink;
        // Returned exactly as given by backgroundOperationsButton, which may therefore return
        // null.
        this.backgroundOperationsButton = backgroundOperationsButton;
    }

    @Override
    public JFrame frame() {
        return frame;
    }

    @Override
    public void applyLocalizedOptionPaneTexts() {
        optionPaneLocalizationSupport.apply();
    }

    @Override
    public PanelHost leftHost() {
        return leftHost;
    }

    @Override
    public PanelHost rightHost() {
        return rightHost;
    }

    @Override
    public void rebuildChrome() {
        // The injected rebuild runs first, and only then is the frame revalidated and repainted.
        // Revalidating before the rebuild would lay out and paint the old chrome.
        rebuildChromeAction.run();
        frame.revalidate();
        frame.repaint();
    }

    @Override
    public void setStatus(String status) {
        statusSink.accept(status);
    }

    @Override
    public AbstractButton backgroundOperationsButton() {
        return backgroundOperationsButton;
    }

    @Override
    public void applyLanguage(String languageCode) {
        // Converts the code to a LanguageOption and hands it to I18n. No text is rebuilt here;
        // that happens in rebuildLocalizedUi.
        I18n.setLanguage(LanguageOption.fromCode(languageCode));
    }

    @Override
    public void applyAppearance(UiSettings settings) {
        // Sets the window chrome colors from the active appearance first, then passes the full
        // settings to the theme manager. Settings must be non-null, since it is dereferenced right
        // away.
        MacOsWindowChromeSupport.setChromeColors(settings.activeAppearance().chromeColors());
        uiThemeManager.apply(settings);
    }

    @Override
    public void rebuildActions(ShortcutSettings shortcutSettings) {
        // Rebuilds actions through the callback; applyPanelShortcuts, by contrast, only updates
        // the two hosts.
        rebuildActionsAction.accept(shortcutSettings);
    }

    @Override
    public void setShowHiddenFiles(boolean showHiddenFiles) {
        leftHost.setShowHiddenFiles(showHiddenFiles);
        rightHost.setShowHiddenFiles(showHiddenFiles);
    }

    @Override
    public void setShowFileTypeIcons(boolean showFileTypeIcons) {
        leftHost.setShowFileTypeIcons(showFileTypeIcons);
        rightHost.setShowFileTypeIcons(showFileTypeIcons);
    }

    @Override
    public void setFilePanelColumns(FilePanelColumnSettings filePanelColumns,
                                    FilePanelColumnSettings treeFilePanelColumns) {
        leftHost.setFilePanelColumns(filePanelColumns, treeFilePanelColumns);
        rightHost.setFilePanelColumns(filePanelColumns, treeFilePanelColumns);
    }

    @Override
    public void setGitOverlayEnabled(boolean gitOverlayEnabled) {
        leftHost.setGitOverlayEnabled(gitOverlayEnabled);
        rightHost.setGitOverlayEnabled(gitOverlayEnabled);
    }

    @Override
    public void setColorGitStatuses(boolean colorGitStatuses) {
        leftHost.setColorGitStatuses(colorGitStatuses);
        rightHost.setColorGitStatuses(colorGitStatuses);
    }

    @Override
    public void setActivityCompletionSoundEnabled(boolean activityCompletionSoundEnabled) {
        setActivityCompletionSoundEnabledAction.accept(activityCompletionSoundEnabled);
    }

    @Override
    public void applyPanelShortcuts(ShortcutSettings shortcutSettings) {
        leftHost.setShortcutSettings(shortcutSettings);
        rightHost.setShortcutSettings(shortcutSettings);
    }

    @Override
    public int currentTableRowHeight() {
        // Reads either the injected supplier or the default of 26; callers pass the result into
        // rebuildLocalizedUi and refreshAppearance.
        return tableRowHeightSupplier.getAsInt();
    }

    @Override
    public void rebuildLocalizedUi(int tableRowHeight, UiSettings settings) {
        // When no controller is available, the localized rebuild is skipped without any error or
        // status message.
        UiRefreshController controller = currentUiRefreshController();
        if (controller != null) {
            controller.rebuildLocalizedUi(tableRowHeight, settings);
        }
    }

    @Override
    public void refreshAppearance(int tableRowHeight, UiSettings settings) {
        UiRefreshController controller = currentUiRefreshController();
        if (controller != null) {
            controller.refreshAppearance(tableRowHeight, settings);
        }
    }

    @Override
    public void refreshShortcuts() {
        UiRefreshController controller = currentUiRefreshController();
        if (controller != null) {
            controller.refreshShortcuts();
        }
    }

    @Override
    public void refreshActivityCenter() {
        refreshActivityCenterAction.run();
    }

    @Override
    public void refreshActionAvailability() {
        refreshActionAvailabilityAction.run();
    }

    @Override
    public void applyWorkspaceTabStripColors(TabStripColors tabStripColors) {
        applyWorkspaceTabStripColorsAction.accept(tabStripColors);
    }

    @Override
    public void applyTerminalSettings(TerminalSettings terminalSettings) {
        applyTerminalSettingsAction.accept(terminalSettings);
    }

    @Override
    public void applyEditorSettings(EditorSettings editorSettings) {
        applyEditorSettingsAction.accept(editorSettings);
    }

    @Override
    public void applyEditorColors(EditorColorSettings editorColors) {
        applyEditorColorsAction.accept(editorColors);
    }

    @Override
    public void refreshPanelsSilently() {
        refreshPanelsSilentlyAction.run();
    }

    @Override
    public void applyLogRetention(int retentionDays) {
        applyLogRetentionAction.accept(retentionDays);
    }

    @Override
    public void persistLogs() {
        persistLogsAction.run();
    }

    @Override
    public void showSettingsAppliedStatus(String message) {
        // Sends the message to the same sink as setStatus; it adds no formatting of its own.
        statusSink.accept(message);
    }

    /**
     * Returns null when there is no supplier, and the supplier itself may also return null, so
     * every caller checks the result before using it.
     */
    private UiRefreshController currentUiRefreshController() {
        return uiRefreshControllerSupplier == null ? null : uiRefreshControllerSupplier.get();
    }
}
