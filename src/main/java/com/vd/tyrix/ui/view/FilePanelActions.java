/*
 * Declares the file-panel commands as default methods, so an implementor overrides only the ones
 * it supports. Most commands pair a void action with a can query. The queries default to false and
 * the actions to doing nothing, so an unimplemented command reports itself unavailable and is
 * harmless if invoked anyway. The ForPanel variants for volumes, volume details and favorites fall
 * back to their current-panel counterparts until overridden.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Component;
import java.nio.file.Path;
import java.util.List;

import javax.swing.Action;

/**
 * Every method has a default, so any implementor can be queried or invoked for any command. A
 * default action gives no sign that nothing happened, so the matching can method is the only way
 * to tell whether a command is live.
 */
public interface FilePanelActions {

    /**
     * Has no action counterpart in this interface; the selection is reported as not openable
     * externally unless an implementor overrides this.
     */
    default boolean canOpenExternallySelection() {
        return false;
    }

    /**
     * Has no can counterpart, so whether panel switching is available cannot be queried through
     * this interface; the default does nothing.
     */
    default void switchPanel() {
    }

    default void newTab() {
    }

    default boolean canNewTab() {
        return false;
    }

    default void closeTab() {
    }

    default boolean canCloseTab() {
        return false;
    }

    default void closeHiddenTabs() {
    }

    default boolean canCloseHiddenTabs() {
        return false;
    }

    default void previousTab() {
    }

    default boolean canPreviousTab() {
        return false;
    }

    default void nextTab() {
    }

    default boolean canNextTab() {
        return false;
    }

    default void historyBack() {
    }

    default boolean canHistoryBack() {
        return false;
    }

    default void historyForward() {
    }

    default boolean canHistoryForward() {
        return false;
    }

    /**
     * Unlike the volume and favorites ForPanel methods below, this pair does not fall back to a
     * current-panel method; it stays a no-op reporting false until overridden.
     */
    default void showLocationHistoryForPanel(FilePanel panel, Component invoker) {
    }

    default boolean canShowLocationHistoryForPanel(FilePanel panel) {
        return false;
    }

    default void addCurrentLocationToFavorites() {
    }

    default boolean canAddCurrentLocationToFavorites() {
        return false;
    }

    default void syncPassivePanelPath() {
    }

    default boolean canSyncPassivePanelPath() {
        return false;
    }

    default void swapPanels() {
    }

    default boolean canSwapPanels() {
        return false;
    }

    default void chooseCurrentPanelVolume() {
    }

    default boolean canChooseCurrentPanelVolume() {
        return false;
    }

    /**
     * Ignores the panel and delegates to the current-panel command. An implementor that only
     * overrides chooseCurrentPanelVolume still gets a working per-panel entry, but it acts on the
     * current panel rather than the one passed.
     */
    default void chooseVolumeForPanel(FilePanel panel) {
        chooseCurrentPanelVolume();
    }

    /**
     * Availability follows canChooseCurrentPanelVolume, so it stays consistent with
     * chooseVolumeForPanel unless only one of them is overridden.
     */
    default boolean canChooseVolumeForPanel(FilePanel panel) {
        return canChooseCurrentPanelVolume();
    }

    default void showCurrentPanelVolumeDetails() {
    }

    default boolean canShowCurrentPanelVolumeDetails() {
        return false;
    }

    /**
     * Same fallback as the volume pair: the panel argument is dropped and the current panel's
     * details are shown.
     */
    default void showVolumeDetailsForPanel(FilePanel panel) {
        showCurrentPanelVolumeDetails();
    }

    default boolean canShowVolumeDetailsForPanel(FilePanel panel) {
        return canShowCurrentPanelVolumeDetails();
    }

    default void chooseCurrentPanelFavorites() {
    }

    default boolean canChooseCurrentPanelFavorites() {
        return false;
    }

    /**
     * Same fallback pattern; override this together with canChooseFavoritesForPanel to keep action
     * and availability in step for a specific panel.
     */
    default void chooseFavoritesForPanel(FilePanel panel) {
        chooseCurrentPanelFavorites();
    }

    default boolean canChooseFavoritesForPanel(FilePanel panel) {
        return canChooseCurrentPanelFavorites();
    }

    /**
     * No can counterpart, unlike delete, so permanent deletion cannot be reported as unavailable;
     * the default does nothing.
     */
    default void permanentDelete() {
    }

    /**
     * Both open methods are no-ops by default, and a null path or entry is not checked here.
     */
    default void openPath(Path path) {
    }

    default void openEntry(FileItem entry) {
    }

    default void openTerminalHere() {
    }

    default boolean canOpenTerminalHere() {
        return false;
    }

    default void search() {
    }

    default boolean canSearch() {
        return false;
    }

    default void connectRemote() {
    }

    default boolean canConnectRemote() {
        return false;
    }

    default void disconnectRemote() {
    }

    default boolean canDisconnectRemote() {
        return false;
    }

    default void showRemoteSessionLog() {
    }

    default boolean canShowRemoteSessionLog() {
        return false;
    }

    default void gitHistory() {
    }

    default boolean canGitHistory() {
        return false;
    }

    default void gitFileHistory() {
    }

