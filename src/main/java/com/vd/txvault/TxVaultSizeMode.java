package com.vd.txvault;

/**
 * A VARIABLE container grows and shrinks with its content; a FIXED one keeps its preset outer
 * size. Codes are stored as one header byte, so changing them breaks opening existing vaults.
 */
public enum TxVaultSizeMode {
    VARIABLE(1),
    FIXED(2);

    private final int code;

    TxVaultSizeMode(int code) {
        this.code = code;
    }

    int code() {
        return code;
    }

    static TxVaultSizeMode fromCode(int code) throws TxVaultFormatException {
        for (TxVaultSizeMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        throw new TxVaultFormatException("Unsupported TxVault size mode.");
    }
}
