/*
 * Lists the available live streams in a RecyclerView and marks the entry that is selected or
 * playing as the rewind player reports start, stop, resume and error events. The stream list comes
 * from newInstance, or after the system recreates the fragment, from the JSON copy in the
 * arguments; onViewCreated restores it before building the adapter. Tapping an entry hands it to
 * the PlaybackFragment found by tag and then highlights it. The fragment receives player callbacks
 * once onResume registers it. Each callback that touches the adapter first checks that the adapter
 * is initialized, so events that arrive before setupRecyclerView do nothing.
 */
package za.co.immedia.alchemy.ui.playback

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import za.co.immedia.alchemy.adapters.LiveStreamListAdapter
import za.co.immedia.alchemy.databinding.FragmentLiveStreamListBinding
import za.co.immedia.alchemy.rewind.RewindMediaPlayerJ
import za.co.immedia.alchemy.rewind.listeners.RewindPlayerStateListener
import za.co.immedia.alchemy.rewind.model.LiveResponse
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState.StreamType
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.utils.setAudioPlayingScreen
import za.co.immedia.alchemy.utils.settings.SettingsHelper

class LiveStreamListFragment : BaseFragment(), RewindPlayerStateListener {

    /**
     * Null until newInstance sets it or onViewCreated decodes it from the arguments; later code
     * dereferences it with !!, so it must be non-null by the time the adapter exists.
     */
    private var multiStreamResponses: List<LiveResponse>? = null
    private lateinit var binding: FragmentLiveStreamListBinding
    private lateinit var adapter: LiveStreamListAdapter
    private var settingsHelper: SettingsHelper? = null
    /**
     * Resolved on first use, so the activity must be a HomeActivity already holding a fragment
     * tagged "PlaybackFragment"; otherwise the unchecked cast fails.
     */
    private val playbackFragment by lazy {
        (requireActivity() as HomeActivity).supportFragmentManager.findFragmentByTag(
            "PlaybackFragment"
        ) as PlaybackFragment
    }

    override fun playbackProgress(progress: Long, playbackDuration: Long) {

    }

    companion object {
        fun newInstance(multiStreamResponses: List<LiveResponse>): LiveStreamListFragment {
            return LiveStreamListFragment().apply {
                this.multiStreamResponses = multiStreamResponses
                // Kept in the arguments too, for the instance the system recreates.
                arguments = Bundle().apply { putString("multiStreamResponses", Gson().toJson(multiStreamResponses)) }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentLiveStreamListBinding.inflate(inflater, container, false)
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settingsHelper = SettingsHelper(applicationContext, Gson())
        // The field is null only on an instance created without newInstance, such as one the
        // system recreated; Gson gives null for a missing string, and ?. carries that null
        // through.
        if (multiStreamResponses == null) {
            multiStreamResponses = Gson().fromJson(
                arguments?.getString("multiStreamResponses"), Array<LiveResponse>::class.java
            )?.toList()
        }
        setupRecyclerView()
    }


    private fun setupRecyclerView() {
        adapter = LiveStreamListAdapter(multiStreamResponses, settingsHelper)
        adapter.apply {
            // Order per tap: record the audio-playing screen setting, start the stream through
            // PlaybackFragment, then move the highlight to the tapped id.
            setStreamClickedListener { response, id ->
                setAudioPlayingScreen(requireContext(), "feedId", "live_stream")
                playbackFragment.onLiveAudioItemClick(response, id)
                setSelectedStreamBackground(id)
            }
        }
        binding.recyclerView.adapter = adapter
        // Applies the saved and playing selection as soon as the adapter is attached.
        resetLiveStreamList()
    }

    // Highlights the list entry whose first stream is the live stream currently playing
    private fun setPlayingLiveStream() {
        // Only the first stream URL of each entry is compared, so every entry needs at least one
        // stream; with entries A (url x) and B (url y) and liveStreamURL y, only B is highlighted,
        // and every matching entry is highlighted in turn.
        if (playbackFragment.isPlaying) {
            if (RewindPlaybackState.getInstance().isLiveStream) {
                for (response in multiStreamResponses!!) {
                    val url = response.streams[0].url
                    val liveStreamURL = RewindPlaybackState.getInstance().liveStreamURL
                    if (url.equals(liveStreamURL)) {
                        adapter.setSelectedStreamBackground(response.id)
                    }
                }
            }
        }
    }

    /**
     * Can be called before the view exists, because the isInitialized check makes it a no-op then;
     * the saved stream id, or an empty id when none is saved, is selected first, then the playing
     * highlight is applied.
     */
    fun resetLiveStreamList() {
        if (::adapter.isInitialized) {
            adapter.setSelectedStream(settingsHelper?.getSavedStreamId() ?: "")
            setPlayingLiveStream()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registers on every resume under the "live_stream" key, so callbacks start only after the
        // first onResume.
        RewindMediaPlayerJ.getInstance().addPodcastPlayerStateListener(
            this,
            "live_stream",
            false
        )
    }

    override fun checkForStreamData(streamType: StreamType?): Boolean {
        return false
    }

    /**
     * Non-live playback passes an empty id to the highlight; live playback highlights the saved
     * id, or, when the saved id is null or empty, the first entry's id, e.g. saved "" with entries
     * [A, B] highlights A.
     */
    override fun onStartPlayback() {
        if (!RewindPlaybackState.getInstance().isLiveStream) {
            if (::adapter.isInitialized) {
                adapter.setSelectedStreamBackground("")
            }
        } else if (::adapter.isInitialized) {
            val savedStreamId = settingsHelper?.getSavedStreamId()
            adapter.setSelectedStreamBackground(
                if (TextUtils.isEmpty(savedStreamId)) multiStreamResponses!![0].id
                else settingsHelper?.getSavedStreamId()
            )
        }
    }

    override fun onStopPlayback() {
        // Only a live stream stopping changes the highlight; stopping other content leaves it as
        // it is.
        if (RewindPlaybackState.getInstance().isLiveStream) {
            if (::adapter.isInitialized) {
                adapter.setSelectedStreamBackground("")
            }
        }
    }

    override fun onPausePlayback() {

    }

    override fun onResumePlayback() {
        // Resuming non-live content passes the empty id; resuming a live stream keeps the current
        // highlight.
        if (!RewindPlaybackState.getInstance().isLiveStream) {
            if (::adapter.isInitialized) {
                adapter.setSelectedStreamBackground("")
            }
        }
    }

    override fun onPlaybackError() {
        // Any playback error passes the empty id, whatever the stream type.
        if (::adapter.isInitialized) {
            adapter.setSelectedStreamBackground("")
        }
    }
}
