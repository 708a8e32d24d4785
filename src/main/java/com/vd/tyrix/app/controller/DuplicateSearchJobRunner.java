package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.activity.ActivityJobContext;
import com.vd.tyrix.app.activity.ActivityJobOutcome;
import com.vd.tyrix.app.activity.ActivityJobVisibility;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.DuplicateSearchService;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Runs one duplicate search on a SwingWorker, like DirectoryCompareJobRunner: a modeless progress
 * dialog can send the job to the background and bring it back, and the result opens at once in
 * the foreground or is published as the job outcome in the background.
 */
final class DuplicateSearchJobRunner {
    private static final int PROGRESS_PATH_LABEL_WIDTH = 500;

    private final Component parent;
    private final FilePanel panel;
    private final PanelLocation location;
    private final FileItem directoryItem;
    private final String displayPath;
    private final DuplicateSearchService searchService;
    private final AppDialogService dialogService;
    private final Consumer<String> statusSink;
    private final Predicate<List<DuplicateSearchService.DuplicateFile>> moveToTrashEnabled;
    private final Predicate<List<DuplicateSearchService.DuplicateFile>> moveToTrashAction;
    private final AtomicBoolean cancellationRequested = new AtomicBoolean();

    private volatile ActivityJobContext jobContext;
    private volatile SwingWorker<DuplicateSearchService.DuplicateSearchResult, Void> worker;
    private volatile ProgressDialog dialog;
    private volatile DuplicateSearchService.DuplicateSearchProgress latestProgress;

    /**
     * Exactly one of location and directoryItem is set: a whole location or one directory in it.
     */
    DuplicateSearchJobRunner(
            Component parent,
            FilePanel panel,
            PanelLocation location,
            FileItem directoryItem,
            String displayPath,
            DuplicateSearchService searchService,
            AppDialogService dialogService,
            Consumer<String> statusSink,
            Predicate<List<DuplicateSearchService.DuplicateFile>> moveToTrashEnabled,
            Predicate<List<DuplicateSearchService.DuplicateFile>> moveToTrashAction
    ) {
        this.parent = parent;
        this.panel = panel;
        this.location = location;
        this.directoryItem = directoryItem;
        this.displayPath = displayPath == null ? "" : displayPath;
        this.searchService = searchService == null ? new DuplicateSearchService() : searchService;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.statusSink = statusSink == null ? message -> {
        } : statusSink;
        this.moveToTrashEnabled = moveToTrashEnabled;
        this.moveToTrashAction = moveToTrashAction;
    }

    void start(ActivityJobContext jobContext) {
        this.jobContext = jobContext;
        cancellationRequested.set(false);
        jobContext.showRunningInForeground(null, this::cancel, this::sendToBackground);
        statusSink.accept(I18n.tr("status.background_duplicates_running"));
        SwingWorker<DuplicateSearchService.DuplicateSearchResult, Void> searchWorker = new SwingWorker<>() {
            @Override
            protected DuplicateSearchService.DuplicateSearchResult doInBackground() throws Exception {
                Consumer<DuplicateSearchService.DuplicateSearchProgress> progressSink = DuplicateSearchJobRunner.this::updateProgress;
                return directoryItem != null
                        ? searchService.findDuplicates(directoryItem, progressSink, () -> cancellationRequested.get() || isCancelled())
                        : searchService.findDuplicates(location, progressSink, () -> cancellationRequested.get() || isCancelled());
            }

            @Override
            protected void done() {
                closeDialog();
                statusSink.accept(I18n.tr("status.ready"));
                try {
                    if (isCancelled() || cancellationRequested.get()) {
                        removeJob();
                        return;
                    }
                    DuplicateSearchService.DuplicateSearchResult result = get();
                    ActivityJobContext currentContext = jobContext;
                    if (isBackgrounded()) {
                        currentContext.showCompleted(new ActivityJobOutcome(
                                I18n.tr("status.background_duplicates_complete", result.duplicateGroupCount()),
                                () -> showResult(result)));
                        return;
                    }
                    showResult(result);
                    removeJob();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    removeJob();
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    // Cancelling interrupts the worker, so interrupted I/O after a cancel ends the job silently.
                    if (cause instanceof InterruptedIOException && cancellationRequested.get()) {
                        removeJob();
                        return;
                    }
                    ActivityJobContext currentContext = jobContext;
                    if (isBackgrounded()) {
                        currentContext.showFailed(new ActivityJobOutcome(
                                I18n.tr("status.background_search_failed"),
                                () -> showFailure(cause)));
                        return;
                    }
                    showFailure(cause);
                    removeJob();
                }
            }
        };
        worker = searchWorker;
        dialog = ProgressDialog.show(parent, displayPath, this::cancel, this::sendToBackground);
        searchWorker.execute();
    }

    private void updateProgress(DuplicateSearchService.DuplicateSearchProgress progress) {
        latestProgress = progress;
        ActivityJobContext currentContext = jobContext;
        if (currentContext != null) {
            currentContext.setProgressText(activityProgressText(progress));
        }
        ProgressDialog currentDialog = dialog;
        if (currentDialog != null) {
            currentDialog.updateProgress(progress);
        }
    }

    private void showResult(DuplicateSearchService.DuplicateSearchResult result) {
        dialogService.showDuplicateResults(
                parent,
                result,
                I18n.tr("dialog.duplicates_title"),
                null,
                file -> {
                    if (panel != null && file != null && file.item() != null && file.item().entry() != null) {
                        panel.revealEntry(file.item().entry());
                    }
                },
                moveToTrashEnabled,
                moveToTrashAction);
    }

