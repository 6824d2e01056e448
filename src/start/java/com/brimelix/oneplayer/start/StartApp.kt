package com.brimelix.oneplayer.start

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brimelix.oneplayer.host.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start (README): launches the LAUNCHER activity named by the manifest in Robolectric, the
 * app's host here, with the host stand-ins from stubs/ in place, idles it, prints the texts on the
 * screen and writes target/start.png. It is run by `mvn test -Dtest=StartApp`, and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Granted before launch so the activity can read media at start without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Installed before the activity is built, so any query made at start reaches it.
        MediaStoreProvider.install()
        // The !! requires the manifest to declare a LAUNCHER activity; otherwise there is nothing
        // to start.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().visible().get()
        // Runs queued main-thread work so the screen has settled before its texts are read.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        println("Started ${type.simpleName}; on the screen:")
        printTexts(root)
        // coerceAtLeast(1) keeps createBitmap from throwing on a window of zero size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window written to ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        // isShown also checks ancestors, so a hidden view and everything under it are skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
