/*
 * Offers a hex view for sources of the file kind. The context's source is wrapped in a page source
 * and passed, with the settings and messages, to TxHexViewerPane. Sources that support range reads
 * are read page by page on demand; other sources go through StreamingCachedBinaryPageSource.
 */
package com.vd.txviewer.binary;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.txviewer.swing.ViewerContentSizePreference;

import java.io.IOException;

import javax.swing.JComponent;

/** Renderer that shows file sources as hex byte pages. */
public final class HexViewerRenderer implements ViewerRenderer, ViewerContentSizePreference {
    @Override
    public String id() {
        return "hex";
    }

    @Override
    public String displayName() {
        return "Hex";
    }

    @Override
    public int priority() {
        return 1;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        // A null probe is not supported, so callers need no null check.
        return probe != null && probe.sourceKind() == ViewerSourceKind.FILE;
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        // Each component gets its own page source.
        BinaryPageSource source = binarySource(context);
        return new TxHexViewerPane(source, context.settings(), context.messages());
    }

    private static BinaryPageSource binarySource(ViewerContext context) throws IOException {
        if (context.source().supportsRangeRead()) {
            return new RangeViewerBinaryPageSource(context.source());
        }
        // Sources without range reads are streamed into a cached page source.
        return StreamingCachedBinaryPageSource.create(context.source());
    }
}
