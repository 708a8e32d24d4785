/*
 * Resolves toolbar command icons and paints them in colors that follow the component's state. A
 * command key is read directly or from an Action's ACTION_COMMAND_KEY and looked up in
 * ToolbarCommandCatalog to get a CommandIconId. icon() then returns an SVG-backed icon when the id
 * has a classpath resource in SVG_RESOURCES, and a hand-drawn vector icon otherwise. Missing input
 * at any step is logged through DiagnosticsLog and replaced by the FALLBACK id instead of failing.
 * Both icon kinds compute their color through iconColor each time they paint, so enabled, disabled
 * and active-button states apply on every repaint without recreating the icon.
 */
package com.vd.tyrix.app.toolbar;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.diagnostics.DiagnosticsLog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

public final class CommandIconRegistry {
    /**
     * Client property checked on a JComponent; only a value equal to Boolean.TRUE switches the
     * icon to the selected-toolbar color, and any other value or absence keeps the normal
     * foreground.
     */
    public static final String ACTIVE_TOOLBAR_BUTTON_KEY = "tyrix.toolbar.active";

    /**
     * Edge length in pixels shared by both icon kinds: the SVG icons are loaded at SIZE x SIZE and
     * the drawn icons report SIZE for width and height, with all their coordinates inside that
     * square.
     */
    private static final int SIZE = 18;
    /**
     * Line width of the drawn icons, used with round caps and joins so short segments and single
     * points render as soft strokes.
     */
    private static final float STROKE_WIDTH = 1.45f;
    /**
     * Share of the foreground in the disabled color; the remaining 0.68 comes from the background,
     * which pulls disabled icons toward the surface behind them.
     */
    private static final float DISABLED_FOREGROUND_WEIGHT = 0.32f;
    /**
     * Extra fade applied after blending, multiplying the alpha; a fully opaque color ends at alpha
     * 209.
     */
    private static final float DISABLED_ALPHA_FACTOR = 0.82f;
    private static final CommandIconId FALLBACK_ICON_ID = CommandIconId.FALLBACK;
    /**
     * SVG resource paths are resolved through this class's loader, so they are classpath
     * resources.
     */
    private static final ClassLoader ICON_CLASS_LOADER = CommandIconRegistry.class.getClassLoader();
    /**
     * Built once at class load; ids absent from this map are painted by CommandIcon instead.
     */
    private static final Map<CommandIconId, String> SVG_RESOURCES = svgResources();

    /**
     * Static-only helper; no instances.
     */
    private CommandIconRegistry() {
    }

    /**
     * Each call builds a new icon object; a null id is logged and still yields a drawable icon, so
     * callers never receive null.
     */
    public static Icon icon(CommandIconId iconId) {
        if (iconId == null) {
            DiagnosticsLog.warn("toolbar.icon_missing", Map.of());
            return new CommandIcon(FALLBACK_ICON_ID);
        }
        // Ids with an SVG resource take priority over the hand-drawn shapes, even where a drawing
        // exists for the same id.
        String svgResource = SVG_RESOURCES.get(iconId);
        if (svgResource != null) {
            // Constructing the SVG icon is where a missing resource is detected and logged.
            return new SvgCommandIcon(svgResource);
        }
        return new CommandIcon(iconId);
    }

    /**
     * Combines the action-to-id lookup with icon(), so any failure along the way ends at the
     * fallback icon.
     */
    public static Icon iconForAction(Action action) {
        return icon(iconIdForAction(action));
    }

    /**
     * Returns FALLBACK_ICON_ID instead of null for a null action, a missing command key or a key
     * unknown to the catalog, each case logging its own event.
     */
    public static CommandIconId iconIdForAction(Action action) {
        if (action == null) {
            DiagnosticsLog.warn("toolbar.action_missing", Map.of());
            return FALLBACK_ICON_ID;
        }
        // Only a String value counts; a missing value or one of another type goes to the
        // command_key_missing warning below.
        Object command = action.getValue(Action.ACTION_COMMAND_KEY);
        if (command instanceof String commandKey) {
            return iconIdForCommandKey(commandKey);
        }
        DiagnosticsLog.warn("toolbar.command_key_missing", Map.of());
        return FALLBACK_ICON_ID;
    }

