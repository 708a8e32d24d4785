/*
 * Cpio provider for plain .cpio files and cpio archives wrapped in gzip, bzip2, xz, zstd or lz4;
 * it supplies the id, the name check and a decoded content stream to AbstractCpioEntryProvider.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public final class CpioEntryProvider extends AbstractCpioEntryProvider {
    public static final String ID = "cpio";

    @Override
    protected String providerId() {
        return ID;
    }

    @Override
    protected boolean isSupportedArchiveNameForProvider(String name) {
        return isSupportedArchiveName(name);
    }

    @Override
    protected InputStream openArchiveContent(Path archivePath) throws IOException {
        Path normalized = normalizeArchivePath(archivePath);
        CompressedStreamSupport.Compression compression = compressionForPath(normalized);
        if (compression == null) {
            throw new IOException(VfsMessages.invalidSource());
        }
        return CompressedStreamSupport.openDecodedInput(normalized, compression);
    }

    public static boolean isSupportedArchiveName(String name) {
        return CompressedStreamSupport.cpioCompressionForName(name) != null;
    }

    private static CompressedStreamSupport.Compression compressionForPath(Path archivePath) {
        if (archivePath == null) {
            return null;
        }
        String fileName = archivePath.getFileName() == null
                ? archivePath.toString()
                : archivePath.getFileName().toString();
        return CompressedStreamSupport.cpioCompressionForName(fileName);
    }

}
