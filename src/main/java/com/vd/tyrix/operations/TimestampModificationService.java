package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryAttributes;
import com.vd.tyrix.vfs.EntryRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets the modification time of entries through their providers, keeping every other attribute.
 * Each entry that fails is reported and the others are still changed.
 */
public final class TimestampModificationService {

    public OperationResult modify(List<FileItem> sources, TimestampModificationRequest request) {
        List<OperationFailure> failures = new ArrayList<>();
        int processed = 0;
        List<FileItem> items = sources == null ? List.of() : sources;
        for (FileItem item : items) {
            processed += modify(item, request, failures);
        }
        return new OperationResult(OperationType.TIMESTAMP, processed, 0, List.of(), failures);
    }

    /**
     * Returns how many entries were changed. A directory whose contents cannot be listed keeps
     * its own new time and reports the listing failure.
     */
    private int modify(FileItem item, TimestampModificationRequest request, List<OperationFailure> failures) {
        String label = OperationEntryLabels.labelPath(item);
        int processed = 0;
        try {
            if (item == null || item.entry() == null || request == null || request.modifiedAt() == null) {
                throw new IOException(I18n.tr("error.invalid_source", label));
            }
            EntryRef entry = item.entry();
            EntryAttributes attributes = entry.provider().readAttributes(entry);
            entry.provider().applyAttributes(entry, attributes.withModifiedAt(request.modifiedAt()));
            processed++;
            if (item.directory() && request.includeDirectoryContents()) {
                for (FileItem child : entry.provider().listChildren(entry, true)) {
                    processed += modify(child, request, failures);
                }
            }
        } catch (IOException | UnsupportedOperationException ex) {
            failures.add(OperationFailureClassifier.failure(label, ex.getMessage(), ex));
        }
        return processed;
    }
}
