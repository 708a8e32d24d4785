/*
 * Renders structured text files as a tree pane when their extension maps to a known format.
 * createComponent checks the format and any declared size, picks a charset, reads at most maxBytes
 * plus one byte, then decodes and parses the text. It hands the parsed root to the pane together
 * with the encoding name. Oversize input and parse errors surface as IOException with localized
 * messages.
 */
package com.vd.txviewer.structure;

import com.vd.txtext.TextCharsetDetector;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;

public final class StructuredDocumentViewerRenderer implements ViewerRenderer {
    /**
     * 4 MiB, that is 4,194,304 bytes.
     */
    static final int DEFAULT_MAX_BYTES = 4 * 1024 * 1024;

    private final int maxBytes;

    public StructuredDocumentViewerRenderer() {
        this(DEFAULT_MAX_BYTES);
    }

    StructuredDocumentViewerRenderer(int maxBytes) {
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("maxBytes must be positive");
        }
        this.maxBytes = maxBytes;
    }

    @Override
    public String id() {
        return "structure";
    }

    @Override
    public String displayName() {
        return "Structure";
    }

    @Override
    public int priority() {
        return 88;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        // Rejects a null probe, non-file sources, and content that is not likely text or is likely
        // binary.
        if (probe == null || probe.sourceKind() != ViewerSourceKind.FILE || !probe.likelyText() || probe.likelyBinary()) {
            return false;
        }
        return StructuredDocumentFormat.fromExtension(probe.extension()) != null;
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        StructuredDocumentFormat format =
                StructuredDocumentFormat.fromExtension(context.probe().extension());
        if (format == null) {
            throw new IOException(context.messages().text("txviewer.structure.parse_failed"));
        }
        // This early check applies only when the source reports a size; readBounded enforces the
        // cap either way.
        if (context.source().size().isPresent()
                && context.source().size().getAsLong() > maxBytes) {
            throw new IOException(context.messages().text("txviewer.structure.too_large"));
        }
        // Uses the probe's detected charset first, then detection on the sample and extension,
        // then UTF-8.
        Charset charset = context.probe().detectedCharset()
                .orElseGet(() -> {
                    Charset detected = TextCharsetDetector.detect(context.probe().sample(), context.probe().extension());
                    return detected == null ? StandardCharsets.UTF_8 : detected;
                });
        String encodingDisplayName = context.probe().effectiveDetectedCharsetDisplayName();
        // A missing or blank display name falls back to the charset's own name.
        if (encodingDisplayName == null || encodingDisplayName.isBlank()) {
            encodingDisplayName = charset.name();
        }
        byte[] bytes = readBounded(
                context.source().openInput(),
                context.messages().text("txviewer.structure.too_large"));
        String text = new String(bytes, charset);
        StructuredNode root;
        try {
            root = StructuredDocumentParser.parse(text, format);
        } catch (IOException ex) {
            // Keeps the parser's message after the localized one and preserves it as the cause.
            throw new IOException(
                    context.messages().text("txviewer.structure.parse_failed")
                            + " " + ex.getMessage(),
                    ex);
        }
        return new TxStructuredDocumentViewerPane(
                root,
                format,
                context.settings(),
                context.messages(),
                encodingDisplayName);
    }

    private byte[] readBounded(InputStream input, String tooLargeMessage) throws IOException {
        try (InputStream source = input) {
            // Asking for one byte more than the cap reveals overflow: with a cap of 4, reading 5
            // bytes is rejected while exactly 4 is accepted.
            byte[] bytes = source.readNBytes(maxBytes + 1);
            if (bytes.length > maxBytes) {
                throw new IOException(tooLargeMessage);
            }
            return bytes;
        }
    }
}
