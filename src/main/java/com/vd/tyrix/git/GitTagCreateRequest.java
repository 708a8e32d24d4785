package com.vd.tyrix.git;

/** Values for creating a local Git tag. */
public record GitTagCreateRequest(String name, String message) {
    public GitTagCreateRequest {
        // Trimmed, and an empty message stays empty rather than null.
        name = name == null ? "" : name.trim();
        message = message == null ? "" : message.trim();
    }
}
