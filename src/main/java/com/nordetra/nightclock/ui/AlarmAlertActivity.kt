/*
 * Shows a full-screen alarm dialog over the lock screen for the alarm whose id arrives in the
 * launching intent, plays its tone, vibrates, and lets the user dismiss or snooze. The activity
 * only hosts a retained dialog fragment, which loads the alarm in onActivityCreated, starts sound
 * and vibration in onResume, and posts on a Handler what happens once the ringing time is over.
 * Sound and vibration stop when the dialog is dismissed, when the activity stops without a
 * configuration change, when the call state leaves idle, or when a local dismiss broadcast
 * arrives. The player is built lazily on first use and released in onDestroy, and stopAlarm
 * touches it only if it already exists.
 */
package com.nordetra.nightclock.ui

import analytics.AnalyticsEvent
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatDialogFragment
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextClock
import app.util.BaseActivity
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.NightclockApplication
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.AlarmAlertWakeLock
import com.nordetra.nightclock.alarm.AlarmPlayer
import com.nordetra.nightclock.alarm.AlarmTone
import com.nordetra.nightclock.asNightclockApplication
import com.nordetra.nightclock.content.AlarmStore
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.locale.ConditionStore
import org.jetbrains.anko.audioManager
import org.jetbrains.anko.telephonyManager
import java.lang.ref.WeakReference
import kotlin.properties.Delegates

@SuppressLint("Registered")
open class AlarmAlertActivity : BaseActivity() {
    companion object {
    }

    /**
     * Subclasses can return their own fragment; the base activity shows AlarmAlertFragment.
     */
    protected open fun createDialogFragment(): DialogFragment {
        return AlarmAlertFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the dialog that is already shown, so
        // showing it again here would stack a second copy.
        if (savedInstanceState == null) {
            createDialogFragment().show(getSupportFragmentManager(), "AlarmAlert")
        }
    }

    override fun onPause() {
        super.onPause()
        // Zero animation ids turn off the transition when the activity goes away.
        overridePendingTransition(0, 0)
    }

    open class AlarmAlertFragment : AppCompatDialogFragment() {
        companion object {
            /**
             * Pattern for Vibrator.vibrate: wait 5000 ms, vibrate 500, pause 250, vibrate 500;
             * repeat index 2 makes later rounds loop from the 250 ms pause, so the 5 s delay
             * happens only once.
             */
            private val vibratePattern = longArrayOf(5000L, 500L, 250L, 500L)
        }

        private lateinit var prefs: AppPreferences
        private var vibrateEnabled: Boolean = false
        /**
         * Holds the end-of-runtime and auto-stop callbacks; onStop clears them all when the
         * activity really leaves.
         */
        private val handler = Handler()
        private val callStateListener = CallStateListener(this)

        /**
         * Ends the ringing and logs it; posted either when the ringing time is over or 2 minutes
         * into the vibrate-after-runtime phase.
         */
        private val stopAlarmAction: () -> Unit = {
            stopAlarm()
            NightclockApplication.getTracker(activity).track(AnalyticsEvent("Alarms", "stop alarm"))
        }

        /**
         * Runs only if the fragment is still attached and no call is active; it then loops the
         * vibration and posts stopAlarmAction 120000 ms later, otherwise nothing more is
         * scheduled.
         */
        private val vibrateAfterRuntime: () -> Unit = {
            if (isAdded() && isPhoneIdle()) {
                val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(vibratePattern, 2)
                handler.postDelayed(stopAlarmAction, 2 * 60 * 1000L)
                NightclockApplication.getTracker(activity).track(AnalyticsEvent("Alarms", "vibrate after runtime"))
            }
        }

        private val dismissReceiver: BroadcastReceiver by lazy {
            DismissReceiver()
        }

        /**
         * Lazy, so the choice between the silent and the real player is made once, at first
         * access, and isInitialized lets stopAlarm and onDestroy skip a player that was never
         * built.
         */
        private val alarmPlayerLazy: Lazy<AlarmPlayer> = lazy {
            resolveAlarmPlayer()
        }

        /**
         * Delegates.notNull throws if these views are read before onCreateView assigns them.
         */
        protected var leftButton: Button by Delegates.notNull()
            private set
        protected var rightButton: Button by Delegates.notNull()
            private set
        protected var clock: TextClock by Delegates.notNull()
            private set

