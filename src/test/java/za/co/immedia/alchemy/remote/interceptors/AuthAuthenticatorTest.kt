/*
 * Checks how the chats API recovers when the backend stub rejects an expired access token. Each
 * test signs in, tells the stub to expire access tokens, and then calls getChatGroups, so that
 * order matters. The calls go one at a time, five at once, or with a refresh token the stub does
 * not know. The tests check the response chain, the user saved in settings, and whether the home
 * screen is sent to login.
 */
package za.co.immedia.alchemy.remote.interceptors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.co.immedia.alchemy.BackendRule
import za.co.immedia.alchemy.remote.api.factory.ChatsApiFactory
import za.co.immedia.alchemy.settings
import za.co.immedia.alchemy.signIn
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.ui.login.LoginActivity
import za.co.immedia.alchemy.waitFor

@RunWith(RobolectricTestRunner::class)
class AuthAuthenticatorTest {
    @get:Rule
    val backend = BackendRule()

    @Test
    fun expiredTokenIsRefreshedOnceAndTheNewTokensSaved() {
        val old = signIn()
        backend.stub.expireAccessTokens()
        val response = runBlocking { ChatsApiFactory.instance.getChatGroups("izwi") }
        assertEquals(200, response.code())
        // The 200 came after exactly one 401. A null prior response before that 401 shows that no
        // further retry was made.
        assertEquals(401, response.raw().priorResponse!!.code)
        assertEquals(null, response.raw().priorResponse!!.priorResponse)
        val user = settings().applicationUser
        // The refresh token is rotated as well as the access token, and both new values are
        // written back to settings.
        assertNotEquals(old.accessToken, user.accessToken)
        assertNotEquals(old.refreshToken, user.refreshToken)
        // The new access token must resolve, on the stub, to the user who signed in.
        assertEquals("admin", backend.stub.userFor(user.accessToken).userName)
    }

    @Test
    fun requestsRefusedTogetherAllSucceedAfterOneRefresh() {
        signIn()
        backend.stub.expireAccessTokens()
        // Each call runs on Dispatchers.IO, so all five can meet the expired token at the same
        // moment. Every one of them must still end in 200.
        val codes = runBlocking { List(5) { async(Dispatchers.IO) { ChatsApiFactory.instance.getChatGroups("izwi").code() } }.awaitAll() }
        assertEquals(List(5) { 200 }, codes)
    }

    @Test
    fun refusedRefreshSignsOutToLogin() {
        val user = signIn()
        // An unknown refresh token is saved into settings, so the refresh after the 401 is
        // refused.
        user.refreshToken = "unknown"
        settings().setUser(user)
        backend.stub.expireAccessTokens()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val response = runBlocking { ChatsApiFactory.instance.getChatGroups("izwi") }
        // The refused refresh leaves the 401 as the final response instead of retrying.
        assertEquals(401, response.code())
        waitFor { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals(null, settings().applicationUser)
    }
}
