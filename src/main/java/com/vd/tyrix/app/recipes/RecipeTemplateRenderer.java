/*
 * Expands placeholder tokens in name templates, using a file's name and extension, the current
 * local date and time, and a counter.
 */
package com.vd.tyrix.app.recipes;

import com.vd.tyrix.model.FileItem;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

final class RecipeTemplateRenderer {
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HHmmss");

    private RecipeTemplateRenderer() {
    }

    /**
     * With template "{name}_{counter}{ext}", name "photo", extension "jpg" and counter 7, the
     * result is "photo_007.jpg". A counter below 1 is rendered as 001, and counters above 999 keep
     * all their digits.
     */
    static String render(String template, FileItem item, int counter) {
        String safeTemplate = template == null ? "" : template;
        String name = item == null || item.name() == null ? "" : item.name();
        String extension = item == null || item.extension() == null || item.extension().isBlank()
                ? ""
                : "." + item.extension();
        // A single timestamp feeds both {date} and {time}, so the two always agree.
        LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault());
        return safeTemplate
                .replace("{name}", name)
                .replace("{ext}", extension)
                .replace("{date}", DATE_FORMAT.format(now))
                .replace("{time}", TIME_FORMAT.format(now))
                .replace("{counter}", String.format("%03d", Math.max(1, counter)));
    }

    /**
     * Only the first item is used; a null or empty list renders with an empty name and extension.
     */
    static String renderForFirst(String template, List<FileItem> items, int counter) {
        FileItem item = items == null || items.isEmpty() ? null : items.get(0);
        return render(template, item, counter);
    }
}