        /**
         * Assigned only when the store finds the alarm in onActivityCreated; reading it in any
         * other case throws.
         */
        protected var alarm: Alarm by Delegates.notNull()
            private set

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Retained, so the handler callbacks and the player survive a rotation instead of
            // restarting.
            retainInstance = true
            setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_AlarmAlert)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.alarm, container, false)
            leftButton = view.findViewById(R.id.left)
            rightButton = view.findViewById(R.id.right)
            clock = view.findViewById(R.id.clock)
            leftButton.setOnClickListener { this.onLeftClicked() }
            rightButton.setOnClickListener { this.onRightClicked() }
            return view
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            dialog.setCanceledOnTouchOutside(false)
            prefs = AppPreferences.getInstance(activity)
            val intent = activity.intent
            // -1 is used when the intent carries no id.
            val id = intent.getLongExtra("extra_alarm_id", -1L)
            val alarm = AlarmStore.getInstance(activity).getAlarm(id)

            if (alarm != null) {
                this.alarm = alarm
                // Marks this alarm as the one ringing; onStop clears the mark with null.
                ConditionStore.setRingingAlarm(activity, this.alarm)
                formatClock()
                // Lets an incoming or active call silence the alarm; unregistered again in onStop.
                activity.telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                val win = activity.getWindow()
                // Lets the dialog appear over the lock screen, wake the display and keep it on
                // while ringing.
                win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                dialog.setTitle(this.alarm.getDisplayLabel(activity))

                if (prefs.bigButtons.get()) {
                    resizeButtons()
                }
                // A negative snooze length means snoozing is off, so the snooze button is hidden.
                if (prefs.snooze.get() < 0) {
                    rightButton.setVisibility(View.GONE)
                }

                val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                val deviceHasVibrator: Boolean = vibrator.hasVibrator()
                vibrateEnabled = deviceHasVibrator && prefs.vibrate.get()
                // The runtime preference is in minutes, e.g. 10 gives 10 * 60 * 1000 = 600000 ms.
                val durationMs = prefs.runtimeMain.get() * 60L * 1000L
                val vibrateAfterRuntime = deviceHasVibrator && prefs.vibrateAfterRuntime.get()
                // On recreation the retained handler still holds the callback posted the first
                // time, so posting again would run it twice.
                if (savedInstanceState == null) {
                    // When the ringing time is over, either keep vibrating for a while or stop right away
                    val actionAfterRuntime = if (vibrateAfterRuntime)
                        this.vibrateAfterRuntime
                    else
                        stopAlarmAction
                    handler.postDelayed(actionAfterRuntime, durationMs)
                }
            } else {
                // With no stored alarm for the id, the dialog closes, and onDismiss then finishes
                // the activity; a dialog not shown yet reports no dismiss, so it is called here.
                dismiss()
                onDismiss(dialog)
            }
        }

        override fun onStart() {
            super.onStart()
            // Registered between onStart and onStop only, so a dismiss broadcast is handled only
            // while the dialog is visible.
            LocalBroadcastManager.getInstance(activity).registerReceiver(dismissReceiver, IntentFilter("AlarmActivity.dismiss.alarm"))
        }

        override fun onResume() {
            super.onResume()
            // Checked on every resume, so a silent ringer or an active call keeps both sound and
            // vibration off.
            if (shouldPlayAlarm()) {
                alarmPlayerLazy.value.start()
                if (vibrateEnabled) {
                    val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    vibrator.vibrate(vibratePattern, 2)
                }
            }
        }

        override fun onStop() {
            activity.telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE)

            // During a rotation the retained fragment keeps ringing; only a real leave stops
            // sound, clears the ringing mark and drops pending callbacks.
            if (!activity.isChangingConfigurations) {
                stopAlarm()
                ConditionStore.setRingingAlarm(activity, null)
                handler.removeCallbacksAndMessages(null)
            }

            LocalBroadcastManager.getInstance(activity).unregisterReceiver(dismissReceiver)
            super.onStop()
        }

        override fun onDestroy() {
            // Reading value here without the check would build a player only to release it.
            if (alarmPlayerLazy.isInitialized()) {
                alarmPlayerLazy.value.release()
            }
            super.onDestroy()
        }

        /**
         * However the dialog closes, the sound stops and the host activity finishes; activity may
         * already be null after detaching.
         */
        override fun onDismiss(dialog: DialogInterface?) {
            stopAlarm()
            activity?.finish()
        }

        override fun onDestroyView() {
            // Keeps a retained dialog from being dismissed on rotation
            if (dialog != null && retainInstance) {
                dialog.setDismissMessage(null)
            }
            super.onDestroyView()
        }

        protected fun stopAlarm() {
            // Releases the CPU wake lock held while the alarm rings.
            AlarmAlertWakeLock.releaseCpuLock()
            if (alarmPlayerLazy.isInitialized()) {
                alarmPlayerLazy.value.stop()
            }
            // Guarded because stopAlarm can run after the fragment is detached, when activity is
            // null.
            val vibrator = activity?.let { it.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }
            vibrator?.cancel()
        }

        private fun isPhoneIdle(): Boolean {
            return activity.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE
        }

        private fun resolveAlarmPlayer(): AlarmPlayer {
            return if (!shouldPlayAlarm())
                // When sound is not allowed, a silent player stands in so start and stop still
                // work.
                AlarmPlayer.silentPlayer
            else {
                // The alarm's own tone wins over the default ringtone from the preferences
                val tone = alarm.ringtone ?: prefs.ringtone.get()?.let { AlarmTone(it) }
                val player = AlarmPlayer.createPlayer(activity, tone?.parsedUri)
                player.setPlaybackEnabled(prefs.increasingVolume.get())
                player
            }
        }

        private fun resizeButtons() {
            val res = resources

            val params = leftButton.getLayoutParams()
            // Both buttons share one params object, so they get the same height.
            params.height = res.getDimensionPixelSize(R.dimen.alarm_big_buttons_height)
            leftButton.setLayoutParams(params)
            rightButton.setLayoutParams(params)
            // Doubles the current pixel size, e.g. 24 px becomes 48 px; setting it in px avoids
            // scaling by density a second time.
            val textSize = Math.round(leftButton.getTextSize() * 2)
            leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        }

        private fun formatClock() {
            val magnify = RelativeSizeSpan(.5f)
            val dim = ForegroundColorSpan(ContextCompat.getColor(activity, android.R.color.secondary_text_dark))

            val format24 = SpannableString("HH:mm:ss")
            // Offsets 5 to 8 cover ":ss" in "HH:mm:ss", so the seconds show at half size and
            // dimmed.
            format24.setSpan(magnify, 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            format24.setSpan(dim, 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            clock.setFormat24Hour(format24)

            val format12 = SpannableString("h:mm:ss a")
            // Offsets 4 to 9 cover ":ss a" in "h:mm:ss a", so seconds and the AM/PM marker are
            // shrunk and dimmed.
            format12.setSpan(magnify, 4, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            format12.setSpan(dim, 4, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            clock.setFormat12Hour(format12)
        }

        private fun dismissWithoutSnooze() {
            dismissAlarm(false)
        }

        private fun dismissAlarm(snoozed: Boolean) {
            // A one-time alarm is deleted once it is dismissed without a snooze. The delete runs
            // off the main thread.
            if (!snoozed && alarm.isOneTime) {
                // The store delete is handed to the AsyncTask executor so it does not block the
                // main thread.
                AsyncTask.execute { ->
                    AlarmStore.getInstance(activity).deleteAlarm(alarm)
                }
            }
            // Closing the dialog leads to onDismiss, which stops the sound and finishes the
            // activity.
            dismiss()

            NightclockApplication.getTracker(activity).track(AnalyticsEvent("Alarm", "dismissed").putAttribute("snoozed", snoozed.toString()))
        }

        protected fun snooze(minutes: Int) {
            // The registrar schedules the snooze first; passing true to dismissAlarm keeps a
            // one-time alarm from being deleted.
            activity.asNightclockApplication().alarmRegistrar.snooze(alarm, minutes)
            dismissAlarm(true)
        }

        protected open fun onLeftClicked() {
            dismissWithoutSnooze()
        }

        protected open fun onRightClicked() {
            // The snooze preference is taken as minutes; this button is hidden when it is
            // negative.
            snooze(prefs.snooze.get())
        }

        protected open fun shouldPlayAlarm(): Boolean {
            // Outside normal ringer mode the alarm only sounds if the preferences allow it
            val ringerAllows = activity.audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    || prefs.ringSilent.get()
            return ringerAllows && isPhoneIdle()
        }

        private class CallStateListener(fragment: AlarmAlertFragment) : PhoneStateListener() {
            /**
             * A weak reference, so the telephony registration does not keep a destroyed fragment
             * alive.
             */
            private val fragmentRef = WeakReference(fragment)

            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                val fragment = fragmentRef.get()
                // A ringing or active call silences the alarm
                if (fragment != null && state != TelephonyManager.CALL_STATE_IDLE) {
                    fragment.stopAlarm()
                }
            }
        }

        private inner class DismissReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Matches the action in the filter registered in onStart.
                if (intent.action == "AlarmActivity.dismiss.alarm") {
                    dismissWithoutSnooze()
                }
            }
        }

    }
}
