/*
 * Defines the server status check. configured() defaults to true. notConfigured() returns a client
 * that reports false and throws an IOException from every check.
 */
package com.vd.tyrix.license;

import java.io.IOException;

public interface LicenseStatusClient {
    LicenseStatusCheckResult check(LicenseStatusRequest request) throws IOException, InterruptedException;

    default boolean configured() {
        return true;
    }

    static LicenseStatusClient notConfigured() {
        return new LicenseStatusClient() {
            @Override
            public LicenseStatusCheckResult check(LicenseStatusRequest request) throws IOException {
                throw new IOException(LicenseMessages.tr("status_not_configured"));
            }

            @Override
            public boolean configured() {
                return false;
            }
        };
    }
}
