/*
 * Drives the chat screen of HomeActivity under Robolectric against the stub held by BackendRule.
 * Before each test it signs in and empties the local database, so every message comes from the
 * stub. Each test opens a group's messages page with open, finds a message's row by its text,
 * long-presses it and taps an option in the latest dialog, then confirms AlertDialogs with their
 * positive button. Results are checked in three places: the adapter's chat items, what the stub
 * recorded (chats, reactions, reports, pins, locks, notices), and Android side effects such as the
 * clipboard, started activities, broadcasts and toasts. waitFor polls until loading, socket and
 * database work have caught up.
 */
package za.co.immedia.alchemy.ui.chat

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import za.co.immedia.alchemy.BackendRule
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.notices.ui.ComposeNoticeDialog
import za.co.immedia.alchemy.signIn
import za.co.immedia.alchemy.ui.chat.information.ChatMessageKtFragment
import za.co.immedia.alchemy.ui.chat.information.ChatThreadActivity
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.waitFor

/** A message's long-press options, the member profile sheet, threads and resending, in an opened group. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp") // room for every option of the sheet
class ChatMessageOptionsTest {
    /**
     * A new BackendRule is made for each test. stub and app are getters, so each use reads
     * backend.stub and the current application afresh instead of capturing them when the instance
     * is built.
     */
    @get:Rule val backend = BackendRule()
    private val stub get() = backend.stub
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signInWithAnEmptyCache() {
        // Set before signIn and before any activity is built, so it is in place whenever services
        // get bound. @After clears it so it does not stay set for other test classes running in
        // the same JVM.
        System.setProperty("robolectric.bindRealServices", "true")
        signIn("admin")
        // runBlocking waits until every table is empty on Dispatchers.IO. Without this, a cache
        // left by signIn or an earlier test could feed the page instead of the stub.
        runBlocking(Dispatchers.IO) { DbHelper.getInstance().clearAllTables() }
    }

    @After
    fun unbindRealServices() {
        System.clearProperty("robolectric.bindRealServices")
    }

    /** The messages tab's page of a group, once its messages are in. */
    private fun open(group: String, page: Int = listOf("general", "sport", "topics").indexOf(group)): ChatMessageKtFragment {
        // page defaults to the group's position in the list general, sport, topics, so "sport" is
        // page 1 and "topics" is page 2. A group not in that list gives -1 and needs an explicit
        // page.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        var chat: ChatMessageKtFragment? = null
        waitFor {
            // The pager's page is set only once the pager has an adapter, and it is set again on
            // every poll. The fragment is then looked up among the child fragments of whatever
            // fragment sits in R.id.content, matching on resumed state and group id.
            home.findViewById<ViewPager>(R.id.chat_pager)?.takeIf { it.adapter != null }?.currentItem = page
            chat = home.supportFragmentManager.findFragmentById(R.id.content)?.childFragmentManager?.fragments
                ?.filterIsInstance<ChatMessageKtFragment>()?.firstOrNull { it.isResumed && it.mGroupId == group }
            // The wait ends only when the matching fragment's adapter holds at least one
            // non-header item, so callers can look messages up straight away. chat is always set
            // when this returns true.
            chat?.mChatAdapter?.chatItems?.any { !it.isHeader } == true
        }
        return chat!!
    }

    /**
     * single throws unless exactly one item has this text, so messages used by the tests must be
     * unique within their group.
     */
    private fun ChatMessageKtFragment.item(message: String) = mChatAdapter!!.chatItems.single { it.message == message }

    private fun ChatMessageKtFragment.row(message: String): ChatAdapterK.Row {
        val list = binding!!.recyclerView
        // at both finds the index and scrolls to it, so the RecyclerView binds a holder there. It
        // is recomputed on every poll because the index can shift as items arrive. A missing
        // message gives -1, and no holder is ever found for it.
        fun at() = mChatAdapter!!.chatItems.indexOfFirst { it.message == message }.also { list.scrollToPosition(it) }
        waitFor { list.findViewHolderForAdapterPosition(at()) != null }
        return list.findViewHolderForAdapterPosition(at()) as ChatAdapterK.Row
    }

    /**
     * Every helper below works on whichever dialog was shown last, so opening a new dialog hides
     * the earlier one from them.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()

    /** The latest dialog's view showing exactly this text. */
    private fun shown(text: String): View? =
        ArrayList<View>().also { dialog().window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .firstOrNull { (it as TextView).text.toString() == text }

    /** Long-presses the message and taps one of its options (a label or a reaction). */
    private fun ChatMessageKtFragment.option(message: String, label: String) {
        row(message).itemView.performLongClick()
        // shown keeps only an exact text match, because findViewsWithText also returns views that
        // merely contain the label, ignoring case.
        waitFor { shown(label) != null }
        shown(label)!!.performClick()
    }

    /** Types the text, if any, into the latest dialog's input and presses its positive button. */
    private fun confirm(text: String? = null) {
        // input() takes the first EditText in the dialog, and !! fails if the dialog has none.
        text?.let { input()!!.setText(it) }
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work posted by the click before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Searches depth first. It returns v if v is an EditText, otherwise the first EditText found
     * among the children in order, otherwise null.
     */
    private fun input(v: View = dialog().window!!.decorView): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { input(g.getChildAt(it)) } }

    private fun s(id: Int) = app.getString(id)

    /**
     * Reads the stub's own record of a message, to check what the server side stored. single
     * throws unless exactly one message matches.
     */
    private fun chat(group: String, message: String) = stub.chatGroups[group]!!.chats.single { it.message == message }

    /**
     * Five options run in turn on the same opened page, each acting on the adapter state the
     * previous one left.
     */
    @Test
    fun copiesSharesStarsForwardsAndDeletesAMessage() {
        val chat = open("general")
        // Copy places the message text as the first item of the clipboard's primary clip.
        chat.option("Morning all", s(R.string.option_copy_text))
        assertEquals("Morning all", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        // Long-pressing the text view itself, not the whole row, starts a chooser. The share
        // intent is the one wrapped in its EXTRA_INTENT.
        chat.row("Morning all").text.performLongClick()
        val share = shadowOf(chat.requireActivity()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Morning all", share.getStringExtra(Intent.EXTRA_TEXT))

        // Starring updates the in-memory item at once. The database row is polled because it is
        // written later, and an update_star_message broadcast must have been sent.
        chat.option("Morning all", s(R.string.option_star))
        assertTrue(chat.item("Morning all").isStarred)
        waitFor { runBlocking(Dispatchers.IO) { DbHelper.getInstance().groupMessageRepo().getThreadTopicMessage("general", "Morning all") }.single().isStarred }
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "update_star_message" })

        chat.option("Morning all", s(R.string.option_forward))
        // Robolectric only records the started intent, so it is replayed into a new
        // ForwardActivity controller to bring that screen up.
        val forward = Robolectric.buildActivity(ForwardActivity::class.java, shadowOf(chat.requireActivity()).nextStartedActivity).setup().get()
        val groups = forward.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RecyclerView
        // The group list settles at one row, Sport. Tapping it forwards the message and finishes
        // the activity, and the stub then holds a copy in sport sent by admin.
        waitFor { groups.childCount == 1 }
        assertEquals("Sport", (groups.getChildAt(0) as TextView).text)
        groups.getChildAt(0).performClick()
        waitFor { forward.isFinishing }
        assertEquals("admin", chat("sport", "Morning all").senderUserName)

        // Delete asks for confirmation first. After confirming, the message leaves the adapter,
        // while the stub keeps it flagged as deleted.
        chat.option("Thanks!", s(R.string.option_delete))
        confirm()
        waitFor { "Thanks!" !in chat.mChatAdapter!!.chatItems.map { it.message } }
        assertTrue(chat("general", "Thanks!").deleted) // the stand-in serves it to no one and pushed its deletion
    }

    @Test
    fun repliesWithTheParentThenReactsAndTakesTheReactionBack() {
        val chat = open("general")
        // Reply opens a dialog with a text input. confirm types the reply and sends it.
        chat.option("Morning all", s(R.string.option_reply))
        confirm("Morning to you")
        // Once the reply reads "delivered", its parent id must equal the stub's id for the quoted
        // message, and the row's quote view must show that message's text.
        waitFor { chat.item("Morning to you").status == "delivered" }
        assertEquals(chat("general", "Morning all").id, chat.item("Morning to you").parentMessage.id)
        assertEquals("Morning all", chat.row("Morning to you").quote!!.text)

        val id = chat("general", "Morning all").id
        // The reaction option is labelled with the emoji itself. The item then stores the
        // code-point form "U+1F44D", and the stub records it in the message's map under key "1".
        chat.option("Morning all", "\uD83D\uDC4D")
        waitFor { chat.item("Morning all").userReaction == "U+1F44D" }
        assertEquals(mapOf("1" to "U+1F44D"), stub.reactions[id])
        assertEquals(s(R.string.reaction_sent) + "\uD83D\uDC4D", ShadowToast.getTextOfLatestToast())
        // Tapping the same reaction again takes it back. The item's reaction becomes null, the
        // stub's map for the message becomes empty, and a different toast is shown.
        chat.option("Morning all", "\uD83D\uDC4D")
        waitFor { chat.item("Morning all").userReaction == null }
        assertEquals(emptyMap<String, String>() to s(R.string.reaction_removed), stub.reactions[id] to ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aReportNeedsAReasonAndABlockedMembersMessagesAreHidden() {
        val chat = open("general")
        chat.option("Morning all", s(R.string.option_report))
        // Confirming with no reason keeps the dialog open and sets an error on its input. The
        // second confirm supplies the reason.
        confirm()
        assertEquals(s(R.string.report_reason_required), input()!!.error.toString())
        confirm("Spam")
        // The stub records exactly one report, with reason Spam. The dialog then shows that reason
        // as the categories text, and the page's loading indicator ends up hidden.
        waitFor { stub.reports.isNotEmpty() }
        assertEquals(listOf("Spam"), stub.reports.map { it["reason"] })
        waitFor { dialog().findViewById<TextView>(R.id.cm_report_categories)?.text.toString() == "Spam" }
        assertEquals(View.GONE, chat.binding!!.activityChatLoadingIndicator.visibility)

        // The page loaded while the member was not trusted, so Block is still offered. The stub
        // now refuses the block, and the dialog must show the refusal while the loading indicator
        // stays hidden.
        stub.users["member"]!!.trusted = true // made trusted since the page came: the stand-in refuses, the reason is shown
        chat.option("Morning all", s(R.string.block_member))
        dialog().findViewById<View>(R.id.cm_confirmActionButton)!!.performClick()
        waitFor { dialog().findViewById<TextView>(R.id.cm_errorMessage)?.text == "This member cannot be blocked" }
        assertEquals(View.GONE, chat.binding!!.activityChatLoadingIndicator.visibility)
        // With trusted reset to false, blocking succeeds. Every message whose sender username is
        // "Member" gets flagged isFromBlockMember, and its row shows the blocked-member text
        // instead of the message.
        stub.users["member"]!!.trusted = false
        chat.option("Morning all", s(R.string.block_member))
        dialog().findViewById<View>(R.id.cm_confirmActionButton)!!.performClick()
        waitFor { chat.mChatAdapter!!.chatItems.filter { it.sender?.username == "Member" }.let { m -> m.isNotEmpty() && m.all { it.isFromBlockMember } } }
        assertEquals(s(R.string.chat_blocked_member_message), chat.row("Morning all").text.text)
        // Five non-header items remain, which shows that blocked messages are replaced in place
        // rather than removed from the list.
        assertEquals(5, chat.mChatAdapter!!.chatItems.count { !it.isHeader }) // the oldest, Welcome to Izwi, too
    }

    @Test
    fun theProfileSheetShowsTheMembersFieldsAndReportsTheMember() {
        val chat = open("general")
        // Long-pressing the row's meta view opens the member profile sheet instead of the message
        // options. Its field list is awaited until it holds three rows.
        chat.row("Morning all").meta!!.performLongClick()
        val fields = dialog().findViewById<RecyclerView>(R.id.profile_fields_recycler_view)!!
        waitFor { fields.childCount == 3 }
        assertEquals(listOf("Full Name: Thandi Member", "Town: Durban", "Member since: 05 Mar 2021"),
            (0 until 3).map { (fields.getChildAt(it) as TextView).text.toString() })

        // Report member opens a reason dialog. After confirming, the categories text shows the
        // reason followed by ", ", unlike the message report above.
        dialog().findViewById<View>(R.id.report_member_button)!!.performClick()
        confirm("Rude")
        waitFor { dialog().findViewById<TextView>(R.id.cm_report_categories)?.text.toString() == "Rude, " }
    }

    @Test
    fun trustedUsersPinAndLockTopicsOpenTheirThreadsAndMakeNotices() {
        // topics is a thread-type group holding one topic. The reply is added with the topic's id
        // as its group, so it belongs to that topic's thread and not to the topics page.
        stub.addChatGroup("topics", "Topics", "ThreadChatGroup")
        val topic = stub.addChat("topics", "admin", "Match day", System.currentTimeMillis() - 60_000)
        stub.addChat(topic.id, "member", "See you there", System.currentTimeMillis())
        val chat = open("topics")
        // Pin and lock each need a confirmation. Both flags are checked on the item, and the topic
        // id must be in the stub's pinned and locked sets.
        chat.option("Match day", s(R.string.pin_message_title))
        confirm()
        waitFor { chat.item("Match day").isPinned }
        chat.option("Match day", s(R.string.lock_message_title))
        confirm()
        waitFor { chat.item("Match day").isLocked }
        assertTrue(topic.id in stub.pinned && topic.id in stub.locked)

        chat.option("Match day", s(R.string.option_mark_as_notice))
        // Mark as notice adds ComposeNoticeDialog under the tag NOTICE_DIALOG in the page
        // fragment's child manager. The test waits for its view before pressing send, and the stub
        // then receives the topic text prefixed with "Notice: ".
        waitFor { (chat.childFragmentManager.findFragmentByTag("NOTICE_DIALOG") as? ComposeNoticeDialog)?.view != null }
        chat.childFragmentManager.findFragmentByTag("NOTICE_DIALOG")!!.requireView().findViewById<View>(R.id.send_button)!!.performClick()
        waitFor { stub.notices.any { it["message"] == "Notice: Match day" } }

        // A plain tap on a topic starts ChatThreadActivity. The recorded intent is used to build
        // that screen.
        chat.row("Match day").itemView.performClick()
        val opened = shadowOf(chat.requireActivity()).nextStartedActivity
        val thread = Robolectric.buildActivity(ChatThreadActivity::class.java, opened).setup().get()
        val replies = thread.supportFragmentManager.fragments.filterIsInstance<ChatMessageKtFragment>().single()
        waitFor { replies.mChatAdapter?.chatItems?.any { it.message == "See you there" } == true }
        // The thread's single fragment uses the topic id as its group id and ThreadChatGroup as
        // its type. Up navigation is enabled, and pressing home starts HomeActivity.
        assertEquals(topic.id to "ThreadChatGroup", replies.mGroupId to replies.mGroupType)
        assertTrue(thread.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        shadowOf(thread).clickMenuItem(android.R.id.home)
        assertEquals(HomeActivity::class.java.name, shadowOf(thread).nextStartedActivity.component!!.className)
    }

    @Test
    fun aMemberGetsNoModerationOptionsNorBlocksATrustedSender() {
        // Signing in again as member replaces the admin session set up in @Before.
        signIn("member")
        val chat = open("general")
        // A member's options still include Report member. The admin actions view is gone, and
        // neither Block nor Delete is found in the dialog.
        chat.row("Welcome to Izwi").itemView.performLongClick()
        waitFor { shown(s(R.string.report_member)) != null }
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.tv_admin_actions)!!.visibility)
        assertNull(shown(s(R.string.block_member)) ?: shown(s(R.string.option_delete)))
    }

    @Test
    fun aFailedTextIsResentByATap() {
        val chat = open("general")
        // The test waits until the stub has seen socket traffic, so the page is connected before
        // the group is taken out.
        waitFor { stub.lastSocketText() != null }
        // Removing the group makes the send fail. The removal and the later restore both hold the
        // stub's monitor, so they cannot interleave with other code that synchronizes on it.
        val general = synchronized(stub) { stub.chatGroups.remove("general")!! }
        chat.binding!!.activityChatMessageEditText.setText("Second try")
        chat.binding!!.activityChatButtonSend.performClick()
        waitFor { chat.item("Second try").status == "Error" }
        synchronized(stub) { stub.chatGroups["general"] = general }
        // Tapping a row whose status is Error resends it. Exactly one copy then exists in the
        // restored group, so the failed attempt left nothing behind.
        chat.row("Second try").itemView.performClick()
        waitFor { chat.item("Second try").status == "delivered" }
        assertEquals(1, general.chats.count { it.message == "Second try" })
    }
}
