/*
 * Writes a per-file SHA-256 checksum file and an aggregate MD5 file beside the data. It then finds
 * both for one file and verifies against each, before and after the file changes. Generation,
 * writing, lookup and verification run in that order, each feeding the next.
 */
package com.vd.tyrix.operations;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.vd.tyrix.operations.VirtualFileOperationsTest.item;
import static com.vd.tyrix.operations.VirtualFileOperationsTest.location;
import static com.vd.tyrix.operations.VirtualFileOperationsTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntryChecksumServiceTest {
    @TempDir
    Path temp;

    private final EntryChecksumService service = new EntryChecksumService();

    @Test
    void writesChecksumFilesAndVerifiesAgainstThem() throws IOException {
        Path file = write(temp.resolve("a.txt"), "abc");
        write(temp.resolve("b.txt"), "b");

        EntryChecksumService.GeneratedChecksum standard = service.generateStandardFile(item(file), EntryChecksumService.ChecksumAlgorithm.SHA_256);
        service.writeStandardFile(location(temp), standard);
        // The standard line is the hex digest, two spaces, then the file name and a newline, saved
        // under the file's name plus .sha256.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad  a.txt\n",
                Files.readString(temp.resolve("a.txt.sha256")));
        service.writeAggregateFile(location(temp), service.generateAggregateFile(
                List.of(item(temp.resolve("b.txt")), item(file)), EntryChecksumService.ChecksumAlgorithm.MD5));

        List<EntryChecksumService.ChecksumFileMatch> matches = service.findChecksumFiles(item(file), location(temp));
        // The per-file checksum comes before the aggregate one, so index 0 is the SHA-256 file and
        // index 1 is checksums.md5.
        assertEquals(List.of("a.txt.sha256", "checksums.md5"),
                matches.stream().map(EntryChecksumService.ChecksumFileMatch::checksumFileName).toList());
        assertTrue(service.verifyUsingChecksumMatch(item(file), matches.get(1)).matches());

        Files.writeString(file, "abd");
        EntryChecksumService.VerificationResult changed = service.verifyUsingChecksumMatch(item(file), matches.getFirst());
        assertFalse(changed.matches());
        // The mismatch still reports the three bytes read from the changed file.
        assertEquals(3L, changed.bytes());
    }
}
