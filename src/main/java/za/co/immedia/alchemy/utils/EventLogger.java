package za.co.immedia.alchemy.utils;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * Logs the player's events; ExoPlayer's own EventLogger does the work.
 */
public class EventLogger extends com.google.android.exoplayer2.util.EventLogger {

    public EventLogger(DefaultTrackSelector trackSelector) {
        super(trackSelector);
    }
}
