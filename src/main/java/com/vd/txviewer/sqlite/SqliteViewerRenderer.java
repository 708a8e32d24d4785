/*
 * Claims SQLite files by their 16-byte header or by a sqlite, sqlite3 or db extension, then builds
 * a TxSqliteViewerPane from a bounded database preview. When the source resolves to a regular
 * local file, the loader opens that path directly; otherwise the whole source is copied into
 * memory up to maxBytes and deserialized. A declared size above the cap is rejected before either
 * path, and SQL failures become IOExceptions prefixed with the localized open_failed text.
 */
package com.vd.txviewer.sqlite;

import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSource;
import com.vd.txviewer.ViewerSourceKind;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.swing.JComponent;

/** SQLite viewer with bounded object browsing and read-only row previews. */
public final class SqliteViewerRenderer implements ViewerRenderer {
    /**
     * 512 MiB, that is 536,870,912 bytes; it is checked against the declared size and counted
     * against the in-memory copy while reading.
     */
    static final long DEFAULT_MAX_BYTES = 512L * 1024 * 1024;
    /**
     * Used both as the loader's per-object row cap and as a value passed to the pane.
     */
    static final int DEFAULT_MAX_ROWS = 200;

    private final long maxBytes;
    private final int maxRows;

    public SqliteViewerRenderer() {
        this(DEFAULT_MAX_BYTES, DEFAULT_MAX_ROWS);
    }

    SqliteViewerRenderer(long maxBytes, int maxRows) {
        if (maxBytes <= 0L) {
            throw new IllegalArgumentException("maxBytes must be positive");
        }
        if (maxRows <= 0) {
            throw new IllegalArgumentException("maxRows must be positive");
        }
        this.maxBytes = maxBytes;
        this.maxRows = maxRows;
    }

    @Override
    public String id() {
        return "sqlite";
    }

    @Override
    public String displayName() {
        return "SQLite";
    }

    @Override
    public int priority() {
        return 86;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        // Sources that look like images are declined before the header check, even if their sample
        // would otherwise match.
        if (probe == null || probe.sourceKind() != ViewerSourceKind.FILE || probe.likelyImage()) {
            return false;
        }
        // A header match claims the file whatever its name; without one, the extension alone must
        // be sqlite, sqlite3 or db.
        if (hasSqliteHeader(probe.sample())) {
            return true;
        }
        String extension = probe.extension().toLowerCase(Locale.ROOT);
        return extension.equals("sqlite")
                || extension.equals("sqlite3")
                || extension.equals("db");
    }

    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        if (context.source().size().isPresent()
                && context.source().size().getAsLong() > maxBytes) {
            throw new IOException(context.messages().text("txviewer.sqlite.too_large"));
        }
        Optional<Path> localSourcePath = localSourcePath(context.source());
        try {
            // A present local path avoids copying the database into memory; readBounded runs only
            // in the other branch.
            SqliteDatabasePreview preview = localSourcePath.isPresent()
                    ? SqliteDatabasePreviewLoader.load(localSourcePath.orElseThrow(), maxRows)
                    : SqliteDatabasePreviewLoader.load(readBounded(context), maxRows);
            return new TxSqliteViewerPane(preview, context.settings(), context.messages(), maxRows);
        } catch (SQLException exception) {
            throw new IOException(context.messages().text("txviewer.sqlite.open_failed")
                    + " " + safeMessage(exception), exception);
        }
    }

    private byte[] readBounded(ViewerContext context) throws IOException {
        try (InputStream source = context.source().openInput();
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            long copied = 0L;
            int read;
            while ((read = source.read(buffer)) >= 0) {
                // Uses the same running-count cap as the up-front check, so sources without a
                // declared size still stop once the copy passes maxBytes, and what was read is
                // discarded.
                copied += read;
                if (copied > maxBytes) {
                    throw new IOException(context.messages().text("txviewer.sqlite.too_large"));
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static boolean hasSqliteHeader(byte[] sample) {
        // The ASCII text SQLite format 3 followed by a NUL byte, 16 bytes in all, must match the
        // sample's first 16 bytes exactly.
        byte[] header = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
        if (sample == null || sample.length < header.length) {
            return false;
        }
        for (int index = 0; index < header.length; index++) {
            if (sample[index] != header[index]) {
                return false;
            }
        }
        return true;
    }

    private static Optional<Path> localSourcePath(ViewerSource source) {
        if (source == null) {
            return Optional.empty();
        }
        Map<String, String> metadata = source.metadata();
        // A localPath metadata entry is tried first; displayPath is used only when that entry is
        // missing or does not name a regular file.
        Optional<Path> metadataPath = readableFilePath(metadata == null ? null : metadata.get("localPath"));
        if (metadataPath.isPresent()) {
            return metadataPath;
        }
        return readableFilePath(source.displayPath());
    }

    private static Optional<Path> readableFilePath(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            Path path = Path.of(value);
            // A relative value starting with users/ in any letter case is resolved under /Users,
            // so users/me/a.db becomes /Users/me/a.db.
            if (!path.isAbsolute() && value.regionMatches(true, 0, "users/", 0, "users/".length())) {
                path = Path.of("/Users").resolve(value.substring("users/".length()));
            }
            // Only an existing regular file counts. Directories, missing paths, and paths that
            // cannot be parsed or checked all yield empty, which sends the caller to the in-memory
            // branch.
            return Files.isRegularFile(path) ? Optional.of(path) : Optional.empty();
        } catch (InvalidPathException | SecurityException ignored) {
            return Optional.empty();
        }
    }

    private static String safeMessage(Throwable throwable) {
        // A blank message becomes empty, which leaves the open_failed text followed by a single
        // space.
        return throwable == null || throwable.getMessage() == null || throwable.getMessage().isBlank()
                ? ""
                : throwable.getMessage();
    }
}
