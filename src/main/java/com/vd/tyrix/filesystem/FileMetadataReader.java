/*
 * Lists one local directory by turning the path into a location of the local entry provider and
 * delegating the listing to it, passing the hidden-files flag through unchanged.
 */
package com.vd.tyrix.filesystem;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.LocalEntryProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public final class FileMetadataReader {
    private final LocalEntryProvider localEntryProvider = EntryProviders.local();

    public List<FileItem> loadDirectory(Path directory, boolean showHiddenFiles) throws IOException {
        return localEntryProvider.list(localEntryProvider.locationForPath(directory), showHiddenFiles);
    }
}
