/*
 * Describes one row of shortcut help, holding a section, a translation key, optional fixed key
 * text and an optional configurable shortcut id. The factories build fixed-only, configurable-only
 * or combined rows. label() translates the key, and shortcutText() merges the fixed text with the
 * text that the settings give for the configurable id.
 */
package com.vd.tyrix.app.shortcuts;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.ShortcutSettings;

/**
 * Элемент справки по сочетаниям клавиш: фиксированный текст, настраиваемый shortcut или оба.
 */
public record ShortcutHelpEntry(
        ShortcutSection section,
        String labelKey,
        String fixedShortcutText,
        ShortcutId configurableShortcut
) {

    public static ShortcutHelpEntry configurable(ShortcutId shortcutId) {
        // Section and label key are taken from the id itself, so shortcutId must not be null.
        return new ShortcutHelpEntry(shortcutId.section(), shortcutId.labelKey(), null, shortcutId);
    }

    public static ShortcutHelpEntry fixed(ShortcutSection section, String labelKey, String fixedShortcutText) {
        return new ShortcutHelpEntry(section, labelKey, fixedShortcutText, null);
    }

    public static ShortcutHelpEntry hybrid(
            ShortcutSection section,
            String labelKey,
            String fixedShortcutText,
            ShortcutId configurableShortcut
    ) {
        return new ShortcutHelpEntry(section, labelKey, fixedShortcutText, configurableShortcut);
    }

    public String label() {
        return I18n.tr(labelKey);
    }

    /**
     * shortcutSettings is read only when a configurable shortcut is set. Both parts are trimmed,
     * and a null part counts as empty.
     */
    public String shortcutText(ShortcutSettings shortcutSettings) {
        String fixedText = fixedShortcutText == null ? "" : fixedShortcutText.trim();
        String configurableText = configurableShortcut == null
                ? ""
                : shortcutSettings.displayText(configurableShortcut).trim();
        // For example, fixed "Esc" and configured "Ctrl+W" give "Esc / Ctrl+W". If both parts are
        // blank, the translated unassigned text is returned.
        if (!fixedText.isBlank() && !configurableText.isBlank()) {
            return fixedText + " / " + configurableText;
        }
        if (!fixedText.isBlank()) {
            return fixedText;
        }
        if (!configurableText.isBlank()) {
            return configurableText;
        }
        return I18n.tr("settings.shortcuts.unassigned");
    }
}
