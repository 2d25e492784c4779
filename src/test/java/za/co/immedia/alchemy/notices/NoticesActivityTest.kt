/*
 * Drives the notices board, NoticesActivity, against the test backend. It covers paging, offline
 * reading from the local cache, the empty state after a failed load, and the view telemetry queued
 * when a notice is read. It also covers composing, editing and deleting as a trusted user, the
 * hidden controls for an untrusted one, and dialling the tenant from the dial board tab. The
 * compose dialog is tagged NOTICE_DIALOG. It sits in the activity's fragment manager when
 * composing and in the list fragment's child manager when opened from a row.
 */
package za.co.immedia.alchemy.notices

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import za.co.immedia.alchemy.BackendRule
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.dlc.database.NoticeDBCache
import za.co.immedia.alchemy.notices.adapter.NoticesAdapter
import za.co.immedia.alchemy.notices.ui.ComposeNoticeDialog
import za.co.immedia.alchemy.notices.ui.DialBoardFragment
import za.co.immedia.alchemy.notices.ui.NoticesActivity
import za.co.immedia.alchemy.notices.ui.NoticesFragment
import za.co.immedia.alchemy.signIn
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.waitFor

@RunWith(RobolectricTestRunner::class)
class NoticesActivityTest {
    @get:Rule
    val backend = BackendRule()

