package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryCapability;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.List;

/**
 * Maps the roles an operation needs onto what the entry providers report. Any location can be
 * read from; writing into it needs MUTATE, and moving or deleting out of it needs DELETE.
 */
public final class OperationCapabilityMatrix {

    private OperationCapabilityMatrix() {}

    public static boolean locationSupports(PanelLocation location, OperationCapability capability) {
        if (location == null || capability == null) {
            return false;
        }
        return switch (capability) {
            case COPY_SOURCE -> true;
            case TRANSFER_TARGET -> location.provider().supports(location, EntryCapability.MUTATE);
            case MOVE_SOURCE, DELETE_SOURCE -> location.provider().supports(location, EntryCapability.DELETE);
            case MOVE_TO_TRASH -> location.provider().supports(location, EntryCapability.MOVE_TO_TRASH);
            case RESTORE_FROM_TRASH -> location.provider().supports(location, EntryCapability.RESTORE_FROM_TRASH);
        };
    }

    /**
     * Only the trash roles are asked of an entry; its provider decides.
     */
    static boolean sourceSupports(FileItem source, OperationCapability capability) {
        if (source == null || source.entry() == null || capability == null) {
            return false;
        }
        EntryRef entry = source.entry();
        return switch (capability) {
            case MOVE_TO_TRASH -> entry.provider().canMoveToTrash(entry);
            case RESTORE_FROM_TRASH -> entry.provider().canRestoreFromTrash(entry);
            default -> false;
        };
    }

    static boolean canMoveAllToTrash(List<FileItem> sources) {
        return allSupport(sources, OperationCapability.MOVE_TO_TRASH);
    }

    static boolean canRestoreAllFromTrash(List<FileItem> sources) {
        return allSupport(sources, OperationCapability.RESTORE_FROM_TRASH);
    }

    static void requireSelection(List<FileItem> sources) throws IOException {
        if (sources == null || sources.isEmpty()) {
            throw new IOException(I18n.tr("error.no_selection"));
        }
    }

    public static void requireRestoreSources(List<FileItem> sources) throws IOException {
        requireSelection(sources);
        if (!canRestoreAllFromTrash(sources)) {
            throw new IOException(I18n.tr("error.trash_restore_not_supported"));
        }
    }

    /**
     * Each source's provider decides whether it may leave it, and its refusal message is kept.
     */
    public static void requireCopySources(List<FileItem> sources) throws IOException {
        requireSelection(sources);
        for (FileItem source : sources) {
            if (source == null || source.entry() == null) {
                throw new IOException(I18n.tr("error.invalid_source", source == null ? "" : source.fileName()));
            }
            source.entry().provider().validateExport(source.entry());
        }
    }

    private static boolean allSupport(List<FileItem> sources, OperationCapability capability) {
        return sources != null
            && !sources.isEmpty()
            && sources.stream().allMatch(source -> sourceSupports(source, capability));
    }
}
