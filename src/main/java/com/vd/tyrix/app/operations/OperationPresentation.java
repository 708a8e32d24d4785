/*
 * Bundles the translated texts and log action for one kind of file operation: a dialog title, an
 * in-progress status line, an error title, and the OperationLogAction that OperationLogMapper
 * records. forType builds a new instance on each call and translates the texts through I18n at
 * that moment.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationType;

public record OperationPresentation(
        OperationType type,
        String dialogTitle,
        String inProgressStatus,
        String errorTitle,
        OperationLogAction logAction
) {
    /**
     * Maps copy, move, delete, restore, sync and timestamp to the log action of the same name.
     * Delete takes its title from the confirm-dialog key, and restore uses the trash keys. With no
     * default branch, this switch expression compiles only because it names every OperationType
     * constant. A null type makes the switch throw NullPointerException.
     */
    public static OperationPresentation forType(OperationType type) {
        return switch (type) {
            case COPY -> new OperationPresentation(
                    OperationType.COPY,
                    I18n.tr("dialog.copy_title"),
                    I18n.tr("status.copy_in_progress"),
                    I18n.tr("dialog.copy_error"),
                    OperationLogAction.COPY
            );
            case MOVE -> new OperationPresentation(
                    OperationType.MOVE,
                    I18n.tr("dialog.move_title"),
                    I18n.tr("status.move_in_progress"),
                    I18n.tr("dialog.move_error"),
                    OperationLogAction.MOVE
            );
            case DELETE -> new OperationPresentation(
                    OperationType.DELETE,
                    I18n.tr("dialog.delete_confirm_title"),
                    I18n.tr("status.delete_in_progress"),
                    I18n.tr("dialog.delete_error"),
                    OperationLogAction.DELETE
            );
            case RESTORE -> new OperationPresentation(
                    OperationType.RESTORE,
                    I18n.tr("dialog.trash_restore_title"),
                    I18n.tr("status.restore_in_progress"),
                    I18n.tr("dialog.trash_restore_error"),
                    OperationLogAction.RESTORE
            );
            case SYNC -> new OperationPresentation(
                    OperationType.SYNC,
                    I18n.tr("dialog.sync_title"),
                    I18n.tr("status.sync_in_progress"),
                    I18n.tr("dialog.sync_error"),
                    OperationLogAction.SYNC
            );
            case TIMESTAMP -> new OperationPresentation(
                    OperationType.TIMESTAMP,
                    I18n.tr("dialog.timestamp_title"),
                    I18n.tr("status.timestamp_in_progress"),
                    I18n.tr("dialog.timestamp_error"),
                    OperationLogAction.TIMESTAMP
            );
        };
    }
}
