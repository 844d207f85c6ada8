/*
 * Resolves the launcher intent through the manifest, as a launcher would, and expects the flavor's
 * NightClock activity to reach RESUMED.
 */
package com.nordetra.nightclock

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTest() {
    @Test
    fun launcherActivityResumesInTheApplication() {
        // setPackage keeps other apps' launchers out of the single match.
        val activity = startFor<AppCompatActivity>(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName))

        assertEquals("com.nordetra.nightclock.flavor.NightClock", activity.javaClass.name)
        assertTrue(activity.lifecycle.currentState.isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED))
    }
}