    private void showFailure(Throwable failure) {
        dialogService.showMessage(
                parent,
                failure == null ? "" : failure.getMessage(),
                I18n.tr("dialog.search_error"),
                JOptionPane.ERROR_MESSAGE);
    }

    private boolean isBackgrounded() {
        ActivityJobContext currentContext = jobContext;
        return currentContext != null && currentContext.visibility() == ActivityJobVisibility.BACKGROUND;
    }

    private boolean isRunning() {
        SwingWorker<DuplicateSearchService.DuplicateSearchResult, Void> currentWorker = worker;
        return currentWorker != null && !currentWorker.isDone();
    }

    private void sendToBackground() {
        ActivityJobContext currentContext = jobContext;
        if (currentContext == null || currentContext.visibility() == ActivityJobVisibility.BACKGROUND || !isRunning()) {
            return;
        }
        closeDialog();
        currentContext.showRunningInBackground(
                I18n.tr("status.background_duplicates_running"),
                this::restoreFromBackground,
                this::cancel);
    }

    private void restoreFromBackground() {
        ActivityJobContext currentContext = jobContext;
        if (currentContext == null || currentContext.visibility() != ActivityJobVisibility.BACKGROUND || !isRunning()) {
            return;
        }
        currentContext.showRunningInForeground(null, this::cancel, this::sendToBackground);
        dialog = ProgressDialog.show(parent, displayPath, this::cancel, this::sendToBackground);
        if (latestProgress != null) {
            dialog.updateProgress(latestProgress);
        }
    }

    private void cancel() {
        cancellationRequested.set(true);
        SwingWorker<DuplicateSearchService.DuplicateSearchResult, Void> currentWorker = worker;
        if (currentWorker != null && !currentWorker.isDone()) {
            currentWorker.cancel(true);
        }
    }

    private void closeDialog() {
        ProgressDialog currentDialog = dialog;
        dialog = null;
        if (currentDialog != null) {
            currentDialog.close();
        }
    }

    private void removeJob() {
        closeDialog();
        ActivityJobContext currentContext = jobContext;
        jobContext = null;
        if (currentContext != null) {
            currentContext.remove();
        }
    }

    /**
     * Scanning shows the files seen so far, hashing the share of candidates already read.
     */
    private static String activityProgressText(DuplicateSearchService.DuplicateSearchProgress progress) {
        if (progress == null) {
            return null;
        }
        if (progress.phase() == DuplicateSearchService.DuplicateSearchPhase.HASHING && progress.candidateFiles() > 0L) {
            return Math.min(100L, progress.hashedFiles() * 100L / progress.candidateFiles()) + "%";
        }
        return I18n.tr("activity.progress.scanned_items", Math.max(0L, progress.scannedFiles()));
    }

    private static final class ProgressDialog {
        private final JDialog dialog;
        private final JLabel pathLabel;
        private final JLabel countLabel;

        private ProgressDialog(JDialog dialog, JLabel pathLabel, JLabel countLabel) {
            this.dialog = dialog;
            this.pathLabel = pathLabel;
            this.countLabel = countLabel;
        }

        /**
         * Without an owner window no dialog is made, and the returned one ignores updates.
         */
        static ProgressDialog show(Component parent, String rootPath, Runnable cancelHandler, Runnable backgroundHandler) {
            java.awt.Window owner = DialogUi.resolveOwner(parent);
            if (owner == null) {
                return new ProgressDialog(null, null, null);
            }
            JDialog dialog = new JDialog(owner, I18n.tr("dialog.duplicates_title"), Dialog.ModalityType.MODELESS);
            dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
            JLabel pathLabel = DialogUi.cappedWidthLabel(I18n.tr("dialog.search_path", rootPath), PROGRESS_PATH_LABEL_WIDTH);
            JLabel countLabel = new JLabel(I18n.tr("dialog.duplicates_progress_scanning", 0));
            JProgressBar progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            JButton backgroundButton = new JButton(I18n.tr("dialog.operation_background"));
            JButton cancelButton = new JButton(I18n.tr("dialog.operation_cancel"));
            backgroundButton.addActionListener(e -> backgroundHandler.run());
            cancelButton.addActionListener(e -> cancelHandler.run());
            JPanel header = new JPanel(new GridLayout(0, 1, 0, 4));
            header.add(pathLabel);
            header.add(countLabel);
            JPanel panel = DialogUi.contentPanel(header, DialogUi.progressBarPanel(progressBar),
                    DialogUi.buttonRow(backgroundButton, cancelButton));
            panel.setPreferredSize(new Dimension(560, 148));
            dialog.setContentPane(panel);
            FocusSupport.installDialogFocus(dialog, () -> backgroundButton);
            DialogUi.applyDialogChrome(dialog);
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
            DialogUi.fitToScreen(dialog);
            dialog.setVisible(true);
            return new ProgressDialog(dialog, pathLabel, countLabel);
        }

        void updateProgress(DuplicateSearchService.DuplicateSearchProgress progress) {
            if (dialog == null || progress == null) {
                return;
            }
            SwingUtilities.invokeLater(() -> {
                DialogUi.setCappedWidthLabelText(pathLabel,
                        I18n.tr("dialog.search_path", progress.currentDisplayPath()), PROGRESS_PATH_LABEL_WIDTH);
                countLabel.setText(progress.phase() == DuplicateSearchService.DuplicateSearchPhase.HASHING
                        ? I18n.tr("dialog.duplicates_progress_hashing", progress.hashedFiles(), progress.candidateFiles())
                        : I18n.tr("dialog.duplicates_progress_scanning", progress.scannedFiles()));
            });
        }

        void close() {
            if (dialog != null) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }
    }
}