    /**
     * Blank keys are treated like null so whitespace-only command strings do not reach the
     * catalog.
     */
    public static CommandIconId iconIdForCommandKey(String commandKey) {
        if (commandKey == null || commandKey.isBlank()) {
            DiagnosticsLog.warn("toolbar.command_key_missing", Map.of());
            return FALLBACK_ICON_ID;
        }
        // An unknown key is logged with the key itself, which tells an unregistered command apart
        // from a missing key.
        ToolbarCommand command = ToolbarCommandCatalog.command(commandKey);
        if (command == null) {
            DiagnosticsLog.warn("toolbar.icon_missing", Map.of("commandKey", commandKey));
            return FALLBACK_ICON_ID;
        }
        return command.iconId();
    }

    /**
     * Exposes the catalog's key-to-id mapping unchanged for callers that list or check all
     * commands.
     */
    public static Map<String, CommandIconId> commandIconCatalog() {
        return ToolbarCommandCatalog.commandIconsByKey();
    }

    /**
     * Public so callers can match other selected-state visuals to the color used by active toolbar
     * buttons.
     */
    public static Color toolbarSelectedIconColor() {
        return UiStateColors.toolbarSelectedIcon();
    }

    /**
     * A null component is treated as enabled, so painting without a component uses the enabled
     * color path.
     */
    private static Color iconColor(Component component) {
        if (component == null || component.isEnabled()) {
            return enabledIconColor(component);
        }
        return disabledIconColor(component);
    }

    /**
     * Priority: selected color for an active button, otherwise the look-and-feel
     * Button.foreground, and only when that is null the component's own foreground or DARK_GRAY
     * without a component.
     */
    private static Color enabledIconColor(Component component) {
        Color color = UIManager.getColor("Button.foreground");
        // Marks the button as active; overrides Button.foreground even when the latter is set.
        if (component instanceof JComponent jComponent
                && Boolean.TRUE.equals(jComponent.getClientProperty(ACTIVE_TOOLBAR_BUTTON_KEY))) {
            color = toolbarSelectedIconColor();
        }
        // If the selected color is null, the fallback below is the component foreground, not
        // Button.foreground.
        if (color != null) {
            return color;
        }
        // Reached only when neither UIManager color nor selected color exists; a component whose
        // foreground is null still yields null here.
        return component == null ? Color.DARK_GRAY : component.getForeground();
    }

    /**
     * Derives the disabled color from the enabled one, so an active disabled button fades its
     * selected color rather than switching to the theme's disabled text color.
     */
    private static Color disabledIconColor(Component component) {
        Color enabled = enabledIconColor(component);
        // The theme's disabled-text keys are used only when the enabled color came back null;
        // Color.GRAY at the end guarantees a non-null result.
        Color disabled = enabled == null ? firstNonNull(
                UIManager.getColor("Button.disabledText"),
                UIManager.getColor("Component.disabledText"),
                UIManager.getColor("Label.disabledForeground"),
                Color.GRAY
        ) : enabled;
        // Background is looked up from the component, then its parent, then three look-and-feel
        // keys, in that order; the first non-null wins.
        Color background = firstNonNull(
                component == null ? null : component.getBackground(),
                component == null || component.getParent() == null ? null : component.getParent().getBackground(),
                UIManager.getColor("ToolBar.background"),
                UIManager.getColor("Panel.background"),
                UIManager.getColor("Button.background")
        );
        // With no background known, the disabled color is only faded, not blended.
        if (background == null) {
            return applyAlpha(disabled, DISABLED_ALPHA_FACTOR);
        }
        // Example: black (0,0,0,255) on white (255,255,255,255) gives round(255*0.68)=173 per
        // channel and alpha 255, then applyAlpha makes it (173,173,173,209).
        Color blended = blend(disabled, background, DISABLED_FOREGROUND_WEIGHT);
        return applyAlpha(blended, DISABLED_ALPHA_FACTOR);
    }

    /**
     * Linear mix of every channel, alpha included, so a translucent background also lowers the
     * result's alpha.
     */
    private static Color blend(Color foreground, Color background, float foregroundWeight) {
        // Clamping keeps both weights in 0..1, so each mixed channel stays within 0..255 and the
        // Color constructor accepts it.
        float weight = Math.max(0f, Math.min(1f, foregroundWeight));
        float backgroundWeight = 1f - weight;
        int red = Math.round(foreground.getRed() * weight + background.getRed() * backgroundWeight);
        int green = Math.round(foreground.getGreen() * weight + background.getGreen() * backgroundWeight);
        int blue = Math.round(foreground.getBlue() * weight + background.getBlue() * backgroundWeight);
        int alpha = Math.round(foreground.getAlpha() * weight + background.getAlpha() * backgroundWeight);
        return new Color(red, green, blue, alpha);
    }

