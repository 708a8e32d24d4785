/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal.model;

import com.jediterm.terminal.TextStyle;

/** The style new text is written in, and the default that a reset (SGR 0) goes back to. */
public final class StyleState {
    private volatile TextStyle defaultStyle;
    private volatile TextStyle current;

    public StyleState(TextStyle defaultStyle) {
        this.defaultStyle = defaultStyle;
        this.current = defaultStyle;
    }

    public TextStyle getCurrent() {
        return current;
    }

    public void setCurrent(TextStyle style) {
        current = style;
    }

    public TextStyle getDefaultStyle() {
        return defaultStyle;
    }

    public void setDefaultStyle(TextStyle style) {
        defaultStyle = style;
    }
}
