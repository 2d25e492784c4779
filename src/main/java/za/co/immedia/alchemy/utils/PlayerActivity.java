/*
 * Shows a full-screen player for one URI (ACTION_VIEW) or an ordered list of URIs
 * (ACTION_VIEW_LIST) taken from the launching intent. Lifecycle callbacks build the player through
 * initializePlayer and tear it down through releasePlayer: above API M this happens at start and
 * stop, at or below M at resume and pause. releasePlayer and updateStartPosition save the window,
 * position and play-when-ready state into fields, and initializePlayer restores them when the last
 * timeline was static. Player callbacks track whether the timeline is dynamic, warn about
 * unsupported tracks, rewind on end and, after an error, toast and leave 3 seconds later. A touch
 * toggles the action bar and the playback controller together.
 */
package za.co.immedia.alchemy.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

import za.co.immedia.alchemy.App;
import za.co.immedia.alchemy.R;
import za.co.immedia.alchemy.databinding.PlayerActivityBinding;
import za.co.immedia.alchemy.di.interfaces.AlchemyComponent;
import za.co.immedia.alchemy.rewind.RewindMediaPlayerJ;
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState;
import za.co.immedia.alchemy.ui.base.BaseActivity;
import za.co.immedia.alchemy.widgets.SwipeImageTouchListener;

