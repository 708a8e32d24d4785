/*
 * Checks that a directory sync plan still matches the disk before it runs, by re-reading the
 * source and target trees and comparing them with the entry snapshots taken when the plan was
 * previewed. In mirror mode with snapshot validation, both whole trees are walked first, and any
 * entry that is unexpected, changed or missing fails the plan. Each row with a planned change then
 * has its source, its target and the target's parent directories checked; directory deletions also
 * have their current contents checked. Problems are collected as localized messages in a list that
 * the helpers share, and are thrown together as one DirectorySyncPreviewStaleException.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Keeps no state between calls; every validate call builds its own lookup sets and issue list.
 */
public final class DirectorySyncPlanValidationService {
    /**
     * Only this many issue lines go into the exception message; any further issues are summed up
     * in one extra line that gives their count.
     */
    private static final int MAX_REPORTED_ISSUES = 8;

    /**
     * Returns normally when nothing has gone stale. A null plan, or one with no rows, is not
     * checked at all, even if it has validation rows. IOExceptions from lookups that are not
     * caught below, such as a failing parent listing or an empty relative path, escape to the
     * caller.
     */
    public void validate(DirectorySyncPlan plan) throws IOException {
        if (plan == null || plan.rows().isEmpty()) {
            return;
        }
        // Snapshot and row checks run on plan.validationRows(), while delete roots are taken from
        // plan.rows() further down.
        List<DirectorySyncPlanRow> validationRows = plan.validationRows().stream()
                .filter(row -> row != null && row.action() != null)
                .toList();
        // A failed mirror walk throws from inside validateMirrorSnapshot, so per-row issues are
        // never reported alongside it.
        if (plan.mode() == DirectorySyncMode.MIRROR && plan.mirrorSnapshotValidation()) {
            validateMirrorSnapshot(plan, validationRows);
        }
        // Rows without a planned change only take part in the mirror walk above.
        List<DirectorySyncPlanRow> plannedRows = validationRows.stream()
                .filter(row -> row != null && row.action() != null && row.action().plannedChange())
                .toList();
        if (plannedRows.isEmpty()) {
            return;
        }
        // These three lookups are built once over the whole plan so that each row can see what the
        // other selected rows will create or delete.
        Set<String> selectedDirectoryCreates = selectedDirectoryCreates(plannedRows);
        Set<String> selectedDeleteRoots = selectedDeleteRoots(plan.rows());
        Map<String, DirectoryEntrySnapshot> selectedDeleteSnapshots = selectedDeleteSnapshots(plannedRows);
        List<String> issues = new ArrayList<>();
        // Rows do not stop at their first problem here: every row adds its issues to the same
        // list, and the plan fails once at the end.
        for (DirectorySyncPlanRow row : plannedRows) {
            validateRow(plan, row, selectedDirectoryCreates, selectedDeleteRoots, selectedDeleteSnapshots, issues);
        }
        if (!issues.isEmpty()) {
            throw new DirectorySyncPreviewStaleException(I18n.tr("error.directory_sync_preview_stale", issueSummary(issues)));
        }
    }

    /**
     * Builds the expected entries for each side, keyed by relative path, then walks the source
     * root and the target root fully against them.
     */
    private void validateMirrorSnapshot(DirectorySyncPlan plan, List<DirectorySyncPlanRow> validationRows) throws IOException {
        Map<String, ExpectedMirrorEntry> expectedSourceEntries = expectedMirrorEntries(validationRows, plan.direction(), true);
        Map<String, ExpectedMirrorEntry> expectedTargetEntries = expectedMirrorEntries(validationRows, plan.direction(), false);
        List<String> issues = new ArrayList<>();
        validateMirrorRoot(plan.sourceRoot(), expectedSourceEntries, true, issues);
        validateMirrorRoot(plan.targetRoot(), expectedTargetEntries, false, issues);
        if (!issues.isEmpty()) {
            throw new DirectorySyncPreviewStaleException(I18n.tr("error.directory_sync_preview_stale", issueSummary(issues)));
        }
    }

