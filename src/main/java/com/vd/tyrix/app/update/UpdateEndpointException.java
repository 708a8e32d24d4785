package com.vd.tyrix.app.update;

import com.vd.tyrix.i18n.I18n;

import java.net.URI;

/**
 * Metadata endpoint returned a non-successful HTTP status.
 */
public final class UpdateEndpointException extends UpdateException {
    private final URI uri;
    private final int statusCode;

    /**
     * @param uri 请求地址
     * @param statusCode HTTP 状态码
     */
    public UpdateEndpointException(URI uri, int statusCode) {
        // The message carries only the status code. The URI is kept for callers.
        super(I18n.tr("update.error.endpoint_http_status", statusCode));
        this.uri = uri;
        this.statusCode = statusCode;
    }

    /**
     * @return 请求地址
     */
    public URI uri() {
        return uri;
    }

    public int statusCode() {
        return statusCode;
    }
}
