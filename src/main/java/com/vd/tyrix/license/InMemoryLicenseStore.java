/*
 * Keeps a license token and the latest status record in two fields. Because it implements both
 * store interfaces, one instance can serve as both. The token is never null, while the status may
 * be null and is returned wrapped in an Optional.
 */
package com.vd.tyrix.license;

import java.util.Optional;

public final class InMemoryLicenseStore implements LicenseStore, LicenseStatusStore {
    private String token;
    private LicenseStatusRecord status;

    public InMemoryLicenseStore() {
        this("");
    }

    public InMemoryLicenseStore(String token) {
        // A null token is stored as "", so loadLicenseToken never returns null.
        this.token = token == null ? "" : token;
    }

    @Override
    public String loadLicenseToken() {
        return token;
    }

    @Override
    public void saveLicenseToken(String token) {
        this.token = token == null ? "" : token;
    }

    @Override
    public void clearLicenseToken() {
        token = "";
    }

    @Override
    public Optional<LicenseStatusRecord> loadLicenseStatus() {
        return Optional.ofNullable(status);
    }

    @Override
    public void saveLicenseStatus(LicenseStatusRecord status) {
        // Saving null has the same effect as clearLicenseStatus: loadLicenseStatus then returns
        // empty.
        this.status = status;
    }

    @Override
    public void clearLicenseStatus() {
        status = null;
    }
}