    private fun open(intent: Intent? = null) = Robolectric.buildActivity(NoticesActivity::class.java, intent).setup().get()
    private fun NoticesActivity.list() = findViewById<RecyclerView>(R.id.rv_notices)!!
    private fun NoticesActivity.messages() = (list().adapter as NoticesAdapter).getItems().map { it.message }
    private fun NoticesActivity.row(position: Int): View {
        waitFor { list().findViewHolderForAdapterPosition(position) != null }
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }
    /**
     * The single NoticesFragment's child manager, where dialogs opened from a row are added.
     */
    private fun NoticesActivity.listFragments() = supportFragmentManager.fragments.filterIsInstance<NoticesFragment>().single().childFragmentManager
    private fun FragmentManager.composer(): ComposeNoticeDialog {
        // Waits until the dialog's view exists, since its fields are looked up right after.
        waitFor { (findFragmentByTag("NOTICE_DIALOG") as? ComposeNoticeDialog)?.view != null }
        return findFragmentByTag("NOTICE_DIALOG") as ComposeNoticeDialog
    }
    private fun ComposeNoticeDialog.send(text: String) {
        requireView().findViewById<EditText>(R.id.et_notice)!!.setText(text)
        requireView().findViewById<View>(R.id.send_button)!!.performClick()
    }
    /**
     * Confirms the latest alert and runs the main looper so that its action takes effect.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun homeOpensBoardThatPagesOnScrollAndShowsCachedNoticesOffline() {
        repeat(25) { backend.stub.addNotice("Notice $it") }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_notices
        // The tab only starts an activity, so the recorded intent is used to build the board.
        val board = open(shadowOf(home).nextStartedActivity)
        // The 25 notices arrive as a first page of 20, newest first, and scrolling to the last row
        // loads the remaining 5.
        waitFor { board.messages().size == 20 }
        assertEquals("Notice 24", board.messages()[0])
        board.list().scrollToPosition(19)
        waitFor { board.messages().size == 25 }
        // All 25 end up in the notice cache, which the offline open below reads.
        waitFor { runBlocking(Dispatchers.IO) { NoticeDBCache.getInstance().getAll().size } == 25 }

        // With no active network, the fresh board shows the 25 cached notices.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = open()
        waitFor { offline.messages().size == 25 }
    }

    @Test
    fun failedLoadEndsInTheEmptyState() {
        backend.stub.stop()
        val board = open()
        // The load has finished once the refresh spinner stops; the empty view's second child
        // holds its title.
        waitFor { !board.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!.isRefreshing }
        val empty = board.findViewById<ViewGroup>(R.id.empty_view)!!
        assertEquals(string(R.string.empty_notice_title), (empty.getChildAt(1) as TextView).text)
    }

    @Test
    fun readingNoticeQueuesItsViewTelemetry() {
        val id = backend.stub.addNotice("Notice: read me")["id"]
        val board = open()
        board.row(0).performClick()
        val shown = board.listFragments().composer().requireView().findViewById<TextView>(R.id.tv_notice)!!
        assertEquals("Notice: read me", shown.text.toString())
        waitFor {
            // The queued row's JSON must carry this notice's id with the origin and action values
            // matched here, exactly once.
            runBlocking(Dispatchers.IO) { DbHelper.getInstance().query("SELECT data FROM queued_telemetry WHERE data LIKE ?", arrayOf("%\"origin\":13,\"action\":0,\"id\":\"$id\"%")).use { it.count } } == 1
        }
    }

    @Test
    fun trustedUserComposesEditsAndDeletesNotices() {
        signIn("admin")
        val board = open()
        shadowOf(board).clickMenuItem(R.id.action_compose)
        val composer = board.supportFragmentManager.composer()
        // Each bad text must raise its toast. Blank text and the bare Notice: prefix count as
        // empty, and the 8 prefix characters plus 993 make 1,001, which is over the limit.
        for ((text, error) in listOf("  " to R.string.empty_message_error, "Notice:" to R.string.empty_message_error,
                "Notice: " + "x".repeat(993) to R.string.error_notice_character_limit)) {
            composer.send(text)
            assertEquals(string(error), ShadowToast.getTextOfLatestToast())
        }
        composer.send("Notice: Road closed")
        waitFor { board.messages() == listOf("Notice: Road closed") }
        assertEquals("Notice: Road closed", backend.stub.notices.single()["message"])

        board.row(0).findViewById<View>(R.id.iv_edit)!!.performClick()
        board.listFragments().composer().send("Notice: Road open")
        waitFor { board.messages() == listOf("Notice: Road open") }
        assertEquals("Notice: Road open", backend.stub.notices.single()["message"])

        // the last notice's delete reloads the board
        listOf("Notice: first", "Notice: second").forEach { backend.stub.addNotice(it) }
        // The board shows only Road open, so deleting it empties the list, and the reload brings
        // in the two notices added since.
        board.row(0).findViewById<View>(R.id.iv_delete)!!.performClick()
        confirm()
        waitFor { board.messages() == listOf("Notice: second", "Notice: first") && backend.stub.notices.size == 2 }

        // a row that moved up after a delete edits its own notice
        board.row(0).findViewById<View>(R.id.iv_delete)!!.performClick()
        confirm()
        waitFor { board.messages() == listOf("Notice: first") }
        // Row 0 now holds Notice: first, and the edit must change that notice, not the deleted one
        // that was there before.
        board.row(0).findViewById<View>(R.id.iv_edit)!!.performClick()
        board.listFragments().composer().send("Notice: first, edited")
        waitFor { board.messages() == listOf("Notice: first, edited") }
    }

    @Test
    fun untrustedUserHasNoComposeEditOrDelete() {
        backend.stub.addNotice("Notice: hello")
        signIn("member")
        val board = open()
        val row = board.row(0)
        // The compose item is still found in the toolbar menu but must not be visible.
        assertFalse(board.binding.toolbar.menu.findItem(R.id.action_compose).isVisible)
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.iv_edit, R.id.iv_delete).map { row.findViewById<View>(it)!!.visibility })
    }

    @Test
    fun dialBoardTabDialsTheTenantAfterConfirming() {
        val board = open()
        board.binding.tabLayout.getTabAt(1)!!.select()
        val dialBoard = board.supportFragmentManager.fragments.filterIsInstance<DialBoardFragment>().single()
        ((dialBoard.requireView() as ViewGroup).getChildAt(0)).performClick()
        // The dial intent is started once the confirm dialog's positive button is pressed.
        confirm()
        val dial = shadowOf(board).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + string(R.string.tenant_contact_number), dial.dataString)
    }
}
