/*
 * Computes, on each `refresh` call, the enabled state of the application's actions. It works from
 * a fresh snapshot of the active, passive, left and right file panels, their tab hosts, favorites,
 * terminal and editor state, and a feature gate. Every input arrives as a supplier, so the
 * controller keeps no panel state of its own. The public constructors take fewer and fewer inputs,
 * fill the omitted ones with fixed defaults, and funnel into one private constructor that also
 * replaces nulls. Gated actions pass through `setFeatureEnabled`, which disables a denied action
 * and swaps in a localized feature-required tooltip. It keeps the original tooltip in a client
 * property so a later refresh can put it back.
 */
package com.vd.tyrix.app.actions;

import com.vd.tyrix.app.features.FeatureGate;
import com.vd.tyrix.app.features.FeatureId;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.function.Supplier;

import javax.swing.Action;

/**
 * Updates {@link AppActions}' enabled state from the current panels, hosts
 * and feature gate. Needs a clipboard-content supplier because paste
 * enablement depends on whether anything has been copied/cut.
 */
public final class AppActionAvailabilityController {
    /**
     * Shared default for any omitted or null boolean input; an action driven by it is disabled on
     * every refresh.
     */
    private static final Supplier<Boolean> FALSE_SUPPLIER = () -> false;
    /**
     * Used only by the narrowest constructor as the SSH terminal window input, so in that setup
     * the window action is enabled as far as the feature gate allows.
     */
    private static final Supplier<Boolean> TRUE_SUPPLIER = () -> true;
    /**
     * Host supplier that yields null. It serves as the right host in the narrower constructors and
     * replaces any null host supplier; `canCloseHiddenTabs` treats a null host as having nothing
     * to close.
     */
    private static final Supplier<PanelHost> NO_HOST_SUPPLIER = () -> null;

    /**
     * These panel suppliers, the active host supplier and the clipboard supplier are stored as
     * given, without null replacement. `refresh` and `canPasteIntoActivePanel` call `get()` on
     * them directly, so they must be non-null.
     */
    private final Supplier<FilePanel> activePanelSupplier;
    private final Supplier<FilePanel> passivePanelSupplier;
    private final Supplier<PanelHost> activeHostSupplier;
    /**
     * The left and right hosts feed only the hidden-tab check in `refresh`; a null supplier
     * becomes `NO_HOST_SUPPLIER` in the private constructor.
     */
    private final Supplier<PanelHost> leftHostSupplier;
    private final Supplier<PanelHost> rightHostSupplier;
    private final Supplier<FilePanel> leftPanelSupplier;
    private final Supplier<FilePanel> rightPanelSupplier;
    private final Supplier<Boolean> clipboardHasContentsSupplier;
    /**
     * Never null after construction, since null becomes `FALSE_SUPPLIER`, which leaves the
     * matching favorites action disabled.
     */
    private final Supplier<Boolean> canAddCurrentLocationToFavoritesSupplier;
    private final Supplier<Boolean> canRemoveCurrentLocationFromFavoritesSupplier;
    /**
     * Grouped suppliers for terminal, SSH terminal and editor actions. Each record replaces its
     * own null members with `FALSE_SUPPLIER`, and a null record becomes its `disabled()` variant.
     */
    private final TerminalAvailability terminalAvailability;
    private final SshTerminalAvailability sshTerminalAvailability;
    private final EditorAvailability editorAvailability;
    /**
     * Answers two questions: whether a feature may be used and whether a panel's current location
     * may be used. Null falls back to `FeatureGate.unrestricted()`.
     */
    private final FeatureGate featureGate;
    /**
     * Not null-checked anywhere; `refresh` dereferences it for every action it touches.
     */
    private final AppActions appActions;

    /**
     * Narrowest form: the add-to-favorites check is derived from the active panel, removal stays
     * disabled, and the SSH window input is `TRUE_SUPPLIER`. It is reached through the
     * ten-argument constructor, so the SSH tab actions stay off.
     */
    public AppActionAvailabilityController(
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            Supplier<PanelHost> activeHostSupplier,
            Supplier<FilePanel> leftPanelSupplier,
            Supplier<FilePanel> rightPanelSupplier,
            Supplier<Boolean> clipboardHasContentsSupplier,
            AppActions appActions) {
        // The lambda re-checks `activePanelSupplier` for null itself, because it runs later inside
        // `refresh`, not here. `FALSE_SUPPLIER` and `TRUE_SUPPLIER` land in the remove-favorites
        // and SSH-window slots of the ten-argument overload.
        this(
                activePanelSupplier,
                passivePanelSupplier,
                activeHostSupplier,
                leftPanelSupplier,
                rightPanelSupplier,
                clipboardHasContentsSupplier,
                () -> activePanelSupplier != null
                        && FileActionAvailability.canFavoriteLocation(activePanelSupplier.get()),
                FALSE_SUPPLIER,
                TRUE_SUPPLIER,
                appActions);
    }

    /**
     * Without separate left and right host inputs, the active host is passed as the left host and
     * `NO_HOST_SUPPLIER` as the right, so `closeHiddenTabs` reflects only the active host.
     * Terminal, SSH terminal and editor actions are all disabled here, and no feature is
     * restricted.
     */
    public AppActionAvailabilityController(
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            Supplier<PanelHost> activeHostSupplier,
            Supplier<FilePanel> leftPanelSupplier,
            Supplier<FilePanel> rightPanelSupplier,
            Supplier<Boolean> clipboardHasContentsSupplier,
            Supplier<Boolean> canAddCurrentLocationToFavoritesSupplier,
            Supplier<Boolean> canRemoveCurrentLocationFromFavoritesSupplier,
            AppActions appActions) {
        this(
                activePanelSupplier,
                passivePanelSupplier,
                activeHostSupplier,
                activeHostSupplier,
                NO_HOST_SUPPLIER,
                leftPanelSupplier,
                rightPanelSupplier,
                clipboardHasContentsSupplier,
                canAddCurrentLocationToFavoritesSupplier,
                canRemoveCurrentLocationFromFavoritesSupplier,
                TerminalAvailability.disabled(),
                SshTerminalAvailability.disabled(),
                EditorAvailability.disabled(),
                FeatureGate.unrestricted(),
                appActions);
    }

