/*
 * Runs PlayerActivity under Robolectric against the local backend's media URLs. It checks that
 * single and list view intents reach the ExoPlayer behind the player view, and that an unknown
 * action only shows a toast. It also checks that taps and swipes on the player view toggle the
 * action bar or finish the activity, and that a load error is followed by a toast and closing
 * about three seconds later. Each test opens the activity through start and then advances the
 * paused main looper with until, because the player's work runs as posted, delayed messages. The
 * After method tears the controller down, so every test must call start first, or the lateinit
 * controller throws.
 */
package za.co.immedia.alchemy.utils

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import za.co.immedia.alchemy.BackendRule
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule
    val backend = BackendRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<PlayerActivity>
    /**
     * These getters read the controller again on each call, so they always reflect the current
     * activity and the player currently attached to the view.
     */
    private val activity get() = controller.get()
    private val player get() = activity.findViewById<PlayerView>(R.id.player_view)!!.player

    private fun start(intent: Intent) {
        // setClass points the action intent at PlayerActivity, and setup() drives the activity
        // through create, start and resume before the test continues.
        controller = Robolectric.buildActivity(PlayerActivity::class.java, intent.setClass(app, PlayerActivity::class.java)).setup()
    }

    @After
    fun close() = controller.pause().stop().destroy().let { }

    /** Lets time pass, so that ExoPlayer's delayed work runs. */
    private fun until(condition: () -> Boolean) = waitFor {
        // Each evaluation of the block advances the main looper by 50 ms, running the messages
        // that fall due in that window, and then reports the condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * Down time and event time are equal and x is fixed at 100, so only the action and y vary
     * between the events of a gesture.
     */
    private fun touch(action: Int, y: Float) = activity.findViewById<PlayerView>(R.id.player_view)!!
        .dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100f, y, 0))

    @Test
    fun viewActionPlaysTheUri() {
        start(Intent(PlayerActivity.ACTION_VIEW, Uri.parse(backend.stub.baseUrl() + "/media/audio.wav")))
        until { player!!.playbackState == Player.STATE_READY || player!!.isPlaying }
    }

    @Test
    fun stoppingAndStartingResumesWherePlaybackWasAndANewSourceKeepsTheScreen() {
        val audio = Uri.parse(backend.stub.baseUrl() + "/media/audio.wav")
        start(Intent(PlayerActivity.ACTION_VIEW, audio))
        until { player!!.playbackState == Player.STATE_READY }
        // Playback is paused so that the position stays at 1500 while the looper is idled through
        // the lifecycle round trip.
        player!!.playWhenReady = false
        player!!.seekTo(1500)
        controller.pause().stop().start().resume()
        until { player!!.playbackState == Player.STATE_READY }
        assertEquals(1500L, player!!.currentPosition)
        // a new source has no tracks until it is read
        player!!.setMediaItem(MediaItem.fromUri(audio))
        until { player!!.playbackState == Player.STATE_READY }
    }

    @Test
    fun viewListActionConcatenatesTheUris() {
        val audio = backend.stub.baseUrl() + "/media/audio.wav"
        // The extra is a String array, and the same URI listed twice should give two windows.
        start(Intent(PlayerActivity.ACTION_VIEW_LIST).putExtra(PlayerActivity.EXTRA_URI_LIST, arrayOf(audio, audio)))
        until { player!!.currentTimeline.windowCount == 2 }
    }

    @Test
    fun anUnknownActionLoadsNothing() {
        start(Intent("other"))
        assertEquals(app.getString(R.string.unexpected_intent_action, "other"), ShadowToast.getTextOfLatestToast())
        assertTrue(player!!.currentTimeline.isEmpty)
    }

    @Test
    fun aTapTogglesTheActionBarAndASwipeCloses() {
        // An unknown action loads no media, so only the touch handling is exercised.
        start(Intent("other"))
        val shown = activity.supportActionBar!!.isShowing
        // A down and an up at the same point form a tap.
        touch(MotionEvent.ACTION_DOWN, 500f)
        touch(MotionEvent.ACTION_UP, 500f)
        assertEquals(!shown, activity.supportActionBar!!.isShowing)
        // The 400 px downward move between down and up counts as a swipe.
        touch(MotionEvent.ACTION_DOWN, 500f)
        touch(MotionEvent.ACTION_MOVE, 900f)
        touch(MotionEvent.ACTION_UP, 900f)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPlaybackErrorShowsTheFailureToastAndClosesAfterThreeSeconds() {
        // an image: no extractor reads it
        start(Intent(PlayerActivity.ACTION_VIEW, Uri.parse(backend.stub.baseUrl() + "/media/logo.png")))
        until { player!!.playerError != null }
        // Time is counted from the first poll that saw the error. Together with the next 200 ms,
        // this brackets the three-second delay: there is no toast and no finishing before it, and
        // both happen after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertFalse(activity.isFinishing)
        assertNull(ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(app.getString(R.string.toast_failed_to_load_video_try_again), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
