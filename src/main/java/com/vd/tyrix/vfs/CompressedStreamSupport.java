/*
 * Matches file names to compression formats by suffix and wraps raw streams in the matching
 * Commons Compress decoder. There are separate tar, cpio and single-file classifiers, and the
 * single-file one returns null for any tar or cpio name, so "x.tar.gz" is never read as a lone
 * gzip file. All matching lowercases with Locale.ROOT and so ignores case. singleFileDisplayName
 * strips the same suffixes to name the decoded content, and openDecodedInput turns a path or
 * stream plus a Compression into a readable stream.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;

final class CompressedStreamSupport {
    private CompressedStreamSupport() {
    }

    /**
     * NONE means a plain .tar and null means the name is not a tar name; ".tar.gz" does not end
     * with ".tar", so the first check does not catch compressed tars.
     */
    static Compression tarCompressionForName(String fileName) {
        String name = normalizeName(fileName);
        if (name.endsWith(".tar")) {
            return Compression.NONE;
        }
        if (name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
            return Compression.GZIP;
        }
        if (name.endsWith(".tar.bz2") || name.endsWith(".tbz2") || name.endsWith(".tbz")) {
            return Compression.BZIP2;
        }
        if (name.endsWith(".tar.xz") || name.endsWith(".txz")) {
            return Compression.XZ;
        }
        if (name.endsWith(".tar.zst") || name.endsWith(".tzst")) {
            return Compression.ZSTD;
        }
        if (name.endsWith(".tar.lz4") || name.endsWith(".tlz4")) {
            return Compression.LZ4;
        }
        return null;
    }

    static Compression cpioCompressionForName(String fileName) {
        String name = normalizeName(fileName);
        if (name.endsWith(".cpio")) {
            return Compression.NONE;
        }
        if (name.endsWith(".cpio.gz") || name.endsWith(".cpgz")) {
            return Compression.GZIP;
        }
        if (name.endsWith(".cpio.bz2")) {
            return Compression.BZIP2;
        }
        if (name.endsWith(".cpio.xz")) {
            return Compression.XZ;
        }
        if (name.endsWith(".cpio.zst")) {
            return Compression.ZSTD;
        }
        if (name.endsWith(".cpio.lz4")) {
            return Compression.LZ4;
        }
        return null;
    }

    /**
     * "notes.tar.gz" matches the tar classifier and gives null, while "notes.txt.gz" gives GZIP.
     * This method never returns NONE.
     */
    static Compression singleFileCompressionForName(String fileName) {
        String name = normalizeName(fileName);
        if (tarCompressionForName(name) != null || cpioCompressionForName(name) != null) {
            return null;
        }
        if (name.endsWith(".gz")) {
            return Compression.GZIP;
        }
        if (name.endsWith(".bz2")) {
            return Compression.BZIP2;
        }
        if (name.endsWith(".xz")) {
            return Compression.XZ;
        }
        if (name.endsWith(".zst")) {
            return Compression.ZSTD;
        }
        if (name.endsWith(".lz4")) {
            return Compression.LZ4;
        }
        return null;
    }

    /**
     * A null source or compression is reported as an IOException, not a NullPointerException. The
     * file is opened from its absolute, normalized form before it is wrapped.
     */
    static InputStream openDecodedInput(Path source, Compression compression) throws IOException {
        if (source == null || compression == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        InputStream raw = Files.newInputStream(source.toAbsolutePath().normalize());
        return openDecodedInput(raw, compression);
    }

    /**
     * Decoder constructors such as the gzip one read the stream header at once, so a corrupt or
     * mismatched file fails here. In that case the raw stream is closed before rethrowing so the
     * file handle is not left open. On success the caller owns and must close the returned stream,
     * and NONE returns the raw stream unchanged.
     */
    static InputStream openDecodedInput(InputStream raw, Compression compression) throws IOException {
        if (raw == null || compression == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        try {
            return switch (compression) {
                case NONE -> raw;
                case GZIP -> new GzipCompressorInputStream(raw);
                case BZIP2 -> new BZip2CompressorInputStream(raw);
                case XZ -> new XZCompressorInputStream(raw);
                case ZSTD -> new ZstdCompressorInputStream(raw);
                case LZ4 -> new FramedLZ4CompressorInputStream(raw);
            };
        } catch (IOException | RuntimeException e) {
            raw.close();
            throw e;
        }
    }

    /**
     * The first matching suffix is stripped without regard to case, and the rest keeps its case:
     * "Data.JSON.GZ" becomes "Data.JSON". A bare ".gz" strips to empty and becomes "decompressed",
     * and a name with no known suffix is returned as is.
     */
    static String singleFileDisplayName(String fileName) {
        String name = fileName == null || fileName.isBlank() ? "decompressed" : fileName;
        String lower = name.toLowerCase(Locale.ROOT);
        String stripped = stripSuffix(name, lower, ".gz");
        if (stripped != null) {
            return fallbackName(stripped);
        }
        stripped = stripSuffix(name, lower, ".bz2");
        if (stripped != null) {
            return fallbackName(stripped);
        }
        stripped = stripSuffix(name, lower, ".xz");
        if (stripped != null) {
            return fallbackName(stripped);
        }
        stripped = stripSuffix(name, lower, ".zst");
        if (stripped != null) {
            return fallbackName(stripped);
        }
        stripped = stripSuffix(name, lower, ".lz4");
        if (stripped != null) {
            return fallbackName(stripped);
        }
        return name;
    }

    private static String normalizeName(String fileName) {
        return fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
    }

    /**
     * The suffix is matched on the lowercased copy, but the cut is made on the original name so
     * the result keeps its case.
     */
    private static String stripSuffix(String name, String lower, String suffix) {
        return lower.endsWith(suffix)
                ? name.substring(0, name.length() - suffix.length())
                : null;
    }

    private static String fallbackName(String name) {
        return name == null || name.isBlank() ? "decompressed" : name;
    }

    /**
     * NONE comes only from the tar and cpio classifiers, for uncompressed archives.
     */
    enum Compression {
        NONE,
        GZIP,
        BZIP2,
        XZ,
        ZSTD,
        LZ4
    }
}
