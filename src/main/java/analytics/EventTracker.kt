/*
 * Sends each event to three places in turn: a Google Analytics hit, an Answers custom event, and a
 * Crashlytics log line of category, action and attributes.
 */
package analytics

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.google.android.gms.analytics.Tracker

class EventTracker(private val gaTracker: Tracker) {
    fun track(event: AnalyticsEvent) {
        gaTracker.send(event.toTrackerParams())
        Answers.getInstance().logCustom(event.toCustomEvent())
        Crashlytics.log("${event.category}: ${event.action} ${event.attributes}")
    }
}
