package za.co.immedia.alchemy.network.interfaces

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import za.co.immedia.alchemy.models.chat.ChatItemResponse

/** Sending a message with an attachment: one multipart request (text parts, the file and its thumbnail). */
interface ChatAttachmentsGateway {
    @Multipart
    @POST("/api/{tenantId}/chats/attachments")
    suspend fun sendChatAttachment(@Path("tenantId") tenantId: String, @Part parts: List<MultipartBody.Part>): Response<ChatItemResponse>
}
