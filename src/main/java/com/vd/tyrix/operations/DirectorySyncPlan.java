/*
 * Holds a synchronization preview: its direction and mode, the two panel roots, the rows to show
 * and run, and a validation list that may hold more rows. The shorter constructors fill in
 * defaults: the validation rows are the same as the rows, and mirror snapshot validation is on
 * only in mirror mode. The compact constructor replaces nulls and copies both lists. summary()
 * tallies the shown rows by their action flags.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.vfs.PanelLocation;

import java.util.List;
import java.util.Objects;

/**
 * Immutable folder-synchronization preview plan.
 */
public record DirectorySyncPlan(
        DirectorySyncDirection direction,
        DirectorySyncMode mode,
        PanelLocation leftRoot,
        PanelLocation rightRoot,
        List<DirectorySyncPlanRow> rows,
        List<DirectorySyncPlanRow> validationRows,
        boolean mirrorSnapshotValidation
) {
    public DirectorySyncPlan(DirectorySyncDirection direction, List<DirectorySyncPlanRow> rows) {
        this(direction, DirectorySyncMode.UPDATE, null, null, rows, rows);
    }

    public DirectorySyncPlan(
            DirectorySyncDirection direction,
            PanelLocation leftRoot,
            PanelLocation rightRoot,
            List<DirectorySyncPlanRow> rows
    ) {
        this(direction, DirectorySyncMode.UPDATE, leftRoot, rightRoot, rows, rows);
    }

    public DirectorySyncPlan(
            DirectorySyncDirection direction,
            DirectorySyncMode mode,
            PanelLocation leftRoot,
            PanelLocation rightRoot,
            List<DirectorySyncPlanRow> rows
    ) {
        this(direction, mode, leftRoot, rightRoot, rows, rows);
    }

    public DirectorySyncPlan(
            DirectorySyncDirection direction,
            DirectorySyncMode mode,
            PanelLocation leftRoot,
            PanelLocation rightRoot,
            List<DirectorySyncPlanRow> rows,
            List<DirectorySyncPlanRow> validationRows
    ) {
        // Mirror snapshot validation follows the mode unless the canonical constructor is called
        // directly with another value.
        this(direction, mode, leftRoot, rightRoot, rows, validationRows, mode == DirectorySyncMode.MIRROR);
    }

    public DirectorySyncPlan {
        Objects.requireNonNull(direction, "direction");
        mode = mode == null ? DirectorySyncMode.UPDATE : mode;
        rows = rows == null ? List.of() : List.copyOf(rows);
        // Rows has already been replaced by its immutable copy here, so a null validation list
        // makes both components share that one list.
        validationRows = validationRows == null ? rows : List.copyOf(validationRows);
    }

    /**
     * RIGHT_TO_LEFT makes the right panel the source, and any other direction makes the left panel
     * the source; targetRoot picks the opposite panel.
     */
    public PanelLocation sourceRoot() {
        return direction == DirectorySyncDirection.RIGHT_TO_LEFT ? rightRoot : leftRoot;
    }

    public PanelLocation targetRoot() {
        return direction == DirectorySyncDirection.RIGHT_TO_LEFT ? leftRoot : rightRoot;
    }

    /**
     * Counts rows only, never validationRows. List.copyOf rejects null elements, so no row is
     * null. One action can raise several counters: DELETE_LEFT adds one to changes and one to
     * deletions, while CONFLICT adds only to conflicts.
     */
    public DirectorySyncPlanSummary summary() {
        int changes = 0;
        int skipped = 0;
        int conflicts = 0;
        int inaccessible = 0;
        int deletions = 0;
        for (DirectorySyncPlanRow row : rows) {
            DirectorySyncAction action = row.action();
            if (action.plannedChange()) {
                changes++;
            }
            if (action.deletion()) {
                deletions++;
            }
            if (action.skipped()) {
                skipped++;
            }
            if (action.conflict()) {
                conflicts++;
            }
            if (action.inaccessible()) {
                inaccessible++;
            }
        }
        return new DirectorySyncPlanSummary(rows.size(), changes, skipped, conflicts, inaccessible, deletions);
    }
}
