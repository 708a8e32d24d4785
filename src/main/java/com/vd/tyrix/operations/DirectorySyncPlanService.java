/*
 * Turns a directory comparison into a synchronization plan in three passes. It first collects the
 * paths of type conflicts. It then maps each non-null row to an action, leaving out rows below a
 * type conflict and, outside mirror mode, equal rows; the result is the validation rows. Last, it
 * drops equal rows and rows below a directory the plan deletes, which gives the rows to show and
 * run. Both lists keep the comparison's order, and the plan carries the comparison's roots.
 */
package com.vd.tyrix.operations;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds immutable folder-synchronization plans from comparison snapshots.
 *
 * <p>Type conflicts and inaccessible entries are skipped instead of overwritten.</p>
 */
public final class DirectorySyncPlanService {
    public DirectorySyncPlan plan(DirectoryCompareResult compareResult, DirectorySyncDirection direction) {
        return plan(compareResult, direction, DirectorySyncMode.UPDATE);
    }

    public DirectorySyncPlan plan(
            DirectoryCompareResult compareResult,
            DirectorySyncDirection direction,
            DirectorySyncMode mode
    ) {
        // A null direction defaults to LEFT_TO_RIGHT and a null mode defaults to UPDATE.
        DirectorySyncDirection safeDirection = direction == null ? DirectorySyncDirection.LEFT_TO_RIGHT : direction;
        DirectorySyncMode safeMode = mode == null ? DirectorySyncMode.UPDATE : mode;
        // A missing or empty comparison gives an empty plan with no roots.
        if (compareResult == null || compareResult.rows().isEmpty()) {
            return new DirectorySyncPlan(safeDirection, safeMode, null, null, List.of());
        }
        Set<String> typeConflictPaths = compareResult.rows().stream()
                .filter(Objects::nonNull)
                .filter(row -> row.status() == DirectoryCompareStatus.TYPE_CONFLICT)
                .map(DirectoryCompareRow::relativePath)
                .collect(Collectors.toSet());
        // Example: with "a" as TYPE_CONFLICT and "a/b" as ONLY_LEFT, "a/b" is dropped because its
        // prefix "a" is a conflict path, while "a" stays with a CONFLICT action. In mirror mode
        // equal rows stay here with KEEP actions.
        List<DirectorySyncPlanRow> validationRows = compareResult.rows().stream()
                .filter(Objects::nonNull)
                .filter(row -> safeMode == DirectorySyncMode.MIRROR || row.status() != DirectoryCompareStatus.EQUAL)
                .filter(row -> !hasTypeConflictAncestor(row, typeConflictPaths))
                .map(row -> planRow(row, safeDirection, safeMode))
                .toList();
        // Only delete rows whose deleted side is a directory snapshot add their path here.
        Set<String> deleteDirectoryPaths = validationRows.stream()
                .filter(DirectorySyncPlanService::deletesDirectory)
                .map(DirectorySyncPlanRow::relativePath)
                .collect(Collectors.toSet());
        // Example: if directory "old" and "old/x.txt" are both DELETE_RIGHT, both stay in
        // validationRows, but only "old" remains in rows.
        List<DirectorySyncPlanRow> rows = validationRows.stream()
                .filter(row -> row.compareStatus() != DirectoryCompareStatus.EQUAL)
                .filter(row -> !hasDeleteDirectoryAncestor(row, deleteDirectoryPaths))
                .toList();
        return new DirectorySyncPlan(
                safeDirection,
                safeMode,
                compareResult.leftRoot(),
                compareResult.rightRoot(),
                rows,
                validationRows
        );
    }

    private static boolean hasTypeConflictAncestor(DirectoryCompareRow row, Set<String> typeConflictPaths) {
        if (row == null || row.relativePath() == null || row.relativePath().isBlank()
                || typeConflictPaths == null || typeConflictPaths.isEmpty()) {
            return false;
        }
        String path = row.relativePath();
        // Tests each prefix that ends before a slash. For "a/b/c" it checks "a" and then "a/b",
        // never the full path, so a conflict row is not treated as its own ancestor. A path that
        // starts with a slash checks no prefix at all.
        int slash = path.indexOf('/');
        while (slash > 0) {
            if (typeConflictPaths.contains(path.substring(0, slash))) {
                return true;
            }
            slash = path.indexOf('/', slash + 1);
        }
        return false;
    }

