/*
 * Builds the main window's Swing chrome: a menu bar (delegated to AppMenus), a toolbar assembled
 * from ToolbarSettings layout items plus fixed trailing buttons, an optional header wrapping that
 * toolbar, and a horizontal split pane holding the two panel hosts. compose runs these builders
 * and bundles the results in a Composition. Toolbar buttons reach the active panel or host through
 * suppliers at click and paint time instead of capturing them. The split pane gets a one-time
 * proportional divider placement from the saved ratio, saving of later divider moves to
 * WindowPreferences, and a double-click reset to the middle, each tracked in split pane client
 * properties so repeated installs add no duplicate listeners.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.app.actions.AppActions;
import com.vd.tyrix.app.actions.AppMenus;
import com.vd.tyrix.app.activity.ActivityCenterController;
import com.vd.tyrix.app.toolbar.CommandIconRegistry;
import com.vd.tyrix.app.toolbar.ToolbarCommand;
import com.vd.tyrix.app.toolbar.ToolbarCommandCatalog;
import com.vd.tyrix.app.toolbar.ToolbarLayoutItem;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.FilePanelColumnSettings;
import com.vd.tyrix.settings.model.FilePanelDividerColors;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.settings.model.ToolbarSettings;
import com.vd.tyrix.settings.storage.WindowPreferences;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.FilePanelSplitPaneStyle;
import com.vd.tyrix.ui.view.FilePanelViewMode;
import com.vd.tyrix.ui.view.PanelHost;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Holds no instance fields; all per-pane state lives in the split pane's client properties.
 */
final class MainWindowUiComposer {
    /**
     * Client property keys under which a split pane stores its own divider listeners, the divider
     * currently carrying the reset listener, and the initial placement done flag; checking them
     * lets each install method run more than once without stacking listeners.
     */
    private static final String DIVIDER_RESET_MOUSE_LISTENER_KEY = "tyrix.dividerResetMouseListener";
    private static final String DIVIDER_RESET_UI_LISTENER_KEY = "tyrix.dividerResetUiListener";
    private static final String DIVIDER_RESET_ATTACHED_DIVIDER_KEY = "tyrix.dividerResetAttachedDivider";
    private static final String DIVIDER_INITIAL_CENTER_LISTENER_KEY = "tyrix.dividerInitialCenterListener";
    private static final String DIVIDER_INITIAL_CENTER_DONE_KEY = "tyrix.dividerInitialCenterDone";
    private static final String DIVIDER_PERSISTENCE_LISTENER_KEY = "tyrix.dividerPersistenceListener";
    /**
     * Equal preferred, minimum and maximum sizes keep JToolBar's box layout from stretching
     * buttons or separators; the 34-pixel button height is also handed to the activity center and
     * returned to callers.
     */
    private static final Dimension TOOLBAR_BUTTON_SIZE = new Dimension(36, 34);
    private static final Dimension TOOLBAR_SEPARATOR_SIZE = new Dimension(18, 24);

    Composition compose(
            JFrame frame,
            PanelHost leftHost,
            PanelHost rightHost,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<PanelHost> activeHostSupplier,
            AppActions appActions,
            List<Action> externalOperationActions,
            List<Action> recipeActions,
            ShortcutSettings shortcutSettings,
            boolean showHiddenFiles,
            Consumer<Boolean> hiddenFilesToggleHandler,
            FilePanelColumnSettings filePanelColumns,
            FilePanelColumnSettings treeFilePanelColumns,
            FilePanelDividerColors filePanelDividerColors,
            boolean gitOverlayEnabled,
            BiConsumer<FilePanelViewMode, FilePanelColumnSettings> filePanelColumnToggleHandler,
            boolean useNativeMacMenuBar,
            AppMenus.MenuContext menuContext,
            boolean useUnifiedMacWindowChrome,
            boolean showToolbar,
            ToolbarSettings toolbarSettings,
            JButton backgroundOperationsButton,
            ActivityCenterController activityCenterController
    ) {
        // The toolbar is built before the top chrome because the chrome wraps that same toolbar
        // instance; Composition then exposes it both inside topChrome and on its own.
        JMenuBar menuBar = createMenuBar(frame, activePanelSupplier, appActions, externalOperationActions, recipeActions, shortcutSettings, showHiddenFiles, hiddenFilesToggleHandler, filePanelColumns, treeFilePanelColumns, gitOverlayEnabled, filePanelColumnToggleHandler, useNativeMacMenuBar, menuContext);
        ToolBarBuild toolBarBuild = createToolBar(appActions, activePanelSupplier, activeHostSupplier, backgroundOperationsButton, activityCenterController, menuContext, showToolbar, toolbarSettings);
        JPanel content = createContent(leftHost, rightHost, filePanelDividerColors);
        JComponent topChrome = createTopChrome(frame, toolBarBuild.toolBar(), useUnifiedMacWindowChrome);

        return new Composition(menuBar, topChrome, toolBarBuild.toolBar(), content, toolBarBuild.buttonHeight());
    }

