/*
 * Creates ZIP, TAR and 7z archives and extracts ZIP archives. 7z and TAR creation go to separate
 * writer classes, and ZIP work goes through zip4j. Each zip4j task runs on zip4j's own thread
 * while the caller polls the ProgressMonitor every 50 ms. During that polling, a caller-supplied
 * cancellation check or a thread interrupt becomes a zip4j cancel, and then a
 * CancellationException. If creation fails, the new archive and any new split parts are deleted,
 * while split parts that existed before are kept. ZipExceptions become IOExceptions, with
 * localized messages for missing or wrong passwords found by matching message text.
 */
package com.vd.tyrix.operations.archive;

import com.vd.tyrix.i18n.I18n;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.lingala.zip4j.progress.ProgressMonitor;

/**
 * Creates ZIP, TAR and 7z archives and extracts ZIP archives.
 */
public final class ArchiveService {
    /**
     * Creates a new archive from explicit source paths.
     */
    public void createArchive(Path targetArchive, List<Path> sources, ArchiveCreateOptions options) throws IOException {
        // Passes a supplier that never asks to cancel, so only an interrupt of the calling thread
        // can stop the work early.
        createArchive(targetArchive, sources, options, () -> false);
    }

    /**
     * Creates a new archive from explicit source paths with cooperative cancellation support.
     */
    public void createArchive(Path targetArchive,
                              List<Path> sources,
                              ArchiveCreateOptions options,
                              BooleanSupplier cancellationRequested) throws IOException {
        ArchiveCreateOptions effectiveOptions = options == null ? ArchiveCreateOptions.defaults() : options;
        // The path used from here on is absolute and normalized, and has the format's extension
        // added by ArchiveSupport.ensureExtension, so the existence check below tests the final
        // file name.
        Path archivePath = requireArchiveTarget(targetArchive, effectiveOptions.format());
        List<Path> normalizedSources = requireSources(sources);
        checkCancelled(cancellationRequested);
        if (Files.exists(archivePath)) {
            throw new IOException(I18n.tr("error.archive_target_exists", archivePath));
        }
        Path parent = archivePath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Split parts already there belong to another archive, so cleanup leaves them alone.
        List<Path> existingParts = archiveSetCandidates(archivePath).stream().filter(Files::exists).toList();

        // existingParts is taken before anything is written, so every cleanup call below removes
        // only files this call created.
        try {
            // The format is dispatched in a fixed order: 7z, then the TAR family, then split ZIP,
            // then plain ZIP. Each branch runs its own validation before anything is written.
            if (effectiveOptions.format().sevenZFamily()) {
                validateSevenZCreateOptions(effectiveOptions);
                SevenZArchiveWriter.create(
                        archivePath,
                        normalizedSources,
                        effectiveOptions.includeRootFolder(),
                        effectiveOptions.compressionMethod(),
                        effectiveOptions.compressionLevel(),
                        effectiveOptions.password(),
                        cancellationRequested);
                return;
            }
            if (effectiveOptions.format().tarFamily()) {
                validateTarCreateOptions(effectiveOptions);
                TarArchiveWriter.create(archivePath, normalizedSources, effectiveOptions.format(), effectiveOptions.includeRootFolder(), cancellationRequested);
                return;
            }
            // Only the ZIP path can get here with a split size, because the 7z and TAR validators
            // reject splitSizeBytes.
            if (effectiveOptions.splitSizeBytes() != null) {
                createSplitArchive(archivePath, normalizedSources, effectiveOptions, cancellationRequested);
                return;
            }
            // All sources are added one by one to the same ZipFile, which try-with-resources
            // closes on success or on failure.
            try (ZipFile zipFile = zipFile(archivePath, effectiveOptions.password())) {
                ZipParameters parameters = zipParametersForCreate(effectiveOptions);
                for (Path source : normalizedSources) {
                    addPath(zipFile, source, parameters, effectiveOptions.includeRootFolder(), cancellationRequested);
                }
            }
        } catch (CancellationException exception) {
            deleteArchiveSetQuietly(archivePath, existingParts);
            throw exception;
        } catch (ZipException exception) {
            // A ZipException raised while cancellation is requested is reported as a cancellation,
            // not as an error.
            if (isCancellationRequested(cancellationRequested)) {
                deleteArchiveSetQuietly(archivePath, existingParts);
                throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
            }
            deleteArchiveSetQuietly(archivePath, existingParts);
            throw translateZipException(exception);
        } catch (IOException | RuntimeException exception) {
            // On other failures the partly written output is deleted.
            deleteArchiveSetQuietly(archivePath, existingParts);
            throw exception;
        }
    }

