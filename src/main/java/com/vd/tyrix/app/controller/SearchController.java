/*
 * Turns the user's search options into a checked search request over one or more roots and runs it
 * as a background activity job. runSearch reads the active panel's location and asks the dialog
 * service for options, prefilled from the last accepted ones. It builds the request through
 * searchRequest and its parse helpers, then submits a SearchJobRunner to the ActivityJobManager.
 * Input that fails to parse becomes an IOException with a localized message, which runSearch shows
 * in an error dialog. The runner gets callbacks that find the left or right host when they are
 * called and open a results tab there, and the latest job id is kept for
 * sendCurrentSearchToBackground.
 */
package com.vd.tyrix.app.controller;

import com.vd.tyrix.app.activity.ActivityJobDefinition;
import com.vd.tyrix.app.activity.ActivityJobHandle;
import com.vd.tyrix.app.activity.ActivityJobKind;
import com.vd.tyrix.app.activity.ActivityJobManager;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.dialog.SearchOptionsDialog;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.operations.EntrySearchService;
import com.vd.tyrix.settings.model.ShortcutSettings;
import com.vd.tyrix.ui.view.FilePanel;
import com.vd.tyrix.ui.view.PanelHost;
import com.vd.tyrix.vfs.EntryCapability;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Owns the search command: the options dialog, building the search request, and submitting the search as a
 * background job whose results open in a panel tab.
 */
public final class SearchController {
    /**
     * Lets a search function be supplied in place of EntrySearchService. The public constructors
     * adapt searchService::search to it, while the package-private ones accept a handler directly.
     */
    @FunctionalInterface
    interface SearchHandler {
        List<EntrySearchService.SearchResult> search(
                EntrySearchService.SearchRequest request,
                Consumer<EntrySearchService.SearchProgress> progressSink) throws IOException;
    }

    private final JFrame parent;
    private final Supplier<FilePanel> activePanelSupplier;
    private final Supplier<PanelHost> leftHostSupplier;
    private final Supplier<PanelHost> rightHostSupplier;
    private final SearchHandler searchHandler;
    private final ActivityJobManager activityJobManager;
    private final AppDialogService dialogService;
    private final Consumer<String> statusSink;
    private final Supplier<ShortcutSettings> shortcutSettingsSupplier;
    /**
     * Overwritten on every submission, so it always names the most recent search job even while
     * older ones are still running. It stays null until the first submission.
     */
    private final AtomicReference<String> latestSubmittedSearchJobId = new AtomicReference<>();
    /**
     * Starts from the dialog defaults and is replaced only after a request passes every check and
     * has at least one root. A cancelled or rejected dialog therefore leaves the previous options
     * in place for the next prompt.
     */
    private final AtomicReference<SearchOptionsDialog.Options> lastOptions =
            new AtomicReference<>(SearchOptionsDialog.Options.defaults());

    /**
     * The method reference searchService::search is evaluated here, so a null searchService throws
     * NullPointerException at construction rather than at search time.
     */
    public SearchController(
            JFrame parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<PanelHost> leftHostSupplier,
            Supplier<PanelHost> rightHostSupplier,
            EntrySearchService searchService,
            ActivityJobManager activityJobManager,
            AppDialogService dialogService,
            Supplier<ShortcutSettings> shortcutSettingsSupplier,
            Consumer<String> statusSink) {
        this(
                parent,
                activePanelSupplier,
                leftHostSupplier,
                rightHostSupplier,
                searchService::search,
                activityJobManager,
                dialogService,
                shortcutSettingsSupplier,
                statusSink);
    }

    /**
     * Passes searchService itself to the constructor above and supplies default shortcut settings.
     */
    public SearchController(
            JFrame parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<PanelHost> leftHostSupplier,
            Supplier<PanelHost> rightHostSupplier,
            EntrySearchService searchService,
            ActivityJobManager activityJobManager,
            AppDialogService dialogService,
            Consumer<String> statusSink) {
        this(
                parent,
                activePanelSupplier,
                leftHostSupplier,
                rightHostSupplier,
                searchService,
                activityJobManager,
                dialogService,
                ShortcutSettings::defaults,
                statusSink);
    }

