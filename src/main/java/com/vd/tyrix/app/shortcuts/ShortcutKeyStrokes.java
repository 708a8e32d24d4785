/*
 * Converts between Swing KeyStroke objects and three string forms. The first is the definition
 * syntax used for defaults, and the second is a stored form from KeyStroke.toString that
 * KeyStroke.getKeyStroke reads back. The third is readable text built from modifier text and a key
 * label.
 */
package com.vd.tyrix.app.shortcuts;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public final class ShortcutKeyStrokes {
    private ShortcutKeyStrokes() {
    }

    /**
     * parseDefinition and deserialize behave alike: null or blank input gives null, as does any
     * string getKeyStroke cannot parse.
     */
    public static KeyStroke parseDefinition(String definition) {
        return definition == null || definition.isBlank() ? null : KeyStroke.getKeyStroke(definition);
    }

    public static KeyStroke deserialize(String storedValue) {
        return storedValue == null || storedValue.isBlank() ? null : KeyStroke.getKeyStroke(storedValue);
    }

    /**
     * A null keystroke becomes an empty string, which deserialize turns back into null.
     */
    public static String serialize(KeyStroke keyStroke) {
        return keyStroke == null ? "" : keyStroke.toString();
    }

    public static String display(KeyStroke keyStroke) {
        if (keyStroke == null) {
            return "";
        }
        // Joins modifiers and key with a plus sign and drops whichever part is blank; VK_ADD with
        // no modifiers gives just Grey +.
        String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
        String key = keyText(keyStroke);
        if (modifiers == null || modifiers.isBlank()) {
            return key;
        }
        if (key == null || key.isBlank()) {
            return modifiers;
        }
        return modifiers + "+" + key;
    }

    private static String keyText(KeyStroke keyStroke) {
        int keyCode = keyStroke.getKeyCode();
        // A keystroke defined by its typed character has no key code, so the upper-cased character
        // is used instead, or nothing if it is undefined.
        if (keyCode == KeyEvent.VK_UNDEFINED) {
            char keyChar = keyStroke.getKeyChar();
            if (keyChar == KeyEvent.CHAR_UNDEFINED) {
                return "";
            }
            return String.valueOf(Character.toUpperCase(keyChar));
        }
        return switch (keyCode) {
            case KeyEvent.VK_ADD -> "Grey +";
            case KeyEvent.VK_SUBTRACT -> "Grey -";
            case KeyEvent.VK_PLUS -> "+";
            case KeyEvent.VK_MINUS -> "-";
            case KeyEvent.VK_EQUALS -> "=";
            case KeyEvent.VK_SPACE -> "Space";
            case KeyEvent.VK_PAGE_UP -> "PgUp";
            case KeyEvent.VK_PAGE_DOWN -> "PgDn";
            case KeyEvent.VK_INSERT -> "Insert";
            case KeyEvent.VK_DELETE -> "Delete";
            case KeyEvent.VK_BACK_SPACE -> "Backspace";
            case KeyEvent.VK_TAB -> "Tab";
            case KeyEvent.VK_ENTER -> "Enter";
            case KeyEvent.VK_ESCAPE -> "Esc";
            default -> KeyEvent.getKeyText(keyCode);
        };
    }
}
