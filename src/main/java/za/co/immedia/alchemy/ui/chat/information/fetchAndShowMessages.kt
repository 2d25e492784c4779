/*
 * Writes a chats response into the message cache, reads one page of the group's messages from the
 * repository, then hands them to applyChatResponse on the main thread.
 */
package za.co.immedia.alchemy.ui.chat.information

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import za.co.immedia.alchemy.dlc.database.repos.MessageDto
import za.co.immedia.alchemy.models.chat.ChatsResponse

suspend fun CoroutineScope.fetchAndShowMessages(
    groupMessageRepo: MessageDto,
    fragment: ChatMessageKtFragment,
    response: ChatsResponse
) {
    // Awaited at once, so the cache write finishes before the repository read below.
    async {
        addAllChatItems(response)
    }.await()

    val list = groupMessageRepo.getMessageFromDate(
        fragment.mGroupId.orEmpty(),
        "",
        fragment.limit,
        fragment.dbFromDate
    )


    withContext(Dispatchers.Main) {
        applyChatResponse(fragment, list, response)

    }
}
