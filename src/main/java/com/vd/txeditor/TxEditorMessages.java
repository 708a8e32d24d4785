/*
 * Resolves the editor's user-visible strings through one replaceable translator shared by the
 * whole process. tr hands every key and argument to the current translator. The default looks the
 * key up in a built-in English table and runs MessageFormat only when arguments are given. A
 * translator installed with setTranslator receives every key and replaces the built-in table
 * entirely.
 */
package com.vd.txeditor;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class TxEditorMessages {
    /**
     * Filled once in the static block and only read afterwards; the replaced_count pattern is the
     * only entry with a {0} placeholder.
     */
    private static final Map<String, String> DEFAULT_MESSAGES = new ConcurrentHashMap<>();
    /**
     * Volatile so that a translator set on one thread is seen by later tr calls on other threads.
     */
    private static volatile Translator translator = TxEditorMessages::defaultTranslate;

    static {
        DEFAULT_MESSAGES.put("txeditor.find.title", "Find");
        DEFAULT_MESSAGES.put("txeditor.replace.title", "Replace");
        DEFAULT_MESSAGES.put("txeditor.goto_line.title", "Go to line");
        DEFAULT_MESSAGES.put("txeditor.find.query", "Text:");
        DEFAULT_MESSAGES.put("txeditor.replace.query", "Find:");
        DEFAULT_MESSAGES.put("txeditor.replace.with", "Replace with:");
        DEFAULT_MESSAGES.put("txeditor.option.match_case", "Match case");
        DEFAULT_MESSAGES.put("txeditor.option.whole_word", "Whole word");
        DEFAULT_MESSAGES.put("txeditor.option.regex", "Regular expression");
        DEFAULT_MESSAGES.put("txeditor.option.wrap", "Wrap search");
        DEFAULT_MESSAGES.put("txeditor.button.find_next", "Find next");
        DEFAULT_MESSAGES.put("txeditor.button.replace", "Replace");
        DEFAULT_MESSAGES.put("txeditor.button.replace_all", "Replace all");
        DEFAULT_MESSAGES.put("txeditor.button.close", "Close");
        DEFAULT_MESSAGES.put("txeditor.button.go", "Go");
        DEFAULT_MESSAGES.put("txeditor.button.cancel", "Cancel");
        DEFAULT_MESSAGES.put("txeditor.goto_line.prompt", "Line:");
        DEFAULT_MESSAGES.put("txeditor.status.not_found", "No match found.");
        DEFAULT_MESSAGES.put("txeditor.status.replaced", "Replaced.");
        DEFAULT_MESSAGES.put("txeditor.status.replaced_count", "{0} replacement(s).");
        DEFAULT_MESSAGES.put("txeditor.error.invalid_line", "Invalid line number.");
        DEFAULT_MESSAGES.put("txeditor.error.invalid_regex", "Invalid regular expression.");
    }

    private TxEditorMessages() {
    }

    /**
     * Passing null restores the built-in lookup, so translator is never null when tr runs.
     */
    public static void setTranslator(Translator newTranslator) {
        translator = newTranslator == null ? TxEditorMessages::defaultTranslate : newTranslator;
    }

    public static String tr(String key, Object... args) {
        return translator.translate(key, args);
    }

    /**
     * An unknown key comes back as itself and a null key as an empty string. For example,
     * tr("txeditor.status.replaced_count", 3) yields "3 replacement(s).", while a call with no
     * arguments returns the raw pattern, braces included.
     */
    private static String defaultTranslate(String key, Object... args) {
        String pattern = DEFAULT_MESSAGES.getOrDefault(Objects.toString(key, ""), Objects.toString(key, ""));
        if (args == null || args.length == 0) {
            return pattern;
        }
        return MessageFormat.format(pattern, args);
    }

    public interface Translator {
        String translate(String key, Object... args);
    }
}
