/*
 * Checks HomeActivity under Robolectric with no backend rule. Opened from the package's launcher
 * intent, it hosts a PlaybackFragment under the tag "PlaybackFragment" and a three-item bottom
 * navigation starting on messages. It also gets through a full lifecycle that includes a second
 * resume.
 */
package za.co.immedia.alchemy.ui.home

import android.content.Intent
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.ui.playback.PlaybackFragment

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @Test
    fun launcherOpensHomeWithPlaybackPanelAndNavigation() {
        // getLaunchIntentForPackage resolves the manifest's launcher activity, and !! fails if no
        // launcher activity is declared.
        val launch = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)!!
        val activity = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("PlaybackFragment") is PlaybackFragment)
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)!!
        assertEquals(R.id.navigation_messages, navigation.selectedItemId)
        assertEquals(3, navigation.menu.size())
    }

    @Test
    fun homeSurvivesASecondResumeAndItsDestruction() {
        // Nothing is asserted here: the test passes as long as no step from setup through destroy
        // throws.
        Robolectric.buildActivity(HomeActivity::class.java).setup().pause().resume().pause().stop().destroy()
    }
}
