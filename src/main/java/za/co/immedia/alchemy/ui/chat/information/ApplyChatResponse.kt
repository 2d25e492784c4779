/*
 * Applies one page of chat results to the fragment by storing the batch, then either asking for
 * the next page or stopping loading. After that, and only while loading forward, it picks a scroll
 * position. The next page is requested only when the response names one and isLoadingForward is
 * still true.
 */
package za.co.immedia.alchemy.ui.chat.information

import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.ChatsResponse

fun applyChatResponse(
    fragment: ChatMessageKtFragment,
    sortedList: List<ChatItemResponse>,
    response: ChatsResponse
) {

    // An empty page leaves dbFromDate, the items and the adapter untouched; dbFromDate takes the
    // first element's timestamp, while the offline appenders use the last.
    if (sortedList.isNotEmpty()) {
        fragment.dbFromDate =
            sortedList.first().createdAtTimeStamp
        fragment.mChatItems.addAll(sortedList)
        fragment.mChatAdapter
            ?.setLastReadDate(response.lastReadTime)

        fragment.mChatAdapter
            ?.addAll(sortedList, false)
    }

    val nextPage = response.nextPage

    if (
        !nextPage.isNullOrEmpty() &&
        fragment.isLoadingForward
    ) {
        fragment.nextPageNo = nextPage
        val message = fragment.getLastMessage()
        fragment.startLoadingMessagesForward(
            message, nextPage
        )
    } else {
        fragment.stopLoading()
    }

    if (fragment.isLoadingForward) {
        // Scrolling to the last-viewed index needs a stored date, no push-notification origin and
        // an empty mChatID.
        if (
            fragment.lastViewedMessageDate
                .isNullOrEmpty().not() &&
            fragment.isFromPushNotification.not() &&
            fragment.mChatID
                .isNullOrEmpty()
        ) {

            val idx =
                fragment.getLastViewedIndex(
                    fragment.lastViewedMessageDate
                )

            fragment.binding
                ?.recyclerView
                ?.scrollToPosition(idx)

        } else if (
            fragment.isFromPushNotification.not() &&
            (
                    fragment.mChatID
                        .isNullOrEmpty().not() ||
                            fragment.lastViewedMessageDate
                                .isNullOrEmpty().not()
                    )
        ) {
            return
        } else if (
            response.nextPage.isNullOrEmpty()
        ) {
            // This branch is reached for push-opened chats, or when neither a chat ID nor a date
            // exists; on the final page, the scroll to position 0 is posted so that it runs after
            // pending layout.
            fragment.binding?.recyclerView?.post {
                fragment.binding
                    ?.recyclerView
                    ?.scrollToPosition(0)
            }
        }
    }
}
