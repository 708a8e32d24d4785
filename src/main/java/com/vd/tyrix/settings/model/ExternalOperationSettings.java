/*
 * Holds the user's list of external operations and converts it to and from one text value for
 * storage. toStoredValue writes one line per operation with seventeen tab-separated fields. Each
 * text field is first turned into URL-safe Base64 without padding, whose alphabet has no tabs or
 * line breaks, so field and line boundaries survive any content. fromStoredValue reverses this,
 * using per-field fallbacks for missing, blank, malformed or unknown values instead of failing,
 * and it drops lines too short to hold the first eight fields. The canonical constructor removes
 * null entries, so both directions work on the same filtered list.
 */
package com.vd.tyrix.settings.model;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record ExternalOperationSettings(List<ExternalOperationDefinition> operations) {

    /**
     * Separates the fields of one stored line; it is written only between encoded values, so it
     * never appears inside one.
     */
    private static final char FIELD_SEPARATOR = '\t';
    /**
     * Joins an operation's arguments before the joined text is Base64-encoded as a single field,
     * so an argument may itself contain tabs or commas.
     */
    private static final char ARGUMENT_SEPARATOR = '\u001F';

    /**
     * A null list becomes empty and null elements are dropped; toList() yields an unmodifiable
     * list, so the operations cannot be changed after construction.
     */
    public ExternalOperationSettings {
        operations = operations == null ? List.of() : operations.stream().filter(Objects::nonNull).toList();
    }

    /**
     * Returns the same list as operations().
     */
    public List<ExternalOperationDefinition> commands() {
        return operations;
    }

    public static ExternalOperationSettings defaults() {
        return new ExternalOperationSettings(List.of());
    }

    /**
     * A null or blank value yields an empty settings object rather than an error.
     */
    public static ExternalOperationSettings fromStoredValue(String storedValue) {
        if (storedValue == null || storedValue.isBlank()) {
            return defaults();
        }

        List<ExternalOperationDefinition> parsed = new ArrayList<>();
        // \R matches any line break, so lines written with either "\n" or "\r\n" by toStoredValue
        // parse the same way.
        for (String line : storedValue.split("\\R")) {
            if (line == null || line.isBlank()) {
                continue;
            }
            // The limit of -1 keeps trailing empty fields, so empty values at the end of a line
            // still count toward the length check.
            String[] fields = line.split(String.valueOf(FIELD_SEPARATOR), -1);
            // Lines with fewer than eight fields are skipped silently; from index 8 on each field
            // is optional. For a nine-field line, run mode decodes "" and valueOf fails, giving
            // ONCE, and the minimum count decodes "" to the fallback 1.
            if (fields.length < 8) {
                continue;
            }
            // Missing trailing fields fall back to defaults; fallbacks are given in encoded form.
            parsed.add(new ExternalOperationDefinition(
                    decode(fields[0]),
                    decode(fields[1]),
                    decode(fields[2]),
                    decodeArguments(fields[3]),
                    decode(fields[4]),
                    decodeContexts(fields[5]),
                    decodeRefreshPolicy(fields[6]),
                    decode(fields[7]),
                    decodeBoolean(fields.length > 8 ? fields[8] : ""),
                    decodeRunMode(fields.length > 9 ? fields[9] : ""),
                    decodeInt(fields.length > 10 ? fields[10] : "", 1),
                    decodeInt(fields.length > 11 ? fields[11] : "", 0),
                    decodeBoolean(fields.length > 12 ? fields[12] : encode("true")),
                    decodeBoolean(fields.length > 13 ? fields[13] : encode("true")),
                    decodeList(fields.length > 14 ? fields[14] : ""),
                    decodePreviewPolicy(fields.length > 15 ? fields[15] : ""),
                    decode(fields.length > 16 ? fields[16] : "")
            ));
        }
        return new ExternalOperationSettings(parsed);
    }

    public String toStoredValue() {
        StringBuilder builder = new StringBuilder();
        for (ExternalOperationDefinition operation : operations) {
            if (operation == null) {
                continue;
            }
            // A separator goes only between operations, so the result has no trailing line break
            // and is empty for an empty list.
            if (!builder.isEmpty()) {
                builder.append(System.lineSeparator());
            }
            // Field order here must match the indices read in fromStoredValue; a new field has to
            // be appended at the end and given a fallback there so shorter lines still parse.
            builder.append(encode(operation.id()))
                    .append(FIELD_SEPARATOR)
                    .append(encode(operation.name()))
                    .append(FIELD_SEPARATOR)
                    .append(encode(operation.program()))
                    .append(FIELD_SEPARATOR)
                    .append(encodeArguments(operation.arguments()))
                    .append(FIELD_SEPARATOR)
                    .append(encode(operation.workingDirectoryTemplate()))
                    .append(FIELD_SEPARATOR)
                    .append(encodeContexts(operation.contexts()))
                    .append(FIELD_SEPARATOR)
                    .append(encode(operation.refreshPolicy().name()))
                    .append(FIELD_SEPARATOR)
                    .append(encode(operation.shortcut()))
                    .append(FIELD_SEPARATOR)
                    .append(encode(Boolean.toString(operation.showInActivityCenter())))
                    .append(FIELD_SEPARATOR)
                    .append(encode(operation.runMode().name()))
                    .append(FIELD_SEPARATOR)
                    .append(encode(Integer.toString(operation.minSelectionCount())))
                    .append(FIELD_SEPARATOR)
                    .append(encode(Integer.toString(operation.maxSelectionCount())))
                    .append(FIELD_SEPARATOR)
                    .append(encode(Boolean.toString(operation.allowFiles())))
                    .append(FIELD_SEPARATOR)
                    .append(encode(Boolean.toString(operation.allowDirectories())))
                    .append(FIELD_SEPARATOR)
                    .append(encodeList(operation.extensions()))
                    .append(FIELD_SEPARATOR)
                    .append(encode(operation.previewPolicy().name()))
                    .append(FIELD_SEPARATOR)
                    .append(encode(operation.outputPathTemplate()));
        }
        return builder.toString();
    }

    /**
     * An empty field gives an empty list; otherwise the decoded text is split with a limit of -1,
     * so ["a", "", "b"] comes back as three arguments with the empty one kept.
     */
    private static List<String> decodeArguments(String stored) {
        if (stored == null || stored.isBlank()) {
            return List.of();
        }
        List<String> arguments = new ArrayList<>();
        String[] encodedArguments = decode(stored).split(String.valueOf(ARGUMENT_SEPARATOR), -1);
        for (String encodedArgument : encodedArguments) {
            arguments.add(encodedArgument);
        }
        return arguments;
    }

    private static String encodeArguments(List<String> arguments) {
        if (arguments == null || arguments.isEmpty()) {
            return "";
        }
        return encode(String.join(String.valueOf(ARGUMENT_SEPARATOR), arguments));
    }

    /**
     * Splits the decoded text on commas, strips each part and skips blank ones, so " txt, ,md"
     * becomes [txt, md].
     */
    private static List<String> decodeList(String stored) {
        if (stored == null || stored.isBlank()) {
            return List.of();
        }
        String decoded = decode(stored);
        if (decoded.isBlank()) {
            return List.of();
        }
        List<String> values = new ArrayList<>();
        for (String value : decoded.split(",")) {
            if (value == null || value.isBlank()) {
                continue;
            }
            values.add(value.strip());
        }
        return values;
    }

    private static String encodeList(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        return encode(String.join(",", values));
    }

    /**
     * Each comma-separated token is trimmed and matched against the enum constant names; tokens
     * that match no constant are skipped, and the EnumSet keeps declaration order.
     */
    private static Set<ExternalOperationContext> decodeContexts(String stored) {
        EnumSet<ExternalOperationContext> contexts = EnumSet.noneOf(ExternalOperationContext.class);
        String decoded = decode(stored);
        if (decoded.isBlank()) {
            return contexts;
        }
        for (String token : decoded.split(",")) {
            try {
                contexts.add(ExternalOperationContext.valueOf(token.trim()));
            } catch (IllegalArgumentException ignored) {
                // Skip unknown context names.
            }
        }
        return contexts;
    }

    private static String encodeContexts(Set<ExternalOperationContext> contexts) {
        if (contexts == null || contexts.isEmpty()) {
            return "";
        }
        // Names are sorted before joining, so the same set always produces the same stored text
        // whatever order the given set iterates in.
        return encode(contexts.stream()
                .map(Enum::name)
                .sorted()
                .reduce((left, right) -> left + "," + right)
                .orElse(""));
    }

    /**
     * decode returns "" for missing or bad input, and valueOf("") throws IllegalArgumentException,
     * so those cases and unknown names all become NONE.
     */
    private static ExternalOperationRefreshPolicy decodeRefreshPolicy(String stored) {
        try {
            return ExternalOperationRefreshPolicy.valueOf(decode(stored));
        } catch (IllegalArgumentException ignored) {
            return ExternalOperationRefreshPolicy.NONE;
        }
    }

    /**
     * Falls back to ONCE in the same way decodeRefreshPolicy falls back to NONE.
     */
    private static ExternalOperationRunMode decodeRunMode(String stored) {
        try {
            return ExternalOperationRunMode.valueOf(decode(stored));
        } catch (IllegalArgumentException ignored) {
            return ExternalOperationRunMode.ONCE;
        }
    }

    /**
     * An empty, undecodable or unknown name falls back to DIRECT.
     */
    private static ExternalOperationPreviewPolicy decodePreviewPolicy(String stored) {
        try {
            return ExternalOperationPreviewPolicy.valueOf(decode(stored));
        } catch (IllegalArgumentException ignored) {
            return ExternalOperationPreviewPolicy.DIRECT;
        }
    }

    /**
     * parseInt("") throws NumberFormatException, so an empty, undecodable or non-numeric field
     * returns the caller's fallback.
     */
    private static int decodeInt(String stored, int fallback) {
        try {
            return Integer.parseInt(decode(stored));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Only a case-insensitive "true" gives true; an empty or undecodable field gives false.
     */
    private static boolean decodeBoolean(String stored) {
        return Boolean.parseBoolean(decode(stored));
    }

    /**
     * Null and empty strings both encode to "", which decode maps back to "", so a null text field
     * reads back as empty.
     */
    private static String encode(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Blank input, or text that is not valid URL-safe Base64, decodes to "" instead of throwing;
     * this lets every decode helper above treat bad data like a missing field.
     */
    private static String decode(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        try {
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }
}
