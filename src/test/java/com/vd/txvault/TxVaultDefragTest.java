/*
 * Checks that a defragmentation cancelled partway leaves a vault's file content intact, both in
 * the open store and after reopening from disk. The test creates a variable-size vault, writes a
 * 500-byte file and then a 3000-byte file, and deletes the first, so defrag has freed space to
 * work with. The progress callback returns false once two moves are done, which cancels the run.
 * The content is then read twice, once through the same store and once through a fresh open.
 */
package com.vd.txvault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TxVaultDefragTest {

    @Test
    void defragCancelledWhileCopyingBackKeepsFilesReadable(@TempDir Path directory) throws Exception {
        Path vault = directory.resolve("vault.txv");
        TxVaultCredentials credentials = TxVaultCredentials.basic("secret".toCharArray());
        TxVaultStore.create(vault, new TxVaultCreateOptions(TxVaultSecurityMode.BASIC, TxVaultSizeMode.VARIABLE, 0L,
                credentials, TxVaultKdfParameters.minimum()));
        // Every byte is 7, so a read that returned stale or zeroed bytes from a half-finished move
        // fails the comparison.
        byte[] content = new byte[3000];
        Arrays.fill(content, (byte) 7);
        try (TxVaultStore store = TxVaultStore.open(vault, credentials)) {
            store.writeFile("/", "gap.bin", new ByteArrayInputStream(new byte[500]));
            store.writeFile("/", "kept.bin", new ByteArrayInputStream(content));
            store.delete("/gap.bin");
            // Staging moves each extent twice; declining after the second move cancels the copy
            // back, which already overwrote the extent's old place.
            assertTrue(store.defrag(progress -> progress.completedMoveCount() < 2).cancelled());
            try (InputStream input = store.openInput("/kept.bin")) {
                assertArrayEquals(content, input.readAllBytes());
            }
        }
        // A fresh open reads the metadata back from disk, so this shows that the state written to
        // the file is consistent, not only the state in memory.
        try (TxVaultStore store = TxVaultStore.open(vault, credentials);
             InputStream input = store.openInput("/kept.bin")) {
            assertArrayEquals(content, input.readAllBytes());
        }
    }
}
