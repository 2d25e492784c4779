/*
 * Tests chat attachments on the General page of the messages tab: voice notes, picked files, a
 * contact card, a location, a video, a camera photo and shared-in text. Each test signs in as
 * admin with the needed permissions and opens the page through HomeActivity. It then drives the
 * fragment's buttons or attach dialog, and hands results to onActivityResult as the system would.
 * After confirming with OK, it reads what the stub server stored for general. Rows are checked by
 * binding a fresh view holder for a listed item rather than by scrolling. The Contacts provider
 * supplies the address book.
 */
package za.co.immedia.alchemy.ui.chat

import android.Manifest.permission.*
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import za.co.immedia.alchemy.BackendRule
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.enums.ChatDirection
import za.co.immedia.alchemy.settings
import za.co.immedia.alchemy.signIn
import za.co.immedia.alchemy.ui.ImagePagerActivity
import za.co.immedia.alchemy.ui.chat.information.ChatMessageKtFragment
import za.co.immedia.alchemy.ui.chat.information.ContactDetailActivity
import za.co.immedia.alchemy.ui.chat.information.LocationMapActivity
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.utils.PlayerActivity
import za.co.immedia.alchemy.waitFor

@RunWith(RobolectricTestRunner::class)
class ChatAttachmentsTest {
    @get:Rule val backend = BackendRule()
    /**
     * These getters are read again on each use, so they always reach the rule's current stub and
     * the application.
     */
    private val stub get() = backend.stub
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The server-side chat list of the general group. The tests expect five chats there before any
     * send, so the first attachment makes six.
     */
    private val chats get() = stub.chatGroups["general"]!!.chats

    @Before
    fun signInWithAnEmptyCache() {
        // Set before any HomeActivity binds the service, and cleared again in unbindRealServices.
        System.setProperty("robolectric.bindRealServices", "true")
        signIn("admin")
        shadowOf(app).grantPermissions(RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_CONTACTS, ACCESS_FINE_LOCATION)
    }

    @After
    fun unbindRealServices() {
        System.clearProperty("robolectric.bindRealServices")
    }

    /** The General group's page of the messages tab. */
    private fun open(intent: Intent? = null): ChatMessageKtFragment {
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        var chat: ChatMessageKtFragment? = null
        waitFor {
            // Looks among the child fragments of the content fragment for a resumed page of
            // general. It polls until that page exists.
            chat = home.supportFragmentManager.findFragmentById(R.id.content)?.childFragmentManager?.fragments
                ?.filterIsInstance<ChatMessageKtFragment>()?.firstOrNull { it.isResumed && it.mGroupId == "general" }
            chat != null
        }
        return chat!!
    }

