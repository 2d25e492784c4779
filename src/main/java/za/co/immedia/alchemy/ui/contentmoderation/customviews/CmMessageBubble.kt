/*
 * Builds in code a vertical layout: a coloured bubble holding a header row (avatar, name, trusted
 * label), the message text and the attachment names, then a small block of the same colour below
 * it. Callers fill it through setUsername, setMessage and setTrustedStatus, and hideMessage hides
 * only the text. The avatar stacks an image view over a text view, and ProfileHelper decides which
 * of the two to fill.
 */
package za.co.immedia.alchemy.ui.contentmoderation.customviews

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.models.chat.Attachment
import za.co.immedia.alchemy.viewholder.chat.ProfileHelper

/**
 * A reported message as the moderation dialogs show it: the sender's avatar, name and trusted
 * mark above the text and attachment names (first child), then the bubble's tail (second child).
 */
class CmMessageBubble(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val avatarImage = ImageView(context)
    private val avatarText = TextView(context).apply { gravity = Gravity.CENTER; setBackgroundResource(R.color.cm_bubble) }
    private val name = TextView(context).apply { setTypeface(typeface, Typeface.BOLD); setPadding(16, 0, 16, 0) }
    private val trusted = TextView(context).apply { setText(R.string.trusted_member); visibility = GONE }
    private val text = TextView(context)
    /**
     * This view stays hidden until setMessage gets at least one attachment.
     */
    private val attachmentNames = TextView(context).apply { visibility = GONE }

    init {
        orientation = VERTICAL
        val avatar = FrameLayout(context).apply {
            // Both views have the same size and position, and avatarImage is added last so it
            // draws over avatarText.
            addView(avatarText, LayoutParams(80, 80))
            addView(avatarImage, LayoutParams(80, 80))
        }
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(avatar)
            addView(name)
            addView(trusted)
        }
        val bubble = LinearLayout(context).apply {
            orientation = VERTICAL
            setBackgroundResource(R.color.cm_bubble)
            setPadding(24, 16, 24, 16)
            addView(header)
            addView(text)
            addView(attachmentNames)
        }
        addView(bubble)
        // A 24 by 12 px block in the bubble colour sits under the bubble and forms its tail.
        addView(View(context).apply { setBackgroundResource(R.color.cm_bubble) }, LayoutParams(24, 12))
    }

    fun hideMessage() {
        text.visibility = GONE
    }

    fun setMessage(message: String?, attachments: List<Attachment>) {
        text.text = message
        // Writes one line per attachment: its original file name, else its attachment type, else
        // empty text. For example, "a.pdf" plus an unnamed image gives "a.pdf", a line break, then
        // that image's type.
        attachmentNames.text = attachments.joinToString("\n") { it.originalFileName ?: it.messageAttachmentType.orEmpty() }
        attachmentNames.visibility = if (attachments.isEmpty()) GONE else VISIBLE
    }

    fun setTrustedStatus(trusted: Boolean) {
        this.trusted.visibility = if (trusted) VISIBLE else GONE
    }

    fun setUsername(username: String?, imageUrl: String?) {
        name.text = username
        ProfileHelper(avatarImage, avatarText).apply {
            // A null or empty image URL falls back to an avatar made from the user name.
            if (imageUrl.isNullOrEmpty()) setAvatarForText(username, context, true) else setAvatarForImage(imageUrl, context, null)
        }
    }
}
