/*
 * Polls a list of volume descriptors, reduces each volume to an identity key plus a coarse storage
 * bucket, and reports differences to a callback. In background mode, start schedules a poll every
 * five seconds on a daemon thread, and the first poll only records a baseline; the package
 * constructors instead take the baseline at once and leave it to the caller to run pollNow.
 * pollNow compares a fresh snapshot with knownSnapshot under snapshotLock and hands a VolumeChange
 * to the event dispatcher only when something differs. shutdown clears started, so change events
 * that are still queued never reach the callback.
 */
package com.vd.tyrix.volumes;

import com.vd.tyrix.filesystem.StorageSpaceInfo;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

public final class VolumeMonitorService {

    private static final int POLL_INTERVAL_MILLIS = 5_000;
    /**
     * Sizes are compared after integer division by 10 MiB (10,485,760 bytes), so a change counts
     * only when it crosses a bucket boundary: usable bytes going from 20,971,519 (bucket 1) to
     * 20,971,520 (bucket 2) registers, while a 9 MiB drop within one bucket does not.
     */
    private static final long STORAGE_CHANGE_BUCKET_BYTES = 10L * 1024L * 1024L;
    private final Consumer<VolumeChange> onVolumesChanged;
    private final Supplier<List<VolumeDescriptor>> volumesSupplier;
    private final Consumer<Runnable> eventDispatcher;
    private final boolean backgroundPolling;
    private final Object snapshotLock = new Object();
    /**
     * Replaced under snapshotLock in pollNow and reset by start, which locks on this instead,
     * hence volatile.
     */
    private volatile VolumeSnapshot knownSnapshot = VolumeSnapshot.empty();
    private volatile boolean initialized;
    /**
     * Read without a lock by the poll thread and by dispatched runnables.
     */
    private volatile boolean started;
    /**
     * Set only in background mode, and only touched inside the synchronized start and shutdown.
     */
    private ScheduledExecutorService executor;

    /**
     * The callback ignores the change details, and a null callback becomes a no-op.
     */
    public VolumeMonitorService(Runnable onVolumesChanged) {
        this(change -> {
            if (onVolumesChanged != null) {
                onVolumesChanged.run();
            }
        });
    }

    public VolumeMonitorService(Consumer<VolumeChange> onVolumesChanged) {
        this(onVolumesChanged, defaultMonitoredVolumesSupplier(), SwingUtilities::invokeLater, true);
    }

    /**
     * Callbacks run on the calling thread and nothing is scheduled, so the caller drives pollNow.
     */
    VolumeMonitorService(Runnable onVolumesChanged, Supplier<List<VolumeDescriptor>> volumesSupplier) {
        this(change -> {
            if (onVolumesChanged != null) {
                onVolumesChanged.run();
            }
        }, volumesSupplier, Runnable::run, false);
    }

    VolumeMonitorService(Consumer<VolumeChange> onVolumesChanged, Supplier<List<VolumeDescriptor>> volumesSupplier) {
        this(onVolumesChanged, volumesSupplier, Runnable::run, false);
    }

    VolumeMonitorService(Consumer<VolumeChange> onVolumesChanged,
                         Supplier<List<VolumeDescriptor>> volumesSupplier,
                         Consumer<Runnable> eventDispatcher,
                         boolean backgroundPolling) {
        this.onVolumesChanged = onVolumesChanged == null ? change -> {
        } : onVolumesChanged;
        // A null supplier yields empty snapshots, so no change is ever reported.
        this.volumesSupplier = volumesSupplier == null ? List::of : volumesSupplier;
        this.eventDispatcher = eventDispatcher == null ? Runnable::run : eventDispatcher;
        this.backgroundPolling = backgroundPolling;
    }

    /**
     * Each call of the returned supplier runs listVolumes again on the single catalog built here.
     */
    static Supplier<List<VolumeDescriptor>> defaultMonitoredVolumesSupplier() {
        VolumeCatalogService catalog = new VolumeCatalogService(
                VolumeCatalogService.createDefaultBackend(),
                VolumeDetailsProvider.EMPTY);
        return catalog::listVolumes;
    }

