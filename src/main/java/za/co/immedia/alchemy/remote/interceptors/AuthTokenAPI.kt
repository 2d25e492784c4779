/*
 * Retrofit declarations of two form-encoded posts to /connect/token, told apart by grant_type and
 * the fields each one sends.
 */
package za.co.immedia.alchemy.remote.interceptors

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import za.co.immedia.helperkit.model.AccessTokenResponse
import za.co.immedia.helperkit.model.ApplicationUser

interface AuthTokenAPI {

    /**
     * Exchanges a stored refresh token for a new access token.
     */
    @FormUrlEncoded
    @POST("/connect/token")
    suspend fun refreshAuthToken(
        @Field("grant_type") grantType: String,
        @Field("refresh_token") refreshToken: String
    ): Response<AccessTokenResponse>

    /**
     * Signs in with a user name and password and returns the whole application user.
     */
    @FormUrlEncoded
    @POST("/connect/token")
    suspend fun signIn(
        @Field("grant_type") grantType: String,
        @Field("username") userName: String,
        @Field("password") password: String
    ): Response<ApplicationUser>
}
