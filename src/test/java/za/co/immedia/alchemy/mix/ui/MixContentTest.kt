/*
 * Exercises the rewind tab of the home screen against the test backend. The served mix items are
 * listed in order, and a live item pushed over the web socket goes on top without duplicating one
 * already listed. Tapping an item starts rewind playback of its audio, and an unreachable backend
 * ends in a network-error toast. Each test opens HomeActivity afresh and reaches the tab through
 * the bottom navigation.
 */
package za.co.immedia.alchemy.mix.ui

import android.content.ComponentName
import android.os.Looper
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import za.co.immedia.alchemy.BackendRule
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.backend.BackendStub
import za.co.immedia.alchemy.rewind.RewindMediaPlayerJ
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState
import za.co.immedia.alchemy.service.RewindMediaPlayerService
import za.co.immedia.alchemy.service.WebSocketService
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.signIn
import za.co.immedia.alchemy.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MixContentTest {
    @get:Rule
    val backend = BackendRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var home: HomeActivity

    /**
     * Stops the shared player after each test so that playback from one test does not run into the
     * next.
     */
    @After
    fun release() = RewindMediaPlayerJ.getInstance().stop()

    /** Opens the home screen and taps its rewind tab. */
    private fun openRewindTab() {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_rewind
    }

    /** The titles on screen, once there are count of them. */
    private fun titles(count: Int): List<String> {
        // Each round advances the main looper's clock by 50 ms, so delayed posts run too. It ends
        // once the adapter holds exactly count items and the last one has a view holder, which
        // means it is laid out.
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            list()?.let { it.adapter!!.itemCount == count && it.findViewHolderForAdapterPosition(count - 1) != null } == true
        }
        return (0 until count).map { (list()!!.findViewHolderForAdapterPosition(it)!!.itemView as TextView).text.toString() }
    }

    private fun list() = home.findViewById<RecyclerView>(R.id.mix_content_list)

    @Test
    fun theAllPageListsTheServedItemsInOrder() {
        openRewindTab()
        assertEquals(listOf("Morning Show rewind", "Sports Hour rewind"), titles(2))
    }

    @Test
    fun aLiveItemPushedOverTheSocketGoesOnTopOnce() {
        // Lets bound services such as WebSocketService really run; the finally block clears it so
        // that later tests bind nothing real.
        System.setProperty("robolectric.bindRealServices", "true")
        try {
            signIn()
            openRewindTab()
            titles(2)
            // The live-stream broadcast shows that the socket service has started receiving before
            // anything is pushed.
            waitFor { shadowOf(app).broadcastIntents.any { it.action == WebSocketService.ACTION_LIVE_STREAM_RECEIVED } }
            // Pushes the first item, which is already listed; the expected three titles show it is
            // not added a second time, while the new item lands at index 0.
            backend.stub.push("live", BackendStub.Json.write(backend.stub.mixContent[0]))
            backend.stub.addLiveMixItem("Breaking News")
            assertEquals(listOf("Breaking News", "Morning Show rewind", "Sports Hour rewind"), titles(3))
        } finally {
            System.clearProperty("robolectric.bindRealServices")
        }
    }

    @Test
    fun tappingAnItemPlaysItAsRewindContent() {
        openRewindTab()
        titles(2)
        val shownTitles = mutableListOf<String>() // the short audio may end (and the panel empty) between two looks
        home.findViewById<TextView>(R.id.header_title_text_view)!!.doAfterTextChanged { shownTitles += it.toString() }
        val service = Robolectric.buildService(RewindMediaPlayerService::class.java).create()
        // Routes the activity's bindService for the player service to the binder of a service
        // built here, so the test holds that same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RewindMediaPlayerService::class.java), service.get().onBind(null)
        )
        // Position 1 is Sports Hour rewind, whose id the broadcast below must carry as mix-2.
        list()!!.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric only records started services, so the first recorded intent that carries an
        // action is delivered to the built service by hand.
        val play = generateSequence { shadowOf(app).nextStartedService }.first { it.action != null }
        service.withIntent(play).startCommand(0, 1)
        val started = shadowOf(app).broadcastIntents
            .last { it.action == "za.co.immedia.fabrik.izwi.service.MediaPlayerService.action.playback.started" }
        assertEquals("mix-2", started.getStringExtra("za.co.immedia.fabrik.izwi.service.MediaPlayerService.extra.playback.podcast.id"))
        assertEquals(RewindPlaybackState.StreamType.PODCAST, RewindPlaybackState.getInstance().streamType)
        assertEquals(backend.stub.baseUrl() + "/media/audio.wav", RewindPlaybackState.getInstance().liveStreamURL)
        // Waits until the header has shown the tapped title at some point, using the texts
        // recorded above.
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            "Sports Hour rewind" in shownTitles
        }
    }

    @Test
    fun anUnreachableBackendShowsTheNetworkError() {
        // Stopping the backend before the activity opens makes its first request fail.
        backend.stub.stop()
        openRewindTab()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.network_connectivity_error) }
    }
}
