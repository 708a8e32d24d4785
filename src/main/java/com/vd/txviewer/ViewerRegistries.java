/*
 * Holds the two renderer registries the application uses. Each is built once when the class loads,
 * and the same instance is returned on every call. The default registry offers every renderer. The
 * hex-only registry holds a hex renderer instance of its own.
 */
package com.vd.txviewer;

import com.vd.txviewer.audio.AudioViewerRenderer;
import com.vd.txviewer.binary.HexViewerRenderer;
import com.vd.txviewer.directory.DirectoryInfoRenderer;
import com.vd.txviewer.font.FontViewerRenderer;
import com.vd.txviewer.image.ImageViewerRenderer;
import com.vd.txviewer.markdown.MarkdownViewerRenderer;
import com.vd.txviewer.midi.MidiViewerRenderer;
import com.vd.txviewer.pdf.PdfViewerRenderer;
import com.vd.txviewer.sqlite.SqliteViewerRenderer;
import com.vd.txviewer.structure.StructuredDocumentViewerRenderer;
import com.vd.txviewer.table.DelimitedTableViewerRenderer;
import com.vd.txviewer.text.TextViewerRenderer;
import com.vd.txviewer.tracker.TrackerModuleViewerRenderer;

import java.util.List;

/** The registries the application opens viewers with. */
public final class ViewerRegistries {
    /**
     * ViewerRegistry sorts this list stably by priority, highest first, so the order written here
     * only breaks ties between equal priorities. select then takes the first renderer whose
     * supports accepts the probe.
     */
    private static final ViewerRegistry DEFAULTS = new ViewerRegistry(List.of(
            new DirectoryInfoRenderer(),
            new TrackerModuleViewerRenderer(),
            new ImageViewerRenderer(),
            new AudioViewerRenderer(),
            new FontViewerRenderer(),
            new PdfViewerRenderer(),
            new MidiViewerRenderer(),
            new StructuredDocumentViewerRenderer(),
            new MarkdownViewerRenderer(),
            new SqliteViewerRenderer(),
            new DelimitedTableViewerRenderer(),
            new TextViewerRenderer(),
            new HexViewerRenderer()));
    /**
     * With a single renderer, select either returns the hex view or throws NoSuchElementException
     * when that renderer refuses the probe.
     */
    private static final ViewerRegistry HEX_ONLY = new ViewerRegistry(List.of(new HexViewerRenderer()));

    private ViewerRegistries() {
    }

    /** Every renderer; a file nothing else takes falls through to the hex view. */
    public static ViewerRegistry defaults() {
        return DEFAULTS;
    }

    /** Only the hex view, for "preview as hex". */
    public static ViewerRegistry hexOnly() {
        return HEX_ONLY;
    }
}
