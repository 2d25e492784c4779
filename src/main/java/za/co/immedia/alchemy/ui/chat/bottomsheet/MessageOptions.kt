package za.co.immedia.alchemy.ui.chat.bottomsheet

import za.co.immedia.alchemy.adapters.TextRowAdapter
import za.co.immedia.alchemy.models.chat.ChatItemResponse

// The message options sheet in its plainest form; issue 12 completes it.

enum class MessageOption {
    DELETE, REPLY, STAR, UNSTAR, FORWARD, SAVE_FILE, SHARE_FILE, SAVE_IMAGE, SHARE_IMAGE, SAVE_VIDEO, SHARE_VIDEO,
    SAVE_GIF, SHARE_GIF, SAVE_AUDIO, SHARE_AUDIO, COPY_TEXT, REPORT, BLOCK_USER, REPORT_USER, CANCEL, MARK_AS_NOTICE,
    REMOVE_MESSAGE, PIN, UNPIN, LOCK, UNLOCK
}

class MessageOptionAdapter(options: MutableList<MessageOption>, private val onSelected: (MessageOption?) -> Unit) :
    TextRowAdapter<MessageOption>(options, { it.name }) {
    override fun onClick(item: MessageOption) = onSelected(item)
}

class ReactionOption(val icon: String, val isSelected: Boolean)

/** Reactions as "U+1F44D" code points, shown as their emoji. */
class ReactionAdapterK(options: MutableList<ReactionOption>, private val chatItem: ChatItemResponse) :
    TextRowAdapter<ReactionOption>(options, { String(Character.toChars(it.icon.removePrefix("U+").toInt(16))) }) {
    private var listener: ReactionSelectedListener? = null

    fun setReactionListener(listener: ReactionSelectedListener) {
        this.listener = listener
    }

    override fun onClick(item: ReactionOption) {
        listener?.onReactionSelected(chatItem.id, item.icon, chatItem.userReaction)
    }

    interface ReactionSelectedListener {
        fun onReactionSelected(chatId: String?, reactionUnicode: String?, userReaction: String?)
    }
}
