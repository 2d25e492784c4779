package za.co.immedia.alchemy.rewind.listeners;

import za.co.immedia.alchemy.rewind.model.RewindPlaybackState;

/**
 * Callbacks from RewindMediaPlayerJ. Java, so that the Java service's boxed
 * playbackProgress(Long, Long) and the Kotlin overrides both implement it.
 */
public interface RewindPlayerStateListener {
    void onStartPlayback();

    /** Position and duration of the item playing, in ms. */
    void playbackProgress(Long progress, Long playbackDuration);

    void onStopPlayback();

    void onResumePlayback();

    void onPausePlayback();

    void onPlaybackError();

    boolean checkForStreamData(RewindPlaybackState.StreamType streamType);
}
