package za.co.immedia.alchemy.mix.ui

import android.annotation.SuppressLint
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
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.mix.adapter.MixContentAdapter
import za.co.immedia.alchemy.mix.api.MixContentApi
import za.co.immedia.alchemy.remote.api.factory.ApiFactory
import za.co.immedia.alchemy.remote.model.mix.MixContentModel
import za.co.immedia.alchemy.remote.model.mix.MixedTabSettings
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState
import za.co.immedia.alchemy.service.RewindMediaPlayerService
import za.co.immedia.alchemy.service.WebSocketService
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.utils.settings.SettingsHelper

/**
 * The "All" page of a mix tab: the tenant's mix content as the backend serves it, with the live
 * feed items the web socket sends on top (each id listed once). A tapped item plays through
 * RewindMediaPlayerService as rewind content, bound on first use.
 */
@SuppressLint("NotifyDataSetChanged")
class MixContentFragment : BaseFragment() {

    private val items = ArrayList<MixContentModel>()
    private val adapter = MixContentAdapter(items) { play(it) }
    private var service: RewindMediaPlayerService? = null
    private var bound = false

    companion object {
        /** The page is the same for every tab setting. */
        fun newInstance(mixTab: MixedTabSettings): MixContentFragment = MixContentFragment()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as RewindMediaPlayerService.MediaPlayerServiceBinder).service
            startPlayback()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    private val liveFeedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val json = intent.getStringExtra(WebSocketService.EXTRA_LIVE_FEED_RESPONSE) ?: return
            val item = GsonFactory.getInstance().fromJson(json, MixContentModel::class.java)
            if (items.none { it.id == item.id }) {
                items.add(0, item)
                adapter.notifyItemInserted(0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerReceiver(liveFeedReceiver, IntentFilter(WebSocketService.ACTION_LIVE_FEED_RECEIVED))
        val tenantId = SettingsHelper(App.getAppContext(), GsonFactory.getInstance()).tenantId
        lifecycleScope.launch {
            val served = runCatching { ApiFactory.create(MixContentApi::class.java).getMixContent(tenantId).body() }.getOrNull()
            if (served == null) {
                showToast(R.string.network_connectivity_error)
            } else {
                items.addAll(served.filter { item -> items.none { it.id == item.id } })
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        (inflater.inflate(R.layout.fragment_mix_content, container, false) as RecyclerView).also { it.adapter = adapter }

    private fun play(item: MixContentModel) {
        RewindPlaybackState.setInstance(RewindPlaybackState().apply {
            streamType = RewindPlaybackState.StreamType.PODCAST
            playbackID = item.id
            liveStreamURL = item.mediaUrl
            podcastArtist = getString(R.string.app_name)
            podcastTitle = item.title
        })
        if (service != null) {
            startPlayback()
        } else if (!bound) {
            bound = requireContext().bindService(
                Intent(requireContext(), RewindMediaPlayerService::class.java), connection, Context.BIND_AUTO_CREATE
            )
        }
    }

    /** Hands the service the chosen item and sends it the play action. */
    private fun startPlayback() {
        service?.setRewindPlaybackState(RewindPlaybackState.getInstance())
        requireContext().startService(
            Intent(requireContext(), RewindMediaPlayerService::class.java)
                .setAction("za.co.immedia.fabrik.izwi.action_play")
        )
    }

    override fun onDestroy() {
        if (bound) {
            requireContext().unbindService(connection)
        }
        super.onDestroy()
    }
}
