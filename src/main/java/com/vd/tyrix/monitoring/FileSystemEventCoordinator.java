/*
 * Turns volume-monitor events into UI refreshes. An identity change reruns the panel refresh and
 * posts a status message. A storage change passes its affected roots to the storage-info callback.
 * Both constructors replace null callbacks with no-ops, so the handlers need no null checks. The
 * three-argument constructor ignores storage changes entirely.
 */
package com.vd.tyrix.monitoring;

import com.vd.tyrix.volumes.VolumeMonitorService;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class FileSystemEventCoordinator {
    private final Runnable refreshPanelsAction;
    private final Consumer<Set<Path>> refreshStorageInfoAction;
    private final Consumer<String> statusSink;
    private final Supplier<String> volumesRefreshedMessageSupplier;

    public FileSystemEventCoordinator(
            Runnable refreshPanelsAction,
            Consumer<String> statusSink,
            Supplier<String> volumesRefreshedMessageSupplier
    ) {
        this(refreshPanelsAction, roots -> {
        }, statusSink, volumesRefreshedMessageSupplier);
    }

    public FileSystemEventCoordinator(
            Runnable refreshPanelsAction,
            Consumer<Set<Path>> refreshStorageInfoAction,
            Consumer<String> statusSink,
            Supplier<String> volumesRefreshedMessageSupplier
    ) {
        this.refreshPanelsAction = refreshPanelsAction == null ? () -> {
        } : refreshPanelsAction;
        this.refreshStorageInfoAction = refreshStorageInfoAction == null ? roots -> {
        } : refreshStorageInfoAction;
        this.statusSink = statusSink == null ? message -> {
        } : statusSink;
        // With no supplier, an empty message is still passed to the status sink on every volume
        // change.
        this.volumesRefreshedMessageSupplier = volumesRefreshedMessageSupplier == null ? () -> "" : volumesRefreshedMessageSupplier;
    }

    public void onVolumesChanged() {
        refreshPanelsAction.run();
        statusSink.accept(volumesRefreshedMessageSupplier.get());
    }

    public void onVolumeSnapshotChanged(VolumeMonitorService.VolumeChange change) {
        if (change == null) {
            return;
        }
        // The two checks are independent, so one change can trigger both a panel refresh and a
        // storage refresh.
        if (change.identityChanged()) {
            onVolumesChanged();
        }
        if (change.storageChanged()) {
            refreshStorageInfoAction.accept(change.affectedRoots());
        }
    }
}
