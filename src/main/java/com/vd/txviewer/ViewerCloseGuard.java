package com.vd.txviewer;

/** A viewer component that may keep its viewer open, for example to save unsaved changes. */
public interface ViewerCloseGuard {
    boolean confirmViewerClose();
}
