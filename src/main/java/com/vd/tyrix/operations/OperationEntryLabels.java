package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.PanelLocation;

/**
 * Path texts for progress updates and failure reports.
 */
final class OperationEntryLabels {

    private OperationEntryLabels() {}

    /**
     * The provider's display path of the entry, then the local path, then the bare file name. A
     * null item gives "".
     */
    static String labelPath(FileItem item) {
        if (item == null) {
            return "";
        }
        if (item.entry() != null) {
            String displayPath = item.entry().provider().displayEntryPath(item.entry());
            if (displayPath != null && !displayPath.isBlank()) {
                return displayPath;
            }
        }
        if (item.path() != null) {
            return item.path().toString();
        }
        return item.fileName() == null ? "" : item.fileName();
    }

    /**
     * The path a child named name gets in directory, e.g. "/home/a" and "b.txt" give
     * "/home/a/b.txt".
     */
    static String labelPath(PanelLocation directory, String name) {
        String safeName = name == null ? "" : name;
        if (directory == null || directory.displayPath().isBlank()) {
            return safeName;
        }
        String base = directory.displayPath();
        return base.endsWith("/") || base.endsWith("\\") ? base + safeName : base + "/" + safeName;
    }
}
