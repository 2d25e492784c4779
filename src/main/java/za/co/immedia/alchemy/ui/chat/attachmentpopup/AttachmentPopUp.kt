package za.co.immedia.alchemy.ui.chat.attachmentpopup

import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.SendChatRequest
import java.util.UUID

/** Asks for a caption for an attachment, or the text of a reply to replyTo (issues 12 and 13). */
class AttachmentPopUp(
    isThread: Boolean,
    private val context: Context,
    private val filePath: String?,
    private val selectedType: String?,
    fileName: String?,
    private val replyTo: ChatItemResponse?,
    private val listener: DialogListener
) {
    fun show() {
        if (replyTo != null) return showReply(replyTo)
        val text = EditText(context)
        AlertDialog.Builder(context).setView(text).setPositiveButton(R.string.ok) { _, _ ->
            val message = text.text.toString()
            if (replyTo != null) listener.sendReply(SendChatRequest(message, replyTo.groupId, UUID.randomUUID().toString()))
            else listener.sendAttachment(message, selectedType, filePath)
        }.show()
    }

    /** The reply form: the quoted message above the reply's text; a blank reply is not sent. */
    private fun showReply(parent: ChatItemResponse) {
        val quote = android.widget.TextView(context).apply { text = parent.message; setTypeface(typeface, android.graphics.Typeface.ITALIC) }
        val text = EditText(context).apply { setHint(R.string.reply_hint) }
        val form = android.widget.LinearLayout(context).apply { orientation = android.widget.LinearLayout.VERTICAL; setPadding(48, 24, 48, 0); addView(quote); addView(text) }
        AlertDialog.Builder(context).setTitle(R.string.option_reply).setView(form).setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.reply_send) { _, _ ->
                val message = text.text.toString().trim()
                if (message.isNotEmpty()) listener.sendReply(
                    SendChatRequest(message, parent.groupId, UUID.randomUUID().toString()).apply { parentMessageId = parent.id })
            }.show()
    }

    interface DialogListener {
        fun sendReply(sendChatRequest: SendChatRequest)
        fun sendAttachment(message: String, contentType: String?, mediaContent: String?)
    }
}
