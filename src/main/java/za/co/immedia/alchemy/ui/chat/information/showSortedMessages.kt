/*
 * Appends a page of messages to the fragment and its adapter, moves the date cursors and ends
 * loading.
 */
package za.co.immedia.alchemy.ui.chat.information

import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.ChatsResponse

fun showSortedMessages(
    sortedList: List<ChatItemResponse>,
    fragment: ChatMessageKtFragment,
    response: ChatsResponse
) {

    if (sortedList.isNotEmpty()) {
        // For example, a page ending at timestamp T passes T as dbFromDate to the next forward
        // read.
        fragment.dbFromDate = sortedList.last().createdAtTimeStamp

        // A push-opened chat keeps dbLastDate as its backward cursor.
        fragment.dbFromDateBackward =
            if (fragment.isFromPushNotification)
                fragment.dbLastDate
            else
                sortedList.last().createdAtTimeStamp
        fragment.mChatItems.addAll(sortedList)
        fragment.mChatAdapter?.setLastReadDate(response.lastReadTime)
        fragment.mChatAdapter?.addAll(sortedList, fragment.mGroupType.equals("ThreadChatGroup"))

    }
    // Scrolls to the top after layout once, then clears the flag so later pages skip it.
    if (fragment.isFromPushNotification && fragment.nextPageNo == "0") {
        fragment.binding!!.recyclerView.post {
            fragment.binding?.recyclerView?.scrollToPosition(0)
        }
        fragment.isFromPushNotification = false
    }

    fragment.stopLoading()
}
