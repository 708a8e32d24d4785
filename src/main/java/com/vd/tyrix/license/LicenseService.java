/*
 * Exposes license snapshots. canUse checks the snapshot returned by current(), so it reflects the
 * current state without triggering any refresh.
 */
package com.vd.tyrix.license;

public interface LicenseService {
    LicenseSnapshot current();

    LicenseSnapshot refresh();

    LicenseSnapshot refreshOnlineStatus();

    LicenseSnapshot registerLicenseToken(String token);

    LicenseSnapshot clearLicenseToken();

    default boolean canUse(Entitlement entitlement) {
        return current().canUse(entitlement);
    }
}
