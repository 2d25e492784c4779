/*
 * Holds the message options with their string labels, and two adapters built on TextRowAdapter
 * that each hand a tapped item to a callback. Both adapters let the base class bind a row first
 * and then restyle the row's TextView. The option list swaps the enum name for the option's
 * localized label. The reaction row centres and enlarges each emoji and highlights the one the
 * user has selected.
 */
package za.co.immedia.alchemy.ui.chat.bottomsheet

import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.TextRowAdapter
import za.co.immedia.alchemy.models.chat.ChatItemResponse

// The long-press sheet of a chat message: its reactions row and its option lists.

enum class MessageOption(@StringRes val label: Int) {
    DELETE(R.string.option_delete), REPLY(R.string.option_reply), STAR(R.string.option_star), UNSTAR(R.string.option_unstar),
    FORWARD(R.string.option_forward), SAVE_FILE(R.string.option_save_file), SHARE_FILE(R.string.option_share_file),
    SAVE_IMAGE(R.string.option_save_image), SHARE_IMAGE(R.string.option_share_image), SAVE_VIDEO(R.string.option_save_video),
    SHARE_VIDEO(R.string.option_share_video), SAVE_GIF(R.string.option_save_gif), SHARE_GIF(R.string.option_share_gif),
    SAVE_AUDIO(R.string.option_save_audio), SHARE_AUDIO(R.string.option_share_audio), COPY_TEXT(R.string.option_copy_text),
    REPORT(R.string.option_report), BLOCK_USER(R.string.block_member), REPORT_USER(R.string.report_member),
    CANCEL(R.string.option_cancel), MARK_AS_NOTICE(R.string.option_mark_as_notice), REMOVE_MESSAGE(R.string.remove_message_title),
    PIN(R.string.pin_message_title), UNPIN(R.string.unpin_message_title), LOCK(R.string.lock_message_title),
    UNLOCK(R.string.unlock_message_title)
}

/** One row per option, named by its label; a tap hands the option to onSelected. */
class MessageOptionAdapter(private val options: MutableList<MessageOption>, private val onSelected: (MessageOption?) -> Unit) :
    TextRowAdapter<MessageOption>(options, { it.name }) {
    // The tapped option goes straight to onSelected, and nothing else is done here.
    override fun onClick(item: MessageOption) = onSelected(item)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The base bind writes the enum name first; the label set below replaces it, so the name
        // is never shown.
        super.onBindViewHolder(holder, position)
        (holder.itemView as TextView).setText(options[position].label)
    }
}

class ReactionOption(val icon: String, val isSelected: Boolean)

/** Reactions as "U+1F44D" code points, shown as their emoji; the user's own is highlighted. */
class ReactionAdapterK(private val options: MutableList<ReactionOption>, private val chatItem: ChatItemResponse) :
    TextRowAdapter<ReactionOption>(options, { String(Character.toChars(it.icon.removePrefix("U+").toInt(16))) }) {
    private var listener: ReactionSelectedListener? = null

    fun setReactionListener(listener: ReactionSelectedListener) {
        this.listener = listener
    }

    override fun onClick(item: ReactionOption) {
        // Sends the message id, the tapped reaction and the user's current reaction together, so
        // the listener has both. Nothing happens until a listener is set.
        listener?.onReactionSelected(chatItem.id, item.icon, chatItem.userReaction)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        (holder.itemView as TextView).apply {
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            // Resource 0 clears the background. Rows are reused, so without this a row could keep
            // an earlier highlight.
            setBackgroundResource(if (options[position].isSelected) R.color.reaction_selected else 0)
        }
    }

    interface ReactionSelectedListener {
        fun onReactionSelected(chatId: String?, reactionUnicode: String?, userReaction: String?)
    }
}
