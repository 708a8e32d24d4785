/*
 * Holds an immutable filter over archive entry names: either every entry, or a set of normalised
 * root names. matches accepts a root itself or any entry beneath it.
 */
package com.vd.tyrix.operations.archive;

import java.util.List;

public final class ArchiveSelection {
    private static final ArchiveSelection ALL = new ArchiveSelection(true, List.of());

    private final boolean allEntries;
    private final List<String> entryRoots;

    private ArchiveSelection(boolean allEntries, List<String> entryRoots) {
        this.allEntries = allEntries;
        this.entryRoots = entryRoots;
    }

    public static ArchiveSelection allEntries() {
        return ALL;
    }

    /**
     * A null list, or roots that are all blank after normalisation, collapse to the shared
     * all-entries selection. Duplicates are removed after normalisation.
     */
    public static ArchiveSelection entryRoots(List<String> entryRoots) {
        List<String> normalized = entryRoots == null ? List.of() : entryRoots.stream()
                .map(ArchiveSupport::normalizeArchiveEntryName)
                .filter(root -> !root.isBlank())
                .distinct()
                .toList();
        return normalized.isEmpty() ? ALL : new ArchiveSelection(false, normalized);
    }

    public boolean isAllEntries() {
        return allEntries;
    }

    public List<String> entryRoots() {
        return entryRoots;
    }

    public boolean matches(String entryName) {
        if (allEntries) {
            return true;
        }
        String normalized = ArchiveSupport.normalizeArchiveEntryName(entryName);
        // Appending "/" keeps root "docs" from matching "docs2/a.txt" while still matching
        // "docs/a.txt".
        return entryRoots.stream().anyMatch(root -> normalized.equals(root) || normalized.startsWith(root + "/"));
    }
}
