/*
 * Maps each file item to a cache key ("directory", "file", or "extension:" plus the lowercased
 * extension) and resolves one icon per key. To do so it creates a placeholder file or directory on
 * disk and asks the icon source for that path's icon. Results, including misses stored as empty
 * Optionals, are kept in a concurrent cache, so each key is looked up once per provider. The
 * one-argument iconFor loads on the caller's thread. The callback overload returns null on a miss,
 * queues the load on the loader executor, and later runs every callback registered for that key on
 * the Swing event thread. preloadFor and warmUpCommonIcons fill the cache ahead of time, and every
 * entry point does nothing or returns null when headless.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.platform.PlatformSupport;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

final class FileTypeIconProvider {
    private static final String DIRECTORY_KEY = "directory";
    private static final String FILE_WITHOUT_EXTENSION_KEY = "file";
    private static final String EXTENSION_PREFIX = "extension:";
    /**
     * Caps the sanitised extension used in a sample file name at 64 characters; safeExtension
     * truncates anything longer.
     */
    private static final int MAX_SAMPLE_EXTENSION_LENGTH = 64;
    /**
     * Extensions warmed by warmUpCommonIcons; each becomes an "extension:" key after the directory
     * and no-extension keys.
     */
    private static final List<String> COMMON_EXTENSIONS = List.of(
            "txt", "md", "pdf", "rtf", "jpg", "jpeg", "png", "gif", "webp", "heic", "svg",
            "mp3", "mp4", "mov", "m4a", "wav", "mid", "midi", "mod", "xm", "s3m",
            "zip", "dmg", "pkg", "app", "doc", "docx", "xls", "xlsx", "ppt", "pptx",
            "csv", "html", "css", "js", "json", "xml", "java", "kt", "swift",
            "c", "cpp", "h", "py", "php", "sh", "sql"
    );
    /**
     * One daemon thread shared by every provider built without its own executor, so queued loads
     * run one at a time and the thread does not keep the JVM alive.
     */
    private static final ExecutorService SHARED_ICON_LOADER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Tyrix file type icon loader");
        thread.setDaemon(true);
        return thread;
    });

    private final FileTypeIconSource iconSource;
    private final Path sampleDirectory;
    private final BooleanSupplier headlessSupplier;
    private final Executor iconLoader;
    /**
     * ConcurrentHashMap cannot hold null values, so a failed lookup is stored as an empty
     * Optional; that also stops the key from being tried again.
     */
    private final Map<String, Optional<Icon>> iconCache = new ConcurrentHashMap<>();
    /**
     * Keys whose asynchronous load is queued or running; used to keep one key from being scheduled
     * twice.
     */
    private final Set<String> loadingKeys = ConcurrentHashMap.newKeySet();
    /**
     * Callbacks waiting per key; being sets, the same Runnable instance registered twice runs
     * once.
     */
    private final Map<String, Set<Runnable>> pendingCallbacks = new ConcurrentHashMap<>();

    FileTypeIconProvider() {
        this(defaultIconSource(), defaultSampleDirectory(), GraphicsEnvironment::isHeadless);
    }

    FileTypeIconProvider(FileSystemView fileSystemView) {
        this(new SwingFileTypeIconSource(fileSystemView), defaultSampleDirectory(), GraphicsEnvironment::isHeadless);
    }

    FileTypeIconProvider(FileTypeIconSource iconSource, Path sampleDirectory) {
        this(iconSource, sampleDirectory, GraphicsEnvironment::isHeadless);
    }

    FileTypeIconProvider(FileTypeIconSource iconSource, Path sampleDirectory, BooleanSupplier headlessSupplier) {
        this(iconSource, sampleDirectory, headlessSupplier, SHARED_ICON_LOADER);
    }

    /**
     * Each null argument is replaced by the default that the shorter constructors pass.
     */
    FileTypeIconProvider(
            FileTypeIconSource iconSource,
            Path sampleDirectory,
            BooleanSupplier headlessSupplier,
            Executor iconLoader
    ) {
        this.iconSource = iconSource == null ? defaultIconSource() : iconSource;
        this.sampleDirectory = sampleDirectory == null ? defaultSampleDirectory() : sampleDirectory;
        this.headlessSupplier = headlessSupplier == null ? GraphicsEnvironment::isHeadless : headlessSupplier;
        this.iconLoader = iconLoader == null ? SHARED_ICON_LOADER : iconLoader;
    }

    /**
     * Blocking lookup: on a miss, computeIfAbsent runs loadIcon, including disk I/O, on the
     * calling thread, and concurrent callers for the same key wait for that single load.
     */
    Icon iconFor(FileItem item) {
        if (item == null || headlessSupplier.getAsBoolean()) {
            return null;
        }
        String key = cacheKey(item);
        return iconCache.computeIfAbsent(key, this::loadIcon).orElse(null);
    }

    /**
     * Non-blocking lookup: a cached key, even one cached as empty, is answered at once, while a
     * miss returns null and the callback later tells the caller to ask again.
     */
    Icon iconFor(FileItem item, Runnable loadedCallback) {
        if (item == null || headlessSupplier.getAsBoolean()) {
            return null;
        }
        String key = cacheKey(item);
        Optional<Icon> cached = iconCache.get(key);
        if (cached != null) {
            return cached.orElse(null);
        }
        scheduleIconLoad(key, loadedCallback);
        return null;
    }

    void preloadFor(Collection<FileItem> items) {
        if (items == null || items.isEmpty() || headlessSupplier.getAsBoolean()) {
            return;
        }
        preloadKeys(cacheKeys(items));
    }

    void warmUpCommonIcons() {
        if (headlessSupplier.getAsBoolean()) {
            return;
        }
        // The whole preload runs on the loader thread, so the caller is not blocked; keys already
        // cached are skipped by computeIfAbsent.
        iconLoader.execute(() -> preloadKeys(commonIconKeys()));
    }

    /**
     * Example: an item with extension " PNG " gives "extension:png"; a null or blank extension
     * gives "file"; directories ignore their extension.
     */
    private String cacheKey(FileItem item) {
        if (item.directory()) {
            return DIRECTORY_KEY;
        }
        String extension = item.extension() == null ? "" : item.extension().trim().toLowerCase(Locale.ROOT);
        if (extension.isEmpty()) {
            return FILE_WITHOUT_EXTENSION_KEY;
        }
        return EXTENSION_PREFIX + extension;
    }

    private List<String> cacheKeys(Collection<FileItem> items) {
        // LinkedHashSet drops duplicates in first-seen order, so a hundred .txt items trigger one
        // lookup.
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (FileItem item : items) {
            if (item != null) {
                keys.add(cacheKey(item));
            }
        }
        return List.copyOf(keys);
    }

    private void preloadKeys(Collection<String> keys) {
        for (String key : keys) {
            if (key != null && !key.isBlank()) {
                // Runs on whichever thread calls preloadKeys: the caller's for preloadFor, the
                // loader's for warmUpCommonIcons.
                iconCache.computeIfAbsent(key, this::loadIcon);
            }
        }
    }

    /**
     * A source that returns null or throws counts as no icon, and the caller caches that empty
     * result.
     */
    private Optional<Icon> loadIcon(String key) {
        try {
            Optional<Icon> icon = iconSource.iconFor(iconRequest(key));
            return icon == null ? Optional.empty() : icon;
        } catch (LinkageError | RuntimeException ex) {
            return Optional.empty();
        }
    }

    private void scheduleIconLoad(String key, Runnable loadedCallback) {
        if (key == null || key.isBlank()) {
            return;
        }
        if (loadedCallback != null) {
            // The callback is registered before the in-flight check, so a caller that joins a load
            // already queued for the key is still notified.
            pendingCallbacks.computeIfAbsent(key, ignored -> ConcurrentHashMap.newKeySet()).add(loadedCallback);
        }
        // add returns false when a load for this key is already pending, so only the first caller
        // submits a task.
        if (!loadingKeys.add(key)) {
            return;
        }
        iconLoader.execute(() -> {
            Optional<Icon> loadedIcon = loadIcon(key);
            // The cache is written before the key is released and callbacks run, so a callback
            // calling iconFor finds the result.
            iconCache.put(key, loadedIcon);
            loadingKeys.remove(key);
            Set<Runnable> callbacks = pendingCallbacks.remove(key);
            if (callbacks == null || callbacks.isEmpty()) {
                return;
            }
            // Callbacks are handed to the Swing event thread, so they may update components
            // directly.
            SwingUtilities.invokeLater(() -> callbacks.forEach(Runnable::run));
        });
    }

    /**
     * Example: "extension:png" yields sample file "tyrix-icon.png" with extension "png"; "file"
     * yields "tyrix-icon"; "directory" yields the sample directory itself.
     */
    private FileTypeIconRequest iconRequest(String key) {
        if (DIRECTORY_KEY.equals(key)) {
            return new FileTypeIconRequest(sampleDirectory().toFile(), true, "");
        }
        if (key.startsWith(EXTENSION_PREFIX)) {
            String extension = key.substring(EXTENSION_PREFIX.length());
            // Only the file name is sanitised; the request keeps the extension text from the key
            // unchanged.
            return new FileTypeIconRequest(sampleFile("tyrix-icon." + safeExtension(extension)), false, extension);
        }
        return new FileTypeIconRequest(sampleFile("tyrix-icon"), false, "");
    }

    /**
     * Called for every request; if the directory cannot be created, the temp directory (or ".") is
     * returned instead. deleteOnExit only removes a directory that is empty at exit, and files
     * registered later are deleted earlier.
     */
    private Path sampleDirectory() {
        try {
            Files.createDirectories(sampleDirectory);
            sampleDirectory.toFile().deleteOnExit();
            return sampleDirectory;
        } catch (IOException | RuntimeException ex) {
            return Path.of(System.getProperty("java.io.tmpdir", "."));
        }
    }

    private File sampleFile(String fileName) {
        Path directory = sampleDirectory();
        Path sampleFile = directory.resolve(fileName);
        try {
            // An existing sample is reused; the new file is empty, since only its name and type
            // matter to the icon source.
            if (Files.notExists(sampleFile)) {
                Files.createFile(sampleFile);
                sampleFile.toFile().deleteOnExit();
            }
            return sampleFile.toFile();
        } catch (IOException | RuntimeException ex) {
            // The fallback File is returned without being created, so it may not exist on disk.
            return new File(System.getProperty("java.io.tmpdir", "."), fileName);
        }
    }

    /**
     * Example: "tar.gz" becomes "tar_gz"; every character other than a letter, digit, '_' or '-'
     * becomes '_', so a '/' cannot add a path segment to the sample name.
     */
    private String safeExtension(String extension) {
        if (extension == null || extension.isBlank()) {
            return FILE_WITHOUT_EXTENSION_KEY;
        }
        StringBuilder safe = new StringBuilder(Math.min(extension.length(), MAX_SAMPLE_EXTENSION_LENGTH));
        for (int index = 0; index < extension.length() && safe.length() < MAX_SAMPLE_EXTENSION_LENGTH; index++) {
            char character = extension.charAt(index);
            if (Character.isLetterOrDigit(character) || character == '_' || character == '-') {
                safe.append(character);
            } else {
                safe.append('_');
            }
        }
        return safe.isEmpty() ? FILE_WITHOUT_EXTENSION_KEY : safe.toString();
    }

    /**
     * On macOS the Swing source is wrapped as the fallback behind the native icon loader.
     */
    private static FileTypeIconSource defaultIconSource() {
        FileTypeIconSource swingSource = new SwingFileTypeIconSource();
        return PlatformSupport.isMacOs() ? new MacOsFileTypeIconSource(swingSource) : swingSource;
    }

    private static Path defaultSampleDirectory() {
        return Path.of(System.getProperty("java.io.tmpdir", "."), "tyrix-file-type-icons");
    }

    /**
     * Order is directory, extensionless file, then COMMON_EXTENSIONS in list order.
     */
    private static List<String> commonIconKeys() {
        List<String> keys = new ArrayList<>();
        keys.add(DIRECTORY_KEY);
        keys.add(FILE_WITHOUT_EXTENSION_KEY);
        for (String extension : COMMON_EXTENSIONS) {
            keys.add(EXTENSION_PREFIX + extension);
        }
        return List.copyOf(keys);
    }
}
