/*
 * Immutable bundle of a database's schema objects, the table and view subset chosen for
 * previewing, and their previews keyed by type plus name. The loader fills a map from previewMap
 * using key, and previewFor looks entries up with the same key, so the two must stay in step.
 */
package com.vd.txviewer.sqlite;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

record SqliteDatabasePreview(
        List<SqliteObject> schemaObjects,
        List<SqliteObject> dataObjects,
        Map<String, SqliteTablePreview> previews) {
    SqliteDatabasePreview {
        schemaObjects = schemaObjects == null ? List.of() : List.copyOf(schemaObjects);
        dataObjects = dataObjects == null ? List.of() : List.copyOf(dataObjects);
        previews = previews == null ? Map.of() : Map.copyOf(previews);
    }

    SqliteTablePreview previewFor(SqliteObject object) {
        if (object == null) {
            return null;
        }
        return previews.get(key(object));
    }

    static Map<String, SqliteTablePreview> previewMap() {
        return new LinkedHashMap<>();
    }

    static String key(SqliteObject object) {
        // Only the type is lower-cased and names stay case-sensitive, so a TABLE named Foo gets
        // the key table:Foo.
        return object.type().toLowerCase(Locale.ROOT) + ":" + object.name();
    }
}