    /**
     * Both host suppliers return null, so openSearchResults finds no host and opens no results
     * tab.
     */
    public SearchController(
            JFrame parent,
            Supplier<FilePanel> activePanelSupplier,
            EntrySearchService searchService,
            ActivityJobManager activityJobManager,
            AppDialogService dialogService,
            Consumer<String> statusSink) {
        this(
                parent,
                activePanelSupplier,
                () -> null,
                () -> null,
                searchService::search,
                activityJobManager,
                dialogService,
                ShortcutSettings::defaults,
                statusSink);
    }

    /**
     * Creates its own ActivityJobManager, so jobs submitted here are not seen by any other manager
     * instance.
     */
    public SearchController(
            JFrame parent,
            Supplier<FilePanel> activePanelSupplier,
            EntrySearchService searchService,
            AppDialogService dialogService,
            Consumer<String> statusSink) {
        this(
                parent,
                activePanelSupplier,
                () -> null,
                () -> null,
                searchService::search,
                new ActivityJobManager(),
                dialogService,
                ShortcutSettings::defaults,
                statusSink);
    }

    /**
     * Package-private form that takes the search function directly and has no panel hosts.
     */
    SearchController(
            JFrame parent,
            Supplier<FilePanel> activePanelSupplier,
            SearchHandler searchHandler,
            ActivityJobManager activityJobManager,
            AppDialogService dialogService,
            Consumer<String> statusSink) {
        this(
                parent,
                activePanelSupplier,
                () -> null,
                () -> null,
                searchHandler,
                activityJobManager,
                dialogService,
                ShortcutSettings::defaults,
                statusSink);
    }

    /**
     * As above, but with its own new ActivityJobManager.
     */
    SearchController(
            JFrame parent,
            Supplier<FilePanel> activePanelSupplier,
            SearchHandler searchHandler,
            AppDialogService dialogService,
            Consumer<String> statusSink) {
        this(
                parent,
                activePanelSupplier,
                () -> null,
                () -> null,
                searchHandler,
                new ActivityJobManager(),
                dialogService,
                ShortcutSettings::defaults,
                statusSink);
    }

    /**
     * Package-private form with hosts and a handler, using default shortcut settings.
     */
    SearchController(
            JFrame parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<PanelHost> leftHostSupplier,
            Supplier<PanelHost> rightHostSupplier,
            SearchHandler searchHandler,
            ActivityJobManager activityJobManager,
            AppDialogService dialogService,
            Consumer<String> statusSink) {
        this(
                parent,
                activePanelSupplier,
                leftHostSupplier,
                rightHostSupplier,
                searchHandler,
                activityJobManager,
                dialogService,
                ShortcutSettings::defaults,
                statusSink);
    }

    /**
     * The constructor every other one delegates to. It swaps null suppliers, manager and status
     * sink for harmless defaults. parent, activePanelSupplier, searchHandler and dialogService are
     * stored as given, and activePanelSupplier and dialogService are later used without a null
     * check.
     */
    SearchController(
            JFrame parent,
            Supplier<FilePanel> activePanelSupplier,
            Supplier<PanelHost> leftHostSupplier,
            Supplier<PanelHost> rightHostSupplier,
            SearchHandler searchHandler,
            ActivityJobManager activityJobManager,
            AppDialogService dialogService,
            Supplier<ShortcutSettings> shortcutSettingsSupplier,
            Consumer<String> statusSink) {
        this.parent = parent;
        this.activePanelSupplier = activePanelSupplier;
        this.leftHostSupplier = leftHostSupplier == null ? () -> null : leftHostSupplier;
        this.rightHostSupplier = rightHostSupplier == null ? () -> null : rightHostSupplier;
        this.searchHandler = searchHandler;
        this.activityJobManager = activityJobManager == null ? new ActivityJobManager() : activityJobManager;
        this.dialogService = dialogService;
        this.shortcutSettingsSupplier = shortcutSettingsSupplier == null ? ShortcutSettings::defaults : shortcutSettingsSupplier;
        // A no-op sink, so status updates can always be sent without checking for null.
        this.statusSink = statusSink == null ? ignored -> {
        } : statusSink;
    }

