/*
 * Derives the provider id and details reference for an operation's log entries from the selected
 * items and, for transfers, the destination. Every method collects distinct values in insertion
 * order and reduces them. A provider id is the single id found, "mixed" for several, or "app" for
 * none. A details reference is the single reference found, or empty when there are none or
 * several. Null items and items without an entry are ignored.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.LinkedHashSet;
import java.util.List;

public final class OperationMetadataResolver {

    /**
     * The list itself must not be null. Two items from one provider give that provider's id; items
     * from two providers give PROVIDER_MIXED.
     */
    public String sourceProviderId(List<FileItem> items) {
        LinkedHashSet<String> providerIds = new LinkedHashSet<>();
        for (FileItem item : items) {
            if (item != null && item.entry() != null) {
                providerIds.add(item.entry().providerId());
            }
        }
        if (providerIds.isEmpty()) {
            return OperationLogEntry.PROVIDER_APP;
        }
        if (providerIds.size() == 1) {
            return providerIds.iterator().next();
        }
        return OperationLogEntry.PROVIDER_MIXED;
    }

    /**
     * The destination counts as one more provider, so a transfer between two providers is logged
     * as mixed even when all sources share one.
     */
    public String providerIdForTransfer(List<FileItem> sourceItems, PanelLocation destination) {
        LinkedHashSet<String> providerIds = new LinkedHashSet<>();
        for (FileItem item : sourceItems) {
            if (item != null && item.entry() != null) {
                providerIds.add(item.entry().providerId());
            }
        }
        if (destination != null) {
            providerIds.add(destination.providerId());
        }
        if (providerIds.isEmpty()) {
            return OperationLogEntry.PROVIDER_APP;
        }
        if (providerIds.size() == 1) {
            return providerIds.iterator().next();
        }
        return OperationLogEntry.PROVIDER_MIXED;
    }

    /**
     * Null or blank references are dropped; when several remain, the result is empty so the entry
     * links to nothing.
     */
    public String detailsRefForEntries(List<FileItem> items) {
        LinkedHashSet<String> refs = new LinkedHashSet<>();
        for (FileItem item : items) {
            if (item != null && item.entry() != null) {
                String detailsRef = item.entry().provider().detailsRef(item.entry());
                if (detailsRef != null && !detailsRef.isBlank()) {
                    refs.add(detailsRef);
                }
            }
        }
        return refs.size() == 1 ? refs.iterator().next() : "";
    }

    /**
     * The destination's reference joins the same set. A transfer keeps a reference only when all
     * non-blank references found on the items and destination are equal.
     */
    public String detailsRefForTransfer(List<FileItem> sourceItems, PanelLocation destination) {
        LinkedHashSet<String> refs = new LinkedHashSet<>();
        for (FileItem item : sourceItems) {
            if (item != null && item.entry() != null) {
                String detailsRef = item.entry().provider().detailsRef(item.entry());
                if (detailsRef != null && !detailsRef.isBlank()) {
                    refs.add(detailsRef);
                }
            }
        }
        if (destination != null) {
            String detailsRef = destination.provider().detailsRef(destination);
            if (detailsRef != null && !detailsRef.isBlank()) {
                refs.add(detailsRef);
            }
        }
        return refs.size() == 1 ? refs.iterator().next() : "";
    }
}