    /**
     * Keeps the RGB channels and scales only alpha; the clamp guards factors outside 0..1.
     */
    private static Color applyAlpha(Color color, float alphaFactor) {
        int alpha = Math.max(0, Math.min(255, Math.round(color.getAlpha() * alphaFactor)));
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /**
     * Returns null only when every argument is null, so callers that need a color end their list
     * with a constant.
     */
    private static Color firstNonNull(Color... colors) {
        for (Color color : colors) {
            if (color != null) {
                return color;
            }
        }
        return null;
    }

    /**
     * Ids listed here use SVG files; Map.copyOf returns an unmodifiable map, so the table cannot
     * change after class load.
     */
    private static Map<CommandIconId, String> svgResources() {
        LinkedHashMap<CommandIconId, String> resources = new LinkedHashMap<>();
        resources.put(CommandIconId.BACK, "icons/toolbar/navigation/arrow-left.svg");
        resources.put(CommandIconId.FORWARD, "icons/toolbar/navigation/arrow-right.svg");
        resources.put(CommandIconId.SKIP_BACK, "icons/toolbar/navigation/skip-back.svg");
        resources.put(CommandIconId.SKIP_FORWARD, "icons/toolbar/navigation/skip-forward.svg");
        resources.put(CommandIconId.HOME, "icons/toolbar/navigation/house.svg");
        resources.put(CommandIconId.UP, "icons/toolbar/navigation/arrow-up.svg");
        resources.put(CommandIconId.REFRESH, "icons/toolbar/navigation/refresh-cw.svg");
        resources.put(CommandIconId.VOLUME, "icons/toolbar/file/hard-drive.svg");
        resources.put(CommandIconId.NETWORK, "icons/toolbar/file/network.svg");
        resources.put(CommandIconId.FAVORITES, "icons/toolbar/file/bookmark.svg");
        resources.put(CommandIconId.REMOTE, "icons/toolbar/file/plug-zap.svg");
        resources.put(CommandIconId.REMOTE_DISCONNECT, "icons/toolbar/file/unplug.svg");
        resources.put(CommandIconId.LOG, "icons/toolbar/file/logs.svg");
        resources.put(CommandIconId.NEW_FOLDER, "icons/toolbar/file/folder-plus.svg");
        resources.put(CommandIconId.RENAME, "icons/toolbar/file/square-pen.svg");
        resources.put(CommandIconId.COPY, "icons/toolbar/file/files.svg");
        resources.put(CommandIconId.DUPLICATE, "icons/toolbar/file/copy-plus.svg");
        resources.put(CommandIconId.MOVE, "icons/toolbar/file/move.svg");
        resources.put(CommandIconId.DELETE, "icons/toolbar/file/trash-2.svg");
        resources.put(CommandIconId.SEARCH, "icons/toolbar/file/search.svg");
        resources.put(CommandIconId.PREVIEW, "icons/toolbar/file/view.svg");
        resources.put(CommandIconId.OPEN, "icons/toolbar/file/external-link.svg");
        resources.put(CommandIconId.EDIT_FILE, "icons/toolbar/file/file-pen-line.svg");
        resources.put(CommandIconId.BATCH_RENAME, "icons/toolbar/file/list.svg");
        resources.put(CommandIconId.COMPARE_FILES, "icons/toolbar/file/file-diff.svg");
        resources.put(CommandIconId.CHECKSUM, "icons/toolbar/file/shield.svg");
        resources.put(CommandIconId.VERIFY, "icons/toolbar/file/shield-check.svg");
        resources.put(CommandIconId.ADD_FAVORITE, "icons/toolbar/file/bookmark-plus.svg");
        resources.put(CommandIconId.EDIT_ATTRIBUTES, "icons/toolbar/file/file-sliders.svg");
        resources.put(CommandIconId.ARCHIVE, "icons/toolbar/file/package.svg");
        resources.put(CommandIconId.EXTRACT, "icons/toolbar/file/archive-restore.svg");
        resources.put(CommandIconId.EXTRACT_TO, "icons/toolbar/file/package-open.svg");
        resources.put(CommandIconId.ARCHIVE_TEST, "icons/toolbar/file/package-check.svg");
        resources.put(CommandIconId.FIND_DUPLICATES, "icons/toolbar/file/copy-check.svg");
        resources.put(CommandIconId.COMPARE_DIRECTORIES, "icons/toolbar/file/folder-sync.svg");
        resources.put(CommandIconId.TERMINAL, "icons/toolbar/file/terminal.svg");
        resources.put(CommandIconId.NEW_FILE, "icons/toolbar/editor/file-plus.svg");
        resources.put(CommandIconId.EDITOR_OPEN, "icons/toolbar/editor/folder-open.svg");
        resources.put(CommandIconId.SAVE, "icons/toolbar/editor/save.svg");
        resources.put(CommandIconId.SAVE_AS, "icons/toolbar/editor/save-all.svg");
        resources.put(CommandIconId.UNDO, "icons/toolbar/editor/undo-2.svg");
        resources.put(CommandIconId.REDO, "icons/toolbar/editor/redo-2.svg");
        resources.put(CommandIconId.CUT, "icons/toolbar/editor/scissors.svg");
        resources.put(CommandIconId.EDITOR_COPY, "icons/toolbar/editor/clipboard-copy.svg");
        resources.put(CommandIconId.PASTE, "icons/toolbar/editor/clipboard-paste.svg");
        resources.put(CommandIconId.EDITOR_FIND, "icons/toolbar/editor/text-search.svg");
        resources.put(CommandIconId.EDITOR_REPLACE, "icons/toolbar/editor/replace.svg");
        resources.put(CommandIconId.GO_TO_LINE, "icons/toolbar/editor/text-cursor-input.svg");
        resources.put(CommandIconId.PRINT, "icons/toolbar/editor/printer.svg");
        resources.put(CommandIconId.CLOSE, "icons/toolbar/editor/x.svg");
        resources.put(CommandIconId.NEW_TAB, "icons/toolbar/terminal/square-plus.svg");
        resources.put(CommandIconId.RECONNECT, "icons/toolbar/terminal/rotate-cw.svg");
        resources.put(CommandIconId.SETTINGS, "icons/toolbar/workspace/settings.svg");
        resources.put(CommandIconId.FILES, "icons/toolbar/workspace/folders.svg");
        // EDITOR_WINDOW and EDIT_FILE share the same SVG file and look identical.
        resources.put(CommandIconId.EDITOR_WINDOW, "icons/toolbar/file/file-pen-line.svg");
        resources.put(CommandIconId.TERMINAL_WINDOW, "icons/toolbar/workspace/square-terminal.svg");
        return Map.copyOf(resources);
    }

    /**
     * Wraps a FlatSVGIcon and recolors every SVG color to the component's current icon color while
     * painting.
     */
    private static final class SvgCommandIcon implements Icon {
        private final FlatSVGIcon delegate;
        private final String resourcePath;

        private SvgCommandIcon(String resourcePath) {
            this.resourcePath = resourcePath;
            // Width and height are requested as SIZE so SVG icons match the drawn ones.
            this.delegate = new FlatSVGIcon(resourcePath, SIZE, SIZE, ICON_CLASS_LOADER);
            // A missing resource is logged once here; the icon object is still returned and used.
            if (!delegate.hasFound()) {
                DiagnosticsLog.warn("toolbar.svg_icon_missing", Map.of("resource", resourcePath));
            }
        }

        /**
         * Size comes from the FlatSVGIcon, not directly from SIZE.
         */
        @Override
        public int getIconWidth() {
            return delegate.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return delegate.getIconHeight();
        }

        /**
         * A new filter is installed on each paint so the color reflects the component's state at
         * that moment; the delegate is shared state mutated by every paint of this icon.
         */
        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Called per SVG color; the target RGB replaces the source, so the drawing becomes one
            // color while each element's own transparency is kept.
            FlatSVGIcon.ColorFilter filter = new FlatSVGIcon.ColorFilter(color -> {
                Color target = iconColor(component);
                if (target == null) {
                    return color;
                }
                // Alpha is the source alpha scaled by target alpha/255: with a disabled target at
                // 209, an opaque stroke gets 209 and one at 128 gets round(128*0.8196)=105.
                int alpha = Math.max(0, Math.min(255, Math.round(color.getAlpha() * (target.getAlpha() / 255f))));
                return new Color(target.getRed(), target.getGreen(), target.getBlue(), alpha);
            });
            // The filter must be set before painting; the delegate reads it during paintIcon.
            delegate.setColorFilter(filter);
            delegate.paintIcon(component, graphics, x, y);
        }

    }

