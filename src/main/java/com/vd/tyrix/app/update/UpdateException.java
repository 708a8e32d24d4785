package com.vd.tyrix.app.update;

/**
 * An update check, download or verification failed. The message is ready to show.
 */
public class UpdateException extends Exception {

    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
