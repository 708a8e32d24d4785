/*
 * Applies configured file panel colors and sizes to a Swing table, its scroll pane and the bars
 * around it, and builds the table's per-column cell renderers. Settings come in through
 * setAppearance, setShowFileTypeIcons and setColorGitStatuses and are only stored there. They take
 * effect when the apply methods run or when a renderer next paints, so the apply methods must be
 * run again after appearance changes. Row colors are resolved from selection, panel activity and
 * cursor state. The git column is drawn by a custom badge renderer that blends a status accent
 * into the cell background. File-type icons come from a resolver that is consulted only while
 * icons are shown.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.git.GitStatusKind;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.settings.model.AppearanceSettings;
import com.vd.tyrix.settings.model.FilePanelColors;
import com.vd.tyrix.ui.table.FileFormatters;
import com.vd.tyrix.ui.table.FileTableColumn;
import com.vd.tyrix.ui.table.FileTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.time.Instant;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class FilePanelAppearanceSupport {
    /**
     * Last fallback in currentRowBackground, used after the palette's current-row color.
     */
    private static final Color DEFAULT_CURRENT_ROW_BACKGROUND = new Color(75, 110, 175);
    private static final Color DEFAULT_CURRENT_ROW_FOREGROUND = Color.WHITE;
    /**
     * Every instance built by the no-argument constructor delegates to this one provider, so they
     * share its icons.
     */
    private static final FileTypeIconProvider SHARED_FILE_TYPE_ICON_PROVIDER = new FileTypeIconProvider();

    /**
     * Every icon lookup, preload and warm-up goes through this resolver. No constructor leaves it
     * null, because a null argument is replaced by a resolver that returns no icon.
     */
    private final FileTypeIconResolver fileTypeIconResolver;
    /**
     * Passed to the resolver on each lookup so it can report a loaded icon. It defaults to a no-op
     * and setFileTypeIconLoadedCallback keeps it non-null.
     */
    private Runnable fileTypeIconLoadedCallback = () -> {
    };
    private boolean showFileTypeIcons;
    /**
     * Limits warm-up to one request per instance, even when icons are switched off and on again.
     */
    private boolean commonFileTypeIconWarmupStarted;
    /**
     * These defaults hold until setAppearance or the matching setter replaces them.
     */
    private boolean colorGitStatuses = true;
    private FilePanelColors colors = FilePanelColors.darkDefaults();
    private int scrollBarWidth = 10;
    private int headerHeight = 25;

    /**
     * Routes all three resolver operations to the shared provider, including the loaded callback.
     */
    FilePanelAppearanceSupport() {
        this(new FileTypeIconResolver() {
            @Override
            public Icon iconFor(FileItem item, Runnable loadedCallback) {
                return SHARED_FILE_TYPE_ICON_PROVIDER.iconFor(item, loadedCallback);
            }

            @Override
            public void preloadFor(List<FileItem> items) {
                SHARED_FILE_TYPE_ICON_PROVIDER.preloadFor(items);
            }

            @Override
            public void warmUpCommonIcons() {
                SHARED_FILE_TYPE_ICON_PROVIDER.warmUpCommonIcons();
            }
        });
    }

    /**
     * Adapts a plain function. The loaded callback is dropped, and preload and warm-up fall back
     * to the interface defaults, which do nothing. A null function yields no icons at all.
     */
    FilePanelAppearanceSupport(Function<FileItem, Icon> fileTypeIconResolver) {
        Function<FileItem, Icon> effectiveResolver = fileTypeIconResolver == null
                ? item -> null
                : fileTypeIconResolver;
        this.fileTypeIconResolver = (item, loadedCallback) -> effectiveResolver.apply(item);
    }

    private FilePanelAppearanceSupport(FileTypeIconResolver fileTypeIconResolver) {
        this.fileTypeIconResolver = fileTypeIconResolver == null
                ? (item, loadedCallback) -> null
                : fileTypeIconResolver;
    }

    /**
     * A null argument becomes a no-op, so fileTypeIconFor can pass the callback without checking
     * it.
     */
    void setFileTypeIconLoadedCallback(Runnable fileTypeIconLoadedCallback) {
        this.fileTypeIconLoadedCallback = fileTypeIconLoadedCallback == null
                ? () -> {
                }
                : fileTypeIconLoadedCallback;
    }

    /**
     * Returns whether the flag actually changed, so the caller can decide whether to refresh.
     * Warm-up runs the first time icons are turned on. For example, the sequence on, off, on warms
     * up only once.
     */
    boolean setShowFileTypeIcons(boolean showFileTypeIcons) {
        boolean changed = this.showFileTypeIcons != showFileTypeIcons;
        this.showFileTypeIcons = showFileTypeIcons;
        if (this.showFileTypeIcons && !commonFileTypeIconWarmupStarted) {
            commonFileTypeIconWarmupStarted = true;
            fileTypeIconResolver.warmUpCommonIcons();
        }
        return changed;
    }

    boolean isShowingFileTypeIcons() {
        return showFileTypeIcons;
    }

    /**
     * Returns whether the flag changed. GitStatusRenderer reads this flag through a supplier on
     * every paint, so toggling it needs a repaint but no reinstall of renderers.
     */
    boolean setColorGitStatuses(boolean colorGitStatuses) {
        boolean changed = this.colorGitStatuses != colorGitStatuses;
        this.colorGitStatuses = colorGitStatuses;
        return changed;
    }

    boolean isColoringGitStatuses() {
        return colorGitStatuses;
    }

    /**
     * Null falls back to the default settings. The values are only stored here: the table picks
     * them up on the next applyCurrentUiColors or applyPanelChromeAppearance call, and the
     * renderers pick them up when they next paint.
     */
    void setAppearance(AppearanceSettings appearanceSettings) {
        AppearanceSettings sanitized = appearanceSettings == null ? AppearanceSettings.defaults() : appearanceSettings;
        this.colors = sanitized.filePanelColors();
        this.scrollBarWidth = sanitized.scrollBarWidth();
        this.headerHeight = sanitized.filePanelHeaderHeight();
    }

    /**
     * Returns null while icons are hidden, so the name renderer sets no icon and a zero icon gap.
     */
    Icon fileTypeIconFor(FileItem item) {
        return showFileTypeIcons ? fileTypeIconResolver.iconFor(item, fileTypeIconLoadedCallback) : null;
    }

    /**
     * Skips the preload while icons are hidden, so no work is done for icons that won't be drawn.
     */
    void preloadFileTypeIcons(List<FileItem> items) {
        if (showFileTypeIcons) {
            fileTypeIconResolver.preloadFor(items);
        }
    }

    /**
     * Runs table colors first, then the scroll pane border, then the summary label style.
     */
    void applyPanelAppearance(JTable table, JScrollPane scrollPane, JLabel summaryLabel) {
        applyCurrentUiColors(table, scrollPane);
        applyScrollPaneBorders(scrollPane);
        styleSummaryLabel(summaryLabel);
    }

    /**
     * Each palette color is decoded once per call and shared by all the components. Any null
     * component is skipped on its own. footerLabels may itself be null or may contain null
     * entries.
     */
    void applyPanelChromeAppearance(
            JComponent topBar,
            JTextField pathField,
            JButton locationHistoryButton,
            JLabel branchStatusLabel,
            JComponent bottomBar,
            JLabel... footerLabels
    ) {
        Color pathBarBackground = color(colors.pathBarBackgroundHex());
        Color pathBarForeground = color(colors.pathBarForegroundHex());
        Color statusBarBackground = color(colors.statusBarBackgroundHex());
        Color statusBarForeground = color(colors.statusBarForegroundHex());
        Color selectionBackground = color(colors.explicitSelectionBackgroundHex());
        Color selectionForeground = color(colors.explicitSelectionForegroundHex());
        applyBarColors(topBar, pathBarBackground, pathBarForeground);
        applyBarColors(bottomBar, statusBarBackground, statusBarForeground);
        if (pathField != null) {
            pathField.setBackground(pathBarBackground);
            pathField.setForeground(pathBarForeground);
            pathField.setCaretColor(pathBarForeground);
            pathField.setSelectionColor(selectionBackground);
            pathField.setSelectedTextColor(selectionForeground);
        }
        if (locationHistoryButton != null) {
            locationHistoryButton.setBackground(pathBarBackground);
            locationHistoryButton.setForeground(pathBarForeground);
        }
        if (branchStatusLabel != null) {
            branchStatusLabel.setBackground(pathBarBackground);
            branchStatusLabel.setForeground(pathBarForeground);
        }
        if (footerLabels != null) {
            for (JLabel label : footerLabels) {
                styleFooterLabel(label, statusBarBackground, statusBarForeground);
            }
        }
    }

    /**
     * Output from a renderer that isn't a JComponent is left untouched. The component is forced
     * opaque, because otherwise the resolved background would not be painted.
     */
    void applyPreparedRendererColors(
            Component component,
            JComponent view,
            int viewRow,
            boolean explicitlySelected,
            boolean active,
            boolean currentRow
    ) {
        if (!(component instanceof JComponent prepared)) {
            return;
        }
        RowColors rowColors = resolveRowColors(view, viewRow, explicitlySelected, active, currentRow);
        prepared.setOpaque(true);
        prepared.setBackground(rowColors.background());
        prepared.setForeground(rowColors.foreground());
    }

    /**
     * The viewport background is copied from the table, so the empty area below the last row
     * matches the rows. Header height and scroll bar thickness come from the stored settings.
     */
    void applyCurrentUiColors(JTable table, JScrollPane scrollPane) {
        table.setBackground(color(colors.backgroundHex()));
        table.setForeground(color(colors.foregroundHex()));
        JTableHeader header = table.getTableHeader();
        Color headerBackground = color(colors.headerBackgroundHex());
        Color headerForeground = color(colors.headerForegroundHex());
        Color headerSeparator = color(colors.headerSeparatorColorHex());
        header.setBackground(headerBackground);
        header.setForeground(headerForeground);
        header.setOpaque(true);
        applyHeaderRendererColors(header, headerBackground, headerForeground, headerSeparator);
        applyHeaderHeight(header);
        scrollPane.getViewport().setBackground(table.getBackground());
        applyScrollBarWidth(scrollPane);
    }

    void applyScrollPaneBorders(JScrollPane scrollPane) {
        // Draws a one-pixel rounded outline in the border color and clears the viewport border, so
        // only one outline shows.
        scrollPane.setBorder(BorderFactory.createLineBorder(color(colors.borderColorHex()), 1, true));
        scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
    }

    void styleSummaryLabel(JLabel summaryLabel) {
        StatusLabelStyle.apply(summaryLabel);
    }

    /**
     * A null component is skipped, which lets callers pass bars that don't exist.
     */
    private static void applyBarColors(JComponent component, Color background, Color foreground) {
        if (component == null) {
            return;
        }
        component.setOpaque(true);
        component.setBackground(background);
        component.setForeground(foreground);
    }

    /**
     * The label is made non-opaque after StatusLabelStyle is applied, so the bar behind it shows
     * through. The background is still set, but it is not painted while the label is transparent.
     */
    private static void styleFooterLabel(JLabel label, Color background, Color foreground) {
        if (label == null) {
            return;
        }
        StatusLabelStyle.apply(label);
        label.setOpaque(false);
        label.setBackground(background);
        label.setForeground(foreground);
    }

    /**
     * An existing HeaderColorRenderer is updated in place, so repeated calls don't wrap one color
     * renderer inside another.
     */
    private static void applyHeaderRendererColors(
            JTableHeader header,
            Color background,
            Color foreground,
            Color separator
    ) {
        if (header == null) {
            return;
        }
        TableCellRenderer renderer = header.getDefaultRenderer();
        if (renderer instanceof HeaderColorRenderer colorRenderer) {
            colorRenderer.setColors(background, foreground, separator);
            return;
        }
        header.setDefaultRenderer(new HeaderColorRenderer(renderer, background, foreground, separator));
    }

    /**
     * Renderers are installed only on columns that are currently in the column model, so this must
     * run again whenever the column set changes. In the size column, a negative size or a non-Long
     * value shows blank; for example, -1 renders as an empty cell. The modified column shows blank
     * for anything that isn't an Instant.
     */
    void installRenderers(JTable table, FileTableModel tableModel, FilePanelColumnSizingSupport columnSizingSupport, Supplier<FilePanelViewMode> viewModeSupplier) {
        setRendererIfVisible(table, FileTableColumn.NAME, createNameRenderer(tableModel, columnSizingSupport, viewModeSupplier));
        setRendererIfVisible(table, FileTableColumn.EXTENSION, createPaddedRenderer(columnSizingSupport, SwingConstants.LEFT, String::valueOf));
        setRendererIfVisible(table, FileTableColumn.SIZE, createPaddedRenderer(columnSizingSupport, SwingConstants.RIGHT, value -> {
            if (value instanceof Long size && size >= 0) {
                return FileFormatters.formatSize(size);
            }
            return "";
        }));
        setRendererIfVisible(table, FileTableColumn.MODIFIED, createPaddedRenderer(columnSizingSupport, SwingConstants.LEFT, value -> value instanceof java.time.Instant modifiedAt
                ? FileFormatters.formatModified(modifiedAt)
                : ""));
        setRendererIfVisible(table, FileTableColumn.ATTRIBUTES, createPaddedRenderer(columnSizingSupport, SwingConstants.LEFT, String::valueOf));
        setRendererIfVisible(table, FileTableColumn.GIT, new GitStatusRenderer(columnSizingSupport, this::isColoringGitStatuses));
    }

    /**
     * Does nothing when the column isn't currently shown.
     */
    private void setRendererIfVisible(JTable table, FileTableColumn fileTableColumn, TableCellRenderer renderer) {
        TableColumn column = visibleColumn(table, fileTableColumn);
        if (column != null) {
            column.setCellRenderer(renderer);
        }
    }

    /**
     * Matches on the model index rather than the view position, so the column is found even after
     * the user reorders columns. The first match is returned.
     */
    private TableColumn visibleColumn(JTable table, FileTableColumn fileTableColumn) {
        if (table == null || fileTableColumn == null) {
            return null;
        }
        for (int viewColumn = 0; viewColumn < table.getColumnModel().getColumnCount(); viewColumn++) {
            TableColumn column = table.getColumnModel().getColumn(viewColumn);
            if (column.getModelIndex() == fileTableColumn.index()) {
                return column;
            }
        }
        return null;
    }

    /**
     * In SIMPLE_LIST mode the row formatter supplies the item's file name, replacing the cell
     * value. In every other mode it returns null, so the cell value is used. Rows are converted
     * from view to model because sorting can reorder them. The icon lookup does not depend on the
     * mode.
     */
    private DefaultTableCellRenderer createNameRenderer(FileTableModel tableModel, FilePanelColumnSizingSupport columnSizingSupport, Supplier<FilePanelViewMode> viewModeSupplier) {
        return createPaddedRenderer(columnSizingSupport, SwingConstants.LEFT, String::valueOf, (table, row) -> {
            FilePanelViewMode viewMode = viewModeSupplier == null ? FilePanelViewMode.defaultMode() : viewModeSupplier.get();
            if (viewMode == FilePanelViewMode.SIMPLE_LIST && tableModel != null && row >= 0) {
                int modelRow = table.convertRowIndexToModel(row);
                com.vd.tyrix.model.FileItem item = tableModel.getItemAt(modelRow);
                return item == null ? null : item.fileName();
            }
            return null;
        }, (table, row) -> {
            if (tableModel == null || row < 0) {
                return null;
            }
            int modelRow = table.convertRowIndexToModel(row);
            com.vd.tyrix.model.FileItem item = tableModel.getItemAt(modelRow);
            return fileTypeIconFor(item);
        });
    }

    /**
     * Only a row that is both the cursor row and in an active panel gets cursor colors. Otherwise
     * a selected row uses the selection colors and any other row uses the normal colors. A
     * selected cursor row gets an even blend of the two backgrounds: selection (0,0,200) and
     * cursor (200,0,0) give (100,0,100), with the selection foreground. The view's own colors take
     * precedence over the palette.
     */
    private RowColors resolveRowColors(JComponent view, int viewRow, boolean explicitlySelected, boolean active, boolean currentRow) {
        Color normalBackground = fallbackColor(view.getBackground(), color(colors.backgroundHex()), Color.WHITE);
        Color normalForeground = fallbackColor(view.getForeground(), color(colors.foregroundHex()), Color.BLACK);
        Color cursorBackground = currentRowBackground();
        Color cursorForeground = currentRowForeground(normalForeground);
        Color selectedBackground = color(colors.explicitSelectionBackgroundHex());
        Color selectedForeground = color(colors.explicitSelectionForegroundHex());
        boolean isCurrentRow = active && currentRow;

        if (!isCurrentRow) {
            return new RowColors(
                    explicitlySelected ? selectedBackground : normalBackground,
                    explicitlySelected ? selectedForeground : normalForeground
            );
        }
        if (explicitlySelected) {
            return new RowColors(overlay(selectedBackground, cursorBackground, 0.50d), selectedForeground);
        }
        return new RowColors(cursorBackground, cursorForeground);
    }

    /**
     * Prefers the palette's current-row background and falls back to the fixed default.
     */
    private Color currentRowBackground() {
        return fallbackColor(color(colors.currentRowBackgroundHex()), null, DEFAULT_CURRENT_ROW_BACKGROUND);
    }

    /**
     * Tries, in order, the current-row foreground, the selection foreground, the row's normal
     * foreground and finally white.
     */
    private Color currentRowForeground(Color normalForeground) {
        return fallbackColor(
                color(colors.currentRowForegroundHex()),
                color(colors.explicitSelectionForegroundHex()),
                fallbackColor(normalForeground, null, DEFAULT_CURRENT_ROW_FOREGROUND)
        );
    }

    /**
     * Interpolates each channel linearly and drops alpha. The weight is clamped to the range 0 to
     * 1, and if either color is null the other is returned. For example, base (40,40,40) and
     * accent (200,100,0) at weight 0.68 give (149,81,13).
     */
    private Color blend(Color base, Color accent, double accentWeight) {
        if (base == null) {
            return accent;
        }
        if (accent == null) {
            return base;
        }
        double clampedWeight = Math.max(0.0d, Math.min(1.0d, accentWeight));
        double baseWeight = 1.0d - clampedWeight;
        return new Color(
                (int) Math.round((base.getRed() * baseWeight) + (accent.getRed() * clampedWeight)),
                (int) Math.round((base.getGreen() * baseWeight) + (accent.getGreen() * clampedWeight)),
                (int) Math.round((base.getBlue() * baseWeight) + (accent.getBlue() * clampedWeight))
        );
    }

    /**
     * Same as blend, with the overlay's alpha used as the accent weight.
     */
    private Color overlay(Color base, Color overlay, double overlayAlpha) {
        return blend(base, overlay, overlayAlpha);
    }

    /**
     * Complements each channel and drops alpha. A null color stays null.
     */
    private Color invert(Color color) {
        if (color == null) {
            return null;
        }
        return new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue());
    }

    /**
     * Returns the first non-null argument, so the fallback is returned only when both others are
     * null.
     */
    private Color fallbackColor(Color primary, Color secondary, Color fallback) {
        if (primary != null) {
            return primary;
        }
        if (secondary != null) {
            return secondary;
        }
        return fallback;
    }

    /**
     * A hidden header gets a zero preferred size so it takes no vertical space. A height of zero
     * or less leaves the current size as it is. Otherwise only the height changes and the current
     * preferred width is kept.
     */
    private void applyHeaderHeight(JTableHeader header) {
        if (!header.isVisible()) {
            header.setPreferredSize(new Dimension(0, 0));
            return;
        }
        if (headerHeight <= 0) {
            return;
        }
        Dimension preferred = header.getPreferredSize();
        int width = preferred == null ? 0 : preferred.width;
        header.setPreferredSize(new Dimension(width, headerHeight));
    }

    /**
     * Changes only the thickness: the vertical bar keeps its preferred height and the horizontal
     * bar keeps its preferred width. A width of zero or less leaves both bars as they are.
     */
    private void applyScrollBarWidth(JScrollPane scrollPane) {
        if (scrollBarWidth <= 0) {
            return;
        }
        JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
        if (verticalScrollBar != null) {
            Dimension preferred = verticalScrollBar.getPreferredSize();
            verticalScrollBar.setPreferredSize(new Dimension(scrollBarWidth, preferred == null ? 0 : preferred.height));
        }

        JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
        if (horizontalScrollBar != null) {
            Dimension preferred = horizontalScrollBar.getPreferredSize();
            horizontalScrollBar.setPreferredSize(new Dimension(preferred == null ? 0 : preferred.width, scrollBarWidth));
        }
    }

    /**
     * Builds a renderer that shows the formatter's text with no per-row override and no icon.
     */
    private DefaultTableCellRenderer createPaddedRenderer(
            FilePanelColumnSizingSupport columnSizingSupport,
            int horizontalAlignment,
            CellTextFormatter formatter
    ) {
        return createPaddedRenderer(columnSizingSupport, horizontalAlignment, formatter, null);
    }

    /**
     * Builds a renderer with a per-row text override and no icon.
     */
    private DefaultTableCellRenderer createPaddedRenderer(
            FilePanelColumnSizingSupport columnSizingSupport,
            int horizontalAlignment,
            CellTextFormatter formatter,
            RowTextFormatter rowFormatter
    ) {
        return createPaddedRenderer(columnSizingSupport, horizontalAlignment, formatter, rowFormatter, null);
    }

    /**
     * All text columns except the git column share this renderer. A non-null result from
     * rowFormatter wins over the formatted cell value. The padding is read from
     * columnSizingSupport on each render, so a padding change shows at the next paint;
     * columnSizingSupport must therefore be non-null.
     */
    private DefaultTableCellRenderer createPaddedRenderer(
            FilePanelColumnSizingSupport columnSizingSupport,
            int horizontalAlignment,
            CellTextFormatter formatter,
            RowTextFormatter rowFormatter,
            RowIconFormatter rowIconFormatter
    ) {
        return new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column
            ) {
                // Passing false for focus keeps the default renderer from applying the
                // look-and-feel focus border and focus-cell colors.
                super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
                setHorizontalAlignment(horizontalAlignment);
                setOpaque(true);
                setBorder(BorderFactory.createEmptyBorder(
                        0,
                        columnSizingSupport.cellHorizontalPadding(),
                        0,
                        columnSizingSupport.cellHorizontalPadding()
                ));
                String rowText = rowFormatter == null ? null : rowFormatter.format(table, row);
                setText(rowText == null ? formatter.format(value) : rowText);
                Icon rowIcon = rowIconFormatter == null ? null : rowIconFormatter.icon(table, row);
                setIcon(rowIcon);
                // The six-pixel gap applies only when there is an icon, so text without an icon is
                // not shifted right.
                setIconTextGap(rowIcon == null ? 0 : 6);
                return this;
            }
        };
    }

    /**
     * Color.decode never returns null. Malformed text throws NumberFormatException, so every
     * palette value must be decodable.
     */
    private Color color(String hex) {
        return Color.decode(hex);
    }

    private record RowColors(Color background, Color foreground) {
    }

    /**
     * Wraps the look-and-feel header renderer to override its colors and add separator lines. Its
     * colors can be changed after construction, so applyHeaderRendererColors can update them
     * without building a new wrapper.
     */
    private static final class HeaderColorRenderer implements TableCellRenderer {
        private final TableCellRenderer delegate;
        private Color background;
        private Color foreground;
        private Color separator;

        private HeaderColorRenderer(TableCellRenderer delegate, Color background, Color foreground, Color separator) {
            this.delegate = delegate == null ? new DefaultTableCellRenderer() : delegate;
            setColors(background, foreground, separator);
        }

        private void setColors(Color background, Color foreground, Color separator) {
            this.background = background;
            this.foreground = foreground;
            this.separator = separator;
        }

        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column
        ) {
            // The delegate may return the same component on every call. Unwrapping a separator
            // border left by an earlier call stops the borders from nesting one level deeper on
            // each paint.
            Component component = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (component instanceof JComponent jComponent) {
                jComponent.setOpaque(true);
                Border originalBorder = jComponent.getBorder();
                if (originalBorder instanceof HeaderSeparatorBorder separatorBorder) {
                    originalBorder = separatorBorder.delegate();
                }
                jComponent.setBorder(new HeaderSeparatorBorder(originalBorder, separator));
            }
            component.setBackground(background);
            component.setForeground(foreground);
            return component;
        }
    }

    /**
     * Adds one-pixel separator lines on the right and bottom edges and grows the insets on those
     * sides by one, so content doesn't overlap the lines. A null separator color falls back to
     * gray.
     */
    private static final class HeaderSeparatorBorder extends AbstractBorder {
        private final Border delegate;
        private final Color separator;

        private HeaderSeparatorBorder(Border delegate, Color separator) {
            this.delegate = delegate;
            this.separator = separator == null ? Color.GRAY : separator;
        }

        private Border delegate() {
            return delegate;
        }

        @Override
        public Insets getBorderInsets(Component component, Insets insets) {
            if (delegate == null) {
                insets.set(0, 0, 1, 1);
                return insets;
            }
            Insets delegateInsets = delegate.getBorderInsets(component);
            insets.set(
                    delegateInsets.top,
                    delegateInsets.left,
                    delegateInsets.bottom + 1,
                    delegateInsets.right + 1
            );
            return insets;
        }

        @Override
        public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
            // The delegate border is painted first and the lines are drawn over it. The graphics
            // color is restored afterwards so later painting is unaffected.
            if (delegate != null) {
                delegate.paintBorder(component, graphics, x, y, width, height);
            }
            Color oldColor = graphics.getColor();
            graphics.setColor(separator);
            graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
            graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            graphics.setColor(oldColor);
        }
    }

    /**
     * An inner class because it reads the outer palette and uses fallbackColor and blend. One
     * component serves every git cell: getTableCellRendererComponent stores the code and kind, and
     * paintComponent then draws them with whatever background and foreground the component holds
     * at that moment.
     */
    private final class GitStatusRenderer extends JComponent implements TableCellRenderer {
        private static final int BADGE_TRAILING_GAP = 3;

        private final FilePanelColumnSizingSupport columnSizingSupport;
        private final BooleanSupplier colorEnabledSupplier;
        private String statusCode = "";
        private GitStatusKind statusKind = GitStatusKind.CLEAN;

        private GitStatusRenderer(FilePanelColumnSizingSupport columnSizingSupport, BooleanSupplier colorEnabledSupplier) {
            this.columnSizingSupport = columnSizingSupport;
            this.colorEnabledSupplier = colorEnabledSupplier == null ? () -> true : colorEnabledSupplier;
            setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column
        ) {
            // Null becomes an empty string. An unrecognized code maps to CLEAN, which gives it no
            // tooltip, but it is still painted because its text is not blank.
            statusCode = value == null ? "" : String.valueOf(value).trim();
            statusKind = statusKindFor(statusCode);
            setFont(table.getFont());
            setBorder(BorderFactory.createEmptyBorder(
                    0,
                    columnSizingSupport.cellHorizontalPadding(),
                    0,
                    columnSizingSupport.cellHorizontalPadding()
            ));
            setToolTipText(statusKind == GitStatusKind.CLEAN ? null : tooltipFor(statusKind));
            return this;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Paints on a copy of the graphics so the antialiasing hint and color changes don't
            // leak out. The finally block disposes the copy even on the early return for a blank
            // code.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
                if (statusCode.isBlank()) {
                    return;
                }
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                FontMetrics metrics = g.getFontMetrics(getFont());
                boolean colorEnabled = colorEnabledSupplier.getAsBoolean();
                int textWidth = metrics.stringWidth(statusCode);
                // Example for a 40 by 20 cell with text 8 pixels wide and a font height of 15: the
                // badge width is max(20,22)=22, capped at 37, so 22; the height is min(14,19)=14,
                // raised to 16; x=(40-3-22)/2=7 and y=(20-16)/2=2.
                int maxBadgeWidth = Math.max(0, getWidth() - BADGE_TRAILING_GAP);
                int badgeWidth = Math.min(Math.max(textWidth + 12, 22), maxBadgeWidth);
                int badgeHeight = Math.max(Math.min(getHeight() - 6, metrics.getHeight() + 4), 16);
                int x = Math.max(0, (getWidth() - BADGE_TRAILING_GAP - badgeWidth) / 2);
                int y = Math.max(0, (getHeight() - badgeHeight) / 2);

                Color textColor = getForeground();
                // With coloring off no badge is drawn, and the text uses the cell foreground.
                if (colorEnabled) {
                    Color badgeBackground = badgeBackground(statusKind, getBackground());
                    textColor = readableTextColor(badgeBackground);
                    g.setColor(badgeBackground);
                    // Using the badge height as the arc size gives the badge fully rounded ends.
                    g.fillRoundRect(x, y, badgeWidth, badgeHeight, badgeHeight, badgeHeight);
                }

                g.setColor(textColor);
                // Centers the text horizontally inside the badge and places the baseline so the
                // line box is vertically centered.
                int textX = x + (badgeWidth - textWidth) / 2;
                int textY = y + ((badgeHeight - metrics.getHeight()) / 2) + metrics.getAscent();
                g.drawString(statusCode, textX, textY);
            } finally {
                g.dispose();
            }
        }

        /**
         * Compares the code against each kind's display code in turn and falls back to CLEAN when
         * none matches.
         */
        private GitStatusKind statusKindFor(String statusCode) {
            for (GitStatusKind kind : GitStatusKind.values()) {
                if (kind.displayCode().equals(statusCode)) {
                    return kind;
                }
            }
            return GitStatusKind.CLEAN;
        }

        /**
         * Joins the display code and the translated label with a dash.
         */
        private String tooltipFor(GitStatusKind kind) {
            String code = kind.displayCode();
            String label = switch (kind) {
                case MODIFIED -> I18n.tr("git.status.modified");
                case STAGED -> I18n.tr("git.status.staged");
                case DELETED -> I18n.tr("git.status.deleted");
                case UNTRACKED -> I18n.tr("git.status.untracked");
                case PARTIALLY_STAGED -> I18n.tr("git.status.partially_staged");
                case CONFLICTED -> I18n.tr("git.status.conflicted");
                case IGNORED -> I18n.tr("git.status.ignored");
                case CLEAN -> I18n.tr("git.status.clean");
            };
            return code + " - " + label;
        }

        /**
         * The base is the cell background, then the palette background, then white. The accent is
         * weighted 0.68 over a dark base and 0.24 over a light one.
         */
        private Color badgeBackground(GitStatusKind kind, Color cellBackground) {
            Color base = fallbackColor(cellBackground, color(colors.backgroundHex()), Color.WHITE);
            Color accent = switch (kind) {
                case MODIFIED -> UiStateColors.gitModifiedStatus();
                case STAGED -> UiStateColors.gitStagedStatus();
                case DELETED -> UiStateColors.gitDeletedStatus();
                case UNTRACKED -> UiStateColors.gitUntrackedStatus();
                case PARTIALLY_STAGED -> UiStateColors.gitPartiallyStagedStatus();
                case CONFLICTED -> UiStateColors.gitConflictedStatus();
                case IGNORED -> UiStateColors.gitIgnoredStatus();
                case CLEAN -> UiStateColors.gitCleanStatus();
            };
            double accentWeight = isDark(base) ? 0.68d : 0.24d;
            return blend(base, accent, accentWeight);
        }

        /**
         * White text on a dark badge, black text otherwise.
         */
        private Color readableTextColor(Color background) {
            return isDark(background) ? Color.WHITE : Color.BLACK;
        }

        /**
         * Computes a weighted brightness with integer arithmetic and weights of 299, 587 and 114
         * per thousand, and treats values below 140 as dark. For example, (40,40,40) gives 40,
         * which is dark, and (200,200,200) gives 200, which is not. Null counts as not dark.
         */
        private boolean isDark(Color color) {
            if (color == null) {
                return false;
            }
            int brightness = (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000;
            return brightness < 140;
        }
    }

    /**
     * Turns a raw cell value into display text.
     */
    @FunctionalInterface
    private interface CellTextFormatter {
        String format(Object value);
    }

    /**
     * Gives the text for a view row. Returning null falls back to the cell formatter.
     */
    @FunctionalInterface
    private interface RowTextFormatter {
        String format(JTable table, int row);
    }

    /**
     * Gives the icon for a view row, or null for no icon.
     */
    @FunctionalInterface
    private interface RowIconFormatter {
        Icon icon(JTable table, int row);
    }

    /**
     * preloadFor and warmUpCommonIcons default to doing nothing, so a lambda only needs to supply
     * iconFor.
     */
    @FunctionalInterface
    private interface FileTypeIconResolver {
        Icon iconFor(FileItem item, Runnable loadedCallback);

        default void preloadFor(List<FileItem> items) {
        }

        default void warmUpCommonIcons() {
        }
    }
}
