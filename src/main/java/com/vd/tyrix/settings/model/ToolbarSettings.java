/*
 * Records, for each menu context, which customizable toolbar commands are shown, and turns that
 * into stored strings and into a filtered toolbar layout. Every instance passes through sanitize,
 * which keeps only keys that the command catalog marks customizable and available in that context,
 * so parsed or edited sets may hold unknown keys and they are dropped there. fromStoredValues
 * reads stored strings through parseStoredValue, and toStoredValue writes them back. withVisible
 * and withShowSettingsButton return new instances. layoutItems walks the catalog's default layout,
 * drops hidden commands, then strips separators and glue that no longer have a command on both
 * sides.
 */
package com.vd.tyrix.settings.model;

import com.vd.tyrix.app.actions.AppMenus.MenuContext;
import com.vd.tyrix.app.toolbar.ToolbarCommand;
import com.vd.tyrix.app.toolbar.ToolbarCommandCatalog;
import com.vd.tyrix.app.toolbar.ToolbarLayoutItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record ToolbarSettings(Map<MenuContext, Set<String>> visibleCommandKeys, boolean showSettingsButton) {
    /**
     * Written for a context whose visible set is empty. Joining an empty set would give a blank
     * string, and a blank stored value is read back as the defaults.
     */
    private static final String EMPTY_VISIBLE_COMMANDS_MARKER = "<none>";

    public ToolbarSettings {
        visibleCommandKeys = sanitize(visibleCommandKeys);
    }

    public ToolbarSettings(Map<MenuContext, Set<String>> visibleCommandKeys) {
        this(visibleCommandKeys, true);
    }

    public static ToolbarSettings defaults() {
        return new ToolbarSettings(defaultVisibleCommandKeys(), true);
    }

    public static ToolbarSettings fromStoredValues(String files, String editor, String terminal) {
        return fromStoredValues(files, editor, terminal, true);
    }

    /**
     * Only FILES, EDITOR and TERMINAL are read; any other context gets no entry, so sanitize gives
     * it the defaults.
     */
    public static ToolbarSettings fromStoredValues(String files, String editor, String terminal, boolean showSettingsButton) {
        Map<MenuContext, Set<String>> visible = new EnumMap<>(MenuContext.class);
        visible.put(MenuContext.FILES, parseStoredValue(MenuContext.FILES, files));
        visible.put(MenuContext.EDITOR, parseStoredValue(MenuContext.EDITOR, editor));
        visible.put(MenuContext.TERMINAL, parseStoredValue(MenuContext.TERMINAL, terminal));
        return new ToolbarSettings(visible, showSettingsButton);
    }

    /**
     * A null context is treated as FILES.
     */
    public Set<String> visibleCommandKeys(MenuContext context) {
        MenuContext sanitizedContext = sanitizeContext(context);
        return visibleCommandKeys.getOrDefault(sanitizedContext, defaultVisibleCommandKeys(sanitizedContext));
    }

    /**
     * A command not available in the context counts as hidden even if its key is in the set.
     */
    public boolean isVisible(MenuContext context, ToolbarCommand command) {
        if (command == null || !command.availableIn(sanitizeContext(context))) {
            return false;
        }
        return visibleCommandKeys(context).contains(command.commandKey());
    }

    /**
     * Unknown, unavailable or non-customizable keys leave the settings unchanged and return this
     * same instance. Otherwise every context is copied, the one key is added or removed, and the
     * constructor sanitizes the result again.
     */
    public ToolbarSettings withVisible(MenuContext context, String commandKey, boolean visible) {
        MenuContext sanitizedContext = sanitizeContext(context);
        ToolbarCommand command = ToolbarCommandCatalog.command(commandKey);
        if (command == null || !command.availableIn(sanitizedContext) || !command.customizable()) {
            return this;
        }
        Map<MenuContext, Set<String>> updated = mutableCopy();
        Set<String> keys = new LinkedHashSet<>(updated.getOrDefault(sanitizedContext, defaultVisibleCommandKeys(sanitizedContext)));
        if (visible) {
            keys.add(command.commandKey());
        } else {
            keys.remove(command.commandKey());
        }
        updated.put(sanitizedContext, keys);
        return new ToolbarSettings(updated, showSettingsButton);
    }

    /**
     * Returns this instance when the flag already matches.
     */
    public ToolbarSettings withShowSettingsButton(boolean showSettingsButton) {
        if (this.showSettingsButton == showSettingsButton) {
            return this;
        }
        return new ToolbarSettings(visibleCommandKeys, showSettingsButton);
    }

    /**
     * Starts from the catalog's default layout, so the settings choose which commands appear but
     * not their order or grouping.
     */
    public List<ToolbarLayoutItem> layoutItems(MenuContext context) {
        MenuContext sanitizedContext = sanitizeContext(context);
        List<ToolbarLayoutItem> filtered = new ArrayList<>();
        for (ToolbarLayoutItem item : ToolbarCommandCatalog.defaultLayout(sanitizedContext)) {
            if (item.type() == ToolbarLayoutItem.Type.COMMAND && !isVisible(sanitizedContext, item.command())) {
                continue;
            }
            filtered.add(item);
        }
        return normalizeLayout(filtered);
    }

    /**
     * Keys are written in catalog order because the stored set has no reliable iteration order.
     * For example, a visible set {b, a} with catalog order a, b is written as "a,b".
     */
    public String toStoredValue(MenuContext context) {
        Set<String> visible = visibleCommandKeys(context);
        if (visible.isEmpty()) {
            return EMPTY_VISIBLE_COMMANDS_MARKER;
        }
        List<String> ordered = new ArrayList<>();
        for (ToolbarCommand command : ToolbarCommandCatalog.commands()) {
            if (command.customizable() && command.availableIn(sanitizeContext(context)) && visible.contains(command.commandKey())) {
                ordered.add(command.commandKey());
            }
        }
        return String.join(",", ordered);
    }

    /**
     * Builds a full mutable map over every context so withVisible can change one set while the
     * record's own immutable map stays untouched.
     */
    private Map<MenuContext, Set<String>> mutableCopy() {
        Map<MenuContext, Set<String>> copy = new EnumMap<>(MenuContext.class);
        for (MenuContext context : MenuContext.values()) {
            copy.put(context, new LinkedHashSet<>(visibleCommandKeys(context)));
        }
        return copy;
    }

    /**
     * A null or empty map means all defaults. Otherwise each context is rebuilt, so a context
     * missing from the map gets its defaults, while one mapped to an empty set stays empty.
     */
    private static Map<MenuContext, Set<String>> sanitize(Map<MenuContext, Set<String>> visibleCommandKeys) {
        if (visibleCommandKeys == null || visibleCommandKeys.isEmpty()) {
            return defaultVisibleCommandKeys();
        }
        Map<MenuContext, Set<String>> sanitized = new EnumMap<>(MenuContext.class);
        for (MenuContext context : MenuContext.values()) {
            Set<String> requested = visibleCommandKeys.get(context);
            sanitized.put(context, sanitizeCommandKeys(context, requested));
        }
        return Map.copyOf(sanitized);
    }

    /**
     * Iterates the catalog rather than the request, so requested keys that are not in the catalog
     * are dropped.
     */
    private static Set<String> sanitizeCommandKeys(MenuContext context, Set<String> requested) {
        if (requested == null) {
            return defaultVisibleCommandKeys(context);
        }
        Set<String> sanitized = new LinkedHashSet<>();
        for (ToolbarCommand command : ToolbarCommandCatalog.commands()) {
            if (command.customizable() && command.availableIn(context) && requested.contains(command.commandKey())) {
                sanitized.add(command.commandKey());
            }
        }
        return Set.copyOf(sanitized);
    }

    private static Map<MenuContext, Set<String>> defaultVisibleCommandKeys() {
        Map<MenuContext, Set<String>> defaults = new EnumMap<>(MenuContext.class);
        for (MenuContext context : MenuContext.values()) {
            defaults.put(context, defaultVisibleCommandKeys(context));
        }
        return defaults;
    }

    /**
     * Takes the commands in the context's default layout that are flagged default-visible;
     * separators and glue are skipped.
     */
    private static Set<String> defaultVisibleCommandKeys(MenuContext context) {
        Set<String> defaults = new LinkedHashSet<>();
        for (ToolbarLayoutItem item : ToolbarCommandCatalog.defaultLayout(context)) {
            if (item.type() == ToolbarLayoutItem.Type.COMMAND && item.command().defaultVisible()) {
                defaults.add(item.command().commandKey());
            }
        }
        return Set.copyOf(defaults);
    }

    /**
     * Null or blank means defaults, and the marker (any case, surrounding spaces ignored) means
     * nothing is visible. Otherwise tokens are trimmed, so " a, ,b " gives {a, b}. A value made
     * only of commas also falls back to the defaults. Unknown keys are left for sanitize to drop.
     */
    private static Set<String> parseStoredValue(MenuContext context, String storedValue) {
        if (storedValue == null || storedValue.isBlank()) {
            return defaultVisibleCommandKeys(context);
        }
        if (EMPTY_VISIBLE_COMMANDS_MARKER.equalsIgnoreCase(storedValue.trim())) {
            return Set.of();
        }
        Set<String> parsed = new LinkedHashSet<>();
        for (String token : storedValue.split(",")) {
            if (!token.isBlank()) {
                parsed.add(token.trim());
            }
        }
        return parsed.isEmpty() ? defaultVisibleCommandKeys(context) : parsed;
    }

    private static MenuContext sanitizeContext(MenuContext context) {
        return context == null ? MenuContext.FILES : context;
    }

    /**
     * Keeps a separator or glue only if some command lies anywhere before it and anywhere after it
     * in the filtered list. For example, [SEP, A, SEP, GLUE, B, SEP] becomes [A, SEP, GLUE, B].
     * Adjacent separators between two commands both stay.
     */
    private static List<ToolbarLayoutItem> normalizeLayout(List<ToolbarLayoutItem> items) {
        List<ToolbarLayoutItem> normalized = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            ToolbarLayoutItem item = items.get(index);
            if (item.type() == ToolbarLayoutItem.Type.SEPARATOR && !shouldKeepSeparator(items, index)) {
                continue;
            }
            if (item.type() == ToolbarLayoutItem.Type.GLUE && !shouldKeepGlue(items, index)) {
                continue;
            }
            normalized.add(item);
        }
        return List.copyOf(normalized);
    }

    private static boolean shouldKeepSeparator(List<ToolbarLayoutItem> items, int index) {
        return hasCommandBefore(items, index) && hasCommandAfter(items, index);
    }

    private static boolean shouldKeepGlue(List<ToolbarLayoutItem> items, int index) {
        return hasCommandBefore(items, index) && hasCommandAfter(items, index);
    }

    private static boolean hasCommandBefore(List<ToolbarLayoutItem> items, int index) {
        for (int i = index - 1; i >= 0; i--) {
            if (items.get(i).type() == ToolbarLayoutItem.Type.COMMAND) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasCommandAfter(List<ToolbarLayoutItem> items, int index) {
        for (int i = index + 1; i < items.size(); i++) {
            if (items.get(i).type() == ToolbarLayoutItem.Type.COMMAND) {
                return true;
            }
        }
        return false;
    }

}
