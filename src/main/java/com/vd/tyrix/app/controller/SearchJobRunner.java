/*
 * Runs one search on a SwingWorker and keeps a progress dialog and an activity-center job row in
 * step with it. start binds the job context, creates the worker, shows the dialog and executes the
 * worker. The worker's progress callback caches the latest snapshot and forwards it to whatever
 * job context and dialog are current. sendToBackground and restoreFromBackground swap the dialog
 * for a background indicator and back, using the job context's visibility as the shared state,
 * while the same worker keeps running. When the worker finishes, done() on the event thread shows
 * the outcome, publishes it on the background row, or removes the job.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.activity.ActivityJobContext;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.app.activity.ActivityJobVisibility;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.EntrySearchService;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Runs one file-search operation and mediates between the background search, progress dialog and activity center.
 *
 * <p>A foreground search shows a non-modal {@link SearchProgressDialog}. Sending the job to the background closes that
 * dialog and publishes the result action through {@code ActivityJobContext}. Restoring a job reuses the same
 * {@code SwingWorker}, so the progress dialog can be recreated without restarting the search.
 */
final class SearchJobRunner {
    /**
     * Pixel cap for the path label, used both when the dialog is built and on every progress
     * update so the dialog keeps one width.
     */
    private static final int PROGRESS_PATH_LABEL_WIDTH = 460;

    private final JFrame parent;
    private final FilePanel panel;
    private final EntrySearchService.SearchRequest request;
    private final PanelLocation primarySearchRoot;
    private final String displayPattern;
    private final SearchController.SearchHandler searchHandler;
    private final AppDialogService dialogService;
    private final SearchResultsOpener openInLeftNewTab;
    private final SearchResultsOpener openInRightNewTab;
    /**
     * Set to null by removeJob, after which the progress callback stops updating a row.
     */
    private volatile ActivityJobContext jobContext;
    private volatile SwingWorker<List<EntrySearchService.SearchResult>, Void> worker;
    /**
     * Null while the job is backgrounded, after close, and when no parent frame was given; the
     * worker thread reads it while the event thread replaces it.
     */
    private volatile SearchProgressDialog dialog;
    /**
     * Written on the worker thread so restoreFromBackground can fill a recreated dialog without
     * waiting for the next update.
     */
    private volatile EntrySearchService.SearchProgress latestProgress;

    /**
     * Captures the target panel, search request and result-window actions owned by the search feature.
     */
    SearchJobRunner(JFrame parent, FilePanel panel, EntrySearchService.SearchRequest request,
            PanelLocation primarySearchRoot, String displayPattern, SearchController.SearchHandler searchHandler,
            AppDialogService dialogService, SearchResultsOpener openInLeftNewTab, SearchResultsOpener openInRightNewTab) {
        this.parent = parent;
        this.panel = panel;
        this.request = request;
        this.primarySearchRoot = primarySearchRoot;
        // A null pattern becomes empty, so the dialog and status texts never format a null.
        this.displayPattern = displayPattern == null ? "" : displayPattern;
        this.searchHandler = searchHandler;
        this.dialogService = dialogService;
        this.openInLeftNewTab = openInLeftNewTab;
        this.openInRightNewTab = openInRightNewTab;
    }

