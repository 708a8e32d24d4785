/*
 * Moves archive data between panel VFS providers and local temporary workspaces, and back again.
 * The staging methods first validate that every source may be materialized for the given purpose.
 * They then create a workspace through the injected factory and copy entries or whole trees into
 * it, deleting the workspace when anything throws; the returned record handles own the workspace
 * and delete it on close. The publish methods turn local files into FileItems and pass them to
 * VirtualFileOperations.copy, while overwriteArchive writes parts straight through the provider
 * and then removes destination parts the new set no longer has. A split archive is treated as a
 * set: the requested name plus siblings named base + ".z" + digits. Cancellation comes from a
 * BooleanSupplier or the thread's interrupt flag and surfaces as an unchecked
 * CancellationException.
 */
package com.vd.tyrix.operations.archive;

import com.vd.tyrix.filesystem.FileUtils;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.EntryConflictResolver;
import com.vd.tyrix.operations.OperationProgressListener;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.operations.VirtualFileOperations;
import com.vd.tyrix.vfs.EntryMaterializationPurpose;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Владеет промежуточными локальными рабочими пространствами для операций с архивами.
 *
 * <p>Сервис опосредует staging между панельными VFS-провайдерами и локальной файловой
 * системой.</p>
 */
public final class ArchiveStagingService {
    /**
     * Chunk size for every stream copy in copyInputToFile: 256 * 1024 = 262144 bytes, allocated
     * afresh on each call, so it also bounds how much is written after cancellation before the
     * next check.
     */
    private static final int COPY_BUFFER_SIZE = 256 * 1024;

    /**
     * Creates each workspace root from a name prefix; every staging and createWorkspace call goes
     * through it, so a replacement controls where all temporary data lands.
     */
    private final TempDirectoryFactory tempDirectoryFactory;

    public ArchiveStagingService() {
        // Files.createTempDirectory(prefix) creates a new directory in the default temporary-file
        // location, named with the prefix followed by generated characters.
        this(prefix -> Files.createTempDirectory(prefix));
    }

    /**
     * Package-private entry point for supplying another factory; a null factory falls back to the
     * same default as the public constructor.
     */
    ArchiveStagingService(TempDirectoryFactory tempDirectoryFactory) {
        this.tempDirectoryFactory = tempDirectoryFactory == null ? prefix -> Files.createTempDirectory(prefix) : tempDirectoryFactory;
    }

    /** Создает временную рабочую область и материализует выбранные элементы как локальные пути для архива. */
    public StagedSources stageSources(List<FileItem> sourceItems,
                                      EntryMaterializationPurpose purpose,
                                      BooleanSupplier cancellationRequested) throws IOException {
        // Rejected before any workspace exists, so this failure leaves nothing on disk to clean
        // up.
        if (sourceItems == null || sourceItems.isEmpty()) {
            throw new IOException(I18n.tr("error.archive_sources_missing"));
        }

        // Validation runs as a separate pass before the workspace is created, so an item that may
        // not be materialized fails the call without touching the file system; null items and
        // items without an entry are skipped here and in the copy loop below.
        for (FileItem item : sourceItems) {
            if (item != null && item.entry() != null) {
                item.entry().provider().validateMaterialization(item.entry(), purpose);
            }
        }

        // Created outside the try block: if creation itself fails there is no directory for the
        // catch to delete.
        Path workspaceRoot = tempDirectoryFactory.create("tyrix-archive-sources-");
        List<Path> sourceRoots = new ArrayList<>();
        try {
            for (FileItem item : sourceItems) {
                if (item == null || item.entry() == null) {
                    continue;
                }
                checkCancelled(cancellationRequested);
                // Each item lands directly under the workspace root by its sanitized name. Two
                // items whose names sanitize to the same string share one target, so a second file
                // truncates the first and a second directory is merged into the first.
                Path target = workspaceRoot.resolve(sanitizedName(item));
                exportEntry(item.entry(), target, cancellationRequested);
                sourceRoots.add(target);
            }
            // Reached when every item was null or had no entry; throwing here sends control to the
            // catch, which removes the empty workspace.
            if (sourceRoots.isEmpty()) {
                throw new IOException(I18n.tr("error.archive_sources_missing"));
            }
            return new StagedSources(workspaceRoot, List.copyOf(sourceRoots));
        } catch (IOException | RuntimeException ex) {
            deleteQuietly(workspaceRoot);
            throw ex;
        }
    }

