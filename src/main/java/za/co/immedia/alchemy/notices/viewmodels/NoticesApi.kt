/*
 * Retrofit declarations for a tenant's notice board events, called by NoticesViewModel: paged
 * listing, create, update and delete.
 */
package za.co.immedia.alchemy.notices.viewmodels

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import za.co.immedia.alchemy.remote.model.notices.CreateNoticeRequest
import za.co.immedia.alchemy.remote.model.notices.NoticeModel
import za.co.immedia.alchemy.remote.model.notices.NoticesListResponse

interface NoticesApi {

    /**
     * The query names keep the server's capitalisation; page is 0-based, counting the same way as
     * NoticesListResponse.nextPage.
     */
    @GET("/api/{tenantId}/events")
    suspend fun getNotices(
        @Path("tenantId") tenantId: String,
        @Query("TenantEventStatus") tenantEventStatus: String,
        @Query("LiveOnly") liveOnly: Boolean,
        @Query("IncludeScheduled") includeScheduled: Boolean,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<NoticesListResponse>

    /**
     * Returns the created notice, which NoticesViewModel posts to createNoticesModel.
     */
    @POST("/api/{tenantId}/events")
    suspend fun createNotice(@Path("tenantId") tenantId: String, @Body request: CreateNoticeRequest): Response<NoticeModel>

    /**
     * Update takes the same CreateNoticeRequest body as create, with the notice id added to the
     * path.
     */
    @PUT("/api/{tenantId}/events/{id}")
    suspend fun updateNotice(
        @Path("tenantId") tenantId: String,
        @Path("id") id: String,
        @Body request: CreateNoticeRequest
    ): Response<NoticeModel>

    /**
     * Response<Unit>: the caller only checks isSuccessful.
     */
    @DELETE("/api/{tenantId}/events/{id}")
    suspend fun deleteNotice(@Path("tenantId") tenantId: String, @Path("id") id: String): Response<Unit>
}
