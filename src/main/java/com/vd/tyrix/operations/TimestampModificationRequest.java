package com.vd.tyrix.operations;

/**
 * The time to set, and whether a directory's contents get it too, all the way down.
 */
public record TimestampModificationRequest(java.time.Instant modifiedAt, boolean includeDirectoryContents) {
}
