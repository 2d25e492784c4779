/*
 * Tests the chat page's message handling against the stub backend: cached messages first, gaps by
 * sequence number, sending, pushes and deletes, read-only groups and drafts, forward paging,
 * refused requests, and the new-messages button. open lets a test hook into HomeActivity before
 * setup, then keeps selecting the requested pager page until the resumed fragment for that group
 * appears. cache writes stub chats into the local message repository after a trip through stub
 * JSON and Gson. The tests expect general to start with five chats.
 */
package za.co.immedia.alchemy.ui.chat

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import za.co.immedia.alchemy.BackendRule
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.backend.BackendStub
import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.settings
import za.co.immedia.alchemy.signIn
import za.co.immedia.alchemy.ui.chat.information.ChatMessageKtFragment
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.ui.login.LoginActivity
import za.co.immedia.alchemy.waitFor

@RunWith(RobolectricTestRunner::class)
class ChatMessageKtFragmentTest {
    @get:Rule val backend = BackendRule()
    /**
     * Nullable so that tests which open twice can replace it. Each earlier activity is destroyed
     * first.
     */
    private var home: ActivityController<HomeActivity>? = null
    private val stub get() = backend.stub

    @Before
    fun signInWithAnEmptyCache() {
        System.setProperty("robolectric.bindRealServices", "true")
        signIn("admin")
    }

    @After
    fun unbindRealServices() {
        System.clearProperty("robolectric.bindRealServices")
    }

    /** The messages tab's page of the group (0 general, 1 sport). */
    private fun open(page: Int, prepare: (HomeActivity) -> Unit = {}): ChatMessageKtFragment {
        home = Robolectric.buildActivity(HomeActivity::class.java).also { prepare(it.get()) }.setup()
        var chat: ChatMessageKtFragment? = null
        waitFor {
            // The page is selected again on every poll, since the pager's adapter may not be set
            // yet.
            home!!.get().findViewById<ViewPager>(R.id.chat_pager)?.takeIf { it.adapter != null }?.currentItem = page
            chat = home!!.get().supportFragmentManager.findFragmentById(R.id.content)?.childFragmentManager?.fragments
                ?.filterIsInstance<ChatMessageKtFragment>()?.firstOrNull { it.isResumed && it.mGroupId == listOf("general", "sport")[page] }
            chat != null
        }
        return chat!!
    }

    /**
     * Non-header message texts in adapter order, which the assertions show is newest first.
     */
    private fun ChatMessageKtFragment.messages() = mChatAdapter!!.chatItems.filterNot { it.isHeader }.map { it.message }

    private fun chats(group: String) = stub.chatGroups[group]!!.chats

    /**
     * Serialising each stub chat and reading it back with Gson gives cached items the shape of
     * items fetched from the server.
     */
    private fun cache(vararg chats: BackendStub.Chat) = runBlocking(Dispatchers.IO) {
        DbHelper.getInstance().groupMessageRepo().save(chats.map {
            GsonFactory.getInstance().fromJson(BackendStub.Json.write(stub.chatJson(it, null)), ChatItemResponse::class.java)
        })
    }

