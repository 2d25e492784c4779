package za.co.immedia.alchemy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import za.co.immedia.alchemy.ui.home.HomeActivity
import java.io.File

/**
 * The app's start (README): the backend stand-in in process, a signed-in user, and HomeActivity
 * launched under Robolectric. Prints the texts on the screen and writes target/screenshot.png.
 * Not part of the test suite: run it with `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val backend = BackendRule()

    @Test
    fun start() {
        System.setProperty("robolectric.bindRealServices", "true") // bound services run, as on a device
        signIn("admin")
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 5_000
        waitFor { System.currentTimeMillis() > end }
        val root = activity.window.decorView
        println("Screen of ${activity.javaClass.simpleName}:")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
