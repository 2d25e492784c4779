/*
 * This Retrofit interface declares suspend calls that delete, pin, lock, react to and report a
 * chat message, and that report, block or fetch the profile of a member. Each call is scoped by
 * the tenant id in its path. Callers check Response.isSuccessful themselves. For a refused call,
 * errorMessage returns null when the error body is absent or is not JSON with a string message,
 * because runCatching catches both the failed null assertion and the parse failure.
 */
package za.co.immedia.alchemy.network.interfaces

import org.json.JSONObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.contentmoderation.ReportedContent
import za.co.immedia.alchemy.models.contentmoderation.ReportedUser
import za.co.immedia.alchemy.models.user.ChatUserProfile

/** What a message's options and a member's profile sheet ask of the server. */
interface ChatOptionsGateway {
    /**
     * The return type is Response<Void>, so success is read from the status code alone and no body
     * is parsed.
     */
    @DELETE("/api/{tenantId}/chats/{chatId}")
    suspend fun deleteChat(@Path("tenantId") tenantId: String, @Path("chatId") chatId: String): Response<Void>

    /**
     * Pin and unpin share one path; only the HTTP method, PUT or DELETE, tells them apart.
     */
    @PUT("/api/{tenantId}/chats/{chatId}/pin")
    suspend fun pin(@Path("tenantId") tenantId: String, @Path("chatId") chatId: String): Response<ChatItemResponse>

    @DELETE("/api/{tenantId}/chats/{chatId}/pin")
    suspend fun unpin(@Path("tenantId") tenantId: String, @Path("chatId") chatId: String): Response<ChatItemResponse>

    /**
     * Lock and unlock follow the same PUT and DELETE pairing on the lock path.
     */
    @PUT("/api/{tenantId}/chats/{chatId}/lock")
    suspend fun lock(@Path("tenantId") tenantId: String, @Path("chatId") chatId: String): Response<ChatItemResponse>

    @DELETE("/api/{tenantId}/chats/{chatId}/lock")
    suspend fun unlock(@Path("tenantId") tenantId: String, @Path("chatId") chatId: String): Response<ChatItemResponse>

    /** body: {"reaction": "U+1F44D"} */
    @POST("/api/{tenantId}/chats/{chatId}/reactions")
    suspend fun sendReaction(@Path("tenantId") tenantId: String, @Path("chatId") chatId: String, @Body body: Map<String, String?>): Response<ChatItemResponse>

    /**
     * It carries no body, so no reaction is named; the chat id in the path is its only argument.
     */
    @DELETE("/api/{tenantId}/chats/{chatId}/reactions")
    suspend fun deleteReaction(@Path("tenantId") tenantId: String, @Path("chatId") chatId: String): Response<ChatItemResponse>

    /** body: {"reason": "..."} */
    @POST("/api/{tenantId}/chats/{chatId}/reports")
    suspend fun reportChat(@Path("tenantId") tenantId: String, @Path("chatId") chatId: String, @Body body: Map<String, String>): Response<ReportedContent>

    @POST("/api/{tenantId}/users/{userId}/reports")
    suspend fun reportUser(@Path("tenantId") tenantId: String, @Path("userId") userId: String, @Body body: Map<String, String>): Response<ReportedUser>

    @POST("/api/{tenantId}/users/{userId}/block")
    suspend fun blockUser(@Path("tenantId") tenantId: String, @Path("userId") userId: String): Response<Void>

    @GET("/api/{tenantId}/users/{userId}/profile")
    suspend fun getProfile(@Path("tenantId") tenantId: String, @Path("userId") userId: String): Response<ChatUserProfile>
}

/** The server's {"message": ...} of a refused call. */
fun Response<*>.errorMessage(): String? =
    runCatching { JSONObject(errorBody()!!.string()).getString("message") }.getOrNull()
