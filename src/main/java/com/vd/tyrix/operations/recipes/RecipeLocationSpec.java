/*
 * Pairs a location kind with a free-text location. The constructor trims the location and turns
 * null into an empty string. For saved remote connections, the location may pack a connection id
 * and a remote path joined by a line break. The two accessors split that value back apart.
 */
package com.vd.tyrix.operations.recipes;

public record RecipeLocationSpec(RecipeLocationKind kind, String location) {
    private static final String SAVED_REMOTE_SEPARATOR = "\n";

    public RecipeLocationSpec {
        kind = kind == null ? RecipeLocationKind.SELECTED_ENTRIES : kind;
        location = location == null ? "" : location.trim();
    }

    public static RecipeLocationSpec selectedEntries() {
        return new RecipeLocationSpec(RecipeLocationKind.SELECTED_ENTRIES, "");
    }

    public static RecipeLocationSpec currentFolder() {
        return new RecipeLocationSpec(RecipeLocationKind.CURRENT_FOLDER, "");
    }

    public static RecipeLocationSpec otherPanelFolder() {
        return new RecipeLocationSpec(RecipeLocationKind.OTHER_PANEL_FOLDER, "");
    }

    public static RecipeLocationSpec fixed(String location) {
        return new RecipeLocationSpec(RecipeLocationKind.FIXED_LOCATION, location);
    }

    public static RecipeLocationSpec savedRemoteConnection(String connectionId) {
        return new RecipeLocationSpec(RecipeLocationKind.SAVED_REMOTE_CONNECTION, connectionId);
    }

    /**
     * If either part is blank, only the trimmed id is kept. Example: ("srv1", " /data ") stores
     * "srv1\n/data".
     */
    public static RecipeLocationSpec savedRemoteConnection(String connectionId, String remotePath) {
        String id = connectionId == null ? "" : connectionId.trim();
        String path = remotePath == null ? "" : remotePath.trim();
        if (id.isBlank() || path.isBlank()) {
            return savedRemoteConnection(id);
        }
        return new RecipeLocationSpec(RecipeLocationKind.SAVED_REMOTE_CONNECTION, id + SAVED_REMOTE_SEPARATOR + path);
    }

    public static RecipeLocationSpec tmp() {
        return new RecipeLocationSpec(RecipeLocationKind.TMP, "");
    }

    public static RecipeLocationSpec previousResult() {
        return new RecipeLocationSpec(RecipeLocationKind.PREVIOUS_RESULT, "");
    }

    /**
     * For other kinds this returns the location unchanged. Without a separator, it returns the
     * whole location.
     */
    public String savedRemoteConnectionId() {
        if (kind != RecipeLocationKind.SAVED_REMOTE_CONNECTION) {
            return location;
        }
        int separator = location.indexOf(SAVED_REMOTE_SEPARATOR);
        return separator < 0 ? location : location.substring(0, separator).trim();
    }

    /**
     * Example: "srv1\n/data" yields "/data". Other kinds, or a location with no separator, yield
     * an empty string.
     */
    public String savedRemotePath() {
        if (kind != RecipeLocationKind.SAVED_REMOTE_CONNECTION) {
            return "";
        }
        int separator = location.indexOf(SAVED_REMOTE_SEPARATOR);
        return separator < 0 ? "" : location.substring(separator + SAVED_REMOTE_SEPARATOR.length()).trim();
    }
}
