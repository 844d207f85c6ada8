/*
 * Holds a category, an action and ordered string attributes, and turns them into either a Google
 * Analytics event hit map or an Answers custom event; putAttribute returns the same instance so
 * calls can be chained.
 */
package analytics

import com.crashlytics.android.answers.CustomEvent
import com.google.android.gms.analytics.HitBuilders

class AnalyticsEvent(val category: String, val action: String) {
    /**
     * Insertion order is kept, which decides which attribute toTrackerParams uses; putting an
     * existing key again replaces its value but keeps its original position.
     */
    val attributes: MutableMap<String, String> = LinkedHashMap()

    fun putAttribute(attribute: String, value: String): AnalyticsEvent {
        attributes[attribute] = value
        return this
    }

    fun toTrackerParams(): Map<String, String> {
        val builder = HitBuilders.EventBuilder(category, action)
        // The first attribute's value serves as the event label
        attributes.entries.firstOrNull()?.let { builder.setLabel(it.value) }
        return builder.build()
    }

    fun toCustomEvent(): CustomEvent = CustomEvent("$category: $action").apply {
        attributes.entries.forEach { putCustomAttribute(it.key, it.value) }
    }
}
