/*
 * Keeps one list of mix items that both the live feed receiver and the initial fetch add to, and
 * that the adapter reads directly. The receiver is registered in onCreate before the fetch starts,
 * so feed items can arrive first. Served items then append after them, skipping ids already
 * present. Taps go from the adapter to play, which passes a rewind state to the activity's
 * playback panel.
 */
package za.co.immedia.alchemy.mix.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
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
import za.co.immedia.alchemy.service.WebSocketService
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.playback.PlaybackFragment
import za.co.immedia.alchemy.utils.settings.SettingsHelper

/**
 * The "All" page of a mix tab: the tenant's mix content as the backend serves it, with the live
 * feed items the web socket sends on top (each id listed once). A tapped item plays as rewind
 * content through the playback panel.
 */
@SuppressLint("NotifyDataSetChanged")
class MixContentFragment : BaseFragment() {

    /**
     * The adapter holds this same list, so rows change by editing it and then notifying the
     * adapter.
     */
    private val items = ArrayList<MixContentModel>()
    private val adapter = MixContentAdapter(items) { play(it) }

    companion object {
        /** The page is the same for every tab setting. */
        fun newInstance(mixTab: MixedTabSettings): MixContentFragment = MixContentFragment()
    }

    private val liveFeedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without the live feed extra are ignored.
            val json = intent.getStringExtra(WebSocketService.EXTRA_LIVE_FEED_RESPONSE) ?: return
            val item = GsonFactory.getInstance().fromJson(json, MixContentModel::class.java)
            // An item whose id is already listed is dropped, so a repeated feed message adds no
            // second row. A new item goes to position 0.
            if (items.none { it.id == item.id }) {
                items.add(0, item)
                adapter.notifyItemInserted(0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the fetch, so live items received during loading are already in the
        // list when the served ones are merged.
        registerReceiver(liveFeedReceiver, IntentFilter(WebSocketService.ACTION_LIVE_FEED_RECEIVED))
        val tenantId = SettingsHelper(App.getAppContext(), GsonFactory.getInstance()).tenantId
        lifecycleScope.launch {
            // runCatching turns a thrown failure into null, and body() is null for a non-success
            // response, so both cases show the connectivity toast.
            val served = runCatching { ApiFactory.create(MixContentApi::class.java).getMixContent(tenantId).body() }.getOrNull()
            if (served == null) {
                showToast(R.string.network_connectivity_error)
            } else {
                // Ids are checked against the list as it was before this add. Example: the feed
                // has delivered A, and the server returns [A, B], so the list becomes [A, B] with
                // the live A kept.
                items.addAll(served.filter { item -> items.none { it.id == item.id } })
                // A whole-list refresh, since served items can land at any positions after the
                // live ones.
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The layout's root is the RecyclerView itself. The adapter and its items live on the
     * fragment, so a recreated view shows the same rows.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        (inflater.inflate(R.layout.fragment_mix_content, container, false) as RecyclerView).also { it.adapter = adapter }

    /**
     * Finds the playback panel by its tag in the activity and plays the item as a podcast stream,
     * with the app name as artist.
     */
    private fun play(item: MixContentModel) {
        (requireActivity().supportFragmentManager.findFragmentByTag("PlaybackFragment") as PlaybackFragment)
            .play(RewindPlaybackState().apply {
                streamType = RewindPlaybackState.StreamType.PODCAST
                playbackID = item.id
                liveStreamURL = item.mediaUrl
                podcastArtist = getString(R.string.app_name)
                podcastTitle = item.title
            })
    }
}
