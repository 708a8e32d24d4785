package com.vd.txviewer;

/** The renderer a registry chose for one probe. */
public record ViewerSelection(ViewerRenderer renderer) {
}
