/*
 * Immutable tree node for a parsed structured document: a label, a scalar value, a path and child
 * nodes. The compact constructor turns null strings into empty ones and stores children as an
 * unmodifiable copy. Display, search and indented pretty-print text all derive from these fields.
 */
package com.vd.txviewer.structure;

import java.util.List;
import java.util.Locale;

record StructuredNode(String label, String value, String path, List<StructuredNode> children) {
    StructuredNode {
        label = label == null ? "" : label;
        value = value == null ? "" : value;
        path = path == null ? "" : path;
        children = children == null ? List.of() : List.copyOf(children);
    }

    static StructuredNode scalar(String label, Object value, String path) {
        return new StructuredNode(label, scalarText(value), path, List.of());
    }

    static StructuredNode branch(String label, String path, List<StructuredNode> children) {
        return new StructuredNode(label, "", path, children);
    }

    String displayText() {
        // A blank value shows the label alone, as for branches; otherwise "port: 8080" style.
        if (value.isBlank()) {
            return label;
        }
        return label + ": " + value;
    }

    String searchableText() {
        // Lowercased with Locale.ROOT so searches match regardless of case.
        return (label + "\n" + value + "\n" + path).toLowerCase(Locale.ROOT);
    }

    String prettyText() {
        StringBuilder builder = new StringBuilder();
        appendPretty(builder, 0);
        return builder.toString();
    }

    private void appendPretty(StringBuilder builder, int depth) {
        // Two spaces of indent per depth level.
        builder.append("  ".repeat(Math.max(0, depth)))
                .append(displayText())
                .append(System.lineSeparator());
        for (StructuredNode child : children) {
            child.appendPretty(builder, depth + 1);
        }
    }

    private static String scalarText(Object value) {
        // A null scalar shows as the text "null", not as an empty value.
        if (value == null) {
            return "null";
        }
        return String.valueOf(value);
    }
}
