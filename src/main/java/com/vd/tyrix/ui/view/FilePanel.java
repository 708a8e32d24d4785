/*
 * Builds one file-browsing panel with a path bar, a scrolled item view and a footer holding
 * summary, quick-filter and storage labels. The item view can be a table, a multi-column name
 * list, an icon grid or a tree. The constructor wires many helpers around one shared
 * FilePanelState, cursor model and selection model, then navigates to the initial location. Most
 * public methods forward to those helpers. Each finished listing enters through applyLoadedItems,
 * which keeps the full list in loadedItems, feeds the quick-filtered rows to the table model and
 * copies that order into the other views. Git status and branch data come from SwingWorkers, and
 * sequence counters plus a location key drop results that arrive after the location, settings or
 * panel lifecycle has changed.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.git.GitBranchStatus;
import com.vd.tyrix.git.GitFileStatus;
import com.vd.tyrix.git.GitRepositoryActionState;
import com.vd.tyrix.git.GitRepositoryOperationState;
import com.vd.tyrix.git.GitService;
import com.vd.tyrix.git.GitStatusSnapshot;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.settings.model.FilePanelColumnSettings;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.settings.storage.UiBehaviorPreferences;
import com.vd.tyrix.ui.controller.FilePanelKeyBindings;
import com.vd.tyrix.ui.focus.FocusSupport;
import com.vd.tyrix.ui.state.FilePanelState;
import com.vd.tyrix.ui.table.ColumnLayoutModel;
import com.vd.tyrix.ui.table.FileTableColumn;
import com.vd.tyrix.ui.table.FileTableModel;
import com.vd.tyrix.ui.table.TableColumnSynchronizer;
import com.vd.tyrix.vfs.EntryCapability;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * One file-panel workspace.
 * <p>
 * The panel coordinates table state, location navigation, selection tracking, file operations, and
 * result application. Mutable location state, listings, cursor, and remembered selection stay
 * inside the panel.
 */
public final class FilePanel extends JPanel {
    /**
     * Marker placed before a positive ahead count in the branch label. With an upstream and
     * aheadCount 2, the label gains a space, this marker and "2".
     */
    private static final String GIT_AHEAD_MARKER = "\u2191";
    /**
     * Counterpart marker for a positive behind count. When both counts are positive the ahead part
     * comes first, then a space, this marker and the behind count.
     */
    private static final String GIT_BEHIND_MARKER = "\u2193";
    /**
     * Period of the branch-status timer in milliseconds. A tick queries Git only while the panel
     * is showing a local directory with the Git overlay on; otherwise the tick stops the timer.
     */
    private static final int GIT_BRANCH_STATUS_REFRESH_INTERVAL_MILLIS = 3_000;
    /**
     * Delay before the footer shows the icon-preparation message. Preloading that finishes within
     * 200 ms never changes the summary text.
     */
    private static final int FILE_TYPE_ICON_PREPARATION_STATUS_DELAY_MILLIS = 200;

    private final JTextField pathField = new JTextField();
    private final JButton locationHistoryButton = new JButton();
    private final JLabel branchStatusLabel = new JLabel();
    private final JLabel summaryLabel = new JLabel();
    private final JLabel quickFilterLabel = new JLabel();
    private final JLabel storageInfoLabel = new JLabel();
    private final JPanel topBar;
    private final JPanel bottomBar;
    /**
     * Holds the rows left after quick filtering, while loadedItems keeps the full listing. The
     * model is rebuilt from loadedItems whenever the filter text or the Git statuses change.
     */
    private final FileTableModel tableModel = new FileTableModel();
    private final FilePanelPointerController pointerController = new FilePanelPointerController();
    /**
     * Shared pointer state. Every view suppresses its active highlight while a pointer selection
     * is pending, and the support assembly reads the activation-pending flag.
     */
    private final FilePanelPointerState pointerState = new FilePanelPointerState();
    private final FilePanelAppearanceSupport appearanceSupport = new FilePanelAppearanceSupport();
    private final FilePanelSummarySupport summarySupport = new FilePanelSummarySupport();
    private final FilePanelStorageSpaceSupport storageSpaceSupport = new FilePanelStorageSpaceSupport();
    private final FilePanelRowLookupSupport rowLookupSupport = new FilePanelRowLookupSupport();
    /**
     * Knows whether a refresh is running. requestPanelFocusImmediately stores a focus request here
     * instead of focusing in the middle of a refresh.
     */
    private final FilePanelRefreshCoordinator refreshCoordinator = new FilePanelRefreshCoordinator();
    private final FilePanelColumnSizingSupport columnSizingSupport = new FilePanelColumnSizingSupport();
    private final FilePanelTableSupport tableSupport = new FilePanelTableSupport();
    private final FilePanelChromeSupport chromeSupport = new FilePanelChromeSupport();
    private final GitService gitService = new GitService();
    /**
     * Swing timer, so its ticks run on the event dispatch thread. It is created stopped;
     * updateGitBranchStatusRefreshTimer starts and stops it, and a hierarchy listener calls that
     * method whenever the panel's showing state changes.
     */
    private final Timer gitBranchStatusRefreshTimer = new Timer(
            GIT_BRANCH_STATUS_REFRESH_INTERVAL_MILLIS,
            event -> refreshGitBranchStatusIfVisible()
    );
    /**
     * Whether this panel is the focused workspace. The renderers of every view read it, so the
     * cursor highlight only looks active on this panel.
     */
    private boolean active;
    private boolean showHiddenFiles;
    /**
     * Row height in pixels shared by the table, multi-column and tree views. applyAppearance
     * replaces it and pushes it to each view.
     */
    private int tableRowHeight = 26;
    /**
     * Random identifier created once per instance and given to the support assembly. panelId()
     * returns this same value for the panel's whole lifetime.
     */
    private final String panelId = UUID.randomUUID().toString();
    /**
     * Cursor position as a view row. Every query here passes the active view's current item count
     * along with the row.
     */
    private final FilePanelCursorModel cursorModel = new FilePanelCursorModel();
    private final FilePanelSelectionModel selectionModel = new FilePanelSelectionModel();
    /**
     * JTable subclass that sends paint colors and mouse input through the panel's helpers. The
     * overrides read mouseInteractionSupport and tableItemView, which are assigned after this
     * initializer, so they rely on rendering and events happening after construction.
     */
    private final JTable table = new JTable(tableModel) {
        @Override
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
            // The default renderer output is recolored afterwards, so selection and cursor colors
            // come from the panel's own selection and cursor models rather than from JTable's row
            // selection.
            Component component = super.prepareRenderer(renderer, row, column);
            appearanceSupport.applyPreparedRendererColors(
                    component,
                    this,
                    row,
                    isViewRowExplicitlySelected(row),
                    active && !pointerState.hasPendingSelection(),
                    isCurrentRow(row)
            );
            return component;
        }

