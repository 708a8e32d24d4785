/*
 * Stores the latest license status record. load returns an Optional, so implementations can report
 * that nothing is stored.
 */
package com.vd.tyrix.license;

import java.util.Optional;

public interface LicenseStatusStore {
    Optional<LicenseStatusRecord> loadLicenseStatus();

    void saveLicenseStatus(LicenseStatusRecord record);

    void clearLicenseStatus();
}
