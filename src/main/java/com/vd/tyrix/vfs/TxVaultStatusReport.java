/*
 * Record grouping a vault's path, security mode, and storage and integrity reports into one status
 * result.
 */
package com.vd.tyrix.vfs;

import com.vd.txvault.TxVaultIntegrityReport;
import com.vd.txvault.TxVaultSecurityMode;
import com.vd.txvault.TxVaultStorageReport;

import java.nio.file.Path;

public record TxVaultStatusReport(
        Path vaultPath,
        TxVaultSecurityMode securityMode,
        TxVaultStorageReport storage,
        TxVaultIntegrityReport integrity
) {
}
