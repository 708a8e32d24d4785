/*
 * Static predicates that decide whether each file command may run against one or two file panels.
 * They combine the panel's operation targets, its current location's provider capabilities, and
 * per-entry provider checks such as export and trash restore. A typical check joins a target-count
 * rule (exactly one target, at least one, or all exportable) with capability flags of the current
 * location. Most checks return false for a null panel. Git checks defer entirely to the panel, and
 * several provider queries treat a thrown exception as unavailable.
 */
package com.vd.tyrix.app.actions;

import com.vd.tyrix.app.compare.FileComparePair;
import com.vd.tyrix.app.compare.FileComparePairResolver;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.archive.ArchiveIntegrityService;
import com.vd.tyrix.operations.archive.ArchiveSupport;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.vfs.EntryCapability;
import com.vd.tyrix.vfs.EntryLocationPersistencePurpose;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;
import com.vd.tyrix.vfs.ZipEntryProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public final class FileActionAvailability {

    /**
     * One resolver instance is shared by every call to canCompareFiles.
     */
    private static final FileComparePairResolver COMPARE_PAIR_RESOLVER = new FileComparePairResolver();

    private FileActionAvailability() {
    }

    /**
     * True when the listed location supports EXTERNAL_OPEN. If the entry comes from that same
     * provider, the answer rests on that provider's check for the current location. Otherwise the
     * entry's own provider is asked for the entry's location and checked there, and an IOException
     * yields false.
     */
    public static boolean canOpenExternallySelection(FilePanel panel) {
        FileItem item = singleTarget(panel);
        if (item == null || item.entry() == null) {
            return false;
        }

        PanelLocation currentLocation = panel == null ? null : panel.getCurrentLocation();
        if (currentLocation != null && currentLocation.provider().supports(currentLocation, EntryCapability.EXTERNAL_OPEN)) {
            return true;
        }
        if (currentLocation != null && item.entry().provider() == currentLocation.provider()) {
            return item.entry().provider().supports(currentLocation, EntryCapability.EXTERNAL_OPEN);
        }

        try {
            currentLocation = item.entry().provider().locationForEntry(item.entry());
            return currentLocation != null && item.entry().provider().supports(currentLocation, EntryCapability.EXTERNAL_OPEN);
        } catch (IOException ex) {
            return false;
        }
    }

    public static boolean canPreview(FilePanel panel) {
        return singleTarget(panel) != null && hasCapability(panel, EntryCapability.PREVIEW);
    }

    /**
     * Unlike canPreview, hex preview rejects directories and items without an entry.
     */
    public static boolean canPreviewAsHex(FilePanel panel) {
        FileItem item = singleTarget(panel);
        return item != null
                && item.entry() != null
                && !item.directory()
                && hasCapability(panel, EntryCapability.PREVIEW);
    }

    /**
     * Needs both PREVIEW and MUTATE. When the entry's provider differs from the panel's, the check
     * runs against the entry's parent location instead.
     */
    public static boolean canEditFile(FilePanel panel) {
        FileItem item = singleTarget(panel);
        if (item == null || item.entry() == null || item.directory()) {
            return false;
        }

        PanelLocation currentLocation = panel == null ? null : panel.getCurrentLocation();
        if (currentLocation != null && item.entry().provider() == currentLocation.provider()) {
            return supportsAll(currentLocation, EntryCapability.PREVIEW, EntryCapability.MUTATE);
        }
        return entryProviderSupportsAll(item.entry(), EntryCapability.PREVIEW, EntryCapability.MUTATE);
    }

    public static boolean canShowDirectorySummary(FilePanel panel) {
        FileItem item = singleTarget(panel);
        return item != null && item.entry() != null && item.directory();
    }

    public static boolean canFindDuplicates(FilePanel panel) {
        return hasCapability(panel, EntryCapability.SEARCH);
    }

    /**
     * The resolver chooses two items from the panels, and both must be exportable. With no pair,
     * the answer is false.
     */
    public static boolean canCompareFiles(FilePanel activePanel, FilePanel passivePanel) {
        FileComparePair pair = COMPARE_PAIR_RESOLVER.resolve(activePanel, passivePanel);
        return pair != null
                && canExport(pair.first())
                && canExport(pair.second());
    }

    /**
     * Requires MUTATE on the current location, and every target must be an exportable
     * non-directory. An empty target list gives false.
     */
    public static boolean canGenerateChecksum(FilePanel panel) {
        if (!hasCapability(panel, EntryCapability.MUTATE)) {
            return false;
        }
        List<FileItem> targets = panel.getOperationTargetItems();
        return !targets.isEmpty()
                && targets.stream().allMatch(item -> item != null && !item.directory() && canExport(item));
    }

    /**
     * Verifying needs a single exportable file but no MUTATE capability.
     */
    public static boolean canVerifyChecksum(FilePanel panel) {
        FileItem item = singleTarget(panel);
        return item != null && !item.directory() && canExport(item);
    }

    /**
     * True in three cases, tried in order: the panel is already browsing the txVault provider; the
     * single target navigates into it; or the target's path is recognised by locationForVault.
     */
    public static boolean canShowTxVaultStatus(FilePanel panel) {
        if (panel == null) {
            return false;
        }
        PanelLocation currentLocation = panel.getCurrentLocation();
        if (currentLocation != null && currentLocation.provider() == EntryProviders.txVault()) {
            return true;
        }
        FileItem item = singleTarget(panel);
        if (item == null) {
            return false;
        }
        PanelLocation target = item.navigationTarget();
        if (target != null && target.provider() == EntryProviders.txVault()) {
            return true;
        }
        Path path = item.path();
        return path != null && EntryProviders.txVault().locationForVault(path) != null;
    }

    public static boolean canCopyToClipboard(FilePanel panel) {
        return hasExportableOperationTarget(panel);
    }

    /**
     * Same as copying to the clipboard, plus MUTATE on the source location.
     */
    public static boolean canCutToClipboard(FilePanel panel) {
        return hasExportableOperationTarget(panel) && hasCapability(panel, EntryCapability.MUTATE);
    }

    /**
     * The clipboard state comes from the caller. Here only the destination's MUTATE capability is
     * checked.
     */
    public static boolean canPaste(FilePanel panel, boolean clipboardHasContents) {
        return clipboardHasContents && hasCapability(panel, EntryCapability.MUTATE);
    }

    /**
     * All targets of the active panel must be exportable, and the passive panel's location must
     * accept changes.
     */
    public static boolean canCopy(FilePanel activePanel, FilePanel passivePanel) {
        return hasExportableOperationTarget(activePanel)
                && hasCapability(passivePanel, EntryCapability.MUTATE);
    }

    public static boolean canDuplicateInPlace(FilePanel panel) {
        return hasExportableOperationTarget(panel)
                && hasCapability(panel, EntryCapability.MUTATE);
    }

    /**
     * Unlike copy, move also needs MUTATE on the active panel's location.
     */
    public static boolean canMove(FilePanel activePanel, FilePanel passivePanel) {
        return hasExportableOperationTarget(activePanel)
                && hasCapability(activePanel, EntryCapability.MUTATE)
                && hasCapability(passivePanel, EntryCapability.MUTATE);
    }

    /**
     * Deletion depends on the DELETE capability and does not require targets to be exportable.
     */
    public static boolean canDelete(FilePanel panel) {
        return hasOperationTarget(panel) && hasCapability(panel, EntryCapability.DELETE);
    }

    /**
     * Each target is checked against its own entry's provider, so one non-restorable item disables
     * the action. An empty selection also gives false.
     */
    public static boolean canRestoreFromTrash(FilePanel panel) {
        if (panel == null) {
            return false;
        }
        List<FileItem> targets = panel.getOperationTargetItems();
        return !targets.isEmpty() && targets.stream().allMatch(FileActionAvailability::canRestoreFromTrash);
    }

    public static boolean canRename(FilePanel panel) {
        return singleTarget(panel) != null && hasCapability(panel, EntryCapability.MUTATE);
    }

    public static boolean canBatchRename(FilePanel panel) {
        return hasOperationTarget(panel) && hasCapability(panel, EntryCapability.MUTATE);
    }

    /**
     * Uses exactly the batch-rename rules.
     */
    public static boolean canNormalizeFilenames(FilePanel panel) {
        return canBatchRename(panel);
    }

    /**
     * No capability is needed; one target with an entry is enough (anyMatch, not allMatch).
     */
    public static boolean canAuditFilenamePortability(FilePanel panel) {
        List<FileItem> targets = panel == null ? List.of() : panel.getOperationTargetItems();
        return !targets.isEmpty()
                && targets.stream().anyMatch(item -> item != null && item.entry() != null);
    }

    /**
     * Same rules as canGenerateChecksum: MUTATE plus exportable, non-directory targets.
     */
    public static boolean canConvertTextFiles(FilePanel panel) {
        if (!hasCapability(panel, EntryCapability.MUTATE)) {
            return false;
        }
        List<FileItem> targets = panel == null ? List.of() : panel.getOperationTargetItems();
        return !targets.isEmpty()
                && targets.stream().allMatch(item -> item != null && !item.directory() && canExport(item));
    }

    public static boolean canEditAttributes(FilePanel panel) {
        return singleTarget(panel) != null && hasCapability(panel, EntryCapability.EDIT_ATTRIBUTES);
    }

    public static boolean canModifyTimestamps(FilePanel panel) {
        return hasOperationTarget(panel) && hasCapability(panel, EntryCapability.EDIT_ATTRIBUTES);
    }

    public static boolean canCreateFolder(FilePanel panel) {
        return hasCapability(panel, EntryCapability.MUTATE);
    }

    public static boolean canCreateFile(FilePanel panel) {
        return hasCapability(panel, EntryCapability.MUTATE);
    }

    public static boolean canSearch(FilePanel panel) {
        return hasCapability(panel, EntryCapability.SEARCH);
    }

    public static boolean canOpenTerminal(FilePanel panel) {
        return hasCapability(panel, EntryCapability.OPEN_TERMINAL);
    }

    /**
     * Only requires a current location; no capability is checked.
     */
    public static boolean canRefresh(FilePanel panel) {
        return panel != null && panel.getCurrentLocation() != null;
    }

    /**
     * The Git checks from here on each delegate to the panel, with a null panel giving false.
     */
    public static boolean canGitStatus(FilePanel panel) {
        return panel != null && panel.canShowGitRepositoryStatus();
    }

    public static boolean canGitClone(FilePanel panel) {
        return panel != null && panel.canCloneGitRepository();
    }

    public static boolean canGitInit(FilePanel panel) {
        return panel != null && panel.canInitGitRepository();
    }

    public static boolean canGitRemotes(FilePanel panel) {
        return panel != null && panel.canManageGitRemotes();
    }

    public static boolean canGitStashes(FilePanel panel) {
        return panel != null && panel.canManageGitStashes();
    }

    public static boolean canGitTags(FilePanel panel) {
        return panel != null && panel.canManageGitTags();
    }

    public static boolean canGitHistory(FilePanel panel) {
        return panel != null && panel.canShowGitHistory();
    }

    public static boolean canGitFileHistory(FilePanel panel) {
        return panel != null && panel.canShowGitFileHistory();
    }

    public static boolean canGitBlame(FilePanel panel) {
        return panel != null && panel.canShowGitBlame();
    }

    public static boolean canGitBranches(FilePanel panel) {
        return panel != null && panel.canManageGitBranches();
    }

    public static boolean canGitCommit(FilePanel panel) {
        return panel != null && panel.canCommitGitRepository();
    }

    public static boolean canGitAmend(FilePanel panel) {
        return panel != null && panel.canAmendGitRepository();
    }

    public static boolean canGitUndoLastCommit(FilePanel panel) {
        return panel != null && panel.canUndoLastGitCommit();
    }

    public static boolean canGitCompareRefs(FilePanel panel) {
        return panel != null && panel.canCompareGitRefs();
    }

    public static boolean canGitResetBranch(FilePanel panel) {
        return panel != null && panel.canResetGitBranch();
    }

    public static boolean canGitFetch(FilePanel panel) {
        return panel != null && panel.canFetchGitRepository();
    }

    public static boolean canGitPull(FilePanel panel) {
        return panel != null && panel.canPullGitRepository();
    }

    public static boolean canGitPush(FilePanel panel) {
        return panel != null && panel.canPushGitRepository();
    }

    public static boolean canGitActiveOperation(FilePanel panel) {
        return panel != null && panel.hasActiveGitOperation();
    }

    /**
     * Favorites, go-to-location and connect only require a panel to exist.
     */
    public static boolean canOpenFavorites(FilePanel panel) {
        return panel != null;
    }

    /**
     * Requires a non-blank display path. The provider must also agree to persist the location as a
     * user-saved reference; a RuntimeException from the provider counts as false.
     */
    public static boolean canFavoriteLocation(FilePanel panel) {
        PanelLocation location = panel == null ? null : panel.getCurrentLocation();
        if (location == null || location.displayPath() == null || location.displayPath().isBlank()) {
            return false;
        }
        try {
            return location.provider().persistsLocation(location, EntryLocationPersistencePurpose.USER_SAVED_REFERENCE);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public static boolean canGoToLocation(FilePanel panel) {
        return panel != null;
    }

    public static boolean canConnectRemote(FilePanel panel) {
        return panel != null;
    }

    /**
     * True only when the current provider id equals one of six ids: ftp, ftps, sftp, smb, webDav
     * or s3. Objects.equals lets a null id simply fail every comparison.
     */
    public static boolean canDisconnectRemote(FilePanel panel) {
        PanelLocation location = panel == null ? null : panel.getCurrentLocation();
        if (location == null) {
            return false;
        }
        String providerId = location.providerId();
        return Objects.equals(providerId, EntryProviders.ftp().id())
                || Objects.equals(providerId, EntryProviders.ftps().id())
                || Objects.equals(providerId, EntryProviders.sftp().id())
                || Objects.equals(providerId, EntryProviders.smb().id())
                || Objects.equals(providerId, EntryProviders.webDav().id())
                || Objects.equals(providerId, EntryProviders.s3().id());
    }

    /**
     * Available exactly when disconnecting is.
     */
    public static boolean canShowRemoteSessionLog(FilePanel panel) {
        return canDisconnectRemote(panel);
    }

    /**
     * Depends only on local target paths, as filtered by localOperationTargetPaths.
     */
    public static boolean canCompressSelection(FilePanel panel) {
        return !localOperationTargetPaths(panel).isEmpty();
    }

    /**
     * Either a single local archive file is selected, or the panel is inside a zip with entries
     * selected.
     */
    public static boolean canExtractTo(FilePanel panel) {
        return singleLocalArchiveTarget(panel) != null || hasZipEntrySelection(panel);
    }

    /**
     * The archive type is judged from the file name alone, and the item must also be exportable.
     */
    public static boolean canTestArchive(FilePanel panel) {
        FileItem item = singleTarget(panel);
        return item != null
                && item.entry() != null
                && !item.directory()
                && ArchiveIntegrityService.isSupportedArchiveName(item.fileName())
                && canExport(item);
    }

    /**
     * Only the active panel needs a location; the passive one may have none.
     */
    public static boolean canSyncPassivePanelPath(FilePanel activePanel, FilePanel passivePanel) {
        return activePanel != null
                && passivePanel != null
                && activePanel.getCurrentLocation() != null;
    }

    /**
     * Both panels must show a location.
     */
    public static boolean canCompareDirectories(FilePanel leftPanel, FilePanel rightPanel) {
        return leftPanel != null
                && rightPanel != null
                && leftPanel.getCurrentLocation() != null
                && rightPanel.getCurrentLocation() != null;
    }

    /**
     * Same condition as canCompareDirectories.
     */
    public static boolean canSwapPanels(FilePanel leftPanel, FilePanel rightPanel) {
        return leftPanel != null
                && rightPanel != null
                && leftPanel.getCurrentLocation() != null
                && rightPanel.getCurrentLocation() != null;
    }

    private static boolean hasOperationTarget(FilePanel panel) {
        return panel != null && !panel.getOperationTargetItems().isEmpty();
    }

    /**
     * Every target must be exportable, so a single non-exportable item disables the action.
     */
    private static boolean hasExportableOperationTarget(FilePanel panel) {
        if (panel == null) {
            return false;
        }
        List<FileItem> targets = panel.getOperationTargetItems();
        return !targets.isEmpty() && targets.stream().allMatch(FileActionAvailability::canExport);
    }

    /**
     * Decided by the entry's own provider. An item without an entry is never exportable.
     */
    private static boolean canExport(FileItem item) {
        return item != null
                && item.entry() != null
                && item.entry().provider().canExport(item.entry());
    }

    /**
     * The capability is read from the panel's current location.
     */
    private static boolean hasCapability(FilePanel panel, EntryCapability capability) {
        return panel != null && panel.currentLocationHas(capability);
    }

    /**
     * Checks the capabilities at the entry's parent location. A failure while resolving the
     * parent, checked or runtime, gives false.
     */
    private static boolean entryProviderSupportsAll(EntryRef entry, EntryCapability... capabilities) {
        if (entry == null || entry.provider() == null) {
            return false;
        }
        try {
            return supportsAll(entry.provider().parentOf(entry), capabilities);
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    /**
     * Every listed capability must be supported, and a null one fails. An empty capabilities array
     * passes the loop and returns true.
     */
    private static boolean supportsAll(PanelLocation location, EntryCapability... capabilities) {
        if (location == null || location.provider() == null || capabilities == null) {
            return false;
        }
        for (EntryCapability capability : capabilities) {
            if (capability == null || !location.provider().supports(location, capability)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Exactly one target is required; zero or several give null.
     */
    private static FileItem singleTarget(FilePanel panel) {
        if (panel == null) {
            return null;
        }
        List<FileItem> items = panel.getOperationTargetItems();
        return items.size() == 1 ? items.get(0) : null;
    }

    /**
     * Mismatched list sizes give an empty result. Otherwise null paths are dropped; for example,
     * three items with paths [a, null, c] yield [a, c].
     */
    private static List<Path> localOperationTargetPaths(FilePanel panel) {
        if (panel == null) {
            return List.of();
        }
        List<FileItem> items = panel.getOperationTargetItems();
        List<Path> paths = panel.getOperationTargetPaths();
        if (items.isEmpty() || paths.isEmpty() || items.size() != paths.size()) {
            return List.of();
        }
        return paths.stream().filter(Objects::nonNull).toList();
    }

    /**
     * Returns the path only for a single non-directory target that ArchiveSupport recognises as an
     * archive.
     */
    private static Path singleLocalArchiveTarget(FilePanel panel) {
        FileItem item = singleTarget(panel);
        if (item == null || item.path() == null || item.directory()) {
            return null;
        }
        return ArchiveSupport.isSupportedArchive(item.path()) ? item.path() : null;
    }

    /**
     * Every target must be an entry of the shared zip provider with an archive path that is
     * neither null nor "/". An empty selection gives false.
     */
    private static boolean hasZipEntrySelection(FilePanel panel) {
        if (panel == null) {
            return false;
        }
        PanelLocation currentLocation = panel.getCurrentLocation();
        if (currentLocation == null || currentLocation.provider() != EntryProviders.zip()) {
            return false;
        }
        ZipEntryProvider zipProvider = EntryProviders.zip();
        List<FileItem> items = panel.getOperationTargetItems();
        return !items.isEmpty()
                && items.stream().map(FileItem::entry).allMatch(entry -> entry != null
                && entry.provider() == zipProvider
                && zipProvider.archiveEntryPath(entry) != null
                && !"/".equals(zipProvider.archiveEntryPath(entry)));
    }

    /**
     * Per-item check used by the panel-level canRestoreFromTrash; restorability is decided by the
     * entry's provider.
     */
    private static boolean canRestoreFromTrash(FileItem item) {
        return item != null
                && item.entry() != null
                && item.entry().provider().canRestoreFromTrash(item.entry());
    }
}
