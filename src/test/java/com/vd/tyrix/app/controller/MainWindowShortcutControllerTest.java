/*
 * Checks that MainWindowShortcutController binds the minimize action to whatever ShortcutSettings
 * its supplier currently returns, drops the old binding when shortcuts are installed again, and
 * lists the active key in its help text. The invoke helper looks a key up in the root pane's
 * WHEN_IN_FOCUSED_WINDOW input map and calls the mapped action directly, so no real key event or
 * display is needed.
 */
package com.vd.tyrix.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.app.shortcuts.ShortcutId;
import com.vd.tyrix.settings.model.ShortcutSettings;

import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

class MainWindowShortcutControllerTest {

    @Test
    void installsTheConfiguredMinimizeKeyAndListsItInTheHelp() {
        JRootPane rootPane = new JRootPane();
        AtomicInteger minimized = new AtomicInteger();
        KeyStroke customKey = KeyStroke.getKeyStroke("ctrl M");
        AtomicReference<ShortcutSettings> settings = new AtomicReference<>(ShortcutSettings.defaults());
        // Settings are read through a supplier, so changing the reference and installing again is
        // enough to pick up a new binding.
        MainWindowShortcutController controller = new MainWindowShortcutController(
                rootPane, minimized::incrementAndGet, () -> { }, settings::get, false);

        controller.installAdditionalShortcuts();
        KeyStroke defaultKey = ShortcutId.MINIMIZE_WINDOW.defaultKeyStrokes().getFirst();
        invoke(rootPane, defaultKey);
        assertEquals(1, minimized.get());
        // Without a focusable menu bar its shortcut is neither bound nor listed.
        assertNull(rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .get(ShortcutId.FOCUS_MENU_BAR.defaultKeyStrokes().getFirst()));

        settings.set(ShortcutSettings.defaults().withBinding(ShortcutId.MINIMIZE_WINDOW, customKey));
        controller.installAdditionalShortcuts();
        // After rebinding, the default key must no longer be mapped at all, not merely outranked
        // by the new one.
        assertNull(rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(defaultKey));
        invoke(rootPane, customKey);
        assertEquals(2, minimized.get());

        String help = controller.keyboardShortcutsText();
        // Help lines start with two spaces, the key's display text and two more spaces; the
        // minimize entry must show the custom key.
        assertTrue(help.lines().anyMatch(line -> line.startsWith("  " + settings.get().displayText(ShortcutId.MINIMIZE_WINDOW) + "  ")));
        // No help line may be keyed F10.
        assertFalse(help.lines().anyMatch(line -> line.startsWith("  F10  ")));
    }

    private static void invoke(JRootPane rootPane, KeyStroke keyStroke) {
        Object actionKey = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(keyStroke);
        rootPane.getActionMap().get(actionKey).actionPerformed(new ActionEvent(rootPane, ActionEvent.ACTION_PERFORMED, ""));
    }
}
