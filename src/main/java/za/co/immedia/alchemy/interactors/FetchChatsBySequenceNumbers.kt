/*
 * Fetches one group's chats by a string of sequence numbers, scoped to the view model's tenant id.
 */
package za.co.immedia.alchemy.interactors

import retrofit2.Response

import za.co.immedia.alchemy.models.chat.ChatsResponse
import za.co.immedia.alchemy.remote.api.factory.ChatsApiFactory

internal class FetchChatsBySequenceNumbers(
    private val viewModel: ChatsViewModel,
    private val groupId: String,
    private val sequenceNumbers: String
) {
    /**
     * Does not check the status code, so the caller also gets error responses.
     */
    suspend fun invoke(): Response<ChatsResponse> {
        return ChatsApiFactory.instance.getChatsBySequenceNumber(
            viewModel.tenantId,
            groupId,
            sequenceNumbers
        )
    }
}
