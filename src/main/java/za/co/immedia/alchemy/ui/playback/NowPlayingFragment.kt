/*
 * Shows a header describing what is currently playing: the title comes from
 * PlaybackFragment.streamInfo, and the description and image come from the RewindPlaybackState
 * singleton. initView is the one refresh path. It runs when the view is created, when playback
 * starts, and when a title-change broadcast arrives, both of which are registered in onResume. The
 * stream type picks the image source: podcast, video and billboard use podcastImage, while live,
 * ICE and advert look up the icon of the live stream entry whose streams contain the current live
 * URL. Glide loads every image with the tenant logo drawable as placeholder and error image.
 */
package za.co.immedia.alchemy.ui.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import za.co.immedia.alchemy.GlideApp
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.databinding.FragmentNowPlayingBinding
import za.co.immedia.alchemy.remote.model.mix.MixedTabSettings
import za.co.immedia.alchemy.rewind.RewindMediaPlayerJ
import za.co.immedia.alchemy.rewind.listeners.RewindPlayerStateListener
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState.StreamType
import za.co.immedia.alchemy.rewind.model.Stream
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.utils.settings.SettingsHelper

class NowPlayingFragment : BaseFragment(), RewindPlayerStateListener {

    private lateinit var binding: FragmentNowPlayingBinding
    /**
     * Set only by newInstance and not written to the arguments, so an instance the system
     * recreates has null here.
     */
    private var mixTab: MixedTabSettings? = null
    private var settingsHelper: SettingsHelper? = null
    /**
     * Resolved on first use; the activity must be a HomeActivity holding a fragment tagged
     * "PlaybackFragment", otherwise the cast fails.
     */
    private val playbackFragment by lazy {
        (requireActivity() as HomeActivity).supportFragmentManager.findFragmentByTag(
            "PlaybackFragment"
        ) as PlaybackFragment
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A null action returns immediately; the isAdded check keeps initView from touching
            // the binding after the fragment is detached.
            when (intent.action ?: return) {
                "za.co.immedia.fabrik.izwi.action.ACTION_PLAYING_AUDIO_TITLE_CHANGE" -> if (isAdded) {
                    initView()
                }

            }
        }
    }

    override fun playbackProgress(progress: Long, playbackDuration: Long) {
    }

    companion object {

        fun newInstance(mixTab: MixedTabSettings): NowPlayingFragment {
            return NowPlayingFragment().apply {
                this.mixTab = mixTab
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentNowPlayingBinding.inflate(inflater, container, false)
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settingsHelper = SettingsHelper(applicationContext, Gson())
        initView()
    }

    fun initView() {
        // The title is set even when the playback state is null, so the title fetched from
        // PlaybackFragment stays until emptyPlaybackView replaces it.
        binding.headerTitleTextView.text = playbackFragment.streamInfo

        val instance = RewindPlaybackState.getInstance()
        if (instance != null) {
            binding.headerDescriptionTextView.text = instance.podcastDescription
            when (instance.streamType) {
                StreamType.PODCAST -> setPlaybackImage(instance.podcastImage)
                StreamType.VIDEO -> setPlaybackImage(instance.podcastImage)
                StreamType.BILLBOARD -> setPlaybackImage(instance.podcastImage)
                StreamType.LIVESTREAM -> setPlaybackImage(getLiveStreamImage())
                StreamType.ICE -> setPlaybackImage(getLiveStreamImage())
                StreamType.ADVERT -> setPlaybackImage(getLiveStreamImage())
                else -> {
                    // Other stream types, including a null type, get the live icon only when
                    // streamInfo is non-empty, the live info is set up and the stream list is
                    // non-empty; otherwise the image is left unchanged.
                    val streamInfo = playbackFragment.streamInfo
                    if (!streamInfo.isNullOrEmpty() && playbackFragment.liveStreamInfoSetup) {
                        val multiStreamResponses = playbackFragment.multiStreamResponses
                        if (!multiStreamResponses.isNullOrEmpty()) {
                            setPlaybackImage(getLiveStreamImage())
                        }
                    }
                }
            }
        } else {
            emptyPlaybackView()
        }
    }

    private fun emptyPlaybackView() {
        // Resets the title, description and image together to the no-items state.
        binding.headerTitleTextView.text = getString(R.string.no_items_playing)
        binding.headerDescriptionTextView.text = getString(R.string.no_items_playing_description)
        setEmptyPlaybackImage()
    }

    private fun setEmptyPlaybackImage() {
        GlideApp.with(requireContext())
            .load(R.drawable.bg_about_tenant_logo)
            .placeholder(R.drawable.bg_about_tenant_logo)
            .error(R.drawable.bg_about_tenant_logo)
            .into(binding.ivPlayBackImage)
    }

    private fun setPlaybackImage(image: String?) {
        // Null or empty sources fall back to the logo, which also covers the empty result of
        // getLiveStreamImage.
        if (image.isNullOrEmpty()) {
            setEmptyPlaybackImage()
        } else {
            GlideApp.with(requireContext())
                .load(image)
                .placeholder(R.drawable.bg_about_tenant_logo)
                .error(R.drawable.bg_about_tenant_logo)
                .into(binding.ivPlayBackImage)
        }
    }

    // Icon of the live stream entry that holds the currently playing stream URL
    private fun getLiveStreamImage(): String {
        // Stays empty when the list is null or empty or when no stream matches. For example, with
        // entries A [u1, u2] and B [u3] and liveStreamURL u3, it returns B's icon. The outer break
        // stops at the first matching entry, so earlier entries win.
        var image = ""

        // Plain let also runs on a null list; the isNullOrEmpty check handles that case by
        // returning the empty image.
        playbackFragment.multiStreamResponses.let {
            if (it.isNullOrEmpty()) {
                return image
            }

            val liveStreamURL = RewindPlaybackState.getInstance().liveStreamURL

            for (i in it.indices) {
                var isCurrent = false
                val list: List<Stream> = it[i].streams
                for (stream in list) {
                    if (stream.url == liveStreamURL) {
                        isCurrent = true
                        image = it[i].icon
                        break
                    }
                }
                if (isCurrent) {
                    break
                }
            }
        }
        return image
    }

    override fun onResume() {
        super.onResume()
        RewindMediaPlayerJ.getInstance().addPodcastPlayerStateListener(
            this,
            "live_stream",
            false
        )

        val filter = IntentFilter()
        filter.addAction("za.co.immedia.fabrik.izwi.action.ACTION_PLAYING_AUDIO_TITLE_CHANGE")
        // The receiver is registered on each resume alongside the player listener, so title
        // changes refresh the header only after onResume.
        registerReceiver(broadcastReceiver, filter)
    }

    override fun checkForStreamData(streamType: StreamType?): Boolean {
        // Always answers false to the player's stream-data check.
        return false
    }

    override fun onStartPlayback() {
        // isAdded guards against callbacks that arrive while the fragment is detached.
        if (isAdded) {
            initView()
        }
    }

    override fun onStopPlayback() {
        // The header is cleared only when the stopped stream is not LIVESTREAM and no live stream
        // list exists; otherwise the last header stays visible.
        if (RewindPlaybackState.getInstance().streamType != StreamType.LIVESTREAM) {
            val multiStreamResponses = playbackFragment.multiStreamResponses
            if (multiStreamResponses.isNullOrEmpty() && isAdded) {
                emptyPlaybackView()
            }
        }
    }

    /**
     * Pause, resume and error events leave the header unchanged.
     */
    override fun onPausePlayback() {

    }

    override fun onResumePlayback() {

    }

    override fun onPlaybackError() {

    }
}