    /**
     * Extracts a ZIP archive into the selected destination directory.
     */
    public void extractArchive(Path archivePath, ArchiveSelection selection, Path destinationDirectory, ArchiveExtractOptions options) throws IOException {
        // Same as the creation overload: only a thread interrupt can cancel this call.
        extractArchive(archivePath, selection, destinationDirectory, options, () -> false);
    }

    /**
     * Extracts a ZIP archive into the selected destination directory with cooperative cancellation support.
     */
    public void extractArchive(Path archivePath,
                               ArchiveSelection selection,
                               Path destinationDirectory,
                               ArchiveExtractOptions options,
                               BooleanSupplier cancellationRequested) throws IOException {
        // The archive must exist, and ArchiveSupport must accept it as a supported archive, before
        // any directory is created.
        Path normalizedArchive = requireExistingArchive(archivePath);
        Path normalizedDestination = requireDestination(destinationDirectory);
        // A null selection means every entry, and null options mean the defaults.
        ArchiveSelection effectiveSelection = selection == null ? ArchiveSelection.allEntries() : selection;
        ArchiveExtractOptions effectiveOptions = options == null ? ArchiveExtractOptions.defaults() : options;
        checkCancelled(cancellationRequested);
        // The destination directory is created before the archive is opened, so it stays in place
        // even if the archive turns out to be unreadable.
        Files.createDirectories(normalizedDestination);

        try (ZipFile zipFile = zipFile(normalizedArchive, effectiveOptions.password())) {
            List<FileHeader> headers = zipFile.getFileHeaders();
            // Null headers are skipped, and the selection is matched against each entry's stored
            // name.
            List<FileHeader> selectedHeaders = headers.stream()
                    .filter(header -> header != null && effectiveSelection.matches(header.getFileName()))
                    .toList();
            // This also rejects an archive that has no entries at all.
            if (selectedHeaders.isEmpty()) {
                throw new IOException(I18n.tr("error.archive_selection_empty"));
            }
            // Conflicts are checked for all selected entries before any extraction, so a conflict
            // stops the call before any file is written.
            ensureNoOverwriteConflicts(selectedHeaders, normalizedDestination, effectiveOptions.overwriteExisting());

            UnzipParameters unzipParameters = new UnzipParameters();
            unzipParameters.setExtractSymbolicLinks(effectiveOptions.extractSymbolicLinks());
            // A full selection uses one extractAll task. Otherwise each selected header is
            // extracted as its own task, with a cancellation check between entries.
            if (effectiveSelection.isAllEntries()) {
                runZipTask(zipFile, () -> zipFile.extractAll(normalizedDestination.toString(), unzipParameters), cancellationRequested);
                return;
            }
            for (FileHeader header : selectedHeaders) {
                checkCancelled(cancellationRequested);
                runZipTask(zipFile, () -> zipFile.extractFile(header, normalizedDestination.toString(), unzipParameters), cancellationRequested);
            }
        } catch (ZipException exception) {
            // Files that were already extracted stay in the destination when the exception is
            // translated.
            throw translateZipException(exception);
        }
    }

