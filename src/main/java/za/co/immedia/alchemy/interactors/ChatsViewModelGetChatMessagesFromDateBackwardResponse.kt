/*
 * Fetches one page of a group's chat messages from a given date through the chats API, with the
 * view model's tenant; a non-numeric page string throws.
 */
package za.co.immedia.alchemy.interactors

import retrofit2.Response
import za.co.immedia.alchemy.models.chat.ChatsResponse
import za.co.immedia.alchemy.remote.api.factory.ChatsApiFactory

internal suspend fun ChatsViewModel.getChatMessagesFromDateBackwardResponse(groupId: String, fromDate: String, page: String, ignoreLimit: Boolean, limit: Int, direction: String): Response<ChatsResponse> =
    ChatsApiFactory.getInstance().getChatsFromDate(tenantId, groupId, fromDate, page.toInt(), ignoreLimit, limit, direction)
