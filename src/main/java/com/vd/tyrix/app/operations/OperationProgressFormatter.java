/*
 * Turns an operation progress snapshot into localized one-line text for the progress dialog's byte
 * label and for the activity log. The dialog text always includes processed and total bytes. For
 * copy, move and sync, it adds the speed, and when the remaining time can be worked out, the
 * estimated time too. The activity text prefers a byte percentage, falls back to an item
 * percentage, and adds the speed when there is one.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationProgress;
import com.vd.tyrix.operations.OperationType;
import com.vd.tyrix.ui.table.FileFormatters;

/**
 * Builds progress-byte text for the operation dialog and activity log.
 */
public final class OperationProgressFormatter {

    private OperationProgressFormatter() {
    }

    public static String dialogByteProgressText(OperationProgress progress) {
        // With no snapshot, it shows zero of zero; the dialog uses this as the byte label's first
        // text.
        if (progress == null) {
            return I18n.tr(
                    "dialog.operation_bytes_progress",
                    FileFormatters.formatSize(0L), FileFormatters.formatSize(0L));
        }

        String byteProgress = I18n.tr(
                "dialog.operation_bytes_progress",
                FileFormatters.formatSize(progress.processedBytes()),
                FileFormatters.formatSize(progress.totalBytes()));
        // Speed only appears for copy, move and sync, and an estimated time is only tried when
        // there is a speed.
        String speed = transferSpeedText(progress);
        if (speed == null) {
            return byteProgress;
        }
        String eta = etaText(progress);
        if (eta == null) {
            return I18n.tr("dialog.operation_bytes_progress_with_speed", byteProgress, speed);
        }
        return I18n.tr("dialog.operation_bytes_progress_with_speed_eta", byteProgress, speed, eta);
    }

    public static String activityProgressText(OperationProgress progress) {
        if (progress == null) {
            // The log gets null rather than text when there is no snapshot, and also when there is
            // neither a percentage nor a speed.
            return null;
        }
        String percent = byteOrItemPercentText(progress);
        String speed = transferSpeedText(progress);
        if (percent == null) {
            return speed;
        }
        if (speed == null) {
            return percent;
        }
        return I18n.tr("activity.operation_progress_with_speed", percent, speed);
    }

    private static String byteOrItemPercentText(OperationProgress progress) {
        if (progress.totalBytes() > 0L) {
            return percentText(progress.processedBytes(), progress.totalBytes());
        }
        if (progress.totalItems() > 0) {
            return percentText(progress.processedItems(), progress.totalItems());
        }
        return null;
    }

    private static String transferSpeedText(OperationProgress progress) {
        if (!isTransferOperation(progress)) {
            return null;
        }
        String speed = FileFormatters.formatTransferSpeed(progress.bytesPerSecond());
        // A blank formatted speed counts as no speed, so no empty speed part is added.
        return speed.isBlank() ? null : speed;
    }

    private static boolean isTransferOperation(OperationProgress progress) {
        OperationType type = progress == null ? null : progress.type();
        return type == OperationType.COPY || type == OperationType.MOVE || type == OperationType.SYNC;
    }

    private static String etaText(OperationProgress progress) {
        // An estimate needs both a byte total and a positive rate; without them it is null, as it
        // is when nothing remains.
        if (progress.totalBytes() <= 0L || progress.bytesPerSecond() <= 0L) {
            return null;
        }
        long remaining = Math.max(0L, progress.totalBytes() - progress.processedBytes());
        if (remaining <= 0L) {
            return null;
        }
        // The seconds are rounded up and are at least 1. Example: 250 bytes left at 100 bytes per
        // second gives 3 seconds.
        long seconds = Math.max(1L, (long) Math.ceil(remaining / (double) progress.bytesPerSecond()));
        // Below 90 seconds the time is given in seconds, otherwise in rounded-up minutes; for
        // example, 150 seconds becomes 3 minutes.
        if (seconds < 90L) {
            return I18n.tr("dialog.operation_eta_seconds", seconds);
        }
        long minutes = Math.max(1L, (long) Math.ceil(seconds / 60.0));
        return I18n.tr("dialog.operation_eta_minutes", minutes);
    }

    private static String percentText(long value, long total) {
        if (total <= 0L) {
            return null;
        }
        long clamped = Math.max(0L, Math.min(value, total));
        // Rounds down, so the text reaches 100% only when the value equals the total. Example: 999
        // of 1000 gives 99%.
        int percent = (int) Math.floor(clamped * 100.0 / total);
        return Math.max(0, Math.min(100, percent)) + "%";
    }
}
