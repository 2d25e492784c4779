/*
 * Shows the now-playing fragment and a list of live streams, and starts playback through
 * RewindMediaPlayerService. Live stream lists arrive as JSON in a broadcast, are parsed with Gson
 * and replace the list fragment. play(state) stores the state as the shared RewindPlaybackState
 * instance, then either hands it to the bound service or binds once, and the connection callback
 * plays when the service arrives. The play action is sent with startService, so the service also
 * runs as a started service.
 */
package za.co.immedia.alchemy.ui.playback

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.reflect.TypeToken
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.remote.model.mix.MixedTabSettings
import za.co.immedia.alchemy.rewind.model.LiveResponse
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState
import za.co.immedia.alchemy.service.RewindMediaPlayerService
import za.co.immedia.alchemy.ui.base.BaseFragment

/**
 * The playback panel at the top of HomeActivity: what plays now, and the live streams that the
 * web socket sends. A chosen stream plays through RewindMediaPlayerService, bound on first use.
 */
class PlaybackFragment : BaseFragment() {

    /**
     * Holds the last list received, even while the fragment has no view.
     */
    var multiStreamResponses: List<LiveResponse>? = null
        private set
    var streamInfo: String? = null
        private set
    /**
     * Set to true once any live stream is chosen and never reset here.
     */
    var liveStreamInfoSetup = false
        private set
    /**
     * Reads the shared state, so it reflects whichever state was set last.
     */
    val isPlaying: Boolean
        get() = RewindPlaybackState.getInstance()?.streamState == RewindPlaybackState.State.PLAYING

    private var service: RewindMediaPlayerService? = null
    /**
     * Records whether bindService succeeded. It stops a second bind and decides whether onDestroy
     * unbinds.
     */
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as RewindMediaPlayerService.MediaPlayerServiceBinder).service
            // Plays the state stored before binding, which is why play(state) sets the shared
            // instance first.
            play()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // bound stays true here, so play(state) does not bind again, and until the service
            // reconnects, play requests only store their state.
            service = null
        }
    }

    private val liveStreamReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val json = intent.getStringExtra(
                "za.co.immedia.fabrik.izwi.service.WebSocketService.extra.LIVE_STREAM_RESPONSE"
            ) ?: return
            val list: List<LiveResponse> = GsonFactory.getInstance()
                .fromJson(json, object : TypeToken<List<LiveResponse>>() {}.type)
            multiStreamResponses = list
            // The list is kept in multiStreamResponses first, and the list fragment is replaced
            // only while the fragment is added, since childFragmentManager needs an attached
            // fragment.
            if (isAdded) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.live_stream_list_container, LiveStreamListFragment.newInstance(list))
                    .commit()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate, so stream lists are received even before any view exists.
        registerReceiver(
            liveStreamReceiver,
            IntentFilter("za.co.immedia.fabrik.izwi.service.WebSocketService.action.LIVE_STREAM_RECEIVED")
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_playback, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Added only on first creation, because afterwards the child fragment manager restores it.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.now_playing_container, NowPlayingFragment.newInstance(MixedTabSettings()))
                .commit()
        }
    }

    fun onLiveAudioItemClick(response: LiveResponse, id: String?) {
        liveStreamInfoSetup = true
        play(RewindPlaybackState().apply {
            streamType = RewindPlaybackState.StreamType.LIVESTREAM
            playbackID = id
            // Takes only the first stream's URL, which is null when the response lists no streams.
            liveStreamURL = response.streams.firstOrNull()?.url
            podcastArtist = getString(R.string.app_name)
            podcastTitle = response.name
        })
    }

    /** Plays the state through the service, bound on first use (the rewind tab plays through here too). */
    fun play(state: RewindPlaybackState) {
        // Set before either branch, so that the connection callback, which reads the shared
        // instance, plays this state.
        RewindPlaybackState.setInstance(state)
        streamInfo = state.podcastTitle
        if (service != null) {
            play()
        } else if (!bound) {
            // bindService returns false when binding fails, which leaves bound false so that the
            // next call tries again.
            bound = requireContext().bindService(
                Intent(requireContext(), RewindMediaPlayerService::class.java), connection, Context.BIND_AUTO_CREATE
            )
        }
    }

    /** Hands the service the chosen stream and sends it the play action. */
    private fun play() {
        // Reads the shared instance rather than a parameter, so both callers play the latest state
        // that was set.
        service?.setRewindPlaybackState(RewindPlaybackState.getInstance())
        requireContext().startService(
            Intent(requireContext(), RewindMediaPlayerService::class.java)
                .setAction("za.co.immedia.fabrik.izwi.action_play")
        )
    }

    override fun onDestroy() {
        // Unbinds only a connection that was bound, because unbinding an unbound connection
        // throws.
        if (bound) {
            requireContext().unbindService(connection)
        }
        super.onDestroy()
    }
}
