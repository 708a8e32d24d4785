/*
 * Runs a breadth-first search over one or more panel locations. It lists each location through its
 * provider, tests every listed item against the request's filters, and queues subdirectories (and
 * archive files, when enabled) as further locations. The public overloads all funnel into the
 * SearchRequest form. That form compiles the name, content and exclude patterns once, then drains
 * a queue of PendingLocation values that carry the depth their items sit at. A visited set keyed
 * by locationKey stops a location from being listed twice, and results keyed by entry stable key
 * keep the first hit. The interrupt flag is polled throughout and becomes an
 * InterruptedIOException; results return sorted case-insensitively by display path.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

/**
 * Рекурсивно ищет записи внутри одного или нескольких абстрактных панельных мест.
 */
public final class EntrySearchService {
    /**
     * Searches one root by name with no progress reporting; because the delegate builds a REGEX
     * request, the query is a regular expression found anywhere in the name.
     */
    public List<SearchResult> search(PanelLocation root, String query) throws IOException {
        return search(root, query, progress -> {
        });
    }

    /**
     * Wraps one root and a name query into a request without content search or archive descent; a
     * null root becomes an empty root list, which the main overload rejects with an IOException.
     */
    public List<SearchResult> search(PanelLocation root, String query, Consumer<SearchProgress> progressSink)
            throws IOException {
        return search(new SearchRequest(root == null ? List.of() : List.of(root), query, false, "", false,
                PatternMode.REGEX), progressSink);
    }

