/*
 * Retrofit declaration of the single call that posts a new message to a tenant's chats and gets
 * the created item back.
 */
package za.co.immedia.alchemy.network.interfaces

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.SendChatRequest

/** Sending to a chat group. */
interface ChatsGateway {
    @POST("/api/{tenantId}/chats")
    suspend fun sendChat(@Path("tenantId") tenantId: String, @Body request: SendChatRequest): Response<ChatItemResponse>
}
