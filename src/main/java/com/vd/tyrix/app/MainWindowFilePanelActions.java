/*
 * Implements the file panel's action interface for the main window by forwarding each command to a
 * runnable, consumer, controller or supplier held in one Dependencies record. Most commands pair
 * with a can-method that menus and toolbars can poll; these queries combine a silent feature-gate
 * check, a per-location gate check and a rule from FileActionAvailability or a controller, while
 * the commands re-check licensed features through the feature guard before delegating. Panels, the
 * tab host, the availability controller and the file operation controller are fetched through
 * suppliers on every call, so each answer follows whichever panel is active at that moment. Many
 * optional members are null-checked: a missing runnable or consumer does nothing, a missing
 * predicate or boolean supplier answers false, and a missing gate or guard allows everything.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.app.actions.AppActionAvailabilityController;
import com.vd.tyrix.app.actions.FileActionAvailability;
import com.vd.tyrix.app.archive.ArchiveController;
import com.vd.tyrix.app.controller.DirectoryNavigationController;
import com.vd.tyrix.app.controller.FileEntryActionsController;
import com.vd.tyrix.app.controller.GitController;
import com.vd.tyrix.app.controller.SearchController;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.features.FeatureGate;
import com.vd.tyrix.app.features.FeatureGuard;
import com.vd.tyrix.app.features.FeatureId;
import com.vd.tyrix.app.operations.FileOperationController;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.FilePanelActions;
import com.vd.tyrix.ui.view.FilePanelViewMode;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.Action;

/**
 * Holds no mutable state beyond its two final fields, so every can-method recomputes its answer
 * from the suppliers and may be called repeatedly without side effects of its own.
 */
final class MainWindowFilePanelActions implements FilePanelActions {

    /**
     * Source of every collaborator; members that may be absent are checked where they are used,
     * but the panel and host suppliers and several controllers are dereferenced without a check.
     */
    private final Dependencies dependencies;
    /**
     * Built once in the constructor and handed the active-panel supplier itself rather than a
     * panel.
     */
    private final WildcardSelectionPromptService wildcardSelectionPromptService;

    /**
     * Reads three members of the record immediately, so a null Dependencies fails here instead of
     * on the first action.
     */
    MainWindowFilePanelActions(Dependencies dependencies) {
        this.dependencies = dependencies;
        this.wildcardSelectionPromptService = new WildcardSelectionPromptService(
                dependencies.parent(),
                dependencies.dialogService(),
                dependencies.activePanelSupplier()
        );
    }

    @Override
    public boolean canOpenExternallySelection() {
        // The location gate is checked first, and the availability rule is only consulted when
        // that passes; the active-panel supplier is queried once per operand.
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canOpenExternallySelection(activePanel());
    }

    @Override
    public void switchPanel() {
        // Delegates through run, which ignores a missing runnable, so a tab or panel command with
        // no wired action is a silent no-op.
        run(dependencies.switchPanelAction());
    }

    @Override
    public void newTab() {
        run(dependencies.newTabAction());
    }

    @Override
    public boolean canNewTab() {
        // Only needs a host to exist; unlike the other tab queries it asks the host nothing
        // further.
        return activeHost() != null;
    }

    @Override
    public void closeTab() {
        run(dependencies.closeCurrentTabAction());
    }

    @Override
    public boolean canCloseTab() {
        PanelHost activeHost = activeHost();
        return activeHost != null && activeHost.canCloseCurrentTab();
    }

    @Override
    public void closeHiddenTabs() {
        // Calls the host directly instead of an injected runnable, so the command targets
        // whichever host is active at call time and does nothing without one.
        PanelHost activeHost = activeHost();
        if (activeHost != null) {
            activeHost.closeHiddenTabs();
        }
    }

    @Override
    public boolean canCloseHiddenTabs() {
        PanelHost activeHost = activeHost();
        return activeHost != null && activeHost.canCloseHiddenTabs();
    }

    @Override
    public void previousTab() {
        run(dependencies.previousTabAction());
    }

    @Override
    public boolean canPreviousTab() {
        PanelHost activeHost = activeHost();
        // Previous and next share the same condition, so with a single tab both are disabled even
        // though either direction would be symmetric.
        return activeHost != null && activeHost.hasMultipleTabs();
    }

    @Override
    public void nextTab() {
        run(dependencies.nextTabAction());
    }

