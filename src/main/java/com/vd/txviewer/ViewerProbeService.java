package com.vd.txviewer;

import com.vd.txtext.TextCharsetDetector;
import com.vd.txviewer.image.ImageEditSupport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Probes a source by its kind, its name's extension and its first bytes, so the registry can pick
 * a renderer without reading the whole content.
 */
public final class ViewerProbeService {
    /** Large enough for the tracker module signature at offset 1080 and for charset guessing. */
    static final int SAMPLE_BYTES = 16 * 1024;

    private static final List<Signature> SIGNATURES = List.of(
            new Signature(0, "%PDF-", "application/pdf"),
            new Signature(0, "\211PNG\r\n\032\n", "image/png"),
            new Signature(0, "\377\330\377", "image/jpeg"),
            new Signature(0, "GIF8", "image/gif"),
            new Signature(0, "II*\0", "image/tiff"),
            new Signature(0, "MM\0*", "image/tiff"),
            new Signature(8, "WEBP", "image/webp"),
            new Signature(8, "WAVE", "audio/wav"),
            new Signature(8, "AIFF", "audio/aiff"),
            new Signature(0, "ID3", "audio/mpeg"),
            new Signature(0, "MThd", "audio/midi"),
            new Signature(0, "Extended Module: ", "audio/x-xm"),
            new Signature(44, "SCRM", "audio/x-s3m"),
            new Signature(1080, "M.K.", "audio/x-mod"),
            new Signature(1080, "M!K!", "audio/x-mod"),
            new Signature(1080, "FLT4", "audio/x-mod"),
            new Signature(1080, "4CHN", "audio/x-mod"),
            new Signature(1080, "6CHN", "audio/x-mod"),
            new Signature(1080, "8CHN", "audio/x-mod"));

    public ViewerProbe probe(ViewerSource source) throws IOException {
        String extension = extension(source.displayName());
        if (source.kind() == ViewerSourceKind.DIRECTORY) {
            return new ViewerProbe(ViewerSourceKind.DIRECTORY, extension, "", new byte[0], false, false, false, null);
        }
        byte[] sample;
        try (InputStream input = source.openInput()) {
            sample = input.readNBytes(SAMPLE_BYTES);
        }
        // A null detection means the bytes did not decode as text in any charset.
        TextCharsetDetector.Detection detection = TextCharsetDetector.detectDetailed(sample, extension);
        String detectedType = detectType(sample, detection == null);
        boolean likelyBinary = detection == null || !detectedType.isEmpty();
        boolean likelyImage = detectedType.startsWith("image/") || ImageEditSupport.isKnownImageExtension(extension);
        return new ViewerProbe(source.kind(), extension, detectedType, sample, detection != null, likelyBinary, likelyImage, detection);
    }

    /**
     * Example: "Photo.JPG" gives "jpg", "archive.tar.gz" gives "gz", and ".bashrc" or "README"
     * give "".
     */
    private static String extension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String detectType(byte[] sample, boolean binary) {
        for (Signature signature : SIGNATURES) {
            if (signature.matches(sample)) {
                return signature.type();
            }
        }
        // "BM" alone is too short a signature to trust for a sample that reads as text.
        if (binary && sample.length >= 14 && sample[0] == 'B' && sample[1] == 'M') {
            return "image/bmp";
        }
        return "";
    }

    /** Signature characters are all below 256, so each stands for exactly one byte. */
    private record Signature(int offset, String text, String type) {
        boolean matches(byte[] sample) {
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            if (sample.length < offset + bytes.length) {
                return false;
            }
            for (int index = 0; index < bytes.length; index++) {
                if (sample[offset + index] != bytes[index]) {
                    return false;
                }
            }
            return true;
        }
    }
}
