/*
 * Turns a manifest document into an UpdateManifest. Bytes are decoded as UTF-8 and the text goes
 * through SimpleJsonParser. The resulting tree of maps, lists, BigDecimal numbers and strings is
 * then read field by field through small require/optional helpers. The helpers report bad shape
 * with IllegalArgumentException. parse turns those, and any thrown while building the records,
 * into UpdateException with a translated message.
 */
package com.vd.tyrix.app.update;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.util.SimpleJsonParser;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses update metadata JSON into stable update models.
 */
public final class UpdateManifestParser {

    /**
     * Parses raw metadata bytes.
     *
     * @param manifestBytes raw manifest JSON bytes
     * @return parsed manifest
     * @throws UpdateException if the metadata is invalid
     */
    public UpdateManifest parse(byte[] manifestBytes) throws UpdateException {
        // Empty input is rejected here rather than handed to the JSON parser.
        if (manifestBytes == null || manifestBytes.length == 0) {
            throw new UpdateException(I18n.tr("update.error.manifest_empty"));
        }
        // The String constructor replaces malformed UTF-8 sequences instead of failing, so bad
        // encoding surfaces later as a JSON or field error.
        return parse(new String(manifestBytes, StandardCharsets.UTF_8));
    }

    /**
     * Parses metadata JSON.
     *
     * @param json manifest JSON
     * @return parsed manifest
     * @throws UpdateException if the metadata is invalid
     */
    public UpdateManifest parse(String json) throws UpdateException {
        Object raw;
        try {
            raw = SimpleJsonParser.parse(json);
        } catch (IllegalArgumentException exception) {
            throw new UpdateException(I18n.tr("update.error.manifest_json_invalid"), exception);
        }
        Map<String, Object> root = requireObject(raw, "manifest");
        try {
            int schemaVersion = requireInt(root, "schemaVersion");
            String channel = requireString(root, "channel");
            String version = requireString(root, "version");
            Instant releasedAt = optionalInstant(root, "releasedAt");
            String minimumSupportedVersion = optionalString(root, "minimumSupportedVersion");
            URI releaseNotesUrl = requireUri(root, "releaseNotesUrl");
            List<UpdateArtifact> artifacts = parseArtifacts(requireArray(root, "artifacts"));
            return new UpdateManifest(
                    schemaVersion,
                    channel,
                    version,
                    releasedAt,
                    minimumSupportedVersion,
                    releaseNotesUrl,
                    artifacts
            );
        } catch (IllegalArgumentException exception) {
            // Also catches checks made by the UpdateManifest constructor, such as a schemaVersion
            // other than 1. The inner message becomes the detail and the exception is kept as the
            // cause.
            throw new UpdateException(I18n.tr("update.error.manifest_invalid_detail", exception.getMessage()), exception);
        }
    }

    /**
     * An empty array passes here but is rejected by the UpdateManifest constructor. A missing size
     * becomes 0, which UpdateDownloader treats as unknown, so it skips progress and the size
     * check.
     */
    private static List<UpdateArtifact> parseArtifacts(List<Object> rawArtifacts) {
        List<UpdateArtifact> artifacts = new ArrayList<>();
        for (Object rawArtifact : rawArtifacts) {
            Map<String, Object> object = requireObject(rawArtifact, "artifact");
            artifacts.add(new UpdateArtifact(
                    requireString(object, "platform"),
                    requireString(object, "arch"),
                    requireString(object, "type"),
                    requireUri(object, "url"),
                    requireString(object, "fileName"),
                    optionalLong(object, "size", 0),
                    requireString(object, "sha256")
            ));
        }
        return artifacts;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> requireObject(Object value, String fieldName) {
        if (value instanceof Map<?, ?> object) {
            // Only the Map type is checked; key and value types are assumed.
            return (Map<String, Object>) object;
        }
        throw new IllegalArgumentException(I18n.tr("update.error.manifest_field_object", fieldName));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> requireArray(Map<String, Object> object, String fieldName) {
        Object value = object.get(fieldName);
        if (value instanceof List<?> array) {
            return (List<Object>) array;
        }
        throw new IllegalArgumentException(I18n.tr("update.error.manifest_field_array", fieldName));
    }

    private static String requireString(Map<String, Object> object, String fieldName) {
        String value = optionalString(object, fieldName);
        // A blank value counts as missing, so "" and "   " fail like an absent field.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(I18n.tr("update.error.manifest_field_required", fieldName));
        }
        return value;
    }

    private static String optionalString(Map<String, Object> object, String fieldName) {
        Object value = object.get(fieldName);
        // A missing key, or one mapped to null, yields null.
        if (value == null) {
            return null;
        }
        if (value instanceof String text) {
            return text;
        }
        throw new IllegalArgumentException(I18n.tr("update.error.manifest_field_string", fieldName));
    }

    private static URI requireUri(Map<String, Object> object, String fieldName) {
        String value = requireString(object, fieldName);
        try {
            URI uri = URI.create(value);
            if (!uri.isAbsolute()) {
                // The catch below rethrows this with the valid-absolute-URL message and keeps it
                // only as the cause. Syntax errors from URI.create take the same path.
                throw new IllegalArgumentException(I18n.tr("update.error.manifest_field_absolute_url", fieldName));
            }
            return uri;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(I18n.tr("update.error.manifest_field_valid_absolute_url", fieldName), exception);
        }
    }

    private static int requireInt(Map<String, Object> object, String fieldName) {
        // Long.MIN_VALUE marks an absent field. For example, 3000000000 exceeds Integer.MAX_VALUE
        // and is rejected as out of range rather than wrapping.
        long value = optionalLong(object, fieldName, Long.MIN_VALUE);
        if (value == Long.MIN_VALUE) {
            throw new IllegalArgumentException(I18n.tr("update.error.manifest_field_required", fieldName));
        }
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(I18n.tr("update.error.manifest_field_out_of_range", fieldName));
        }
        return (int) value;
    }

    private static long optionalLong(Map<String, Object> object, String fieldName, long defaultValue) {
        Object value = object.get(fieldName);
        if (value == null) {
            return defaultValue;
        }
        // Any non-BigDecimal value, including a string such as "1", is rejected as not a number.
        // longValueExact turns 1.0 into 1 but rejects 1.5 or values beyond the long range.
        if (value instanceof BigDecimal number) {
            try {
                return number.longValueExact();
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException(I18n.tr("update.error.manifest_field_integer", fieldName));
            }
        }
        throw new IllegalArgumentException(I18n.tr("update.error.manifest_field_number", fieldName));
    }

    private static Instant optionalInstant(Map<String, Object> object, String fieldName) {
        String value = optionalString(object, fieldName);
        // A blank value is treated like an absent one, giving the manifest a null release time.
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException exception) {
            throw new IllegalArgumentException(I18n.tr("update.error.manifest_field_instant", fieldName), exception);
        }
    }
}