    @Override
    public boolean canNextTab() {
        PanelHost activeHost = activeHost();
        return activeHost != null && activeHost.hasMultipleTabs();
    }

    @Override
    public void historyBack() {
        run(dependencies.historyBackAction());
    }

    @Override
    public boolean canHistoryBack() {
        PanelHost activeHost = activeHost();
        return activeHost != null && activeHost.canNavigateBack();
    }

    @Override
    public void historyForward() {
        run(dependencies.historyForwardAction());
    }

    @Override
    public boolean canHistoryForward() {
        PanelHost activeHost = activeHost();
        return activeHost != null && activeHost.canNavigateForward();
    }

    @Override
    public void showLocationHistoryForPanel(FilePanel panel, Component invoker) {
        // Takes an explicit panel and an invoker component, unlike the current-panel variants, so
        // a caller can show the history popup for a panel that is not active; the getter is read
        // twice, once for the check and once for the call.
        if (dependencies.showPanelLocationHistoryAction() != null) {
            dependencies.showPanelLocationHistoryAction().accept(panel, invoker);
        }
    }

    @Override
    public boolean canShowLocationHistoryForPanel(FilePanel panel) {
        // A missing predicate makes the query answer false rather than throwing.
        return test(dependencies.canShowPanelLocationHistory(), panel);
    }

    @Override
    public void addCurrentLocationToFavorites() {
        run(dependencies.addCurrentLocationToFavoritesAction());
    }

    @Override
    public boolean canAddCurrentLocationToFavorites() {
        // Answers false when no boolean supplier was provided.
        return get(dependencies.canAddCurrentLocationToFavorites());
    }

    @Override
    public void syncPassivePanelPath() {
        run(dependencies.syncPassivePanelPathAction());
    }

    @Override
    public boolean canSyncPassivePanelPath() {
        // Needs both the active and the passive panel, and unlike copy and move it applies no
        // location gate before the availability rule.
        return FileActionAvailability.canSyncPassivePanelPath(activePanel(), passivePanel());
    }

    @Override
    public void swapPanels() {
        run(dependencies.swapPanelsAction());
    }

    @Override
    public boolean canSwapPanels() {
        // Uses the fixed left and right panels rather than active and passive, so the answer does
        // not depend on which side has focus.
        return FileActionAvailability.canSwapPanels(leftPanel(), rightPanel());
    }

    @Override
    public void chooseCurrentPanelVolume() {
        run(dependencies.chooseCurrentPanelVolumeAction());
    }

    @Override
    public boolean canChooseCurrentPanelVolume() {
        // Only requires an active panel; no location gate is applied to volume selection.
        return activePanel() != null;
    }

    @Override
    public void chooseVolumeForPanel(FilePanel panel) {
        if (dependencies.choosePanelVolumeAction() != null) {
            dependencies.choosePanelVolumeAction().accept(panel);
        }
    }

    @Override
    public boolean canChooseVolumeForPanel(FilePanel panel) {
        return test(dependencies.canChoosePanelVolume(), panel);
    }

    @Override
    public void showCurrentPanelVolumeDetails() {
        run(dependencies.showCurrentPanelVolumeDetailsAction());
    }

    @Override
    public boolean canShowCurrentPanelVolumeDetails() {
        return activePanel() != null;
    }

    @Override
    public void showVolumeDetailsForPanel(FilePanel panel) {
        if (dependencies.showPanelVolumeDetailsAction() != null) {
            dependencies.showPanelVolumeDetailsAction().accept(panel);
        }
    }

    @Override
    public boolean canShowVolumeDetailsForPanel(FilePanel panel) {
        return test(dependencies.canShowPanelVolumeDetails(), panel);
    }

    @Override
    public void chooseCurrentPanelFavorites() {
        run(dependencies.chooseCurrentPanelFavoritesAction());
    }

    @Override
    public boolean canChooseCurrentPanelFavorites() {
        // Reuses the per-panel favorites predicate with the active panel, so the current-panel and
        // explicit-panel queries cannot disagree for the same panel.
        return test(dependencies.canChoosePanelFavorites(), activePanel());
    }

    @Override
    public void chooseFavoritesForPanel(FilePanel panel) {
        if (dependencies.choosePanelFavoritesAction() != null) {
            dependencies.choosePanelFavoritesAction().accept(panel);
        }
    }

