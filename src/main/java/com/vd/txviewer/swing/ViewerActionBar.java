package com.vd.txviewer.swing;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/** The shared pieces of the viewers' tool rows. */
public final class ViewerActionBar {
    private ViewerActionBar() {
    }

    /** A row that lines its items up from the leading edge, 6 pixels apart. */
    public static JPanel panel() {
        return new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 0));
    }

    public static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(event -> action.run());
        return button;
    }

    /** A vertical rule between groups of items. */
    public static JSeparator separator() {
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        separator.setPreferredSize(new Dimension(8, 22));
        return separator;
    }
}