    /**
     * Only two source shapes are accepted: one directory, or only regular files. For example,
     * [docs] splits the folder, [a.txt, b.txt] splits the files, and [docs, a.txt] throws
     * "unsupported".
     */
    private void createSplitArchive(Path archivePath,
                                    List<Path> sources,
                                    ArchiveCreateOptions options,
                                    BooleanSupplier cancellationRequested) throws IOException {
        // A null split size becomes 0 and is rejected, the same as 0 or any negative size.
        long splitSize = options.splitSizeBytes() == null ? 0L : options.splitSizeBytes();
        if (splitSize <= 0L) {
            throw new IOException(I18n.tr("error.archive_split_size_invalid"));
        }
        try (ZipFile zipFile = zipFile(archivePath, options.password())) {
            ZipParameters parameters = zipParametersForCreate(options);
            if (sources.size() == 1 && Files.isDirectory(sources.get(0))) {
                parameters.setIncludeRootFolder(options.includeRootFolder());
                // The true argument asks zip4j for a split archive, and splitSize is the largest
                // size of each part in bytes.
                runZipTask(zipFile, () -> zipFile.createSplitZipFileFromFolder(
                        sources.get(0).toFile(),
                        parameters,
                        true,
                        splitSize), cancellationRequested);
                return;
            }
            // requireSources has already made sure the list is not empty, so allMatch cannot pass
            // on an empty list.
            if (sources.stream().allMatch(Files::isRegularFile)) {
                runZipTask(zipFile, () -> zipFile.createSplitZipFile(
                        sources.stream().map(Path::toFile).toList(),
                        parameters,
                        true,
                        splitSize), cancellationRequested);
                return;
            }
            throw new IOException(I18n.tr("error.archive_split_selection_unsupported"));
        } catch (ZipException exception) {
            throw translateZipException(exception);
        }
    }

    /**
     * Adds one source path to the archive. Directories go through addFolder with the caller's
     * includeRootFolder flag, and anything else goes through addFile.
     */
    private void addPath(ZipFile zipFile,
                         Path source,
                         ZipParameters baseParameters,
                         boolean includeRootFolder,
                         BooleanSupplier cancellationRequested) throws ZipException {
        checkCancelled(cancellationRequested);
        // The copy lets this call change includeRootFolder without touching the shared base
        // parameters.
        ZipParameters parameters = new ZipParameters(baseParameters);
        if (Files.isDirectory(source)) {
            parameters.setIncludeRootFolder(includeRootFolder);
            runZipTask(zipFile, () -> zipFile.addFolder(source.toFile(), parameters), cancellationRequested);
            return;
        }
        runZipTask(zipFile, () -> zipFile.addFile(source.toFile(), parameters), cancellationRequested);
    }

    /**
     * Runs one zip4j operation on zip4j's thread and blocks until it ends. The cancel flag on the
     * shared monitor is cleared first, because waitForZipTask may have set it on an earlier task
     * and it would otherwise stop this one at once.
     */
    private void runZipTask(ZipFile zipFile, ZipTask task, BooleanSupplier cancellationRequested) throws ZipException {
        checkCancelled(cancellationRequested);
        zipFile.setRunInThread(true);
        zipFile.getProgressMonitor().setCancelAllTasks(false);
        task.run();
        waitForZipTask(zipFile, cancellationRequested);
    }

