/*
 * Turns raw font bytes into a FontPreviewModel in two independent passes. FontBox parses the bytes
 * for metadata with either the OpenType or the TrueType parser, and any parse failure propagates
 * as an IOException. AWT then builds a renderable Font; if that fails, the model has no preview
 * font, no glyphs and previewAvailable false. When AWT succeeds, glyphs are gathered from Latin
 * ranges first, and later Unicode blocks are scanned only while fewer than 64 code points have
 * been found.
 */
package com.vd.txviewer.font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.fontbox.ttf.HeaderTable;
import org.apache.fontbox.ttf.HorizontalHeaderTable;
import org.apache.fontbox.ttf.NameRecord;
import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

final class FontPreviewLoader {
	private static final int MAX_GLYPH_PREVIEW_COUNT = 224;
	private static final int[][] PREFERRED_CODEPOINT_RANGES = new int[][] {
			{0x21, 0x7E},
			{0xA1, 0xFF},
			{0x100, 0x17F}
	};

	private FontPreviewLoader() {
	}

	static FontPreviewModel load(String fileName, byte[] bytes) throws IOException {
		// The bytes are cloned so that later changes to the caller's array cannot reach the
		// parsers; null input and zero-length input both fail here.
		byte[] safeBytes = bytes == null ? new byte[0] : bytes.clone();
		if (safeBytes.length == 0) {
			throw new IOException("Font file is empty.");
		}

		// Metadata is read first, so a file that FontBox rejects fails the whole load even if AWT
		// could render it.
		FontMetadata metadata = loadMetadata(fileName, safeBytes);
		Font previewFont = loadPreviewFont(safeBytes);
		List<Integer> glyphCodePoints = previewFont == null ? List.of() : collectGlyphCodePoints(previewFont);
		return new FontPreviewModel(metadata, previewFont, glyphCodePoints, previewFont != null);
	}

	private static FontMetadata loadMetadata(String fileName, byte[] bytes) throws IOException {
		try (RandomAccessReadBuffer input = new RandomAccessReadBuffer(bytes);
				TrueTypeFont font = parser(fileName, bytes).parse(input)) {
			NamingTable naming = font.getNaming();
			HeaderTable header = font.getHeader();
			HorizontalHeaderTable horizontalHeader = font.getHorizontalHeader();
			// Each text field takes the first non-blank candidate; for example, the family falls
			// back from the naming table's family to name record 1 and then to the file's base
			// name.
			return new FontMetadata(
					formatDisplayName(font),
					firstNonBlank(
							naming == null ? "" : naming.getFontFamily(),
							nameRecord(naming, 1),
							baseName(firstNonBlank(fileName, "font"))
					),
					firstNonBlank(
							naming == null ? "" : naming.getFontSubFamily(),
							nameRecord(naming, 2)
					),
					firstNonBlank(
							nameRecord(naming, 4),
							font.getName(),
							combineName(naming == null ? "" : naming.getFontFamily(), naming == null ? "" : naming.getFontSubFamily())
					),
					firstNonBlank(
							naming == null ? "" : naming.getPostScriptName(),
							nameRecord(naming, 6)
					),
					firstNonBlank(
							nameRecord(naming, 5),
							header == null ? "" : formatRevision(header.getFontRevision()),
							formatRevision(font.getVersion())
					),
					font.getUnitsPerEm(),
					horizontalHeader == null ? 0 : horizontalHeader.getAscender(),
					horizontalHeader == null ? 0 : horizontalHeader.getDescender(),
					font.getNumberOfGlyphs()
			);
		}
	}

	private static TTFParser parser(String fileName, byte[] bytes) {
		return isOpenType(fileName, bytes) ? new OTFParser() : new TTFParser();
	}

	private static boolean isOpenType(String fileName, byte[] bytes) {
		String extension = extensionOf(fileName);
		if ("otf".equals(extension)) {
			return true;
		}
		// Besides the otf extension, a file that starts with the OTTO signature also goes to the
		// OpenType parser, whatever its name.
		return bytes.length >= 4
				&& bytes[0] == 'O'
				&& bytes[1] == 'T'
				&& bytes[2] == 'T'
				&& bytes[3] == 'O';
	}

	private static String formatDisplayName(TrueTypeFont font) {
		if (font instanceof OpenTypeFont openTypeFont) {
			return openTypeFont.isPostScript() ? "OpenType (CFF)" : "OpenType";
		}
		return "TrueType";
	}

