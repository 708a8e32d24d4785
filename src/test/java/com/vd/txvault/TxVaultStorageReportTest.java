/*
 * Creates, opens and fills one vault per size mode and checks that the storage report agrees with
 * the header, the written data and the file on disk. Fixed-mode vaults get the smallest fixed
 * outer size the store allows; the other modes pass 0 as the size. After a 1000-byte file is
 * written, the report must show exactly 1000 live plaintext bytes, more than that in extents, some
 * metadata, and an outer size equal to the real file length.
 */
package com.vd.txvault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TxVaultStorageReportTest {

    @Test
    void vaultCreatedInEachSizeModeOpensAndReportsItsStorage(@TempDir Path directory) throws Exception {
        long fixedSize = TxVaultStore.minimumFixedOuterSize();
        for (TxVaultSizeMode sizeMode : TxVaultSizeMode.values()) {
            Path vault = directory.resolve(sizeMode + ".txv");
            TxVaultStore.create(vault, new TxVaultCreateOptions(TxVaultSecurityMode.BASIC, sizeMode,
                    sizeMode == TxVaultSizeMode.FIXED ? fixedSize : 0L,
                    TxVaultCredentials.basic("secret".toCharArray()), TxVaultKdfParameters.minimum()));
            try (TxVaultStore store = TxVaultStore.open(vault, TxVaultCredentials.basic("secret".toCharArray()))) {
                store.writeFile("/", "note.txt", new ByteArrayInputStream(new byte[1000]));
                TxVaultStorageReport report = store.storageReport();
                assertEquals(sizeMode, report.sizeMode());
                assertEquals(sizeMode, store.headerInfo().sizeMode());
                assertEquals(1000L, report.livePlaintextBytes());
                // The stored extents must be larger than the 1000 plaintext bytes; the test does
                // not pin down by how much.
                assertTrue(report.liveExtentBytes() > 1000L);
                assertTrue(report.metadataBytes() > 0L);
                assertEquals(Files.size(vault), report.outerSize());
                // The untracked tail is whatever part of the outer file lies past the logically
                // used bytes; an outer size of 1000 with 900 bytes used would give 100.
                assertEquals(report.outerSize() - report.logicalUsedBytes(), report.untrackedTailBytes());
                // This is 0 for every mode other than FIXED, matching the 0 passed at creation.
                assertEquals(sizeMode == TxVaultSizeMode.FIXED ? fixedSize : 0L, report.fixedOuterSize());
                if (sizeMode == TxVaultSizeMode.FIXED) {
                    assertEquals(fixedSize, report.outerSize());
                }
            }
        }
    }
}
