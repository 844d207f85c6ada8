/*
 * Casts a context's application context to NightclockApplication, throwing ClassCastException if
 * it is another Application type.
 */
package com.nordetra.nightclock

import android.content.Context

fun Context.asNightclockApplication()
    = applicationContext as NightclockApplication
