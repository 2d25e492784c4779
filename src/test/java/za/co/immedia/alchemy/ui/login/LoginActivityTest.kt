/*
 * Fills LoginActivity's user name and password, presses sign in against the BackendRule stub, then
 * checks the stored user and the intent that opens Home. signInWith returns the activity right
 * after the click, so the test waits for it to finish before asserting.
 */
package za.co.immedia.alchemy.ui.login

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.co.immedia.alchemy.BackendRule
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.settings
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.waitFor

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule
    val backend = BackendRule()

    private fun signInWith(userName: String, password: String): LoginActivity {
        // The tab extra passed in here is what the test later expects on the Home intent.
        // navigation_rewind differs from Home's default tab, navigation_messages, so a forwarded
        // value is told apart from the default.
        val intent = Intent().putExtra(LoginActivity.SELECTED_TAB, R.id.navigation_rewind)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        activity.findViewById<android.widget.EditText>(R.id.user_name)!!.setText(userName)
        activity.findViewById<android.widget.EditText>(R.id.password)!!.setText(password)
        activity.findViewById<android.view.View>(R.id.sign_in_button)!!.performClick()
        return activity
    }

    @Test
    fun signingInStoresTheUserAndOpensHomeOnTheSelectedTab() {
        val activity = signInWith("admin", "admin")
        // The activity finishing marks the end of the sign-in round trip.
        waitFor { activity.isFinishing }
        val user = settings().applicationUser
        assertEquals(true, user.trusted)
        // The stored access token must map back to admin in the stub, which ties the saved user to
        // the stub's sign-in response.
        assertEquals(backend.stub.userFor(user.accessToken).userName, "admin")
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        // getIntExtra defaults to 0, so a missing extra fails this check.
        assertEquals(R.id.navigation_rewind, next.getIntExtra(LoginActivity.SELECTED_TAB, 0))
    }
}
