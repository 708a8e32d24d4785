package com.vd.tyrix.ui.state;

import com.vd.tyrix.vfs.EntryRef;

/**
 * Where the cursor goes once the next listing of a panel arrives: onto the given entry, or, without
 * an entry, onto the parent entry at the top. A cursor-only request leaves the entry unselected.
 */
public record PendingNavigation(EntryRef entry, boolean cursorOnly) {

    static PendingNavigation parentEntry() {
        return new PendingNavigation(null, true);
    }

    public boolean positionsCursorOnParentEntry() {
        return entry == null;
    }
}