    public synchronized void start() {
        // Repeated calls do nothing until shutdown clears the flag.
        if (started) {
            return;
        }
        started = true;
        if (backgroundPolling) {
            // The first scheduled run has zero delay and only records this baseline, so existing
            // volumes are not reported as new.
            knownSnapshot = VolumeSnapshot.empty();
            initialized = false;
            executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "tyrix-volume-monitor");
                thread.setDaemon(true);
                return thread;
            });
            // With a fixed delay, a slow scan pushes the next one back instead of overlapping it.
            executor.scheduleWithFixedDelay(
                    this::pollNowSafely,
                    0L,
                    POLL_INTERVAL_MILLIS,
                    TimeUnit.MILLISECONDS);
        } else {
            knownSnapshot = currentSnapshot();
            initialized = true;
        }
    }

    /**
     * The scan runs outside the lock so a slow supplier blocks nobody, which is why started is
     * checked again inside it: shutdown may have run during the scan.
     */
    void pollNow() {
        if (!started) {
            return;
        }
        VolumeSnapshot snapshot = currentSnapshot();
        VolumeChange change;
        synchronized (snapshotLock) {
            if (!started) {
                return;
            }
            if (!initialized) {
                knownSnapshot = snapshot;
                initialized = true;
                return;
            }
            change = snapshot.changeSince(knownSnapshot);
            if (!change.changed()) {
                return;
            }
            knownSnapshot = snapshot;
        }
        // Dispatching outside the lock keeps a callback that re-enters this service from blocking
        // later polls.
        dispatchChange(change);
    }

    private void pollNowSafely() {
        try {
            pollNow();
        } catch (RuntimeException ignored) {
            // Keep the monitor alive for later polls after a single scan failure.
        }
    }

    public synchronized void shutdown() {
        // Clearing the flags first makes an in-flight poll return at its locked check; shutdownNow
        // also interrupts a running scan, and start may be called again later.
        started = false;
        initialized = false;
        ScheduledExecutorService runningExecutor = executor;
        executor = null;
        if (runningExecutor != null) {
            runningExecutor.shutdownNow();
        }
    }

    private void dispatchChange(VolumeChange change) {
        eventDispatcher.accept(() -> {
            // Checked when the runnable runs, not when it is queued, so changes queued before
            // shutdown are dropped.
            if (started) {
                onVolumesChanged.accept(change);
            }
        });
    }

    /**
     * A null list counts as no volumes; null descriptors or roots are skipped, and descriptors
     * with an equal key collapse, the later one winning.
     */
    private VolumeSnapshot currentSnapshot() {
        Map<String, MonitoredVolume> volumes = new LinkedHashMap<>();
        List<VolumeDescriptor> suppliedVolumes = volumesSupplier.get();
        if (suppliedVolumes == null) {
            return VolumeSnapshot.empty();
        }
        for (VolumeDescriptor volume : suppliedVolumes) {
            if (volume == null || volume.rootPath() == null) {
                continue;
            }
            String identityKey = snapshotKey(volume);
            volumes.put(identityKey, new MonitoredVolume(
                    volume.rootPath().toAbsolutePath().normalize(),
                    storageBucketKey(volume.storageSpace())));
        }
        return new VolumeSnapshot(Map.copyOf(volumes));
    }

    private static String snapshotKey(VolumeDescriptor volume) {
        Path normalizedPath = volume.rootPath().toAbsolutePath().normalize();
        // A change in any of these fields, such as available going from true to false, removes the
        // old key and adds a new one, which changeSince reports as an identity change.
        return volume.id() + "|"
                + normalizedPath + '|'
                + volume.effectiveDisplayName() + '|'
                + volume.kind() + '|'
                + volume.ejectSupported() + '|'
                + volume.available();
    }

    private static String storageBucketKey(StorageSpaceInfo storageSpace) {
        if (storageSpace == null) {
            // Missing storage info gets a key that no bucket pair can produce, so gaining or
            // losing it counts as a storage change.
            return "";
        }
        return bucket(storageSpace.totalBytes()) + "|"
                + bucket(storageSpace.usableBytes());
    }

    private static long bucket(long bytes) {
        return bytes / STORAGE_CHANGE_BUCKET_BYTES;
    }

    /**
     * Roots are all old and new roots on an identity change, otherwise only those whose bucket
     * moved.
     */
    public record VolumeChange(boolean identityChanged, boolean storageChanged, Set<Path> affectedRoots) {

        boolean changed() {
            return identityChanged || storageChanged;
        }
    }

    private record VolumeSnapshot(Map<String, MonitoredVolume> volumesByIdentityKey) {

        static VolumeSnapshot empty() {
            return new VolumeSnapshot(Map.of());
        }

        /**
         * Storage is compared only for keys present in both snapshots; for example, adding a drive
         * while another one's usable space crosses a bucket gives identityChanged and
         * storageChanged both true, with every root affected.
         */
        VolumeChange changeSince(VolumeSnapshot previous) {
            VolumeSnapshot old = previous == null ? empty() : previous;
            Set<String> currentIdentityKeys = new TreeSet<>(volumesByIdentityKey.keySet());
            Set<String> previousIdentityKeys = new TreeSet<>(old.volumesByIdentityKey.keySet());
            boolean identityChanged = !currentIdentityKeys.equals(previousIdentityKeys);
            Set<Path> affectedRoots = new LinkedHashSet<>();
            if (identityChanged) {
                addAllRoots(affectedRoots, volumesByIdentityKey);
                addAllRoots(affectedRoots, old.volumesByIdentityKey);
            }

            boolean storageChanged = false;
            Set<String> commonKeys = new TreeSet<>(currentIdentityKeys);
            commonKeys.retainAll(previousIdentityKeys);
            for (String identityKey : commonKeys) {
                MonitoredVolume current = volumesByIdentityKey.get(identityKey);
                MonitoredVolume previousVolume = old.volumesByIdentityKey.get(identityKey);
                if (current == null || previousVolume == null) {
                    continue;
                }
                if (!Objects.equals(current.storageBucketKey(), previousVolume.storageBucketKey())) {
                    storageChanged = true;
                    affectedRoots.add(current.rootPath());
                }
            }

            // The returned set is an immutable copy, so receivers on another thread cannot alter
            // it.
            return new VolumeChange(identityChanged, storageChanged, Set.copyOf(affectedRoots));
        }

        private static void addAllRoots(Set<Path> roots, Map<String, MonitoredVolume> volumes) {
            volumes.values().stream()
                    .map(MonitoredVolume::rootPath)
                    .filter(Objects::nonNull)
                    .forEach(roots::add);
        }
    }

    private record MonitoredVolume(Path rootPath, String storageBucketKey) {
    }
}
