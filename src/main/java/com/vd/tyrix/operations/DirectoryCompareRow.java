package com.vd.tyrix.operations;

/**
 * One relative path of a directory comparison, with "/" between segments. A side where the entry
 * does not exist is null.
 */
public record DirectoryCompareRow(
        String relativePath,
        DirectoryCompareStatus status,
        DirectoryEntrySnapshot left,
        DirectoryEntrySnapshot right
) {
}
