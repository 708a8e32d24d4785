/*
 * Builds the payload for a license status check. from() merges a verified license with an optional
 * activation request, and toJson renders a fixed-shape JSON object with escaped strings. The
 * compact constructor trims each string field to a non-null value, but it leaves version and
 * generatedAt as given.
 */
package com.vd.tyrix.license;

import java.time.Instant;

public record LicenseStatusRequest(
        int version,
        String product,
        String licenseId,
        String machineIdHash,
        String platform,
        String appVersion,
        Instant generatedAt
) {
    public LicenseStatusRequest {
        product = product == null ? "" : product.trim();
        licenseId = licenseId == null ? "" : licenseId.trim();
        machineIdHash = machineIdHash == null ? "" : machineIdHash.trim();
        platform = platform == null ? "" : platform.trim();
        appVersion = appVersion == null ? "" : appVersion.trim();
    }

    public static LicenseStatusRequest from(VerifiedLicense license, LicenseActivationRequest activationRequest, Instant now) {
        // With no activation request, this builds one with version 1, product "tyrix", the
        // license's machine id hash (or "" without a license), and blank platform and app version.
        LicenseActivationRequest request = activationRequest == null
                ? new LicenseActivationRequest(1, "tyrix", license == null ? "" : license.machineIdHash(), "", "", now)
                : activationRequest;
        // The version is always 1, and a blank product falls back to "tyrix". The license's
        // machine id hash is preferred. The request's hash is used only when the license is null
        // or its hash is blank, so license "" with request "abc" gives "abc".
        return new LicenseStatusRequest(
                1,
                request.product().isBlank() ? "tyrix" : request.product(),
                license == null ? "" : license.licenseId(),
                license == null || license.machineIdHash().isBlank() ? request.machineIdHash() : license.machineIdHash(),
                request.platform(),
                request.appVersion(),
                now);
    }

    public String toJson() {
        // version is written as a bare number. generatedAt uses Instant.toString, or "" when it is
        // null, so the shape stays the same either way.
        return """
            {
              "version": %d,
              "product": "%s",
              "licenseId": "%s",
              "machineIdHash": "%s",
              "platform": "%s",
              "appVersion": "%s",
              "generatedAt": "%s"
            }""".formatted(
                version,
                escape(product),
                escape(licenseId),
                escape(machineIdHash),
                escape(platform),
                escape(appVersion),
                escape(generatedAt == null ? "" : generatedAt.toString()));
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
