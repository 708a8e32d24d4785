/*
 * Keeps an in-memory log of remote connection sessions, each keyed by a random UUID and holding
 * timestamped lines of four kinds. A caller opens a session with startSession and hands the sink
 * from sinkFor to connection code, which appends to it, then marks the end with completeSession.
 * Sessions stay in insertion order, so snapshotsOldestFirst and restore round-trip that order, and
 * latestFor walks it backwards to find the newest session matching a panel location. All map
 * access holds the instance monitor, and snapshots copy the entries so later appends do not show
 * in them.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.remote.RemoteConnectionLogSink;
import com.vd.tyrix.vfs.PanelLocation;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class RemoteSessionLogService {
    /**
     * Insertion order is the age order that latestFor and snapshotsOldestFirst rely on; fresh UUID
     * keys always land at the end.
     */
    private final Map<String, SessionBuffer> sessions = new LinkedHashMap<>();

    public synchronized String startSession(String providerId, String endpoint) {
        String sessionId = UUID.randomUUID().toString();
        // The provider id is stored normalized so latestFor can compare with plain equals: " SFTP"
        // is kept as "sftp", and null or blank as "app".
        sessions.put(sessionId, new SessionBuffer(sessionId, normalizeProviderId(providerId), endpoint));
        return sessionId;
    }

    public synchronized boolean hasSession(String sessionId) {
        return sessionId != null && sessions.containsKey(sessionId);
    }

    public synchronized SessionSnapshot snapshot(String sessionId) {
        SessionBuffer session = sessions.get(sessionId);
        return session == null ? null : session.snapshot();
    }

    /**
     * A session counts only if its provider id and its endpoint's account (scheme, host, port with
     * default filled in, user name) equal the location's. Among those, the newest with a related
     * path wins, else the newest overall. A display path that is not a URI with a host gives no
     * account, so nothing matches and the result is null.
     */
    public synchronized SessionSnapshot latestFor(PanelLocation location) {
        if (location == null || location.displayPath() == null || location.displayPath().isBlank()) {
            return null;
        }
        String providerId = normalizeProviderId(location.providerId());
        URI currentUri = parseUri(location.displayPath());
        SessionBuffer fallback = null;
        List<SessionBuffer> buffers = new ArrayList<>(sessions.values());
        // Newest first: prefer a session on a related path, otherwise the newest one for the same account.
        for (int index = buffers.size() - 1; index >= 0; index--) {
            SessionBuffer session = buffers.get(index);
            if (!providerId.equals(session.providerId)) {
                continue;
            }
            URI sessionUri = parseUri(session.endpoint);
            if (!sameRemoteAccount(currentUri, sessionUri)) {
                continue;
            }
            if (pathsRelated(currentUri, sessionUri)) {
                return session.snapshot();
            }
            // In this reverse walk the first hit is the newest same-account session.
            if (fallback == null) {
                fallback = session;
            }
        }
        return fallback == null ? null : fallback.snapshot();
    }

    /**
     * Unknown ids are ignored, and a second call moves the time to now; a null completedAt in a
     * snapshot means never completed.
     */
    public synchronized void completeSession(String sessionId) {
        SessionBuffer session = sessions.get(sessionId);
        if (session != null) {
            session.completedAt = Instant.now();
        }
    }

    public synchronized List<SessionSnapshot> snapshotsOldestFirst() {
        return sessions.values().stream()
            .map(SessionBuffer::snapshot)
            .toList();
    }

    /**
     * Replaces every session, even for a null or empty list. If two snapshots share an id, the
     * later one's data wins but keeps the first one's position.
     */
    public synchronized void restore(List<SessionSnapshot> restoredSnapshots) {
        sessions.clear();
        if (restoredSnapshots == null || restoredSnapshots.isEmpty()) {
            return;
        }
        for (SessionSnapshot snapshot : restoredSnapshots) {
            if (snapshot == null || snapshot.id() == null || snapshot.id().isBlank()) {
                continue;
            }
            sessions.put(snapshot.id(), SessionBuffer.fromSnapshot(snapshot));
        }
    }

    public synchronized void clear() {
        sessions.clear();
    }

    /**
     * The sink captures only the id and looks the session up on each call, so once clear or
     * restore removes that id its messages are silently dropped.
     */
    public RemoteConnectionLogSink sinkFor(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return RemoteConnectionLogSink.NONE;
        }
        return new RemoteConnectionLogSink() {
            @Override
            public void info(String message) {
                append(sessionId, EntryKind.INFO, message);
            }

            @Override
            public void command(String message) {
                append(sessionId, EntryKind.COMMAND, message);
            }

            @Override
            public void reply(String message) {
                append(sessionId, EntryKind.REPLY, message);
            }

            @Override
            public void error(String message) {
                append(sessionId, EntryKind.ERROR, message);
            }
        };
    }

    /**
     * Each non-blank trimmed line becomes its own entry with its own timestamp; e.g. "220
     * ready\r\n\r\n  331 pass" adds two entries, "220 ready" and "331 pass".
     */
    private synchronized void append(String sessionId, EntryKind kind, String text) {
        SessionBuffer session = sessions.get(sessionId);
        if (session == null || text == null || text.isBlank()) {
            return;
        }
        for (String line : text.split("\\R")) {
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.isBlank()) {
                continue;
            }
            session.entries.add(new SessionEntry(Instant.now(), kind, trimmed));
        }
    }

    private static String normalizeProviderId(String providerId) {
        return providerId == null || providerId.isBlank() ? "app" : providerId.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Text that makes URI.create throw IllegalArgumentException is treated like missing text.
     */
    private static URI parseUri(String text) {
        try {
            return text == null || text.isBlank() ? null : URI.create(text);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Unparseable or host-less URIs both give a null identity; the null check keeps two of them
     * from counting as the same account.
     */
    private static boolean sameRemoteAccount(URI left, URI right) {
        RemoteAccountIdentity leftIdentity = remoteAccountIdentity(left);
        RemoteAccountIdentity rightIdentity = remoteAccountIdentity(right);
        return leftIdentity != null && leftIdentity.equals(rightIdentity);
    }

    /**
     * The trailing slash from normalizePath makes this a whole-segment ancestor test: /home/u and
     * /home/u/docs are related, /home/u and /home/us are not. An empty path becomes the root,
     * which relates to every path.
     */
    private static boolean pathsRelated(URI currentUri, URI sessionUri) {
        if (currentUri == null || sessionUri == null) {
            return false;
        }
        String currentPath = normalizePath(currentUri.getPath());
        String sessionPath = normalizePath(sessionUri.getPath());
        return currentPath.startsWith(sessionPath) || sessionPath.startsWith(currentPath);
    }

    private static String normalizePath(String path) {
        if (path == null || path.isBlank()) {
            return "/";
        }
        String normalized = path.startsWith("/") ? path : "/" + path;
        return normalized.endsWith("/") ? normalized : normalized + "/";
    }

    private static RemoteAccountIdentity remoteAccountIdentity(URI uri) {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null || uri.getHost().isBlank()) {
            return null;
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String userInfo = normalizeUserInfo(uri.getUserInfo());
        return new RemoteAccountIdentity(scheme, host, effectivePort(scheme, uri.getPort()), userInfo);
    }

    /**
     * An absent port (getPort gives -1) becomes the scheme's standard one, so an ftp URI without a
     * port and one with port 21 give the same identity; other schemes keep -1.
     */
    private static int effectivePort(String scheme, int port) {
        if (port >= 0) {
            return port;
        }
        return switch (scheme) {
            case "ftp" -> 21;
            case "ssh", "sftp" -> 22;
            default -> -1;
        };
    }

    // Keeps only the user name, dropping any password part of the user info.
    private static String normalizeUserInfo(String userInfo) {
        if (userInfo == null || userInfo.isBlank()) {
            return "";
        }
        int separator = userInfo.indexOf(':');
        return separator >= 0 ? userInfo.substring(0, separator) : userInfo;
    }

    public enum EntryKind {
        INFO("·"),
        COMMAND("->"),
        REPLY("<-"),
        ERROR("!!");

        private final String prefix;

        EntryKind(String prefix) {
            this.prefix = prefix;
        }

        public String prefix() {
            return prefix;
        }
    }

    public record SessionEntry(
        Instant timestamp,
        EntryKind kind,
        String text
    ) {
    }

    public record SessionSnapshot(
        String id,
        String providerId,
        String endpoint,
        Instant startedAt,
        Instant completedAt,
        List<SessionEntry> entries
    ) {
    }

    /**
     * Mutable per-session state, used only under the service's monitor.
     */
    private static final class SessionBuffer {
        private final String id;
        private final String providerId;
        private final String endpoint;
        private final Instant startedAt;
        private final List<SessionEntry> entries = new ArrayList<>();
        private Instant completedAt;

        private SessionBuffer(String id, String providerId, String endpoint) {
            this(id, providerId, endpoint, Instant.now(), null, List.of());
        }

        private SessionBuffer(
            String id,
            String providerId,
            String endpoint,
            Instant startedAt,
            Instant completedAt,
            List<SessionEntry> entries
        ) {
            this.id = id;
            this.providerId = providerId;
            // A restored snapshot with a null endpoint or start time gets an empty endpoint or the
            // current time.
            this.endpoint = endpoint == null ? "" : endpoint;
            this.startedAt = startedAt == null ? Instant.now() : startedAt;
            this.completedAt = completedAt;
            if (entries != null && !entries.isEmpty()) {
                this.entries.addAll(entries);
            }
        }

        private static SessionBuffer fromSnapshot(SessionSnapshot snapshot) {
            return new SessionBuffer(
                snapshot.id(),
                snapshot.providerId(),
                snapshot.endpoint(),
                snapshot.startedAt(),
                snapshot.completedAt(),
                snapshot.entries()
            );
        }

        private SessionSnapshot snapshot() {
            return new SessionSnapshot(id, providerId, endpoint, startedAt, completedAt, List.copyOf(entries));
        }
    }

    private record RemoteAccountIdentity(
        String scheme,
        String host,
        int port,
        String username
    ) {
        /**
         * Null parts become empty strings so record equality compares plain values.
         */
        private RemoteAccountIdentity {
            scheme = scheme == null ? "" : scheme;
            host = host == null ? "" : host;
            username = Objects.requireNonNullElse(username, "");
        }
    }
}
