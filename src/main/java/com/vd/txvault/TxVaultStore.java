/*
 * Manages one encrypted container file laid out as two 4096-byte header copies at offsets 0 and
 * 4096, followed by a region holding encrypted metadata records and encrypted file-content extent
 * records. Opening authenticates a header copy, derives separate metadata and data keys from the
 * master key, and loads the newest metadata record that can be read. Each metadata mutation edits
 * the in-memory metadata, writes any new extent records, and commits by writing and forcing a new
 * metadata record before rewriting both headers to point at it. Freed ranges become reusable only
 * once their generation is older than the header's previous metadata generation. Transactions
 * defer that commit, and defrag moves extents through precomputed metadata snapshots whose sizes
 * are checked before and during execution.
 */
package com.vd.txvault;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Public entry point for creating and mutating a TxVault encrypted container. */
public final class TxVaultStore implements Closeable {
    /**
     * First byte after the two 4096-byte header copies. The first metadata record is written here
     * at creation, logicalUsedEndOffset never reports less than this, and defrag packs live
     * extents starting from it.
     */
    private static final long METADATA_START_OFFSET = 8192L;
    /** Minimum physical container size in bytes for fixed-size TxVault files. */
    public static long minimumFixedOuterSize() {
        // changeSizeMode rejects any fixed size below this value. create does not use it and only
        // checks that the fixed size covers the bytes already written.
        return 1056768L;
    }
    /**
     * Eight-byte prefix written at the start of every metadata record and compared byte for byte
     * when one is read. EXTENT_MAGIC plays the same role for extent records, and a mismatch is
     * reported as a format error rather than an authentication error.
     */
    private static final byte[] METADATA_MAGIC = {'T', 'X', 'V', 'M', 'E', 'T', 'A', 0};
    private static final byte[] EXTENT_MAGIC = {'T', 'X', 'V', 'E', 'X', 'T', 0, 0};
    /**
     * Fixed bytes of a metadata record apart from its ciphertext: 8 magic, 2 version, three 8-byte
     * fields for generation, plaintext length and ciphertext length, a 2-byte length plus 24-byte
     * nonce, and a 2-byte length plus 16-byte tag, 78 in all. Adding the plaintext length gives
     * the full record length, because XChaCha20-Poly1305 with a detached tag produces ciphertext
     * as long as its plaintext.
     */
    private static final int METADATA_RECORD_OVERHEAD_BYTES = METADATA_MAGIC.length + 2 + 8 + 8 + 8
            + 2 + 24 + 2 + 16;
    /**
     * Upper bound on how many freshly generated nonces encryptUnique tries before it gives up
     * because every one was already recorded as used.
     */
    private static final int NONCE_GENERATION_ATTEMPTS = 128;

    private final Path path;
    private FileChannel channel;
    private FileLock fileLock;
    /**
     * Current authenticated header. Commits replace it with a new object only after both header
     * copies hold the new version, and restoreAfterDefragAbort relies on that identity change to
     * tell whether a commit happened.
     */
    private TxVaultHeader header;
    /**
     * Live metadata. Mutations change it in place, and every mutating path keeps a copy so that a
     * failure can put the earlier object back.
     */
    private TxVaultMetadata metadata;
    /**
     * Kept for the life of the store so header rewraps and credential checks need no
     * re-derivation. It is wiped on close together with the derived keys and the unlock material.
     */
    private final byte[] masterKey;
    private final byte[] metadataKey;
    private final byte[] dataKey;
    /**
     * Opaque bytes passed to header.serialize on every header write. Only changeUnlockCredentials
     * replaces them, and it wipes the old array once the new headers are on disk.
     */
    private byte[] unlockMaterial;
    /**
     * Nonces already seen for each key, used by encryptUnique to avoid reusing one. They are
     * filled lazily from disk the first time a set is needed and then grow with every new
     * encryption.
     */
    private final Set<NonceKey> observedMetadataNonces = new HashSet<>();
    private final Set<NonceKey> observedDataNonces = new HashSet<>();
    /**
     * Guard the one-time disk scans in metadataNonceSet and dataNonceSet. They are never reset, so
     * later additions come only from encryptUnique.
     */
    private boolean metadataNoncesLoaded;
    private boolean dataNoncesLoaded;
    private boolean closed;
    /**
     * Nesting level of open transactions. While it is above zero, commits and data forces are
     * deferred and only recorded in the two dirty flags.
     */
    private int transactionDepth;
    /**
     * Metadata snapshot taken when the outermost transaction begins. It is restored on outermost
     * rollback or on a failed outermost commit.
     */
    private TxVaultMetadata transactionBefore;
    private boolean transactionDirty;
    /**
     * Set when extent bytes were written during the transaction without being forced, so the
     * outermost commit forces them before writing the metadata that refers to them.
     */
    private boolean transactionDataDirty;

    private TxVaultStore(Path path, FileChannel channel, FileLock fileLock, TxVaultHeader header,
                         TxVaultMetadata metadata, byte[] masterKey, byte[] unlockMaterial) {
        this.path = path;
        this.channel = channel;
        this.fileLock = fileLock;
        this.header = header;
        this.metadata = metadata;
        // Both keys are derived from the master key, the vault UUID and a per-purpose label, so
        // metadata and extent data never share a key. A null unlock material becomes an empty
        // array, which lets close wipe it without a null check.
        this.masterKey = masterKey.clone();
        this.metadataKey = TxVaultCrypto.hkdf(masterKey, TxVaultCrypto.uuidBytes(header.vaultUuid),
                "txvault-v1-metadata", 32);
        this.dataKey = TxVaultCrypto.hkdf(masterKey, TxVaultCrypto.uuidBytes(header.vaultUuid),
                "txvault-v1-data", 32);
        this.unlockMaterial = unlockMaterial == null ? new byte[0] : unlockMaterial.clone();
    }

    /** Generates a fresh high-entropy keyfile for super-secure TxVault mode. */
    public static byte[] generateKeyfile() {
        return TxVaultCrypto.generatedKeyfile();
    }

