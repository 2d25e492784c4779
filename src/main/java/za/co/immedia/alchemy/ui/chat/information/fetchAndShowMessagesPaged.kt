/*
 * Caches a chats response, then picks a forward or backward repository read for the fragment's
 * group. It shows the result on the main thread through showSortedMessages, which also moves the
 * date cursors used here.
 */
package za.co.immedia.alchemy.ui.chat.information

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import za.co.immedia.alchemy.dlc.database.repos.MessageDto
import za.co.immedia.alchemy.models.chat.ChatsResponse

suspend fun CoroutineScope.fetchAndShowMessagesPaged(
    groupMessageRepo: MessageDto,
    fragment: ChatMessageKtFragment,
    response: ChatsResponse
) {
    // Awaited at once, so the cached items are written before the read.
    async {
        addAllSortedChatItems(response)
    }.await()

    // First load (or opening from a push) reads forward; later loads page backward.
    val list = if (fragment.mChatItems.isNullOrEmpty())
        groupMessageRepo.getMessageFromDate(
            fragment.mGroupId.orEmpty(),
            "",
            fragment.limit,
            fragment.dbFromDate
        )
    else {
        // A push-opened chat still on page "0" reads forward from dbFromDate even when items are
        // already loaded. Other loads page backward from dbFromDateBackward.
        if (fragment.isFromPushNotification && fragment.nextPageNo =="0")
            groupMessageRepo.getMessageFromDate(
                fragment.mGroupId.orEmpty(),
                "",
                fragment.limit,
                fragment.dbFromDate
            )
        else {
            groupMessageRepo.getMessageFromDateBackward(
                fragment.mGroupId.orEmpty(),
                "",
                fragment.limit,
                fragment.dbFromDateBackward
            )
        }
    }


    // Adapter and fragment state are updated on the main thread.
    withContext(Dispatchers.Main) {
        showSortedMessages(list, fragment, response)
    }
}
