/*
 * Launches MainActivity once on a 360 × 760 dp xhdpi screen, prints every visible text and saves
 * the drawn screen as a PNG. Native graphics mode makes draw produce real pixels.
 */
package de.welranex.netzatlas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The launcher's part under Robolectric: starts MainActivity on a phone-sized screen, prints the
 * texts on it and saves it as target/start.png. Run with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the posted work, including the first status refresh, before anything is read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        fun texts(v: View): List<String> = when {
            // Hidden subtrees are skipped, so only the Messung page's texts appear.
            !v.isShown -> emptyList()
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        texts(root).forEach { println(it) }
        // Sized to the laid-out decor view; the relative path resolves against the working
        // directory.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bildschirm gespeichert: ${png.absolutePath}")
    }
}