    /**
     * Draws an icon from lines, rectangles, ovals and arcs on an 18 x 18 grid, used for ids
     * without an SVG resource and as the fallback.
     */
    private static final class CommandIcon implements Icon {
        private final CommandIconId type;

        private CommandIcon(CommandIconId type) {
            // Null falls back so paint's switch always has a constant to dispatch on.
            this.type = type == null ? FALLBACK_ICON_ID : type;
        }

        /**
         * Fixed SIZE, since the shapes are laid out in absolute coordinates from 0 to SIZE.
         */
        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }

        /**
         * Drawing happens on a copy of the Graphics so translation, antialiasing, color and stroke
         * never leak into the caller's context.
         */
        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // The cast assumes a Graphics2D, which Swing painting supplies.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.translate(x, y);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(iconColor(component));
                Stroke oldStroke = g.getStroke();
                // Round caps let zero-length lines render as dots and soften segment ends at this
                // small size.
                g.setStroke(new BasicStroke(STROKE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                paint(g);
                g.setStroke(oldStroke);
            } finally {
                g.dispose();
            }
        }

        /**
         * Dispatches on the id to a shape helper; several ids reuse one drawing, and an id with no
         * case here paints nothing.
         */
        private void paint(Graphics2D g) {
            switch (type) {
                case BACK -> arrowLeft(g);
                case FORWARD -> arrowRight(g);
                case UP -> arrowUp(g);
                case REFRESH -> refresh(g);
                case NEW_FILE -> newFile(g);
                case NEW_FOLDER -> newFolder(g);
                case COPY -> copy(g);
                case MOVE -> move(g);
                case DELETE -> delete(g);
                case VOLUME -> volume(g);
                case REMOTE -> remote(g);
                case REMOTE_DISCONNECT -> remoteDisconnect(g);
                case LOG -> log(g);
                case ARCHIVE -> archive(g);
                case ARCHIVE_TEST -> archiveTest(g);
                case EXTRACT -> extract(g);
                case EXTRACT_TO -> extractTo(g);
                case SEARCH -> search(g);
                case PREVIEW -> preview(g);
                case FIND_DUPLICATES -> findDuplicates(g);
                case COMPARE_FILES -> compareFiles(g);
                case COMPARE_DIRECTORIES -> compareDirectories(g);
                case CHECKSUM -> checksum(g);
                case VERIFY -> verify(g);
                case RENAME -> rename(g);
                case DUPLICATE -> duplicate(g);
                case BATCH_RENAME -> batchRename(g);
                case EDIT_FILE -> editFile(g);
                case EDIT_ATTRIBUTES -> editAttributes(g);
                case EDITOR_REPLACE -> editorReplace(g);
                case GO_TO_LINE -> goToLine(g);
                case EDITOR_WINDOW -> editorWindow(g);
                case CUT -> cut(g);
                case PASTE -> paste(g);
                case TERMINAL -> terminal(g);
                case TERMINAL_WINDOW -> terminalWindow(g);
                case FILES -> files(g);
                case OPEN -> open(g);
                // EDITOR_OPEN reuses the plain folder from files().
                case EDITOR_OPEN -> files(g);
                case NEW_TAB -> newTab(g);
                case CLOSE -> close(g);
                case CLOSE_ALL -> closeAll(g);
                case RECONNECT -> reconnect(g);
                case SAVE -> save(g, false);
                case SAVE_AS -> save(g, true);
                // UNDO and REDO reuse the navigation chevrons, so they look identical to BACK and
                // FORWARD when drawn.
                case UNDO -> arrowLeft(g);
                case REDO -> arrowRight(g);
                case EDITOR_COPY -> copy(g);
                case EDITOR_FIND -> search(g);
                case PRINT -> print(g);
                // FALLBACK is the id every failed lookup resolves to, so this case draws whatever
                // icon replaces a missing one.
                case FALLBACK -> fallback(g);
            }
        }