        @Override
        protected void processMouseEvent(MouseEvent e) {
            // A popup trigger is handled first and consumed. It never reaches the pointer
            // controller or JTable's own selection handling.
            if (mouseInteractionSupport.showContextMenuIfTriggered(e)) {
                e.consume();
                return;
            }
            // The controller gets two callbacks: one for a press on a row, and one that moves the
            // cursor to a row and opens its entry. When the controller reports the event as
            // handled, JTable's default processing is skipped.
            if (pointerController.handleMouseEvent(
                    tableItemView,
                    e,
                    viewRow -> mouseInteractionSupport.handlePointerPress(viewRow, e),
                    viewRow -> {
                        moveCurrentRowTo(viewRow);
                        navigationController.navigateEntryAtViewRow(viewRow);
                    }
            )) {
                // Release bookkeeping runs only for release events the controller accepted, and
                // only after the controller has processed them.
                if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                    mouseInteractionSupport.handlePointerRelease();
                }
                e.consume();
                return;
            }
            // Events the controller did not accept keep the standard JTable behavior.
            super.processMouseEvent(e);
        }

        @Override
        protected void processMouseMotionEvent(MouseEvent e) {
            // A drag claimed by mouseInteractionSupport wins over cursor moves from the pointer
            // controller.
            if (mouseInteractionSupport.handlePointerDrag(e)) {
                e.consume();
                return;
            }
            // Motion the controller accepts either moves the cursor or extends the selection to
            // the row under the pointer, with toggle off and extend on. Accepted events skip
            // JTable's drag selection.
            if (pointerController.handleMouseMotionEvent(
                    tableItemView,
                    e,
                    FilePanel.this::applyPointerCursorMove,
                    viewRow -> applySelectionAtViewRow(viewRow, false, true)
            )) {
                e.consume();
                return;
            }
            super.processMouseMotionEvent(e);
        }
    };
    private final JScrollPane scrollPane = new JScrollPane(table);
    /**
     * Adapter that exposes the plain table as an item view. It gets the scroll pane so it can
     * scroll rows into view.
     */
    private final FilePanelTableItemView tableItemView =
            new FilePanelTableItemView(table, tableModel, scrollPane);
    /**
     * Row-flow view of names only. It reads selection, cursor, active and pending-pointer state
     * from the panel through these method references and lambdas instead of keeping its own copy.
     */
    private final FilePanelMultiColumnNameView multiColumnNameView =
            new FilePanelMultiColumnNameView(
                    appearanceSupport,
                    columnSizingSupport,
                    this::isViewRowExplicitlySelected,
                    this::isCurrentRow,
                    () -> active,
                    pointerState::hasPendingSelection
            );
    /**
     * Owned by this panel. shutdown closes it, releaseCurrentLocation clears its tracked items,
     * and clearSensitiveThumbnailCache empties its memory-only cache.
     */
    private final FilePanelThumbnailProvider thumbnailProvider =
            new FilePanelThumbnailProvider();
    /**
     * Grid view that draws thumbnails from thumbnailProvider. Like the other views, it asks the
     * panel for selection and cursor state.
     */
    private final FilePanelIconGridItemView iconGridItemView =
            new FilePanelIconGridItemView(
                    appearanceSupport,
                    thumbnailProvider,
                    this::isViewRowExplicitlySelected,
                    this::isCurrentRow,
                    () -> active,
                    pointerState::hasPendingSelection
            );
    /**
     * Built in the constructor rather than here because it needs statusSink and method references
     * that lazily load children and refresh the footer.
     */
    private final FilePanelTreeItemView treeItemView;
    /**
     * The view currently placed in the scroll pane. applyVisibleColumnLayout switches it, and
     * activeItemView() falls back to the table view if it is null.
     */
    private FilePanelItemView activeItemView = tableItemView;
    private final Consumer<String> statusSink;
    private final Runnable activationListener;
    /**
     * Shared mutable location state. The support assembly, the navigation controller and drop
     * support all read and update this one instance.
     */
    private final FilePanelState state = new FilePanelState();
    private final FilePanelActions actions;
    private final FilePanelSelectionSupport selectionSupport;
    private final FilePanelPathFieldController pathFieldController;
    private final FilePanelLocationSupport locationSupport;
    private final FilePanelRestoreSupport restoreSupport;
    private final FilePanelCursorController cursorController;
    private final FilePanelOperationTargetSupport operationTargetSupport;
    private final FilePanelWildcardSelectionSupport wildcardSelectionSupport;
    private final FilePanelPresentationSupport presentationSupport;
    private final FilePanelRefreshViewSupport refreshViewSupport;
    private final FilePanelNavigationController navigationController;
    private final FilePanelContextMenu contextMenu;
    private final FilePanelMouseInteractionSupport mouseInteractionSupport;
    private final FilePanelDropSupport dropSupport;
    /**
     * Optional external handler for watched-path events. While it is null, the panel refreshes
     * itself through handleWatchedPathChanged.
     */
    private Consumer<Path> watchedPathChangeListener;
    private Consumer<PanelLocation> virtualLocationChangeListener;
    private ShortcutSettings shortcutSettings = ShortcutSettings.defaults();
    private FilePanelViewMode viewMode = FilePanelViewMode.defaultMode();
    /**
     * Full listing of the current location before quick filtering, including any ".." row and Git
     * statuses. Each assignment stores an unmodifiable list.
     */
    private List<FileItem> loadedItems = List.of();
    /**
     * Provider id plus display path for the listing in loadedItems. Background Git results compare
     * against it and are dropped once it has changed.
     */
    private String loadedItemsLocationKey;
    /**
     * Raised by every Git status request, by overlay toggles and by shutdown. A worker applies its
     * result only if its captured number still equals this field.
     */
    private int gitStatusRefreshSequence;
    /**
     * The same guard for branch-only requests. stopGitBranchStatusRefreshTimer also raises it,
     * which invalidates any branch request still in flight.
     */
    private int gitBranchStatusRefreshSequence;
    /**
     * Number of Git workers started whose done() has not yet run. Each done() decrements it in a
     * finally block, and hasPendingGitRefreshes reports whether it is positive.
     */
    private int activeGitRefreshCount;
    /**
     * Keeps timer ticks from starting a second branch request while one is running. The newest
     * request's done(), stopping the timer and shutdown each clear it.
     */
    private boolean gitBranchStatusRefreshInProgress;
    /**
     * Once set, every Git refresh method returns at once, and pending workers discard their
     * results.
     */
    private boolean shutdown;
    /**
     * Normalized repository root from the last snapshot, or null. Local paths are prefix-checked
     * against it to decide Git actions and the expected column visibility.
     */
    private Path gitRepositoryRoot;
    private GitRepositoryActionState gitActionState =
            GitRepositoryActionState.none();
    private GitBranchStatus currentBranchStatus;
    private GitRepositoryOperationState currentOperationState =
            GitRepositoryOperationState.none("");
    /**
     * Whether the Git column is part of the current layout. setGitColumnAvailable rebuilds the
     * layout only when this value changes.
     */
    private boolean gitColumnAvailable;
    private boolean gitOverlayEnabled = true;
    private FilePanelColumnSettings filePanelColumns = FilePanelColumnSettings.defaults();
    private FilePanelColumnSettings treeFilePanelColumns = FilePanelColumnSettings.defaults();
    /**
     * Filter mode can stay on with empty text, for example after the last character is removed
     * with Backspace. The footer then keeps showing the empty-filter prompt.
     */
    private boolean quickFilterModeActive;
    private String quickFilterText = "";
    /**
     * Character whose next keyTyped event must be swallowed because its keyPressed was a numpad
     * shortcut. At most one character is pending at a time.
     */
    private Character quickFilterShortcutCharacterToSuppress;
    /**
     * One instance is shared by the table and the three other views, so quick filtering works in
     * every view mode.
     */
    private final KeyAdapter quickFilterKeyHandler = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            if (handleQuickFilterKeyPressed(e)) {
                e.consume();
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
            if (handleQuickFilterKeyTyped(e)) {
                e.consume();
            }
        }
    };
    /**
     * Clearing on focus loss stops a leftover pending character from swallowing an unrelated key
     * typed after focus returns.
     */
    private final FocusAdapter quickFilterFocusHandler = new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
            quickFilterShortcutCharacterToSuppress = null;
        }
    };

    /** Creates a panel for a resolved local file-system path. */
    public FilePanel(Path initialPath, Consumer<String> statusSink, Runnable activationListener) {
        // An empty anonymous FilePanelActions supplies the default implementation of every
        // optional action.
        this(initialPath, statusSink, activationListener, new FilePanelActions() { });
    }

    /** Creates a panel for a resolved local file-system path and explicit optional actions. */
    public FilePanel(Path initialPath, Consumer<String> statusSink, Runnable activationListener, FilePanelActions actions) {
        // A null path stays null, so the panel is built without navigating anywhere.
        this(initialPath == null ? null : EntryProviders.local().locationForPath(initialPath), statusSink, activationListener, actions);
    }

    /** Creates a panel for a provider-backed location with default optional actions. */
    public FilePanel(PanelLocation initialLocation, Consumer<String> statusSink, Runnable activationListener) {
        this(initialLocation, statusSink, activationListener, new FilePanelActions() { });
    }

    /** Creates, installs, and navigates to the initial panel location. */
    public FilePanel(PanelLocation initialLocation, Consumer<String> statusSink, Runnable activationListener, FilePanelActions actions) {
        this(initialLocation, statusSink, activationListener, actions, PanelLocationAccessPolicy.ALLOW_ALL);
    }

    /** Creates a panel with an injected location-access policy. */
    public FilePanel(
            PanelLocation initialLocation,
            Consumer<String> statusSink,
            Runnable activationListener,
            FilePanelActions actions,
            PanelLocationAccessPolicy locationAccessPolicy
    ) {
        // Horizontal gap 6 and vertical gap 0 between the bars and the scroll pane.
        super(new BorderLayout(6, 0));
        this.statusSink = statusSink;
        this.activationListener = activationListener;
        // A null actions argument is replaced by the defaults, so later calls on actions need no
        // null checks.
        this.actions = actions == null ? new FilePanelActions() { } : actions;
        // The tree view gets loadTreeChildren for lazy expansion, and
        // refreshSummaryAndRepaintTable so the footer updates after tree changes.
        this.treeItemView = new FilePanelTreeItemView(
                appearanceSupport,
                columnSizingSupport,
                scrollPane,
                this::loadTreeChildren,
                statusSink,
                this::refreshSummaryAndRepaintTable,
                this::isViewRowExplicitlySelected,
                this::isCurrentRow,
                () -> active,
                pointerState::hasPendingSelection
        );
        // A null policy means every location may be opened.
        PanelLocationAccessPolicy effectiveLocationAccessPolicy =
                locationAccessPolicy == null
                        ? PanelLocationAccessPolicy.ALLOW_ALL
                        : locationAccessPolicy;
        // Icons that finish loading later trigger a repaint of every view.
        // repaintFileTypeIconViews moves that repaint onto the event dispatch thread.
        appearanceSupport.setFileTypeIconLoadedCallback(this::repaintFileTypeIconViews);
        setBorder(null);
        // One dependency bundle produces the selection, path-field, location, restore, cursor,
        // operation-target, wildcard, presentation and refresh helpers. The lambdas let those
        // helpers read live panel fields such as showHiddenFiles and active instead of values
        // frozen at construction.
        FilePanelSupportAssembly.Services services =
                new FilePanelSupportAssembly().assemble(new FilePanelSupportAssembly.Dependencies(
                        panelId,
                        state,
                        new FilePanelSupportAssembly.PanelView(
                                table,
                                scrollPane,
                                pathField,
                                locationHistoryButton,
                                summaryLabel
                        ),
                        new FilePanelSupportAssembly.PanelModels(
                                tableModel,
                                rowLookupSupport,
                                selectionModel,
                                cursorModel,
                                appearanceSupport,
                                summarySupport,
                                refreshCoordinator
                        ),
                        new FilePanelSupportAssembly.PanelBehavior(
                                this::currentDisplayPath,
                                () -> currentLocationHas(EntryCapability.EDIT_PATH),
                                this::navigateToText,
                                this::showLocationHistory,
                                () -> this.actions.canShowLocationHistoryForPanel(this),
                                () -> showHiddenFiles,
                                () -> active,
                                pointerState::hasActivationPending,
                                this::gitMetadataWatchPaths,
                                effectiveLocationAccessPolicy
                        ),
                        new FilePanelSupportAssembly.PanelCallbacks(
                                statusSink,
                                activationListener,
                                this::handleWatchedPathChanged,
                                this::requestPanelFocus,
                                this::requestPanelFocusNow,
                                this::defaultFocusOwner,
                                this::revalidate,
                                this::repaint,
                                this::refreshSummaryAndRepaintTable,
                                this::syncItemViewsWithTableOrder,
                                this::prepareLoadedItemsForDisplay,
                                this::applyLoadedItems
                        ),
                        new FilePanelSupportAssembly.TableCallbacks(
                                this::currentViewRow,
                                this::moveCurrentRowTo,
                                this::scrollToViewRow
                        ),
                        this::activeItemView
                ));
        // The helpers created below depend on these services, so they can only be built after the
        // assembly returns.
        selectionSupport = services.selectionSupport();
        pathFieldController = services.pathFieldController();
        locationSupport = services.locationSupport();
        restoreSupport = services.restoreSupport();
        cursorController = services.cursorController();
        operationTargetSupport = services.operationTargetSupport();
        wildcardSelectionSupport = services.wildcardSelectionSupport();
        presentationSupport = services.presentationSupport();
        refreshViewSupport = services.refreshViewSupport();
        // Navigation takes operation targets from operationTargetSupport, clears remembered
        // navigation state through selectionSupport, and finally calls navigateTo.
        navigationController = new FilePanelNavigationController(
                this::activeItemView,
                rowLookupSupport,
                state,
                this.actions,
                statusSink,
                this::currentViewRow,
                operationTargetSupport::operationTargetItems,
                state::currentLocation,
                selectionSupport::clearRememberedNavigationState,
                this::navigateTo
        );
        // Built after navigationController because its enable checks and actions are method
        // references on it.
        this.contextMenu = new FilePanelContextMenu(
                this.actions,
                this::defaultFocusOwner,
                navigationController::canNavigateCurrentRow,
                navigationController::navigateSelectedEntry,
                navigationController::openSelectionExternally,
                navigationController::canGoToContainingFolder,
                navigationController::goToContainingFolder,
                () -> getCurrentLocation() != null,
                this::isOnSftpLocation,
                this::navigateUp,
                this::refresh,
                this::selectAllEntries,
                this::reverseSelection,
                UiBehaviorPreferences::getContextMenuSettings
        );
        // Depends on contextMenu and cursorController, so it must be created after both.
        this.mouseInteractionSupport = new FilePanelMouseInteractionSupport(
                this::activeItemView,
                selectionSupport,
                cursorController,
                pointerState,
                contextMenu,
                activationListener,
                this::requestPanelFocusNow,
                () -> active,
                this::rowTargetsParentEntry
        );
        // Created before configureTable, which receives it as a parameter.
        dropSupport = new FilePanelDropSupport(
                this::activeItemView,
                rowLookupSupport,
                state,
                operationTargetSupport::operationTargetItems,
                this::currentLocationSupportsMutation,
                statusSink
        );
        // The table is configured first, so its transfer handler exists for the other views to
        // share. The alternative views, footer, branch label, key handling and refresh timer
        // follow.
        configureTable();
        configureMultiColumnNameView();
        configureIconGridItemView();
        configureTreeItemView();
        configureFooterLabels();
        configureBranchStatusLabel();
        installQuickFilterKeyHandling();
        configureGitBranchStatusRefreshTimer();
        pathFieldController.configure();
        updateTexts();
        // The bars are created after their labels are configured. applyPanelChromeAppearance below
        // needs both bars to exist.
        topBar = chromeSupport.createTopBar(
                pathField,
                chromeSupport.createTopBarTrailing(branchStatusLabel, locationHistoryButton)
        );
        add(topBar, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        bottomBar = chromeSupport.createBottomBar(
                summaryLabel,
                quickFilterLabel,
                storageInfoLabel
        );
        add(bottomBar, BorderLayout.SOUTH);
        // Appearance and row height are applied to every view before the first navigation, so the
        // initial listing already renders with its final sizes.
        presentationSupport.applyAppearance(tableRowHeight);
        applyFooterLabelAppearance();
        multiColumnNameView.setRowHeight(tableRowHeight);
        treeItemView.setRowHeight(tableRowHeight);
        applyMultiColumnNameAppearance();
        applyPanelChromeAppearance();
        // Without an initial location the panel stays empty until a caller navigates.
        if (initialLocation != null) {
            // When the policy refuses the requested location, the local directory named by the
            // user.home system property is opened instead.
            PanelLocation effectiveInitialLocation =
                    effectiveLocationAccessPolicy.canOpen(initialLocation)
                            ? initialLocation
                            : EntryProviders.local().locationForPath(
                                    Path.of(System.getProperty("user.home"))
                            );
            navigateTo(effectiveInitialLocation);
        }
    }

    /**
     * Returns the rendered bottom-bar height.
     *
     * @return height in pixels; falls back to the preferred height before layout
     */
    public int bottomBarHeight() {
        // getHeight is 0 before the first layout, so the preferred height is returned in that
        // case.
        int height = bottomBar.getHeight();
        return height > 0 ? height : bottomBar.getPreferredSize().height;
    }

    /**
     * The actual setup lives in tableSupport. The panel supplies callbacks for renderers,
     * listeners, key bindings and column widths.
     */
    private void configureTable() {
        tableSupport.configureTable(
                table,
                tableModel,
                dropSupport,
                actions,
                activationListener,
                this::installRenderers,
                this::installListeners,
                this::installKeyBindings,
                this::applyFixedColumnWidths
        );
        // Every view uses the table's transfer handler, so drag and drop behaves the same in each
        // view mode.
        multiColumnNameView.setTransferHandler(table.getTransferHandler());
        iconGridItemView.setTransferHandler(table.getTransferHandler());
        treeItemView.setTransferHandler(table.getTransferHandler());
    }

    /**
     * Gaining focus on the multi-column view marks the panel active. Press, release and click
     * events go through the same pointer pipeline as the table, and drags through the motion
     * pipeline.
     */
    private void configureMultiColumnNameView() {
        var component = multiColumnNameView.component();
        component.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent e) {
                activationListener.run();
            }
        });
        component.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                processItemViewMouseEvent(multiColumnNameView, e);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                processItemViewMouseEvent(multiColumnNameView, e);
            }

            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                processItemViewMouseEvent(multiColumnNameView, e);
            }
        });
        component.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseDragged(java.awt.event.MouseEvent e) {
                processItemViewMouseMotionEvent(multiColumnNameView, e);
            }
        });
    }

    /**
     * Same wiring for the icon grid: focus marks the panel active, mouse buttons and drags use the
     * shared pointer pipelines.
     */
    private void configureIconGridItemView() {
        var component = iconGridItemView.component();
        component.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent e) {
                activationListener.run();
            }
        });
        component.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                processItemViewMouseEvent(iconGridItemView, e);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                processItemViewMouseEvent(iconGridItemView, e);
            }

            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                processItemViewMouseEvent(iconGridItemView, e);
            }
        });
        component.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseDragged(java.awt.event.MouseEvent e) {
                processItemViewMouseMotionEvent(iconGridItemView, e);
            }
        });
    }

    /**
     * Same wiring for the tree. processItemViewMouseEvent also checks presses for expansion clicks
     * before normal pointer handling.
     */
    private void configureTreeItemView() {
        var component = treeItemView.component();
        component.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent e) {
                activationListener.run();
            }
        });
        component.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                processItemViewMouseEvent(treeItemView, e);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                processItemViewMouseEvent(treeItemView, e);
            }

            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                processItemViewMouseEvent(treeItemView, e);
            }
        });
        component.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseDragged(java.awt.event.MouseEvent e) {
                processItemViewMouseMotionEvent(treeItemView, e);
            }
        });
    }

    /**
     * Only the summary is visible at first. The quick-filter label appears while filter mode is
     * on, and storageSpaceSupport controls the storage label.
     */
    private void configureFooterLabels() {
        summaryLabel.setVisible(true);
        quickFilterLabel.setVisible(false);
        quickFilterLabel.setHorizontalAlignment(SwingConstants.LEFT);
        storageInfoLabel.setVisible(false);
        storageInfoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    /**
     * Hidden until a branch snapshot arrives. The html.disable client property makes Swing show
     * the label text literally, so a branch name starting with "<html>" is not drawn as markup.
     */
    private void configureBranchStatusLabel() {
        branchStatusLabel.setVisible(false);
        branchStatusLabel.setFocusable(false);
        branchStatusLabel.putClientProperty("html.disable", Boolean.TRUE);
        branchStatusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        branchStatusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        branchStatusLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                showBranchStatusMenuIfRequested(event);
            }
        });
        applyBranchStatusLabelAppearance();
    }

    /**
     * Only a left press on the visible label with a known branch opens the menu. The panel is
     * activated and focused first, so the menu actions apply to this panel.
     */
    private void showBranchStatusMenuIfRequested(MouseEvent event) {
        if (event == null
                || !SwingUtilities.isLeftMouseButton(event)
                || currentBranchStatus == null
                || !branchStatusLabel.isVisible()) {
            return;
        }
        if (activationListener != null) {
            activationListener.run();
        }
        requestPanelFocusNow();
        JPopupMenu popupMenu = createBranchStatusMenu();
        popupMenu.show(branchStatusLabel, event.getX(), event.getY());
        event.consume();
    }

    /**
     * Each item's enabled state is read once, while the menu is built. A new menu is built on
     * every click, so it reflects the repository state at that moment.
     */
    JPopupMenu createBranchStatusMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        FocusSupport.installPopupFocus(popupMenu, this::defaultFocusOwner);
        addBranchStatusMenuItem(popupMenu, "menu.git_status", actions::canGitStatus, actions::gitStatus);
        popupMenu.addSeparator();
        addBranchStatusMenuItem(popupMenu, "menu.git_fetch", actions::canGitFetch, actions::gitFetch);
        addBranchStatusMenuItem(popupMenu, "menu.git_pull", actions::canGitPull, actions::gitPull);
        addBranchStatusMenuItem(popupMenu, "menu.git_push", actions::canGitPush, actions::gitPush);
        popupMenu.addSeparator();
        addBranchStatusMenuItem(popupMenu, "menu.git_history", actions::canGitHistory, actions::gitHistory);
        addBranchStatusMenuItem(popupMenu, "menu.git_branches", actions::canGitBranches, actions::gitBranches);
        addBranchStatusMenuItem(popupMenu, "menu.git_commit", actions::canGitCommit, actions::gitCommit);
        addBranchStatusMenuItem(popupMenu, "menu.git_tags", actions::canGitTags, actions::gitTags);
        addBranchStatusMenuItem(popupMenu, "menu.git_stashes", actions::canGitStashes, actions::gitStashes);
        addBranchStatusMenuItem(popupMenu, "menu.git_remotes", actions::canGitRemotes, actions::gitRemotes);
        return popupMenu;
    }

    /**
     * The action listener returns focus to the panel in a finally block, so focus comes back even
     * when the action throws.
     */
    private void addBranchStatusMenuItem(
            JPopupMenu popupMenu,
            String labelKey,
            java.util.function.BooleanSupplier enabledSupplier,
            Runnable action
    ) {
        JMenuItem item = new JMenuItem(I18n.tr(labelKey));
        item.setToolTipText(null);
        // A null predicate leaves the item disabled.
        item.setEnabled(enabledSupplier != null && enabledSupplier.getAsBoolean());
        item.addActionListener(event -> {
            try {
                if (action != null) {
                    action.run();
                }
            } finally {
                requestPanelFocus();
            }
        });
        popupMenu.add(item);
    }

    /**
     * Coalescing stops queued ticks from piling up while the event thread is busy. The hierarchy
     * listener starts or stops the timer whenever the panel becomes shown or hidden.
     */
    private void configureGitBranchStatusRefreshTimer() {
        gitBranchStatusRefreshTimer.setCoalesce(true);
        addHierarchyListener(event -> {
            if ((event.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0L) {
                updateGitBranchStatusRefreshTimer();
            }
        });
    }

    /**
     * The same key handler and focus handler go on every view component. Only the focused
     * component delivers key events.
     */
    private void installQuickFilterKeyHandling() {
        table.addKeyListener(quickFilterKeyHandler);
        table.addFocusListener(quickFilterFocusHandler);
        Component multiColumnComponent = multiColumnNameView.component();
        multiColumnComponent.addKeyListener(quickFilterKeyHandler);
        multiColumnComponent.addFocusListener(quickFilterFocusHandler);
        Component iconGridComponent = iconGridItemView.component();
        iconGridComponent.addKeyListener(quickFilterKeyHandler);
        iconGridComponent.addFocusListener(quickFilterFocusHandler);
        Component treeComponent = treeItemView.component();
        treeComponent.addKeyListener(quickFilterKeyHandler);
        treeComponent.addFocusListener(quickFilterFocusHandler);
    }

    /**
     * Does for the alternative views what the table's processMouseEvent override does: context
     * menu first, then tree expansion, then pointer handling.
     */
    private void processItemViewMouseEvent(FilePanelItemView itemView, MouseEvent e) {
        if (mouseInteractionSupport.showContextMenuIfTriggered(e)) {
            e.consume();
            return;
        }
        // A left press on a tree expander toggles the node and activates and focuses the panel,
        // without moving the cursor or changing the selection.
        if (itemView == treeItemView
                && e.getID() == MouseEvent.MOUSE_PRESSED
                && SwingUtilities.isLeftMouseButton(e)
                && treeItemView.handleExpansionClick(e.getPoint())) {
            activationListener.run();
            requestPanelFocusNow();
            e.consume();
            return;
        }
        if (pointerController.handleMouseEvent(
                itemView,
                e,
                viewRow -> mouseInteractionSupport.handlePointerPress(viewRow, e),
                viewRow -> {
                    moveCurrentRowTo(viewRow);
                    navigationController.navigateEntryAtViewRow(viewRow);
                }
        )) {
            if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                mouseInteractionSupport.handlePointerRelease();
            }
            e.consume();
        }
    }

    /**
     * Drag handling for the alternative views, in the same order as the table's motion override.
     */
    private void processItemViewMouseMotionEvent(FilePanelItemView itemView, MouseEvent e) {
        if (mouseInteractionSupport.handlePointerDrag(e)) {
            e.consume();
            return;
        }
        if (pointerController.handleMouseMotionEvent(
                itemView,
                e,
                this::applyPointerCursorMove,
                viewRow -> applySelectionAtViewRow(viewRow, false, true)
        )) {
            e.consume();
        }
    }

    /** Applies panel-local shortcut bindings. */
    public void setShortcutSettings(ShortcutSettings shortcutSettings) {
        // A null argument restores the default shortcuts. Bindings are reinstalled on the active
        // view at once.
        this.shortcutSettings = shortcutSettings == null ? ShortcutSettings.defaults() : shortcutSettings;
        if (table != null) {
            installKeyBindings();
        }
    }

    /**
     * Tree renderers are reinstalled together with the table renderers because both depend on the
     * appearance and column settings.
     */
    private void installRenderers() {
        appearanceSupport.installRenderers(table, tableModel, columnSizingSupport, () -> viewMode);
        treeItemView.installRenderers();
    }

    private boolean isCurrentRow(int viewRow) {
        return cursorModel.isCurrentRow(viewRow, activeItemView().itemCount());
    }

    /**
     * Returns the cursor row bounded by the active view's item count. Callers treat a negative
     * result as no current row.
     */
    int currentViewRow() {
        return cursorModel.currentViewRow(activeItemView().itemCount());
    }

    private void installListeners() {
        table.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent e) {
                activationListener.run();
            }
        });
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnAdded(TableColumnModelEvent e) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
                // Only a header drag on the extension column is stored. getResizingColumn is null
                // when no header resize is in progress, so layout passes do not overwrite the
                // stored width.
                TableColumn resizingColumn = table.getTableHeader().getResizingColumn();
                if (resizingColumn != null
                        && resizingColumn.getModelIndex() == FileTableColumn.EXTENSION.index()) {
                    // The width is clamped before it is stored, so an extreme drag stores the
                    // nearest allowed width.
                    int clampedWidth = columnSizingSupport.clampExtensionColumnWidth(resizingColumn.getWidth());
                    UiBehaviorPreferences.setFilePanelExtensionColumnWidth(clampedWidth);
                }
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });
    }

    /**
     * Bindings go only onto the active view's component. applyViewMode and setShortcutSettings
     * therefore call this again, and most arguments come in pairs of an enable check followed by
     * its action.
     */
    private void installKeyBindings() {
        FilePanelKeyBindings.install(
                activeItemView().component(),
                shortcutSettings,
                navigationController::navigateSelectedEntry,
                this::navigateUp,
                this::moveCursorToTopRow,
                this::moveCursorUp,
                this::moveCursorDown,
                this::isHorizontalCursorNavigationEnabled,
                this::moveCursorLeft,
                this::moveCursorRight,
                this::extendSelectionUp,
                this::extendSelectionDown,
                this::moveCursorPageUp,
                this::moveCursorPageDown,
                this::selectFirstRow,
                this::selectLastRow,
                this::toggleSelectionAndAdvance,
                this::selectAllEntries,
                this::reverseSelection,
                this::clearQuickFilterOrExplicitSelection,
                actions::permanentDelete,
                actions::canOpenExternallySelection,
                navigationController::openSelectionExternally,
                actions::canCopyNameAndPathToClipboard,
                actions::copyNameAndPathToClipboard,
                actions::canEditFile,
                actions::editFile,
                actions::canCreateFile,
                actions::createFile,
                actions::switchPanel,
                actions::canNewTab,
                actions::newTab,
                actions::canCloseTab,
                actions::closeTab,
                actions::canCloseHiddenTabs,
                actions::closeHiddenTabs,
                actions::canPreviousTab,
                actions::previousTab,
                actions::canNextTab,
                actions::nextTab,
                actions::canHistoryBack,
                actions::historyBack,
                actions::canHistoryForward,
                actions::historyForward,
                () -> actions.canShowLocationHistoryForPanel(this),
                this::showLocationHistory,
                actions::canAddCurrentLocationToFavorites,
                actions::addCurrentLocationToFavorites,
                () -> currentLocationHas(com.vd.tyrix.vfs.EntryCapability.EDIT_PATH),
                this::requestPathFieldFocus,
                this::refresh,
                actions::canSearch,
                actions::search,
                actions::canConnectRemote,
                actions::connectRemote,
                actions::canDisconnectRemote,
                actions::disconnectRemote,
                actions::canShowRemoteSessionLog,
                actions::showRemoteSessionLog,
                actions::canGitStatus,
                actions::gitStatus,
                actions::canGitHistory,
                actions::gitHistory,
                actions::canGitBranches,
                actions::gitBranches,
                actions::canGitFetch,
                actions::gitFetch,
                actions::canGitPull,
                actions::gitPull,
                actions::canGitPush,
                actions::gitPush,
                actions::canOpenTerminalHere,
                actions::openTerminalHere,
                actions::canSyncPassivePanelPath,
                actions::syncPassivePanelPath,
                actions::canSwapPanels,
                actions::swapPanels,
                actions::canCopy,
                actions::copy,
                actions::canDuplicateInPlace,
                actions::duplicateInPlace,
                actions::canMove,
                actions::move,
                actions::canDelete,
                actions::delete,
                actions::canRename,
                actions::rename,
                actions::canBatchRename,
                actions::batchRename,
                actions::canEditAttributes,
                actions::editAttributes,
                actions::canPreview,
                actions::preview,
                actions::canPreviewAsHex,
                actions::previewAsHex,
                actions::canCompareFiles,
                actions::compareFiles,
                actions::canShowDirectorySummary,
                actions::showDirectorySummary,
                actions::canFindDuplicates,
                actions::findDuplicates,
                actions::canGenerateChecksum,
                actions::generateChecksum,
                actions::canVerifyChecksum,
                actions::verifyChecksum,
                actions::canCreateFolder,
                actions::createFolder,
                actions::canCompressSelection,
                actions::compressSelection,
                actions::canExtractTo,
                actions::extractTo,
                actions::canTestArchive,
                actions::testArchive,
                actions::toggleHiddenFiles,
                () -> actions.applyViewMode(this, com.vd.tyrix.ui.view.FilePanelViewMode.DETAILS),
                () -> actions.applyViewMode(this, com.vd.tyrix.ui.view.FilePanelViewMode.SIMPLE_LIST),
                () -> actions.applyViewMode(this, com.vd.tyrix.ui.view.FilePanelViewMode.MULTI_COLUMN_NAMES),
                () -> actions.applyViewMode(this, com.vd.tyrix.ui.view.FilePanelViewMode.TREE),
                () -> actions.applyViewMode(this, com.vd.tyrix.ui.view.FilePanelViewMode.ICON_GRID),
                actions::selectByWildcard,
                actions::unselectByWildcard
        );
    }

    /** Opens the selected rows externally. */
    public void openSelectionExternally() {
        navigationController.openSelectionExternally();
    }

    private void navigateEntryAtViewRow(int viewRow) {
        navigationController.navigateEntryAtViewRow(viewRow);
    }

    /** Navigates provider-aware to the parent entry. */
    public void navigateUp() {
        locationSupport.navigateUp();
    }

    /** Navigates to a local filesystem directory. */
    public void navigateTo(Path nextPath) {
        locationSupport.navigateTo(nextPath);
    }

    /** Navigates to a user-entered path or provider URI. */
    public boolean navigateToText(String locationText) {
        return locationSupport.navigateToText(locationText);
    }

    private boolean navigateTo(PanelLocation nextLocation) {
        return locationSupport.navigateToLocation(nextLocation);
    }

    /** Refreshes the panel and moves the cursor to a local filesystem path. */
    public void revealPath(Path targetPath) {
        locationSupport.revealPath(targetPath);
    }

    /** Refreshes the containing location and moves the cursor to a provider entry reference. */
    public void revealEntry(EntryRef targetEntry) {
        revealEntry(targetEntry, false);
    }

    /** Moves the cursor to a listed provider entry reference without changing view position. */
    public void revealEntryCursorOnly(EntryRef targetEntry) {
        revealEntry(targetEntry, true);
    }

    private void revealEntry(EntryRef targetEntry, boolean cursorOnly) {
        locationSupport.revealEntry(targetEntry, cursorOnly);
    }

    /** Reloads the current location. */
    public void refresh() {
        locationSupport.refresh();
    }

    /** Refreshes only Git status overlays for the already loaded local directory. */
    public void refreshGitOverlay() {
        // Reuses the cached listing and location key, so the directory is not reloaded. Only the
        // Git data is requested again, and the timer is brought in line with the current state.
        refreshGitStatuses(loadedItems, state.currentLocation(), loadedItemsLocationKey);
        updateGitBranchStatusRefreshTimer();
    }

    void refreshIfWatchedPathChanged(Path path) {
        locationSupport.handleWatchedPathChanged(path);
    }

    void refreshIfVirtualLocationChanged(PanelLocation location) {
        locationSupport.handleVirtualLocationChanged(location);
    }

    void setWatchedPathChangeListener(Consumer<Path> listener) {
        this.watchedPathChangeListener = listener;
    }

    void setVirtualLocationChangeListener(Consumer<PanelLocation> listener) {
        this.virtualLocationChangeListener = listener;
        // Location support always reports to handleVirtualLocationChanged. That method forwards to
        // this listener, or refreshes the panel itself when the listener is null.
        locationSupport.setVirtualLocationChangeListener(this::handleVirtualLocationChanged);
    }

    /** Returns selected paths or the current row as operation target. */
    public List<Path> getSelectedPaths() {
        return operationTargetSupport.selectedPaths();
    }

    /** Returns stable keys for the selected provider entries or the current row as operation target. */
    public List<String> getSelectedStableKeys() {
        return operationTargetSupport.selectedStableKeys();
    }

    /** Returns selected rows or the current row as operation targets. */
    public List<FileItem> getOperationTargetItems() {
        return operationTargetSupport.operationTargetItems();
    }

    /** Returns the rows listed in the panel table after quick filtering. */
    public List<FileItem> listedItems() {
        // Returns the table model rows. These exclude entries hidden by the quick filter, and
        // include a listed ".." row only when no filter text is set.
        return tableModel.items();
    }

    /** Returns visible rows in the active view mode. */
    public List<FileItem> visibleItems() {
        // Read from the active view, so content and order follow the current view mode.
        return activeItemView().visibleItems();
    }

    /** Returns the local paths of the operation targets. */
    public List<Path> getOperationTargetPaths() {
        return operationTargetSupport.operationTargetPaths();
    }

    /** Returns the current cursor path for local operations. */
    public Path currentOperationTargetPath() {
        return operationTargetSupport.currentOperationTargetPath();
    }

    /** Returns the current cursor row as operation target. */
    public FileItem currentOperationTargetItem() {
        return operationTargetSupport.currentOperationTargetItem();
    }

    /** Returns the footer summary text. */
    String getSummaryText() {
        return summaryLabel.getText();
    }

    /** Returns the quick-filter footer text. */
    String getQuickFilterText() {
        return quickFilterLabel.getText();
    }

    /** Returns the formatted storage-space footer text. */
    String getStorageInfoText() {
        return storageInfoLabel.getText();
    }

    /** Returns the full storage-space footer tooltip. */
    String getStorageInfoToolTipText() {
        return storageInfoLabel.getToolTipText();
    }

    /** Indicates whether the normal summary line is visible. */
    boolean isSummaryTextVisible() {
        return summaryLabel.isVisible();
    }

    /** Indicates whether the quick-filter line is visible. */
    boolean isQuickFilterTextVisible() {
        return quickFilterLabel.isVisible();
    }

    /** Returns the current path. */
    public Path getCurrentPath() {
        return state.currentPath();
    }

    /** Returns the current provider-backed location. */
    public PanelLocation getCurrentLocation() {
        return state.currentLocation();
    }

    /** Returns a snapshot of the current table sorting. */
    public com.vd.tyrix.ui.table.FileTableSortState sortState() {
        return tableSupport.sortState(table);
    }

    /** Applies a saved table sorting and resyncs the item views. */
    public void applySortState(com.vd.tyrix.ui.table.FileTableSortState sortState) {
        // The alternative views copy the table's order, so they are synchronized again after the
        // sort changes.
        tableSupport.applySortState(table, sortState);
        syncItemViewsWithTableOrder();
    }

    /** Returns the panel view state. */
    public com.vd.tyrix.ui.view.FilePanelViewMode viewMode() {
        return viewMode;
    }

    /** Applies the panel view state. */
    public void applyViewMode(com.vd.tyrix.ui.view.FilePanelViewMode viewMode) {
        // A null mode falls back to the default. Layout, renderers, widths, colors and key
        // bindings are rebuilt in this order because the active component may have changed. Focus
        // is restored only when the panel is active.
        this.viewMode = viewMode == null ? com.vd.tyrix.ui.view.FilePanelViewMode.defaultMode() : viewMode;
        applyVisibleColumnLayout();
        installRenderers();
        applyFixedColumnWidths();
        appearanceSupport.applyPanelAppearance(table, scrollPane, summaryLabel);
        applyFooterLabelAppearance();
        applyMultiColumnNameAppearance();
        installKeyBindings();
        revalidate();
        repaint();
        restoreActiveViewFocusAfterModeChange();
    }

    /** Returns the stable local identifier of this panel. */
    public String panelId() {
        return panelId;
    }

    /** Returns the last remembered local location. */
    public PanelLocation lastLocalLocation() {
        return state.lastLocalLocation();
    }

    /** Remembers the current location as the last local location. */
    public void rememberLastLocalLocation() {
        state.rememberLastLocalLocation();
    }

    /** Navigates to an already resolved provider-backed location. */
    public boolean navigateToLocation(PanelLocation location) {
        // A null location returns false without navigating.
        if (location == null) {
            return false;
        }
        return navigateTo(location);
    }

    /** Checks a provider capability against the current location. */
    public boolean currentLocationHas(EntryCapability capability) {
        PanelLocation currentLocation = state.currentLocation();
        // Returns false when no location is loaded.
        return currentLocation != null && currentLocation.provider().supports(currentLocation, capability);
    }

    private boolean isOnSftpLocation() {
        PanelLocation currentLocation = state.currentLocation();
        return currentLocation != null
                && EntryProviders.sftp().id().equals(currentLocation.providerId());
    }

    /** Indicates whether the current location supports mutation operations. */
    public boolean currentLocationSupportsMutation() {
        return currentLocationHas(com.vd.tyrix.vfs.EntryCapability.MUTATE);
    }

    /** Indicates whether the active local location is inside a Git repository. */
    public boolean hasGitRepository() {
        // Requires that the current local directory lies under the last reported repository root,
        // and that the last action state reports a repository.
        return currentLocationInsideGitRepository() && gitActionState.repositoryAvailable();
    }

    /** Indicates whether a Git repository can be cloned from the current local directory. */
    public boolean canCloneGitRepository() {
        return currentLocalDirectoryAvailable();
    }

    /** Indicates whether a Git repository can be initialized in the current local directory. */
    public boolean canInitGitRepository() {
        // Init is offered only in a local directory that is not already inside a known repository.
        return currentLocalDirectoryAvailable() && !hasGitRepository();
    }

    /** Indicates whether a repository status dialog can be opened for the current directory. */
    public boolean canShowGitRepositoryStatus() {
        return hasGitRepository() && gitActionState.canStatus();
    }

    /** Indicates whether a repository history dialog can be opened for the current directory. */
    public boolean canShowGitHistory() {
        return hasGitRepository() && gitActionState.canHistory();
    }

    /** Indicates whether Git refs can be compared for the current directory. */
    public boolean canCompareGitRefs() {
        return canShowGitHistory();
    }

    /** Indicates whether the current file row can show its Git history. */
    public boolean canShowGitFileHistory() {
        // File history also needs a current target that is a file, not a directory, and lies under
        // the repository root.
        FileItem item = currentOperationTargetItem();
        return canShowGitHistory()
                && item != null
                && !item.directory()
                && pathInsideGitRepository(item.path());
    }

    /** Indicates whether the current file row can show Git blame. */
    public boolean canShowGitBlame() {
        return canShowGitFileHistory();
    }

    /** Indicates whether branch-management dialogs can be opened for the current directory. */
    public boolean canManageGitBranches() {
        return hasGitRepository() && gitActionState.canBranches();
    }

    /** Indicates whether remote-management dialogs can be opened for the current directory. */
    public boolean canManageGitRemotes() {
        return hasGitRepository();
    }

    /** Indicates whether stash-management dialogs can be opened for the current directory. */
    public boolean canManageGitStashes() {
        // Stash management uses the commit permission, and tag management below uses the branch
        // permission.
        return hasGitRepository() && gitActionState.canCommit();
    }

    /** Indicates whether tag-management dialogs can be opened for the current directory. */
    public boolean canManageGitTags() {
        return hasGitRepository() && gitActionState.canBranches();
    }

    /** Indicates whether the current directory can be committed from the action UI. */
    public boolean canCommitGitRepository() {
        return hasGitRepository() && gitActionState.canCommit();
    }

    /** Indicates whether the current repository has a HEAD commit that can be amended. */
    public boolean canAmendGitRepository() {
        return hasGitRepository() && gitActionState.canAmendCommit();
    }

    /** Indicates whether the current repository HEAD commit can be undone. */
    public boolean canUndoLastGitCommit() {
        return hasGitRepository() && gitActionState.canUndoLastCommit();
    }

    /** Indicates whether the current branch can be reset from the action UI. */
    public boolean canResetGitBranch() {
        return hasGitRepository() && gitActionState.canResetBranch();
    }

    /** Indicates whether a remote fetch can be started for the current repository. */
    public boolean canFetchGitRepository() {
        return hasGitRepository() && gitActionState.canFetch();
    }

    /** Indicates whether a remote pull can be started for the current repository. */
    public boolean canPullGitRepository() {
        return hasGitRepository() && gitActionState.canPull();
    }

    /** Indicates whether a remote push can be started for the current repository. */
    public boolean canPushGitRepository() {
        return hasGitRepository() && gitActionState.canPush();
    }

    /** Indicates whether the current repository has an active Git operation. */
    public boolean hasActiveGitOperation() {
        return hasGitRepository() && gitActionState.canActiveOperation();
    }

    /**
     * Only locations from the local provider can count as inside a repository, whatever local path
     * other providers expose.
     */
    private boolean currentLocationInsideGitRepository() {
        PanelLocation currentLocation = state.currentLocation();
        Path currentPath = currentLocation == null ? null : currentLocation.localPath();
        return currentLocation != null
                && EntryProviders.local().id().equals(currentLocation.providerId())
                && pathInsideGitRepository(currentPath);
    }

    /**
     * Prefix test on normalized absolute paths. With root /repo, the path /repo/src passes and
     * /repository fails, because Path.startsWith compares whole name elements.
     */
    private boolean pathInsideGitRepository(Path path) {
        Path repositoryRoot = normalizePath(gitRepositoryRoot);
        Path normalizedPath = normalizePath(path);
        return normalizedPath != null
                && repositoryRoot != null
                && normalizedPath.startsWith(repositoryRoot);
    }

    private boolean currentLocalDirectoryAvailable() {
        PanelLocation currentLocation = state.currentLocation();
        return currentLocation != null
                && EntryProviders.local().id().equals(currentLocation.providerId())
                && currentLocation.localPath() != null;
    }

    /**
     * Directories to watch for Git metadata changes. The list is empty when the overlay is off or
     * the location is not a local directory.
     */
    private java.util.List<Path> gitMetadataWatchPaths(PanelLocation location) {
        if (!gitOverlayEnabled
                || location == null
                || !EntryProviders.local().id().equals(location.providerId())
                || location.localPath() == null) {
            return List.of();
        }
        return gitService.metadataWatchDirectories(location.localPath());
    }

    /** Releases background components owned by this panel and prevents late results from touching Swing state. */
    public void shutdown() {
        // Calling it again does nothing.
        if (shutdown) {
            return;
        }
        shutdown = true;
        stopGitBranchStatusRefreshTimer();
        // Raising both counters makes any worker still running discard its result in done().
        gitStatusRefreshSequence++;
        gitBranchStatusRefreshSequence++;
        gitBranchStatusRefreshInProgress = false;
        thumbnailProvider.close();
        dropSupport.shutdown();
        locationSupport.shutdown();
    }

    /**
     * Used by callers that need to know whether any Git worker has started but not finished.
     */
    boolean hasPendingGitRefreshes() {
        return activeGitRefreshCount > 0;
    }

    /** Releases the current location and clears the tracked thumbnail items. */
    public void releaseCurrentLocation() {
        // The thumbnail provider's tracked items are cleared before location support releases the
        // location.
        thumbnailProvider.visibleItemsChanged(List.of(), null);
        locationSupport.releaseCurrentLocation();
    }

    /**
     * Drops the memory-only thumbnail cache and repaints the grid so it draws without those
     * thumbnails.
     */
    void clearSensitiveThumbnailCache() {
        thumbnailProvider.clearMemoryOnlyCache();
        iconGridItemView.repaintView();
    }

    /** Gives the active panel item view focus. */
    public void requestTableFocus() {
        requestPanelFocus();
    }

    /** Gives the active panel item view focus immediately. */
    public void requestTableFocusImmediately() {
        requestPanelFocusImmediately();
    }

    /** Returns the component currently used as item view keyboard-focus owner. */
    public Component defaultFocusOwner() {
        return activeItemView().component();
    }

    /** Returns the path field as anchor component for path-location popups. */
    public Component locationPopupAnchor() {
        return pathField;
    }

    /** Requests table focus asynchronously, but only for this panel. */
    public void requestPanelFocus() {
        // The focus request runs on a later turn of the event dispatch thread.
        SwingUtilities.invokeLater(this::requestPanelFocusImmediately);
    }

    /** Requests table focus immediately for this panel, or after a running refresh. */
    public void requestPanelFocusImmediately() {
        // During a refresh the request is stored and handled by the refresh coordinator once the
        // refresh finishes.
        if (refreshCoordinator.inProgress()) {
            refreshCoordinator.requestDefaultFocusAfterRefresh();
            return;
        }
        requestPanelFocusNow();
    }

    /** Switches the header into path-editing mode. */
    public void requestPathFieldFocus() {
        pathFieldController.beginEdit();
    }

    /** Updates navigation action enablement. */
    public void refreshPathActionState() {
        pathFieldController.refreshActionState();
    }

    private void showLocationHistory() {
        // Uses the history button as the popup anchor when it is on screen, and the path field
        // otherwise.
        actions.showLocationHistoryForPanel(this, locationHistoryButton.isShowing() ? locationHistoryButton : pathField);
    }

    /** Selects the first visible table row if present. */
    public void selectFirstRow() {
        cursorController.selectFirstRow();
    }

    /** Moves the cursor to the first visible row by keyboard action without changing explicit selection. */
    public void moveCursorToTopRow() {
        cursorController.moveCursorToTopRow();
    }

    /** Selects the last visible table row if present. */
    public void selectLastRow() {
        cursorController.selectLastRow();
    }

    /** Moves the cursor one row up. */
    public void moveCursorUp() {
        cursorController.moveCursorUp();
    }

    /** Moves the cursor one row down. */
    public void moveCursorDown() {
        cursorController.moveCursorDown();
    }

    /** Moves the cursor one position left; in tree mode collapses the node or moves to its parent. */
    public void moveCursorLeft() {
        // In tree mode the tree handler consumes every left key, so the flat cursor move only runs
        // in other modes.
        if (handleTreeCursorLeft()) {
            return;
        }
        cursorController.moveCursorLeft();
    }

    /** Moves the cursor one position right; in tree mode expands the node or moves to its first child. */
    public void moveCursorRight() {
        if (handleTreeCursorRight()) {
            return;
        }
        cursorController.moveCursorRight();
    }

    /** Extends the item selection up to the previous row while keeping already selected rows. */
    public void extendSelectionUp() {
        cursorController.extendSelectionUp();
    }

    /** Extends the item selection down to the next row while keeping already selected rows. */
    public void extendSelectionDown() {
        cursorController.extendSelectionDown();
    }

    /** Moves the cursor one visible page up in the active item view. */
    public void moveCursorPageUp() {
        cursorController.moveCursorPageUp();
    }

    /** Moves the cursor one visible page down in the active item view. */
    public void moveCursorPageDown() {
        cursorController.moveCursorPageDown();
    }

    /** Toggles explicit selection for the current row and moves the cursor one row down. */
    public void toggleSelectionAndAdvance() {
        cursorController.toggleSelectionAndAdvance();
    }

    /**
     * Tree rule: an expanded node collapses, otherwise the cursor moves to the parent if there is
     * one. With row 3 expanded, a first press collapses it and a second moves to its parent.
     * Without a current row the key is consumed and nothing happens.
     */
    private boolean handleTreeCursorLeft() {
        if (viewMode != FilePanelViewMode.TREE) {
            return false;
        }
        int currentRow = currentViewRow();
        if (currentRow < 0) {
            return true;
        }
        if (treeItemView.isExpanded(currentRow)) {
            treeItemView.collapseRow(currentRow);
            return true;
        }
        int parentRow = treeItemView.parentViewIndex(currentRow);
        if (parentRow >= 0) {
            moveCurrentRowTo(parentRow);
            scrollToViewRow(parentRow);
        }
        return true;
    }

    /**
     * Tree rule: nothing happens on a node that cannot expand, a collapsed node expands, and an
     * expanded node moves the cursor to its first child and scrolls it into view.
     */
    private boolean handleTreeCursorRight() {
        if (viewMode != FilePanelViewMode.TREE) {
            return false;
        }
        int currentRow = currentViewRow();
        if (currentRow < 0) {
            return true;
        }
        if (!treeItemView.canExpand(currentRow)) {
            return true;
        }
        if (!treeItemView.isExpanded(currentRow)) {
            treeItemView.expandRow(currentRow);
            return true;
        }
        int firstChildRow = treeItemView.firstChildViewIndex(currentRow);
        if (firstChildRow >= 0) {
            moveCurrentRowTo(firstChildRow);
            scrollToViewRow(firstChildRow);
        }
        return true;
    }

    /** Remembers explicit selection paths for later restoration. */
    public void rememberExplicitSelectionPaths(List<Path> paths) {
        selectionSupport.rememberExplicitSelectionPaths(paths);
    }

    /** Remembers explicit selection stable keys for later restoration. */
    public void rememberExplicitSelectionKeys(List<String> stableKeys) {
        selectionSupport.rememberExplicitSelectionKeys(stableKeys);
    }

    /** Clears persistent explicit selection. */
    public void clearExplicitSelectionState() {
        selectionSupport.clearExplicitSelection();
    }

    /**
     * While the filter is active, the first call only clears the filter. A second call then clears
     * the explicit selection.
     */
    private void clearQuickFilterOrExplicitSelection() {
        if (quickFilterActive()) {
            clearQuickFilter();
            return;
        }
        clearExplicitSelectionState();
    }

    /** Selects exactly one view row as explicit selection. */
    public void selectOnlyViewRow(int viewRow) {
        // Rows outside the active view's range are ignored.
        if (viewRow < 0 || viewRow >= activeItemView().itemCount()) {
            return;
        }
        selectionSupport.setExplicitSelectionToViewRow(viewRow);
    }

    /** Selects exactly the row for an explicit local item path. */
    public void selectOnlyPath(Path path) {
        if (path == null) {
            return;
        }
        // The path is mapped to a local entry so its row can be found by stable key. A path with
        // no entry, or one not listed in the active view, leaves the selection unchanged.
        var entry = EntryProviders.local().entryForPath(path);
        if (entry == null) {
            return;
        }
        int viewRow = rowLookupSupport.findViewRowByStableKey(activeItemView(), entry.stableKey());
        if (viewRow >= 0) {
            selectionSupport.setExplicitSelectionToViewRow(viewRow);
        }
    }

    /** Defines an explicit selection as a continuous row interval. */
    public void selectViewRowRange(int startViewRow, int endViewRow) {
        selectionSupport.setExplicitSelectionForInterval(startViewRow, endViewRow, false);
    }

    /** Selects all visible file and folder entries as explicit selection. */
    public void selectAllEntries() {
        cursorController.selectAllEntries();
    }

    /** Reverses all individual selections in the visible table. */
    public void reverseSelection() {
        selectionSupport.reverseExplicitSelection();
    }

    /** Triggers the wildcard-selection action from keyboard shortcuts. */
    public void selectByWildcard() {
        actions.selectByWildcard();
    }

    /** Triggers wildcard deselection from keyboard shortcuts. */
    public void unselectByWildcard() {
        actions.unselectByWildcard();
    }

    /** Returns the path of the current table row if available. */
    public Path getCurrentCursorPath() {
        // Returns null when there is no current row or no item at it.
        FileItem item = rowLookupSupport.itemAtViewRow(activeItemView(), currentViewRow());
        return item == null ? null : item.path();
    }

    /** Returns the stable key of the current table row if available. */
    public String getCurrentCursorStableKey() {
        FileItem item = rowLookupSupport.itemAtViewRow(activeItemView(), currentViewRow());
        return item == null ? null : item.stableKey();
    }

    /** Remembers an explicit cursor position for later restoration. */
    public void rememberCursor(Path path) {
        selectionSupport.rememberCursor(path);
    }

    /** Remembers an explicit cursor position by stable key. */
    public void rememberCursorKey(String stableKey) {
        selectionSupport.rememberCursorKey(stableKey);
    }

    /**
     * Adjusts selection by wildcard against file and folder names.
     *
     * @return number of affected entries
     */
    public int adjustSelectionByWildcard(String wildcard, boolean selectMatchingEntries) {
        return wildcardSelectionSupport.adjustSelectionByWildcard(wildcard, selectMatchingEntries);
    }

    /** Aktualisiert den Modus fuer versteckte Dateien. */
    public void setShowHiddenFiles(boolean showHiddenFiles) {
        // Reloads only when the value really changed and a location is loaded. Otherwise the flag
        // simply applies to the next listing.
        boolean changed = this.showHiddenFiles != showHiddenFiles;
        this.showHiddenFiles = showHiddenFiles;
        if (changed && state.currentPath() != null) {
            refresh();
        }
    }

    /** Aktualisiert, ob Dateitypsymbole in Zeilenansichten dargestellt werden. */
    public void setShowFileTypeIcons(boolean showFileTypeIcons) {
        // The setter reports whether the value changed, so an unchanged setting does nothing.
        if (!appearanceSupport.setShowFileTypeIcons(showFileTypeIcons)) {
            return;
        }
        if (!showFileTypeIcons) {
            repaintFileTypeIconViews();
            return;
        }
        // Turning icons on preloads them for the current listing on a worker thread, then repaints
        // every view in done() on the event dispatch thread.
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                prepareLoadedItemsForDisplay(loadedItems);
                return null;
            }

            @Override
            protected void done() {
                repaintFileTypeIconViews();
            }
        }.execute();
    }

    /** Aktualisiert die in der Dateiansicht sichtbaren Spaltenbloecke. */
    public void setFilePanelColumns(FilePanelColumnSettings filePanelColumns) {
        // Keeps the current tree settings and changes only the detail-view settings.
        setFilePanelColumns(filePanelColumns, treeFilePanelColumns);
    }

    /** Aktualisiert die Spaltenkonfiguration fuer Detail- und Tree-Ansicht. */
    public void setFilePanelColumns(
            FilePanelColumnSettings filePanelColumns,
            FilePanelColumnSettings treeFilePanelColumns
    ) {
        // Null settings become defaults, so the equality check below never sees null.
        FilePanelColumnSettings sanitizedColumns = sanitizeColumnSettings(filePanelColumns);
        FilePanelColumnSettings sanitizedTreeColumns = sanitizeColumnSettings(treeFilePanelColumns);
        if (this.filePanelColumns.equals(sanitizedColumns)
                && this.treeFilePanelColumns.equals(sanitizedTreeColumns)) {
            return;
        }
        this.filePanelColumns = sanitizedColumns;
        this.treeFilePanelColumns = sanitizedTreeColumns;
        // If no view shows a Git column, the column is removed and cached statuses are stripped
        // from the rows.
        if (!gitColumnEnabledInAnyTableView()) {
            setGitColumnAvailable(false);
            clearGitStatuses();
        }
        // Statuses are requested again, so a newly enabled Git column gets data.
        if (gitOverlayEnabled) {
            refreshGitStatuses(loadedItems, state.currentLocation(), loadedItemsLocationKey);
        }
        applyVisibleColumnLayout();
        installRenderers();
        applyFixedColumnWidths();
    }

    /** Aktualisiert, ob Git-Statusdaten fuer das aktuelle lokale Verzeichnis angezeigt werden. */
    public void setGitOverlayEnabled(boolean gitOverlayEnabled) {
        if (this.gitOverlayEnabled == gitOverlayEnabled) {
            return;
        }
        this.gitOverlayEnabled = gitOverlayEnabled;
        // Raising the sequence discards any status result requested under the old setting.
        gitStatusRefreshSequence++;
        // When turned off, the branch label, Git column, statuses and timer are cleared. A status
        // request still runs, with file statuses off, so the repository action state stays
        // current.
        if (!gitOverlayEnabled) {
            clearBranchStatus();
            setGitColumnAvailable(false);
            clearGitStatuses();
            stopGitBranchStatusRefreshTimer();
            refreshGitStatuses(loadedItems, state.currentLocation(), loadedItemsLocationKey);
            return;
        }
        refreshGitStatuses(loadedItems, state.currentLocation(), loadedItemsLocationKey);
        updateGitBranchStatusRefreshTimer();
    }

    /** Aktualisiert, ob Git-Statuswerte farblich hervorgehoben werden. */
    public void setColorGitStatuses(boolean colorGitStatuses) {
        // Repaints only when the setting actually changed.
        if (appearanceSupport.setColorGitStatuses(colorGitStatuses)) {
            table.repaint();
            treeItemView.repaintView();
        }
    }

    /** Zeigt an, ob versteckte Dateien dargestellt werden. */
    public boolean isShowingHiddenFiles() {
        return showHiddenFiles;
    }

    /** Zeigt an, ob Dateitypsymbole in Zeilenansichten dargestellt werden. */
    public boolean isShowingFileTypeIcons() {
        return appearanceSupport.isShowingFileTypeIcons();
    }

    /** Konfiguration der Detailansicht fuer Dateipanels. */
    public FilePanelColumnSettings filePanelColumns() {
        return filePanelColumns;
    }

    /** Konfiguration der Tree-Ansicht fuer Dateipanels. */
    public FilePanelColumnSettings treeFilePanelColumns() {
        return treeFilePanelColumns;
    }

    private static FilePanelColumnSettings sanitizeColumnSettings(FilePanelColumnSettings columns) {
        return columns == null ? FilePanelColumnSettings.defaults() : columns;
    }

    private boolean gitColumnEnabledInAnyTableView() {
        return filePanelColumns.git() || treeFilePanelColumns.git();
    }

    /** Zeigt an, ob Git-Statusdaten fuer Dateien angezeigt werden. */
    public boolean isGitOverlayEnabled() {
        return gitOverlayEnabled;
    }

    /** Zeigt an, ob Git-Statuswerte farblich hervorgehoben werden. */
    public boolean isColoringGitStatuses() {
        return appearanceSupport.isColoringGitStatuses();
    }

    /**
     * Applies a table-row-height layout update.
     * <p>
     * The other appearance settings are derived from the defaults.
     */
    public void applyAppearance(int tableRowHeight) {
        // Uses the default appearance settings for everything except the row height.
        applyAppearance(tableRowHeight, com.vd.tyrix.settings.model.AppearanceSettings.defaults());
    }

    /** Applies table-row-height layout and view colors. */
    public void applyAppearance(int tableRowHeight, com.vd.tyrix.settings.model.AppearanceSettings appearanceSettings) {
        // The row height is stored first because later steps read it. The path field's action
        // state is refreshed last.
        this.tableRowHeight = tableRowHeight;
        appearanceSupport.setAppearance(appearanceSettings);
        multiColumnNameView.setRowHeight(tableRowHeight);
        applyVisibleColumnLayout();
        installRenderers();
        applyFixedColumnWidths();
        presentationSupport.applyAppearance(tableRowHeight);
        applyMultiColumnNameAppearance();
        treeItemView.setRowHeight(tableRowHeight);
        applyPanelChromeAppearance();
        pathFieldController.refreshActionState();
    }

    /** Setzt den aktiven Zustand des Panels und seiner Ansichten. */
    public void setActive(boolean active) {
        // The flag is stored before the views are notified, because their callbacks read it.
        this.active = active;
        refreshViewSupport.handleActiveStateChanged(active);
        applyItemViewActivationState();
    }

    /** Verbraucht einen gemerkten Pointer-Aktivierungshinweis. */
    public boolean consumePointerActivationPending() {
        return pointerState.consumeActivationPending();
    }

    /** Wendet eine verzoegerte Pointer-Auswahl an. */
    public void applyPendingPointerSelection() {
        mouseInteractionSupport.applyPendingPointerSelection();
    }

    void prepareContextMenuSelection(int viewRow) {
        mouseInteractionSupport.prepareContextMenuSelection(viewRow);
    }

    private void applyPointerCursorMove(int viewRow) {
        cursorController.applyPointerCursorMove(viewRow);
    }

    private void applySelectionAtViewRow(int viewRow, boolean toggleSelection, boolean extendSelection) {
        cursorController.applySelectionAtViewRow(
                viewRow,
                toggleSelection,
                extendSelection
        );
    }

    /**
     * Called from a SwingWorker in setShowFileTypeIcons and given to the assembly as a callback,
     * so it may run off the event thread. The status timer is created on the event dispatch thread
     * and started only if preloading has not finished yet.
     */
    private void prepareLoadedItemsForDisplay(List<FileItem> items) {
        if (!appearanceSupport.isShowingFileTypeIcons()) {
            return;
        }
        // Shared between this thread and the event dispatch thread. completed becomes true in the
        // finally block even when preloading throws.
        java.util.concurrent.atomic.AtomicBoolean completed =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        java.util.concurrent.atomic.AtomicReference<Timer> timerRef =
                new java.util.concurrent.atomic.AtomicReference<>();
        SwingUtilities.invokeLater(() -> {
            // Fires once after the delay. If preloading is still running, the summary replaces the
            // filter label and shows the preparing message; a 500 ms preload shows it at 200 ms.
            Timer timer = new Timer(FILE_TYPE_ICON_PREPARATION_STATUS_DELAY_MILLIS, event -> {
                if (!completed.get()) {
                    quickFilterLabel.setVisible(false);
                    summaryLabel.setVisible(true);
                    summaryLabel.setText(I18n.tr("status.file_type_icons_preparing"));
                }
            });
            timer.setRepeats(false);
            timerRef.set(timer);
            if (!completed.get()) {
                timer.start();
            }
        });
        try {
            appearanceSupport.preloadFileTypeIcons(items);
        } finally {
            completed.set(true);
            // Posted after the creation task from the same thread, so the event queue runs it
            // second and timerRef is already set when the timer is stopped.
            SwingUtilities.invokeLater(() -> {
                Timer timer = timerRef.get();
                if (timer != null) {
                    timer.stop();
                }
            });
        }
    }

    /**
     * Lazy tree loading through the entry's own provider, using the hidden-files setting. Null
     * entries and ".." are dropped, and provider IOExceptions propagate to the tree view.
     */
    private List<FileItem> loadTreeChildren(FileItem item) throws IOException {
        if (item == null || item.entry() == null) {
            return List.of();
        }
        return item.entry().provider().listChildren(item.entry(), showHiddenFiles).stream()
                .filter(child -> child != null && !"..".equals(child.fileName()))
                .toList();
    }

    /**
     * Receives each finished listing. A new location key resets the quick filter. On the same
     * location, filter text and old Git statuses carry over until the next status snapshot
     * arrives.
     */
    private void applyLoadedItems(List<FileItem> items, PanelLocation currentLocation) {
        String locationKey = quickFilterLocationKey(currentLocation);
        boolean sameLocation = Objects.equals(loadedItemsLocationKey, locationKey);
        if (!sameLocation) {
            quickFilterText = "";
            quickFilterModeActive = false;
        }
        loadedItemsLocationKey = locationKey;
        loadedItems = itemsWithPreservedGitStatuses(items, sameLocation);
        List<FileItem> visibleItems = quickFilteredItems();
        refreshViewSupport.applyLoadedItems(visibleItems, currentLocation);
        updateQuickFilterLabel(visibleItems);
        updateStorageInfo(currentLocation);
        refreshGitStatuses(loadedItems, currentLocation, locationKey);
        updateGitBranchStatusRefreshTimer();
    }

    /**
     * Copies each previous Git status onto the reloaded row with the same normalized path. If
     * /repo/a.txt was modified before and comes back without a status, it gets the modified status
     * again. Nothing is copied after a location change, with Git display off, or when nothing was
     * loaded.
     */
    private List<FileItem> itemsWithPreservedGitStatuses(List<FileItem> items, boolean sameLocation) {
        List<FileItem> nextItems = items == null ? List.of() : List.copyOf(items);
        if (!sameLocation
                || !gitOverlayEnabled
                || !gitColumnEnabledInAnyTableView()
                || loadedItems.isEmpty()) {
            return nextItems;
        }
        Map<Path, GitFileStatus> previousStatuses = new HashMap<>();
        for (FileItem item : loadedItems) {
            if (item != null && item.path() != null && item.gitStatus() != null) {
                Path normalizedPath = normalizePath(item.path());
                if (normalizedPath != null) {
                    previousStatuses.put(normalizedPath, item.gitStatus());
                }
            }
        }
        if (previousStatuses.isEmpty()) {
            return nextItems;
        }
        List<FileItem> enrichedItems = new ArrayList<>(nextItems.size());
        for (FileItem item : nextItems) {
            // Rows whose path had no earlier status stay as they are.
            GitFileStatus previousStatus = item == null ? null : previousStatuses.get(normalizePath(item.path()));
            enrichedItems.add(previousStatus == null ? item : item.withGitStatus(previousStatus));
        }
        return List.copyOf(enrichedItems);
    }

    /**
     * Starts a background status query for the current listing. The sequence number captured here
     * and the location key decide in done() whether the result still applies.
     */
    private void refreshGitStatuses(List<FileItem> items, PanelLocation currentLocation, String locationKey) {
        if (shutdown) {
            return;
        }
        int refreshSequence = ++gitStatusRefreshSequence;
        if (!gitOverlayEnabled) {
            clearBranchStatus();
            setGitColumnAvailable(false);
            clearGitStatuses();
        } else {
            // Before the new snapshot arrives, column visibility is estimated from the previous
            // repository root.
            updatePendingGitColumnAvailability(currentLocation);
        }
        // A location that is not a local directory clears all Git state and starts no worker.
        if (currentLocation == null
                || !EntryProviders.local().id().equals(currentLocation.providerId())
                || currentLocation.localPath() == null) {
            updateGitRepositoryActionState(null);
            clearBranchStatus();
            setGitColumnAvailable(false);
            clearGitStatuses();
            return;
        }
        // Only real entries go to the service. The ".." row and rows without a path are skipped.
        List<Path> visiblePaths = (items == null ? List.<FileItem>of() : items).stream()
                .filter(item -> item != null && !"..".equals(item.fileName()))
                .map(FileItem::path)
                .filter(java.util.Objects::nonNull)
                .toList();
        Path directory = currentLocation.localPath();
        // With the overlay off or no Git column shown, the worker asks only for repository state,
        // not per-file statuses.
        boolean includeFileStatuses = gitOverlayEnabled
                && gitColumnEnabledInAnyTableView();
        // Counted before execute, so hasPendingGitRefreshes is true as soon as the worker is
        // scheduled.
        activeGitRefreshCount++;
        new SwingWorker<GitStatusSnapshot, Void>() {
            @Override
            protected GitStatusSnapshot doInBackground() {
                return gitService.statusForDirectory(directory, visiblePaths, includeFileStatuses);
            }

            @Override
            protected void done() {
                try {
                    // Results are discarded after shutdown, after a newer request, or when the
                    // listing has moved to another location.
                    if (shutdown
                            || refreshSequence != gitStatusRefreshSequence
                            || !Objects.equals(loadedItemsLocationKey, locationKey)) {
                        return;
                    }
                    // get() rethrows a worker failure, and the catch below swallows it.
                    applyGitStatusSnapshot(get());
                } catch (Exception ignored) {
                    // A failed status refresh leaves the current overlay unchanged.
                } finally {
                    activeGitRefreshCount--;
                }
            }
        }.execute();
    }

    /**
     * Branch-only counterpart of refreshGitStatuses, used by the timer. It is skipped while an
     * earlier branch request is still running.
     */
    void refreshGitBranchStatusForCurrentLocation() {
        if (shutdown) {
            return;
        }
        if (gitBranchStatusRefreshInProgress) {
            return;
        }
        PanelLocation currentLocation = state.currentLocation();
        if (currentLocation == null
                || !EntryProviders.local().id().equals(currentLocation.providerId())
                || currentLocation.localPath() == null) {
            updateGitRepositoryActionState(null);
            clearBranchStatus();
            return;
        }
        if (!gitOverlayEnabled) {
            clearBranchStatus();
            return;
        }
        Path directory = currentLocation.localPath();
        // The key is captured now, so a result for an earlier directory is discarded when it
        // returns.
        String locationKey = loadedItemsLocationKey;
        int refreshSequence = ++gitBranchStatusRefreshSequence;
        gitBranchStatusRefreshInProgress = true;
        activeGitRefreshCount++;
        new SwingWorker<GitStatusSnapshot, Void>() {
            @Override
            protected GitStatusSnapshot doInBackground() {
                return gitService.branchStatusForDirectory(directory);
            }

            @Override
            protected void done() {
                try {
                    // Only the newest request clears the in-progress flag. A stale completion
                    // leaves the flag to the request that replaced it.
                    boolean currentRefresh = !shutdown
                            && refreshSequence == gitBranchStatusRefreshSequence;
                    if (currentRefresh) {
                        gitBranchStatusRefreshInProgress = false;
                    }
                    if (!currentRefresh || !Objects.equals(loadedItemsLocationKey, locationKey)) {
                        return;
                    }
                    applyGitBranchStatusSnapshot(get());
                } catch (Exception ignored) {
                    // A failed branch refresh leaves the current branch label unchanged.
                } finally {
                    activeGitRefreshCount--;
                }
            }
        }.execute();
    }

    /**
     * Timer tick. When the conditions no longer hold, the timer is stopped instead of querying
     * Git.
     */
    private void refreshGitBranchStatusIfVisible() {
        if (!shouldRunGitBranchStatusRefreshTimer()) {
            updateGitBranchStatusRefreshTimer();
            return;
        }
        refreshGitBranchStatusForCurrentLocation();
    }

    /**
     * The timer should run only with the overlay on, the panel on screen and a local directory
     * loaded.
     */
    private boolean shouldRunGitBranchStatusRefreshTimer() {
        PanelLocation currentLocation = state.currentLocation();
        return gitOverlayEnabled
                && isShowing()
                && currentLocation != null
                && EntryProviders.local().id().equals(currentLocation.providerId())
                && currentLocation.localPath() != null;
    }

    /**
     * Starting is skipped if the timer is already running. Stopping goes through
     * stopGitBranchStatusRefreshTimer, which also invalidates a running request.
     */
    private void updateGitBranchStatusRefreshTimer() {
        if (shouldRunGitBranchStatusRefreshTimer()) {
            if (!gitBranchStatusRefreshTimer.isRunning()) {
                gitBranchStatusRefreshTimer.start();
            }
            return;
        }
        stopGitBranchStatusRefreshTimer();
    }

    private void stopGitBranchStatusRefreshTimer() {
        if (gitBranchStatusRefreshTimer.isRunning()) {
            gitBranchStatusRefreshTimer.stop();
        }
        // Even if the timer was not running, raising the sequence and clearing the flag
        // invalidates a branch request in flight.
        gitBranchStatusRefreshSequence++;
        gitBranchStatusRefreshInProgress = false;
    }

    /**
     * The action state is updated first, so Git action availability stays current even when the
     * label is then cleared.
     */
    private void applyGitBranchStatusSnapshot(GitStatusSnapshot snapshot) {
        updateGitRepositoryActionState(snapshot);
        if (!gitOverlayEnabled) {
            clearBranchStatus();
            return;
        }
        if (snapshot == null || snapshot.branchStatus() == null) {
            clearBranchStatus();
            return;
        }
        updateBranchStatus(snapshot.branchStatus(), snapshot.operationState());
    }

    /**
     * Applies action state, then the branch label, then per-row statuses. A null snapshot or a
     * disabled overlay clears the label, the column and the statuses instead.
     */
    private void applyGitStatusSnapshot(GitStatusSnapshot snapshot) {
        updateGitRepositoryActionState(snapshot);
        if (snapshot == null) {
            clearBranchStatus();
            setGitColumnAvailable(false);
            clearGitStatuses();
            return;
        }
        if (!gitOverlayEnabled) {
            clearBranchStatus();
            setGitColumnAvailable(false);
            clearGitStatuses();
            return;
        }
        updateBranchStatus(snapshot.branchStatus(), snapshot.operationState());
        // Without any Git column the branch label stays, but row statuses are removed.
        if (!gitColumnEnabledInAnyTableView()) {
            setGitColumnAvailable(false);
            clearGitStatuses();
            revalidate();
            repaint();
            return;
        }
        setGitColumnAvailable(true);
        // Every loaded row gets the snapshot's status for its path as a new row. The filtered
        // table and the mirrored views are then rebuilt and repainted.
        List<FileItem> enrichedItems = new ArrayList<>(loadedItems.size());
        for (FileItem item : loadedItems) {
            enrichedItems.add(item.withGitStatus(snapshot.statusFor(item.path())));
        }
        loadedItems = List.copyOf(enrichedItems);
        tableModel.setItems(quickFilteredItems());
        syncItemViewsWithTableOrder();
        refreshSummaryAndRepaintTable();
        revalidate();
        repaint();
    }

    /**
     * The state-change listener fires only when the repository root or the action state actually
     * changed.
     */
    private void updateGitRepositoryActionState(GitStatusSnapshot snapshot) {
        Path previousRepositoryRoot = gitRepositoryRoot;
        GitRepositoryActionState previousActionState = gitActionState;
        gitRepositoryRoot = snapshot == null ? null : normalizePath(snapshot.repositoryRoot());
        gitActionState = snapshot == null || snapshot.actionState() == null
                ? GitRepositoryActionState.none()
                : snapshot.actionState();
        if (!Objects.equals(previousRepositoryRoot, gitRepositoryRoot)
                || !Objects.equals(previousActionState, gitActionState)) {
            selectionSupport.notifyStateChanged();
        }
    }

    private void updateBranchStatus(GitBranchStatus branchStatus, GitRepositoryOperationState operationState) {
        // A missing or blank branch name hides the label instead.
        if (branchStatus == null || branchStatus.branchName().isBlank()) {
            clearBranchStatus();
            return;
        }
        currentBranchStatus = branchStatus;
        // A null operation state becomes the inactive default, so the text and tooltip builders
        // can rely on a value.
        currentOperationState = operationState == null ? GitRepositoryOperationState.none("") : operationState;
        branchStatusLabel.setText(branchStatusText(branchStatus, currentOperationState));
        branchStatusLabel.setToolTipText(branchStatusTooltip(branchStatus, currentOperationState));
        branchStatusLabel.setVisible(true);
    }

    private void clearBranchStatus() {
        currentBranchStatus = null;
        currentOperationState = GitRepositoryOperationState.none("");
        branchStatusLabel.setText("");
        branchStatusLabel.setToolTipText(null);
        branchStatusLabel.setVisible(false);
    }

    /**
     * A detached HEAD uses the detached template. With an upstream, the text is the name plus only
     * the nonzero counts: ahead 2 and behind 0 give the name followed by the ahead part. Without
     * an upstream a suffix is added. An active operation appends " [text]".
     */
    private String branchStatusText(GitBranchStatus branchStatus, GitRepositoryOperationState operationState) {
        StringBuilder builder;
        if (branchStatus.detached()) {
            builder = new StringBuilder(I18n.tr("git.branch.detached", branchStatus.branchName()));
        } else if (branchStatus.hasUpstream()) {
            builder = new StringBuilder(branchStatus.branchName());
            if (branchStatus.aheadCount() > 0) {
                builder.append(' ').append(GIT_AHEAD_MARKER).append(branchStatus.aheadCount());
            }
            if (branchStatus.behindCount() > 0) {
                builder.append(' ').append(GIT_BEHIND_MARKER).append(branchStatus.behindCount());
            }
        } else {
            builder = new StringBuilder(branchStatus.branchName());
            builder.append(' ').append(I18n.tr("git.branch.no_upstream_suffix"));
        }
        if (operationState != null && operationState.active()) {
            builder.append(" [").append(operationStateText(operationState)).append(']');
        }
        return builder.toString();
    }

    /**
     * Each tooltip line is escaped separately, and the lines are joined with <br> inside one html
     * element.
     */
    private String branchStatusTooltip(GitBranchStatus branchStatus, GitRepositoryOperationState operationState) {
        StringBuilder builder = new StringBuilder("<html>");
        appendTooltipLine(builder, I18n.tr("git.branch.tooltip.branch", branchStatus.branchName()));
        if (operationState != null && operationState.active()) {
            appendTooltipLine(builder, I18n.tr("git.branch.tooltip.operation", operationStateText(operationState)));
            if (!operationState.stateName().isBlank()) {
                appendTooltipLine(builder, I18n.tr("git.branch.tooltip.operation_state", operationState.stateName()));
            }
        }
        if (branchStatus.detached()) {
            appendTooltipLine(builder, I18n.tr("git.branch.tooltip.detached"));
        } else if (branchStatus.hasUpstream()) {
            appendTooltipLine(builder, I18n.tr("git.branch.tooltip.upstream", branchStatus.upstreamName()));
            appendTooltipLine(builder, I18n.tr("git.branch.tooltip.ahead", branchStatus.aheadCount()));
            appendTooltipLine(builder, I18n.tr("git.branch.tooltip.behind", branchStatus.behindCount()));
            appendTooltipLine(builder, I18n.tr("git.branch.tooltip.basis"));
        } else {
            appendTooltipLine(builder, I18n.tr("git.branch.tooltip.no_upstream"));
        }
        builder.append("</html>");
        return builder.toString();
    }

    /**
     * When several flags are set, the order is merge, rebase, revert, cherry-pick, then the raw
     * operation name, or the unknown label if that name is blank.
     */
    private String operationStateText(GitRepositoryOperationState operationState) {
        if (operationState == null || !operationState.active()) {
            return "";
        }
        if (operationState.merge()) {
            return I18n.tr("git.operation_state.merge");
        }
        if (operationState.rebase()) {
            return I18n.tr("git.operation_state.rebase");
        }
        if (operationState.revert()) {
            return I18n.tr("git.operation_state.revert");
        }
        if (operationState.cherryPick()) {
            return I18n.tr("git.operation_state.cherry_pick");
        }
        return operationState.operationName().isBlank()
                ? I18n.tr("git.operation_state.unknown")
                : operationState.operationName();
    }

    /**
     * Lines are separated only after the first one, detected by comparing the length against the
     * opening tag. After "<html>" the first line is appended directly and the second gets "<br>"
     * first.
     */
    private void appendTooltipLine(StringBuilder builder, String line) {
        if (builder == null || line == null) {
            return;
        }
        if (builder.length() > "<html>".length()) {
            builder.append("<br>");
        }
        builder.append(escapeHtml(line));
    }

    /**
     * Blank text becomes empty. Otherwise four characters are replaced, ampersand first so the
     * entities added afterwards are not escaped twice; a<b becomes a&lt;b.
     */
    private String escapeHtml(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Estimates column visibility from the last known root before a snapshot arrives. Any failed
     * precondition hides the column.
     */
    private void updatePendingGitColumnAvailability(PanelLocation currentLocation) {
        if (!gitOverlayEnabled
                || !gitColumnEnabledInAnyTableView()
                || currentLocation == null
                || !EntryProviders.local().id().equals(currentLocation.providerId())
                || currentLocation.localPath() == null
                || gitRepositoryRoot == null) {
            setGitColumnAvailable(false);
            return;
        }
        Path currentPath = normalizePath(currentLocation.localPath());
        setGitColumnAvailable(currentPath != null && currentPath.startsWith(gitRepositoryRoot));
    }

    /**
     * Does nothing when the value is unchanged. Otherwise the columns, renderers, widths and
     * colors are rebuilt.
     */
    private void setGitColumnAvailable(boolean gitColumnAvailable) {
        if (this.gitColumnAvailable == gitColumnAvailable) {
            return;
        }
        // Focus is checked before the relayout, so the decision reflects who held focus before
        // components were rearranged. If the active view had it, focus is requested again
        // afterwards.
        boolean restoreItemViewFocus = shouldRestoreItemViewFocusAfterPassiveLayout();
        this.gitColumnAvailable = gitColumnAvailable;
        applyVisibleColumnLayout();
        installRenderers();
        applyFixedColumnWidths();
        appearanceSupport.applyPanelAppearance(table, scrollPane, summaryLabel);
        revalidate();
        repaint();
        if (restoreItemViewFocus) {
            requestPanelFocus();
        }
    }

    /**
     * True only for the active panel, and only when its active view component or one of that
     * component's descendants holds keyboard focus.
     */
    private boolean shouldRestoreItemViewFocusAfterPassiveLayout() {
        if (!active) {
            return false;
        }
        Component focusOwner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        Component itemViewComponent = activeItemView().component();
        if (focusOwner == null || itemViewComponent == null) {
            return false;
        }
        return focusOwner == itemViewComponent
                || SwingUtilities.isDescendingFrom(focusOwner, itemViewComponent);
    }

    private void clearGitStatuses() {
        // Returns early when no row carries a status, which avoids a table rebuild.
        if (loadedItems.stream().noneMatch(item -> item != null && item.gitStatus() != null)) {
            return;
        }
        loadedItems = loadedItems.stream()
                .map(item -> item == null ? null : item.withGitStatus(null))
                .toList();
        tableModel.setItems(quickFilteredItems());
        syncItemViewsWithTableOrder();
        refreshSummaryAndRepaintTable();
    }

    /**
     * The mode follows the text: non-empty text turns filtering on, and null or empty text turns
     * it off.
     */
    void applyQuickFilterText(String text) {
        applyQuickFilterState(text, text != null && !text.isEmpty());
    }

    /**
     * Null becomes empty, and non-empty text forces the mode on. When both the text and the mode
     * are unchanged, the rows are not rebuilt.
     */
    private void applyQuickFilterState(String text, boolean modeActive) {
        String normalizedText = text == null ? "" : text;
        boolean normalizedModeActive = modeActive || !normalizedText.isEmpty();
        if (quickFilterModeActive == normalizedModeActive && Objects.equals(quickFilterText, normalizedText)) {
            return;
        }
        quickFilterText = normalizedText;
        quickFilterModeActive = normalizedModeActive;
        applyQuickFilterToLoadedItems();
    }

    /**
     * Key-pressed half of the quick filter. It returns true only for Backspace and Escape while
     * filter mode is on. All other keys pass on to the key bindings.
     */
    private boolean handleQuickFilterKeyPressed(KeyEvent e) {
        Character shortcutCharacter = quickFilterBlockingShortcutCharacter(e);
        // Numpad shortcuts go on to the bindings, but their character is remembered so the
        // following keyTyped does not also add it to the filter.
        if (shortcutCharacter != null) {
            quickFilterShortcutCharacterToSuppress = shortcutCharacter;
            return false;
        }
        if (e.isControlDown() || e.isAltDown() || e.isMetaDown()) {
            return false;
        }
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && quickFilterModeActive) {
            backspaceQuickFilter();
            return true;
        }
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE && quickFilterModeActive) {
            clearQuickFilter();
            return true;
        }
        return false;
    }

    /**
     * Key-typed half. Printable characters typed without Ctrl, Alt or Meta are added to the filter
     * and consumed. A leading space is never added, and it is consumed only when filter mode is
     * already on.
     */
    private boolean handleQuickFilterKeyTyped(KeyEvent e) {
        if (shouldSuppressQuickFilterShortcutCharacter(e)) {
            return true;
        }
        if (!isQuickFilterCharacter(e)) {
            return false;
        }
        if (quickFilterText.isEmpty() && e.getKeyChar() == ' ') {
            return quickFilterModeActive;
        }
        applyQuickFilterState(quickFilterText + e.getKeyChar(), true);
        return true;
    }

    /**
     * One-shot check: the pending character is cleared on every call, whether or not it matches.
     */
    private boolean shouldSuppressQuickFilterShortcutCharacter(KeyEvent e) {
        Character suppressedCharacter = quickFilterShortcutCharacterToSuppress;
        if (suppressedCharacter == null) {
            return false;
        }
        quickFilterShortcutCharacterToSuppress = null;
        return e != null && e.getKeyChar() == suppressedCharacter;
    }

    /**
     * Only unmodified numpad add, subtract and multiply qualify. Shift plus numpad add returns
     * null, so its character can reach the filter.
     */
    private static Character quickFilterBlockingShortcutCharacter(KeyEvent e) {
        if (e == null
                || e.isControlDown()
                || e.isAltDown()
                || e.isMetaDown()
                || e.isAltGraphDown()
                || e.isShiftDown()) {
            return null;
        }
        return switch (e.getKeyCode()) {
            case KeyEvent.VK_ADD -> '+';
            case KeyEvent.VK_SUBTRACT -> '-';
            case KeyEvent.VK_MULTIPLY -> '*';
            default -> null;
        };
    }

    /**
     * Rejects undefined characters, ISO control characters such as Backspace and Escape, and
     * anything typed with Ctrl, Alt or Meta.
     */
    private static boolean isQuickFilterCharacter(KeyEvent e) {
        char keyChar = e.getKeyChar();
        return keyChar != KeyEvent.CHAR_UNDEFINED
                && !Character.isISOControl(keyChar)
                && !e.isControlDown()
                && !e.isAltDown()
                && !e.isMetaDown();
    }

    /**
     * Removing the last character keeps the mode on, so the footer shows the empty-filter prompt.
     * "ab" becomes "a", then "" with the mode still on.
     */
    private void backspaceQuickFilter() {
        if (quickFilterText.isEmpty()) {
            return;
        }
        applyQuickFilterState(quickFilterText.substring(0, quickFilterText.length() - 1), true);
    }

    private void clearQuickFilter() {
        applyQuickFilterState("", false);
    }

    /**
     * Clears the explicit selection, rebuilds the filtered table and mirrored views, moves the
     * cursor to the initial row of the new list and updates the footer.
     */
    private void applyQuickFilterToLoadedItems() {
        selectionSupport.clearExplicitSelection();
        List<FileItem> visibleItems = quickFilteredItems();
        tableModel.setItems(visibleItems);
        syncItemViewsWithTableOrder();
        int nextRow = rowLookupSupport.initialCursorViewRow(activeItemView());
        moveCurrentRowTo(nextRow);
        scrollToViewRow(nextRow);
        updateQuickFilterLabel(visibleItems);
        refreshSummaryAndRepaintTable();
        revalidate();
        repaint();
    }

    /**
     * Case-insensitive substring match on file names using the root locale, and ".." is dropped
     * whenever text is set. Filter "Re" keeps README.md and core.txt. Empty text returns
     * loadedItems itself, including any ".." row.
     */
    private List<FileItem> quickFilteredItems() {
        if (quickFilterText.isEmpty()) {
            return loadedItems;
        }
        String normalizedFilter = quickFilterText.toLowerCase(java.util.Locale.ROOT);
        List<FileItem> filteredItems = new ArrayList<>();
        for (FileItem item : loadedItems) {
            if (isParentItem(item) || !matchesQuickFilter(item, normalizedFilter)) {
                continue;
            }
            filteredItems.add(item);
        }
        return filteredItems;
    }

    private static boolean isParentItem(FileItem item) {
        return item != null && "..".equals(item.fileName());
    }

    private boolean matchesQuickFilter(FileItem item, String normalizedFilter) {
        // A null file name is treated as empty, so it never matches the non-empty filters that
        // reach this method.
        String fileName = item.fileName() == null ? "" : item.fileName();
        return fileName.toLowerCase(java.util.Locale.ROOT).contains(normalizedFilter);
    }

    private boolean quickFilterActive() {
        return quickFilterModeActive;
    }

    /**
     * While filter mode is on, the filter label replaces the summary. It shows a prompt for empty
     * text, a no-match message, or the text with the match count.
     */
    private void updateQuickFilterLabel(List<FileItem> visibleItems) {
        if (!quickFilterModeActive) {
            quickFilterLabel.setVisible(false);
            quickFilterLabel.setText("");
            summaryLabel.setVisible(true);
            return;
        }
        summaryLabel.setVisible(false);
        quickFilterLabel.setVisible(true);
        if (quickFilterText.isEmpty()) {
            quickFilterLabel.setText(I18n.tr("status.quick_filter_empty"));
            return;
        }
        if (visibleItems.isEmpty()) {
            quickFilterLabel.setText(I18n.tr("status.quick_filter_no_matches", quickFilterText));
            return;
        }
        quickFilterLabel.setText(I18n.tr("status.quick_filter", quickFilterText, visibleItems.size()));
    }

    /**
     * Joins the provider id and display path with a colon: provider id p and path /tmp give
     * "p:/tmp". A null location gives an empty key.
     */
    private String quickFilterLocationKey(PanelLocation location) {
        if (location == null) {
            return "";
        }
        return location.provider().id() + ":" + location.displayPath();
    }

    @SuppressWarnings("unused")
    private void finishRefresh() {
        refreshViewSupport.finishRefresh();
    }

    /**
     * Focus goes to the active view component, and the repaints let focus-dependent highlighting
     * update at once.
     */
    private void requestPanelFocusNow() {
        FocusSupport.requestFocus(defaultFocusOwner());
        activeItemView().repaintView();
        repaint();
    }

    /** Stellt nach der Aktivierung eine gueltige Panel-Auswahl sicher. */
    public void ensureActivePanelSelection() {
        restoreSupport.ensureActivePanelSelection();
    }

    /** Stellt eine gemerkte explizite Auswahl wieder her. */
    public void restoreRememberedSelectionIfPresent() {
        restoreSupport.restoreRememberedSelectionIfPresent();
    }

    /** Stellt eine gemerkte Cursor-Position wieder her. */
    public void restoreRememberedCursorIfPresent() {
        restoreSupport.restoreRememberedCursorIfPresent();
    }

    /**
     * The previous row is read before the move, so both the old and the new row are repainted. The
     * restore support remembers the new row, and listeners are notified.
     */
    private void moveCurrentRowTo(int viewRow) {
        int previousViewRow = currentViewRow();
        cursorModel.moveTo(viewRow);
        restoreSupport.rememberCursorAtViewRow(viewRow);
        repaintViewRow(previousViewRow);
        repaintViewRow(viewRow);
        selectionSupport.notifyStateChanged();
    }

    private void scrollToViewRow(int viewRow) {
        activeItemView().scrollToViewIndex(viewRow);
    }

    private void repaintViewRow(int viewRow) {
        activeItemView().repaintViewIndex(viewRow);
    }

    private boolean rowTargetsParentEntry(int viewRow) {
        return rowLookupSupport.rowTargetsParentEntry(activeItemView(), viewRow);
    }

    private boolean isViewRowExplicitlySelected(int viewRow) {
        return selectionSupport.isViewRowExplicitlySelected(viewRow);
    }

    /** Registers a callback that reacts to panel state changes. */
    public void setStateChangeListener(Runnable stateChangeListener) {
        selectionSupport.setStateChangeListener(stateChangeListener);
    }

    /** Registers a callback for the displayed panel location. */
    public void setDisplayedLocationListener(Consumer<PanelLocation> displayedLocationListener) {
        locationSupport.setDisplayedLocationListener(displayedLocationListener);
    }

    void setPreviousLocationReleaseDeferred(boolean previousLocationReleaseDeferred) {
        locationSupport.setPreviousLocationReleaseDeferred(previousLocationReleaseDeferred);
    }

    /** Verbindet diese Panel-Tabelle mit einer gekoppelten Paneltabelle. */
    public void synchronizeColumnLayoutWith(
            ColumnLayoutModel layoutModel,
            FilePanel targetPanel
    ) {
        // Connects this table and the target panel's table through the shared layout model, then
        // applies the saved layout to this table.
        TableColumnSynchronizer synchronizer = new TableColumnSynchronizer(layoutModel);
        synchronizer.attach(table, targetPanel.table);
        synchronizer.applySavedLayout(table);
    }

    /** Liefert die aktuellen Breiten der Panel-Tabellenspalten. */
    public int[] currentColumnWidths() {
        // Widths come in view order, as the column model reports them.
        int columnCount = table.getColumnModel().getColumnCount();
        int[] widths = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            widths[i] = table.getColumnModel().getColumn(i).getWidth();
        }
        return widths;
    }

    /** Aktualisiert alle sprachabhaengigen Texte im Panel. */
    public void updateTexts() {
        // Texts are rebuilt through callbacks that also redo the column layout. The branch label
        // is re-rendered so its localized parts follow the new language.
        presentationSupport.updateTexts(
                tableRowHeight,
                this::applyVisibleColumnLayout,
                this::installRenderers,
                this::applyFixedColumnWidths
        );
        applyFooterLabelAppearance();
        applyMultiColumnNameAppearance();
        applyBranchStatusLabelAppearance();
        if (currentBranchStatus != null) {
            updateBranchStatus(currentBranchStatus, currentOperationState);
        }
        updateQuickFilterLabel(quickFilteredItems());
        updateStorageInfo(state.currentLocation());
    }

    /** Aktualisiert die Dateisystem-Kapazitaetsanzeige fuer einen geaenderten physischen Root. */
    public void refreshStorageInfo(Set<Path> volumeRoots) {
        // Only local locations on one of the changed roots are updated; isOnAnyVolume makes that
        // decision.
        PanelLocation currentLocation = state.currentLocation();
        if (!isOnAnyVolume(currentLocation, volumeRoots)) {
            return;
        }
        updateStorageInfo(currentLocation);
    }

    /**
     * The footer labels are styled as part of the full chrome update.
     */
    private void applyFooterLabelAppearance() {
        applyPanelChromeAppearance();
    }

    private void applyPanelChromeAppearance() {
        appearanceSupport.applyPanelChromeAppearance(
                topBar,
                pathField,
                locationHistoryButton,
                branchStatusLabel,
                bottomBar,
                summaryLabel,
                quickFilterLabel,
                storageInfoLabel
        );
    }

    private void applyBranchStatusLabelAppearance() {
        // The border color falls back from the component border color to the disabled label color,
        // then to gray. The rounded one-pixel line is padded 1 px vertically and 6 px
        // horizontally.
        Color borderColor = UIManager.getColor("Component.borderColor");
        if (borderColor == null) {
            borderColor = UIManager.getColor("Label.disabledForeground");
        }
        branchStatusLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(borderColor == null ? Color.GRAY : borderColor, 1, true),
                BorderFactory.createEmptyBorder(1, 6, 1, 6)
        ));
    }

    private void updateStorageInfo(PanelLocation currentLocation) {
        storageSpaceSupport.updateStorageSpace(storageInfoLabel, currentLocation);
    }

    /**
     * Prueft, ob ein lokales Panel in einem betroffenen physischen Root liegt.
     * <p>
     * Locations ohne lokalen Pfad liegen in keinem Root.
     */
    private static boolean isOnAnyVolume(
            com.vd.tyrix.vfs.PanelLocation location,
            Set<Path> volumeRoots
    ) {
        // A local path /data/a with roots {/data} returns true, and with roots {/mnt} false. With
        // null or empty roots any local path returns true, and a location without a local path
        // returns false.
        Path localPath = location == null ? null : location.localPath();
        if (localPath == null) {
            return false;
        }
        if (volumeRoots == null || volumeRoots.isEmpty()) {
            // Ohne Root-Information wird eine lokale Anzeige immer aktualisiert.
            return true;
        }
        Path normalizedLocalPath = normalizePath(localPath);
        if (normalizedLocalPath == null) {
            return false;
        }
        for (Path volumeRoot : volumeRoots) {
            Path normalizedRoot = normalizePath(volumeRoot);
            if (normalizedRoot != null && normalizedLocalPath.startsWith(normalizedRoot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the path absolute and normalized, so a relative a/../b becomes b under the working
     * directory. A RuntimeException yields null, which callers treat as no match.
     */
    private static Path normalizePath(Path path) {
        if (path == null) {
            return null;
        }
        try {
            return path.toAbsolutePath().normalize();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Repaints all item views on the event dispatch thread. */
    private void repaintFileTypeIconViews() {
        // Icon callbacks can arrive on loader threads, so the method re-posts itself to the event
        // dispatch thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::repaintFileTypeIconViews);
            return;
        }
        activeItemView().repaintView();
        table.repaint();
        multiColumnNameView.repaintView();
        iconGridItemView.repaintView();
        treeItemView.repaintView();
    }

    /**
     * Switches the scroll pane's viewport and header to the view for the current mode.
     * Multi-column and icon grid first set the hidden table up as a details table, because they
     * copy its sorted rows. The tree sets up its own table with the tree column settings. All
     * other modes use the table directly.
     */
    private void applyVisibleColumnLayout() {
        if (viewMode == FilePanelViewMode.MULTI_COLUMN_NAMES) {
            tableSupport.applyViewMode(
                    table,
                    FilePanelViewMode.DETAILS,
                    gitColumnAvailable,
                    filePanelColumns
            );
            syncItemViewsWithTableOrder();
            activeItemView = multiColumnNameView;
            scrollPane.setViewportView(multiColumnNameView.component());
            // This view has no column header.
            scrollPane.setColumnHeaderView(null);
            applyMultiColumnNameAppearance();
            applyItemViewActivationState();
            return;
        }
        if (viewMode == FilePanelViewMode.ICON_GRID) {
            tableSupport.applyViewMode(
                    table,
                    FilePanelViewMode.DETAILS,
                    gitColumnAvailable,
                    filePanelColumns
            );
            syncItemViewsWithTableOrder();
            activeItemView = iconGridItemView;
            scrollPane.setViewportView(iconGridItemView.component());
            scrollPane.setColumnHeaderView(null);
            applyMultiColumnNameAppearance();
            applyItemViewActivationState();
            return;
        }
        if (viewMode == FilePanelViewMode.TREE) {
            tableSupport.applyViewMode(
                    treeItemView.table(),
                    FilePanelViewMode.DETAILS,
                    gitColumnAvailable,
                    treeFilePanelColumns
            );
            treeItemView.installRenderers();
            syncItemViewsWithTableOrder();
            activeItemView = treeItemView;
            scrollPane.setViewportView(treeItemView.component());
            // The tree shows the header of its own table.
            scrollPane.setColumnHeaderView(treeItemView.table().getTableHeader());
            applyMultiColumnNameAppearance();
            applyItemViewActivationState();
            return;
        }
        // Reached for every mode not matched above, with the table itself shown in that mode.
        activeItemView = tableItemView;
        scrollPane.setViewportView(table);
        scrollPane.setColumnHeaderView(table.getTableHeader());
        tableSupport.applyViewMode(table, viewMode, gitColumnAvailable, filePanelColumns);
        applyItemViewActivationState();
    }

    private FilePanelItemView activeItemView() {
        // A null view falls back to the table view.
        return activeItemView == null ? tableItemView : activeItemView;
    }

    /**
     * Left and right move the cursor only in multi-column, tree and icon-grid modes, and only when
     * the view reports a positive horizontal step.
     */
    private boolean isHorizontalCursorNavigationEnabled() {
        return (viewMode == FilePanelViewMode.MULTI_COLUMN_NAMES
                || viewMode == FilePanelViewMode.TREE
                || viewMode == FilePanelViewMode.ICON_GRID)
                && activeItemView().horizontalStep() > 0;
    }

    private void restoreActiveViewFocusAfterModeChange() {
        if (active) {
            requestPanelFocus();
        }
    }

    /**
     * At most one view is marked active: the displayed one, and only while the panel is active.
     */
    private void applyItemViewActivationState() {
        tableItemView.setActive(active && activeItemView() == tableItemView);
        multiColumnNameView.setActive(active && activeItemView() == multiColumnNameView);
        iconGridItemView.setActive(active && activeItemView() == iconGridItemView);
        treeItemView.setActive(active && activeItemView() == treeItemView);
    }

    /**
     * Multi-column and icon grid copy the table's sorted view order. The tree takes the model
     * order together with the location key.
     */
    private void syncItemViewsWithTableOrder() {
        multiColumnNameView.setVisibleItems(tableItemView.visibleItems());
        iconGridItemView.setVisibleItems(tableItemView.visibleItems(), state.currentLocation());
        treeItemView.setRootItems(tableModel.items(), loadedItemsLocationKey);
    }

    /**
     * The alternative views take the table's colors, and the viewport background follows the
     * active view.
     */
    private void applyMultiColumnNameAppearance() {
        multiColumnNameView.component().setBackground(table.getBackground());
        multiColumnNameView.component().setForeground(table.getForeground());
        iconGridItemView.component().setBackground(table.getBackground());
        iconGridItemView.component().setForeground(table.getForeground());
        treeItemView.component().setBackground(table.getBackground());
        treeItemView.component().setForeground(table.getForeground());
        appearanceSupport.applyCurrentUiColors(treeItemView.table(), scrollPane);
        scrollPane.getViewport().setBackground(activeItemView().component().getBackground());
    }

    /**
     * Both the detail table and the tree table get fixed column widths for the current path.
     */
    private void applyFixedColumnWidths() {
        columnSizingSupport.applyFixedColumnWidths(table, state.currentPath());
        columnSizingSupport.applyFixedColumnWidths(treeItemView.table(), state.currentPath());
    }

    /**
     * The summary counts the active view's visible rows and the selected stable keys.
     */
    private void refreshSummary() {
        summarySupport.updateSummary(
                summaryLabel,
                activeItemView().visibleItems(),
                selectionSupport.selectedStableKeys()
        );
    }

    /**
     * Repaints the table and the active view, so the table is repainted even when another view is
     * shown.
     */
    private void refreshSummaryAndRepaintTable() {
        refreshSummary();
        table.repaint();
        activeItemView().repaintView();
    }

    /**
     * Forwards to the external listener when one is set, otherwise refreshes this panel directly.
     */
    private void handleWatchedPathChanged(Path path) {
        Consumer<Path> listener = watchedPathChangeListener;
        if (listener == null) {
            refreshIfWatchedPathChanged(path);
            return;
        }
        listener.accept(path);
    }

    /**
     * Same dispatch for virtual locations.
     */
    private void handleVirtualLocationChanged(PanelLocation location) {
        Consumer<PanelLocation> listener = virtualLocationChangeListener;
        if (listener == null) {
            refreshIfVirtualLocationChanged(location);
            return;
        }
        listener.accept(location);
    }

    /** Returns the display path of the current location, or an empty string without location. */
    private String currentDisplayPath() {
        PanelLocation currentLocation = state.currentLocation();
        return currentLocation == null ? "" : currentLocation.displayPath();
    }
}
