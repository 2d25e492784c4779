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

/** Asks for a caption for an attachment, or the text of a reply to replyTo (issues 12 and 13). */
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
        val text = EditText(context)
        AlertDialog.Builder(context).setView(if (replyTo == null) attachmentForm(text) else text).setPositiveButton(R.string.ok) { _, _ ->
            val message = text.text.toString()
            if (replyTo != null) listener.sendReply(SendChatRequest(message, replyTo.groupId, UUID.randomUUID().toString()))
            else listener.sendAttachment(message, selectedType, filePath)
        }.show()
    }

    /** The attachment form: the file's name, a preview of an image or GIF, and the caption field. */
    private fun attachmentForm(caption: EditText) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val padding = DisplayUtil.dpToPx(16f).toInt()
        setPadding(padding, padding, padding, 0)
        addView(TextView(context).apply { text = fileName?.takeIf { it.isNotEmpty() } ?: File(filePath.orEmpty()).name })
        if (selectedType == "attachment_image" || selectedType == "attachment_gif") addView(ImageView(context).apply {
            adjustViewBounds = true
            maxHeight = DisplayUtil.dpToPx(240f).toInt()
            Glide.with(context).load(filePath).into(this)
        })
        caption.setHint(R.string.add_caption)
        addView(caption)
    }

    interface DialogListener {
        fun sendReply(sendChatRequest: SendChatRequest)
        fun sendAttachment(message: String, contentType: String?, mediaContent: String?)
    }
}
