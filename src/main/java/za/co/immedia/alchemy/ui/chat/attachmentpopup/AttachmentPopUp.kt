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
        val text = EditText(context)
        AlertDialog.Builder(context).setView(text).setPositiveButton(R.string.ok) { _, _ ->
            val message = text.text.toString()
            if (replyTo != null) listener.sendReply(SendChatRequest(message, replyTo.groupId, UUID.randomUUID().toString()))
            else listener.sendAttachment(message, selectedType, filePath)
        }.show()
    }

    interface DialogListener {
        fun sendReply(sendChatRequest: SendChatRequest)
        fun sendAttachment(message: String, contentType: String?, mediaContent: String?)
    }
}
