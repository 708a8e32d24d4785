package com.vd.txviewer.sqlite;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteConnection;

/** Bounded read-only SQLite database inspection. */
final class SqliteDatabasePreviewLoader {
    private SqliteDatabasePreviewLoader() {
    }

    static SqliteDatabasePreview load(Path databasePath, int maxRows) throws SQLException {
        if (maxRows <= 0) {
            throw new IllegalArgumentException("maxRows must be positive");
        }
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        // The absolute path goes into the JDBC URL, so the connection does not depend on the
        // working directory.
        try (Connection connection = config.createConnection("jdbc:sqlite:" + databasePath.toAbsolutePath())) {
            return load(connection, maxRows);
        }
    }

    static SqliteDatabasePreview load(byte[] databaseBytes, int maxRows) throws SQLException {
        if (maxRows <= 0) {
            throw new IllegalArgumentException("maxRows must be positive");
        }
        SQLiteConfig config = new SQLiteConfig();
        try (Connection connection = config.createConnection("jdbc:sqlite::memory:")) {
            if (!(connection instanceof SQLiteConnection sqliteConnection)) {
                throw new SQLException("SQLite in-memory deserialization is unavailable.");
            }
            // A null byte array is replaced by an empty one before being loaded into the main
            // schema.
            sqliteConnection.deserialize("main", databaseBytes == null ? new byte[0] : databaseBytes);
            return load(connection, maxRows);
        }
    }

    private static SqliteDatabasePreview load(
            Connection connection,
            int maxRows) throws SQLException {
        configureReadOnly(connection);
        List<SqliteObject> objects = loadSchemaObjects(connection);
        // Tables and views are re-sorted case-insensitively by type and then by name, so tables
        // come before views; the full object list keeps the query's order.
        List<SqliteObject> dataObjects = objects.stream()
                .filter(SqliteObject::dataObject)
                .sorted(Comparator
                        .comparing(SqliteObject::type, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(SqliteObject::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
        // Each data object gets exactly one entry, preview or error, under the same key that
        // previewFor uses.
        Map<String, SqliteTablePreview> previews = SqliteDatabasePreview.previewMap();
        for (SqliteObject object : dataObjects) {
            previews.put(
                    SqliteDatabasePreview.key(object),
                    previewObjectSafely(connection, objects, object, maxRows));
        }
        return new SqliteDatabasePreview(objects, dataObjects, previews);
    }

    private static void configureReadOnly(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // query_only rejects writes on this connection, busy_timeout waits up to 1000 ms for a
            // lock instead of failing at once, and temp_store keeps temporary structures in
            // memory.
            statement.execute("PRAGMA query_only = ON");
            statement.execute("PRAGMA busy_timeout = 1000");
            statement.execute("PRAGMA temp_store = MEMORY");
        }
    }

    private static List<SqliteObject> loadSchemaObjects(Connection connection) throws SQLException {
        // The CASE orders types as table, view, index, trigger. Within a type, lower(name) sorts
        // case-insensitively and name breaks ties, so Alpha, beta and alpha come out as Alpha,
        // alpha, beta.
        String sql = """
                SELECT type, name, tbl_name, sql
                FROM sqlite_schema
                WHERE type IN ('table', 'view', 'index', 'trigger')
                ORDER BY
                  CASE type WHEN 'table' THEN 0 WHEN 'view' THEN 1 WHEN 'index' THEN 2 WHEN 'trigger' THEN 3 ELSE 4 END,
                  lower(name), name
                """;
        List<SqliteObject> objects = new ArrayList<>();
        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                objects.add(new SqliteObject(
                        resultSet.getString("type"),
                        resultSet.getString("name"),
                        resultSet.getString("tbl_name"),
                        resultSet.getString("sql")));
            }
        }
        return objects;
    }