    /**
     * Rows without a compare row, or with no snapshot for the requested side, are left out. A
     * later row with the same path replaces an earlier one. The insertion order keeps
     * missing-entry messages in plan order.
     */
    private static Map<String, ExpectedMirrorEntry> expectedMirrorEntries(
            List<DirectorySyncPlanRow> rows,
            DirectorySyncDirection direction,
            boolean sourceSide
    ) {
        Map<String, ExpectedMirrorEntry> entries = new java.util.LinkedHashMap<>();
        if (rows == null) {
            return entries;
        }
        for (DirectorySyncPlanRow row : rows) {
            if (row == null || row.compareRow() == null) {
                continue;
            }
            DirectoryEntrySnapshot snapshot = mirrorSnapshot(row, direction, sourceSide);
            if (snapshot != null) {
                entries.put(row.relativePath(), new ExpectedMirrorEntry(snapshot, row.compareStatus()));
            }
        }
        return entries;
    }

    /**
     * Works in two phases: the walk records every path that matched in seen, and then each
     * expected path that was never matched is reported as missing. For example, if "a" matches but
     * listing it fails, "a" is reported as changed and an expected "a/b" is also reported as
     * missing.
     */
    private void validateMirrorRoot(
            PanelLocation root,
            Map<String, ExpectedMirrorEntry> expectedEntries,
            boolean sourceSide,
            List<String> issues
    ) throws IOException {
        Set<String> seen = new LinkedHashSet<>();
        validateMirrorDirectory(root, "", expectedEntries, sourceSide, seen, new LinkedHashSet<>(), issues);
        for (String expectedPath : expectedEntries.keySet()) {
            if (!seen.contains(expectedPath)) {
                issues.add(sourceSide
                        ? I18n.tr("error.directory_sync_validation_source_missing", expectedPath)
                        : I18n.tr("error.directory_sync_validation_target_missing", expectedPath));
            }
        }
    }

    /**
     * Walks one directory recursively. Every listed child must be an expected entry whose metadata
     * still matches; each matched path is added to seen.
     */
    private void validateMirrorDirectory(
            PanelLocation directory,
            String parentRelativePath,
            Map<String, ExpectedMirrorEntry> expectedEntries,
            boolean sourceSide,
            Set<String> seen,
            Set<String> visitedDirectories,
            List<String> issues
    ) throws IOException {
        if (directory == null || directory.provider() == null) {
            return;
        }
        // A directory whose stable key was already visited is not walked again, which ends the
        // walk if a listing leads back to a directory already seen.
        String directoryKey = directory.asEntry() == null ? null : directory.asEntry().stableKey();
        if (directoryKey != null && !visitedDirectories.add(directoryKey)) {
            return;
        }
        List<FileItem> children;
        try {
            children = directory.provider().list(directory, true);
        } catch (IOException ex) {
            // A listing that fails is reported as a change to this directory; the root is shown as
            // "/".
            issues.add(sourceSide
                    ? I18n.tr("error.directory_sync_validation_source_changed", pathOrRoot(parentRelativePath))
                    : I18n.tr("error.directory_sync_validation_target_changed", pathOrRoot(parentRelativePath)));
            return;
        }
        for (FileItem child : children) {
            // Skips the ".." entry that the listing may include for the parent directory.
            if (child == null || "..".equals(child.fileName())) {
                continue;
            }
            String childRelativePath = childPath(parentRelativePath, child.fileName());
            ExpectedMirrorEntry expected = expectedEntries.get(childRelativePath);
            // An entry the plan does not know of, or one whose metadata differs, is reported as
            // changed and is not added to seen. So an expected entry that changed also gets a
            // missing message from validateMirrorRoot.
            if (expected == null || !matchesExpectedMirrorSnapshot(child, expected.snapshot())) {
                issues.add(sourceSide
                        ? I18n.tr("error.directory_sync_validation_source_changed", childRelativePath)
                        : I18n.tr("error.directory_sync_validation_target_changed", childRelativePath));
                continue;
            }
            seen.add(childRelativePath);
            // Only descends into directories whose snapshot is accessible and whose compare status
            // is not TYPE_CONFLICT; the contents of other directories are not walked.
            if (child.directory()
                    && expected.compareStatus() != DirectoryCompareStatus.TYPE_CONFLICT
                    && !expected.snapshot().inaccessible()
                    && child.entry() != null) {
                PanelLocation childLocation;
                try {
                    childLocation = child.entry().provider().locationForEntry(child.entry());
                } catch (IOException ex) {
                    issues.add(sourceSide
                            ? I18n.tr("error.directory_sync_validation_source_changed", childRelativePath)
                            : I18n.tr("error.directory_sync_validation_target_changed", childRelativePath));
                    continue;
                }
                if (childLocation == null) {
                    issues.add(sourceSide
                            ? I18n.tr("error.directory_sync_validation_source_changed", childRelativePath)
                            : I18n.tr("error.directory_sync_validation_target_changed", childRelativePath));
                    continue;
                }
                validateMirrorDirectory(childLocation, childRelativePath, expectedEntries, sourceSide, seen, visitedDirectories, issues);
            }
        }
    }

