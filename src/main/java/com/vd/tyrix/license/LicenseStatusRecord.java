/*
 * Holds a stored status check linked to a license id. The id is trimmed and never null, and a null
 * status becomes UNKNOWN.
 */
package com.vd.tyrix.license;

import java.time.Instant;

public record LicenseStatusRecord(
        String licenseId,
        LicenseServerStatus status,
        Instant checkedAt,
        Instant nextCheckAfter,
        Instant offlineGraceUntil
) {
    public LicenseStatusRecord {
        licenseId = licenseId == null ? "" : licenseId.trim();
        status = status == null ? LicenseServerStatus.UNKNOWN : status;
    }

    public boolean belongsTo(String otherLicenseId) {
        // A record with a blank id matches nothing, not even a blank argument. The argument is
        // trimmed, so " L1 " matches a record whose id is "L1".
        return !licenseId.isBlank() && licenseId.equals(otherLicenseId == null ? "" : otherLicenseId.trim());
    }
}
