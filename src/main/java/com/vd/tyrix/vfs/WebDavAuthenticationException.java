/*
 * IOException subtype for WebDAV authentication failures, so callers can catch them separately.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;

public final class WebDavAuthenticationException extends IOException {
    public WebDavAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
