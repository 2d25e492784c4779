/*
 * Retrofit endpoint for a tenant's mix content list. The tenant id fills the path, and the
 * Response wrapper leaves status checks to the caller.
 */
package za.co.immedia.alchemy.mix.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import za.co.immedia.alchemy.remote.model.mix.MixContentModel

interface MixContentApi {

    @GET("/api/{tenantId}/mix")
    suspend fun getMixContent(@Path("tenantId") tenantId: String): Response<List<MixContentModel>>
}
