/*
 * Records which optional columns a file panel shows, with one flag each for extension, size,
 * modified time, attributes and Git status. The record is immutable, so each with method returns a
 * new copy that differs only in its one flag.
 */
package com.vd.tyrix.settings.model;

public record FilePanelColumnSettings(
        boolean extension,
        boolean size,
        boolean modified,
        boolean attributes,
        boolean git
) {
    /**
     * Every column is shown by default.
     */
    public static FilePanelColumnSettings defaults() {
        return new FilePanelColumnSettings(true, true, true, true, true);
    }

    public FilePanelColumnSettings withExtension(boolean value) {
        return new FilePanelColumnSettings(value, size, modified, attributes, git);
    }

    public FilePanelColumnSettings withSize(boolean value) {
        return new FilePanelColumnSettings(extension, value, modified, attributes, git);
    }

    public FilePanelColumnSettings withModified(boolean value) {
        return new FilePanelColumnSettings(extension, size, value, attributes, git);
    }

    public FilePanelColumnSettings withAttributes(boolean value) {
        return new FilePanelColumnSettings(extension, size, modified, value, git);
    }

    public FilePanelColumnSettings withGit(boolean value) {
        return new FilePanelColumnSettings(extension, size, modified, attributes, value);
    }
}