    @Override
    public boolean canChooseFavoritesForPanel(FilePanel panel) {
        return test(dependencies.canChoosePanelFavorites(), panel);
    }

    @Override
    public void permanentDelete() {
        // Runs against a file operation controller fetched fresh from its supplier; nothing
        // happens if that supplier or its result is null.
        withCurrentFileOperations(FileOperationController::runPermanentDelete);
    }

    @Override
    public void openPath(Path path) {
        // Passes the path straight through with no feature or location gate.
        dependencies.fileEntryActionsController().openPathWithDefaultApp(path);
    }

    @Override
    public void openEntry(FileItem item) {
        dependencies.fileEntryActionsController().openEntryWithDefaultApp(item);
    }

    @Override
    public void openTerminalHere() {
        FilePanel panel = activePanel();
        // A null panel yields a null location, and in that case the feature check below is skipped
        // and the controller is still asked to open a terminal.
        PanelLocation location = panel == null ? null : panel.getCurrentLocation();
        // Only a location without a local path (for example a remote one) needs the SSH terminal
        // feature; the guard may refuse, in which case the command stops here. Local locations
        // skip the guard entirely.
        if (location != null && location.localPath() == null && !require(FeatureId.SSH_TERMINAL)) {
            return;
        }
        dependencies.fileEntryActionsController().openTerminalAtActivePath();
    }

    @Override
    public boolean canOpenTerminalHere() {
        FilePanel panel = activePanel();
        PanelLocation location = panel == null ? null : panel.getCurrentLocation();
        // Mirrors the command: the last clause is true for an absent location, for a local path,
        // or when the SSH terminal feature is usable, but it uses the silent gate check rather
        // than the guard.
        return canUsePanelLocation(panel)
                && FileActionAvailability.canOpenTerminal(panel)
                && (location == null || location.localPath() != null || canUse(FeatureId.SSH_TERMINAL));
    }

    @Override
    public void search() {
        // Runs the search with no checks here; enablement comes only from canSearch.
        dependencies.searchController().runSearch();
    }

