/*
 * Opens the application's dialogs and viewers on the Swing event dispatch thread. Each one first
 * hides any toast overlay on the parent's glass pane and then picks a visible owner through
 * resolveDialogParent. Many methods wrap their work in runOnEdt, which runs it directly on the EDT
 * or blocks a background caller until the dialog returns a value. Viewer dialogs share two fields.
 * activeViewerDialog holds the single foreground viewer, and playbackViewerDialog holds one whose
 * audio keeps playing while hidden behind an activity job; opening, navigating, sending to the
 * background, restoring and closing move controllers between them. Directory-compare sync view
 * state is remembered per pair of root locations in a bounded, access-ordered map.
 */
package com.vd.tyrix.app.dialog;

import com.vd.txvault.TxVaultIntegrityReport;
import com.vd.txvault.TxVaultSecurityMode;
import com.vd.txvault.TxVaultSizeMode;
import com.vd.txvault.TxVaultStorageReport;
import com.vd.txviewer.ViewerBackgroundControl;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRegistries;
import com.vd.txviewer.ViewerRegistry;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.ViewerSource;
import com.vd.txviewer.swing.TxViewerComponent;
import com.vd.tyrix.app.activity.ActivityJobHandle;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.activity.ActivityJobVisibility;
import com.vd.tyrix.app.compare.BinaryComparePageSource;
import com.vd.tyrix.app.compare.TextCompareService;
import com.vd.tyrix.app.operations.OperationLogService;
import com.vd.tyrix.app.operations.RemoteSessionLogService;
import com.vd.tyrix.app.shortcuts.ShortcutId;
import com.vd.tyrix.app.toolbar.CommandIconId;
import com.vd.tyrix.app.toolbar.CommandIconRegistry;
import com.vd.tyrix.app.viewer.ViewerNavigationPlan;
import com.vd.tyrix.app.viewer.ViewerOpenData;
import com.vd.tyrix.app.viewer.ViewerOpenLoader;
import com.vd.tyrix.diagnostics.DiagnosticsLog;
import com.vd.tyrix.git.GitBlameResult;
import com.vd.tyrix.git.GitBranchInfo;
import com.vd.tyrix.git.GitBranchList;
import com.vd.tyrix.git.GitChange;
import com.vd.tyrix.git.GitCloneRequest;
import com.vd.tyrix.git.GitCompareRefsRequest;
import com.vd.tyrix.git.GitConflictFile;
import com.vd.tyrix.git.GitConflictSide;
import com.vd.tyrix.git.GitDiff;
import com.vd.tyrix.git.GitHistoryCommit;
import com.vd.tyrix.git.GitHistoryFile;
import com.vd.tyrix.git.GitHistoryResult;
import com.vd.tyrix.git.GitPartialStageFile;
import com.vd.tyrix.git.GitRemoteInfo;
import com.vd.tyrix.git.GitRemoteList;
import com.vd.tyrix.git.GitRemoteUpdateRequest;
import com.vd.tyrix.git.GitRepositoryStatus;
import com.vd.tyrix.git.GitResetRequest;
import com.vd.tyrix.git.GitRevisionList;
import com.vd.tyrix.git.GitStashCreateRequest;
import com.vd.tyrix.git.GitStashEntry;
import com.vd.tyrix.git.GitStashList;
import com.vd.tyrix.git.GitTagCreateRequest;
import com.vd.tyrix.git.GitTagEntry;
import com.vd.tyrix.git.GitTagList;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.license.LicenseActivationClient;
import com.vd.tyrix.license.LicenseService;
import com.vd.tyrix.license.MachineIdentityService;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.DirectoryCompareResult;
import com.vd.tyrix.operations.DirectorySyncPlan;
import com.vd.tyrix.operations.DuplicateSearchService;
import com.vd.tyrix.operations.EntryChecksumService;
import com.vd.tyrix.operations.EntrySearchService;
import com.vd.tyrix.operations.TimestampModificationRequest;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

/**
 * One instance holds the viewer state and the settings suppliers, so the playback shortcut methods
 * only reach viewers opened through this same instance. The viewer fields are plain,
 * unsynchronized fields. The view-state map is the only member wrapped for concurrent access.
 */
