/*
 * Holds which context-menu items are enabled and converts that choice to and from one
 * comma-separated string. Every instance goes through sanitize, so the set is immutable, never
 * null and holds only enum constants. A dedicated marker lets an empty selection survive a storage
 * round trip instead of turning into the defaults. withEnabled returns a new instance and leaves
 * this one unchanged.
 */
package com.vd.tyrix.settings.model;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * User-configurable preferences for the file-manager context menu presence.
 */
public record ContextMenuSettings(Set<ContextMenuItemId> enabledItems) {
    /**
     * Written for an empty selection, because a blank stored value is read back as the defaults.
     */
    private static final String EMPTY_ENABLED_ITEMS_MARKER = "<none>";
    private static final Set<ContextMenuItemId> DEFAULT_ENABLED_ITEMS = Set.of(
            ContextMenuItemId.ENTER,
            ContextMenuItemId.OPEN_EXTERNALLY,
            ContextMenuItemId.EDIT_FILE,
            ContextMenuItemId.GO_TO_CONTAINING_FOLDER,
            ContextMenuItemId.PREVIEW,
            ContextMenuItemId.COPY_TO_OTHER_PANEL,
            ContextMenuItemId.MOVE_TO_OTHER_PANEL,
            ContextMenuItemId.COPY_TO_CLIPBOARD,
            ContextMenuItemId.COPY_NAME_AND_PATH,
            ContextMenuItemId.CUT,
            ContextMenuItemId.PASTE,
            ContextMenuItemId.RENAME,
            ContextMenuItemId.DELETE,
            ContextMenuItemId.RESTORE_FROM_TRASH,
            ContextMenuItemId.NEW_FILE,
            ContextMenuItemId.NEW_FOLDER,
            ContextMenuItemId.COMPRESS,
            ContextMenuItemId.EXTRACT_TO,
            ContextMenuItemId.SEARCH,
            ContextMenuItemId.REFRESH,
            ContextMenuItemId.OPEN_TERMINAL_HERE);

    public ContextMenuSettings {
        enabledItems = sanitize(enabledItems);
    }

    public static ContextMenuSettings defaults() {
        return new ContextMenuSettings(DEFAULT_ENABLED_ITEMS);
    }

    /**
     * Parsing never throws. Null or blank text, and text with no recognised token, both give the
     * defaults, while the marker alone gives an empty set. Example: "cut, paste ,bogus" gives CUT
     * and PASTE, and "bogus" gives the defaults.
     */
    public static ContextMenuSettings fromStoredValue(String storedValue) {
        if (storedValue == null || storedValue.isBlank()) {
            return defaults();
        }
        if (EMPTY_ENABLED_ITEMS_MARKER.equalsIgnoreCase(storedValue.trim())) {
            return new ContextMenuSettings(Set.of());
        }

        Set<ContextMenuItemId> enabled = new LinkedHashSet<>();
        for (String token : storedValue.split(",")) {
            ContextMenuItemId item = itemId(token);
            if (item != null) {
                enabled.add(item);
            }
        }
        if (enabled.isEmpty()) {
            return defaults();
        }
        return new ContextMenuSettings(enabled);
    }

    public boolean isEnabled(ContextMenuItemId itemId) {
        return itemId != null && enabledItems.contains(itemId);
    }

    /**
     * A null item returns this instance. Otherwise a copy gains or loses the item, and adding an
     * item that is already present changes nothing.
     */
    public ContextMenuSettings withEnabled(ContextMenuItemId itemId, boolean enabled) {
        if (itemId == null) {
            return this;
        }
        Set<ContextMenuItemId> updated = new LinkedHashSet<>(enabledItems);
        if (enabled) {
            updated.add(itemId);
        } else {
            updated.remove(itemId);
        }
        return new ContextMenuSettings(updated);
    }

    public String toStoredValue() {
        if (enabledItems.isEmpty()) {
            return EMPTY_ENABLED_ITEMS_MARKER;
        }
        // Names are written in enum declaration order rather than set order, so the same selection
        // always produces the same string.
        return Arrays.stream(ContextMenuItemId.values())
                .filter(enabledItems::contains)
                .map(Enum::name)
                .collect(Collectors.joining(","));
    }

    /**
     * Looping over the enum constants instead of the input drops anything else, null included.
     * Set.copyOf then makes the result immutable, with an unspecified iteration order.
     */
    private static Set<ContextMenuItemId> sanitize(Set<ContextMenuItemId> items) {
        if (items == null || items.isEmpty()) {
            return Set.of();
        }
        Set<ContextMenuItemId> sanitized = new LinkedHashSet<>();
        for (ContextMenuItemId value : ContextMenuItemId.values()) {
            if (items.contains(value)) {
                sanitized.add(value);
            }
        }
        return Set.copyOf(sanitized);
    }

    private static ContextMenuItemId itemId(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Matching ignores case after trimming, and ROOT keeps the upper-casing independent of
            // the default locale. An unknown name makes valueOf throw, which becomes null here.
            return ContextMenuItemId.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
