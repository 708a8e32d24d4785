package com.vd.tyrix.remote;

import java.net.URI;

/** Resolved connection/navigation fields of a remote connection. */
public interface RemoteConnectionSpec {
    String host();
    /**
     * The port is a boxed Integer, so it may be null.
     */
    Integer port();
    String username();
    String password();
    String remotePath();
    URI toUri();
}
