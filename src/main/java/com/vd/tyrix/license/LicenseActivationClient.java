/*
 * Defines how an activation key and request are exchanged for a license token. available()
 * defaults to true. notConfigured() returns an implementation that reports false and throws an
 * IOException from every activate call.
 */
package com.vd.tyrix.license;

import java.io.IOException;

public interface LicenseActivationClient {
    default boolean available() {
        return true;
    }

    /**
     * Returns the license token or throws IOException. InterruptedException covers implementations
     * that block on I/O.
     */
    String activate(String activationKey, LicenseActivationRequest activationRequest)
            throws IOException, InterruptedException;

    static LicenseActivationClient notConfigured() {
        return new LicenseActivationClient() {
            @Override
            public boolean available() {
                return false;
            }

            @Override
            public String activate(String activationKey, LicenseActivationRequest activationRequest) throws IOException {
                throw new IOException(LicenseMessages.tr("activation_not_configured"));
            }
        };
    }
}