    default boolean canGitFileHistory() {
        return false;
    }

    default void gitBlame() {
    }

    default boolean canGitBlame() {
        return false;
    }

    default void gitStatus() {
    }

    default boolean canGitStatus() {
        return false;
    }

    default void gitRemotes() {
    }

    default boolean canGitRemotes() {
        return false;
    }

    default void gitStashes() {
    }

    default boolean canGitStashes() {
        return false;
    }

    default void gitTags() {
    }

    default boolean canGitTags() {
        return false;
    }

    default void gitBranches() {
    }

    default boolean canGitBranches() {
        return false;
    }

    default void gitCommit() {
    }

    default boolean canGitCommit() {
        return false;
    }

    default void gitFetch() {
    }

    default boolean canGitFetch() {
        return false;
    }

    default void gitPull() {
    }

    default boolean canGitPull() {
        return false;
    }

    default void gitPush() {
    }

    default boolean canGitPush() {
        return false;
    }

    /**
     * Refreshing has no can method and defaults to nothing.
     */
    default void refreshPanel() {
    }

    default void copy() {
    }

    default boolean canCopy() {
        return false;
    }

    default void duplicateInPlace() {
    }

    default boolean canDuplicateInPlace() {
        return false;
    }

    default void copyToClipboard() {
    }

    default boolean canCopyToClipboard() {
        return false;
    }

    default void copyNameAndPathToClipboard() {
    }

    default boolean canCopyNameAndPathToClipboard() {
        return false;
    }

    default void cutToClipboard() {
    }

    default boolean canCutToClipboard() {
        return false;
    }

    default void paste() {
    }

    default boolean canPaste() {
        return false;
    }

    /**
     * Receives a drag-and-drop result: the entries dragged from the source location, the target,
     * and whether to move rather than copy. There is no availability query, so an implementor
     * without an override silently discards drops.
     */
    default void performDrop(
            PanelLocation sourceLocation,
            List<FileItem> draggedEntries,
            PanelLocation targetLocation,
            boolean move) {
    }

    default void move() {
    }

    default boolean canMove() {
        return false;
    }

    default void delete() {
    }

    default boolean canDelete() {
        return false;
    }

    default void restoreFromTrash() {
    }

    default boolean canRestoreFromTrash() {
        return false;
    }

    default void rename() {
    }

    default boolean canRename() {
        return false;
    }

    default void batchRename() {
    }

    default boolean canBatchRename() {
        return false;
    }

    default void normalizeFilenames() {
    }

    default boolean canNormalizeFilenames() {
        return false;
    }

    default void auditFilenamePortability() {
    }

    default boolean canAuditFilenamePortability() {
        return false;
    }

    default void convertTextFiles() {
    }

    default boolean canConvertTextFiles() {
        return false;
    }

    default void editAttributes() {
    }

    default boolean canEditAttributes() {
        return false;
    }

    default void modifyTimestamps() {
    }

    default boolean canModifyTimestamps() {
        return false;
    }

    default void editFile() {
    }

    default boolean canEditFile() {
        return false;
    }

    default void preview() {
    }

    default boolean canPreview() {
        return false;
    }

    default void previewAsHex() {
    }

    default boolean canPreviewAsHex() {
        return false;
    }

    default void compareFiles() {
    }

    default boolean canCompareFiles() {
        return false;
    }

    default void showDirectorySummary() {
    }

    default boolean canShowDirectorySummary() {
        return false;
    }

    default void findDuplicates() {
    }

    default boolean canFindDuplicates() {
        return false;
    }

    /**
     * Returns an immutable empty list by default, so callers building menus can iterate without a
     * null check; adding to the returned list throws UnsupportedOperationException.
     */
    default java.util.List<Action> userContextActions() {
        return java.util.List.of();
    }

    /**
     * Same immutable empty default as userContextActions.
     */
    default java.util.List<Action> recipeContextActions() {
        return java.util.List.of();
    }

    default void generateChecksum() {
    }

    default boolean canGenerateChecksum() {
        return false;
    }

    default void verifyChecksum() {
    }

    default boolean canVerifyChecksum() {
        return false;
    }

    default void createFolder() {
    }

    default boolean canCreateFolder() {
        return false;
    }

    default void createFile() {
    }

    default boolean canCreateFile() {
        return false;
    }

    default void compressSelection() {
    }

    default boolean canCompressSelection() {
        return false;
    }

    default void extractTo() {
    }

    default boolean canExtractTo() {
        return false;
    }

    default void testArchive() {
    }

    default boolean canTestArchive() {
        return false;
    }

    /**
     * Wildcard selection and hidden-file toggling have no can method; all three default to doing
     * nothing.
     */
    default void selectByWildcard() {
    }

    default void unselectByWildcard() {
    }

    default void toggleHiddenFiles() {
    }

    /**
     * The only default with behaviour of its own: it forwards the view mode to the given panel, so
     * it works without any override.
     */
    default void applyViewMode(FilePanel panel, FilePanelViewMode viewMode) {
        // A null panel is ignored rather than raising a NullPointerException; a null viewMode is
        // passed through unchecked.
        if (panel != null) {
            panel.applyViewMode(viewMode);
        }
    }
}
