/*
 * Computes digests of entries by streaming them through MessageDigest and formats each one as a
 * lower-case hex line. The generate methods only build the text, and the write methods store it
 * through the target directory's provider, so they are called in that order. For checking,
 * findChecksumFiles scans a directory for files whose extension names an algorithm and takes the
 * expected value for the item from them, and verifyUsingChecksumMatch hashes the item again and
 * compares.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

/**
 * Makes and checks checksum files in the common "checksum  name" line format, one line per file,
 * read and written through the entries' providers.
 */
public final class EntryChecksumService {
    private static final String AGGREGATE_BASE_NAME = "checksums";
    /**
     * Larger files next to the checked one are not read as checksum lists.
     */
    private static final long MAX_CHECKSUM_FILE_BYTES = 4L * 1024 * 1024;
    /**
     * Read buffer for hashing; the file is streamed, not loaded whole.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /** A standard file named after the item, e.g. "a.iso.sha256". */
    public GeneratedChecksum generateStandardFile(FileItem item, ChecksumAlgorithm algorithm) throws IOException {
        Digest digest = digest(item, algorithm);
        // For "a.iso" with SHA_256 the name is "a.iso.sha256" and the content is one line: the hex
        // digest, two spaces, "a.iso".
        return new GeneratedChecksum(item.fileName() + algorithm.extension(), algorithm, digest.bytes(),
                line(digest.value(), item.fileName()));
    }

    public void writeStandardFile(PanelLocation directory, GeneratedChecksum checksum) throws IOException {
        write(directory, checksum.fileName(), checksum.content());
    }

    /** One "checksums" file with a line for each item, e.g. "checksums.sha256". */
    public GeneratedChecksumSet generateAggregateFile(List<FileItem> items, ChecksumAlgorithm algorithm) throws IOException {
        StringBuilder content = new StringBuilder();
        long bytes = 0L;
        // Items are hashed one by one in list order, and the first failing item throws, so no
        // partial set is returned. An empty list gives empty content and itemCount 0.
        for (FileItem item : items) {
            Digest digest = digest(item, algorithm);
            bytes += digest.bytes();
            content.append(line(digest.value(), item.fileName()));
        }
        return new GeneratedChecksumSet(AGGREGATE_BASE_NAME + algorithm.extension(), algorithm, items.size(), bytes,
                content.toString());
    }

    public void writeAggregateFile(PanelLocation directory, GeneratedChecksumSet checksum) throws IOException {
        write(directory, checksum.fileName(), checksum.content());
    }

    /**
     * Every checksum file in directory that has a line for the item, found by its extension. The
     * file named after the item comes first, then the others by name.
     */
    public List<ChecksumFileMatch> findChecksumFiles(FileItem item, PanelLocation directory) throws IOException {
        if (item == null || directory == null) {
            return List.of();
        }
        String standardPrefix = item.fileName() + ".";
        List<ChecksumFileMatch> matches = new ArrayList<>();
        // true includes hidden entries in the listing.
        for (FileItem candidate : directory.provider().list(directory, true)) {
            ChecksumAlgorithm algorithm = candidate == null || candidate.directory() || candidate.entry() == null
                    ? null
                    : ChecksumAlgorithm.forFileName(candidate.fileName());
            // Directories, items without an entry, names without a known extension and files over
            // 4 MiB are skipped before any content is read.
            if (algorithm == null || candidate.sizeBytes() > MAX_CHECKSUM_FILE_BYTES) {
                continue;
            }
            // A file with no line for the item gives null and is left out.
            String expected = expectedChecksum(read(candidate.entry()), item.fileName());
            if (expected != null) {
                matches.add(new ChecksumFileMatch(candidate.fileName(), algorithm, expected));
            }
        }
        // false sorts before true, so names that start with the item's name and a dot come first:
        // for "a.iso", "a.iso.sha256" comes before "checksums.md5".
        matches.sort(Comparator
                .comparing((ChecksumFileMatch match) -> !match.checksumFileName().startsWith(standardPrefix))
                .thenComparing(ChecksumFileMatch::checksumFileName));
        // The returned list cannot be modified; an empty one means no file had a line for the
        // item.
        return List.copyOf(matches);
    }

    public VerificationResult verifyUsingChecksumMatch(FileItem item, ChecksumFileMatch match) throws IOException {
        Digest digest = digest(item, match.algorithm());
        // Compared ignoring case, because the computed value is lower-case hex while a file may
        // hold upper-case.
        return new VerificationResult(match.checksumFileName(), match.algorithm(), digest.bytes(), match.expected(),
                digest.value(), digest.value().equalsIgnoreCase(match.expected()));
    }