    /**
     * Polls every 50 ms while the monitor is busy or its result is still in progress. An interrupt
     * is only recorded and turned into a cancel, so the loop keeps waiting for zip4j's thread to
     * stop. The interrupt flag is restored once the loop ends.
     */
    private void waitForZipTask(ZipFile zipFile, BooleanSupplier cancellationRequested) throws ZipException {
        ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
        boolean interrupted = false;
        while (progressMonitor.getState() == ProgressMonitor.State.BUSY
                || progressMonitor.getResult() == ProgressMonitor.Result.WORK_IN_PROGRESS) {
            if (isCancellationRequested(cancellationRequested)) {
                progressMonitor.setCancelAllTasks(true);
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException exception) {
                interrupted = true;
                progressMonitor.setCancelAllTasks(true);
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // A cancellation request takes priority over an ERROR result from the same task.
        if (isCancellationRequested(cancellationRequested) || progressMonitor.getResult() == ProgressMonitor.Result.CANCELLED) {
            throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
        }
        // On ERROR, a ZipException is thrown again unchanged, any other exception is wrapped, and
        // a missing exception becomes a generic ZipException.
        if (progressMonitor.getResult() == ProgressMonitor.Result.ERROR) {
            Exception exception = progressMonitor.getException();
            if (exception instanceof ZipException zipException) {
                throw zipException;
            }
            if (exception == null) {
                throw new ZipException(I18n.tr("dialog.unexpected_error_title"));
            }
            throw new ZipException(exception);
        }
    }

    /**
     * Also treats a pending thread interrupt as cancellation. isInterrupted() leaves the flag set.
     */
    private static void checkCancelled(BooleanSupplier cancellationRequested) {
        if (isCancellationRequested(cancellationRequested)
                || Thread.currentThread().isInterrupted()) {
            throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
        }
    }

    private static boolean isCancellationRequested(BooleanSupplier cancellationRequested) {
        // A null supplier counts as never cancelling.
        return cancellationRequested != null && cancellationRequested.getAsBoolean();
    }

    /**
     * Makes up to five passes over the candidate files, 50 ms apart, and stops at the first pass
     * where nothing remains. Thread.interrupted() clears the flag so the sleeps are not cut short,
     * and the finally block restores it. Failures are ignored.
     */
    private static void deleteArchiveSetQuietly(Path archivePath, List<Path> existingParts) {
        if (archivePath == null) {
            return;
        }
        // existingParts came from the same listing method, so its paths compare equal to these
        // candidates under contains.
        List<Path> candidates = archiveSetCandidates(archivePath).stream()
                .filter(candidate -> !existingParts.contains(candidate))
                .toList();
        boolean interrupted = Thread.interrupted();
        try {
            for (int attempt = 0; attempt < 5; attempt++) {
                boolean remaining = false;
                for (Path candidate : candidates) {
                    if (!Files.exists(candidate)) {
                        continue;
                    }
                    try {
                        Files.deleteIfExists(candidate);
                    } catch (IOException ignored) {
                        remaining = true;
                    }
                    if (Files.exists(candidate)) {
                        remaining = true;
                    }
                }
                if (!remaining) {
                    return;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException exception) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Lists a ZIP archive plus its split parts in the same directory, matched by exact name.
     * For "Backup.zip" the base name is "Backup", so "Backup.zip", "Backup.z01" and "Backup.z02"
     * match but "Backup.zip.tmp" does not. If there is no parent, no extension, no ".zip"
     * extension, no match, or listing fails, the result is the archive path alone.
     */
    private static List<Path> archiveSetCandidates(Path archivePath) {
        // The parent is taken from the absolute path, so a bare relative name like "Backup.zip"
        // still gets the working directory as its parent.
        Path parent = archivePath.toAbsolutePath().getParent();
        Path fileNamePath = archivePath.getFileName();
        if (parent == null || fileNamePath == null || !Files.isDirectory(parent)) {
            return List.of(archivePath);
        }
        String fileName = fileNamePath.toString();
        String lowerName = fileName.toLowerCase(Locale.ROOT);
        int extensionSeparator = lowerName.lastIndexOf('.');
        // A result of 0 or less covers names with no dot and names whose only dot comes first,
        // such as ".zip".
        if (extensionSeparator <= 0) {
            return List.of(archivePath);
        }
        if (!lowerName.endsWith(".zip")) {
            return List.of(archivePath);
        }
        // The base name keeps its original case: "Backup.ZIP" gives "Backup", and parts are then
        // matched case-sensitively as "Backup.z01" and so on.
        String baseName = fileName.substring(0, extensionSeparator);
        try (Stream<Path> stream = Files.list(parent)) {
            List<Path> matches = stream
                    .filter(path -> {
                        Path candidateFileName = path.getFileName();
                        if (candidateFileName == null) {
                            return false;
                        }
                        String candidateName = candidateFileName.toString();
                        return candidateName.equals(fileName) || isSplitPartName(candidateName, baseName);
                    })
                    .sorted(Comparator.reverseOrder())
                    .toList();
            return matches.isEmpty() ? List.of(archivePath) : matches;
        } catch (IOException ignored) {
            return List.of(archivePath);
        }
    }

    /**
     * Returns true only for baseName followed by ".z" and at least one digit, and nothing else.
     * With base "Backup", "Backup.z01" gives suffix "01" and true, "Backup.zip" gives "ip" and
     * false, and "Backup.z" gives an empty suffix and false.
     */
    private static boolean isSplitPartName(String candidateName, String baseName) {
        if (!candidateName.startsWith(baseName + ".z")) {
            return false;
        }
        String suffix = candidateName.substring(baseName.length() + 2);
        if (suffix.isEmpty()) {
            return false;
        }
        for (int index = 0; index < suffix.length(); index++) {
            if (!Character.isDigit(suffix.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty password array is treated the same as no password.
     */
    private static ZipFile zipFile(Path archivePath, char[] password) {
        return password == null || password.length == 0
                ? new ZipFile(archivePath.toFile())
                : new ZipFile(archivePath.toFile(), password);
    }

    /**
     * Builds the base zip4j parameters for ZIP creation. includeRootFolder set here is set again
     * per directory in addPath and createSplitArchive.
     */
    private static ZipParameters zipParametersForCreate(ArchiveCreateOptions options) throws IOException {
        validateEncryption(options.encryption(), options.password());
        if (!options.compressionMethod().supportsZip()) {
            throw new IOException(I18n.tr("error.archive_compression_method_zip_unsupported"));
        }
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(options.compressionMethod().zip4jMethod());
        parameters.setCompressionLevel(options.compressionLevel().zip4jLevel());
        parameters.setIncludeRootFolder(options.includeRootFolder());
        applyEncryption(parameters, options.encryption());
        return parameters;
    }

    private static void applyEncryption(ZipParameters parameters, ArchiveEncryption encryption) {
        if (parameters == null || encryption == null || !encryption.encrypted()) {
            return;
        }
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(encryption.zip4jMethod());
        // A key strength is only set for AES. Otherwise zip4j's default strength stays in effect.
        if (encryption.zip4jMethod() == EncryptionMethod.AES && encryption.aesKeyStrength() != null) {
            parameters.setAesKeyStrength(encryption.aesKeyStrength());
        }
    }

    /**
     * Rejects both mismatches: encryption without a password, and a password without encryption.
     */
    private static void validateEncryption(ArchiveEncryption encryption, char[] password) throws IOException {
        boolean encrypted = encryption != null && encryption.encrypted();
        boolean hasPassword = password != null && password.length > 0;
        if (encrypted && !hasPassword) {
            throw new IOException(I18n.tr("error.archive_password_required"));
        }
        if (!encrypted && hasPassword) {
            throw new IOException(I18n.tr("error.archive_encryption_required"));
        }
    }

    private static void validateTarCreateOptions(ArchiveCreateOptions options) throws IOException {
        validateNonZipCreateOptions(options);
    }

    /**
     * The password consistency check runs first. After it, only NONE and AES_256 are accepted for
     * 7z.
     */
    private static void validateSevenZCreateOptions(ArchiveCreateOptions options) throws IOException {
        if (options.splitSizeBytes() != null) {
            throw new IOException(I18n.tr("error.archive_option_zip_only"));
        }
        validateEncryption(options.encryption(), options.password());
        if (options.encryption() != ArchiveEncryption.NONE
                && options.encryption() != ArchiveEncryption.AES_256) {
            throw new IOException(I18n.tr("error.archive_encryption_7z_unsupported"));
        }
        if (!options.compressionMethod().supportsSevenZ()) {
            throw new IOException(I18n.tr("error.archive_compression_method_7z_unsupported"));
        }
    }

    /**
     * Any ZIP-only setting is rejected for TAR, including a non-empty password when encryption is
     * off.
     */
    private static void validateNonZipCreateOptions(ArchiveCreateOptions options) throws IOException {
        boolean encrypted = options.encryption() != null && options.encryption().encrypted();
        boolean hasPassword = options.password() != null && options.password().length > 0;
        if (options.splitSizeBytes() != null || encrypted || hasPassword) {
            throw new IOException(I18n.tr("error.archive_option_zip_only"));
        }
    }

    /**
     * Each entry name is resolved against the destination. For example, "docs/a.txt" with
     * destination /out is checked as /out/docs/a.txt. All conflicts are collected, but only the
     * first one is named in the error.
     */
    private static void ensureNoOverwriteConflicts(List<FileHeader> headers, Path destinationDirectory, boolean overwriteExisting) throws IOException {
        if (overwriteExisting) {
            return;
        }
        List<Path> conflicts = new ArrayList<>();
        for (FileHeader header : headers) {
            Path target = destinationDirectory.resolve(header.getFileName()).normalize();
            if (Files.exists(target)) {
                conflicts.add(target);
            }
        }
        if (!conflicts.isEmpty()) {
            throw new IOException(I18n.tr("error.archive_extract_target_exists", conflicts.get(0)));
        }
    }

    private static Path requireArchiveTarget(Path archivePath, ArchiveFormat format) throws IOException {
        if (archivePath == null) {
            throw new IOException(I18n.tr("error.archive_target_missing"));
        }
        // A null format is treated as ZIP, both for adding the extension and for the name check.
        ArchiveFormat effectiveFormat = format == null ? ArchiveFormat.ZIP : format;
        Path normalized = ArchiveSupport.ensureExtension(archivePath.toAbsolutePath().normalize(), effectiveFormat);
        // getFileName() is null only for a root path, in which case the whole path string is
        // checked.
        String fileName = normalized.getFileName() == null ? normalized.toString() : normalized.getFileName().toString();
        if (!effectiveFormat.matchesFileName(fileName)) {
            throw new IOException(I18n.tr("error.archive_format_not_supported", normalized));
        }
        return normalized;
    }

    private static Path requireExistingArchive(Path archivePath) throws IOException {
        if (archivePath == null) {
            throw new IOException(I18n.tr("error.archive_source_missing"));
        }
        Path normalized = archivePath.toAbsolutePath().normalize();
        if (!Files.exists(normalized)) {
            throw new IOException(I18n.tr("error.archive_source_missing"));
        }
        if (!ArchiveSupport.isSupportedArchive(normalized)) {
            throw new IOException(I18n.tr("error.archive_format_not_supported", normalized));
        }
        return normalized;
    }

    private static List<Path> requireSources(List<Path> sources) throws IOException {
        if (sources == null || sources.isEmpty()) {
            throw new IOException(I18n.tr("error.archive_sources_missing"));
        }
        // Null entries are dropped quietly. If every entry was null, the list is empty and the
        // same "missing" error is thrown.
        List<Path> normalized = sources.stream()
                .filter(path -> path != null)
                .map(path -> path.toAbsolutePath().normalize())
                .toList();
        if (normalized.isEmpty()) {
            throw new IOException(I18n.tr("error.archive_sources_missing"));
        }
        for (Path source : normalized) {
            if (!Files.exists(source)) {
                throw new IOException(I18n.tr("error.source_missing", source));
            }
        }
        return normalized;
    }

    private static Path requireDestination(Path destinationDirectory) throws IOException {
        if (destinationDirectory == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        return destinationDirectory.toAbsolutePath().normalize();
    }

    /**
     * The missing-password check runs before the wrong-password check, so an exception that
     * matches both gets the "required" message.
     */
    private static IOException translateZipException(ZipException exception) {
        if (exception == null) {
            return new IOException(I18n.tr("dialog.unexpected_error_title"));
        }
        if (isMissingPassword(exception)) {
            return new IOException(I18n.tr("error.zip_password_required"), exception);
        }
        if (isInvalidPassword(exception)) {
            return new IOException(I18n.tr("error.zip_password_invalid"), exception);
        }
        String message = exception.getMessage();
        return new IOException(message == null || message.isBlank() ? exception.toString() : message, exception);
    }

    /**
     * Searches the message and every cause in the chain, case-insensitively, for known
     * wrong-password phrases.
     */
    private static boolean isInvalidPassword(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        String message = throwable.getMessage();
        if (message != null && !message.isBlank()) {
            String normalized = message.toLowerCase(Locale.ROOT);
            if (normalized.contains("wrong password")
                    || normalized.contains("password is incorrect")
                    || normalized.contains("invalid password")
                    || normalized.contains("mac check")
                    || normalized.contains("crc mismatch")) {
                return true;
            }
        }
        return isInvalidPassword(throwable.getCause());
    }

    /**
     * Both phrases must appear in the same message for it to count as a missing password on AES
     * decryption.
     */
    private static boolean isMissingPassword(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        String message = throwable.getMessage();
        if (message != null && !message.isBlank()) {
            String normalized = message.toLowerCase(Locale.ROOT);
            if (normalized.contains("empty or null password") && normalized.contains("aes decryption")) {
                return true;
            }
        }
        return isMissingPassword(throwable.getCause());
    }

    /**
     * Unlike Runnable, this lets zip4j calls that throw the checked ZipException be passed as
     * lambdas to runZipTask.
     */
    @FunctionalInterface
    private interface ZipTask {
        void run() throws ZipException;
    }
}
