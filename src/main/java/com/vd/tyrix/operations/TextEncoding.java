/*
 * Registry of text encodings offered for conversion. It holds a fixed set of named entries,
 * including AUTO without a charset and a UTF-8 variant that writes a byte order mark, followed by
 * one entry for every other charset the JVM reports at class initialization. Lookups go by id or
 * by charset name. sourceValues lists AUTO first and targetValues leaves it out, and two instances
 * are equal when their names are equal.
 */
package com.vd.tyrix.operations;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class TextEncoding {
    /**
     * Both maps must be declared before the constants, because static fields initialize in source
     * order and register writes to them.
     */
    private static final Map<String, TextEncoding> ENCODINGS_BY_ID = new LinkedHashMap<>();
    /**
     * Keyed by charset name and holding only entries without a BOM, so a charset maps to its plain
     * variant: UTF-8 resolves to UTF_8, not UTF_8_BOM.
     */
    private static final Map<String, TextEncoding> ENCODINGS_BY_CHARSET = new LinkedHashMap<>();
    public static final TextEncoding AUTO = register(new TextEncoding("AUTO", "dialog.text_conversion_encoding_auto", null, new byte[0]));
    public static final TextEncoding UTF_8 = register(new TextEncoding(StandardCharsets.UTF_8.name(), "dialog.text_conversion_encoding_utf8", StandardCharsets.UTF_8, new byte[0]));
    public static final TextEncoding UTF_8_BOM = register(new TextEncoding("UTF-8-BOM", "dialog.text_conversion_encoding_utf8_bom", StandardCharsets.UTF_8, new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }));
    public static final TextEncoding UTF_16_LE = register(new TextEncoding(StandardCharsets.UTF_16LE.name(), "dialog.text_conversion_encoding_utf16le", StandardCharsets.UTF_16LE, new byte[0]));
    public static final TextEncoding UTF_16_BE = register(new TextEncoding(StandardCharsets.UTF_16BE.name(), "dialog.text_conversion_encoding_utf16be", StandardCharsets.UTF_16BE, new byte[0]));
    public static final TextEncoding WINDOWS_1250 = register(new TextEncoding("windows-1250", "dialog.text_conversion_encoding_windows_1250", Charset.forName("windows-1250"), new byte[0]));
    public static final TextEncoding WINDOWS_1252 = register(new TextEncoding("windows-1252", "dialog.text_conversion_encoding_windows_1252", Charset.forName("windows-1252"), new byte[0]));
    public static final TextEncoding ISO_8859_2 = register(new TextEncoding("ISO-8859-2", "dialog.text_conversion_encoding_iso_8859_2", Charset.forName("ISO-8859-2"), new byte[0]));
    public static final TextEncoding ISO_8859_1 = register(new TextEncoding(StandardCharsets.ISO_8859_1.name(), "dialog.text_conversion_encoding_iso_8859_1", StandardCharsets.ISO_8859_1, new byte[0]));
    /**
     * Runs after the named constants, so charsets they already cover are skipped and those entries
     * keep their label keys.
     */
    private static final List<TextEncoding> EXTRA_ENCODINGS = discoverExtraEncodings();
    private static final TextEncoding[] SOURCE_VALUES = buildSourceValues();
    private static final TextEncoding[] TARGET_VALUES = buildTargetValues();

    private final String name;
    private final String labelKey;
    private final Charset charset;
    private final byte[] bom;

    private TextEncoding(String name, String labelKey, Charset charset, byte[] bom) {
        this.name = Objects.requireNonNull(name, "name");
        this.labelKey = labelKey == null ? "" : labelKey;
        this.charset = charset;
        // The BOM array is copied here and again in bom(), so no caller can alter an instance's
        // bytes.
        this.bom = bom == null ? new byte[0] : bom.clone();
    }

    private static TextEncoding register(TextEncoding encoding) {
        ENCODINGS_BY_ID.put(encoding.name, encoding);
        if (!encoding.auto() && !encoding.emitsBom()) {
            // putIfAbsent keeps the first entry registered for a charset name.
            ENCODINGS_BY_CHARSET.putIfAbsent(encoding.charset.name(), encoding);
        }
        return encoding;
    }

    private static List<TextEncoding> discoverExtraEncodings() {
        List<TextEncoding> extra = new ArrayList<>();
        for (Charset charset : Charset.availableCharsets().values()) {
            if (ENCODINGS_BY_CHARSET.containsKey(charset.name())) {
                continue;
            }
            // Discovered charsets get an empty label key, so hasLabelKey is false for them.
            TextEncoding encoding = new TextEncoding(charset.name(), "", charset, new byte[0]);
            ENCODINGS_BY_ID.put(encoding.name, encoding);
            ENCODINGS_BY_CHARSET.put(charset.name(), encoding);
            extra.add(encoding);
        }
        return List.copyOf(extra);
    }

    private static TextEncoding[] buildSourceValues() {
        List<TextEncoding> values = new ArrayList<>();
        values.add(AUTO);
        values.add(UTF_8);
        values.add(UTF_8_BOM);
        values.add(UTF_16_LE);
        values.add(UTF_16_BE);
        values.add(WINDOWS_1250);
        values.add(WINDOWS_1252);
        values.add(ISO_8859_2);
        values.add(ISO_8859_1);
        values.addAll(EXTRA_ENCODINGS);
        return values.toArray(TextEncoding[]::new);
    }

    private static TextEncoding[] buildTargetValues() {
        List<TextEncoding> values = new ArrayList<>();
        values.add(UTF_8);
        values.add(UTF_8_BOM);
        values.add(UTF_16_LE);
        values.add(UTF_16_BE);
        values.add(WINDOWS_1250);
        values.add(WINDOWS_1252);
        values.add(ISO_8859_2);
        values.add(ISO_8859_1);
        values.addAll(EXTRA_ENCODINGS);
        return values.toArray(TextEncoding[]::new);
    }

    public String name() {
        return name;
    }

    public String labelKey() {
        return labelKey;
    }

    public boolean hasLabelKey() {
        return !labelKey.isBlank();
    }

    /**
     * AUTO shows its id, the BOM variant of UTF-8 shows a fixed English text, and any other entry
     * shows its charset's display name.
     */
    public String displayName() {
        if (auto()) {
            return name;
        }
        if (emitsBom() && StandardCharsets.UTF_8.equals(charset)) {
            return "UTF-8 with BOM";
        }
        return charset.displayName();
    }

    public boolean auto() {
        return charset == null;
    }

    /**
     * Throws for AUTO, so check auto() first when the encoding may be automatic.
     */
    public Charset charset() {
        if (charset == null) {
            throw new IllegalStateException("Automatic encoding has no fixed charset.");
        }
        return charset;
    }

    public byte[] bom() {
        return bom.clone();
    }

    public boolean emitsBom() {
        return bom.length > 0;
    }

    /**
     * Copies the array on each call, so callers can't reorder or replace the shared values.
     */
    public static TextEncoding[] sourceValues() {
        return Arrays.copyOf(SOURCE_VALUES, SOURCE_VALUES.length);
    }

    public static TextEncoding[] targetValues() {
        return Arrays.copyOf(TARGET_VALUES, TARGET_VALUES.length);
    }

    /**
     * Matches by charset name and returns null for null or for a charset with no entry. A charset
     * with a BOM variant resolves to the variant without one.
     */
    public static TextEncoding fromCharset(Charset charset) {
        if (charset == null) {
            return null;
        }
        return ENCODINGS_BY_CHARSET.get(charset.name());
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TextEncoding encoding)) {
            return false;
        }
        return name.equals(encoding.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
