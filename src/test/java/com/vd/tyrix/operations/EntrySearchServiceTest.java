/*
 * Runs a content search over one directory for a two-byte UTF-8 character placed across an
 * 8192-byte boundary and expects the file to be found.
 */
package com.vd.tyrix.operations;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import static com.vd.tyrix.operations.VirtualFileOperationsTest.location;
import static com.vd.tyrix.operations.VirtualFileOperationsTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

class EntrySearchServiceTest {
    @TempDir
    Path temp;

    @Test
    void contentSearchFindsTextWhoseCharacterStraddlesABlock() throws IOException {
        // "é" takes two UTF-8 bytes, the first of which is the file's 8192nd byte.
        write(temp.resolve("notes.txt"), "a".repeat(8188) + "café");

        // The file searched holds 8188 letters plus caf, which puts the first byte of é at index
        // 8191, the last byte of the first block, and its second byte at index 8192.
        List<EntrySearchService.SearchResult> results = new EntrySearchService().search(
                new EntrySearchService.SearchRequest(List.of(location(temp)), "", true, "é", false), progress -> {
                });

        assertEquals(List.of("notes.txt"), results.stream().map(result -> result.item().fileName()).toList());
    }
}
