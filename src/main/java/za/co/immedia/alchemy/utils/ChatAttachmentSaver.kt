package za.co.immedia.alchemy.utils

import android.content.Context
import za.co.immedia.alchemy.models.chat.Attachment
import za.co.immedia.alchemy.ui.chat.information.SaveAttachmentListener

/** Saves or shares an attachment (issue 13). */
object ChatAttachmentSaver {
    fun save(context: Context, attachment: Attachment?, listener: SaveAttachmentListener) = Unit
    fun cancel(attachment: Attachment?) = Unit
}
