/*
 * Stops loading, then appends a non-empty offline batch to the fragment's items and adapter, and
 * sets both date cursors to the batch's last timestamp.
 */
package za.co.immedia.alchemy.ui.chat.information

import za.co.immedia.alchemy.models.chat.ChatItemResponse

fun appendOfflineMessages(
    fragment: ChatMessageKtFragment,
    sortedList: List<ChatItemResponse>
) {
    fragment.stopLoading()

    if (sortedList.isNotEmpty()) {
        fragment.mChatItems.addAll(sortedList)
        fragment.mChatAdapter?.addAll(
            sortedList,
            false
        )

        val latest =
            sortedList.last().createdAtTimeStamp

        fragment.fromDate = latest
        fragment.dbLastDate = latest
    }
}
