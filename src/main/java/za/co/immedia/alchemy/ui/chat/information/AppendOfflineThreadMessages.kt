/*
 * Follows the same steps as appendOfflineMessages, except that the adapter's addAll receives true:
 * it stops loading, appends a non-empty batch and sets fromDate and dbLastDate to the batch's last
 * timestamp.
 */
package za.co.immedia.alchemy.ui.chat.information

import za.co.immedia.alchemy.models.chat.ChatItemResponse

fun appendOfflineThreadMessages(
    fragment: ChatMessageKtFragment,
    sortedList: List<ChatItemResponse>
) {

    fragment.stopLoading()

    if (sortedList.isNotEmpty()) {

        fragment.mChatItems.addAll(sortedList)

        fragment.mChatAdapter?.addAll(
            sortedList,
            true
        )

        val latest =
            sortedList.last().createdAtTimeStamp

        fragment.fromDate = latest
        fragment.dbLastDate = latest
    }
}