    /**
     * Starts the search and binds it to the given activity-center job. The worker checks for cancellation on every
     * progress update and passes progress both to the activity indicator and any open progress dialog.
     */
    void start(ActivityJobContext jobContext) {
        this.jobContext = jobContext;
        // The foreground row's cancel action is a no-op until the worker field is assigned below,
        // because cancel checks for null.
        jobContext.showRunningInForeground(null, this::cancel, this::sendToBackground);
        SwingWorker<List<EntrySearchService.SearchResult>, Void> searchWorker = new SwingWorker<>() {
            @Override
            protected List<EntrySearchService.SearchResult> doInBackground() throws IOException {
                // The callback runs on the worker thread, so each field is read once into a local
                // before use, since the event thread may null it at any moment.
                return searchHandler.search(request, progress -> {
                    if (isCancelled()) {
                        // Throwing out of the callback unwinds the search when cancellation is
                        // requested; done() recognises this exception as a cancellation and shows
                        // no error.
                        throw new RuntimeSearchCancellationException();
                    }
                    latestProgress = progress;
                    // Reading the volatile field into a local avoids a null dereference if
                    // removeJob clears it between the check and the call.
                    ActivityJobContext currentContext = SearchJobRunner.this.jobContext;
                    if (currentContext != null) {
                        currentContext.setProgressText(searchProgressText(progress));
                    }
                    SearchProgressDialog currentDialog = dialog;
                    if (currentDialog != null) {
                        currentDialog.updateProgress(progress);
                    }
                });
            }

            @Override
            protected void done() {
                // done() runs on the event thread; closing the dialog first means no progress
                // window stays open behind a result or error dialog in any branch.
                SearchProgressDialog currentDialog = dialog;
                if (currentDialog != null) {
                    currentDialog.close();
                    dialog = null;
                }
                try {
                    // Checked before get(), which would throw for a cancelled worker; a cancelled
                    // search just disappears from the activity center.
                    if (isCancelled()) {
                        removeJob();
                        return;
                    }
                    List<EntrySearchService.SearchResult> searchResults = get();
                    // A backgrounded job keeps its row and stores the result there instead of
                    // opening a dialog, so removeJob is not called on this path.
                    if (isBackgrounded()) {
                        publishBackgroundCompletion(searchResults);
                        return;
                    }
                    // Foreground completion shows results first and only then removes the job row.
                    showSearchOutcome(searchResults);
                    removeJob();
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    removeJob();
                } catch (ExecutionException executionException) {
                    // Uses the task's own exception when present, otherwise the wrapper itself.
                    Throwable cause = executionException.getCause() == null ? executionException : executionException.getCause();
                    // cancel(true) interrupts the worker, so interrupted I/O after a cancel is
                    // treated as a cancellation and shows no error.
                    if (cause instanceof RuntimeSearchCancellationException || (cause instanceof InterruptedIOException && isCancelled())) {
                        removeJob();
                        return;
                    }
                    // Backgrounded failures are stored on the row for the user to open later
                    // rather than shown immediately.
                    if (isBackgrounded()) {
                        publishBackgroundFailure(cause);
                        return;
                    }
                    dialogService.showMessage(
                            parent,
                            cause.getMessage(),
                            I18n.tr("dialog.search_error"),
                            JOptionPane.ERROR_MESSAGE);
                    removeJob();
                } catch (Exception ex) {
                    // Handles any other exception from get() or from showing the outcome; here an
                    // InterruptedIOException counts as cancellation without checking isCancelled,
                    // and the error dialog is shown without consulting the background state.
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    if (cause instanceof RuntimeSearchCancellationException || cause instanceof InterruptedIOException) {
                        removeJob();
                        return;
                    }
                    dialogService.showMessage(parent, cause.getMessage(), I18n.tr("dialog.search_error"), JOptionPane.ERROR_MESSAGE);
                    removeJob();
                }
            }
        };
        // Assigned before the dialog appears, so its Cancel and Background buttons find a running
        // worker through isRunning.
        worker = searchWorker;
        // The dialog exists before execute, so the first progress update already has a dialog to
        // forward to.
        dialog = SearchProgressDialog.show(parent, displayPattern,
                primarySearchRoot == null ? "" : primarySearchRoot.displayPath(), ignored -> cancel(), ignored -> sendToBackground());
        searchWorker.execute();
    }

    /**
     * Background state comes only from the job context's visibility; once removeJob clears the
     * context this is false.
     */
    private boolean isBackgrounded() {
        ActivityJobContext currentContext = jobContext;
        return currentContext != null && currentContext.visibility() == ActivityJobVisibility.BACKGROUND;
    }

    /**
     * False before start assigns the worker and once the worker is done, which blocks background
     * switching after completion.
     */
    private boolean isRunning() {
        SwingWorker<List<EntrySearchService.SearchResult>, Void> currentWorker = worker;
        return currentWorker != null && !currentWorker.isDone();
    }

    /**
     * Recreates the progress dialog for an already running background job. Cached progress is applied immediately so
     * the dialog does not have to wait for the next update.
     */
    private void restoreFromBackground() {
        ActivityJobContext currentContext = jobContext;
        // Acts only for a still-running backgrounded job, so a second restore or one after
        // completion does nothing.
        if (currentContext == null || currentContext.visibility() != ActivityJobVisibility.BACKGROUND || !isRunning()) {
            return;
        }
        currentContext.showRunningInForeground(null, this::cancel, this::sendToBackground);
        // Initial path shown: the last reported path, else the search root's path, else empty.
        dialog = SearchProgressDialog.show(parent, displayPattern,
                latestProgress != null ? latestProgress.displayPath() : primarySearchRoot == null ? "" : primarySearchRoot.displayPath(),
                ignored -> cancel(), ignored -> sendToBackground());
        if (latestProgress != null) {
            // updateProgress posts through invokeLater and ignores a snapshot whose path is null.
            dialog.updateProgress(latestProgress);
        }
    }

