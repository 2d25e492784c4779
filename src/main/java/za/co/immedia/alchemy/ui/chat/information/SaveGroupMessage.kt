package za.co.immedia.alchemy.ui.chat.information

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import za.co.immedia.alchemy.dlc.database.repos.MessageDto
import za.co.immedia.alchemy.models.chat.ChatsResponse

suspend fun ChatMessageKtFragment.saveGroupMessage(
        groupMessageRepo: MessageDto,
        response: ChatsResponse) {
    // Runs cacheChatItems on the IO dispatcher; the caller suspends, without blocking, until it
    // finishes.
    withContext(Dispatchers.IO) {
        cacheChatItems(response, groupMessageRepo)
    }
}