    /**
     * Opens the search options dialog for the active location, runs the provider-neutral search in a
     * background job, and opens matches in a search-results tab. Only roots whose providers advertise
     * EntryCapability.SEARCH are searched.
     */
    public void runSearch() {
        FilePanel panel = activePanelSupplier.get();
        // A panel with no current location is treated the same as having no panel at all, and the
        // search is refused.
        PanelLocation searchRoot = panel == null ? null : panel.getCurrentLocation();
        if (panel == null || searchRoot == null) {
            dialogService.showTransientMessage(parent, I18n.tr("error.search_not_supported_here"));
            statusSink.accept(I18n.tr("error.search_not_supported_here"));
            return;
        }
        // A null result means the user cancelled, and the method returns without changing
        // lastOptions.
        SearchOptionsDialog.Options options = dialogService.promptSearchOptions(
                parent,
                lastOptions.get(),
                searchAvailability(panel, searchRoot),
                shortcutSettingsSupplier.get());
        if (options == null) {
            return;
        }
        final EntrySearchService.SearchRequest request;
        try {
            // Any parse or range error from the options ends up here. Its localized message is
            // shown as is, and the status line is reset to ready.
            request = searchRequest(panel, searchRoot, options);
        } catch (IOException ex) {
            dialogService.showMessage(parent,
                    ex.getMessage(),
                    I18n.tr("dialog.search_error"),
                    JOptionPane.ERROR_MESSAGE);
            statusSink.accept(I18n.tr("status.ready"));
            return;
        }
        // The request can still come back with no roots even though the dialog was accepted. This
        // happens when every chosen scope is missing, is not a directory, or does not support
        // search.
        if (request.roots().isEmpty()) {
            dialogService.showTransientMessage(parent, I18n.tr("error.search_no_scope_selected"));
            statusSink.accept(I18n.tr("error.search_no_scope_selected"));
            return;
        }
        lastOptions.set(options);

        final String displayPattern = displayPattern(options);
        // Roots keep the order they were added, so the current folder comes first when it was
        // chosen. Otherwise the first of Documents, Downloads, Desktop, home, drive or drives
        // wins.
        final PanelLocation displaySearchRoot = request.roots().get(0);
        SearchJobRunner runner = new SearchJobRunner(
                parent,
                panel,
                request,
                displaySearchRoot,
                displayPattern,
                searchHandler,
                dialogService,
                this::openSearchResultsInLeftHost,
                this::openSearchResultsInRightHost);
        // The manager runs runner::start as the job's work, and the localized pattern text labels
        // the job.
        ActivityJobHandle jobHandle = activityJobManager.submit(new ActivityJobDefinition(
                ActivityJobKind.SEARCH,
                I18n.tr("status.background_search_running", displayPattern),
                runner::start));
        latestSubmittedSearchJobId.set(jobHandle.id());
    }

    /**
     * Each flag uses the same helpers that searchRequest uses, so the dialog only offers scopes
     * that would have produced a root at this moment. The all-drives flag only checks that
     * File.listRoots() is not empty.
     */
    private SearchOptionsDialog.Availability searchAvailability(FilePanel panel, PanelLocation currentLocation) {
        return new SearchOptionsDialog.Availability(
                panel != null && panel.currentLocationHas(EntryCapability.SEARCH),
                localSearchPath("Documents") != null,
                localSearchPath("Downloads") != null,
                localSearchPath("Desktop") != null,
                homePath() != null,
                currentDriveRoot(currentLocation) != null,
                File.listRoots().length > 0);
    }

