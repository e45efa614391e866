/*
 * Grants the microphone before the build, so startup takes the granted path. After idling the
 * looper, it walks the decor view tree to print each shown non-blank text with its view class,
 * then draws the decor into an ARGB bitmap saved as PNG.
 */
package jp.elvirex.android.music.bendingtrainer

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start, not a test: `mvn -q test -Pstart` runs ActivityMain as the system would (created,
 * started, resumed, RECORD_AUDIO granted), prints the texts its screen shows and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // Runs work posted during startup, so the texts and picture show the settled screen.
        ShadowLooper.idleMainLooper()
        val decor = activity.window.decorView
        println("ActivityMain shows:")
        printTexts(decor)
        // The bitmap takes the decor's laid-out size; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/start.png")
        // PNG is lossless, so the quality of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${png.absolutePath} (${decor.width}x${decor.height})")
    }

    private fun printTexts(view: View) {
        // A hidden view hides its subtree; buttons are TextViews too and are printed with their
        // class name.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