    /**
     * Same wiring as the nine-argument form except that the SSH terminal window follows the given
     * supplier. `windowOnly` keeps new-tab, reconnect and close actions disabled.
     */
    public AppActionAvailabilityController(
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            Supplier<PanelHost> activeHostSupplier,
            Supplier<FilePanel> leftPanelSupplier,
            Supplier<FilePanel> rightPanelSupplier,
            Supplier<Boolean> clipboardHasContentsSupplier,
            Supplier<Boolean> canAddCurrentLocationToFavoritesSupplier,
            Supplier<Boolean> canRemoveCurrentLocationFromFavoritesSupplier,
            Supplier<Boolean> canShowSshTerminalWindowSupplier,
            AppActions appActions) {
        this(
                activePanelSupplier,
                passivePanelSupplier,
                activeHostSupplier,
                activeHostSupplier,
                NO_HOST_SUPPLIER,
                leftPanelSupplier,
                rightPanelSupplier,
                clipboardHasContentsSupplier,
                canAddCurrentLocationToFavoritesSupplier,
                canRemoveCurrentLocationFromFavoritesSupplier,
                TerminalAvailability.disabled(),
                SshTerminalAvailability.windowOnly(canShowSshTerminalWindowSupplier),
                EditorAvailability.disabled(),
                FeatureGate.unrestricted(),
                appActions);
    }

    /**
     * Takes the full terminal and SSH inputs but only the editor window, save and close inputs.
     * `closeActions` fills save-as, clipboard, undo/redo, find, replace and go-to-line with
     * `FALSE_SUPPLIER`.
     */
    public AppActionAvailabilityController(
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            Supplier<PanelHost> activeHostSupplier,
            Supplier<PanelHost> leftHostSupplier,
            Supplier<PanelHost> rightHostSupplier,
            Supplier<FilePanel> leftPanelSupplier,
            Supplier<FilePanel> rightPanelSupplier,
            Supplier<Boolean> clipboardHasContentsSupplier,
            Supplier<Boolean> canAddCurrentLocationToFavoritesSupplier,
            Supplier<Boolean> canRemoveCurrentLocationFromFavoritesSupplier,
            Supplier<Boolean> canShowTerminalWindowSupplier,
            Supplier<Boolean> canTerminalNewTabSupplier,
            Supplier<Boolean> canTerminalCloseTabSupplier,
            Supplier<Boolean> canTerminalCloseAllTabsSupplier,
            Supplier<Boolean> canShowSshTerminalWindowSupplier,
            Supplier<Boolean> canSshNewTabSupplier,
            Supplier<Boolean> canSshReconnectTabSupplier,
            Supplier<Boolean> canSshCloseTabSupplier,
            Supplier<Boolean> canSshCloseAllTabsSupplier,
            Supplier<Boolean> canShowEditorWindowSupplier,
            Supplier<Boolean> canEditorSaveSupplier,
            Supplier<Boolean> canEditorCloseTabSupplier,
            Supplier<Boolean> canEditorCloseOtherTabsSupplier,
            Supplier<Boolean> canEditorCloseAllTabsSupplier,
            AppActions appActions) {
        this(
                activePanelSupplier,
                passivePanelSupplier,
                activeHostSupplier,
                leftHostSupplier,
                rightHostSupplier,
                leftPanelSupplier,
                rightPanelSupplier,
                clipboardHasContentsSupplier,
                canAddCurrentLocationToFavoritesSupplier,
                canRemoveCurrentLocationFromFavoritesSupplier,
                new TerminalAvailability(
                        canShowTerminalWindowSupplier,
                        canTerminalNewTabSupplier,
                        canTerminalCloseTabSupplier,
                        canTerminalCloseAllTabsSupplier),
                new SshTerminalAvailability(
                        canShowSshTerminalWindowSupplier,
                        canSshNewTabSupplier,
                        canSshReconnectTabSupplier,
                        canSshCloseTabSupplier,
                        canSshCloseAllTabsSupplier),
                EditorAvailability.closeActions(
                        canShowEditorWindowSupplier,
                        canEditorSaveSupplier,
                        canEditorCloseTabSupplier,
                        canEditorCloseOtherTabsSupplier,
                        canEditorCloseAllTabsSupplier),
                FeatureGate.unrestricted(),
                appActions);
    }

