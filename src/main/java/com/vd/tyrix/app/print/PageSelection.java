/*
 * Records which pages to print and maps each 0-based output page index to a source page index,
 * with -1 meaning there is no such page. Display methods convert to 1-based numbers.
 */
package com.vd.tyrix.app.print;

/**
 * Pages chosen for a print operation.
 */
record PageSelection(Mode mode, int fromPageIndex, int toPageIndex) {
    static PageSelection all() {
        // MAX_VALUE marks an open upper bound, which displayToPage reports as -1.
        return new PageSelection(Mode.ALL, 0, Integer.MAX_VALUE);
    }

    static PageSelection current(int pageIndex) {
        int safePage = Math.max(0, pageIndex);
        return new PageSelection(Mode.CURRENT, safePage, safePage);
    }

    static PageSelection range(int fromPageIndex, int toPageIndex) {
        int safeFrom = Math.max(0, fromPageIndex);
        // A reversed range collapses to one page: range(3, 1) gives 3..3.
        int safeTo = Math.max(safeFrom, toPageIndex);
        return new PageSelection(Mode.RANGE, safeFrom, safeTo);
    }

    boolean allPages() {
        return mode == Mode.ALL;
    }

    /**
     * A negative knownPageCount means the count is unknown, so ALL never stops on its own.
     */
    int sourcePageIndex(int outputPageIndex, int knownPageCount) {
        if (outputPageIndex < 0) {
            return -1;
        }
        return switch (mode) {
            case ALL -> knownPageCount >= 0 && outputPageIndex >= knownPageCount
                    ? -1
                    : outputPageIndex;
            // CURRENT yields a single output page: index 0 maps to the chosen page, and anything
            // later gives -1.
            case CURRENT -> outputPageIndex == 0 ? fromPageIndex : -1;
            case RANGE -> {
                // Example: for range 2..4, output 0 maps to 2 and output 2 to 4; output 3 would be
                // 5, which exceeds 4, so it gives -1.
                int pageIndex = fromPageIndex + outputPageIndex;
                yield pageIndex <= toPageIndex ? pageIndex : -1;
            }
        };
    }

    int displayFromPage() {
        return fromPageIndex + 1;
    }

    int displayToPage() {
        return toPageIndex == Integer.MAX_VALUE ? -1 : toPageIndex + 1;
    }

    enum Mode {
        ALL,
        CURRENT,
        RANGE
    }
}