    public List<SearchResult> search(SearchRequest request, Consumer<SearchProgress> progressSink) throws IOException {
        // A null request becomes an empty one, so it fails on the root check below instead of with
        // a NullPointerException.
        SearchRequest effectiveRequest = request == null
                ? new SearchRequest(List.of(), "", false, "", false)
                : request;
        if (effectiveRequest.roots().isEmpty()) {
            throw new IOException(I18n.tr("error.invalid_search_root", ""));
        }
        // Roots alone are not a search: with no filter set the method returns nothing rather than
        // listing the whole tree.
        if (!effectiveRequest.hasCriteria()) {
            return List.of();
        }

        NameMatcher nameMatcher = null;
        Pattern contentPattern = null;
        List<Pattern> excludePatterns = List.of();
        // All patterns are compiled before any listing starts, so a malformed expression fails at
        // once as an IOException carrying the regex error description instead of mid-walk.
        try {
            if (!effectiveRequest.namePattern().isBlank()) {
                nameMatcher = compileNameMatcher(effectiveRequest.namePattern(), effectiveRequest.patternMode(),
                        effectiveRequest.caseSensitive());
            }
            if (effectiveRequest.contentSearchEnabled()) {
                contentPattern = compilePattern(effectiveRequest.contentText(), effectiveRequest.patternMode(),
                        effectiveRequest.caseSensitive());
            }
            excludePatterns = compileExcludePatterns(effectiveRequest.excludePatterns(), effectiveRequest.caseSensitive());
        } catch (PatternSyntaxException ex) {
            throw new IOException(I18n.tr("error.invalid_search_regex", ex.getDescription()));
        }

        // The sink is called once per location actually listed; a no-op replacement lets the loop
        // call it unconditionally.
        Consumer<SearchProgress> safeProgressSink = progressSink == null
                ? progress -> {
                }
                : progressSink;

        // Insertion-ordered map keyed by entry stable key; putIfAbsent below keeps the first
        // result when the same entry is reached twice, for example through overlapping roots.
        Map<String, SearchResult> matches = new LinkedHashMap<>();
        Set<String> visitedLocations = new HashSet<>();
        // Keys of the starting locations, used to decide whether a listing failure is fatal:
        // failures at a root propagate, failures deeper down only skip that location.
        Set<String> rootLocations = effectiveRequest.roots().stream()
                .map(EntrySearchService::locationKey)
                .collect(Collectors.toSet());
        Deque<PendingLocation> pendingLocations = new ArrayDeque<>();
        // Root items sit at depth 0 and each queued subdirectory or archive gets its parent's
        // depth plus one; taking from the front and adding at the back makes the walk
        // breadth-first.
        effectiveRequest.roots().forEach(root -> pendingLocations.addLast(new PendingLocation(root, 0)));

        while (!pendingLocations.isEmpty()) {
            ensureNotInterrupted();
            PendingLocation pending = pendingLocations.removeFirst();
            PanelLocation location = pending.location();
            // A location reached again, e.g. given as a root and also found as a subdirectory of
            // another root, is listed only once.
            if (!visitedLocations.add(locationKey(location))) {
                continue;
            }
            safeProgressSink.accept(new SearchProgress(location.displayPath(), matches.size()));

            List<FileItem> items;
            try {
                items = location.provider().list(location, true);
            } catch (InterruptedIOException ex) {
                throw ex;
            } catch (IOException ex) {
                if (rootLocations.contains(locationKey(location))) {
                    throw ex;
                }
                continue;
            } catch (RuntimeException ex) {
                IOException ioFailure = listingIOException(ex);
                if (ioFailure instanceof InterruptedIOException interrupted) {
                    throw interrupted;
                }
                if (ioFailure != null) {
                    if (rootLocations.contains(locationKey(location))) {
                        throw ioFailure;
                    }
                    continue;
                }
                throw ex;
            }
            for (FileItem item : items) {
                ensureNotInterrupted();
                // Null items, items without an entry and the parent '..' row are neither matched
                // nor descended into.
                if (item == null || item.entry() == null || "..".equals(item.name())) {
                    continue;
                }
                int itemDepth = pending.itemDepth();
                // Items deeper than maxDepth are ignored; with maxDepth 0 only the roots' own
                // items are considered.
                if (effectiveRequest.maxDepth() != null && itemDepth > effectiveRequest.maxDepth()) {
                    continue;
                }
                // Exclusion runs before matching and before descent, so an excluded directory
                // hides its whole subtree.
                if (matchesExclude(item, excludePatterns)) {
                    continue;
                }
                // A matching directory is recorded here and is still descended into below.
                if (matchesRequest(item, nameMatcher, contentPattern, effectiveRequest)) {
                    SearchResult result = new SearchResult(item, location.displayPath(),
                            item.entry().provider().displayEntryPath(item.entry()));
                    matches.putIfAbsent(item.entry().stableKey(), result);
                }
                // Descent needs a navigation target. With maxDepth 1, directories among the root
                // items are queued at depth 1, but directories found inside them are not, because
                // 1 >= 1.
                if (item.directory() && item.navigationTarget() != null) {
                    Integer maxDepth = effectiveRequest.maxDepth();
                    if (maxDepth != null && itemDepth >= maxDepth) {
                        continue;
                    }
                    pendingLocations.addLast(new PendingLocation(item.navigationTarget(), itemDepth + 1));
                } else if (effectiveRequest.includeArchives()) {
                    PanelLocation archiveLocation = archiveLocationFor(item);
                    if (archiveLocation != null) {
                        Integer maxDepth = effectiveRequest.maxDepth();
                        if (maxDepth != null && itemDepth >= maxDepth) {
                            continue;
                        }
                        pendingLocations.addLast(new PendingLocation(archiveLocation, itemDepth + 1));
                    }
                }
            }
        }
        // A last check so an interrupt raised during the final listing still cancels instead of
        // returning partial results.
        ensureNotInterrupted();
        return matches.values().stream()
                .sorted(Comparator.comparing(SearchResult::displayPath, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Returns the IOException carried by an UncheckedIOException or DirectoryIteratorException, or
     * null when the exception is unrelated to I/O.
     */
    private static IOException listingIOException(RuntimeException exception) {
        if (exception instanceof UncheckedIOException unchecked) {
            return unchecked.getCause();
        }
        if (exception instanceof DirectoryIteratorException directoryIteratorException) {
            return directoryIteratorException.getCause();
        }
        return null;
    }

    /**
     * In REGEX mode the name only has to contain a match (find, not matches), so 'log' matches
     * 'catalog.txt'; a null name is tested as the empty string.
     */
    private static NameMatcher compileNameMatcher(String value, PatternMode patternMode, boolean caseSensitive) {
        if (patternMode == PatternMode.WILDCARD) {
            return compileWildcardNameMatcher(value, caseSensitive);
        }
        Pattern pattern = Pattern.compile(value, patternFlags(caseSensitive));
        return name -> pattern.matcher(name == null ? "" : name).find();
    }

    /**
     * Used for file content: a wildcard becomes an unanchored regex, so with find the text only
     * has to appear somewhere in the content.
     */
    private static Pattern compilePattern(String value, PatternMode patternMode, boolean caseSensitive) {
        String expression = patternMode == PatternMode.WILDCARD
                ? wildcardToRegex(value)
                : value;
        return Pattern.compile(expression, patternFlags(caseSensitive));
    }

    /**
     * Wildcard names use the default file system's glob matcher, which must match the whole name,
     * unlike the regex path. For a case-insensitive search, both the pattern and each name are
     * lowercased with Locale.ROOT first, so '*.TXT' matches 'notes.txt'.
     */
    private static NameMatcher compileWildcardNameMatcher(String wildcard, boolean caseSensitive) {
        String normalizedPattern = normalizeWildcardNameValue(wildcard, caseSensitive);
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + normalizedPattern);
        return name -> matcher.matches(Path.of(normalizeWildcardNameValue(name, caseSensitive)));
    }

    /**
     * Exclude entries are always read as wildcards whatever the patternMode; each is trimmed and
     * compiled unanchored, and null or blank entries are skipped.
     */
    private static List<Pattern> compileExcludePatterns(List<String> excludePatterns, boolean caseSensitive) {
        if (excludePatterns == null || excludePatterns.isEmpty()) {
            return List.of();
        }
        ArrayList<Pattern> compiled = new ArrayList<>();
        for (String excludePattern : excludePatterns) {
            if (excludePattern == null || excludePattern.isBlank()) {
                continue;
            }
            compiled.add(Pattern.compile(wildcardToRegex(excludePattern.trim()), patternFlags(caseSensitive)));
        }
        return List.copyOf(compiled);
    }

    /**
     * UNICODE_CASE extends case-insensitive matching beyond ASCII letters.
     */
    private static int patternFlags(boolean caseSensitive) {
        return caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    }

    private static String normalizeWildcardNameValue(String value, boolean caseSensitive) {
        String safeValue = value == null ? "" : value;
        return caseSensitive ? safeValue : safeValue.toLowerCase(Locale.ROOT);
    }

    /**
     * Translates '*' to '.*' and '?' to '.', escaping regex metacharacters; e.g. 'a?.txt' becomes
     * 'a.\.txt'. The result has no anchors, so callers using find match it as a substring. Null or
     * empty input yields an empty regex.
     */
    private static String wildcardToRegex(String wildcard) {
        if (wildcard == null || wildcard.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(wildcard.length());
        for (int index = 0; index < wildcard.length(); index++) {
            char character = wildcard.charAt(index);
            switch (character) {
                case '*' -> builder.append(".*");
                case '?' -> builder.append('.');
                case '.', '\\', '+', '(', ')', '[', ']', '{', '}', '^', '$', '|', '-' ->
                        builder.append('\\').append(character);
                default -> builder.append(character);
            }
        }
        return builder.toString();
    }

    /**
     * Applies the cheap metadata filters first (type, size, modification time), then the name
     * matcher, and opens content only when all of them pass and the item is not a directory.
     */
    private static boolean matchesRequest(FileItem item, NameMatcher nameMatcher, Pattern contentPattern,
                                          SearchRequest request) throws IOException {
        if (item == null || item.entry() == null) {
            return false;
        }
        if (!matchesTypeFilter(item, request.typeFilter())) {
            return false;
        }
        if (!matchesSizeFilter(item, request.minSizeBytes(), request.maxSizeBytes())) {
            return false;
        }
        if (!matchesModifiedFilter(item, request.modifiedFromInclusive(), request.modifiedToExclusive())) {
            return false;
        }

        boolean nameMatches = nameMatcher == null || nameMatcher.matches(item.fileName());
        if (!nameMatches) {
            return false;
        }

        if (!request.contentSearchEnabled()) {
            return true;
        }
        if (item.directory()) {
            return false;
        }
        // Unreadable content counts as a non-match so one bad file does not abort the search; only
        // cancellation escapes.
        try {
            return containsPattern(item.entry(), contentPattern);
        } catch (InterruptedIOException ex) {
            throw ex;
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    private static boolean containsPattern(EntryRef entry, Pattern pattern) throws IOException {
        if (entry == null || pattern == null) {
            return false;
        }
        // Content is decoded as a UTF-8 stream and read in 8192-character blocks. Each block is
        // prefixed with the carried tail.
        try (InputStream input = entry.provider().openInput(entry);
             Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            char[] buffer = new char[8192];
            String carry = "";
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                ensureNotInterrupted();
                if (read == 0) {
                    continue;
                }
                // Because the previous chunk's tail is prepended, a match starting within its last
                // 4096 characters is still found when it ends in the next block.
                String chunk = carry + new String(buffer, 0, read);
                if (pattern.matcher(chunk).find()) {
                    return true;
                }
                // Keeps the last 4096 characters, or the whole chunk when it is shorter; after a
                // first 8192-character read the carry is characters 4096 to 8191.
                int keep = Math.min(chunk.length(), Math.max(0, 4096));
                carry = keep <= 0 ? "" : chunk.substring(chunk.length() - keep);
            }
            return false;
        } catch (UnsupportedOperationException ex) {
            return false;
        }
    }

    /**
     * ARCHIVES accepts only non-directory items that archiveLocationFor maps to a container
     * location; a null filter behaves like ANY.
     */
    private static boolean matchesTypeFilter(FileItem item, EntryTypeFilter typeFilter) {
        if (item == null) {
            return false;
        }
        EntryTypeFilter effectiveTypeFilter = typeFilter == null ? EntryTypeFilter.ANY : typeFilter;
        return switch (effectiveTypeFilter) {
            case ANY -> true;
            case FILES -> !item.directory();
            case DIRECTORIES -> item.directory();
            case ARCHIVES -> !item.directory() && archiveLocationFor(item) != null;
        };
    }

    /**
     * Once any size bound is set, directories never match. Negative sizes count as 0, and both
     * bounds are inclusive, so min 10 and max 10 accept only a 10-byte file.
     */
    private static boolean matchesSizeFilter(FileItem item, Long minSizeBytes, Long maxSizeBytes) {
        if (minSizeBytes == null && maxSizeBytes == null) {
            return true;
        }
        if (item == null || item.directory()) {
            return false;
        }
        long size = Math.max(0L, item.sizeBytes());
        if (minSizeBytes != null && size < minSizeBytes) {
            return false;
        }
        return maxSizeBytes == null || size <= maxSizeBytes;
    }

    /**
     * The range is half-open, from inclusive to exclusive; items without a modification time fail
     * whenever either bound is set.
     */
    private static boolean matchesModifiedFilter(FileItem item, Instant modifiedFromInclusive,
                                                 Instant modifiedToExclusive) {
        if (modifiedFromInclusive == null && modifiedToExclusive == null) {
            return true;
        }
        if (item == null || item.modifiedAt() == null) {
            return false;
        }
        Instant modifiedAt = item.modifiedAt();
        if (modifiedFromInclusive != null && modifiedAt.isBefore(modifiedFromInclusive)) {
            return false;
        }
        return modifiedToExclusive == null || modifiedAt.isBefore(modifiedToExclusive);
    }

    /**
     * An item is excluded when any pattern is found in its file name or its provider display path,
     * so 'tmp' excludes 'mytmp.txt'. If the display path lookup throws, the file name stands in
     * for it.
     */
    private static boolean matchesExclude(FileItem item, List<Pattern> excludePatterns) {
        if (item == null || excludePatterns == null || excludePatterns.isEmpty()) {
            return false;
        }
        String fileName = item.fileName();
        String displayPath;
        try {
            displayPath = item.entry() == null ? "" : item.entry().provider().displayEntryPath(item.entry());
        } catch (RuntimeException ex) {
            displayPath = fileName == null ? "" : fileName;
        }
        for (Pattern pattern : excludePatterns) {
            if (pattern.matcher(fileName == null ? "" : fileName).find()
                    || pattern.matcher(displayPath == null ? "" : displayPath).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only regular local files are candidates; EntryProviders decides whether the path is a
     * container and may return null.
     */
    private static PanelLocation archiveLocationFor(FileItem item) {
        if (item == null || item.entry() == null || item.entry().localPath() == null) {
            return null;
        }
        Path path = item.entry().localPath();
        if (item.directory() || !Files.isRegularFile(path)) {
            return null;
        }
        return EntryProviders.containerLocationForPath(path);
    }

    /**
     * Identity used for deduplication: the entry's stable key when the location maps to an entry,
     * otherwise providerId:displayPath, and the empty string for null.
     */
    private static String locationKey(PanelLocation location) {
        EntryRef entry = location == null ? null : location.asEntry();
        return entry != null ? entry.stableKey() : location == null
                ? ""
                : location.providerId() + ":" + location.displayPath();
    }

    /**
     * Reads the flag without clearing it, so every later check, including the one after the loop,
     * also sees the interrupt.
     */
    private static void ensureNotInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException(I18n.tr("dialog.operation_cancelled"));
        }
    }

    public enum PatternMode {
        WILDCARD,
        REGEX
    }

    public enum EntryTypeFilter {
        ANY,
        FILES,
        DIRECTORIES,
        ARCHIVES
    }

    /**
     * The compact constructor rejects a missing item, entry or path, so entry() and name() can be
     * called without null checks.
     */
    public record SearchResult(FileItem item, String parentDisplayPath, String displayPath) {

        public SearchResult {
            Objects.requireNonNull(item, "item");
            Objects.requireNonNull(item.entry(), "item.entry");
            Objects.requireNonNull(parentDisplayPath, "parentDisplayPath");
            Objects.requireNonNull(displayPath, "displayPath");
        }

        /**
         * Builds a minimal item from a bare entry: size 0, EPOCH as modification time, and
         * directory only when a local path exists and is a directory; a null or blank name falls
         * back to the stable key.
         */
        public SearchResult(EntryRef entry, String name, String parentDisplayPath, String displayPath) {
            this(searchItem(entry, name), parentDisplayPath, displayPath);
        }

        public EntryRef entry() {
            return item.entry();
        }

        public String name() {
            return item.fileName();
        }

        private static FileItem searchItem(EntryRef entry, String name) {
            Objects.requireNonNull(entry, "entry");
            String safeName = name == null || name.isBlank() ? entry.stableKey() : name;
            return FileItem.from(entry, navigationTarget(entry), safeName, 0L, java.time.Instant.EPOCH, "",
                    entry.localPath() != null && java.nio.file.Files.isDirectory(entry.localPath()));
        }

        /**
         * An entry whose provider cannot resolve it to a location gets no navigation target
         * instead of failing construction.
         */
        private static PanelLocation navigationTarget(EntryRef entry) {
            try {
                return entry == null ? null : entry.provider().locationForEntry(entry);
            } catch (IOException ex) {
                return null;
            }
        }
    }

    public record SearchProgress(String displayPath, int matchCount) {
    }

    /**
     * The compact constructor normalises every field so the search loop can read them without null
     * checks.
     */
    public record SearchRequest(
            List<PanelLocation> roots,
            String namePattern,
            boolean contentSearchEnabled,
            String contentText,
            boolean includeArchives,
            PatternMode patternMode,
            EntryTypeFilter typeFilter,
            Long minSizeBytes,
            Long maxSizeBytes,
            Instant modifiedFromInclusive,
            Instant modifiedToExclusive,
            List<String> excludePatterns,
            Integer maxDepth,
            boolean caseSensitive) {

        /**
         * This short form uses REGEX, whereas a null patternMode passed to the canonical form
         * becomes WILDCARD.
         */
        public SearchRequest(List<PanelLocation> roots,
                             String namePattern,
                             boolean contentSearchEnabled,
                             String contentText,
                             boolean includeArchives) {
            this(roots, namePattern, contentSearchEnabled, contentText, includeArchives, PatternMode.REGEX);
        }

        public SearchRequest(List<PanelLocation> roots,
                             String namePattern,
                             boolean contentSearchEnabled,
                             String contentText,
                             boolean includeArchives,
                             PatternMode patternMode) {
            // Leaves the type filter at ANY, sets no size, date or depth limits, and uses no
            // excludes.
            this(roots, namePattern, contentSearchEnabled, contentText, includeArchives, patternMode,
                    EntryTypeFilter.ANY, null, null, null, null, List.of(), null, false);
        }

        public SearchRequest(List<PanelLocation> roots,
                             String namePattern,
                             boolean contentSearchEnabled,
                             String contentText,
                             boolean includeArchives,
                             PatternMode patternMode,
                             EntryTypeFilter typeFilter,
                             Long minSizeBytes,
                             Long maxSizeBytes,
                             Instant modifiedFromInclusive,
                             Instant modifiedToExclusive,
                             List<String> excludePatterns,
                             Integer maxDepth) {
            // Case-insensitive unless the full form is used.
            this(roots, namePattern, contentSearchEnabled, contentText, includeArchives, patternMode, typeFilter,
                    minSizeBytes, maxSizeBytes, modifiedFromInclusive, modifiedToExclusive, excludePatterns,
                    maxDepth, false);
        }

        /**
         * Null roots are dropped, and content search is switched off when its text is blank.
         * Negative sizes and depths mean no limit and become null, and exclude entries are trimmed
         * with blanks removed. The name pattern is trimmed but content text is kept as given, so
         * leading spaces stay significant.
         */
        public SearchRequest {
            roots = roots == null ? List.of() : roots.stream().filter(Objects::nonNull).toList();
            namePattern = namePattern == null ? "" : namePattern.trim();
            contentText = contentText == null ? "" : contentText;
            contentSearchEnabled = contentSearchEnabled && !contentText.isBlank();
            patternMode = patternMode == null ? PatternMode.WILDCARD : patternMode;
            typeFilter = typeFilter == null ? EntryTypeFilter.ANY : typeFilter;
            minSizeBytes = minSizeBytes == null || minSizeBytes.longValue() < 0L ? null : minSizeBytes;
            maxSizeBytes = maxSizeBytes == null || maxSizeBytes.longValue() < 0L ? null : maxSizeBytes;
            excludePatterns = excludePatterns == null
                    ? List.of()
                    : excludePatterns.stream()
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(value -> !value.isBlank())
                    .toList();
            maxDepth = maxDepth == null || maxDepth.intValue() < 0 ? null : maxDepth;
        }

        /**
         * True if any filter is set; roots, includeArchives, patternMode and caseSensitive on
         * their own do not count.
         */
        public boolean hasCriteria() {
            return !namePattern.isBlank()
                    || contentSearchEnabled
                    || typeFilter != EntryTypeFilter.ANY
                    || minSizeBytes != null
                    || maxSizeBytes != null
                    || modifiedFromInclusive != null
                    || modifiedToExclusive != null
                    || !excludePatterns.isEmpty()
                    || maxDepth != null;
        }
    }

    /**
     * Queue element pairing a location with the depth assigned to the items it lists; a negative
     * depth is clamped to 0.
     */
    private record PendingLocation(PanelLocation location, int itemDepth) {
        private PendingLocation {
            if (itemDepth < 0) {
                itemDepth = 0;
            }
        }
    }

    /**
     * Name test built once per search from either a glob or a regex.
     */
    @FunctionalInterface
    private interface NameMatcher {
        boolean matches(String name);
    }
}
