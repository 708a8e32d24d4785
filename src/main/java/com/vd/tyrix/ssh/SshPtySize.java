/*
 * Terminal size for a PTY in character cells and pixels. Columns and rows must be at least 1 and
 * pixel sizes at least 0, with 0 pixels used when unspecified.
 */
package com.vd.tyrix.ssh;

public record SshPtySize(int columns, int rows, int widthPixels, int heightPixels) {

    public static final int DEFAULT_COLUMNS = 80;

    public static final int DEFAULT_ROWS = 24;

    public static final SshPtySize DEFAULT = new SshPtySize(DEFAULT_COLUMNS, DEFAULT_ROWS, 0, 0);

    public SshPtySize {
        if (columns < 1) {
            throw new IllegalArgumentException("PTY columns must be positive.");
        }
        if (rows < 1) {
            throw new IllegalArgumentException("PTY rows must be positive.");
        }
        if (widthPixels < 0) {
            throw new IllegalArgumentException("PTY width in pixels cannot be negative.");
        }
        if (heightPixels < 0) {
            throw new IllegalArgumentException("PTY height in pixels cannot be negative.");
        }
    }

    /**
     * Builds a cell-only size; new SshPtySize(120, 40) gets 0 by 0 pixels.
     */
    public SshPtySize(int columns, int rows) {
        this(columns, rows, 0, 0);
    }
}
