/*
 * Describes a tag locally and on one remote. The seven-argument constructor builds a local-only
 * entry with empty remote fields, and withRemote copies the local fields into a new entry carrying
 * remote details. Every constructor path trims strings, replaces nulls, and uses the epoch for a
 * missing time.
 */
package com.vd.tyrix.git;

import java.time.Instant;

/** One Git tag with its remote state. */
public record GitTagEntry(String name, String objectId, String shortObjectId, boolean annotated,
                          String message, String tagger, Instant tagTime,
                          String remoteName, String remoteObjectId, String remoteShortObjectId,
                          GitTagRemoteState remoteState) {
    public GitTagEntry(String name, String objectId, String shortObjectId, boolean annotated,
                       String message, String tagger, Instant tagTime) {
        this(name, objectId, shortObjectId, annotated, message, tagger, tagTime,
                "", "", "", GitTagRemoteState.LOCAL_ONLY);
    }

    public GitTagEntry {
        name = name == null ? "" : name.trim();
        objectId = objectId == null ? "" : objectId.trim();
        shortObjectId = shortObjectId == null ? "" : shortObjectId.trim();
        message = message == null ? "" : message.trim();
        tagger = tagger == null ? "" : tagger.trim();
        tagTime = tagTime == null ? Instant.EPOCH : tagTime;
        remoteName = remoteName == null ? "" : remoteName.trim();
        remoteObjectId = remoteObjectId == null ? "" : remoteObjectId.trim();
        remoteShortObjectId = remoteShortObjectId == null ? "" : remoteShortObjectId.trim();
        // A null state in the canonical constructor means UNKNOWN, while the short constructor
        // sets LOCAL_ONLY explicitly.
        remoteState = remoteState == null ? GitTagRemoteState.UNKNOWN : remoteState;
    }

    /**
     * Goes through the canonical constructor, so the remote values are trimmed and a null state
     * becomes UNKNOWN.
     */
    public GitTagEntry withRemote(String remoteName, String remoteObjectId,
                                  String remoteShortObjectId, GitTagRemoteState remoteState) {
        return new GitTagEntry(name, objectId, shortObjectId, annotated, message, tagger, tagTime,
                remoteName, remoteObjectId, remoteShortObjectId, remoteState);
    }

    /**
     * True for every state except REMOTE_ONLY, including UNKNOWN.
     */
    public boolean local() {
        return remoteState != GitTagRemoteState.REMOTE_ONLY;
    }

    /**
     * LOCAL_ONLY and UNKNOWN give false, so an unknown tag counts as local but not remote.
     */
    public boolean remote() {
        return remoteState == GitTagRemoteState.REMOTE_ONLY
                || remoteState == GitTagRemoteState.UP_TO_DATE
                || remoteState == GitTagRemoteState.DIVERGED;
    }
}
