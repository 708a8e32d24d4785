/*
 * Bundles the main window's shortcut, settings, runtime, action, availability and refresh
 * controllers with its settings applier into one immutable record.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.app.actions.AppActionAvailabilityController;
import com.vd.tyrix.app.actions.AppActions;
import com.vd.tyrix.app.controller.MainWindowShortcutController;
import com.vd.tyrix.app.controller.UiRefreshController;
import com.vd.tyrix.settings.controller.SettingsController;

record MainWindowRuntimeSupport(
        MainWindowShortcutController shortcutController,
        SettingsController settingsController,
        MainWindowRuntimeCoordinator runtimeCoordinator,
        AppActions appActions,
        AppActionAvailabilityController availabilityController,
        UiRefreshController uiRefreshController,
        MainWindowSettingsApplier settingsApplier
) {
}
