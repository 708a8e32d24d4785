/*
 * Viewer plugin that claims Markdown files by extension when the probe judges them to be text, and
 * builds a TxMarkdownViewerPane from their decoded contents. supports filters on source kind, the
 * text and binary flags and the lower-cased extension. createComponent first rejects a source
 * whose declared size exceeds maxBytes, then picks a charset, reads at most maxBytes + 1 bytes,
 * and decodes them. The size limit is enforced twice because a source may not report its size.
 */
package com.vd.txviewer.markdown;

import com.vd.txtext.TextCharsetDetector;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;

public final class MarkdownViewerRenderer implements ViewerRenderer {
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    static final int DEFAULT_MAX_BYTES = 4 * 1024 * 1024;
    private static final Set<String> MARKDOWN_EXTENSIONS = Set.of("md", "markdown");

    private final int maxBytes;

    public MarkdownViewerRenderer() {
        this(DEFAULT_MAX_BYTES);
    }

    MarkdownViewerRenderer(int maxBytes) {
        // Zero or negative limits are rejected up front.
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("maxBytes must be positive");
        }
        this.maxBytes = maxBytes;
    }

    @Override
    public String id() {
        return "markdown";
    }

    @Override
    public String displayName() {
        return "Markdown";
    }

    @Override
    public int priority() {
        return 86;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        if (probe == null || probe.sourceKind() != ViewerSourceKind.FILE) {
            return false;
        }
        if (!probe.likelyText() || probe.likelyBinary()) {
            return false;
        }
        // Lower-casing lets "README.MD" match as well as "readme.md".
        return MARKDOWN_EXTENSIONS.contains(probe.extension().toLowerCase(Locale.ROOT));
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        if (context.source().size().isPresent() && context.source().size().getAsLong() > maxBytes) {
            throw new IOException(context.messages().text("txviewer.markdown.too_large"));
        }
        // Charset choice: the probe's detected charset first, then detection on the sample and
        // extension, then UTF-8 when detection returns null.
        Charset charset = context.probe().detectedCharset()
                .orElseGet(() -> {
                    Charset detected = TextCharsetDetector.detect(context.probe().sample(), context.probe().extension());
                    return detected == null ? StandardCharsets.UTF_8 : detected;
                });
        String encodingDisplayName = context.probe().effectiveDetectedCharsetDisplayName();
        if (encodingDisplayName == null || encodingDisplayName.isBlank()) {
            // Falls back to the canonical charset name, such as "UTF-8", for display.
            encodingDisplayName = charset.name();
        }
        byte[] bytes = readBounded(context.source().openInput(), context.messages().text("txviewer.markdown.too_large"));
        String markdown = TextCharsetDetector.decode(bytes, charset);
        return new TxMarkdownViewerPane(markdown, context.settings(), context.messages(), encodingDisplayName);
    }

    private byte[] readBounded(InputStream input, String tooLargeMessage) throws IOException {
        try (InputStream source = input) {
            // One extra byte is requested to tell "exactly at the limit" from "over it": with
            // maxBytes 4, a 4-byte stream passes, while a 5-byte stream returns 5 bytes and
            // throws. The try-with-resources closes the stream either way.
            byte[] bytes = source.readNBytes(maxBytes + 1);
            if (bytes.length > maxBytes) {
                throw new IOException(tooLargeMessage);
            }
            return bytes;
        }
    }
}
