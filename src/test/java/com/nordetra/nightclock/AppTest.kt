package com.nordetra.nightclock

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.AlarmAlertWakeLock
import com.nordetra.nightclock.content.AlarmStore
import app.util.ToastHelper
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import java.time.Duration
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Base of the app's tests: work on RxJava's io scheduler runs at once, and the singletons of the app
 * and of its libraries are dropped after each test, as each test has an application of its own.
 * The app's wall clock reads about noon in a zone without summer time, whatever the hour and the
 * date, so that no alarm of a test crosses midnight or the 6 am rule of the scheduler by chance.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: NightclockApplication
        get() = RuntimeEnvironment.getApplication() as NightclockApplication
    protected val prefs: AppPreferences
        get() = AppPreferences.getInstance(app)
    protected val store: AlarmStore
        get() = AlarmStore.getInstance(app)

    @Before
    fun runIoAtOnce() {
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
    }

    @After
    fun dropSingletons() {
        RxJavaHooks.reset()
        TimeZone.setDefault(noon)
        for ((type, field) in listOf(AppPreferences::class.java to "instance", AlarmStore::class.java to "instance",
                AlarmAlertWakeLock::class.java to "wakeLock", ToastHelper::class.java to "toastRef",
                LocalBroadcastManager::class.java to "mInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    companion object {
        /** Set once, before the first application starts: the app's threads keep the zone of their calendars. */
        private val noon: TimeZone = TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(60 *
                (Math.floorMod(1440 - (System.currentTimeMillis() / 60_000 % 1440).toInt(), 1440) - 720)))

        @BeforeClass
        @JvmStatic
        fun wallClockAtNoon() = TimeZone.setDefault(noon)
    }

    /** Lets queued AsyncTask work, and what it posts to the main thread, finish. */
    protected fun settle() {
        repeat(3) {
            val done = CountDownLatch(1)
            AsyncTask.execute { done.countDown() }
            done.await(5, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Advances the clock in frame-sized steps, so that animations run as they would. */
    protected fun idleFor(millis: Long) {
        for (step in 0 until millis step 20) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(20, millis - step)))
    }

    /** Stores an alarm at [hour]:[minute] the way the app stores one and returns it as stored. */
    protected fun storeAlarm(hour: Int, minute: Int, setup: Alarm.() -> Unit = {}): Alarm =
            store.getAlarm(store.upsertAlarm(Alarm().apply { this.hour = hour; this.minute = minute; setup() }))!!

    /** A stored alarm [minutes] ahead (rounded down to the minute). */
    protected fun alarmIn(minutes: Int, setup: Alarm.() -> Unit = {}): Alarm =
            Calendar.getInstance().apply { add(Calendar.MINUTE, minutes) }.let { storeAlarm(it[Calendar.HOUR_OF_DAY], it[Calendar.MINUTE], setup) }

    /** [view] and every view under it. */
    protected fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Installs a store app, which opens market: links. */
    protected fun installMarket() {
        val market = ComponentName("com.example.market", "com.example.market.Store")
        shadowOf(app.packageManager).addActivityIfNotPresent(market)
        shadowOf(app.packageManager).addIntentFilterForActivity(market, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
    }

    /** Starts the activity that the manifest offers for [intent], as the system finds it for a launcher, a host or another app. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T : Activity> startFor(intent: Intent): T {
        val name = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo.name
        return Robolectric.buildActivity(Class.forName(name) as Class<T>, intent.setClassName(app, name)).setup().get().also { settle() }
    }

    /** Presses Up, or Close, in the activity's action bar. */
    protected fun Activity.pressUp() {
        val bar = findViewById<Toolbar>(android.support.v7.appcompat.R.id.action_bar)
        ArrayList<View>().also { bar.findViewsWithText(it, bar.navigationContentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()
    }
}
