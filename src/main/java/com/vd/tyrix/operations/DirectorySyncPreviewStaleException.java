/*
 * An IOException subtype that carries only a message, so callers can catch it apart from other I/O
 * failures.
 */
package com.vd.tyrix.operations;

import java.io.IOException;

public final class DirectorySyncPreviewStaleException extends IOException {
    public DirectorySyncPreviewStaleException(String message) {
        super(message);
    }
}