    /**
     * Collects the roots in a fixed order with duplicates removed, then checks sizes, dates and
     * depth in that order. The first failure throws an IOException, so later fields are not
     * checked.
     */
    private EntrySearchService.SearchRequest searchRequest(
            FilePanel panel,
            PanelLocation currentLocation,
            SearchOptionsDialog.Options options) throws IOException {
        Map<String, PanelLocation> roots = new LinkedHashMap<>();
        // The current folder needs this panel-level capability check in addition to addRoot's own
        // provider check.
        if (options.currentFolder() && panel != null && panel.currentLocationHas(EntryCapability.SEARCH)) {
            addRoot(roots, currentLocation);
        }
        if (options.documents()) {
            addRoot(roots, localSearchPath("Documents"));
        }
        if (options.downloads()) {
            addRoot(roots, localSearchPath("Downloads"));
        }
        if (options.desktop()) {
            addRoot(roots, localSearchPath("Desktop"));
        }
        if (options.home()) {
            addRoot(roots, homePath());
        }
        if (options.currentDrive()) {
            addRoot(roots, currentDriveRoot(currentLocation));
        }
        if (options.allLocalDrives()) {
            for (File root : File.listRoots()) {
                if (root != null) {
                    addRoot(roots, localSearchPath(root.toPath()));
                }
            }
        }
        Long minSizeBytes = parseSizeBytes(options.minSizeText(), "dialog.search_size_min");
        Long maxSizeBytes = parseSizeBytes(options.maxSizeText(), "dialog.search_size_max");
        // Equal bounds are accepted, which limits matches to files of exactly that size.
        if (minSizeBytes != null && maxSizeBytes != null && minSizeBytes > maxSizeBytes) {
            throw new IOException(I18n.tr("error.search_invalid_size_range"));
        }
        Instant modifiedFromInclusive = parseModifiedFrom(options.modifiedFromText());
        Instant modifiedToExclusive = parseModifiedToExclusive(options.modifiedToText());
        // The upper bound is the start of the following day. Using the same day for both fields
        // therefore gives a valid window one day long, while a from-date later than the to-date is
        // rejected.
        if (modifiedFromInclusive != null && modifiedToExclusive != null && !modifiedFromInclusive.isBefore(modifiedToExclusive)) {
            throw new IOException(I18n.tr("error.search_invalid_date_range"));
        }
        Integer maxDepth = parseMaxDepth(options.maxDepthText());
        return new EntrySearchService.SearchRequest(
                List.copyOf(roots.values()),
                options.namePattern(),
                options.contentSearchEnabled(),
                options.contentText(),
                options.includeArchives(),
                options.patternMode(),
                options.typeFilter(),
                minSizeBytes,
                maxSizeBytes,
                modifiedFromInclusive,
                modifiedToExclusive,
                splitExcludePatterns(options.excludePatternsText()),
                maxDepth,
                options.caseSensitive());
    }

    /**
     * Deduplicates roots by provider id, a NUL separator and the provider's persistence key,
     * falling back to the display path if the key lookup throws. Because putIfAbsent keeps the
     * first entry, the earlier scope wins: choosing both the current folder and Home while in the
     * home directory yields one root.
     */
    private static void addRoot(Map<String, PanelLocation> roots, PanelLocation location) {
        if (roots == null || location == null || !location.provider().supports(location, EntryCapability.SEARCH)) {
            return;
        }
        String key;
        try {
            key = location.provider().persistenceKey(location);
        } catch (RuntimeException ex) {
            key = location.displayPath();
        }
        roots.putIfAbsent(location.providerId() + "\0" + key, location);
    }

    /**
     * Resolves the named child directly under user.home. The result is null if home is unknown or
     * the child is not a searchable directory.
     */
    private static PanelLocation localSearchPath(String childName) {
        Path home = homeDirectoryPath();
        return home == null ? null : localSearchPath(home.resolve(childName));
    }

    private static PanelLocation homePath() {
        Path home = homeDirectoryPath();
        return home == null ? null : localSearchPath(home);
    }

    /**
     * The property defaults to an empty string, so a missing or blank user.home gives null instead
     * of a relative path.
     */
    private static Path homeDirectoryPath() {
        String home = System.getProperty("user.home", "");
        return home.isBlank() ? null : Path.of(home);
    }

