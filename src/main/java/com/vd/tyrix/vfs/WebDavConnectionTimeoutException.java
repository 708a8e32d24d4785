/*
 * IOException subtype that signals a WebDAV connection timeout, keeping message and cause.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;

public final class WebDavConnectionTimeoutException extends IOException {

	public WebDavConnectionTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
