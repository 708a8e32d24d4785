/*
 * Tests an archive by walking every entry through its virtual-file-system provider and reading
 * each file to the end, counting files, directories and bytes. testArchive checks that the path is
 * an existing regular file with a supported name, resolves the container's root location, derives
 * the expected integrity checks from the file name, walks the tree, and then folds ZIP CRC and AES
 * entry counts into those checks. For entries served by the ZIP provider, a CRC32 computed during
 * the read is compared with the stored value, and a mismatch aborts the test with an IOException.
 * A mutable counters object is passed down the recursive walk, and cancellation is polled before
 * each listing, for each item and after each buffer read.
 */
package com.vd.tyrix.operations.archive;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.ArEntryProvider;
import com.vd.tyrix.vfs.ArjEntryProvider;
import com.vd.tyrix.vfs.CabEntryProvider;
import com.vd.tyrix.vfs.CompressedFileEntryProvider;
import com.vd.tyrix.vfs.CpioEntryProvider;
import com.vd.tyrix.vfs.DebEntryProvider;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.IsoEntryProvider;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.RarEntryProvider;
import com.vd.tyrix.vfs.RpmEntryProvider;
import com.vd.tyrix.vfs.SevenZEntryProvider;
import com.vd.tyrix.vfs.TarEntryProvider;
import com.vd.tyrix.vfs.XarEntryProvider;
import com.vd.tyrix.vfs.ZipEntryProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

public final class ArchiveIntegrityService {

    /**
     * Apart from the two ZIP types, these are added by file name alone with a count of 0, naming
     * the check a format carries rather than counting entries that passed it.
     */
    public enum IntegrityCheckType {
        ZIP_CRC32,
        ZIP_AES_AUTHENTICATION,
        SEVENZ_CRC,
        TAR_HEADER_CHECKSUM,
        GZIP_CRC,
        BZIP2_CRC,
        XZ_INTEGRITY,
        ZSTD_FRAME_CHECK,
        LZ4_FRAME_CHECK,
        DEB_CONTAINER_CHECK,
        AR_CONTAINER_CHECK,
        ARJ_CONTAINER_CHECK,
        RAR_CONTAINER_CHECK,
        CPIO_CONTAINER_CHECK,
        RPM_CONTAINER_CHECK,
        ISO_CONTAINER_CHECK,
        CAB_CONTAINER_CHECK,
        XAR_CONTAINER_CHECK
    }

    /**
     * Only ZIP_CRC32 and ZIP_AES_AUTHENTICATION ever get a positive itemCount, and only after the
     * walk.
     */
    public record IntegrityCheck(IntegrityCheckType type, long itemCount) {
    }

    public record ArchiveTestResult(
            Path archivePath,
            long fileCount,
            long directoryCount,
            long bytesRead,
            List<IntegrityCheck> integrityChecks
    ) {
        /**
         * A null list becomes empty, and the copy leaves the result unaffected by later changes to
         * the caller's list.
         */
        public ArchiveTestResult {
            integrityChecks = integrityChecks == null ? List.of() : List.copyOf(integrityChecks);
        }
    }

    /**
     * 256 KiB. A new buffer of this size is allocated for each file entry read.
     */
    private static final int READ_BUFFER_SIZE = 256 * 1024;

    /**
     * Runs with a supplier that never cancels, so only a thread interrupt can stop it.
     */
    public ArchiveTestResult testArchive(Path archivePath) throws IOException {
        return testArchive(archivePath, () -> false);
    }

    /**
     * Checks are derived from the name before the walk and amended after it, so a failure during
     * the walk returns no partial result. A CRC mismatch or read error propagates as IOException,
     * and cancellation propagates as the unchecked CancellationException.
     */
    public ArchiveTestResult testArchive(Path archivePath, BooleanSupplier cancellationRequested) throws IOException {
        Path normalizedArchive = requireExistingSupportedArchive(archivePath);
        PanelLocation archiveRoot = EntryProviders.containerLocationForPath(normalizedArchive);
        if (archiveRoot == null) {
            throw new IOException(I18n.tr("error.archive_format_not_supported", normalizedArchive));
        }
        ArchiveTestCounters counters = new ArchiveTestCounters();
        List<IntegrityCheck> checks = integrityChecksFor(normalizedArchive);
        testArchiveRoot(archiveRoot, counters, cancellationRequested);
        // When the count is zero the list is returned unchanged, so archives without ZIP entries
        // gain no ZIP check types.
        checks = replaceOrAppendCount(checks, IntegrityCheckType.ZIP_CRC32, counters.zipCrcEntries);
        checks = replaceOrAppendCount(checks, IntegrityCheckType.ZIP_AES_AUTHENTICATION, counters.zipAesEntries);
        return new ArchiveTestResult(normalizedArchive, counters.files, counters.directories, counters.bytesRead, checks);
    }

