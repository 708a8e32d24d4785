/*
 * Holds the descriptive fields and metrics read from a font file; the compact constructor turns
 * each null text field into an empty string and trims the others.
 */
package com.vd.txviewer.font;

record FontMetadata(
		String format,
		String family,
		String subfamily,
		String fullName,
		String postScriptName,
		String version,
		int unitsPerEm,
		int ascender,
		int descender,
		int glyphCount) {

	FontMetadata {
		format = safe(format);
		family = safe(family);
		subfamily = safe(subfamily);
		fullName = safe(fullName);
		postScriptName = safe(postScriptName);
		version = safe(version);
	}

	private static String safe(String value) {
		return value == null ? "" : value.trim();
	}
}
