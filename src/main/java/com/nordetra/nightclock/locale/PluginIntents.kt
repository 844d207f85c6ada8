package com.nordetra.nightclock.locale

/**
 * Intents for Locale Plugin API
 */
object PluginIntents {

    private val editSettingAction = "com.twofortyfouram.locale.intent.action.EDIT_SETTING"

    /**
     * Broadcast Action: asks the plug-in to apply a setting; the setting's data is in the
     * [bundleExtra] `Bundle`.
     */
    val fireSettingAction = "com.twofortyfouram.locale.intent.action.FIRE_SETTING"

    private val editConditionAction = "com.twofortyfouram.locale.intent.action.EDIT_CONDITION"

    /**
     * Broadcast Action: The Locale Plugin SDK sends this to the plug-in as a request
     * to query the plug-in state.
     */
    val queryConditionAction = "com.twofortyfouram.locale.intent.action.QUERY_CONDITION"

    /**
     * Broadcast Action: Indicate to the Locale Plugin SDK that a plug-in condition state
     * has been changed.
     */
    val requestQueryAction = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY"

    /**
     * The host reads these result codes from a condition query. The values are fixed by the Locale
     * plug-in API (16 satisfied, 17 unsatisfied, 18 unknown), so renumbering them breaks how the
     * host reads query results.
     */
    val satisfiedResultCode = 16
    val unsatisfiedResultCode = 17
    val unknownResultCode = 18

    /**
     * Opaque data extra returned from Locale-compatible plug-in conditions.
     */
    val bundleExtra = "com.twofortyfouram.locale.intent.extra.BUNDLE"

    /**
     * Short text describing the saved configuration
     */
    val blurbExtra = "com.twofortyfouram.locale.intent.extra.BLURB"

    /**
     * The plug-in condition class name that should be shown to the user when they try to edit the state
     */
    val activityExtra = "com.twofortyfouram.locale.intent.extra.ACTIVITY"

    private val breadcrumbExtra = "com.twofortyfouram.locale.intent.extra.BREADCRUMB"
}
