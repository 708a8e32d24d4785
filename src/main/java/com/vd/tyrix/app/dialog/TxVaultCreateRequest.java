/*
 * Holds the choices for creating a vault. The compact constructor rejects a null path, defaults a
 * null security mode to BASIC and a null size mode to VARIABLE, and makes the keyfile path
 * absolute. It also keeps its own copy of the password, so later edits to the caller's array never
 * reach it.
 */
package com.vd.tyrix.app.dialog;

import com.vd.txvault.TxVaultSecurityMode;
import com.vd.txvault.TxVaultSizeMode;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

public record TxVaultCreateRequest(Path path,
                                   TxVaultSecurityMode securityMode,
                                   TxVaultSizeMode sizeMode,
                                   long fixedOuterSize,
                                   Path keyfilePath,
                                   boolean createKeyfile,
                                   char[] password) {
    public TxVaultCreateRequest {
        path = Objects.requireNonNull(path, "path");
        securityMode = securityMode == null ? TxVaultSecurityMode.BASIC : securityMode;
        sizeMode = sizeMode == null ? TxVaultSizeMode.VARIABLE : sizeMode;
        keyfilePath = keyfilePath == null ? null : keyfilePath.toAbsolutePath().normalize();
        // clear() zeroes only this stored copy. Arrays already returned by password() keep their
        // contents.
        password = password == null ? new char[0] : Arrays.copyOf(password, password.length);
    }

    public char[] password() {
        return Arrays.copyOf(password, password.length);
    }

    public void clear() {
        Arrays.fill(password, '\0');
    }
}