    /**
     * Checks one planned row. Deletions are checked on the side being deleted. Copies, creates and
     * updates are checked on their source, on the target's parent chain and then on the target
     * itself.
     */
    private void validateRow(
            DirectorySyncPlan plan,
            DirectorySyncPlanRow row,
            Set<String> selectedDirectoryCreates,
            Set<String> selectedDeleteRoots,
            Map<String, DirectoryEntrySnapshot> selectedDeleteSnapshots,
            List<String> issues
    ) throws IOException {
        if (row.action().deletion()) {
            // A deletion that lies under another selected deletion root is skipped, because that
            // root's subtree walk checks it. With roots "a" and "a/b", only "a" is checked here,
            // and "a/b" is checked as a child of "a".
            if (hasDeleteAncestor(row.relativePath(), selectedDeleteRoots)) {
                return;
            }
            validateDeleteTarget(plan, row, selectedDeleteSnapshots, issues);
            return;
        }
        // Which side is the source depends on the action, as set out in syncSourceSnapshot.
        DirectoryEntrySnapshot expectedSource = syncSourceSnapshot(row);
        FileItem currentSource = currentItem(plan.sourceRoot(), row.relativePath());
        if (currentSource == null) {
            issues.add(I18n.tr("error.directory_sync_validation_source_missing", row.relativePath()));
            return;
        }
        if (!matchesExpectedSnapshot(currentSource, expectedSource)) {
            issues.add(I18n.tr("error.directory_sync_validation_source_changed", row.relativePath()));
            return;
        }
        // Can fail on the parent chain before the target itself is looked at, for example when a
        // parent is missing and is not a selected directory create.
        TargetLookup targetLookup = currentTargetItem(plan.targetRoot(), row.relativePath(), selectedDirectoryCreates);
        if (targetLookup.issue() != null && !targetLookup.issue().isBlank()) {
            issues.add(targetLookup.issue());
            return;
        }
        FileItem currentTarget = targetLookup.item();
        DirectoryEntrySnapshot expectedTarget = syncTargetSnapshot(row);
        // New files and directories must not exist yet, and update targets must still match their
        // snapshot. Any other planned action gets no check on its target.
        switch (row.action()) {
            case COPY_FILE_TO_LEFT, COPY_FILE_TO_RIGHT, CREATE_DIRECTORY_LEFT, CREATE_DIRECTORY_RIGHT ->
                    validateNewTarget(row, currentTarget, issues);
            case UPDATE_LEFT, UPDATE_RIGHT ->
                    validateUpdateTarget(row, currentTarget, expectedTarget, issues);
            default -> {
            }
        }
    }

    /**
     * The entry to delete must still exist and match its snapshot. A directory must also contain
     * only entries that are themselves selected for deletion.
     */
    private void validateDeleteTarget(
            DirectorySyncPlan plan,
            DirectorySyncPlanRow row,
            Map<String, DirectoryEntrySnapshot> selectedDeleteSnapshots,
            List<String> issues
    ) throws IOException {
        DirectoryEntrySnapshot expectedTarget = deleteTargetSnapshot(row);
        FileItem currentTarget = currentItem(plan.targetRoot(), row.relativePath());
        if (currentTarget == null) {
            issues.add(I18n.tr("error.directory_sync_validation_target_missing", row.relativePath()));
            return;
        }
        if (!matchesExpectedSnapshot(currentTarget, expectedTarget)) {
            issues.add(I18n.tr("error.directory_sync_validation_target_changed", row.relativePath()));
            return;
        }
        // Walking the subtree means that anything added inside the directory since the preview
        // makes the plan fail, instead of being deleted with it.
        if (currentTarget.directory()) {
            validateDeleteSubtree(row.relativePath(), currentTarget, selectedDeleteSnapshots, issues);
        }
    }

