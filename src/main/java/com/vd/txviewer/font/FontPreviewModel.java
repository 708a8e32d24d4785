/*
 * Bundles a font's metadata, optional AWT preview font and glyph code points; null metadata
 * becomes blank and zeroed, and the glyph list becomes an immutable copy.
 */
package com.vd.txviewer.font;

import java.awt.Font;
import java.util.List;

record FontPreviewModel(
		FontMetadata metadata,
		Font previewFont,
		List<Integer> glyphCodePoints,
		boolean previewAvailable) {

	FontPreviewModel {
		metadata = metadata == null ? new FontMetadata("", "", "", "", "", "", 0, 0, 0, 0) : metadata;
		glyphCodePoints = glyphCodePoints == null ? List.of() : List.copyOf(glyphCodePoints);
	}

}
