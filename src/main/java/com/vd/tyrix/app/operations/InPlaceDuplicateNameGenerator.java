/*
 * Builds "name (n).ext" target names for placing copies of entries beside their originals. For
 * each name, it picks the lowest counter from 1 upward that is neither already used in the
 * destination nor assigned earlier in the same batch. remapTargets returns new FileItems that keep
 * every source field except the name.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class InPlaceDuplicateNameGenerator {
    private InPlaceDuplicateNameGenerator() {
    }

    /**
     * Null or empty input gives an empty list, and null entries are dropped. reservedNames stops
     * two sources both named "a.txt" from both getting "a (1).txt"; the second gets "a (2).txt".
     */
    static List<FileItem> remapTargets(List<FileItem> sources, PanelLocation destination) throws IOException {
        if (sources == null || sources.isEmpty()) {
            return List.of();
        }

        List<FileItem> remapped = new ArrayList<>(sources.size());
        Set<String> reservedNames = new LinkedHashSet<>();
        for (FileItem source : sources) {
            if (source == null) {
                continue;
            }

            String targetName = availableDuplicateName(destination, source.fileName(), reservedNames);
            reservedNames.add(targetName);
            remapped.add(FileItem.from(
                    source.entry(),
                    source.navigationTarget(),
                    targetName,
                    source.sizeBytes(),
                    source.modifiedAt(),
                    source.attributes(),
                    source.directory()
            ));
        }
        return List.copyOf(remapped);
    }

    /**
     * A null destination or provider throws before any lookup. Example: "a.txt" with "a (1).txt"
     * already present yields "a (2).txt". Each attempt costs one findChild call.
     */
    static String availableDuplicateName(PanelLocation destination, String fileName, Set<String> reservedNames) throws IOException {
        if (destination == null || destination.provider() == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }

        NameParts parts = split(fileName);
        int counter = 1;
        while (true) {
            String candidate = parts.baseName() + " (" + counter + ")" + parts.extension();
            if (!isReserved(candidate, reservedNames) && destination.provider().findChild(destination, candidate) == null) {
                return candidate;
            }
            counter++;
        }
    }

    private static boolean isReserved(String candidate, Set<String> reservedNames) {
        return reservedNames != null && reservedNames.contains(candidate);
    }

    /**
     * A null or blank name becomes "item". The extension keeps its dot, so "x.tar.gz" gives "x.tar
     * (1).gz", and ".env" gives ".env (1)".
     */
    private static NameParts split(String fileName) {
        String safeName = fileName == null || fileName.isBlank() ? "item" : fileName;
        int dotIndex = safeName.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < safeName.length() - 1) {
            return new NameParts(safeName.substring(0, dotIndex), safeName.substring(dotIndex));
        }
        return new NameParts(safeName, "");
    }

    private record NameParts(String baseName, String extension) {
    }
}