    /**
     * Resolves the directory to a navigable location and then checks its children. A null location
     * is reported as a type conflict, and a failed resolution is reported as a change.
     */
    private void validateDeleteSubtree(
            String rootRelativePath,
            FileItem rootItem,
            Map<String, DirectoryEntrySnapshot> selectedDeleteSnapshots,
            List<String> issues
    ) throws IOException {
        if (rootItem == null || !rootItem.directory() || rootItem.entry() == null) {
            return;
        }
        PanelLocation rootLocation;
        try {
            rootLocation = rootItem.entry().provider().locationForEntry(rootItem.entry());
        } catch (IOException ex) {
            issues.add(I18n.tr("error.directory_sync_validation_target_changed", rootRelativePath));
            return;
        }
        if (rootLocation == null) {
            issues.add(I18n.tr("error.directory_sync_validation_target_type_conflict", rootRelativePath));
            return;
        }
        validateDeleteSubtreeChildren(rootRelativePath, rootLocation, selectedDeleteSnapshots, issues);
    }

    /**
     * Checks every child currently listed against the selected delete snapshots, recursing into
     * subdirectories. For example, a file "old/x.txt" created after the preview has no snapshot
     * and is reported as changed.
     */
    private void validateDeleteSubtreeChildren(
            String parentRelativePath,
            PanelLocation parentLocation,
            Map<String, DirectoryEntrySnapshot> selectedDeleteSnapshots,
            List<String> issues
    ) throws IOException {
        List<FileItem> children;
        try {
            children = parentLocation.provider().list(parentLocation, true);
        } catch (IOException ex) {
            issues.add(I18n.tr("error.directory_sync_validation_target_changed", parentRelativePath));
            return;
        }
        for (FileItem child : children) {
            if (child == null || "..".equals(child.fileName())) {
                continue;
            }
            String childRelativePath = childPath(parentRelativePath, child.fileName());
            DirectoryEntrySnapshot expectedChild = selectedDeleteSnapshots.get(childRelativePath);
            if (expectedChild == null || !matchesExpectedSnapshot(child, expectedChild)) {
                issues.add(I18n.tr("error.directory_sync_validation_target_changed", childRelativePath));
                continue;
            }
            // Files and entries without an EntryRef end the descent here; only directories are
            // opened further.
            if (!child.directory() || child.entry() == null) {
                continue;
            }
            PanelLocation childLocation;
            try {
                childLocation = child.entry().provider().locationForEntry(child.entry());
            } catch (IOException ex) {
                issues.add(I18n.tr("error.directory_sync_validation_target_changed", childRelativePath));
                continue;
            }
            if (childLocation == null) {
                issues.add(I18n.tr("error.directory_sync_validation_target_type_conflict", childRelativePath));
                continue;
            }
            validateDeleteSubtreeChildren(childRelativePath, childLocation, selectedDeleteSnapshots, issues);
        }
    }

    /**
     * A missing target is the expected case. This is also the case when its parent will be
     * created, because currentTargetItem then returns no item.
     */
    private static void validateNewTarget(DirectorySyncPlanRow row, FileItem currentTarget, List<String> issues) {
        if (currentTarget == null) {
            return;
        }
        // A target of the other kind, such as a file where a directory is to be created, is
        // reported as a type conflict, not as a change.
        if (currentTarget.directory() != createsDirectory(row.action())) {
            issues.add(I18n.tr("error.directory_sync_validation_target_type_conflict", row.relativePath()));
            return;
        }
        // A new target must not exist yet; one of the same type has appeared since the preview.
        issues.add(I18n.tr("error.directory_sync_validation_target_changed", row.relativePath()));
    }

    /**
     * The target of an update must still exist and still match the snapshot from the preview.
     */
    private static void validateUpdateTarget(
            DirectorySyncPlanRow row,
            FileItem currentTarget,
            DirectoryEntrySnapshot expectedTarget,
            List<String> issues
    ) {
        if (currentTarget == null) {
            issues.add(I18n.tr("error.directory_sync_validation_target_missing", row.relativePath()));
            return;
        }
        if (!matchesExpectedSnapshot(currentTarget, expectedTarget)) {
            issues.add(I18n.tr("error.directory_sync_validation_target_changed", row.relativePath()));
        }
    }

