/*
 * Null-free form of one sqlite_schema row. dataObject marks tables and views, the only kinds the
 * loader previews, and toString gives text such as users (table).
 */
package com.vd.txviewer.sqlite;

record SqliteObject(String type, String name, String tableName, String sql) {
    SqliteObject {
        type = type == null ? "" : type;
        name = name == null ? "" : name;
        tableName = tableName == null ? "" : tableName;
        sql = sql == null ? "" : sql;
    }

    boolean dataObject() {
        return type.equalsIgnoreCase("table") || type.equalsIgnoreCase("view");
    }

    @Override
    public String toString() {
        return type.isBlank() ? name : name + " (" + type + ")";
    }
}
