package za.co.immedia.alchemy.ui.playback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.ui.base.BaseFragment

/**
 * The playback panel at the top of HomeActivity.
 */
class PlaybackFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_playback, container, false)
}
