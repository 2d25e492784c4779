/*
 * Builds one alert dialog in code and reports the user's choice through DialogListener. It shows a
 * reply form when replyTo is set and an attachment form otherwise. OK on the attachment form hands
 * the caption, type and path to sendAttachment as typed, even when the caption is empty. The reply
 * form sends only non-blank trimmed text, as a request tied to the quoted message.
 */
package za.co.immedia.alchemy.ui.chat.attachmentpopup

import android.content.Context
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.SendChatRequest
import za.co.immedia.alchemy.utils.ui.DisplayUtil
import java.io.File
import java.util.UUID

/** Asks for a caption for an attachment, or the text of a reply to replyTo. */
class AttachmentPopUp(
    isThread: Boolean,
    private val context: Context,
    private val filePath: String?,
    private val selectedType: String?,
    private val fileName: String?,
    private val replyTo: ChatItemResponse?,
    private val listener: DialogListener
) {
    fun show() {
        // A reply target takes precedence; the attachment fields are then not used.
        if (replyTo != null) return showReply(replyTo)
        val text = EditText(context)
        AlertDialog.Builder(context).setView(attachmentForm(text)).setPositiveButton(R.string.ok) { _, _ ->
            listener.sendAttachment(text.text.toString(), selectedType, filePath)
        }.show()
    }

    /** The attachment form: the file's name, a preview of an image or GIF, and the caption field. */
    private fun attachmentForm(caption: EditText) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val padding = DisplayUtil.dpToPx(16f).toInt()
        setPadding(padding, padding, padding, 0)
        // Shows fileName unless it is null or empty, and otherwise the last segment of filePath:
        // "/a/b/pic.jpg" gives "pic.jpg", and a null path gives an empty name.
        addView(TextView(context).apply { text = fileName?.takeIf { it.isNotEmpty() } ?: File(filePath.orEmpty()).name })
        // Only image and GIF types get a preview; other files show just their name.
        if (selectedType == "attachment_image" || selectedType == "attachment_gif") addView(ImageView(context).apply {
            adjustViewBounds = true
            // With adjustViewBounds, a tall image is scaled down to at most 240 dp high and keeps
            // its proportions.
            maxHeight = DisplayUtil.dpToPx(240f).toInt()
            Glide.with(context).load(filePath).into(this)
        })
        caption.setHint(R.string.add_caption)
        addView(caption)
    }

    /** The reply form: the quoted message above the reply's text; a blank reply is not sent. */
    private fun showReply(parent: ChatItemResponse) {
        val quote = TextView(context).apply { text = parent.message; setTypeface(typeface, android.graphics.Typeface.ITALIC) }
        val text = EditText(context).apply { setHint(R.string.reply_hint) }
        val form = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0); addView(quote); addView(text) }
        AlertDialog.Builder(context).setTitle(R.string.option_reply).setView(form).setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.reply_send) { _, _ ->
                val message = text.text.toString().trim()
                // The request carries the parent's group, a new random id, and the parent's id as
                // parentMessageId.
                if (message.isNotEmpty()) listener.sendReply(
                    SendChatRequest(message, parent.groupId, UUID.randomUUID().toString()).apply { parentMessageId = parent.id })
            }.show()
    }

    interface DialogListener {
        fun sendReply(sendChatRequest: SendChatRequest)
        fun sendAttachment(message: String, contentType: String?, mediaContent: String?)
    }
}