        /**
         * Chevron pointing left: two segments meeting at (6,9), centered vertically at row 9.
         */
        private static void arrowLeft(Graphics2D g) {
            g.drawLine(12, 4, 6, 9);
            g.drawLine(6, 9, 12, 14);
        }

        private static void arrowRight(Graphics2D g) {
            g.drawLine(6, 4, 12, 9);
            g.drawLine(12, 9, 6, 14);
        }

        private static void arrowUp(Graphics2D g) {
            g.drawLine(4, 11, 9, 6);
            g.drawLine(9, 6, 14, 11);
            g.drawLine(9, 6, 9, 15);
        }

        /**
         * Arc of 280 degrees starting at 40 degrees leaves a gap at the upper right, where two
         * short strokes from (13,4) form the arrow tip.
         */
        private static void refresh(Graphics2D g) {
            g.drawArc(4, 4, 10, 10, 40, 280);
            g.drawLine(13, 4, 14, 8);
            g.drawLine(13, 4, 10, 5);
        }

        private static void newFile(Graphics2D g) {
            g.drawRect(4, 3, 9, 12);
            g.drawLine(8, 7, 8, 12);
            g.drawLine(5, 10, 11, 10);
        }

        private static void newFolder(Graphics2D g) {
            g.drawLine(3, 6, 7, 6);
            g.drawLine(7, 6, 9, 8);
            g.drawRect(3, 8, 12, 7);
            g.drawLine(12, 4, 12, 9);
            g.drawLine(9, 6, 15, 6);
        }

