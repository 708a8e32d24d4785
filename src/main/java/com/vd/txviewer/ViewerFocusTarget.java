package com.vd.txviewer;

import javax.swing.JComponent;

/** A viewer component that names the inner component that should take keyboard focus. */
public interface ViewerFocusTarget {
    JComponent preferredFocusTarget();
}
