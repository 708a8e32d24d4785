/*
 * Holds the fields of a verified license payload. The compact constructor requires an edition,
 * turns null strings into trimmed empty text and copies entitlements into an unmodifiable set; the
 * two instants may stay null.
 */
package com.vd.tyrix.license;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;

public record VerifiedLicense(
    Edition edition,
    String licenseId,
    String customerName,
    String machineIdHash,
    Instant validFrom,
    Instant maintenanceUntil,
    Set<Entitlement> entitlements) {

  public VerifiedLicense {
    Objects.requireNonNull(edition, "edition");
    licenseId = licenseId == null ? "" : licenseId.trim();
    customerName = customerName == null ? "" : customerName.trim();
    machineIdHash = machineIdHash == null ? "" : machineIdHash.trim();
    entitlements = entitlements == null ? Set.of() : Set.copyOf(entitlements);
  }
}
