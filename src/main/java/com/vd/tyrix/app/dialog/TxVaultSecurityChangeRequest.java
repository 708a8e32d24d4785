/*
 * Carries the user's choices for changing an existing vault's security settings. The compact
 * constructor normalizes all input: paths become absolute and normalized, null modes get defaults,
 * and the password is copied. The accessor returns a fresh copy of the password, and clear() wipes
 * the stored one.
 */
package com.vd.tyrix.app.dialog;

import com.vd.txvault.TxVaultSecurityMode;
import com.vd.txvault.TxVaultSizeMode;

import java.nio.file.Path;
import java.util.Arrays;

/**
 * User-selected security transition for an existing TxVault vault.
 */
public record TxVaultSecurityChangeRequest(
        Path currentKeyfilePath,
        char[] currentPassword,
        TxVaultSecurityMode securityMode,
        TxVaultSizeMode sizeMode,
        long fixedOuterSize,
        Path keyfilePath,
        boolean createKeyfile) {
    public TxVaultSecurityChangeRequest {
        currentKeyfilePath = currentKeyfilePath == null ? null : currentKeyfilePath.toAbsolutePath().normalize();
        // A null password becomes an empty array, and the caller's array is copied, so later
        // wiping by either side does not affect the other.
        currentPassword = currentPassword == null ? new char[0] : Arrays.copyOf(currentPassword, currentPassword.length);
        securityMode = securityMode == null ? TxVaultSecurityMode.BASIC : securityMode;
        sizeMode = sizeMode == null ? TxVaultSizeMode.VARIABLE : sizeMode;
        // The size is kept only in FIXED mode, with negatives clamped, so FIXED with -5 gives 0
        // and VARIABLE with 4096 also gives 0.
        fixedOuterSize = sizeMode == TxVaultSizeMode.FIXED ? Math.max(0L, fixedOuterSize) : 0L;
        keyfilePath = keyfilePath == null ? null : keyfilePath.toAbsolutePath().normalize();
    }

    @Override
    public char[] currentPassword() {
        // Each call returns a new copy, so callers should wipe what they receive; after clear() it
        // returns zeros of the original length.
        return Arrays.copyOf(currentPassword, currentPassword.length);
    }

    public void clear() {
        Arrays.fill(currentPassword, '\0');
    }
}
