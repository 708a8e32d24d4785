/*
 * Picks the viewer for files probed as text and builds one of two Swing panes for them. If the
 * file name maps to a language with a real syntax style and the whole file fits under the byte
 * cap, it is read into memory, decoded and shown in the syntax-highlighting pane. Otherwise the
 * text pane reads the source page by page through a range-read or streaming cached byte source.
 * Both panes get the same charset and encoding label, resolved once per component.
 */
package com.vd.txviewer.text;

import com.vd.txeditor.EditorLanguageProfile;
import com.vd.txeditor.EditorLanguageRegistry;
import com.vd.txtext.TextCharsetDetector;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.txviewer.binary.BinaryPageSource;
import com.vd.txviewer.binary.RangeViewerBinaryPageSource;
import com.vd.txviewer.binary.StreamingCachedBinaryPageSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;

public final class TextViewerRenderer implements ViewerRenderer {
    /**
     * Default cap on bytes read for highlighting: 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    static final int DEFAULT_MAX_HIGHLIGHT_BYTES = 4 * 1024 * 1024;
    private final EditorLanguageRegistry languageRegistry = new EditorLanguageRegistry();
    private final int maxHighlightBytes;

    public TextViewerRenderer() {
        this(DEFAULT_MAX_HIGHLIGHT_BYTES);
    }

    /**
     * A cap of zero or less is rejected, because a non-positive cap would make the size checks in
     * readFullTextIfSmallEnough meaningless.
     */
    TextViewerRenderer(int maxHighlightBytes) {
        if (maxHighlightBytes <= 0) {
            throw new IllegalArgumentException("maxHighlightBytes must be positive");
        }
        this.maxHighlightBytes = maxHighlightBytes;
    }

    @Override
    public String id() {
        return "text";
    }

    @Override
    public String displayName() {
        return "Text";
    }

    @Override
    public int priority() {
        return 80;
    }

    /**
     * Accepts only file sources that the probe judged likely text and not likely binary; a null
     * probe is declined rather than throwing.
     */
    @Override
    public boolean supports(ViewerProbe probe) {
        return probe != null
                && probe.sourceKind() == ViewerSourceKind.FILE
                && probe.likelyText()
                && !probe.likelyBinary();
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        // Charset order is the probe's detected charset, then detection from the sample bytes and
        // extension, then UTF-8 when detection returns null.
        Charset charset = context.probe().detectedCharset().orElseGet(() -> {
            Charset detected = TextCharsetDetector.detect(
                    context.probe().sample(),
                    context.probe().extension()
            );
            return detected == null ? StandardCharsets.UTF_8 : detected;
        });

        // The label prefers the probe's own display name and falls back to the resolved charset's
        // canonical name when that is null or blank.
        String encodingDisplayName = context.probe().effectiveDetectedCharsetDisplayName();
        if (encodingDisplayName == null || encodingDisplayName.isBlank()) {
            encodingDisplayName = charset.name();
        }

        EditorLanguageProfile language = languageRegistry.detect(context.source().displayName());
        // Files that are too large or have no highlightable language fall through to the paged
        // text pane below.
        if (supportsSyntaxHighlighting(language)) {
            byte[] bytes = readFullTextIfSmallEnough(context);
            if (bytes != null) {
                return new TxSyntaxTextViewerPane(
                        TextCharsetDetector.decode(bytes, charset),
                        language,
                        context.settings(),
                        context.messages(),
                        encodingDisplayName,
                        bytes.length
                );
            }
        }

        BinaryPageSource source = binarySource(context);
        return new TxTextViewerPane(
                source,
                context.settings(),
                context.messages(),
                charset,
                encodingDisplayName
        );
    }

    /**
     * Sources that allow range reads are paged directly; all others go through a streaming cache.
     */
    private static BinaryPageSource binarySource(ViewerContext context) throws IOException {
        if (context.source().supportsRangeRead()) {
            return new RangeViewerBinaryPageSource(context.source());
        }
        return StreamingCachedBinaryPageSource.create(context.source());
    }

    private boolean supportsSyntaxHighlighting(EditorLanguageProfile language) {
        // A profile whose style is plain text gains nothing from highlighting, so it takes the
        // paged path.
        return language != null && !"text/plain".equals(language.syntaxStyle());
    }

    /**
     * Returns null when the content exceeds the cap. Reading cap + 1 bytes catches oversize
     * sources whose size is unknown: with a cap of 4, a 5-byte stream yields 5 bytes, 5 > 4, so
     * null is returned.
     */
    private byte[] readFullTextIfSmallEnough(ViewerContext context) throws IOException {
        if (context.source().size().isPresent() && context.source().size().getAsLong() > maxHighlightBytes) {
            return null;
        }
        try (InputStream input = context.source().openInput()) {
            byte[] bytes = input.readNBytes(maxHighlightBytes + 1);
            if (bytes.length > maxHighlightBytes) {
                return null;
            }
            return bytes;
        }
    }
}
