package com.vd.txvault;

import java.util.Arrays;

/**
 * Password and optional keyfile material used to open or create an encrypted TxVault container.
 */
public final class TxVaultCredentials {
    private final char[] password;
    private final byte[] keyfile;

    private TxVaultCredentials(char[] password, byte[] keyfile) {
        // Both arrays are copied, so a caller wiping its own array does not affect these
        // credentials. A null password becomes an empty one.
        this.password = password == null ? new char[0] : Arrays.copyOf(password, password.length);
        this.keyfile = keyfile == null ? null : Arrays.copyOf(keyfile, keyfile.length);
    }

    /**
     * Creates basic-mode credentials.
     *
     * @param password password characters
     * @return basic credentials
     */
    public static TxVaultCredentials basic(char[] password) {
        return new TxVaultCredentials(password, null);
    }

    /**
     * Creates super-secure-mode credentials.
     *
     * @param password password characters
     * @param keyfile encrypted container keyfile bytes
     * @return super-secure credentials
     */
    public static TxVaultCredentials superSecure(char[] password, byte[] keyfile) {
        return new TxVaultCredentials(password, keyfile);
    }

    /**
     * Each call returns a fresh copy that the caller is expected to zero.
     */
    char[] passwordCopy() {
        return Arrays.copyOf(password, password.length);
    }

    byte[] keyfileCopy() {
        return keyfile == null ? null : Arrays.copyOf(keyfile, keyfile.length);
    }

    /**
     * Clears all cached secret material.
     */
    public void clear() {
        // After clear, later copies hold zeros instead of failing.
        Arrays.fill(password, '\0');
        if (keyfile != null) {
            Arrays.fill(keyfile, (byte) 0);
        }
    }
}
