/*
 * Holds the outcome of one server status check. A null status becomes UNKNOWN, and checkedAt must
 * be non-null. toRecord adds a license id to make a LicenseStatusRecord, which trims that id.
 */
package com.vd.tyrix.license;

import java.time.Instant;
import java.util.Objects;

public record LicenseStatusCheckResult(
        LicenseServerStatus status,
        Instant checkedAt,
        Instant nextCheckAfter,
        Instant offlineGraceUntil
) {
    public LicenseStatusCheckResult {
        status = status == null ? LicenseServerStatus.UNKNOWN : status;
        Objects.requireNonNull(checkedAt, "checkedAt");
    }

    public LicenseStatusRecord toRecord(String licenseId) {
        return new LicenseStatusRecord(licenseId, status, checkedAt, nextCheckAfter, offlineGraceUntil);
    }
}
