/*
 * Runs DuplicateSearchJobRunner through an ActivityJobManager and captures what it reports through
 * a stubbed AppDialogService. Each test completes a CompletableFuture from the dialog callback and
 * waits up to 30 seconds for it. The first test builds a tree with two files of equal content and
 * one different file and expects one group of two. The second uses an entry provider whose listing
 * throws SocketTimeoutException and expects that exception's message to be shown through
 * showMessage.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.activity.ActivityJobDefinition;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.DuplicateSearchService;
import com.vd.tyrix.vfs.EntryProvider;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DuplicateSearchJobRunnerTest {
    @TempDir
    Path temp;

    @Test
    void searchesInTheBackgroundAndShowsTheGroups() throws Exception {
        Files.writeString(temp.resolve("a.txt"), "same");
        Files.createDirectories(temp.resolve("sub"));
        Files.writeString(temp.resolve("sub/b.txt"), "same");
        Files.writeString(temp.resolve("c.txt"), "other");
        // Completed when the result dialog would open; get below blocks the test until then or
        // until the timeout.
        CompletableFuture<DuplicateSearchService.DuplicateSearchResult> shown = new CompletableFuture<>();
        AppDialogService dialogs = new AppDialogService() {
            @Override
            public void showDuplicateResults(Component parent, DuplicateSearchService.DuplicateSearchResult result, String title,
                    Dimension preferredSize, Consumer<DuplicateSearchService.DuplicateFile> selectionHandler,
                    Predicate<List<DuplicateSearchService.DuplicateFile>> moveToTrashEnabled,
                    Predicate<List<DuplicateSearchService.DuplicateFile>> moveToTrashAction) {
                shown.complete(result);
            }
        };
        PanelLocation root = EntryProviders.local().locationForPath(temp);
        // The root serves both as the search location and as its display label; every other
        // collaborator is null.
        DuplicateSearchJobRunner runner = new DuplicateSearchJobRunner(null, null, root, null, root.displayPath(),
                new DuplicateSearchService(), dialogs, null, null, null);

        // runner::start is handed to the manager as the job body instead of being called directly.
        new ActivityJobManager().submit(new ActivityJobDefinition(ActivityJobKind.SEARCH, "duplicates", runner::start));

        DuplicateSearchService.DuplicateSearchResult result = shown.get(30, TimeUnit.SECONDS);
        // a.txt and sub/b.txt both contain "same", so they form one group of 2 files; c.txt is
        // unique and left out, and finding b.txt shows the search descends into sub.
        assertEquals(1, result.duplicateGroupCount());
        assertEquals(2L, result.duplicateFileCount());
    }

    @Test
    void showsAReadTimeoutAsAnErrorRatherThanACancel() throws Exception {
        PanelLocation local = EntryProviders.local().locationForPath(temp);
        // Every list call fails with a read timeout, and parentOf returns null so there is no
        // parent location.
        EntryProvider timingOut = new EntryProvider() {
            @Override
            public String id() {
                return "remote";
            }

            @Override
            public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
                throw new SocketTimeoutException("Read timed out");
            }

            @Override
            public PanelLocation parentOf(PanelLocation location) {
                return null;
            }
        };
        // Keeps the local location's handle, paths and entry but swaps in the failing provider, so
        // listing the root hits the timeout.
        PanelLocation root = new PanelLocation(timingOut, local.handle(), local.displayPath(), local.localPath(), local.asEntry());
        CompletableFuture<Object> shown = new CompletableFuture<>();
        AppDialogService dialogs = new AppDialogService() {
            @Override
            public void showMessage(Component parent, Object message, String title, int messageType) {
                shown.complete(message);
            }
        };
        DuplicateSearchJobRunner runner = new DuplicateSearchJobRunner(null, null, root, null, root.displayPath(),
                new DuplicateSearchService(), dialogs, null, null, null);

        new ActivityJobManager().submit(new ActivityJobDefinition(ActivityJobKind.SEARCH, "duplicates", runner::start));

        // The exception's own message is shown, which means the timeout is reported as an error
        // and not treated as a cancel.
        assertEquals("Read timed out", shown.get(30, TimeUnit.SECONDS));
    }
}
