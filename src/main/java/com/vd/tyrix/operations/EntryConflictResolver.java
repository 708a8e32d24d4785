package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

/**
 * Decides what happens when an operation meets an existing target. A null answer counts as CANCEL.
 */
@FunctionalInterface
public interface EntryConflictResolver {
    EntryConflictResolution resolve(OperationType type, String sourceLabel, String targetLabel, String suggestedTargetName);

    /**
     * The items let a resolver offer more, such as comparing the two files. By default they are
     * not used.
     */
    default EntryConflictResolution resolve(
        OperationType type,
        FileItem sourceItem,
        FileItem targetItem,
        String sourceLabel,
        String targetLabel,
        String suggestedTargetName
    ) {
        return resolve(type, sourceLabel, targetLabel, suggestedTargetName);
    }
}