    /** Returns unauthenticated header metadata for vault management screens. */
    public static TxVaultHeaderInfo probe(Path path) throws IOException {
        // Reads both header copies without credentials and reports the one with the highest header
        // generation. A copy that throws IOException is skipped, so only two unreadable copies
        // make the probe fail.
        if (path == null) throw new IOException("TxVault path is missing.");
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            List<TxVaultHeaderInfo> candidates = new ArrayList<>();
            for (long offset : List.of(0L, 4096L)) {
                try {
                    candidates.add(TxVaultHeader.probe(TxVaultBinary.readFully(channel, offset, 4096)));
                } catch (IOException ignored) {
                    // Skip an unreadable header copy.
                }
            }
            return candidates.stream()
                    .max(Comparator.comparingLong(TxVaultHeaderInfo::headerGeneration))
                    .orElseThrow(() -> new TxVaultFormatException("No valid TxVault header found."));
        }
    }

    /**
     * Builds the whole container in a temporary file beside the target and then moves it into
     * place atomically. If any step fails, the temporary file is deleted and the target path is
     * left untouched.
     */
    public static void create(Path path, TxVaultCreateOptions options) throws IOException {
        if (path == null) throw new IOException("TxVault path is missing.");
        TxVaultCreateOptions safeOptions = Objects.requireNonNull(options, "options");
        Path target = path.toAbsolutePath().normalize();
        Path parent = target.getParent();
        if (parent == null) throw new IOException("TxVault parent path is missing.");
        // Checked before any bytes are written, so an existing vault is never overwritten by a
        // newly built one.
        if (Files.exists(target)) throw new FileAlreadyExistsException(target.toString());
        Files.createDirectories(parent);
        // Created in the same directory as the target so that the atomic move stays within one
        // file system. The leading dot and .tmp suffix keep it distinct from the final name.
        Path tempPath = Files.createTempFile(parent, "." + target.getFileName() + ".", ".tmp");
        boolean moved = false;
        try {
            writeNewContainer(tempPath, safeOptions);
            moveCompletedContainer(tempPath, target);
            moved = true;
        } finally {
            if (!moved) Files.deleteIfExists(tempPath);
        }
    }

    /**
     * Writes the first metadata record at METADATA_START_OFFSET, then headers that point to it,
     * then extends a fixed-size file, and finally forces everything. The master key, the metadata
     * key and the unlock material are wiped in the finally block whether or not the write
     * succeeds.
     */
    private static void writeNewContainer(Path path, TxVaultCreateOptions options) throws IOException {
        if (path == null) throw new IOException("TxVault path is missing.");
        Path safePath = path.toAbsolutePath().normalize();
        Path parent = safePath.getParent();
        if (parent != null) Files.createDirectories(parent);
        UUID vaultUuid = UUID.randomUUID();
        byte[] masterKey = TxVaultCrypto.randomBytes(32);
        byte[] metadataKey = TxVaultCrypto.hkdf(masterKey, TxVaultCrypto.uuidBytes(vaultUuid),
                "txvault-v1-metadata", 32);
        TxVaultMetadata metadata = TxVaultMetadata.initial();
        TxVaultHeader.Created created = null;
        try (FileChannel channel = FileChannel.open(path,
                StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
             FileLock ignored = acquireExclusiveLock(channel)) {
            // A fresh empty nonce set is enough here because no record exists yet in this
            // container.
            byte[] metadataEnvelope = encryptMetadata(vaultUuid, metadataKey, metadata, new HashSet<>());
            writeFully(channel, METADATA_START_OFFSET, metadataEnvelope,
                    TxVaultMutationProbe.Event.METADATA_RECORD_WRITE);
            // The header wraps the new master key under the supplied credentials and records where
            // the metadata record is and how long it is.
            created = TxVaultHeader.create(vaultUuid, options.securityMode(), options.sizeMode(),
                    options.kdfParameters(), options.credentials(), masterKey,
                    METADATA_START_OFFSET, metadataEnvelope.length,
                    options.sizeMode() == TxVaultSizeMode.FIXED ? options.fixedOuterSize() : 0);
            writeHeaderCopies(channel, created.header(), created.unlockMaterial());
            if (options.sizeMode() == TxVaultSizeMode.FIXED) {
                // At this point the file ends where the metadata record ends, since both headers
                // sit below it. A fixed size smaller than that is rejected. For example, a
                // 500-byte record gives a size of 8692, so a fixed size of 8000 fails.
                if (options.fixedOuterSize() < channel.size()) throw new IOException("Fixed TxVault size is too small.");
                // Writing one zero byte at the last position extends the file to exactly the fixed
                // size without writing the bytes in between.
                channel.write(ByteBuffer.wrap(new byte[]{0}), options.fixedOuterSize() - 1L);
            }
            force(channel, TxVaultMutationProbe.Event.METADATA_RECORD_FORCE);
        } finally {
            Arrays.fill(masterKey, (byte) 0);
            Arrays.fill(metadataKey, (byte) 0);
            if (created != null) Arrays.fill(created.unlockMaterial(), (byte) 0);
        }
    }

    /**
     * There is no fallback to a plain copy or rename. On a file system without atomic moves,
     * creation fails and create deletes the temporary file.
     */
    private static void moveCompletedContainer(Path tempPath, Path target) throws IOException {
        try {
            Files.move(tempPath, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            throw new IOException("Atomic TxVault creation is not supported on this filesystem.", ex);
        }
    }

    /**
     * Locks the file, tries both header copies with the credentials, and builds the store from the
     * newest header whose metadata can be read. On any failure the finally block wipes every
     * unwrapped key and closes both the channel and the lock.
     */
    public static TxVaultStore open(Path path, TxVaultCredentials credentials) throws IOException {
        if (path == null) throw new IOException("TxVault path is missing.");
        FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
        FileLock fileLock = null;
        boolean success = false;
        List<TxVaultHeader.Opened> candidates = new ArrayList<>();
        try {
            fileLock = acquireExclusiveLock(channel);
            // Tracks whether any copy was rejected for wrong credentials, so that a wrong password
            // is reported as an authentication failure rather than as a damaged file.
            boolean authenticationFailure = false;
            for (long offset : List.of(0L, 4096L)) {
                try {
                    candidates.add(TxVaultHeader.parseAndOpen(TxVaultBinary.readFully(channel, offset,
                            4096), credentials));
                } catch (TxVaultAuthenticationException ex) {
                    authenticationFailure = true;
                } catch (TxVaultFormatException ignored) {
                    // Try another header copy.
                }
            }
            if (candidates.isEmpty()) {
                if (authenticationFailure) throw new TxVaultAuthenticationException();
                throw new TxVaultFormatException("No valid TxVault header found.");
            }
            // Newest header generation first. An older copy is used only when the newer header's
            // active and previous metadata both fail to load.
            candidates.sort(Comparator.<TxVaultHeader.Opened>comparingLong(opened -> opened.header().headerGeneration).reversed());
            for (TxVaultHeader.Opened opened : candidates) {
                byte[] metadataKey = TxVaultCrypto.hkdf(opened.masterKey(), TxVaultCrypto.uuidBytes(opened.header().vaultUuid),
                        "txvault-v1-metadata", 32);
                try {
                    TxVaultMetadata metadata = tryReadMetadata(channel, opened.header(), metadataKey);
                    // A null result means neither the active nor the previous metadata record of
                    // this header could be read, so the next header copy is tried.
                    if (metadata == null) continue;
                    TxVaultStore store = new TxVaultStore(path, channel, fileLock, opened.header(), metadata,
                            opened.masterKey(), opened.unlockMaterial());
                    success = true;
                    fileLock = null;
                    // The constructor has already cloned the chosen master key and unlock
                    // material, so wiping every candidate, including the chosen one, does not
                    // affect the new store.
                    wipeOpenedCandidates(candidates);
                    return store;
                } finally {
                    Arrays.fill(metadataKey, (byte) 0);
                }
            }
            // Reached when at least one header authenticated but none of them led to readable
            // metadata.
            throw new TxVaultAuthenticationException();
        } finally {
            if (!success) {
                wipeOpenedCandidates(candidates);
                closeChannelAndLock(channel, fileLock);
            }
        }
    }

    /**
     * tryLock does not wait. It returns null when another process holds the lock and throws
     * OverlappingFileLockException when this JVM already holds an overlapping lock; both cases
     * become TxVaultLockedException.
     */
    private static FileLock acquireExclusiveLock(FileChannel channel) throws IOException {
        try {
            FileLock lock = channel.tryLock();
            if (lock == null) throw new TxVaultLockedException();
            return lock;
        } catch (OverlappingFileLockException ex) {
            throw new TxVaultLockedException(ex);
        }
    }

    /** Begins a metadata transaction. Nested transactions share the outermost commit/rollback. */
    public synchronized Transaction beginTransaction() throws IOException {
        ensureOpen();
        if (transactionDepth == 0) {
            prepareStorageForNextMutation();
            transactionBefore = metadata.copy();
            transactionDirty = false;
            transactionDataDirty = false;
        }
        transactionDepth++;
        return new Transaction();
    }

    /**
     * Each child entry is built with its full path, resolved through the metadata at call time.
     */
    public synchronized List<TxVaultEntry> list(String directoryPath) throws IOException {
        ensureOpen();
        List<TxVaultEntry> result = new ArrayList<>();
        for (TxVaultMetadata.ObjectRecord object : metadata.childrenOf(directoryPath)) {
            result.add(object.toEntry(metadata.pathOf(object.objectId())));
        }
        return result;
    }

    public synchronized TxVaultEntry entry(String path) throws IOException {
        ensureOpen();
        TxVaultMetadata.ObjectRecord object = metadata.requireObject(path);
        return object.toEntry(metadata.pathOf(object.objectId()));
    }

    public synchronized void createDirectory(String parentPath, String name) throws IOException {
        ensureOpen();
        prepareStorageForNextMutation();
        // Copy, mutate, then commit or defer. Any failure puts the copy back so the in-memory
        // metadata never keeps a half-applied change. The storage checkpoint runs before the copy,
        // so checkpoint commits are not undone by this restore.
        TxVaultMetadata before = metadata.copy();
        try {
            metadata.addDirectory(parentPath, name);
            commitMetadataIfNeeded();
        } catch (IOException | RuntimeException ex) {
            metadata = before;
            throw ex;
        }
    }

    public synchronized void writeFile(String parentPath, String fileName, InputStream input) throws IOException {
        writeFile(parentPath, fileName, input, Instant.now());
    }

    /**
     * Streams the input into chunk-sized encrypted extents, each written to disk before the
     * metadata that refers to it is committed. With a chunk size of 4 and 10 input bytes, the
     * chunks hold 4, 4 and 2 bytes, with chunk indexes 0, 1, 2 and file offsets 0, 4, 8, and
     * finishFileObject receives size 10.
     */
    public synchronized void writeFile(String parentPath, String fileName, InputStream input, Instant modifiedAt) throws IOException {
        ensureOpen();
        if (input == null) throw new IOException("TxVault input is missing.");
        prepareStorageForNextMutation();
        TxVaultMetadata before = metadata.copy();
        try {
            TxVaultMetadata.ObjectRecord object = metadata.prepareFileObject(parentPath, fileName);
            // Loading the data nonce set reads the nonce of every live extent and of every
            // readable free range, so new extents never reuse a nonce already present in the file.
            Set<NonceKey> dataNonces = dataNonceSet();
            List<Long> extentIds = new ArrayList<>();
            byte[] buffer = new byte[metadata.chunkSize];
            long fileOffset = 0;
            long chunkIndex = 0;
            int read;
            // readChunk returns -1 only at end of stream. It returns 0 when the stream delivered
            // nothing this round, and that round is simply retried.
            while ((read = readChunk(input, buffer)) >= 0) {
                if (read == 0) continue;
                byte[] plaintext = Arrays.copyOf(buffer, read);
                long extentId = metadata.nextExtentId;
                byte[] envelope = encryptExtent(object, extentId, fileOffset, chunkIndex, plaintext, dataNonces);
                // The range is chosen after encryption because only then is the record length
                // known. A reusable free range is taken when one fits; otherwise the record is
                // appended at the logical end.
                long offset = allocateExtentOffset(envelope.length);
                writeFully(channel, offset, envelope, TxVaultMutationProbe.Event.DATA_RECORD_WRITE);
                // Outside a transaction each extent is forced before the metadata commit, so a
                // committed metadata record never points to unflushed data. Inside a transaction
                // the outermost commit forces once instead.
                forceExtentDataIfNeeded();
                TxVaultMetadata.ExtentRecord extent = metadata.addExtent(object.objectId(), fileOffset, read,
                        offset, envelope.length, chunkIndex, object.contentGeneration());
                extentIds.add(extent.extentId());
                fileOffset += read;
                chunkIndex++;
            }
            metadata.finishFileObject(object.objectId(), fileOffset, extentIds,
                    modifiedAt == null ? System.currentTimeMillis() : modifiedAt.toEpochMilli());
            commitMetadataIfNeeded();
        } catch (IOException | RuntimeException ex) {
            // The restored metadata no longer references the extents written so far, so their
            // bytes remain in the file unreferenced. Their nonces stay in the observed set, which
            // only makes later nonce checks stricter.
            metadata = before;
            throw ex;
        }
    }

    /**
     * Decryption is lazy. The stream holds the extent list taken now and decrypts one extent at a
     * time as the reader advances.
     */
    public synchronized InputStream openInput(String path) throws IOException {
        ensureOpen();
        TxVaultMetadata.ObjectRecord object = metadata.requireObject(path);
        if (!object.file()) throw new IOException("TxVault entry is not a file.");
        List<TxVaultMetadata.ExtentRecord> extents = metadata.extentsFor(object);
        return new TxVaultInputStream(this, object, extents);
    }

    public synchronized void delete(String path) throws IOException {
        ensureOpen();
        prepareStorageForNextMutation();
        TxVaultMetadata before = metadata.copy();
        try {
            metadata.delete(path);
            commitMetadataIfNeeded();
        } catch (IOException | RuntimeException ex) {
            metadata = before;
            throw ex;
        }
    }

    public synchronized void rename(String path, String newName) throws IOException {
        ensureOpen();
        prepareStorageForNextMutation();
        TxVaultMetadata before = metadata.copy();
        try {
            metadata.rename(path, newName);
            commitMetadataIfNeeded();
        } catch (IOException | RuntimeException ex) {
            metadata = before;
            throw ex;
        }
    }

    /** Updates the authenticated metadata attributes stored for an object. */
    public synchronized void updateAttributes(String path, Instant modifiedAt, int attributes) throws IOException {
        ensureOpen();
        prepareStorageForNextMutation();
        TxVaultMetadata before = metadata.copy();
        try {
            TxVaultMetadata.ObjectRecord object = metadata.requireObject(path);
            // A null time keeps the object's existing modification time, so callers can change
            // only the attribute bits.
            long effectiveModifiedAt = modifiedAt == null ? object.modifiedTimeMillis() : modifiedAt.toEpochMilli();
            metadata.updateAttributes(path, effectiveModifiedAt, attributes);
            commitMetadataIfNeeded();
        } catch (IOException | RuntimeException ex) {
            metadata = before;
            throw ex;
        }
    }

    public synchronized void move(String path, String targetParentPath) throws IOException {
        move(path, targetParentPath, null);
    }

    public synchronized void move(String path, String targetParentPath, String newName) throws IOException {
        ensureOpen();
        prepareStorageForNextMutation();
        TxVaultMetadata before = metadata.copy();
        try {
            metadata.move(path, targetParentPath, newName);
            commitMetadataIfNeeded();
        } catch (IOException | RuntimeException ex) {
            metadata = before;
            throw ex;
        }
    }

    /**
     * Never throws. Every problem becomes a message in the report, and a missing exception message
     * falls back to the exception's class name.
     */
    public synchronized TxVaultIntegrityReport checkIntegrity() {
        List<String> issues = new ArrayList<>();
        try {
            ensureOpen();
            // A store that is closed or metadata that fails basic validation ends the check at
            // once, because the extent checks below depend on consistent metadata.
            metadata.validateBasic();
        } catch (Exception ex) {
            issues.add(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            return new TxVaultIntegrityReport(false, issues);
        }
        checkMetadataNonceIntegrity(issues);
        Set<NonceKey> liveDataNonces = new HashSet<>();
        for (TxVaultMetadata.ObjectRecord object : metadata.objects.values()) {
            if (!object.file()) continue;
            try {
                for (TxVaultMetadata.ExtentRecord extent : metadata.extentsFor(object)) {
                    try {
                        // Each live extent record is parsed, its nonce is checked against every
                        // other live extent, and its data is authenticated. The decrypted bytes
                        // are discarded.
                        ExtentEnvelope envelope = readExtentEnvelope(extent.recordOffset(), extent.recordLength());
                        if (!liveDataNonces.add(new NonceKey(envelope.nonce())))
                            issues.add("Duplicate TxVault live data nonce.");
                        decryptExtent(object, extent, envelope);
                    } catch (Exception ex) {
                        issues.add(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                issues.add(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            }
        }
        return issues.isEmpty() ? TxVaultIntegrityReport.validReport()
                : new TxVaultIntegrityReport(false, issues);
    }

    /** Returns storage accounting for the open container. */
    public synchronized TxVaultStorageReport storageReport() throws IOException {
        ensureOpen();
        long livePlaintextBytes = 0;
        for (TxVaultMetadata.ObjectRecord object : metadata.objects.values()) {
            if (object.file()) livePlaintextBytes = saturatingAdd(livePlaintextBytes, object.size());
        }
        long liveExtentBytes = 0;
        for (TxVaultMetadata.ExtentRecord extent : metadata.extents.values()) {
            liveExtentBytes = saturatingAdd(liveExtentBytes, extent.recordLength());
        }
        long freeExtentBytes = 0;
        long reusableFreeExtentBytes = 0;
        int reusableFreeExtentCount = 0;
        for (TxVaultMetadata.FreeExtentRecord freeExtent : metadata.freeExtents) {
            freeExtentBytes = saturatingAdd(freeExtentBytes, freeExtent.length());
            if (isReusableFreeExtent(freeExtent)) {
                reusableFreeExtentBytes = saturatingAdd(reusableFreeExtentBytes, freeExtent.length());
                reusableFreeExtentCount++;
            }
        }
        // The last report value is the untracked tail: physical bytes past every referenced range.
        // A 1,048,576-byte file whose logical end is 900,000 reports 148,576.
        long logicalUsedBytes = logicalUsedEndOffset();
        long outerSize = channel.size();
        return new TxVaultStorageReport(header.sizeMode, outerSize, header.fixedOuterSize,
                logicalUsedBytes, livePlaintextBytes, liveExtentBytes,
                header.activeMetadataLength, header.previousMetadataLength,
                freeExtentBytes, reusableFreeExtentBytes,
                Math.max(0L, freeExtentBytes - reusableFreeExtentBytes),
                metadata.freeExtents.size(), reusableFreeExtentCount,
                Math.max(0L, outerSize - logicalUsedBytes));
    }

    /**
     * Returns a plan-first defragmentation analysis without changing ciphertext,
     * metadata, keys, headers, or the physical container size.
     */
    public synchronized TxVaultDefragAnalysis analyzeDefrag() throws IOException {
        ensureOpen();
        TxVaultStorageReport storage = storageReport();
        DefragExecutionPlan plan = buildDefragExecutionPlanForPreflight(storage,
                TxVaultDefragOptions.defaults());
        long currentMetadataBytes = storage.metadataBytes();
        long estimatedMetadataBytes = plan.finalMetadataBytes();
        long internalFreeBytes = saturatingAdd(storage.freeExtentBytes(), storage.untrackedTailBytes());
        // Counts the untracked tail and each free range on its own, without joining neighbouring
        // ranges.
        long largestContiguousFreeRangeBytes = largestContiguousFreeRangeBytes(storage.untrackedTailBytes());
        List<TxVaultMetadata.ExtentRecord> liveExtents = liveExtentsByOffset();
        boolean requiresStorageCheckpoint = needsStorageCheckpoint();
        boolean hasExecutablePlan = plan.publicPlan().plannedMoveCount() > 0
                && plan.publicPlan().executable();
        long estimatedRecoverableBytes = plan.publicPlan().expectedRecoveredBytes();
        // In variable mode with nothing to move but a pending checkpoint, the gain comes from the
        // checkpoint followed by a tail trim, so the tail size is reported instead of the plan's
        // figure.
        if (header.sizeMode == TxVaultSizeMode.VARIABLE
                && !plan.publicPlan().hasWork()
                && requiresStorageCheckpoint) {
            estimatedRecoverableBytes = storage.untrackedTailBytes();
        }
        return new TxVaultDefragAnalysis(header.sizeMode, storage.outerSize(), storage.fixedOuterSize(),
                storage.logicalUsedBytes(), storage.livePlaintextBytes(), storage.liveExtentBytes(),
                currentMetadataBytes, estimatedMetadataBytes,
                internalFreeBytes, largestContiguousFreeRangeBytes,
                plan.publicPlan().expectedFinalOuterSize(), estimatedRecoverableBytes,
                liveExtents.size(), plan.publicPlan().plannedMoveCount(), hasExecutablePlan);
    }

    /** Builds a defragmentation plan using explicit options. */
    public synchronized TxVaultDefragPlan planDefrag(TxVaultDefragOptions options) throws IOException {
        ensureOpen();
        return buildDefragExecutionPlanForPreflight(storageReport(),
                TxVaultDefragOptions.safe(options)).publicPlan();
    }

    /** Builds a defragmentation plan with default options. */
    public synchronized TxVaultDefragPlan planDefrag() throws IOException {
        return planDefrag(TxVaultDefragOptions.defaults());
    }

    public synchronized TxVaultDefragResult defrag() throws IOException {
        return defrag((TxVaultDefragProgressCallback) null);
    }

    public synchronized TxVaultDefragResult defrag(TxVaultDefragProgressCallback progressCallback) throws IOException {
        return defrag(TxVaultDefragOptions.defaults(), progressCallback);
    }

    /**
     * Performs safe defragmentation with the supplied workspace policy.
     *
     * <p>The defragmenter first checkpoints pending metadata free ranges when the
     * plan is otherwise not executable, then builds a live-extent relocation plan,
     * either compacting directly or through a staging area.
     * Extents are copied to fresh authenticated envelopes before metadata is
     * replaced, and tail truncation only happens after a committed metadata
     * generation.
     */
    public synchronized TxVaultDefragResult defrag(TxVaultDefragOptions options,
                                                   TxVaultDefragProgressCallback progressCallback) throws IOException {
        ensureOpen();
        // Defrag commits metadata several times on its own, which would break the single deferred
        // commit of an open transaction.
        if (transactionDepth > 0) throw new IOException("TxVault defrag is not allowed inside an active transaction.");
        TxVaultDefragOptions safeOptions = TxVaultDefragOptions.safe(options);
        TxVaultDefragProgressCallback callback = progressCallback == null
                ? TxVaultDefragProgressCallback.NONE
                : progressCallback;
        // May run real checkpoint commits first, so the analysis and plan below describe the
        // storage as it is after them.
        prepareStorageForDefragIfUseful(safeOptions);
        TxVaultDefragAnalysis analysisBefore = analyzeDefrag();
        TxVaultStorageReport storageBefore = storageReport();
        DefragExecutionPlan plan = buildDefragExecutionPlan(storageBefore, safeOptions);
        TxVaultDefragPlan publicPlan = plan.publicPlan();
        int plannedMoveCount = publicPlan.plannedMoveCount();
        // A false return from the STARTED callback ends the call with nothing moved. It counts as
        // complete only if the analysis found no work.
        if (!notifyDefragProgress(callback, TxVaultDefragProgressStage.STARTED, plannedMoveCount,
                0, 0, 0L, analysisBefore)) {
            return new TxVaultDefragResult(0, 0L, !analysisBefore.hasWork(), false,
                    analysisBefore.hasWork(), analysisBefore, analysisBefore);
        }
        // With nothing to move, only a checkpoint and a tail trim run, and completion is judged
        // from the analysis taken afterwards.
        if (!publicPlan.hasWork()) {
            TxVaultDefragAnalysis analysisAfter = runDefragStorageCheckpoint();
            return new TxVaultDefragResult(0, 0L, !analysisAfter.hasWork(), false, false,
                    analysisBefore, analysisAfter);
        }
        // A plan that cannot run within the size limits is reported as such, with no moves and
        // unchanged analysis.
        if (!publicPlan.executable()) {
            return new TxVaultDefragResult(0, 0L, false, true, false, analysisBefore, analysisBefore);
        }
        if (!notifyDefragProgress(callback, TxVaultDefragProgressStage.BEFORE_EXECUTION, plannedMoveCount,
                0, 0, 0L, analysisBefore)) {
            return new TxVaultDefragResult(0, 0L, false, false, true, analysisBefore, analysisBefore);
        }
        // Snapshots of the metadata and the header object let restoreAfterDefragAbort decide
        // whether any defrag metadata commit has already happened.
        TxVaultMetadata before = metadata.copy();
        TxVaultHeader headerBefore = header;
        long maxObservedOuterSize = storageBefore.outerSize();
        DefragExecutionStats stats;
        try {
            stats = executeDefragPlan(plan, callback, analysisBefore);
            maxObservedOuterSize = Math.max(maxObservedOuterSize, channel.size());
        } catch (DefragCancelledException ex) {
            restoreAfterDefragAbort(before, headerBefore);
            return new TxVaultDefragResult(0, 0L, false, false, true, analysisBefore, analysisBefore);
        } catch (IOException | RuntimeException ex) {
            try {
                restoreAfterDefragAbort(before, headerBefore);
            } catch (IOException restoreFailure) {
                ex.addSuppressed(restoreFailure);
            }
            throw ex;
        }
        // executeDefragPlan already checks each write against the planned peak. This checks the
        // file size actually observed after execution.
        if (maxObservedOuterSize > publicPlan.plannedPeakOuterSize()) {
            throw new IOException("TxVault defrag exceeded the preflight peak size.");
        }
        TxVaultDefragAnalysis analysisAfter = analyzeDefrag();
        boolean completed = !analysisAfter.hasWork();
        boolean continueAfterExecution = notifyDefragProgress(callback, TxVaultDefragProgressStage.AFTER_EXECUTION,
                plannedMoveCount, stats.movedExtentCount(), stats.movedExtentCount(),
                stats.movedPlaintextBytes(), analysisAfter);
        int movedExtentCount = stats.movedExtentCount();
        long movedPlaintextBytes = stats.movedPlaintextBytes();
        // A false from the AFTER_EXECUTION callback counts as a cancellation only when work
        // remains, since a finished defrag has nothing left to stop.
        boolean cancelledAfterExecution = !continueAfterExecution && !completed;
        return new TxVaultDefragResult(movedExtentCount, movedPlaintextBytes, completed,
                false, cancelledAfterExecution, analysisBefore, analysisAfter);
    }

    /**
     * Before any defrag commit, the pre-defrag snapshot still matches the headers. After a commit,
     * the metadata of the committed active record is reloaded instead.
     */
    private void restoreAfterDefragAbort(TxVaultMetadata before, TxVaultHeader headerBefore) throws IOException {
        if (header == headerBefore) {
            metadata = before;
            return;
        }
        // After at least one commit the snapshot is stale, so the metadata is reloaded from the
        // record the current header marks as active.
        metadata = readMetadata(channel, header.vaultUuid, metadataKey, header.activeMetadataOffset,
                header.activeMetadataLength, header.activeMetadataGeneration);
    }

    public synchronized TxVaultSecurityMode securityMode() throws IOException {
        ensureOpen();
        return header.securityMode;
    }

    /**
     * Verifies that the supplied credentials unlock the already-open container. This
     * method never changes headers, metadata, ciphertext, size, or security mode.
     */
    public synchronized void verifyUnlockCredentials(TxVaultCredentials credentials) throws IOException {
        ensureOpen();
        Objects.requireNonNull(credentials, "credentials");
        // The current header is serialized again and opened with the supplied credentials.
        // Matching the unwrapped master key proves the credentials unlock this exact vault. Every
        // temporary copy is wiped in the finally block.
        byte[] serialized = header.serialize(unlockMaterial);
        TxVaultHeader.Opened opened = null;
        try {
            opened = TxVaultHeader.parseAndOpen(serialized, credentials);
            // A constant-time comparison, so how long the check takes does not depend on how many
            // leading bytes of the keys match.
            if (!TxVaultCrypto.constantTimeEquals(masterKey, opened.masterKey())) {
                throw new TxVaultAuthenticationException();
            }
        } finally {
            if (opened != null) {
                Arrays.fill(opened.masterKey(), (byte) 0);
                Arrays.fill(opened.unlockMaterial(), (byte) 0);
            }
            Arrays.fill(serialized, (byte) 0);
        }
    }

    /**
     * Re-wraps the existing vault master key under new unlock credentials.
     * Ciphertext and metadata remain unchanged; only both header copies are updated.
     */
    public synchronized void changeUnlockCredentials(TxVaultSecurityMode securityMode,
                                                     TxVaultCredentials credentials) throws IOException {
        ensureOpen();
        changeUnlockCredentials(securityMode, credentials, header.kdfParameters);
    }

    /**
     * Re-wraps the existing vault master key under new unlock credentials and KDF parameters.
     * Ciphertext and metadata remain unchanged; only both header copies are updated.
     */
    public synchronized void changeUnlockCredentials(TxVaultSecurityMode securityMode,
                                                     TxVaultCredentials credentials,
                                                     TxVaultKdfParameters kdfParameters) throws IOException {
        // Only the header copies change. A null mode becomes BASIC, and null KDF parameters keep
        // the current ones.
        ensureOpen();
        if (transactionDepth > 0) throw new IOException("TxVault credential change is not allowed inside an active transaction.");
        TxVaultSecurityMode effectiveMode = securityMode == null ? TxVaultSecurityMode.BASIC : securityMode;
        TxVaultKdfParameters effectiveKdfParameters = kdfParameters == null
                ? header.kdfParameters
                : kdfParameters;
        // SUPER_SECURE requires a non-empty keyfile and BASIC rejects any keyfile. A violation
        // throws IllegalArgumentException before any write.
        validateCredentialsForMode(effectiveMode, Objects.requireNonNull(credentials, "credentials"));
        TxVaultHeader.Created rewrapped = null;
        try {
            rewrapped = header.rewrap(effectiveMode, credentials, effectiveKdfParameters, masterKey);
            // The in-memory header and unlock material change only after both header copies have
            // been written, so a failed write leaves the store using the old values.
            writeHeaderCopies(channel, rewrapped.header(), rewrapped.unlockMaterial());
            TxVaultHeader nextHeader = rewrapped.header();
            // Cloned because the finally block wipes the rewrapped material.
            byte[] nextUnlockMaterial = rewrapped.unlockMaterial().clone();
            byte[] previousUnlockMaterial = unlockMaterial;
            header = nextHeader;
            unlockMaterial = nextUnlockMaterial;
            Arrays.fill(previousUnlockMaterial, (byte) 0);
        } finally {
            if (rewrapped != null) Arrays.fill(rewrapped.unlockMaterial(), (byte) 0);
        }
    }

    /** Changes fixed/variable size behaviour without rewriting or rotating the data keys. */
    public synchronized void changeSizeMode(TxVaultSizeMode sizeMode, long fixedOuterSize) throws IOException {
        ensureOpen();
        if (transactionDepth > 0) throw new IOException("TxVault size mode change is not allowed inside an active transaction.");
        TxVaultSizeMode effectiveMode = sizeMode == null ? TxVaultSizeMode.VARIABLE : sizeMode;
        // Variable mode always stores a fixed size of 0, whatever value the caller passed.
        long effectiveFixedSize = effectiveMode == TxVaultSizeMode.FIXED ? fixedOuterSize : 0L;
        if (effectiveMode == TxVaultSizeMode.FIXED) {
            // Values below the minimum are argument errors. Values that are large enough in
            // general but too small for the data already stored are I/O errors.
            if (effectiveFixedSize < minimumFixedOuterSize()) {
                throw new IllegalArgumentException("Fixed TxVault size is too small.");
            }
            long requiredOuterSize = logicalUsedEndOffset();
            if (effectiveFixedSize < requiredOuterSize) {
                throw new IOException("Fixed TxVault size cannot be smaller than the currently referenced container data.");
            }
            long currentOuterSize = channel.size();
            if (effectiveFixedSize > currentOuterSize) {
                // The file is grown and forced before the headers claim the new size, so a header
                // never advertises a fixed size that the file does not reach.
                channel.write(ByteBuffer.wrap(new byte[]{0}), effectiveFixedSize - 1L);
                force(channel, TxVaultMutationProbe.Event.DATA_RECORD_FORCE);
            }
        }
        TxVaultHeader nextHeader = header.withSizeMode(effectiveMode, effectiveFixedSize);
        writeHeaderCopies(channel, nextHeader, unlockMaterial);
        header = nextHeader;
        if (effectiveMode == TxVaultSizeMode.VARIABLE) {
            // In variable mode the file is trimmed to its logical end. In fixed mode, a file
            // longer than the new fixed size is truncated only after the headers are written. For
            // example, a 4,000,000-byte file set to a fixed 2,000,000 with a logical end of
            // 1,500,000 becomes 2,000,000 bytes.
            trimOuterFileIfPossible();
        } else if (effectiveFixedSize < channel.size()) {
            channel.truncate(effectiveFixedSize);
            TxVaultMutationProbe.after(TxVaultMutationProbe.Event.TAIL_TRUNCATE, effectiveFixedSize, 0);
            force(channel, TxVaultMutationProbe.Event.TAIL_TRUNCATE_FORCE);
        }
    }

    public Path path() { return path; }

    /** Returns the latest authenticated header shape. */
    public synchronized TxVaultHeaderInfo headerInfo() throws IOException {
        ensureOpen();
        return new TxVaultHeaderInfo(header.headerGeneration, header.vaultUuid,
                header.securityMode, header.sizeMode, header.fixedOuterSize);
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) return;
        closed = true;
        Arrays.fill(masterKey, (byte) 0);
        Arrays.fill(metadataKey, (byte) 0);
        Arrays.fill(dataKey, (byte) 0);
        Arrays.fill(unlockMaterial, (byte) 0);
        try {
            closeChannelAndLock(channel, fileLock);
        } finally {
            fileLock = null;
        }
    }

    /**
     * Releases the lock, then closes the channel even if the release failed. The first failure is
     * thrown and any later one is attached to it as suppressed.
     */
    private static void closeChannelAndLock(FileChannel channel, FileLock fileLock) throws IOException {
        IOException failure = null;
        if (fileLock != null) {
            try {
                fileLock.release();
            } catch (IOException ex) {
                failure = ex;
            }
        }
        try {
            channel.close();
        } catch (IOException ex) {
            if (failure == null) failure = ex;
            else failure.addSuppressed(ex);
        }
        if (failure != null) throw failure;
    }

    /**
     * Tries the active record first and then the previous one when its pointer is set. Returns
     * null instead of throwing when neither can be read, so open can move on to another header
     * copy.
     */
    private static TxVaultMetadata tryReadMetadata(FileChannel channel, TxVaultHeader header, byte[] metadataKey)
            throws IOException {
        try {
            return readMetadata(channel, header.vaultUuid, metadataKey, header.activeMetadataOffset,
                    header.activeMetadataLength, header.activeMetadataGeneration);
        } catch (IOException firstFailure) {
            if (header.previousMetadataOffset > 0 && header.previousMetadataLength > 0) {
                try {
                    return readMetadata(channel, header.vaultUuid, metadataKey, header.previousMetadataOffset,
                            header.previousMetadataLength, header.previousMetadataGeneration);
                } catch (IOException ignored) {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Besides the pointer checks, the record's stored generation must equal the one the header
     * expects. The associated data binds the vault UUID, the generation and both lengths, so a
     * record from another vault or another generation fails authentication.
     */
    private static TxVaultMetadata readMetadata(FileChannel channel, UUID vaultUuid, byte[] metadataKey, long offset, long length, long generation) throws IOException {
        if (offset <= 0 || length <= 0 || length > Integer.MAX_VALUE) throw new TxVaultFormatException("Invalid TxVault metadata pointer.");
        MetadataEnvelope envelope = readMetadataEnvelope(channel, offset, length);
        if (envelope.generation() != generation || envelope.nonce().length != 24 || envelope.tag().length != 16)
            throw new TxVaultFormatException("Invalid TxVault metadata record generation.");
        byte[] plaintext = TxVaultCrypto.decryptXChaCha20Poly1305(metadataKey, envelope.nonce(),
                metadataAssociatedData(vaultUuid, generation, envelope.plaintextLength(), envelope.ciphertextLength()),
                envelope.ciphertext(), envelope.tag());
        // A decrypted length that differs from the declared plaintext length is reported as a
        // format error.
        if (plaintext.length != envelope.plaintextLength()) throw new TxVaultFormatException("Invalid TxVault metadata length.");
        return TxVaultMetadata.parse(plaintext);
    }

    /**
     * Parses the layout written by encryptMetadata. Trailing bytes are rejected, so the pointer
     * length must match the record exactly.
     */
    private static MetadataEnvelope readMetadataEnvelope(FileChannel channel, long offset, long length) throws IOException {
        if (offset <= 0 || length <= 0 || length > Integer.MAX_VALUE) throw new TxVaultFormatException("Invalid TxVault metadata pointer.");
        byte[] envelopeBytes = TxVaultBinary.readFully(channel, offset, Math.toIntExact(length));
        TxVaultBinary.Reader reader = new TxVaultBinary.Reader(envelopeBytes);
        byte[] magic = reader.bytes(METADATA_MAGIC.length);
        if (!Arrays.equals(METADATA_MAGIC, magic)) throw new TxVaultFormatException("Invalid TxVault metadata record.");
        int version = reader.u16();
        if (version != 1) throw new TxVaultFormatException("Unsupported TxVault metadata record version.");
        long recordGeneration = reader.u64();
        long plaintextLength = reader.u64();
        int ciphertextLength = Math.toIntExact(reader.u64());
        byte[] nonce = reader.bytesU16();
        byte[] tag = reader.bytesU16();
        byte[] ciphertext = reader.bytes(ciphertextLength);
        if (reader.hasRemaining()) throw new TxVaultFormatException("Invalid TxVault metadata record length.");
        return new MetadataEnvelope(recordGeneration, plaintextLength, ciphertextLength, nonce, tag, ciphertext);
    }

    private static byte[] encryptMetadata(UUID vaultUuid, byte[] metadataKey, TxVaultMetadata metadata,
                                          Set<NonceKey> usedNonces)
            throws TxVaultException {
        byte[] plaintext = metadata.serialize();
        // The plaintext length is passed as the ciphertext length here, while readMetadata uses
        // the stored ciphertext length. The two agree because this cipher's ciphertext is as long
        // as its plaintext.
        TxVaultCrypto.EncryptedPayload encrypted = encryptUnique(metadataKey,
                metadataAssociatedData(vaultUuid, metadata.generation, plaintext.length, plaintext.length),
                plaintext, usedNonces);
        TxVaultBinary.Writer writer = new TxVaultBinary.Writer();
        writer.bytes(METADATA_MAGIC);
        writer.u16(1);
        writer.u64(metadata.generation);
        writer.u64(plaintext.length);
        writer.u64(encrypted.ciphertext().length);
        writer.bytesU16(encrypted.nonce());
        writer.bytesU16(encrypted.tag());
        writer.bytes(encrypted.ciphertext());
        return writer.toByteArray();
    }

    /**
     * Record layout: magic, version, extent id, object id, chunk index, content generation, two
     * 4-byte lengths, then the nonce and tag with 2-byte lengths, then the ciphertext. The file
     * offset is bound only through the associated data, so the record can be authenticated only
     * against the offset held in metadata.
     */
    private byte[] encryptExtent(TxVaultMetadata.ObjectRecord object, long extentId, long fileOffset,
                                 long chunkIndex, byte[] plaintext,
                                 Set<NonceKey> usedNonces) throws TxVaultException {
        TxVaultCrypto.EncryptedPayload encrypted = encryptUnique(dataKey,
                extentAssociatedData(header.vaultUuid, extentId, object.objectId(), fileOffset, chunkIndex,
                        object.contentGeneration(), plaintext.length), plaintext, usedNonces);
        TxVaultBinary.Writer writer = new TxVaultBinary.Writer();
        writer.bytes(EXTENT_MAGIC);
        writer.u16(1);
        writer.u64(extentId);
        writer.u64(object.objectId());
        writer.u64(chunkIndex);
        writer.u64(object.contentGeneration());
        writer.u32(plaintext.length);
        writer.u32(encrypted.ciphertext().length);
        writer.bytesU16(encrypted.nonce());
        writer.bytesU16(encrypted.tag());
        writer.bytes(encrypted.ciphertext());
        return writer.toByteArray();
    }

    /**
     * Authentication, format and end-of-file failures become an integrity error that names the
     * affected entry path.
     */
    private byte[] decryptExtent(TxVaultMetadata.ObjectRecord object, TxVaultMetadata.ExtentRecord extent) throws IOException {
        try {
            return decryptExtent(object, extent, readExtentEnvelope(extent.recordOffset(), extent.recordLength()));
        } catch (TxVaultAuthenticationException | TxVaultFormatException | EOFException ex) {
            throw corruptedExtentException(object, ex);
        }
    }

    /**
     * The record's own header fields must match the metadata before decryption is attempted, so a
     * valid record found at the wrong place is rejected as corrupt. The file offset in the
     * associated data comes from the metadata, not from the record.
     */
    private byte[] decryptExtent(TxVaultMetadata.ObjectRecord object,
                                 TxVaultMetadata.ExtentRecord extent,
                                 ExtentEnvelope envelope) throws IOException {
        if (envelope.version() != 1
                || envelope.extentId() != extent.extentId()
                || envelope.objectId() != object.objectId()
                || envelope.chunkIndex() != extent.chunkIndex()
                || envelope.contentGeneration() != extent.contentGeneration()
                || envelope.plaintextLength() != extent.plaintextLength()
                || envelope.recordLength() != extent.recordLength()) {
            throw corruptedExtentException(object, new TxVaultFormatException("Invalid TxVault extent metadata."));
        }
        try {
            return TxVaultCrypto.decryptXChaCha20Poly1305(dataKey, envelope.nonce(),
                    extentAssociatedData(header.vaultUuid, extent.extentId(), object.objectId(),
                            extent.fileOffset(), extent.chunkIndex(), extent.contentGeneration(), extent.plaintextLength()),
                    envelope.ciphertext(), envelope.tag());
        } catch (TxVaultAuthenticationException ex) {
            throw corruptedExtentException(object, ex);
        }
    }

    private TxVaultIntegrityException corruptedExtentException(TxVaultMetadata.ObjectRecord object,
                                                               Throwable cause) {
        String entryPath = entryPathFor(object);
        String suffix = entryPath.isBlank() ? "" : ": " + entryPath;
        return new TxVaultIntegrityException("TxVault file data is corrupt or cannot be authenticated" + suffix + ".",
                entryPath, cause);
    }

    /**
     * Falls back to the object's bare name, or an empty string, when its full path cannot be
     * resolved, so building the error message never throws.
     */
    private String entryPathFor(TxVaultMetadata.ObjectRecord object) {
        if (object == null) return "";
        try {
            return metadata.pathOf(object.objectId());
        } catch (Exception ignored) {
            String name = object.name();
            return name == null ? "" : name;
        }
    }

    /**
     * Reads in three steps: the 52-byte fixed part, then the nonce with the tag length, then tag
     * and ciphertext. Lengths taken from disk are checked against the pointer length before the
     * large read.
     */
    private ExtentEnvelope readExtentEnvelope(long recordOffset, long recordLength) throws IOException {
        // 52 is the fixed part: 8 magic, 2 version, four 8-byte ids, two 4-byte lengths and the
        // 2-byte nonce length.
        if (recordOffset <= 0 || recordLength < 52 || recordLength > Integer.MAX_VALUE)
            throw new TxVaultFormatException("Invalid TxVault extent pointer.");
        byte[] fixed = TxVaultBinary.readFully(channel, recordOffset, 52);
        TxVaultBinary.Reader fixedReader = new TxVaultBinary.Reader(fixed);
        byte[] magic = fixedReader.bytes(EXTENT_MAGIC.length);
        if (!Arrays.equals(EXTENT_MAGIC, magic)) throw new TxVaultFormatException("Invalid TxVault extent record.");
        int version = fixedReader.u16();
        long extentId = fixedReader.u64();
        long objectId = fixedReader.u64();
        long chunkIndex = fixedReader.u64();
        long contentGeneration = fixedReader.u64();
        int plaintextLength = Math.toIntExact(fixedReader.u32());
        int ciphertextLength = Math.toIntExact(fixedReader.u32());
        int nonceLength = fixedReader.u16();
        if (recordLength < 52 + nonceLength + 2L) throw new TxVaultFormatException("Invalid TxVault extent metadata.");
        byte[] rest = TxVaultBinary.readFully(channel, recordOffset + 52, nonceLength + 2);
        TxVaultBinary.Reader restReader = new TxVaultBinary.Reader(rest);
        byte[] nonce = restReader.bytes(nonceLength);
        int tagLength = restReader.u16();
        // With a 24-byte nonce, a 16-byte tag and 1000 bytes of ciphertext, the record is 52 + 24
        // + 2 + 16 + 1000 = 1094 bytes, and the pointer length must be exactly that.
        long actualRecordLength = 52 + nonceLength + 2L + tagLength + ciphertextLength;
        if (actualRecordLength != recordLength) throw new TxVaultFormatException("Invalid TxVault extent metadata.");
        byte[] tagAndCiphertext = TxVaultBinary.readFully(channel, recordOffset + 52 + nonceLength + 2L,
                tagLength + ciphertextLength);
        byte[] tag = Arrays.copyOf(tagAndCiphertext, tagLength);
        byte[] ciphertext = Arrays.copyOfRange(tagAndCiphertext, tagLength, tagAndCiphertext.length);
        // Version and nonce and tag sizes are checked only after the reads; any earlier length
        // mismatch has already been rejected.
        if (version != 1 || nonceLength != 24
                || tagLength != 16)
            throw new TxVaultFormatException("Invalid TxVault extent metadata.");
        return new ExtentEnvelope(version, extentId, objectId, chunkIndex, contentGeneration,
                plaintextLength, ciphertextLength, nonce, tag, ciphertext, actualRecordLength);
    }

    /**
     * The active record's nonce must be readable, while the previous record is optional. New
     * nonces are added by encryptUnique, so the set covers every metadata encryption this store
     * has performed.
     */
    private Set<NonceKey> metadataNonceSet() throws IOException {
        if (!metadataNoncesLoaded) {
            addMetadataNonce(observedMetadataNonces, header.activeMetadataOffset, header.activeMetadataLength, true);
            addMetadataNonce(observedMetadataNonces, header.previousMetadataOffset, header.previousMetadataLength, false);
            metadataNoncesLoaded = true;
        }
        return observedMetadataNonces;
    }

    /**
     * Every live extent must yield a nonce or loading fails. Free ranges may still hold old extent
     * records, so their nonces are collected when readable and avoided as well.
     */
    private Set<NonceKey> dataNonceSet() throws IOException {
        if (!dataNoncesLoaded) {
            for (TxVaultMetadata.ExtentRecord extent : metadata.extents.values()) {
                observedDataNonces.add(new NonceKey(readExtentNonce(extent.recordOffset(), extent.recordLength())));
            }
            for (TxVaultMetadata.FreeExtentRecord freeExtent : metadata.freeExtents) {
                try {
                    observedDataNonces.add(new NonceKey(readExtentNonce(freeExtent.offset(), freeExtent.length())));
                } catch (IOException ignored) {
                    // A free range need not hold a readable extent record.
                }
            }
            dataNoncesLoaded = true;
        }
        return observedDataNonces;
    }

    private void addMetadataNonce(Set<NonceKey> nonces, long offset, long length, boolean required) throws IOException {
        if (offset <= 0 || length <= 0) return;
        try {
            nonces.add(new NonceKey(readMetadataNonce(channel, offset, length)));
        } catch (IOException ex) {
            if (required) throw ex;
        }
    }

    private void checkMetadataNonceIntegrity(List<String> issues) {
        Set<NonceKey> seen = new HashSet<>();
        checkMetadataNonceIntegrity(issues, seen, header.activeMetadataOffset, header.activeMetadataLength, true);
        checkMetadataNonceIntegrity(issues, seen, header.previousMetadataOffset, header.previousMetadataLength, false);
    }

    /**
     * Records a repeated nonce between the active and previous metadata records. A read failure
     * counts as an issue only for the active record.
     */
    private void checkMetadataNonceIntegrity(List<String> issues, Set<NonceKey> seen, long offset, long length, boolean required) {
        if (offset <= 0 || length <= 0) return;
        try {
            if (!seen.add(new NonceKey(readMetadataNonce(channel, offset, length)))) {
                issues.add("Duplicate TxVault metadata nonce.");
            }
        } catch (IOException ex) {
            if (required) issues.add(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
        }
    }

    private static byte[] readMetadataNonce(FileChannel channel, long offset, long length) throws IOException {
        MetadataEnvelope envelope = readMetadataEnvelope(channel, offset, length);
        if (envelope.nonce().length != 24
                || envelope.tag().length != 16) {
            throw new TxVaultFormatException("Invalid TxVault metadata nonce.");
        }
        return envelope.nonce();
    }

    private byte[] readExtentNonce(long recordOffset, long recordLength) throws IOException {
        // 54 is the 52-byte fixed part plus the 2-byte tag length that must follow the nonce.
        if (recordOffset <= 0 || recordLength < 54 || recordLength > Integer.MAX_VALUE) {
            throw new TxVaultFormatException("Invalid TxVault extent pointer.");
        }
        byte[] fixed = TxVaultBinary.readFully(channel, recordOffset, 52);
        TxVaultBinary.Reader reader = new TxVaultBinary.Reader(fixed);
        byte[] magic = reader.bytes(EXTENT_MAGIC.length);
        if (!Arrays.equals(EXTENT_MAGIC, magic)) throw new TxVaultFormatException("Invalid TxVault extent record.");
        int version = reader.u16();
        // Skips the four ids and the two lengths to reach the nonce length field.
        reader.u64();
        reader.u64();
        reader.u64();
        reader.u64();
        reader.u32();
        reader.u32();
        int nonceLength = reader.u16();
        if (version != 1
                || nonceLength != 24
                || recordLength < 52 + nonceLength + 2L) {
            throw new TxVaultFormatException("Invalid TxVault extent nonce.");
        }
        return TxVaultBinary.readFully(channel, recordOffset + 52, nonceLength);
    }

    /**
     * Each attempt encrypts with a fresh random nonce and keeps the result only if the nonce was
     * not in the set, which is updated on success. A null set gets a throwaway set, so only the
     * call's own attempts are compared.
     */
    private static TxVaultCrypto.EncryptedPayload encryptUnique(byte[] key, byte[] associatedData, byte[] plaintext,
                                                                Set<NonceKey> usedNonces) throws TxVaultException {
        Set<NonceKey> safeUsedNonces = usedNonces == null ? new HashSet<>() : usedNonces;
        for (int attempt = 0; attempt < NONCE_GENERATION_ATTEMPTS; attempt++) {
            TxVaultCrypto.EncryptedPayload encrypted = TxVaultCrypto.encryptXChaCha20Poly1305(key, associatedData, plaintext);
            if (encrypted.nonce().length != 24
                    || encrypted.tag().length != 16) {
                throw new TxVaultException("TxVault encryption failed.");
            }
            if (safeUsedNonces.add(new NonceKey(encrypted.nonce()))) return encrypted;
        }
        throw new TxVaultException("Unable to generate unique TxVault nonce.");
    }

    /**
     * Inside a transaction the commit is only marked as needed; the outermost commit performs it.
     */
    private void commitMetadataIfNeeded() throws IOException {
        if (transactionDepth > 0) {
            transactionDirty = true;
        } else {
            commitMetadata();
        }
    }

    private void forceExtentDataIfNeeded() throws IOException {
        if (transactionDepth > 0) {
            transactionDataDirty = true;
        } else {
            force(channel, TxVaultMutationProbe.Event.DATA_RECORD_FORCE);
        }
    }

    /**
     * Only the outermost level writes anything. Transaction state is cleared before writing, so a
     * failed commit does not leave a transaction open, and a transaction without changes writes
     * nothing.
     */
    private void commitTransaction() throws IOException {
        ensureOpen();
        if (transactionDepth <= 0) throw new IOException("No TxVault transaction is active.");
        transactionDepth--;
        if (transactionDepth > 0) return;
        TxVaultMetadata before = transactionBefore;
        boolean dirty = transactionDirty;
        boolean dataDirty = transactionDataDirty;
        transactionBefore = null;
        transactionDirty = false;
        transactionDataDirty = false;
        if (!dirty) return;
        try {
            if (dataDirty) {
                // Deferred extent writes are forced before the metadata commit that refers to
                // them.
                force(channel, TxVaultMutationProbe.Event.DATA_RECORD_FORCE);
            }
            commitMetadata();
        } catch (IOException | RuntimeException ex) {
            // A failed commit restores the snapshot from the start of the transaction, discarding
            // all of its changes.
            if (before != null) metadata = before;
            throw ex;
        }
    }

    /**
     * Unlike commit, this is a no-op when no transaction is active. A nested rollback only lowers
     * the depth, so its changes stay in memory and an outer commit still persists them.
     */
    private void rollbackTransaction() throws IOException {
        ensureOpen();
        if (transactionDepth <= 0) return;
        transactionDepth--;
        if (transactionDepth > 0) return;
        if (transactionBefore != null) {
            metadata = transactionBefore;
        }
        transactionBefore = null;
        transactionDirty = false;
        transactionDataDirty = false;
    }

    /**
     * Runs checkpoint commits while free ranges are pending, a reusable range sits in the tail, or
     * a reusable non-metadata range lies below the metadata tail. Each commit advances the
     * previous metadata generation, which can make more ranges reusable. The attempt limit bounds
     * the loop even when a commit does not clear the condition.
     */
    private void prepareStorageForNextMutation() throws IOException {
        if (transactionDepth > 0) return;
        for (int attempt = 0; attempt < 8 && needsStorageCheckpoint(); attempt++) {
            TxVaultMetadata before = metadata.copy();
            try {
                commitMetadata();
            } catch (IOException | RuntimeException ex) {
                metadata = before;
                throw ex;
            }
        }
    }

    /**
     * Repeats the checkpoint loop on copies, with no disk writes, so planning can see storage as
     * it would be after preparation. After eight rounds the last simulated state is returned as it
     * is.
     */
    private DefragPlanningState simulateStoragePreparedForPlanning() throws IOException {
        TxVaultHeader simulatedHeader = header;
        TxVaultMetadata simulatedMetadata = metadata.copy();
        for (int attempt = 0; attempt < 8; attempt++) {
            DefragPlanningState current = new DefragPlanningState(simulatedHeader, simulatedMetadata);
            boolean needsCheckpoint = withTemporaryState(current.header(), current.metadata(), this::needsStorageCheckpoint);
            if (!needsCheckpoint) return current;
            DefragPlanningState next = withTemporaryState(current.header(), current.metadata().copy(),
                    this::simulateMetadataCommitForPlanning);
            if (next == null) return null;
            simulatedHeader = next.header();
            simulatedMetadata = next.metadata();
        }
        return new DefragPlanningState(simulatedHeader, simulatedMetadata);
    }

    /**
     * Mirrors the steps of commitMetadata on temporary state, but only computes the record length
     * and target offset.
     */
    private DefragPlanningState simulateMetadataCommitForPlanning() throws IOException {
        rememberObsoletePreviousMetadata();
        metadata.normalizeFreeExtents();
        metadata.generation = header.activeMetadataGeneration + 1L;
        dropReusableTailFreeExtents();
        MetadataWritePlan metadataWrite = prepareMetadataWriteForPlanning();
        TxVaultHeader nextHeader = header.nextGeneration(metadataWrite.offset(), metadataWrite.length(), metadata.generation);
        return new DefragPlanningState(nextHeader, metadata.copy());
    }

    /**
     * The length is computed again after allocation because taking a free range changes the free
     * list, and the serialized metadata changes with it.
     */
    private MetadataWritePlan prepareMetadataWriteForPlanning() throws IOException {
        long metadataLength = metadataRecordLengthForPlaintext(metadata.serialize().length);
        TxVaultMetadata.FreeExtentRecord allocated = metadata.allocateReusableFreeExtent(metadataLength,
                header.previousMetadataGeneration);
        if (allocated == null) {
            return new MetadataWritePlan(appendOffsetForPlanning(metadataLength), metadataLength);
        }
        metadataLength = metadataRecordLengthForPlaintext(metadata.serialize().length);
        if (metadataLength < allocated.length()) {
            metadata.addFreeExtent(allocated.offset() + metadataLength, allocated.length() - metadataLength,
                    allocated.generation(), allocated.reason());
            metadata.normalizeFreeExtents();
            dropReusableTailFreeExtents();
            metadataLength = metadataRecordLengthForPlaintext(metadata.serialize().length);
        }
        if (metadataLength > allocated.length()) {
            throw new IOException("TxVault metadata no longer fits in the reserved free extent.");
        }
        return new MetadataWritePlan(allocated.offset(), metadataLength);
    }

    private long appendOffsetForPlanning(long bytesToWrite) throws IOException {
        long offset = logicalUsedEndOffset();
        if (header.sizeMode == TxVaultSizeMode.FIXED
                && offset + bytesToWrite > header.fixedOuterSize) {
            throw new IOException("Not enough free space in fixed-size TxVault container.");
        }
        return offset;
    }

    @FunctionalInterface
    private interface IoSupplier<T> {
        T get() throws IOException;
    }

    /**
     * Swaps the store's header and metadata so the ordinary helpers read simulated state, and
     * always restores the originals in the finally block. Callers must hold the store's monitor;
     * every caller here is synchronized.
     */
    private <T> T withTemporaryState(TxVaultHeader temporaryHeader,
                                      TxVaultMetadata temporaryMetadata,
                                      IoSupplier<T> supplier) throws IOException {
        TxVaultHeader originalHeader = header;
        TxVaultMetadata originalMetadata = metadata;
        header = temporaryHeader;
        metadata = temporaryMetadata;
        try {
            return supplier.get();
        } finally {
            header = originalHeader;
            metadata = originalMetadata;
        }
    }

    private boolean needsStorageCheckpoint() {
        return hasPendingFreeExtents() || hasReusableTailFreeExtents()
                || hasReusableFreeExtentBeforeMetadataTail();
    }

    /**
     * Pending means freed too recently: the range's generation is not older than the previous
     * metadata generation.
     */
    private boolean hasPendingFreeExtents() {
        return metadata.freeExtents.stream()
                .anyMatch(freeExtent -> freeExtent != null
                        && freeExtent.length() > 0
                        && !isReusableFreeExtent(freeExtent));
    }

    /**
     * Reusable ranges at or beyond the protected end are pure tail. In variable mode a commit
     * drops them and the file can be trimmed.
     */
    private boolean hasReusableTailFreeExtents() {
        long protectedEnd = protectedEndOffset();
        return metadata.freeExtents.stream()
                .anyMatch(freeExtent -> isReusableFreeExtent(freeExtent)
                        && freeExtent.offset() >= protectedEnd);
    }

    /**
     * Looks for reusable ranges not freed from metadata that lie wholly below the end of the
     * highest metadata record. With active metadata at 20000 of length 500, a reusable data range
     * at 15000 of length 1000 qualifies.
     */
    private boolean hasReusableFreeExtentBeforeMetadataTail() {
        long metadataTailEnd = Math.max(header.activeMetadataOffset + header.activeMetadataLength,
                header.previousMetadataOffset + header.previousMetadataLength);
        if (metadataTailEnd <= 0) return false;
        // Reason 2 marks a free range left by an obsolete metadata record.
        return metadata.freeExtents.stream()
                .anyMatch(freeExtent -> isReusableFreeExtent(freeExtent)
                        && freeExtent.reason() != 2
                        && freeExtent.offset() < metadataTailEnd
                        && freeExtent.offset() + freeExtent.length() <= metadataTailEnd);
    }

    /**
     * The record freed here is the old previous one, at a generation equal to the current previous
     * generation. It is not reusable during this commit, so the new record cannot overwrite it.
     * After the headers move on, its generation is older than the new previous generation and it
     * becomes reusable.
     */
    private synchronized void commitMetadata() throws IOException {
        rememberObsoletePreviousMetadata();
        metadata.normalizeFreeExtents();
        metadata.generation = header.activeMetadataGeneration + 1;
        // In variable mode, reusable ranges past the protected end are removed from metadata so
        // the trim below can cut them off.
        dropReusableTailFreeExtents();
        MetadataWrite metadataWrite = prepareMetadataWrite();
        byte[] metadataEnvelope = metadataWrite.envelope();
        long metadataOffset = metadataWrite.offset();
        // The new record is written and forced before the headers point to it, so the headers
        // always refer to complete metadata.
        writeFully(channel, metadataOffset, metadataEnvelope, TxVaultMutationProbe.Event.METADATA_RECORD_WRITE);
        force(channel, TxVaultMutationProbe.Event.METADATA_RECORD_FORCE);
        TxVaultHeader nextHeader = header.nextGeneration(metadataOffset, metadataEnvelope.length, metadata.generation);
        writeHeaderCopies(channel, nextHeader, unlockMaterial);
        header = nextHeader;
        // Trim failures are swallowed: the commit has already succeeded once the headers are
        // written.
        trimOuterFileIfPossible();
    }

    /**
     * Encrypts once to learn the length, allocates a reusable range, then encrypts again because
     * the allocation changed the free list. If a range of 5000 bytes receives a 4200-byte record,
     * the remaining 800 bytes at offset + 4200 go back as free with the original generation and
     * reason, and the metadata is encrypted a third time.
     */
    private MetadataWrite prepareMetadataWrite() throws IOException {
        byte[] metadataEnvelope = encryptMetadata(header.vaultUuid, metadataKey, metadata, metadataNonceSet());
        TxVaultMetadata.FreeExtentRecord allocated = metadata.allocateReusableFreeExtent(metadataEnvelope.length,
                header.previousMetadataGeneration);
        if (allocated == null) {
            return new MetadataWrite(appendOffset(metadataEnvelope.length), metadataEnvelope);
        }
        metadataEnvelope = encryptMetadata(header.vaultUuid, metadataKey, metadata, metadataNonceSet());
        if (metadataEnvelope.length < allocated.length()) {
            metadata.addFreeExtent(allocated.offset() + metadataEnvelope.length,
                    allocated.length() - metadataEnvelope.length, allocated.generation(), allocated.reason());
            metadata.normalizeFreeExtents();
            dropReusableTailFreeExtents();
            metadataEnvelope = encryptMetadata(header.vaultUuid, metadataKey, metadata, metadataNonceSet());
        }
        // The final record can outgrow the reserved range only if returning the remainder enlarged
        // the serialized metadata.
        if (metadataEnvelope.length > allocated.length()) {
            throw new IOException("TxVault metadata no longer fits in the reserved free extent.");
        }
        return new MetadataWrite(allocated.offset(), metadataEnvelope);
    }

    private long allocateExtentOffset(long bytesToWrite) throws IOException {
        metadata.normalizeFreeExtents();
        TxVaultMetadata.FreeExtentRecord allocated = metadata.allocateReusableFreeExtent(bytesToWrite,
                header.previousMetadataGeneration);
        return allocated == null ? appendOffset(bytesToWrite) : allocated.offset();
    }

    private boolean isReusableFreeExtent(TxVaultMetadata.FreeExtentRecord freeExtent) {
        return isReusableFreeExtent(freeExtent, header.previousMetadataGeneration);
    }

    /**
     * With a previous generation of 10, a range of generation 9 is reusable and one of generation
     * 10 is not. With no previous metadata, recorded as generation 0, no range is reusable.
     */
    private boolean isReusableFreeExtent(TxVaultMetadata.FreeExtentRecord freeExtent,
                                         long previousMetadataGeneration) {
        return freeExtent != null
                && freeExtent.length() > 0
                && previousMetadataGeneration > 0
                && freeExtent.generation() < previousMetadataGeneration;
    }

    private long largestContiguousFreeRangeBytes(long untrackedTailBytes) {
        long largest = Math.max(0L, untrackedTailBytes);
        for (TxVaultMetadata.FreeExtentRecord freeExtent : metadata.freeExtents) {
            if (freeExtent != null) {
                largest = Math.max(largest, freeExtent.length());
            }
        }
        return largest;
    }

    private List<TxVaultMetadata.ExtentRecord> liveExtentsByOffset() {
        return metadata.extents.values().stream()
                .sorted(Comparator.comparingLong(TxVaultMetadata.ExtentRecord::recordOffset))
                .toList();
    }

    /**
     * Counts extents not already at their packed position. Extents at 8192 of length 100 and at
     * 9000 of length 50 give targets 8192 and 8292, so one move.
     */
    private int estimatedDefragMoveCount(List<TxVaultMetadata.ExtentRecord> liveExtents) {
        long targetOffset = METADATA_START_OFFSET;
        int moveCount = 0;
        for (TxVaultMetadata.ExtentRecord extent : liveExtents) {
            if (extent.recordOffset() != targetOffset) {
                moveCount++;
            }
            targetOffset = saturatingAdd(targetOffset, extent.recordLength());
        }
        return moveCount;
    }

    /**
     * A direct plan writes each extent straight to its packed slot. A staging plan first copies
     * every live extent above the protected end, commits, and then copies them back. Both end with
     * two compact metadata commits placed right after the packed data, and every commit, record
     * end and write is added into the planned peak size.
     */
    private DefragExecutionPlan buildDefragExecutionPlan(TxVaultStorageReport storage,
                                                         TxVaultDefragOptions options) throws IOException {
        TxVaultDefragOptions safeOptions = TxVaultDefragOptions.safe(options);
        List<TxVaultMetadata.ExtentRecord> liveExtents = liveExtentsByOffset();
        long initialOuterSize = storage.outerSize();
        long liveEncryptedBytes = storage.liveExtentBytes();
        int finalLayoutMoveCount = estimatedDefragMoveCount(liveExtents);
        long finalDataEndOffset = saturatingAdd(METADATA_START_OFFSET, liveEncryptedBytes);
        // The final layout has no free list and two metadata records, active and previous, hence
        // finalMetadataBytes is twice one compact record.
        TxVaultMetadata compactMetadata = compactedMetadata(metadata, liveExtents,
                METADATA_START_OFFSET, true);
        long compactMetadataLength = metadataRecordLengthForPlaintext(compactMetadata.serialize().length);
        long finalMetadataBytes = saturatingAdd(compactMetadataLength, compactMetadataLength);
        // Already packed: no move is planned, and only tail trimming can recover space.
        if (finalLayoutMoveCount == 0) {
            long expectedFinalOuterSize = header.sizeMode == TxVaultSizeMode.VARIABLE
                    ? Math.max(0L, initialOuterSize - storage.untrackedTailBytes())
                    : fixedExpectedFinalOuterSize(initialOuterSize);
            long expectedRecoveredBytes = Math.max(0L, initialOuterSize - expectedFinalOuterSize);
            TxVaultDefragPlan publicPlan = new TxVaultDefragPlan(header.sizeMode,
                    safeOptions.workspacePolicy(), true, initialOuterSize, initialOuterSize, 0L,
                    expectedFinalOuterSize, expectedRecoveredBytes, liveEncryptedBytes, 0L,
                    liveExtents.size(), 0, true);
            return new DefragExecutionPlan(publicPlan, false, 0L, 0L, 0L, 0L, 0L, 0L,
                    finalMetadataBytes);
        }
        // Direct compaction needs each extent to be either already in place or to have its target
        // slot wholly covered by reusable free ranges.
        boolean directCompact = canDirectCompact(liveExtents);
        long stagingStartOffset = directCompact ? 0L : Math.max(METADATA_START_OFFSET, protectedEndOffset());
        long stagingDataEndOffset = directCompact ? 0L : saturatingAdd(stagingStartOffset, liveEncryptedBytes);
        TxVaultMetadata stagedMetadata = directCompact
                ? metadata.copy()
                : compactedMetadata(metadata, liveExtents, stagingStartOffset, false);
        long metadataOffset = directCompact ? Math.max(METADATA_START_OFFSET, protectedEndOffset()) : stagingDataEndOffset;
        long plannedPeakOuterSize = initialOuterSize;
        long stageMetadataOffset = 0L;
        long stageCheckpointMetadataOffset = 0L;
        long stageCheckpointMetadataEnd = metadataOffset;
        long stageMetadataLength = 0L;
        // Staging commits two snapshots: the first at generation +1 frees the old previous record,
        // and the checkpoint at generation +2 frees the old active one, so the original metadata
        // no longer holds any range.
        if (!directCompact) {
            stageMetadataOffset = metadataOffset;
            PlannedMetadataSnapshot stageSnapshot = plannedMetadataSnapshot(stagedMetadata,
                    header.activeMetadataGeneration + 1L, previousMetadataPointer(),
                    true, false);
            stageMetadataLength = stageSnapshot.recordLength();
            long stageMetadataEnd = saturatingAdd(stageMetadataOffset, stageSnapshot.recordLength());
            plannedPeakOuterSize = Math.max(plannedPeakOuterSize, stageMetadataEnd);
            stageCheckpointMetadataOffset = stageMetadataEnd;
            PlannedMetadataSnapshot stageCheckpointSnapshot = plannedMetadataSnapshot(stageSnapshot.metadata(),
                    header.activeMetadataGeneration + 2L, activeMetadataPointer(), true, false);
            stageCheckpointMetadataEnd = saturatingAdd(stageCheckpointMetadataOffset,
                    stageCheckpointSnapshot.recordLength());
            plannedPeakOuterSize = Math.max(plannedPeakOuterSize, stageCheckpointMetadataEnd);
            stagedMetadata = stageCheckpointSnapshot.metadata();
            metadataOffset = stageCheckpointMetadataEnd;
        }
        // Final-preserve metadata moves extents back to their packed offsets but keeps the free
        // list, so the earlier records stay accounted for until the compact commits.
        TxVaultMetadata finalPreserveMetadata = compactedMetadata(stagedMetadata,
                liveExtentsByOffset(stagedMetadata), METADATA_START_OFFSET, false);
        PlannedMetadataSnapshot finalPreserveSnapshot = plannedMetadataSnapshot(finalPreserveMetadata,
                header.activeMetadataGeneration + (directCompact ? 1L : 3L),
                directCompact ? previousMetadataPointer() : new MetadataPointer(stageMetadataOffset, stageMetadataLength,
                        header.activeMetadataGeneration + 1L), true, false);
        long finalPreserveMetadataOffset = metadataOffset;
        long finalPreserveMetadataEnd = saturatingAdd(finalPreserveMetadataOffset,
                finalPreserveSnapshot.recordLength());
        plannedPeakOuterSize = Math.max(plannedPeakOuterSize, finalPreserveMetadataEnd);
        // Compact metadata clears every free range and is written at the end of the packed data. A
        // checkpoint right after it means the active and previous records both sit in the final
        // tail.
        TxVaultMetadata finalCompactMetadata = finalPreserveSnapshot.metadata().copy();
        finalCompactMetadata.freeExtents.clear();
        long compactMetadataOffset = finalDataEndOffset;
        PlannedMetadataSnapshot compactSnapshot = plannedMetadataSnapshot(finalCompactMetadata,
                header.activeMetadataGeneration + (directCompact ? 2L : 4L), MetadataPointer.NONE, false, true);
        long compactMetadataEnd = saturatingAdd(compactMetadataOffset, compactSnapshot.recordLength());
        plannedPeakOuterSize = Math.max(plannedPeakOuterSize, compactMetadataEnd);
        long compactCheckpointMetadataOffset = compactMetadataEnd;
        PlannedMetadataSnapshot compactCheckpointSnapshot = plannedMetadataSnapshot(compactSnapshot.metadata(),
                header.activeMetadataGeneration + (directCompact ? 3L : 5L),
                MetadataPointer.NONE, false, true);
        long compactCheckpointMetadataEnd = saturatingAdd(compactCheckpointMetadataOffset,
                compactCheckpointSnapshot.recordLength());
        plannedPeakOuterSize = Math.max(plannedPeakOuterSize, compactCheckpointMetadataEnd);
        if (!directCompact) {
            plannedPeakOuterSize = Math.max(plannedPeakOuterSize, stagingDataEndOffset);
        }
        boolean internalOnlyExecutable = true;
        boolean executable = true;
        // Fixed mode can run within the file if the peak fits the fixed size. Otherwise it needs
        // ALLOW_TEMPORARY_GROWTH and a final layout that ends within the fixed size.
        if (header.sizeMode == TxVaultSizeMode.FIXED) {
            long unconstrainedPeakOuterSize = plannedPeakOuterSize;
            boolean finalLayoutFitsFixedSize = compactCheckpointMetadataEnd <= header.fixedOuterSize;
            internalOnlyExecutable = unconstrainedPeakOuterSize <= header.fixedOuterSize;
            executable = internalOnlyExecutable
                    || safeOptions.workspacePolicy() == TxVaultDefragWorkspacePolicy.ALLOW_TEMPORARY_GROWTH
                        && finalLayoutFitsFixedSize;
            if (internalOnlyExecutable) {
                plannedPeakOuterSize = initialOuterSize;
            } else {
                plannedPeakOuterSize = unconstrainedPeakOuterSize;
            }
        } else {
            plannedPeakOuterSize = Math.max(initialOuterSize, plannedPeakOuterSize);
        }
        long expectedFinalOuterSize = header.sizeMode == TxVaultSizeMode.FIXED
                ? fixedExpectedFinalOuterSize(initialOuterSize)
                : compactCheckpointMetadataEnd;
        long requiredTemporaryGrowthBytes = Math.max(0L, plannedPeakOuterSize - initialOuterSize);
        // Staging moves every live byte twice, out to the staging area and back, and the move
        // count doubles likewise.
        long plannedMovedEncryptedBytes = directCompact
                ? movedEncryptedBytes(liveExtents)
                : saturatingAdd(liveEncryptedBytes, liveEncryptedBytes);
        int plannedMoveCount = directCompact
                ? finalLayoutMoveCount
                : saturatingMultiply(liveExtents.size(), 2);
        long expectedRecoveredBytes = Math.max(0L, initialOuterSize - expectedFinalOuterSize);
        TxVaultDefragPlan publicPlan = new TxVaultDefragPlan(header.sizeMode, safeOptions.workspacePolicy(),
                internalOnlyExecutable, initialOuterSize, plannedPeakOuterSize,
                requiredTemporaryGrowthBytes, expectedFinalOuterSize, expectedRecoveredBytes,
                liveEncryptedBytes, plannedMovedEncryptedBytes, liveExtents.size(), plannedMoveCount, executable);
        return new DefragExecutionPlan(publicPlan, !directCompact, stagingStartOffset,
                stageMetadataOffset, stageCheckpointMetadataOffset, finalPreserveMetadataOffset,
                compactMetadataOffset, compactCheckpointMetadataOffset, finalMetadataBytes);
    }

    /**
     * A fixed file longer than its fixed size is expected to shrink to that size if everything
     * referenced ends within it. For example, 3,000,000 bytes with fixed size 2,000,000 and
     * logical end 1,800,000 gives 2,000,000.
     */
    private long fixedExpectedFinalOuterSize(long initialOuterSize) {
        if (header.sizeMode != TxVaultSizeMode.FIXED) return initialOuterSize;
        if (initialOuterSize > header.fixedOuterSize && logicalUsedEndOffset() <= header.fixedOuterSize) {
            return header.fixedOuterSize;
        }
        return initialOuterSize;
    }

    /**
     * When the plan is blocked only because a checkpoint is pending, it is rebuilt against the
     * simulated post-checkpoint state. Any failure in that path returns the original plan.
     */
    private DefragExecutionPlan buildDefragExecutionPlanForPreflight(TxVaultStorageReport storage,
                                                                     TxVaultDefragOptions options)
            throws IOException {
        TxVaultDefragOptions safeOptions = TxVaultDefragOptions.safe(options);
        DefragExecutionPlan plan = buildDefragExecutionPlan(storage, safeOptions);
        if (plan.publicPlan().executable() || !needsStorageCheckpoint()) {
            return plan;
        }
        DefragPlanningState prepared;
        try {
            prepared = simulateStoragePreparedForPlanning();
        } catch (IOException ex) {
            return plan;
        }
        if (prepared == null) return plan;
        try {
            return withTemporaryState(prepared.header(), prepared.metadata(),
                    () -> buildDefragExecutionPlan(storageReport(), safeOptions));
        } catch (IOException ex) {
            return plan;
        }
    }

    private void prepareStorageForDefragIfUseful(TxVaultDefragOptions options) throws IOException {
        DefragExecutionPlan plan = buildDefragExecutionPlan(storageReport(), TxVaultDefragOptions.safe(options));
        if (!plan.publicPlan().executable() && needsStorageCheckpoint()) {
            prepareStorageForNextMutation();
        }
    }

    /**
     * Assigns packed offsets in order. Each extent not already in place is replaced by a planned
     * record with a new id. The next target advances by the record length, which stays the same
     * because re-encryption keeps the sizes of nonce, tag and ciphertext.
     */
    private TxVaultMetadata compactedMetadata(TxVaultMetadata sourceMetadata,
                                              List<TxVaultMetadata.ExtentRecord> sourceExtents,
                                              long firstTargetOffset,
                                              boolean clearFreeExtents) throws IOException {
        TxVaultMetadata plannedMetadata = sourceMetadata.copy();
        long targetOffset = firstTargetOffset;
        for (TxVaultMetadata.ExtentRecord original : sourceExtents) {
            TxVaultMetadata.ExtentRecord source = plannedMetadata.extents.get(original.extentId());
            if (source == null) continue;
            if (source.recordOffset() != targetOffset) {
                TxVaultMetadata.ExtentRecord replacement = plannedReplacementExtent(plannedMetadata, source, targetOffset);
                plannedMetadata.replaceExtent(source, replacement);
            }
            targetOffset = saturatingAdd(targetOffset, original.recordLength());
        }
        if (clearFreeExtents) plannedMetadata.freeExtents.clear();
        plannedMetadata.normalizeFreeExtents();
        return plannedMetadata;
    }

    private List<TxVaultMetadata.ExtentRecord> liveExtentsByOffset(TxVaultMetadata sourceMetadata) {
        return sourceMetadata.extents.values().stream()
                .sorted(Comparator.comparingLong(TxVaultMetadata.ExtentRecord::recordOffset))
                .toList();
    }

    private boolean canDirectCompact(List<TxVaultMetadata.ExtentRecord> liveExtents) {
        long targetOffset = METADATA_START_OFFSET;
        for (TxVaultMetadata.ExtentRecord extent : liveExtents) {
            if (extent.recordOffset() != targetOffset
                    && !containsReusableFreeRange(targetOffset, extent.recordLength(),
                    header.previousMetadataGeneration)) {
                return false;
            }
            targetOffset = saturatingAdd(targetOffset, extent.recordLength());
        }
        return true;
    }

    /**
     * Walks the free ranges by offset and demands unbroken coverage from offset to its end by
     * ranges older than the previous generation. For a target of 100 bytes at 9000, free ranges
     * 9000 to 9060 and 9060 to 9200 of old generations cover it, while a gap or a recent range
     * fails.
     */
    private boolean containsReusableFreeRange(long offset,
                                              long length,
                                              long previousMetadataGeneration) {
        if (offset <= 0 || length <= 0 || previousMetadataGeneration <= 0) return false;
        long end = saturatingAdd(offset, length);
        long coveredUntil = offset;
        List<TxVaultMetadata.FreeExtentRecord> freeExtents = metadata.freeExtents.stream()
                .filter(freeExtent -> freeExtent != null && freeExtent.length() > 0)
                .sorted(Comparator.comparingLong(TxVaultMetadata.FreeExtentRecord::offset))
                .toList();
        for (TxVaultMetadata.FreeExtentRecord freeExtent : freeExtents) {
            long freeEnd = saturatingAdd(freeExtent.offset(), freeExtent.length());
            if (freeEnd <= coveredUntil) continue;
            if (freeExtent.offset() > coveredUntil || freeExtent.generation() >= previousMetadataGeneration) {
                return false;
            }
            coveredUntil = Math.min(freeEnd, end);
            if (coveredUntil >= end) return true;
        }
        return false;
    }

    private TxVaultMetadata.ExtentRecord plannedReplacementExtent(TxVaultMetadata planMetadata,
                                                                  TxVaultMetadata.ExtentRecord source,
                                                                  long targetOffset) {
        return new TxVaultMetadata.ExtentRecord(planMetadata.allocateExtentId(), source.objectId(), source.fileOffset(),
                source.plaintextLength(), targetOffset, source.recordLength(), source.chunkIndex(), source.contentGeneration());
    }

    /**
     * For example, 1000 bytes of plaintext give a 1078-byte record.
     */
    private static long metadataRecordLengthForPlaintext(int plaintextLength) {
        if (plaintextLength <= 0) return METADATA_RECORD_OVERHEAD_BYTES;
        return saturatingAdd(METADATA_RECORD_OVERHEAD_BYTES, plaintextLength);
    }

    /**
     * Returns the owning file only if that file still lists the extent. Any other extent counts as
     * a missing defrag source.
     */
    private TxVaultMetadata.ObjectRecord defragObjectFor(TxVaultMetadata.ExtentRecord extent) {
        if (extent == null) return null;
        TxVaultMetadata.ObjectRecord object = metadata.objects.get(extent.objectId());
        return object != null && object.file() && object.extentRefs().contains(extent.extentId()) ? object : null;
    }

    private TxVaultDefragAnalysis runDefragStorageCheckpoint() throws IOException {
        TxVaultMetadata before = metadata.copy();
        try {
            prepareStorageForNextMutation();
            trimOuterFileAfterDefragIfPossible();
            return analyzeDefrag();
        } catch (IOException | RuntimeException ex) {
            metadata = before;
            throw ex;
        }
    }

    /**
     * Staging plans copy to the staging area and commit two snapshots, then both kinds of plan
     * copy to packed offsets and commit final-preserve, compact and compact-checkpoint metadata.
     * Only the last commit trims the file.
     */
    private DefragExecutionStats executeDefragPlan(DefragExecutionPlan plan,
                                                   TxVaultDefragProgressCallback callback,
                                                   TxVaultDefragAnalysis analysisBefore)
            throws IOException {
        if (plan.publicPlan().plannedMoveCount() == 0) {
            runDefragStorageCheckpoint();
            return new DefragExecutionStats(0, 0L);
        }
        DefragExecutionProgress progress = new DefragExecutionProgress();
        if (plan.requiresStaging()) {
            copyDefragExtentsToSequentialOffsets(liveExtentsByOffset(), plan.stagingStartOffset(),
                    false, plan.publicPlan().temporaryGrowthAllowed(), plan.publicPlan().plannedPeakOuterSize(),
                    plan.publicPlan().plannedMoveCount(), callback, analysisBefore, progress);
            commitMetadataSnapshot(plan.stageMetadataOffset(), true, false, false, plan.publicPlan());
            commitMetadataSnapshot(plan.stageCheckpointMetadataOffset(), true, false, false, plan.publicPlan());
        }
        copyDefragExtentsToSequentialOffsets(liveExtentsByOffset(), METADATA_START_OFFSET,
                true, plan.publicPlan().temporaryGrowthAllowed(), plan.publicPlan().plannedPeakOuterSize(),
                plan.publicPlan().plannedMoveCount(), callback, analysisBefore, progress);
        commitMetadataSnapshot(plan.finalPreserveMetadataOffset(), true, false, false, plan.publicPlan());
        commitMetadataSnapshot(plan.compactMetadataOffset(), false, true, false, plan.publicPlan());
        commitMetadataSnapshot(plan.compactCheckpointMetadataOffset(), false, true, true, plan.publicPlan());
        return new DefragExecutionStats(progress.movedExtentCount, progress.movedPlaintextBytes);
    }

    /**
     * Each moved extent is decrypted, encrypted again under a new id and fresh nonce, written,
     * then read back and authenticated. Data is forced once after the loop, and the metadata swaps
     * to the new records only after that force, so a cancellation in the loop leaves the metadata
     * unchanged.
     */
    private void copyDefragExtentsToSequentialOffsets(List<TxVaultMetadata.ExtentRecord> sources,
                                                      long firstTargetOffset,
                                                      boolean requireReusableTarget,
                                                      boolean allowFixedTemporaryGrowth,
                                                      long plannedPeakOuterSize,
                                                      int plannedMoveCount,
                                                      TxVaultDefragProgressCallback callback,
                                                      TxVaultDefragAnalysis analysisBefore,
                                                      DefragExecutionProgress progress)
            throws IOException {
        List<DefragReplacement> replacements = new ArrayList<>();
        long targetOffset = firstTargetOffset;
        int movedExtentCount = 0;
        for (TxVaultMetadata.ExtentRecord source : sources) {
            long plannedOffset = targetOffset;
            targetOffset = saturatingAdd(targetOffset, source.recordLength());
            // Extents already at their target are skipped; the target still advances past them.
            if (source.recordOffset() == plannedOffset) continue;
            TxVaultMetadata.ObjectRecord object = defragObjectFor(source);
            if (object == null) throw new TxVaultFormatException("Missing TxVault defrag source object.");
            byte[] plaintext = decryptExtent(object, source);
            long replacementExtentId = metadata.allocateExtentId();
            byte[] envelope = encryptExtent(object, replacementExtentId, source.fileOffset(), source.chunkIndex(),
                    plaintext, dataNonceSet());
            long writeOffset = plannedOffset;
            if (requireReusableTarget) {
                // In the final phase the target bytes must be claimed from reusable free ranges,
                // so a move never overwrites data that is still referenced.
                boolean allocated = metadata.allocateReusableFreeRangeAt(plannedOffset, envelope.length,
                        header.previousMetadataGeneration);
                if (!allocated) throw new TxVaultException("TxVault defrag target range is no longer reusable.");
            }
            ensureWritableRange(writeOffset, envelope.length, allowFixedTemporaryGrowth);
            ensureWithinDefragPeak(writeOffset, envelope.length, plannedPeakOuterSize);
            writeFully(channel, writeOffset, envelope, TxVaultMutationProbe.Event.DATA_RECORD_WRITE);
            TxVaultMetadata.ExtentRecord replacement = new TxVaultMetadata.ExtentRecord(replacementExtentId,
                    source.objectId(), source.fileOffset(), source.plaintextLength(), writeOffset, envelope.length,
                    source.chunkIndex(), source.contentGeneration());
            // Reading back and authenticating the new record catches a bad write before any
            // metadata refers to it.
            decryptExtent(object, replacement, readExtentEnvelope(writeOffset, envelope.length));
            replacements.add(new DefragReplacement(source.extentId(), replacement));
            movedExtentCount++;
            progress.movedExtentCount++;
            progress.completedMoveCount++;
            progress.movedPlaintextBytes = saturatingAdd(progress.movedPlaintextBytes, source.plaintextLength());
            if (!notifyDefragProgress(callback, TxVaultDefragProgressStage.EXECUTING, plannedMoveCount,
                    progress.completedMoveCount, progress.movedExtentCount,
                    progress.movedPlaintextBytes, analysisBefore)) {
                throw new DefragCancelledException();
            }
        }
        if (movedExtentCount > 0) {
            force(channel, TxVaultMutationProbe.Event.DATA_RECORD_FORCE);
        }
        for (DefragReplacement replacement : replacements) {
            TxVaultMetadata.ExtentRecord source = metadata.extents.get(replacement.sourceExtentId());
            if (source == null) throw new TxVaultFormatException("Missing TxVault defrag source extent.");
            metadata.replaceExtent(source, replacement.replacement());
        }
    }

    /**
     * Like commitMetadata, but the record goes to the planned offset with no free-range allocation
     * or tail dropping. When free ranges are cleared, the previous record is not added as free,
     * and only the last snapshot trims the file.
     */
    private void commitMetadataSnapshot(long metadataOffset,
                                        boolean rememberPrevious,
                                        boolean clearFreeExtents,
                                        boolean trimAfterCommit,
                                        TxVaultDefragPlan plan) throws IOException {
        if (metadataOffset <= 0) throw new IOException("Invalid TxVault metadata target offset.");
        if (clearFreeExtents) {
            metadata.freeExtents.clear();
        } else if (rememberPrevious) {
            rememberObsoletePreviousMetadata();
        }
        metadata.normalizeFreeExtents();
        metadata.generation = header.activeMetadataGeneration + 1;
        byte[] metadataEnvelope = encryptMetadata(header.vaultUuid, metadataKey, metadata, metadataNonceSet());
        ensureWritableRange(metadataOffset, metadataEnvelope.length, plan.temporaryGrowthAllowed());
        ensureWithinDefragPeak(metadataOffset, metadataEnvelope.length, plan.plannedPeakOuterSize());
        writeFully(channel, metadataOffset, metadataEnvelope, TxVaultMutationProbe.Event.METADATA_RECORD_WRITE);
        force(channel, TxVaultMutationProbe.Event.METADATA_RECORD_FORCE);
        TxVaultHeader nextHeader = header.nextGeneration(metadataOffset, metadataEnvelope.length, metadata.generation);
        writeHeaderCopies(channel, nextHeader, unlockMaterial);
        header = nextHeader;
        if (trimAfterCommit) {
            trimOuterFileAfterDefragIfPossible();
        }
    }

    /**
     * Mirrors commitMetadataSnapshot on a copy so planning knows each record's length without
     * encrypting.
     */
    private PlannedMetadataSnapshot plannedMetadataSnapshot(TxVaultMetadata sourceMetadata,
                                                            long generation,
                                                            MetadataPointer previousPointer,
                                                            boolean rememberPrevious,
                                                            boolean clearFreeExtents) throws IOException {
        TxVaultMetadata plannedMetadata = sourceMetadata.copy();
        if (clearFreeExtents) {
            plannedMetadata.freeExtents.clear();
        } else if (rememberPrevious && previousPointer != null && previousPointer.valid()) {
            plannedMetadata.addFreeExtent(previousPointer.offset(), previousPointer.length(),
                    previousPointer.generation(), TxVaultMetadata.FREE_REASON_METADATA);
        }
        plannedMetadata.normalizeFreeExtents();
        plannedMetadata.generation = generation;
        return new PlannedMetadataSnapshot(plannedMetadata,
                metadataRecordLengthForPlaintext(plannedMetadata.serialize().length));
    }

    private MetadataPointer activeMetadataPointer() {
        return new MetadataPointer(header.activeMetadataOffset, header.activeMetadataLength,
                header.activeMetadataGeneration);
    }

    private MetadataPointer previousMetadataPointer() {
        return new MetadataPointer(header.previousMetadataOffset, header.previousMetadataLength,
                header.previousMetadataGeneration);
    }

    private void ensureWritableRange(long offset, long length) throws IOException {
        ensureWritableRange(offset, length, false);
    }

    /**
     * In fixed mode a write past the fixed size is refused unless defrag was allowed to grow the
     * file temporarily.
     */
    private void ensureWritableRange(long offset, long length, boolean allowFixedTemporaryGrowth)
            throws IOException {
        if (offset <= 0 || length <= 0 || saturatingAdd(offset, length) < offset) {
            throw new IOException("Invalid TxVault write range.");
        }
        if (header.sizeMode == TxVaultSizeMode.FIXED
                && !allowFixedTemporaryGrowth
                && offset + length > header.fixedOuterSize) {
            throw new IOException("Not enough free space in fixed-size TxVault container.");
        }
    }

    private void ensureWithinDefragPeak(long offset, long length, long plannedPeakOuterSize)
            throws IOException {
        // A peak of zero or below refuses every write, so defrag cannot write without a plan.
        if (plannedPeakOuterSize <= 0 || saturatingAdd(offset, length) > plannedPeakOuterSize) {
            throw new IOException("TxVault defrag write exceeds the preflight peak size.");
        }
    }

    private static long movedEncryptedBytes(List<TxVaultMetadata.ExtentRecord> liveExtents) {
        long targetOffset = METADATA_START_OFFSET;
        long moved = 0L;
        for (TxVaultMetadata.ExtentRecord extent : liveExtents) {
            if (extent.recordOffset() != targetOffset) {
                moved = saturatingAdd(moved, extent.recordLength());
            }
            targetOffset = saturatingAdd(targetOffset, extent.recordLength());
        }
        return moved;
    }

    /**
     * Appends at the logical end, not at the physical file size. In fixed mode a 1000-byte record
     * at logical end 2,000,000 fails when the fixed size is 2,000,500.
     */
    private long appendOffset(long bytesToWrite) throws IOException {
        long offset = logicalUsedEndOffset();
        if (header.sizeMode == TxVaultSizeMode.FIXED && offset + bytesToWrite > header.fixedOuterSize) {
            throw new IOException("Not enough free space in fixed-size TxVault container.");
        }
        return offset;
    }

    /**
     * The highest end among the metadata records, live extents and all free ranges. Bytes beyond
     * it belong to nothing and can be trimmed.
     */
    private long logicalUsedEndOffset() {
        long end = METADATA_START_OFFSET;
        end = Math.max(end, header.activeMetadataOffset + header.activeMetadataLength);
        end = Math.max(end, header.previousMetadataOffset + header.previousMetadataLength);
        for (TxVaultMetadata.ExtentRecord extent : metadata.extents.values()) {
            end = Math.max(end, extent.recordOffset() + extent.recordLength());
        }
        for (TxVaultMetadata.FreeExtentRecord freeExtent : metadata.freeExtents) {
            end = Math.max(end, freeExtent.offset() + freeExtent.length());
        }
        return end;
    }

    /**
     * Like logicalUsedEndOffset, but reusable free ranges do not extend it. With live data ending
     * at 50,000 and a reusable range from 50,000 to 60,000, the protected end is 50,000, so that
     * range counts as tail.
     */
    private long protectedEndOffset() {
        long end = METADATA_START_OFFSET;
        end = Math.max(end, header.activeMetadataOffset + header.activeMetadataLength);
        end = Math.max(end, header.previousMetadataOffset + header.previousMetadataLength);
        for (TxVaultMetadata.ExtentRecord extent : metadata.extents.values()) {
            end = Math.max(end, extent.recordOffset() + extent.recordLength());
        }
        for (TxVaultMetadata.FreeExtentRecord freeExtent : metadata.freeExtents) {
            if (!isReusableFreeExtent(freeExtent)) {
                end = Math.max(end, freeExtent.offset() + freeExtent.length());
            }
        }
        return end;
    }

    /**
     * Variable mode only, since a fixed file cannot shrink. Null and empty records are also
     * dropped, and the list is rebuilt only when something changed.
     */
    private void dropReusableTailFreeExtents() {
        if (header.sizeMode != TxVaultSizeMode.VARIABLE || metadata.freeExtents.isEmpty()) return;
        long protectedEnd = protectedEndOffset();
        List<TxVaultMetadata.FreeExtentRecord> retained = new ArrayList<>();
        boolean changed = false;
        for (TxVaultMetadata.FreeExtentRecord freeExtent : metadata.freeExtents) {
            if (freeExtent == null || freeExtent.length() <= 0) {
                changed = true;
                continue;
            }
            if (isReusableFreeExtent(freeExtent) && freeExtent.offset() >= protectedEnd) {
                changed = true;
                continue;
            }
            retained.add(freeExtent);
        }
        if (!changed) return;
        metadata.freeExtents.clear();
        metadata.freeExtents.addAll(retained);
        metadata.normalizeFreeExtents();
    }

    /**
     * The record about to stop being referenced by the header is added as free under its own
     * generation with the metadata reason.
     */
    private void rememberObsoletePreviousMetadata() {
        if (header.previousMetadataOffset <= 0 || header.previousMetadataLength <= 0) return;
        metadata.addFreeExtent(header.previousMetadataOffset, header.previousMetadataLength,
                header.previousMetadataGeneration, TxVaultMetadata.FREE_REASON_METADATA);
    }

    private void trimOuterFileIfPossible() {
        if (header.sizeMode != TxVaultSizeMode.VARIABLE) return;
        try {
            long logicalEnd = logicalUsedEndOffset();
            // The file is truncated only when it is longer than the logical end.
            if (logicalEnd < channel.size()) {
                channel.truncate(logicalEnd);
                TxVaultMutationProbe.after(TxVaultMutationProbe.Event.TAIL_TRUNCATE, logicalEnd, 0);
                force(channel, TxVaultMutationProbe.Event.TAIL_TRUNCATE_FORCE);
            }
        } catch (IOException ignored) {
            // Leaving a longer file is safe because headers/metadata define all live offsets.
        }
    }

    /**
     * In fixed mode the file is cut back to its fixed size when it grew past it during defrag and
     * nothing referenced lies beyond that size.
     */
    private void trimOuterFileAfterDefragIfPossible() {
        if (header.sizeMode == TxVaultSizeMode.VARIABLE) {
            trimOuterFileIfPossible();
        } else if (header.sizeMode == TxVaultSizeMode.FIXED && header.fixedOuterSize > 0) {
            try {
                if (logicalUsedEndOffset() <= header.fixedOuterSize
                        && channel.size() > header.fixedOuterSize) {
                    channel.truncate(header.fixedOuterSize);
                    TxVaultMutationProbe.after(TxVaultMutationProbe.Event.TAIL_TRUNCATE, header.fixedOuterSize, 0);
                    force(channel, TxVaultMutationProbe.Event.TAIL_TRUNCATE_FORCE);
                }
            } catch (IOException ignored) {
                // Leaving the file longer than its fixed size is harmless.
            }
        }
    }

    /**
     * The secondary copy is written and forced before the primary, so while either is being
     * written the other holds a complete header. open then picks the readable copy with the higher
     * generation.
     */
    private static void writeHeaderCopies(FileChannel channel, TxVaultHeader header, byte[] unlockMaterial) throws IOException {
        byte[] serialized = header.serialize(unlockMaterial);
        writeFully(channel, 4096L, serialized,
                TxVaultMutationProbe.Event.SECONDARY_HEADER_WRITE);
        force(channel, TxVaultMutationProbe.Event.SECONDARY_HEADER_FORCE);
        writeFully(channel, 0, serialized, TxVaultMutationProbe.Event.PRIMARY_HEADER_WRITE);
        force(channel, TxVaultMutationProbe.Event.PRIMARY_HEADER_FORCE);
    }

    /**
     * When the probe's beforeWrite returns true, the real write is skipped; the probe is told
     * about the event either way.
     */
    private static void writeFully(FileChannel channel, long offset, byte[] data,
                                   TxVaultMutationProbe.Event event) throws IOException {
        if (!TxVaultMutationProbe.beforeWrite(event, channel, offset, data)) {
            TxVaultBinary.writeFully(channel, offset, data);
        }
        TxVaultMutationProbe.after(event, offset, data == null ? 0 : data.length);
    }

    /**
     * force(true) also flushes file metadata such as its size, which matters after extending or
     * truncating.
     */
    private static void force(FileChannel channel, TxVaultMutationProbe.Event event) throws IOException {
        channel.force(true);
        TxVaultMutationProbe.after(event, 0, 0);
    }

    /**
     * The keyfile copy is wiped in every case, including when validation throws.
     */
    private static void validateCredentialsForMode(TxVaultSecurityMode mode, TxVaultCredentials credentials) {
        byte[] keyfile = credentials.keyfileCopy();
        try {
            if (mode == TxVaultSecurityMode.SUPER_SECURE && (keyfile == null || keyfile.length == 0)) {
                throw new IllegalArgumentException("Super-secure TxVault mode requires a keyfile.");
            }
            if (mode == TxVaultSecurityMode.BASIC && keyfile != null) {
                throw new IllegalArgumentException("Basic TxVault mode does not accept a keyfile.");
            }
        } finally {
            if (keyfile != null) Arrays.fill(keyfile, (byte) 0);
        }
    }

    private static void wipeOpenedCandidates(List<TxVaultHeader.Opened> candidates) {
        for (TxVaultHeader.Opened candidate : candidates) {
            Arrays.fill(candidate.masterKey(), (byte) 0);
            Arrays.fill(candidate.unlockMaterial(), (byte) 0);
        }
    }

    /**
     * Binds each metadata record to this vault, its generation and both lengths. The "metadata"
     * label keeps an extent record from ever authenticating as metadata, while
     * extentAssociatedData does the same with its own label.
     */
    private static byte[] metadataAssociatedData(UUID vaultUuid, long generation, long plaintextLength, long ciphertextLength) {
        TxVaultBinary.Writer writer = new TxVaultBinary.Writer();
        writer.bytes(TxVaultCrypto.uuidBytes(vaultUuid));
        writer.u16(1);
        writer.u16(0);
        writer.stringU16("metadata");
        writer.u64(generation);
        writer.u64(plaintextLength);
        writer.u64(ciphertextLength);
        return writer.toByteArray();
    }

    private static byte[] extentAssociatedData(UUID vaultUuid, long extentId, long objectId, long fileOffset,
                                               long chunkIndex, long contentGeneration, long plaintextLength) {
        TxVaultBinary.Writer writer = new TxVaultBinary.Writer();
        writer.bytes(TxVaultCrypto.uuidBytes(vaultUuid));
        writer.u16(1);
        writer.u16(0);
        writer.stringU16("extent");
        writer.u64(extentId);
        writer.u64(objectId);
        writer.u64(fileOffset);
        writer.u64(chunkIndex);
        writer.u64(contentGeneration);
        writer.u64(plaintextLength);
        return writer.toByteArray();
    }

    /**
     * Fills the buffer across several reads. A stream giving 3 then 5 bytes into an 8-byte buffer
     * yields 8. Giving 3 and then end of stream yields 3 now and -1 on the next call. A read of
     * zero ends the round early.
     */
    private static int readChunk(InputStream input, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int read = input.read(buffer, offset, buffer.length - offset);
            if (read < 0) return offset == 0 ? -1 : offset;
            offset += read;
            if (read == 0) break;
        }
        return offset;
    }

    private void ensureOpen() throws IOException {
        if (closed) throw new IOException("TxVault store is closed.");
    }

    /** Handle for one nested metadata transaction level. */
    public final class Transaction implements AutoCloseable {
        private boolean completed;

        private Transaction() {
        }

        /**
         * completed is set even when commit throws, so closing the handle afterwards does not
         * lower the depth a second time.
         */
        public void commit() throws IOException {
            synchronized (TxVaultStore.this) {
                if (completed) return;
                try {
                    commitTransaction();
                } finally {
                    completed = true;
                }
            }
        }

        public void rollback() throws IOException {
            synchronized (TxVaultStore.this) {
                if (completed) return;
                try {
                    rollbackTransaction();
                } finally {
                    completed = true;
                }
            }
        }

        @Override
        public void close() throws IOException {
            rollback();
        }
    }

    /**
     * Starts from an empty buffer, so the first read falls through to loading the first extent.
     * Each extent is decrypted under the store's lock and checks that the store is still open, so
     * reads interleave safely with other store calls.
     */
    private static final class TxVaultInputStream extends InputStream {
        private final TxVaultStore store;
        private final TxVaultMetadata.ObjectRecord object;
        private final List<TxVaultMetadata.ExtentRecord> extents;
        private int index;
        private ByteArrayInputStream current = new ByteArrayInputStream(new byte[0]);
        private boolean closed;

        private TxVaultInputStream(TxVaultStore store, TxVaultMetadata.ObjectRecord object,
                                   List<TxVaultMetadata.ExtentRecord> extents) {
            this.store = store;
            this.object = object;
            this.extents = List.copyOf(extents);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int read = read(one, 0, 1);
            return read < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (closed) throw new IOException("TxVault input stream is closed.");
            if (b == null) throw new NullPointerException("buffer");
            if (len == 0) return 0;
            int read = current.read(b, off, len);
            // A non-negative count comes from the current extent; -1 means it is used up, so the
            // next extent is decrypted and read.
            if (read >= 0) return read;
            if (!loadNextExtent()) return -1;
            return current.read(b, off, len);
        }

        @Override
        public void close() {
            closed = true;
        }

        private boolean loadNextExtent() throws IOException {
            if (index >= extents.size()) return false;
            byte[] plaintext;
            synchronized (store) {
                store.ensureOpen();
                plaintext = store.decryptExtent(object, extents.get(index++));
            }
            current = new ByteArrayInputStream(plaintext);
            return true;
        }
    }

    /**
     * Arrays use identity for equals and hashCode, so this wrapper gives nonces content equality
     * in hash sets. The input is cloned so later changes to the caller's array cannot alter a
     * stored key.
     */
    private static final class NonceKey {
        private final byte[] value;

        private NonceKey(byte[] value) {
            this.value = value == null ? new byte[0] : value.clone();
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof NonceKey other && Arrays.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }
    }

    /**
     * Detects only upward overflow and is meant for non-negative operands: Long.MAX_VALUE plus 1
     * returns Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        long result = left + right;
        return result < left ? Long.MAX_VALUE : result;
    }

    private static int saturatingMultiply(int left, int right) {
        long result = (long) left * (long) right;
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * A false return from the callback asks defrag to stop; a null callback never asks to stop.
     */
    private static boolean notifyDefragProgress(TxVaultDefragProgressCallback callback,
                                                TxVaultDefragProgressStage stage,
                                                int plannedMoveCount,
                                                int completedMoveCount,
                                                int movedExtentCount,
                                                long movedPlaintextBytes,
                                                TxVaultDefragAnalysis latestAnalysis) throws IOException {
        TxVaultDefragProgressCallback safeCallback = callback == null
                ? TxVaultDefragProgressCallback.NONE
                : callback;
        return safeCallback.onProgress(new TxVaultDefragProgress(stage, plannedMoveCount,
                completedMoveCount, movedExtentCount, movedPlaintextBytes, latestAnalysis));
    }

    private record MetadataEnvelope(long generation, long plaintextLength, int ciphertextLength,
                                    byte[] nonce, byte[] tag, byte[] ciphertext) {
        /**
         * Arrays are cloned on the way in, so a parsed envelope does not share buffers with the
         * reader.
         */
        private MetadataEnvelope {
            nonce = nonce == null ? new byte[0] : nonce.clone();
            tag = tag == null ? new byte[0] : tag.clone();
            ciphertext = ciphertext == null ? new byte[0] : ciphertext.clone();
        }
    }

    private record ExtentEnvelope(int version, long extentId, long objectId, long chunkIndex, long contentGeneration,
                                  int plaintextLength, int ciphertextLength, byte[] nonce, byte[] tag,
                                  byte[] ciphertext, long recordLength) {
        private ExtentEnvelope {
            nonce = nonce == null ? new byte[0] : nonce.clone();
            tag = tag == null ? new byte[0] : tag.clone();
            ciphertext = ciphertext == null ? new byte[0] : ciphertext.clone();
        }
    }

    private record MetadataWrite(long offset, byte[] envelope) {
        private MetadataWrite {
            envelope = envelope == null ? new byte[0] : envelope.clone();
        }
    }

    private record MetadataWritePlan(long offset, long length) {
    }

    private record DefragPlanningState(TxVaultHeader header, TxVaultMetadata metadata) {
    }

    /**
     * Offsets for each planned commit in execution order. Stage offsets are zero for direct plans,
     * and finalMetadataBytes feeds the analysis estimate only.
     */
    private record DefragExecutionPlan(TxVaultDefragPlan publicPlan,
                                       boolean requiresStaging,
                                       long stagingStartOffset,
                                       long stageMetadataOffset,
                                       long stageCheckpointMetadataOffset,
                                       long finalPreserveMetadataOffset,
                                       long compactMetadataOffset,
                                       long compactCheckpointMetadataOffset,
                                       long finalMetadataBytes) {
    }

    private record PlannedMetadataSnapshot(TxVaultMetadata metadata, long recordLength) {
    }

    private record MetadataPointer(long offset, long length, long generation) {
        private static final MetadataPointer NONE = new MetadataPointer(0L, 0L, 0L);

        boolean valid() {
            return offset > 0 && length > 0 && generation > 0;
        }
    }

    private record DefragReplacement(long sourceExtentId,
                                     TxVaultMetadata.ExtentRecord replacement) {
    }

    private record DefragExecutionStats(int movedExtentCount, long movedPlaintextBytes) {
    }

    private static final class DefragExecutionProgress {
        private int completedMoveCount;
        private int movedExtentCount;
        private long movedPlaintextBytes;
    }

    /**
     * Extends IOException so cancellation travels through the ordinary I/O paths, but defrag
     * catches it first and restores the snapshot instead of rethrowing.
     */
    private static final class DefragCancelledException extends IOException {
    }
}