    /**
     * Готовит пустой локальный staging-архив под будущий publish в активный провайдер.
     */
    public StagedArchive prepareNewArchive(String requestedArchiveFileName,
                                           ArchiveFormat defaultFormat) throws IOException {
        // Only a directory and a path are prepared; no archive file is created, and the caller is
        // expected to write the archive at archivePath and later publish it from there.
        Path workspaceRoot = tempDirectoryFactory.create("tyrix-archive-target-");
        // A null format falls back to ZIP, which decides both the extension applied and the check
        // the resulting name must pass.
        String archiveFileName = normalizeArchiveFileName(requestedArchiveFileName, defaultFormat == null ? ArchiveFormat.ZIP : defaultFormat);
        return new StagedArchive(workspaceRoot, workspaceRoot.resolve(archiveFileName), archiveFileName);
    }

    /** Читает существующий архивный набор из произвольного VFS-директория во временное локальное рабочее пространство. */
    public StagedArchive stageExistingArchive(PanelLocation directory,
                                              String requestedArchiveFileName,
                                              EntryMaterializationPurpose purpose,
                                              BooleanSupplier cancellationRequested) throws IOException {
        if (directory == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }

        // Only the last path component is kept, so "dir/backup.zip" becomes "backup.zip", and that
        // name must carry an extension ArchiveSupport accepts.
        String archiveFileName = normalizeExistingArchiveFileName(requestedArchiveFileName);
        // For "backup.zip" in a directory that also holds "backup.z01" and "backup.z02", this
        // yields the entries for [backup.z01, backup.z02, backup.zip], with the primary part last.
        List<EntryRef> archiveEntries = resolveArchiveSetEntries(directory, archiveFileName);
        if (archiveEntries.isEmpty()) {
            throw new IOException(I18n.tr("error.archive_source_missing"));
        }

        // Every part of the set is validated before the workspace is created, so a refusal on any
        // single part stages nothing.
        for (EntryRef entry : archiveEntries) {
            entry.provider().validateMaterialization(entry, purpose);
        }

        Path workspaceRoot = tempDirectoryFactory.create("tyrix-archive-existing-");
        // Computed from the requested name; the files copied below are named after each entry's
        // own local path or display name.
        Path archivePath = workspaceRoot.resolve(archiveFileName);
        try {
            copyEntriesToWorkspace(archiveEntries, workspaceRoot, cancellationRequested);
        } catch (IOException | RuntimeException ex) {
            deleteQuietly(workspaceRoot);
            throw ex;
        }
        return new StagedArchive(workspaceRoot, archivePath, archiveFileName);
    }

    /** Материализует выбранный архив из текущей панели во временное локальное рабочее пространство. */
    public StagedArchive stageArchiveSource(FileItem sourceArchive,
                                            EntryMaterializationPurpose purpose,
                                            BooleanSupplier cancellationRequested) throws IOException {
        // Accepts only names recognised by ArchiveSupport; stageContainerSource differs only in
        // using the broader ArchiveIntegrityService name check.
        return stageArchiveLikeSource(sourceArchive, purpose, cancellationRequested, false);
    }

    /**
     * Материализует выбранный контейнер в staging-директорию и локальный архивный файл, с которым
     * может работать {@link ArchiveIntegrityService}.
     */
    public StagedArchive stageContainerSource(FileItem sourceContainer,
                                              EntryMaterializationPurpose purpose,
                                              BooleanSupplier cancellationRequested) throws IOException {
        return stageArchiveLikeSource(sourceContainer, purpose, cancellationRequested, true);
    }

    /**
     * Shared path for both public stagers. The flag chooses which name check applies, and the rest
     * of the flow is the same: validate, create the workspace, copy, and on any failure delete the
     * workspace.
     */
    private StagedArchive stageArchiveLikeSource(FileItem sourceArchive,
                                                 EntryMaterializationPurpose purpose,
                                                 BooleanSupplier cancellationRequested,
                                                 boolean allowContainerExtensions) throws IOException {
        if (sourceArchive == null || sourceArchive.entry() == null) {
            throw new IOException(I18n.tr("error.archive_source_missing"));
        }

        String archiveFileName = sourceArchive.fileName();
        // The name comes from the FileItem itself, not from the entry, so a name the chosen check
        // rejects fails here before any provider call or workspace creation.
        boolean supportedByCaller = allowContainerExtensions
                ? ArchiveIntegrityService.isSupportedArchiveName(archiveFileName)
                : ArchiveSupport.isSupportedArchiveName(archiveFileName);
        if (!supportedByCaller) {
            throw new IOException(I18n.tr("error.archive_format_not_supported", archiveFileName));
        }

        sourceArchive.entry().provider().validateMaterialization(sourceArchive.entry(), purpose);
        Path workspaceRoot = tempDirectoryFactory.create("tyrix-archive-source-");
        Path archivePath = workspaceRoot.resolve(archiveFileName);
        try {
            checkCancelled(cancellationRequested);
            // When the provider knows the parent directory, the whole set found there is staged,
            // so split parts sitting next to the selected archive come along. Without a parent,
            // only this entry's own stream is copied to archivePath.
            PanelLocation sourceDirectory = sourceArchive.entry().provider().parentOf(sourceArchive.entry());
            if (sourceDirectory != null) {
                // If neither the listing nor a direct lookup finds the name, this list is empty
                // and copyEntriesToWorkspace throws, which deletes the workspace through the
                // catch.
                List<EntryRef> archiveEntries = resolveArchiveSetEntries(sourceDirectory, archiveFileName);
                copyEntriesToWorkspace(archiveEntries, workspaceRoot, cancellationRequested);
            } else {
                try (InputStream inputStream = sourceArchive.entry().provider().openInput(sourceArchive.entry())) {
                    copyInputToFile(inputStream, archivePath, cancellationRequested);
                }
                // Copying a stream already checks cancellation per buffer; this final check makes
                // a cancellation that arrives after the last chunk still fail the staging and
                // clean up.
                checkCancelled(cancellationRequested);
            }
        } catch (IOException | RuntimeException ex) {
            deleteQuietly(workspaceRoot);
            throw ex;
        }
        return new StagedArchive(workspaceRoot, archivePath, archiveFileName);
    }

