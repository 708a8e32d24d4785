/*
 * Source encoding, target encoding and line-ending choice for a text conversion, with nulls
 * replaced by defaults.
 */
package com.vd.tyrix.operations;

public record TextConversionOptions(
    TextEncoding sourceEncoding,
    TextEncoding targetEncoding,
    LineEndingMode lineEndingMode) {
    public TextConversionOptions {
        sourceEncoding = sourceEncoding == null ? TextEncoding.AUTO : sourceEncoding;
        // AUTO has no fixed charset, so it is kept only as a source; as a target it becomes UTF-8.
        targetEncoding = targetEncoding == null || targetEncoding.auto() ? TextEncoding.UTF_8 : targetEncoding;
        lineEndingMode = lineEndingMode == null ? LineEndingMode.KEEP : lineEndingMode;
    }

    public static TextConversionOptions defaults() {
        return new TextConversionOptions(TextEncoding.AUTO, TextEncoding.UTF_8, LineEndingMode.KEEP);
    }
}
