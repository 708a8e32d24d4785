/*
 * Selects or deselects file panel rows whose file names match a glob pattern, and returns how many
 * rows changed. The pattern is compiled with the default file system's glob syntax, and an invalid
 * pattern is reported through the status sink. It then scans each row of the current item view and
 * adds or removes explicit selection through the shared selection support.
 */
package com.vd.tyrix.ui.view;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class FilePanelWildcardSelectionSupport
{
    private final Supplier<FilePanelItemView> itemViewSupplier;
    private final FilePanelSelectionSupport selectionSupport;
    private final Consumer<String> statusSink;

    FilePanelWildcardSelectionSupport(final Supplier<FilePanelItemView> itemViewSupplier,
            final FilePanelSelectionSupport selectionSupport,
            final Consumer<String> statusSink)
    {
        this.itemViewSupplier = itemViewSupplier;
        this.selectionSupport = selectionSupport;
        this.statusSink = statusSink;
    }

    /**
     * Counts only rows whose state actually changed. Example: "*.txt" over three .txt rows, one of
     * them already selected, returns 2 when selecting.
     */
    int adjustSelectionByWildcard(final String wildcard, final boolean selectMatchingEntries)
    {
        final String trimmedWildcard = wildcard == null ? "" : wildcard.trim();
        if (trimmedWildcard.isBlank()) {
            return 0;
        }

        final PathMatcher matcher;
        try {
            matcher = FileSystems.getDefault().getPathMatcher("glob:" + trimmedWildcard);
        }
        catch (final RuntimeException ex) {
            statusSink.accept(I18n.tr("error.invalid_wildcard", trimmedWildcard));
            return 0;
        }

        int changedCount = 0;
        final FilePanelItemView itemView = itemView();
        // With no item view available nothing changes, even for a valid pattern.
        if (itemView == null) {
            return 0;
        }
        for (int viewRow = 0; viewRow < itemView.itemCount(); viewRow++) {
            final FileItem item = itemView.itemAtViewIndex(viewRow);
            // The ".." parent entry is never selected or deselected, and null rows are skipped.
            if (item == null || "..".equals(item.name())) {
                continue;
            }

            final String fileName = item.fileName();
            // Matching uses fileName rather than name, and rows with a null or blank file name are
            // skipped.
            if (fileName == null || fileName.isBlank() || !matcher.matches(Path.of(fileName))) {
                continue;
            }

            if (selectMatchingEntries) {
                if (!selectionSupport.isViewRowExplicitlySelected(viewRow)) {
                    selectionSupport.addExplicitSelectionAtViewRow(viewRow);
                    changedCount++;
                }
                continue;
            }

            if (selectionSupport.isViewRowExplicitlySelected(viewRow)) {
                selectionSupport.removeExplicitSelectionAtViewRow(viewRow);
                changedCount++;
            }
        }
        return changedCount;
    }

    private FilePanelItemView itemView()
    {
        return itemViewSupplier == null ? null : itemViewSupplier.get();
    }
}
