/*
 * Lists the four field separators a table preview can split on, each pairing its character with a
 * suffix used to build the message key for its display name.
 */
package com.vd.txviewer.table;

enum DelimitedTableDelimiter {
    COMMA(',', "comma"),
    SEMICOLON(';', "semicolon"),
    TAB('\t', "tab"),
    PIPE('|', "pipe");

    private final char character;
    private final String keySuffix;

    DelimitedTableDelimiter(char character, String keySuffix) {
        this.character = character;
        this.keySuffix = keySuffix;
    }

    char character() {
        return character;
    }

    String keySuffix() {
        return keySuffix;
    }
}
