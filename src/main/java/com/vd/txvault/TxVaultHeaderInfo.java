/*
 * Exposes a header's generation, vault UUID, modes and fixed outer size without key material,
 * which is what probe returns.
 */
package com.vd.txvault;

import java.util.UUID;

public record TxVaultHeaderInfo(
        long headerGeneration,
        UUID vaultUuid,
        TxVaultSecurityMode securityMode,
        TxVaultSizeMode sizeMode,
        long fixedOuterSize) {

    public TxVaultHeaderInfo(
            long headerGeneration,
            UUID vaultUuid,
            TxVaultSecurityMode securityMode,
            TxVaultSizeMode sizeMode) {
        this(headerGeneration, vaultUuid, securityMode, sizeMode, 0L);
    }

    /**
     * Null values become a zero UUID, BASIC and VARIABLE. The size check uses the defaulted mode,
     * so a null mode always gives an outer size of 0.
     */
    public TxVaultHeaderInfo {
        vaultUuid = vaultUuid == null ? new UUID(0L, 0L) : vaultUuid;
        securityMode = securityMode == null ? TxVaultSecurityMode.BASIC : securityMode;
        sizeMode = sizeMode == null ? TxVaultSizeMode.VARIABLE : sizeMode;
        fixedOuterSize = sizeMode == TxVaultSizeMode.FIXED ? Math.max(0L, fixedOuterSize) : 0L;
    }
}
