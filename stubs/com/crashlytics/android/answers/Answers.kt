/*
 * Stand-in for the Answers kit (com.crashlytics.android.answers, not served by any registry
 * here): custom events go to the Android log under the tag "Answers".
 */
package com.crashlytics.android.answers

import android.util.Log
import io.fabric.sdk.android.Kit

class CustomEvent(val name: String) {
    val attributes: MutableMap<String, String> = LinkedHashMap()

    fun putCustomAttribute(key: String, value: String): CustomEvent = apply { attributes[key] = value }
}

class Answers : Kit() {
    fun logCustom(event: CustomEvent) {
        Log.i("Answers", "${event.name} ${event.attributes}")
    }

    companion object {
        private val instance = Answers()

        fun getInstance(): Answers = instance
    }
}
