/*
 * Passes every chat item in a response to the message cache instance.
 */
package za.co.immedia.alchemy.ui.chat.information

import za.co.immedia.alchemy.dlc.database.MessageDbCache
import za.co.immedia.alchemy.models.chat.ChatsResponse

suspend fun addAllChatItems(response: ChatsResponse) {
    MessageDbCache.getInstance().addAll(response.chatItems)
}
