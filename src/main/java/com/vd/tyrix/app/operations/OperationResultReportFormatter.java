/*
 * Builds the plain-text report for a finished operation, with one line after another joined by the
 * system line separator. The header has the operation type, the status, and the source and target
 * paths when they are given. Then come the counts, with retryable and not-started lines only when
 * they apply, and a note when the operation was aborted. Optional sections follow: failures
 * grouped by kind, a numbered list of skipped items, and a numbered list of failures with each
 * one's kind, effect and message. Empty strings stand for absent values throughout.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.OperationFailure;
import com.vd.tyrix.operations.OperationFailureKind;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.OperationType;

import java.util.LinkedHashMap;
import java.util.Map;

final class OperationResultReportFormatter {

    private OperationResultReportFormatter() {
    }

    static String format(OperationResult result) {
        // The empty paths leave out the source and target lines, because the checks below skip
        // blank paths.
        return format(result, "", "");
    }

    static String format(OperationResult result, String sourcePath, String targetPath) {
        // A null result gives an empty report instead of throwing.
        if (result == null) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        appendLine(report, I18n.tr("dialog.operation_report_operation", operationLabel(result.type())));
        appendLine(report, I18n.tr("dialog.operation_report_status", statusLabel(result)));
        if (sourcePath != null && !sourcePath.isBlank()) {
            appendLine(report, I18n.tr("dialog.operation_source_label", sourcePath));
        }
        if (targetPath != null && !targetPath.isBlank()) {
            appendLine(report, I18n.tr("dialog.operation_target_label", targetPath));
        }
        // Empty lines separate the sections; the final trim removes any separator left at the very
        // end.
        appendLine(report, "");
        appendLine(report, I18n.tr("dialog.operation_report_total", result.totalItemCount()));
        appendLine(report, I18n.tr("dialog.operation_report_successful", result.processedCount()));
        appendLine(report, I18n.tr("dialog.operation_report_skipped", result.skippedCount()));
        appendLine(report, I18n.tr("dialog.operation_report_failed", result.failedCount()));
        // The retryable line appears only when there is at least one retry key, and it counts
        // those keys.
        if (!result.retrySourceKeys().isEmpty()) {
            appendLine(report, I18n.tr("dialog.operation_report_retryable", result.retrySourceKeys().size()));
        }
        // Derived from the counts and nonzero only for aborted operations; see notStartedCount.
        int notStartedCount = notStartedCount(result);
        if (notStartedCount > 0) {
            appendLine(report, I18n.tr("dialog.operation_report_not_started", notStartedCount));
        }
        if (result.aborted()) {
            appendLine(report, "");
            appendLine(report, I18n.tr("dialog.operation_report_aborted_note"));
        }
        appendFailureSummary(report, result);
        appendSkippedItems(report, result);
        appendFailures(report, result);
        return report.toString().trim();
    }

    private static void appendFailureSummary(StringBuilder report, OperationResult result) {
        if (result.failures().isEmpty()) {
            return;
        }
        // A LinkedHashMap keeps the kinds in the order they first appear among the failures, so
        // the summary follows the failure list.
        Map<OperationFailureKind, Integer> counts = new LinkedHashMap<>();
        for (OperationFailure failure : result.failures()) {
            // Null failures and failures without a kind are counted as UNKNOWN.
            OperationFailureKind kind = failure == null || failure.kind() == null
                    ? OperationFailureKind.UNKNOWN
                    : failure.kind();
            counts.merge(kind, 1, Integer::sum);
        }
        appendLine(report, "");
        appendLine(report, I18n.tr("dialog.operation_report_failure_summary_section"));
        for (Map.Entry<OperationFailureKind, Integer> entry : counts.entrySet()) {
            appendLine(report, " - " + I18n.tr(
                    "dialog.operation_report_failure_summary_line",
                    failureKindLabel(entry.getKey()), entry.getValue()));
        }
    }

    private static void appendSkippedItems(StringBuilder report, OperationResult result) {
        if (result.skippedItems().isEmpty()) {
            return;
        }
        appendLine(report, "");
        appendLine(report, I18n.tr("dialog.operation_report_skipped_section"));
        int index = 1;
        for (String skippedItem : result.skippedItems()) {
            // Numbered from 1 in list order; null or blank entries print as a dash.
            appendLine(report, index + ". " + valueOrDash(skippedItem));
            index++;
        }
    }

    private static void appendFailures(StringBuilder report, OperationResult result) {
        if (result.failures().isEmpty()) {
            return;
        }
        appendLine(report, "");
        appendLine(report, I18n.tr("dialog.operation_report_failed_section"));
        int index = 1;
        for (OperationFailure failure : result.failures()) {
            appendLine(report, index + ". " + valueOrDash(failure.pathLabel()));
            // The detail lines are indented by three spaces under their numbered path line.
            appendLine(report, "   " + I18n.tr(
                    "dialog.operation_report_failure_type",
                    failureKindLabel(failure.kind())));
            appendLine(report, "   " + I18n.tr(
                    "dialog.operation_report_failure_effect",
                    I18n.tr(failure.abortsOperation()
                            ? "dialog.operation_report_failure_effect_aborted"
                            : "dialog.operation_report_failure_effect_continued")));
            appendLine(report, "   " + I18n.tr(
                    "dialog.operation_report_failure_message",
                    valueOrDash(failure.message())));
            index++;
        }
    }

    /**
     * Example: total 10, processed 4, skipped 1 and failed 1 gives 4 not started. Without an abort
     * the result is 0, and it is never negative.
     */
    private static int notStartedCount(OperationResult result) {
        if (!result.aborted()) {
            return 0;
        }
        return Math.max(0, result.totalItemCount()
                - result.processedCount()
                - result.skippedCount()
                - result.failedCount());
    }

    /**
     * Aborted takes precedence over full failure; any other result is reported as finished with
     * issues.
     */
    private static String statusLabel(OperationResult result) {
        if (result.aborted()) {
            return I18n.tr("dialog.operation_report_status_aborted");
        }
        if (result.isFullFailure()) {
            return I18n.tr("dialog.operation_report_status_failed");
        }
        return I18n.tr("dialog.operation_report_status_with_issues");
    }

    private static String operationLabel(OperationType type) {
        // The switch covers every listed operation type; a null type makes it throw
        // NullPointerException.
        return switch (type) {
            case COPY -> I18n.tr("dialog.operation_report_operation_copy");
            case MOVE -> I18n.tr("dialog.operation_report_operation_move");
            case DELETE -> I18n.tr("dialog.operation_report_operation_delete");
            case RESTORE -> I18n.tr("dialog.operation_report_operation_restore");
            case SYNC -> I18n.tr("dialog.operation_report_operation_sync");
            case TIMESTAMP -> I18n.tr("dialog.operation_report_operation_timestamp");
        };
    }

    static String failureKindLabel(OperationFailureKind kind) {
        // Null is treated as UNKNOWN, so this switch never sees a null value.
        OperationFailureKind safeKind = kind == null ? OperationFailureKind.UNKNOWN : kind;
        return switch (safeKind) {
            case ITEM -> I18n.tr("dialog.operation_failure_kind_item");
            case NOT_FOUND -> I18n.tr("dialog.operation_failure_kind_not_found");
            case ACCESS_DENIED -> I18n.tr("dialog.operation_failure_kind_access_denied");
            case NO_SPACE -> I18n.tr("dialog.operation_failure_kind_no_space");
            case TARGET_BUSY -> I18n.tr("dialog.operation_failure_kind_target_busy");
            case CONFLICT -> I18n.tr("dialog.operation_failure_kind_conflict");
            case INTEGRITY -> I18n.tr("dialog.operation_failure_kind_integrity");
            case AUTHENTICATION -> I18n.tr("dialog.operation_failure_kind_authentication");
            case CONNECTION -> I18n.tr("dialog.operation_failure_kind_connection");
            case PROVIDER_UNAVAILABLE -> I18n.tr("dialog.operation_failure_kind_provider_unavailable");
            case UNKNOWN -> I18n.tr("dialog.operation_failure_kind_unknown");
        };
    }

    private static String valueOrDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    private static void appendLine(StringBuilder report, String line) {
        // A separator goes before every line except the first, so the report never starts with
        // one. A null line adds nothing but its separator.
        if (report.length() > 0) {
            report.append(System.lineSeparator());
        }
        report.append(line == null ? "" : line);
    }
}
