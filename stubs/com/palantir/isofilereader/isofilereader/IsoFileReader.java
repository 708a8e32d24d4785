/*
 * Stand-in for the palantir isofilereader library, which no registry serves: only what
 * com.vd.tyrix.vfs.IsoEntryProvider calls, written from that caller. The reading is handed to the
 * served ISO 9660 reader com.github.stephenc.java-iso-tools:loop-fs-iso-impl (Joliet names when
 * the image has them).
 */
package com.palantir.isofilereader.isofilereader;

import com.github.stephenc.javaisotools.loopfs.iso9660.Iso9660FileEntry;
import com.github.stephenc.javaisotools.loopfs.iso9660.Iso9660FileSystem;
import com.palantir.isofilereader.isofilereader.udf.UdfFormatException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Reads the directory tree and the file contents of an ISO 9660 image. Close it when done. */
public final class IsoFileReader implements AutoCloseable {
    private final Iso9660FileSystem fileSystem;

    public IsoFileReader(File image) throws IOException {
        this.fileSystem = new Iso9660FileSystem(image, true);
    }

    /** The character that joins directory names in paths; its caller walks the children instead. */
    public void useSeparatorChar(char separatorChar) {
        // This stand-in builds no paths, so the separator changes nothing.
    }

    /**
     * The entries directly under the image root, each with its children. An image with no
     * readable volume gives UdfFormatException.
     */
    public GenericInternalIsoFile[] getAllFiles() throws UdfFormatException {
        GenericInternalIsoFile root = null;
        // loop-fs gives every entry with its path from the root: "" for the root, "docs/" for a
        // directory, "docs/a.txt" for a file; a parent always comes before its children.
        Map<String, GenericInternalIsoFile> directories = new HashMap<>();
        try {
            for (Iso9660FileEntry entry : fileSystem) {
                String entryPath = stripTrailingSlash(entry.getPath());
                if (entryPath.isEmpty()) {
                    root = new GenericInternalIsoFile(entry);
                    directories.put("", root);
                    continue;
                }
                int slash = entryPath.lastIndexOf('/');
                GenericInternalIsoFile parent = directories.get(slash < 0 ? "" : entryPath.substring(0, slash));
                if (parent == null) {
                    continue;
                }
                GenericInternalIsoFile file = new GenericInternalIsoFile(entry);
                parent.addChild(file);
                if (entry.isDirectory()) {
                    directories.put(entryPath, file);
                }
            }
        } catch (RuntimeException ex) {
            throw new UdfFormatException("Unreadable image", ex);
        }
        if (root == null) {
            throw new UdfFormatException("No ISO 9660 volume", null);
        }
        return root.getChildren();
    }

    public InputStream getFileStream(GenericInternalIsoFile file) {
        return fileSystem.getInputStream(file.entry());
    }

    @Override
    public void close() throws IOException {
        fileSystem.close();
    }

    private static String stripTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
