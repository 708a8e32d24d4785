/*
 * Carries the old name plus the new name and URIs for editing a remote, trimming each value and
 * replacing null with an empty string.
 */
package com.vd.tyrix.git;

/** Values for updating a remote's name and URLs. */
public record GitRemoteUpdateRequest(String originalName, String name, String fetchUri, String pushUri) {
    public GitRemoteUpdateRequest {
        originalName = originalName == null ? "" : originalName.trim();
        name = name == null ? "" : name.trim();
        fetchUri = fetchUri == null ? "" : fetchUri.trim();
        pushUri = pushUri == null ? "" : pushUri.trim();
    }
}
