/*
 * Stand-in for the Crashlytics kit (com.crashlytics.android, not served by any registry here):
 * its log lines and reported exceptions go to the Android log under the tag "Crashlytics".
 */
package com.crashlytics.android

import android.util.Log
import io.fabric.sdk.android.Kit

class Crashlytics : Kit() {
    companion object {
        private const val TAG = "Crashlytics"

        fun setUserIdentifier(identifier: String?) {
            Log.i(TAG, "user $identifier")
        }

        fun log(message: String) {
            Log.i(TAG, message)
        }

        fun log(priority: Int, tag: String, message: String) {
            Log.println(priority, tag, message)
        }

        fun logException(throwable: Throwable) {
            Log.e(TAG, "non-fatal", throwable)
        }
    }
}
