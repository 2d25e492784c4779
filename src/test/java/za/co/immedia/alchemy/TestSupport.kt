package za.co.immedia.alchemy

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import za.co.immedia.alchemy.backend.BackendStub
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.remote.api.factory.ApiFactory
import za.co.immedia.alchemy.remote.interceptors.AuthTokenAPI
import za.co.immedia.alchemy.utils.settings.SettingsHelper
import za.co.immedia.helperkit.model.ApplicationUser

fun settings() = SettingsHelper(RuntimeEnvironment.getApplication(), GsonFactory.getInstance())

/** A fresh backend stand-in for each test, with the app's base-URL setting pointing at it. */
class BackendRule : ExternalResource() {
    lateinit var stub: BackendStub

    override fun before() {
        stub = BackendStub.start(0)
        settings().setBaseUrl(stub.baseUrl())
    }

    override fun after() = stub.stop()
}

/** Signs in at the backend's token endpoint, as LoginActivity does, and stores the user. */
fun signIn(userName: String = "admin"): ApplicationUser {
    val user = runBlocking {
        ApiFactory.create(AuthTokenAPI::class.java).signIn("password", userName, userName).body()!!
    }
    settings().setUser(user)
    return user
}

/** Runs the main looper until the condition holds; work from other threads lands there. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
