/*
 * Stores the viewer's font, paging, hex-layout, image and audio options as an immutable record and
 * converts them to and from the viewer-side ViewerSettings type. Shorter constructors supply fixed
 * values for the later fields and funnel into the compact constructor. That constructor trims the
 * font family and resets any out-of-range number to its default instead of clamping it. Conversion
 * to ViewerSettings expands the kilobyte page size to bytes and attaches colour sets; conversion
 * back rounds bytes up to whole kilobytes and drops the colours.
 */
package com.vd.tyrix.settings.model;

import com.vd.txviewer.ViewerSettings;

public record ViewerUiSettings(
        String fontFamily,
        int fontSize,
        boolean textWrap,
        int hexBytesPerRow,
        int pageKilobytes,
        boolean showHexTextColumn,
        boolean showImageMetadata,
        int audioVolume,
        boolean audioAutoNext,
        boolean audioWrapToFirst,
        boolean audioSpectrumEnabled) {

    /**
     * Each MIN/MAX pair is an inclusive range checked by the compact constructor, and a value
     * outside it is swapped for the matching DEFAULT constant rather than moved to the nearest
     * bound.
     */
    public static final String FALLBACK_FONT_FAMILY = "Monospaced";
    public static final int DEFAULT_FONT_SIZE = 13;
    public static final int DEFAULT_HEX_BYTES_PER_ROW = 16;
    public static final int DEFAULT_PAGE_KILOBYTES = 64;
    public static final int DEFAULT_AUDIO_VOLUME = 100;
    public static final boolean DEFAULT_AUDIO_SPECTRUM_ENABLED = true;
    public static final int MIN_AUDIO_VOLUME = 0;
    public static final int MAX_AUDIO_VOLUME = 100;
    public static final int MIN_FONT_SIZE = 8;
    public static final int MAX_FONT_SIZE = 36;
    public static final int MIN_HEX_BYTES_PER_ROW = 8;
    public static final int MAX_HEX_BYTES_PER_ROW = 32;
    public static final int MIN_PAGE_KILOBYTES = 4;
    public static final int MAX_PAGE_KILOBYTES = 1024;

    public ViewerUiSettings(String fontFamily,
                            int fontSize,
                            boolean textWrap,
                            int hexBytesPerRow,
                            int pageKilobytes,
                            boolean showHexTextColumn) {
        this(fontFamily, fontSize, textWrap, hexBytesPerRow, pageKilobytes, showHexTextColumn, true);
    }

    public ViewerUiSettings(String fontFamily,
                            int fontSize,
                            boolean textWrap,
                            int hexBytesPerRow,
                            int pageKilobytes,
                            boolean showHexTextColumn,
                            boolean showImageMetadata) {
        // The audio fields default to volume 100, auto-next off, wrap-to-first off and spectrum
        // on.
        this(fontFamily, fontSize, textWrap, hexBytesPerRow, pageKilobytes, showHexTextColumn, showImageMetadata, DEFAULT_AUDIO_VOLUME, false, false, DEFAULT_AUDIO_SPECTRUM_ENABLED);
    }

    public ViewerUiSettings(String fontFamily,
                            int fontSize,
                            boolean textWrap,
                            int hexBytesPerRow,
                            int pageKilobytes,
                            boolean showHexTextColumn,
                            boolean showImageMetadata,
                            int audioVolume) {
        this(fontFamily, fontSize, textWrap, hexBytesPerRow, pageKilobytes, showHexTextColumn, showImageMetadata, audioVolume, false, false, DEFAULT_AUDIO_SPECTRUM_ENABLED);
    }

    public ViewerUiSettings(String fontFamily,
                            int fontSize,
                            boolean textWrap,
                            int hexBytesPerRow,
                            int pageKilobytes,
                            boolean showHexTextColumn,
                            boolean showImageMetadata,
                            int audioVolume,
                            boolean audioAutoNext,
                            boolean audioWrapToFirst) {
        this(fontFamily, fontSize, textWrap, hexBytesPerRow, pageKilobytes, showHexTextColumn, showImageMetadata, audioVolume, audioAutoNext, audioWrapToFirst, DEFAULT_AUDIO_SPECTRUM_ENABLED);
    }

    public ViewerUiSettings {
        if (fontFamily == null || fontFamily.isBlank()) {
            fontFamily = defaultFontFamily();
        } else {
            fontFamily = fontFamily.trim();
        }
        // For example, fontSize 40 becomes 13, not 36, while 8 and 36 themselves are kept; in the
        // same way pageKilobytes 2 becomes 64.
        if (fontSize < MIN_FONT_SIZE || fontSize > MAX_FONT_SIZE) {
            fontSize = DEFAULT_FONT_SIZE;
        }
        if (hexBytesPerRow < MIN_HEX_BYTES_PER_ROW || hexBytesPerRow > MAX_HEX_BYTES_PER_ROW) {
            hexBytesPerRow = DEFAULT_HEX_BYTES_PER_ROW;
        }
        if (pageKilobytes < MIN_PAGE_KILOBYTES || pageKilobytes > MAX_PAGE_KILOBYTES) {
            pageKilobytes = DEFAULT_PAGE_KILOBYTES;
        }
        if (audioVolume < MIN_AUDIO_VOLUME || audioVolume > MAX_AUDIO_VOLUME) {
            audioVolume = DEFAULT_AUDIO_VOLUME;
        }
    }

    /**
     * Builds the preset through the canonical constructor with wrap off, the hex text column and
     * image metadata on, and the audio defaults.
     */
    public static ViewerUiSettings defaults() {
        return new ViewerUiSettings(defaultFontFamily(), DEFAULT_FONT_SIZE, false, DEFAULT_HEX_BYTES_PER_ROW, DEFAULT_PAGE_KILOBYTES, true, true, DEFAULT_AUDIO_VOLUME, false, false, DEFAULT_AUDIO_SPECTRUM_ENABLED);
    }

    /**
     * Delegates to TerminalSettings, so the viewer and the terminal draw on one default family;
     * the compact constructor also uses this for null or blank input.
     */
    public static String defaultFontFamily() {
        return TerminalSettings.defaultFontFamily();
    }

    /**
     * Both shorter overloads fill the missing colour sets with the dark presets.
     */
    public ViewerSettings toViewerSettings() {
        return toViewerSettings(ViewerColors.darkDefaults(), MarkdownViewerColors.darkDefaults());
    }

    public ViewerSettings toViewerSettings(ViewerColors viewerColors) {
        return toViewerSettings(viewerColors, MarkdownViewerColors.darkDefaults());
    }

    public ViewerSettings toViewerSettings(ViewerColors viewerColors,
                                           MarkdownViewerColors markdownColors) {
        // pageKilobytes is multiplied by 1024 to give bytes, so 64 becomes 65536; the upper bound
        // of 1024 keeps the product at 1048576, well inside int range.
        return new ViewerSettings(
                fontFamily,
                fontSize,
                textWrap,
                hexBytesPerRow,
                pageKilobytes * 1024,
                showHexTextColumn,
                showImageMetadata,
                audioVolume,
                audioAutoNext,
                audioWrapToFirst,
                audioSpectrumEnabled,
                viewerColors,
                markdownColors);
    }

    /**
     * A null argument is read as ViewerSettings.defaults(), and colour sets on the input are not
     * carried over because this record has no colour fields.
     */
    public static ViewerUiSettings fromViewerSettings(ViewerSettings settings) {
        ViewerSettings stableSettings = settings == null ? ViewerSettings.defaults() : settings;
        long pageBytes = Math.max(1L, stableSettings.pageBytes());
        // Bytes are first raised to at least 1, then divided by 1024 and rounded up: 65536 gives
        // 64, 65537 gives 65, and 1000 gives 1, which the compact constructor then replaces with
        // 64 because it is below 4. A double above the int range narrows to Integer.MAX_VALUE and
        // is likewise reset to 64.
        int pageKilobytes = (int) Math.max(1D, Math.ceil(pageBytes / 1024D));
        return new ViewerUiSettings(
                stableSettings.fontFamily(),
                stableSettings.fontSize(),
                stableSettings.textWrap(),
                stableSettings.hexBytesPerRow(),
                pageKilobytes,
                stableSettings.showHexTextColumn(),
                stableSettings.showImageMetadata(),
                stableSettings.audioVolume(),
                stableSettings.audioAutoNext(),
                stableSettings.audioWrapToFirst(),
                stableSettings.audioSpectrumEnabled());
    }

    /**
     * Copies every other field, and the new pair goes through the compact constructor, so a blank
     * family becomes the default and an out-of-range size becomes 13.
     */
    public ViewerUiSettings withTypography(String fontFamily, int fontSize) {
        return new ViewerUiSettings(fontFamily, fontSize, textWrap, hexBytesPerRow, pageKilobytes, showHexTextColumn, showImageMetadata, audioVolume, audioAutoNext, audioWrapToFirst, audioSpectrumEnabled);
    }
}