    /**
     * Uses the last path element, or the whole path string when there is none, such as for a root;
     * the decision rests on the name only, not the file's contents.
     */
    public static boolean isSupportedArchive(Path archivePath) {
        if (archivePath == null) {
            return false;
        }
        String fileName = archivePath.getFileName() == null ? archivePath.toString() : archivePath.getFileName().toString();
        return isSupportedArchiveName(fileName);
    }

    /**
     * Accepted if any one of these name checks accepts the name.
     */
    public static boolean isSupportedArchiveName(String name) {
        return ArchiveSupport.isSupportedArchiveName(name)
                || TarEntryProvider.isSupportedArchiveName(name)
                || SevenZEntryProvider.isSupportedArchiveName(name)
                || DebEntryProvider.isSupportedArchiveName(name)
                || ArEntryProvider.isSupportedArchiveName(name)
                || ArjEntryProvider.isSupportedArchiveName(name)
                || RarEntryProvider.isSupportedArchiveName(name)
                || CpioEntryProvider.isSupportedArchiveName(name)
                || RpmEntryProvider.isSupportedArchiveName(name)
                || IsoEntryProvider.isSupportedArchiveName(name)
                || CabEntryProvider.isSupportedArchiveName(name)
                || XarEntryProvider.isSupportedArchiveName(name)
                || CompressedFileEntryProvider.isSupportedCompressedFileName(name);
    }

    /**
     * Depth-first walk over one location. Null items, items without an entry reference and the
     * ".." parent row are skipped. A directory is counted even when no child location can be
     * resolved for it; in that case its contents are not visited.
     */
    private void testLocation(PanelLocation location, ArchiveTestCounters counters, BooleanSupplier cancellationRequested) throws IOException {
        checkCancelled(cancellationRequested);
        List<FileItem> items = location.provider().list(location, true);
        for (FileItem item : items) {
            checkCancelled(cancellationRequested);
            if (item == null || item.entry() == null || "..".equals(item.name())) {
                continue;
            }
            if (item.directory()) {
                counters.directories++;
                PanelLocation childLocation = childLocation(location, item);
                if (childLocation != null) {
                    testLocation(childLocation, counters, cancellationRequested);
                }
                continue;
            }
            counters.files++;
            counters.bytesRead += readEntry(item.entry(), counters, cancellationRequested);
        }
    }

    /**
     * For ZIP and 7z providers, the whole walk, every listing and read included, runs inside one
     * read session of that provider. Other providers are walked directly.
     */
    private void testArchiveRoot(PanelLocation archiveRoot, ArchiveTestCounters counters, BooleanSupplier cancellationRequested) throws IOException {
        if (archiveRoot.provider() instanceof ZipEntryProvider zipProvider) {
            zipProvider.withReadSession(archiveRoot, () -> {
                testLocation(archiveRoot, counters, cancellationRequested);
                return null;
            });
            return;
        }
        if (archiveRoot.provider() instanceof SevenZEntryProvider sevenZProvider) {
            sevenZProvider.withReadSession(archiveRoot, () -> {
                testLocation(archiveRoot, counters, cancellationRequested);
                return null;
            });
            return;
        }
        testLocation(archiveRoot, counters, cancellationRequested);
    }

