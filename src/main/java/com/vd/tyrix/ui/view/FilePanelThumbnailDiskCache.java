/*
 * Stores rendered thumbnails as JPEG files under a root directory, in two-character shard
 * subdirectories, each named by a SHA-256 hash of the source path, size, modification time and
 * requested bounds. Reads reset the file's modification time, so eviction by oldest modification
 * time behaves as least-recently-used. Writes go to a temp file in the shard and are then moved
 * over the target. After a write, a throttled cleanup walks the tree and deletes the oldest JPEGs
 * until both the byte and file limits hold. A null root or a non-positive limit turns reads,
 * writes and cleanup into no-ops, and I/O failures are swallowed so the panel simply gets no
 * cached image.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.platform.PlatformSupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Keeps generated thumbnails in a disk cache. The cache is size-bounded and
 * the deletion algorithm removes least-recently modified JPEGs first.
 */
final class FilePanelThumbnailDiskCache
{
    /**
     * Hashed ahead of every key field, so changing this string gives every entry a new file name;
     * old files still end in .jpg and are removed by age during cleanup.
     */
    private static final String CACHE_KEY_VERSION = "tyrix-thumbnail-jpeg-v1";
    /**
     * 500 MiB.
     */
    private static final long DEFAULT_MAX_BYTES = 500L * 1024L * 1024L;
    private static final int DEFAULT_MAX_FILES = 100_000;
    /**
     * Minimum gap between cleanups triggered by writes; at() passes zero, which makes every
     * successful write run a cleanup.
     */
    private static final long DEFAULT_CLEANUP_INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(10L);
    private static final float JPEG_QUALITY = 0.80f;
    /**
     * Lookup table for hex(), indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final Path root;
    private final long maxBytes;
    private final int maxFiles;
    private final long cleanupIntervalNanos;
    /**
     * Holds the System.nanoTime of the last cleanup and is shared between writer threads. It is
     * seeded at construction, so the first write-triggered cleanup waits a full interval.
     */
    private final AtomicLong lastCleanupNanos;

    private FilePanelThumbnailDiskCache(final Path root, final long maxBytes, final int maxFiles,
            final long cleanupIntervalNanos)
    {
        this.root = root;
        this.maxBytes = maxBytes;
        this.maxFiles = maxFiles;
        // A negative interval is clamped to zero, which maybeCleanup treats as no throttling.
        this.cleanupIntervalNanos = Math.max(0L, cleanupIntervalNanos);
        this.lastCleanupNanos = new AtomicLong(System.nanoTime());
    }

    static FilePanelThumbnailDiskCache defaultCache()
    {
        return new FilePanelThumbnailDiskCache(defaultCacheRoot(), DEFAULT_MAX_BYTES, DEFAULT_MAX_FILES,
                DEFAULT_CLEANUP_INTERVAL_NANOS);
    }

    static FilePanelThumbnailDiskCache disabled()
    {
        // The null root and zero limits make enabled() false, so read, write and cleanupNow all
        // return at once.
        return new FilePanelThumbnailDiskCache(null, 0L, 0, DEFAULT_CLEANUP_INTERVAL_NANOS);
    }

    static FilePanelThumbnailDiskCache at(final Path root, final long maxBytes, final int maxFiles)
    {
        return new FilePanelThumbnailDiskCache(root, maxBytes, maxFiles, 0L);
    }

    static Path defaultCacheRoot()
    {
        return defaultCacheRoot(System.getProperty("os.name", ""), System.getProperty("user.home", "."), System.getenv());
    }

    /**
     * Chooses a per-platform cache directory from the OS family and the environment. Example: on a
     * non-Mac, non-Windows system with XDG_CACHE_HOME unset and home /home/u, the result is
     * /home/u/.cache/tyrix/thumbnails/v1.
     */
    static Path defaultCacheRoot(final String osName, final String userHome, final Map<String, String> environment)
    {
        // A null or blank home falls back to the current directory.
        final String home = userHome == null || userHome.isBlank() ? "." : userHome;
        final PlatformSupport.Family family = PlatformSupport.family(osName);
        if (family == PlatformSupport.Family.MAC_OS) {
            return Path.of(home, "Library", "Caches", "Tyrix", "thumbnails", "v1");
        }
        if (family == PlatformSupport.Family.WINDOWS) {
            final String localAppData = environmentValue(environment, "LOCALAPPDATA");
            if (localAppData != null) {
                return Path.of(localAppData, "Tyrix", "Cache", "thumbnails", "v1");
            }
            return Path.of(home, "AppData", "Local", "Tyrix", "Cache", "thumbnails", "v1");
        }

        // Every other OS family follows the XDG rule; environmentValue treats a blank
        // XDG_CACHE_HOME as unset.
        final String xdgCacheHome = environmentValue(environment, "XDG_CACHE_HOME");
        final Path cacheRoot = xdgCacheHome == null ? Path.of(home, ".cache") : Path.of(xdgCacheHome);
        return cacheRoot.resolve(Path.of("tyrix", "thumbnails", "v1"));
    }