    /**
     * A depth-first search that returns this view if it passes, otherwise the first passing
     * descendant, or null if none passes.
     */
    private fun View.find(test: (View) -> Boolean): View? =
        if (test(this)) this else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(test) }

    /**
     * Matches the whole text exactly. The `!!` fails the test when no TextView shows it.
     */
    private fun View.text(text: String) = find { it is TextView && it.text.toString() == text }!!

    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Presses the positive button of the newest dialog, which the tests use as the send
     * confirmation.
     */
    private fun ok() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    private fun ChatMessageKtFragment.attach(action: Int): Intent {
        // Opens the attach dialog and clicks the option labelled with the given string resource.
        // Idling the main looper lets that click start its activity.
        binding!!.attachButton.performClick()
        dialog().text(getString(action)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity consumes the recorded intent. A second read returns the next start,
        // not this one.
        return shadowOf(requireActivity()).nextStartedActivity
    }

    /** A newly bound row of the first item that passes. */
    private fun ChatMessageKtFragment.row(test: (ChatItemResponse) -> Boolean): View {
        val adapter = mChatAdapter!!
        // Binds a new holder for the item at this index, outside the RecyclerView's own layout.
        // Callers first make sure such an item is listed.
        val i = adapter.chatItems.indexOfFirst(test)
        return adapter.createViewHolder(binding!!.recyclerView, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
    }

    /** The row of the message whose attachment has the value, once it is listed. */
    private fun ChatMessageKtFragment.rowWith(value: Any?): View {
        waitFor { mChatAdapter!!.chatItems.any { it.attachments.firstOrNull()?.messageAttachmentValue == value } }
        return row { it.attachments.firstOrNull()?.messageAttachmentValue == value }
    }

    /**
     * The view holding the attachment image. The tests click or long-press it to open or share the
     * media.
     */
    private fun View.media() = requireViewById<View>(R.id.chat_attachment_image).parent as View

    private fun sent(count: Int): Map<String, Any?> {
        // Waits until the server holds exactly count chats and the newest has an attachment.
        // single() fails if that chat has more or fewer than one.
        waitFor { chats.size == count && chats.last().attachments.isNotEmpty() }
        return chats.last().attachments.single()
    }

    /** Presses the record button for millis (the recording timer, once a second, ticks once if that long), then slides left or lets go. */
    private fun ChatMessageKtFragment.hold(millis: Long, slideLeft: Boolean = false) {
        val button = binding!!.idAndroidButtonRecord
        // Every event is stamped at time 0. Only the x position varies, and only while sliding.
        fun touch(action: Int, x: Float = 0f) = button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))
        touch(MotionEvent.ACTION_DOWN)
        // A 2000 ms hold moves the fake clock 2 s and also sleeps for 1.1 s of real time. A 500 or
        // 300 ms hold only moves the clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
        if (millis >= 1000) Thread.sleep(1100)
        // Sliding sends moves to x 150 and then x 0, with no ACTION_UP. A plain hold ends with
        // ACTION_UP.
        if (slideLeft) listOf(150f, 0f).forEach { touch(MotionEvent.ACTION_MOVE, it) } else touch(MotionEvent.ACTION_UP)
    }

    @Test
    fun aHeldRecordButtonSendsAVoiceNoteThatTheOtherMemberPlays() {
        var chat = open()
        // A 500 ms hold counts as a tap. It shows the tooltip and no confirmation dialog.
        chat.hold(500)
        assertNotNull(chat.binding!!.chatSendBtmLayout.text(chat.getString(R.string.record_tooltip)))
        assertNull(ShadowDialog.getLatestDialog())

        chat.hold(2000)
        // The confirmation dialog names the recording file ending in .aac. The test writes the
        // stub's audio bytes under that name in Voice Notes, so the upload has content.
        val name = (dialog().find { it is TextView && it.text.endsWith(".aac") } as TextView).text.toString()
        File(app.getExternalFilesDir("Voice Notes"), name).writeBytes(stub.audioWav)
        ok()
        val note = sent(6)
        assertEquals("Audio", note["messageAttachmentType"])
        val url = note["messageAttachmentValue"] as String
        // The stored URL must serve back exactly the bytes that were written.
        assertArrayEquals(stub.audioWav, URL(url).readBytes())

        signIn("member")
        // Signing in as member and clearing every table means the page reloads from the server.
        // The note is then seen from the other side.
        runBlocking(Dispatchers.IO) { DbHelper.getInstance().clearAllTables() }
        chat = open()
        // Declares the URL as 2000 ms long with no preparation delay, so the fake player can start
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(2000, 0))
        chat.rowWith(url).requireViewById<View>(R.id.play_pause_button).performClick()
        assertEquals(ChatDirection.INBOUND, chat.mChatAdapter!!.chatItems.first { it.id == chats.last().id }.direction)
        // One second of looper time plays the note, which the progress of at least 500 and a max
        // of 2000 (the declared duration) confirm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Binds a new row on every call, so each poll sees the seekbar's current state.
        val bar = { chat.rowWith(url).requireViewById<SeekBar>(R.id.id_audio_recording_seekbar) }
        waitFor { bar().progress >= 500 }
        assertEquals(2000, bar().max)
    }

    @Test
    fun aShortTapAfterACancelledVoiceNoteShowsTheTooltip() {
        val chat = open()
        chat.hold(2000, slideLeft = true)
        assertNotNull(ShadowToast.getLatestToast()) // the recording is cancelled (its file deleted, if the recorder made one)
        // Lets 600 ms pass on the main looper before the next short press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        chat.hold(300)
        assertNotNull(chat.binding!!.chatSendBtmLayout.text(chat.getString(R.string.record_tooltip)))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun pickedFilesAreSentUnder20MiBAndAnImageOpensInThePager() {
        val chat = open()
        fun pick(name: String, bytes: ByteArray) {
            // Attaching media starts a chooser. The test skips the chooser and answers with a file
            // URI directly.
            assertEquals(Intent.ACTION_CHOOSER, chat.attach(R.string.add_media).action)
            chat.onActivityResult(ChatMessageKtFragment.FILE_PICKER_SELECTION, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.filesDir, name).apply { writeBytes(bytes) })))
        }
        pick("photo.png", stub.logoPng)
        ok()
        assertEquals("Image", sent(6)["messageAttachmentType"])
        pick("notes.pdf", "%PDF-1.4".toByteArray())
        ok()
        assertEquals(listOf("File", "notes.pdf"), sent(7).let { listOf(it["messageAttachmentType"], it["originalFileName"]) })
        // 21 shl 20 is 22,020,096 bytes, which is 21 MiB and over the 20 MiB limit. An error
        // dialog shows, nothing is sent, and the count stays at 7.
        pick("big.bin", ByteArray(21 shl 20))
        assertEquals(chat.getString(R.string.upload_error_message), dialog().requireViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(7, chats.size)

        // Index 5 is the sixth chat, the image sent first.
        val image = chats[5].attachments.single()["messageAttachmentValue"]
        chat.rowWith(image).media().performClick()
        val pager = shadowOf(chat.requireActivity()).nextStartedActivity
        // The pager receives only that image's URL. Its action bar names the sender as You, since
        // admin sent it.
        assertArrayEquals(arrayOf(image), pager.getStringArrayExtra("za.co.immedia.alchemy.extra.PHOTO_URLS"))
        assertEquals("You", Robolectric.buildActivity(ImagePagerActivity::class.java, pager).setup().get().supportActionBar!!.title)
    }

    @Test
    fun aContactCardALocationAndAVideo() {
        // Registers the test provider under the contacts authority, so the fragment's contact
        // lookups reach it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val chat = open()
        chat.attach(R.string.add_contact)
        // Contact 7 matches the provider's /contacts/7 row.
        chat.onActivityResult(ChatMessageKtFragment.REQUEST_CONTACT, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")))
        // The confirmation dialog does not appear at once, so the test waits for it to show.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ok()
        val card = sent(6)
        assertEquals("ContactCard", card["messageAttachmentType"])
        // The row text comes from attachment_contact with the contact's name. Clicking it opens
        // ContactDetailActivity with that contact's intent.
        chat.rowWith(card["messageAttachmentValue"]).text(chat.getString(R.string.attachment_contact, "Thandi Mokoena")).performClick()
        val detail = Robolectric.buildActivity(ContactDetailActivity::class.java, shadowOf(chat.requireActivity()).nextStartedActivity).setup().get()
        // The detail screen shows the name and the mobile number the provider returned, one per
        // line.
        assertEquals("Thandi Mokoena\n+27115550100", (detail.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)

        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = -26.2041; longitude = 28.0473 })
        val map = Robolectric.buildActivity(LocationMapActivity::class.java, chat.attach(R.string.add_location)).setup().get()
        map.window.decorView.text(map.getString(R.string.share_location)).performClick()
        chat.onActivityResult(ChatMessageKtFragment.GET_MAP_LOCATION, Activity.RESULT_OK, shadowOf(map).resultIntent)
        // The location attachment's value is a JSON object holding the latitude and longitude.
        assertEquals(listOf("Location", """{"latitude":-26.2041,"longitude":28.0473}"""), sent(7).let { listOf(it["messageAttachmentType"], it["messageAttachmentValue"]) })

        // Waits for the socket to authenticate, so the member's pushed video reaches this page.
        waitFor { stub.lastSocketText() != null }
        val video = stub.baseUrl() + "/media/clip.mp4"
        // The stub sends the video as member with empty text, a Video attachment type and the file
        // name.
        stub.sendAttachment("member", "general", "", "Video", video, "clip.mp4", null)
        chat.rowWith(video).media().performClick()
        val player = shadowOf(chat.requireActivity()).nextStartedActivity
        // Opening the video starts PlayerActivity with that URL as its only entry.
        assertEquals(PlayerActivity::class.java.name to video, player.component!!.className to player.getStringArrayExtra("uri_list")!!.single())
    }

    @Test
    fun aPhotoFromTheCameraIsSentAndALongPressSharesTheFile() {
        shadowOf(app).grantPermissions(CAMERA)
        val chat = open()
        chat.binding!!.idCameraChatButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()) // as on a device
        // The photo is written to this folder, so it has to exist before the capture starts.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        chat.binding!!.bottomsheet.text("Photo").performClick()
        val output = shadowOf(chat.requireActivity()).nextStartedActivity.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output URI's path starts with /external/. With that removed, it names the file under
        // external storage where the camera would write. The test puts the logo PNG there.
        File(Environment.getExternalStorageDirectory(), output.path!!.removePrefix("/external/")).writeBytes(stub.logoPng)
        // No result data is passed, because the photo is read from the output URI given earlier.
        chat.onActivityResult(ChatMessageKtFragment.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null)
        ok()
        val url = sent(6)["messageAttachmentValue"] as String
        chat.rowWith(url).media().performLongClick()
        waitFor { shadowOf(chat.requireActivity()).peekNextStartedActivity() != null }
        // The long press starts a chooser that wraps the share intent in EXTRA_INTENT.
        val share = shadowOf(chat.requireActivity()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared stream URI's path starts with /cache/, which maps into the app's cache
        // directory. Its bytes must equal what the uploaded URL serves.
        val file = File(app.cacheDir, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!.removePrefix("/cache/"))
        assertArrayEquals(URL(url).readBytes(), file.readBytes())
    }

    @Test
    fun sharedInTextFillsTheComposerOverADraft() {
        // A saved draft exists for general before the shared text arrives.
        settings().setLastTypedText("general", "An old draft")
        val chat = open(Intent(app, HomeActivity::class.java).putExtra("extra_has_share_info", true).putExtra("extra_shared_text", "Look at this"))
        // The sleep and idle give the page time to apply the shared text. The composer must then
        // hold it instead of the draft.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { chat.binding!!.activityChatMessageEditText.text.toString() == "Look at this" }
    }

    /** One contact (7) with a mobile number; no other rows. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) = when (uri.path) {
            "/contacts/7" -> MatrixCursor(arrayOf("_id", "display_name", "photo_uri", "has_phone_number")).apply { addRow(arrayOf(7, "Thandi Mokoena", null, 1)) }
            "/data/phones" -> MatrixCursor(arrayOf("data1", "data2")).apply { addRow(arrayOf("+27115550100", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)) }
            else -> MatrixCursor(arrayOf("_id"))
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
    }
}