        private static void copy(Graphics2D g) {
            g.drawRect(4, 6, 8, 9);
            g.drawRect(7, 3, 8, 9);
        }

        private static void move(Graphics2D g) {
            g.drawRect(3, 6, 8, 8);
            g.drawLine(10, 10, 15, 10);
            g.drawLine(12, 7, 15, 10);
            g.drawLine(12, 13, 15, 10);
        }

        private static void delete(Graphics2D g) {
            g.drawLine(5, 6, 13, 6);
            g.drawLine(7, 6, 7, 14);
            g.drawLine(11, 6, 11, 14);
            g.drawLine(6, 14, 12, 14);
            g.drawLine(8, 4, 10, 4);
        }

        private static void volume(Graphics2D g) {
            g.drawOval(5, 3, 8, 8);
            g.drawLine(9, 11, 9, 15);
            g.drawLine(6, 14, 12, 14);
        }

        private static void remote(Graphics2D g) {
            g.drawRect(3, 4, 6, 6);
            g.drawRect(9, 8, 6, 6);
            g.drawLine(8, 7, 10, 9);
        }

        /**
         * Draws the remote shape first, then a cross in the top-right corner over it.
         */
        private static void remoteDisconnect(Graphics2D g) {
            remote(g);
            g.drawLine(11, 3, 15, 7);
            g.drawLine(15, 3, 11, 7);
        }

        private static void log(Graphics2D g) {
            g.drawRect(4, 3, 9, 12);
            g.drawLine(6, 6, 11, 6);
            g.drawLine(6, 9, 11, 9);
            g.drawLine(6, 12, 10, 12);
        }

        private static void archive(Graphics2D g) {
            g.drawRect(4, 4, 10, 11);
            g.drawLine(9, 4, 9, 15);
            g.drawLine(8, 6, 10, 6);
            g.drawLine(8, 9, 10, 9);
            g.drawLine(8, 12, 10, 12);
        }

        /**
         * Archive drawing plus a tick from (5,12) down to (7,14) and up to (12,8), overlapping the
         * lower part of the box.
         */
        private static void archiveTest(Graphics2D g) {
            archive(g);
            g.drawLine(5, 12, 7, 14);
            g.drawLine(7, 14, 12, 8);
        }

        private static void extract(Graphics2D g) {
            g.drawRect(4, 4, 10, 10);
            g.drawLine(9, 5, 9, 12);
            g.drawLine(6, 9, 9, 12);
            g.drawLine(12, 9, 9, 12);
            g.drawLine(6, 15, 12, 15);
        }

        private static void extractTo(Graphics2D g) {
            g.drawRect(3, 5, 6, 8);
            g.drawLine(8, 9, 14, 9);
            g.drawLine(11, 6, 14, 9);
            g.drawLine(11, 12, 14, 9);
            g.drawRect(12, 5, 3, 8);
        }

