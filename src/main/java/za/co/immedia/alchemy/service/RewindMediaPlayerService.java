/*
 * Keeps audio from the RewindMediaPlayerJ singleton playing inside an Android service, driven by
 * three inputs: start intents carrying the play or pause actions from the notification buttons,
 * direct calls made through the binder, and player callbacks received as a
 * RewindPlayerStateListener. Each playback change rebuilds one notification with id 233; one with
 * a Pause button moves the service into the foreground, one with a Play button is only posted.
 * Started, paused, resumed and ended events go out as broadcasts. A connectivity receiver pauses
 * non-local media when the network drops and starts a five-minute countdown that stops playback
 * and clears the notification; a reconnect before it ends resumes or restarts. The playbackState
 * field holds what is played, and the shared RewindPlaybackState singleton supplies the
 * local-media flag and the stream state.
 */
package za.co.immedia.alchemy.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import timber.log.Timber;

import za.co.immedia.alchemy.R;
import za.co.immedia.alchemy.rewind.RewindMediaPlayerJ;
import za.co.immedia.alchemy.rewind.listeners.RewindPlayerStateListener;
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState;
import za.co.immedia.alchemy.ui.home.HomeActivity;
import za.co.immedia.alchemy.utils.FileLog;
import za.co.immedia.helperkit.utils.FabrikConnectivityManager;
import za.co.immedia.helperkit.utils.NetworkUtils;

public class RewindMediaPlayerService extends Service implements RewindPlayerStateListener {

    /**
     * Stays null until setRewindPlaybackState or startPlayback runs. While it is null, the play
     * action, the started broadcast and the per-stream-type notification text are all skipped.
     */
    private RewindPlaybackState playbackState;
    private final MediaPlayerServiceBinder mediaPlayerServiceBinder = new MediaPlayerServiceBinder();
    private NetworkStateChangeBroadcastReceiver networkStateChangeReceiver;
    /**
     * 60 * 1000 * 5 = 300000 ms, the five minutes of lost connectivity after which playback is
     * torn down.
     */
    private static final int NETWORK_STATE_COUNT_DOWN_TIMER = 60 * 1000 * 5;
    /**
     * Becomes true when the countdown finishes. From then on, the receiver's reconnect branch no
     * longer resumes or restarts playback.
     */
    private boolean isCountDownOver = false;
    private CountDownTimer countDownTimer;


    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this instance with the player singleton, so the listener callbacks below keep
        // the notification in step with the player.
        RewindMediaPlayerJ.getInstance().setPlayerStateListenerService(this);
        networkStateChangeReceiver =
                new NetworkStateChangeBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // On API 33 and above, the three-argument form is used and the receiver is marked
        // exported. Older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(networkStateChangeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(networkStateChangeReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is acted on only for local media or when the device is online. Otherwise it
        // is dropped, and the service just returns.
        if (RewindPlaybackState.getInstance().isLocalMedia() || NetworkUtils.isOnline(getApplicationContext())) {
            processOnStartCommandIntent(intent);
        }

