package za.co.immedia.alchemy

import android.app.Activity
import android.os.Bundle
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.TestLifecycleApplication
import za.co.immedia.alchemy.database.DbHelper
import java.lang.reflect.Method

/**
 * The application under Robolectric (found by its name): the app itself, plus destroying the
 * activities a test leaves open, so that their observers and receivers do not outlive the test, and
 * closing the database, whose one instance would otherwise outlive the test's application.
 */
class TestApp : App(), TestLifecycleApplication {
    private val activities = mutableListOf<Activity>()

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { activities += activity }
            override fun onActivityDestroyed(activity: Activity) { activities -= activity }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        })
    }

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        activities.toList().forEach {
            runCatching { instrumentation.callActivityOnPause(it) }
            runCatching { instrumentation.callActivityOnStop(it) }
            runCatching { instrumentation.callActivityOnDestroy(it) }
        }
        Thread.sleep(200) // the database work that onDestroy starts in the background
        DbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.run {
            (get(null) as DbHelper?)?.close()
            set(null, null)
        }
    }
}