    JMenuBar createMenuBar(
            JFrame frame,
            Supplier<FilePanel> activePanelSupplier,
            AppActions appActions,
            List<Action> externalOperationActions,
            List<Action> recipeActions,
            ShortcutSettings shortcutSettings,
            boolean showHiddenFiles,
            Consumer<Boolean> hiddenFilesToggleHandler,
            FilePanelColumnSettings filePanelColumns,
            FilePanelColumnSettings treeFilePanelColumns,
            boolean gitOverlayEnabled,
            BiConsumer<FilePanelViewMode, FilePanelColumnSettings> filePanelColumnToggleHandler,
            boolean useNativeMacMenuBar,
            AppMenus.MenuContext menuContext
    ) {
        return AppMenus.createMenuBar(frame, activePanelSupplier, appActions, externalOperationActions, recipeActions, shortcutSettings, showHiddenFiles, hiddenFilesToggleHandler, filePanelColumns, treeFilePanelColumns, gitOverlayEnabled, filePanelColumnToggleHandler, useNativeMacMenuBar, menuContext);
    }

    JPanel createContent(PanelHost leftHost, PanelHost rightHost) {
        // Convenience overload using the dark default divider colors.
        return createContent(leftHost, rightHost, FilePanelDividerColors.darkDefaults());
    }

