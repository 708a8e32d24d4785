/*
 * Round-trips both panels' tab state through PanelPersistenceService: it builds a left and a right
 * PanelHost on the Swing event thread, restores tabs into them, persists them with the right side
 * marked active, shuts both down and then reloads the start state. The save and the load both
 * happen inside a preference scope opened by PreferenceTestScopes. The assertions compare display
 * paths, per-tab sort states, view modes, the active tab index and the active side.
 */
package com.vd.tyrix.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vd.tyrix.settings.storage.PreferenceTestScopes;
import com.vd.tyrix.ui.controller.PanelSide;
import com.vd.tyrix.ui.table.FileTableColumn;
import com.vd.tyrix.ui.table.FileTableSortState;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.FilePanelViewMode;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelPersistenceServiceTest {

    @Test
    void panelTabsSavedAtExitComeBackAtTheNextStart(@TempDir Path directory) throws Exception {
        // Both tab folders are real subdirectories of the temp dir, turned into local locations,
        // so the reloaded tabs can be matched by displayPath.
        PanelLocation first = EntryProviders.local().locationForPath(Files.createDirectory(directory.resolve("first")));
        PanelLocation second = EntryProviders.local().locationForPath(Files.createDirectory(directory.resolve("second")));
        // A non-default sort (size column, descending) shows that each tab's own sort state is
        // stored rather than reset to the default on load.
        FileTableSortState bySizeDescending =
                FileTableSortState.explicit(FileTableColumn.SIZE.index(), FileTableSortState.Direction.DESCENDING);
        PanelPersistenceService service = new PanelPersistenceService();
        AtomicReference<PanelPersistenceService.PanelStartState> startState = new AtomicReference<>();
        try (AutoCloseable preferences = PreferenceTestScopes.open("panel-persistence")) {
            // All panel work runs inside invokeAndWait, so startState is set before the assertions
            // below read it.
            SwingUtilities.invokeAndWait(() -> {
                PanelHost left = host(PanelSide.LEFT);
                PanelHost right = host(PanelSide.RIGHT);
                // Left gets two tabs with the second one (index 1) active, each with its own sort
                // and view mode; right gets one tab through the shorter overload.
                left.restoreTabs(List.of(first, second), List.of(FileTableSortState.defaultSort(), bySizeDescending),
                        List.of(FilePanelViewMode.DETAILS, FilePanelViewMode.ICON_GRID), 1);
                right.restoreTabs(List.of(second), 0);
                service.persist(left, right, PanelSide.RIGHT);
                // Loading only after both hosts are shut down shows that the start state comes
                // from what persist stored, not from live panels.
                left.shutdown();
                right.shutdown();
                startState.set(service.loadStartState());
            });
        }

        // Locations are compared by displayPath rather than by object equality.
        PanelPersistenceService.PanelSideStartState left = startState.get().leftState();
        assertEquals(List.of(first.displayPath(), second.displayPath()),
                left.tabLocations().stream().map(PanelLocation::displayPath).toList());
        assertEquals(List.of(FileTableSortState.defaultSort(), bySizeDescending), left.tabSortStates());
        assertEquals(List.of(FilePanelViewMode.DETAILS, FilePanelViewMode.ICON_GRID), left.tabViewModes());
        assertEquals(1, left.activeTabIndex());
        assertEquals(List.of(second.displayPath()),
                startState.get().rightState().tabLocations().stream().map(PanelLocation::displayPath).toList());
        assertEquals(PanelSide.RIGHT, startState.get().activePanelSide());
    }

    /**
     * Builds a host whose panel factory creates plain FilePanels with a status sink that ignores
     * every message; the last argument is an empty callback.
     */
    private static PanelHost host(PanelSide side) {
        return new PanelHost(side, (location, activation) -> new FilePanel(location, status -> { }, activation), () -> { });
    }
}
