/*
 * IOException subtype that marks a Git failure caused by authentication, keeping its message and
 * cause.
 */
package com.vd.tyrix.git;

import java.io.IOException;

public final class GitAuthenticationException extends IOException {

    public GitAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
