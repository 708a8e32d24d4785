package com.vd.txeditor;

/**
 * The line separator a text file uses. Editor text always holds "\n"; the separator is put back
 * when the document is saved.
 */
public enum LineSeparator {
    LF("\n"),
    CRLF("\r\n"),
    CR("\r");

    private final String separator;

    LineSeparator(String separator) {
        this.separator = separator;
    }

    public String separator() {
        return separator;
    }
}
