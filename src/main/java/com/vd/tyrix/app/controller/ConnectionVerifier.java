/*
 * Checks a remote connection spec and, once the check passes, turns the spec into a panel location
 * through a caller-supplied factory.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.remote.RemoteConnectionLogSink;
import com.vd.tyrix.remote.RemoteConnectionSpec;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.function.Function;

@FunctionalInterface
interface ConnectionVerifier<SPEC extends RemoteConnectionSpec> {
    void verify(SPEC spec) throws IOException;

    /**
     * The default ignores the log sink and delegates to the single-argument check.
     */
    default void verify(SPEC spec, RemoteConnectionLogSink logSink) throws IOException {
        verify(spec);
    }

    default PanelLocation connect(
            SPEC spec,
            String panelId,
            String detailsRef,
            RemoteConnectionLogSink logSink,
            Function<SPEC, PanelLocation> locationFactory
    ) throws IOException {
        // If verification throws, the factory is never called and no location is produced.
        verify(spec, logSink);
        return locationFactory.apply(spec);
    }
}
