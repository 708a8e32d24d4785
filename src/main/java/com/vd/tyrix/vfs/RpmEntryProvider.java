package com.vd.tyrix.vfs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * RPM packages. The payload after the lead and the two headers is a compressed cpio archive,
 * browsed like a cpio file.
 */
public final class RpmEntryProvider extends AbstractCpioEntryProvider {
    public static final String ID = "rpm";

    private static final int LEAD_MAGIC = 0xEDABEEDB;
    private static final int HEADER_MAGIC = 0x8EADE801;
    private static final int LEAD_SIZE = 96;

    @Override
    protected String providerId() {
        return ID;
    }

    @Override
    protected boolean isSupportedArchiveNameForProvider(String name) {
        return isSupportedArchiveName(name);
    }

    public static boolean isSupportedArchiveName(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".rpm");
    }

    /**
     * Checks the lead and header magics, skips the signature header (padded to 8 bytes) and the
     * main header, and decodes the payload with the compression its first bytes name. A payload
     * that no decoder recognises is read as plain cpio. The caller must close the stream.
     */
    @Override
    protected InputStream openArchiveContent(Path archivePath) throws IOException {
        DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(normalizeArchivePath(archivePath))));
        try {
            if (input.readInt() != LEAD_MAGIC) {
                throw new IOException(VfsMessages.invalidSource());
            }
            input.skipNBytes(LEAD_SIZE - 4);
            long signatureSize = skipHeader(input);
            input.skipNBytes((8 - signatureSize % 8) % 8);
            skipHeader(input);
            try {
                String compressor = CompressorStreamFactory.detect(input);
                return new CompressorStreamFactory().createCompressorInputStream(compressor, input);
            } catch (CompressorException ex) {
                return input;
            }
        } catch (IOException | RuntimeException ex) {
            input.close();
            throw ex;
        }
    }

    /**
     * A header is its magic, four reserved bytes, the index count and the data size, then 16
     * bytes per index entry and the data. Returns the header's length in bytes.
     */
    private static long skipHeader(DataInputStream input) throws IOException {
        if (input.readInt() != HEADER_MAGIC) {
            throw new IOException(VfsMessages.invalidSource());
        }
        input.skipNBytes(4);
        long indexCount = Integer.toUnsignedLong(input.readInt());
        long dataSize = Integer.toUnsignedLong(input.readInt());
        input.skipNBytes(indexCount * 16 + dataSize);
        return 16 + indexCount * 16 + dataSize;
    }
}