public class AppDialogService {
    /**
     * Caps the cached sync view states. Because the map is access-ordered, inserting a 33rd
     * distinct root pair evicts the pair that was read or written longest ago.
     */
    static final int MAX_DIRECTORY_SYNC_VIEW_STATES = 32;
    /**
     * An audio viewer may be at most this fraction of its owner window's width. For example, an
     * owner 1000 pixels wide caps the dialog at floor(950.0) = 950 pixels.
     */
    private static final double AUDIO_VIEWER_MAX_OWNER_WIDTH_FRACTION = 0.95D;
    // Access-ordered map that evicts the least recently used view state.
    private final Map<DirectorySyncViewStateKey, DirectoryCompareDialog.SyncViewState> directorySyncViewStates =
            Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<DirectorySyncViewStateKey, DirectoryCompareDialog.SyncViewState> eldest) {
                    // LinkedHashMap calls this after each put, so the map briefly holds 33 entries
                    // before the eldest goes. Reads through getOrDefault also count as access and
                    // move an entry to the young end. The synchronizedMap wrapper locks around
                    // both the insert and this eviction.
                    return size() > MAX_DIRECTORY_SYNC_VIEW_STATES;
                }
            });
    /**
     * Read once per viewer, in showViewer. The viewer keeps that snapshot, and later changes
     * arrive only through its own settings updater.
     */
    private Supplier<ViewerSettings> viewerSettingsSupplier = ViewerSettings::defaults;
    /**
     * The default no-op means settings changed inside a viewer affect that viewer but are not
     * handed on anywhere.
     */
    private Consumer<ViewerSettings> viewerSettingsUpdater = ignored -> {
    };
    private Supplier<ShortcutSettings> shortcutSettingsSupplier = ShortcutSettings::defaults;
    /**
     * Stays null until set. While it is null, backgroundPlaybackAvailable is false for every
     * viewer, so no viewer can be hidden behind an activity job.
     */
    private ActivityJobManager activityJobManager;
    /**
     * The one foreground viewer. showViewer closes it before opening another. It is cleared when
     * its window closes, when it is sent to the background, or after closeActiveViewerDialog
     * succeeds.
     */
    private ViewerDialogController activeViewerDialog;
    /**
     * A viewer whose playback continues while its dialog is hidden.
     * replaceBackgroundPlaybackDialog disposes any different previous holder, so normally only one
     * background player exists.
     */
    private ViewerDialogController playbackViewerDialog;

    /**
     * A null supplier reverts to the library defaults rather than leaving a null that showViewer
     * would call.
     */
    public void setViewerSettingsSupplier(Supplier<ViewerSettings> viewerSettingsSupplier) {
        this.viewerSettingsSupplier = viewerSettingsSupplier == null ? ViewerSettings::defaults : viewerSettingsSupplier;
    }

    /**
     * A null updater becomes a no-op, so viewer setting changes are still applied locally but go
     * nowhere else.
     */
    public void setViewerSettingsUpdater(Consumer<ViewerSettings> viewerSettingsUpdater) {
        this.viewerSettingsUpdater = viewerSettingsUpdater == null ? ignored -> {
        } : viewerSettingsUpdater;
    }

    /**
     * A null supplier reverts to the default shortcut settings, which is what new viewers will
     * read for their navigation keys.
     */
    public void setShortcutSettingsSupplier(Supplier<ShortcutSettings> shortcutSettingsSupplier) {
        this.shortcutSettingsSupplier = shortcutSettingsSupplier == null ? ShortcutSettings::defaults : shortcutSettingsSupplier;
    }

    /**
     * Unlike the other setters, null is stored as given. That turns background playback off for
     * viewers whose availability is checked afterwards.
     */
    public void setActivityJobManager(ActivityJobManager activityJobManager) {
        this.activityJobManager = activityJobManager;
    }

    /**
     * Targets the foreground viewer if it can toggle playback, otherwise the background player,
     * and does nothing if neither qualifies. Through runOnEdt, a caller on another thread blocks
     * until the toggle has run on the EDT.
     */
    public void toggleViewerPlayback() {
        runOnEdt(() -> {
            ViewerDialogController target = playbackShortcutTarget();
            if (target != null) {
                target.togglePlayback();
            }
            return null;
        });
    }

    /**
     * Uses the same target choice as toggleViewerPlayback. Volume steps go straight to the viewer
     * component.
     */
    public void increaseViewerPlaybackVolume() {
        runOnEdt(() -> {
            ViewerDialogController target = playbackShortcutTarget();
            if (target != null) {
                target.increasePlaybackVolume();
            }
            return null;
        });
    }

    public void decreaseViewerPlaybackVolume() {
        runOnEdt(() -> {
            ViewerDialogController target = playbackShortcutTarget();
            if (target != null) {
                target.decreasePlaybackVolume();
            }
            return null;
        });
    }

    /**
     * Changing track means moving to the previous item of the target viewer's navigation plan,
     * which reloads the viewer through navigateTo.
     */
    public void previousViewerPlaybackTrack() {
        runOnEdt(() -> {
            ViewerDialogController target = playbackShortcutTarget();
            if (target != null) {
                target.previousPlaybackTrack();
            }
            return null;
        });
    }

    /**
     * Like previousViewerPlaybackTrack, but forward. At the last item it wraps to the first only
     * when the audioWrapToFirst setting is on and the content is a playback type.
     */
    public void nextViewerPlaybackTrack() {
        runOnEdt(() -> {
            ViewerDialogController target = playbackShortcutTarget();
            if (target != null) {
                target.nextPlaybackTrack();
            }
            return null;
        });
    }

    /**
     * Returns false when no viewer offers background playback, which needs an activity job manager
     * and a renderer id of audio, midi or tracker-module. True only means the hand-off was
     * attempted; sendViewerToBackground still returns early if the dialog has stopped being
     * displayable.
     */
    public boolean sendViewerPlaybackToBackground() {
        return runOnEdt(() -> {
            ViewerDialogController target = playbackBackgroundTarget();
            if (target == null) {
                return false;
            }
            target.sendViewerToBackground();
            return true;
        });
    }

    /**
     * Uses JOptionPane's standard icon for the message type. The five-argument overload passes its
     * icon into the pane's constructor instead.
     */
    public void showMessage(Component parent, Object message, String title, int messageType) {
        showMessage(parent, message, title, messageType, null, false);
    }

    public void showMessage(Component parent, Object message, String title, int messageType, Icon icon) {
        showMessage(parent, message, title, messageType, icon, true);
    }

    /**
     * Blocks in setVisible until the modal pane is dismissed. dispose then releases the dialog's
     * window resources.
     */
    private void showMessage(Component parent, Object message, String title, int messageType, Icon icon, boolean useCustomIcon) {
        runOnEdt(() -> {
            hideToastIfPresent(parent);
            JOptionPane optionPane = useCustomIcon
                    ? new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION, icon)
                    : new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION);
            JDialog dialog = createOptionPaneDialog(resolveDialogParent(parent), optionPane, title);
            dialog.setVisible(true);
            dialog.dispose();
            return null;
        });
    }

    /**
     * Returns a JOptionPane option constant. Closing the window leaves the pane's value null,
     * which selectedOption turns into CLOSED_OPTION.
     */
    public int confirm(Component parent, Object message, String title, int optionType, int messageType) {
        return confirm(parent, message, title, optionType, messageType, null);
    }

    public int confirm(
            Component parent,
            Object message,
            String title,
            int optionType,
            int messageType,
            Component initialFocusOwner
    ) {
        // When initialFocusOwner is given, it takes focus instead of the pane's default button
        // while it is showing, enabled and focusable.
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            JOptionPane optionPane = new JOptionPane(message, messageType, optionType);
            JDialog dialog = createOptionPaneDialog(resolveDialogParent(parent), optionPane, title, initialFocusOwner);
            dialog.setVisible(true);
            dialog.dispose();
            // With no options array, the pane's value is an Integer such as YES_OPTION, and
            // selectedOption returns it unchanged.
            return selectedOption(optionPane.getValue(), null);
        });
    }

    public String prompt(Component parent, Object message, String title, int messageType) {
        return prompt(parent, message, title, messageType, null);
    }

    public String prompt(Component parent, Object message, String title, int messageType, Object initialValue) {
        // A selection of -1, -1 means "no requested range", so hasPromptInputSelection skips range
        // selection entirely.
        return prompt(parent, message, title, messageType, initialValue, -1, -1);
    }

    public String prompt(
            Component parent,
            Object message,
            String title,
            int messageType,
            Object initialValue,
            int selectionStart,
            int selectionEnd
    ) {
        // Returns null on Cancel, on window close, or when the pane holds no input. Otherwise it
        // returns the input's toString, which can be an empty string if the user cleared the
        // field.
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            JOptionPane optionPane = new JOptionPane(message, messageType, JOptionPane.OK_CANCEL_OPTION);
            optionPane.setWantsInput(true);
            // Sets both the initial selection value and the input value, so the pane starts from
            // initialValue for display and for reading.
            if (initialValue != null) {
                optionPane.setInitialSelectionValue(initialValue);
                optionPane.setInputValue(initialValue);
            }
            JDialog dialog = createOptionPaneDialog(resolveDialogParent(parent), optionPane, title);
            optionPane.selectInitialValue();
            // The range is applied now and once more through invokeLater. The second call runs
            // after events already queued, once setVisible has started the modal loop. Example:
            // initial value "notes.txt" with range 0 to 5 selects "notes".
            if (hasPromptInputSelection(selectionStart, selectionEnd)) {
                selectPromptInputRange(optionPane, selectionStart, selectionEnd);
                SwingUtilities.invokeLater(() -> selectPromptInputRange(optionPane, selectionStart, selectionEnd));
            }
            dialog.setVisible(true);
            dialog.dispose();
            // Any result other than OK_OPTION, including CLOSED_OPTION from the window's close
            // button, counts as cancelling the prompt.
            if (selectedOption(optionPane.getValue(), null) != JOptionPane.OK_OPTION) {
                return null;
            }
            Object inputValue = optionPane.getInputValue();
            // UNINITIALIZED_VALUE is the pane's marker for input that was never committed, so it
            // is treated like no answer.
            if (inputValue == null || inputValue == JOptionPane.UNINITIALIZED_VALUE) {
                return null;
            }
            return inputValue.toString();
        });
    }

    /**
     * This overload uses ShortcutSettings.defaults(), not the service's shortcutSettingsSupplier,
     * so user-remapped keys are not shown unless the caller passes them.
     */
    public SearchOptionsDialog.Options promptSearchOptions(
            Component parent,
            SearchOptionsDialog.Options initialOptions,
            SearchOptionsDialog.Availability availability
    ) {
        return promptSearchOptions(parent, initialOptions, availability, ShortcutSettings.defaults());
    }

    /**
     * Adds only the EDT hop, toast hiding and owner choice. The returned options, or whatever the
     * dialog returns on cancel, come straight from SearchOptionsDialog.show.
     */
    public SearchOptionsDialog.Options promptSearchOptions(
            Component parent,
            SearchOptionsDialog.Options initialOptions,
            SearchOptionsDialog.Availability availability,
            ShortcutSettings shortcutSettings
    ) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            return SearchOptionsDialog.show(resolveDialogParent(parent), initialOptions, availability, shortcutSettings);
        });
    }

    /**
     * The single-file form: the file name doubles as the target label, and multipleFiles is false.
     */
    public ChecksumDialog.GenerateRequest promptChecksumGenerationOptions(Component parent, String fileName) {
        return promptChecksumGenerationOptions(parent, fileName, false);
    }

    public ChecksumDialog.GenerateRequest promptChecksumGenerationOptions(Component parent, String targetLabel, boolean multipleFiles) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            return ChecksumDialog.showGenerateRequest(resolveDialogParent(parent), targetLabel, multipleFiles);
        });
    }

    /**
     * Lets the user pick one of several checksum files found for a file. The result is whatever
     * ChecksumDialog.chooseChecksumFile returns for the given matches.
     */
    public EntryChecksumService.ChecksumFileMatch chooseChecksumFile(
            Component parent,
            String fileName,
            List<EntryChecksumService.ChecksumFileMatch> matches
    ) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            return ChecksumDialog.chooseChecksumFile(resolveDialogParent(parent), fileName, matches);
        });
    }

    /**
     * itemCount is passed to the dialog so it can reflect how many entries the timestamp change
     * will touch. The request it returns comes back unchanged.
     */
    public TimestampModificationRequest promptTimestampModification(Component parent, int itemCount) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            return TimestampModificationDialog.show(resolveDialogParent(parent), itemCount);
        });
    }

    /**
     * initialDirectory is handed to the create dialog unchanged. The request it returns goes back
     * to the caller as is.
     */
    public TxVaultCreateRequest promptTxVaultCreate(Component parent, Path initialDirectory) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            return TxVaultCreateDialog.show(resolveDialogParent(parent), initialDirectory);
        });
    }

    /**
     * The current security mode, size mode, fixed outer size and storage report are passed through
     * for the dialog to start from. This method adds only the EDT hop, toast hiding and owner
     * choice.
     */
    public TxVaultSecurityChangeRequest promptTxVaultSecurityChange(
            Component parent,
            Path vaultPath,
            TxVaultSecurityMode currentSecurityMode,
            TxVaultSizeMode currentSizeMode,
            long currentFixedOuterSize,
            TxVaultStorageReport currentStorage,
            Path initialDirectory
    ) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            return TxVaultSecurityChangeDialog.show(
                    resolveDialogParent(parent),
                    vaultPath,
                    currentSecurityMode,
                    currentSizeMode,
                    currentFixedOuterSize,
                    currentStorage,
                    initialDirectory
            );
        });
    }

    /**
     * Passes the vault path and current security mode so the dialog can build a password change
     * request. The request it returns comes back unchanged.
     */
    public TxVaultPasswordChangeRequest promptTxVaultPasswordChange(
            Component parent,
            Path vaultPath,
            TxVaultSecurityMode currentSecurityMode,
            Path initialDirectory
    ) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            return TxVaultPasswordChangeDialog.show(
                    resolveDialogParent(parent),
                    vaultPath,
                    currentSecurityMode,
                    initialDirectory
            );
        });
    }

    /**
     * Displays already-computed storage and integrity reports. Nothing is returned, and the call
     * blocks only as long as TxVaultStatusDialog.show does.
     */
    public void showTxVaultStatus(
            Component parent,
            Path vaultPath,
            TxVaultSecurityMode securityMode,
            TxVaultStorageReport storage,
            TxVaultIntegrityReport integrity
    ) {
        runOnEdt(() -> {
            hideToastIfPresent(parent);
            TxVaultStatusDialog.show(resolveDialogParent(parent), vaultPath, securityMode, storage, integrity);
            return null;
        });
    }

    /**
     * Shows checksum output text. preferredSize is forwarded so the dialog can size itself to long
     * results.
     */
    public void showChecksumResult(
            Component parent,
            String text,
            String title,
            int messageType,
            Dimension preferredSize
    ) {
        runOnEdt(() -> {
            hideToastIfPresent(parent);
            ChecksumDialog.showResult(resolveDialogParent(parent), text, title, messageType, preferredSize);
            return null;
        });
    }

    /**
     * Returns the index in options of the chosen object, or CLOSED_OPTION. Example: with options
     * {"Skip", "Replace"}, choosing "Replace" stores that string as the value, and the index
     * search returns 1. With options null, the standard buttons' Integer constants come back
     * directly.
     */
    public int choose(
            Component parent,
            Object message,
            String title,
            int optionType,
            int messageType,
            Object[] options,
            Object initialValue
    ) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            JOptionPane optionPane = new JOptionPane(
                    message,
                    messageType,
                    optionType,
                    null,
                    options,
                    initialValue
            );
            JDialog dialog = createOptionPaneDialog(resolveDialogParent(parent), optionPane, title);
            dialog.setVisible(true);
            dialog.dispose();
            return selectedOption(optionPane.getValue(), options);
        });
    }

    /**
     * Uses the same report dialog as showOperationReport, with the retry button unavailable and
     * the result discarded.
     */
    public void showScrollableText(
            Component parent,
            String text,
            String title,
            int messageType,
            Dimension preferredSize
    ) {
        runOnEdt(() -> {
            hideToastIfPresent(parent);
            OperationReportDialog.show(resolveDialogParent(parent), text, title, messageType, preferredSize, false);
            return null;
        });
    }

    /**
     * True only when the user picked RETRY. Closing the dialog or any other button returns false.
     */
    public boolean showOperationReport(
            Component parent,
            String text,
            String title,
            int messageType,
            Dimension preferredSize,
            boolean retryAvailable
    ) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            return OperationReportDialog.show(
                    resolveDialogParent(parent),
                    text,
                    title,
                    messageType,
                    preferredSize,
                    retryAvailable
            ) == OperationReportDialog.Result.RETRY;
        });
    }

    /**
     * A null source opens nothing. The raw parent, not resolveDialogParent's choice, goes to
     * TextViewerDialog, which picks its own owner.
     */
    public void showTextViewer(
            Component parent,
            TextViewerPageSource source,
            String title,
            Dimension preferredSize
    ) {
        if (source == null) {
            return;
        }
        runOnEdt(() -> {
            hideToastIfPresent(parent);
            TextViewerDialog.show(parent, source, title, preferredSize);
            return null;
        });
    }

    /**
     * Wraps the source and probe as open data with no navigation plan or loader, so the viewer
     * shows a single item.
     */
    public void showViewer(
            Component parent,
            ViewerSource source,
            ViewerProbe probe,
            String title,
            Dimension preferredSize
    ) {
        if (source == null || probe == null) {
            return;
        }
        showViewer(parent, new ViewerOpenData(source, probe), title, preferredSize, null, null);
    }

    public void showViewer(
            Component parent,
            ViewerOpenData openData,
            String title,
            Dimension preferredSize,
            ViewerNavigationPlan navigationPlan,
            ViewerOpenLoader navigationLoader
    ) {
        // Uses the default viewer registry to choose a renderer for the content.
        showViewer(parent, openData, title, preferredSize, navigationPlan, navigationLoader, ViewerRegistries.defaults());
    }

    public void showViewer(
            Component parent,
            ViewerOpenData openData,
            String title,
            Dimension preferredSize,
            ViewerNavigationPlan navigationPlan,
            ViewerOpenLoader navigationLoader,
            ViewerRegistry viewerRegistry
    ) {
        if (openData == null) {
            return;
        }
        // Resolved once, outside the EDT hop, and captured by the lambda, so the playback check
        // and the controller use the same registry.
        ViewerRegistry effectiveViewerRegistry = viewerRegistry == null ? ViewerRegistries.defaults() : viewerRegistry;
        runOnEdt(() -> {
            hideToastIfPresent(parent);
            // Decided before the old viewer closes, because it controls whether that close may
            // resume suspended background playback. A new playback viewer keeps the background
            // player paused.
            boolean openingPlaybackViewer = isPlaybackViewer(openData, effectiveViewerRegistry);
            // The current viewer may refuse to close. The new source is then closed here, because
            // no viewer will take ownership of it.
            if (!closeActiveViewerDialog(!openingPlaybackViewer)) {
                closeViewerSourceQuietly(openData.source());
                return null;
            }
            if (openingPlaybackViewer) {
                // Pauses the background player and marks it for resuming when this foreground
                // player closes.
                suspendBackgroundPlaybackForForeground();
            }
            // The settings and shortcut suppliers are read here, once per opened viewer. The
            // controller works from those snapshots afterwards.
            ViewerDialogController controller = new ViewerDialogController(
                    parent,
                    title,
                    preferredSize,
                    openData,
                    navigationPlan,
                    navigationLoader,
                    effectiveViewerRegistry,
                    viewerSettingsSupplier.get(),
                    viewerSettingsUpdater,
                    shortcutSettingsSupplier.get()
            );
            // Set before show, because showPackedDialog does nothing unless this controller is the
            // active viewer. A viewer opened before this one's renderer is ready therefore stops
            // this one from appearing.
            activeViewerDialog = controller;
            controller.show();
            return null;
        });
    }

    /**
     * With no preferred size, it falls back to DialogUi.largeDialogSize. Given sizes are raised to
     * at least 1x1 before the audio width cap is applied.
     */
    private static Dimension viewerDialogSize(
            JDialog dialog,
            Dimension preferredSize,
            Component parent,
            ViewerOpenData openData,
            ViewerRegistry viewerRegistry
    ) {
        Dimension requestedSize = preferredSize == null
                ? DialogUi.largeDialogSize(dialog)
                : new Dimension(Math.max(1, preferredSize.width), Math.max(1, preferredSize.height));
        return limitViewerDialogSizeToOwner(parent, requestedSize, openData, viewerRegistry);
    }

    static Dimension limitViewerDialogSizeToOwner(
            Component parent,
            Dimension dialogSize,
            ViewerOpenData openData
    ) {
        // Package-level entry that fixes the default registry, so callers can check the sizing
        // rule without a controller.
        return limitViewerDialogSizeToOwner(parent, dialogSize, openData, ViewerRegistries.defaults());
    }

    /**
     * Only audio content is capped, and only when the owner has a positive width. Example: owner
     * 1200 wide, requested 1400x300 for audio, gives a cap of floor(1140.0) = 1140 and a result of
     * 1140x300. The same request for an image stays 1400x300.
     */
    private static Dimension limitViewerDialogSizeToOwner(
            Component parent,
            Dimension dialogSize,
            ViewerOpenData openData,
            ViewerRegistry viewerRegistry
    ) {
        if (dialogSize == null) {
            return null;
        }
        // Works on a fresh Dimension, so the caller's object is never changed, and zero or
        // negative sides become 1.
        Dimension limitedSize = new Dimension(Math.max(1, dialogSize.width), Math.max(1, dialogSize.height));
        if (!isAudioViewer(openData, viewerRegistry)) {
            return limitedSize;
        }
        Rectangle ownerBounds = ownerBounds(parent);
        if (ownerBounds == null || ownerBounds.width <= 0) {
            return limitedSize;
        }
        int maxWidth = Math.max(1, (int) Math.floor(ownerBounds.width * AUDIO_VIEWER_MAX_OWNER_WIDTH_FRACTION));
        limitedSize.width = Math.min(limitedSize.width, maxWidth);
        return limitedSize;
    }

    static Rectangle limitViewerDialogBoundsToOwner(
            Component parent,
            Rectangle dialogBounds,
            ViewerOpenData openData
    ) {
        return limitViewerDialogBoundsToOwner(parent, dialogBounds, openData, ViewerRegistries.defaults());
    }

    /**
     * Applies the size rule and then centres audio viewers on the owner. max(0) keeps an oversized
     * dialog at the owner's left or top edge. Example: owner at (100, 50) sized 1000x600 and a
     * 400x200 audio dialog give x = 100 + 300 = 400 and y = 50 + 200 = 250.
     */
    private static Rectangle limitViewerDialogBoundsToOwner(
            Component parent,
            Rectangle dialogBounds,
            ViewerOpenData openData,
            ViewerRegistry viewerRegistry
    ) {
        if (dialogBounds == null) {
            return null;
        }
        // Copies the bounds, so dialog.getBounds() results are not changed in place and
        // applyViewerSizeLimit can compare old and new values.
        Rectangle limitedBounds = new Rectangle(dialogBounds);
        Dimension limitedSize = limitViewerDialogSizeToOwner(parent, dialogBounds.getSize(), openData, viewerRegistry);
        if (limitedSize != null) {
            limitedBounds.setSize(limitedSize);
        }
        if (!isAudioViewer(openData, viewerRegistry)) {
            return limitedBounds;
        }
        Rectangle ownerBounds = ownerBounds(parent);
        // Centring needs both dimensions, so an owner with zero height keeps the dialog's current
        // position.
        if (ownerBounds == null || ownerBounds.width <= 0 || ownerBounds.height <= 0) {
            return limitedBounds;
        }
        limitedBounds.x = ownerBounds.x + Math.max(0, (ownerBounds.width - limitedBounds.width) / 2);
        limitedBounds.y = ownerBounds.y + Math.max(0, (ownerBounds.height - limitedBounds.height) / 2);
        return limitedBounds;
    }

    /**
     * Only the renderer id "audio" gets the width cap and centring; midi and tracker-module
     * players keep their size.
     */
    private static boolean isAudioViewer(ViewerOpenData openData, ViewerRegistry viewerRegistry) {
        return "audio".equals(selectedRendererId(openData, viewerRegistry));
    }

    static boolean isPlaybackViewer(ViewerOpenData openData) {
        return isPlaybackViewer(openData, ViewerRegistries.defaults());
    }

    /**
     * An empty id from selectedRendererId matches no case, so failed or missing renderer selection
     * counts as not a playback viewer.
     */
    static boolean isPlaybackViewer(ViewerOpenData openData, ViewerRegistry viewerRegistry) {
        return switch (selectedRendererId(openData, viewerRegistry)) {
            case "audio", "midi", "tracker-module" -> true;
            default -> false;
        };
    }

    /**
     * Returns -1 for a list of fewer than two items, an index outside the list, or direction 0.
     * Only the sign of direction counts, so a step is always one item. Examples with 5 items: (2,
     * +1) gives 3. (4, +1) gives 0 with wrap and -1 without. (0, -1) gives 4 with wrap.
     */
    static int navigationTargetIndex(int currentIndex, int totalCount, int direction, boolean wrap) {
        if (totalCount <= 1 || currentIndex < 0 || currentIndex >= totalCount || direction == 0) {
            return -1;
        }
        int targetIndex = currentIndex + (direction < 0 ? -1 : 1);
        if (targetIndex >= 0 && targetIndex < totalCount) {
            return targetIndex;
        }
        if (!wrap) {
            return -1;
        }
        return direction < 0 ? totalCount - 1 : 0;
    }

    /**
     * Any RuntimeException from selecting the renderer, including a null renderer, yields "". That
     * sends sizing and playback checks down the non-audio path instead of failing the open.
     */
    private static String selectedRendererId(ViewerOpenData openData, ViewerRegistry viewerRegistry) {
        if (openData == null || openData.probe() == null || viewerRegistry == null) {
            return "";
        }
        try {
            return viewerRegistry.select(openData.probe()).renderer().id();
        } catch (RuntimeException ex) {
            return "";
        }
    }

    /**
     * The foreground viewer wins over the background player, so a shortcut reaches the viewer the
     * user is looking at whenever it supports playback.
     */
    private ViewerDialogController playbackShortcutTarget() {
        if (activeViewerDialog != null && activeViewerDialog.canTogglePlayback()) {
            return activeViewerDialog;
        }
        if (playbackViewerDialog != null && playbackViewerDialog.canTogglePlayback()) {
            return playbackViewerDialog;
        }
        return null;
    }

    /**
     * Same order as playbackShortcutTarget, but the test is background availability rather than
     * the ability to toggle playback.
     */
    private ViewerDialogController playbackBackgroundTarget() {
        if (activeViewerDialog != null && activeViewerDialog.backgroundPlaybackAvailable()) {
            return activeViewerDialog;
        }
        if (playbackViewerDialog != null && playbackViewerDialog.backgroundPlaybackAvailable()) {
            return playbackViewerDialog;
        }
        return null;
    }

    /**
     * Keeps the background role only while the controller's new content is still a playback type.
     * If it navigated to, say, an image, the role is dropped so playback shortcuts stop reaching
     * it. A null controller changes nothing.
     */
    private void updatePlaybackViewerDialog(ViewerDialogController controller, ViewerOpenData openData) {
        ViewerRegistry viewerRegistry = controller == null ? ViewerRegistries.defaults() : controller.viewerRegistry;
        if (controller != null && isPlaybackViewer(openData, viewerRegistry)) {
            playbackViewerDialog = controller;
        } else if (playbackViewerDialog == controller) {
            playbackViewerDialog = null;
        }
    }

    /**
     * Any other background player is disposed without resuming anything, so at most one hidden
     * player remains after the hand-off.
     */
    private void replaceBackgroundPlaybackDialog(ViewerDialogController controller) {
        ViewerDialogController previous = playbackViewerDialog;
        if (previous != null && previous != controller) {
            previous.dispose(false);
        }
        playbackViewerDialog = controller;
    }

    /**
     * Only a player that is actually hidden is paused. suspendForForegroundPlayback also records
     * whether it was playing, so resuming is only done for players that had been running.
     */
    private void suspendBackgroundPlaybackForForeground() {
        if (playbackViewerDialog != null && playbackViewerDialog.isPlaybackBackground()) {
            playbackViewerDialog.suspendForForegroundPlayback();
        }
    }

    /**
     * Undoes suspendBackgroundPlaybackForForeground. It only restarts a hidden player whose
     * resumeSuspendedPlayback flag was set when it was paused.
     */
    private void resumeSuspendedBackgroundPlayback() {
        if (playbackViewerDialog != null && playbackViewerDialog.isPlaybackBackground()) {
            playbackViewerDialog.resumeAfterForegroundPlayback();
        }
    }

    /**
     * Prefers the window that contains parent. It falls back to parent's own bounds when that
     * window has no size yet, and returns null when neither has a positive size, which disables
     * the audio limits.
     */
    private static Rectangle ownerBounds(Component parent) {
        Window owner = parent instanceof Window window ? window : parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        if (owner != null && owner.getWidth() > 0 && owner.getHeight() > 0) {
            return owner.getBounds();
        }
        if (parent != null && parent.getWidth() > 0 && parent.getHeight() > 0) {
            return parent.getBounds();
        }
        return null;
    }

    /**
     * Adapts I18n.tr to the viewer library's message interface, so the viewer's own texts use the
     * application's translations.
     */
    private static ViewerMessages tyrixViewerMessages() {
        return I18n::tr;
    }

    /**
     * Owns one modeless viewer dialog and its TxViewerComponent. As an inner class, it reads and
     * writes the service's activeViewerDialog and playbackViewerDialog directly. Navigation swaps
     * the component inside the same dialog. Sending to the background hides the dialog while
     * playback continues, shown as an activity job that can restore or cancel it.
     */
    private final class ViewerDialogController {
        private final Component parent;
        private final Dimension preferredSize;
        private final ViewerNavigationPlan navigationPlan;
        private final ViewerOpenLoader navigationLoader;
        private final ViewerRegistry viewerRegistry;
        private final Consumer<ViewerSettings> settingsUpdater;
        private final ShortcutSettings shortcutSettings;
        private final String title;
        private final JDialog dialog;
        /**
         * The viewer is swapped inside this holder, so the content pane, footer and window
         * listeners survive navigation.
         */
        private final JPanel viewerHolder = new JPanel(new BorderLayout());
        /**
         * Built for every controller, but placed in the dialog only when navigationBar creates a
         * footer for plans with two or more items.
         */
        private final JButton previousButton = navigationButton(CommandIconId.SKIP_BACK, I18n.tr("txviewer.navigation.previous"));
        private final JButton nextButton = navigationButton(CommandIconId.SKIP_FORWARD, I18n.tr("txviewer.navigation.next"));
        private TxViewerComponent viewer;
        private ViewerOpenData currentOpenData;
        /**
         * Non-null while an item loads off the EDT. It both blocks overlapping navigations and
         * lets done() recognise a result that still belongs to this dialog.
         */
        private SwingWorker<ViewerOpenData, Void> navigationWorker;
        /**
         * Created on demand when the viewer is sent to the background or reports a playback change
         * with a job manager present. Removed on close.
         */
        private ActivityJobHandle playbackActivityJob;
        /**
         * Zero-based position in the navigation plan, or -1 when there is no plan, which disables
         * title numbering and navigation.
         */
        private int currentNavigationIndex;
        /**
         * Re-entry guard. setBounds inside applyViewerSizeLimit fires componentResized, which
         * calls applyViewerSizeLimit again.
         */
        private boolean applyingViewerSizeLimit;
        /**
         * Starts true until the viewer reports otherwise. It chooses between the running and
         * paused states shown on the activity job.
         */
        private boolean playbackActive = true;
        /**
         * Set when this hidden player was paused to make way for a foreground player, so it is
         * resumed only if it had been playing.
         */
        private boolean resumeSuspendedPlayback;
        /**
         * False when the dialog closes to make room for another playback viewer. That keeps an
         * already suspended background player paused.
         */
        private boolean resumeSuspendedBackgroundOnClose = true;
        /**
         * Computed in dispose while this controller is still the active viewer, because
         * closeActiveViewerDialog clears activeViewerDialog before the queued windowClosed event
         * runs.
         */
        private boolean resumeSuspendedBackgroundAfterClose;
        /**
         * volatile because the wrapped settings updater can be called off the EDT, and the EDT
         * later reads the value for colours and wrap checks.
         */
        private volatile ViewerSettings currentViewerSettings;

        private ViewerDialogController(
                Component parent,
                String title,
                Dimension preferredSize,
                ViewerOpenData initialOpenData,
                ViewerNavigationPlan navigationPlan,
                ViewerOpenLoader navigationLoader,
                ViewerRegistry viewerRegistry,
                ViewerSettings settings,
                Consumer<ViewerSettings> settingsUpdater,
                ShortcutSettings shortcutSettings
        ) {
            this.parent = parent;
            this.preferredSize = preferredSize;
            this.navigationPlan = navigationPlan;
            this.navigationLoader = navigationLoader;
            this.viewerRegistry = viewerRegistry == null ? ViewerRegistries.defaults() : viewerRegistry;
            // A null settings snapshot falls back to the defaults, so createViewer and
            // viewerDialogBackground never see null.
            this.currentViewerSettings = settings == null ? ViewerSettings.defaults() : settings;
            Consumer<ViewerSettings> delegateSettingsUpdater = settingsUpdater == null ? ignored -> {
            } : settingsUpdater;
            // Each update is stored, passed to the service's updater, and followed by a navigation
            // refresh. The wrap setting changes which buttons are enabled.
            this.settingsUpdater = updatedSettings -> {
                currentViewerSettings = updatedSettings == null ? ViewerSettings.defaults() : updatedSettings;
                delegateSettingsUpdater.accept(currentViewerSettings);
                updateNavigationPresentationOnEdt();
            };
            this.shortcutSettings = shortcutSettings == null ? ShortcutSettings.defaults() : shortcutSettings;
            this.title = title == null ? "" : title;
            // The starting index comes from the plan. Without a plan it is -1, so viewerTitle
            // falls back to the plain title.
            this.currentNavigationIndex = navigationPlan == null ? -1 : navigationPlan.currentIndex();
            // Created after the plan and index are set, because viewerTitle reads them to build
            // the window title.
            this.dialog = new JDialog(DialogUi.resolveOwner(parent), viewerTitle(), Dialog.ModalityType.MODELESS);
            this.currentOpenData = initialOpenData;
            // createViewer reads currentViewerSettings and settingsUpdater, so it must run after
            // both are assigned above.
            this.viewer = createViewer(initialOpenData);
        }

        private void show() {
            // Closing through the window frame must go through requestDispose, where the viewer
            // can refuse, instead of Swing disposing the dialog directly.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            // The preferred size is set on the viewer, not the dialog, so pack grows the dialog
            // around it plus the footer.
            viewer.setPreferredSize(viewerDialogSize(
                    dialog,
                    preferredSize,
                    parent,
                    currentOpenData,
                    viewerRegistry
            ));
            applyViewerDialogSurface(viewerHolder);
            viewerHolder.add(viewer, BorderLayout.CENTER);
            // The print target supplier reads the current viewer on each call, so printing follows
            // navigation swaps.
            DialogPrintTargets.register(dialog, this::currentPrintTarget);
            dialog.setContentPane(viewerDialogContentPanel());
            DialogUi.applyDialogChrome(dialog);
            // Escape asks the viewer first, just like the window's close button, and allows a
            // suspended background player to resume.
            DialogUi.registerCloseOnEscape(dialog, () -> requestDispose(true));
            installNavigationShortcuts();
            installViewerSizeLimit();
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    requestDispose(true);
                }

                @Override
                public void windowClosed(WindowEvent e) {
                    // True if dispose recorded that a foreground player closed with resume
                    // allowed. Otherwise it re-checks the same condition against the current
                    // fields.
                    boolean closedActivePlayback = resumeSuspendedBackgroundAfterClose
                            || activeViewerDialog == ViewerDialogController.this
                            && isPlaybackViewer(currentOpenData, viewerRegistry)
                            && resumeSuspendedBackgroundOnClose;
                    resumeSuspendedBackgroundAfterClose = false;
                    // Repeats the release steps of dispose, so the viewer, the job and both shared
                    // fields are cleaned up however the window ended up closed.
                    closeViewerQuietly(viewer, dialog.getTitle());
                    removePlaybackActivityJob();
                    if (activeViewerDialog == ViewerDialogController.this) {
                        activeViewerDialog = null;
                    }
                    if (playbackViewerDialog == ViewerDialogController.this) {
                        playbackViewerDialog = null;
                    }
                    if (closedActivePlayback) {
                        resumeSuspendedBackgroundPlayback();
                    }
                }
            });
            // Renderers whose display size depends on their content are packed only once ready, so
            // pack sees their real size. Other renderers are shown at once.
            if (viewer.hasContentSizedPreferredDisplay()) {
                viewer.runWhenRendererReady(this::showPackedDialog);
            } else {
                showPackedDialog();
            }
        }

        /**
         * Closes without asking the viewer and lets a suspended background player resume.
         * cancelPlaybackFromActivity uses it.
         */
        private void dispose() {
            dispose(true);
        }

        /**
         * If the viewer refuses to close, nothing changes and false is returned.
         * closeActiveViewerDialog then keeps this controller active.
         */
        private boolean requestDispose(boolean resumeSuspendedBackground) {
            if (viewer != null && !viewer.confirmViewerClose()) {
                return false;
            }
            dispose(resumeSuspendedBackground);
            return true;
        }

        /**
         * Does not ask the viewer. The resume decisions are recorded before dialog.dispose,
         * because windowClosed reads them after the shared fields may have changed.
         */
        private void dispose(boolean resumeSuspendedBackground) {
            resumeSuspendedBackgroundOnClose = resumeSuspendedBackground;
            resumeSuspendedBackgroundAfterClose = activeViewerDialog == this
                    && isPlaybackViewer(currentOpenData, viewerRegistry)
                    && resumeSuspendedBackground;
            closeViewerQuietly(viewer, dialog.getTitle());
            removePlaybackActivityJob();
            if (playbackViewerDialog == this) {
                playbackViewerDialog = null;
            }
            dialog.dispose();
        }

        /**
         * Returns if another viewer became active meanwhile, such as when this renderer became
         * ready after a newer showViewer call. Size limiting runs right after pack, so centring
         * and screen fitting use the final size.
         */
        private void showPackedDialog() {
            if (activeViewerDialog != this) {
                return;
            }
            dialog.pack();
            applyViewerSizeLimit();
            dialog.setLocationRelativeTo(parent);
            DialogUi.fitToScreen(dialog);
            updateNavigationPresentation();
            // The renderer-ready path may call this on a dialog that is already visible, and it is
            // then only re-packed and re-placed.
            if (!dialog.isVisible()) {
                dialog.setVisible(true);
            }
            viewer.requestPreferredFocus();
        }

        /**
         * Returns null for fewer than two items, and DialogUi.contentPanel receives that null as
         * the footer. The listeners are attached once, since this is called only while building
         * the content pane.
         */
        private JPanel navigationBar() {
            if (navigationPlan == null || navigationPlan.totalCount() <= 1) {
                return null;
            }
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
            panel.add(previousButton);
            panel.add(nextButton);
            previousButton.addActionListener(event -> navigateToPreviousItem());
            nextButton.addActionListener(event -> navigateToNextItem());
            return panel;
        }

        private JPanel dialogFooter() {
            return navigationBar();
        }

        /**
         * Paints the footer, content panel, root pane and layered pane in the viewer's background
         * colour, so no default-coloured border shows around the viewer.
         */
        private JPanel viewerDialogContentPanel() {
            JPanel footer = dialogFooter();
            applyViewerDialogSurface(footer);
            JPanel content = DialogUi.contentPanel(null, viewerHolder, footer);
            applyViewerDialogSurface(content);
            Color background = viewerDialogBackground();
            dialog.setBackground(background);
            dialog.getRootPane().setBackground(background);
            dialog.getLayeredPane().setBackground(background);
            return content;
        }

        /**
         * null and non-panel components fail the instanceof test and are left unchanged, which
         * covers the missing footer.
         */
        private void applyViewerDialogSurface(Component component) {
            if (component instanceof JPanel panel) {
                panel.setOpaque(true);
                panel.setBackground(viewerDialogBackground());
            }
        }

        /**
         * Uses the viewer's background when it has one, otherwise the settings' background hex.
         * Color.decode throws NumberFormatException if that string is not a valid number.
         */
        private Color viewerDialogBackground() {
            Color viewerBackground = viewer == null ? null : viewer.getBackground();
            return viewerBackground == null ? Color.decode(currentViewerSettings.colors().backgroundHex()) : viewerBackground;
        }

        /**
         * Needs both an activity job manager and playback content. Any other renderer cannot be
         * hidden while it keeps running.
         */
        private boolean backgroundPlaybackAvailable() {
            return activityJobManager != null && isPlaybackViewer(currentOpenData, viewerRegistry);
        }

        /**
         * Hand-off order: displace any other background player, clear this one's pending resume,
         * create and show the background job, hide the dialog, then give up the foreground slot so
         * the next showViewer does not try to close it.
         */
        private void sendViewerToBackground() {
            if (!backgroundPlaybackAvailable() || !dialog.isDisplayable()) {
                return;
            }
            replaceBackgroundPlaybackDialog(this);
            resumeSuspendedPlayback = false;
            ensurePlaybackActivityJob();
            showPlaybackActivityInBackground();
            dialog.setVisible(false);
            if (activeViewerDialog == this) {
                activeViewerDialog = null;
            }
        }

        /**
         * A dialog that has since been disposed only drops its leftover job. Another active viewer
         * must close first, without resuming background playback since this one is coming forward.
         * If it refuses, the restore stops and this viewer stays hidden with its job.
         */
        private void restoreFromBackground() {
            if (!dialog.isDisplayable()) {
                removePlaybackActivityJob();
                return;
            }
            if (activeViewerDialog != null
                    && activeViewerDialog != this
                    && !closeActiveViewerDialog(false)) {
                return;
            }
            activeViewerDialog = this;
            if (playbackViewerDialog == this) {
                playbackViewerDialog = null;
            }
            // Restarts playback only if this viewer was paused for a foreground player while
            // hidden.
            resumeAfterForegroundPlayback();
            showPlaybackActivityInForeground();
            dialog.setVisible(true);
            applyViewerSizeLimit();
            DialogUi.fitToScreen(dialog);
            dialog.toFront();
            viewer.requestPreferredFocus();
        }

        /**
         * Marks the job as cancelling, then disposes. The dispose path removes the job and closes
         * the viewer.
         */
        private void cancelPlaybackFromActivity() {
            ActivityJobHandle job = playbackActivityJob;
            if (job != null) {
                job.showCancelling(viewerTitle());
            }
            dispose();
        }

        /**
         * Called by the viewer through ViewerBackgroundControl. It refreshes the job's running or
         * paused state in its current visibility. Without a job, only the flag changes.
         */
        private void updatePlaybackActive(boolean active) {
            playbackActive = active;
            if (playbackActivityJob == null) {
                return;
            }
            if (playbackActivityJob.visibility() == ActivityJobVisibility.BACKGROUND) {
                showPlaybackActivityInBackground();
            } else {
                showPlaybackActivityInForeground();
            }
        }

        /**
         * Creates at most one job per controller. With no job manager it stays null, and the show
         * methods below return early.
         */
        private void ensurePlaybackActivityJob() {
            if (playbackActivityJob == null && activityJobManager != null) {
                playbackActivityJob = activityJobManager.createJob(ActivityJobKind.OPERATION, viewerTitle());
            }
        }

        /**
         * A hidden player's job offers restore and cancel actions, both wired back to this
         * controller.
         */
        private void showPlaybackActivityInBackground() {
            ensurePlaybackActivityJob();
            if (playbackActivityJob == null) {
                return;
            }
            String title = viewerTitle();
            if (playbackActive) {
                playbackActivityJob.showRunningInBackground(title, this::restoreFromBackground, this::cancelPlaybackFromActivity);
            } else {
                playbackActivityJob.showPausedInBackground(title, this::restoreFromBackground, this::cancelPlaybackFromActivity);
            }
        }

        /**
         * A visible player's job offers cancel and send-to-background. restoreFromBackground uses
         * this after bringing the dialog back.
         */
        private void showPlaybackActivityInForeground() {
            ensurePlaybackActivityJob();
            if (playbackActivityJob == null) {
                return;
            }
            String title = viewerTitle();
            if (playbackActive) {
                playbackActivityJob.showRunningInForeground(title, this::cancelPlaybackFromActivity, this::sendViewerToBackground);
            } else {
                playbackActivityJob.showPausedInForeground(title, this::cancelPlaybackFromActivity, this::sendViewerToBackground);
            }
        }

        /**
         * The field is cleared before remove, so after the first call repeated calls do nothing.
         */
        private void removePlaybackActivityJob() {
            ActivityJobHandle job = playbackActivityJob;
            playbackActivityJob = null;
            if (job != null) {
                job.remove();
            }
        }

        /**
         * Being hidden is tracked by the job's visibility, not the dialog's, and a disposed dialog
         * never counts.
         */
        private boolean isPlaybackBackground() {
            return dialog.isDisplayable()
                    && playbackActivityJob != null
                    && playbackActivityJob.visibility() == ActivityJobVisibility.BACKGROUND;
        }

        /**
         * Pauses only a hidden player that is currently playing, and records that it should
         * resume. A paused one stays paused and is not restarted later.
         */
        private void suspendForForegroundPlayback() {
            if (!isPlaybackBackground()) {
                return;
            }
            if (playbackActive) {
                resumeSuspendedPlayback = true;
                pausePlayback();
            }
        }

        /**
         * Clears the flag before resuming, so a second call does nothing. A disposed dialog keeps
         * the flag and does not touch its viewer.
         */
        private void resumeAfterForegroundPlayback() {
            if (!resumeSuspendedPlayback || !dialog.isDisplayable()) {
                return;
            }
            resumeSuspendedPlayback = false;
            resumePlayback();
        }

        /**
         * Empty when no viewer exists. Otherwise the viewer decides whether its content can be
         * printed.
         */
        private Optional<PrintTarget> currentPrintTarget() {
            return viewer == null ? Optional.empty() : viewer.printTarget();
        }

        /**
         * Shortcuts exist only for plans with two or more items. An unbound shortcut gives a null
         * keystroke, which registerShortcut skips.
         */
        private void installNavigationShortcuts() {
            if (navigationPlan == null || navigationPlan.totalCount() <= 1) {
                return;
            }
            registerShortcut(
                    "viewer.previousItem",
                    shortcutSettings.primaryKeyStroke(ShortcutId.VIEWER_PREVIOUS_ITEM),
                    this::navigateToPreviousItem
            );
            registerShortcut(
                    "viewer.nextItem",
                    shortcutSettings.primaryKeyStroke(ShortcutId.VIEWER_NEXT_ITEM),
                    this::navigateToNextItem
            );
        }

        /**
         * WHEN_IN_FOCUSED_WINDOW makes the key work from any focused component inside the dialog,
         * not only the root pane.
         */
        private void registerShortcut(String actionKey, KeyStroke keyStroke, Runnable action) {
            if (keyStroke == null || action == null) {
                return;
            }
            dialog.getRootPane().registerKeyboardAction(
                    event -> action.run(),
                    keyStroke,
                    JComponent.WHEN_IN_FOCUSED_WINDOW
            );
        }

        /**
         * Ignores targets outside the plan, the current item, and requests while a load is
         * running. The current viewer may refuse to be left. The load then runs on a SwingWorker
         * thread while both buttons are disabled.
         */
        private void navigateTo(int targetIndex) {
            if (navigationPlan == null
                    || navigationLoader == null
                    || targetIndex < 0
                    || targetIndex >= navigationPlan.totalCount()
                    || targetIndex == currentNavigationIndex
                    || navigationWorker != null) {
                return;
            }
            if (viewer != null && !viewer.confirmViewerClose()) {
                return;
            }
            setNavigationEnabled(false);
            // The item is read on the EDT before the worker starts, so the background thread works
            // with a fixed item.
            FileItem targetItem = navigationPlan.itemAt(targetIndex);
            navigationWorker = new SwingWorker<>() {
                @Override
                protected ViewerOpenData doInBackground() throws Exception {
                    return navigationLoader.load(targetItem);
                }

                @Override
                protected void done() {
                    // A result that no longer belongs to this dialog, or that arrives after the
                    // dialog closed, has no viewer to take it. Its source is closed here.
                    if (this != navigationWorker || !dialog.isDisplayable()) {
                        closeLoadedSourceQuietly();
                        return;
                    }
                    try {
                        // Failures from the loader and from swapViewer both land in the catch
                        // below. Errors wrapped in ExecutionException are unwrapped, so the user
                        // sees the original message.
                        ViewerOpenData openData = get();
                        swapViewer(openData, targetIndex);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    } catch (Exception ex) {
                        Throwable cause = ex instanceof ExecutionException executionException
                                ? executionException.getCause()
                                : ex;
                        showMessage(dialog, safeErrorMessage(cause), dialog.getTitle(), JOptionPane.ERROR_MESSAGE);
                    } finally {
                        // Runs on success and failure alike. Clearing the worker re-allows
                        // navigation, and setNavigationEnabled recomputes which ends are
                        // reachable.
                        navigationWorker = null;
                        setNavigationEnabled(true);
                    }
                }

                // get() on a failed load throws. There is then no open data to close, which the
                // empty catch accepts.
                private void closeLoadedSourceQuietly() {
                    try {
                        ViewerOpenData openData = get();
                        closeViewerSourceQuietly(openData.source());
                    } catch (Exception ignore) {
                        // Navigation failed before an open result was transferred to the dialog.
                    }
                }
            };
            navigationWorker.execute();
        }

        /**
         * Handed to the viewer so playback can move on by itself. Example with 3 items at index 2:
         * wrapToFirst true targets 0, while false gives -1 and returns false. True means a move
         * was requested, but navigateTo can still stop if the viewer refuses to close.
         */
        private boolean advancePlaybackToNext(boolean wrapToFirst) {
            if (navigationPlan == null
                    || navigationLoader == null
                    || navigationWorker != null
                    || currentNavigationIndex < 0
                    || navigationPlan.totalCount() <= 1) {
                return false;
            }
            int targetIndex = AppDialogService.navigationTargetIndex(
                    currentNavigationIndex,
                    navigationPlan.totalCount(),
                    1,
                    wrapToFirst
            );
            if (targetIndex < 0) {
                return false;
            }
            navigateTo(targetIndex);
            return true;
        }

        /**
         * The new data inherits the current mutation callback, so edits in any navigated item
         * report to the callback of the first item opened.
         */
        private void swapViewer(ViewerOpenData openData, int targetIndex) {
            TxViewerComponent previousViewer = viewer;
            if (openData != null && currentOpenData != null) {
                openData = openData.withMutationCallback(currentOpenData.mutationCallback());
            }
            // Background players are paused or resumed before the new viewer exists, based on the
            // target's content type. Switching from audio to an image in the foreground therefore
            // lets a suspended background player continue.
            boolean targetPlaybackViewer = isPlaybackViewer(openData, viewerRegistry);
            if (activeViewerDialog == this) {
                if (targetPlaybackViewer) {
                    suspendBackgroundPlaybackForForeground();
                } else {
                    resumeSuspendedBackgroundPlayback();
                }
            }
            TxViewerComponent nextViewer;
            // If the new viewer cannot be built, its source is closed and the pause or resume
            // choice is redone for the content still shown. The exception then goes back to
            // done(), where the user sees it.
            try {
                nextViewer = createViewer(openData);
            } catch (RuntimeException ex) {
                closeViewerSourceQuietly(openData == null ? null : openData.source());
                if (activeViewerDialog == this) {
                    if (isPlaybackViewer(currentOpenData, viewerRegistry)) {
                        suspendBackgroundPlaybackForForeground();
                    } else {
                        resumeSuspendedBackgroundPlayback();
                    }
                }
                throw ex;
            }
            // The new content is committed only after the viewer was built, so a failure leaves
            // currentOpenData pointing at the content still shown.
            currentOpenData = openData;
            // A hidden player that navigates to non-playback content loses its background role
            // through updatePlaybackViewerDialog.
            if (isPlaybackBackground()) {
                updatePlaybackViewerDialog(this, openData);
            }
            viewer = nextViewer;
            // The size is recomputed for the new content, since an audio item gets a width cap
            // that other renderers do not.
            viewer.setPreferredSize(viewerDialogSize(
                    dialog,
                    preferredSize,
                    parent,
                    currentOpenData,
                    viewerRegistry
            ));
            viewerHolder.removeAll();
            viewerHolder.add(viewer, BorderLayout.CENTER);
            // The index is updated before the title and buttons are refreshed, because both read
            // it.
            currentNavigationIndex = targetIndex;
            updateNavigationPresentation();
            updatePlaybackActivityTitle();
            viewerHolder.revalidate();
            viewerHolder.repaint();
            applyViewerSizeLimit();
            viewer.requestPreferredFocus();
            // The old viewer is closed last, after the new one is in place. A failure there is
            // only logged under the dialog title.
            closeViewerQuietly(previousViewer, dialog.getTitle());
        }

        /**
         * User resizes go through the same cap, so an audio viewer cannot be dragged wider than
         * the owner limit.
         */
        private void installViewerSizeLimit() {
            dialog.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    applyViewerSizeLimit();
                }
            });
        }

        /**
         * Compares the computed bounds with the current ones and sets them only when they differ.
         * The guard stops the resize event from calling this again.
         */
        private void applyViewerSizeLimit() {
            if (applyingViewerSizeLimit) {
                return;
            }
            Rectangle limitedBounds = limitViewerDialogBoundsToOwner(
                    parent,
                    dialog.getBounds(),
                    currentOpenData,
                    viewerRegistry
            );
            if (limitedBounds == null || limitedBounds.equals(dialog.getBounds())) {
                return;
            }
            applyingViewerSizeLimit = true;
            try {
                dialog.setBounds(limitedBounds);
                dialog.validate();
            } finally {
                applyingViewerSizeLimit = false;
            }
        }

        /**
         * Only navigable dialogs refresh their title and buttons. While a load runs, both buttons
         * stay disabled whatever the position.
         */
        private void updateNavigationPresentation() {
            if (navigationPlan == null || navigationPlan.totalCount() <= 1) {
                return;
            }
            dialog.setTitle(viewerTitle());
            previousButton.setEnabled(navigationWorker == null && previousNavigationIndex() >= 0);
            nextButton.setEnabled(navigationWorker == null && nextNavigationIndex() >= 0);
        }

        /**
         * Same end-of-list rule as updateNavigationPresentation, but it leaves the title alone.
         * navigateTo uses it around the background load.
         */
        private void setNavigationEnabled(boolean enabled) {
            if (navigationPlan == null || navigationPlan.totalCount() <= 1) {
                return;
            }
            previousButton.setEnabled(enabled && previousNavigationIndex() >= 0);
            nextButton.setEnabled(enabled && nextNavigationIndex() >= 0);
        }

        /**
         * Settings updates may arrive on any thread, so the Swing work is moved to the EDT when
         * needed.
         */
        private void updateNavigationPresentationOnEdt() {
            if (SwingUtilities.isEventDispatchThread()) {
                updateNavigationPresentation();
            } else {
                SwingUtilities.invokeLater(this::updateNavigationPresentation);
            }
        }

        /**
         * Keeps the activity entry's title in step with the "n of m" window title after
         * navigation.
         */
        private void updatePlaybackActivityTitle() {
            if (playbackActivityJob != null) {
                playbackActivityJob.setTitle(viewerTitle());
            }
        }

        /**
         * A disposed dialog or a viewer without playback support makes this controller ineligible
         * for the playback shortcuts.
         */
        private boolean canTogglePlayback() {
            return dialog.isDisplayable() && viewer != null && viewer.canTogglePlayback();
        }

        private void togglePlayback() {
            if (dialog.isDisplayable() && viewer != null) {
                viewer.togglePlayback();
            }
        }

        private void pausePlayback() {
            if (dialog.isDisplayable() && viewer != null) {
                viewer.pausePlayback();
            }
        }

        private void resumePlayback() {
            if (dialog.isDisplayable() && viewer != null) {
                viewer.resumePlayback();
            }
        }

        private void increasePlaybackVolume() {
            if (dialog.isDisplayable() && viewer != null) {
                viewer.increasePlaybackVolume();
            }
        }

        private void decreasePlaybackVolume() {
            if (dialog.isDisplayable() && viewer != null) {
                viewer.decreasePlaybackVolume();
            }
        }

        /**
         * Playback track keys reuse item navigation, so they move through the navigation plan
         * rather than through anything inside the viewer.
         */
        private void previousPlaybackTrack() {
            if (dialog.isDisplayable()) {
                navigateToPreviousItem();
            }
        }

        private void nextPlaybackTrack() {
            if (dialog.isDisplayable()) {
                navigateToNextItem();
            }
        }

        private void navigateToPreviousItem() {
            navigateTo(previousNavigationIndex());
        }

        private void navigateToNextItem() {
            navigateTo(nextNavigationIndex());
        }

        private int previousNavigationIndex() {
            return navigationTargetIndex(-1);
        }

        private int nextNavigationIndex() {
            return navigationTargetIndex(1);
        }

        /**
         * Wraps only for playback content with audioWrapToFirst on. Example with 4 items at index
         * 3: a forward step gives 0 for audio with wrap enabled, and -1 for an image, which
         * disables the next button.
         */
        private int navigationTargetIndex(int direction) {
            if (navigationPlan == null || navigationPlan.totalCount() <= 1 || currentNavigationIndex < 0) {
                return -1;
            }
            return AppDialogService.navigationTargetIndex(
                    currentNavigationIndex,
                    navigationPlan.totalCount(),
                    direction,
                    canWrapPlaybackNavigation()
            );
        }

        private boolean canWrapPlaybackNavigation() {
            return currentViewerSettings.audioWrapToFirst()
                    && isPlaybackViewer(currentOpenData, viewerRegistry);
        }

        /**
         * The title shows a one-based position. Index 1 of 4 with file name "b.mp3" is formatted
         * from 2, 4 and "b.mp3". A missing item gives an empty name. Single-item viewers use the
         * plain title.
         */
        private String viewerTitle() {
            if (navigationPlan != null && navigationPlan.totalCount() > 1 && currentNavigationIndex >= 0) {
                FileItem item = navigationPlan.itemAt(currentNavigationIndex);
                String fileName = item == null ? "" : item.fileName();
                return I18n.tr(
                        "dialog.viewer_navigation_title",
                        currentNavigationIndex + 1,
                        navigationPlan.totalCount(),
                        fileName
                );
            }
            return title;
        }

        /**
         * Icon-only buttons get the tooltip text as their accessible name, and a fixed 34x30
         * preferred and minimum size.
         */
        private JButton navigationButton(CommandIconId iconId, String tooltip) {
            JButton button = new JButton(CommandIconRegistry.icon(iconId));
            button.setToolTipText(tooltip);
            button.getAccessibleContext().setAccessibleName(tooltip);
            button.setPreferredSize(new Dimension(34, 30));
            button.setMinimumSize(new Dimension(34, 30));
            return button;
        }

        /**
         * A missing or blank exception message is replaced by the generic "txviewer.failed"
         * translation, so the error dialog is never empty.
         */
        private String safeErrorMessage(Throwable throwable) {
            if (throwable == null || throwable.getMessage() == null || throwable.getMessage().isBlank()) {
                return I18n.tr("txviewer.failed");
            }
            return throwable.getMessage();
        }

        /**
         * Wires the viewer back to this controller: settings changes, the advance-to-next callback
         * and background control. The PDF password prompter is owned by the original parent.
         * openData must be non-null.
         */
        private TxViewerComponent createViewer(ViewerOpenData openData) {
            return new TxViewerComponent(
                    openData.source(),
                    openData.probe(),
                    viewerRegistry,
                    currentViewerSettings,
                    settingsUpdater,
                    tyrixViewerMessages(),
                    new PdfPasswordDialogPrompter(parent),
                    this::advancePlaybackToNext,
                    new ViewerBackgroundControl() {
                        @Override
                        public boolean available() {
                            return backgroundPlaybackAvailable();
                        }

                        @Override
                        public void sendToBackground() {
                            sendViewerToBackground();
                        }

                        @Override
                        public void updatePlaybackActive(boolean active) {
                            ViewerDialogController.this.updatePlaybackActive(active);
                        }
                    },
                    openData.initialImageEditMode(),
                    openData.mutationCallback()
            );
        }
    }

    private void closeActiveViewerDialog() {
        // Allows a suspended background player to resume once the active viewer closes.
        closeActiveViewerDialog(true);
    }

    /**
     * Returns true when there was no active viewer or it closed. False leaves it active, and
     * callers then abandon what they were about to open or restore.
     */
    private boolean closeActiveViewerDialog(boolean resumeSuspendedBackground) {
        if (activeViewerDialog == null) {
            return true;
        }
        if (!activeViewerDialog.requestDispose(resumeSuspendedBackground)) {
            return false;
        }
        activeViewerDialog = null;
        return true;
    }

    /**
     * Close failures are logged with the dialog title and never thrown, so closing a viewer cannot
     * break navigation or window cleanup.
     */
    private static void closeViewerQuietly(TxViewerComponent viewer, String title) {
        if (viewer == null) {
            return;
        }
        try {
            viewer.close();
        } catch (IOException ex) {
            DiagnosticsLog.warn("txviewer.close_failed", Map.of("title", title == null ? "" : title), ex);
        }
    }

    /**
     * Used for sources that no viewer took ownership of: a refused open, a stale navigation
     * result, or a viewer that failed to build.
     */
    private static void closeViewerSourceQuietly(ViewerSource source) {
        if (source == null) {
            return;
        }
        try {
            source.close();
        } catch (IOException ignore) {
            // Closing an unused source is best-effort; failures are ignored.
        }
    }

    /**
     * Passes the three license collaborators to the registration dialog unchanged. Nothing is
     * returned to the caller.
     */
    public void showLicenseRegistration(
            Component parent,
            LicenseService licenseService,
            MachineIdentityService machineIdentityService,
            LicenseActivationClient licenseActivationClient
    ) {
        runOnEdt(() -> {
            hideToastIfPresent(parent);
            LicenseRegistrationDialog.show(
                    resolveDialogParent(parent),
                    licenseService,
                    machineIdentityService,
                    licenseActivationClient
            );
            return null;
        });
    }

    /**
     * Only results the compare service marked as text-comparable open here. The dialog is
     * modeless, so this returns without waiting for it.
     */
    public void showTextCompare(
            Component parent,
            TextCompareService.CompareResult result,
            String title,
            Dimension preferredSize
    ) {
        if (result == null || !result.textComparable()) {
            return;
        }
        runOnEdt(() -> {
            hideToastIfPresent(parent);
            TextCompareDialog.show(parent, result, title, preferredSize, Dialog.ModalityType.MODELESS);
            return null;
        });
    }

    /**
     * Same as showTextCompare, but DOCUMENT_MODAL, so it blocks until the compare dialog closes.
     */
    public void showTextCompareBlocking(
            Component parent,
            TextCompareService.CompareResult result,
            String title,
            Dimension preferredSize
    ) {
        if (result == null || !result.textComparable()) {
            return;
        }
        runOnEdt(() -> {
            hideToastIfPresent(parent);
            TextCompareDialog.show(parent, result, title, preferredSize, Dialog.ModalityType.DOCUMENT_MODAL);
            return null;
        });
    }

    /**
     * Takes the opposite case to the text compare: only non-text results with a page source open.
     * onClose is forwarded so the caller can release the source.
     */
    public void showBinaryCompare(
            Component parent,
            BinaryComparePageSource source,
            TextCompareService.CompareResult result,
            String title,
            Dimension preferredSize,
            Runnable onClose
    ) {
        if (source == null || result == null || result.textComparable()) {
            return;
        }
        runOnEdt(() -> {
            hideToastIfPresent(parent);
            BinaryCompareDialog.show(parent, source, result, title, preferredSize, onClose, Dialog.ModalityType.MODELESS);
            return null;
        });
    }

    /**
     * Document-modal variant of showBinaryCompare, which blocks until the dialog closes.
     */
    public void showBinaryCompareBlocking(
            Component parent,
            BinaryComparePageSource source,
            TextCompareService.CompareResult result,
            String title,
            Dimension preferredSize,
            Runnable onClose
    ) {
        if (source == null || result == null || result.textComparable()) {
            return;
        }
        runOnEdt(() -> {
            hideToastIfPresent(parent);
            BinaryCompareDialog.show(parent, source, result, title, preferredSize, onClose, Dialog.ModalityType.DOCUMENT_MODAL);
            return null;
        });
    }

    /**
     * Shown only when parent is a root pane container whose glass pane is an AppToastOverlay.
     * Other parents, or a null or blank message, show nothing.
     */
    public void showTransientMessage(Component parent, String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        if (parent instanceof RootPaneContainer rootPaneContainer
                && rootPaneContainer.getGlassPane() instanceof AppToastOverlay toastOverlay) {
            toastOverlay.showToast(message);
        }
    }

    public void showSearchResults(
            Component parent,
            List<EntrySearchService.SearchResult> results,
            String title,
            Dimension preferredSize,
            Consumer<EntrySearchService.SearchResult> selectionHandler
    ) {
        showSearchResults(parent, results, title, preferredSize, selectionHandler, null, null);
    }

    /**
     * Unlike the runOnEdt methods, this calls the dialog on the calling thread, so it expects to
     * be called on the EDT.
     */
    public void showSearchResults(
            Component parent,
            List<EntrySearchService.SearchResult> results,
            String title,
            Dimension preferredSize,
            Consumer<EntrySearchService.SearchResult> selectionHandler,
            Runnable openInLeftNewTabAction,
            Runnable openInRightNewTabAction
    ) {
        hideToastIfPresent(parent);
        SearchResultsDialog.show(
                parent,
                results,
                title,
                preferredSize,
                selectionHandler,
                openInLeftNewTabAction,
                openInRightNewTabAction
        );
    }

    public void showDuplicateResults(
            Component parent,
            DuplicateSearchService.DuplicateSearchResult result,
            String title,
            Dimension preferredSize,
            Consumer<DuplicateSearchService.DuplicateFile> selectionHandler
    ) {
        showDuplicateResults(parent, result, title, preferredSize, selectionHandler, null, null);
    }

    /**
     * Passes this service to the duplicates dialog along with the trash predicates, which decide
     * whether moving is enabled and perform the move.
     */
    public void showDuplicateResults(
            Component parent,
            DuplicateSearchService.DuplicateSearchResult result,
            String title,
            Dimension preferredSize,
            Consumer<DuplicateSearchService.DuplicateFile> selectionHandler,
            Predicate<List<DuplicateSearchService.DuplicateFile>> moveToTrashEnabled,
            Predicate<List<DuplicateSearchService.DuplicateFile>> moveToTrashAction
    ) {
        hideToastIfPresent(parent);
        DuplicateResultsDialog.show(
                this,
                parent,
                result,
                title,
                preferredSize,
                selectionHandler,
                moveToTrashEnabled,
                moveToTrashAction
        );
    }

    public void showDirectoryCompareResult(Component parent, DirectoryCompareResult result) {
        // The cast picks the Predicate overload, because a bare null would match more than one of
        // them.
        showDirectoryCompareResult(parent, result, (Predicate<DirectorySyncPlan>) null);
    }

    public void showDirectoryCompareResult(
            Component parent,
            DirectoryCompareResult result,
            Predicate<DirectorySyncPlan> syncPlanHandler
    ) {
        showDirectoryCompareResult(parent, result, syncPlanHandler, null);
    }

    /**
     * Looks up saved sync view state for this pair of roots and gives the dialog a callback that
     * stores changes under the same key. Results without both roots get the default state and keep
     * nothing.
     */
    public void showDirectoryCompareResult(
            Component parent,
            DirectoryCompareResult result,
            Predicate<DirectorySyncPlan> syncPlanHandler,
            Runnable recompareHandler
    ) {
        hideToastIfPresent(parent);
        DirectorySyncViewStateKey stateKey = directorySyncViewStateKey(result);
        DirectoryCompareDialog.show(
                parent,
                result,
                syncPlanHandler,
                recompareHandler,
                directorySyncViewStateFor(stateKey),
                state -> updateDirectorySyncViewState(stateKey, state)
        );
    }

    /**
     * Package-level access to the same lookup, keyed from a compare result.
     */
    DirectoryCompareDialog.SyncViewState directorySyncViewStateFor(DirectoryCompareResult result) {
        return directorySyncViewStateFor(directorySyncViewStateKey(result));
    }

    void updateDirectorySyncViewState(
            DirectoryCompareResult result,
            DirectoryCompareDialog.SyncViewState state
    ) {
        updateDirectorySyncViewState(directorySyncViewStateKey(result), state);
    }

    /**
     * Missing keys return a fresh default without storing it, so only states the dialog has
     * reported take up space.
     */
    private DirectoryCompareDialog.SyncViewState directorySyncViewStateFor(DirectorySyncViewStateKey key) {
        if (key == null) {
            return DirectoryCompareDialog.SyncViewState.defaultState();
        }
        return directorySyncViewStates.getOrDefault(key, DirectoryCompareDialog.SyncViewState.defaultState());
    }

    /**
     * Null keys or states are ignored. A put for an existing key replaces its state and makes it
     * the most recently used.
     */
    private void updateDirectorySyncViewState(DirectorySyncViewStateKey key, DirectoryCompareDialog.SyncViewState state) {
        if (key == null || state == null) {
            return;
        }
        directorySyncViewStates.put(key, state);
    }

    /**
     * Returns null if either root is missing, which turns off both saving and restoring for that
     * comparison.
     */
    private static DirectorySyncViewStateKey directorySyncViewStateKey(DirectoryCompareResult result) {
        if (result == null || result.leftRoot() == null || result.rightRoot() == null) {
            return null;
        }
        return new DirectorySyncViewStateKey(
                locationStateKey(result.leftRoot()),
                locationStateKey(result.rightRoot())
        );
    }

    /**
     * Uses the entry's stable key when there is one, otherwise providerId and display path.
     * Example: provider "local" and path "/data" give "local:/data". A null location gives an
     * empty key.
     */
    private static String locationStateKey(PanelLocation location) {
        if (location == null) {
            return "";
        }
        if (location.asEntry() != null && location.asEntry().stableKey() != null) {
            return location.asEntry().stableKey();
        }
        return location.providerId() + ":" + location.displayPath();
    }

    /**
     * Record equality compares both strings in order, so comparing B with A is stored separately
     * from A with B.
     */
    private record DirectorySyncViewStateKey(String leftLocationKey, String rightLocationKey) {
    }

    public void showOperationLog(
            Component parent,
            OperationLogService logService,
            String title,
            Dimension preferredSize,
            String emptyMessage
    ) {
        // Shows only the operation log, with no remote session log and no clear action.
        showOperationLog(parent, logService, null, title, preferredSize, emptyMessage, null);
    }

    public void showOperationLog(
            Component parent,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            String title,
            Dimension preferredSize,
            String emptyMessage
    ) {
        showOperationLog(parent, logService, remoteSessionLogService, title, preferredSize, emptyMessage, null);
    }

    /**
     * The clear action, when given, is forwarded so the dialog can offer clearing. The empty
     * message is what the dialog shows when there is nothing to list.
     */
    public void showOperationLog(
            Component parent,
            OperationLogService logService,
            RemoteSessionLogService remoteSessionLogService,
            String title,
            Dimension preferredSize,
            String emptyMessage,
            Runnable clearLogsAction
    ) {
        hideToastIfPresent(parent);
        OperationLogDialog.show(parent, logService, remoteSessionLogService, title, preferredSize, emptyMessage, clearLogsAction);
    }

    public void showRemoteSessionLog(Component parent, RemoteSessionLogService.SessionSnapshot snapshot) {
        hideToastIfPresent(parent);
        RemoteSessionLogDialog.show(parent, snapshot);
    }

    public void showGitStatus(Component parent, GitRepositoryStatus status) {
        // The cast picks the diff-handler overload. With no handlers, the status dialog only
        // displays.
        showGitStatus(parent, status, (Consumer<GitChange>) null);
    }

    public void showGitStatus(Component parent, GitRepositoryStatus status, Consumer<GitChange> diffHandler) {
        showGitStatus(
                parent,
                status,
                diffHandler,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

    /**
     * Forwards with conflict, partial-stage and ignore handlers left null. The callback-taking
     * handlers hand back a refreshed status for the dialog to show.
     */
    public void showGitStatus(
            Component parent,
            GitRepositoryStatus status,
            Consumer<GitChange> diffHandler,
            BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> stageHandler,
            BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> unstageHandler,
            BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> discardHandler,
            BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> commitHandler,
            BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> amendHandler,
            BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> continueHandler,
            BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> abortHandler
    ) {
        showGitStatus(
                parent,
                status,
                diffHandler,
                null,
                null,
                stageHandler,
                unstageHandler,
                discardHandler,
                null,
                commitHandler,
                amendHandler,
                continueHandler,
                abortHandler
        );
    }

    public void showGitStatus(
            Component parent,
            GitRepositoryStatus status,
            Consumer<GitChange> diffHandler,
            BiConsumer<GitChange, Consumer<GitRepositoryStatus>> conflictHandler,
            BiConsumer<GitChange, Consumer<GitRepositoryStatus>> partialStageHandler,
            BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> stageHandler,
            BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> unstageHandler,
            BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> discardHandler,
            BiConsumer<List<GitChange>, Consumer<GitRepositoryStatus>> ignoreHandler,
            BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> commitHandler,
            BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> amendHandler,
            BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> continueHandler,
            BiConsumer<GitRepositoryStatus, Consumer<GitRepositoryStatus>> abortHandler
    ) {
        hideToastIfPresent(parent);
        GitStatusDialog.show(
                parent,
                status,
                diffHandler,
                conflictHandler,
                partialStageHandler,
                stageHandler,
                unstageHandler,
                discardHandler,
                ignoreHandler,
                commitHandler,
                amendHandler,
                continueHandler,
                abortHandler
        );
    }

    public void showGitHistory(
            Component parent,
            GitHistoryResult history,
            BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler
    ) {
        // History with only the diff action. Version, restore, revert and cherry-pick are left
        // null.
        showGitHistory(parent, history, diffHandler, null, null, null);
    }

    public void showGitHistory(
            Component parent,
            GitHistoryResult history,
            BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler,
            BiConsumer<GitHistoryCommit, GitHistoryFile> versionHandler
    ) {
        showGitHistory(parent, history, diffHandler, versionHandler, null, null);
    }

    public void showGitHistory(
            Component parent,
            GitHistoryResult history,
            BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler,
            BiConsumer<GitHistoryCommit, GitHistoryFile> versionHandler,
            BiConsumer<GitHistoryCommit, GitHistoryFile> restoreHandler
    ) {
        showGitHistory(parent, history, diffHandler, versionHandler, restoreHandler, null);
    }

    public void showGitHistory(
            Component parent,
            GitHistoryResult history,
            BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler,
            BiConsumer<GitHistoryCommit, GitHistoryFile> versionHandler,
            BiConsumer<GitHistoryCommit, GitHistoryFile> restoreHandler,
            BiConsumer<GitHistoryCommit, Consumer<GitHistoryResult>> revertHandler
    ) {
        showGitHistory(parent, history, diffHandler, versionHandler, restoreHandler, revertHandler, null);
    }

    public void showGitHistory(
            Component parent,
            GitHistoryResult history,
            BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler,
            BiConsumer<GitHistoryCommit, GitHistoryFile> versionHandler,
            BiConsumer<GitHistoryCommit, GitHistoryFile> restoreHandler,
            BiConsumer<GitHistoryCommit, Consumer<GitHistoryResult>> revertHandler,
            BiConsumer<GitHistoryCommit, Consumer<GitHistoryResult>> cherryPickHandler
    ) {
        // Inserts a null compare handler, so commit-to-commit comparison is not offered from this
        // overload.
        showGitHistory(
                parent,
                history,
                diffHandler,
                null,
                versionHandler,
                restoreHandler,
                revertHandler,
                cherryPickHandler
        );
    }

    public void showGitHistory(
            Component parent,
            GitHistoryResult history,
            BiConsumer<GitHistoryCommit, GitHistoryFile> diffHandler,
            BiConsumer<GitHistoryCommit, GitHistoryCommit> compareHandler,
            BiConsumer<GitHistoryCommit, GitHistoryFile> versionHandler,
            BiConsumer<GitHistoryCommit, GitHistoryFile> restoreHandler,
            BiConsumer<GitHistoryCommit, Consumer<GitHistoryResult>> revertHandler,
            BiConsumer<GitHistoryCommit, Consumer<GitHistoryResult>> cherryPickHandler
    ) {
        hideToastIfPresent(parent);
        GitHistoryDialog.show(
                parent,
                history,
                diffHandler,
                compareHandler,
                versionHandler,
                restoreHandler,
                revertHandler,
                cherryPickHandler
        );
    }

    /**
     * Returns the clone request from the dialog. The raw parent is passed on, not
     * resolveDialogParent's choice.
     */
    public GitCloneRequest promptGitClone(Component parent, Path defaultParentDirectory) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            return GitCloneDialog.show(parent, defaultParentDirectory);
        });
    }

    public GitCompareRefsRequest promptGitCompareRefs(Component parent, GitRevisionList revisions) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            return GitCompareRefsDialog.show(parent, revisions);
        });
    }

    public GitResetRequest promptGitReset(Component parent, GitRevisionList revisions) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            return GitResetDialog.show(parent, revisions);
        });
    }

    public void showGitBranches(
            Component parent,
            GitBranchList branches,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> checkoutHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> mergeHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> rebaseHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> renameHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> deleteHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> pushHandler,
            BiConsumer<GitBranchInfo, Consumer<GitBranchList>> deleteRemoteHandler,
            Consumer<Consumer<GitBranchList>> createHandler,
            Consumer<Consumer<GitBranchList>> fetchHandler
    ) {
        hideToastIfPresent(parent);
        GitBranchesDialog.show(
                parent,
                branches,
                checkoutHandler,
                mergeHandler,
                rebaseHandler,
                renameHandler,
                deleteHandler,
                pushHandler,
                deleteRemoteHandler,
                createHandler,
                fetchHandler
        );
    }

    public void showGitRemotes(
            Component parent,
            GitRemoteList remotes,
            BiConsumer<GitRemoteUpdateRequest, Consumer<GitRemoteList>> addHandler,
            BiConsumer<GitRemoteUpdateRequest, Consumer<GitRemoteList>> updateHandler,
            BiConsumer<GitRemoteInfo, Consumer<GitRemoteList>> removeHandler
    ) {
        hideToastIfPresent(parent);
        GitRemotesDialog.show(
                parent,
                remotes,
                addHandler,
                updateHandler,
                removeHandler
        );
    }

    public void showGitStashes(
            Component parent,
            GitStashList stashes,
            BiConsumer<GitStashCreateRequest, Consumer<GitStashList>> createHandler,
            BiConsumer<GitStashEntry, Consumer<GitStashList>> applyHandler,
            BiConsumer<GitStashEntry, Consumer<GitStashList>> popHandler,
            BiConsumer<GitStashEntry, Consumer<GitStashList>> dropHandler
    ) {
        hideToastIfPresent(parent);
        GitStashesDialog.show(
                parent,
                stashes,
                createHandler,
                applyHandler,
                popHandler,
                dropHandler
        );
    }

    public void showGitTags(
            Component parent,
            GitTagList tags,
            BiConsumer<GitTagCreateRequest, Consumer<GitTagList>> createHandler,
            BiConsumer<GitTagEntry, Consumer<GitTagList>> pushHandler,
            BiConsumer<GitTagEntry, Consumer<GitTagList>> fetchHandler,
            BiConsumer<GitTagEntry, Consumer<GitTagList>> deleteLocalHandler,
            BiConsumer<GitTagEntry, Consumer<GitTagList>> deleteRemoteHandler,
            Consumer<Consumer<GitTagList>> refreshHandler
    ) {
        hideToastIfPresent(parent);
        GitTagsDialog.show(
                parent,
                tags,
                createHandler,
                pushHandler,
                fetchHandler,
                deleteLocalHandler,
                deleteRemoteHandler,
                refreshHandler
        );
    }

    /**
     * Returns the commit message the dialog produces for the staged changes.
     */
    public String promptGitCommit(Component parent, List<GitChange> stagedChanges) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            return GitCommitDialog.show(parent, stagedChanges);
        });
    }

    /**
     * Starts the message editor from initialMessage and returns the text to amend with.
     */
    public String promptGitAmend(Component parent, List<GitChange> stagedChanges, String initialMessage) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            return GitCommitDialog.showAmend(parent, stagedChanges, initialMessage);
        });
    }

    public void showGitDiff(Component parent, GitDiff diff) {
        hideToastIfPresent(parent);
        GitDiffDialog.show(parent, diff);
    }

    public void showGitConflict(
            Component parent,
            GitConflictFile conflictFile,
            Consumer<GitConflictSide> resolutionHandler
    ) {
        hideToastIfPresent(parent);
        GitConflictDialog.show(parent, conflictFile, resolutionHandler);
    }

    public void showGitPartialStage(
            Component parent,
            GitPartialStageFile partialStageFile,
            Consumer<List<Integer>> stageHandler
    ) {
        hideToastIfPresent(parent);
        GitPartialStageDialog.show(parent, partialStageFile, stageHandler);
    }

    public void showGitBlame(Component parent, GitBlameResult blame) {
        hideToastIfPresent(parent);
        GitBlameDialog.show(parent, blame);
    }

    /**
     * The toast overlay is hidden before each dialog, so a toast does not stay drawn over the main
     * window while the dialog is in front.
     */
    private void hideToastIfPresent(Component parent) {
        if (parent instanceof RootPaneContainer rootPaneContainer
                && rootPaneContainer.getGlassPane() instanceof AppToastOverlay toastOverlay) {
            toastOverlay.setVisible(false);
        }
    }

    /**
     * Prefers parent's own showing window, then the active showing window, then the raw parent.
     * That last fallback may be null or hidden, so a dialog from a background panel still opens
     * over what the user is looking at when possible.
     */
    static Component resolveDialogParent(Component parent) {
        Component explicitParent = visibleDialogParent(parent);
        if (explicitParent != null) {
            return explicitParent;
        }
        Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (activeWindow != null && activeWindow.isShowing()) {
            return activeWindow;
        }
        return parent;
    }

    /**
     * A hidden window gives null rather than itself. A component whose window is hidden is
     * returned only if the component itself reports showing.
     */
    private static Component visibleDialogParent(Component parent) {
        if (parent == null) {
            return null;
        }
        if (parent instanceof Window window) {
            return window.isShowing() ? window : null;
        }
        Window ancestor = SwingUtilities.getWindowAncestor(parent);
        if (ancestor != null && ancestor.isShowing()) {
            return ancestor;
        }
        return parent.isShowing() ? parent : null;
    }

    /**
     * Forces one extension and asks before overwriting. Example: extension ".csv" becomes "csv",
     * and a blank suggested name becomes "report.csv". A user-typed "Data.CSV" is kept as is
     * because the suffix check ignores case.
     */
    public Path chooseSaveTextFile(
            Component parent,
            String title,
            String suggestedFileName,
            String extensionDescription,
            String extension
    ) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            String effectiveExtension = normalizedExtension(extension);
            JFileChooser chooser = new TyrixFileChooser();
            chooser.setDialogTitle(title == null ? "" : title);
            chooser.setApproveButtonText(I18n.tr("button.save"));
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileFilter(new FileNameExtensionFilter(
                    extensionDescription == null ? "" : extensionDescription,
                    effectiveExtension
            ));
            chooser.setSelectedFile(new File(ensureFileExtension(
                    suggestedFileName == null || suggestedFileName.isBlank() ? "report" : suggestedFileName,
                    effectiveExtension
            )));
            int result = chooser.showSaveDialog(resolveDialogParent(parent));
            if (result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
                return null;
            }
            // The extension is applied again after the user edits the name, so typing "summary"
            // still saves "summary.csv".
            Path selectedPath = ensureFileExtension(chooser.getSelectedFile().toPath(), effectiveExtension);
            // The nested confirm runs directly, because runOnEdt sees that it is already on the
            // EDT. Declining returns null as if the chooser were cancelled.
            if (Files.exists(selectedPath)) {
                int overwrite = confirm(
                        parent,
                        I18n.tr("dialog.file_overwrite_message", selectedPath.toAbsolutePath()),
                        I18n.tr("dialog.conflict_overwrite"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE
                );
                if (overwrite != JOptionPane.YES_OPTION) {
                    return null;
                }
            }
            return selectedPath;
        });
    }

    /**
     * No extension is forced and any file type may be chosen. A blank suggestion becomes
     * "untitled.txt". Existing files still need confirmation.
     */
    public Path chooseSaveFile(
            Component parent,
            String title,
            String suggestedFileName
    ) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            JFileChooser chooser = new TyrixFileChooser();
            chooser.setDialogTitle(title == null ? "" : title);
            chooser.setApproveButtonText(I18n.tr("button.save"));
            chooser.setAcceptAllFileFilterUsed(true);
            chooser.setSelectedFile(new File(
                    suggestedFileName == null || suggestedFileName.isBlank()
                            ? "untitled.txt"
                            : suggestedFileName
            ));
            int result = chooser.showSaveDialog(resolveDialogParent(parent));
            if (result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
                return null;
            }
            Path selectedPath = chooser.getSelectedFile().toPath();
            if (Files.exists(selectedPath)) {
                int overwrite = confirm(
                        parent,
                        I18n.tr("dialog.file_overwrite_message", selectedPath.toAbsolutePath()),
                        I18n.tr("dialog.conflict_overwrite"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE
                );
                if (overwrite != JOptionPane.YES_OPTION) {
                    return null;
                }
            }
            return selectedPath;
        });
    }

    /**
     * The extension filter is added only when an extension is given, and "all files" stays
     * available. The chosen path is returned without checking that it exists.
     */
    public Path chooseOpenFile(
            Component parent,
            String title,
            String extensionDescription,
            String extension
    ) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            String effectiveExtension = normalizedExtension(extension);
            JFileChooser chooser = new TyrixFileChooser();
            chooser.setDialogTitle(title == null ? "" : title);
            chooser.setApproveButtonText(I18n.tr("button.open"));
            chooser.setAcceptAllFileFilterUsed(true);
            if (!effectiveExtension.isBlank()) {
                chooser.setFileFilter(new FileNameExtensionFilter(
                        extensionDescription == null ? "" : extensionDescription,
                        effectiveExtension
                ));
            }
            int result = chooser.showOpenDialog(resolveDialogParent(parent));
            if (result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
                return null;
            }
            return chooser.getSelectedFile().toPath();
        });
    }

    /**
     * Accepts files or directories, and the chooser starts at initialPath.
     */
    public Path chooseProgramFile(
            Component parent,
            String title,
            Path initialPath
    ) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            JFileChooser chooser = new TyrixFileChooser();
            chooser.setDialogTitle(title == null ? "" : title);
            chooser.setApproveButtonText(I18n.tr("button.open"));
            chooser.setAcceptAllFileFilterUsed(true);
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            configureInitialChooserPath(chooser, initialPath);
            int result = chooser.showOpenDialog(resolveDialogParent(parent));
            if (result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
                return null;
            }
            return chooser.getSelectedFile().toPath();
        });
    }

    /**
     * Only directories can be chosen, and "all files" is turned off.
     */
    public Path chooseDirectory(
            Component parent,
            String title,
            Path initialPath
    ) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            JFileChooser chooser = new TyrixFileChooser();
            chooser.setDialogTitle(title == null ? "" : title);
            chooser.setApproveButtonText(I18n.tr("button.open"));
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            configureInitialChooserPath(chooser, initialPath);
            int result = chooser.showOpenDialog(resolveDialogParent(parent));
            if (result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
                return null;
            }
            return chooser.getSelectedFile().toPath();
        });
    }

    /**
     * Returns a copy of the typed password, or null if the dialog was cancelled or closed. The
     * caller owns the returned array and the password field is cleared on the way out.
     */
    public char[] promptPassword(
            Component parent,
            String title,
            String message,
            String passwordLabel
    ) {
        return runOnEdt(() -> {
            hideToastIfPresent(parent);
            JPasswordField passwordField = new JPasswordField(24);
            JPanel row = new JPanel(new BorderLayout(8, 0));
            row.setOpaque(false);
            row.add(
                    new JLabel(passwordLabel == null || passwordLabel.isBlank()
                            ? I18n.tr("dialog.archive_password_label")
                            : passwordLabel),
                    BorderLayout.WEST
            );
            row.add(passwordField, BorderLayout.CENTER);
            JPanel content = new JPanel(new BorderLayout(0, 8));
            content.setOpaque(false);
            if (message != null && !message.isBlank()) {
                content.add(new JLabel(message), BorderLayout.NORTH);
            }
            content.add(row, BorderLayout.CENTER);
            JButton cancelButton = new JButton(I18n.tr("option_pane.cancel"));
            JButton okButton = new JButton(I18n.tr("option_pane.ok"));
            // A one-slot holder, because the OK listener lambda cannot assign a local variable. A
            // null slot means the user did not confirm.
            char[][] result = new char[1][];
            JDialog dialog = new JDialog(
                    DialogUi.resolveOwner(parent),
                    title == null ? "" : title,
                    Dialog.ModalityType.APPLICATION_MODAL
            );
            cancelButton.addActionListener(event -> dialog.dispose());
            okButton.addActionListener(event -> {
                // getPassword returns a new array each time. It is copied into the result and then
                // zero-filled, so only the returned copy keeps the characters.
                char[] password = passwordField.getPassword();
                result[0] = Arrays.copyOf(password, password.length);
                Arrays.fill(password, '\0');
                dialog.dispose();
            });
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setContentPane(DialogUi.contentPanel(
                    null,
                    content,
                    DialogUi.buttonRow(cancelButton, okButton)
            ));
            DialogUi.applyDialogChrome(dialog);
            DialogUi.registerCloseOnEscape(dialog);
            dialog.getRootPane().setDefaultButton(okButton);
            FocusSupport.installDialogFocus(dialog, () -> passwordField);
            dialog.pack();
            dialog.setLocationRelativeTo(resolveDialogParent(parent));
            DialogUi.fitToScreen(dialog);
            // The finally block clears the field's contents whether the dialog returned normally
            // or threw.
            try {
                dialog.setVisible(true);
                return result[0];
            } finally {
                char[] remaining = passwordField.getPassword();
                Arrays.fill(remaining, '\0');
                passwordField.setText("");
            }
        });
    }

    /**
     * A directory becomes both the current folder and the selection. A file path opens in its
     * parent folder when that exists and preselects the file, even if the file itself does not
     * exist.
     */
    private static void configureInitialChooserPath(JFileChooser chooser, Path initialPath) {
        if (chooser == null || initialPath == null) {
            return;
        }
        Path path = initialPath.toAbsolutePath().normalize();
        if (Files.isDirectory(path)) {
            chooser.setCurrentDirectory(path.toFile());
            chooser.setSelectedFile(path.toFile());
            return;
        }
        Path parent = path.getParent();
        if (parent != null && Files.isDirectory(parent)) {
            chooser.setCurrentDirectory(parent.toFile());
        }
        chooser.setSelectedFile(path.toFile());
    }

    /**
     * Appends the extension unless the name already ends with it, ignoring case. Examples: ("out",
     * "txt") gives "out.txt", and (" OUT.TXT ", ".txt") gives "OUT.TXT". A blank name or blank
     * extension returns the trimmed name unchanged.
     */
    static String ensureFileExtension(String fileName, String extension) {
        String safeName = fileName == null ? "" : fileName.trim();
        String effectiveExtension = normalizedExtension(extension);
        if (safeName.isBlank() || effectiveExtension.isBlank()) {
            return safeName;
        }
        String suffix = "." + effectiveExtension;
        return safeName.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))
                ? safeName
                : safeName + suffix;
    }

    /**
     * Only the last path element changes. Example: "dir/out" with "txt" gives "dir/out.txt", and a
     * bare "out" stays relative as "out.txt".
     */
    static Path ensureFileExtension(Path path, String extension) {
        if (path == null) {
            return null;
        }
        String adjustedName = ensureFileExtension(path.getFileName() == null ? "" : path.getFileName().toString(), extension);
        return path.getParent() == null ? Path.of(adjustedName) : path.getParent().resolve(adjustedName);
    }

    /**
     * Trims, then removes one leading dot. " .txt " gives "txt", "..txt" gives ".txt", and null
     * gives "".
     */
    private static String normalizedExtension(String extension) {
        String safeExtension = extension == null ? "" : extension.trim();
        return safeExtension.startsWith(".") ? safeExtension.substring(1) : safeExtension;
    }

    private static JDialog createOptionPaneDialog(Component parent, JOptionPane optionPane, String title) {
        return createOptionPaneDialog(parent, optionPane, title, null);
    }

    /**
     * JOptionPane builds the dialog. Focus restore falls back to the default button, the optional
     * initial focus is installed, and the dialog is packed, centred on parent and fitted to the
     * screen before it is returned unshown.
     */
    private static JDialog createOptionPaneDialog(
            Component parent,
            JOptionPane optionPane,
            String title,
            Component initialFocusOwner
    ) {
        JDialog dialog = optionPane.createDialog(parent, title);
        FocusSupport.installDialogFocusRestore(dialog, () -> dialog.getRootPane().getDefaultButton());
        installOptionPaneInitialFocus(dialog, initialFocusOwner);
        DialogUi.applyDialogChrome(dialog);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        return dialog;
    }

    /**
     * Installs a policy naming the component as initial and default, plus three listeners that
     * each request focus again when the dialog is shown, opened, or regains focus.
     */
    private static void installOptionPaneInitialFocus(JDialog dialog, Component initialFocusOwner) {
        if (dialog == null || initialFocusOwner == null) {
            return;
        }
        dialog.setFocusTraversalPolicy(new InitialFocusTraversalPolicy(dialog.getFocusTraversalPolicy(), initialFocusOwner));
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                requestOptionPaneInitialFocus(initialFocusOwner);
            }
        });
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                requestOptionPaneInitialFocus(initialFocusOwner);
            }
        });
        dialog.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                requestOptionPaneInitialFocus(initialFocusOwner);
            }
        });
    }

    /**
     * Focus is requested now and once more a turn later, each time only if the component can still
     * take focus.
     */
    private static void requestOptionPaneInitialFocus(Component initialFocusOwner) {
        FocusSupport.requestFocusLater(() -> focusableInitialFocusOwner(initialFocusOwner));
        SwingUtilities.invokeLater(() -> FocusSupport.requestFocusLater(() -> focusableInitialFocusOwner(initialFocusOwner)));
    }

    /**
     * A component that is not showing, disabled or not focusable gives null, and the policy then
     * uses the delegate's choice.
     */
    private static Component focusableInitialFocusOwner(Component component) {
        return component != null && component.isShowing() && component.isEnabled() && component.isFocusable()
                ? component
                : null;
    }

    /**
     * Wraps the dialog's existing policy: tab order stays the delegate's, while the default and
     * initial components become the requested owner whenever it can take focus.
     */
    private static final class InitialFocusTraversalPolicy extends FocusTraversalPolicy {
        private final FocusTraversalPolicy delegate;
        private final Component initialFocusOwner;

        private InitialFocusTraversalPolicy(FocusTraversalPolicy delegate, Component initialFocusOwner) {
            this.delegate = delegate;
            this.initialFocusOwner = initialFocusOwner;
        }

        @Override
        public Component getComponentAfter(Container container, Component component) {
            return delegate == null ? null : delegate.getComponentAfter(container, component);
        }

        @Override
        public Component getComponentBefore(Container container, Component component) {
            return delegate == null ? null : delegate.getComponentBefore(container, component);
        }

        @Override
        public Component getFirstComponent(Container container) {
            // The requested owner is used for the first component only when there is no delegate.
            // Otherwise the delegate's first component stands.
            return delegate == null ? focusableInitialFocusOwner(initialFocusOwner) : delegate.getFirstComponent(container);
        }

        @Override
        public Component getLastComponent(Container container) {
            return delegate == null ? focusableInitialFocusOwner(initialFocusOwner) : delegate.getLastComponent(container);
        }

        @Override
        public Component getDefaultComponent(Container container) {
            Component component = focusableInitialFocusOwner(initialFocusOwner);
            return component == null ? delegateDefaultComponent(container) : component;
        }

        private Component delegateDefaultComponent(Container container) {
            return delegate == null ? null : delegate.getDefaultComponent(container);
        }

        @Override
        public Component getInitialComponent(Window window) {
            Component component = focusableInitialFocusOwner(initialFocusOwner);
            return component == null ? delegateInitialComponent(window) : component;
        }

        private Component delegateInitialComponent(Window window) {
            return delegate == null ? null : delegate.getInitialComponent(window);
        }
    }

    /**
     * A local supplier type for runOnEdt, which may return null for work that has no result.
     */
    @FunctionalInterface
    private interface SwingSupplier<T> {
        T get();
    }

    /**
     * Both ends must be non-negative. The -1 pair from the shorter prompt overloads turns
     * selection off.
     */
    private static boolean hasPromptInputSelection(int selectionStart, int selectionEnd) {
        return selectionStart >= 0 && selectionEnd >= 0;
    }

    /**
     * Clamps the range to the text. Example: with a 9-character text, 3 to 20 selects 3 to 9. 12
     * to 5 becomes an empty selection at 9, because end is never less than start.
     */
    private static void selectPromptInputRange(JOptionPane optionPane, int selectionStart, int selectionEnd) {
        if (optionPane == null || !hasPromptInputSelection(selectionStart, selectionEnd)) {
            return;
        }
        JTextComponent input = findTextComponent(optionPane);
        if (input == null) {
            return;
        }
        int length = input.getDocument().getLength();
        int start = Math.max(0, Math.min(selectionStart, length));
        int end = Math.max(start, Math.min(selectionEnd, length));
        input.requestFocusInWindow();
        input.setSelectionStart(start);
        input.setSelectionEnd(end);
    }

    /**
     * Searches depth-first and returns the first text component found, which in an input option
     * pane is its input field.
     */
    private static JTextComponent findTextComponent(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTextComponent textComponent) {
                return textComponent;
            }
            if (component instanceof Container childContainer) {
                JTextComponent found = findTextComponent(childContainer);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * An Integer value from standard buttons is returned as is. A custom option object becomes its
     * index. null or an unmatched value becomes CLOSED_OPTION.
     */
    static int selectedOption(Object value, Object[] options) {
        if (value instanceof Integer selected) {
            return selected;
        }
        if (options != null) {
            for (int index = 0; index < options.length; index++) {
                if (Objects.equals(options[index], value)) {
                    return index;
                }
            }
        }
        return JOptionPane.CLOSED_OPTION;
    }

    /**
     * On the EDT the work runs inline, which lets nested calls such as confirm inside a chooser
     * method work. Elsewhere invokeAndWait blocks the caller. A RuntimeException from the work is
     * rethrown unchanged. Interruption, and other throwables carried by invokeAndWait, come back
     * wrapped in a new RuntimeException.
     */
    private static <T> T runOnEdt(SwingSupplier<T> supplier) {
        if (SwingUtilities.isEventDispatchThread()) {
            return supplier.get();
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // The result and any runtime failure travel back through atomic references,
                    // because the lambda cannot assign the caller's locals.
                    result.set(supplier.get());
                } catch (RuntimeException ex) {
                    failure.set(ex);
                }
            });
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }
}