    /**
     * Takes every editor input but no feature gate, and forwards to the overload below with
     * `FeatureGate.unrestricted()`.
     */
    public AppActionAvailabilityController(
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            Supplier<PanelHost> activeHostSupplier,
            Supplier<PanelHost> leftHostSupplier,
            Supplier<PanelHost> rightHostSupplier,
            Supplier<FilePanel> leftPanelSupplier,
            Supplier<FilePanel> rightPanelSupplier,
            Supplier<Boolean> clipboardHasContentsSupplier,
            Supplier<Boolean> canAddCurrentLocationToFavoritesSupplier,
            Supplier<Boolean> canRemoveCurrentLocationFromFavoritesSupplier,
            Supplier<Boolean> canShowTerminalWindowSupplier,
            Supplier<Boolean> canTerminalNewTabSupplier,
            Supplier<Boolean> canTerminalCloseTabSupplier,
            Supplier<Boolean> canTerminalCloseAllTabsSupplier,
            Supplier<Boolean> canShowSshTerminalWindowSupplier,
            Supplier<Boolean> canSshNewTabSupplier,
            Supplier<Boolean> canSshReconnectTabSupplier,
            Supplier<Boolean> canSshCloseTabSupplier,
            Supplier<Boolean> canSshCloseAllTabsSupplier,
            Supplier<Boolean> canShowEditorWindowSupplier,
            Supplier<Boolean> canEditorSaveSupplier,
            Supplier<Boolean> canEditorSaveAsSupplier,
            Supplier<Boolean> canEditorCloseTabSupplier,
            Supplier<Boolean> canEditorCloseOtherTabsSupplier,
            Supplier<Boolean> canEditorCloseAllTabsSupplier,
            Supplier<Boolean> canEditorCopySupplier,
            Supplier<Boolean> canEditorCutSupplier,
            Supplier<Boolean> canEditorPasteSupplier,
            Supplier<Boolean> canEditorUndoSupplier,
            Supplier<Boolean> canEditorRedoSupplier,
            Supplier<Boolean> canEditorFindSupplier,
            Supplier<Boolean> canEditorReplaceSupplier,
            Supplier<Boolean> canEditorGoToLineSupplier,
            AppActions appActions) {
        // Arguments are forwarded in the same order as declared; the widest overload packs them
        // into the three availability records.
        this(
                activePanelSupplier,
                passivePanelSupplier,
                activeHostSupplier,
                leftHostSupplier,
                rightHostSupplier,
                leftPanelSupplier,
                rightPanelSupplier,
                clipboardHasContentsSupplier,
                canAddCurrentLocationToFavoritesSupplier,
                canRemoveCurrentLocationFromFavoritesSupplier,
                canShowTerminalWindowSupplier,
                canTerminalNewTabSupplier,
                canTerminalCloseTabSupplier,
                canTerminalCloseAllTabsSupplier,
                canShowSshTerminalWindowSupplier,
                canSshNewTabSupplier,
                canSshReconnectTabSupplier,
                canSshCloseTabSupplier,
                canSshCloseAllTabsSupplier,
                canShowEditorWindowSupplier,
                canEditorSaveSupplier,
                canEditorSaveAsSupplier,
                canEditorCloseTabSupplier,
                canEditorCloseOtherTabsSupplier,
                canEditorCloseAllTabsSupplier,
                canEditorCopySupplier,
                canEditorCutSupplier,
                canEditorPasteSupplier,
                canEditorUndoSupplier,
                canEditorRedoSupplier,
                canEditorFindSupplier,
                canEditorReplaceSupplier,
                canEditorGoToLineSupplier,
                FeatureGate.unrestricted(),
                appActions);
    }

    /**
     * Widest public form, where the caller supplies the feature gate. Null suppliers are accepted
     * here because each record's compact constructor turns them into `FALSE_SUPPLIER`.
     */
    public AppActionAvailabilityController(
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            Supplier<PanelHost> activeHostSupplier,
            Supplier<PanelHost> leftHostSupplier,
            Supplier<PanelHost> rightHostSupplier,
            Supplier<FilePanel> leftPanelSupplier,
            Supplier<FilePanel> rightPanelSupplier,
            Supplier<Boolean> clipboardHasContentsSupplier,
            Supplier<Boolean> canAddCurrentLocationToFavoritesSupplier,
            Supplier<Boolean> canRemoveCurrentLocationFromFavoritesSupplier,
            Supplier<Boolean> canShowTerminalWindowSupplier,
            Supplier<Boolean> canTerminalNewTabSupplier,
            Supplier<Boolean> canTerminalCloseTabSupplier,
            Supplier<Boolean> canTerminalCloseAllTabsSupplier,
            Supplier<Boolean> canShowSshTerminalWindowSupplier,
            Supplier<Boolean> canSshNewTabSupplier,
            Supplier<Boolean> canSshReconnectTabSupplier,
            Supplier<Boolean> canSshCloseTabSupplier,
            Supplier<Boolean> canSshCloseAllTabsSupplier,
            Supplier<Boolean> canShowEditorWindowSupplier,
            Supplier<Boolean> canEditorSaveSupplier,
            Supplier<Boolean> canEditorSaveAsSupplier,
            Supplier<Boolean> canEditorCloseTabSupplier,
            Supplier<Boolean> canEditorCloseOtherTabsSupplier,
            Supplier<Boolean> canEditorCloseAllTabsSupplier,
            Supplier<Boolean> canEditorCopySupplier,
            Supplier<Boolean> canEditorCutSupplier,
            Supplier<Boolean> canEditorPasteSupplier,
            Supplier<Boolean> canEditorUndoSupplier,
            Supplier<Boolean> canEditorRedoSupplier,
            Supplier<Boolean> canEditorFindSupplier,
            Supplier<Boolean> canEditorReplaceSupplier,
            Supplier<Boolean> canEditorGoToLineSupplier,
            FeatureGate featureGate,
            AppActions appActions) {
        // Loose suppliers are grouped into records here so the private constructor and `refresh`
        // deal with three objects instead of twenty-three booleans.
        this(
                activePanelSupplier,
                passivePanelSupplier,
                activeHostSupplier,
                leftHostSupplier,
                rightHostSupplier,
                leftPanelSupplier,
                rightPanelSupplier,
                clipboardHasContentsSupplier,
                canAddCurrentLocationToFavoritesSupplier,
                canRemoveCurrentLocationFromFavoritesSupplier,
                new TerminalAvailability(
                        canShowTerminalWindowSupplier,
                        canTerminalNewTabSupplier,
                        canTerminalCloseTabSupplier,
                        canTerminalCloseAllTabsSupplier),
                new SshTerminalAvailability(
                        canShowSshTerminalWindowSupplier,
                        canSshNewTabSupplier,
                        canSshReconnectTabSupplier,
                        canSshCloseTabSupplier,
                        canSshCloseAllTabsSupplier),
                new EditorAvailability(
                        canShowEditorWindowSupplier,
                        canEditorSaveSupplier,
                        canEditorSaveAsSupplier,
                        canEditorCloseTabSupplier,
                        canEditorCloseOtherTabsSupplier,
                        canEditorCloseAllTabsSupplier,
                        canEditorCopySupplier,
                        canEditorCutSupplier,
                        canEditorPasteSupplier,
                        canEditorUndoSupplier,
                        canEditorRedoSupplier,
                        canEditorFindSupplier,
                        canEditorReplaceSupplier,
                        canEditorGoToLineSupplier),
                featureGate,
                appActions);
    }

