/*
 * Builds two directory trees that differ in every way the comparison knows and checks the status
 * given to each relative path. The result is then turned into a left-to-right mirror plan, which
 * is validated and run, and the trees are compared again to see what is left. The compare result
 * feeds the plan service, the plan feeds validation and then VirtualFileOperations.synchronize, so
 * the order of these calls is the path the data takes.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.vfs.PanelLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.vd.tyrix.operations.VirtualFileOperationsTest.location;
import static com.vd.tyrix.operations.VirtualFileOperationsTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DirectoryCompareServiceTest {
    @TempDir
    Path temp;

    @Test
    void comparesTreesAndMirrorsThePlanMadeFromIt() throws IOException {
        Path left = temp.resolve("left");
        Path right = temp.resolve("right");
        write(left.resolve("same.txt"), "s");
        write(right.resolve("same.txt"), "s");
        Instant time = Instant.parse("2021-05-06T07:08:09Z");
        Files.setLastModifiedTime(left.resolve("same.txt"), FileTime.from(time));
        // Equal content with modification times one second apart still counts as EQUAL in the
        // expected map below.
        Files.setLastModifiedTime(right.resolve("same.txt"), FileTime.from(time.plusSeconds(1)));
        write(left.resolve("changed.txt"), "longer");
        write(right.resolve("changed.txt"), "old");
        write(left.resolve("new/deep.txt"), "d");
        write(right.resolve("stale.txt"), "x");
        // A file on the left and a directory on the right under the same name gives TYPE_CONFLICT.
        write(left.resolve("kind"), "file");
        Files.createDirectories(right.resolve("kind"));
        PanelLocation leftRoot = location(left);
        PanelLocation rightRoot = location(right);
        DirectoryCompareService compareService = new DirectoryCompareService();

        DirectoryCompareResult result = compareService.compare(leftRoot, rightRoot, true, null, () -> false);

        assertEquals(Map.of(
                "changed.txt", DirectoryCompareStatus.DIFFERENT,
                "kind", DirectoryCompareStatus.TYPE_CONFLICT,
                "new", DirectoryCompareStatus.ONLY_LEFT,
                "new/deep.txt", DirectoryCompareStatus.ONLY_LEFT,
                "same.txt", DirectoryCompareStatus.EQUAL,
                "stale.txt", DirectoryCompareStatus.ONLY_RIGHT), statuses(result));
        // Every row except same.txt is a difference: changed.txt, kind, new, new/deep.txt and
        // stale.txt make 5.
        assertEquals(5, result.summary().differences());

        DirectorySyncPlan plan = new DirectorySyncPlanService().plan(result, DirectorySyncDirection.LEFT_TO_RIGHT, DirectorySyncMode.MIRROR);
        new DirectorySyncPlanValidationService().validate(plan);
        OperationResult synced = new VirtualFileOperations(null).synchronize(plan, null);

        // Four steps ran: copying changed.txt, creating new, copying new/deep.txt and deleting
        // stale.txt. The kind conflict is not among them.
        assertEquals(4, synced.processedCount());
        assertEquals("longer", Files.readString(right.resolve("changed.txt")));
        assertEquals("d", Files.readString(right.resolve("new/deep.txt")));
        assertFalse(Files.exists(right.resolve("stale.txt")));
        // The mirror leaves the type conflict alone, so the right side keeps its directory.
        assertTrue(Files.isDirectory(right.resolve("kind")));
        List<DirectoryCompareRow> after = compareService.compare(leftRoot, rightRoot, true, null, () -> false).rows();
        // After syncing, the only row still marked as a difference is the untouched kind conflict.
        assertEquals(List.of("kind"), after.stream().filter(row -> row.status().difference()).map(DirectoryCompareRow::relativePath).toList());
    }

    /**
     * Keys rows by relative path; Collectors.toMap throws on a duplicate key, so this also checks
     * that each path appears only once.
     */
    private static Map<String, DirectoryCompareStatus> statuses(DirectoryCompareResult result) {
        return result.rows().stream().collect(Collectors.toMap(DirectoryCompareRow::relativePath, DirectoryCompareRow::status));
    }
}