    /**
     * Создаёт локальное рабочее пространство для task-scoped staging-сценариев архивных подсистем.
     * Это тонкая обёртка вокруг {@link TempDirectoryFactory}.
     *
     * @param prefix префикс имени staging-каталога; при пустом значении используется префикс по умолчанию
     * @return локальное рабочее пространство, которое потребитель обязан закрыть
     * @throws IOException если временный каталог создать не удалось
     */
    public StagedWorkspace createWorkspace(String prefix) throws IOException {
        // A null or blank prefix is replaced, so every workspace directory has a non-empty,
        // recognisable name prefix.
        String resolvedPrefix = prefix == null || prefix.isBlank() ? "tyrix-archive-workspace-" : prefix;
        return new StagedWorkspace(tempDirectoryFactory.create(resolvedPrefix));
    }

    /** Публикует подготовленное локальное содержимое архива в активный контекст целевой панели. */
    public OperationResult publishArchive(Path sourceArchive,
                                          PanelLocation destinationDirectory,
                                          EntryConflictResolver conflictResolver) throws IOException {
        // Delegates with a supplier that never cancels; the interrupt flag is still honoured by
        // checkCancelled further down.
        return publishArchive(sourceArchive, destinationDirectory, conflictResolver, () -> false);
    }

    /** Публикует подготовленное локальное содержимое архива в активный контекст целевой панели. */
    public OperationResult publishArchive(Path sourceArchive,
                                          PanelLocation destinationDirectory,
                                          EntryConflictResolver conflictResolver,
                                          BooleanSupplier cancellationRequested) throws IOException {
        // Fills in a listener that does nothing and a null bandwidth limiter, which publishItems
        // passes on to VirtualFileOperations as given.
        return publishArchive(
                sourceArchive,
                destinationDirectory,
                conflictResolver,
                cancellationRequested,
                OperationProgressListener.noOp(),
                null
        );
    }

    /**
     * Публикует подготовленное локальное содержимое архива в активный контекст целевой панели с progress/cancellation.
     *
     * @param sourceArchive локальный путь подготовленного архива
     * @param destinationDirectory активная целевая директория панели
     * @param conflictResolver resolver разрешения конфликтов
     * @param cancellationRequested флаг отмены
     * @param progressListener обработчик прогресса финального copy
     * @param bandwidthLimiter глобальный bandwidth limiter; может быть {@code null}
     * @return итог публикации архива
     * @throws IOException если публикация завершилась ошибкой
     */
    public OperationResult publishArchive(Path sourceArchive,
                                          PanelLocation destinationDirectory,
                                          EntryConflictResolver conflictResolver,
                                          BooleanSupplier cancellationRequested,
                                          OperationProgressListener progressListener,
                                          TransferBandwidthLimiter bandwidthLimiter) throws IOException {
        // Checked before listing the local set, so a request cancelled up front touches neither
        // the local directory nor the destination.
        checkCancelled(cancellationRequested);
        // Each local path of the set becomes a FileItem. A part whose attributes cannot be read
        // throws, so the set is published whole or not started.
        return publishItems(
                listArchiveSetItems(sourceArchive),
                destinationDirectory,
                conflictResolver,
                cancellationRequested,
                progressListener,
                bandwidthLimiter
        );
    }

    /** Перезаписывает архивный набор в директории назначения и удаляет устаревшие части этого набора. */
    public void overwriteArchive(Path sourceArchive,
                                 PanelLocation destinationDirectory,
                                 String requestedArchiveFileName) throws IOException {
        overwriteArchive(sourceArchive, destinationDirectory, requestedArchiveFileName, () -> false);
    }

