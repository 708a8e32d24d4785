/*
 * Sets the static unit system and timestamp pattern of FileFormatters and checks the text it
 * produces for sizes, transfer speeds and times. These settings are shared state, so every test
 * resets them afterwards. The default FORMAT locale is also switched to ROOT so the decimal point
 * is predictable.
 */
package com.vd.tyrix.ui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vd.tyrix.format.DateTimePatterns;
import com.vd.tyrix.settings.model.SizeUnitSystem;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FileFormattersTest {

    private Locale formatLocale;

    @BeforeEach
    void useRootLocale() {
        // The previous locale is saved here and restored after each test.
        formatLocale = Locale.getDefault(Locale.Category.FORMAT);
        Locale.setDefault(Locale.Category.FORMAT, Locale.ROOT);
    }

    @AfterEach
    void restoreDefaults() {
        Locale.setDefault(Locale.Category.FORMAT, formatLocale);
        // Hands null back to both setters so one test's unit system or pattern does not reach the
        // next.
        FileFormatters.setSizeUnitSystem(null);
        FileFormatters.setTimestampPattern(null);
    }

    @Test
    void formatsSizesInTheChosenUnitSystem() {
        FileFormatters.setSizeUnitSystem(SizeUnitSystem.DECIMAL);
        // In the decimal system, 999 stays in bytes and 1 500 000 gives 1.5 MB. 999 999 rounds to
        // 1.0 MB instead of 1000.0 kB, a negative size shows as 0 B, and a speed of 0 gives empty
        // text.
        assertEquals("999 B", FileFormatters.formatSize(999));
        assertEquals("1.5 MB", FileFormatters.formatSize(1_500_000));
        assertEquals("1.0 MB", FileFormatters.formatSize(999_999));
        assertEquals("0 B", FileFormatters.formatSize(-5));
        assertEquals("2.0 GB/s", FileFormatters.formatTransferSpeed(2_000_000_000L));
        assertEquals("", FileFormatters.formatTransferSpeed(0));

        FileFormatters.setSizeUnitSystem(SizeUnitSystem.BINARY);
        // In the binary system, 1000 stays in bytes because it is below 1024, and 1536 / 1024
        // gives 1.5 KiB. 2^20 - 1 rounds up to 1.0 MiB. The width samples hold the longest text
        // for each unit, with TiB capped at 999.9.
        assertEquals("1000 B", FileFormatters.formatSize(1000));
        assertEquals("1.5 KiB", FileFormatters.formatSize(1536));
        assertEquals("1.0 MiB", FileFormatters.formatSize((1L << 20) - 1));
        assertEquals(List.of("1023 B", "1023.9 KiB", "1023.9 MiB", "1023.9 GiB", "999.9 TiB"),
                FileFormatters.widestSizeDisplaySamples());
    }

    @Test
    void formatsSelectionInTheTotalsUnit() {
        FileFormatters.setSizeUnitSystem(SizeUnitSystem.BINARY);
        // 2^19 bytes is 524 288, which is 0.5 MiB. The named unit decides the base, so 500 000 in
        // "MB" is 0.5 even while the binary system is set. An unknown unit falls back to the
        // automatic choice, 512.0 KiB.
        assertEquals("0.5 MiB", FileFormatters.formatSizeInUnit(1L << 19, "MiB"));
        assertEquals("0.5 MB", FileFormatters.formatSizeInUnit(500_000, "MB"));
        assertEquals("512.0 KiB", FileFormatters.formatSizeInUnit(1L << 19, "parsecs"));
    }

    @Test
    void formatsTimestampsWithTheChosenPatternAndFallsBackOnInvalidOnes() {
        // The instant is built in the system zone, so formatting in that zone gives back the same
        // wall-clock time.
        var instant = LocalDateTime.of(2024, 3, 9, 7, 5, 1).atZone(ZoneId.systemDefault()).toInstant();
        FileFormatters.setTimestampPattern("yyyy-MM-dd HH:mm");
        assertEquals("2024-03-09 07:05", FileFormatters.formatModified(instant));
        // The widest sample writes the pattern with every field filled with 8s.
        assertEquals("8888-88-88 88:88", FileFormatters.widestTimestampSample());
        assertEquals("", FileFormatters.formatTimestamp(null));

        FileFormatters.setTimestampPattern("yyyy-MM-dd {bad}");
        // A pattern that cannot be used is replaced by the default localized numeric date-time
        // pattern.
        assertEquals(DateTimePatterns.defaultLocalizedNumericDateTimePattern(), FileFormatters.timestampPattern());
    }
}