    /**
     * The single place where fields are assigned. Optional inputs are normalized here so `refresh`
     * can call `get()` on them without checks, while the mandatory panel, clipboard and
     * `appActions` inputs are stored unchanged.
     */
    private AppActionAvailabilityController(
            Supplier<FilePanel> activePanelSupplier,
            Supplier<FilePanel> passivePanelSupplier,
            Supplier<PanelHost> activeHostSupplier,
            Supplier<PanelHost> leftHostSupplier,
            Supplier<PanelHost> rightHostSupplier,
            Supplier<FilePanel> leftPanelSupplier,
            Supplier<FilePanel> rightPanelSupplier,
            Supplier<Boolean> clipboardHasContentsSupplier,
            Supplier<Boolean> canAddCurrentLocationToFavoritesSupplier,
            Supplier<Boolean> canRemoveCurrentLocationFromFavoritesSupplier,
            TerminalAvailability terminalAvailability,
            SshTerminalAvailability sshTerminalAvailability,
            EditorAvailability editorAvailability,
            FeatureGate featureGate,
            AppActions appActions) {
        this.activePanelSupplier = activePanelSupplier;
        this.passivePanelSupplier = passivePanelSupplier;
        this.activeHostSupplier = activeHostSupplier;
        // A null host supplier ends up yielding null hosts, which `canCloseHiddenTabs` already
        // treats as having nothing to close.
        this.leftHostSupplier = leftHostSupplier == null ? NO_HOST_SUPPLIER : leftHostSupplier;
        this.rightHostSupplier = rightHostSupplier == null ? NO_HOST_SUPPLIER : rightHostSupplier;
        this.leftPanelSupplier = leftPanelSupplier;
        this.rightPanelSupplier = rightPanelSupplier;
        this.clipboardHasContentsSupplier = clipboardHasContentsSupplier;
        this.canAddCurrentLocationToFavoritesSupplier = canAddCurrentLocationToFavoritesSupplier == null
                ? FALSE_SUPPLIER : canAddCurrentLocationToFavoritesSupplier;
        this.canRemoveCurrentLocationFromFavoritesSupplier = canRemoveCurrentLocationFromFavoritesSupplier == null
                ? FALSE_SUPPLIER : canRemoveCurrentLocationFromFavoritesSupplier;
        // Each `disabled()` variant holds `FALSE_SUPPLIER` in every slot, so a null record turns
        // all its actions off instead of failing inside `refresh`.
        this.terminalAvailability = terminalAvailability == null ? TerminalAvailability.disabled() : terminalAvailability;
        this.sshTerminalAvailability = sshTerminalAvailability == null
                ? SshTerminalAvailability.disabled() : sshTerminalAvailability;
        this.editorAvailability = editorAvailability == null ? EditorAvailability.disabled() : editorAvailability;
        this.featureGate = featureGate == null ? FeatureGate.unrestricted() : featureGate;
        this.appActions = appActions;
    }