    private static Digest digest(FileItem item, ChecksumAlgorithm algorithm) throws IOException {
        // Only regular entries can be hashed; a directory or a missing entry fails with a message
        // instead of giving a partial result.
        if (item == null || item.entry() == null || item.directory()) {
            throw new IOException(I18n.tr("error.checksum_file_required"));
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(algorithm.displayName());
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(I18n.tr("error.checksum_algorithm_unavailable", algorithm.displayName()), ex);
        }
        long bytes = 0L;
        try (InputStream input = item.entry().provider().openInput(item.entry())) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // read returns -1 only at end of stream. bytes counts exactly what was hashed and is
            // returned with the digest.
            while ((read = input.read(buffer)) >= 0) {
                messageDigest.update(buffer, 0, read);
                bytes += read;
            }
        }
        return new Digest(HexFormat.of().formatHex(messageDigest.digest()), bytes);
    }

    /**
     * A "*" before the name marks binary mode and is accepted as well, e.g. "ab12 *a.iso".
     */
    private static String expectedChecksum(String content, String fileName) {
        // \R splits on any line break, so files with CRLF or LF endings parse the same.
        for (String rawLine : content.split("\\R")) {
            String line = rawLine.strip();
            int space = line.indexOf(' ');
            // Skips blank lines, "#" comment lines and lines with no space. After strip a line
            // cannot start with a space, so space is either -1 or above 0.
            if (line.isEmpty() || line.startsWith("#") || space <= 0) {
                continue;
            }
            // stripLeading accepts one or more spaces between checksum and name, which covers the
            // two-space lines that line writes.
            String name = line.substring(space + 1).stripLeading();
            if (name.startsWith("*")) {
                name = name.substring(1);
            }
            // Names compare exactly and case-sensitively, and the first matching line wins.
            if (name.equals(fileName)) {
                // Everything before the first space is returned as it stands, without checking
                // that it is hex.
                return line.substring(0, space);
            }
        }
        return null;
    }

    private static String line(String checksum, String fileName) {
        // Each line ends with a newline, so lines can be appended one after another into the
        // aggregate file.
        return checksum + "  " + fileName + "\n";
    }

    private static String read(EntryRef entry) throws IOException {
        try (InputStream input = entry.provider().openInput(entry)) {
            // Reads the whole file as UTF-8. In findChecksumFiles the earlier size check keeps
            // this to files listed at 4 MiB or less.
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void write(PanelLocation directory, String fileName, String content) throws IOException {
        // Content is encoded as UTF-8, the same charset read uses to decode checksum files.
        directory.provider().writeFile(directory, fileName, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    public enum ChecksumAlgorithm {
        MD5("MD5", ".md5"),
        SHA_1("SHA-1", ".sha1"),
        SHA_256("SHA-256", ".sha256"),
        SHA_512("SHA-512", ".sha512");

        /**
         * Also the name the digest has in java.security.
         */
        private final String displayName;
        private final String extension;

        ChecksumAlgorithm(String displayName, String extension) {
            this.displayName = displayName;
            this.extension = extension;
        }

        public String displayName() {
            return displayName;
        }

        String extension() {
            return extension;
        }

        private static ChecksumAlgorithm forFileName(String fileName) {
            // Matching ignores case, so "A.ISO.SHA256" is recognised; a null name matches nothing.
            String lowerCaseName = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
            for (ChecksumAlgorithm algorithm : values()) {
                // No extension is a suffix of another, so the order of values does not change the
                // result.
                if (lowerCaseName.endsWith(algorithm.extension)) {
                    return algorithm;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // The string form is the display name, for example "SHA-256".
            return displayName;
        }
    }

    public record GeneratedChecksum(String fileName, ChecksumAlgorithm algorithm, long bytes, String content) {
    }

    /**
     * bytes is the sum of the bytes hashed over all items, and itemCount is the size of the given
     * list.
     */
    public record GeneratedChecksumSet(String fileName, ChecksumAlgorithm algorithm, int itemCount, long bytes, String content) {
    }

    public record ChecksumFileMatch(String checksumFileName, ChecksumAlgorithm algorithm, String expected) {
    }

    public record VerificationResult(
            String checksumFileName,
            ChecksumAlgorithm algorithm,
            long bytes,
            String expected,
            String actual,
            boolean matches
    ) {
    }

    private record Digest(String value, long bytes) {
    }
}
