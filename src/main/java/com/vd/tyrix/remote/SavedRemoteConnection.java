package com.vd.tyrix.remote;

/** Saved connection that can be resolved into a connection spec for a remote path. */
public interface SavedRemoteConnection<SPEC extends RemoteConnectionSpec> {
    String id();
    String displayName();
    String displayLabel();
    /**
     * Builds a spec for this connection that targets the given remote path.
     */
    SPEC toSpec(String remotePath);
}
