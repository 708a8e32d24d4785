package com.vd.tyrix.ui.table;

import com.vd.tyrix.format.DateTimePatterns;
import com.vd.tyrix.settings.model.SizeUnitSystem;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Cell texts shared by the panels, dialogs and logs: sizes in the chosen SizeUnitSystem and
 * timestamps in the chosen pattern. Both choices are set from the settings at start and on each
 * change, and are read from any thread.
 */
public final class FileFormatters {

    private static volatile SizeUnitSystem sizeUnitSystem = SizeUnitSystem.defaultSystem();
    private static volatile TimestampFormat timestampFormat =
            TimestampFormat.of(DateTimePatterns.defaultLocalizedNumericDateTimePattern());

    private FileFormatters() {
    }

    public static SizeUnitSystem sizeUnitSystem() {
        return sizeUnitSystem;
    }

    /**
     * Null selects the default system.
     */
    public static void setSizeUnitSystem(SizeUnitSystem unitSystem) {
        sizeUnitSystem = unitSystem == null ? SizeUnitSystem.defaultSystem() : unitSystem;
    }

    public static String timestampPattern() {
        return timestampFormat.pattern();
    }

    /**
     * The pattern is normalized first, so null, blank or invalid text selects the localized
     * default.
     */
    public static void setTimestampPattern(String pattern) {
        timestampFormat = TimestampFormat.of(DateTimePatterns.normalizeDateTimePattern(pattern));
    }

    /**
     * Picks the largest unit that the size reaches: bytes stay whole ("999 B"), larger units get
     * one decimal ("1.5 MB"). A value that would round up to a whole step of the next unit moves
     * to that unit, so 999 999 bytes read "1.0 MB", not "1000.0 kB". Negative sizes read as 0.
     */
    public static String formatSize(long bytes) {
        long value = Math.max(0L, bytes);
        SizeUnitSystem.SizeUnit[] units = sizeUnitSystem.displayUnits();
        int index = 0;
        while (index + 1 < units.length && value >= units[index + 1].bytes()) {
            index++;
        }
        if (index > 0 && index + 1 < units.length
                && Math.round(value * 10.0 / units[index].bytes()) >= 10L * (units[index + 1].bytes() / units[index].bytes())) {
            index++;
        }
        return formatInUnit(value, units[index]);
    }

    /**
     * Formats the size in the unit of the given symbol, looked up in the current system and then in
     * the other one. An unknown symbol gives formatSize's choice.
     */
    public static String formatSizeInUnit(long bytes, String unitSymbol) {
        String symbol = unitSymbol == null ? "" : unitSymbol.trim();
        SizeUnitSystem.SizeUnit unit = sizeUnitSystem.findUnit(symbol);
        if (unit == null) {
            unit = SizeUnitSystem.findKnownUnit(symbol);
        }
        return unit == null ? formatSize(bytes) : formatInUnit(Math.max(0L, bytes), unit);
    }

    /**
     * A speed of zero or less is unknown and gives "", otherwise the size per second, "1.5 MB/s".
     */
    public static String formatTransferSpeed(long bytesPerSecond) {
        return bytesPerSecond <= 0L ? "" : formatSize(bytesPerSecond) + "/s";
    }

    /**
     * The widest text of each unit of the current system, for measuring the size column.
     */
    public static List<String> widestSizeDisplaySamples() {
        SizeUnitSystem.SizeUnit[] units = sizeUnitSystem.displayUnits();
        List<String> samples = new ArrayList<>();
        for (int index = 0; index < units.length; index++) {
            long step = index + 1 < units.length ? units[index + 1].bytes() / units[index].bytes() : 1000L;
            samples.add(formatInUnit((step * 10L - 1L) * units[index].bytes() / 10L, units[index]));
        }
        return samples;
    }

    /**
     * Null gives "". The instant is shown in the system time zone.
     */
    public static String formatTimestamp(Instant timestamp) {
        return timestamp == null ? "" : timestampFormat.formatter().format(timestamp);
    }

    public static String formatModified(Instant modifiedAt) {
        return formatTimestamp(modifiedAt);
    }

    public static String widestTimestampSample() {
        return DateTimePatterns.widestSample(timestampFormat.pattern());
    }

    private static String formatInUnit(long bytes, SizeUnitSystem.SizeUnit unit) {
        if (unit.bytes() <= 1L) {
            return bytes + " " + unit.symbol();
        }
        return String.format(DateTimePatterns.formatLocale(), "%.1f %s", bytes / (double) unit.bytes(), unit.symbol());
    }

    private record TimestampFormat(String pattern, DateTimeFormatter formatter) {
        static TimestampFormat of(String pattern) {
            return new TimestampFormat(
                    pattern,
                    DateTimeFormatter.ofPattern(pattern, DateTimePatterns.formatLocale()).withZone(ZoneId.systemDefault()));
        }
    }
}
