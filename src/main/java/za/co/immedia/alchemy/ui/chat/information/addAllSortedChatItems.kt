/*
 * Passes the response's chat items unchanged, with the same cache call as addAllChatItems.
 */
package za.co.immedia.alchemy.ui.chat.information

import za.co.immedia.alchemy.dlc.database.MessageDbCache
import za.co.immedia.alchemy.models.chat.ChatsResponse

suspend fun addAllSortedChatItems(response: ChatsResponse) {
    MessageDbCache.getInstance().addAll(response.chatItems)
}