    @Override
    public boolean canSearch() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canSearch(activePanel());
    }

    @Override
    public void createFile() {
        dependencies.fileEntryActionsController().createNewFile();
    }

    @Override
    public boolean canCreateFile() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canCreateFile(activePanel());
    }

    @Override
    public void connectRemote() {
        // Commands consult the guard, while the matching query consults the gate; either being
        // null counts as permitted.
        if (!require(FeatureId.REMOTE_PROVIDERS)) {
            return;
        }
        dependencies.directoryNavigationController().connectToRemote();
    }

    @Override
    public boolean canConnectRemote() {
        // The feature check comes first and short-circuits, so the availability rule is not
        // evaluated when remote providers are unavailable.
        return canUse(FeatureId.REMOTE_PROVIDERS) && FileActionAvailability.canConnectRemote(activePanel());
    }

    @Override
    public void disconnectRemote() {
        if (!require(FeatureId.REMOTE_PROVIDERS)) {
            return;
        }
        dependencies.directoryNavigationController().disconnectRemote();
    }

    @Override
    public boolean canDisconnectRemote() {
        return canUse(FeatureId.REMOTE_PROVIDERS) && FileActionAvailability.canDisconnectRemote(activePanel());
    }

    @Override
    public void showRemoteSessionLog() {
        if (!require(FeatureId.REMOTE_PROVIDERS)) {
            return;
        }
        dependencies.fileEntryActionsController().showActivePanelRemoteSessionLog();
    }

    @Override
    public boolean canShowRemoteSessionLog() {
        return canUse(FeatureId.REMOTE_PROVIDERS) && FileActionAvailability.canShowRemoteSessionLog(activePanel());
    }

    @Override
    public void gitHistory() {
        if (!require(FeatureId.GIT)) {
            return;
        }
        // After the feature check, withGit also skips the call when no Git controller is wired.
        withGit(GitController::showActiveRepositoryHistory);
    }

    @Override
    public boolean canGitHistory() {
        // Every Git query follows this shape: feature check first, then a FileActionAvailability
        // rule for the active panel; none of them applies the location gate.
        return canUse(FeatureId.GIT) && FileActionAvailability.canGitHistory(activePanel());
    }

    @Override
    public void gitFileHistory() {
        if (!require(FeatureId.GIT)) {
            return;
        }
        withGit(GitController::showActiveFileHistory);
    }

    @Override
    public boolean canGitFileHistory() {
        return canUse(FeatureId.GIT) && FileActionAvailability.canGitFileHistory(activePanel());
    }

    @Override
    public void gitBlame() {
        if (!require(FeatureId.GIT)) {
            return;
        }
        withGit(GitController::showActiveFileBlame);
    }

    @Override
    public boolean canGitBlame() {
        return canUse(FeatureId.GIT) && FileActionAvailability.canGitBlame(activePanel());
    }

    @Override
    public void gitStatus() {
        if (!require(FeatureId.GIT)) {
            return;
        }
        withGit(GitController::showActiveRepositoryStatus);
    }

    @Override
    public boolean canGitStatus() {
        return canUse(FeatureId.GIT) && FileActionAvailability.canGitStatus(activePanel());
    }

    @Override
    public void gitRemotes() {
        if (!require(FeatureId.GIT)) {
            return;
        }
        withGit(GitController::showActiveRepositoryRemotes);
    }

    @Override
    public boolean canGitRemotes() {
        return canUse(FeatureId.GIT) && FileActionAvailability.canGitRemotes(activePanel());
    }

    @Override
    public void gitStashes() {
        if (!require(FeatureId.GIT)) {
            return;
        }
        withGit(GitController::showActiveRepositoryStashes);
    }

    @Override
    public boolean canGitStashes() {
        return canUse(FeatureId.GIT) && FileActionAvailability.canGitStashes(activePanel());
    }

    @Override
    public void gitTags() {
        if (!require(FeatureId.GIT)) {
            return;
        }
        withGit(GitController::showActiveRepositoryTags);
    }

    @Override
    public boolean canGitTags() {
        return canUse(FeatureId.GIT) && FileActionAvailability.canGitTags(activePanel());
    }

    @Override
    public void gitBranches() {
        if (!require(FeatureId.GIT)) {
            return;
        }
        withGit(GitController::showActiveRepositoryBranches);
    }

    @Override
    public boolean canGitBranches() {
        return canUse(FeatureId.GIT) && FileActionAvailability.canGitBranches(activePanel());
    }

    @Override
    public void gitCommit() {
        if (!require(FeatureId.GIT)) {
            return;
        }
        withGit(GitController::commitActiveRepository);
    }

    @Override
    public boolean canGitCommit() {
        return canUse(FeatureId.GIT) && FileActionAvailability.canGitCommit(activePanel());
    }

    @Override
    public void gitFetch() {
        if (!require(FeatureId.GIT)) {
            return;
        }
        withGit(GitController::fetchActiveRepository);
    }

    @Override
    public boolean canGitFetch() {
        return canUse(FeatureId.GIT) && FileActionAvailability.canGitFetch(activePanel());
    }

    @Override
    public void gitPull() {
        if (!require(FeatureId.GIT)) {
            return;
        }
        withGit(GitController::pullActiveRepository);
    }

    @Override
    public boolean canGitPull() {
        return canUse(FeatureId.GIT) && FileActionAvailability.canGitPull(activePanel());
    }

    @Override
    public void gitPush() {
        if (!require(FeatureId.GIT)) {
            return;
        }
        withGit(GitController::pushActiveRepository);
    }

    @Override
    public boolean canGitPush() {
        return canUse(FeatureId.GIT) && FileActionAvailability.canGitPush(activePanel());
    }

    @Override
    public void refreshPanel() {
        run(dependencies.refreshPanelsAction());
    }

    @Override
    public void copy() {
        // Like every transfer command here, it uses whatever file operation controller the
        // supplier returns at this moment.
        withCurrentFileOperations(FileOperationController::runCopy);
    }

    @Override
    public boolean canCopy() {
        // Both panels must pass the location gate before the availability rule runs; a null panel
        // passes the gate, leaving the decision to FileActionAvailability.
        return canUsePanelLocations(activePanel(), passivePanel())
                && FileActionAvailability.canCopy(activePanel(), passivePanel());
    }

    @Override
    public void duplicateInPlace() {
        withCurrentFileOperations(FileOperationController::runDuplicateInPlace);
    }

    @Override
    public boolean canDuplicateInPlace() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canDuplicateInPlace(activePanel());
    }

    @Override
    public void copyToClipboard() {
        withCurrentFileOperations(FileOperationController::copySelectionToClipboard);
    }

    @Override
    public boolean canCopyToClipboard() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canCopyToClipboard(activePanel());
    }

    @Override
    public void copyNameAndPathToClipboard() {
        FilePanel panel = activePanel();
        // The target is the panel's current operation item rather than the whole selection, so
        // only one name is copied.
        FileItem item = panel == null ? null : panel.currentOperationTargetItem();
        String text = clipboardPathFor(item);
        // clipboardPathFor returns null for a missing item, the parent entry or an item with no
        // usable path, and then the clipboard is left untouched.
        if (text == null) {
            return;
        }
        // Places plain text on the system clipboard with no owner, so no ownership-lost
        // notification is received.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    @Override
    public boolean canCopyNameAndPathToClipboard() {
        FilePanel panel = activePanel();
        FileItem item = panel == null ? null : panel.currentOperationTargetItem();
        // Calls the same helper as the command, so the action is enabled exactly when there would
        // be text to copy.
        return clipboardPathFor(item) != null;
    }

    @Override
    public void cutToClipboard() {
        withCurrentFileOperations(FileOperationController::cutSelectionToClipboard);
    }

    @Override
    public boolean canCutToClipboard() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canCutToClipboard(activePanel());
    }

    @Override
    public void paste() {
        withCurrentFileOperations(FileOperationController::pasteClipboardToActivePanel);
    }

    @Override
    public boolean canPaste() {
        AppActionAvailabilityController availabilityController = availabilityController();
        // Paste availability is delegated wholly to the availability controller; no location gate
        // is applied, and a missing controller answers false.
        return availabilityController != null && availabilityController.canPasteIntoActivePanel();
    }

    @Override
    public void performDrop(
            PanelLocation sourceLocation,
            List<FileItem> items,
            PanelLocation destination,
            boolean move
    ) {
        // The lambda captures all four arguments and forwards the move flag unchanged; no
        // availability check is made here, so the caller is expected to have validated the drop.
        withCurrentFileOperations(controller -> controller.runDrop(sourceLocation, items, destination, move));
    }

    @Override
    public void move() {
        withCurrentFileOperations(FileOperationController::runMove);
    }

    @Override
    public boolean canMove() {
        return canUsePanelLocations(activePanel(), passivePanel())
                && FileActionAvailability.canMove(activePanel(), passivePanel());
    }

    @Override
    public void delete() {
        withCurrentFileOperations(FileOperationController::runDelete);
    }

    @Override
    public boolean canDelete() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canDelete(activePanel());
    }

    @Override
    public void restoreFromTrash() {
        withCurrentFileOperations(FileOperationController::runRestoreFromTrash);
    }

    @Override
    public boolean canRestoreFromTrash() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canRestoreFromTrash(activePanel());
    }

    @Override
    public void rename() {
        // The command itself checks nothing; the location gate and availability rule appear only
        // in canRename.
        dependencies.fileEntryActionsController().renameSelected();
    }

    @Override
    public boolean canRename() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canRename(activePanel());
    }

    @Override
    public void batchRename() {
        // Batch rename is the one rename path gated by a feature.
        if (!require(FeatureId.BATCH_TOOLS)) {
            return;
        }
        dependencies.fileEntryActionsController().batchRenameSelected();
    }

    @Override
    public boolean canBatchRename() {
        // Checks run in the order feature, location, availability, and short-circuit, so a
        // disallowed feature never reaches the location gate.
        return canUse(FeatureId.BATCH_TOOLS)
                && canUsePanelLocation(activePanel())
                && FileActionAvailability.canBatchRename(activePanel());
    }

    @Override
    public void normalizeFilenames() {
        if (!require(FeatureId.ADVANCED_TOOLS)) {
            return;
        }
        dependencies.fileEntryActionsController().normalizeFilenamesSelected();
    }

    @Override
    public boolean canNormalizeFilenames() {
        return canUse(FeatureId.ADVANCED_TOOLS)
                && canUsePanelLocation(activePanel())
                && FileActionAvailability.canNormalizeFilenames(activePanel());
    }

    @Override
    public void auditFilenamePortability() {
        if (!require(FeatureId.ADVANCED_TOOLS)) {
            return;
        }
        dependencies.fileEntryActionsController().auditFilenamePortabilitySelected();
    }

    @Override
    public boolean canAuditFilenamePortability() {
        return canUse(FeatureId.ADVANCED_TOOLS)
                && canUsePanelLocation(activePanel())
                && FileActionAvailability.canAuditFilenamePortability(activePanel());
    }

    @Override
    public void convertTextFiles() {
        if (!require(FeatureId.ADVANCED_TOOLS)) {
            return;
        }
        dependencies.fileEntryActionsController().convertSelectedTextFiles();
    }

    @Override
    public boolean canConvertTextFiles() {
        return canUse(FeatureId.ADVANCED_TOOLS)
                && canUsePanelLocation(activePanel())
                && FileActionAvailability.canConvertTextFiles(activePanel());
    }

    @Override
    public void editAttributes() {
        dependencies.fileEntryActionsController().editSelectedAttributes();
    }

    @Override
    public boolean canEditAttributes() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canEditAttributes(activePanel());
    }

    @Override
    public void modifyTimestamps() {
        if (!require(FeatureId.ADVANCED_TOOLS)) {
            return;
        }
        dependencies.fileEntryActionsController().modifySelectedTimestamps();
    }

    @Override
    public boolean canModifyTimestamps() {
        return canUse(FeatureId.ADVANCED_TOOLS)
                && canUsePanelLocation(activePanel())
                && FileActionAvailability.canModifyTimestamps(activePanel());
    }

    @Override
    public void editFile() {
        dependencies.fileEntryActionsController().editSelected();
    }

    @Override
    public boolean canEditFile() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canEditFile(activePanel());
    }

    @Override
    public void preview() {
        dependencies.fileEntryActionsController().previewSelected();
    }

    @Override
    public boolean canPreview() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canPreview(activePanel());
    }

    @Override
    public void previewAsHex() {
        dependencies.fileEntryActionsController().previewSelectedAsHex();
    }

    @Override
    public boolean canPreviewAsHex() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canPreviewAsHex(activePanel());
    }

    @Override
    public void compareFiles() {
        if (!require(FeatureId.COMPARE_SYNC)) {
            return;
        }
        dependencies.fileEntryActionsController().compareSelectedFiles();
    }

    @Override
    public boolean canCompareFiles() {
        // Unlike the other queries, the final rule comes from the controller rather than
        // FileActionAvailability, and both panels' locations must pass the gate.
        return canUse(FeatureId.COMPARE_SYNC)
                && canUsePanelLocations(activePanel(), passivePanel())
                && dependencies.fileEntryActionsController().canCompareSelectedFiles();
    }

    @Override
    public void showDirectorySummary() {
        dependencies.fileEntryActionsController().showDirectorySummarySelected();
    }

    @Override
    public boolean canShowDirectorySummary() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canShowDirectorySummary(activePanel());
    }

    @Override
    public void findDuplicates() {
        if (!require(FeatureId.ADVANCED_TOOLS)) {
            return;
        }
        dependencies.fileEntryActionsController().findDuplicatesInActiveLocation();
    }

    @Override
    public boolean canFindDuplicates() {
        return canUse(FeatureId.ADVANCED_TOOLS)
                && canUsePanelLocation(activePanel())
                && FileActionAvailability.canFindDuplicates(activePanel());
    }

    @Override
    public List<Action> userContextActions() {
        // Returns an empty immutable list when no supplier is wired, so callers never receive
        // null.
        if (dependencies.userContextActionsSupplier() == null) {
            return List.of();
        }
        List<Action> actions = dependencies.userContextActionsSupplier().get();
        // A supplier that yields null is treated the same as no supplier; a non-null list is
        // returned as given.
        return actions == null ? List.of() : actions;
    }

    @Override
    public List<Action> recipeContextActions() {
        if (dependencies.recipeContextActionsSupplier() == null) {
            return List.of();
        }
        List<Action> actions = dependencies.recipeContextActionsSupplier().get();
        // Same null handling as the user actions, for the recipe list.
        return actions == null ? List.of() : actions;
    }

    @Override
    public void generateChecksum() {
        if (!require(FeatureId.ADVANCED_TOOLS)) {
            return;
        }
        dependencies.fileEntryActionsController().generateChecksumSelected();
    }

    @Override
    public boolean canGenerateChecksum() {
        return canUse(FeatureId.ADVANCED_TOOLS)
                && canUsePanelLocation(activePanel())
                && FileActionAvailability.canGenerateChecksum(activePanel());
    }

    @Override
    public void verifyChecksum() {
        if (!require(FeatureId.ADVANCED_TOOLS)) {
            return;
        }
        dependencies.fileEntryActionsController().verifyChecksumSelected();
    }

    @Override
    public boolean canVerifyChecksum() {
        return canUse(FeatureId.ADVANCED_TOOLS)
                && canUsePanelLocation(activePanel())
                && FileActionAvailability.canVerifyChecksum(activePanel());
    }

    @Override
    public void createFolder() {
        dependencies.fileEntryActionsController().createNewFolder();
    }

    @Override
    public boolean canCreateFolder() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canCreateFolder(activePanel());
    }

    @Override
    public void compressSelection() {
        // Archive commands delegate without checks; enablement depends on the paired queries.
        dependencies.archiveController().compressSelection();
    }

    @Override
    public boolean canCompressSelection() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canCompressSelection(activePanel());
    }

    @Override
    public void extractTo() {
        dependencies.archiveController().extractSelectionTo();
    }

    @Override
    public boolean canExtractTo() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canExtractTo(activePanel());
    }

    @Override
    public void testArchive() {
        dependencies.archiveController().testSelectedArchive();
    }

    @Override
    public boolean canTestArchive() {
        return canUsePanelLocation(activePanel()) && FileActionAvailability.canTestArchive(activePanel());
    }

    @Override
    public void selectByWildcard() {
        // Delegates to the prompt service built in the constructor, which was given the
        // active-panel supplier.
        if (wildcardSelectionPromptService != null) {
            wildcardSelectionPromptService.selectMatchingEntries();
        }
    }

    @Override
    public void unselectByWildcard() {
        if (wildcardSelectionPromptService != null) {
            wildcardSelectionPromptService.unselectMatchingEntries();
        }
    }

    @Override
    public void toggleHiddenFiles() {
        run(dependencies.toggleHiddenFilesAction());
    }

    @Override
    public void applyViewMode(FilePanel panel, FilePanelViewMode viewMode) {
        // An injected view-mode action takes precedence; without one the panel applies the mode
        // itself, and a null panel with no action does nothing.
        if (dependencies.applyViewModeAction() != null) {
            dependencies.applyViewModeAction().accept(panel, viewMode);
        } else if (panel != null) {
            panel.applyViewMode(viewMode);
        }
    }

    /**
     * These supplier lookups are not null-checked, so Dependencies must provide every supplier
     * used by them even when its result may be null.
     */
    private FilePanel activePanel() {
        return dependencies.activePanelSupplier().get();
    }

    private FilePanel passivePanel() {
        return dependencies.passivePanelSupplier().get();
    }

    private FilePanel leftPanel() {
        return dependencies.leftPanelSupplier().get();
    }

    private FilePanel rightPanel() {
        return dependencies.rightPanelSupplier().get();
    }

    private PanelHost activeHost() {
        return dependencies.activeHostSupplier().get();
    }

    private AppActionAvailabilityController availabilityController() {
        return dependencies.availabilityControllerSupplier().get();
    }

    /**
     * A null gate permits every feature, which keeps the queries usable when feature gating is not
     * configured.
     */
    private boolean canUse(FeatureId featureId) {
        FeatureGate gate = dependencies.featureGate();
        return gate == null || gate.canUse(featureId);
    }

    /**
     * Varargs helper: an explicit null array or an empty one passes. Each panel must pass on its
     * own, so with the active location allowed and the passive one refused, the result is false.
     */
    private boolean canUsePanelLocations(FilePanel... panels) {
        if (panels == null) {
            return true;
        }
        for (FilePanel panel : panels) {
            if (!canUsePanelLocation(panel)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null gate or a null panel passes; otherwise the gate judges the panel's current location,
     * which may itself be null.
     */
    private boolean canUsePanelLocation(FilePanel panel) {
        FeatureGate gate = dependencies.featureGate();
        return gate == null || panel == null || gate.canUseLocation(panel.getCurrentLocation());
    }

    /**
     * A null guard lets every command through; otherwise the guard's answer decides whether the
     * command proceeds.
     */
    private boolean require(FeatureId featureId) {
        FeatureGuard guard = dependencies.featureGuard();
        return guard == null || guard.require(featureId);
    }

    /**
     * Skips the action when the Git controller or the action is missing, so Git commands fail
     * quietly instead of throwing.
     */
    private void withGit(Consumer<GitController> action) {
        GitController gitController = dependencies.gitController();
        if (gitController != null && action != null) {
            action.accept(gitController);
        }
    }

    /**
     * The supplier is read on every call rather than cached, so the controller used can differ
     * between successive operations.
     */
    private void withCurrentFileOperations(Consumer<FileOperationController> action) {
        if (dependencies.fileOperationControllerSupplier() == null || action == null) {
            return;
        }
        FileOperationController controller = dependencies.fileOperationControllerSupplier().get();
        if (controller != null) {
            action.accept(controller);
        }
    }

    /**
     * Shared null-tolerant runner for every injected Runnable command.
     */
    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * Missing boolean supplier counts as false.
     */
    private static boolean get(BooleanSupplier supplier) {
        return supplier != null && supplier.getAsBoolean();
    }

    /**
     * Package-visible so it can be tested without a window. The parent entry ".." and a null item
     * yield null. For an item whose provider display path is blank but whose path is /tmp/a.txt,
     * the result is "/tmp/a.txt"; with neither a display path nor a path, the empty string stays
     * and null is returned.
     */
    static String clipboardPathFor(FileItem item) {
        if (item == null || "..".equals(item.name())) {
            return null;
        }
        String path = "";
        // When an entry is present its provider is dereferenced without a check, so such entries
        // must carry a provider.
        if (item.entry() != null) {
            path = item.entry().provider().displayEntryPath(item.entry());
        }
        // Falls back to the plain path only when the provider gave nothing usable, so a provider
        // display path wins whenever it is non-blank.
        if ((path == null || path.isBlank()) && item.path() != null) {
            path = item.path().toString();
        }
        return path == null || path.isBlank() ? null : path;
    }

    /**
     * Generic null-tolerant predicate check, answering false when no predicate was wired.
     */
    private static <T> boolean test(Predicate<T> predicate, T value) {
        return predicate != null && predicate.test(value);
    }

    /**
     * Bundles every collaborator the class needs; commands and queries come in matching members
     * (for example an action consumer and a can predicate). Members checked before use may be
     * null, while the panel, host and availability suppliers and the navigation, entry, search and
     * archive controllers are dereferenced directly.
     */
    record Dependencies(
            Component parent,
            AppDialogService dialogService,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            Supplier<PanelHost> activeHostSupplier,
            Supplier<FilePanel> leftPanelSupplier,
            Supplier<FilePanel> rightPanelSupplier,
            Supplier<AppActionAvailabilityController> availabilityControllerSupplier,
            FeatureGate featureGate,
            FeatureGuard featureGuard,
            Supplier<List<Action>> userContextActionsSupplier,
            Supplier<List<Action>> recipeContextActionsSupplier,
            Supplier<FileOperationController> fileOperationControllerSupplier,
            DirectoryNavigationController directoryNavigationController,
            FileEntryActionsController fileEntryActionsController,
            GitController gitController,
            ArchiveController archiveController,
            SearchController searchController,
            Runnable switchPanelAction,
            Runnable newTabAction,
            Runnable closeCurrentTabAction,
            Runnable previousTabAction,
            Runnable nextTabAction,
            Runnable historyBackAction,
            Runnable historyForwardAction,
            BiConsumer<FilePanel, Component> showPanelLocationHistoryAction,
            Predicate<FilePanel> canShowPanelLocationHistory,
            Runnable addCurrentLocationToFavoritesAction,
            BooleanSupplier canAddCurrentLocationToFavorites,
            Runnable refreshPanelsAction,
            Runnable syncPassivePanelPathAction,
            Runnable swapPanelsAction,
            Runnable chooseCurrentPanelVolumeAction,
            Consumer<FilePanel> choosePanelVolumeAction,
            Predicate<FilePanel> canChoosePanelVolume,
            Runnable showCurrentPanelVolumeDetailsAction,
            Consumer<FilePanel> showPanelVolumeDetailsAction,
            Predicate<FilePanel> canShowPanelVolumeDetails,
            Runnable chooseCurrentPanelFavoritesAction,
            Consumer<FilePanel> choosePanelFavoritesAction,
            Predicate<FilePanel> canChoosePanelFavorites,
            Runnable toggleHiddenFilesAction,
            BiConsumer<FilePanel, FilePanelViewMode> applyViewModeAction
    ) {
    }
}
