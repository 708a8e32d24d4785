/*
 * An immutable record of viewer preferences. Each with method copies every component and replaces
 * exactly one, so a change yields a new instance for the caller to keep. Defaults come from the
 * stored UI settings model. Volume bounding lives in clampAudioVolume alone.
 */
package com.vd.txviewer;

import com.vd.tyrix.settings.model.MarkdownViewerColors;
import com.vd.tyrix.settings.model.ViewerColors;
import com.vd.tyrix.settings.model.ViewerUiSettings;

/**
 * Viewer preferences as the renderers use them. pageBytes is the size of one text or hex page in
 * bytes; audioVolume runs from 0 to 100.
 */
public record ViewerSettings(
        String fontFamily,
        int fontSize,
        boolean textWrap,
        int hexBytesPerRow,
        int pageBytes,
        boolean showHexTextColumn,
        boolean showImageMetadata,
        int audioVolume,
        boolean audioAutoNext,
        boolean audioWrapToFirst,
        boolean audioSpectrumEnabled,
        ViewerColors colors,
        MarkdownViewerColors markdownColors) {

    /**
     * These are the inclusive bounds clampAudioVolume enforces, matching the 0 to 100 volume range
     * the record documents.
     */
    private static final int MIN_AUDIO_VOLUME = 0;
    private static final int MAX_AUDIO_VOLUME = 100;

    /** The stored settings' defaults with the dark colours. */
    public static ViewerSettings defaults() {
        // Delegates to the stored settings model's defaults and converts them, so this record
        // holds no default values of its own.
        return ViewerUiSettings.defaults().toViewerSettings();
    }

    /** Example: -5 gives 0 and 120 gives 100. */
    public static int clampAudioVolume(int volume) {
        // Math.min caps the value at 100, then Math.max lifts it to 0. A value already in range
        // comes back unchanged, for example 42 gives 42.
        return Math.max(MIN_AUDIO_VOLUME, Math.min(MAX_AUDIO_VOLUME, volume));
    }

    /**
     * The constructor is positional: arguments must follow the record's component order. Two
     * swapped boolean or int components would still compile.
     */
    public ViewerSettings withShowImageMetadata(boolean show) {
        return new ViewerSettings(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn, show,
                audioVolume, audioAutoNext, audioWrapToFirst, audioSpectrumEnabled, colors, markdownColors);
    }

    /**
     * The volume is stored as given, without clamping. A value outside 0 to 100 stays out of range
     * unless it first passes through clampAudioVolume.
     */
    public ViewerSettings withAudioVolume(int volume) {
        return new ViewerSettings(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn, showImageMetadata,
                volume, audioAutoNext, audioWrapToFirst, audioSpectrumEnabled, colors, markdownColors);
    }

    /**
     * Only audioAutoNext changes; every other component is carried over.
     */
    public ViewerSettings withAudioAutoNext(boolean autoNext) {
        return new ViewerSettings(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn, showImageMetadata,
                audioVolume, autoNext, audioWrapToFirst, audioSpectrumEnabled, colors, markdownColors);
    }

    /**
     * Only audioWrapToFirst changes; every other component is carried over.
     */
    public ViewerSettings withAudioWrapToFirst(boolean wrapToFirst) {
        return new ViewerSettings(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn, showImageMetadata,
                audioVolume, audioAutoNext, wrapToFirst, audioSpectrumEnabled, colors, markdownColors);
    }

    /**
     * Only audioSpectrumEnabled changes; every other component is carried over.
     */
    public ViewerSettings withAudioSpectrumEnabled(boolean enabled) {
        return new ViewerSettings(fontFamily, fontSize, textWrap, hexBytesPerRow, pageBytes, showHexTextColumn, showImageMetadata,
                audioVolume, audioAutoNext, audioWrapToFirst, enabled, colors, markdownColors);
    }
}
