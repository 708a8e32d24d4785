/*
 * Holds one immutable row of the operation log: when it happened, which provider, which action and
 * outcome, the source and target, a message, an optional details reference and an optional report
 * text. The compact constructor replaces every null with a default, so later string calls need no
 * null checks. The shorter constructors fill the last one or two fields with empty strings. The
 * matches methods let a caller filter a list of entries by provider, outcome and free text.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.ui.table.FileFormatters;

import java.time.Instant;
import java.util.Locale;

public record OperationLogEntry(
        Instant timestamp,
        String providerId,
        OperationLogAction action,
        OperationLogOutcome outcome,
        String source,
        String target,
        String message,
        String detailsRef,
        String reportText
) {
    /**
     * Provider id stored whenever the given id is null or blank.
     */
    public static final String PROVIDER_APP = "app";
    /**
     * Provider id for entries spanning more than one provider; OperationMetadataResolver returns
     * it, this record only defines it.
     */
    public static final String PROVIDER_MIXED = "mixed";

    public OperationLogEntry(
            Instant timestamp,
            String providerId,
            OperationLogAction action,
            OperationLogOutcome outcome,
            String source,
            String target,
            String message
    ) {
        this(timestamp, providerId, action, outcome, source, target, message, "", "");
    }

    public OperationLogEntry(
            Instant timestamp,
            String providerId,
            OperationLogAction action,
            OperationLogOutcome outcome,
            String source,
            String target,
            String message,
            String detailsRef
    ) {
        this(timestamp, providerId, action, outcome, source, target, message, detailsRef, "");
    }

    /**
     * A null timestamp becomes the current instant, a null action OPEN and a null outcome INFO.
     * The provider id is trimmed and lower-cased, so " Local " is stored as "local".
     */
    public OperationLogEntry {
        timestamp = timestamp == null ? Instant.now() : timestamp;
        providerId = normalizeProviderId(providerId);
        action = action == null ? OperationLogAction.OPEN : action;
        outcome = outcome == null ? OperationLogOutcome.INFO : outcome;
        source = source == null ? "" : source;
        target = target == null ? "" : target;
        message = message == null ? "" : message;
        detailsRef = detailsRef == null ? "" : detailsRef;
        reportText = reportText == null ? "" : reportText;
    }

    /**
     * A null or blank filter matches every entry; otherwise the comparison ignores case, which
     * fits the lower-cased stored id.
     */
    public boolean matchesProvider(String filterProviderId) {
        return filterProviderId == null
                || filterProviderId.isBlank()
                || providerId.equalsIgnoreCase(filterProviderId);
    }

    public boolean matchesOutcome(OperationLogOutcome filterOutcome) {
        return filterOutcome == null || outcome == filterOutcome;
    }

    /**
     * The filter is lower-cased with Locale.ROOT and tested as a substring of the formatted and
     * ISO timestamps, the provider id, the action and outcome names and labels, source, target,
     * message and report text. The details reference is not searched. For example, "fail" matches
     * every FAILURE entry through outcome.name().
     */
    public boolean matchesText(String filterText) {
        if (filterText == null || filterText.isBlank()) {
            return true;
        }
        String normalized = filterText.toLowerCase(Locale.ROOT);
        return FileFormatters.formatTimestamp(timestamp).toLowerCase(Locale.ROOT).contains(normalized)
                || timestamp.toString().toLowerCase(Locale.ROOT).contains(normalized)
                || providerId.toLowerCase(Locale.ROOT).contains(normalized)
                || action.name().toLowerCase(Locale.ROOT).contains(normalized)
                || action.label().toLowerCase(Locale.ROOT).contains(normalized)
                || outcome.name().toLowerCase(Locale.ROOT).contains(normalized)
                || outcome.label().toLowerCase(Locale.ROOT).contains(normalized)
                || source.toLowerCase(Locale.ROOT).contains(normalized)
                || target.toLowerCase(Locale.ROOT).contains(normalized)
                || message.toLowerCase(Locale.ROOT).contains(normalized)
                || reportText.toLowerCase(Locale.ROOT).contains(normalized);
    }

    private static String normalizeProviderId(String providerId) {
        if (providerId == null || providerId.isBlank()) {
            return PROVIDER_APP;
        }
        return providerId.trim().toLowerCase(Locale.ROOT);
    }

    public boolean hasDetailsRef() {
        return !detailsRef.isBlank();
    }

    public boolean hasReport() {
        return !reportText.isBlank();
    }
}
