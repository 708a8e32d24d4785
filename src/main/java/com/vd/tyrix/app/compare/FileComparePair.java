/*
 * Pairs the two file items chosen for a comparison, first then second.
 */
package com.vd.tyrix.app.compare;

import com.vd.tyrix.model.FileItem;

public record FileComparePair(FileItem first, FileItem second) {
}