    /**
     * Returns null when any parent segment is missing or cannot be opened. Otherwise it returns
     * the listed entry whose name exactly equals the last path segment, or null if there is none.
     * Listing errors are not caught here.
     */
    private static FileItem currentItem(PanelLocation root, String relativePath) throws IOException {
        PanelLocation parent = existingParentLocation(root, relativePath);
        if (parent == null) {
            return null;
        }
        String leafName = leafName(relativePath);
        for (FileItem item : parent.provider().list(parent, true)) {
            if (item != null && leafName.equals(item.fileName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Has three outcomes: an issue message; no item and no issue when the parent chain is still to
     * be created or the leaf is absent; or the existing item. An empty issue string means no
     * issue.
     */
    private static TargetLookup currentTargetItem(PanelLocation root, String relativePath, Set<String> selectedDirectoryCreates) throws IOException {
        TargetParentLookup parentLookup = targetParentLocation(root, relativePath, selectedDirectoryCreates);
        if (parentLookup.issue() != null && !parentLookup.issue().isBlank()) {
            return new TargetLookup(null, parentLookup.issue());
        }
        // When the parent will be created, the target cannot exist yet, so it counts as absent
        // without listing anything.
        if (parentLookup.parentWillBeCreated()) {
            return new TargetLookup(null, "");
        }
        PanelLocation parent = parentLookup.location();
        if (parent == null) {
            return new TargetLookup(null, I18n.tr("error.directory_sync_validation_target_missing", relativePath));
        }
        String leafName = leafName(relativePath);
        for (FileItem item : parent.provider().list(parent, true)) {
            if (item != null && leafName.equals(item.fileName())) {
                return new TargetLookup(item, "");
            }
        }
        return new TargetLookup(null, "");
    }

    /**
     * Walks every segment except the last one. For "a/b/c.txt" it resolves "a" and then "a/b"; for
     * a single-segment path it returns the root itself.
     */
    private static PanelLocation existingParentLocation(PanelLocation root, String relativePath) throws IOException {
        if (root == null || root.provider() == null) {
            return null;
        }
        PanelLocation current = root;
        List<String> segments = pathSegments(relativePath);
        for (int index = 0; index < segments.size() - 1; index++) {
            EntryRef child = current.provider().findChild(current, segments.get(index));
            if (child == null) {
                return null;
            }
            PanelLocation childLocation = current.provider().locationForEntry(child);
            if (childLocation == null) {
                return null;
            }
            current = childLocation;
        }
        return current;
    }

    /**
     * Walks the target parents in the same way, but allows the chain to be missing if each missing
     * prefix is a selected directory create.
     */
    private static TargetParentLookup targetParentLocation(PanelLocation root, String relativePath, Set<String> selectedDirectoryCreates)
            throws IOException {
        if (root == null || root.provider() == null) {
            return new TargetParentLookup(null, false, I18n.tr("error.directory_sync_validation_target_missing", relativePath));
        }
        PanelLocation current = root;
        List<String> segments = pathSegments(relativePath);
        for (int index = 0; index < segments.size() - 1; index++) {
            String segment = segments.get(index);
            // The prefix that ends at this segment is used in the type-conflict message; at index
            // 0 of "a/b/c.txt" it is "a".
            String currentPath = pathPrefix(segments, index);
            EntryRef child = current.provider().findChild(current, segment);
            if (child == null) {
                // From the first missing segment to the parent, every prefix must be selected for
                // creation. For "a/b/c.txt" with "a" missing, both "a" and "a/b" must be selected;
                // if only "a/b" is missing, just "a/b" must be.
                for (int missingIndex = index; missingIndex < segments.size() - 1; missingIndex++) {
                    if (!selectedDirectoryCreates.contains(pathPrefix(segments, missingIndex))) {
                        return new TargetParentLookup(
                                null,
                                false,
                                I18n.tr("error.directory_sync_validation_parent_not_selected", relativePath)
                        );
                    }
                }
                return new TargetParentLookup(null, true, "");
            }
            PanelLocation childLocation = current.provider().locationForEntry(child);
            // The segment exists but cannot be opened as a location, so it is reported as a type
            // conflict at this prefix.
            if (childLocation == null) {
                return new TargetParentLookup(
                        null,
                        false,
                        I18n.tr("error.directory_sync_validation_target_type_conflict", currentPath)
                );
            }
            current = childLocation;
        }
        return new TargetParentLookup(current, false, "");
    }

    /**
     * Two nulls match, and exactly one null does not. The directory flags must agree. Directories
     * match whatever their size or time. Files need the same size and equal modification times,
     * and two null times count as equal.
     */
    private static boolean matchesExpectedSnapshot(FileItem currentItem, DirectoryEntrySnapshot expectedSnapshot) {
        if (currentItem == null || expectedSnapshot == null) {
            return currentItem == null && expectedSnapshot == null;
        }
        if (currentItem.directory() != expectedSnapshot.directory()) {
            return false;
        }
        if (currentItem.directory()) {
            return true;
        }
        return currentItem.sizeBytes() == expectedSnapshot.sizeBytes()
                && Objects.equals(currentItem.modifiedAt(), expectedSnapshot.modifiedAt());
    }

    /**
     * Has the same null and directory rules as above, but leaves the comparison of file size and
     * time to DirectoryCompareService.sameFileMetadata.
     */
    private static boolean matchesExpectedMirrorSnapshot(FileItem currentItem, DirectoryEntrySnapshot expectedSnapshot) {
        if (currentItem == null || expectedSnapshot == null) {
            return currentItem == null && expectedSnapshot == null;
        }
        if (currentItem.directory() != expectedSnapshot.directory()) {
            return false;
        }
        if (currentItem.directory()) {
            return true;
        }
        return DirectoryCompareService.sameFileMetadata(
                currentItem.sizeBytes(), currentItem.modifiedAt(),
                expectedSnapshot.sizeBytes(), expectedSnapshot.modifiedAt()
        );
    }

    /**
     * Relative paths of the selected directory creates, which targetParentLocation accepts in
     * place of parent directories that do not exist yet.
     */
    private static Set<String> selectedDirectoryCreates(List<DirectorySyncPlanRow> rows) {
        Set<String> directories = new LinkedHashSet<>();
        for (DirectorySyncPlanRow row : rows) {
            if (row != null && createsDirectory(row.action())) {
                directories.add(row.relativePath());
            }
        }
        return directories;
    }

    /**
     * Relative paths of every deletion row in the given list; rows with a null action are ignored.
     */
    private static Set<String> selectedDeleteRoots(List<DirectorySyncPlanRow> rows) {
        Set<String> roots = new LinkedHashSet<>();
        if (rows == null) {
            return roots;
        }
        for (DirectorySyncPlanRow row : rows) {
            if (row != null && row.action() != null && row.action().deletion()) {
                roots.add(row.relativePath());
            }
        }
        return roots;
    }

    /**
     * Snapshot of the side being deleted, keyed by relative path. Deletions without a snapshot are
     * left out, so their paths count as unexpected in subtree walks.
     */
    private static Map<String, DirectoryEntrySnapshot> selectedDeleteSnapshots(List<DirectorySyncPlanRow> rows) {
        Map<String, DirectoryEntrySnapshot> snapshots = new java.util.LinkedHashMap<>();
        for (DirectorySyncPlanRow row : rows) {
            if (row == null || row.action() == null || !row.action().deletion()) {
                continue;
            }
            DirectoryEntrySnapshot snapshot = deleteTargetSnapshot(row);
            if (snapshot != null) {
                snapshots.put(row.relativePath(), snapshot);
            }
        }
        return snapshots;
    }

    /**
     * The action names the side being written, so the source is the other side. For example,
     * COPY_FILE_TO_LEFT reads its source from the right snapshot.
     */
    private static DirectoryEntrySnapshot syncSourceSnapshot(DirectorySyncPlanRow row) {
        if (row == null || row.compareRow() == null || row.action() == null) {
            return null;
        }
        return switch (row.action()) {
            case COPY_FILE_TO_LEFT, CREATE_DIRECTORY_LEFT, UPDATE_LEFT -> row.compareRow().right();
            case COPY_FILE_TO_RIGHT, CREATE_DIRECTORY_RIGHT, UPDATE_RIGHT -> row.compareRow().left();
            default -> null;
        };
    }

    /**
     * The target is the side named by the action. Deletions and other actions give null.
     */
    private static DirectoryEntrySnapshot syncTargetSnapshot(DirectorySyncPlanRow row) {
        if (row == null || row.compareRow() == null || row.action() == null) {
            return null;
        }
        return switch (row.action()) {
            case COPY_FILE_TO_LEFT, CREATE_DIRECTORY_LEFT, UPDATE_LEFT -> row.compareRow().left();
            case COPY_FILE_TO_RIGHT, CREATE_DIRECTORY_RIGHT, UPDATE_RIGHT -> row.compareRow().right();
            default -> null;
        };
    }

    /**
     * The side named by a delete action is the one whose snapshot must still match. Any other
     * action gives null.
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

    /**
     * With RIGHT_TO_LEFT the source is the right side; any other direction makes the left side the
     * source. A row with no action gives null even though the action is not otherwise used here.
     */
    private static DirectoryEntrySnapshot mirrorSnapshot(DirectorySyncPlanRow row, DirectorySyncDirection direction, boolean sourceSide) {
        if (row == null || row.compareRow() == null || row.action() == null) {
            return null;
        }
        boolean rightToLeft = direction == DirectorySyncDirection.RIGHT_TO_LEFT;
        if (sourceSide) {
            return rightToLeft ? row.compareRow().right() : row.compareRow().left();
        }
        return rightToLeft ? row.compareRow().left() : row.compareRow().right();
    }

    private static boolean createsDirectory(DirectorySyncAction action) {
        return action == DirectorySyncAction.CREATE_DIRECTORY_LEFT
                || action == DirectorySyncAction.CREATE_DIRECTORY_RIGHT;
    }

    /**
     * Splits on "/" and drops blank segments, so "a//b/" gives [a, b]. A null or blank path gives
     * an empty list.
     */
    private static List<String> pathSegments(String relativePath) {
        if (relativePath == null || relativePath.isBlank()) {
            return List.of();
        }
        return java.util.Arrays.stream(relativePath.split("/"))
                .filter(segment -> !segment.isBlank())
                .toList();
    }

    /**
     * An empty path has no leaf name, so it throws an IOException, which propagates out of
     * validate.
     */
    private static String leafName(String relativePath) throws IOException {
        List<String> segments = pathSegments(relativePath);
        if (segments.isEmpty()) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        return segments.get(segments.size() - 1);
    }

    /**
     * Joins the segments up to and including the given index; for [a, b, c] and index 1 this gives
     * "a/b".
     */
    private static String pathPrefix(List<String> segments, int endIndexInclusive) {
        return String.join("/", segments.subList(0, endIndexInclusive + 1));
    }

    /**
     * True only for a strict ancestor that is followed by "/". Root "docs" covers "docs/x" but
     * neither "docs2/x" nor "docs" itself.
     */
    private static boolean hasDeleteAncestor(String relativePath, Set<String> deleteRoots) {
        if (relativePath == null || relativePath.isBlank() || deleteRoots == null || deleteRoots.isEmpty()) {
            return false;
        }
        return deleteRoots.stream()
                .anyMatch(root -> root != null
                        && !root.equals(relativePath)
                        && relativePath.startsWith(root + "/"));
    }

    /**
     * Under the root, whose relative path is blank, the child's path is its bare name. A null name
     * becomes empty.
     */
    private static String childPath(String parentRelativePath, String childName) {
        String safeChildName = childName == null ? "" : childName;
        return parentRelativePath == null || parentRelativePath.isBlank() ? safeChildName : parentRelativePath + "/" + safeChildName;
    }

    /**
     * Shows "/" in messages instead of an empty path for the root.
     */
    private static String pathOrRoot(String relativePath) {
        return relativePath == null || relativePath.isBlank() ? "/" : relativePath;
    }

    /**
     * With 11 issues, the summary has the first 8 lines and then one line reporting the remaining
     * 3.
     */
    private static String issueSummary(List<String> issues) {
        if (issues.size() <= MAX_REPORTED_ISSUES) {
            return String.join("\n", issues);
        }
        List<String> visibleIssues = new ArrayList<>(issues.subList(0, MAX_REPORTED_ISSUES));
        visibleIssues.add(I18n.tr("error.directory_sync_validation_more_issues", issues.size() - MAX_REPORTED_ISSUES));
        return String.join("\n", visibleIssues);
    }

    /**
     * A null item with a blank issue means the target is absent; a non-blank issue means the
     * lookup failed.
     */
    private record TargetLookup(FileItem item, String issue) {
    }

    /**
     * A non-blank issue overrides the other fields. parentWillBeCreated means the location is null
     * because the missing chain will be created.
     */
    private record TargetParentLookup(PanelLocation location, boolean parentWillBeCreated, String issue) {
    }

    /**
     * The compare status is kept so that the mirror walk can avoid descending into directories
     * that were in a type conflict.
     */
    private record ExpectedMirrorEntry(DirectoryEntrySnapshot snapshot, DirectoryCompareStatus compareStatus) {
    }
}
