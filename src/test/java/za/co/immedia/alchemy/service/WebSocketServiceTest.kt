/*
 * Runs the real WebSocket service behind HomeActivity against a stub socket server, and records
 * every broadcast the service sends. openHome registers a receiver for seven actions, which
 * appends each intent to received. It then signs in, opens home on the rewind tab, waits for the
 * first live-stream broadcast, and checks that the server's last text was the token JSON.
 * closeHome tears the activity down and waits until the server holds no sockets, so sockets from
 * one test never reach the next. The tests read the broadcasts back through extras, in arrival
 * order.
 */
package za.co.immedia.alchemy.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import za.co.immedia.alchemy.BackendRule
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.service.WebSocketService.*
import za.co.immedia.alchemy.settings
import za.co.immedia.alchemy.signIn
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.ui.login.LoginActivity
import za.co.immedia.alchemy.waitFor

@RunWith(RobolectricTestRunner::class)
class WebSocketServiceTest {
    @get:Rule val backend = BackendRule()
    private val app = RuntimeEnvironment.getApplication()
    private val received = mutableListOf<Intent>()
    private lateinit var home: ActivityController<HomeActivity>

    /**
     * Returns one value of the named extra for each received intent with that action, oldest
     * first. The values are Any?, so callers cast them or call toString. The `!!` fails the test
     * if a matching intent carried no extras.
     */
    private fun extras(action: String, extra: String) = received.filter { it.action == action }.map { it.extras!!.get(extra) }

