/*
 * Passes the response's chat items to the shared MessageDbCache instance in one addAll call.
 */
package za.co.immedia.alchemy.ui.chat.information

import za.co.immedia.alchemy.dlc.database.MessageDbCache
import za.co.immedia.alchemy.models.chat.ChatsResponse

suspend fun ChatMessageKtFragment.addChatItems(response: ChatsResponse) {

    MessageDbCache.getInstance().addAll(response.chatItems)
}
