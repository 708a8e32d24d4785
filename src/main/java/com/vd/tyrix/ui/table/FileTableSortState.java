package com.vd.tyrix.ui.table;

import java.util.Locale;

/**
 * The user's sort of a file table: one visible column and a direction, or the default sort
 * (directories, extension, name). Stored per tab as "column:direction", for example "size:desc";
 * the default sort is stored as an empty text.
 */
public record FileTableSortState(int columnIndex, Direction direction) {
    private static final FileTableSortState DEFAULT = new FileTableSortState(-1, Direction.ASCENDING);

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    public static FileTableSortState defaultSort() {
        return DEFAULT;
    }

    /**
     * A column outside the table, or one of the hidden sort columns, gives the default sort.
     */
    public static FileTableSortState explicit(int columnIndex, Direction direction) {
        if (columnIndex < 0
                || columnIndex >= FileTableColumn.values().length
                || columnIndex == FileTableColumn.DIRECTORY_SORT.index()
                || columnIndex == FileTableColumn.PARENT_SORT.index()) {
            return DEFAULT;
        }
        return new FileTableSortState(columnIndex, direction == null ? Direction.ASCENDING : direction);
    }

    public boolean isDefault() {
        return columnIndex < 0;
    }

    public String storageValue() {
        if (isDefault()) {
            return "";
        }
        return FileTableColumn.byIndex(columnIndex).name().toLowerCase(Locale.ROOT)
                + ":" + (direction == Direction.DESCENDING ? "desc" : "asc");
    }

    /**
     * Unknown or malformed text gives the default sort.
     */
    public static FileTableSortState fromStorageValue(String storageValue) {
        if (storageValue == null || storageValue.isBlank()) {
            return DEFAULT;
        }
        String[] parts = storageValue.trim().toUpperCase(Locale.ROOT).split(":", -1);
        for (FileTableColumn column : FileTableColumn.values()) {
            if (parts.length == 2 && column.name().equals(parts[0])) {
                return explicit(column.index(), "DESC".equals(parts[1]) ? Direction.DESCENDING : Direction.ASCENDING);
            }
        }
        return DEFAULT;
    }
}
