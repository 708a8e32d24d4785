package com.vd.txviewer;

/** A viewer component that plays media and answers the playback shortcuts. */
public interface ViewerPlaybackControl {
    void togglePlayback();

    void pausePlayback();

    void resumePlayback();

    void increaseVolume();

    void decreaseVolume();
}
