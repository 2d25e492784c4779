package za.co.immedia.alchemy.remote.api.factory

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.remote.interceptors.AuthAuthenticator
import za.co.immedia.alchemy.remote.interceptors.HeaderInterceptor
import za.co.immedia.alchemy.utils.settings.SettingsHelper

/**
 * Builds the app's Retrofit clients on the base-URL setting, each signed by HeaderInterceptor and
 * refreshing its token through AuthAuthenticator on a 401.
 */
object ApiFactory {
    fun <T> create(service: Class<T>): T {
        val client = OkHttpClient.Builder()
            .addInterceptor(HeaderInterceptor())
            .authenticator(AuthAuthenticator())
            .build()
        return Retrofit.Builder()
            .baseUrl(SettingsHelper(App.getAppContext(), GsonFactory.getInstance()).baseUrl)
            .addConverterFactory(GsonConverterFactory.create(GsonFactory.getInstance()))
            .client(client)
            .build()
            .create(service)
    }
}
