/*
 * Renders .ttf and .otf file sources, matching the extension in any case. It reads at most
 * maxBytes of the file and passes the bytes to FontPreviewLoader, whose model feeds a
 * TxFontViewerPane. The size limit is enforced twice: first against the declared source size
 * before the stream opens, and again while reading, for sources whose size is unknown or
 * understated.
 */
package com.vd.txviewer.font;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;

public final class FontViewerRenderer implements ViewerRenderer {
	static final int DEFAULT_MAX_BYTES = 16 * 1024 * 1024;
	private static final Set<String> FONT_EXTENSIONS = Set.of("ttf", "otf");

	private final int maxBytes;

	public FontViewerRenderer() {
		this(DEFAULT_MAX_BYTES);
	}

	FontViewerRenderer(int maxBytes) {
		if (maxBytes <= 0) {
			throw new IllegalArgumentException("maxBytes must be positive");
		}
		this.maxBytes = maxBytes;
	}

	@Override
	public String id() {
		return "font";
	}

	@Override
	public String displayName() {
		return "Font";
	}

	@Override
	public int priority() {
		return 89;
	}

	@Override
	public boolean supports(ViewerProbe probe) {
		return probe != null
				&& probe.sourceKind() == ViewerSourceKind.FILE
				&& FONT_EXTENSIONS.contains(probe.extension().toLowerCase(Locale.ROOT));
	}

	@Override
	public JComponent createComponent(ViewerContext context) throws IOException {
		if (context.source().size().isPresent() && context.source().size().getAsLong() > maxBytes) {
			throw new IOException(context.messages().text("txviewer.font.too_large"));
		}

		byte[] bytes = readBounded(context.source().openInput(), context.messages().text("txviewer.font.too_large"));
		try {
			FontPreviewModel preview = FontPreviewLoader.load(context.source().displayName(), bytes);
			return new TxFontViewerPane(preview, context.settings(), context.messages());
		} catch (IOException ex) {
			// Loader failures are rethrown with the localized load-failed text placed before the
			// original message; the too-large error from reading is thrown before this block and
			// keeps its own text.
			throw new IOException(context.messages().text("txviewer.font.load_failed") + " " + ex.getMessage(), ex);
		}
	}

	private byte[] readBounded(InputStream input, String tooLargeMessage) throws IOException {
		try (InputStream source = input) {
			// Asking for one byte past the limit separates a file of exactly maxBytes, which is
			// accepted, from a larger one; with maxBytes 4, a five-byte file returns five bytes
			// and is rejected.
			byte[] bytes = source.readNBytes(maxBytes + 1);
			if (bytes.length > maxBytes) {
				throw new IOException(tooLargeMessage);
			}
			return bytes;
		}
	}

}