    /** Signs in and opens the home screen, which binds the service; returns once the server has taken the token. */
    @Before
    fun openHome() {
        // Set before the activity binds the service, and cleared in closeHome so it does not stay
        // set for later tests.
        System.setProperty("robolectric.bindRealServices", "true")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent }
        }
        val actions = listOf(ACTION_WEB_SOCKET_CONNECTION_STATUS, ACTION_LIVE_STREAM_RECEIVED, ACTION_LIVE_FEED_RECEIVED,
            ACTION_CHAT_MESSAGE_RECEIVED, ACTION_CHAT_MESSAGE_DELETED, ACTION_CHAT_MESSAGE_UPDATED, ACTION_EVENT_NOTICE_RECEIVED)
        // One filter covers all seven actions, so a single receiver collects everything the
        // service broadcasts.
        app.registerReceiver(receiver, IntentFilter().apply { actions.forEach(::addAction) }, Context.RECEIVER_EXPORTED)
        val token = signIn("admin").accessToken
        // on the rewind tab: the chat pages of the messages tab use the socket as well
        home = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(app, HomeActivity::class.java).putExtra(LoginActivity.SELECTED_TAB, R.id.navigation_rewind)).setup()
        // Every test therefore starts with a connected, authenticated socket and one live-stream
        // broadcast already received.
        waitFor { received.any { it.action == ACTION_LIVE_STREAM_RECEIVED } }
        assertEquals("{\"accessToken\":\"$token\"}", backend.stub.lastSocketText())
    }

    @After
    fun closeHome() {
        home.pause().stop().destroy()
        // Until the server counts zero sockets, a socket left over here could inflate the
        // socketCount checks of the next test.
        waitFor { backend.stub.socketCount() == 0 }
        System.clearProperty("robolectric.bindRealServices")
    }

    @Test
    fun connectsAuthenticatesAndReceivesTheLiveStreams() {
        // Exactly one connection-status broadcast, true, has arrived since setup.
        assertEquals(listOf(true), extras(ACTION_WEB_SOCKET_CONNECTION_STATUS, EXTRA_WEB_SOCKET_CONNECTION_STATUS))
        assertTrue((extras(ACTION_LIVE_STREAM_RECEIVED, EXTRA_LIVE_STREAM_RESPONSE)[0] as String).contains("\"id\":\"live-1\""))
    }

    @Test
    fun eachMessageTypeBecomesItsBroadcastWithThePayload() {
        val sent = listOf("live" to ACTION_LIVE_FEED_RECEIVED, "chatmessage" to ACTION_CHAT_MESSAGE_RECEIVED,
            "chatdelete" to ACTION_CHAT_MESSAGE_DELETED, "ChatUpdate" to ACTION_CHAT_MESSAGE_UPDATED,
            "notice" to ACTION_EVENT_NOTICE_RECEIVED, "livestream1_9" to ACTION_LIVE_STREAM_RECEIVED)
        // Maps each action to its extra key. The three chat actions have no entry, so getValue
        // falls back to EXTRA_CHAT_MESSAGE_RESPONSE through withDefault.
        val extra = mapOf(ACTION_LIVE_FEED_RECEIVED to EXTRA_LIVE_FEED_RESPONSE, ACTION_EVENT_NOTICE_RECEIVED to EXTRA_EVENT_NOTICE_RESPONSE,
            ACTION_LIVE_STREAM_RECEIVED to EXTRA_LIVE_STREAM_RESPONSE).withDefault { EXTRA_CHAT_MESSAGE_RESPONSE }
        sent.forEach { (type, _) ->
            backend.stub.push(type, if (type == "livestream1_9") "[{\"id\":\"$type-1\"}]" else "{\"id\":\"$type-1\",\"groupId\":\"general\"}")
        }
        // The connection already produced one live-stream broadcast, so a second one means the
        // livestream1_9 push, sent last, has been handled.
        waitFor { extras(ACTION_LIVE_STREAM_RECEIVED, EXTRA_LIVE_STREAM_RESPONSE).size == 2 }
        sent.forEach { (type, action) ->
            assertTrue(type, extras(action, extra.getValue(action)).last().toString().contains("{\"id\":\"$type-1\""))
        }
    }

    @Test
    fun aRepeatedChatMessageIsBroadcastAndCountedOnce() {
        listOf("c1", "c1", "c2").forEach { backend.stub.push("chatmessage", "{\"id\":\"$it\",\"groupId\":\"general\"}") }
        waitFor { extras(ACTION_CHAT_MESSAGE_RECEIVED, EXTRA_CHAT_MESSAGE_RESPONSE).any { "c2" in it.toString() } }
        // Three pushes give two broadcasts: the repeated c1 is dropped. The unread count for
        // general rises by two, not three.
        assertEquals(2, received.count { it.action == ACTION_CHAT_MESSAGE_RECEIVED })
        assertEquals(2, settings().getUnreadCount("general"))
    }

    @Test
    fun aNetworkEventWhileASocketConnectsKeepsThatOneSocket() {
        // A second service instance, created directly, opens its own socket. That makes two
        // sockets when the connectivity broadcast arrives.
        val second = Robolectric.buildService(WebSocketService::class.java).create()
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { backend.stub.socketCount() == 2 }
        // The pause gives any extra socket time to appear. The count must still be 2, so the
        // network event did not open a third.
        Thread.sleep(500)
        assertEquals(2, backend.stub.socketCount())
        second.destroy()
    }

    @Test
    fun losingAndRegainingTheNetworkReconnects() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        fun network(state: NetworkInfo.State) {
            // Sets a Wi-Fi network in the given state as the active network, then broadcasts the
            // change as the system would.
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state))
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        }
        network(NetworkInfo.State.DISCONNECTED)
        // Losing the network must close the socket and broadcast false as the newest connection
        // status.
        waitFor { backend.stub.socketCount() == 0 && extras(ACTION_WEB_SOCKET_CONNECTION_STATUS, EXTRA_WEB_SOCKET_CONNECTION_STATUS).last() == false }
        network(NetworkInfo.State.CONNECTED)
        // The new connection sends a second live-stream broadcast, which shows it has
        // authenticated again.
        waitFor { extras(ACTION_LIVE_STREAM_RECEIVED, EXTRA_LIVE_STREAM_RESPONSE).size == 2 }
        assertEquals(listOf(true, false, true), extras(ACTION_WEB_SOCKET_CONNECTION_STATUS, EXTRA_WEB_SOCKET_CONNECTION_STATUS))
    }
}
