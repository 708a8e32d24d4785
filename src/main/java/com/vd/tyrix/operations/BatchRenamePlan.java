/*
 * Builds a preview of a batch rename. Each eligible item gets a target name, either rendered from
 * a bracket-token pattern (with optional search-replace and case change) or supplied by a caller
 * function. Each target is then checked for validity, for duplicates among targets in the same
 * parent group, and for clashes with names already present there. PeerContext assigns items to
 * parent groups and holds each group's existing names. The immutable rows show which renames are
 * ready and whether the whole plan may run.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class BatchRenamePlan {
    public static final String DEFAULT_PATTERN = "[N]";
    private static final int DEFAULT_COUNTER_START = 1;
    /**
     * The plain [C] token counts from 1 with width 3 (001, 002, …). [C(start,width)] overrides
     * both values, with the width capped at 12.
     */
    private static final int DEFAULT_COUNTER_WIDTH = 3;
    private static final int MAX_COUNTER_WIDTH = 12;

    private final List<Row> rows;

    private BatchRenamePlan(List<Row> rows) {
        this.rows = rows == null ? List.of() : List.copyOf(rows);
    }

    public static BatchRenamePlan create(List<FileItem> sourceItems, List<FileItem> existingItems, BatchRenameOptions options) {
        return create(sourceItems, PeerContext.single(existingItems), options);
    }

    /**
     * Target counts are gathered over all drafts before any row is validated, because the
     * duplicate check needs every target in the group. Null options or a null peer context fall
     * back to the defaults or to an empty single group.
     */
    public static BatchRenamePlan create(List<FileItem> sourceItems, PeerContext peerContext, BatchRenameOptions options) {
        BatchRenameOptions effectiveOptions = options == null ? BatchRenameOptions.defaults() : options;
        PeerContext effectivePeerContext = peerContext == null ? PeerContext.single(List.of()) : peerContext;
        List<FileItem> items = selectableItems(sourceItems);

        List<Draft> drafts = drafts(items, effectiveOptions, effectivePeerContext);
        Map<String, Map<String, Integer>> targetCounts = targetCountsByParent(drafts);
        List<Row> rows = new ArrayList<>();
        for (Draft draft : drafts) {
            rows.add(validate(draft, targetCounts, effectivePeerContext.existingNamesFor(draft.item())));
        }
        return new BatchRenamePlan(rows);
    }

    public static BatchRenamePlan createFromTargetNames(List<FileItem> sourceItems, List<FileItem> existingItems, Function<FileItem, String> targetNameFunction) {
        return createFromTargetNames(sourceItems, PeerContext.single(existingItems), targetNameFunction);
    }

    /**
     * A function that throws IllegalArgumentException marks only that item invalid and keeps its
     * current name. A null function leaves every name unchanged.
     */
    public static BatchRenamePlan createFromTargetNames(List<FileItem> sourceItems, PeerContext peerContext, Function<FileItem, String> targetNameFunction) {
        PeerContext effectivePeerContext = peerContext == null ? PeerContext.single(List.of()) : peerContext;
        Function<FileItem, String> effectiveFunction = targetNameFunction == null ? FileItem::fileName : targetNameFunction;
        List<FileItem> items = selectableItems(sourceItems);
        List<Draft> drafts = new ArrayList<>();
        for (FileItem item : items) {
            try {
                drafts.add(new Draft(item, effectivePeerContext.parentKeyFor(item), item.fileName(), effectiveFunction.apply(item), null));
            } catch (IllegalArgumentException ex) {
                drafts.add(new Draft(item, effectivePeerContext.parentKeyFor(item), item.fileName(), item.fileName(), I18n.tr("dialog.batch_rename_status_invalid", ex.getMessage())));
            }
        }
        Map<String, Map<String, Integer>> targetCounts = targetCountsByParent(drafts);
        List<Row> rows = new ArrayList<>();
        for (Draft draft : drafts) {
            rows.add(validate(draft, targetCounts, effectivePeerContext.existingNamesFor(draft.item())));
        }
        return new BatchRenamePlan(rows);
    }

    public List<Row> rows() {
        return rows;
    }

    public List<Row> renames() {
        return rows.stream().filter(row -> row.valid() && row.changed()).toList();
    }

    /**
     * The plan runs only when at least one name changes and no row is invalid, so a single
     * duplicate or bad name blocks every rename.
     */
    public boolean executable() {
        List<Row> renames = renames();
        return !renames.isEmpty() && rows.stream().allMatch(Row::valid);
    }

    public int changedCount() {
        return renames().size();
    }

    /**
     * Drops nulls, items without an entry and the ".." parent row, so they never appear in the
     * preview.
     */
    private static List<FileItem> selectableItems(List<FileItem> sourceItems) {
        if (sourceItems == null || sourceItems.isEmpty()) {
            return List.of();
        }
        List<FileItem> items = new ArrayList<>();
        for (FileItem item : sourceItems) {
            if (item != null && item.entry() != null && !"..".equals(item.fileName())) {
                items.add(item);
            }
        }
        return List.copyOf(items);
    }

    /**
     * The index in the filtered list drives the counters. An invalid regex is detected once in the
     * context and copied onto every row as its status instead of being thrown.
     */
    private static List<Draft> drafts(List<FileItem> items, BatchRenameOptions options, PeerContext peerContext) {
        RenderContext context = RenderContext.create(options);
        List<Draft> drafts = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            FileItem item = items.get(index);
            String parentKey = peerContext.parentKeyFor(item);
            if (context.errorStatus() != null) {
                drafts.add(new Draft(item, parentKey, item.fileName(), item.fileName(), context.errorStatus()));
                continue;
            }
            try {
                String targetName = renderTargetName(item, options, context, index);
                drafts.add(new Draft(item, parentKey, item.fileName(), targetName, null));
            } catch (IllegalArgumentException ex) {
                drafts.add(new Draft(item, parentKey, item.fileName(), item.fileName(), I18n.tr("dialog.batch_rename_status_invalid", ex.getMessage())));
            }
        }
        return drafts;
    }

    /**
     * Order matters: the pattern is rendered, search-replace runs on the result, then the case
     * changes, and the extension is appended last so neither step touches it. For example, "[N]_x"
     * on "Photo.JPG" with UPPER gives "PHOTO_X.JPG".
     */
    private static String renderTargetName(FileItem item, BatchRenameOptions options, RenderContext context, int itemIndex) {
        String extension = item.extension() == null ? "" : item.extension();
        String dotExtension = extension.isBlank() ? "" : "." + extension;
        String rendered = renderPattern(item, options.pattern(), extension, itemIndex, context);
        rendered = applySearchReplace(rendered, options, context);
        rendered = options.caseMode().apply(rendered);
        if (options.preserveFileExtensions()
                && !item.directory()
                && !extension.isBlank()
                && !containsExplicitExtensionToken(options.pattern())) {
            rendered = rendered + dotExtension;
        }
        return rendered;
    }

    /**
     * Scans left to right. A "[" with no later "]" is copied literally, and an unknown token keeps
     * its brackets, so "[X]" stays "[X]". A token ends at the first "]", so tokens cannot nest.
     */
    private static String renderPattern(FileItem item, String pattern, String extension, int itemIndex, RenderContext context) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < pattern.length(); index++) {
            char character = pattern.charAt(index);
            if (character != '[') {
                builder.append(character);
                continue;
            }
            int close = pattern.indexOf(']', index + 1);
            if (close < 0) {
                builder.append(character);
                continue;
            }
            String rawToken = pattern.substring(index + 1, close);
            String renderedToken = renderToken(rawToken, item, extension, itemIndex, context);
            if (renderedToken == null) {
                builder.append(pattern, index, close + 1);
            } else {
                builder.append(renderedToken);
            }
            index = close;
        }
        return builder.toString();
    }

    /**
     * Tokens are trimmed, so "[ N ]" works like "[N]". A null return tells renderPattern the token
     * is unknown.
     */
    private static String renderToken(String rawToken, FileItem item, String extension, int itemIndex, RenderContext context) {
        String token = rawToken == null ? "" : rawToken.trim();
        String name = item.name() == null ? "" : item.name();
        if ("N".equals(token)) {
            return name;
        }
        if ("E".equals(token)) {
            return extension;
        }
        if ("C".equals(token)) {
            return paddedNumber(DEFAULT_COUNTER_START + itemIndex, DEFAULT_COUNTER_WIDTH);
        }
        // For example, [C(10,2)] yields 10, 11, … for the first, second, … item.
        if (token.startsWith("C(") && token.endsWith(")")) {
            return renderCounter(token.substring(2, token.length() - 1), itemIndex, token);
        }
        // Ranges are 1-based and inclusive: [N2-4] on the name "Photo" gives "hot". An open bound
        // defaults to the first or last character.
        if (isRangeToken(token)) {
            return renderRange(token.charAt(0) == 'N' ? name : extension, token);
        }
        // DM and TM format the item's modification time, while DC and TC format the time captured
        // when the plan was built. All four use a DateTimeFormatter pattern in the system time
        // zone, and the D and T forms behave the same.
        if (token.startsWith("DM(") && token.endsWith(")")) {
            return formatInstant(item.modifiedAt(), token.substring(3, token.length() - 1));
        }
        if (token.startsWith("TM(") && token.endsWith(")")) {
            return formatInstant(item.modifiedAt(), token.substring(3, token.length() - 1));
        }
        if (token.startsWith("DC(") && token.endsWith(")")) {
            return formatInstant(context.currentAt(), token.substring(3, token.length() - 1));
        }
        if (token.startsWith("TC(") && token.endsWith(")")) {
            return formatInstant(context.currentAt(), token.substring(3, token.length() - 1));
        }
        return null;
    }

    /**
     * Expects exactly "start,width". The -1 split limit keeps a trailing empty part, so "5," fails
     * on parsing instead of being read as one value. A bad number, a negative start or a width
     * outside 1..12 each become one IllegalArgumentException that names the token.
     */
    private static String renderCounter(String value, int itemIndex, String token) {
        String[] parts = value.split(",", -1);
        if (parts.length != 2) {
            throw new IllegalArgumentException(I18n.tr("dialog.batch_rename_invalid_counter", token));
        }
        try {
            int start = Integer.parseInt(parts[0].trim());
            int width = Integer.parseInt(parts[1].trim());
            if (start < 0 || width < 1 || width > MAX_COUNTER_WIDTH) {
                throw new NumberFormatException("invalid counter parameter");
            }
            return paddedNumber(start + itemIndex, width);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(I18n.tr("dialog.batch_rename_invalid_counter", token), ex);
        }
    }

    /**
     * isRangeToken has already ensured a "-" and digit-only bounds, so the separator is always
     * found here.
     */
    private static String renderRange(String value, String token) {
        String range = token.substring(1);
        int separator = range.indexOf('-');
        String startText = range.substring(0, separator);
        String endText = range.substring(separator + 1);
        int start = startText.isBlank() ? 1 : Integer.parseInt(startText);
        int end = endText.isBlank() ? value.length() : Integer.parseInt(endText);
        // A start beyond the value gives an empty string, and an end beyond it is clamped: [E2-9]
        // on "jpg" gives "pg". A zero bound or an end before the start is an error.
        if (start < 1 || (!endText.isBlank() && end < 1) || (!endText.isBlank() && end < start)) {
            throw new IllegalArgumentException(I18n.tr("dialog.batch_rename_invalid_range", token));
        }
        if (start > value.length()) {
            return "";
        }
        int from = start - 1;
        int to = Math.min(end, value.length());
        return value.substring(from, to);
    }

    private static boolean isRangeToken(String token) {
        // A bare "N-" or "E-" does not match, so it falls through as an unknown token and is kept
        // literally.
        return token != null && token.matches("[NE](\\d+-\\d+|\\d+-|-\\d+)");
    }

    private static String formatInstant(Instant instant, String format) {
        Instant effectiveInstant = instant == null ? Instant.EPOCH : instant;
        try {
            // ofPattern throws IllegalArgumentException for a bad pattern, and it is rewrapped
            // with a localized message. A missing time is formatted as the epoch.
            return DateTimeFormatter.ofPattern(format)
                    .withZone(ZoneId.systemDefault())
                    .format(effectiveInstant);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(I18n.tr("dialog.batch_rename_invalid_date_pattern", format), ex);
        }
    }

    /**
     * Uses the same first-"]" token boundaries as renderPattern. An [E] or an E-range anywhere
     * means the pattern places the extension itself, so the automatic extension is not appended.
     */
    private static boolean containsExplicitExtensionToken(String pattern) {
        if (pattern == null || pattern.isBlank()) {
            return false;
        }
        int index = 0;
        while (index < pattern.length()) {
            int open = pattern.indexOf('[', index);
            if (open < 0) {
                return false;
            }
            int close = pattern.indexOf(']', open + 1);
            if (close < 0) {
                return false;
            }
            String token = pattern.substring(open + 1, close).trim();
            if ("E".equals(token) || (token.startsWith("E") && isRangeToken(token))) {
                return true;
            }
            index = close + 1;
        }
        return false;
    }

    /**
     * Empty search text turns replacement off. In regex mode, Matcher replacement syntax applies,
     * so "$1" refers to a group, and an IllegalArgumentException from the replacement text becomes
     * an invalid row. Literal mode replaces every plain occurrence.
     */
    private static String applySearchReplace(String value, BatchRenameOptions options, RenderContext context) {
        if (options.searchText().isEmpty()) {
            return value;
        }
        if (options.searchMode() == BatchRenameSearchMode.REGEX) {
            try {
                return context.searchPattern().matcher(value).replaceAll(options.replacementText());
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException(I18n.tr("dialog.batch_rename_invalid_replacement", options.replacementText()), ex);
            }
        }
        return value.replace(options.searchText(), options.replacementText());
    }

    /**
     * Negative numbers clamp to 0, and longer numbers are never truncated: with width 3, 7 gives
     * "007" and 1234 stays "1234".
     */
    private static String paddedNumber(int number, int width) {
        String value = Integer.toString(Math.max(0, number));
        if (value.length() >= width) {
            return value;
        }
        return "0".repeat(width - value.length()) + value;
    }

    /**
     * Drafts that already failed are skipped, so they cannot make a valid sibling look duplicated.
     * Names are keyed per parent group after trimming, and a count above 1 flags every changed
     * draft with that name.
     */
    private static Map<String, Map<String, Integer>> targetCountsByParent(List<Draft> drafts) {
        Map<String, Map<String, Integer>> counts = new HashMap<>();
        for (Draft draft : drafts) {
            if (draft.errorStatus() != null) {
                continue;
            }
            counts.computeIfAbsent(draft.parentKey(), ignored -> new HashMap<>())
                    .merge(normalizeTargetName(draft.targetName()), 1, Integer::sum);
        }
        return counts;
    }

    private static String normalizeTargetName(String targetName) {
        return targetName == null ? "" : targetName.trim();
    }

    private static Set<String> existingNames(List<FileItem> existingItems) {
        if (existingItems == null || existingItems.isEmpty()) {
            return Set.of();
        }
        Set<String> names = new HashSet<>();
        for (FileItem item : existingItems) {
            if (item != null && item.fileName() != null && !"..".equals(item.fileName())) {
                names.add(item.fileName());
            }
        }
        return Set.copyOf(names);
    }

    /**
     * Checks run in order: earlier draft error, name validity, unchanged, duplicate in the group,
     * then a clash with existing names. Unchanged is tested before the clash check, so an item
     * whose own name is in the existing set is not flagged.
     */
    private static Row validate(Draft draft, Map<String, Map<String, Integer>> targetCounts, Set<String> existingNames) {
        if (draft.errorStatus() != null) {
            return Row.invalid(draft.item(), draft.currentName(), draft.targetName(), draft.errorStatus());
        }
        String targetName = draft.targetName();
        try {
            targetName = FileNameValidator.requireValidName(targetName);
        } catch (IOException ex) {
            return Row.invalid(draft.item(), draft.currentName(), draft.targetName(), I18n.tr("dialog.batch_rename_status_invalid", ex.getMessage()));
        }
        // The comparison is exact, so a case-only rename such as "photo" to "Photo" counts as
        // changed.
        boolean changed = !draft.currentName().equals(targetName);
        if (!changed) {
            return Row.valid(draft.item(), draft.currentName(), targetName, I18n.tr("dialog.batch_rename_status_unchanged"), false);
        }
        if (targetCounts.getOrDefault(draft.parentKey(), Map.of()).getOrDefault(targetName, 0) > 1) {
            return Row.invalid(draft.item(), draft.currentName(), targetName, I18n.tr("dialog.batch_rename_status_duplicate"));
        }
        if (existingNames.contains(targetName)) {
            return Row.invalid(draft.item(), draft.currentName(), targetName, I18n.tr("dialog.batch_rename_status_exists"));
        }
        return Row.valid(draft.item(), draft.currentName(), targetName, I18n.tr("dialog.batch_rename_status_ready"), true);
    }

    private record Draft(FileItem item, String parentKey, String currentName, String targetName, String errorStatus) {
    }

    /**
     * Built once per plan, so the regex compiles only once and every DC or TC token shares one
     * current time. A compile error is stored as errorStatus instead of being thrown.
     */
    private record RenderContext(Pattern searchPattern, Instant currentAt, String errorStatus) {
        private static RenderContext create(BatchRenameOptions options) {
            Pattern searchPattern = null;
            if (options.searchMode() == BatchRenameSearchMode.REGEX && !options.searchText().isEmpty()) {
                try {
                    searchPattern = Pattern.compile(options.searchText());
                } catch (PatternSyntaxException ex) {
                    return new RenderContext(null, Instant.now(), I18n.tr("dialog.batch_rename_invalid_regex", ex.getDescription()));
                }
            }
            return new RenderContext(searchPattern, Instant.now(), null);
        }
    }

    /**
     * Invalid rows always have changed set to false. Valid rows with changed false appear only in
     * the preview and are not applied.
     */
    public record Row(FileItem item, String currentName, String targetName, String status, boolean valid, boolean changed) {
        private static Row valid(FileItem item, String currentName, String targetName, String status, boolean changed) {
            return new Row(item, currentName, targetName, status, true, changed);
        }

        private static Row invalid(FileItem item, String currentName, String targetName, String status) {
            return new Row(item, currentName, targetName, status, false, false);
        }
    }

    /**
     * Assigns items to parent groups by their stableKey. Unmapped items fall into the default
     * empty-key group, which is the only group single() creates.
     */
    public static final class PeerContext {
        private static final String DEFAULT_PARENT_KEY = "";

        private final Map<String, String> parentKeysByStableKey;
        private final Map<String, Set<String>> existingNamesByParentKey;

        private PeerContext(Map<String, String> parentKeysByStableKey, Map<String, Set<String>> existingNamesByParentKey) {
            // Everything is copied into immutable collections, with a null group key becoming the
            // default key and a null name set becoming empty.
            this.parentKeysByStableKey = parentKeysByStableKey == null ? Map.of() : Map.copyOf(parentKeysByStableKey);
            Map<String, Set<String>> names = new HashMap<>();
            if (existingNamesByParentKey != null) {
                for (Map.Entry<String, Set<String>> entry : existingNamesByParentKey.entrySet()) {
                    names.put(safeParentKey(entry.getKey()), Set.copyOf(entry.getValue() == null ? Set.of() : entry.getValue()));
                }
            }
            this.existingNamesByParentKey = Map.copyOf(names);
        }

        public static PeerContext single(List<FileItem> existingItems) {
            return new PeerContext(Map.of(), Map.of(DEFAULT_PARENT_KEY, existingNames(existingItems)));
        }

        public static PeerContext grouped(Map<String, String> parentKeysByStableKey, Map<String, List<FileItem>> existingItemsByParentKey) {
            Map<String, Set<String>> names = new HashMap<>();
            if (existingItemsByParentKey != null) {
                for (Map.Entry<String, List<FileItem>> entry : existingItemsByParentKey.entrySet()) {
                    names.put(safeParentKey(entry.getKey()), existingNames(entry.getValue()));
                }
            }
            return new PeerContext(parentKeysByStableKey, names);
        }

        /**
         * In a grouped context, an unmapped item is checked against the default group's names,
         * which are empty unless that key was supplied.
         */
        private String parentKeyFor(FileItem item) {
            if (item == null) {
                return DEFAULT_PARENT_KEY;
            }
            return safeParentKey(parentKeysByStableKey.get(item.stableKey()));
        }

        private Set<String> existingNamesFor(FileItem item) {
            return existingNamesByParentKey.getOrDefault(parentKeyFor(item), Set.of());
        }

        private static String safeParentKey(String parentKey) {
            return parentKey == null ? DEFAULT_PARENT_KEY : parentKey;
        }
    }
}
