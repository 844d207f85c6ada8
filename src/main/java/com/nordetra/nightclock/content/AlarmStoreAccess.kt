/*
 * Extension properties let a Context, a platform Fragment or a support Fragment reach the shared
 * AlarmStore instance.
 */
package com.nordetra.nightclock.content

import android.app.Fragment
import android.content.Context

val Context.alarmStore: AlarmStore
    get() = AlarmStore.getInstance(this)

val Fragment.alarmStore: AlarmStore
    get() = AlarmStore.getInstance(activity)

val android.support.v4.app.Fragment.alarmStore: AlarmStore
    get() = AlarmStore.getInstance(activity)
