package com.vd.tyrix.license;

import java.time.Instant;

/**
 * What this machine sends to be activated: the product, the hash of its machine identity, its
 * platform and app version, and when the request was made. Its JSON form is posted online and
 * copied for offline activation.
 */
public record LicenseActivationRequest(
        int version,
        String product,
        String machineIdHash,
        String platform,
        String appVersion,
        Instant generatedAt
) {
    /**
     * Text fields become trimmed, never null. version and generatedAt are kept as given.
     */
    public LicenseActivationRequest {
        product = product == null ? "" : product.trim();
        machineIdHash = machineIdHash == null ? "" : machineIdHash.trim();
        platform = platform == null ? "" : platform.trim();
        appVersion = appVersion == null ? "" : appVersion.trim();
    }

    /**
     * A null generatedAt is sent as "". Every string field is escaped, so the result stays valid
     * JSON.
     */
    public String toJson() {
        return """
            {
              "version": %d,
              "product": "%s",
              "machineIdHash": "%s",
              "platform": "%s",
              "appVersion": "%s",
              "generatedAt": "%s"
            }""".formatted(
                version,
                escape(product),
                escape(machineIdHash),
                escape(platform),
                escape(appVersion),
                escape(generatedAt == null ? "" : generatedAt.toString()));
    }

    private static String escape(String value) {
        StringBuilder builder = new StringBuilder();
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '"' -> builder.append("\\\"");
                case '\\' -> builder.append("\\\\");
                default -> builder.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return builder.toString();
    }
}
