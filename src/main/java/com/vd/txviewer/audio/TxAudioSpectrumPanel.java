package com.vd.txviewer.audio;

import com.vd.tyrix.settings.model.ViewerColors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * LED-style level meter for the audio spectrum: 80 columns, two channels of 40 bands, each a
 * stack of segments lit from the bottom by its level. The top segments light in the warning and
 * peak colours.
 */
final class TxAudioSpectrumPanel extends JPanel {
    private static final int COLUMNS = 80;
    private static final int MIN_COLUMN_PITCH = 4;
    private static final int SEGMENTS = 16;
    private static final int SEGMENT_PITCH = 4;
    /** Segments from this index up light in the warning colour, from PEAK_SEGMENT up in the peak colour. */
    private static final int WARNING_SEGMENT = 11;
    private static final int PEAK_SEGMENT = 14;
    /** Unlit segments show their colour at this alpha. */
    private static final int UNLIT_ALPHA = 40;

    private final float[] levels = new float[COLUMNS];
    private Color normalColor;
    private Color warningColor;
    private Color peakColor;

    TxAudioSpectrumPanel() {
        setOpaque(false);
        setPreferredSize(new Dimension(COLUMNS * MIN_COLUMN_PITCH, SEGMENTS * SEGMENT_PITCH));
    }

    /**
     * The smallest width of at least width that gives every column the same whole number of
     * pixels. Example: 437 gives 480, six pixels a column.
     */
    static int alignedWidthAtLeast(int width) {
        int pitch = Math.max(MIN_COLUMN_PITCH, (width + COLUMNS - 1) / COLUMNS);
        return pitch * COLUMNS;
    }

    void applyColors(ViewerColors colors) {
        normalColor = Color.decode(colors.spectrumNormalLedHex());
        warningColor = Color.decode(colors.spectrumWarningLedHex());
        peakColor = Color.decode(colors.spectrumPeakLedHex());
        repaint();
    }

    /** Levels run from 0 to 1; missing columns read as 0. */
    void updateLevels(float[] newLevels) {
        for (int column = 0; column < COLUMNS; column++) {
            levels[column] = newLevels != null && column < newLevels.length ? newLevels[column] : 0f;
        }
        repaint();
    }

    void clear() {
        updateLevels(null);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        int pitch = Math.max(1, getWidth() / COLUMNS);
        int segmentPitch = Math.max(1, getHeight() / SEGMENTS);
        int left = (getWidth() - pitch * COLUMNS) / 2;
        int bottom = getHeight();
        for (int column = 0; column < COLUMNS; column++) {
            // Example: a level of 0.5 lights the lowest 8 of 16 segments.
            int lit = Math.round(Math.max(0f, Math.min(1f, levels[column])) * SEGMENTS);
            for (int segment = 0; segment < SEGMENTS; segment++) {
                Color color = segment >= PEAK_SEGMENT ? peakColor : segment >= WARNING_SEGMENT ? warningColor : normalColor;
                graphics.setColor(segment < lit ? color : new Color(color.getRed(), color.getGreen(), color.getBlue(), UNLIT_ALPHA));
                graphics.fillRect(left + column * pitch, bottom - (segment + 1) * segmentPitch,
                        Math.max(1, pitch - 1), Math.max(1, segmentPitch - 1));
            }
        }
    }
}
