package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

import java.time.Instant;

/**
 * One side of a compared entry as it was when the comparison ran. An inaccessible snapshot is a
 * directory that could not be listed; scanError then tells why.
 */
public record DirectoryEntrySnapshot(
        FileItem item,
        boolean directory,
        long sizeBytes,
        Instant modifiedAt,
        boolean inaccessible,
        String scanError
) {
    public DirectoryEntrySnapshot {
        scanError = scanError == null ? "" : scanError;
    }

    static DirectoryEntrySnapshot of(FileItem item) {
        return new DirectoryEntrySnapshot(item, item.directory(), item.sizeBytes(), item.modifiedAt(), false, "");
    }

    static DirectoryEntrySnapshot inaccessible(FileItem item, String scanError) {
        return new DirectoryEntrySnapshot(item, item.directory(), item.sizeBytes(), item.modifiedAt(), true, scanError);
    }
}
