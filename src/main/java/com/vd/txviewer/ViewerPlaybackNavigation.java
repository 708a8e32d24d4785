package com.vd.txviewer;

/** Lets a player move on to the next item of the viewer's list when a track ends. */
@FunctionalInterface
public interface ViewerPlaybackNavigation {
    /** Used when the viewer has no list to move through: there is never a next item. */
    ViewerPlaybackNavigation NONE = wrapToFirst -> false;

    /**
     * Returns true when a next item is being opened; wrapToFirst allows going from the last item
     * back to the first.
     */
    boolean advanceToNext(boolean wrapToFirst);
}