    /**
     * Reads until read returns -1, so the returned total is the number of bytes the provider's
     * stream actually delivered. A CRC is accumulated only for ZIP-provider entries. The stream is
     * closed before the CRC is verified.
     */
    private long readEntry(EntryRef entry, ArchiveTestCounters counters, BooleanSupplier cancellationRequested) throws IOException {
        long bytesRead = 0L;
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        CRC32 crc32 = entry.provider() instanceof ZipEntryProvider ? new CRC32() : null;
        try (InputStream input = entry.provider().openInput(entry)) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // Polling after every buffer means a cancellation takes effect within at most one
                // more 256 KiB read.
                checkCancelled(cancellationRequested);
                bytesRead += read;
                if (crc32 != null && read > 0) {
                    crc32.update(buffer, 0, read);
                }
            }
        }
        if (crc32 != null) {
            verifyZipCrc(entry, crc32.getValue(), counters);
        }
        return bytesRead;
    }

    /**
     * AES-encrypted entries are counted whether or not a CRC is stored. An entry without a stored
     * CRC is neither counted nor checked. Masking compares only the low 32 bits of the computed
     * value with the stored one.
     */
    private static void verifyZipCrc(EntryRef entry, long actualCrc, ArchiveTestCounters counters) throws IOException {
        if (!(entry.provider() instanceof ZipEntryProvider zipProvider)) {
            return;
        }
        ZipEntryProvider.ZipEntryIntegrity integrity = zipProvider.zipEntryIntegrity(entry);
        if (integrity.aesEncrypted()) {
            counters.zipAesEntries++;
        }
        OptionalLong expectedCrc = integrity.crc32();
        if (expectedCrc.isEmpty()) {
            return;
        }
        counters.zipCrcEntries++;
        if (expectedCrc.getAsLong() != (actualCrc & 0xFFFFFFFFL)) {
            throw new IOException(I18n.tr("error.archive_crc_mismatch"));
        }
    }

    /**
     * First asks the entry's own provider for a location. A null or UnsupportedOperationException
     * falls back to resolving the child by name under the parent's provider, and null is returned
     * when neither provider can resolve it or the name is blank.
     */
    private static PanelLocation childLocation(PanelLocation parentLocation, FileItem item) throws IOException {
        try {
            PanelLocation location = item.entry().provider().locationForEntry(item.entry());
            if (location != null) {
                return location;
            }
        } catch (UnsupportedOperationException ignored) {
        }
        String childName = item.fileName();
        if (childName == null || childName.isBlank()) {
            return null;
        }
        try {
            return parentLocation.provider().childDirectoryLocation(parentLocation, childName);
        } catch (UnsupportedOperationException ignored) {
            return null;
        }
    }

    /**
     * A null path and a path that is not a regular file, such as a directory or a missing file,
     * both get the same "source missing" error. The returned path is absolute and normalised.
     */
    private static Path requireExistingSupportedArchive(Path archivePath) throws IOException {
        if (archivePath == null) {
            throw new IOException(I18n.tr("error.archive_source_missing"));
        }
        Path normalized = archivePath.toAbsolutePath().normalize();
        if (!Files.isRegularFile(normalized)) {
            throw new IOException(I18n.tr("error.archive_source_missing"));
        }
        if (!isSupportedArchive(normalized)) {
            throw new IOException(I18n.tr("error.archive_format_not_supported", normalized));
        }
        return normalized;
    }

    /**
     * Cancels on either signal; isInterrupted leaves the thread's interrupt flag set. A null
     * supplier is tolerated and only the interrupt is then checked.
     */
    private static void checkCancelled(BooleanSupplier cancellationRequested) {
        if ((cancellationRequested != null && cancellationRequested.getAsBoolean()) || Thread.currentThread().isInterrupted()) {
            throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
        }
    }

    /**
     * The lowercased file name picks the first matching family in this order, and later branches
     * are not tried. Names accepted by ArchiveSupport get an empty list, which the ZIP counts may
     * fill after the walk. Tar and cpio names also get a compression check. A name no branch
     * claims gets only a compression check, or none at all: for example, if TarEntryProvider
     * accepts "a.tar.xz", the result is TAR_HEADER_CHECKSUM followed by XZ_INTEGRITY.
     */
    private static List<IntegrityCheck> integrityChecksFor(Path archivePath) {
        String name = archivePath == null || archivePath.getFileName() == null
                ? ""
                : archivePath.getFileName().toString().toLowerCase(Locale.ROOT);
        List<IntegrityCheck> checks = new ArrayList<>();
        if (ArchiveSupport.isSupportedArchiveName(name)) {
            return List.of();
        }
        if (SevenZEntryProvider.isSupportedArchiveName(name)) {
            checks.add(new IntegrityCheck(IntegrityCheckType.SEVENZ_CRC, 0L));
            return List.copyOf(checks);
        }
        if (TarEntryProvider.isSupportedArchiveName(name)) {
            checks.add(new IntegrityCheck(IntegrityCheckType.TAR_HEADER_CHECKSUM, 0L));
            addCompressionCheck(checks, name);
            return List.copyOf(checks);
        }
        if (DebEntryProvider.isSupportedArchiveName(name)) {
            checks.add(new IntegrityCheck(IntegrityCheckType.DEB_CONTAINER_CHECK, 0L));
            return List.copyOf(checks);
        }
        if (ArEntryProvider.isSupportedArchiveName(name)) {
            checks.add(new IntegrityCheck(IntegrityCheckType.AR_CONTAINER_CHECK, 0L));
            return List.copyOf(checks);
        }
        if (ArjEntryProvider.isSupportedArchiveName(name)) {
            checks.add(new IntegrityCheck(IntegrityCheckType.ARJ_CONTAINER_CHECK, 0L));
            return List.copyOf(checks);
        }
        if (RarEntryProvider.isSupportedArchiveName(name)) {
            checks.add(new IntegrityCheck(IntegrityCheckType.RAR_CONTAINER_CHECK, 0L));
            return List.copyOf(checks);
        }
        if (CpioEntryProvider.isSupportedArchiveName(name)) {
            checks.add(new IntegrityCheck(IntegrityCheckType.CPIO_CONTAINER_CHECK, 0L));
            addCompressionCheck(checks, name);
            return List.copyOf(checks);
        }
        if (RpmEntryProvider.isSupportedArchiveName(name)) {
            checks.add(new IntegrityCheck(IntegrityCheckType.RPM_CONTAINER_CHECK, 0L));
            return List.copyOf(checks);
        }
        if (IsoEntryProvider.isSupportedArchiveName(name)) {
            checks.add(new IntegrityCheck(IntegrityCheckType.ISO_CONTAINER_CHECK, 0L));
            return List.copyOf(checks);
        }
        if (CabEntryProvider.isSupportedArchiveName(name)) {
            checks.add(new IntegrityCheck(IntegrityCheckType.CAB_CONTAINER_CHECK, 0L));
            return List.copyOf(checks);
        }
        if (XarEntryProvider.isSupportedArchiveName(name)) {
            checks.add(new IntegrityCheck(IntegrityCheckType.XAR_CONTAINER_CHECK, 0L));
            return List.copyOf(checks);
        }
        addCompressionCheck(checks, name);
        return List.copyOf(checks);
    }

    /**
     * Adds at most one check, chosen by the first suffix test that matches. A name with none of
     * these suffixes adds nothing.
     */
    private static void addCompressionCheck(List<IntegrityCheck> checks, String name) {
        if (name == null) {
            return;
        }
        if (name.endsWith(".gz") || name.endsWith(".tgz")) {
            checks.add(new IntegrityCheck(IntegrityCheckType.GZIP_CRC, 0L));
        } else if (name.endsWith(".bz2") || name.endsWith(".tbz2") || name.endsWith(".tbz")) {
            checks.add(new IntegrityCheck(IntegrityCheckType.BZIP2_CRC, 0L));
        } else if (name.endsWith(".xz") || name.endsWith(".txz")) {
            checks.add(new IntegrityCheck(IntegrityCheckType.XZ_INTEGRITY, 0L));
        } else if (name.endsWith(".zst") || name.endsWith(".tzst")) {
            checks.add(new IntegrityCheck(IntegrityCheckType.ZSTD_FRAME_CHECK, 0L));
        } else if (name.endsWith(".lz4") || name.endsWith(".tlz4")) {
            checks.add(new IntegrityCheck(IntegrityCheckType.LZ4_FRAME_CHECK, 0L));
        }
    }

    /**
     * Returns a new immutable list. A count of zero or less leaves the checks as they were, and a
     * null or empty list yields just the new check. Otherwise matching entries are replaced in
     * place, nulls are dropped, and the check is appended if it was absent: [TAR_HEADER_CHECKSUM]
     * with ZIP_CRC32 and count 5 gives [TAR_HEADER_CHECKSUM, ZIP_CRC32(5)].
     */
    private static List<IntegrityCheck> replaceOrAppendCount(List<IntegrityCheck> checks, IntegrityCheckType type, long itemCount) {
        if (itemCount <= 0L) {
            return checks == null ? List.of() : List.copyOf(checks);
        }
        if (checks == null || checks.isEmpty()) {
            return List.of(new IntegrityCheck(type, itemCount));
        }
        ArrayList<IntegrityCheck> updated = new ArrayList<>(checks.size());
        boolean replaced = false;
        for (IntegrityCheck check : checks) {
            if (check != null && check.type() == type) {
                updated.add(new IntegrityCheck(type, itemCount));
                replaced = true;
            } else if (check != null) {
                updated.add(check);
            }
        }
        if (!replaced) {
            updated.add(new IntegrityCheck(type, itemCount));
        }
        return List.copyOf(updated);
    }

    /**
     * One instance is created per testArchive call and mutated throughout its recursive walk.
     */
    private static final class ArchiveTestCounters {
        private long files;
        private long directories;
        private long bytesRead;
        private long zipCrcEntries;
        private long zipAesEntries;
    }
}
