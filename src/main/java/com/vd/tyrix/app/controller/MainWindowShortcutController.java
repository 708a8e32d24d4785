package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.shortcuts.ShortcutDisplaySections;
import com.vd.tyrix.app.shortcuts.ShortcutHelpCatalog;
import com.vd.tyrix.app.shortcuts.ShortcutHelpEntry;
import com.vd.tyrix.app.shortcuts.ShortcutId;
import com.vd.tyrix.app.shortcuts.ShortcutSection;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.ShortcutSettings;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * The main window's shortcuts that are not application actions: minimizing the window and moving
 * focus to the menu bar. Also writes the keyboard shortcut help from the current settings. The
 * settings are read on each call, so a changed shortcut applies at the next install.
 */
public final class MainWindowShortcutController {
    private static final String MINIMIZE_ACTION_KEY = "minimizeWindow";
    private static final String FOCUS_MENU_ACTION_KEY = "focusMenuBar";

    private final JRootPane rootPane;
    private final Runnable minimizeAction;
    private final Runnable focusFirstMenuAction;
    private final Supplier<ShortcutSettings> shortcutSettingsSupplier;
    /**
     * False where the menu bar is the system's own, which Swing cannot focus.
     */
    private final boolean focusMenuShortcutAvailable;
    private final List<KeyStroke> installedKeyStrokes = new ArrayList<>();

    public MainWindowShortcutController(
            JRootPane rootPane,
            Runnable minimizeAction,
            Runnable focusFirstMenuAction,
            Supplier<ShortcutSettings> shortcutSettingsSupplier,
            boolean focusMenuShortcutAvailable
    ) {
        this.rootPane = rootPane;
        this.minimizeAction = minimizeAction == null ? () -> { } : minimizeAction;
        this.focusFirstMenuAction = focusFirstMenuAction == null ? () -> { } : focusFirstMenuAction;
        this.shortcutSettingsSupplier = shortcutSettingsSupplier == null ? ShortcutSettings::defaults : shortcutSettingsSupplier;
        this.focusMenuShortcutAvailable = focusMenuShortcutAvailable;
    }

    /**
     * Replaces the key strokes of an earlier install, so it can run again after the shortcut
     * settings change.
     */
    public void installAdditionalShortcuts() {
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        for (KeyStroke keyStroke : installedKeyStrokes) {
            inputMap.remove(keyStroke);
        }
        installedKeyStrokes.clear();
        ShortcutSettings settings = shortcutSettings();
        install(inputMap, settings.keyStrokesFor(ShortcutId.MINIMIZE_WINDOW), MINIMIZE_ACTION_KEY, minimizeAction);
        if (focusMenuShortcutAvailable) {
            install(inputMap, settings.keyStrokesFor(ShortcutId.FOCUS_MENU_BAR), FOCUS_MENU_ACTION_KEY, focusFirstMenuAction);
        }
    }

    /**
     * One heading per section, then one "  shortcut  label" line per entry, with a blank line
     * between sections.
     */
    public String keyboardShortcutsText() {
        ShortcutSettings settings = shortcutSettings();
        List<ShortcutHelpEntry> entries = ShortcutHelpCatalog.entries().stream()
                .filter(entry -> focusMenuShortcutAvailable || entry.configurableShortcut() != ShortcutId.FOCUS_MENU_BAR)
                .toList();
        StringBuilder text = new StringBuilder();
        for (ShortcutSection section : ShortcutSection.values()) {
            List<ShortcutHelpEntry> sectionEntries = entries.stream()
                    .filter(entry -> ShortcutDisplaySections.displaySection(entry.section()) == section)
                    .toList();
            if (sectionEntries.isEmpty()) {
                continue;
            }
            if (!text.isEmpty()) {
                text.append(System.lineSeparator());
            }
            text.append(I18n.tr(section.labelKey())).append(System.lineSeparator());
            for (ShortcutHelpEntry entry : sectionEntries) {
                text.append("  ").append(entry.shortcutText(settings)).append("  ").append(entry.label())
                        .append(System.lineSeparator());
            }
        }
        return text.toString();
    }

    private void install(InputMap inputMap, List<KeyStroke> keyStrokes, String actionKey, Runnable action) {
        rootPane.getActionMap().put(actionKey, new AbstractAction(actionKey) {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
        for (KeyStroke keyStroke : keyStrokes) {
            inputMap.put(keyStroke, actionKey);
            installedKeyStrokes.add(keyStroke);
        }
    }

    private ShortcutSettings shortcutSettings() {
        ShortcutSettings settings = shortcutSettingsSupplier.get();
        return settings == null ? ShortcutSettings.defaults() : settings;
    }
}
