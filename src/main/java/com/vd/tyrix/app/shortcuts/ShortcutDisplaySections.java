/*
 * Resolves the section a shortcut is shown under, using GLOBAL whenever the given section or
 * shortcut id is null, and exposes the label key of the resolved section.
 */
package com.vd.tyrix.app.shortcuts;

/**
 * Утилита коррекции секции для отображения и группировки shortcuts.
 */
public final class ShortcutDisplaySections {

    private ShortcutDisplaySections() { // Запрет создания экземпляра утилиты.
    }

    public static ShortcutSection displaySection(ShortcutSection section) {
        return section == null ? ShortcutSection.GLOBAL : section;
    }

    public static ShortcutSection displaySection(ShortcutId shortcutId) {
        // A non-null id whose section() returns null still falls back to GLOBAL through the
        // section overload.
        return shortcutId == null ? ShortcutSection.GLOBAL : displaySection(shortcutId.section());
    }

    public static String displayLabelKey(ShortcutSection section) {
        return displaySection(section).labelKey();
    }

    public static String displayLabelKey(ShortcutId shortcutId) {
        return displaySection(shortcutId).labelKey();
    }
}
