package com.vd.tyrix.ui.view;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Applies a consistent secondary-text style to status labels, using the look and
 * feel's muted foreground color when one is available.
 */
public final class StatusLabelStyle {
    private StatusLabelStyle() {
    }

    public static void apply(JLabel label) {
        if (label == null) {
            return;
        }
        // Tries a second look-and-feel key when the first is undefined.
        Color mutedForeground = UIManager.getColor("Label.disabledForeground");
        if (mutedForeground == null) {
            mutedForeground = UIManager.getColor("Component.disabledText");
        }
        // If neither key is defined, the label keeps its current foreground.
        if (mutedForeground != null) {
            label.setForeground(mutedForeground);
        }
        // Adds 2 pixels of horizontal padding and none vertically; the border is set even when the
        // color is not.
        label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
    }

    public static Border statusBarBorder() {
        return BorderFactory.createEmptyBorder(2, 5, 2, 5);
    }
}
