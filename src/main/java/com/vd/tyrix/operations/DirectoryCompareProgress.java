package com.vd.tyrix.operations;

/** Progress of a running directory comparison: the directory just listed and the entries seen so far. */
public record DirectoryCompareProgress(String displayPath, int scannedItems) {
}
