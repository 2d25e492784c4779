package za.co.immedia.alchemy.remote.interceptors

import okhttp3.Interceptor
import okhttp3.Response
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.utils.settings.SettingsHelper

/**
 * Asks for JSON and signs each request with the stored user's access token, unless the request
 * already carries one (AuthAuthenticator's retry does).
 */
class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder().header("Accept", "application/json")
        val token = SettingsHelper(App.getAppContext(), GsonFactory.getInstance()).applicationUser?.accessToken
        if (chain.request().header("Authorization") == null && !token.isNullOrEmpty()) {
            builder.header("Authorization", "Bearer $token")
        }
        return chain.proceed(builder.build())
    }
}
