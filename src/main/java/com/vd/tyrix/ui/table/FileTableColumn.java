package com.vd.tyrix.ui.table;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;

import java.time.Instant;

/**
 * Columns of the file table, in model order. The two sort columns at the end stay in the model
 * for sorting only and are never shown.
 */
public enum FileTableColumn {
    NAME("table.name", String.class, false, null),
    EXTENSION("table.extension", String.class, false, null),
    SIZE("table.size", Long.class, true, null),
    MODIFIED("table.modified", Instant.class, true, null),
    ATTRIBUTES("table.attributes", String.class, true, null),
    /**
     * The sample is as wide as the widest badge, the two-letter code plus its padding.
     */
    GIT("table.git", String.class, true, "WWW"),
    /** 0 for directories and 1 for files, so an ascending sort lists directories first. */
    DIRECTORY_SORT(null, Integer.class, false, null),
    /** 0 for the ".." entry and 1 for every other row, so it always sorts on top. */
    PARENT_SORT(null, Integer.class, false, null);

    private final String titleKey;
    private final Class<?> columnClass;
    private final boolean fixedWidth;
    private final String fixedWidthSample;

    FileTableColumn(String titleKey, Class<?> columnClass, boolean fixedWidth, String fixedWidthSample) {
        this.titleKey = titleKey;
        this.columnClass = columnClass;
        this.fixedWidth = fixedWidth;
        this.fixedWidthSample = fixedWidthSample;
    }

    public static FileTableColumn byIndex(int index) {
        return values()[index];
    }

    public int index() {
        return ordinal();
    }

    /**
     * Translated on each call, so headers follow a language change. Sort columns have no title.
     */
    public String title() {
        return titleKey == null ? "" : I18n.tr(titleKey);
    }

    public Class<?> columnClass() {
        return columnClass;
    }

    public boolean hasFixedWidth() {
        return fixedWidth;
    }

    /**
     * Null when the width is measured from the column's data instead.
     */
    public String fixedWidthSample() {
        return fixedWidthSample;
    }

    /**
     * The cell value of this column for the item. Sizes are Long and times Instant, never null,
     * because the table sorter compares them directly; a null item gives the empty value.
     */
    public Object valueOf(FileItem item) {
        return switch (this) {
            case NAME -> item == null || item.name() == null ? "" : item.name();
            case EXTENSION -> item == null || item.extension() == null ? "" : item.extension();
            case SIZE -> item == null ? 0L : item.sizeBytes();
            case MODIFIED -> item == null || item.modifiedAt() == null ? Instant.EPOCH : item.modifiedAt();
            case ATTRIBUTES -> item == null || item.attributes() == null ? "" : item.attributes();
            case GIT -> item == null || item.gitStatus() == null ? "" : item.gitStatus().displayCode();
            case DIRECTORY_SORT -> item != null && item.directory() ? 0 : 1;
            case PARENT_SORT -> item != null && "..".equals(item.name()) ? 0 : 1;
        };
    }
}
