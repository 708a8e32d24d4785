/*
 * Defines the decimal and binary byte unit families. Each family has a stored name, a label key,
 * an ascending list of display units and two units offered for size input. fromStoredValue maps
 * persisted text back to a family and falls back to DECIMAL. findUnit and findKnownUnit resolve a
 * unit symbol to its byte multiplier.
 */
package com.vd.tyrix.settings.model;

import java.util.Locale;

public enum SizeUnitSystem {
    DECIMAL(
            "decimal",
            "settings.general.size_unit_system.decimal",
            new SizeUnit[]{
                    new SizeUnit("B", 1L),
                    new SizeUnit("kB", 1_000L),
                    new SizeUnit("MB", 1_000_000L),
                    new SizeUnit("GB", 1_000_000_000L),
                    new SizeUnit("TB", 1_000_000_000_000L)
            },
            new SizeUnit("MB", 1_000_000L),
            new SizeUnit("GB", 1_000_000_000L)
    ),
    /**
     * The multipliers are powers of two: 1L << 10 is 1024, and 1L << 40 is 1,099,511,627,776 bytes
     * for TiB.
     */
    BINARY(
            "binary",
            "settings.general.size_unit_system.binary",
            new SizeUnit[]{
                    new SizeUnit("B", 1L),
                    new SizeUnit("KiB", 1L << 10),
                    new SizeUnit("MiB", 1L << 20),
                    new SizeUnit("GiB", 1L << 30),
                    new SizeUnit("TiB", 1L << 40)
            },
            new SizeUnit("MiB", 1L << 20),
            new SizeUnit("GiB", 1L << 30)
    );

    private final String storageValue;
    private final String labelKey;
    private final SizeUnit[] displayUnits;
    private final SizeUnit mediumInputUnit;
    private final SizeUnit largeInputUnit;

    SizeUnitSystem(
            String storageValue,
            String labelKey,
            SizeUnit[] displayUnits,
            SizeUnit mediumInputUnit,
            SizeUnit largeInputUnit
    ) {
        this.storageValue = storageValue;
        this.labelKey = labelKey;
        // The array is cloned here and again in displayUnits(), so no caller can reorder or
        // replace the units a constant holds.
        this.displayUnits = displayUnits.clone();
        this.mediumInputUnit = mediumInputUnit;
        this.largeInputUnit = largeInputUnit;
    }

    public static SizeUnitSystem defaultSystem() {
        return DECIMAL;
    }

    /**
     * Trims and lowercases the text, then accepts either the storage value or the enum name, so "
     * Binary " gives BINARY. Blank or unrecognized text gives DECIMAL.
     */
    public static SizeUnitSystem fromStoredValue(String value) {
        if (value == null || value.isBlank()) {
            return defaultSystem();
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (SizeUnitSystem unitSystem : values()) {
            if (unitSystem.storageValue.equals(normalized)
                    || unitSystem.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return unitSystem;
            }
        }
        return defaultSystem();
    }

    /**
     * Searches DECIMAL before BINARY. Symbols compare case-sensitively, so kB is found but KB is
     * not. B resolves to the decimal entry, which is 1 byte in either family.
     */
    public static SizeUnit findKnownUnit(String symbol) {
        if (symbol == null || symbol.isBlank()) {
            return null;
        }
        for (SizeUnitSystem unitSystem : values()) {
            SizeUnit unit = unitSystem.findUnit(symbol);
            if (unit != null) {
                return unit;
            }
        }
        return null;
    }

    public String storageValue() {
        return storageValue;
    }

    public String labelKey() {
        return labelKey;
    }

    public SizeUnit[] displayUnits() {
        return displayUnits.clone();
    }

    public SizeUnit mediumInputUnit() {
        return mediumInputUnit;
    }

    public SizeUnit largeInputUnit() {
        return largeInputUnit;
    }

    /**
     * The larger unit comes first: GB then MB for DECIMAL, GiB then MiB for BINARY.
     */
    public SizeUnit[] fixedSizeInputUnits() {
        return new SizeUnit[]{largeInputUnit, mediumInputUnit};
    }

    public SizeUnit findUnit(String symbol) {
        if (symbol == null || symbol.isBlank()) {
            return null;
        }
        for (SizeUnit unit : displayUnits) {
            if (unit.symbol().equals(symbol)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * toString returns only the symbol, so a unit converted to text reads as, for example, MiB.
     */
    public record SizeUnit(String symbol, long bytes) {
        @Override
        public String toString() {
            return symbol;
        }
    }
}
