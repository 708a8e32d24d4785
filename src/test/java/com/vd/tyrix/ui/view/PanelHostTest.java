/*
 * Exercises a PanelHost's tab list together with each tab's back and forward history, using two
 * real temporary folders. Every host call runs on the Swing event thread through onEdt. State that
 * depends on a listing finishing is polled with await rather than read at once. The test
 * navigates, goes back, duplicates a tab and closes it, then makes the first folder count as gone
 * and checks what the host persists and remembers afterwards.
 */
package com.vd.tyrix.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.tyrix.ui.controller.PanelSide;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelHostTest {

    @Test
    void tabsKeepTheirOwnHistoryAndLeaveALocationThatGoesAway(@TempDir Path directory) throws Exception {
        PanelLocation first = EntryProviders.local().locationForPath(Files.createDirectory(directory.resolve("first")));
        PanelLocation second = EntryProviders.local().locationForPath(Files.createDirectory(directory.resolve("second")));
        // The factory builds a FilePanel for each tab from a location and an activation callback,
        // and discards status messages.
        PanelHost host = onEdt(() -> new PanelHost(PanelSide.LEFT,
                (location, activation) -> new FilePanel(location, status -> { }, activation), () -> { }));
        onEdt(() -> {
            // This opens one active tab at the first folder; navigating it to the second folder
            // gives it a back entry once the listing lands.
            host.restoreTabs(List.of(first), 0);
            return host.activePanel().navigateToLocation(second);
        });
        await(host::canNavigateBack);

        onEdt(() -> {
            host.navigateBack();
            return null;
        });
        await(host::canNavigateForward);
        // After going back, the tab shows the first folder again and can go forward to the second.
        assertEquals(first.displayPath(), onEdt(() -> host.activePanel().getCurrentLocation().displayPath()));

        onEdt(() -> {
            host.openDuplicateActiveTab();
            return null;
        });
        PanelHost.PersistedTabs tabs = onEdt(host::persistedTabs);
        // The duplicate joins as a second tab at the same place and becomes active at index 1,
        // with no forward entry.
        assertEquals(List.of(first.displayPath(), first.displayPath()), tabs.locations());
        assertEquals(1, tabs.activeTabIndex());
        assertFalse(onEdt(host::canNavigateForward));

        onEdt(() -> {
            host.closeCurrentTab();
            return null;
        });
        // The first location goes away: the tab moves on and forgets it, keeping the other entry.
        assertTrue(onEdt(() -> host.fallbackTabs(location -> location.displayPath().equals(first.displayPath()), location -> second)));
        assertEquals(List.of(second.displayPath()), onEdt(host::persistedLocations));
        assertFalse(onEdt(host::canNavigateBack));
        assertEquals(List.of(second.displayPath()),
                onEdt(host::locationHistoryLocations).stream().map(PanelLocation::displayPath).toList());
        onEdt(() -> {
            host.shutdown();
            return null;
        });
    }

    private static <T> T onEdt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // Runs the action inside invokeAndWait and carries its result or checked exception back
        // out, so the caller sees the action's own exception rather than invokeAndWait's wrapper.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Listings load off the event thread, so the host learns of a new location a little later.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        AtomicBoolean met = new AtomicBoolean();
        // At most 500 checks are made 10 ms apart, so a condition gets about five seconds plus
        // event-thread time before the assertion fails.
        for (int attempt = 0; attempt < 500 && !met.get(); attempt++) {
            met.set(onEdt(condition));
            Thread.sleep(10);
        }
        assertTrue(met.get());
    }
}
