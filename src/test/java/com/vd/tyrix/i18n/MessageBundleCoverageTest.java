/*
 * Checks that every message key the program names resolves through I18n.tr with as many arguments
 * as its call passes, that keys built from enum constants resolve, and that every icon path named
 * in a string literal is found on the class path. Each Java file under the source roots has its
 * comments blanked by withoutComments and is then searched with regular expressions. For
 * translation calls, arguments splits the call's text at top-level commas, so the first argument's
 * literals become keys and the remaining arguments are counted. Each key check goes through
 * resolve, which adds to a shared failure list instead of failing at once, so one assertion
 * reports every missing key together.
 */
package com.vd.tyrix.i18n;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.app.operations.OperationLogAction;
import com.vd.tyrix.app.operations.OperationLogOutcome;
import com.vd.tyrix.app.shortcuts.ShortcutId;
import com.vd.tyrix.app.shortcuts.ShortcutSection;
import com.vd.tyrix.license.LicenseState;
import com.vd.tyrix.operations.BatchRenameCaseMode;
import com.vd.tyrix.operations.DirectoryCompareStatus;
import com.vd.tyrix.operations.DirectorySyncAction;
import com.vd.tyrix.operations.DirectorySyncDirection;
import com.vd.tyrix.operations.DirectorySyncMode;
import com.vd.tyrix.operations.FilenamePortabilityAuditService;
import com.vd.tyrix.operations.FilenameUnicodeNormalization;
import com.vd.tyrix.operations.LineEndingMode;
import com.vd.tyrix.operations.TextEncoding;
import com.vd.tyrix.operations.recipes.RecipeConflictPolicy;
import com.vd.tyrix.operations.recipes.RecipeExecutionMode;
import com.vd.tyrix.operations.recipes.RecipeLocationKind;
import com.vd.tyrix.operations.recipes.RecipeSecretMode;
import com.vd.tyrix.operations.recipes.RecipeStepType;
import com.vd.tyrix.operations.recipes.StepOutputKind;
import com.vd.tyrix.settings.model.ContextMenuItemId;
import com.vd.tyrix.settings.model.SizeUnitSystem;
import com.vd.tyrix.settings.model.UiThemeMode;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/**
 * Scans the program's sources for the message keys and icon resources they name, and checks that
 * the bundle and the class path hold every one of them.
 */
class MessageBundleCoverageTest {

