/*
 * Defines the two security modes and their on-disk codes, which are written and parsed as single
 * bytes.
 */
package com.vd.txvault;

public enum TxVaultSecurityMode {
    BASIC(1),
    SUPER_SECURE(2);

    private final int code;

    TxVaultSecurityMode(int code) {
        this.code = code;
    }

    int code() {
        return code;
    }

    /**
     * A linear search over both constants; any unknown code, such as 0 or 3, throws
     * TxVaultFormatException.
     */
    static TxVaultSecurityMode fromCode(int code) throws TxVaultFormatException {
        for (TxVaultSecurityMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        throw new TxVaultFormatException("Unsupported TxVault security mode.");
    }
}
