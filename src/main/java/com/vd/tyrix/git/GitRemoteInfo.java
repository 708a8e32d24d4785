/*
 * Describes a configured remote by name and fetch and push URIs, all trimmed and never null.
 */
package com.vd.tyrix.git;

/** One configured remote. */
public record GitRemoteInfo(String name, String fetchUri, String pushUri) {
    public GitRemoteInfo {
        name = name == null ? "" : name.trim();
        fetchUri = fetchUri == null ? "" : fetchUri.trim();
        pushUri = pushUri == null ? "" : pushUri.trim();
    }

    /**
     * A blank push URI falls back to the fetch URI.
     */
    public String effectivePushUri() {
        return pushUri.isBlank() ? fetchUri : pushUri;
    }
}
