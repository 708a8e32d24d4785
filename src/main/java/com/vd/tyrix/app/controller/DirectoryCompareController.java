/*
 * Starts a directory comparison between the current locations of the left and right file panels
 * and submits it to the activity job manager as a background operation. Each run is carried out by
 * a DirectoryCompareJobRunner. Sync plans chosen from the result are handed to the file operation
 * controller, which is looked up lazily at sync time. A recompare callback reruns the comparison
 * on the same two roots. Null collaborators are replaced with new default instances or with no-op
 * or null-returning suppliers.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.activity.ActivityJobDefinition;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.operations.FileOperationController;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.DirectoryCompareService;
import com.vd.tyrix.operations.DirectorySyncPlan;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public final class DirectoryCompareController {
    private final JFrame parent;
    private final Supplier<FilePanel> leftPanelSupplier;
    private final Supplier<FilePanel> rightPanelSupplier;
    private final DirectoryCompareService compareService;
    private final ActivityJobManager activityJobManager;
    private final AppDialogService dialogService;
    private final Consumer<String> statusSink;
    private final Supplier<FileOperationController> fileOperationControllerSupplier;

    public DirectoryCompareController(
            JFrame parent,
            Supplier<FilePanel> leftPanelSupplier,
            Supplier<FilePanel> rightPanelSupplier,
            DirectoryCompareService compareService,
            ActivityJobManager activityJobManager,
            AppDialogService dialogService,
            Consumer<String> statusSink,
            Supplier<FileOperationController> fileOperationControllerSupplier
    ) {
        this.parent = parent;
        this.leftPanelSupplier = leftPanelSupplier == null ? () -> null : leftPanelSupplier;
        this.rightPanelSupplier = rightPanelSupplier == null ? () -> null : rightPanelSupplier;
        this.compareService = compareService == null ? new DirectoryCompareService() : compareService;
        this.activityJobManager = activityJobManager == null ? new ActivityJobManager() : activityJobManager;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.statusSink = statusSink == null ? ignored -> {
        } : statusSink;
        // The supplier is consulted only when a sync runs, so the controller may become available
        // after this object is built.
        this.fileOperationControllerSupplier = fileOperationControllerSupplier == null ? () -> null : fileOperationControllerSupplier;
    }

    public void runCompare() {
        FilePanel leftPanel = leftPanelSupplier.get();
        FilePanel rightPanel = rightPanelSupplier.get();
        PanelLocation leftLocation = leftPanel == null ? null : leftPanel.getCurrentLocation();
        PanelLocation rightLocation = rightPanel == null ? null : rightPanel.getCurrentLocation();
        // The public entry point always includes hidden files.
        runCompare(leftLocation, rightLocation, true);
    }

    private void runCompare(PanelLocation leftLocation, PanelLocation rightLocation, boolean includeHiddenFiles) {
        // A missing panel or a panel with no current location yields a warning dialog plus the
        // same text on the status line, and no job is submitted.
        if (leftLocation == null || rightLocation == null) {
            String message = I18n.tr("error.directory_compare_requires_two_panels");
            dialogService.showMessage(parent, message, I18n.tr("dialog.directory_compare_title"), JOptionPane.WARNING_MESSAGE);
            statusSink.accept(message);
            return;
        }

        // The handler captures these exact locations and this flag, so "compare again" reruns on
        // the original roots even if the panels have since navigated elsewhere.
        Runnable recompareHandler = () -> runCompare(leftLocation, rightLocation, includeHiddenFiles);
        DirectoryCompareJobRunner runner = new DirectoryCompareJobRunner(
                parent,
                leftLocation,
                rightLocation,
                includeHiddenFiles,
                compareService,
                dialogService,
                plan -> runDirectorySync(plan, recompareHandler),
                recompareHandler
        );
        // The runner does no work until the job manager calls runner::start with its job context.
        activityJobManager.submit(new ActivityJobDefinition(
                ActivityJobKind.OPERATION,
                I18n.tr("status.background_compare_running"),
                runner::start
        ));
    }

    private boolean runDirectorySync(DirectorySyncPlan plan, Runnable recompareHandler) {
        FileOperationController controller = fileOperationControllerSupplier.get();
        // Returns false without doing anything when no file operation controller is available.
        return controller != null && controller.runDirectorySync(plan, recompareHandler);
    }
}
