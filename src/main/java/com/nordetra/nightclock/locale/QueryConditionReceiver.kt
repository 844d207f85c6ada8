/*
 * Answers the plug-in host's condition query through the broadcast result code. condition_id 1
 * reports whether an alarm is ringing, according to ConditionStore. A missing bundle or any other
 * id is answered with the unknown code.
 */
package com.nordetra.nightclock.locale

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

class QueryConditionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == PluginIntents.queryConditionAction) {
            val extra = intent.getBundleExtra(PluginIntents.bundleExtra) ?: Bundle.EMPTY

            // null marks a condition id this receiver does not handle, which the next step turns
            // into the unknown code.
            val result : Boolean? = when (extra.getInt("condition_id", -1)) {
                1 -> ConditionStore.isRinging(context)
                else -> null
            }

            // For example, a query with condition_id 1 while alarm id 0 is stored maps to true, so
            // it returns satisfiedResultCode 16.
            val resultCode = when (result) {
                true -> PluginIntents.satisfiedResultCode
                false -> PluginIntents.unsatisfiedResultCode
                null -> PluginIntents.unknownResultCode
            }

            setResultCode(resultCode)
        }
    }
}
