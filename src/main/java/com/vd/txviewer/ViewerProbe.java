package com.vd.txviewer;

import com.vd.txtext.TextCharsetDetector;

import java.nio.charset.Charset;
import java.util.Optional;

/**
 * What a look at a source's name, kind and first bytes found. detectedType is a media type such as
 * "application/pdf", or "" when nothing was recognised. likelyText and likelyBinary are not
 * opposites: a PDF written in plain ASCII is both, since it decodes as text but carries a binary
 * format's signature.
 */
public record ViewerProbe(
        ViewerSourceKind sourceKind,
        String extension,
        String detectedType,
        byte[] sample,
        boolean likelyText,
        boolean likelyBinary,
        boolean likelyImage,
        TextCharsetDetector.Detection charsetDetection) {

    /** The charset the sample decodes with, empty when it did not look like text. */
    public Optional<Charset> detectedCharset() {
        return charsetDetection == null ? Optional.empty() : Optional.of(charsetDetection.charset());
    }

    /**
     * The charset name to show, listing every charset the sample fits when the guess is ambiguous,
     * e.g. "ISO-8859-1 / windows-1252"; "" when the sample did not look like text.
     */
    public String effectiveDetectedCharsetDisplayName() {
        return charsetDetection == null ? "" : charsetDetection.displayName();
    }
}