        private static void search(Graphics2D g) {
            g.drawOval(4, 4, 8, 8);
            g.drawLine(11, 11, 15, 15);
        }

        private static void preview(Graphics2D g) {
            g.drawOval(3, 5, 12, 8);
            g.drawOval(7, 7, 4, 4);
        }

        private static void findDuplicates(Graphics2D g) {
            g.drawRect(4, 4, 5, 7);
            g.drawRect(7, 7, 5, 7);
            g.drawOval(9, 2, 5, 5);
            g.drawLine(13, 6, 15, 8);
        }

        private static void compareFiles(Graphics2D g) {
            g.drawRect(3, 4, 5, 9);
            g.drawRect(10, 4, 5, 9);
            g.drawLine(8, 6, 10, 6);
            g.drawLine(8, 10, 10, 10);
        }

        private static void compareDirectories(Graphics2D g) {
            g.drawLine(2, 6, 5, 6);
            g.drawLine(5, 6, 6, 7);
            g.drawRect(2, 7, 5, 5);
            g.drawLine(11, 6, 14, 6);
            g.drawLine(14, 6, 15, 7);
            g.drawRect(11, 7, 5, 5);
            g.drawLine(7, 9, 11, 9);
        }

        private static void checksum(Graphics2D g) {
            g.drawRect(4, 3, 10, 12);
            g.drawLine(6, 6, 12, 6);
            g.drawLine(6, 9, 10, 9);
            g.drawLine(6, 12, 12, 12);
        }

        /**
         * Reuses the checksum page and adds a tick over its lower lines.
         */
        private static void verify(Graphics2D g) {
            checksum(g);
            g.drawLine(6, 10, 8, 12);
            g.drawLine(8, 12, 12, 7);
        }

        private static void rename(Graphics2D g) {
            g.drawLine(3, 5, 9, 5);
            g.drawLine(3, 9, 8, 9);
            g.drawLine(11, 4, 11, 13);
            g.drawLine(10, 4, 12, 4);
            g.drawLine(10, 13, 12, 13);
        }

        private static void duplicate(Graphics2D g) {
            g.drawRect(3, 6, 7, 8);
            g.drawRect(7, 3, 7, 8);
            g.drawLine(12, 10, 12, 15);
            g.drawLine(10, 12, 15, 12);
        }

        private static void batchRename(Graphics2D g) {
            g.drawLine(3, 5, 9, 5);
            g.drawLine(3, 9, 9, 9);
            g.drawLine(3, 13, 9, 13);
            g.drawLine(11, 5, 15, 5);
            g.drawLine(13, 3, 15, 5);
            g.drawLine(13, 7, 15, 5);
        }

        private static void editFile(Graphics2D g) {
            g.drawRect(3, 3, 8, 11);
            g.drawLine(5, 6, 9, 6);
            g.drawLine(10, 12, 14, 8);
            g.drawLine(12, 7, 15, 10);
            g.drawLine(9, 13, 11, 12);
        }

        private static void editAttributes(Graphics2D g) {
            g.drawLine(3, 5, 15, 5);
            g.drawLine(3, 9, 15, 9);
            g.drawLine(3, 13, 15, 13);
            g.drawOval(6, 3, 4, 4);
            g.drawOval(10, 7, 4, 4);
            g.drawOval(5, 11, 4, 4);
        }

        private static void editorReplace(Graphics2D g) {
            g.drawLine(3, 6, 9, 6);
            g.drawLine(3, 12, 9, 12);
            g.drawLine(10, 6, 15, 6);
            g.drawLine(13, 4, 15, 6);
            g.drawLine(13, 8, 15, 6);
            g.drawLine(15, 12, 10, 12);
            g.drawLine(12, 10, 10, 12);
            g.drawLine(12, 14, 10, 12);
        }

        private static void goToLine(Graphics2D g) {
            g.drawLine(4, 4, 4, 14);
            g.drawLine(7, 5, 12, 5);
            g.drawLine(7, 9, 12, 9);
            g.drawLine(7, 13, 12, 13);
            g.drawLine(13, 9, 15, 7);
            g.drawLine(13, 9, 15, 11);
        }

