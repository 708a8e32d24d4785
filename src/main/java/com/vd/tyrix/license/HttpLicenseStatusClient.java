/*
 * Posts a license status request to an HTTP endpoint and turns the JSON reply into a
 * LicenseStatusCheckResult. fromConfiguration finds the URL in a system property, then an
 * environment variable, then the default, and it turns a malformed URL into a client that fails on
 * each check. check rejects requests that lack a license id or machine id hash, posts
 * request.toJson(), and accepts only 2xx replies. parseStatus requires a known status and a
 * checkedAt instant, while nextCheckAfter and offlineGraceUntil may be absent.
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
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;

public final class HttpLicenseStatusClient implements LicenseStatusClient {
    public static final String STATUS_URL_PROPERTY = "tyrix.license.status.url";
    public static final String STATUS_URL_ENV = "TYRIX_LICENSE_STATUS_URL";
    public static final String DEFAULT_STATUS_URL = "https://licensing.example/v1/licenses/status";
    /**
     * The same 5-second value serves as both the connect timeout and the per-request timeout.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(5);

    private final HttpClient httpClient;
    private final URI endpoint;
    private final Duration timeout;

    public HttpLicenseStatusClient(URI endpoint) {
        this(HttpClient.newBuilder()
                .connectTimeout(DEFAULT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build(), endpoint, DEFAULT_TIMEOUT);
    }

    HttpLicenseStatusClient(HttpClient httpClient, URI endpoint, Duration timeout) {
        this.httpClient = httpClient == null ? HttpClient.newHttpClient() : httpClient;
        this.endpoint = validateEndpoint(endpoint);
        // A null, zero or negative timeout falls back to the 5-second default.
        this.timeout = timeout == null || timeout.isNegative() || timeout.isZero() ? DEFAULT_TIMEOUT : timeout;
    }

    public static LicenseStatusClient fromConfiguration() {
        String configuredEndpoint = configuredEndpoint();
        String endpoint = endpointFromConfigurationValue(configuredEndpoint);
        try {
            return new HttpLicenseStatusClient(URI.create(endpoint));
        } catch (IllegalArgumentException ex) {
            // The lambda supplies only check, so configured() keeps its default of true for this
            // failing client.
            return request -> {
                throw new IOException(LicenseMessages.tr("status_endpoint_invalid", endpoint), ex);
            };
        }
    }

    static String endpointFromConfigurationValue(String configuredEndpoint) {
        String value = configuredEndpoint == null ? "" : configuredEndpoint.trim();
        return value.isBlank() ? DEFAULT_STATUS_URL : value;
    }

    @Override
    public LicenseStatusCheckResult check(LicenseStatusRequest request) throws IOException, InterruptedException {
        // The LicenseStatusRequest constructor turns null strings into "", so these isBlank calls
        // act on non-null values.
        if (request == null || request.licenseId().isBlank() || request.machineIdHash().isBlank()) {
            throw new IOException(LicenseMessages.tr("status_request_unavailable"));
        }
        HttpRequest httpRequest = HttpRequest.newBuilder(endpoint)
                .timeout(timeout)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(request.toJson(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any code outside 200 to 299 raises an IOException that names the code.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException(LicenseMessages.tr("status_http_status", response.statusCode()));
        }
        return parseStatus(response.body());
    }

    private static URI validateEndpoint(URI endpoint) {
        if (endpoint == null || !endpoint.isAbsolute()) {
            throw new IllegalArgumentException(LicenseMessages.tr("status_endpoint_invalid", ""));
        }
        String scheme = endpoint.getScheme() == null ? "" : endpoint.getScheme().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            throw new IllegalArgumentException(LicenseMessages.tr("status_endpoint_invalid", endpoint.toString()));
        }
        return endpoint;
    }

    private static LicenseStatusCheckResult parseStatus(String responseBody) throws IOException {
        Object parsed;
        try {
            // A null body is parsed as an empty string. Parser failures are rethrown as
            // IOException, so callers handle one exception type.
            parsed = SimpleJsonParser.parse(responseBody == null ? "" : responseBody.trim());
        } catch (IllegalArgumentException ex) {
            throw new IOException(LicenseMessages.tr("status_response_invalid"), ex);
        }
        if (!(parsed instanceof Map<?, ?> json)) {
            throw new IOException(LicenseMessages.tr("status_response_invalid"));
        }
        // A missing or non-string status becomes "". Any value that maps to UNKNOWN is rejected
        // rather than stored.
        LicenseServerStatus status = LicenseServerStatus.fromWireValue(stringField(json, "status"));
        if (status == LicenseServerStatus.UNKNOWN) {
            throw new IOException(LicenseMessages.tr("status_response_invalid"));
        }
        Instant checkedAt = instantField(json, "checkedAt");
        // checkedAt is mandatory here, so a reply without it gives an IOException, not the
        // NullPointerException from the result's constructor.
        if (checkedAt == null) {
            throw new IOException(LicenseMessages.tr("status_response_invalid"));
        }
        // The two optional instants are null when absent.
        return new LicenseStatusCheckResult(status, checkedAt, instantField(json, "nextCheckAfter"), instantField(json, "offlineGraceUntil"));
    }

    private static String stringField(Map<?, ?> json, String field) {
        Object value = json.get(field);
        // Non-string values, such as numbers or JSON null, are treated as absent and yield "".
        return value instanceof String string ? string.trim() : "";
    }

    /**
     * A blank value yields null. Text that Instant.parse rejects, which expects an ISO-8601 UTC
     * instant, yields an IOException. A numeric epoch value is not a string, so it counts as
     * missing.
     */
    private static Instant instantField(Map<?, ?> json, String field) throws IOException {
        String value = stringField(json, field);
        if (value.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException ex) {
            throw new IOException(LicenseMessages.tr("status_response_invalid"), ex);
        }
    }

    private static String configuredEndpoint() {
        // The system property takes precedence when non-blank. Otherwise the trimmed environment
        // variable is used, or "" when it is unset.
        String value = System.getProperty(STATUS_URL_PROPERTY, "").trim();
        if (!value.isBlank()) {
            return value;
        }
        value = System.getenv(STATUS_URL_ENV);
        return value == null ? "" : value.trim();
    }
}
