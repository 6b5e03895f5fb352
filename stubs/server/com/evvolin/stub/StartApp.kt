// The start (README): runs the app under Robolectric against the stand-in API server. It starts
// the server, launches EvvolinApplication and MainActivity, enters the server's /s.json as the
// config source and applies it as a user would, then prints the screen's texts and saves a
// screenshot to target/screen.png. Run with: mvn -q test -Dtest=StartApp
package com.evvolin.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evvolin.android.EvvolinApplication
import com.evvolin.android.MainActivity
import com.evvolin.android.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class], qualifiers = "w411dp-h1800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as EvvolinApplication
        ApiServer(app.getString(R.string.enlink_key)).use { server ->
            val host = Host(app)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            host.until { !activity.model.state.value.initializing }
            host.applySource(activity, "${server.origin}/s.json")
            println("API stand-in: ${server.origin}")
            val root = activity.window.decorView
            texts(root).forEach(::println)
            val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(screen))
            File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/screen.png")
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.toString().orEmpty() }).filter(String::isNotBlank)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