    /**
     * Relative paths, so they resolve against the working directory; javaSources skips any root
     * that is not a directory.
     */
    private static final List<Path> SOURCE_ROOTS = List.of(Path.of("src/main/java"), Path.of("stubs"));
    /**
     * Matches tr( on I18n, TxEditorMessages or LicenseMessages, with group 1 naming the class, or
     * text( on any identifier ending in messages or Messages, optionally called with empty
     * parentheses, in which case group 1 is null. Each match ends on the opening parenthesis.
     */
    private static final Pattern TRANSLATION_CALL = Pattern.compile(
            "\\b(I18n|TxEditorMessages|LicenseMessages)\\s*\\.\\s*tr\\s*\\(|\\b\\w*[mM]essages(?:\\(\\))?\\s*\\.\\s*text\\s*\\(");
    /**
     * One double-quoted literal on a single line. Escapes are consumed in pairs, so an escaped
     * quote does not end it, and group 1 keeps the escapes as written.
     */
    private static final Pattern STRING_LITERAL = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"");
    private static final Pattern FAILURE_KIND_KEY = Pattern.compile(
            "case (?:AUTHENTICATION|TIMEOUT|CONNECTION) -> \"([\\w.]+)\"");
    /**
     * The key is captured when the literal closes right after it or continues with a colon, so a
     * literal "theme.x:field" yields theme.x.
     */
    private static final Pattern THEME_ERROR_KEY = Pattern.compile("\"(theme\\.\\w+)[\":]");
    /**
     * The optional leading slash stays outside group 1 because ClassLoader.getResource takes names
     * without one.
     */
    private static final Pattern ICON_PATH = Pattern.compile("\"/?(icons/[\\w./-]+\\.(?:svg|png))\"");

    @Test
    void everyLiteralKeyOfATranslationCallResolvesWithItsArguments() throws IOException {
        List<String> failures = new ArrayList<>();
        for (Path file : javaSources()) {
            String text = withoutComments(Files.readString(file));
            Matcher call = TRANSLATION_CALL.matcher(text);
            while (call.find()) {
                // call.end() - 1 is the index of the opening parenthesis, which arguments expects.
                List<String> arguments = arguments(text, call.end() - 1);
                // An empty list means the call had no arguments, as in text(), so there is no key
                // to check.
                if (arguments.isEmpty()) {
                    continue;
                }
                // Keys passed to LicenseMessages are looked up under the license.error. prefix.
                // For the text( form group 1 is null, and equals then returns false.
                String prefix = "LicenseMessages".equals(call.group(1)) ? "license.error." : "";
                String first = arguments.getFirst();
                Matcher literal = STRING_LITERAL.matcher(first);
                // Every literal in the first argument is tried, so cond ? "a.b" : "c.d" checks
                // both keys. Literals joined with + are skipped because each holds only part of a
                // key.
                while (literal.find()) {
                    boolean partOfConcatenation = first.substring(literal.end()).strip().startsWith("+")
                            || first.substring(0, literal.start()).strip().endsWith("+");
                    if (!partOfConcatenation) {
                        // I18n.tr("x.y", name, count) splits into three arguments, so x.y is
                        // resolved with two filler values.
                        resolve(prefix + literal.group(1), arguments.size() - 1, file, failures);
                    }
                }
            }
            // A remote connection failure key is also shown in its "_without_details" form.
            Matcher failureKey = FAILURE_KIND_KEY.matcher(text);
            while (failureKey.find()) {
                resolve(failureKey.group(1), 0, file, failures);
                resolve(failureKey.group(1) + "_without_details", 0, file, failures);
            }
            // A theme error's key, before any ":" and field, is translated where the error is shown.
            Matcher themeKey = THEME_ERROR_KEY.matcher(text);
            while (themeKey.find()) {
                resolve(themeKey.group(1), 0, file, failures);
            }
        }
        assertTrue(failures.isEmpty(), "Keys missing from the bundle:\n" + String.join("\n", failures));
    }

    @Test
    void keysHeldByEnumsAndBuiltFromEnumNamesResolve() {
        List<String> keys = new ArrayList<>();
        // prefixed lowercases constant names, so a constant FOO_BAR would give
        // license.state.foo_bar.
        keys.addAll(prefixed("license.state.", LicenseState.values()));
        keys.addAll(prefixed("recipe.step_type.", RecipeStepType.values()));
        keys.addAll(prefixed("recipe.conflict.", RecipeConflictPolicy.values()));
        keys.addAll(prefixed("recipe.location.", RecipeLocationKind.values()));
        keys.addAll(prefixed("recipe.output.", StepOutputKind.values()));
        keys.addAll(prefixed("recipe.secret.", RecipeSecretMode.values()));
        keys.addAll(prefixed("settings.recipes.execution.", RecipeExecutionMode.values()));
        keys.addAll(labels(ShortcutId.values(), ShortcutId::labelKey));
        keys.addAll(labels(ShortcutSection.values(), ShortcutSection::labelKey));
        keys.addAll(labels(ContextMenuItemId.values(), ContextMenuItemId::labelKey));
        keys.addAll(labels(SizeUnitSystem.values(), SizeUnitSystem::labelKey));
        keys.addAll(labels(UiThemeMode.values(), UiThemeMode::labelKey));
        keys.addAll(labels(LineEndingMode.values(), LineEndingMode::labelKey));
        keys.addAll(labels(FilenameUnicodeNormalization.values(), FilenameUnicodeNormalization::labelKey));
        keys.addAll(labels(BatchRenameCaseMode.values(), BatchRenameCaseMode::labelKey));
        keys.addAll(labels(DirectoryCompareStatus.values(), DirectoryCompareStatus::labelKey));
        keys.addAll(labels(DirectorySyncAction.values(), DirectorySyncAction::labelKey));
        keys.addAll(labels(DirectorySyncDirection.values(), DirectorySyncDirection::labelKey));
        keys.addAll(labels(DirectorySyncMode.values(), DirectorySyncMode::labelKey));
        keys.addAll(labels(FilenamePortabilityAuditService.IssueKind.values(),
                FilenamePortabilityAuditService.IssueKind::labelKey));
        // IssueKind contributes two keys per constant: its labelKey and its messageKey.
        keys.addAll(labels(FilenamePortabilityAuditService.IssueKind.values(),
                FilenamePortabilityAuditService.IssueKind::messageKey));
        // Only the constants of TextEncoding.sourceValues() for which hasLabelKey holds are
        // checked.
        keys.addAll(labels(Arrays.stream(TextEncoding.sourceValues()).filter(TextEncoding::hasLabelKey)
                .toArray(TextEncoding[]::new), TextEncoding::labelKey));
        List<String> failures = new ArrayList<>();
        for (String key : keys) {
            // Path.of("enum") serves only as the label shown in failure lines.
            resolve(key, 0, Path.of("enum"), failures);
        }
        // The operation log enums keep their keys private and translate them in label().
        List<Supplier<String>> logLabels = new ArrayList<>();
        // The label methods are captured as suppliers and called in the loop below, so a
        // RuntimeException from any one of them is recorded by its message and the rest still run.
        Arrays.stream(OperationLogAction.values()).forEach(action -> logLabels.add(action::label));
        Arrays.stream(OperationLogOutcome.values()).forEach(outcome -> logLabels.add(outcome::label));
        for (Supplier<String> label : logLabels) {
            try {
                label.get();
            } catch (RuntimeException ex) {
                failures.add(ex.getMessage());
            }
        }
        assertTrue(failures.isEmpty(), "Keys missing from the bundle:\n" + String.join("\n", failures));
    }

    @Test
    void everyIconResourceTheSourcesNameIsOnTheClassPath() throws IOException {
        List<String> missing = new ArrayList<>();
        for (Path file : javaSources()) {
            Matcher icon = ICON_PATH.matcher(withoutComments(Files.readString(file)));
            while (icon.find()) {
                // A null lookup means no resource by that name is on the test's class path; the
                // entry names the source file and the path.
                if (getClass().getClassLoader().getResource(icon.group(1)) == null) {
                    missing.add(file.getFileName() + ": " + icon.group(1));
                }
            }
        }
        assertTrue(missing.isEmpty(), "Missing icon resources:\n" + String.join("\n", missing));
    }

    private static void resolve(String key, int argumentCount, Path file, List<String> failures) {
        // Each placeholder gets the Integer 1, so a key is checked with exactly the argument count
        // of its call.
        Object[] arguments = new Object[argumentCount];
        Arrays.fill(arguments, 1);
        try {
            // A key counts as failing only when this call throws a RuntimeException; the failure
            // line records the file name, the key and the exception's simple class name.
            I18n.tr(key, arguments);
        } catch (RuntimeException ex) {
            failures.add(file.getFileName() + ": " + key + " (" + ex.getClass().getSimpleName() + ")");
        }
    }

    private static List<String> prefixed(String prefix, Enum<?>[] values) {
        return Arrays.stream(values).map(value -> prefix + value.name().toLowerCase(Locale.ROOT)).toList();
    }

    private static <T> List<String> labels(T[] values, Function<T, String> key) {
        // Maps each constant through the given accessor, keeping the order of the array.
        return Arrays.stream(values).map(key).toList();
    }

    private static List<Path> javaSources() throws IOException {
        List<Path> files = new ArrayList<>();
        for (Path root : SOURCE_ROOTS) {
            if (Files.isDirectory(root)) {
                try (Stream<Path> walk = Files.walk(root)) {
                    // The walk stream is closed by try-with-resources, and only paths ending in
                    // .java are kept.
                    walk.filter(path -> path.toString().endsWith(".java")).forEach(files::add);
                }
            }
        }
        // Fails instead of passing with nothing scanned when neither root is found, for example
        // when the test runs from another directory.
        assertFalse(files.isEmpty(), "No sources found under " + SOURCE_ROOTS);
        return files;
    }

    /** Blanks comments, keeping string and character literals (and so the keys in them) intact. */
    private static String withoutComments(String source) {
        StringBuilder out = new StringBuilder(source.length());
        int i = 0;
        while (i < source.length()) {
            char c = source.charAt(i);
            if (c == '"' || c == '\'') {
                int end = literalEnd(source, i);
                out.append(source, i, end);
                i = end;
            } else if (source.startsWith("//", i)) {
                int end = source.indexOf('\n', i);
                // Drops a line comment up to, but not including, its newline.
                i = end < 0 ? source.length() : end;
            } else if (source.startsWith("/*", i)) {
                int end = source.indexOf("*/", i + 2);
                i = end < 0 ? source.length() : end + 2;
                out.append(' ');
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** Index just past the string or character literal (or text block) that opens at start. */
    private static int literalEnd(String source, int start) {
        // Text blocks are checked first; otherwise """ would read as an empty string followed by a
        // lone quote.
        if (source.startsWith("\"\"\"", start)) {
            int end = source.indexOf("\"\"\"", start + 3);
            return end < 0 ? source.length() : end + 3;
        }
        char quote = source.charAt(start);
        int i = start + 1;
        // The scan also stops at a newline, so an unterminated literal ends with its line.
        while (i < source.length() && source.charAt(i) != quote && source.charAt(i) != '\n') {
            // A backslash skips the character it escapes.
            i += source.charAt(i) == '\\' ? 2 : 1;
        }
        // Returns the index past the closing quote or newline, capped at the text's length.
        return Math.min(i + 1, source.length());
    }

    /** The top-level arguments of the call whose opening parenthesis is at open. */
    private static List<String> arguments(String text, int open) {
        List<String> arguments = new ArrayList<>();
        int depth = 0;
        int start = open + 1;
        // Starting on the opening parenthesis raises depth to 1, so only commas at depth 1 split
        // arguments.
        int i = open;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                i = literalEnd(text, i);
                continue;
            }
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
                // Depth returns to 0 at the matching closing bracket, which ends the call.
                if (depth == 0) {
                    String last = text.substring(start, i);
                    // "()" gives an empty list, while "(a, )" keeps its blank last argument.
                    if (!last.isBlank() || !arguments.isEmpty()) {
                        arguments.add(last);
                    }
                    return arguments;
                }
            } else if (c == ',' && depth == 1) {
                arguments.add(text.substring(start, i));
                start = i + 1;
            }
            i++;
        }
        // When the text ends before the call closes, the arguments collected so far are returned.
        return arguments;
    }
}
