/*
 * Fetches a page of one group's chats starting from a date for the view model's tenant, and
 * returns the raw response unchecked.
 */
package za.co.immedia.alchemy.interactors

import retrofit2.Response

import za.co.immedia.alchemy.models.chat.ChatsResponse
import za.co.immedia.alchemy.remote.api.factory.ChatsApiFactory

internal class FetchChatsFromDate(
    private val viewModel: ChatsViewModel,
    private val groupId: String,
    private val fromDate: String,
    private val page: String,
    private val ignoreLimit: Boolean,
    private val limit: Int,
    private val direction: String
) {
    suspend fun invoke(): Response<ChatsResponse> {
        // A non-numeric page makes toInt throw before any request is sent.
        return ChatsApiFactory.instance.getChatsFromDate(
            viewModel.tenantId,
            groupId,
            fromDate,
            page.toInt(),
            ignoreLimit,
            limit,
            direction
        )
    }
}
