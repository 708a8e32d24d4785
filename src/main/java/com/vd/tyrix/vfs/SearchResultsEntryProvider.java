/*
 * Serves in-memory search results as a virtual panel location. locationForResults stores the
 * usable result items under a random UUID, which also serves as the location handle. list,
 * parentOf and the other lookups resolve a location back to its session through that handle.
 * Panels register with bindLocationToPanel and unregister with releaseLocation, which drops the
 * session once no panel id remains bound. After that, every lookup through requireSession throws
 * IOException.
 */
package com.vd.tyrix.vfs;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.EntrySearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class SearchResultsEntryProvider implements EntryProvider {
    public static final String ID = "search-results";

    /**
     * Keyed by the UUID string that is also each location's handle and connection id.
     */
    private final ConcurrentMap<String, SearchResultsSession> sessions = new ConcurrentHashMap<>();

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<EntryCapability> capabilities(PanelLocation location) {
        return EnumSet.of(EntryCapability.PREVIEW, EntryCapability.EXTERNAL_OPEN);
    }

    @Override
    public List<FileItem> list(PanelLocation location, boolean showHiddenFiles) throws IOException {
        // showHiddenFiles is ignored; each call returns the same immutable snapshot taken when the
        // session was created.
        return requireSession(location).items();
    }

    @Override
    public PanelLocation parentOf(PanelLocation location) throws IOException {
        // Going up leaves the results and returns to the location the search was run from, which
        // is null if locationForResults was given a null root.
        return requireSession(location).rootLocation();
    }

    @Override
    public PanelLocation bindLocationToPanel(PanelLocation location, String panelId) throws IOException {
        SearchResultsSession session = requireSession(location);
        if (panelId != null && !panelId.isBlank()) {
            // The add runs inside computeIfPresent so it is atomic with releaseLocation's
            // emptiness check on the same key. A null result means the session was removed after
            // requireSession found it. A null or blank panelId skips registration and just returns
            // the location.
            if (sessions.computeIfPresent(session.id(), (key, current) -> {
                current.boundPanelIds().add(panelId);
                return current;
            }) == null) {
                throw new IOException(I18n.tr("error.search_results_unavailable"));
            }
        }
        return location;
    }

    @Override
    public void releaseLocation(PanelLocation location, String panelId) {
        SearchResultsSession session = session(location);
        if (session == null) {
            return;
        }
        if (panelId != null && !panelId.isBlank()) {
            session.boundPanelIds().remove(panelId);
        }
        // Once the last panel lets go, the session is dropped and later lookups on its handle
        // fail. The check and removal run atomically for the key and apply only to this exact
        // session.
        sessions.computeIfPresent(
            session.id(),
            (key, current) -> current == session && current.boundPanelIds().isEmpty() ? null : current
        );
    }

    @Override
    public String connectionId(PanelLocation location) {
        // Same guard as session(): locations from another provider, or without a handle, yield an
        // empty id.
        if (location == null || location.provider() != this || location.handle() == null) {
            return "";
        }
        return String.valueOf(location.handle());
    }

    @Override
    public boolean persistsLocation(PanelLocation location, EntryLocationPersistencePurpose purpose) {
        // Results exist only in memory, so no purpose persists them.
        return false;
    }

    @Override
    public boolean canReuseLocationHandle(PanelLocation location) {
        // A handle stays reusable exactly as long as its session is still in the map.
        return session(location) != null;
    }

    public PanelLocation locationForResults(
        PanelLocation searchRoot,
        String query,
        List<EntrySearchService.SearchResult> results
    ) {
        // The UUID is both the map key and the location handle, so session() later finds it again
        // via String.valueOf(handle).
        String id = UUID.randomUUID().toString();
        SearchResultsSession session = SearchResultsSession.from(id, searchRoot, displayPathFor(query), results);
        // Stored before any panel binds; only releaseLocation removes it, and only once no panel
        // ids remain bound.
        sessions.put(id, session);
        return new PanelLocation(
            this,
            id,
            session.displayPath(),
            null,
            new EntryRef(this, id, "search-results:" + id, null)
        );
    }

    private SearchResultsSession requireSession(PanelLocation location) throws IOException {
        SearchResultsSession session = session(location);
        if (session != null) {
            return session;
        }
        throw new IOException(I18n.tr("error.search_results_unavailable"));
    }

    private SearchResultsSession session(PanelLocation location) {
        // Ownership is checked by identity, so a handle from another provider is never looked up
        // here, even if its value matches a key.
        if (location == null || location.provider() != this || location.handle() == null) {
            return null;
        }
        return sessions.get(String.valueOf(location.handle()));
    }

    private static String displayPathFor(String query) {
        // Example: query "  foo " becomes "foo". A null or blank query falls back to the
        // translated search-results label before being formatted into the path text.
        String safeQuery = query == null || query.isBlank() ? I18n.tr("dialog.search_results") : query.trim();
        return I18n.tr("panel.search_results_path", safeQuery);
    }

    private record SearchResultsSession(
        String id,
        PanelLocation rootLocation,
        String displayPath,
        List<FileItem> items,
        Set<String> boundPanelIds
    ) {
        private SearchResultsSession {
            // List.copyOf makes the item list immutable and rejects null elements, which from()
            // has already filtered out.
            items = List.copyOf(items);
        }

        private static SearchResultsSession from(
            String id,
            PanelLocation rootLocation,
            String displayPath,
            List<EntrySearchService.SearchResult> results
        ) {
            List<FileItem> items = new ArrayList<>();
            if (results != null) {
                for (EntrySearchService.SearchResult result : results) {
                    // Skips null results and results whose item or entry is null, so an empty or
                    // all-null result list yields a session with no items.
                    if (result == null || result.item() == null || result.item().entry() == null) {
                        continue;
                    }
                    items.add(result.item());
                }
            }
            return new SearchResultsSession(
                Objects.requireNonNull(id, "id"),
                rootLocation,
                displayPath == null || displayPath.isBlank() ? I18n.tr("dialog.search_results") : displayPath,
                items,
                ConcurrentHashMap.newKeySet()
            );
        }
    }
}
