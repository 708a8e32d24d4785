/*
 * Checks archive creation in three formats by extracting each one back. It checks AES-256
 * encryption of 7z archives by reading with and without the password. It also checks that a
 * cancelled 7z creation leaves untouched a file whose name differs only in case. Zip archives are
 * extracted with ArchiveService itself, while 7z and tar.gz go through the container provider and
 * a copy with VirtualFileOperations, so both read paths are covered.
 */
package com.vd.tyrix.operations.archive;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.VirtualFileOperations;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;
import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CancellationException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ArchiveServiceTest {
    @TempDir
    Path temp;

    private final ArchiveService service = new ArchiveService();

    @Test
    void createsZipSevenZAndTarGzThatExtractBack() throws IOException {
        Path source = temp.resolve("docs");
        Files.createDirectories(source.resolve("sub"));
        Files.writeString(source.resolve("sub/a.txt"), "alpha");
        Files.writeString(source.resolve("b.txt"), "beta");

        for (ArchiveFormat format : List.of(ArchiveFormat.ZIP, ArchiveFormat.SEVEN_Z, ArchiveFormat.TAR_GZ)) {
            // The name comes from the format's default extension, so each format gets its own
            // archive and output directory.
            Path archive = temp.resolve("docs" + format.defaultExtension());
            service.createArchive(archive, List.of(source), options(format, ArchiveEncryption.NONE, null));
            Path out = Files.createDirectories(temp.resolve("out-" + format.name()));
            if (format.zipFamily()) {
                service.extractArchive(archive, ArchiveSelection.allEntries(), out, ArchiveExtractOptions.defaults());
            } else {
                extractThroughProvider(archive, out);
            }
            // Paths start with docs because the source directory itself is stored, not only its
            // contents.
            assertEquals("alpha", Files.readString(out.resolve("docs/sub/a.txt")), format.toString());
            assertEquals("beta", Files.readString(out.resolve("docs/b.txt")), format.toString());
        }
    }

    @Test
    void encryptsSevenZWithThePassword() throws IOException {
        Path file = Files.writeString(temp.resolve("secret.txt"), "hidden");
        Path archive = temp.resolve("secret.7z");

        service.createArchive(archive, List.of(file), options(ArchiveFormat.SEVEN_Z, ArchiveEncryption.AES_256, "pw".toCharArray()));

        try (SevenZFile withPassword = SevenZFile.builder().setPath(archive).setPassword("pw".toCharArray()).get()) {
            // Reads the first entry's bytes with the password given to the builder.
            withPassword.getNextEntry();
            assertEquals("hidden", new String(withPassword.getInputStream(withPassword.getEntries().iterator().next()).readAllBytes(), StandardCharsets.UTF_8));
        }
        // Without a password, reading the content fails with the library's
        // PasswordRequiredException.
        assertThrows(PasswordRequiredException.class, () -> {
            try (SevenZFile withoutPassword = SevenZFile.builder().setPath(archive).get()) {
                withoutPassword.getInputStream(withoutPassword.getEntries().iterator().next()).readAllBytes();
            }
        });
    }

    @Test
    void cancelledSevenZKeepsAFileWhoseNameDiffersOnlyInCase() throws IOException {
        Path file = Files.writeString(temp.resolve("a.txt"), "alpha");
        Path other = Files.writeString(temp.resolve("docs.7z"), "kept");
        // A one-element array lets the lambda count its calls: the first check returns false and
        // every later one returns true, so cancellation comes at the second check, after work has
        // started.
        int[] checks = {0};

        // Docs.7z and docs.7z can name the same file on a file system that ignores case; the
        // existing docs.7z must still hold its content after the cancelled creation.
        assertThrows(CancellationException.class, () -> service.createArchive(temp.resolve("Docs.7z"), List.of(file),
                options(ArchiveFormat.SEVEN_Z, ArchiveEncryption.NONE, null), () -> checks[0]++ > 0));

        assertEquals("kept", Files.readString(other));
    }

    /**
     * Lists the archive root through its container provider, drops the parent entry named .., and
     * copies everything else to the output directory; any issue fails the test.
     */
    private static void extractThroughProvider(Path archive, Path out) throws IOException {
        PanelLocation root = EntryProviders.containerLocationForPath(archive);
        List<FileItem> items = root.provider().list(root, true).stream()
                .filter(item -> !"..".equals(item.fileName()))
                .toList();
        OperationResult result = new VirtualFileOperations(null).copy(items, EntryProviders.local().locationForPath(out), null);
        assertFalse(result.hasIssues());
    }

    private static ArchiveCreateOptions options(ArchiveFormat format, ArchiveEncryption encryption, char[] password) {
        // Only format, encryption and password vary; compression stays FAST and the other
        // arguments are the same for every archive here.
        return new ArchiveCreateOptions(format, null, ArchiveCompressionLevel.FAST, encryption, password, true, null);
    }
}