    /** Перезаписывает архивный набор в директории назначения и удаляет устаревшие части этого набора. */
    public void overwriteArchive(Path sourceArchive,
                                 PanelLocation destinationDirectory,
                                 String requestedArchiveFileName,
                                 BooleanSupplier cancellationRequested) throws IOException {
        // Both checks run before any write, so a missing local archive or destination leaves the
        // destination untouched.
        if (sourceArchive == null || !Files.exists(sourceArchive)) {
            throw new IOException(I18n.tr("error.archive_source_missing"));
        }
        if (destinationDirectory == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }

        String archiveFileName = normalizeExistingArchiveFileName(requestedArchiveFileName);
        // Local parts are gathered the same way publishArchive gathers them, with the primary name
        // sorted last.
        List<Path> sourceParts = listArchiveSetPaths(sourceArchive);
        // Read before any write, so this list describes the destination set as it was before the
        // overwrite.
        List<String> existingNames = resolveArchiveSetNames(destinationDirectory, archiveFileName);
        List<String> sourceNames = sourceParts.stream()
                .map(path -> path.getFileName() == null ? path.toString() : path.getFileName().toString())
                .toList();

        // All new parts are written first and stale parts deleted afterwards. If a write or a
        // cancellation stops the loop, no old part has been removed yet.
        for (Path sourcePart : sourceParts) {
            checkCancelled(cancellationRequested);
            try (InputStream inputStream = Files.newInputStream(sourcePart)) {
                // Each part is written under its own file name, so the destination ends up with
                // the same part names as the local set.
                destinationDirectory.provider().writeFile(
                        destinationDirectory,
                        sourcePart.getFileName() == null ? sourcePart.toString() : sourcePart.getFileName().toString(),
                        inputStream
                );
            }
        }

        for (String existingName : existingNames) {
            checkCancelled(cancellationRequested);
            // Plain List.contains, so this comparison is exact and case-sensitive even though set
            // membership was matched ignoring case.
            if (sourceNames.contains(existingName)) {
                continue;
            }
            // A part that disappeared after the listing yields null and is skipped, not treated as
            // an error.
            EntryRef staleEntry = destinationDirectory.provider().findChild(destinationDirectory, existingName);
            if (staleEntry != null) {
                destinationDirectory.provider().delete(staleEntry);
            }
        }
    }

    /** Публикует элементы распакованного локального рабочего пространства в активный контекст целевой панели. */
    public OperationResult publishExtractedItems(Path extractionRoot,
                                                 PanelLocation destinationDirectory,
                                                 EntryConflictResolver conflictResolver) throws IOException {
        // Same defaults as the short publishArchive overloads: never cancelled by the supplier, no
        // progress listener, no bandwidth limit.
        return publishExtractedItems(extractionRoot, destinationDirectory, conflictResolver, () -> false);
    }

    /** Публикует элементы распакованного локального рабочего пространства в активный контекст целевой панели. */
    public OperationResult publishExtractedItems(Path extractionRoot,
                                                 PanelLocation destinationDirectory,
                                                 EntryConflictResolver conflictResolver,
                                                 BooleanSupplier cancellationRequested) throws IOException {
        return publishExtractedItems(
                extractionRoot,
                destinationDirectory,
                conflictResolver,
                cancellationRequested,
                OperationProgressListener.noOp(),
                null
        );
    }

    /**
     * Публикует элементы распакованного локального рабочего пространства в активный контекст целевой панели
     * с progress/cancellation и опциональным глобальным bandwidth limiter.
     *
     * @param extractionRoot корень локально извлечённого рабочего пространства
     * @param destinationDirectory активная целевая директория панели
     * @param conflictResolver resolver разрешения конфликтов
     * @param cancellationRequested флаг отмены
     * @param progressListener обработчик прогресса финального copy
     * @param bandwidthLimiter глобальный bandwidth limiter; может быть {@code null}
     * @return итог публикации распакованных элементов
     * @throws IOException если публикация завершилась ошибкой
     */
    public OperationResult publishExtractedItems(Path extractionRoot,
                                                 PanelLocation destinationDirectory,
                                                 EntryConflictResolver conflictResolver,
                                                 BooleanSupplier cancellationRequested,
                                                 OperationProgressListener progressListener,
                                                 TransferBandwidthLimiter bandwidthLimiter) throws IOException {
        checkCancelled(cancellationRequested);
        // A null root and a root that is not a directory both report an empty selection rather
        // than a separate error.
        if (extractionRoot == null || !Files.isDirectory(extractionRoot)) {
            throw new IOException(I18n.tr("error.archive_selection_empty"));
        }

        // Only the top-level entries of the extraction root are passed on, with unreadable ones
        // dropped; if every entry is dropped, the call fails below as an empty selection.
        List<FileItem> selectedItems = listImmediateItems(extractionRoot);
        if (selectedItems.isEmpty()) {
            throw new IOException(I18n.tr("error.archive_selection_empty"));
        }

        return publishItems(
                selectedItems,
                destinationDirectory,
                conflictResolver,
                cancellationRequested,
                progressListener,
                bandwidthLimiter
        );
    }

