/*
 * Which side of a conflict to take: ours or theirs.
 */
package com.vd.tyrix.git;

public enum GitConflictSide {
    OURS,
    THEIRS
}
