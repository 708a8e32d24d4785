/*
 * Converts themes to and from pretty-printed JSON with Gson, both for theme files and for the
 * preference-backed library. Outgoing themes are validated and then written without the appearance
 * timestampPattern. Incoming JSON is first checked field by field as a raw tree, then gets the
 * default timestampPattern if it has none, is bound to TyrixTheme and is validated again. The raw
 * checks reflect over the AppearanceSettings record components and recurse into nested records, so
 * a new component whose type is not String, int, Integer or a record makes every import fail with
 * a schema error.
 */
package com.vd.tyrix.settings.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.vd.tyrix.settings.model.AppearanceSettings;
import com.vd.tyrix.settings.model.TyrixTheme;
import com.vd.tyrix.settings.model.UiThemeMode;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

public final class TyrixThemeTransferService {
    /**
     * Matches only # followed by exactly six hex digits, for example #1A2B3C; three-digit and
     * alpha forms are rejected.
     */
    private static final Pattern HEX_COLOR = Pattern.compile("^#[0-9A-Fa-f]{6}$");
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    /**
     * Validates before touching the disk, so an invalid theme creates no directories or file. Any
     * later I/O or serialization error is wrapped as theme.export_failed.
     */
    public void exportTheme(Path target, TyrixTheme theme) throws TyrixThemeException {
        if (target == null) {
            throw new TyrixThemeException("theme.target_missing");
        }
        validateTheme(theme);
        try {
            Path parent = target.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (Writer writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
                writer.write(toJson(theme));
            }
        } catch (Exception ex) {
            throw new TyrixThemeException("theme.export_failed", ex);
        }
    }

    public TyrixTheme importTheme(Path source) throws TyrixThemeException {
        if (source == null) {
            throw new TyrixThemeException("theme.source_missing");
        }
        // Validation exceptions pass through unchanged; anything else, including malformed JSON
        // from the parser, becomes theme.import_failed.
        try (Reader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
            JsonObject root = parseObject(JsonParser.parseReader(reader), "theme.root_invalid");
            return fromJson(root);
        } catch (TyrixThemeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new TyrixThemeException("theme.import_failed", ex);
        }
    }

    String toJson(TyrixTheme theme) throws TyrixThemeException {
        validateTheme(theme);
        // timestampPattern is left out of the output and fromJson fills in the default when it is
        // missing, so an exported theme imports again with the default pattern, not its own.
        JsonObject root = GSON.toJsonTree(theme).getAsJsonObject();
        JsonObject appearance = root.getAsJsonObject("appearance");
        if (appearance != null) {
            appearance.remove("timestampPattern");
        }
        return GSON.toJson(root);
    }

    TyrixTheme fromJson(String json) throws TyrixThemeException {
        try {
            return fromJson(parseObject(JsonParser.parseString(json), "theme.root_invalid"));
        } catch (TyrixThemeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new TyrixThemeException("theme.import_failed", ex);
        }
    }

    /**
     * Raw validation runs before binding so that a wrong field type is reported with the field's
     * key rather than as a Gson failure. The validateTheme call after binding checks the bound
     * values again.
     */
    private TyrixTheme fromJson(JsonObject root) throws TyrixThemeException {
        validateRawTheme(root);
        JsonObject appearance = root.getAsJsonObject("appearance");
        if (appearance != null && !appearance.has("timestampPattern")) {
            appearance.addProperty("timestampPattern", AppearanceSettings.DEFAULT_TIMESTAMP_PATTERN);
        }
        TyrixTheme theme;
        try {
            theme = GSON.fromJson(root, TyrixTheme.class);
        } catch (RuntimeException ex) {
            throw new TyrixThemeException("theme.import_failed", ex);
        }
        validateTheme(theme);
        return theme;
    }

    private void validateRawTheme(JsonObject root) throws TyrixThemeException {
        // formatVersion must be exactly 1.
        requireInt(root, "formatVersion", 1, 1);
        String id = requireString(root, "id", true, false);
        String name = requireString(root, "name", true, false);
        // requireString already rejects missing or null values; these checks also reject an id or
        // name that is only whitespace.
        if (id.trim().isBlank()) {
            throw new TyrixThemeException("theme.id_missing");
        }
        if (name.trim().isBlank()) {
            throw new TyrixThemeException("theme.name_missing");
        }
        requireString(root, "author", false, false);
        String mode = requireString(root, "mode", true, false);
        // The mode must match the enum constant name exactly, case included, so "dark" is
        // rejected.
        if (!UiThemeMode.LIGHT.name().equals(mode) && !UiThemeMode.DARK.name().equals(mode)) {
            throw new TyrixThemeException("theme.mode_invalid");
        }
        JsonObject appearance = requireObject(root, "appearance");
        validateAppearanceObject(appearance);
    }

    private void validateAppearanceObject(JsonObject appearance) throws TyrixThemeException {
        validateRecordObject(appearance, AppearanceSettings.class, "appearance");
        // These ranges must stay equal to those in validateAppearanceRanges, or the raw check and
        // the bound check will disagree.
        requireInt(appearance, "fontSize", 10, 24);
        requireInt(appearance, "editorFontSize", 8, 48);
        requireInt(appearance, "viewerFontSize", 8, 36);
        requireInt(appearance, "terminalFontSize", 8, 36);
        requireInt(appearance, "filePanelRowHeight", 16, 40);
        requireInt(appearance, "scrollBarWidth", 8, 30);
        requireInt(appearance, "filePanelHeaderHeight", 18, 40);
    }

