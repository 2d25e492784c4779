package za.co.immedia.alchemy.ui.chat.information

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.dlc.database.MessageDbCache
import za.co.immedia.alchemy.exceptions.ForbiddenException
import za.co.immedia.alchemy.exceptions.RateLimitException
import za.co.immedia.alchemy.models.chat.ChatCampaign
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.ChatsResponse
import za.co.immedia.alchemy.models.chat.enums.ChatDirection
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.ui.components.CustomDialog
import za.co.immedia.alchemy.widgets.CustomImageOverlayView
import za.co.immedia.helperkit.helper.DateHelper

class ChatMessageKtFragment : BaseFragment(), ChatView, ChatAdapterK.ChatInteractionInterface,
    CustomImageOverlayView.ImagePreviewListener, ReactionAdapterK.ReactionSelectedListener {

  private var activity: Activity? = null
  private var mChatCampaign: ChatCampaign? = null
  var mGroupType: String? = null
  var nextPageNo: String? = null
  private var previousPageNo: String? = null
  var mChatAdapter: ChatAdapterK? = null
  private var apiLastDate: Long = 0
  var binding: FragmentChatBinding? = null
  /**
   * Copy of the adapter's items, refreshed before each lookup. Positions in it match adapter
   * positions at the moment of copying.
   */
  var mChatItems: MutableList<ChatItemResponse> = mutableListOf()

    /**
     * Thread replies that have a parent message are ignored here. Only messages that are not
     * OUTBOUND are shown and cached.
     */
    override fun onSocketMessageReceived(chatItemResponse: ChatItemResponse) {
        if (chatItemResponse.groupType.equals("ThreadChatGroup") && chatItemResponse.parentMessage != null
        ) {
            return
        }
        if (chatItemResponse.direction !== ChatDirection.OUTBOUND) {
            if (!chatItemResponse.groupType.equals("ThreadChatGroup")) {
                // Runs before addItem so a "Today" header is appended ahead of the new message
                // when none exists yet.
                checkHeaders()
                mChatAdapter!!.addItem(chatItemResponse)
                MessageDbCache.getInstance().add(chatItemResponse)
            } else {
                // Thread-group items are not appended. They are placed at their sorted position
                // instead, so mChatItems must already be in compareItems order.
                val index = findInsertionIndex(mChatItems, chatItemResponse)
                mChatAdapter!!.addTopicItem(chatItemResponse, index)
                MessageDbCache.getInstance().add(chatItemResponse)
            }
        }
    }

    /**
     * Binary search for where newItem goes in a list already sorted by compareItems. On a tie it
     * returns the slot after the equal element, so the new item lands after it. An empty list
     * gives high = -1, so the loop is skipped and 0 is returned.
     */
    private fun findInsertionIndex(
        sortedList: List<ChatItemResponse>,
        newItem: ChatItemResponse
    ): Int {
        var low = 0
        var high = sortedList.size - 1
        while (low <= high) {
            val mid = (low + high) / 2
            val comparison = compareItems(newItem, sortedList[mid])
            if (comparison < 0) {
                high = mid - 1
            } else if (comparison > 0) {
                low = mid + 1
            } else {
                return mid + 1 // Insert after duplicate
            }
        }
        return low
    }

    /**
     * Sort order: pinned items come before unpinned ones whatever their times. Within the same pin
     * state, newer sorts first. A negative result means item1 goes first.
     */
    private fun compareItems(item1: ChatItemResponse, item2: ChatItemResponse): Int {
        return if (item1.isPinned != item2.isPinned) {
            if (item1.isPinned) -1 else 1
        } else {
            // The latest reply time is used when present, otherwise the creation time, so a thread
            // with a new reply moves up.
            val item1Timestamp = if (item1.latestReplyStamp
                    .isNullOrEmpty()
            ) item1.createdAt else item1.latestReplyStamp
            val item2Timestamp = if (item2.latestReplyStamp
                    .isNullOrEmpty()
            ) item2.createdAt else item2.latestReplyStamp
            // These are string comparisons with the arguments swapped to get descending order.
            // They follow time order only while every stamp uses the same fixed-width format.
            item2Timestamp.compareTo(item1Timestamp)
        }
    }

    /**
     * Header text is matched case-insensitively, so at most one "Today" header is added per check.
     */
    private fun checkHeaders() {
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()
        var exists = false
        for (chatItemResponse in mChatItems) {
            if (chatItemResponse.isHeader) {
                if (chatItemResponse.headerText.equals("Today", true)) {
                    exists = true
                    break
                }
            }
        }
        if (!exists)
            mChatAdapter!!.addItem(
                mChatAdapter!!.getHeaderItem("Today")
            )
    }

    override fun setPaginationValues(nextPage: String?, previousPage: String?) {
        previousPageNo = previousPage
        nextPageNo = nextPage
    }

    /**
     * Every item whose id matches, ignoring case, is marked "Error" and redrawn. The cache write
     * runs on IO afterwards.
     */
    override fun updateChatMessageStatus(dbMessageId: String) {
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()
        for (chatItemResponse in mChatItems) {
            if (chatItemResponse.id != null && chatItemResponse.id.equals(dbMessageId, true)) {
                val position = mChatItems.indexOf(chatItemResponse)
                chatItemResponse.status = "Error"
                mChatAdapter?.notifyItemChanged(position)
                CoroutineScope(Dispatchers.IO).launch {
                    MessageDbCache.getInstance().updateMessage(chatItemResponse, dbMessageId)
                }
            }
        }
    }

    override fun updateChatItemsList(chatItemResponse: ChatItemResponse, dbMessageId: String) {
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()
        // This cache write runs on the calling thread, before the visible list is updated.
        MessageDbCache.getInstance().updateMessage(chatItemResponse, dbMessageId)
        for (item in mChatItems) {
            if (item.id != null && item.id.equals(dbMessageId, true)) {
                val position = mChatItems.indexOf(item)
                mChatItems[position] = chatItemResponse
                mChatAdapter?.updateChatItems(position, chatItemResponse)
            }
        }
    }

    override fun updateChatItem(chatId: String) {
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()
        for (item in mChatItems) {
            if (item.id != null && item.id.equals(chatId, true)) {
                val position = mChatItems.indexOf(item)
                mChatAdapter?.notifyItemChanged(position)
            }
        }
    }

    override fun showHideChatCampaign(chatCampaign: ChatCampaign) {
        mChatCampaign = chatCampaign
        binding?.idCampaignTextPrompt?.visibility = View.VISIBLE
        binding?.idCampaignTextPrompt?.setText(chatCampaign.description)
    }

    override fun setChatItemList(chatsResponse: ChatsResponse) {
        if (mChatItems == null) return
        // Deletions reach the cache before any new items from this response are saved.
        if (!chatsResponse.deletedChatIds.isNullOrEmpty()) {
            for (chat in chatsResponse.deletedChatIds) {
                MessageDbCache.getInstance().deleteMessageById(chat)
            }

            for (chat in chatsResponse.deletedChatGroupIds) {
                MessageDbCache.getInstance().deleteMessageByGroupId(chat)
            }
        }

        if (mGroupType.equals("ThreadChatGroup")) {
            setPaginationValues(chatsResponse.nextPage, chatsResponse.previousPage)

            CoroutineScope(Dispatchers.Main).launch {
                runThreadChatItems(chatsResponse, this@ChatMessageKtFragment)
            }
        } else {
            setPaginationValues(chatsResponse.nextPage, chatsResponse.previousPage)

            // The creation time of the last item in this page is kept as apiLastDate.
            apiLastDate =
                DateHelper.getDateFromString(chatsResponse.chatItems.last().createdAt)?.time!!

            // Saving runs on the IO dispatcher so cache writes stay off the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    saveChatItems(chatsResponse)
                }
            }
        }
    }

    private suspend fun sortChatAsync(dbMessageList: List<ChatItemResponse>): List<ChatItemResponse> =
        coroutineScope {
            dbMessageList.sortedWith { item1, item2 -> compareItems(item1, item2) }
        }

    // Parses a server timestamp and shifts it by the device's time zone offset.
    fun toLocalDate(date: String?): Long {
        // At UTC+2, for example, the offset is 7,200,000 ms. It is taken at the parsed instant, so
        // daylight saving at that time applies.
        val parsedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.getDefault()).parse(date)
        val offset = TimeZone.getDefault().getOffset(parsedDate!!.time)
        return Date(parsedDate.time + offset).time
    }

    override fun deleteMessage(chatItemResponse: ChatItemResponse) {
        // A trustDeleted message stays in the list and the cache and is replaced in place. Any
        // other message is removed from both.
        if (chatItemResponse.trustDeleted) {
            MessageDbCache.getInstance()
                .updateMessage(chatItemResponse, chatItemResponse.id)
            mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()

            for (item in mChatItems) {
                if (item.id != null && item.id.equals(chatItemResponse.id, true)) {
                    val position = mChatItems.indexOf(item)
                    mChatAdapter?.updateChatItems(position, chatItemResponse)
                }
            }
        } else {
            MessageDbCache.getInstance().deleteMessage(chatItemResponse)
            mChatAdapter?.deleteItem(chatItemResponse)
        }
    }

    override fun pinMessage(pinMessage: ChatItemResponse) {
        MessageDbCache.getInstance().pinMessage(pinMessage)
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()

        for (item in mChatItems) {
            if (item.id != null && item.id.equals(pinMessage.id, true)) {
                val position = mChatItems.indexOf(item)
                // The flag is toggled on the shown item rather than copied from the argument, so
                // each call flips the current state. starMessage and lockMessage work the same
                // way.
                item.isPinned = !item.isPinned
                mChatAdapter?.notifyItemChanged(position)
            }
        }
    }

    private fun starMessage(starMessage: ChatItemResponse) {
        MessageDbCache.getInstance().starMessage(starMessage)
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()
        for (item in mChatItems) {
            if (item.id != null && item.id.equals(starMessage.id, true)) {
                val position = mChatItems.indexOf(item)
                item.isStarred = !item.isStarred
                mChatAdapter?.notifyItemChanged(position)
            }
        }
        // Sent after the local toggle so receivers see the new starred state.
        sendBroadcast(Intent("update_star_message"))
    }

    override fun lockMessage(lockMessage: ChatItemResponse) {
        MessageDbCache.getInstance().lockMessage(lockMessage)
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()

        for (item in mChatItems) {
            if (item.id != null && item.id.equals(lockMessage.id, true)) {
                val position = mChatItems.indexOf(item)
                item.isLocked = !item.isLocked
                mChatAdapter?.notifyItemChanged(position)
            }
        }
    }

    override fun showErrorMessage(throwable: Throwable) {
        // Skipped when detached, because getString and the dialogs need an attached fragment.
        if (isAdded) {
            val isForbidden = throwable is ForbiddenException
            val isRateLimited = throwable is RateLimitException
            if (isForbidden) {
                mUserAccountInteractor.signOut()
                stopLoading()

                val title = getString(R.string.app_name)
                val dialog = CustomDialog.newBuilder(activity)
                // Cannot be cancelled: after sign-out the only way out is OK, which opens the
                // login screen.
                dialog.setTitle(title).setMessage(throwable.message)
                    .setCancelable(false)
                    .setPositiveButton(
                        R.string.ok
                    ) { dialog ->
                        dialog.dismiss()
                        navigateToLoginScreen()
                    }.show()
            } else if (isRateLimited) {
                showMessage(
                    getString(R.string.error),
                    getString(R.string.error_rate_limit)
                )
            } else {
                showMessage(
                    getString(R.string.error),
                    getString(R.string.error_general)
                )
            }
        }
    }

    companion object {
        val FILE_PERMISSIONS_ARRAY = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}
