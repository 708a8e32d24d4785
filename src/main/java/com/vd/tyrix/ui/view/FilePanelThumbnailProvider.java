/*
 * Supplies thumbnail icons for a file grid. It answers from an in-memory LRU cache and otherwise
 * queues a background load, whose result is cached and announced through callbacks on the Swing
 * event thread. File-backed MEMORY_AND_DISK requests are keyed by normalized path, size and
 * modification time and also pass through a disk cache, while MEMORY_ONLY entries are read through
 * their provider stream and grouped by a provider scope. Decoding uses ImageIO with subsampling,
 * EXIF orientation for JPEG and scale-to-fit, with the macOS sips tool as an AVIF fallback. A
 * generation counter, bumped whenever the visible items change or caches are cleared, makes older
 * loads drop their results. The cache map and memoryCacheBytes are guarded by synchronizing on
 * cache.
 */
package com.vd.tyrix.ui.view;

import com.vd.txviewer.image.ExifOrientation;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.ThumbnailCachePolicy;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

final class FilePanelThumbnailProvider implements FilePanelIconGridItemView.ThumbnailProvider {
    /**
     * Only this many leading bytes of a JPEG are handed to ExifOrientation.read.
     */
    private static final int MAX_EXIF_BYTES = 256 * 1024;
    /**
     * Only this many leading bytes are read when checking whether a file is AVIF.
     */
    private static final int MAX_SIGNATURE_BYTES = 16 * 1024;
    /**
     * 100 MiB, that is 104,857,600 bytes of estimated pixel data.
     */
    private static final long DEFAULT_MAX_MEMORY_CACHE_BYTES = 100L * 1024L * 1024L;
    /**
     * Fixed overhead per cache entry, and the whole cost of an entry holding no icon.
     */
    private static final long EMPTY_CACHE_ENTRY_BYTES = 256L;
    /**
     * Clamped to 2..4 threads: 8 processors give min(4, 8) = 4, and 1 processor gives max(2, 1) =
     * 2.
     */
    private static final int THUMBNAIL_LOADER_THREADS = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));
    private static final Path MAC_OS_SIPS = Path.of("/usr/bin/sips");
    /**
     * Static memo of whether any ImageIO reader exists for a lowercased extension, shared by all
     * providers for the JVM's lifetime.
     */
    private static final Map<String, Boolean> IMAGE_READER_BY_EXTENSION = new ConcurrentHashMap<>();
    /**
     * Global counter that gives tasks FIFO order within one generation.
     */
    private static final AtomicLong TASK_SEQUENCE = new AtomicLong();
    /**
     * PriorityBlockingQueue orders its elements through compareTo, so each runnable queued here
     * must be Comparable; this class only submits ThumbnailLoadTask. The threads are daemons, so
     * the pool does not keep the JVM alive.
     */
    private static final ExecutorService SHARED_THUMBNAIL_LOADER = new ThreadPoolExecutor(
        THUMBNAIL_LOADER_THREADS,
        THUMBNAIL_LOADER_THREADS,
        0L,
        TimeUnit.MILLISECONDS,
        new PriorityBlockingQueue<Runnable>(),
        runnable -> {
            Thread thread = new Thread(runnable, "Tyrix file thumbnail loader");
            thread.setDaemon(true);
            return thread;
        }
    );

    private final Executor thumbnailLoader;
    private final FilePanelThumbnailDiskCache diskCache;
    private final long maxMemoryCacheBytes;
    private final AtomicLong visibleItemsGeneration = new AtomicLong();
    /**
     * Access-ordered LinkedHashMap, so iteration starts at the least recently used entry. Because
     * get() also reorders the map, reads must hold the lock too.
     */
    private final Map<ThumbnailKey, CachedIcon> cache = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * In-flight loads for the current generation, used so the same request is not queued twice.
     */
    private final Set<ThumbnailLoadKey> loadingKeys = ConcurrentHashMap.newKeySet();
    /**
     * Callbacks waiting on a thumbnail, keyed without generation so every requester of the same
     * image is notified once.
     */
    private final Map<ThumbnailKey, Set<Runnable>> pendingCallbacks = new ConcurrentHashMap<>();
    /**
     * Sum of estimatedBytes over cache; changed only while holding the cache lock.
     */
    private long memoryCacheBytes;
    /**
     * Memory-only scopes seen in the last visibleItemsChanged call; entries of scopes that
     * disappear are dropped.
     */
    private Set<CacheScope> activeMemoryOnlyScopes = Set.of();

    FilePanelThumbnailProvider() {
        this(SHARED_THUMBNAIL_LOADER, FilePanelThumbnailDiskCache.defaultCache(), DEFAULT_MAX_MEMORY_CACHE_BYTES);
    }

    FilePanelThumbnailProvider(Executor thumbnailLoader) {
        this(thumbnailLoader, FilePanelThumbnailDiskCache.disabled(), DEFAULT_MAX_MEMORY_CACHE_BYTES);
    }

    FilePanelThumbnailProvider(Executor thumbnailLoader, FilePanelThumbnailDiskCache diskCache) {
        this(thumbnailLoader, diskCache, DEFAULT_MAX_MEMORY_CACHE_BYTES);
    }

    FilePanelThumbnailProvider(Executor thumbnailLoader, FilePanelThumbnailDiskCache diskCache, long maxMemoryCacheBytes) {
        // Null arguments fall back to the shared pool and a disabled disk cache.
        this.thumbnailLoader = thumbnailLoader == null ? SHARED_THUMBNAIL_LOADER : thumbnailLoader;
        this.diskCache = diskCache == null ? FilePanelThumbnailDiskCache.disabled() : diskCache;
        // A negative budget becomes 0, and with 0 every putCachedIcon evicts until the map is
        // empty, including the entry it just added.
        this.maxMemoryCacheBytes = Math.max(0L, maxMemoryCacheBytes);
    }

    /**
     * Returns the cached icon, or null on a miss after queuing a load. A cached empty Optional
     * records an earlier failed load, so it yields null without a retry.
     */
    @Override
    public Icon thumbnailFor(FileItem item, int maxWidth, int maxHeight, Runnable loadedCallback) {
        ThumbnailRequest request = thumbnailRequest(item, maxWidth, maxHeight);
        if (request == null) {
            return null;
        }

        CachedIcon cached;
        // Locked even for a read, because an access-ordered get moves the entry to the end of the
        // map.
        synchronized (cache) {
            cached = cache.get(request.key());
        }
        if (cached != null) {
            return cached.icon().orElse(null);
        }

        scheduleThumbnailLoad(request, loadedCallback);
        return null;
    }

    @Override
    public void visibleItemsChanged(List<FileItem> items, PanelLocation location) {
        // Bumping the generation makes queued and running tasks discard their results. Clearing
        // the two sets lets the next requests queue fresh loads.
        visibleItemsGeneration.incrementAndGet();
        loadingKeys.clear();
        pendingCallbacks.clear();

        Set<CacheScope> nextScopes = memoryOnlyScopes(items, location);
        // Memory-only scopes still visible keep their entries; only scopes that left the view are
        // purged.
        synchronized (cache) {
            for (CacheScope scope : activeMemoryOnlyScopes) {
                if (!nextScopes.contains(scope)) {
                    removeScopeEntries(scope);
                }
            }
            activeMemoryOnlyScopes = nextScopes;
        }
    }

    void close() {
        visibleItemsGeneration.incrementAndGet();
        loadingKeys.clear();
        pendingCallbacks.clear();

        synchronized (cache) {
            cache.clear();
            memoryCacheBytes = 0L;
            activeMemoryOnlyScopes = Set.of();
        }
    }

    /**
     * Unlike close, this keeps MEMORY_AND_DISK entries and drops only MEMORY_ONLY ones, adjusting
     * the byte count as it goes.
     */
    void clearMemoryOnlyCache() {
        visibleItemsGeneration.incrementAndGet();
        loadingKeys.clear();
        pendingCallbacks.clear();

        synchronized (cache) {
            Iterator<Map.Entry<ThumbnailKey, CachedIcon>> iterator = cache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ThumbnailKey, CachedIcon> entry = iterator.next();
                if (entry.getKey().policy() == ThumbnailCachePolicy.MEMORY_ONLY) {
                    memoryCacheBytes -= entry.getValue().estimatedBytes();
                    iterator.remove();
                }
            }
            activeMemoryOnlyScopes = Set.of();
        }
    }

    /**
     * Returns null whenever no thumbnail can be produced: directories, a non-positive box, policy
     * NONE, a blank extension, no decoder, or a missing scope or path.
     */
    private ThumbnailRequest thumbnailRequest(FileItem item, int maxWidth, int maxHeight) {
        if (item == null || item.directory() || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }

        // Lowercased so that IMAGE_READER_BY_EXTENSION and the JPEG check see one form of each
        // extension.
        String extension = item.extension() == null ? "" : item.extension().trim().toLowerCase(Locale.ROOT);
        EntryRef entry = item.entry();
        ThumbnailCachePolicy policy = cachePolicy(item);
        if (policy == ThumbnailCachePolicy.NONE || extension.isBlank()) {
            return null;
        }

        boolean imageIoSupported = hasImageReader(extension);
        // The native fallback needs a local file path, so only MEMORY_AND_DISK items with an
        // "avif" extension qualify.
        boolean nativeThumbnailSupported = policy == ThumbnailCachePolicy.MEMORY_AND_DISK
            && isNativeThumbnailCandidateExtension(extension);
        if (!imageIoSupported && !nativeThumbnailSupported) {
            return null;
        }

        String scope = entry == null ? "" : entry.provider().thumbnailCacheScope(entry);
        Path path = item.path();
        // Memory-only keys use the item's own size and modifiedAt (0 when absent) instead of the
        // filesystem, and need a non-blank scope so removeScopeEntries can find them later.
        if (policy == ThumbnailCachePolicy.MEMORY_ONLY) {
            if (entry == null || scope == null || scope.isBlank()) {
                return null;
            }
            ThumbnailKey key = new ThumbnailKey(
                entry.providerId(),
                entry.stableKey(),
                Math.max(0L, item.sizeBytes()),
                modifiedMillis(item),
                maxWidth,
                maxHeight,
                policy,
                scope
            );
            return new ThumbnailRequest(key, null, entry, null, extension);
        }

        if (path == null && entry != null) {
            path = entry.localPath();
        }
        if (path == null) {
            return null;
        }

        try {
            // Size and modification time come from the filesystem, so editing a file changes both
            // keys and forces a reload.
            Path normalizedPath = path.toAbsolutePath().normalize();
            if (!Files.isRegularFile(normalizedPath)) {
                return null;
            }
            long size = Files.size(normalizedPath);
            long modifiedMillis = Files.getLastModifiedTime(normalizedPath).toMillis();
            // Items without an EntryRef are keyed under "local" by their absolute path.
            String providerId = entry == null ? "local" : entry.providerId();
            String stableKey = entry == null ? normalizedPath.toString() : entry.stableKey();
            ThumbnailKey key = new ThumbnailKey(
                providerId,
                stableKey,
                size,
                modifiedMillis,
                maxWidth,
                maxHeight,
                policy,
                ""
            );
            FilePanelThumbnailDiskCache.Key diskKey = new FilePanelThumbnailDiskCache.Key(
                normalizedPath,
                size,
                modifiedMillis,
                maxWidth,
                maxHeight
            );
            return new ThumbnailRequest(key, diskKey, entry, normalizedPath, extension);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    private static ThumbnailCachePolicy cachePolicy(FileItem item) {
        EntryRef entry = item.entry();
        if (entry != null) {
            ThumbnailCachePolicy policy = entry.provider().thumbnailCachePolicy();
            return policy == null ? ThumbnailCachePolicy.NONE : policy;
        }
        // Without an EntryRef, a path alone makes the item a disk-cacheable local file.
        return item.path() == null ? ThumbnailCachePolicy.NONE : ThumbnailCachePolicy.MEMORY_AND_DISK;
    }

    private static long modifiedMillis(FileItem item) {
        return item.modifiedAt() == null ? 0L : item.modifiedAt().toEpochMilli();
    }

    /**
     * Collects the location's scope and each visible entry's scope for providers using
     * MEMORY_ONLY, ignoring null or blank scopes, and returns an immutable copy.
     */
    private static Set<CacheScope> memoryOnlyScopes(List<FileItem> items, PanelLocation location) {
        Set<CacheScope> scopes = new HashSet<>();
        if (location != null && location.provider().thumbnailCachePolicy() == ThumbnailCachePolicy.MEMORY_ONLY) {
            addScope(scopes, location.providerId(), location.provider().thumbnailCacheScope(location));
        }
        if (items != null) {
            for (FileItem item : items) {
                EntryRef entry = item == null ? null : item.entry();
                if (entry != null && entry.provider().thumbnailCachePolicy() == ThumbnailCachePolicy.MEMORY_ONLY) {
                    addScope(scopes, entry.providerId(), entry.provider().thumbnailCacheScope(entry));
                }
            }
        }
        return Set.copyOf(scopes);
    }

    private static void addScope(Set<CacheScope> scopes, String providerId, String scope) {
        if (scope != null && !scope.isBlank()) {
            scopes.add(new CacheScope(providerId, scope));
        }
    }

    private boolean hasImageReader(String extension) {
        return IMAGE_READER_BY_EXTENSION.computeIfAbsent(extension, FilePanelThumbnailProvider::detectImageReader);
    }

    /**
     * Reports only whether any reader matches the suffix, disposing every reader it obtained.
     */
    private static boolean detectImageReader(String extension) {
        Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(extension);
        try {
            return readers.hasNext();
        } finally {
            while (readers.hasNext()) {
                readers.next().dispose();
            }
        }
    }

    private static boolean isNativeThumbnailCandidateExtension(String extension) {
        return "avif".equals(extension);
    }

    /**
     * The callback is registered before the in-flight check, so a second caller for an already
     * queued request is still notified when it finishes.
     */
    private void scheduleThumbnailLoad(ThumbnailRequest request, Runnable loadedCallback) {
        if (request == null) {
            return;
        }

        long generation = visibleItemsGeneration.get();
        // Record equality covers both request and generation, so after a generation change the
        // same request can be queued again.
        ThumbnailLoadKey loadKey = new ThumbnailLoadKey(request, generation);
        if (loadedCallback != null) {
            pendingCallbacks.computeIfAbsent(request.key(), ignored -> ConcurrentHashMap.newKeySet()).add(loadedCallback);
        }
        if (!loadingKeys.add(loadKey)) {
            return;
        }

        thumbnailLoader.execute(new ThumbnailLoadTask(loadKey, TASK_SEQUENCE.getAndIncrement()));
    }

    /**
     * The generation is checked before and after the slow load, so results for a view that has
     * since changed are neither cached nor announced. The finally block always frees the in-flight
     * slot.
     */
    private void runThumbnailLoad(ThumbnailLoadKey loadKey) {
        try {
            if (loadKey.generation() != visibleItemsGeneration.get()) {
                return;
            }

            Optional<Icon> loadedIcon = loadIcon(loadKey);
            if (loadKey.generation() != visibleItemsGeneration.get()) {
                return;
            }

            synchronized (cache) {
                // Empty results are cached too, so a failed image is not retried until it is
                // evicted or a clear runs.
                putCachedIcon(loadKey.request().key(), loadedIcon);
            }

            // remove() hands the callback set to exactly one task, and the callbacks then run on
            // the event thread.
            Set<Runnable> callbacks = pendingCallbacks.remove(loadKey.request().key());
            if (callbacks == null || callbacks.isEmpty()) {
                return;
            }
            SwingUtilities.invokeLater(() -> callbacks.forEach(Runnable::run));
        } finally {
            loadingKeys.remove(loadKey);
        }
    }

    private Optional<Icon> loadIcon(ThumbnailLoadKey loadKey) {
        ThumbnailRequest request = loadKey.request();
        if (request.diskKey() != null) {
            // The disk cache is consulted first, and only for file-backed requests.
            Optional<BufferedImage> cachedImage = diskCache.read(request.diskKey());
            if (cachedImage.isPresent()) {
                return Optional.of(new ImageIcon(cachedImage.get()));
            }
        }

        BufferedImage image = loadThumbnail(request);
        if (image == null) {
            return Optional.empty();
        }
        // Not written to disk when the view changed during decoding.
        if (request.diskKey() != null && loadKey.generation() == visibleItemsGeneration.get()) {
            diskCache.write(request.diskKey(), image);
        }
        return Optional.of(new ImageIcon(image));
    }

    private BufferedImage loadThumbnail(ThumbnailRequest request) {
        BufferedImage imageIoThumbnail = loadImageIoThumbnail(request);
        if (imageIoThumbnail != null) {
            return imageIoThumbnail;
        }
        // The sips fallback needs a file path, which memory-only requests lack.
        if (request.diskKey() == null) {
            return null;
        }
        try {
            return loadMacOsNativeThumbnail(request.diskKey());
        } catch (IOException | RuntimeException | LinkageError ex) {
            return null;
        }
    }

    private BufferedImage loadImageIoThumbnail(ThumbnailRequest request) {
        if (request.path() != null) {
            try (ImageInputStream input = ImageIO.createImageInputStream(request.path().toFile())) {
                return input == null ? null : readImageIoThumbnail(input, request);
            } catch (IOException | RuntimeException | LinkageError ex) {
                return null;
            }
        }

        if (request.entry() == null) {
            return null;
        }
        // MemoryCacheImageInputStream buffers what it reads in memory, which lets readOrientation
        // seek back to 0 on a provider stream.
        try (InputStream source = request.entry().provider().openInput(request.entry());
             ImageInputStream input = new MemoryCacheImageInputStream(source)) {
            return readImageIoThumbnail(input, request);
        } catch (IOException | RuntimeException | LinkageError ex) {
            return null;
        }
    }

    private BufferedImage readImageIoThumbnail(ImageInputStream input, ThumbnailRequest request) throws IOException {
        // Orientation is read before choosing a reader, and readOrientation restores the stream
        // position afterwards.
        ExifOrientation orientation = readOrientation(input, request.extension());
        Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
        if (!readers.hasNext()) {
            return null;
        }

        ImageReader reader = readers.next();
        try {
            // Only the first matching reader is used, in seek-forward-only mode with metadata
            // ignored.
            reader.setInput(input, true, true);
            int width = reader.getWidth(0);
            int height = reader.getHeight(0);
            if (width <= 0 || height <= 0) {
                return null;
            }
            int displayWidth = orientation.displayWidth(width, height);
            int displayHeight = orientation.displayHeight(width, height);

            ImageReadParam readParam = reader.getDefaultReadParam();
            // Subsampling is sized against orientation.displayWidth/displayHeight rather than the
            // raw stored size; scaleToFit then does the exact fit.
            int subsampling = subsamplingFor(displayWidth, displayHeight, request.key().maxWidth(), request.key().maxHeight());
            if (subsampling > 1) {
                readParam.setSourceSubsampling(subsampling, subsampling, 0, 0);
            }

            BufferedImage image = reader.read(0, readParam);
            if (image == null) {
                return null;
            }
            BufferedImage orientedImage = orientation.apply(image);
            return scaleToFit(orientedImage, request.key().maxWidth(), request.key().maxHeight());
        } finally {
            // Every reader from the iterator is disposed, not only the one used.
            reader.dispose();
            while (readers.hasNext()) {
                readers.next().dispose();
            }
        }
    }

    /**
     * Runs sips to write a PNG whose longest side is at most max(maxWidth, maxHeight), then scales
     * it to the actual box. For example, a 200x100 box passes -Z 200, and a 200x200 result is then
     * scaled to 100x100.
     */
    private static BufferedImage loadMacOsNativeThumbnail(FilePanelThumbnailDiskCache.Key key) throws IOException {
        if (!canUseMacOsNativeAvifDecoder(key.path())) {
            return null;
        }
        // The temporary PNG is deleted in the finally block whatever the outcome.
        Path tempOutput = Files.createTempFile("tyrix-thumbnail-native-", ".png");
        try {
            Process process = new ProcessBuilder(
                MAC_OS_SIPS.toString(),
                "-s",
                "format",
                "png",
                "-Z",
                Integer.toString(Math.max(key.maxWidth(), key.maxHeight())),
                key.path().toString(),
                "--out",
                tempOutput.toString()
            )
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            try {
                // A conversion that runs past 15 seconds is killed and counts as no thumbnail.
                if (!process.waitFor(15, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    return null;
                }
            } catch (InterruptedException ex) {
                process.destroyForcibly();
                // The interrupt flag is restored so the pool thread still sees it.
                Thread.currentThread().interrupt();
                return null;
            }
            if (process.exitValue() != 0) {
                return null;
            }
            BufferedImage image = ImageIO.read(tempOutput.toFile());
            return image == null ? null : scaleToFit(image, key.maxWidth(), key.maxHeight());
        } finally {
            deleteQuietly(tempOutput);
        }
    }

    private static boolean canUseMacOsNativeAvifDecoder(Path path) throws IOException {
        // The cheap OS and executable checks run first; the file is read only when both pass.
        return isMacOs() && Files.isExecutable(MAC_OS_SIPS) && isAvifFile(path);
    }

    private static boolean isMacOs() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    private static boolean isAvifFile(Path path) throws IOException {
        return "image/avif".equals(detectIsoImageType(readPrefix(path, MAX_SIGNATURE_BYTES)));
    }

    /**
     * Requires an "ftyp" tag at offset 4 and then scans 4-byte brand slots from offset 8. For
     * example, a box size of 28 scans offsets 8 through 24 for "avif" or "avis".
     */
    private static String detectIsoImageType(byte[] sample) {
        if (sample.length < 12 || !asciiEquals(sample, 4, "ftyp")) {
            return "";
        }
        int boxSize = int32(sample, 0);
        // A zero or negative size (a 32-bit value of 2^31 or more reads as negative) scans the
        // whole sample, as does a size under 12.
        int scanLimit = boxSize > 0 ? Math.min(sample.length, boxSize) : sample.length;
        if (scanLimit < 12) {
            scanLimit = sample.length;
        }
        for (int offset = 8; offset + 4 <= scanLimit; offset += 4) {
            if (asciiEquals(sample, offset, "avif") || asciiEquals(sample, offset, "avis")) {
                return "image/avif";
            }
        }
        return "";
    }

    /**
     * Big-endian 32-bit read that returns 0 when fewer than 4 bytes remain.
     */
    private static int int32(byte[] sample, int offset) {
        if (sample.length < offset + 4) {
            return 0;
        }
        return ((sample[offset] & 0xff) << 24)
            | ((sample[offset + 1] & 0xff) << 16)
            | ((sample[offset + 2] & 0xff) << 8)
            | (sample[offset + 3] & 0xff);
    }

    private static boolean asciiEquals(byte[] sample, int offset, String text) {
        if (offset < 0 || sample.length < offset + text.length()) {
            return false;
        }
        for (int index = 0; index < text.length(); index++) {
            // Each char is narrowed to a byte, so only ASCII text compares meaningfully.
            if (sample[offset + index] != (byte) text.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readPrefix(Path path, int maxBytes) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            // May return fewer than maxBytes bytes for short files.
            return input.readNBytes(maxBytes);
        }
    }

    /**
     * Only JPEG extensions are examined; every other format is treated as NORMAL.
     */
    private static ExifOrientation readOrientation(ImageInputStream input, String extension) throws IOException {
        if (!isJpeg(extension)) {
            return ExifOrientation.NORMAL;
        }
        long position = input.getStreamPosition();
        try {
            input.seek(0L);
            return ExifOrientation.read(readPrefix(input, MAX_EXIF_BYTES));
        } finally {
            // The original position is restored so the image reader starts where it would have
            // without the EXIF scan.
            input.seek(position);
        }
    }

    private static boolean isJpeg(String extension) {
        String normalized = extension == null ? "" : extension.trim().toLowerCase(Locale.ROOT);
        return "jpg".equals(normalized) || "jpeg".equals(normalized) || "jpe".equals(normalized);
    }

    private static byte[] readPrefix(ImageInputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, 32 * 1024));
        byte[] buffer = new byte[16 * 1024];
        int remaining = maxBytes;
        // Reads may return fewer bytes than asked for, so the loop runs until maxBytes are read or
        // end of stream.
        while (remaining > 0) {
            int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                break;
            }
            output.write(buffer, 0, read);
            remaining -= read;
        }
        return output.toByteArray();
    }

    /**
     * The caller must hold the cache lock. Removing first keeps the byte total exact and puts the
     * new entry at the most recent end, and eviction then trims from the eldest end. An entry
     * larger than the whole budget evicts itself as well.
     */
    private void putCachedIcon(ThumbnailKey key, Optional<Icon> icon) {
        CachedIcon previous = cache.remove(key);
        if (previous != null) {
            memoryCacheBytes -= previous.estimatedBytes();
        }
        CachedIcon cached = new CachedIcon(icon, estimatedBytes(icon));
        cache.put(key, cached);
        memoryCacheBytes += cached.estimatedBytes();

        Iterator<Map.Entry<ThumbnailKey, CachedIcon>> iterator = cache.entrySet().iterator();
        while (memoryCacheBytes > maxMemoryCacheBytes && iterator.hasNext()) {
            Map.Entry<ThumbnailKey, CachedIcon> eldest = iterator.next();
            memoryCacheBytes -= eldest.getValue().estimatedBytes();
            iterator.remove();
        }
    }

    /**
     * The caller must hold the cache lock; only MEMORY_ONLY entries whose provider and scope both
     * match are removed.
     */
    private void removeScopeEntries(CacheScope scope) {
        Iterator<Map.Entry<ThumbnailKey, CachedIcon>> iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ThumbnailKey, CachedIcon> entry = iterator.next();
            ThumbnailKey key = entry.getKey();
            if (key.policy() != ThumbnailCachePolicy.MEMORY_ONLY
                || !scope.providerId().equals(key.providerId())
                || !scope.scope().equals(key.scope())) {
                continue;
            }
            memoryCacheBytes -= entry.getValue().estimatedBytes();
            iterator.remove();
        }
    }

    /**
     * Assumes 4 bytes per pixel: a 200x120 icon costs 256 + 96,000 = 96,256 bytes.
     */
    private static long estimatedBytes(Optional<Icon> icon) {
        if (icon == null || icon.isEmpty()) {
            return EMPTY_CACHE_ENTRY_BYTES;
        }
        Icon value = icon.get();
        long width = Math.max(1, value.getIconWidth());
        long height = Math.max(1, value.getIconHeight());
        return EMPTY_CACHE_ENTRY_BYTES + (width * height * 4L);
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Best effort temp cleanup.
        }
    }

    /**
     * Integer division floors the factor, so the decoded image can still exceed the box. For
     * example, 1000x500 into 200x200 gives x = 5 and y = 2, so the factor is 5 and the decoded
     * size is 200x100.
     */
    private static int subsamplingFor(int width, int height, int maxWidth, int maxHeight) {
        if (width <= maxWidth && height <= maxHeight) {
            return 1;
        }
        int xSubsampling = Math.max(1, width / Math.max(1, maxWidth));
        int ySubsampling = Math.max(1, height / Math.max(1, maxHeight));
        return Math.max(1, Math.max(xSubsampling, ySubsampling));
    }

    /**
     * Never enlarges, since the scale is capped at 1.0, and always returns a new ARGB copy. For
     * example, 250x150 into 200x200 gives a scale of min(0.8, 1.33) = 0.8 and a 200x120 result.
     */
    private static BufferedImage scaleToFit(BufferedImage source, int maxWidth, int maxHeight) {
        int width = Math.max(1, source.getWidth());
        int height = Math.max(1, source.getHeight());
        double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
        scale = Math.min(1.0d, Math.max(0.01d, scale));

        int targetWidth = Math.max(1, (int) Math.round(width * scale));
        int targetHeight = Math.max(1, (int) Math.round(height * scale));
        BufferedImage target = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = target.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.drawImage(source, 0, 0, targetWidth, targetHeight, null);
        } finally {
            graphics.dispose();
        }
        return target;
    }

    /**
     * Record equality includes the box size, so each requested size is cached separately.
     */
    private record ThumbnailKey(
        String providerId,
        String stableKey,
        long size,
        long modifiedMillis,
        int maxWidth,
        int maxHeight,
        ThumbnailCachePolicy policy,
        String scope
    ) {
    }

    /**
     * diskKey and path are set only for file-backed requests; entry is null for plain local files.
     */
    private record ThumbnailRequest(
        ThumbnailKey key,
        FilePanelThumbnailDiskCache.Key diskKey,
        EntryRef entry,
        Path path,
        String extension
    ) {
    }

    private record ThumbnailLoadKey(
        ThumbnailRequest request,
        long generation
    ) {
    }

    /**
     * An empty icon marks a load that produced nothing.
     */
    private record CachedIcon(
        Optional<Icon> icon,
        long estimatedBytes
    ) {
    }

    private record CacheScope(
        String providerId,
        String scope
    ) {
    }

    /**
     * Orders the priority queue so newer generations run first and, within a generation, tasks run
     * in submission order.
     */
    private final class ThumbnailLoadTask implements Runnable, Comparable<ThumbnailLoadTask> {
        private final ThumbnailLoadKey loadKey;
        private final long sequence;

        private ThumbnailLoadTask(ThumbnailLoadKey loadKey, long sequence) {
            this.loadKey = loadKey;
            this.sequence = sequence;
        }

        @Override
        public void run() {
            runThumbnailLoad(loadKey);
        }

        @Override
        public int compareTo(ThumbnailLoadTask other) {
            // The arguments are swapped on purpose, so a higher generation sorts earlier.
            int generationOrder = Long.compare(other.loadKey.generation(), loadKey.generation());
            return generationOrder != 0 ? generationOrder : Long.compare(sequence, other.sequence);
        }
    }
}
