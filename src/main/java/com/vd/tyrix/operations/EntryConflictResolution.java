package com.vd.tyrix.operations;

/**
 * The answer to one conflict. targetName is used by RENAME only; applyToAll asks the resolver to
 * give the same answer to the following conflicts.
 */
public record EntryConflictResolution(ConflictStrategy strategy, String targetName, boolean applyToAll) {
}
