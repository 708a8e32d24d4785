/*
 * Sends a license activation key and a machine activation request to an HTTP endpoint, and returns
 * the license token from the reply. fromConfiguration picks the URL from a system property, then
 * from an environment variable, then from the built-in default. If that URL is malformed, it
 * returns a client whose calls fail with an IOException, so nothing fails at startup. activate
 * checks its inputs, builds a JSON body through requestJson and escape, and posts it. It rejects
 * any non-2xx status and passes the body to parseLicenseToken, which accepts either a raw token or
 * a JSON object that holds one.
 */
package com.vd.tyrix.license;

import com.vd.tyrix.util.SimpleJsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

public final class HttpLicenseActivationClient implements LicenseActivationClient {
    public static final String ACTIVATION_URL_PROPERTY = "tyrix.license.activation.url";
    public static final String ACTIVATION_URL_ENV = "TYRIX_LICENSE_ACTIVATION_URL";
    public static final String DEFAULT_ACTIVATION_URL = "https://licensing.example/v1/licenses/activate";
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(20);

    private final HttpClient httpClient;
    private final URI endpoint;
    private final Duration timeout;

    public HttpLicenseActivationClient(URI endpoint) {
        this(HttpClient.newBuilder()
                .connectTimeout(DEFAULT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build(), endpoint, DEFAULT_TIMEOUT);
    }

    /**
     * This constructor exists so a caller can inject an HttpClient. A null client is replaced by a
     * plain default client, which lacks the public constructor's connect timeout and redirect
     * settings.
     */
    HttpLicenseActivationClient(HttpClient httpClient, URI endpoint, Duration timeout) {
        this.httpClient = httpClient == null ? HttpClient.newHttpClient() : httpClient;
        // validateEndpoint throws IllegalArgumentException for a relative or non-HTTP(S) URI, so a
        // constructed instance never holds such an endpoint.
        this.endpoint = validateEndpoint(endpoint);
        // A null, zero or negative timeout falls back to 20 seconds, so each request gets a
        // positive timeout. For example, Duration.ZERO becomes 20 s.
        this.timeout = timeout == null || timeout.isNegative() || timeout.isZero() ? DEFAULT_TIMEOUT : timeout;
    }

    public static LicenseActivationClient fromConfiguration() {
        String activationUrl = configuredEndpoint();
        String endpoint = endpointFromConfigurationValue(activationUrl);
        try {
            // Both URI.create and validateEndpoint signal a bad URL with IllegalArgumentException,
            // and the catch below handles either one.
            return new HttpLicenseActivationClient(URI.create(endpoint));
        } catch (IllegalArgumentException ex) {
            // The lambda supplies only activate, so available() still returns its default of true.
            // The endpoint error appears only when an activation is attempted.
            return (activationKey, activationRequest) -> {
                throw new IOException(LicenseMessages.tr("activation_endpoint_invalid", endpoint), ex);
            };
        }
    }

    static String endpointFromConfigurationValue(String configuredEndpoint) {
        String value = configuredEndpoint == null ? "" : configuredEndpoint.trim();
        return value.isBlank() ? DEFAULT_ACTIVATION_URL : value;
    }

    @Override
    public String activate(String activationKey, LicenseActivationRequest request)
            throws IOException, InterruptedException {
        // The key is trimmed before the blank check, and the trimmed form is what goes into the
        // request body.
        String key = activationKey == null ? "" : activationKey.trim();
        if (key.isBlank()) {
            throw new IOException(LicenseMessages.tr("activation_key_empty"));
        }
        // Both checks run before any network traffic, so a missing request or a blank machine id
        // hash fails fast with its own message.
        if (request == null || request.machineIdHash().isBlank()) {
            throw new IOException(LicenseMessages.tr("activation_request_unavailable"));
        }

        HttpRequest httpRequest = HttpRequest.newBuilder(endpoint)
                .timeout(timeout)
                .header("Accept", "application/json, text/plain")
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(requestJson(key, request), StandardCharsets.UTF_8))
                .build();
        // send blocks until the response arrives or the timeout ends. Its IOException or
        // InterruptedException goes straight to the caller.
        HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Only codes 200 to 299 count as success. For example, a 404 raises an IOException whose
        // message carries that code.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException(LicenseMessages.tr("activation_http_status", response.statusCode()));
        }
        return parseLicenseToken(response.body());
    }

    private static URI validateEndpoint(URI endpoint) {
        // A relative URI such as "/activate" has no scheme, so isAbsolute rejects it here with an
        // empty detail argument.
        if (endpoint == null || !endpoint.isAbsolute()) {
            throw new IllegalArgumentException(LicenseMessages.tr("activation_endpoint_invalid", ""));
        }
        // The scheme is lowercased with Locale.ROOT, so "HTTPS" is accepted whatever the default
        // locale is.
        String scheme = endpoint.getScheme() == null ? "" : endpoint.getScheme().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            throw new IllegalArgumentException(LicenseMessages.tr("activation_endpoint_invalid", endpoint.toString()));
        }
        return endpoint;
    }

    private static String parseLicenseToken(String responseBody) throws IOException {
        // A null body is treated as empty, and any blank body is reported as a missing token, not
        // as invalid JSON.
        String body = responseBody == null ? "" : responseBody.trim();
        if (body.isBlank()) {
            throw new IOException(LicenseMessages.tr("activation_token_missing"));
        }
        // A raw license token is returned as-is; anything else must be a JSON object carrying the token.
        if (body.startsWith("TYRIX-LICENSE-v1") || body.startsWith("-----BEGIN TYRIX LICENSE-----")) {
            return body;
        }
        Object parsed;
        try {
            parsed = SimpleJsonParser.parse(body);
        } catch (IllegalArgumentException ex) {
            throw new IOException(LicenseMessages.tr("activation_response_invalid"), ex);
        }
        // Any valid JSON that is not an object, such as an array or a bare string, is rejected as
        // an invalid response.
        if (!(parsed instanceof Map<?, ?> json)) {
            throw new IOException(LicenseMessages.tr("activation_response_invalid"));
        }
        // "licenseToken" wins whenever the key is present, even if its value is unusable. For
        // example, {"licenseToken":null,"token":"abc"} ends in a token-missing error.
        Object token = json.containsKey("licenseToken") ? json.get("licenseToken") : json.get("token");
        // A string token is trimmed and must be non-blank. A number or other type falls through to
        // the error below.
        if (token instanceof String stringToken && !stringToken.trim().isBlank()) {
            return stringToken.trim();
        }
        throw new IOException(LicenseMessages.tr("activation_token_missing"));
    }

    private static String requestJson(String activationKey, LicenseActivationRequest activationRequest) {
        // The activation request's own JSON is inserted as-is, with two spaces added after each
        // newline so its lines sit under the enclosing key. Only the key goes through escape.
        return """
            {
              "version": 1,
              "activationKey": "%s",
              "activationRequest": %s
            }""".formatted(escape(activationKey), activationRequest.toJson().replace("\n", "\n  "));
    }

    private static String configuredEndpoint() {
        // A non-blank system property takes precedence. A blank or absent one falls through to the
        // environment variable.
        String value = System.getProperty(ACTIVATION_URL_PROPERTY, "").trim();
        if (!value.isBlank()) {
            return value;
        }
        value = System.getenv(ACTIVATION_URL_ENV);
        return value == null ? "" : value.trim();
    }

    private static String escape(String value) {
        StringBuilder builder = new StringBuilder();
        String source = value == null ? "" : value;
        for (int index = 0; index < source.length(); index++) {
            char ch = source.charAt(index);
            switch (ch) {
                case '"' -> builder.append("\\\"");
                case '\\' -> builder.append("\\\\");
                case '\b' -> builder.append("\\b");
                case '\f' -> builder.append("\\f");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                default -> {
                    if (ch < 0x20) {
                        builder.append(String.format("\\u%04x", (int) ch));
                    } else {
                        builder.append(ch);
                    }
                }
            }
        }
        return builder.toString();
    }
}
