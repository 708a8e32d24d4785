/*
 * Shows a font in three views: a sample-text preview at its chosen size, a grid of its glyphs with
 * their code points, and a read-only table of its metadata, plus a one-line status. All data comes
 * from the FontPreviewModel, which supplies the preview font, the glyph code points, the metadata
 * and whether a preview is available. Typing in the sample field copies the text into the preview
 * area. Changing the size spinner derives new fonts for both the preview area and the glyph grid.
 * The constructor must build the grid and table before content() wraps them, and must install
 * listeners before the first font refresh.
 */
package com.vd.txviewer.font;

import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.swing.InvisibleCaret;
import com.vd.txviewer.swing.ViewerActionBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

public final class TxFontViewerPane extends JPanel implements ViewerFocusTarget {

    private static final String DEFAULT_SAMPLE_TEXT =
            "The quick brown fox jumps over the lazy dog. 0123456789 ÁÉÍÓÖŐÚÜŰ".replace('\n', ' ');

    private final FontPreviewModel preview;
    private final ViewerMessages messages;
    private final JTextField sampleField = new JTextField(DEFAULT_SAMPLE_TEXT, 28);
    /**
     * Spinner starts at 48 and allows sizes from 8 to 288 in steps of 1.
     */
    private final JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(48, 8, 288, 1));
    private final JTextArea previewArea = new JTextArea();
    private final FontGlyphGridPanel glyphGrid;
    private final JTable metadataTable;
    private final JLabel statusLabel = new JLabel();

    public TxFontViewerPane(FontPreviewModel preview, ViewerSettings settings, ViewerMessages messages) {
        super(new BorderLayout(0, 6));
        // A null model is replaced by one built from nulls, an empty glyph list and false, so
        // later calls on preview need no null checks.
        this.preview = preview == null ? new FontPreviewModel(null, null, List.of(), false) : preview;
        this.messages = messages == null ? ViewerMessages.defaults() : messages;
        ViewerSettings effectiveSettings = settings == null ? ViewerSettings.defaults() : settings;

        // When the look and feel provides no label font, these controls keep their own default
        // fonts.
        Font uiFont = UIManager.getFont("Label.font");
        if (uiFont != null) {
            sampleField.setFont(uiFont);
            sizeSpinner.setFont(uiFont);
            statusLabel.setFont(uiFont);
        }

        // This font, based on the settings, stays in place only when the model has no preview
        // font; otherwise refreshPreviewFont replaces it.
        configurePreviewArea(effectiveSettings);
        // Both final fields must be assigned here, before content() on the next lines wraps them
        // in scroll panes.
        this.glyphGrid = new FontGlyphGridPanel(this.preview.glyphCodePoints());
        this.metadataTable = metadataTable();

        add(toolbar(), BorderLayout.NORTH);
        add(content(), BorderLayout.CENTER);
        add(statusBar(), BorderLayout.SOUTH);
        installListeners();
        // Applies the spinner's starting size once, because the change listener fires only on
        // later changes.
        refreshPreviewFont();
        updateStatus();
    }

    @Override
    public JComponent preferredFocusTarget() {
        return previewArea;
    }

    public String sampleText() {
        return sampleField.getText();
    }

    public int selectedSize() {
        return ((Number) sizeSpinner.getValue()).intValue();
    }

    public String statusText() {
        return statusLabel.getText();
    }

    public int metadataRowCount() {
        return metadataTable.getRowCount();
    }

    /**
     * Counts the code points shown in the grid, which can differ from the glyph count in the
     * metadata table.
     */
    public int glyphCount() {
        return preview.glyphCodePoints().size();
    }

    private void configurePreviewArea(ViewerSettings settings) {
        previewArea.setEditable(false);
        // Hides the cursor in the read-only area; updateSampleText still moves the caret position
        // to scroll the text back to the top.
        previewArea.setCaret(new InvisibleCaret());
        previewArea.setLineWrap(true);
        previewArea.setWrapStyleWord(true);
        previewArea.setText(DEFAULT_SAMPLE_TEXT);
        previewArea.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // Doubles the configured size with a floor of 12, so a setting of 10 gives 20 and a
        // setting of 5 gives 12.
        previewArea.setFont(new Font(settings.fontFamily(), Font.PLAIN, Math.max(12, settings.fontSize() * 2)));
    }

    private JPanel toolbar() {
        JPanel toolbar = ViewerActionBar.panel();

        toolbar.add(new JLabel(messages.text("txviewer.font.sample") + " "));
        toolbar.add(sampleField);
        toolbar.add(ViewerActionBar.separator());
        toolbar.add(new JLabel(messages.text("txviewer.font.size") + " "));
        toolbar.add(sizeSpinner);
        return toolbar;
    }

    private JComponent content() {
        JScrollPane previewScrollPane = new JScrollPane(previewArea);
        previewScrollPane.setBorder(BorderFactory.createTitledBorder(messages.text("txviewer.font.preview")));

        JScrollPane glyphScrollPane = new JScrollPane(glyphGrid);
        glyphScrollPane.setBorder(BorderFactory.createTitledBorder(messages.text("txviewer.font.glyphs")));

        JScrollPane metadataScrollPane = new JScrollPane(metadataTable);
        metadataScrollPane.setBorder(BorderFactory.createTitledBorder(messages.text("txviewer.font.metadata")));

        JSplitPane lowerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, glyphScrollPane, metadataScrollPane);
        // The glyph grid takes 72% of any extra width, and the metadata table takes the rest.
        lowerSplit.setResizeWeight(0.72);
        lowerSplit.setBorder(BorderFactory.createEmptyBorder());

        JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, previewScrollPane, lowerSplit);
        // The preview takes 38% of any extra height.
        mainSplit.setResizeWeight(0.38);
        mainSplit.setBorder(BorderFactory.createEmptyBorder());
        return mainSplit;
    }

    private JComponent statusBar() {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.add(statusLabel, BorderLayout.WEST);
        return panel;
    }

    private void installListeners() {
        // Every insert, removal or attribute change copies the whole field text into the preview
        // area.
        sampleField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                updateSampleText();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                updateSampleText();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                updateSampleText();
            }
        });
        // A size change also re-copies the sample text, because refreshPreviewFont ends with
        // updateSampleText.
        sizeSpinner.addChangeListener(event -> refreshPreviewFont());
    }

    private JTable metadataTable() {
        // The table starts with zero rows, and the overridden isCellEditable keeps every cell
        // read-only.
        DefaultTableModel model = new DefaultTableModel(
                new Object[]{messages.text("txviewer.font.property"), messages.text("txviewer.font.value")},
                0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        addMetadataRow(model, "txviewer.font.format", preview.metadata().format());
        addMetadataRow(model, "txviewer.font.family", preview.metadata().family());
        addMetadataRow(model, "txviewer.font.subfamily", preview.metadata().subfamily());
        addMetadataRow(model, "txviewer.font.full_name", preview.metadata().fullName());
        addMetadataRow(model, "txviewer.font.postscript_name", preview.metadata().postScriptName());
        addMetadataRow(model, "txviewer.font.version", preview.metadata().version());
        // Numeric fields are never blank, so a value of zero shows as "0", not "-".
        addMetadataRow(model, "txviewer.font.units_per_em", Integer.toString(preview.metadata().unitsPerEm()));
        addMetadataRow(model, "txviewer.font.ascender", Integer.toString(preview.metadata().ascender()));
        addMetadataRow(model, "txviewer.font.descender", Integer.toString(preview.metadata().descender()));
        addMetadataRow(model, "txviewer.font.glyph_count", Integer.toString(preview.metadata().glyphCount()));

        JTable table = new JTable(model);
        table.setFillsViewportHeight(true);
        table.setRowSelectionAllowed(false);
        table.getColumnModel().getColumn(0).setPreferredWidth(140);
        table.getColumnModel().getColumn(1).setPreferredWidth(280);
        return table;
    }

    private void addMetadataRow(DefaultTableModel model, String key, String value) {
        // A null or whitespace-only value is shown as "-", so no cell is left empty.
        String safeValue = value == null || value.isBlank() ? "-" : value;
        model.addRow(new Object[]{messages.text(key), safeValue});
    }

    private void updateSampleText() {
        previewArea.setText(sampleField.getText());
        // Resetting the caret to 0 keeps the view scrolled to the start after the text is
        // replaced.
        previewArea.setCaretPosition(0);
    }

    private void refreshPreviewFont() {
        Font previewFont = preview.previewFont();
        // With no preview font, both views keep their current fonts and only the text is
        // refreshed.
        if (previewFont != null) {
            int size = ((Number) sizeSpinner.getValue()).intValue();
            previewArea.setFont(previewFont.deriveFont((float) size));
            // The grid size is 58% of the spinner size, rounded and clamped to 18..42. For
            // example, 48 gives 27.84, which rounds to 28; 8 gives 5, which is raised to 18; 288
            // gives 167, which is capped at 42.
            glyphGrid.setPreviewFont(previewFont.deriveFont((float) Math.max(18, Math.min(42, Math.round(size * 0.58f)))));
        }
        updateSampleText();
    }

    /**
     * Called only from the constructor, because the counts it shows do not change with the sample
     * text or size.
     */
    private void updateStatus() {
        if (!preview.previewAvailable()) {
            statusLabel.setText(messages.text("txviewer.font.preview_unavailable"));
            return;
        }
        // The message text is filled in with the number of grid code points and the metadata glyph
        // count.
        statusLabel.setText(messages.text("txviewer.font.status",
                preview.glyphCodePoints().size(),
                preview.metadata().glyphCount()));
    }

    /**
     * Lays out one GlyphCellPanel per code point in a fixed 8-column grid, with 8-pixel gaps and
     * an 8-pixel empty border.
     */
    private static final class FontGlyphGridPanel extends JPanel implements Scrollable {
        private static final int CELL_WIDTH = 84;
        private static final int CELL_HEIGHT = 84;
        private static final int COLUMNS = 8;

        private final List<Integer> codePoints;
        /**
         * Used for the cells built in the constructor, before the outer pane's refreshPreviewFont
         * supplies the model's font.
         */
        private Font previewFont = new Font(Font.SANS_SERIF, Font.PLAIN, 24);

        private FontGlyphGridPanel(List<Integer> codePoints) {
            super(new GridLayout(0, COLUMNS, 8, 8));
            // The list is copied so later changes to the caller's list cannot alter the grid, and
            // a null list gives an empty grid.
            this.codePoints = codePoints == null ? List.of() : List.copyOf(codePoints);
            setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            setOpaque(true);
            rebuildCells();
        }

        private void setPreviewFont(Font previewFont) {
            if (previewFont == null) {
                return;
            }
            this.previewFont = previewFont;
            // Pushes the font into the existing cells instead of rebuilding them, then repaints
            // once.
            for (Component component : getComponents()) {
                if (component instanceof GlyphCellPanel cellPanel) {
                    cellPanel.setPreviewFont(previewFont);
                }
            }
            repaint();
        }

        private void rebuildCells() {
            removeAll();
            for (Integer codePoint : codePoints) {
                add(new GlyphCellPanel(codePoint == null ? 0 : codePoint, previewFont));
            }
        }

        @Override
        public Dimension getPreferredSize() {
            // At least one row, so an empty grid still has height. For example, 20 code points
            // need 3 rows, giving a height of 3*84 + 2*8 + 16 = 284 and a width of 8*84 + 7*8 + 16
            // = 744; the 8s match the layout gaps and the 16 is the border on both sides.
            int rows = Math.max(1, (int) Math.ceil(codePoints.size() / (double) COLUMNS));
            int width = (COLUMNS * CELL_WIDTH) + ((COLUMNS - 1) * 8) + 16;
            int height = (rows * CELL_HEIGHT) + ((rows - 1) * 8) + 16;
            return new Dimension(width, height);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // Asks the viewport for 8*84 + 32 = 704 pixels of width and max(336, 320) = 336 pixels
            // of height.
            return new Dimension((COLUMNS * CELL_WIDTH) + 32, Math.max(CELL_HEIGHT * 4, 320));
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 24;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Scrolls a page minus 32 pixels so some context stays in view, but never less than 64
            // pixels.
            return Math.max(64, visibleRect.height - 32);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * Draws one glyph centered in its cell, with its code point label at the bottom, using colors
     * from the current look and feel.
     */
    private static final class GlyphCellPanel extends JPanel {
        private final int codePoint;
        private Font previewFont;

        private GlyphCellPanel(int codePoint, Font previewFont) {
            this.codePoint = codePoint;
            this.previewFont = previewFont == null ? new Font(Font.SANS_SERIF, Font.PLAIN, 24) : previewFont;
            setOpaque(true);
            applyThemeColors();
        }

        private void setPreviewFont(Font previewFont) {
            this.previewFont = previewFont == null ? this.previewFont : previewFont;
        }

        /**
         * Re-applies the background and border when the look and feel changes, so cells follow the
         * new theme.
         */
        @Override
        public void updateUI() {
            super.updateUI();
            applyThemeColors();
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(FontGlyphGridPanel.CELL_WIDTH, FontGlyphGridPanel.CELL_HEIGHT);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            // Works on a copy of the graphics so the hints and fonts set here do not affect other
            // painting; the copy is disposed in the finally block.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Character.toChars throws IllegalArgumentException for a value that is not a
                // valid code point.
                String glyph = new String(Character.toChars(codePoint));
                g.setColor(foregroundColor());
                g.setFont(previewFont);
                FontMetrics glyphMetrics = g.getFontMetrics();
                int glyphWidth = glyphMetrics.stringWidth(glyph);
                int glyphX = Math.max(8, (getWidth() - glyphWidth) / 2);
                // Puts the baseline a third of the ascent below the middle, but no higher than 28.
                // For example, a height of 84 and an ascent of 30 give 42 + 10 = 52.
                int glyphY = Math.max(28, (getHeight() / 2) + (glyphMetrics.getAscent() / 3));
                g.drawString(glyph, glyphX, glyphY);

                // Pads to at least four hex digits, so 65 is shown as U+0041.
                String label = "U+%04X".formatted(codePoint);
                Font labelFont = UIManager.getFont("Label.font");
                if (labelFont == null) {
                    labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
                }
                g.setFont(labelFont.deriveFont(11f));
                g.setColor(mutedColor());
                FontMetrics labelMetrics = g.getFontMetrics();
                int labelX = Math.max(6, (getWidth() - labelMetrics.stringWidth(label)) / 2);
                int labelY = getHeight() - 10;
                g.drawString(label, labelX, labelY);
            } finally {
                g.dispose();
            }
        }

        private static Color foregroundColor() {
            Color color = UIManager.getColor("Label.foreground");
            return color == null ? Color.BLACK : color;
        }

        private static Color mutedColor() {
            Color color = UIManager.getColor("Label.disabledForeground");
            return color == null ? foregroundColor().darker() : color;
        }

        private static Color borderColor() {
            Color color = UIManager.getColor("Component.borderColor");
            // Falls back to a fixed RGB color when the theme defines no border color.
            return color == null ? new Color(0xD0D7DE) : color;
        }

        private void applyThemeColors() {
            setBackground(UIManager.getColor("Panel.background"));
            setBorder(BorderFactory.createLineBorder(borderColor()));
        }
    }
}
