/*
 * Carries one listed vault item's path, name, directory flag, size, three timestamps and an
 * integer attribute field.
 */
package com.vd.txvault;

import java.time.Instant;

public record TxVaultEntry(
        String path,
        String name,
        boolean directory,
        long size,
        Instant createdAt,
        Instant modifiedAt,
        Instant accessedAt,
        int attributes) {}
