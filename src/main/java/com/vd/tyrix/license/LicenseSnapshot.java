/*
 * Holds an immutable view of the license state. The compact constructor requires a state, defaults
 * edition to NONE, trims the text fields to non-null values, and copies the entitlement set. The
 * trial and maintenance instants may stay null.
 */
package com.vd.tyrix.license;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;

public record LicenseSnapshot(
        LicenseState state,
        Edition edition,
        Instant trialStartedAt,
        Instant trialExpiresAt,
        String licenseId,
        String customerName,
        Instant maintenanceUntil,
        Set<Entitlement> entitlements,
        String message
) {
    public LicenseSnapshot {
        Objects.requireNonNull(state, "state");
        edition = edition == null ? Edition.NONE : edition;
        licenseId = licenseId == null ? "" : licenseId.trim();
        customerName = customerName == null ? "" : customerName.trim();
        // Set.copyOf returns an unmodifiable copy and throws on null elements, so later changes to
        // the caller's set do not show here.
        entitlements = entitlements == null ? Set.of() : Set.copyOf(entitlements);
        message = message == null ? "" : message.trim();
    }

    public static LicenseSnapshot unregistered() {
        // An unregistered snapshot grants only basic file management.
        return new LicenseSnapshot(
                LicenseState.UNREGISTERED,
                Edition.NONE,
                null,
                null,
                "",
                "",
                null,
                Set.of(Entitlement.BASIC_FILE_MANAGEMENT),
                "");
    }

    public boolean canUse(Entitlement entitlement) {
        // The null check is needed because immutable sets throw NullPointerException from
        // contains(null). With it, a null entitlement simply returns false.
        return entitlement != null && entitlements.contains(entitlement);
    }

    public boolean enterprise() {
        // The result depends on the edition alone, not on the state.
        return edition == Edition.ENTERPRISE;
    }
}
