package za.co.immedia.alchemy.ui.contentmoderation.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import za.co.immedia.alchemy.models.chat.Attachment

/** A reported message as the moderation dialogs show it: sender, then text (issue 12). */
class CmMessageBubble(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val name = TextView(context)
    private val text = TextView(context)

    init {
        orientation = VERTICAL
        addView(name)
        addView(text)
    }

    fun hideMessage() {
        text.visibility = GONE
    }

    fun setMessage(message: String?, attachments: List<Attachment>) {
        text.text = message
    }

    fun setTrustedStatus(trusted: Boolean) = Unit

    fun setUsername(username: String?, imageUrl: String?) {
        name.text = username
    }
}
