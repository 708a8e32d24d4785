/*
 * Chooses, for each group, one file to keep according to a rule and returns all the others as
 * removal candidates in an unmodifiable set. Groups that are null or hold fewer than two files add
 * nothing, and a null rule acts as KEEP_FIRST. Ties between equal times or path lengths fall back
 * to the lower-case path and then the exact path, so distinct paths always give a fixed choice.
 */
package com.vd.tyrix.operations;

import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Builds duplicate-removal selections from duplicate groups.
 *
 * <p>This class never touches the filesystem. It only chooses which files are candidates for
 * deletion according to the requested rule, keeping one file of each group.</p>
 */
public final class DuplicateSelectionPlanner {
    private DuplicateSelectionPlanner() {
    }

    /**
     * Only the first element equal to the kept file is spared. Records compare by their
     * components, so the flag keeps a second identical record from also being spared.
     */
    public static Set<DuplicateSearchService.DuplicateFile> filesToRemove(
            List<DuplicateSearchService.DuplicateGroup> groups,
            DuplicateSelectionRule rule) {
        if (groups == null || groups.isEmpty()) {
            return Set.of();
        }

        DuplicateSelectionRule effectiveRule = rule == null
                ? DuplicateSelectionRule.KEEP_FIRST
                : rule;
        LinkedHashSet<DuplicateSearchService.DuplicateFile> selected = new LinkedHashSet<>();
        for (DuplicateSearchService.DuplicateGroup group : groups) {
            if (group == null || group.files().size() <= 1) {
                continue;
            }
            DuplicateSearchService.DuplicateFile fileToKeep = fileToKeep(group.files(), effectiveRule);
            boolean kept = false;
            for (DuplicateSearchService.DuplicateFile file : group.files()) {
                if (!kept && file != null && file.equals(fileToKeep)) {
                    kept = true;
                    continue;
                }
                if (file != null) {
                    selected.add(file);
                }
            }
        }
        // Set.copyOf gives an unmodifiable set with unspecified iteration order, so the group
        // order collected above is not kept.
        return Set.copyOf(selected);
    }

    private static DuplicateSearchService.DuplicateFile fileToKeep(
            List<DuplicateSearchService.DuplicateFile> files,
            DuplicateSelectionRule rule) {
        if (files == null || files.isEmpty()) {
            return null;
        }
        // KEEP_OLDEST takes the minimum of the same comparator KEEP_NEWEST maximizes; for times 1,
        // 5 and 3, newest keeps 5 and oldest keeps 1.
        return switch (rule) {
            case KEEP_FIRST -> files.get(0);
            case KEEP_NEWEST -> files.stream()
                    .max(newestFirstComparator())
                    .orElse(files.get(0));
            case KEEP_OLDEST -> files.stream()
                    .min(newestFirstComparator())
                    .orElse(files.get(0));
            // Counts characters of the display path, so "/a/x" (4 characters) is kept over
            // "/abc/x" (6 characters).
            case KEEP_SHORTEST_PATH -> files.stream()
                    .min(shortestPathComparator())
                    .orElse(files.get(0));
        };
    }

    private static Comparator<DuplicateSearchService.DuplicateFile> newestFirstComparator() {
        return Comparator
                .comparing((DuplicateSearchService.DuplicateFile file) -> effectiveModifiedAt(file))
                .thenComparing(DuplicateSelectionPlanner::normalizedPath)
                .thenComparing(DuplicateSelectionPlanner::safePath);
    }

    private static Comparator<DuplicateSearchService.DuplicateFile> shortestPathComparator() {
        return Comparator
                .comparingInt((DuplicateSearchService.DuplicateFile file) -> safePath(file).length())
                .thenComparing(DuplicateSelectionPlanner::normalizedPath)
                .thenComparing(DuplicateSelectionPlanner::safePath);
    }

    /**
     * A missing time counts as the epoch, so such a file is treated as the oldest.
     */
    private static Instant effectiveModifiedAt(DuplicateSearchService.DuplicateFile file) {
        Instant modifiedAt = file == null ? null : file.modifiedAt();
        return modifiedAt == null ? Instant.EPOCH : modifiedAt;
    }

    private static String normalizedPath(DuplicateSearchService.DuplicateFile file) {
        return safePath(file).toLowerCase(Locale.ROOT);
    }

    private static String safePath(DuplicateSearchService.DuplicateFile file) {
        String path = file == null ? null : file.displayPath();
        return path == null ? "" : path;
    }
}
