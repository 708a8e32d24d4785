/*
 * Paints a JSplitPane and its Swing divider in one background color taken from the divider
 * settings. apply resolves the settings (dark defaults when null) and parses the hex string
 * through color, which falls back to a fixed hex on blank or malformed input. It sets the pane's
 * background and, only when the UI is a BasicSplitPaneUI, gives the divider the same background
 * plus a FillBorder that floods the divider's whole area. The class holds no state.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.settings.model.FilePanelDividerColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Единообразно оформляет split pane и native divider по цветам из настроек.
 */
public final class FilePanelSplitPaneStyle {
    /**
     * The private constructor leaves only static use.
     */
    private FilePanelSplitPaneStyle() {
    }

    /**
     * Применяет hex-цвет фона к split pane и native divider через контейнерный fill background.
     */
    public static void apply(JSplitPane splitPane, FilePanelDividerColors colors) {
        if (splitPane == null) {
            return;
        }
        // A null settings object still yields a color rather than an exception.
        FilePanelDividerColors effectiveColors = colors == null ? FilePanelDividerColors.darkDefaults() : colors;
        Color dividerBackground = color(effectiveColors.backgroundHex(), "#1E1E1E");

        // Opaque must be true for Swing to fill the pane background; the empty border drops the
        // look-and-feel outline around the pane.
        splitPane.setOpaque(true);
        splitPane.setBackground(dividerBackground);
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        // The divider is reachable only through a BasicSplitPaneUI; under any other UI,
        // currentDivider returns null and only the pane itself is recolored.
        BasicSplitPaneDivider divider = currentDivider(splitPane);
        if (divider != null) {
            divider.setBackground(dividerBackground);
            // This border paints over the divider's grip drawing, and its zero insets keep the
            // divider's layout space unchanged.
            divider.setBorder(new FillBorder(dividerBackground));
        }
    }

    private static BasicSplitPaneDivider currentDivider(JSplitPane splitPane) {
        if (splitPane.getUI() instanceof BasicSplitPaneUI ui) {
            return ui.getDivider();
        }
        return null;
    }

    private static Color color(String hex, String fallback) {
        try {
            // Color.decode throws NumberFormatException, a RuntimeException, on malformed text,
            // which the catch turns into the fallback; the fallback is decoded outside the try, so
            // it must itself be valid hex.
            return Color.decode(hex == null || hex.isBlank() ? fallback : hex);
        } catch (RuntimeException ex) {
            return Color.decode(fallback);
        }
    }

    /**
     * Рисует ровный общий фон divider вместо встроенного dots/grip drawing штриха Swing divider.
     */
    private static final class FillBorder extends AbstractBorder {
        private final Color color;

        private FillBorder(Color color) {
            // A null color paints black instead of failing later in fillRect.
            this.color = color == null ? Color.BLACK : color;
        }

        @Override
        public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
            // The previous Graphics color is restored after the fill so later painting with the
            // same Graphics is not tinted.
            Color oldColor = graphics.getColor();
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(oldColor);
        }

        @Override
        public Insets getBorderInsets(Component component) {
            // Zero insets mean the border reserves no room, even though paintBorder fills the full
            // bounds it is given.
            return new Insets(0, 0, 0, 0);
        }

        @Override
        public Insets getBorderInsets(Component component, Insets insets) {
            // This overload fills the caller's Insets object in place and returns it, as Swing
            // expects, instead of allocating a new one.
            insets.top = 0;
            insets.left = 0;
            insets.bottom = 0;
            insets.right = 0;
            return insets;
        }
    }
}
