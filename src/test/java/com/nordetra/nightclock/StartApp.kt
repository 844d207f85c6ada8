/*
 * Finds the activity this package declares for a launcher's MAIN intent and builds it through
 * Robolectric's setup. It then sends a sticky battery broadcast and drains the main looper so the
 * screen can take it in. Last, it prints the texts of five views and saves the drawn window as a
 * PNG.
 */
package com.nordetra.nightclock

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.nordetra.nightclock.free.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a launcher does and shows what the clock screen shows; the README's start
 * command (`mvn -B test -Dtest=StartApp`), not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // If the package declares no launcher activity, resolveActivity gives null and the !!
        // fails the run.
        val name = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<AppCompatActivity>,
                launch.setClassName(app, name)).setup().get()
        // A level of 80 on a scale of 100 is 80 percent, and plugged 1 is
        // BatteryManager.BATTERY_PLUGGED_AC.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100).putExtra("plugged", 1))
        // Delivers queued main-thread work, including this broadcast, before any view is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()

        for ((label, id) in listOf("time" to R.id.time, "am/pm" to R.id.amPm, "date" to R.id.infoDate,
                "battery" to R.id.infoBattery, "next alarm" to R.id.alarm_time)) {
            println("$label: ${activity.findViewById<TextView>(id).text}")
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/clock.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
