/*
 * Declares Retrofit suspend endpoints for chat groups under a tenant path: listing groups, joining
 * and leaving one, switching its notifications on or off, and loading chats by page, from a date,
 * by sequence numbers, or as changes since a date. Each call returns a Retrofit Response, so HTTP
 * error codes do not throw and callers must check the status and a possibly null body themselves.
 * Every method sends api-version 1.21.0 unless the caller passes another value.
 */
package za.co.immedia.alchemy.network.interfaces

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import za.co.immedia.alchemy.models.chat.ChatsResponse
import za.co.immedia.alchemy.models.chat.chatgroup1_7.ChatGroup
import za.co.immedia.alchemy.models.chat.chatgroup1_7.ChatGroupResponse

interface GroupsAuthorizedGateway {

    /**
     * Changes since fromDate come back a page at a time, sized by limit.
     */
    @GET("/api/{tenantId}/chats/changes")
    suspend fun getChatChanges(
        @Path("tenantId") tenantId: String,
        @Query("fromDate") fromDate:String,
        @Query("page") page:Int,
        @Query("limit") limit:Int,
        @Query("api-version") apiVersion: String = "1.21.0"
    ): Response<ChatsResponse>

    @GET("/api/{tenantId}/chats/groups")
    suspend fun getChatGroups(
        @Path("tenantId") tenantId:String,
        @Query("api-version") apiVersion: String = "1.21.0"
    ):Response<ChatGroupResponse>

    /**
     * Joining is a PUT on the group resource, and the string body is sent as the payload; its
     * encoding depends on the converter configured on the Retrofit instance.
     */
    @PUT("/api/{tenantId}/chats/groups/{groupId}")
    suspend fun joinChatGroup(
        @Path("tenantId") tenantId:String,
        @Path("groupId") groupId:String,
        @Body empty:String,
        @Query("api-version") apiVersion: String = "1.21.0"
    ):Response<ChatGroup>

    /**
     * Leaving is a DELETE on the same path that joinChatGroup PUTs to.
     */
    @DELETE("/api/{tenantId}/chats/groups/{groupId}")
    suspend fun leaveChatGroup(
        @Path("tenantId") tenantId:String,
        @Path("groupId") groupId:String,
        @Query("api-version") apiVersion: String = "1.21.0"
    ):Response<ChatGroup>

    /**
     * Notifications are switched on by PUT and off by a DELETE on the same sub-path, which mirrors
     * the join and leave pair.
     */
    @PUT("/api/{tenantId}/chats/groups/{groupId}/notifications")
    suspend fun enableGroupNotifications(
        @Path("tenantId") tenantId:String,
        @Path("groupId") groupId:String,
        @Query("api-version") apiVersion: String = "1.21.0"
    ):Response<ChatGroup>

    @DELETE("/api/{tenantId}/chats/groups/{groupId}/notifications")
    suspend fun disableGroupNotifications(
        @Path("tenantId") tenantId:String,
        @Path("groupId") groupId:String,
        @Query("api-version") apiVersion: String = "1.21.0"
    ):Response<ChatGroup>

    /**
     * This shares its path with getChatsFromDate and differs only in having no date and direction
     * query parameters.
     */
    @GET("/api/{tenantId}/chats")
    suspend fun getChatsByPage(
        @Path("tenantId") tenantId:String,
        @Query("groupId") groupId:String,
        @Query("page") page:Int,
        @Query("ignoreLimit") ignoreLimit:Boolean,
        @Query("limit") limit:Int,
        @Query("api-version") apiVersion: String = "1.21.0"
    ):Response<ChatsResponse>

    @GET("/api/{tenantId}/chats")
    suspend fun getChatsFromDate(
        @Path("tenantId") tenantId:String,
        @Query("groupId") groupId:String,
        @Query("date") fromDate:String,
        @Query("page") page:Int,
        @Query("ignoreLimit") ignoreLimit:Boolean,
        @Query("limit") limit:Int,
        @Query("direction") direction:String,
        @Query("api-version") apiVersion: String = "1.21.0",
    ):Response<ChatsResponse>

    /**
     * The sequence numbers travel in a single query value, so the caller must join them into one
     * string in whatever form the server expects.
     */
    @GET("/api/{tenantId}/chats/bySequenceNo/{chatGroupId}")
    suspend fun getChatsBySequenceNumber(
        @Path("tenantId") tenantId:String,
        @Path("chatGroupId") groupId:String,
        @Query("SequenceNos") sequenceNumbers:String,
        @Query("api-version") apiVersion: String = "1.21.0"
    ):Response<ChatsResponse>
}