    private static SqliteTablePreview previewObject(
            Connection connection,
            List<SqliteObject> schemaObjects,
            SqliteObject object,
            int maxRows) throws SQLException {
        // Column names come from a zero-row query first, so the blob-masking projection can refer
        // to each column by name.
        List<String> columns = columnNames(connection, object.name());
        // Requesting maxRows + 1 rows lets the loop detect that more exist without counting the
        // table: with maxRows 200, a 201st row sets truncated and is not stored.
        String sql = previewSql(object, columns, maxRows + 1);
        List<List<Object>> rows = new ArrayList<>();
        boolean truncated = false;
        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData metadata = resultSet.getMetaData();
            List<String> effectiveColumns = effectiveColumns(columns, metadata);
            while (resultSet.next()) {
                if (rows.size() >= maxRows) {
                    truncated = true;
                    break;
                }
                List<Object> row = new ArrayList<>();
                // Values are read by position, one per effective column, as whatever Java object
                // the driver returns for that cell.
                for (int index = 1; index <= effectiveColumns.size(); index++) {
                    row.add(resultSet.getObject(index));
                }
                rows.add(row);
            }
            return new SqliteTablePreview(
                    object,
                    effectiveColumns,
                    rows,
                    schemaFor(schemaObjects, object),
                    truncated,
                    "");
        }
    }

    private static SqliteTablePreview previewObjectSafely(
            Connection connection,
            List<SqliteObject> schemaObjects,
            SqliteObject object,
            int maxRows) {
        try {
            return previewObject(connection, schemaObjects, object, maxRows);
        } catch (SQLException ex) {
            // On SQL failure the preview still carries the object and its schema text, with empty
            // columns and rows and the error message, which makes failed() true.
            return new SqliteTablePreview(
                    object,
                    List.of(),
                    List.of(),
                    schemaFor(schemaObjects, object),
                    false,
                    safeMessage(ex));
        }
    }

    private static List<String> columnNames(Connection connection, String objectName) throws SQLException {
        // LIMIT 0 returns no rows but still exposes the column labels through the result metadata.
        String sql = "SELECT * FROM " + quoteIdentifier(objectName) + " LIMIT 0";
        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData metadata = resultSet.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int index = 1; index <= metadata.getColumnCount(); index++) {
                String name = metadata.getColumnLabel(index);
                // A blank or missing label is replaced by column plus its 1-based index, for
                // example column3.
                columns.add(name == null || name.isBlank() ? "column" + index : name);
            }
            return columns;
        }
    }

    private static List<String> effectiveColumns(List<String> columns, ResultSetMetaData metadata)
            throws SQLException {
        // The earlier column list is used when it is non-empty; only an empty one falls back to
        // the preview query's own metadata.
        if (columns != null && !columns.isEmpty()) {
            return columns;
        }
        List<String> effective = new ArrayList<>();
        for (int index = 1; index <= metadata.getColumnCount(); index++) {
            String name = metadata.getColumnLabel(index);
            effective.add(name == null || name.isBlank() ? "column" + index : name);
        }
        return effective;
    }

    private static String previewSql(SqliteObject object, List<String> columns, int limit) {
        String projection;
        // Views and tables without known columns are selected with *, so their blob values come
        // through unchanged; tables with columns get a per-column CASE.
        if (!object.type().equalsIgnoreCase("table") || columns == null || columns.isEmpty()) {
            projection = "*";
        } else {
            // For a column x, each entry reads CASE WHEN typeof("x") = 'blob' THEN printf('<binary
            // %d bytes>', length("x")) ELSE "x" END AS "x". A 16-byte blob therefore shows as
            // <binary 16 bytes>, and the column keeps its name.
            projection = columns.stream()
                    .map(column -> "CASE WHEN typeof(" + quoteIdentifier(column)
                            + ") = 'blob' THEN printf('<binary %d bytes>', length("
                            + quoteIdentifier(column) + ")) ELSE " + quoteIdentifier(column)
                            + " END AS " + quoteIdentifier(column))
                    .collect(Collectors.joining(", "));
        }
        return "SELECT " + projection + " FROM " + quoteIdentifier(object.name()) + " LIMIT " + limit;
    }

    private static String schemaFor(List<SqliteObject> schemaObjects, SqliteObject object) {
        // Collects every schema entry whose name or tbl_name equals the object's name, such as the
        // table itself and its indexes and triggers, and joins them with a blank line; the
        // comparison is case-sensitive.
        return schemaObjects.stream()
                .filter(candidate -> candidate.name().equals(object.name())
                        || candidate.tableName().equals(object.name()))
                .map(SqliteDatabasePreviewLoader::schemaLine)
                .filter(line -> !line.isBlank())
                .collect(Collectors.joining(System.lineSeparator() + System.lineSeparator()));
    }

    private static String schemaLine(SqliteObject object) {
        // Entries without stored SQL get a placeholder such as -- index name, so they still appear
        // in the schema text.
        if (!object.sql().isBlank()) {
            return object.sql();
        }
        return "-- " + object.type() + " " + object.name();
    }

    static String quoteIdentifier(String identifier) {
        // Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b".
        String safeIdentifier = identifier == null ? "" : identifier;
        return "\"" + safeIdentifier.replace("\"", "\"\"") + "\"";
    }

    private static String safeMessage(Throwable throwable) {
        // The fixed fallback text matters because an empty error string would make the preview's
        // failed() report false.
        return throwable == null || throwable.getMessage() == null || throwable.getMessage().isBlank()
                ? "SQLite error"
                : throwable.getMessage();
    }
}