    /**
     * Replaces the progress dialog with a background indicator while the same worker continues to completion.
     */
    private void sendToBackground() {
        ActivityJobContext currentContext = jobContext;
        // Ignored when already backgrounded or finished, so repeated clicks do not publish the
        // background row twice.
        if (currentContext == null || currentContext.visibility() == ActivityJobVisibility.BACKGROUND || !isRunning()) {
            return;
        }
        // Nulling the field stops the worker forwarding progress to a disposed dialog; progress
        // text still reaches the job row.
        SearchProgressDialog currentDialog = dialog;
        if (currentDialog != null) {
            currentDialog.close();
            dialog = null;
        }
        // The row's restore action calls restoreFromBackground, and cancel remains available from
        // the background row.
        currentContext.showRunningInBackground(
                I18n.tr("status.background_search_running", displayPattern),
                this::restoreFromBackground,
                this::cancel);
    }

    /**
     * Requests cancellation and interrupts the worker thread.
     */
    private void cancel() {
        SwingWorker<List<EntrySearchService.SearchResult>, Void> currentWorker = worker;
        // cancel(true) interrupts the worker thread; done() then sees isCancelled and removes the
        // job silently.
        if (currentWorker != null && !currentWorker.isDone()) {
            currentWorker.cancel(true);
        }
    }

    /**
     * Publishes a reusable completion result. Invoking that result shows the search outcome for the list captured by
     * the worker.
     */
    private void publishBackgroundCompletion(List<EntrySearchService.SearchResult> searchResults) {
        // Nothing is published once the job has already been removed.
        ActivityJobContext currentContext = jobContext;
        if (currentContext == null) {
            return;
        }
        // The list is captured by the action, so opening the row later, for example for 12
        // results, shows those same 12 results without searching again; a null list reports 0.
        currentContext.showCompleted(new ActivityJobOutcome(
                I18n.tr("status.background_search_complete", searchResults == null ? 0 : searchResults.size()),
                () -> showSearchOutcome(searchResults)));
    }

    /**
     * Publishes a reusable search failure for the completed operation row.
     */
    private void publishBackgroundFailure(Throwable failure) {
        ActivityJobContext currentContext = jobContext;
        if (currentContext == null) {
            return;
        }
        // A null failure yields an empty message rather than a null one.
        currentContext.showFailed(new ActivityJobOutcome(
                I18n.tr("status.background_search_failed"),
                () -> dialogService.showMessage(
                        parent,
                        failure == null ? "" : failure.getMessage(),
                        I18n.tr("dialog.search_error"),
                        JOptionPane.ERROR_MESSAGE)));
    }