        private static void editorWindow(Graphics2D g) {
            g.drawRect(2, 3, 13, 11);
            g.drawLine(2, 6, 15, 6);
            g.drawLine(8, 12, 12, 8);
            g.drawLine(11, 7, 14, 10);
            g.drawLine(7, 13, 9, 12);
        }

        private static void terminalWindow(Graphics2D g) {
            g.drawRect(2, 3, 13, 11);
            g.drawLine(2, 6, 15, 6);
            g.drawLine(5, 8, 8, 10);
            g.drawLine(8, 10, 5, 12);
            g.drawLine(10, 12, 13, 12);
        }

        private static void closeAll(Graphics2D g) {
            g.drawRect(3, 4, 8, 8);
            g.drawRect(6, 7, 8, 8);
            g.drawLine(8, 5, 13, 10);
            g.drawLine(13, 5, 8, 10);
        }

        private static void edit(Graphics2D g) {
            g.drawLine(5, 13, 13, 5);
            g.drawLine(11, 4, 14, 7);
            g.drawLine(4, 14, 7, 13);
            g.drawLine(4, 14, 5, 11);
        }

        private static void cut(Graphics2D g) {
            g.drawOval(4, 10, 3, 3);
            g.drawOval(10, 10, 3, 3);
            g.drawLine(6, 11, 12, 5);
            g.drawLine(6, 5, 12, 11);
        }

        private static void paste(Graphics2D g) {
            g.drawRect(5, 5, 8, 10);
            g.drawLine(7, 3, 11, 3);
            g.drawLine(7, 5, 11, 5);
        }

        private static void terminal(Graphics2D g) {
            g.drawRect(3, 4, 12, 10);
            g.drawLine(6, 7, 9, 9);
            g.drawLine(9, 9, 6, 11);
            g.drawLine(10, 12, 14, 12);
        }

        private static void files(Graphics2D g) {
            g.drawLine(3, 6, 7, 6);
            g.drawLine(7, 6, 9, 8);
            g.drawRect(3, 8, 12, 7);
        }

        private static void open(Graphics2D g) {
            g.drawRect(4, 4, 10, 10);
            g.drawLine(7, 7, 11, 7);
            g.drawLine(11, 7, 11, 11);
            g.drawLine(7, 11, 11, 7);
        }

        private static void newTab(Graphics2D g) {
            g.drawRect(4, 5, 10, 9);
            g.drawLine(9, 7, 9, 12);
            g.drawLine(6, 9, 12, 9);
        }

        private static void close(Graphics2D g) {
            g.drawLine(5, 5, 13, 13);
            g.drawLine(13, 5, 5, 13);
        }

        private static void reconnect(Graphics2D g) {
            g.drawArc(4, 4, 10, 10, 20, 130);
            g.drawArc(4, 4, 10, 10, 200, 130);
            g.drawLine(5, 5, 8, 4);
            g.drawLine(5, 5, 5, 8);
            g.drawLine(13, 13, 10, 14);
            g.drawLine(13, 13, 13, 10);
        }

        /**
         * The as flag adds a small stroke at the lower right that reaches x=16, past the 14-pixel
         * right edge of the body.
         */
        private static void save(Graphics2D g, boolean as) {
            g.drawRect(4, 3, 10, 12);
            g.drawLine(6, 3, 6, 7);
            g.drawLine(6, 7, 12, 7);
            g.drawLine(12, 3, 12, 7);
            g.drawRect(6, 11, 6, 4);
            // Only SAVE_AS passes true; SAVE draws the plain body.
            if (as) {
                g.drawLine(13, 12, 16, 15);
                g.drawLine(16, 15, 14, 15);
            }
        }

        private static void print(Graphics2D g) {
            g.drawRect(5, 3, 8, 4);
            g.drawRect(4, 8, 10, 4);
            g.drawRect(6, 11, 6, 4);
        }

        /**
         * Circle of diameter 10 with a hooked stroke inside and a dot below it.
         */
        private static void fallback(Graphics2D g) {
            g.drawOval(4, 4, 10, 10);
            g.drawLine(8, 7, 9, 6);
            g.drawLine(9, 6, 11, 8);
            g.drawLine(11, 8, 9, 10);
            // Zero-length line; with round caps it renders as a single dot of stroke width.
            g.drawLine(9, 12, 9, 12);
        }
    }
}
