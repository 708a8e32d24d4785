package com.vd.txviewer.swing;

import java.awt.Graphics;

import javax.swing.text.DefaultCaret;

/**
 * Keeps scrolling/search keyboard behaviour without showing a text cursor in read-only views.
 */
public final class InvisibleCaret extends DefaultCaret {
    /**
     * Creates an always-hidden caret for read-only text views.
     */
    public InvisibleCaret() {
        // Zero blink rate stops the blink timer.
        setBlinkRate(0);
    }

    @Override
    public void setVisible(boolean visible) {
        // Visibility is forced off, whatever the caller asks for.
        super.setVisible(false);
    }

    @Override
    public void paint(Graphics graphics) {
        // Keep scrolling/search/selection behaviour, but never show a caret in the read-only view.
    }
}