    /**
     * Shows the shared search-result dialog, or a simple informational message when the search produced no matches.
     */
    private void showSearchOutcome(List<EntrySearchService.SearchResult> searchResults) {
        // Null and empty lists are both reported as no results.
        if (searchResults == null || searchResults.isEmpty()) {
            dialogService.showMessage(parent, I18n.tr("dialog.no_results"), I18n.tr("dialog.search_results"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Activating a result moves the origin panel's cursor to that entry; each open-in-tab
        // action is passed as null when no opener was supplied.
        dialogService.showSearchResults(
                parent,
                searchResults,
                I18n.tr("dialog.search_results_with_count", searchResults.size()),
                null,
                result -> panel.revealEntryCursorOnly(result.entry()),
                openInLeftNewTab == null ? null : () -> openInLeftNewTab.open(primarySearchRoot, displayPattern, searchResults),
                openInRightNewTab == null ? null : () -> openInRightNewTab.open(primarySearchRoot, displayPattern, searchResults));
    }

    /**
     * Null progress gives null text; a negative match count is clamped, so -1 is reported as 0.
     */
    private static String searchProgressText(EntrySearchService.SearchProgress progress) {
        if (progress == null) {
            return null;
        }
        return I18n.tr("activity.progress.matches", Math.max(0, progress.matchCount()));
    }

    /**
     * Tears down both the optional progress dialog and the activity-center job row.
     */
    private void removeJob() {
        // The context is cleared before remove() so later isBackgrounded checks are false and the
        // worker stops touching the removed row.
        SearchProgressDialog currentDialog = dialog;
        if (currentDialog != null) {
            currentDialog.close();
            dialog = null;
        }
        ActivityJobContext currentContext = jobContext;
        jobContext = null;
        if (currentContext != null) {
            currentContext.remove();
        }
    }

    /**
     * Non-modal progress dialog shown while a search runs in the foreground.
     */
    private static final class SearchProgressDialog {
        /**
         * All three fields are null for the inert instance created without a parent frame.
         */
        private final JDialog dialog;
        private final JLabel pathLabel;
        private final JLabel matchCountLabel;

        private SearchProgressDialog(JDialog dialog, JLabel pathLabel, JLabel matchCountLabel) {
            this.dialog = dialog;
            this.pathLabel = pathLabel;
            this.matchCountLabel = matchCountLabel;
        }

        /**
         * Builds and displays the modeless progress dialog with background and cancel controls. Closing the window
         * through the window manager does nothing; the background button gets the initial focus.
         */
        static SearchProgressDialog show(JFrame parent, String pattern, String currentPath, Consumer<Boolean> cancelHandler,
                Consumer<Boolean> backgroundHandler) {
            // With no parent frame an inert instance is returned whose update and close calls do
            // nothing.
            if (parent == null) {
                return new SearchProgressDialog(null, null, null);
            }
            JDialog dialog = new JDialog(parent, I18n.tr("dialog.search"), false);
            // The window-manager close button is ignored, so only Background or Cancel can end the
            // dialog.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            JLabel label = new JLabel(I18n.tr("dialog.search_running", pattern));
            JLabel pathLabel = DialogUi.cappedWidthLabel(I18n.tr("dialog.search_path", currentPath), PROGRESS_PATH_LABEL_WIDTH);
            // Starts at zero matches until the first progress update arrives.
            JLabel matchCountLabel = new JLabel(I18n.tr("dialog.search_matches_so_far", 0));
            JProgressBar progressBar = new JProgressBar();
            // Indeterminate because the search reports no total to measure against.
            progressBar.setIndeterminate(true);
            JButton backgroundButton = new JButton(I18n.tr("dialog.search_background"));
            JButton cancelButton = new JButton(I18n.tr("dialog.operation_cancel"));
            // Both handlers receive true; the runner's lambdas ignore the argument.
            backgroundButton.addActionListener(e -> backgroundHandler.accept(true));
            cancelButton.addActionListener(e -> cancelHandler.accept(true));
            JPanel header = new JPanel(new GridLayout(0, 1, 0, 4));
            header.add(label);
            header.add(pathLabel);
            header.add(matchCountLabel);
            JPanel buttons = DialogUi.buttonRow(backgroundButton, cancelButton);
            JPanel panel = DialogUi.contentPanel(header, DialogUi.progressBarPanel(progressBar), buttons);
            // The fixed preferred size is set before pack so pack uses it, and fitToScreen can
            // still shrink the window on small screens.
            panel.setPreferredSize(new Dimension(520, 168));
            dialog.setContentPane(panel);
            DialogUi.applyDialogChrome(dialog);
            FocusSupport.installDialogFocus(dialog, () -> backgroundButton);
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            DialogUi.fitToScreen(dialog);
            dialog.setVisible(true);
            return new SearchProgressDialog(dialog, pathLabel, matchCountLabel);
        }

        /**
         * Applies the latest progress snapshot to the visible dialog on the Swing event thread.
         */
        void updateProgress(EntrySearchService.SearchProgress progress) {
            // Skips the inert instance and snapshots without a path; such a snapshot does not
            // update the match count either.
            if (dialog == null || pathLabel == null || matchCountLabel == null || progress == null || progress.displayPath() == null) {
                return;
            }
            // Called from the worker thread, so label changes are posted to the Swing event
            // thread.
            SwingUtilities.invokeLater(() -> {
                DialogUi.setCappedWidthLabelText(pathLabel, I18n.tr("dialog.search_path", progress.displayPath()), PROGRESS_PATH_LABEL_WIDTH);
                matchCountLabel.setText(I18n.tr("dialog.search_matches_so_far", progress.matchCount()));
            });
        }

        /**
         * Hides and disposes the dialog window.
         */
        void close() {
            // No-op for the inert instance.
            if (dialog != null) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }
    }

    /**
     * Unchecked so it can be thrown through the progress callback; done() matches on its type to
     * tell a requested stop from a real failure.
     */
    private static final class RuntimeSearchCancellationException extends RuntimeException {
    }

    /**
     * Opens one grouped search-result set in the requested panel tab/state.
     */
    @FunctionalInterface
    interface SearchResultsOpener {
        /**
         * Receives the search root, the pattern shown to the user and the full result list.
         */
        void open(PanelLocation sourceLocation, String pattern, List<EntrySearchService.SearchResult> results);
    }
}
