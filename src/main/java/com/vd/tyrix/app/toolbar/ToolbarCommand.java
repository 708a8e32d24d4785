/*
 * Immutable toolbar command value that is checked on construction: the key, label key, icon and
 * contexts must be present, both keys must be non-blank, and at least one context must be given.
 */
package com.vd.tyrix.app.toolbar;

import com.vd.tyrix.app.actions.AppMenus.MenuContext;

import java.util.Objects;
import java.util.Set;

/**
 * Komponen atomic toolbar: command stabil, label i18n, ikon stabil, dan konteks pipeline.
 */
public record ToolbarCommand(
        String commandKey,
        String labelKey,
        CommandIconId iconId,
        Set<MenuContext> contexts,
        boolean defaultVisible,
        boolean customizable
) {

    public ToolbarCommand {
        Objects.requireNonNull(commandKey, "commandKey");
        Objects.requireNonNull(labelKey, "labelKey");
        Objects.requireNonNull(iconId, "iconId");
        Objects.requireNonNull(contexts, "contexts");
        // This is replaced by an unmodifiable Set before the empty check, so later changes to the
        // caller's set cannot reach this record; Set.copyOf also rejects null elements.
        contexts = Set.copyOf(contexts);
        if (commandKey.isBlank()) {
            throw new IllegalArgumentException("commandKey must not be blank");
        }
        if (labelKey.isBlank()) {
            throw new IllegalArgumentException("labelKey must not be blank");
        }
        if (contexts.isEmpty()) {
            throw new IllegalArgumentException("contexts must not be empty");
        }
    }

    /**
     * True only when the context was in the set given at construction.
     */
    public boolean availableIn(MenuContext context) {
        return contexts.contains(context);
    }
}
