/*
 * Holds per-shortcut key binding overrides on top of each ShortcutId's defaults, persists them as
 * NAME=value lines, and answers lookup, conflict and reserved-key queries. Each id is in one of
 * three states. Absent from the map means the id uses its defaults, a blank value means it is
 * explicitly unbound, and any other value is a serialized keystroke. Every mutator copies the map
 * and builds a new instance, so the compact constructor's sanitizing applies to every result and
 * the receiver is left unchanged.
 */
package com.vd.tyrix.settings.model;

import com.vd.tyrix.app.shortcuts.ShortcutId;
import com.vd.tyrix.app.shortcuts.ShortcutKeyStrokes;
import com.vd.tyrix.app.shortcuts.ShortcutScope;

import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.swing.KeyStroke;

public record ShortcutSettings(Map<ShortcutId, String> overrides) {
    /**
     * Plain navigation keys and Escape, with no modifiers (modifier mask 0). Combinations such as
     * Ctrl+Up are not in the set and stay bindable.
     */
    private static final Set<KeyStroke> RESERVED_FILE_PANEL_KEYS = Set.of(
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_END, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)
    );

    /**
     * Drops null keys, turns null values into the blank unbound marker and trims every other
     * value. A null map yields no overrides. Copying into an EnumMap keeps iteration in enum order
     * and detaches the record from the caller's map.
     */
    public ShortcutSettings {
        EnumMap<ShortcutId, String> sanitized = new EnumMap<>(ShortcutId.class);
        if (overrides != null) {
            for (Map.Entry<ShortcutId, String> entry : overrides.entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                sanitized.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().trim());
            }
        }
        overrides = Collections.unmodifiableMap(sanitized);
    }

    public static ShortcutSettings defaults() {
        return new ShortcutSettings(Map.of());
    }

    public static ShortcutSettings fromStoredValue(String storedValue) {
        if (storedValue == null || storedValue.isBlank()) {
            return defaults();
        }
        EnumMap<ShortcutId, String> parsed = new EnumMap<>(ShortcutId.class);
        // \R matches any line break, so text written with either platform's separator parses the
        // same way.
        String[] lines = storedValue.split("\\R");
        for (String line : lines) {
            int separator = line.indexOf('=');
            // Skips lines with no '=' and lines that start with '='. Only the first '=' splits the
            // line, so the value may itself contain '='.
            if (separator <= 0) {
                continue;
            }
            try {
                // The name is not trimmed, so a line with leading spaces fails valueOf and is
                // skipped, just like an unknown id.
                ShortcutId shortcutId = ShortcutId.valueOf(line.substring(0, separator));
                String value = line.substring(separator + 1);
                parsed.put(shortcutId, value);
            } catch (IllegalArgumentException ignored) {
                // Keep the rest of the persisted bindings even if one entry becomes obsolete.
            }
        }
        return new ShortcutSettings(parsed);
    }

    public String toStoredValue() {
        StringBuilder builder = new StringBuilder();
        // Writes ids in orderedValues order. A cleared binding is written as NAME= with nothing
        // after it, which fromStoredValue reads back as blank, so it stays unbound rather than
        // reverting to its default. With no overrides the result is an empty string, which parses
        // back to defaults.
        for (ShortcutId shortcutId : ShortcutId.orderedValues()) {
            if (!overrides.containsKey(shortcutId)) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(System.lineSeparator());
            }
            builder.append(shortcutId.name()).append('=').append(overrides.get(shortcutId));
        }
        return builder.toString();
    }

    /**
     * An absent entry returns the id's defaults, which may hold several strokes. A stored value
     * yields at most one stroke, and yields none when deserialize returns null.
     */
    public List<KeyStroke> keyStrokesFor(ShortcutId shortcutId) {
        String stored = overrides.get(shortcutId);
        if (stored == null) {
            return shortcutId.defaultKeyStrokes();
        }
        if (stored.isBlank()) {
            return List.of();
        }
        KeyStroke keyStroke = ShortcutKeyStrokes.deserialize(stored);
        return keyStroke == null ? List.of() : List.of(keyStroke);
    }

    /**
     * Returns null when keyStrokesFor is empty, that is, when the shortcut is cleared or its
     * stored value does not parse.
     */
    public KeyStroke primaryKeyStroke(ShortcutId shortcutId) {
        List<KeyStroke> keyStrokes = keyStrokesFor(shortcutId);
        return keyStrokes.isEmpty() ? null : keyStrokes.get(0);
    }

    public String displayText(ShortcutId shortcutId) {
        String stored = overrides.get(shortcutId);
        if (stored == null) {
            return shortcutId.defaultDisplayText();
        }
        if (stored.isBlank()) {
            return "";
        }
        KeyStroke keyStroke = ShortcutKeyStrokes.deserialize(stored);
        return ShortcutKeyStrokes.display(keyStroke);
    }

    /**
     * Also true for cleared bindings, because those are kept as blank entries rather than removed.
     */
    public boolean isCustomized(ShortcutId shortcutId) {
        return overrides.containsKey(shortcutId);
    }

    public ShortcutSettings withBinding(ShortcutId shortcutId, KeyStroke keyStroke) {
        Objects.requireNonNull(shortcutId, "shortcutId");
        EnumMap<ShortcutId, String> updated = new EnumMap<>(ShortcutId.class);
        updated.putAll(overrides);
        updated.put(shortcutId, ShortcutKeyStrokes.serialize(keyStroke));
        return new ShortcutSettings(updated);
    }

    public ShortcutSettings clear(ShortcutId shortcutId) {
        Objects.requireNonNull(shortcutId, "shortcutId");
        EnumMap<ShortcutId, String> updated = new EnumMap<>(ShortcutId.class);
        updated.putAll(overrides);
        // Stores a blank value instead of removing the entry. Removing it, as reset does, would
        // bring the defaults back.
        updated.put(shortcutId, "");
        return new ShortcutSettings(updated);
    }

    public ShortcutSettings reset(ShortcutId shortcutId) {
        Objects.requireNonNull(shortcutId, "shortcutId");
        EnumMap<ShortcutId, String> updated = new EnumMap<>(ShortcutId.class);
        updated.putAll(overrides);
        updated.remove(shortcutId);
        return new ShortcutSettings(updated);
    }

    public ShortcutSettings resetAll() {
        return defaults();
    }

    /**
     * Checks only shortcuts in the same scope, skipping the one being edited, against their
     * effective strokes including defaults. It returns the first match in orderedValues order.
     */
    public Optional<ShortcutId> conflictingShortcut(ShortcutId shortcutId, KeyStroke candidate) {
        if (shortcutId == null || candidate == null) {
            return Optional.empty();
        }
        for (ShortcutId other : ShortcutId.orderedValues()) {
            if (other == shortcutId || other.scope() != shortcutId.scope()) {
                continue;
            }
            if (keyStrokesFor(other).stream().anyMatch(candidate::equals)) {
                return Optional.of(other);
            }
        }
        return Optional.empty();
    }

    /**
     * Only FILE_PANEL shortcuts are restricted; the same keys are accepted for shortcuts in any
     * other scope.
     */
    public boolean isReserved(ShortcutId shortcutId, KeyStroke candidate) {
        if (shortcutId == null || candidate == null) {
            return false;
        }
        return shortcutId.scope() == ShortcutScope.FILE_PANEL
                && RESERVED_FILE_PANEL_KEYS.contains(candidate);
    }

    /**
     * Returns a mutable copy in enum order; changing it does not affect this instance.
     */
    public Map<ShortcutId, String> asOverrides() {
        return new LinkedHashMap<>(overrides);
    }
}
