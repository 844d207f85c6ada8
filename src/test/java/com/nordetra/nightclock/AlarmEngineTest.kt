/*
 * Drives the alarm engine under Robolectric by creating alarms, sending broadcasts to its
 * receivers and building the ringing AlarmActivity, then checks the shadow AlarmManager,
 * notifications, players, vibrator and wake lock. Scheduled alarms are read from the shadow
 * AlarmManager, and a PendingIntent is replayed by broadcasting the intent saved in it. Each
 * created MediaPlayer lands in players, so tests check players.last() or its size to see whether a
 * tone started.
 */
package com.nordetra.nightclock

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Vibrator
import android.support.v4.app.DialogFragment
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.TextClock
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.AlarmAlertWakeLock
import com.nordetra.nightclock.alarm.AlarmInitReceiver
import com.nordetra.nightclock.alarm.AlarmReceiver
import com.nordetra.nightclock.alarm.AlarmTone
import com.nordetra.nightclock.alarm.CancelSnoozeReceiver
import com.nordetra.nightclock.alarm.SnoozeService
import com.nordetra.nightclock.alarm.UpcomingAlarmReceiver
import com.nordetra.nightclock.flavor.AlarmActivity
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.locale.ConditionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager

class AlarmEngineTest : AppTest() {
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun playAnySound() {
        // Every source is reported as a 60 000 ms track, so any tone URI can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    /**
     * The one scheduled alarm carrying AlarmClockInfo; null when there is none and also when there
     * are several.
     */
    private fun alarmClock() = shadowOf(alarmManager).scheduledAlarms.singleOrNull { it.alarmClockInfo != null }

    /**
     * Matches on the receiver class of the saved intent; a null action matches any action.
     */
    private fun scheduledFor(receiver: Class<*>, action: String? = null) = shadowOf(alarmManager).scheduledAlarms.filter {
        val intent = shadowOf(it.operation).savedIntent
        intent.component?.className == receiver.name && (action == null || intent.action == action)
    }

    /**
     * Replays what the system does when the pending intent goes off, then settles so the
     * receiver's work is done before assertions.
     */
    private fun PendingIntent.fire() = app.sendBroadcast(shadowOf(this).savedIntent).also { settle() }

    /**
     * Builds and sets up the activity with the alarm id extra that the started ringing screen is
     * expected to carry.
     */
    private fun ring(alarm: Alarm) = Robolectric.buildActivity(AlarmActivity::class.java,
            Intent(app, AlarmActivity::class.java).putExtra("extra_alarm_id", alarm.alarmId)).setup().also { settle() }

    private fun AlarmActivity.alert() = supportFragmentManager.findFragmentByTag("AlarmAlert") as DialogFragment

    private fun AlarmActivity.button(id: Int) = alert().view!!.findViewById<Button>(id)

    @Test
    fun earliestEnabledUnskippedAlarmIsSetAsAlarmClockShowingTheAlarmList() {
        // A disabled alarm at 30 and a repeating one at 40 whose skip runs another hour are both
        // passed over, so the alarm at 90, not 150, is expected as the alarm clock.
        alarmIn(30) { isEnabled = false }
        alarmIn(40) { repeat.enabledMask = RepeatDaysMask.EVERY_DAY; skipUntil = System.currentTimeMillis() + 3_600_000 }
        val next = alarmIn(90)
        alarmIn(150)
        settle()

        val clock = alarmClock()!!
        assertEquals(next.nextTriggerTime, clock.triggerAtTime)
        // The alarm clock's show intent opens the alarm list, while its operation goes to
        // AlarmReceiver.
        assertEquals("com.nordetra.nightclock.flavor.AlarmManager", shadowOf(clock.alarmClockInfo!!.showIntent).savedIntent.component!!.className)
        assertEquals(AlarmReceiver::class.java.name, shadowOf(clock.operation).savedIntent.component!!.className)
        // Type 1 marks a pending alarm; 0 below marks none and 2 marks a snooze.
        assertEquals(1, prefs.nextAlarmType.get())
    }

    @Test
    fun noEnabledAlarmMainSwitchOffOrSystemAlarmAppClearsTheSchedule() {
        app.alarmRegistrar.reschedule()
        settle()
        assertNull(alarmClock())
        assertEquals(0, prefs.nextAlarmType.get())

        // Each pass first turns both settings back on for scheduling and adds an alarm, so the
        // second way of turning off also starts from a full schedule.
        for (turnOff in listOf({ prefs.mainSwitch.set(false) }, { prefs.useSystemAlarm.set(true) })) {
            prefs.mainSwitch.set(true)
            prefs.useSystemAlarm.set(false)
            alarmIn(90)
            settle()
            assertNotNull(alarmClock())
            assertEquals(1, scheduledFor(UpcomingAlarmReceiver::class.java).size)
            turnOff()
            app.alarmRegistrar.reschedule()
            settle()
            assertNull(alarmClock())
            assertEquals(emptyList<Any>(), scheduledFor(UpcomingAlarmReceiver::class.java))
            assertEquals(0, prefs.nextAlarmType.get())
        }
    }

    @Test
    fun aPassedSkipIsResetAndAFutureSkipWakesTheSkipUpdate() {
        // This skip ended a second ago, so scheduling resets it to 0.
        val passed = alarmIn(60) { repeat.enabledMask = RepeatDaysMask.EVERY_DAY; skipUntil = System.currentTimeMillis() - 1000 }
        val futureSkip = System.currentTimeMillis() + 7_200_000
        alarmIn(120) { repeat.enabledMask = RepeatDaysMask.EVERY_DAY; skipUntil = futureSkip }
        settle()

        assertEquals(0L, store.getAlarm(passed.alarmId)!!.skipUntil)
        // Only one skip update is scheduled, 1 ms after the future skip ends; the passed skip,
        // already reset, adds none.
        assertEquals(listOf(futureSkip + 1), scheduledFor(AlarmInitReceiver::class.java, "com.nordetra.nightclock.ACTION_UPDATE_SKIP_UNTIL").map { it.triggerAtTime })
    }

    @Test
    fun upcomingNoticeComesAnHourAheadForTheNextAlarmAndItsSkipSkipsThatOccurrence() {
        val repeating = alarmIn(180) { repeat.enabledMask = RepeatDaysMask.EVERY_DAY }
        settle()
        val early = alarmIn(120) { label = "Early" }
        settle()
        // single(): adding the earlier alarm at 120 replaces the notice for the one at 180 rather
        // than adding a second.
        val notice = scheduledFor(UpcomingAlarmReceiver::class.java, "ACTION_SHOW_NOTIFICATION").single()
        // The notice is due exactly 3 600 000 ms, one hour, before the alarm.
        assertEquals(early.nextTriggerTime - 3_600_000, notice.triggerAtTime)
        notice.operation!!.fire()
        // The notice uses id 10231 and shows the alarm's label as its text.
        assertEquals("Early", shadowOf(shadowOf(notifications).getNotification(10231)).contentText)

        // Skipping a repeating alarm sets skipUntil to its next trigger time, skipping a plain one
        // disables it, and skipping a one-time alarm deletes it.
        for ((alarm, check) in listOf<Pair<Alarm, (Alarm?) -> Unit>>(
                repeating to { skipped -> assertEquals(repeating.nextTriggerTime, skipped!!.skipUntil) },
                early to { skipped -> assertFalse(skipped!!.isEnabled) },
                alarmIn(110) { isOneTime = true } to { skipped -> assertNull(skipped) })) {
            // Sent directly, so each alarm's notice is shown whether or not it is the next to
            // ring.
            app.sendBroadcast(Intent(app, UpcomingAlarmReceiver::class.java).setAction("ACTION_SHOW_NOTIFICATION").putExtra("extra_alarm_id", alarm.alarmId))
            settle()
            val shown = shadowOf(notifications).getNotification(10231)
            assertEquals(app.getString(R.string.upcoming_alarm_skip), shown.actions.single().title.toString())

            shown.actions.single().actionIntent.fire()
            assertNull(shadowOf(notifications).getNotification(10231))
            check(store.getAlarm(alarm.alarmId))
        }
    }

    @Test
    fun firingDisablesAOneShotAlarmAndStartsTheRingingScreenUnlessLate() {
        val alarm = alarmIn(60)
        val now = System.currentTimeMillis()
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).putExtra("extra_alarm_id", alarm.alarmId).putExtra("extra_alarm_time", now))
        settle()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, started.component!!.className)
        assertEquals(alarm.alarmId, started.getLongExtra("extra_alarm_id", -1))
        // The ringing screen opens in its own task, kept out of recents.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                or Intent.FLAG_ACTIVITY_NEW_DOCUMENT, started.flags)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // A one-shot alarm is disabled on firing, and with no alarm left no alarm clock is set.
        assertFalse(store.getAlarm(alarm.alarmId)!!.isEnabled)
        assertNull(alarmClock())

        val late = alarmIn(60) { repeat.enabledMask = RepeatDaysMask.EVERY_DAY }
        // Fired 11 minutes after its time the alarm counts as late: no screen starts, and a
        // repeating alarm is set again for its next trigger.
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).putExtra("extra_alarm_id", late.alarmId).putExtra("extra_alarm_time", now - 11 * 60_000))
        settle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(late.nextTriggerTime, alarmClock()!!.triggerAtTime)
    }

    @Test
    fun ringingScreenPlaysTheRightToneAtTheSetVolumeAndVibrates() {
        prefs.volumeMain.set(50)
        prefs.vibrate.set(true)
        val tone = "content://media/internal/audio/media/7"
        val own = alarmIn(60) { label = "Boat"; ringtone = AlarmTone(tone) }
        val activity = ring(own).get()

        assertTrue(views(activity.alert().dialog!!.window!!.decorView).any { it is android.widget.TextView && it.text.toString() == "Boat" })
        assertNotNull(activity.alert().view!!.findViewById<TextClock>(R.id.clock))
        val player = shadowOf(players.single())
        assertEquals(Uri.parse(tone), player.sourceUri)
        assertTrue(player.isReallyPlaying)
        assertEquals(AudioManager.STREAM_ALARM, player.theAudioStreamType)
        // At volume 50 the player is expected at (e^3 − 1)/(e^6 − 1), about 0.047, while the alarm
        // stream itself is raised to its maximum.
        assertEquals(((Math.exp(3.0) - 1) / (Math.exp(6.0) - 1)).toFloat(), player.leftVolume, 0.0001f)
        val audio = app.getSystemService(AudioManager::class.java)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        // While ringing, the ConditionStore reports this alarm's id; -1 means none, as checked
        // after dismiss and snooze.
        assertEquals(own.alarmId, ConditionStore.getRingingAlarmId(app))

        // The tone falls back in order: the alarm's own tone, then the ringtone setting, then the
        // system's default alarm sound.
        prefs.ringtone.set("content://media/internal/audio/media/8")
        ring(alarmIn(61))
        assertEquals(Uri.parse("content://media/internal/audio/media/8"), shadowOf(players.last()).sourceUri)
        prefs.ringtone.set(null)
        ring(alarmIn(62))
        assertEquals(Uri.parse("content://settings/system/alarm_alert"), shadowOf(players.last()).sourceUri)
    }

    @Test
    fun increasingVolumeFadesInOverTheSetPeriod() {
        prefs.increasingVolume.set(true)
        prefs.increasingPeriodMain.set(10)
        prefs.volumeMain.set(100)
        ring(alarmIn(60))
        val player = shadowOf(players.single())
        assertEquals(0f, player.leftVolume, 0.0001f)
        idleFor(5000)
        // Halfway, at 5000 ms of a period set to 10, the volume equals the value for a fixed
        // volume of 50, so the fade follows the same curve.
        assertEquals(((Math.exp(3.0) - 1) / (Math.exp(6.0) - 1)).toFloat(), player.leftVolume, 0.001f)
        idleFor(5000)
        assertEquals(1f, player.leftVolume, 0.0001f)
    }

    @Test
    fun silentRingerOrACallKeepsItQuietUnlessRingInSilentIsSet() {
        val audio = app.getSystemService(AudioManager::class.java)
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        prefs.ringSilent.set(false)
        ring(alarmIn(60))
        // In silent mode without ringSilent no player is created.
        assertTrue(players.isEmpty())

        prefs.ringSilent.set(true)
        ring(alarmIn(61))
        assertTrue(shadowOf(players.single()).isReallyPlaying)

        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        ring(alarmIn(62))
        // During a call the count stays at 1: no new player is created even with ringSilent on.
        assertEquals(1, players.size)
    }

    @Test
    fun buttonsFollowTheBigButtonsAndSnoozeSettings() {
        val big = ring(alarmIn(60)).get()
        // Big buttons are on by default: the left button takes the big height, and the right one
        // shows.
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.alarm_big_buttons_height), big.button(R.id.left).layoutParams.height)
        assertEquals(View.VISIBLE, big.button(R.id.right).visibility)

        prefs.bigButtons.set(false)
        prefs.snooze.set(-1)
        val plain = ring(alarmIn(61)).get()
        assertFalse(plain.button(R.id.left).layoutParams.height == app.resources.getDimensionPixelSize(R.dimen.alarm_big_buttons_height))
        assertEquals(View.GONE, plain.button(R.id.right).visibility)
    }

    @Test
    fun afterTheRingTimeItStopsOrVibratesTwoMoreMinutes() {
        prefs.runtimeMain.set(1)
        prefs.vibrateAfterRuntime.set(false)
        ring(alarmIn(60))
        // A runtime of 1 ends the tone once 61 000 ms, just over a minute, have passed.
        idleFor(61_000)
        assertFalse(shadowOf(players.single()).isReallyPlaying)

        prefs.vibrateAfterRuntime.set(true)
        ring(alarmIn(61))
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        idleFor(61_000)
        assertTrue(vibrator.isVibrating)
        // The extra vibration lasts two minutes: it runs at 61 s and has stopped 121 s later.
        idleFor(121_000)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun dismissStopsEverythingClosesAndDeletesAOneTimeAlarm() {
        AlarmAlertWakeLock.acquireCpuLock(app)
        prefs.vibrate.set(true)
        val oneTime = alarmIn(60) { isOneTime = true }
        val activity = ring(oneTime).get()
        activity.button(R.id.left).performClick()
        settle()

        assertFalse(shadowOf(players.single()).isReallyPlaying)
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(activity.isFinishing)
        assertNull(store.getAlarm(oneTime.alarmId))
        assertEquals(-1L, ConditionStore.getRingingAlarmId(app))
    }

    @Test
    fun snoozeStoresItShowsACountdownAndIsScheduledUntilCancelled() {
        prefs.snooze.set(10)
        // A repeating alarm, so it stays in the store and has a next trigger to return to after
        // the snooze is cancelled.
        val alarm = alarmIn(-1) { repeat.enabledMask = RepeatDaysMask.EVERY_DAY }
        val activity = ring(alarm).get()
        val before = System.currentTimeMillis()
        activity.button(R.id.right).performClick()
        settle()

        assertEquals(alarm.alarmId, prefs.snoozedAlarmId.get())
        assertEquals(-1L, ConditionStore.getRingingAlarmId(app))
        val snoozeUntil = prefs.nextSnooze.get()
        // A snooze of 10 gives 600 000 ms from the click; the extra 1000 ms allows for time
        // passing during the click.
        assertTrue(snoozeUntil - before in 600_000..601_000)
        assertEquals(snoozeUntil, alarmClock()!!.triggerAtTime)
        assertEquals(2, prefs.nextAlarmType.get())

        // The snooze starts SnoozeService; it is built from that started intent to read its
        // countdown.
        val service = Robolectric.buildService(SnoozeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val countdown = shadowOf(notifications).getNotification(SnoozeService.NOTIFICATION_ID)
        // The countdown is ongoing, and its one action goes to CancelSnoozeReceiver.
        assertTrue(countdown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(app.getString(R.string.cancel_snooze_action), countdown.actions.single().title.toString())
        assertEquals(CancelSnoozeReceiver::class.java.name, shadowOf(countdown.actions.single().actionIntent).savedIntent.component!!.className)

        countdown.actions.single().actionIntent.fire()
        assertFalse(app.alarmRegistrar.isSnoozing)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Cancelling puts the alarm clock back on the alarm's own next trigger, with type 1 again.
        assertEquals(alarm.nextTriggerTime, alarmClock()!!.triggerAtTime)
        assertEquals(1, prefs.nextAlarmType.get())
    }

    @Test
    fun aSnoozedOneTimeAlarmRingsAgainWhenItsSnoozeIsDueAndGoesOnlyWhenDismissed() {
        val oneTime = alarmIn(60) { isOneTime = true }
        settle()
        alarmClock()!!.operation!!.fire()
        ring(oneTime).get().button(R.id.right).performClick()
        settle()

        // The snooze comes due: its time has passed when the system fires it.
        prefs.nextSnooze.set(System.currentTimeMillis() - 1000)
        alarmClock()!!.operation!!.fire()
        // The due snooze rings the same one-time alarm again rather than dropping it.
        val again = ring(oneTime).get()
        assertTrue(shadowOf(players.last()).isReallyPlaying)
        again.button(R.id.left).performClick()
        settle()
        assertNull(store.getAlarm(oneTime.alarmId))

        AlarmAlertWakeLock.acquireCpuLock(app)
        // Ringing an alarm no longer in the store finishes the activity at once and releases the
        // held wake lock.
        assertTrue(ring(oneTime).get().isFinishing)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun bootTimeLocaleAndOwnActionsReschedule() {
        val alarm = alarmIn(60)
        settle()
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_LOCALE_CHANGED,
                "com.nordetra.nightclock.ACTION_RESCHEDULE", "com.nordetra.nightclock.ACTION_UPDATE_SKIP_UNTIL")) {
            // Cancelled before each broadcast, so its return proves that this action rescheduled;
            // the action is the failure message.
            alarmManager.cancel(alarmClock()!!.operation)
            assertNull(alarmClock())
            app.sendBroadcast(Intent(action))
            settle()
            assertEquals(action, alarm.nextTriggerTime, alarmClock()?.triggerAtTime)
        }
    }

    @Test
    fun watchdogReleasesAWakeLockHeldTooLong() {
        AlarmAlertWakeLock.acquireCpuLock(app)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        val watchdog = scheduledFor(AlarmAlertWakeLock.Watchdog::class.java).single()
        // The watchdog runs on the elapsed-realtime clock, which wall-clock changes do not shift.
        assertEquals(AlarmManager.ELAPSED_REALTIME, watchdog.type)

        watchdog.operation!!.fire()
        assertFalse(lock.isHeld)
    }
}