    private void validateRecordObject(JsonObject object, Class<?> recordType, String path) throws TyrixThemeException {
        if (!recordType.isRecord()) {
            throw new TyrixThemeException("theme.schema_invalid");
        }
        for (RecordComponent component : recordType.getRecordComponents()) {
            String name = component.getName();
            Class<?> type = component.getType();
            String childPath = path + "." + name;
            // timestampPattern may be missing, but when present it must be a string; its content
            // is not checked.
            if ("appearance.timestampPattern".equals(childPath)) {
                if (object.has(name)) {
                    requireString(object, name, true, false);
                }
                continue;
            }
            if (type.isRecord()) {
                validateRecordObject(requireObject(object, name), type, childPath);
                continue;
            }
            if (type == String.class) {
                // Every String component is required, and any whose name ends in Hex must also
                // match HEX_COLOR.
                requireString(object, name, true, name.endsWith("Hex"));
            } else if (type == int.class || type == Integer.class) {
                // This accepts any int value; only the explicit checks in validateAppearanceObject
                // limit the sizes.
                requireInt(object, name, Integer.MIN_VALUE, Integer.MAX_VALUE);
            } else {
                throw new TyrixThemeException("theme.schema_invalid:" + childPath);
            }
        }
    }

    private void validateTheme(TyrixTheme theme) throws TyrixThemeException {
        if (theme == null || !theme.currentFormat()) {
            throw new TyrixThemeException("theme.version_invalid");
        }
        if (theme.id().isBlank() || theme.name().isBlank()) {
            throw new TyrixThemeException("theme.name_missing");
        }
        if (theme.mode() != UiThemeMode.LIGHT && theme.mode() != UiThemeMode.DARK) {
            throw new TyrixThemeException("theme.mode_invalid");
        }
        validateAppearanceRanges(theme.appearance());
    }

    /**
     * Applies the same inclusive bounds as validateAppearanceObject to the bound record. Example:
     * terminalFontSize 37 fails here with theme.size_invalid.
     */
    private void validateAppearanceRanges(AppearanceSettings appearance) throws TyrixThemeException {
        if (appearance == null) {
            throw new TyrixThemeException("theme.appearance_missing");
        }
        if (appearance.fontSize() < 10 || appearance.fontSize() > 24
                || appearance.editorFontSize() < 8 || appearance.editorFontSize() > 48
                || appearance.viewerFontSize() < 8 || appearance.viewerFontSize() > 36
                || appearance.terminalFontSize() < 8 || appearance.terminalFontSize() > 36
                || appearance.filePanelRowHeight() < 16 || appearance.filePanelRowHeight() > 40
                || appearance.scrollBarWidth() < 8 || appearance.scrollBarWidth() > 30
                || appearance.filePanelHeaderHeight() < 18 || appearance.filePanelHeaderHeight() > 40) {
            throw new TyrixThemeException("theme.size_invalid");
        }
    }

    private static JsonObject parseObject(JsonElement element, String errorKey) throws TyrixThemeException {
        if (element == null || !element.isJsonObject()) {
            throw new TyrixThemeException(errorKey);
        }
        return element.getAsJsonObject();
    }

    private static JsonObject requireObject(JsonObject object, String name) throws TyrixThemeException {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonObject()) {
            throw new TyrixThemeException("theme.field_invalid:" + name);
        }
        return value.getAsJsonObject();
    }

    private static String requireString(JsonObject object, String name, boolean required, boolean hexColor)
            throws TyrixThemeException {
        JsonElement value = object.get(name);
        // A JSON null counts as a missing field; an optional one then yields an empty string.
        if (value == null || value.isJsonNull()) {
            if (required) {
                throw new TyrixThemeException("theme.field_missing:" + name);
            }
            return "";
        }
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new TyrixThemeException("theme.field_invalid:" + name);
        }
        String stringValue = value.getAsString();
        if (hexColor && !HEX_COLOR.matcher(stringValue).matches()) {
            throw new TyrixThemeException("theme.color_invalid:" + name);
        }
        return stringValue;
    }

    private static int requireInt(JsonObject object, String name, int min, int max) throws TyrixThemeException {
        JsonElement value = object.get(name);
        // A missing field and a non-primitive value, such as an object, an array or a JSON null,
        // both report field_missing.
        if (value == null || !value.isJsonPrimitive()) {
            throw new TyrixThemeException("theme.field_missing:" + name);
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (!primitive.isNumber()) {
            throw new TyrixThemeException("theme.field_invalid:" + name);
        }
        int parsed;
        try {
            parsed = primitive.getAsInt();
        } catch (NumberFormatException ex) {
            throw new TyrixThemeException("theme.field_invalid:" + name, ex);
        }
        // Bounds are inclusive. Example: fontSize 30 passes the number checks but is above 24,
        // giving theme.size_invalid:fontSize.
        if (parsed < min || parsed > max) {
            throw new TyrixThemeException("theme.size_invalid:" + name);
        }
        return parsed;
    }
}