    /**
     * Common end of both publish paths. The copy runs through a progress callback that also acts
     * as the cancellation point inside VirtualFileOperations.
     */
    private OperationResult publishItems(List<FileItem> selectedItems,
                                         PanelLocation destinationDirectory,
                                         EntryConflictResolver conflictResolver,
                                         BooleanSupplier cancellationRequested,
                                         OperationProgressListener progressListener,
                                         TransferBandwidthLimiter bandwidthLimiter) throws IOException {
        checkCancelled(cancellationRequested);
        // Throwing from the callback aborts the copy at the next progress event; this check uses
        // only the supplier, while the interrupt flag is checked before and after the copy.
        VirtualFileOperations operations = new VirtualFileOperations(progressEvent -> {
            if (cancellationRequested != null && cancellationRequested.getAsBoolean()) {
                throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
            }
            // Resolved on each event, so a null listener simply means no progress is reported.
            OperationProgressListener effectiveListener = progressListener == null
                    ? OperationProgressListener.noOp()
                    : progressListener;
            effectiveListener.onProgress(progressEvent);
        }, bandwidthLimiter);
        OperationResult result = operations.copy(selectedItems, destinationDirectory, conflictResolver);
        // A cancellation that arrives after the last progress event still turns the finished copy
        // into a CancellationException instead of a result.
        checkCancelled(cancellationRequested);
        return result;
    }

    private List<FileItem> listImmediateItems(Path directory) throws IOException {
        // The directory stream holds an open handle, so it is closed by try-with-resources even if
        // mapping or sorting throws.
        try (Stream<Path> stream = Files.list(directory)) {
            return stream
                    .map(this::readLocalItemSafely)
                    .filter(item -> item != null)
                    .sorted(Comparator
                            .comparing(FileItem::directory).reversed()
                            .thenComparing(FileItem::fileName, String.CASE_INSENSITIVE_ORDER))
                    .toList();
        }
    }

    /**
     * Turns the null result of readLocalItemSafely into an IOException that names the path, for
     * callers where every path must be present.
     */
    private FileItem requireLocalFileItem(Path path) throws IOException {
        FileItem item = readLocalItemSafely(path);
        if (item == null) {
            throw new IOException(I18n.tr("error.source_missing", path));
        }
        return item;
    }

    /**
     * Builds a FileItem from a local path. Any IOException while reading attributes or resolving
     * the entry returns null, so callers decide whether a missing item is skipped or fatal.
     */
    private FileItem readLocalItemSafely(Path path) {
        if (path == null) {
            return null;
        }
        try {
            BasicFileAttributes attributes = FileUtils.readAttributes(path);
            EntryRef entry = EntryProviders.local().entryForPath(path);
            PanelLocation location = null;
            // Directories get a local panel location; files get whatever container location
            // EntryProviders derives from the path.
            if (attributes.isDirectory()) {
                location = EntryProviders.local().locationForPath(path);
            } else {
                location = EntryProviders.containerLocationForPath(path);
            }
            // getFileName() is null for a root path, in which case the whole path string is used
            // as the name.
            String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
            return FileItem.from(
                    entry,
                    location,
                    fileName,
                    attributes.size(),
                    attributes.lastModifiedTime().toInstant(),
                    FileUtils.formatAttributes(path, attributes),
                    attributes.isDirectory()
            );
    } catch (IOException ex) {
        return null;
    }
    }

    /**
     * Converts every path of the set, failing on the first unreadable one; List.copyOf returns an
     * unmodifiable list.
     */
    private List<FileItem> listArchiveSetItems(Path primaryArchive) throws IOException {
        List<FileItem> items = new ArrayList<>();
        for (Path candidate : listArchiveSetPaths(primaryArchive)) {
            items.add(requireLocalFileItem(candidate));
        }
        return List.copyOf(items);
    }

    /**
     * Finds the local parts of a set by listing the primary archive's directory and matching
     * sibling names against the primary name.
     */
    private List<Path> listArchiveSetPaths(Path primaryArchive) throws IOException {
        if (primaryArchive == null || !Files.exists(primaryArchive)) {
            throw new IOException(I18n.tr("error.archive_source_missing"));
        }
        Path sourceRoot = primaryArchive.getParent();
        // Without a usable parent directory there are no siblings to scan, and the primary path
        // alone is the set.
        if (sourceRoot == null || !Files.isDirectory(sourceRoot)) {
            return List.of(primaryArchive);
        }

        List<String> fileNames;
        try (Stream<Path> stream = Files.list(sourceRoot)) {
            fileNames = stream
                    .map(path -> path.getFileName() == null ? path.toString() : path.getFileName().toString())
                    .toList();
        }
        List<String> matchedNames = archiveSetNames(
                primaryArchive.getFileName() == null ? primaryArchive.toString() : primaryArchive.getFileName().toString(),
                fileNames
        );
        // An empty match, for example a primary name without an extension, also falls back to the
        // primary path alone.
        if (matchedNames.isEmpty()) {
            return List.of(primaryArchive);
        }
        return matchedNames.stream()
                .map(sourceRoot::resolve)
                .toList();
    }

