/*
 * Watches a set of directories for create, delete and modify events on one daemon thread, and
 * hands a refresh path to the handler on the Swing event thread. Each watch call first tears down
 * the previous service and keys, so only one set is active at a time. The key-to-path map lets an
 * event in one directory refresh a different path. After shutdown, watch calls do nothing. A
 * failure while waiting stops watching and reports a translated warning.
 */
package com.vd.tyrix.filesystem;

import com.vd.tyrix.i18n.I18n;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public final class FileWatcherService {
    public record WatchTarget(Path directory, Path refreshPath) {
        public WatchTarget {
            directory = directory == null ? null : directory.toAbsolutePath().normalize();
            // The default comes from the already-normalized directory, so a null refreshPath ends
            // up equal to it.
            refreshPath = refreshPath == null ? directory : refreshPath;
            refreshPath = refreshPath == null ? null : refreshPath.toAbsolutePath().normalize();
        }
    }

    private final Consumer<Path> refreshHandler;
    private final Consumer<String> warningSink;
    /**
     * With a single thread, a newly submitted event loop starts only after the previous one
     * returns. The previous loop returns once stopWatching closes its service and take throws.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tyrix-file-watcher");
        thread.setDaemon(true);
        return thread;
    });
    private WatchService watchService;
    private final List<WatchKey> watchKeys = new CopyOnWriteArrayList<>();
    private final Map<WatchKey, Path> watchDirectories = new ConcurrentHashMap<>();
    private volatile boolean running;
    private volatile boolean shutdown;

    public FileWatcherService(Consumer<Path> refreshHandler) {
        this(refreshHandler, message -> {
        });
    }

    public FileWatcherService(Consumer<Path> refreshHandler, Consumer<String> warningSink) {
        this.refreshHandler = refreshHandler;
        this.warningSink = warningSink == null ? message -> {
        } : warningSink;
    }

    public synchronized void watch(Path directory) {
        watch(List.of(new WatchTarget(directory, directory)));
    }

    public synchronized void watch(List<WatchTarget> targets) {
        if (shutdown) return;
        stopWatching();
        List<WatchTarget> watchTargets = targets == null ? List.of() : targets.stream()
                .filter(target -> target != null && target.directory() != null)
                .toList();
        if (watchTargets.isEmpty()) return;
        try {
            watchService = FileSystems.getDefault().newWatchService();
            List<Path> registeredDirectories = new ArrayList<>();
            for (WatchTarget target : watchTargets) {
                // A directory listed twice is registered once, and the first target's refresh path
                // wins.
                if (!registeredDirectories.contains(target.directory())) {
                    registerDirectory(target);
                    registeredDirectories.add(target.directory());
                }
            }
            running = true;
            executor.submit(this::processEvents);
        } catch (IOException ex) {
            throw new IllegalStateException(I18n.tr("error.file_watcher_start", ex.getMessage()), ex);
        }
    }

    private void registerDirectory(WatchTarget target) throws IOException {
        Path directory = target.directory();
        // A missing path or a non-directory is skipped silently, so the other targets are still
        // watched.
        if (!Files.isDirectory(directory) || watchService == null) return;
        WatchKey key = directory.register(watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY);
        watchKeys.add(key);
        watchDirectories.put(key, target.refreshPath());
    }

    private void processEvents() {
        WatchService service;
        // The service is read once under the monitor, and the loop keeps this local copy even
        // after a later watch replaces the field.
        synchronized (this) {
            service = watchService;
        }
        if (service == null) return;
        while (running) {
            WatchKey key;
            try {
                key = service.take();
            } catch (ClosedWatchServiceException ignored) {
                return;
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception ex) {
                handleWatcherFailure(ex);
                return;
            }
            // Falls back to the key's own directory when the map entry is gone, for example after
            // stopWatching cleared the map.
            Path directory = watchDirectories.getOrDefault(key, Path.class.cast(key.watchable()));

            boolean mustRefresh = false;
            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();
                if (kind == StandardWatchEventKinds.OVERFLOW) continue;
                // Overflow events alone never trigger a refresh. Any other event in the batch
                // causes one refresh for the whole key, not one per event.
                if (directory != null) mustRefresh = true;
            }

            // reset re-arms the key. A false result means the directory can no longer be watched,
            // so the key is dropped and a refresh is still sent.
            boolean valid = key.reset();
            if (!valid) {
                watchDirectories.remove(key);
                watchKeys.remove(key);
                mustRefresh = true;
            }

            if (mustRefresh) SwingUtilities.invokeLater(() -> refreshHandler.accept(directory));
        }
    }

    public synchronized void shutdown() {
        shutdown = true;
        stopWatching();
        executor.shutdownNow();
    }

    public synchronized void clearWatch() {
        stopWatching();
    }

    private synchronized void stopWatching() {
        running = false;
        for (WatchKey key : watchKeys) {
            key.cancel();
        }
        watchKeys.clear();
        watchDirectories.clear();
        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException ignored) {
            }
            watchService = null;
        }
    }

    private void handleWatcherFailure(Exception ex) {
        // A failure seen after running was cleared is not reported.
        if (!running) return;
        stopWatching();
        SwingUtilities.invokeLater(() -> warningSink.accept(I18n.tr("status.file_watcher_failed", ex.getMessage())));
    }
}
