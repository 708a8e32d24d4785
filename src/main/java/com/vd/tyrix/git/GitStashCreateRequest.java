package com.vd.tyrix.git;

/** Values for creating a stash. */
public record GitStashCreateRequest(String message, boolean includeUntracked) {
    public GitStashCreateRequest {
        // Trimmed, and an empty message stays empty rather than null.
        message = message == null ? "" : message.trim();
    }
}
