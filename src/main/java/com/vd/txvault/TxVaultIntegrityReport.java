/*
 * Pairs a validity flag with an unmodifiable copy of the issues; null issues become an empty list.
 */
package com.vd.txvault;

import java.util.List;

public record TxVaultIntegrityReport(boolean valid, List<String> issues) {
    public TxVaultIntegrityReport {
        issues = issues == null ? List.of() : List.copyOf(issues);
    }

    public static TxVaultIntegrityReport validReport() {
        return new TxVaultIntegrityReport(true, List.of());
    }
}
