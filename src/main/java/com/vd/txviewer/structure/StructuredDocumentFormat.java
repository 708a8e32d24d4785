/*
 * Maps a file extension, ignoring case, to one of three structured formats with a display name;
 * null or unknown extensions yield null, which callers treat as unsupported.
 */
package com.vd.txviewer.structure;

import java.util.Locale;

enum StructuredDocumentFormat {
    JSON("JSON"),
    XML("XML"),
    YAML("YAML");

    private final String displayName;

    StructuredDocumentFormat(String displayName) {
        this.displayName = displayName;
    }

    String displayName() {
        return displayName;
    }

    static StructuredDocumentFormat fromExtension(String extension) {
        return switch (extension == null ? "" : extension.toLowerCase(Locale.ROOT)) {
            case "json", "tyrixtheme" -> JSON;
            case "xml", "xsd", "xsl", "xslt", "pom", "jnlp", "xmp" -> XML;
            case "yaml", "yml" -> YAML;
            default -> null;
        };
    }
}