    /**
     * Returns empty when the cache is disabled, the key is null, or no file exists. A file that
     * ImageIO cannot decode (null result) or that throws while decoding is deleted, so the next
     * write can replace it instead of every read failing again.
     */
    Optional<BufferedImage> read(final Key key)
    {
        if (!enabled() || key == null) {
            return Optional.empty();
        }

        final Path path = cachePath(key);
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }
        try {
            final BufferedImage image = ImageIO.read(path.toFile());
            if (image == null) {
                deleteQuietly(path);
                return Optional.empty();
            }
            // Updating the modification time makes cleanupNow, which evicts the oldest
            // modification times first, treat this entry as recently used.
            touch(path);
            return Optional.of(image);
        }
        catch (IOException | RuntimeException | LinkageError ex) {
            deleteQuietly(path);
            return Optional.empty();
        }
    }

    /**
     * Silently skips disabled caches, null keys and null images; any failure leaves no temp file
     * behind and no exception escapes.
     */
    void write(final Key key, final BufferedImage image)
    {
        if (!enabled() || key == null || image == null) {
            return;
        }

        final Path target = cachePath(key);
        Path temp = null;
        try {
            Files.createDirectories(target.getParent());
            // The temp file sits in the target's own directory, named with the target name as
            // prefix and ending in .tmp. Cleanup's .jpg filter therefore never counts or deletes a
            // half-written file.
            temp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
            // False means no output stream could be opened; the finally block removes the temp
            // file.
            if (!writeJpeg(flattenForJpeg(image), temp)) {
                return;
            }
            moveIntoPlace(temp, target);
            // After the move the temp path no longer exists, so clearing it leaves the finally
            // block nothing to delete.
            temp = null;
            // Cleanup is only considered after a successful write, since only writes grow the
            // cache.
            maybeCleanup();
        }
        catch (IOException | RuntimeException | LinkageError ex) {
            deleteQuietly(temp);
        }
        finally {
            deleteQuietly(temp);
        }
    }

    /**
     * The root must be non-null, which holds only for enabled caches. Example: a hash beginning
     * "ab12" maps to root/ab/ab12….jpg, spreading files over at most 256 shard directories.
     */
    Path cachePath(final Key key)
    {
        final String hash = hash(key);
        return root.resolve(hash.substring(0, 2)).resolve(hash + ".jpg");
    }

    /**
     * Walks the cache and, if the total size or file count is over a limit, deletes files
     * oldest-first until both are within bounds. It does nothing when the cache is disabled or the
     * root directory does not exist.
     */
    void cleanupNow()
    {
        if (!enabled() || !Files.isDirectory(root)) {
            return;
        }

        final List<CacheEntry> entries = new ArrayList<>();
        // A depth of 2 reaches root/shard/file, which is where cachePath places every entry.
        try (Stream<Path> stream = Files.walk(root, 2)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jpg"))
                    .forEach(path -> addEntry(entries, path));
        }
        catch (IOException | RuntimeException ex) {
            // If the walk fails, the cleanup is skipped for this round; a later write will trigger
            // another attempt.
            return;
        }

        long totalBytes = entries.stream().mapToLong(CacheEntry::size).sum();
        int totalFiles = entries.size();
        if (totalBytes <= maxBytes && totalFiles <= maxFiles) {
            return;
        }

        // Oldest modification time is deleted first. Example: with maxFiles 2 and entries last
        // modified at 10, 20 and 30, only the entry at 10 is deleted before the loop stops.
        entries.sort(Comparator.comparingLong(CacheEntry::lastModifiedMillis));
        for (final CacheEntry entry : entries) {
            if (totalBytes <= maxBytes && totalFiles <= maxFiles) {
                break;
            }
            try {
                // The totals are reduced only when this call actually removed the file, so a file
                // already deleted by another thread is not subtracted twice.
                if (Files.deleteIfExists(entry.path())) {
                    totalBytes -= entry.size();
                    totalFiles--;
                    // The shard directory is removed only when it is empty; deleteIfExists fails
                    // on a non-empty directory and that failure is ignored.
                    deleteEmptyShardDirectory(entry.path().getParent());
                }
            }
            catch (IOException | RuntimeException ignored) {
                // Cache cleanup must never disturb the file panel.
            }
        }
    }

    private boolean enabled()
    {
        return root != null && maxBytes > 0L && maxFiles > 0;
    }

    private static String environmentValue(final Map<String, String> environment, final String key)
    {
        if (environment == null) {
            return null;
        }
        final String value = environment.get(key);
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * The compare-and-set lets a single caller among several racing writers run the cleanup for an
     * interval; the others see a changed value and skip.
     */
    private void maybeCleanup()
    {
        final long now = System.nanoTime();
        final long last = lastCleanupNanos.get();
        // Subtracting nanoTime values instead of comparing them directly stays correct across
        // counter wraparound.
        if (cleanupIntervalNanos > 0L && now - last < cleanupIntervalNanos) {
            return;
        }
        if (lastCleanupNanos.compareAndSet(last, now)) {
            cleanupNow();
        }
    }

    private static void addEntry(final List<CacheEntry> entries, final Path path)
    {
        try {
            final BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            entries.add(new CacheEntry(path, attributes.size(), attributes.lastModifiedTime().toMillis()));
        }
        catch (IOException | RuntimeException ignored) {
            // The file may have disappeared between walk and attribute read.
        }
    }

    private static void touch(final Path path)
    {
        try {
            Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
        }
        catch (IOException | RuntimeException ignored) {
            // LRU metadata is best effort.
        }
    }

    /**
     * Uses the first registered JPEG writer with explicit quality when compression is supported.
     * With no writer registered it falls back to ImageIO.write, whose boolean result is returned.
     * Returns false when no output stream can be created for the path.
     */
    private static boolean writeJpeg(final BufferedImage image, final Path path) throws IOException
    {
        final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
        if (!writers.hasNext()) {
            return ImageIO.write(image, "jpg", path.toFile());
        }

        final ImageWriter writer = writers.next();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(path.toFile())) {
            if (output == null) {
                return false;
            }
            writer.setOutput(output);
            final ImageWriteParam param = writer.getDefaultWriteParam();
            if (param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(JPEG_QUALITY);
            }
            // Null metadata lets the writer use its default JPEG headers.
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        }
        finally {
            // Every writer produced by the iterator is disposed, including unused ones, so none
            // keeps its resources after the call.
            writer.dispose();
            while (writers.hasNext()) {
                writers.next().dispose();
            }
        }
    }

    /**
     * JPEG stores no alpha, so the image is drawn onto an opaque RGB canvas filled with white;
     * transparent pixels come out white.
     */
    private static BufferedImage flattenForJpeg(final BufferedImage source)
    {
        final BufferedImage target = new BufferedImage(source.getWidth(), source.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = target.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, target.getWidth(), target.getHeight());
            graphics.drawImage(source, 0, 0, null);
        }
        finally {
            graphics.dispose();
        }
        return target;
    }

    /**
     * An atomic replace means a reader sees either the old file or the complete new one. When
     * atomic moves are unsupported it falls back to a plain replacing move.
     */
    private static void moveIntoPlace(final Path temp, final Path target) throws IOException
    {
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException ex) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteQuietly(final Path path)
    {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        }
        catch (IOException | RuntimeException ignored) {
            // Deletion is best effort.
        }
    }

    private void deleteEmptyShardDirectory(final Path shardDirectory)
    {
        // The root itself is never removed, even when it is empty.
        if (shardDirectory == null || shardDirectory.equals(root)) {
            return;
        }
        try {
            Files.deleteIfExists(shardDirectory);
        }
        catch (IOException | RuntimeException ignored) {
            // Directory deletion fails when another thumbnail is present.
        }
    }

    /**
     * Hashes the version tag and then each key field as decimal text, each preceded by a zero
     * byte. The separator keeps field boundaries distinct, so size 12 with time 3 and size 1 with
     * time 23 give different digests.
     */
    private static String hash(final Key key)
    {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            update(digest, CACHE_KEY_VERSION);
            update(digest, key.path().toString());
            update(digest, Long.toString(key.size()));
            update(digest, Long.toString(key.modifiedMillis()));
            update(digest, Integer.toString(key.maxWidth()));
            update(digest, Integer.toString(key.maxHeight()));
            return hex(digest.digest());
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is not available", ex);
        }
    }

    private static void update(final MessageDigest digest, final String value)
    {
        digest.update((byte) 0);
        digest.update(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(final byte[] bytes)
    {
        final char[] chars = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            // The mask turns the signed byte into 0..255; for example, byte -1 becomes 255, which
            // is written as two "f" digits.
            final int value = bytes[index] & 0xff;
            chars[index * 2] = HEX[value >>> 4];
            chars[(index * 2) + 1] = HEX[value & 0x0f];
        }
        return new String(chars);
    }

    /**
     * Identifies one thumbnail. Any change in a field, such as a new modification time, yields a
     * different file name, so stale thumbnails are never returned and only age out.
     */
    record Key(Path path, long size, long modifiedMillis, int maxWidth, int maxHeight)
    {
    }

    /**
     * Snapshot of one file's size and modification time, taken during the cleanup walk.
     */
    private record CacheEntry(Path path, long size, long lastModifiedMillis)
    {
    }
}
