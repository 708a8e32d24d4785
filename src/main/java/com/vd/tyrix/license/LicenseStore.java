/*
 * Stores a single license token string with load, save and clear operations.
 */
package com.vd.tyrix.license;

public interface LicenseStore {
    String loadLicenseToken();

    void saveLicenseToken(String licenseToken);

    void clearLicenseToken();
}
