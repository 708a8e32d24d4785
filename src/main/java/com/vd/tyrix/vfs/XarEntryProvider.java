/*
 * Lists and reads entries of xar archives for the read-only archive base class. readArchiveEntries
 * checks the magic number, reads the header size and the compressed table length, and inflates and
 * parses the XML table of contents. It then walks the nested file elements into ArchiveEntryInfo
 * records whose payload holds an absolute heap position, a stored length and an encoding.
 * openArchiveEntryInput reopens the archive, skips to that position, bounds the stream to the
 * stored length and wraps it in the decoder the encoding names. Each call opens the file anew, so
 * nothing is shared between calls.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.diagnostics.OperationDiagnostics;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.utils.BoundedInputStream;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Read-only provider for xar archives (macOS .pkg and .xip files among them). The header is
 * followed by a zlib-compressed XML table of contents and the heap that holds the file data.
 */
public final class XarEntryProvider extends AbstractReadOnlyArchiveEntryProvider {
    public static final String ID = "xar";

    private static final int MAGIC = 0x78617221;

    @Override
    protected String providerId() {
        return ID;
    }

    /**
     * Matching is case-insensitive on the suffix; the content is not checked.
     */
    public static boolean isSupportedArchiveName(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        String lowerCaseName = name.toLowerCase(Locale.ROOT);
        return lowerCaseName.endsWith(".xar") || lowerCaseName.endsWith(".pkg") || lowerCaseName.endsWith(".xip");
    }

    @Override
    protected boolean isSupportedArchiveNameForProvider(String name) {
        return isSupportedArchiveName(name);
    }

    @Override
    protected List<ArchiveEntryInfo> readArchiveEntries(Path archivePath) throws IOException {
        long start = OperationDiagnostics.start();
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(normalizeArchivePath(archivePath))))) {
            // DataInputStream reads big-endian, so the first four bytes must equal MAGIC in that
            // order.
            if (input.readInt() != MAGIC) {
                throw new IOException(VfsMessages.invalidSource());
            }
            int headerSize = input.readUnsignedShort();
            // An unsigned short that is read and not used.
            input.readUnsignedShort();
            long tocLength = input.readLong();
            // Sixteen bytes have been read so far: 4 magic, 2 header size, 2 unused and 8 length.
            // The rest of the header is skipped, so a larger header is accepted.
            input.skipNBytes(headerSize - 16L);
            byte[] toc;
            // The bound keeps the inflater from reading past the table of contents into the heap.
            try (InputStream tocInput = new InflaterInputStream(new BoundedInputStream(input, tocLength))) {
                toc = tocInput.readAllBytes();
            }
            Element root;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // A table of contents never declares a DTD, so none is loaded from the archive.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(toc)).getDocumentElement();
            } catch (Exception ex) {
                throw new IOException(VfsMessages.invalidSource(), ex);
            }
            List<ArchiveEntryInfo> entries = new ArrayList<>();
            // Heap offsets count from the end of the compressed table of contents.
            collectFiles(child(root, "toc"), "", headerSize + tocLength, entries);
            return entries;
        } finally {
            // The duration is recorded whether the read succeeds or fails.
            OperationDiagnostics.record("xar.openArchive", start);
        }
    }

    /**
     * Reads the entry's stored bytes from the heap and decodes them by the encoding the table of
     * contents names. Gzip in xar is zlib data; lzma is xz data.
     */
    @Override
    protected InputStream openArchiveEntryInput(Path archivePath, ArchiveEntryInfo target) throws IOException {
        if (!(target.payload() instanceof XarData data)) {
            // Entries without a data element, such as directories, read as empty.
            return InputStream.nullInputStream();
        }
        InputStream raw = new BufferedInputStream(Files.newInputStream(normalizeArchivePath(archivePath)));
        try {
            // The absolute heap position; an archive shorter than that fails with an EOFException.
            raw.skipNBytes(data.heapOffset());
            // The bound keeps a decoder from reading into the next entry's bytes, and close goes
            // straight to the file stream.
            InputStream stored = new FilterInputStream(new BoundedInputStream(raw, data.length())) {
                @Override
                public void close() throws IOException {
                    raw.close();
                }
            };
            String encoding = data.encoding().toLowerCase(Locale.ROOT);
            // Encodings are matched by suffix, so any prefix before the type is accepted; no
            // encoding means the stored bytes are returned as they are.
            if (encoding.isBlank() || encoding.endsWith("octet-stream")) {
                return stored;
            }
            if (encoding.endsWith("x-gzip")) {
                return new InflaterInputStream(stored);
            }
            if (encoding.endsWith("x-bzip2")) {
                return new BZip2CompressorInputStream(stored);
            }
            if (encoding.endsWith("x-lzma") || encoding.endsWith("x-xz")) {
                return new XZCompressorInputStream(stored);
            }
            // An unknown encoding fails instead of handing out undecoded bytes.
            throw new IOException(VfsMessages.invalidSource());
        } catch (IOException | RuntimeException ex) {
            // Nothing owns the file stream yet, so it is closed here before the failure
            // propagates.
            raw.close();
            throw ex;
        }
    }

    /**
     * Walks nested file elements; a directory's children are the file elements inside it.
     */
    private static void collectFiles(Element parent, String parentName, long heapStart, List<ArchiveEntryInfo> entries) {
        if (parent == null) {
            return;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element file) || !"file".equals(file.getTagName())) {
                continue;
            }
            String type = text(child(file, "type"));
            boolean directory = "directory".equals(type);
            // A child's name is its parent's normalized name followed by its own name element; a
            // blank result is skipped together with everything nested under it.
            String name = normalizeStoredEntryName(parentName + text(child(file, "name")), directory);
            if (name.isBlank()) {
                continue;
            }
            Element data = child(file, "data");
            // Length counts the stored bytes in the heap, while the size given to the entry below
            // is the size element.
            XarData payload = data == null ? null : new XarData(
                    heapStart + number(child(data, "offset")),
                    number(child(data, "length")),
                    child(data, "encoding") == null ? "" : child(data, "encoding").getAttribute("style"));
            entries.add(new ArchiveEntryInfo(
                    name,
                    directory,
                    "file".equals(type),
                    directory || data == null ? 0L : number(child(data, "size")),
                    instant(text(child(file, "mtime"))),
                    payload));
            if (directory) {
                collectFiles(file, name, heapStart, entries);
            }
        }
    }

    private static Element child(Element parent, String tagName) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only direct children are searched, and the first match wins.
            if (node instanceof Element element && tagName.equals(element.getTagName())) {
                return element;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element == null ? "" : element.getTextContent().trim();
    }

    private static long number(Element element) {
        try {
            // A missing or non-numeric element gives 0.
            return Long.parseLong(text(element));
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    private static Instant instant(String value) {
        try {
            // A missing mtime reaches here as "" and gives the epoch, like any text Instant.parse
            // rejects.
            return Instant.parse(value);
        } catch (DateTimeParseException ex) {
            return Instant.EPOCH;
        }
    }

    private record XarData(long heapOffset, long length, String encoding) {
    }
}