public class PlayerActivity extends BaseActivity implements Player.Listener,
        PlayerControlView.VisibilityListener, SwipeImageTouchListener.ActivityTouchListener {

    /**
     * Intent keys read in initializePlayer; only the UUID's presence decides whether the key
     * request properties are read.
     */
    public static final String DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";
    public static final String DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties";
    public static final String EXTRA_EXTENSION = "extension";

    /**
     * The intent action must equal one of these two values, otherwise initializePlayer shows an
     * error toast and loads nothing.
     */
    public static final String ACTION_VIEW = "com.google.android.exoplayer.demo.action.VIEW";
    public static final String EXTRA_EXTENSION_LIST = "extension_list";
    public static final String ACTION_VIEW_LIST =
            "com.google.android.exoplayer.demo.action.VIEW_LIST";
    public static final String EXTRA_URI_LIST = "uri_list";

    /**
     * Shared by every instance and installed as the process-wide default in onCreate;
     * ACCEPT_ORIGINAL_SERVER accepts a cookie only from the server that sent it.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private DataSource.Factory mediaDataSourceFactory;
    private ExoPlayer simpleExoPlayer;
    private DefaultTrackSelector defaultTrackSelector;
    /**
     * Lets onTracksChanged warn once per track group; it is reset to null whenever a new player is
     * built.
     */
    private TrackGroup lastSeenTrackGroup;

    /**
     * Saved resume state. shouldAutoPlay starts true, so a first launch plays at once.
     */
    private boolean shouldAutoPlay = true;
    /**
     * Set by onTimelineChanged. It decides whether initializePlayer seeks to the saved point and
     * whether setMediaSource keeps that position.
     */
    private boolean isTimelineStatic;

    /**
     * C.INDEX_UNSET and C.TIME_UNSET here mean there is no saved point; see clearStartPosition.
     */
    private int playerWindow;
    private long playerPosition;
    /**
     * Scratch object that timeline.getWindow fills in place, reused to avoid an allocation on each
     * query.
     */
    private final Timeline.Window timelineWindow = new Timeline.Window();

    private EventLogger eventLogger;
    private PlayerActivityBinding binding;

    /**
     * Created on the thread that constructs the activity; it carries the delayed exit posted by
     * onPlayerError.
     */
    private final Handler handler = new Handler();

    /**
     * Mirrors whether the action bar is shown; onPerformTouch reads it to pick the opposite state.
     */
    private boolean showPlaybackControl = false;
    /**
     * True after a new player is built or after an error. initializePlayer loads media only while
     * it is set and clears it once prepare has run.
     */
    private boolean playerNeedsSource;


    // Activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = PlayerActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Built once per activity and used by buildMediaSource for progressive sources.
        mediaDataSourceFactory = buildDataSourceFactory();

        // Installed only when not already the default, so repeated creations do not replace it.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        setSupportActionBar(binding.toolbar);
        binding.toolbar.setOnClickListener(view -> onBackPressed());

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
        }

        // The listener calls back into finishOffActivity and onPerformTouch on this activity.
        binding.playerView.setOnTouchListener(new SwipeImageTouchListener(binding.rootLayout, this, this));
        binding.playerView.setControllerVisibilityListener(this);
        binding.playerView.requestFocus();

        // Starts with no saved point, so the first player plays from the default position.
        clearStartPosition();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Reports RESULT_CANCELED before going back; the call still falls through to super.
            case android.R.id.home:
                Intent returnIntent = new Intent();
                this.setResult(RESULT_CANCELED, returnIntent);
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On newer versions the player lives from onStart to onStop, matching releasePlayer in
        // onStop.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Older versions create the player here and release it in onPause; the null check also
        // rebuilds it on newer versions when none exists yet.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || simpleExoPlayer == null) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    public void onDestroy() {
        // The delayed toast and exit after a playback error do not outlive the screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because the request asks for a single permission; an
        // empty result (a cancelled request) counts as a denial. When granted, initializePlayer
        // reuses the existing player and resumes at media loading, because playerNeedsSource is
        // still true.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            showToast(R.string.storage_permission_denied);
            onBackPressed();
        }
    }


    // PlayerControlView.VisibilityListener implementation

    @Override
    public void onVisibilityChange(int visibility) {
        setActionBarVisibility(visibility);
    }

    private void setActionBarVisibility(int visibility) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // INVISIBLE and GONE both hide the bar. With no action bar, the flag is left unchanged.
        if (visibility == View.VISIBLE) {
            showPlaybackControl = true;
            actionBar.show();
        } else {
            showPlaybackControl = false;
            actionBar.hide();
        }
    }

    // Internal methods

    private void initializePlayer() {
        // Any exception, such as a malformed DRM UUID, is printed and swallowed. State stays as
        // far as it got, for example a player that has no source.
        try {
            Intent intent = getIntent();
            // The player is built only when none exists; a second call with a live player goes
            // straight to source loading.
            if (simpleExoPlayer == null) {

                defaultTrackSelector = new DefaultTrackSelector( /* context= */ this);
                // setMaxVideoSizeSd limits track selection to standard-definition video.
                defaultTrackSelector.setParameters(
                        defaultTrackSelector.buildUponParameters().setMaxVideoSizeSd());

                simpleExoPlayer = new ExoPlayer.Builder(/* context= */ this).setTrackSelector(defaultTrackSelector).build();

                UUID drmSchemeUuid = null;
                if (intent.hasExtra(DRM_SCHEME_UUID_EXTRA)) {
                    String drmSchemeUuidExtra = intent.getStringExtra(DRM_SCHEME_UUID_EXTRA);
                    drmSchemeUuid = UUID.fromString(drmSchemeUuidExtra);
                }

                if (drmSchemeUuid != null) {
                    String[] drmKeyRequestPropertiesExtra = intent.getStringArrayExtra(DRM_KEY_REQUEST_PROPERTIES);
                    // Elements are read as key/value pairs. With 5 elements, i takes 0 and 2,
                    // giving 2 pairs, and the odd last element is ignored.
                    if (drmKeyRequestPropertiesExtra != null && drmKeyRequestPropertiesExtra.length >= 2) {
                        Map<String, String> keyRequestPropertiesMap = new HashMap<>();
                        for (int i = 0; i < drmKeyRequestPropertiesExtra.length - 1; i += 2) {
                            keyRequestPropertiesMap.put(drmKeyRequestPropertiesExtra[i], drmKeyRequestPropertiesExtra[i + 1]);
                        }
                    }
                }

                // Cleared so that the new player's first tracks are checked for support.
                lastSeenTrackGroup = null;
                eventLogger = new EventLogger(defaultTrackSelector);
                simpleExoPlayer.addListener(this);
                simpleExoPlayer.addAnalyticsListener(eventLogger);
                binding.playerView.setPlayer(simpleExoPlayer);
                // The saved point is restored only if the last timeline was static; TIME_UNSET
                // seeks to the window's default position instead.
                if (isTimelineStatic) {
                    if (playerPosition == C.TIME_UNSET) {
                        simpleExoPlayer.seekToDefaultPosition(playerWindow);
                    } else {
                        simpleExoPlayer.seekTo(playerWindow, playerPosition);
                    }
                }
                simpleExoPlayer.setPlayWhenReady(shouldAutoPlay);
                playerNeedsSource = true;
            }
            if (playerNeedsSource) {
                String action = intent.getAction();
                Uri[] uris;
                String[] extensions;
                // A single URI from the intent data; the extension hint may be null, in which case
                // the type is inferred from the URI alone.
                if (ACTION_VIEW.equals(action)) {
                    uris = new Uri[]{intent.getData()};
                    extensions = new String[]{intent.getStringExtra(EXTRA_EXTENSION)};
                } else if (ACTION_VIEW_LIST.equals(action)) {
                    String[] uriStrings = intent.getStringArrayExtra(EXTRA_URI_LIST);
                    uris = new Uri[uriStrings.length];
                    for (int i = 0; i < uriStrings.length; i++) {
                        String uriString = uriStrings[i];
                        if (uriString.startsWith("file://") || uriString.startsWith("/")) {
                            uris[i] = Uri.fromFile(new File(uriString));
                        } else {
                            uris[i] = Uri.parse(uriString);
                        }
                    }
                    extensions = intent.getStringArrayExtra(EXTRA_EXTENSION_LIST);
                    // Without an extension list, every entry is null, so each type is inferred
                    // from its URI.
                    if (extensions == null) {
                        extensions = new String[uriStrings.length];
                    }
                } else {
                    // Returns with playerNeedsSource still true, so the player stays without
                    // media.
                    showToast(getString(R.string.unexpected_intent_action, action));
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (Uri uri : uris) {
                        // The first local URI outside the app's own directories decides the check.
                        // Once the permission is found granted, the loop breaks, since one grant
                        // covers every file.
                        if (Util.isLocalFileUri(uri) && !isAppSpecificFileOrCache(this, uri)) {
                            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // Request code 0. onRequestPermissionsResult calls
                                // initializePlayer again on a grant or goes back on a denial.
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                                // The player will be reinitialized if the permission is granted.
                                return;
                            }
                            break;
                        }
                    }
                }
                // One source per URI. A list is concatenated so its items play in order; a single
                // URI is used directly.
                MediaSource[] mediaSources = new MediaSource[uris.length];
                for (int i = 0; i < mediaSources.length; i++) {
                    mediaSources[i] = buildMediaSource(uris[i], extensions[i]);
                }
                MediaSource mediaSource =
                        mediaSources.length == 1 ? mediaSources[0] : new ConcatenatingMediaSource(mediaSources);
                // With a static timeline the player has already seeked to the saved point, so the
                // position is not reset. Otherwise resetPosition is true and playback starts at
                // the default position.
                boolean haveStartPosition = isTimelineStatic;
                simpleExoPlayer.setMediaSource(mediaSource, !haveStartPosition);
                simpleExoPlayer.prepare();
                playerNeedsSource = false;
                updateButtonVisibilities();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isAppSpecificFileOrCache(Activity activity, Uri uri) {
        // A prefix match against the app-specific external files directory and the cache
        // directory; files under those paths skip the storage permission check. A URI without a
        // path returns false.
        String appSpecificExternalDir = activity.getExternalFilesDir(null).getAbsolutePath();
        String cachePath = activity.getCacheDir().getAbsolutePath();
        String path = uri.getPath();
        return path != null && (path.startsWith(appSpecificExternalDir) || path.startsWith(cachePath));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape fixes the height and portrait fits the view; any other orientation keeps the
        // current resize mode.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FileLog.d("Screen rotation: Landscape");
            binding.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            FileLog.d("Screen rotation: Portrait");
            binding.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // The type is inferred from the URI and the optional extension. CONTENT_TYPE_OTHER takes
        // the progressive path with the app's data source factory; every other type goes to the
        // RewindMediaPlayerJ singleton as a LIVESTREAM source.
        @C.ContentType int type = Util.inferContentType(uri, overrideExtension);
        if (type == C.CONTENT_TYPE_OTHER) {
            MediaItem mediaItem = MediaItem.fromUri(uri);
            return new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
        }
        return RewindMediaPlayerJ.getInstance()
                .buildMediaSource(uri, RewindPlaybackState.StreamType.LIVESTREAM);
    }

    private void releasePlayer() {
        if (simpleExoPlayer != null) {
            // State is saved before release. The position is kept only when the window index is
            // valid and seekable, otherwise it stays TIME_UNSET, so a non-seekable stream restarts
            // at its default position.
            shouldAutoPlay = simpleExoPlayer.getPlayWhenReady();
            playerWindow = simpleExoPlayer.getCurrentWindowIndex();
            playerPosition = C.TIME_UNSET;
            Timeline timeline = simpleExoPlayer.getCurrentTimeline();
            if (playerWindow < timeline.getWindowCount() && timeline.getWindow(playerWindow, timelineWindow).isSeekable) {
                playerPosition = simpleExoPlayer.getCurrentPosition();
            }
            simpleExoPlayer.release();
            // Nulling these makes initializePlayer build anew and makes updateButtonVisibilities
            // return early.
            simpleExoPlayer = null;
            defaultTrackSelector = null;
            eventLogger = null;
        }
    }

    // Utility methods

    private DataSource.Factory buildDataSourceFactory() {
        return App.getInstance().buildDataSourceFactory();
    }

    // Player.Listener implementation
    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
        // Static means non-empty with a last window that is not dynamic. A fixed file gives true,
        // a live window gives false and an empty timeline gives false.
        isTimelineStatic = timeline.getWindowCount() > 0
                && !timeline.getWindow(timeline.getWindowCount() - 1, timelineWindow).isDynamic;
    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
        updateButtonVisibilities();
        // Unsupported-track toasts fire only when the first group's track group differs from the
        // last one seen, so each new set of tracks warns at most once. An empty set has none.
        if (!tracks.getGroups().isEmpty() && tracks.getGroups().get(0).getMediaTrackGroup() != lastSeenTrackGroup) {
            // Each type that has tracks but no renderer able to play them gets its own toast, so
            // audio and video can both warn.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                    defaultTrackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    showToast(R.string.error_unsupported_video);
                }
                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    showToast(R.string.error_unsupported_audio);
                }
            }
            lastSeenTrackGroup = tracks.getGroups().get(0).getMediaTrackGroup();
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // On end, the bar and controls are shown, the saved point is cleared, and the player is
        // rewound to 0 and paused, so the next play starts from the beginning.
        if (playbackState == Player.STATE_ENDED) {
            onVisibilityChange(View.VISIBLE);
            clearStartPosition();
            stopPlaying();
        }
        updateButtonVisibilities();
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException e) {
        FileLog.e(e.getMessage(), e);
        // Decoder setup failures are logged a second time through Timber with the decoder
        // exception attached.
        if (e.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) {
            Throwable cause = e.getCause();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                Timber.e(decoderInitializationException, "DecoderInitializationException");
            }
        }
        // Marks the media for reloading into the same player on the next initializePlayer call,
        // and saves the current point first.
        playerNeedsSource = true;
        updateButtonVisibilities();
        updateStartPosition();
        onVisibilityChange(View.VISIBLE);
        // After 3000 ms the toast shows and the activity goes back; onDestroy removes this if the
        // screen closes first.
        handler.postDelayed(() -> {
            showToast(R.string.toast_failed_to_load_video_try_again);
            onBackPressed();
        }, 3000);

    }

    @Override
    public void onPositionDiscontinuity(
            @NonNull Player.PositionInfo oldPosition,
            @NonNull Player.PositionInfo newPosition,
            int reason) {
        // Only seeks save the point; automatic transitions between items do not.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            updateStartPosition();
        }
    }

    private void updateStartPosition() {
        if (simpleExoPlayer != null) {
            shouldAutoPlay = simpleExoPlayer.getPlayWhenReady();
            playerWindow = simpleExoPlayer.getCurrentMediaItemIndex();
            // Unlike releasePlayer, the seekable state is not checked; a negative position is
            // clamped to 0, so a concrete point is always stored.
            playerPosition = Math.max(0, simpleExoPlayer.getCurrentPosition());
        }
    }

    /**
     * Resets to the no-saved-point state that initializePlayer treats as start from default and
     * autoplay.
     */
    private void clearStartPosition() {
        shouldAutoPlay = true;
        playerWindow = C.INDEX_UNSET;
        playerPosition = C.TIME_UNSET;
    }

    private void stopPlaying() {
        if (simpleExoPlayer != null) {
            // Seeks to 0 in the current item and pauses; the player and its media are kept.
            simpleExoPlayer.seekTo(0);
            simpleExoPlayer.setPlayWhenReady(false);
        }
    }

    private void updateButtonVisibilities() {
        // Needs a live player and track selector; before tracks are mapped,
        // getCurrentMappedTrackInfo is null and nothing happens.
        if (simpleExoPlayer == null || defaultTrackSelector == null) {
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = defaultTrackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        // Only renderers with at least one track group count. Audio, video and text get a label,
        // and any other renderer type is skipped by continue; the tag holds the renderer index.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            if (trackGroups.length != 0) {
                int label;
                switch (simpleExoPlayer.getRendererType(i)) {
                    case C.TRACK_TYPE_AUDIO:
                        label = R.string.audio;
                        break;
                    case C.TRACK_TYPE_VIDEO:
                        label = R.string.video;
                        break;
                    case C.TRACK_TYPE_TEXT:
                        label = R.string.text;
                        break;
                    default:
                        continue;
                }
                Button mappedTrackButton = new Button(this);
                mappedTrackButton.setText(label);
                mappedTrackButton.setTag(i);
            }
        }
    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    private void showToast(String message) {
        // The application context is used, so the toast can still show while the activity is going
        // back.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }


    @Override
    protected void setupComponent(AlchemyComponent appComponent) {

    }

    @Override
    public void finishOffActivity() {
        onBackPressed();
    }

    @Override
    public void onPerformTouch(final MotionEvent event) {
        // Flips both the action bar and the controller to the opposite of the current flag. For
        // example, a visible bar hides along with the controller, and the next touch shows both
        // again.
        if (showPlaybackControl) {
            setActionBarVisibility(View.GONE);
            binding.playerView.hideController();
        } else {
            setActionBarVisibility(View.VISIBLE);
            binding.playerView.showController();
        }
    }
}
