/*
 * Stand-in for the parts of Anko Commons (org.jetbrains.anko, not served by any registry here)
 * that the app calls: intents, system services, dimensions, bundles and the logger tag.
 */
package org.jetbrains.anko

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Service
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.widget.TextView
import java.io.Serializable

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
        Intent(this, T::class.java).putExtras(bundleOf(*params))

inline fun <reified T : Service> Context.startService(vararg params: Pair<String, Any?>): ComponentName? =
        startService(intentFor<T>(*params))

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(intentFor<T>(*params))

fun Context.browse(url: String, newTask: Boolean = false): Boolean = try {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
    true
} catch (e: ActivityNotFoundException) {
    false
}

fun bundleOf(vararg params: Pair<String, Any?>): Bundle {
    val bundle = Bundle()
    for ((key, value) in params) {
        // A CharSequence that is neither a String nor Serializable, such as a SpannableString,
        // throws here, while Anko's bundleOf stores it with putCharSequence.
        when (value) {
            null -> bundle.putSerializable(key, null)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is String -> bundle.putString(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> throw IllegalArgumentException("Bundle value of $key has an unsupported type")
        }
    }
    return bundle
}

val Context.alarmManager: AlarmManager
    get() = getSystemService(Context.ALARM_SERVICE) as AlarmManager

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

val Context.powerManager: PowerManager
    get() = getSystemService(Context.POWER_SERVICE) as PowerManager

val Context.audioManager: AudioManager
    get() = getSystemService(Context.AUDIO_SERVICE) as AudioManager

val Context.telephonyManager: TelephonyManager
    get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

/**
 * In this stub a read compiles and throws at run time, while Anko marks the getter deprecated at
 * error level, so a read there does not compile.
 */
var TextView.textResource: Int
    get() = throw UnsupportedOperationException("textResource can only be set")
    set(value) = setText(value)

val Int.opaque: Int
    get() = this or 0xFF000000.toInt()

interface AnkoLogger {
    /** The class's simple name, cut to the 23 characters a log tag may have. */
    val loggerTag: String
        get() = javaClass.simpleName.take(23)
}
