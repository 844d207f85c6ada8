package com.nordetra.nightclock.alarm

import android.net.Uri

data class AlarmTone(
        /**
         * URI of this alarm's associated ringtone.
         */
        val uri: String) {

    val parsedUri: Uri
        get() = Uri.parse(uri)

    companion object {

        /**
         * AlarmTone instance of the silent alarm tone.
         */
        @JvmField
        val SILENT = AlarmTone("content://silent_ringtone")

        /**
         * The tone of an empty pick: the ringtone picker returns no uri for its silent entry.
         */
        @JvmField
        val DEFAULT = SILENT

        // A null URI gives null, not SILENT, so callers handle a missing tone themselves.
        fun parse(uri: Uri?): AlarmTone? {
            return if (uri == null) null else AlarmTone(uri.toString())
        }
    }
}