    /**
     * Makes the path absolute and normalized, and rejects it unless it exists as a directory. It
     * is then wrapped as a local-provider location and kept only if that provider supports search.
     */
    private static PanelLocation localSearchPath(Path path) {
        if (path == null) {
            return null;
        }
        Path normalized = path.toAbsolutePath().normalize();
        if (!Files.isDirectory(normalized)) {
            return null;
        }
        PanelLocation location = EntryProviders.local().locationForPath(normalized);
        return location.provider().supports(location, EntryCapability.SEARCH) ? location : null;
    }

    /**
     * Only locations backed by a local path have a drive root, for example "/" on Unix or the
     * drive letter root on Windows. Remote locations give null.
     */
    private static PanelLocation currentDriveRoot(PanelLocation currentLocation) {
        Path localPath = currentLocation == null ? null : currentLocation.localPath();
        Path root = localPath == null ? null : localPath.toAbsolutePath().normalize().getRoot();
        return root == null ? null : localSearchPath(root);
    }

    private static String displayPattern(SearchOptionsDialog.Options options) {
        String name = options == null ? "" : options.namePattern();
        String content = options != null && options.contentSearchEnabled() ? options.contentText() : "";
        if (!name.isBlank() && !content.isBlank()) {
            return I18n.tr("dialog.search_pattern_name_and_content", name, content);
        }
        return name.isBlank() ? content : name;
    }

    /**
     * Accepts a number with an optional "." or "," decimal part and an optional unit,
     * case-insensitive. Decimal units use powers of 1000 and "i" units use powers of 1024. For
     * example, "1,5 MiB" becomes 1.5 × 1048576 = 1572864 bytes. Fractions are truncated, so "0.5
     * B" becomes 0.
     */
    private static Long parseSizeBytes(String text, String labelKey) throws IOException {
        String value = text == null ? "" : text.trim();
        if (value.isBlank()) {
            return null;
        }
        Matcher matcher = Pattern.compile("(?i)^\\s*([0-9]+(?:[.,][0-9]+)?)\\s*([kmgtp]?i?b?)?\\s*$")
                .matcher(value);
        if (!matcher.matches()) {
            throw new IOException(I18n.tr("error.search_invalid_size",
                    I18n.tr(labelKey),
                    value));
        }
        BigDecimal number = new BigDecimal(matcher.group(1).replace(',', '.'));
        // The unit is upper-cased with Locale.ROOT so the switch matches the same way in every
        // locale. A unit such as "i" or "ib" matches the pattern but reaches the default case and
        // is rejected.
        String unit = matcher.group(2) == null ? "" : matcher.group(2).trim().toUpperCase(Locale.ROOT);
        long multiplier = switch (unit) {
            case "", "B" -> 1L;
            case "K", "KB" -> 1_000L;
            case "KI", "KIB" -> 1_024L;
            case "M", "MB" -> 1_000_000L;
            case "MI", "MIB" -> 1_048_576L;
            case "G", "GB" -> 1_000_000_000L;
            case "GI", "GIB" -> 1_073_741_824L;
            case "T", "TB" -> 1_000_000_000_000L;
            case "TI", "TIB" -> 1_099_511_627_776L;
            case "P", "PB" -> 1_000_000_000_000_000L;
            case "PI", "PIB" -> 1_125_899_906_842_624L;
            default -> throw new IOException(I18n.tr("error.search_invalid_size",
                    I18n.tr(labelKey),
                    value));
        };
        // longValueExact throws when the product exceeds a long, for example "9999 PB" ≈ 9.999e18
        // > Long.MAX_VALUE. That overflow is reported as the same invalid-size error.
        try {
            return number.multiply(BigDecimal.valueOf(multiplier))
                    .setScale(0, RoundingMode.DOWN)
                    .longValueExact();
        } catch (ArithmeticException ex) {
            throw new IOException(I18n.tr("error.search_invalid_size",
                    I18n.tr(labelKey),
                    value));
        }
    }

