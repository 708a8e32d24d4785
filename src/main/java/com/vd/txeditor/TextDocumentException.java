package com.vd.txeditor;

import java.io.IOException;

/**
 * Raised when a file can't be opened or saved as text. The reason says why; callers turn it into
 * a message for the user.
 */
public final class TextDocumentException extends IOException {
    public enum Reason {
        /** The bytes are not text. */
        BINARY,
        /** The text's charset can't be read back or written exactly. */
        UNSUPPORTED_CHARSET,
        /** The text holds characters the document's charset can't encode. */
        ENCODE_FAILED,
        /** The file is larger than the editor takes. */
        SIZE_LIMIT
    }

    private final Reason reason;
    private final String detail;

    public TextDocumentException(Reason reason, String detail) {
        super(detail == null || detail.isBlank() ? reason.name() : reason.name() + ": " + detail);
        this.reason = reason;
        this.detail = detail == null ? "" : detail;
    }

    public Reason reason() {
        return reason;
    }

    /** For ENCODE_FAILED the charset's name, for SIZE_LIMIT the limit in bytes. */
    public String detail() {
        return detail;
    }
}
