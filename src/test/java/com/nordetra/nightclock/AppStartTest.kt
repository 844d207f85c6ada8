package com.nordetra.nightclock

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherActivityResumesInTheApplication() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<AppCompatActivity>
        val activity = Robolectric.buildActivity(type, launch.setClassName(app, info.name)).setup().get()

        assertTrue(app is NightclockApplication)
        assertEquals("com.nordetra.nightclock.flavor.NightClock", info.name)
        assertTrue(activity.lifecycle.currentState.isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED))
    }
}
