/*
 * A process-wide singleton that owns one ExoPlayer and the RewindPlaybackState it plays. Callers
 * must run getInstance, then initExoPlayer, then play. Pause, resume and stop all use the state
 * that play stored, and stop nulls the player, so initExoPlayer must run again before the next
 * play. Player callbacks drive a started flag that gates pause and resume events, and they start
 * and stop a progress loop on the main thread.
 */
package za.co.immedia.alchemy.rewind;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import za.co.immedia.alchemy.App;
import za.co.immedia.alchemy.rewind.listeners.RewindPlayerStateListener;
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState;

/**
 * The app's one audio player, over ExoPlayer. Listeners hear the player's own state changes:
 * start (first time playing after play), pause, resume, stop (stop() or the end), errors, and the
 * progress once a second while playing. Fragment listeners are held weakly.
 */
public class RewindMediaPlayerJ implements Player.Listener {

    private static RewindMediaPlayerJ instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each listener to its tag. Weak keys let a fragment's listener be dropped once nothing
     * else holds it, and because the tag is the value, one listener keeps only its latest tag.
     */
    private final Map<RewindPlayerStateListener, String> listeners = new WeakHashMap<>();
    /**
     * Held strongly and kept outside the map, so replace never drops it; listeners() adds it last.
     */
    private RewindPlayerStateListener serviceListener;
    private ExoPlayer exoPlayer;
    private RewindPlaybackState playbackState;
    /**
     * Stays false from play until the first onIsPlayingChanged(true), so the playWhenReady change
     * that play itself makes is not reported as a resume.
     */
    private boolean started;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer == null) {
                return;
            }
            for (RewindPlayerStateListener listener : listeners()) {
                listener.playbackProgress(exoPlayer.getCurrentPosition(), exoPlayer.getDuration());
            }
            // Reposts itself every 1000 ms; the loop ends when the player is nulled or when
            // onIsPlayingChanged or stop removes the callback.
            handler.postDelayed(this, 1000);
        }
    };

    public static synchronized RewindMediaPlayerJ getInstance() {
        if (instance == null) {
            instance = new RewindMediaPlayerJ();
        }
        return instance;
    }

    public void setPlayerStateListenerService(RewindPlayerStateListener listener) {
        serviceListener = listener;
    }

    /** replace drops the listeners added before under the same tag. */
    public void addPodcastPlayerStateListener(RewindPlayerStateListener listener, String tag, boolean replace) {
        if (replace) {
            // Removing through the values view drops every entry with that tag; for example, two
            // listeners both tagged "list" are both removed.
            listeners.values().removeIf(tag::equals);
        }
        listeners.put(listener, tag);
    }

    public void initExoPlayer(Context context) {
        if (exoPlayer == null) {
            exoPlayer = new ExoPlayer.Builder(context).build();
            exoPlayer.addListener(this);
        }
    }

    public void play(RewindPlaybackState state) {
        playbackState = state;
        started = false;
        state.setStreamState(RewindPlaybackState.State.PLAYING);
        // Throws NullPointerException unless initExoPlayer ran after the last stop.
        exoPlayer.setMediaSource(buildMediaSource(Uri.parse(state.getLiveStreamURL()), state.getStreamType()));
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
    }

    /** Keeps the position, so that the service's play action resumes. */
    public void pause() {
        if (exoPlayer != null) {
            // Needs a prior play, since playbackState is set only there.
            playbackState.setPlaybackPosition(exoPlayer.getCurrentPosition());
            playbackState.setStreamState(RewindPlaybackState.State.PAUSED);
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public void resume() {
        if (exoPlayer != null) {
            playbackState.setStreamState(RewindPlaybackState.State.PLAYING);
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /** Releases the player; initExoPlayer builds the next one. */
    public void stop() {
        if (exoPlayer == null) {
            return;
        }
        // Removed first so that no queued progress tick runs against the released player.
        handler.removeCallbacks(progress);
        exoPlayer.release();
        exoPlayer = null;
        playbackState.setStreamState(RewindPlaybackState.State.STOPPED);
        for (RewindPlayerStateListener listener : listeners()) {
            listener.onStopPlayback();
        }
    }

    /** Every stream type goes through ExoPlayer's default factory over the app's data sources. */
    public MediaSource buildMediaSource(Uri uri, RewindPlaybackState.StreamType streamType) {
        return new DefaultMediaSourceFactory(App.getInstance().buildDataSourceFactory())
                .createMediaSource(MediaItem.fromUri(uri));
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Cleared on every change so that at most one progress loop runs, however often playback
        // toggles.
        handler.removeCallbacks(progress);
        if (isPlaying) {
            handler.post(progress);
            if (!started) {
                started = true;
                for (RewindPlayerStateListener listener : listeners()) {
                    listener.onStartPlayback();
                }
            }
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // playWhenReady changes before the first start are ignored, so a pause before playback
        // begins sends no onPausePlayback.
        if (!started) {
            return;
        }
        for (RewindPlayerStateListener listener : listeners()) {
            if (playWhenReady) {
                listener.onResumePlayback();
            } else {
                listener.onPausePlayback();
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) {
            // Reaching the end goes through stop(), so listeners hear onStopPlayback and the
            // player is released.
            stop();
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        for (RewindPlayerStateListener listener : listeners()) {
            listener.onPlaybackError();
        }
    }

    private List<RewindPlayerStateListener> listeners() {
        // Works on a copy, so a callback may add or remove listeners without disturbing the loop
        // over them.
        List<RewindPlayerStateListener> all = new ArrayList<>(listeners.keySet());
        if (serviceListener != null) {
            all.add(serviceListener);
        }
        return all;
    }
}
