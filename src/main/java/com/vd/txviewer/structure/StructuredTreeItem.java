/*
 * Wraps a node for tree display, showing its display text, or empty text for null.
 */
package com.vd.txviewer.structure;

record StructuredTreeItem(StructuredNode node) {
    @Override
    public String toString() {
        return node == null ? "" : node.displayText();
    }
}
