/*
 * Opens HomeActivity signed in as admin against the stub backend, and reads the chat ViewPager.
 * open waits for the pager's adapter. shown polls until a resumed chat page lists at least one
 * non-header item. title reads the action bar. The tests expect General at page 0 and Sport at
 * page 1, with any group added to the stub coming after them.
 */
package za.co.immedia.alchemy.ui.chat

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.viewpager.widget.ViewPager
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
import za.co.immedia.alchemy.BackendRule
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.settings
import za.co.immedia.alchemy.signIn
import za.co.immedia.alchemy.ui.chat.information.ChatMessageKtFragment
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.waitFor

/** The messages tab as the host of the chat pages: title, push and chat extras, offline groups, unread counts. */
@RunWith(RobolectricTestRunner::class)
class ChatGroupsFragmentTest {
    @get:Rule val backend = BackendRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var home: ActivityController<HomeActivity>

    @Before
    fun signInAsAdmin() {
        signIn("admin")
    }

    private fun open(intent: Intent? = null): ViewPager {
        home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        // The `!!` fails the test if the opened screen has no chat pager.
        return home.get().findViewById<ViewPager>(R.id.chat_pager)!!.also { pager -> waitFor { pager.adapter != null } }
    }

    /** The shown chat page, once it has messages. */
    private fun shown(): ChatMessageKtFragment {
        var chat: ChatMessageKtFragment? = null
        waitFor {
            chat = home.get().supportFragmentManager.findFragmentById(R.id.content)!!.childFragmentManager.fragments
                .filterIsInstance<ChatMessageKtFragment>().firstOrNull { it.isResumed }
            // Header items are skipped, so a page counts as shown only once it has a real message.
            chat?.mChatAdapter?.chatItems?.any { !it.isHeader } == true
        }
        return chat!!
    }

    private fun title() = home.get().supportActionBar!!.title

    @Test
    fun theActionBarNamesTheShownGroupAfterSwipes() {
        backend.stub.addChatGroup("news", "News", "Group")
        val pager = open()
        assertEquals("General", title())
        // Pages are changed by setting currentItem, passing through each neighbour on the way. The
        // News group added to the stub is third.
        pager.currentItem = 1
        pager.currentItem = 2
        assertEquals("News", title())
        pager.currentItem = 1
        pager.currentItem = 0
        assertEquals("General", title())
    }

    @Test
    fun aPushOrAChatIdOpensItsGroupsPage() {
        // Push data naming the sport group opens its page at index 1 and sets the title from
        // groupName.
        val push = """{"data":{"groupId":"sport","groupName":"Sport","groupType":"Group"}}"""
        val pager = open(Intent(app, HomeActivity::class.java).putExtra("extra_push_message_data", push))
        assertEquals(1, pager.currentItem)
        assertEquals("sport", shown().mGroupId)
        assertEquals("Sport", title())
        // Destroyed before the second open, so only one home activity holds pages at a time.
        home.pause().stop().destroy()

        // The id of the second chat in sport. Opening with it selects that chat on the sport page.
        val chatId = backend.stub.chatGroups["sport"]!!.chats[1].id
        open(Intent(app, HomeActivity::class.java).putExtra(ChatMessageKtFragment.EXTRA_CHAT_GROUP_ID, "sport").putExtra("extra_chat_id", chatId))
        assertEquals("sport" to chatId, shown().let { it.mGroupId to it.mChatID })
    }

    @Test
    fun offlineTheCachedGroupsHaveTheirPagesAndCachedMessages() {
        open()
        shown()
        home.pause().stop().destroy()
        // With the stub stopped and no active network, the second open can only use what the first
        // open cached.
        backend.stub.stop()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val pager = open()
        assertEquals(listOf("General", "Sport"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
        assertEquals("general", shown().mGroupId)
    }

    @Test
    fun readingAGroupClearsItsUnreadCountAndAnUnseenNeighbourKeepsIts() {
        // Each call adds one to a group's unread count, giving 3 for general and 3 for sport.
        repeat(3) { listOf("general", "sport").forEach { settings().updateUnreadCount(it, false) } }
        val pager = open()
        shown()
        // Both pages' fragments must exist, so Sport's page is created but not yet seen.
        waitFor { pager.adapter!!.count == 2 && home.get().supportFragmentManager.findFragmentById(R.id.content)!!.childFragmentManager.fragments.size == 2 }
        shadowOf(Looper.getMainLooper()).idle()
        // The shown General page clears its count. The created but unseen Sport page keeps its 3.
        assertEquals(0 to 3, settings().getUnreadCount("general") to settings().getUnreadCount("sport"))
        pager.currentItem = 1
        // Showing Sport clears its count as well.
        assertEquals(0, settings().getUnreadCount("sport"))
    }
}
