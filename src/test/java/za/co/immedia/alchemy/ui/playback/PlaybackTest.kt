/*
 * Plays a live stream through HomeActivity's stream list and RewindMediaPlayerService, then
 * follows notification actions and connectivity changes. @Before clears the shared
 * RewindPlaybackState and builds Home, and @After stops the RewindMediaPlayerJ player.
 * playFirstLiveStream broadcasts the stub's streams as WebSocketService would, taps the first row,
 * and hands the recorded play intent to the service controller, because starting a service only
 * records it. Results are read from the service's foreground notification, from broadcasts counted
 * by action, and from RewindPlaybackState.
 */
package za.co.immedia.alchemy.ui.playback

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import za.co.immedia.alchemy.BackendRule
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.backend.BackendStub
import za.co.immedia.alchemy.rewind.RewindMediaPlayerJ
import za.co.immedia.alchemy.rewind.model.RewindPlaybackState
import za.co.immedia.alchemy.service.RewindMediaPlayerService
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val backend = BackendRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * screen is kept so that a test can recreate the activity. home is then reassigned to the new
     * instance.
     */
    private lateinit var screen: ActivityController<HomeActivity>
    private lateinit var home: HomeActivity
    private lateinit var service: ServiceController<RewindMediaPlayerService>

    @Before
    fun openHomeWithNothingPlaying() {
        // RewindPlaybackState is a static instance shared by all tests, so it is cleared before
        // Home is built and Home starts with nothing playing.
        RewindPlaybackState.setInstance(null)
        screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home = screen.get()
    }

    @After
    fun release() = RewindMediaPlayerJ.getInstance().stop()

    /** Lets time pass, so that ExoPlayer's and the UI's delayed work runs. */
    private fun until(condition: () -> Boolean) = waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    private fun text(id: Int) = home.findViewById<TextView>(id)!!.text.toString()

    /**
     * Reads the notification posted under the same id that the foreground assertion expects.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(233)

    /**
     * Counts every broadcast with this action recorded since the test began, so counts add up
     * across steps.
     */
    private fun sent(action: String) = shadowOf(app).broadcastIntents.count { it.action == action }

    /** The stand-in's live streams, as WebSocketService hands on its livestream1_9 message. */
    private fun playFirstLiveStream(): RecyclerView {
        // setPackage limits the broadcast to this app's receivers. The payload is the stub's live
        // streams, serialized by BackendStub.Json.
        app.sendBroadcast(
            Intent("za.co.immedia.fabrik.izwi.service.WebSocketService.action.LIVE_STREAM_RECEIVED")
                .setPackage(app.packageName).putExtra(
                    "za.co.immedia.fabrik.izwi.service.WebSocketService.extra.LIVE_STREAM_RESPONSE",
                    BackendStub.Json.write(backend.stub.liveStreams)
                )
        )
        until { home.findViewById<RecyclerView>(R.id.recycler_view)?.findViewHolderForAdapterPosition(0) != null }
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)!!
        assertEquals("Izwi FM", (list.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text)
        // The service is created through a controller, and its binder is registered for its
        // component name, so the app's bindService calls connect to this same instance.
        service = Robolectric.buildService(RewindMediaPlayerService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RewindMediaPlayerService::class.java), service.get().onBind(null)
        )
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric records the binding as a start too; the play action follows it
        val play = generateSequence { shadowOf(app).nextStartedService }.first { it.action != null }
        // Every startCommand call gets a new start id, 1 here and then 2 and 3 in the tests below.
        service.withIntent(play).startCommand(0, 1)
        return list
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tappingALiveStreamPlaysItAndTheNotificationPausesAndResumesIt() {
        val list = playFirstLiveStream()
        // Playing puts the service in the foreground with a Pause action and sends one
        // playback-started broadcast. The first row is then coloured live_stream_playing.
        assertEquals(233, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals("Pause", shadowOf(service.get()).lastForegroundNotification.actions[0].title)
        assertEquals(1, sent("za.co.immedia.fabrik.izwi.service.MediaPlayerService.action.playback.started"))
        assertEquals(
            app.getColor(R.color.live_stream_playing),
            (list.findViewHolderForAdapterPosition(0)!!.itemView.background as ColorDrawable).color
        )
        val image = home.findViewById<ImageView>(R.id.iv_play_back_image)!!
        until { text(R.id.header_title_text_view) == "Izwi FM" }
        // Comparing the bitmap's top-left pixel with a fixed ARGB value depends on NATIVE graphics
        // mode, which draws real pixels.
        until { ((image.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)) == 0xFFF57C00.toInt() }

        // After a pause intent, the notification shows Play, the pause action is broadcast once,
        // and the state reads STOPPED rather than PAUSED.
        service.withIntent(Intent("za.co.immedia.fabrik.izwi.action_pause")).startCommand(0, 2)
        assertEquals("Play", notification().actions[0].title)
        assertEquals(1, sent("za.co.immedia.fabrik.izwi.action_pause"))
        assertEquals(RewindPlaybackState.State.STOPPED, RewindPlaybackState.getInstance().streamState)

        // A play intent brings back the Pause action and sends a second playback-started
        // broadcast.
        service.withIntent(Intent("za.co.immedia.fabrik.izwi.action_play")).startCommand(0, 3)
        assertEquals("Pause", shadowOf(service.get()).lastForegroundNotification.actions[0].title)
        assertEquals(2, sent("za.co.immedia.fabrik.izwi.service.MediaPlayerService.action.playback.started"))
    }

    @Test
    fun goingOfflinePausesPlaybackWithAToast() {
        playFirstLiveStream()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // The current network info is saved so it can be restored later in the test.
        val online = connectivity.activeNetworkInfo
        // A null active network followed by the connectivity broadcast makes the app see itself
        // offline. It shows the connectivity toast, the state becomes PAUSED, and the notification
        // offers Play.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.network_connectivity_error), ShadowToast.getTextOfLatestToast())
        assertEquals(RewindPlaybackState.State.PAUSED, RewindPlaybackState.getInstance().streamState)
        assertEquals("Play", notification().actions[0].title)

        // a second loss, then the network returns: no five-minute countdown stops the resumed stream
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(connectivity).setActiveNetworkInfo(online)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RewindPlaybackState.State.PLAYING, RewindPlaybackState.getInstance().streamState)
        // Six minutes pass after the stream resumes, and the pause count stays at the 2 sent
        // during the losses, so no delayed stop fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertEquals(2, sent("za.co.immedia.fabrik.izwi.action_pause"))
    }

    @Test
    fun theNetworkReturningResumesAPausedStreamTheServiceHasNoStateFor() {
        // No stream was ever played: the service exists only through its controller, and the state
        // is set to PAUSED by hand. A single connectivity broadcast must then lead to one resume
        // broadcast.
        service = Robolectric.buildService(RewindMediaPlayerService::class.java).create()
        RewindPlaybackState.setInstance(RewindPlaybackState().apply { streamState = RewindPlaybackState.State.PAUSED })
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, sent("za.co.immedia.fabrik.izwi.action_resume"))
    }

    @Test
    fun aRecreatedScreenListsThePlayingStreamsAgain() {
        playFirstLiveStream()
        // recreate destroys and rebuilds the activity, so home is reassigned. The wait passes only
        // if the new list shows a row again.
        home = screen.recreate().get()
        until { home.findViewById<RecyclerView>(R.id.recycler_view)?.findViewHolderForAdapterPosition(0) != null }
    }

    @Test
    fun withNothingPlayingNowPlayingShowsTheEmptyTexts() {
        // Idling lets the now-playing header fill in from the empty state set in @Before.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.no_items_playing), text(R.id.header_title_text_view))
        assertEquals(app.getString(R.string.no_items_playing_description), text(R.id.header_description_text_view))
    }
}