    /** Re-evaluates every relevant action's enabled state from current panels. */
    public void refresh() {
        // Each supplier is read exactly once here, so every decision below uses one snapshot even
        // if a supplier's answer changes during the refresh. Null panels and hosts are expected
        // and handled per action.
        FilePanel activePanel = activePanelSupplier.get();
        FilePanel passivePanel = passivePanelSupplier.get();
        PanelHost activeHost = activeHostSupplier.get();
        PanelHost leftHost = leftHostSupplier.get();
        PanelHost rightHost = rightHostSupplier.get();
        FilePanel leftPanel = leftPanelSupplier.get();
        FilePanel rightPanel = rightPanelSupplier.get();

        // Two-panel operations require both the active and passive locations to pass the gate
        // before `FileActionAvailability` is asked. A null panel passes the gate check, leaving
        // that case to `FileActionAvailability`.
        appActions.copy().setEnabled(
                canUsePanelLocations(activePanel, passivePanel)
                        && FileActionAvailability.canCopy(activePanel, passivePanel));
        // Single-panel file operations follow the same pattern, with only the active panel's
        // location checked and then the operation-specific rule.
        appActions.duplicateInPlace().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canDuplicateInPlace(activePanel));
        appActions.move().setEnabled(
                canUsePanelLocations(activePanel, passivePanel)
                        && FileActionAvailability.canMove(activePanel, passivePanel));
        appActions.delete().setEnabled(
                canUsePanelLocation(activePanel) && FileActionAvailability.canDelete(activePanel));
        appActions.restoreFromTrash().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canRestoreFromTrash(activePanel));
        appActions.compress().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canCompressSelection(activePanel));
        appActions.extractTo().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canExtractTo(activePanel));
        appActions.testArchive().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canTestArchive(activePanel));
        appActions.search().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canSearch(activePanel));
        appActions.refresh().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canRefresh(activePanel));
        // Directory comparison uses the left and right panels rather than active and passive, and
        // is gated by the `COMPARE_SYNC` feature instead of the panel locations.
        setFeatureEnabled(appActions.compareDirectories(),
                FeatureId.COMPARE_SYNC,
                FileActionAvailability.canCompareDirectories(leftPanel, rightPanel));
        // Volume choosers need only an existing panel; they skip both the location gate and
        // `FileActionAvailability`.
        appActions.chooseCurrentPanelVolume().setEnabled(activePanel != null);
        appActions.showCurrentPanelVolumeDetails().setEnabled(activePanel != null);
        appActions.chooseLeftPanelVolume().setEnabled(leftPanel != null);
        appActions.chooseRightPanelVolume().setEnabled(rightPanel != null);
        // Gated by `REMOTE_PROVIDERS`; when that feature is allowed, it needs only an active
        // panel.
        setFeatureEnabled(appActions.chooseNetworkLocation(),
                FeatureId.REMOTE_PROVIDERS,
                activePanel != null);
        appActions.openTrash().setEnabled(activePanel != null);
        // Remote session actions are gated by `REMOTE_PROVIDERS` without the location check, and
        // `FileActionAvailability` receives the active panel even when it is null.
        setFeatureEnabled(appActions.connectRemote(),
                FeatureId.REMOTE_PROVIDERS,
                FileActionAvailability.canConnectRemote(activePanel));
        setFeatureEnabled(appActions.disconnectRemote(),
                FeatureId.REMOTE_PROVIDERS,
                FileActionAvailability.canDisconnectRemote(activePanel));
        setFeatureEnabled(appActions.remoteSessionLog(),
                FeatureId.REMOTE_PROVIDERS,
                FileActionAvailability.canShowRemoteSessionLog(activePanel));
        // All git actions share the `GIT` feature: when it is denied, each one is disabled and
        // shows the feature-required tooltip whatever the repository state.
        setFeatureEnabled(appActions.gitClone(),
                FeatureId.GIT,
                FileActionAvailability.canGitClone(activePanel));
        setFeatureEnabled(appActions.gitInit(),
                FeatureId.GIT,
                FileActionAvailability.canGitInit(activePanel));
        setFeatureEnabled(appActions.gitRemotes(),
                FeatureId.GIT,
                FileActionAvailability.canGitRemotes(activePanel));
        setFeatureEnabled(appActions.gitStashes(),
                FeatureId.GIT,
                FileActionAvailability.canGitStashes(activePanel));
        setFeatureEnabled(appActions.gitTags(),
                FeatureId.GIT,
                FileActionAvailability.canGitTags(activePanel));
        setFeatureEnabled(appActions.gitHistory(),
                FeatureId.GIT,
                FileActionAvailability.canGitHistory(activePanel));
        setFeatureEnabled(appActions.gitFileHistory(),
                FeatureId.GIT,
                FileActionAvailability.canGitFileHistory(activePanel));
        setFeatureEnabled(appActions.gitBlame(),
                FeatureId.GIT,
                FileActionAvailability.canGitBlame(activePanel));
        setFeatureEnabled(appActions.gitStatus(),
                FeatureId.GIT,
                FileActionAvailability.canGitStatus(activePanel));
        setFeatureEnabled(appActions.gitBranches(),
                FeatureId.GIT,
                FileActionAvailability.canGitBranches(activePanel));
        setFeatureEnabled(appActions.gitCommit(),
                FeatureId.GIT,
                FileActionAvailability.canGitCommit(activePanel));
        setFeatureEnabled(appActions.gitAmend(),
                FeatureId.GIT,
                FileActionAvailability.canGitAmend(activePanel));
        setFeatureEnabled(appActions.gitUndoLastCommit(),
                FeatureId.GIT,
                FileActionAvailability.canGitUndoLastCommit(activePanel));
        setFeatureEnabled(appActions.gitCompareRefs(),
                FeatureId.GIT,
                FileActionAvailability.canGitCompareRefs(activePanel));
        setFeatureEnabled(appActions.gitResetBranch(),
                FeatureId.GIT,
                FileActionAvailability.canGitResetBranch(activePanel));
        setFeatureEnabled(appActions.gitFetch(),
                FeatureId.GIT,
                FileActionAvailability.canGitFetch(activePanel));
        setFeatureEnabled(appActions.gitPull(),
                FeatureId.GIT,
                FileActionAvailability.canGitPull(activePanel));
        // Continue and abort use the same condition, so they are always enabled or disabled
        // together.
        setFeatureEnabled(appActions.gitContinue(),
                FeatureId.GIT,
                FileActionAvailability.canGitActiveOperation(activePanel));
        setFeatureEnabled(appActions.gitAbort(),
                FeatureId.GIT,
                FileActionAvailability.canGitActiveOperation(activePanel));
        setFeatureEnabled(appActions.gitPush(),
                FeatureId.GIT,
                FileActionAvailability.canGitPush(activePanel));
        // Handled separately because the gate for terminal-here depends on whether the current
        // location has a local path.
        setTerminalHereEnabled(appActions.openTerminalHere(), activePanel);
        // New file, new folder and rename are not feature-gated, only location-gated.
        appActions.newFile().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canCreateFile(activePanel));
        appActions.newFolder().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canCreateFolder(activePanel));
        appActions.rename().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canRename(activePanel));
        // Batch and advanced tools combine both checks: enabled only when the feature is allowed,
        // the active location is usable and `FileActionAvailability` agrees.
        setFeatureEnabled(appActions.batchRename(),
                FeatureId.BATCH_TOOLS,
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canBatchRename(activePanel));
        setFeatureEnabled(appActions.normalizeFilenames(),
                FeatureId.ADVANCED_TOOLS,
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canNormalizeFilenames(activePanel));
        setFeatureEnabled(appActions.filenamePortabilityAudit(),
                FeatureId.ADVANCED_TOOLS,
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canAuditFilenamePortability(activePanel));
        setFeatureEnabled(appActions.convertTextFiles(),
                FeatureId.ADVANCED_TOOLS,
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canConvertTextFiles(activePanel));
        // Attribute editing is not feature-gated, unlike the timestamp tool just below.
        appActions.editAttributes().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canEditAttributes(activePanel));
        setFeatureEnabled(appActions.modifyTimestamps(),
                FeatureId.ADVANCED_TOOLS,
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canModifyTimestamps(activePanel));
        appActions.open().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canOpenExternallySelection(activePanel));
        appActions.editFile().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canEditFile(activePanel));
        appActions.preview().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canPreview(activePanel));
        // File comparison is gated twice, by `COMPARE_SYNC` for the feature and by both panel
        // locations.
        setFeatureEnabled(appActions.compareFiles(),
                FeatureId.COMPARE_SYNC,
                canUsePanelLocations(activePanel, passivePanel)
                        && FileActionAvailability.canCompareFiles(activePanel, passivePanel));
        appActions.directorySummary().setEnabled(
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canShowDirectorySummary(activePanel));
        setFeatureEnabled(appActions.findDuplicates(),
                FeatureId.ADVANCED_TOOLS,
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canFindDuplicates(activePanel));
        setFeatureEnabled(appActions.generateChecksum(),
                FeatureId.ADVANCED_TOOLS,
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canGenerateChecksum(activePanel));
        setFeatureEnabled(appActions.verifyChecksum(),
                FeatureId.ADVANCED_TOOLS,
                canUsePanelLocation(activePanel)
                        && FileActionAvailability.canVerifyChecksum(activePanel));
        // Always-available actions are re-enabled on every refresh, which also reverses any
        // disabling done to them elsewhere since the last refresh.
        appActions.print().setEnabled(true);
        appActions.showLog().setEnabled(true);
        appActions.showFilesWorkspace().setEnabled(true);
        // `Boolean.TRUE.equals` turns a null supplier result into false instead of a
        // `NullPointerException` from unboxing. The local terminal actions are not feature-gated.
        appActions.showTerminalWindow().setEnabled(Boolean.TRUE.equals(terminalAvailability.canShowWindowSupplier().get()));
        appActions.terminalNewTab().setEnabled(Boolean.TRUE.equals(terminalAvailability.canNewTabSupplier().get()));
        appActions.terminalCloseTab().setEnabled(Boolean.TRUE.equals(terminalAvailability.canCloseTabSupplier().get()));
        appActions.terminalCloseAllTabs().setEnabled(Boolean.TRUE.equals(terminalAvailability.canCloseAllTabsSupplier().get()));
        // SSH terminal actions go through `SSH_TERMINAL`, so even a true supplier result leaves
        // them disabled when that feature is denied.
        setFeatureEnabled(appActions.showSshTerminalWindow(),
                FeatureId.SSH_TERMINAL,
                Boolean.TRUE.equals(sshTerminalAvailability.canShowWindowSupplier().get()));
        setFeatureEnabled(appActions.sshNewTab(),
                FeatureId.SSH_TERMINAL,
                Boolean.TRUE.equals(sshTerminalAvailability.canNewTabSupplier().get()));
        setFeatureEnabled(appActions.sshReconnectTab(),
                FeatureId.SSH_TERMINAL,
                Boolean.TRUE.equals(sshTerminalAvailability.canReconnectTabSupplier().get()));
        setFeatureEnabled(appActions.sshCloseTab(),
                FeatureId.SSH_TERMINAL,
                Boolean.TRUE.equals(sshTerminalAvailability.canCloseTabSupplier().get()));
        setFeatureEnabled(appActions.sshCloseAllTabs(),
                FeatureId.SSH_TERMINAL,
                Boolean.TRUE.equals(sshTerminalAvailability.canCloseAllTabsSupplier().get()));
        // The editor actions are not feature-gated and follow their suppliers directly.
        appActions.showEditorWindow().setEnabled(Boolean.TRUE.equals(editorAvailability.canShowWindowSupplier().get()));
        // Editor new-file and open reuse the show-window input; they have no supplier of their
        // own.
        appActions.editorNewFile().setEnabled(Boolean.TRUE.equals(editorAvailability.canShowWindowSupplier().get()));
        appActions.editorOpen().setEnabled(Boolean.TRUE.equals(editorAvailability.canShowWindowSupplier().get()));
        appActions.editorSave().setEnabled(Boolean.TRUE.equals(editorAvailability.canSaveSupplier().get()));
        appActions.editorSaveAs().setEnabled(Boolean.TRUE.equals(editorAvailability.canSaveAsSupplier().get()));
        appActions.editorCloseTab().setEnabled(Boolean.TRUE.equals(editorAvailability.canCloseTabSupplier().get()));
        appActions.editorCloseOtherTabs().setEnabled(Boolean.TRUE.equals(editorAvailability.canCloseOtherTabsSupplier().get()));
        appActions.editorCloseAllTabs().setEnabled(Boolean.TRUE.equals(editorAvailability.canCloseAllTabsSupplier().get()));
        appActions.editorCopy().setEnabled(Boolean.TRUE.equals(editorAvailability.canCopySupplier().get()));
        appActions.editorCut().setEnabled(Boolean.TRUE.equals(editorAvailability.canCutSupplier().get()));
        appActions.editorPaste().setEnabled(Boolean.TRUE.equals(editorAvailability.canPasteSupplier().get()));
        appActions.editorUndo().setEnabled(Boolean.TRUE.equals(editorAvailability.canUndoSupplier().get()));
        appActions.editorRedo().setEnabled(Boolean.TRUE.equals(editorAvailability.canRedoSupplier().get()));
        appActions.editorFind().setEnabled(Boolean.TRUE.equals(editorAvailability.canFindSupplier().get()));
        appActions.editorReplace().setEnabled(Boolean.TRUE.equals(editorAvailability.canReplaceSupplier().get()));
        appActions.editorGoToLine().setEnabled(Boolean.TRUE.equals(editorAvailability.canGoToLineSupplier().get()));
        // Same-folder sync reads active and passive, and swap reads left and right; neither passes
        // through the location gate.
        appActions.sameFolderInBothWindows().setEnabled(
                FileActionAvailability.canSyncPassivePanelPath(activePanel, passivePanel));
        appActions.swapPanels().setEnabled(FileActionAvailability.canSwapPanels(leftPanel, rightPanel));
        appActions.newTab().setEnabled(activeHost != null);
        // `closeTab` needs a host and asks it directly. `closeHiddenTabs` is enabled when either
        // side has hidden tabs it can close.
        appActions.closeTab().setEnabled(activeHost != null && activeHost.canCloseCurrentTab());
        appActions.closeHiddenTabs().setEnabled(canCloseHiddenTabs(leftHost) || canCloseHiddenTabs(rightHost));
        // Each favorites chooser checks its own panel, so the left and right choosers can differ
        // from the current-panel one.
        appActions.chooseCurrentPanelFavorites().setEnabled(
                FileActionAvailability.canOpenFavorites(activePanel));
        appActions.chooseLeftPanelFavorites().setEnabled(
                FileActionAvailability.canOpenFavorites(leftPanel));
        appActions.chooseRightPanelFavorites().setEnabled(
                FileActionAvailability.canOpenFavorites(rightPanel));
        appActions.manageFavorites().setEnabled(true);
        // Add and remove come from the injected suppliers, not from the panels. With the narrowest
        // constructor, add is derived from the active panel and remove is always false.
        appActions.addCurrentLocationToFavorites().setEnabled(
                Boolean.TRUE.equals(canAddCurrentLocationToFavoritesSupplier.get()));
        appActions.removeCurrentLocationFromFavorites().setEnabled(
                Boolean.TRUE.equals(canRemoveCurrentLocationFromFavoritesSupplier.get()));
        // View-mode switches need only an active panel.
        appActions.detailsView().setEnabled(activePanel != null);
        appActions.simpleListView().setEnabled(activePanel != null);
        appActions.multiColumnNamesView().setEnabled(activePanel != null);
        appActions.treeView().setEnabled(activePanel != null);
        appActions.iconGridView().setEnabled(activePanel != null);
        // Creating a vault needs only an active panel, while status, optimize, security and
        // password changes all share `canShowTxVaultStatus`.
        appActions.createTxVault().setEnabled(activePanel != null);
        appActions.showTxVaultStatus().setEnabled(FileActionAvailability.canShowTxVaultStatus(activePanel));
        appActions.optimizeTxVault().setEnabled(FileActionAvailability.canShowTxVaultStatus(activePanel));
        appActions.changeTxVaultSecurity().setEnabled(FileActionAvailability.canShowTxVaultStatus(activePanel));
        appActions.changeTxVaultPassword().setEnabled(FileActionAvailability.canShowTxVaultStatus(activePanel));
        appActions.lockUnlockedContainers().setEnabled(true);
        appActions.settings().setEnabled(true);
        appActions.supportBundle().setEnabled(true);
        appActions.checkForUpdates().setEnabled(true);
        appActions.about().setEnabled(true);
        appActions.keyboardShortcuts().setEnabled(true);
        appActions.activityCenter().setEnabled(true);
        // Depends only on `BACKGROUND_OPERATIONS`; availability is passed as true, so the feature
        // gate alone decides.
        setFeatureEnabled(appActions.sendToBackground(), FeatureId.BACKGROUND_OPERATIONS, true);
    }

    /**
     * Computed on demand rather than in `refresh`, from the active panel and clipboard at call
     * time. A location rejected by the gate short-circuits before the clipboard supplier is
     * called.
     */
    public boolean canPasteIntoActivePanel() {
        FilePanel activePanel = activePanelSupplier.get();
        return canUsePanelLocation(activePanel)
                && FileActionAvailability.canPaste(activePanel, clipboardHasContentsSupplier.get());
    }

    /**
     * A missing host counts as having no hidden tabs, so the OR in `refresh` depends only on the
     * hosts that exist.
     */
    private static boolean canCloseHiddenTabs(PanelHost host) {
        return host != null && host.canCloseHiddenTabs();
    }

    /**
     * Used by the records' compact constructors so every stored supplier can be called without a
     * null check.
     */
    private static Supplier<Boolean> orFalse(Supplier<Boolean> supplier) {
        return supplier == null ? FALSE_SUPPLIER : supplier;
    }

    /**
     * Worked case: an active location whose `localPath` is null routes through `SSH_TERMINAL`, so
     * with that feature denied the action is disabled and gets the feature-required tooltip. A
     * local location, a null location or a null panel gets plain `setEnabled` instead.
     */
    private void setTerminalHereEnabled(Action action, FilePanel activePanel) {
        boolean available = canUsePanelLocation(activePanel)
                && FileActionAvailability.canOpenTerminal(activePanel);
        PanelLocation location = activePanel == null ? null : activePanel.getCurrentLocation();
        FeatureId feature = location != null && location.localPath() == null
                ? FeatureId.SSH_TERMINAL
                : null;
        // Plain `setEnabled` rather than `action.setEnabled`, so a tooltip replaced while the
        // panel showed a non-local location is restored when it moves to a local one.
        if (feature == null) {
            setEnabled(action, available);
            return;
        }
        setFeatureEnabled(action, feature, available);
    }

    /**
     * Returns true only when every given panel passes `canUsePanelLocation`. A null array counts
     * as passing, and so does an empty one because the loop never runs.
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
     * A null panel passes; otherwise the gate decides from the panel's current location. This is
     * the only place the location rule is applied.
     */
    private boolean canUsePanelLocation(FilePanel panel) {
        return panel == null || featureGate.canUseLocation(panel.getCurrentLocation());
    }

    /**
     * Null actions are ignored. When the feature is denied, the original tooltip is saved before
     * it is overwritten, so that save must come first. Otherwise availability decides through
     * `setEnabled`, which also restores the saved tooltip.
     */
    private void setFeatureEnabled(Action action, FeatureId featureId, boolean available) {
        if (action == null) {
            return;
        }
        if (!featureGate.canUse(featureId)) {
            rememberTooltip(action);
            action.setEnabled(false);
            action.putValue(Action.SHORT_DESCRIPTION, I18n.tr("license.feature_required.tooltip"));
            return;
        }
        setEnabled(action, available);
    }

    /**
     * Restores the remembered tooltip before setting the state, so an action once shown with the
     * feature-required text reverts when its feature is allowed again.
     */
    private void setEnabled(Action action, boolean enabled) {
        if (action == null) {
            return;
        }
        restoreTooltip(action);
        action.setEnabled(enabled);
    }

    /**
     * Stores the base tooltip only when none is stored yet. Otherwise a second denied refresh
     * would save the feature-required text over the original, and the original would be lost.
     */
    private static void rememberTooltip(Action action) {
        if (action.getValue("tyrix.baseTooltip") == null) {
            action.putValue("tyrix.baseTooltip", action.getValue(Action.SHORT_DESCRIPTION));
        }
    }

    /**
     * Nothing is changed when no base tooltip was stored, so actions never denied keep whatever
     * `SHORT_DESCRIPTION` they already have.
     */
    private static void restoreTooltip(Action action) {
        Object baseTooltip = action.getValue("tyrix.baseTooltip");
        if (baseTooltip != null) {
            action.putValue(Action.SHORT_DESCRIPTION, baseTooltip);
        }
    }

    /**
     * Terminal window and tab inputs as one unit; `refresh` reads each accessor once per call.
     */
    private record TerminalAvailability(
            Supplier<Boolean> canShowWindowSupplier,
            Supplier<Boolean> canNewTabSupplier,
            Supplier<Boolean> canCloseTabSupplier,
            Supplier<Boolean> canCloseAllTabsSupplier) {
        /**
         * Runs on every construction path, including `disabled()`, so none of the accessors ever
         * returns null.
         */
        private TerminalAvailability {
            canShowWindowSupplier = orFalse(canShowWindowSupplier);
            canNewTabSupplier = orFalse(canNewTabSupplier);
            canCloseTabSupplier = orFalse(canCloseTabSupplier);
            canCloseAllTabsSupplier = orFalse(canCloseAllTabsSupplier);
        }

        private static TerminalAvailability disabled() {
            return new TerminalAvailability(FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER);
        }
    }

    /**
     * SSH terminal window, tab and reconnect inputs, read by `refresh` through the `SSH_TERMINAL`
     * feature check.
     */
    private record SshTerminalAvailability(
            Supplier<Boolean> canShowWindowSupplier,
            Supplier<Boolean> canNewTabSupplier,
            Supplier<Boolean> canReconnectTabSupplier,
            Supplier<Boolean> canCloseTabSupplier,
            Supplier<Boolean> canCloseAllTabsSupplier) {
        /**
         * Same null replacement as the terminal record, applied to all five inputs.
         */
        private SshTerminalAvailability {
            canShowWindowSupplier = orFalse(canShowWindowSupplier);
            canNewTabSupplier = orFalse(canNewTabSupplier);
            canReconnectTabSupplier = orFalse(canReconnectTabSupplier);
            canCloseTabSupplier = orFalse(canCloseTabSupplier);
            canCloseAllTabsSupplier = orFalse(canCloseAllTabsSupplier);
        }

        private static SshTerminalAvailability disabled() {
            return new SshTerminalAvailability(FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER,
                    FALSE_SUPPLIER, FALSE_SUPPLIER);
        }

        /**
         * Takes only the window input from the caller; its supplier may still be null and is then
         * replaced by `orFalse` in the compact constructor.
         */
        private static SshTerminalAvailability windowOnly(Supplier<Boolean> canShowWindowSupplier) {
            return new SshTerminalAvailability(canShowWindowSupplier, FALSE_SUPPLIER, FALSE_SUPPLIER,
                    FALSE_SUPPLIER, FALSE_SUPPLIER);
        }
    }

    /**
     * Editor inputs in positional order; the window input also drives the editor new-file and open
     * actions in `refresh`.
     */
    private record EditorAvailability(
            Supplier<Boolean> canShowWindowSupplier,
            Supplier<Boolean> canSaveSupplier,
            Supplier<Boolean> canSaveAsSupplier,
            Supplier<Boolean> canCloseTabSupplier,
            Supplier<Boolean> canCloseOtherTabsSupplier,
            Supplier<Boolean> canCloseAllTabsSupplier,
            Supplier<Boolean> canCopySupplier,
            Supplier<Boolean> canCutSupplier,
            Supplier<Boolean> canPasteSupplier,
            Supplier<Boolean> canUndoSupplier,
            Supplier<Boolean> canRedoSupplier,
            Supplier<Boolean> canFindSupplier,
            Supplier<Boolean> canReplaceSupplier,
            Supplier<Boolean> canGoToLineSupplier) {
        /**
         * Replaces each null input with `FALSE_SUPPLIER`, so partial construction through
         * `closeActions` or direct calls never leaves a null slot.
         */
        private EditorAvailability {
            canShowWindowSupplier = orFalse(canShowWindowSupplier);
            canSaveSupplier = orFalse(canSaveSupplier);
            canSaveAsSupplier = orFalse(canSaveAsSupplier);
            canCloseTabSupplier = orFalse(canCloseTabSupplier);
            canCloseOtherTabsSupplier = orFalse(canCloseOtherTabsSupplier);
            canCloseAllTabsSupplier = orFalse(canCloseAllTabsSupplier);
            canCopySupplier = orFalse(canCopySupplier);
            canCutSupplier = orFalse(canCutSupplier);
            canPasteSupplier = orFalse(canPasteSupplier);
            canUndoSupplier = orFalse(canUndoSupplier);
            canRedoSupplier = orFalse(canRedoSupplier);
            canFindSupplier = orFalse(canFindSupplier);
            canReplaceSupplier = orFalse(canReplaceSupplier);
            canGoToLineSupplier = orFalse(canGoToLineSupplier);
        }

        private static EditorAvailability disabled() {
            return new EditorAvailability(FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER,
                    FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER,
                    FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER);
        }

        /**
         * Maps its five inputs onto the window, save and three close slots; the other nine slots,
         * save-as included, get `FALSE_SUPPLIER`.
         */
        private static EditorAvailability closeActions(Supplier<Boolean> canShowWindowSupplier,
                                                       Supplier<Boolean> canSaveSupplier,
                                                       Supplier<Boolean> canCloseTabSupplier,
                                                       Supplier<Boolean> canCloseOtherTabsSupplier,
                                                       Supplier<Boolean> canCloseAllTabsSupplier) {
            return new EditorAvailability(canShowWindowSupplier, canSaveSupplier, FALSE_SUPPLIER,
                    canCloseTabSupplier, canCloseOtherTabsSupplier, canCloseAllTabsSupplier,
                    FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER,
                    FALSE_SUPPLIER, FALSE_SUPPLIER, FALSE_SUPPLIER);
        }
    }
}
