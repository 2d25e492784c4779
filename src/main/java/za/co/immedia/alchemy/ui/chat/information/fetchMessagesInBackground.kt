/*
 * Runs fetchAndShowMessages on the IO dispatcher, whose withContext scope supplies the
 * CoroutineScope receiver it needs. It suspends until the main-thread update finishes.
 */
package za.co.immedia.alchemy.ui.chat.information

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import za.co.immedia.alchemy.dlc.database.repos.MessageDto
import za.co.immedia.alchemy.models.chat.ChatsResponse

suspend fun fetchMessagesInBackground(
    groupMessageRepo: MessageDto,
    fragment: ChatMessageKtFragment,
    response: ChatsResponse
) {
    withContext(Dispatchers.IO) {
        fetchAndShowMessages(groupMessageRepo, fragment, response)

    }
}
