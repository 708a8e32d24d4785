/*
 * Each mode carries a label key and the line break it writes; KEEP has none and returns the text
 * as is, except that null becomes an empty string.
 */
package com.vd.tyrix.operations;

/**
 * Text line-ending transformations.
 */
public enum LineEndingMode {
    KEEP("dialog.text_conversion_line_ending_keep", null),
    LF("dialog.text_conversion_line_ending_lf", "\n"),
    CRLF("dialog.text_conversion_line_ending_crlf", "\r\n"),
    CR("dialog.text_conversion_line_ending_cr", "\r");

    private final String labelKey;
    private final String replacement;

    LineEndingMode(String labelKey, String replacement) {
        this.labelKey = labelKey;
        this.replacement = replacement;
    }

    public String labelKey() {
        return labelKey;
    }

    /**
     * Applies this line-ending mode to a text value.
     */
    public String apply(String value) {
        String text = value == null ? "" : value;
        if (replacement == null) {
            return text;
        }
        // CRLF pairs are folded before lone CRs, so "a\r\nb\rc" becomes "a\nb\nc" without gaining
        // extra breaks; then LF is swapped for the target, so CRLF mode gives "a\r\nb\r\nc".
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        return replacement.equals("\n") ? normalized : normalized.replace("\n", replacement);
    }
}
