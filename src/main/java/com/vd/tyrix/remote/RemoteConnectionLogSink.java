/*
 * Receives remote connection info, command, reply and error messages; each default method does
 * nothing, and NONE overrides none of them.
 */
package com.vd.tyrix.remote;

/** Receives transport-neutral remote connection diagnostics. */
public interface RemoteConnectionLogSink {
    RemoteConnectionLogSink NONE = new RemoteConnectionLogSink() { };

    default void info(String message) {
    }

    default void command(String message) {
    }

    default void reply(String message) {
    }

    default void error(String message) {
    }
}