        /*handle system-initiated restarts*/
        return START_NOT_STICKY;
    }

    /**
     * Play resumes when a saved position above 0 exists. With position 0 it marks the shared state
     * PLAYING and starts from the beginning. For example, after a livestream stop has reset the
     * position to 0, play goes to startPlayback. Pause does nothing while playbackState is null.
     */
    private void processOnStartCommandIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if ("za.co.immedia.fabrik.izwi.action_play".equals(action)) {
                if (playbackState != null && playbackState.getPlaybackPosition() > 0) {
                    resumePlayback();
                } else if (playbackState != null) {
                    RewindPlaybackState.getInstance().setStreamState(RewindPlaybackState.State.PLAYING);
                    startPlayback(playbackState);
                }
            } else if ("za.co.immedia.fabrik.izwi.action_pause".equals(action)) {
                if (playbackState != null) {
                    // A livestream is stopped rather than paused, which resets its position to 0.
                    // Other stream types pause, so a later play resumes where they left off.
                    if (playbackState.getStreamType() == RewindPlaybackState.StreamType.LIVESTREAM) {
                        stopPlayback();
                    } else {
                        pausePlayback();
                    }
                }
            }
        } else {
            // An intent that is null or has no action, such as the one starting the service, only
            // posts a Play notification and does not enter the foreground.
            buildNotification(createAction(android.R.drawable.ic_media_play, "Play", "za.co.immedia.fabrik.izwi.action_play"), false);

        }
    }

    /**
     * Sets what a later play action will use, without starting the player.
     */
    public void setRewindPlaybackState(RewindPlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    /**
     * The terminated flag picks the stopped action over the ended one. Both carry the url extra.
     */
    public void broadcastPlaybackEnded(String url, boolean terminated) {
        Intent broadcastIntent = new Intent(terminated
                ? "za.co.immedia.fabrik.izwi.service.MediaPlayerService.action.playback.stopped"
                : "za.co.immedia.fabrik.izwi.service.MediaPlayerService.action.playback.ended");
        broadcastIntent.putExtra("za.co.immedia.fabrik.izwi.service.MediaPlayerService.extra.playback.ended.url", url);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaybackStarted() {
        Intent broadcastIntent = new Intent("za.co.immedia.fabrik.izwi.service.MediaPlayerService.action.playback.started");
        // With no playbackState, nothing is broadcast at all, not even the bare action.
        if (playbackState != null) {

            broadcastIntent.putExtra("za.co.immedia.fabrik.izwi.service.MediaPlayerService.extra.playback.podcast.streamtype", playbackState.getStreamType());
            broadcastIntent.putExtra("za.co.immedia.fabrik.izwi.service.MediaPlayerService.extra.playback.podcast.id", playbackState.getPlaybackID());

            broadcastIntent.putExtra("REQUEST_AUDIO_FOCUS", true);
            sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaybackPaused() {
        // Reuses the string of the notification's pause action, but it is sent with sendBroadcast,
        // so it reaches broadcast receivers and not this service's onStartCommand.
        Intent broadcastIntent = new Intent("za.co.immedia.fabrik.izwi.action_pause");
        if (playbackState != null) {
            broadcastIntent.putExtra("za.co.immedia.fabrik.izwi.service.MediaPlayerService.extra.playback.podcast.streamtype", playbackState.getStreamType());
        } else {
            broadcastIntent.putExtra("za.co.immedia.fabrik.izwi.service.MediaPlayerService.extra.playback.podcast.streamtype", RewindPlaybackState.State.PAUSED);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Both extras read from playbackState, so they are left out while it is not set.
     */
    private void broadcastPlaybackResumed() {
        Intent broadcastIntent = new Intent("za.co.immedia.fabrik.izwi.action_resume");
        if (playbackState != null) {
            broadcastIntent.putExtra("za.co.immedia.fabrik.izwi.service.MediaPlayerService.extra.playback.podcast.streamtype", playbackState.getStreamType());
            broadcastIntent.putExtra("za.co.immedia.fabrik.izwi.service.MediaPlayerService.extra.playback.podcast.id", playbackState.getPlaybackID());
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mediaPlayerServiceBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (networkStateChangeReceiver != null) {
            unregisterReceiver(networkStateChangeReceiver);
            networkStateChangeReceiver = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        removeNotification();
    }

    public void stopPlayback() {
        // Resetting the position to 0 sends the next play action down the start-from-beginning
        // path instead of resume.
        if (playbackState != null) {
            playbackState.setPlaybackPosition(0L);
        }

        RewindMediaPlayerJ.getInstance().stop();
        buildNotification(createAction(android.R.drawable.ic_media_play, "Play", "za.co.immedia.fabrik.izwi.action_play"), false);
        broadcastPlaybackPaused();
    }

    public void pausePlayback() {
        RewindMediaPlayerJ.getInstance().pause();
        buildNotification(createAction(android.R.drawable.ic_media_play, "Play", "za.co.immedia.fabrik.izwi.action_play"), false);
        broadcastPlaybackPaused();
    }

    /**
     * Adopts the given state as playbackState before anything else, so the notification text and
     * the started broadcast describe it. initExoPlayer is called on every start, ahead of play.
     */
    public void startPlayback(RewindPlaybackState iZwiPlaybackState) {
        this.playbackState = iZwiPlaybackState;
        RewindMediaPlayerJ.getInstance().initExoPlayer(getApplicationContext());
        RewindMediaPlayerJ.getInstance().play(iZwiPlaybackState);
        buildNotification(createAction(android.R.drawable.ic_media_pause, "Pause", "za.co.immedia.fabrik.izwi.action_pause"), true);
        broadcastPlaybackStarted();
        Timber.d("Service Start Playback");
    }

    /**
     * Depends on the player singleton still holding the paused media; resume here passes no state.
     */
    public void resumePlayback() {
        RewindMediaPlayerJ.getInstance().resume();
        buildNotification(createAction(android.R.drawable.ic_media_pause, "Pause", "za.co.immedia.fabrik.izwi.action_pause"), true);
        broadcastPlaybackResumed();
    }

    /**
     * The title and text come from the stream type: artist and title for a livestream, the rewind
     * string and podcast title for a podcast, the advert string and advert title for an advert.
     * Empty values become "". With no state or no stream type, the app name and the playing string
     * are used.
     */
    private void buildNotification(NotificationCompat.Action action, boolean isOngoing) {
        String contentTitle = null;
        String contentText = null;

        if (playbackState != null && playbackState.getStreamType() != null) {
            RewindPlaybackState.StreamType streamType = playbackState.getStreamType();
            switch (streamType) {
                case LIVESTREAM:
                    if (playbackState != null) {
                        contentTitle = TextUtils.isEmpty(playbackState.getPodcastArtist()) ? "" : playbackState.getPodcastArtist();
                        contentText = TextUtils.isEmpty(playbackState.getPodcastTitle()) ? "" : playbackState.getPodcastTitle();
                        break;
                    }

                case PODCAST:
                    if (playbackState != null) {
                        contentTitle = getString(R.string.rewind);
                        contentText = TextUtils.isEmpty(playbackState.getPodcastTitle()) ? "" : playbackState.getPodcastTitle();
                        break;
                    }

                case ADVERT:
                    if (playbackState != null) {
                        contentTitle = getString(R.string.advert);
                        contentText = TextUtils.isEmpty(playbackState.getAdvertTitle()) ? "" : playbackState.getAdvertTitle();
                        break;
                    }

            }
        } else {
            contentTitle = getString(R.string.app_name);
            contentText = getString(R.string.playing);
        }
        // The builder's channel id must match the channel created further down, or the
        // notification is not shown on API 26 and above.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "DEFAULT_CHANNEL")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setChannelId("DEFAULT_CHANNEL")
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is used there
        // and FLAG_UPDATE_CURRENT below that. Tapping the notification opens HomeActivity.
        PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.addAction(action);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Create Notification Channel
            int importance = NotificationManager.IMPORTANCE_HIGH; // Set the importance level
            // Create a notification channel
            NotificationChannel channel = new NotificationChannel("DEFAULT_CHANNEL", "Fabrik-Push-Notifications", importance);
            // The channel is recreated on each build. For an existing id, Android only updates its
            // name and description, so the description follows the latest content text.
            channel.setDescription(contentText);

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
        } else {
            // Below Android Oreo the priority is set on the notification itself
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // The button title decides the mode. "Play" means playback is paused or stopped, so the
        // notification is only posted. "Pause" calls startForeground with the same id 233, which
        // replaces that notification instead of adding a second one.
        if ("Play".equalsIgnoreCase(String.valueOf(action.getTitle()))) {
            //show notification
            if (mNotificationManager != null) {
                mNotificationManager.notify(233,
                        builder.build());
            }
        } else {
            // A failed foreground start is caught, so playback calls continue. Only
            // ForegroundServiceStartNotAllowedException on API 31 and above is logged.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    startForeground(233,
                            builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(233,
                            builder.build());
                }
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (e instanceof ForegroundServiceStartNotAllowedException) {
                        FileLog.e("Cannot start RewindMediaPlayerService. App is in background.");
                    }
                }
            }
        }
    }

    /**
     * The PendingIntent targets this service, so a tap delivers intentAction to onStartCommand.
     * All buttons share request code 0, but their actions differ, so play and pause still get
     * separate PendingIntents.
     */
    private NotificationCompat.Action createAction(int icon, String title, String intentAction) {

        Intent actionIntent = new Intent(getApplicationContext(), RewindMediaPlayerService.class);
        actionIntent.setAction(intentAction);

        PendingIntent pendingActionIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? PendingIntent.getService(getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action.Builder(icon, title, pendingActionIntent).build();
    }

    /**
     * Stops the player and cancels all of the app's notifications. On API 26 and above it leaves
     * the foreground and removes the notification; below that it stops the service.
     */
    public void removeNotification() {
        RewindMediaPlayerJ.getInstance().stop();
        NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        } else {
            stopSelf();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        removeNotification();
    }

    /**
     * This callback and the stop, resume and pause callbacks below follow the player's own state
     * changes. Start and resume show Pause and enter the foreground; stop and pause show Play.
     */
    @Override
    public void onStartPlayback() {
        buildNotification(createAction(android.R.drawable.ic_media_pause, "Pause", "za.co.immedia.fabrik.izwi.action_pause"), true);
    }

    @Override
    public void playbackProgress(Long progress, Long playbackDuration) {

    }

    @Override
    public void onStopPlayback() {
        buildNotification(createAction(android.R.drawable.ic_media_play, "Play", "za.co.immedia.fabrik.izwi.action_play"), false);
    }

    @Override
    public void onResumePlayback() {
        buildNotification(createAction(android.R.drawable.ic_media_pause, "Pause", "za.co.immedia.fabrik.izwi.action_pause"), true);
    }

    @Override
    public void onPausePlayback() {
        buildNotification(createAction(android.R.drawable.ic_media_play, "Play", "za.co.immedia.fabrik.izwi.action_play"), false);
    }

    @Override
    public void onPlaybackError() {

    }

    @Override
    public boolean checkForStreamData(RewindPlaybackState.StreamType streamType) {
        return false;
    }

    /**
     * Hands bound clients this exact service instance, which only works for clients in the same
     * process.
     */
    public class MediaPlayerServiceBinder extends Binder {
        public RewindMediaPlayerService getService() {
            return RewindMediaPlayerService.this;
        }
    }

    public class NetworkStateChangeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!RewindPlaybackState.getInstance().isLocalMedia() && !FabrikConnectivityManager.isNetworkAvailable(context)) {
                Toast.makeText(getApplicationContext(), R.string.network_connectivity_error, Toast.LENGTH_SHORT).show();
                buildNotification(createAction(android.R.drawable.ic_media_play, "Play", "za.co.immedia.fabrik.izwi.action_play"), false);
                pausePlayback();
                countDownNetworkState();
            } else if (RewindPlaybackState.getInstance().getStreamState() != null && !isCountDownOver) {
                if (RewindPlaybackState.getInstance().getStreamState() != RewindPlaybackState.State.STOPPED) {

                    if (RewindPlaybackState.getInstance().getStreamState() == RewindPlaybackState.State.PAUSED) {
                        resumePlayback();
                    } else {
                        // Restarting from the shared singleton also replaces the playbackState
                        // field with that singleton.
                        startPlayback(RewindPlaybackState.getInstance());
                    }
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        }
    }

    private void countDownNetworkState() {
        // The tick interval is one minute, but onTick is empty, so only onFinish after 300000 ms
        // has any effect. A countdown still running is replaced, so a reconnect cancels the only one.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(NETWORK_STATE_COUNT_DOWN_TIMER, 60000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The flag is set before stopPlayback, which resets the position, shows Play and
                // broadcasts a pause, and then removeNotification clears it. For example, a drop
                // at 0 min followed by a reconnect at 4 min cancels the timer; at 5 min this runs,
                // and later reconnects no longer resume.
                isCountDownOver = true;
                stopPlayback();
                removeNotification();
            }
        }.start();
    }

}
