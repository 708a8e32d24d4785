package com.vd.txviewer;

import java.io.IOException;

import javax.swing.JComponent;

/**
 * One kind of viewer. The registry offers a source to the renderers by falling priority and takes
 * the first that supports its probe.
 */
public interface ViewerRenderer {
    String id();

    String displayName();

    int priority();

    boolean supports(ViewerProbe probe);

    /** Builds the viewer component; runs off the event thread. */
    JComponent createComponent(ViewerContext context) throws IOException;
}
