/*
 * Stand-in for the palantir isofilereader library, which no registry serves: only what
 * com.vd.tyrix.vfs.IsoEntryProvider calls, written from that caller. The entries come from the
 * served ISO 9660 reader com.github.stephenc.java-iso-tools:loop-fs-iso-impl.
 */
package com.palantir.isofilereader.isofilereader;

import com.github.stephenc.javaisotools.loopfs.iso9660.Iso9660FileEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/** One file or directory of an image, with its children when it is a directory. */
public final class GenericInternalIsoFile {
    private final Iso9660FileEntry entry;
    private final List<GenericInternalIsoFile> children = new ArrayList<>();

    GenericInternalIsoFile(Iso9660FileEntry entry) {
        this.entry = entry;
    }

    Iso9660FileEntry entry() {
        return entry;
    }

    void addChild(GenericInternalIsoFile child) {
        children.add(child);
    }

    /** The name within its directory, without the ISO 9660 version suffix. */
    public String getFileName() {
        return entry.getName();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }

    public long getSize() {
        return entry.getSize();
    }

    public Optional<Date> getDateAsDate() {
        return Optional.of(new Date(entry.getLastModifiedTime()));
    }

    public GenericInternalIsoFile[] getChildren() {
        return children.toArray(new GenericInternalIsoFile[0]);
    }
}