	private static Font loadPreviewFont(byte[] bytes) {
		try (ByteArrayInputStream input = new ByteArrayInputStream(bytes)) {
			return Font.createFont(Font.TRUETYPE_FONT, input);
		} catch (IOException | FontFormatException ex) {
			return null;
		}
	}

	private static List<Integer> collectGlyphCodePoints(Font font) {
		Set<Integer> codePoints = new LinkedHashSet<>();
		for (int[] range : PREFERRED_CODEPOINT_RANGES) {
			addRange(codePoints, font, range[0], range[1], MAX_GLYPH_PREVIEW_COUNT);
		}
		// Worked case: a font that shows only 40 code points in the first three ranges is scanned
		// on through 0x180–0x2FFF, and then through 0x3000–0xFFFF if it still has fewer than 64;
		// every scan stops once 224 code points are held.
		if (codePoints.size() < 64) {
			addRange(codePoints, font, 0x180, 0x2FFF, MAX_GLYPH_PREVIEW_COUNT);
		}
		if (codePoints.size() < 64) {
			addRange(codePoints, font, 0x3000, 0xFFFF, MAX_GLYPH_PREVIEW_COUNT);
		}
		return List.copyOf(new ArrayList<>(codePoints));
	}

	private static void addRange(Set<Integer> target, Font font, int startInclusive, int endInclusive, int limit) {
		// The size check is part of the loop condition, so scanning stops as soon as the set
		// reaches limit, even in the middle of a range.
		for (int codePoint = startInclusive; codePoint <= endInclusive && target.size() < limit; codePoint++) {
			// Controls and whitespace are never collected, even when the font can display them.
			if (!Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint) || Character.isWhitespace(codePoint)) {
				continue;
			}
			if (font.canDisplay(codePoint)) {
				target.add(codePoint);
			}
		}
	}

	private static String nameRecord(NamingTable naming, int nameId) {
		if (naming == null) {
			return "";
		}
		List<NameRecord> records = naming.getNameRecords();
		if (records == null || records.isEmpty()) {
			return "";
		}

		// Records are scanned in table order: the first non-blank Windows US English record is
		// returned at once; otherwise the first non-blank record of any platform or language is
		// kept.
		String preferred = "";
		for (NameRecord record : records) {
			if (record == null || record.getNameId() != nameId) {
				continue;
			}
			String value = safe(record.getString());
			if (value.isBlank()) {
				continue;
			}
			// Windows platform, US English
			if (record.getPlatformId() == 3 && record.getLanguageId() == 1033) {
				return value;
			}
			if (preferred.isBlank()) {
				preferred = value;
			}
		}
		return preferred;
	}

	private static String firstNonBlank(String... values) {
		if (values == null) {
			return "";
		}
		for (String value : values) {
			if (value != null && !value.isBlank()) {
				return value.trim();
			}
		}
		return "";
	}

	private static String combineName(String family, String subfamily) {
		String safeFamily = safe(family);
		String safeSubfamily = safe(subfamily);
		if (safeFamily.isBlank()) {
			return safeSubfamily;
		}
		if (safeSubfamily.isBlank()) {
			return safeFamily;
		}
		return safeFamily + " " + safeSubfamily;
	}

	private static String formatRevision(float value) {
		// A zero or negative revision counts as absent, so the version chain falls through to the
		// next candidate; a positive value is fixed to three decimals with a dot, so 1.5f becomes
		// "1.500" in any locale.
		if (value <= 0f) {
			return "";
		}
		return String.format(Locale.ROOT, "%.3f", value);
	}

	private static String extensionOf(String fileName) {
		if (fileName == null || fileName.isBlank()) {
			return "";
		}
		String name = baseName(fileName);
		int dot = name.lastIndexOf('.');
		// A name with no dot, or one ending in a dot such as "font.", has no extension; otherwise
		// the suffix is lowercased, so "Serif.OTF" yields "otf".
		if (dot < 0 || dot == name.length() - 1) {
			return "";
		}
		return name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	private static String baseName(String fileName) {
		if (fileName == null || fileName.isBlank()) {
			return "font";
		}
		// Both slash kinds are checked, so C:\fonts\a.ttf and fonts/a.ttf both give a.ttf.
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return slash >= 0 ? fileName.substring(slash + 1) : fileName;
	}

	private static String safe(String value) {
		return value == null ? "" : value.trim();
	}
}
