/*
 * Turns a list of recipe definitions into one stored string and parses it back. Each recipe
 * becomes one line of six tab-separated fields. Every field is Base64 URL-encoded without padding,
 * so tabs, line breaks and the step separator inside values cannot break the layout. The steps
 * field is itself one encoded string: step records joined by the step separator, and each record
 * is a tab-joined list of encoded fields. Parsing is lenient: short lines, short step records, bad
 * Base64 and unknown enum names are dropped or replaced by defaults instead of failing.
 */
package com.vd.tyrix.operations.recipes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public record OperationRecipeSettings(List<RecipeDefinition> recipes) {
    /**
     * Separates fields at two levels: the recipe fields on a line, and the fields of each step
     * record inside the decoded steps field. Both work because encoded values never contain a tab.
     */
    private static final char FIELD_SEPARATOR = '\t';
    /**
     * The ASCII record separator, used to join step records inside the decoded steps field.
     */
    private static final char STEP_SEPARATOR = '\u001E';

    /**
     * A null list becomes empty, and null or invalid recipes are dropped, so every held recipe has
     * a name and at least one step. The result of toList is unmodifiable.
     */
    public OperationRecipeSettings {
        recipes = recipes == null
                ? List.of()
                : recipes.stream()
                        .filter(recipe -> recipe != null && recipe.valid())
                        .toList();
    }

    public static OperationRecipeSettings defaults() {
        return new OperationRecipeSettings(List.of());
    }

    public static OperationRecipeSettings fromStoredValue(String stored) {
        if (stored == null || stored.isBlank()) {
            return defaults();
        }
        List<RecipeDefinition> parsed = new ArrayList<>();
        // Splitting on any line break matters because the writer uses the platform line separator,
        // so files written with CRLF or with LF both parse.
        for (String line : stored.split("\\R")) {
            if (line == null || line.isBlank()) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so a line whose last fields are empty
            // still passes the six-field count.
            String[] fields = line.split(String.valueOf(FIELD_SEPARATOR), -1);
            // Only fields 0 to 4 are read. The sixth field is required here but never read back.
            if (fields.length < 6) {
                continue;
            }
            // An id that decodes empty gets a fresh random UUID in RecipeDefinition, so that
            // recipe's id changes on every load.
            RecipeDefinition recipe = new RecipeDefinition(
                    decode(fields[0]),
                    decode(fields[1]),
                    decodeSteps(fields[2]),
                    decodeContexts(fields[3]),
                    enumValue(RecipeExecutionMode.class, decode(fields[4]), RecipeExecutionMode.FOREGROUND));
            // Recipes with a blank name or no parsed steps are skipped here. The constructor would
            // drop them anyway.
            if (recipe.valid()) {
                parsed.add(recipe);
            }
        }
        return new OperationRecipeSettings(parsed);
    }

    /**
     * Recipes are joined by the platform line separator, with none after the last one. An empty
     * list yields an empty string, which fromStoredValue reads back as defaults.
     */
    public String toStoredValue() {
        StringBuilder builder = new StringBuilder();
        for (RecipeDefinition recipe : recipes) {
            if (recipe == null || !recipe.valid()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(System.lineSeparator());
            }
            // Field order must match the indexes in fromStoredValue. The last field is always an
            // encoded "1".
            builder.append(encode(recipe.id())).append(FIELD_SEPARATOR)
                    .append(encode(recipe.name())).append(FIELD_SEPARATOR)
                    .append(encodeSteps(recipe.steps())).append(FIELD_SEPARATOR)
                    .append(encodeContexts(recipe.contexts())).append(FIELD_SEPARATOR)
                    .append(encode(recipe.executionMode().name())).append(FIELD_SEPARATOR)
                    .append(encode("1"));
        }
        return builder.toString();
    }

    /**
     * Decodes the outer field first, then splits it into step records. A record needs at least 17
     * fields. Fields 15 and 16 are not read. Fields 17 to 19 (compression method, compression
     * level, encryption) are optional. Without them, the method defaults for the format, the level
     * is NORMAL and the encryption is derived by migratedArchiveEncryption.
     */
    private static List<RecipeStep> decodeSteps(String value) {
        String decoded = decode(value);
        if (decoded.isBlank()) {
            return List.of();
        }
        List<RecipeStep> steps = new ArrayList<>();
        for (String raw : decoded.split(String.valueOf(STEP_SEPARATOR), -1)) {
            String[] fields = raw.split(String.valueOf(FIELD_SEPARATOR), -1);
            // Records that are too short are dropped silently. A recipe whose records are all
            // dropped has no steps, so it is skipped by the caller.
            if (fields.length < 17) {
                continue;
            }
            RecipeStepType type = enumValue(RecipeStepType.class, decode(fields[1]), RecipeStepType.COPY);
            com.vd.tyrix.operations.archive.ArchiveFormat archiveFormat = enumValue(
                    com.vd.tyrix.operations.archive.ArchiveFormat.class, decode(fields[8]), com.vd.tyrix.operations.archive.ArchiveFormat.ZIP);
            RecipeSecretMode secretMode = enumValue(RecipeSecretMode.class, decode(fields[9]), RecipeSecretMode.PROMPT);
            String secretKey = decode(fields[10]);
            // Example: a 17-field ARCHIVE record with STORED secret mode and a non-blank key gets
            // AES_256. A 20-field record uses field 19 instead. RecipeStep may still reset the
            // value to NONE if the format cannot carry it.
            com.vd.tyrix.operations.archive.ArchiveEncryption encryption =
                    fields.length > 19
                            ? enumValue(com.vd.tyrix.operations.archive.ArchiveEncryption.class, decode(fields[19]),
                                    com.vd.tyrix.operations.archive.ArchiveEncryption.NONE)
                            : migratedArchiveEncryption(type, secretMode, secretKey);
            steps.add(new RecipeStep(
                    decode(fields[0]),
                    type,
                    new RecipeLocationSpec(
                            enumValue(RecipeLocationKind.class, decode(fields[2]), RecipeLocationKind.SELECTED_ENTRIES),
                            decode(fields[3])),
                    new RecipeLocationSpec(
                            enumValue(RecipeLocationKind.class, decode(fields[4]), RecipeLocationKind.OTHER_PANEL_FOLDER),
                            decode(fields[5])),
                    enumValue(RecipeConflictPolicy.class, decode(fields[6]), RecipeConflictPolicy.ASK),
                    decode(fields[7]),
                    archiveFormat,
                    fields.length > 17
                            ? enumValue(com.vd.tyrix.operations.archive.ArchiveCompressionMethod.class, decode(fields[17]),
                                    com.vd.tyrix.operations.archive.ArchiveCompressionMethod.defaultFor(archiveFormat))
                            : com.vd.tyrix.operations.archive.ArchiveCompressionMethod.defaultFor(archiveFormat),
                    fields.length > 18
                            ? enumValue(com.vd.tyrix.operations.archive.ArchiveCompressionLevel.class, decode(fields[18]),
                                    com.vd.tyrix.operations.archive.ArchiveCompressionLevel.NORMAL)
                            : com.vd.tyrix.operations.archive.ArchiveCompressionLevel.NORMAL,
                    encryption,
                    secretMode,
                    secretKey,
                    decode(fields[11]),
                    decode(fields[12]),
                    Boolean.parseBoolean(decode(fields[13])),
                    Boolean.parseBoolean(decode(fields[14]))));
        }
        return steps;
    }

    /**
     * Always writes 20 fields per step, with fields 15 and 16 empty. A null target, which
     * RecipeStep sets for types without one, is written as the other-panel folder. RecipeStep
     * discards it again on load.
     */
    private static String encodeSteps(List<RecipeStep> steps) {
        if (steps == null || steps.isEmpty()) {
            return "";
        }
        List<String> encoded = new ArrayList<>();
        for (RecipeStep step : steps) {
            if (step == null) {
                continue;
            }
            RecipeLocationSpec target = step.target() == null ? RecipeLocationSpec.otherPanelFolder() : step.target();
            String fields = String.join(String.valueOf(FIELD_SEPARATOR),
                    encode(step.id()),
                    encode(step.type().name()),
                    encode(step.source().kind().name()),
                    encode(step.source().location()),
                    encode(target.kind().name()),
                    encode(target.location()),
                    encode(step.conflictPolicy().name()),
                    encode(step.nameTemplate()),
                    encode(step.archiveFormat().name()),
                    encode(step.secretMode().name()),
                    encode(step.secretKey()),
                    encode(step.renameTemplate()),
                    encode(step.timestamp()),
                    encode(Boolean.toString(step.includeDirectoryContents())),
                    encode(Boolean.toString(step.permanentDelete())),
                    encode(""),
                    encode(""),
                    encode(step.compressionMethod().name()),
                    encode(step.compressionLevel().name()),
                    encode(step.encryption().name()));
            encoded.add(fields);
        }
        // The joined records are encoded once more, so their tabs stay inside a single outer field
        // of the recipe line.
        return encode(String.join(String.valueOf(STEP_SEPARATOR), encoded));
    }

    /**
     * Names are comma-separated and trimmed. Unknown names are skipped. An empty or undecodable
     * field gives an empty set.
     */
    private static Set<RecipeDisplayContext> decodeContexts(String value) {
        EnumSet<RecipeDisplayContext> contexts = EnumSet.noneOf(RecipeDisplayContext.class);
        String decoded = decode(value);
        if (decoded.isBlank()) {
            return contexts;
        }
        for (String token : decoded.split(",")) {
            try {
                contexts.add(RecipeDisplayContext.valueOf(token.trim()));
            } catch (IllegalArgumentException ignored) {
                // Unknown context names are skipped.
            }
        }
        return contexts;
    }

    private static String encodeContexts(Set<RecipeDisplayContext> contexts) {
        if (contexts == null || contexts.isEmpty()) {
            return "";
        }
        // Sorting gives stable output. Example: {MAIN_MENU, CONTEXT_MENU} becomes
        // "CONTEXT_MENU,MAIN_MENU" before encoding.
        return encode(contexts.stream().map(Enum::name).sorted().reduce((left, right) -> left + "," + right).orElse(""));
    }

    /**
     * Used only for step records that lack field 19. Only ARCHIVE steps with a STORED secret mode
     * and a non-blank key map to AES_256; every other case maps to NONE.
     */
    private static com.vd.tyrix.operations.archive.ArchiveEncryption migratedArchiveEncryption(
            RecipeStepType type,
            RecipeSecretMode secretMode,
            String secretKey) {
        if (type != RecipeStepType.ARCHIVE || secretMode != RecipeSecretMode.STORED || secretKey == null || secretKey.isBlank()) {
            return com.vd.tyrix.operations.archive.ArchiveEncryption.NONE;
        }
        return com.vd.tyrix.operations.archive.ArchiveEncryption.AES_256;
    }

    /**
     * Matches the trimmed value against the exact constant name, case-sensitive. Null, blank or
     * unknown values return the fallback.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, value.trim());
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * Null and empty strings both encode to an empty field. Other values use UTF-8 bytes and the
     * URL-safe alphabet, which contains no tab or line break.
     */
    private static String encode(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Blank input and invalid Base64 both yield an empty string instead of an exception. A damaged
     * field therefore reads as empty, and the callers' defaults apply.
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