    JPanel createContent(PanelHost leftHost, PanelHost rightHost, FilePanelDividerColors filePanelDividerColors) {
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftHost, rightHost);
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        FilePanelSplitPaneStyle.apply(splitPane, filePanelDividerColors);
        // This even weight is replaced right away by installInitialDividerPlacement, which sets
        // the weight to the saved or sanitized ratio.
        splitPane.setResizeWeight(0.5);
        // Placement is installed before persistence, so a placement done immediately here is not
        // written back; a placement triggered later by a resize fires a divider location change
        // that the persistence listener then saves.
        installInitialDividerPlacement(splitPane);
        installDividerPersistence(splitPane);
        installDividerResetSupport(splitPane);

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder());
        content.add(splitPane, BorderLayout.CENTER);
        return content;
    }

    ToolBarBuild createToolBar(
            AppActions appActions,
            JButton backgroundOperationsButton,
            ActivityCenterController activityCenterController
    ) {
        // Defaults to the files context.
        return createToolBar(appActions, backgroundOperationsButton, activityCenterController, AppMenus.MenuContext.FILES);
    }

    ToolBarBuild createToolBar(
            AppActions appActions,
            JButton backgroundOperationsButton,
            ActivityCenterController activityCenterController,
            AppMenus.MenuContext menuContext
    ) {
        // Null-returning suppliers leave the history, up and home buttons permanently disabled and
        // their actions no-ops; the toolbar is shown and uses default settings.
        return createToolBar(appActions, () -> null, () -> null, backgroundOperationsButton, activityCenterController, menuContext, true, ToolbarSettings.defaults());
    }

    ToolBarBuild createToolBar(
            AppActions appActions,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<PanelHost> activeHostSupplier,
            JButton backgroundOperationsButton,
            ActivityCenterController activityCenterController,
            AppMenus.MenuContext menuContext,
            boolean showToolbar
    ) {
        return createToolBar(appActions, activePanelSupplier, activeHostSupplier, backgroundOperationsButton, activityCenterController, menuContext, showToolbar, ToolbarSettings.defaults());
    }

    ToolBarBuild createToolBar(
            AppActions appActions,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<PanelHost> activeHostSupplier,
            JButton backgroundOperationsButton,
            ActivityCenterController activityCenterController,
            AppMenus.MenuContext menuContext,
            boolean showToolbar,
            ToolbarSettings toolbarSettings
    ) {
        // Not floatable and not focusable, so the bar cannot be dragged off and never takes
        // keyboard focus itself.
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.setRollover(true);
        bar.setFocusable(false);
        bar.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
        // A hidden toolbar is still fully built, so making it visible later needs no rebuild.
        bar.setVisible(showToolbar);

        // A null settings object falls back to defaults; the layout items are chosen per menu
        // context.
        ToolbarSettings effectiveToolbarSettings = toolbarSettings == null ? ToolbarSettings.defaults() : toolbarSettings;

        // Each item becomes a separator, an expanding glue, or a command button; for example a
        // layout of back, forward, SEPARATOR, up yields two history buttons, a drawn divider line
        // and an up button.
        for (ToolbarLayoutItem item : effectiveToolbarSettings.layoutItems(menuContext)) {
            if (item.type() == ToolbarLayoutItem.Type.SEPARATOR) {
                addToolBarSeparator(bar);
                continue;
            }
            if (item.type() == ToolbarLayoutItem.Type.GLUE) {
                bar.add(Box.createHorizontalGlue());
                continue;
            }
            // A command item resolves to an Action, an optional live enabled check and the
            // active-workspace marker; an unknown command key throws in actionFor and aborts the
            // whole build.
            ToolbarCommand command = item.command();
            bar.add(createToolBarButton(
                    actionFor(command, appActions, activePanelSupplier, activeHostSupplier),
                    enabledSupplierFor(command, activePanelSupplier, activeHostSupplier),
                    isActiveWorkspaceCommand(command, menuContext)
            ));
        }

        // This glue pushes everything after it (the settings button, workspace buttons and
        // background operations) to the right edge.
        bar.add(Box.createHorizontalGlue());

        if (effectiveToolbarSettings.showSettingsButton()) {
            addToolBarSeparator(bar);
            ToolbarCommand command = ToolbarCommandCatalog.settingsCommand();
            bar.add(createToolBarButton(
                    actionFor(command, appActions, activePanelSupplier, activeHostSupplier),
                    enabledSupplierFor(command, activePanelSupplier, activeHostSupplier),
                    isActiveWorkspaceCommand(command, menuContext)
            ));
        }
        // The workspace switch buttons are always added, whatever the layout settings say.
        addToolBarSeparator(bar);
        for (ToolbarCommand command : ToolbarCommandCatalog.fixedWorkspaceCommands()) {
            bar.add(createToolBarButton(
                    actionFor(command, appActions, activePanelSupplier, activeHostSupplier),
                    enabledSupplierFor(command, activePanelSupplier, activeHostSupplier),
                    isActiveWorkspaceCommand(command, menuContext)
            ));
        }

        addToolBarSeparator(bar);
        // The height passed to the activity center and returned is the fixed 34-pixel button
        // height, not a measured one.
        int toolbarButtonHeight = TOOLBAR_BUTTON_SIZE.height;
        bar.add(backgroundOperationsButton);
        // A 5-pixel strut leaves a gap after the background operations button before attachToolbar
        // runs.
        bar.add(Box.createHorizontalStrut(5));
        activityCenterController.attachToolbar(bar, toolbarButtonHeight);
        return new ToolBarBuild(bar, toolbarButtonHeight);
    }

    /**
     * Four navigation commands are built locally as actions that look up the active host or panel
     * at click time, so they act on whichever side is active then; every other key must exist in
     * AppActions.
     */
    private static Action actionFor(
            ToolbarCommand command,
            AppActions appActions,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<PanelHost> activeHostSupplier
    ) {
        return switch (command.commandKey()) {
            case "historyBack" -> localAction("historyBack", "toolbar.history_back", () -> {
                // A null supplier or no active host makes the action do nothing; the action
                // rechecks canNavigateBack itself rather than relying on the button being
                // disabled.
                PanelHost activeHost = activeHostSupplier == null ? null : activeHostSupplier.get();
                if (activeHost != null && activeHost.canNavigateBack()) {
                    activeHost.navigateBack();
                }
            });
            case "historyForward" -> localAction("historyForward", "toolbar.history_forward", () -> {
                PanelHost activeHost = activeHostSupplier == null ? null : activeHostSupplier.get();
                if (activeHost != null && activeHost.canNavigateForward()) {
                    activeHost.navigateForward();
                }
            });
            case "up" -> localAction("up", "toolbar.up", () -> {
                FilePanel activePanel = activePanelSupplier == null ? null : activePanelSupplier.get();
                if (activePanel != null) {
                    activePanel.navigateUp();
                }
            });
            case "home" -> localAction("home", "menu.place_home", () -> {
                FilePanel activePanel = activePanelSupplier == null ? null : activePanelSupplier.get();
                if (activePanel != null) {
                    // Falls back to "." when user.home is unset, which toAbsolutePath resolves
                    // against the working directory; normalize removes redundant segments.
                    activePanel.navigateTo(Path.of(System.getProperty("user.home", ".")).toAbsolutePath().normalize());
                }
            });
            default -> {
                // A null lookup means the layout names a command with no AppActions entry; failing
                // here surfaces it while the window is being constructed.
                Action appAction = appActions.actionByCommandKey(command.commandKey());
                if (appAction == null) {
                    throw new IllegalStateException("Missing toolbar action: " + command.commandKey());
                }
                yield appAction;
            }
        };
    }

    /**
     * Only the four locally built commands get a supplier; the others return null, so their
     * buttons keep the enabled state Swing copies from and tracks on the Action itself.
     */
    private static BooleanSupplier enabledSupplierFor(
            ToolbarCommand command,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<PanelHost> activeHostSupplier
    ) {
        return switch (command.commandKey()) {
            case "historyBack" -> () -> {
                PanelHost activeHost = activeHostSupplier == null ? null : activeHostSupplier.get();
                return activeHost != null && activeHost.canNavigateBack();
            };
            case "historyForward" -> () -> {
                PanelHost activeHost = activeHostSupplier == null ? null : activeHostSupplier.get();
                return activeHost != null && activeHost.canNavigateForward();
            };
            // Up and home are enabled whenever any panel is active; whether the panel can actually
            // go up is not checked here.
            case "up", "home" -> () -> activePanelSupplier != null && activePanelSupplier.get() != null;
            default -> null;
        };
    }

    /**
     * Marks the workspace button matching the current context; for example in the EDITOR context
     * only showEditorWindow is true, which ToolBarButton draws as an underline.
     */
    private static boolean isActiveWorkspaceCommand(ToolbarCommand command, AppMenus.MenuContext menuContext) {
        return switch (command.commandKey()) {
            case "showFilesWorkspace" -> menuContext == AppMenus.MenuContext.FILES;
            case "showEditorWindow" -> menuContext == AppMenus.MenuContext.EDITOR;
            case "showTerminalWindow" -> menuContext == AppMenus.MenuContext.TERMINAL;
            default -> false;
        };
    }

    /**
     * Without unified chrome the toolbar itself is the top component; with it, a window header
     * sits above the toolbar in a border layout panel.
     */
    JComponent createTopChrome(JFrame frame, JToolBar toolBar, boolean useUnifiedMacWindowChrome) {
        if (!useUnifiedMacWindowChrome) {
            return toolBar;
        }

        JPanel topChrome = new JPanel(new BorderLayout());
        topChrome.add(MacOsWindowChromeSupport.createWindowHeader(frame, true), BorderLayout.NORTH);
        topChrome.add(toolBar, BorderLayout.CENTER);
        return topChrome;
    }

    private JButton createToolBarButton(Action action) {
        return createToolBarButton(action, null, false);
    }

    private JButton createToolBarButton(Action action, BooleanSupplier enabledSupplier) {
        return createToolBarButton(action, enabledSupplier, false);
    }

    private JButton createToolBarButton(Action action, boolean active) {
        return createToolBarButton(action, null, active);
    }

    /**
     * Builds an icon-only fixed-size button: the text the Action set is cleared, and the icon
     * comes from CommandIconRegistry for the action.
     */
    private JButton createToolBarButton(Action action, BooleanSupplier enabledSupplier, boolean active) {
        JButton button = new ToolBarButton(action, enabledSupplier);
        button.setFocusable(false);
        button.setText(null);
        button.setIcon(CommandIconRegistry.iconForAction(action));
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.CENTER);
        button.setPreferredSize(TOOLBAR_BUTTON_SIZE);
        button.setMinimumSize(TOOLBAR_BUTTON_SIZE);
        button.setMaximumSize(TOOLBAR_BUTTON_SIZE);
        button.setMargin(new Insets(0, 0, 0, 0));
        // A look-and-feel hint for toolbar button styling; the active flag is read back in
        // ToolBarButton.paintComponent.
        button.putClientProperty("JButton.buttonType", "toolBarButton");
        button.putClientProperty("tyrix.toolbar.active", active);

        // Tooltip and accessible name come from the action's short description only when it is a
        // non-blank string; otherwise the icon-only button gets neither.
        Object tooltip = action.getValue(Action.SHORT_DESCRIPTION);
        if (tooltip instanceof String text && !text.isBlank()) {
            button.setToolTipText(text);
            button.getAccessibleContext().setAccessibleName(text);
        }
        return button;
    }

    private static void addToolBarSeparator(JToolBar bar) {
        bar.add(new ToolBarSeparator());
    }

    /**
     * The visible name and the tooltip are both the translated text, and ACTION_COMMAND_KEY
     * carries the command key, for example "up" with the text key toolbar.up.
     */
    private static Action localAction(String commandKey, String textKey, Runnable runnable) {
        AbstractAction action = new AbstractAction(I18n.tr(textKey)) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // A null runnable makes the action a no-op.
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
        action.putValue(Action.ACTION_COMMAND_KEY, commandKey);
        action.putValue(Action.SHORT_DESCRIPTION, I18n.tr(textKey));
        return action;
    }

    /**
     * A button whose enabled state can be pulled from a supplier instead of pushed by an Action;
     * the supplier is polled before every paint and every doClick, so the state follows the active
     * host whenever the button repaints.
     */
    private static final class ToolBarButton extends JButton {
        private final BooleanSupplier enabledSupplier;

        private ToolBarButton(Action action, BooleanSupplier enabledSupplier) {
            super(action);
            this.enabledSupplier = enabledSupplier;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Syncing before painting makes the drawn state match the supplier; setEnabled is
            // called only on a change, so ordinary paints leave the state alone.
            syncEnabledState();
            super.paintComponent(graphics);
            if (Boolean.TRUE.equals(getClientProperty("tyrix.toolbar.active"))) {
                Graphics2D g = (Graphics2D) graphics.create();
                try {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setColor(CommandIconRegistry.toolbarSelectedIconColor());
                    // Active marker: a 2-pixel bar 5 pixels above the bottom, inset 8 pixels on
                    // each side; on the 36x34 button it spans x 8 to 28 at y 29, and Math.max
                    // keeps the width non-negative for buttons narrower than 16.
                    g.fillRoundRect(8, getHeight() - 5, Math.max(0, getWidth() - 16), 2, 2, 2);
                } finally {
                    g.dispose();
                }
            }
        }

        @Override
        public void doClick(int pressTime) {
            // Programmatic clicks recheck the supplier first, so a click on a button whose host
            // can no longer navigate is dropped even if the button has not repainted since.
            syncEnabledState();
            if (isEnabled()) {
                super.doClick(pressTime);
            }
        }

        private void syncEnabledState() {
            // Without a supplier the button leaves its enabled state to its Action.
            if (enabledSupplier == null) {
                return;
            }
            boolean nextEnabled = enabledSupplier.getAsBoolean();
            if (isEnabled() != nextEnabled) {
                setEnabled(nextEnabled);
            }
        }
    }

    /**
     * A fixed-size, transparent 18x24 component that draws a centered vertical line in the theme's
     * separator color.
     */
    private static final class ToolBarSeparator extends JComponent {
        private ToolBarSeparator() {
            setPreferredSize(TOOLBAR_SEPARATOR_SIZE);
            setMinimumSize(TOOLBAR_SEPARATOR_SIZE);
            setMaximumSize(TOOLBAR_SEPARATOR_SIZE);
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setColor(separatorColor());
                int x = getWidth() / 2;
                // The line is up to 18 pixels tall and centered, but at least 5 pixels from each
                // edge; at a height of 24, top is max(5, 3) = 5 and bottom is min(19, 23) = 19.
                int top = Math.max(5, (getHeight() - 18) / 2);
                int bottom = Math.min(getHeight() - 5, top + 18);
                g.drawLine(x, top, x, bottom);
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * Tries the look and feel's separator color, then its component border color, and falls back
     * to a light gray when neither key is defined.
     */
    private static Color separatorColor() {
        Color color = UIManager.getColor("Separator.foreground");
        if (color != null) {
            return color;
        }
        color = UIManager.getColor("Component.borderColor");
        if (color != null) {
            return color;
        }
        return new Color(0xC8, 0xC8, 0xC8);
    }

    /**
     * Enables double-click reset on the divider; the mouse adapter is shared through a client
     * property so repeated calls reuse it, and the UI property listener is registered only once
     * per pane.
     */
    static void installDividerResetSupport(JSplitPane splitPane) {
        MouseAdapter dividerResetListener = dividerResetListener(splitPane);

        if (splitPane.getClientProperty(DIVIDER_RESET_UI_LISTENER_KEY) == null) {
            // A UI change replaces the divider, so the listener has to be moved to the new one.
            PropertyChangeListener uiListener = event -> attachDividerResetListener(splitPane, dividerResetListener);
            splitPane.addPropertyChangeListener("UI", uiListener);
            splitPane.putClientProperty(DIVIDER_RESET_UI_LISTENER_KEY, uiListener);
        }

        // Attaches at once for the current UI; later UI swaps go through the listener above.
        attachDividerResetListener(splitPane, dividerResetListener);
    }

    /**
     * Same as placement with an exact 0.5 ratio, ignoring any saved ratio.
     */
    static void installInitialDividerCentering(JSplitPane splitPane) {
        installInitialDividerPlacement(splitPane, 0.5);
    }

    static void installInitialDividerPlacement(JSplitPane splitPane) {
        // Uses the saved main divider ratio when one exists, otherwise the middle; an invalid
        // saved value becomes 0.5 in sanitizeDividerRatio.
        installInitialDividerPlacement(
                splitPane,
                WindowPreferences.hasMainDividerRatio() ? WindowPreferences.getMainDividerRatio() : 0.5
        );
    }

    private static void installInitialDividerPlacement(JSplitPane splitPane, double dividerRatio) {
        // Placement happens once per split pane: after it is done, or while a listener is already
        // waiting for a size, later calls are ignored, including ones with a different ratio.
        if (Boolean.TRUE.equals(splitPane.getClientProperty(DIVIDER_INITIAL_CENTER_DONE_KEY))) {
            return;
        }
        if (splitPane.getClientProperty(DIVIDER_INITIAL_CENTER_LISTENER_KEY) != null) {
            return;
        }

        double sanitizedRatio = sanitizeDividerRatio(dividerRatio);
        // The resize weight is set to the same ratio so that window growth keeps that proportion,
        // both before and after the first placement.
        splitPane.setResizeWeight(sanitizedRatio);

        // Proportional placement only works once the split pane has a real size.
        ComponentAdapter listener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                placeDividerOnce(splitPane, this, sanitizedRatio);
            }
        };
        splitPane.addComponentListener(listener);
        splitPane.putClientProperty(DIVIDER_INITIAL_CENTER_LISTENER_KEY, listener);
        // Tries at once in case the pane is already laid out; otherwise the first resize to a
        // nonzero size performs the placement.
        placeDividerOnce(splitPane, listener, sanitizedRatio);
    }

    /**
     * Returns the adapter already stored on the pane, or creates and stores one that moves the
     * divider to the middle on a left double-click; when persistence is installed, that move also
     * saves 0.5.
     */
    private static MouseAdapter dividerResetListener(JSplitPane splitPane) {
        Object existing = splitPane.getClientProperty(DIVIDER_RESET_MOUSE_LISTENER_KEY);
        if (existing instanceof MouseAdapter adapter) {
            return adapter;
        }

        MouseAdapter adapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    splitPane.setDividerLocation(0.5);
                }
            }
        };
        splitPane.putClientProperty(DIVIDER_RESET_MOUSE_LISTENER_KEY, adapter);
        return adapter;
    }

    private static void attachDividerResetListener(JSplitPane splitPane, MouseAdapter dividerResetListener) {
        // The recorded divider may belong to a replaced UI, so the listener is detached from it
        // first.
        Component previousDivider = (Component) splitPane.getClientProperty(DIVIDER_RESET_ATTACHED_DIVIDER_KEY);
        if (previousDivider != null) {
            previousDivider.removeMouseListener(dividerResetListener);
        }

        Component divider = currentDivider(splitPane);
        if (divider != null) {
            // Removing before adding keeps exactly one registration when the divider did not
            // change.
            divider.removeMouseListener(dividerResetListener);
            divider.addMouseListener(dividerResetListener);
        }

        // May store null when the UI has no basic divider; the next attach then has nothing old to
        // detach.
        splitPane.putClientProperty(DIVIDER_RESET_ATTACHED_DIVIDER_KEY, divider);
    }

    /**
     * Saves the divider ratio on every divider location change; the client property guard means
     * only one listener is ever added.
     */
    static void installDividerPersistence(JSplitPane splitPane) {
        if (splitPane.getClientProperty(DIVIDER_PERSISTENCE_LISTENER_KEY) != null) {
            return;
        }

        PropertyChangeListener listener = event -> persistDividerRatio(splitPane);
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, listener);
        splitPane.putClientProperty(DIVIDER_PERSISTENCE_LISTENER_KEY, listener);
    }

    /**
     * Only basic split pane UIs expose a divider component here; other UIs yield null and get no
     * reset listener.
     */
    private static BasicSplitPaneDivider currentDivider(JSplitPane splitPane) {
        return splitPane.getUI() instanceof BasicSplitPaneUI splitPaneUi
                ? splitPaneUi.getDivider()
                : null;
    }

    /**
     * Zero width or height means the pane is not laid out and a proportional location would be
     * meaningless, so the listener stays registered for the next resize; once placed, the done
     * flag is set and the listener removed, so later resizes never move the divider back.
     */
    private static void placeDividerOnce(JSplitPane splitPane, ComponentAdapter listener, double dividerRatio) {
        if (splitPane.getWidth() <= 0 || splitPane.getHeight() <= 0) {
            return;
        }

        splitPane.setDividerLocation(sanitizeDividerRatio(dividerRatio));
        splitPane.putClientProperty(DIVIDER_INITIAL_CENTER_DONE_KEY, Boolean.TRUE);
        if (listener != null) {
            splitPane.removeComponentListener(listener);
        }
        splitPane.putClientProperty(DIVIDER_INITIAL_CENTER_LISTENER_KEY, null);
    }

    /**
     * Invalid ratios, such as -1 before layout or a divider dragged fully to one edge, are neither
     * saved nor applied as the resize weight.
     */
    private static void persistDividerRatio(JSplitPane splitPane) {
        double ratio = dividerRatio(splitPane);
        if (!validDividerRatio(ratio)) {
            return;
        }

        // Matching the resize weight to the current ratio makes window resizes keep the user's
        // proportion instead of splitting extra space evenly.
        splitPane.setResizeWeight(ratio);
        WindowPreferences.setMainDividerRatio(ratio);
    }

    /**
     * Ratio of the divider location to the width left after the divider; for example width 1006,
     * divider size 6 and location 400 give 400 / 1000 = 0.4, while no width or an unset negative
     * location yields -1.0.
     */
    private static double dividerRatio(JSplitPane splitPane) {
        int availableWidth = splitPane.getWidth() - splitPane.getDividerSize();
        int location = splitPane.getDividerLocation();
        if (availableWidth <= 0 || location < 0) {
            return -1.0;
        }
        return (double) location / (double) availableWidth;
    }

    /**
     * Replaces any invalid ratio with 0.5; for example 1.2 or NaN becomes 0.5, while 0.3 is kept.
     */
    private static double sanitizeDividerRatio(double ratio) {
        return validDividerRatio(ratio) ? ratio : 0.5;
    }

    /**
     * Bounds are exclusive: 0.0 and 1.0, a fully collapsed side, count as invalid, as do NaN and
     * infinities.
     */
    private static boolean validDividerRatio(double ratio) {
        return Double.isFinite(ratio) && ratio > 0.0 && ratio < 1.0;
    }

    /**
     * Result of compose; topChrome is either the toolbar itself or a panel containing it, and
     * toolbarButtonHeight is the fixed button height.
     */
    record Composition(
            JMenuBar menuBar,
            JComponent topChrome,
            JToolBar toolBar,
            JPanel content,
            int toolbarButtonHeight
    ) {
    }

    /**
     * The toolbar plus the fixed button height that was given to the activity center.
     */
    record ToolBarBuild(JToolBar toolBar, int buttonHeight) {
    }
}
