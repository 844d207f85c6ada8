/*
 * Singleton with a preload entry point that receives the Application instance.
 */
package com.nordetra.nightclock

import android.app.Application

object AppPreloader {
    fun preload(application: Application) {
    }
}
