package com.vd.txviewer;

import java.util.function.Consumer;

/**
 * Everything a renderer gets to build one viewer: the source and its probe, settings, colours and
 * messages, and the callbacks back to the hosting dialog.
 */
public record ViewerContext(
        ViewerSource source,
        ViewerProbe probe,
        ViewerSettings settings,
        ViewerMessages messages,
        Consumer<ViewerSettings> settingsUpdater,
        ViewerPasswordPrompter passwordPrompter,
        ViewerPlaybackNavigation playbackNavigation,
        ViewerBackgroundControl backgroundControl,
        boolean imageEditMode,
        Runnable mutationCallback) {

    /** Hands settings changed inside the viewer to the host, which stores them. */
    public void persistSettings(ViewerSettings updated) {
        settingsUpdater.accept(updated);
    }

    public char[] promptForPassword(String displayName, String retryMessage) {
        return passwordPrompter.promptForPassword(displayName, retryMessage, messages);
    }

    /** Tells the host that the viewer changed the file, for example by saving an edited image. */
    public void notifyMutation() {
        mutationCallback.run();
    }
}
