package com.vd.txviewer;

/** Lets a player be sent to the background and report whether it is playing. */
public interface ViewerBackgroundControl {
    /** Used when the viewer cannot play in the background: not available, and nothing to report to. */
    ViewerBackgroundControl NONE = new ViewerBackgroundControl() {
        @Override
        public boolean available() {
            return false;
        }

        @Override
        public void sendToBackground() {
            // Nothing hosts background playback.
        }

        @Override
        public void updatePlaybackActive(boolean active) {
            // Nobody listens for the playback state.
        }
    };

    boolean available();

    void sendToBackground();

    void updatePlaybackActive(boolean active);
}
