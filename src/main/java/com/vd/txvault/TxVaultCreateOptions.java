/*
 * Holds the settings for a new container. Its compact constructor fills defaults for missing modes
 * and KDF parameters and rejects size and security mode combinations that cannot be created.
 */
package com.vd.txvault;

import java.util.Arrays;
import java.util.Objects;

/**
 * Options used to create a new TxVault container.
 */
public record TxVaultCreateOptions(
    TxVaultSecurityMode securityMode,
    TxVaultSizeMode sizeMode,
    long fixedOuterSize,
    TxVaultCredentials credentials,
    TxVaultKdfParameters kdfParameters
) {
    /**
     * Validates and normalizes create options.
     */
    public TxVaultCreateOptions {
        securityMode = securityMode == null ? TxVaultSecurityMode.BASIC : securityMode;
        // The size mode is defaulted before the size check below, so a null size mode is treated
        // as VARIABLE and its fixedOuterSize is not checked.
        sizeMode = sizeMode == null ? TxVaultSizeMode.VARIABLE : sizeMode;
        credentials = Objects.requireNonNull(credentials, "credentials");
        kdfParameters = kdfParameters == null ? TxVaultKdfParameters.minimum() : kdfParameters;
        if (sizeMode == TxVaultSizeMode.FIXED && fixedOuterSize < TxVaultStore.minimumFixedOuterSize()) {
            throw new IllegalArgumentException("Fixed TxVault size is too small.");
        }

        // keyfileCopy returns a fresh array, so this copy is zeroed in finally whether or not
        // validation throws.
        byte[] keyfile = credentials.keyfileCopy();
        try {
            if (securityMode == TxVaultSecurityMode.SUPER_SECURE && (keyfile == null || keyfile.length == 0)) {
                throw new IllegalArgumentException("Super-secure TxVault mode requires a keyfile.");
            }
            // A non-null keyfile is rejected here even when empty, while SUPER_SECURE rejects both
            // a null and an empty keyfile.
            if (securityMode == TxVaultSecurityMode.BASIC && keyfile != null) {
                throw new IllegalArgumentException("Basic TxVault mode does not accept a keyfile.");
            }
        } finally {
            if (keyfile != null) {
                Arrays.fill(keyfile, (byte) 0);
            }
        }
    }

    /**
     * Creates basic-mode options with a variable-size container.
     *
     * @param password password characters
     * @return basic variable-size options
     */
    public static TxVaultCreateOptions basic(char[] password) {
        // The zero fixed size is ignored because the size mode is VARIABLE.
        return new TxVaultCreateOptions(
            TxVaultSecurityMode.BASIC,
            TxVaultSizeMode.VARIABLE,
            0L,
            TxVaultCredentials.basic(password),
            TxVaultKdfParameters.minimum()
        );
    }
}
