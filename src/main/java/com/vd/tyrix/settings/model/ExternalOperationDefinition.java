/*
 * Describes one user-defined external command: its program and arguments, where it appears, which
 * selections it accepts, and how it runs and what follows it. The compact constructor normalizes
 * every field, replacing nulls with empty strings, empty lists or fixed default constants, so
 * callers can read any component without null checks. The shortcut is stored as a string and
 * converted to and from a Swing KeyStroke through ShortcutKeyStrokes.
 */
package com.vd.tyrix.settings.model;

import com.vd.tyrix.app.shortcuts.ShortcutKeyStrokes;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.swing.KeyStroke;

/**
 * User-defined external command operation exposed in menus.
 */
public record ExternalOperationDefinition(
        String id,
        String name,
        String program,
        List<String> arguments,
        String workingDirectoryTemplate,
        Set<ExternalOperationContext> contexts,
        ExternalOperationRefreshPolicy refreshPolicy,
        String shortcut,
        boolean showInActivityCenter,
        ExternalOperationRunMode runMode,
        int minSelectionCount,
        int maxSelectionCount,
        boolean allowFiles,
        boolean allowDirectories,
        List<String> extensions,
        ExternalOperationPreviewPolicy previewPolicy,
        String outputPathTemplate) {

    public ExternalOperationDefinition {
        // A missing id gets a random UUID, so every blank() call creates a distinct operation.
        // withShortcut passes the existing id on, which keeps it stable.
        id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id.trim();
        name = name == null ? "" : name.trim();
        program = program == null ? "" : program.trim();
        // Null arguments are dropped and the rest are stripped. Blank arguments are kept.
        arguments = arguments == null
                ? List.of()
                : arguments.stream().filter(Objects::nonNull).map(String::strip).toList();
        workingDirectoryTemplate = workingDirectoryTemplate == null ? "" : workingDirectoryTemplate.strip();
        // Copied through an EnumSet and then into an immutable set. Null means no contexts, and
        // EnumSet rejects null elements.
        EnumSet<ExternalOperationContext> sanitizedContexts = EnumSet.noneOf(ExternalOperationContext.class);
        if (contexts != null) {
            sanitizedContexts.addAll(contexts);
        }
        contexts = Set.copyOf(sanitizedContexts);
        refreshPolicy = refreshPolicy == null ? ExternalOperationRefreshPolicy.NONE : refreshPolicy;
        shortcut = shortcut == null ? "" : shortcut.trim();
        runMode = runMode == null ? ExternalOperationRunMode.ONCE : runMode;
        // Negative counts become 0, and a positive maximum below the minimum is raised to it,
        // while a maximum of 0 is left alone. Example: min 3 with max 2 gives max 3, and min 3
        // with max 0 keeps 0.
        minSelectionCount = Math.max(0, minSelectionCount);
        maxSelectionCount = Math.max(0, maxSelectionCount);
        if (maxSelectionCount > 0 && maxSelectionCount < minSelectionCount) {
            maxSelectionCount = minSelectionCount;
        }
        // Allowing neither files nor directories is treated as allowing both.
        if (!allowFiles && !allowDirectories) {
            allowFiles = true;
            allowDirectories = true;
        }
        // Example: [".PNG", "png ", ".", null] becomes ["png"]. The null is dropped, one leading
        // dot removed, case lowered with the default locale, the empty remainder of "." discarded,
        // and the duplicate kept once in first-seen order.
        extensions = extensions == null
                ? List.of()
                : extensions.stream()
                        .filter(Objects::nonNull)
                        .map(String::strip)
                        .map(extension -> extension.startsWith(".") ? extension.substring(1) : extension)
                        .map(String::toLowerCase)
                        .filter(extension -> !extension.isBlank())
                        .distinct()
                        .toList();
        previewPolicy = previewPolicy == null ? ExternalOperationPreviewPolicy.DIRECT : previewPolicy;
        outputPathTemplate = outputPathTemplate == null ? "" : outputPathTemplate.strip();
    }

    /**
     * New operation with a fresh id that appears in the main menu only. It needs at least one
     * selected entry, has a maximum of 0 and uses the active directory template as its working
     * directory.
     */
    public static ExternalOperationDefinition blank() {
        return new ExternalOperationDefinition(
                null,
                "",
                "",
                List.of(),
                "${activeDir}",
                Set.of(ExternalOperationContext.MAIN_MENU),
                ExternalOperationRefreshPolicy.NONE,
                "",
                false,
                ExternalOperationRunMode.ONCE,
                1,
                0,
                true,
                true,
                List.of(),
                ExternalOperationPreviewPolicy.DIRECT,
                "");
    }

    public boolean showInMainMenu() {
        return contexts.contains(ExternalOperationContext.MAIN_MENU);
    }

    public boolean showInContextMenu() {
        return contexts.contains(ExternalOperationContext.CONTEXT_MENU);
    }

    public KeyStroke shortcutKeyStroke() {
        return ShortcutKeyStrokes.deserialize(shortcut);
    }

    /**
     * Returns empty text when the stored shortcut gives no KeyStroke.
     */
    public String shortcutDisplayText() {
        KeyStroke keyStroke = shortcutKeyStroke();
        return keyStroke == null ? "" : ShortcutKeyStrokes.display(keyStroke);
    }

    /**
     * Copies every other component unchanged, id included, and runs the constructor's
     * normalization again.
     */
    public ExternalOperationDefinition withShortcut(KeyStroke keyStroke) {
        return new ExternalOperationDefinition(
                id,
                name,
                program,
                arguments,
                workingDirectoryTemplate,
                contexts,
                refreshPolicy,
                ShortcutKeyStrokes.serialize(keyStroke),
                showInActivityCenter,
                runMode,
                minSelectionCount,
                maxSelectionCount,
                allowFiles,
                allowDirectories,
                extensions,
                previewPolicy,
                outputPathTemplate);
    }
}