    private static DirectorySyncPlanRow planRow(
            DirectoryCompareRow row,
            DirectorySyncDirection direction,
            DirectorySyncMode mode
    ) {
        return new DirectorySyncPlanRow(row.relativePath(), actionFor(row, direction, mode), row.status(), row);
    }

    private static DirectorySyncAction actionFor(
            DirectoryCompareRow row,
            DirectorySyncDirection direction,
            DirectorySyncMode mode
    ) {
        // The status's own inaccessible flag is checked before the switch, and the switch's last
        // case still maps the three inaccessible statuses to the same action.
        if (row.status().inaccessible()) {
            return DirectorySyncAction.SKIP_INACCESSIBLE;
        }
        return switch (row.status()) {
            // An entry that exists only on the left is copied or created on the right when the
            // left is the source. When the right is the source, mirror mode deletes it and update
            // mode keeps it. ONLY_RIGHT is handled the same way for the other side.
            case ONLY_LEFT -> direction == DirectorySyncDirection.LEFT_TO_RIGHT
                    ? copyOrCreate(row.left(), DirectorySyncAction.COPY_FILE_TO_RIGHT, DirectorySyncAction.CREATE_DIRECTORY_RIGHT)
                    : mode == DirectorySyncMode.MIRROR ? DirectorySyncAction.DELETE_LEFT : DirectorySyncAction.KEEP_LEFT;
            case ONLY_RIGHT -> direction == DirectorySyncDirection.RIGHT_TO_LEFT
                    ? copyOrCreate(row.right(), DirectorySyncAction.COPY_FILE_TO_LEFT, DirectorySyncAction.CREATE_DIRECTORY_LEFT)
                    : mode == DirectorySyncMode.MIRROR ? DirectorySyncAction.DELETE_RIGHT : DirectorySyncAction.KEEP_RIGHT;
            case DIFFERENT -> direction == DirectorySyncDirection.LEFT_TO_RIGHT
                    ? DirectorySyncAction.UPDATE_RIGHT
                    : DirectorySyncAction.UPDATE_LEFT;
            case TYPE_CONFLICT -> DirectorySyncAction.CONFLICT;
            // Equal rows get the keep action for the target side.
            case EQUAL -> direction == DirectorySyncDirection.RIGHT_TO_LEFT
                    ? DirectorySyncAction.KEEP_LEFT
                    : DirectorySyncAction.KEEP_RIGHT;
            case LEFT_INACCESSIBLE, RIGHT_INACCESSIBLE, INACCESSIBLE -> DirectorySyncAction.SKIP_INACCESSIBLE;
        };
    }

    private static DirectorySyncAction copyOrCreate(
            DirectoryEntrySnapshot snapshot,
            DirectorySyncAction fileAction,
            DirectorySyncAction directoryAction
    ) {
        // A null snapshot is treated as a file, so it gets the copy action.
        return snapshot != null && snapshot.directory() ? directoryAction : fileAction;
    }

    private static boolean deletesDirectory(DirectorySyncPlanRow row) {
        DirectoryEntrySnapshot target = deleteTargetSnapshot(row);
        return row != null
                && row.action() != null
                && row.action().deletion()
                && target != null
                && target.directory();
    }

    /**
     * Returns the snapshot of the side being deleted; any other action returns null.
     */
    private static DirectoryEntrySnapshot deleteTargetSnapshot(DirectorySyncPlanRow row) {
        if (row == null || row.compareRow() == null || row.action() == null) {
            return null;
        }
        return switch (row.action()) {
            case DELETE_LEFT -> row.compareRow().left();
            case DELETE_RIGHT -> row.compareRow().right();
            default -> null;
        };
    }

    private static boolean hasDeleteDirectoryAncestor(DirectorySyncPlanRow row, Set<String> deleteDirectoryPaths) {
        if (row == null || row.relativePath() == null || row.relativePath().isBlank()
                || deleteDirectoryPaths == null || deleteDirectoryPaths.isEmpty()) {
            return false;
        }
        // Checks each row against every deleted directory, so the work grows with both counts.
        return deleteDirectoryPaths.stream().anyMatch(path -> isDescendant(row.relativePath(), path));
    }

    /**
     * The added slash stops a sibling that only shares a prefix from matching: "ab/x" is not under
     * "a" because it does not start with "a/".
     */
    private static boolean isDescendant(String relativePath, String ancestorPath) {
        return relativePath != null
                && ancestorPath != null
                && !relativePath.equals(ancestorPath)
                && relativePath.startsWith(ancestorPath + "/");
    }
}
