package za.co.immedia.alchemy.remote.interceptors

import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.interactors.ChatsViewModel.ErrorModel
import za.co.immedia.alchemy.utils.settings.SettingsHelper
import za.co.immedia.helperkit.model.AccessTokenResponse
import za.co.immedia.helperkit.model.ApplicationUser

/**
 * OkHttp calls this after a 401 response. Returning a request retries the call with it, and
 * returning null hands the 401 back to the caller.
 */
class AuthAuthenticator : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // authenticate() is synchronous on an OkHttp thread, so the suspend refresh call is
        // blocked on here. One refresh runs at a time, across every client.
        return synchronized(AuthAuthenticator::class.java) { runBlocking {
            val settingsHelper =  SettingsHelper(App.getAppContext(), GsonFactory.getInstance())
            // Without a stored user or refresh token there is nothing to refresh with, so the 401
            // is delivered as is. A request already retried once after a refresh is not retried again.
            val user = settingsHelper.applicationUser ?: return@runBlocking null
            if (user.refreshToken.isNullOrEmpty() || response.priorResponse != null)
                return@runBlocking null
            // Another request refreshed while this one waited: retry with the saved token.
            if (response.request.header("Authorization") != "Bearer ${user.accessToken}")
                return@runBlocking response.request.newBuilder().header("Authorization", "Bearer ${user.accessToken}").build()
            val tokenResponse = getNewToken(user)
            // Only a 200 with a body yields a retry. A null body also returns null.
            if (tokenResponse.code() == 200) {
                tokenResponse.body()?.run {
                    user.accessToken = this.accessToken
                    user.refreshToken = this.refreshToken
                    user.setAccessTokenExpiryTimeStamp(this.expiresIn)
                    // The new tokens are saved before the retry so later requests read them too.
                    settingsHelper.setUser(user)
                    response.request.newBuilder()
                        .header("Authorization", "Bearer ${this.accessToken}")
                        .build()
                }
            } else {
                // Only a 400 from the refresh call reaches the UI, as code 403. Other failures
                // just return null.
                if (tokenResponse.code() == 400) {
                    notifyUIOfTokenFailure(ErrorModel(tokenResponse.message(), 1, statusCode = 403))
                }
                null
            }
        } }
    }

    private suspend fun getNewToken(user: ApplicationUser): retrofit2.Response<AccessTokenResponse> {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC

        // This client has no authenticator, so a 401 on the refresh call cannot re-enter this
        // class.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(httpLoggingInterceptor)
            .build()

        val apiRequests = Retrofit.Builder()
            .baseUrl(SettingsHelper(App.getAppContext(), GsonFactory.getInstance()).baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
            .create(AuthTokenAPI::class.java)

        return apiRequests.refreshAuthToken(
            grantType = "refresh_token",
            refreshToken = user.refreshToken!!
        )
    }

    private fun notifyUIOfTokenFailure(errorModel: ErrorModel) {
        AuthEventNotifier.postEvent(AuthEvent(errorModel))
    }
}
