package com.vd.txeditor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Identifies an open document by a URI. Two documents with the same URI are the same file, so the
 * workspace shows them in one tab.
 */
public record EditorDocumentId(String uri) {
    /**
     * Example: source "tyrix", provider "local" and key "/tmp/a b.txt" give
     * "tyrix://local/%2Ftmp%2Fa+b.txt".
     */
    public static EditorDocumentId fromSource(String source, String providerId, String key) {
        return new EditorDocumentId(encode(source) + "://" + encode(providerId) + "/" + encode(key));
    }

    private static String encode(String part) {
        return URLEncoder.encode(part == null ? "" : part, StandardCharsets.UTF_8);
    }
}
