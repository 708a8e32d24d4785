/*
 * Locks open containers by moving every panel tab that sits inside a provider holding a sensitive
 * session out to the first location beyond it. It then clears sensitive thumbnail caches in both
 * panel hosts and tells the providers to forget their sensitive sessions. A status message reports
 * whether anything was actually locked. A null supplier is replaced by one that yields null, and a
 * null status sink by one that discards messages, so missing hosts are simply skipped.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class ContainerSessionController {
    private static final int MAX_PARENT_STEPS = 256;

    private final Supplier<PanelHost> leftHostSupplier;
    private final Supplier<PanelHost> rightHostSupplier;
    private final Consumer<String> statusSink;

    public ContainerSessionController(
            Supplier<PanelHost> leftHostSupplier,
            Supplier<PanelHost> rightHostSupplier,
            Consumer<String> statusSink
    ) {
        this.leftHostSupplier = leftHostSupplier == null ? () -> null : leftHostSupplier;
        this.rightHostSupplier = rightHostSupplier == null ? () -> null : rightHostSupplier;
        this.statusSink = statusSink == null ? ignored -> {
        } : statusSink;
    }

    public void lockUnlockedContainers() {
        int openBefore = EntryProviders.sensitiveSessionCount();
        PanelHost leftHost = leftHostSupplier.get();
        PanelHost rightHost = rightHostSupplier.get();
        boolean movedPanels = fallbackUnlockedContainerTabs(leftHost);
        // Compound |= rather than || makes sure the right host's tabs are also moved when the left
        // host already moved some.
        movedPanels |= fallbackUnlockedContainerTabs(rightHost);
        clearSensitiveThumbnailCaches(leftHost);
        clearSensitiveThumbnailCaches(rightHost);
        int forgotten = EntryProviders.forgetSensitiveSessions();
        // The "nothing to lock" message is shown only when no session was open beforehand, none
        // was forgotten and no tab moved; any one of these is enough to report a lock.
        if (openBefore <= 0 && forgotten <= 0 && !movedPanels) {
            statusSink.accept(I18n.tr("status.no_unlocked_containers"));
            return;
        }
        statusSink.accept(I18n.tr("status.unlocked_containers_locked"));
    }

    private static boolean fallbackUnlockedContainerTabs(PanelHost host) {
        return host != null && host.fallbackTabs(
                EntryProviders::hasSensitiveSession,
                ContainerSessionController::containerExitLocation
        );
    }

    private static void clearSensitiveThumbnailCaches(PanelHost host) {
        if (host != null) {
            host.clearSensitiveThumbnailCaches();
        }
    }

    // Walks up the parents until the provider changes, i.e. the first location outside the container.
    private static PanelLocation containerExitLocation(PanelLocation location) {
        // For a location two levels deep inside a container, the first parent still has the
        // container's provider id and the loop continues, while the second parent has a different
        // id and is returned. If no provider change appears within MAX_PARENT_STEPS, or a parent
        // cannot be resolved, the result is null.
        PanelLocation current = location;
        for (int i = 0; i < MAX_PARENT_STEPS && current != null; i++) {
            PanelLocation parent = parentOf(current);
            if (parent == null) {
                return null;
            }
            if (!Objects.equals(parent.providerId(), current.providerId())) {
                return parent;
            }
            current = parent;
        }
        return null;
    }

    private static PanelLocation parentOf(PanelLocation location) {
        // IOException and RuntimeException from the provider become null, which ends the walk in
        // containerExitLocation instead of propagating.
        try {
            return location == null ? null : location.provider().parentOf(location);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }
}