    /**
     * Turns matched names into provider entries; a name whose findChild returns null is dropped
     * without error.
     */
    private List<EntryRef> resolveArchiveSetEntries(PanelLocation directory, String requestedArchiveFileName) throws IOException {
        List<String> matchedNames = resolveArchiveSetNames(directory, requestedArchiveFileName);
        List<EntryRef> entries = new ArrayList<>();
        for (String name : matchedNames) {
            EntryRef entry = directory.provider().findChild(directory, name);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Set names inside a panel directory. Directories and blank names are removed from the listing
     * before matching.
     */
    private List<String> resolveArchiveSetNames(PanelLocation directory, String requestedArchiveFileName) throws IOException {
        List<String> listedNames = directory.provider().list(directory, true).stream()
                .filter(item -> item != null && !item.directory())
                .map(FileItem::fileName)
                .filter(name -> name != null && !name.isBlank())
                .toList();
        List<String> matchedNames = archiveSetNames(requestedArchiveFileName, listedNames);
        // When nothing in the listing matches, a direct lookup of the exact requested name decides
        // between a one-element set and an empty one.
        if (matchedNames.isEmpty()) {
            EntryRef exactEntry = directory.provider().findChild(directory, requestedArchiveFileName);
            return exactEntry == null ? List.of() : List.of(requestedArchiveFileName);
        }
        return matchedNames;
    }

    /**
     * Copies each entry into the workspace root as a flat file, checking cancellation around every
     * entry; an empty or null list throws, so a set that resolved to nothing fails the staging.
     */
    private void copyEntriesToWorkspace(List<EntryRef> entries,
                                        Path workspaceRoot,
                                        BooleanSupplier cancellationRequested) throws IOException {
        if (entries == null || entries.isEmpty()) {
            throw new IOException(I18n.tr("error.archive_source_missing"));
        }
        // A no-op when the factory already created the root, and creates it otherwise, so the
        // resolve below always has a parent.
        Files.createDirectories(workspaceRoot);
        for (EntryRef entry : entries) {
            checkCancelled(cancellationRequested);
            if (entry == null) {
                continue;
            }
            // Prefers the file name of the entry's local path and falls back to the last segment
            // of the provider's display path, e.g. "folder/backup.z01" gives "backup.z01".
            String fileName = entry.localPath() != null && entry.localPath().getFileName() != null
                    ? entry.localPath().getFileName().toString()
                    : displayName(entry);
            Path target = workspaceRoot.resolve(fileName);
            try (InputStream inputStream = entry.provider().openInput(entry)) {
                copyInputToFile(inputStream, target, cancellationRequested);
            }
            checkCancelled(cancellationRequested);
        }
    }

    /**
     * Copies one entry to targetPath, recursing through directories. An entry with a panel
     * location is treated as a directory; any other entry is copied as a single file stream.
     */
    private void exportEntry(EntryRef entry,
                             Path targetPath,
                             BooleanSupplier cancellationRequested) throws IOException {
        checkCancelled(cancellationRequested);
        if (entry == null) {
            throw new IOException(I18n.tr("error.invalid_source", ""));
        }
        // A non-null location is what marks the entry as a directory here, not a directory flag.
        PanelLocation location = entry.provider().locationForEntry(entry);
        if (location != null) {
            Files.createDirectories(targetPath);
            for (FileItem child : entry.provider().listChildren(entry, true)) {
                checkCancelled(cancellationRequested);
                // The ".." pseudo-entry is skipped so the recursion never walks back up to the
                // parent; null children and children without an entry are skipped as well.
                if (child == null || "..".equals(child.name()) || child.entry() == null) {
                    continue;
                }
                // Each child is placed under its sanitized name, so the tree is rebuilt with
                // characters like ':' or '?' turned into '_'.
                exportEntry(child.entry(), targetPath.resolve(sanitizedName(child)), cancellationRequested);
            }
            return;
        }

        // Parent directories are created only for file targets, because the directory branch
        // creates its own target before recursing.
        Path parent = targetPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (InputStream inputStream = entry.provider().openInput(entry)) {
            copyInputToFile(inputStream, targetPath, cancellationRequested);
        }
        checkCancelled(cancellationRequested);
    }

    /**
     * Streams inputStream into targetPath in COPY_BUFFER_SIZE chunks. The input stream is not
     * closed here; every caller closes it with try-with-resources.
     */
    private static void copyInputToFile(InputStream inputStream,
                                        Path targetPath,
                                        BooleanSupplier cancellationRequested) throws IOException {
        checkCancelled(cancellationRequested);
        // CREATE with TRUNCATE_EXISTING replaces any earlier file at the same path instead of
        // appending to it.
        try (OutputStream outputStream = Files.newOutputStream(
                targetPath,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
        )) {
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            int read;
            while (true) {
                // Checked before every read and after every write, so at most one chunk is read
                // and written after cancellation; the partial file stays until the caller's catch
                // deletes the workspace.
                checkCancelled(cancellationRequested);
                read = inputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
                checkCancelled(cancellationRequested);
            }
        }
    }

    /**
     * Makes a new archive's file name: trims the input, rejects blanks, applies the format's
     * extension through ArchiveSupport.ensureExtension, keeps only the last path component, and
     * requires that the format accept the result.
     */
    private String normalizeArchiveFileName(String requestedArchiveFileName,
                                            ArchiveFormat defaultFormat) throws IOException {
        String raw = requestedArchiveFileName == null ? "" : requestedArchiveFileName.trim();
        if (raw.isBlank()) {
            throw new IOException(I18n.tr("error.archive_target_missing"));
        }

        // Repeats the ZIP fallback, so this method is also correct when called with a null format.
        ArchiveFormat format = defaultFormat == null ? ArchiveFormat.ZIP : defaultFormat;
        Path normalized = ArchiveSupport.ensureExtension(Path.of(raw), format);
        String fileName = normalized.getFileName() == null ? raw : normalized.getFileName().toString();
        if (!format.matchesFileName(fileName)) {
            throw new IOException(I18n.tr("error.archive_format_not_supported", fileName));
        }
        return fileName;
    }

    /**
     * Like normalizeArchiveFileName, but no extension is added: the given name, reduced to its
     * last path component, must already be a supported archive name.
     */
    private String normalizeExistingArchiveFileName(String requestedArchiveFileName) throws IOException {
        String raw = requestedArchiveFileName == null ? "" : requestedArchiveFileName.trim();
        if (raw.isBlank()) {
            throw new IOException(I18n.tr("error.archive_target_missing"));
        }

        Path path = Path.of(raw);
        String fileName = path.getFileName() == null ? raw : path.getFileName().toString();
        if (!ArchiveSupport.isSupportedArchiveName(fileName)) {
            throw new IOException(I18n.tr("error.archive_format_not_supported", fileName));
        }
        return fileName;
    }

    /**
     * Replaces each of \ / : * ? " < > | with '_', so "a:b?.txt" becomes "a_b_.txt"; a null item
     * or a null or blank name becomes "export".
     */
    private static String sanitizedName(FileItem item) {
        String name = item == null ? null : item.fileName();
        if (name == null || name.isBlank()) {
            return "export";
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Takes the text after the last '/' or '\', e.g. "dir\sub/file.zip" gives "file.zip"; a path
     * with no separator is returned whole, and a null entry gives the empty string.
     */
    private static String displayName(EntryRef entryRef) {
        String entryPath = entryRef == null ? "" : entryRef.provider().displayEntryPath(entryRef);
        int slash = Math.max(entryPath.lastIndexOf('/'), entryPath.lastIndexOf('\\'));
        return slash >= 0 ? entryPath.substring(slash + 1) : entryPath;
    }

    /**
     * Returns, in their original case, the candidates that make up the set of the requested
     * archive. Both sides are compared in lower case using Locale.ROOT.
     */
    private static List<String> archiveSetNames(String requestedArchiveFileName, List<String> candidateNames) {
        if (requestedArchiveFileName == null || requestedArchiveFileName.isBlank() || candidateNames == null || candidateNames.isEmpty()) {
            return List.of();
        }

        String normalizedRequested = requestedArchiveFileName.toLowerCase(Locale.ROOT);
        int extensionIndex = normalizedRequested.lastIndexOf('.');
        // No dot, or only a leading dot as in ".zip" (index 0), leaves no base name, so no set is
        // matched.
        if (extensionIndex <= 0) {
            return List.of();
        }

        // For "Backup.ZIP" the base is "backup"; of "backup.zip", "Backup.z01", "backup.z1a" and
        // "other.z01", only "backup.zip" and "Backup.z01" match, sorted to [Backup.z01,
        // backup.zip].
        String baseName = normalizedRequested.substring(0, extensionIndex);
        return candidateNames.stream()
                .filter(name -> name != null && !name.isBlank())
                .filter(name -> {
                    String normalizedName = name.toLowerCase(Locale.ROOT);
                    return normalizedName.equals(normalizedRequested) || isSplitPartName(normalizedName, baseName);
                })
                .sorted((left, right) -> compareArchiveSetNames(left, right, requestedArchiveFileName))
                .toList();
    }

    /**
     * True only for the base name followed by ".z" and one or more digits: "backup.z01" and
     * "backup.z001" match, "backup.z" (no digits) and "backup.zip" ('i' is not a digit) do not.
     * Character.isDigit also accepts non-ASCII Unicode digits.
     */
    private static boolean isSplitPartName(String candidateName, String baseName) {
        if (!candidateName.startsWith(baseName + ".z")) {
            return false;
        }
        String suffix = candidateName.substring((baseName + ".z").length());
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
     * Orders the set so that the exact requested name always sorts last and the other parts come
     * before it by lower-case character order, e.g. backup.z01, backup.z02, backup.zip.
     */
    private static int compareArchiveSetNames(String left, String right, String requestedArchiveFileName) {
        String requested = requestedArchiveFileName.toLowerCase(Locale.ROOT);
        String normalizedLeft = left == null ? "" : left.toLowerCase(Locale.ROOT);
        String normalizedRight = right == null ? "" : right.toLowerCase(Locale.ROOT);

        boolean leftPrimary = normalizedLeft.equals(requested);
        boolean rightPrimary = normalizedRight.equals(requested);
        if (leftPrimary && rightPrimary) {
            return 0;
        }
        if (leftPrimary) {
            return 1;
        }
        if (rightPrimary) {
            return -1;
        }
        return normalizedLeft.compareTo(normalizedRight);
    }

    /**
     * Cancelled when the supplier says so or the current thread is interrupted. isInterrupted()
     * leaves the flag set, and the unchecked exception lets every IOException | RuntimeException
     * catch block run its cleanup.
     */
    private static void checkCancelled(BooleanSupplier cancellationRequested) {
        if ((cancellationRequested != null && cancellationRequested.getAsBoolean())
                || Thread.currentThread().isInterrupted()) {
            throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
        }
    }

    /**
     * Best-effort recursive delete that never throws. Up to five passes are made, with a 50 ms
     * pause after each pass that leaves the root in place, so at most 250 ms is spent sleeping.
     */
    private static void deleteQuietly(Path root) {
        if (root == null || !Files.exists(root)) {
            return;
        }
        // Clears the interrupt flag first, because a set flag would make each Thread.sleep throw
        // at once and skip the pause between passes; the flag is restored in finally.
        boolean interrupted = Thread.interrupted();
        try {
            for (int attempt = 0; attempt < 5; attempt++) {
                if (!Files.exists(root)) {
                    return;
                }
                try (Stream<Path> walk = Files.walk(root)) {
                    // Reverse path order puts children after their parents are reversed, i.e.
                    // deeper paths are deleted before the directories that contain them, so each
                    // directory is empty when its turn comes.
                    walk.sorted(Comparator.reverseOrder())
                            .forEach(path -> {
                                try {
                                    Files.deleteIfExists(path);
                                } catch (IOException ignored) {
                                    // ignored temp-file teardown failure
                                }
                            });
                } catch (IOException ignored) {
                    // ignored temp-dir teardown failure
                }
                if (!Files.exists(root)) {
                    return;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ignored) {
                    // An interrupt during the pause ends only that pause; the remaining passes
                    // still run, and the flag is restored at the end.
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
     * Creates a new directory from a name prefix and returns its path, throwing IOException on
     * failure.
     */
    @FunctionalInterface
    interface TempDirectoryFactory {
        Path create(String prefix) throws IOException;
    }

    /**
     * Close deletes the whole workspace, including every path in sourceRoots, so those paths are
     * only valid until close.
     */
    public record StagedSources(Path workspaceRoot, List<Path> sourceRoots) implements AutoCloseable {
        @Override
        public void close() {
            deleteQuietly(workspaceRoot);
        }
    }

    /**
     * archivePath and archiveFileName are just the computed location and name; close removes the
     * workspace together with everything staged or written inside it.
     */
    public record StagedArchive(Path workspaceRoot, Path archivePath, String archiveFileName) implements AutoCloseable {
        @Override
        public void close() {
            deleteQuietly(workspaceRoot);
        }
    }

    /**
     * Нейтральный handle над локальным staging-рабочим пространством, для которого
     * вызывающему коду важен только корневой каталог, а не конкретное имя архивного файла.
     */
    public record StagedWorkspace(Path workspaceRoot) implements AutoCloseable {
        /**
         * Uses the same retrying, non-throwing delete as the other handles, so closing never fails
         * even when files are left behind.
         */
        @Override
        public void close() {
            deleteQuietly(workspaceRoot);
        }
    }
}
