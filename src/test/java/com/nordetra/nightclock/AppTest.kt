package com.nordetra.nightclock

import android.os.AsyncTask
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import com.nordetra.nightclock.alarm.AlarmAlertWakeLock
import com.nordetra.nightclock.content.AlarmStore
import app.util.ToastHelper
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import java.time.ZoneOffset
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
}