    /**
     * The lower bound is local midnight at the start of the given day, using the system default
     * time zone.
     */
    private static Instant parseModifiedFrom(String text) throws IOException {
        LocalDate date = parseOptionalDate(text, "dialog.search_modified_from");
        return date == null ? null : date.atStartOfDay(ZoneId.systemDefault()).toInstant();
    }

    /**
     * The to-date is inclusive for the user and becomes the exclusive start of the next local day.
     */
    private static Instant parseModifiedToExclusive(String text) throws IOException {
        LocalDate date = parseOptionalDate(text, "dialog.search_modified_to");
        return date == null ? null : date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant();
    }

    /**
     * LocalDate.parse accepts only the ISO form year-month-day. Any other format becomes a
     * localized invalid-date error naming the field.
     */
    private static LocalDate parseOptionalDate(String text, String labelKey) throws IOException {
        String value = text == null ? "" : text.trim();
        if (value.isBlank()) {
            return null;
        }
        try {
            return LocalDate.parse(value);
        } catch (DateTimeParseException ex) {
            throw new IOException(I18n.tr("error.search_invalid_date",
                    I18n.tr(labelKey),
                    value));
        }
    }

    /**
     * Zero is accepted, while negative values are routed into the same catch as non-numeric text.
     * Values outside the int range also fail there.
     */
    private static Integer parseMaxDepth(String text) throws IOException {
        String value = text == null ? "" : text.trim();
        if (value.isBlank()) {
            return null;
        }
        try {
            int depth = Integer.parseInt(value);
            if (depth < 0) {
                throw new NumberFormatException("negative");
            }
            return depth;
        } catch (NumberFormatException ex) {
            throw new IOException(I18n.tr("error.search_invalid_max_depth", value));
        }
    }

    /**
     * Splits on runs of CR, LF, ';' and ',', trims each piece and drops blank ones. For example,
     * "*.tmp; , build\n" gives ["*.tmp", "build"], and the result is unmodifiable.
     */
    private static List<String> splitExcludePatterns(String text) {
        String value = text == null ? "" : text;
        if (value.isBlank()) {
            return List.of();
        }
        ArrayList<String> parts = new ArrayList<>();
        for (String line : value.split("[\\r\\n;,]+")) {
            String trimmed = line == null ? "" : line.trim();
            if (!trimmed.isBlank()) {
                parts.add(trimmed);
            }
        }
        return List.copyOf(parts);
    }

    /**
     * Acts only on the most recently submitted search and does nothing before the first one.
     */
    void sendCurrentSearchToBackground() {
        String jobId = latestSubmittedSearchJobId.get();
        if (jobId != null) {
            activityJobManager.runBackgroundAction(jobId);
        }
    }

    /**
     * Handed to the runner as a callback. The host is looked up when the callback fires, so it
     * reflects the left host at that moment rather than at submission.
     */
    private void openSearchResultsInLeftHost(PanelLocation searchRoot,
                                             String pattern,
                                             List<EntrySearchService.SearchResult> results) {
        openSearchResults(leftHostSupplier.get(), searchRoot, pattern, results);
    }

    private void openSearchResultsInRightHost(PanelLocation searchRoot,
                                              String pattern,
                                              List<EntrySearchService.SearchResult> results) {
        openSearchResults(rightHostSupplier.get(), searchRoot, pattern, results);
    }

    /**
     * Empty or null results and a missing host open nothing. Otherwise the search-results provider
     * wraps the results in a location that is opened as a new tab, with true passed to openTab.
     */
    private void openSearchResults(PanelHost host,
                                   PanelLocation searchRoot,
                                   String pattern,
                                   List<EntrySearchService.SearchResult> results) {
        if (host == null || searchRoot == null || results == null || results.isEmpty()) {
            return;
        }
        PanelLocation resultsLocation = EntryProviders.searchResults()
                .locationForResults(searchRoot, pattern, results);
        host.openTab(resultsLocation, true);
    }

}
