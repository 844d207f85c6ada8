/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics, not served by any registry
 * here): each hit that a tracker sends goes to the Android log under the tag "GAv4".
 */
package com.google.android.gms.analytics

import android.content.Context
import android.util.Log

class Tracker internal constructor() {
    fun send(params: Map<String, String>) {
        Log.i("GAv4", params.toString())
    }
}

class GoogleAnalytics private constructor() {
    fun setDryRun(dryRun: Boolean) {
    }

    fun newTracker(configResId: Int): Tracker = Tracker()

    companion object {
        private val instance = GoogleAnalytics()

        fun getInstance(context: Context): GoogleAnalytics = instance
    }
}

object HitBuilders {
    class EventBuilder(category: String, action: String) {
        private val params = linkedMapOf("&t" to "event", "&ec" to category, "&ea" to action)

        fun setLabel(label: String?): EventBuilder = apply { if (label != null) params["&el"] = label }

        fun setValue(value: Long): EventBuilder = apply { params["&ev"] = value.toString() }

        fun build(): Map<String, String> = params
    }
}