    @Test
    fun opensWithTheCachedMessagesThenTheServersAndPagesOlderOnScroll() {
        // 3,000,000 ms is 50 minutes ago. Each added chat is one second after the last.
        val start = System.currentTimeMillis() - 3000_000L
        repeat(25) { stub.addChat("general", "member", "more $it", start + it * 1000L) }
        // With five seeded chats, indices 25 to 27 are more 20 to more 22. Only these are cached.
        cache(*chats("general").subList(25, 28).toTypedArray())
        val answer = CountDownLatch(1)
        var held = false
        val chat = open(0) { // once the first chat page is made, the stand-in answers nothing until released
            it.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                    if (f !is ChatMessageKtFragment || held) return
                    // held lets this run only for the first chat page whose view is created.
                    held = true
                    val locked = CountDownLatch(1)
                    // The daemon thread takes the stub's monitor and keeps it until answer is
                    // released. locked makes sure the monitor is taken before the view goes on.
                    thread(isDaemon = true) { synchronized(stub) { locked.countDown(); answer.await() } }
                    locked.await()
                }
            }, true)
        }
        waitFor { chat.messages().isNotEmpty() }
        // While the stub is held, only the three cached chats show, newest first.
        assertEquals(listOf("more 22", "more 21", "more 20"), chat.messages())
        // Releasing the stub lets the server's newer chats, more 23 and more 24, arrive.
        answer.countDown()
        waitFor { chat.messages().containsAll(listOf("more 24", "more 23")) }

        // Scrolling far up asks for older messages. more 10 comes from an older page.
        chat.binding!!.recyclerView.scrollBy(0, -100_000)
        waitFor { "more 10" in chat.messages() }
    }

    @Test
    fun aMissingSequenceNumberIsFetchedAndOneTheServerLacksIsStoredAsDeleted() {
        stub.addChat("sport", "admin", "Score update 4", System.currentTimeMillis() - 1000_000L)
        chats("sport")[2].deleted = true
        // The cache holds the first and fourth sport chats. The second must be fetched. The third,
        // marked deleted on the server, must be stored as deleted under sequence number 3.
        cache(chats("sport")[0], chats("sport")[3])
        val chat = open(1)
        waitFor { "Score update 2" in chat.messages() }
        waitFor { runBlocking(Dispatchers.IO) { DbHelper.getInstance().deletedMessageRepo().getDeletedMessage("sport") }.map { it.sequenceNumber } == listOf("3") }
        assertTrue("Score update 3" !in chat.messages())
        chat.binding!!.recyclerView.scrollBy(0, -1)
        Thread.sleep(300)
        waitFor { chat.previousMissingSequence == "2,3" } // 3 is not asked for again
    }

    @Test
    fun sendingShowsThePlaceholderThenTheDeliveredMessageAndRefusesEmptyText() {
        val chat = open(0)
        waitFor { stub.lastSocketText() != null }
        val input = chat.binding!!.activityChatMessageEditText
        // Text of only spaces is refused with a toast and never sent.
        input.setText("  ")
        chat.binding!!.activityChatButtonSend.performClick()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.empty_message_error), ShadowToast.getTextOfLatestToast())

        input.setText("Hello there")
        chat.binding!!.activityChatButtonSend.performClick()
        // Right after the click, the message shows as a placeholder with status Loading, before
        // the server replies.
        assertEquals("Loading", chat.mChatAdapter!!.chatItems.single { it.message == "Hello there" }.status)
        waitFor { chat.mChatAdapter!!.chatItems.single { it.message == "Hello there" }.status == "delivered" }
        // The composer is cleared, and the server stored the message as sequence 6, after the five
        // seeded chats.
        assertEquals("" to 6, input.text.toString() to chats("general").single { it.message == "Hello there" }.sequenceNumber)
    }

    @Test
    fun aPushedMessageAppearsOnceAndAPushedDeleteRemovesIt() {
        val chat = open(0)
        waitFor { stub.lastSocketText() != null }
        val pushed = stub.sendChat("member", "general", "Pushed hello")
        // The pushed chat is also stored on the server, so it can reach the page both ways. The
        // 600 ms pause gives a duplicate time to appear.
        stub.push("chatmessage", BackendStub.Json.write(stub.chatJson(pushed, null)))
        waitFor { "Pushed hello" in chat.messages() }
        Thread.sleep(600)
        waitFor { chat.messages().count { it == "Pushed hello" } == 1 }

        // Deleting the chat on the stub must also remove it from the page.
        stub.deleteChat(pushed.id)
        waitFor { "Pushed hello" !in chat.messages() }
    }

    @Test
    fun aReadOnlyGroupHasNoComposerAndADraftComesBack() {
        stub.chatGroups["sport"]!!.readOnly = true
        var chat = open(1)
        // A read-only group hides the composer and shows the read-only label.
        assertEquals(View.GONE to View.VISIBLE, chat.binding!!.chatSendBtmLayout.visibility to chat.binding!!.tvChatReadOnly.visibility)
        home!!.pause().stop().destroy()

        chat = open(0)
        // The typed text is left unsent when the activity is destroyed. The reopened page must
        // restore it as the draft.
        chat.binding!!.activityChatMessageEditText.setText("Half a thought")
        home!!.pause().stop().destroy()
        chat = open(0)
        waitFor { chat.binding!!.activityChatMessageEditText.text.toString() == "Half a thought" }
    }

    @Test
    fun reopenedAGroupPagesForwardThroughEveryNewMessage() {
        val start = System.currentTimeMillis() - 3000_000L
        // 55 old chats one second apart. The 55 new chats added after the first visit start 100 s
        // later.
        repeat(55) { stub.addChat("general", "member", "old $it", start + it * 1000L) }
        var chat = open(0)
        waitFor { "old 54" in chat.messages() }
        home!!.pause().stop().destroy()
        repeat(55) { stub.addChat("general", "member", "new $it", start + 100_000L + it * 1000L) }
        chat = open(0)
        // Reaching new 54 takes several forward pages, so the wait is 20 s.
        waitFor(20_000) { "new 54" in chat.messages() }
        // All 55 new messages must be listed newest first, with no gaps or duplicates.
        assertEquals((54 downTo 0).map { "new $it" }, chat.messages().filter { it.startsWith("new") })
    }

    /**
     * The dialog's message text, or null if there is no dialog or no message view.
     */
    private fun says(dialog: Dialog?) = dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** The latest dialog's message, once one shows it. */
    private fun dialogSays(text: String) = waitFor { says(ShadowDialog.getLatestDialog()) == text }

    @Test
    fun aRefusedSendIsMarkedAndExplainedAndA403SignsOut() {
        val chat = open(0)
        waitFor { stub.lastSocketText() != null }
        fun send(text: String) {
            chat.binding!!.activityChatMessageEditText.setText(text)
            chat.binding!!.activityChatButtonSend.performClick()
            waitFor { chat.mChatAdapter!!.chatItems.firstOrNull { it.message == text }?.status == "Error" }
        }
        // refuseNext fails the next matching request with this status and message. A 429 shows the
        // app's rate-limit text, not the server's.
        stub.refuseNext("POST", "/api/{tenantId}/chats", 429, "Slow down")
        send("Too fast")
        dialogSays(RuntimeEnvironment.getApplication().getString(R.string.error_rate_limit))

        // A 403 shows the server's own message, clears the signed-in user, and leads to
        // LoginActivity once OK is pressed.
        stub.refuseNext("POST", "/api/{tenantId}/chats", 403, "This account is suspended")
        send("Once more")
        dialogSays("This account is suspended")
        assertNull(settings().applicationUser)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(chat.requireActivity()).nextStartedActivity.component!!.className)
    }

    @Test
    fun a403WhileLoadingStopsTheLoadingBarAndShowsTheDialog() {
        // Two refusals, because the neighbouring page loads at the same time and takes one.
        repeat(2) { stub.refuseNext("GET", "/api/{tenantId}/chats", 403, "This account is suspended") }
        val chat = open(0)
        // The neighbouring page loads too, and its refusal may show first while this page still loads.
        waitFor { ShadowDialog.getShownDialogs().count { says(it) == "This account is suspended" } == 2 }
        // A refusal within 50 ms comes before the bar's delayed start; the stop's delayed hide (1 s) follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, chat.binding!!.activityChatSmoothProgressBar.visibility)
    }

    @Test
    fun aLoadRefusedWithoutAJsonMessageShowsTheGeneralError() {
        // A 500 whose body has no JSON message falls back to the general error text, shown once
        // for each page.
        repeat(2) { stub.refuseNext("GET", "/api/{tenantId}/chats", 500, null) }
        open(0)
        val general = RuntimeEnvironment.getApplication().getString(R.string.error_general)
        waitFor { ShadowDialog.getShownDialogs().count { says(it) == general } == 2 }
    }

    @Test
    fun theNewMessagesButtonShrinksTwoSecondsAfterAPushedMessage() {
        repeat(20) { stub.addChat("general", "member", "more $it", System.currentTimeMillis() - 2000_000L + it * 1000L) }
        val chat = open(0)
        waitFor { stub.lastSocketText() != null && "more 19" in chat.messages() }
        // Scrolling up leaves the bottom of the list, so a pushed message brings up the
        // new-messages button.
        chat.binding!!.recyclerView.scrollBy(0, -300)
        val pushed = stub.sendChat("member", "general", "Pushed hello")
        stub.push("chatmessage", BackendStub.Json.write(stub.chatJson(pushed, null)))
        val fab = chat.binding!!.fabNewIncoming
        waitFor { fab.visibility == View.VISIBLE }
        val extended = fab.width
        // Three seconds of looper time cover the two-second delay, after which the button is
        // collapsed and narrower.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(!fab.isExtended && fab.width < extended)
    }
}
