/*
 * Runs a full-screen clock screen whose look comes from AppPreferences. onCreate wires the clock
 * display, battery receiver, FAB menu, auto-hide timer, screensaver animator and gesture detector,
 * and onStart/onStop start and stop the clock, the night-mode subscription and the next-alarm
 * observer. refreshAll reapplies window flags, the brightness overlay, text colour and size,
 * screensaver settings and info-bar visibility; it runs when the window attaches and when the
 * preferences screen returns with request code 1. Touches first try to fade the UI in or toggle
 * the FAB menu, and only otherwise reach the gesture detector, where taps toggle fullscreen and a
 * long press toggles night mode. The active flag, set in onResume and cleared when another
 * activity is started or on destroy, gates auto-close when power is disconnected.
 */
package com.nordetra.nightclock.ui

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.CoordinatorLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDialogFragment
import android.text.format.DateUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import app.animation.ClockAnimator
import app.animation.ViewFader
import app.fade.AutoHideController
import util.AlarmLauncher
import app.util.BaseActivity
import app.util.BatteryReceiver
import appearance.AppearanceController
import app.util.ToastHelper
import app.util.showSafely
import prefs.asObservable
import rx.Observable
import rx.Subscription
import rx.subscriptions.Subscriptions
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.BrightnessDialog
import com.nordetra.nightclock.VersionTracker
import com.nordetra.nightclock.asNightclockApplication
import com.nordetra.nightclock.bindActivity
import com.nordetra.nightclock.flavor.Preferences
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.widget.ClockDisplay
import com.nordetra.nightclock.widget.FabMenuController
import com.nordetra.nightclock.widget.NextAlarmView
import android.support.v4.view.ViewCompat
import kotlin.properties.Delegates
import org.jetbrains.anko.browse
import org.jetbrains.anko.opaque
import java.util.concurrent.TimeUnit

/**
 * Open with protected getters and private setters on clockHandler, screensaver and prefs, so
 * subclasses can read these and override refreshAll. The lint suppression silences the warning
 * that this activity is not declared in the manifest.
 */
@SuppressLint("Registered")
open class ClockActivity : BaseActivity(),
		View.OnClickListener,
		BatteryReceiver.BatteryListener,
		ClockDisplay.TimeChangeListener,
		GestureDetector.OnDoubleTapListener {

	/**
	 * Delegates.notNull throws IllegalStateException if the property is read before onCreate
	 * assigns it; the same holds for screensaver and prefs.
	 */
	protected var clockHandler: ClockDisplay by Delegates.notNull()
		private set
	private lateinit var systemUiVisibilityHandler: FullscreenController
	protected var screensaver: ClockAnimator by Delegates.notNull()
		private set
	private lateinit var fabHandler: FabMenuController
	private lateinit var uiTimer: AutoHideController
	private lateinit var eventReceiver: BatteryReceiver

    /**
     * Collects the info views and the clock display so that refreshDisplay can push text scale and
     * colour to all of them in one call.
     */
    private val displayUpdater = AppearanceController()
    protected var prefs: AppPreferences by Delegates.notNull()
        private set
    /**
     * True only between onResume and the next startActivity, startActivityForResult or onDestroy.
     */
    private var active = false
    /**
     * Starts as an empty subscription so that onStop can always call unsubscribe on a non-null
     * value.
     */
    private var subscription: Subscription = Subscriptions.empty()
    private lateinit var gestureDetector: GestureDetector

    companion object {}

	/**
	 * Runs after onCreate has set every lateinit field that refreshAll touches.
	 */
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		refreshAll()
	}

	/**
	 * For example, level 57 while charging shows "57%" with the power icon at the start; passing 0
	 * when not charging removes the icon. The remaining drawables are then tinted with the view's
	 * current text colour.
	 */
	override fun onBatteryLevel(level: Int, charging: Boolean) {
        findViewById<TextView>(R.id.infoBattery).text = String.format("%d%%", level)
        findViewById<TextView>(R.id.infoBattery).setCompoundDrawablesRelativeWithIntrinsicBounds(
				if (charging) R.drawable.ic_power_white_24dp else 0, 0, 0, 0
		)
        findViewById<TextView>(R.id.infoBattery).compoundDrawables.forEach { image ->
			image?.setColorFilter(findViewById<TextView>(R.id.infoBattery).currentTextColor, PorterDuff.Mode.SRC_ATOP)
        }
	}

	override fun onClick(v: View) {
		// `or` does not short-circuit, so both the UI fade-in and the FAB menu toggle always run.
		// The click reaches onUiClick only when neither reports that it handled it.
		if (!(uiTimer.fadeInAll() or fabHandler.toggleMenu())) {
			onUiClick(v)
		}
	}

	/**
	 * A double tap does the same as a confirmed single tap and toggles fullscreen.
	 */
	override fun onDoubleTap(event: MotionEvent): Boolean {
		return onSingleTapConfirmed(event)
	}

	override fun onDoubleTapEvent(event: MotionEvent): Boolean {
		return false
	}

	override fun onPowerDisconnected() {
		// Closes the clock only while it is in the foreground and the auto-close preference is on.
		if (active && prefs.autoClose.get()) {
			finish()
		}
	}

	override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
		systemUiVisibilityHandler.toggle()
		return true
	}

	/**
	 * Called by ClockDisplay and from onResume; shows the date with an abbreviated weekday and
	 * month.
	 */
	override fun onTimeChanged() {
        findViewById<TextView>(R.id.infoDate).text = DateUtils.formatDateTime(
				this,
				System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY
						or DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_ABBREV_MONTH)
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		// As in onClick, `or` runs both calls. The gesture detector sees the event only when
		// neither reports that it handled it, so a touch that brings the UI back does not also
		// toggle fullscreen.
		val handled = fadeInUi() or fabHandler.toggleMenu()
		return if (handled) true else gestureDetector.onTouchEvent(event)
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)
		// The UI is hidden automatically only while the window has focus.
		uiTimer.setAutoHide(hasFocus)
	}

	override fun startActivity(intent: Intent) {
		// Clearing active here keeps onPowerDisconnected from closing the clock while another
		// screen opened from it is shown.
		active = false
		super.startActivity(intent)
	}

	override fun startActivityForResult(intent: Intent, requestCode: Int) {
		active = false
		super.startActivityForResult(intent, requestCode)
	}

	private fun openPreferences() {
        // Request code 1 is the only code that onActivityResult handles, which triggers
        // refreshAll.
        startActivityForResult(Intent(this, Preferences::class.java), 1)
	}

	/**
	 * Sets the window brightness directly, then updates the overlay alpha without animation.
	 */
	fun setScreenBrightness(screenBrightness: Float, alpha: Int) {
		val params = window.attributes
		params.screenBrightness = screenBrightness
		window.attributes = params
		applyBrightness(alpha)
	}

	private fun updateBrightnessMode(nightMode: Boolean) {
		// Picks the night or day alpha and animates the overlay toward it, then reapplies the
		// window brightness for the same mode.
		applyBrightness((if (nightMode) prefs.alpha else prefs.alphaDay).get(), true)
		applyWindowSettings()
	}

	// Toggles night mode and returns the new state
	private fun toggleNightMode(): Boolean = prefs.nightModeActive.toggle()

	/**
	 * Uses the alpha for the current mode without animation, unlike updateBrightnessMode.
	 */
	private fun refreshDisplay() {
        val alpha = (if (prefs.nightModeActive.get()) prefs.alpha else prefs.alphaDay).get()
		applyBrightness(alpha)

        // The text colour, made opaque, is used for the text, the icons and the FAB.
        val textColor = prefs.textColor.get().opaque
		// The stored size is a percentage, so 150 gives a text scale of 1.5.
		val fontSize = prefs.fontSize.get() / 100f
		displayUpdater.setTextScale(fontSize)
		displayUpdater.setTextColor(textColor)


        findViewById<NextAlarmView>(R.id.alarm_time).compoundDrawables.forEach { image ->
            image?.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
        }




        findViewById<TextView>(R.id.infoBattery).compoundDrawables.forEach { image ->
            image?.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
        }

		fabHandler.applyTheme(textColor)
	}

	/**
	 * The overlay works inversely: brightness 200 gives the dark overlay imageAlpha 55. Values
	 * below 25 are raised to 25, so the overlay never exceeds 230 and the main FAB alpha stays at
	 * least 25/255, about 0.1. Animation runs for 300 ms.
	 */
	private fun applyBrightness(brightness: Int, animate: Boolean = false) {
        val clamped = Math.max(brightness, 25)
		fabHandler.setMainFabAlpha(clamped / 255f)
		if (!animate) {
            findViewById<ImageView>(R.id.alpha).imageAlpha = 255 - clamped
		} else {
			ObjectAnimator.ofInt(findViewById<ImageView>(R.id.alpha), "imageAlpha", 255 - clamped).setDuration(300L).start()
		}
	}

	private fun applyWindowSettings() {
		val win = window
		val params = win.attributes
		// The stored brightness is a percentage, so 40 becomes a window brightness of 0.4.
		params.screenBrightness = (if (prefs.nightModeActive.get()) prefs.brightness else prefs.brightnessDay).get() / 100f
		val manufacturer = Build.MANUFACTURER.toLowerCase()
		// Button backlight is set to full on HTC devices at API 14 or later and turned off on all
		// others.
		params.buttonBrightness = if (manufacturer.contains("htc") && Build.VERSION.SDK_INT >= 14) 1f else 0f
		win.attributes = params

		// Each flag is added or cleared on every call, so turning a preference off takes effect on
		// the next refresh.
		if (prefs.keepScreenOn.get()) {
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		} else {
            win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

		if (prefs.disableLockScreen.get()) {
            win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
		} else {
            win.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
	}

	private fun updateInfoBarVisibility() {
        val view = findViewById<View>(R.id.info_bar)
        view.visibility = if (prefs.showInfoBar.get())
            View.VISIBLE
        else
            View.GONE
    }

	/**
	 * Also runs the one-time timeout migration, which only happens on the start after the version
	 * code changes.
	 */
	private fun showCookieNoticeIfNeeded() {
        // migrateTimeoutPrefs only runs on the start after the version code changes.
        if (VersionTracker.checkVersion(this) == VersionTracker.CHANGED) {
            migrateTimeoutPrefs()
        }

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // The flag is written as soon as the dialog is requested, so the notice is not requested
        // again on later starts, however it is dismissed.
        if (!sharedPref.getBoolean("cookie_compliance_shown", false)) {
            CookieNoticeDialog()
                    .showSafely(supportFragmentManager)
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("cookie_compliance_shown", true).apply()
        }
    }

    /**
     * Does nothing once displayTimeout has a value. Otherwise it keeps the screensaver timeout
     * (default 15) when the screensaver is on, or else the screen timeout (default 5). It writes
     * that as displayTimeout and removes both old keys in one edit.
     */
    protected fun migrateTimeoutPrefs() {
		if (prefs.displayTimeout.isSet()) return
		val timeout = if (prefs.screensaverEnabled.get())
            prefs.screensaverTimeout.getOr(15)
		else
			prefs.screenTimeout.getOr(5)
        prefs.edit()
                .displayTimeout().set(timeout)
                .screensaverTimeout().remove()
                .screenTimeout().remove()
                .apply()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		when (requestCode) {
			1 -> refreshAll()
        }
	}

	/**
	 * Subclasses may override this to refresh their own views as well.
	 */
	protected open fun refreshAll() {
		applyWindowSettings()
		refreshDisplay()
		screensaver.loadPreferences()
		updateInfoBarVisibility()
	}

	fun fadeInUi(): Boolean {
		return uiTimer.fadeInAll()
	}

	/**
	 * A back press first closes the FAB menu if toggleMenu reports it acted; only otherwise does
	 * the activity handle it normally.
	 */
	override fun onBackPressed() {
		if (!fabHandler.toggleMenu()) {
            super.onBackPressed()
        }
    }

	/**
	 * Only the next-alarm view reacts to clicks; it opens the alarm screen.
	 */
	fun onUiClick(v: View) {
		when (v.id) {
			R.id.alarm_time -> AlarmLauncher.openAlarm(this)
		}
	}

	/**
	 * Passed to FabMenuController as its callback. Actions run only when isShown is true, chosen
	 * by the id of the button.
	 */
	fun onFabStateChanged(button: View, isShown: Boolean) {
        // This is called only to bring the UI back and restart its timer; the result is ignored.
        fadeInUi()
        if (isShown) {
			when (button.id) {
				R.id.settings_fab_main -> openPreferences()
				R.id.settings_fab_day_night -> toggleNightMode()
				R.id.settings_fab_brightness -> BrightnessDialog().showSafely(supportFragmentManager)
			}
		}
	}

	private fun observeNextAlarm() {
        // With the system alarm in use, the alarm view also refreshes every 30 seconds;
        // onBackpressureLatest keeps only the newest tick when ticks arrive faster than they are
        // handled. Otherwise it refreshes only when alarmChanges emits. A new observer is set up
        // on each onStart.
        val timeSubscription = asNightclockApplication().alarmRegistrar.alarmChanges
        (if (AppPreferences.getInstance(this).useSystemAlarm.get())
            Observable.merge(timeSubscription, Observable.interval(30L, TimeUnit.SECONDS).onBackpressureLatest())
        else
            timeSubscription).bindActivity(this)
                .subscribe {
                    findViewById<NextAlarmView>(R.id.alarm_time).refresh()
                }
    }

	/**
	 * Asks the user to rate the app and opens the store listing on the positive button.
	 */
	class RateMeDialog : AppCompatDialogFragment(), DialogInterface.OnClickListener {
		override fun onClick(dialog: DialogInterface, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                buildMarketIntent(activity).let(activity::startActivity)
            }
        }

		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity)
                    .setTitle(R.string.rateMe_title)
                    .setMessage(R.string.rateMe_message)
                    .setPositiveButton(R.string.to_market, this)
                    .setNegativeButton(R.string.no_thanks, null)
                    .create()
        }

		override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            // Marking the prompt shown and dropping the start counter once the dialog is created
            // stops showRateMeIfDue from showing it again.
            AppPreferences.getInstance(activity).edit().rateMeShown().set(true).rateMeStarts().remove().apply()
        }

		companion object {

            /**
             * Counts starts until the prompt is shown. A stored 18 becomes 19 and is saved. A
             * stored 19 gives 20, which shows the dialog without saving the count, and only if
             * some app can handle the store intent. If no app can, the count stays at 19 and the
             * check repeats on every start.
             */
            fun showRateMeIfDue(activity: AppCompatActivity) {
                val prefs = AppPreferences.getInstance(activity)

                if (!prefs.rateMeShown.get()) {
                    val starts = prefs.rateMeStarts.get() + 1
                    if (starts >= 20) {
                        if (buildMarketIntent(activity).let { intent ->
                            activity.packageManager.resolveActivity(intent, 0)
                        } != null) {
                            RateMeDialog().show(activity.supportFragmentManager, null)
                        }
                    } else {
                        prefs.rateMeStarts.set(starts)
                    }
                }
            }

            private fun buildMarketIntent(context: Context): Intent {
                val uri = Uri.Builder()
                        .scheme("market")
                        .authority("details")
                        .appendQueryParameter("id", context.packageName)
                        .appendQueryParameter("referrer", "utm_source=nightclock&utm_medium=RateMeDialog")
                        .build()
                return Intent(Intent.ACTION_VIEW, uri)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            }
        }
	}

	/**
	 * Shows the cookie notice; the neutral button opens the details URL in a browser, but only
	 * while the fragment is attached to an activity.
	 */
	class CookieNoticeDialog : AppCompatDialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			return AlertDialog.Builder(activity)
					.setMessage(R.string.cookieCompliance_message)
					.setNeutralButton(R.string.cookieCompliance_detailsLabel) { dialog, which ->
                        activity?.let {
                            this@CookieNoticeDialog.getString(R.string.cookieCompliance_detailsUrl).let { url ->
								it.browse(url)
							}
                        }
                    }
					.setPositiveButton(android.R.string.ok, null)
					.create()
		}
	}

	/**
	 * prefs must be assigned first because later steps read it. FullscreenController,
	 * ClockAnimator and FabMenuController are created before AutoHideController, which takes all
	 * three.
	 */
	override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        prefs = AppPreferences.getInstance(this)
        setContentView(R.layout.main)
        eventReceiver = BatteryReceiver(this)
        clockHandler = ClockDisplay(findViewById(R.id.time), findViewById(R.id.amPm))

		systemUiVisibilityHandler = FullscreenController(this)
		clockHandler.setListener(this)

        displayUpdater.addView(findViewById<TextView>(R.id.infoDate))
        displayUpdater.addView(findViewById<NextAlarmView>(R.id.alarm_time))
        displayUpdater.addView(findViewById<TextView>(R.id.infoBattery))
        // Registering the clock display as a listener lets the text scale and colour set in
        // refreshDisplay reach the time views.
        displayUpdater.addListener(clockHandler)

        findViewById<View>(R.id.alarm_time).setOnClickListener(this)
        asNightclockApplication().alarmRegistrar.reschedule()

        showCookieNoticeIfNeeded()
		fabHandler = FabMenuController(this, this::onFabStateChanged)

		val content = findViewById<ViewGroup>(android.R.id.content)
		screensaver = ClockAnimator(this)
        uiTimer = AutoHideController(this, systemUiVisibilityHandler, ViewFader(content), screensaver, fabHandler)
		gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
			override fun onLongPress(event: MotionEvent) {
                val nightMode = toggleNightMode()
                ToastHelper.showToast(this@ClockActivity, if (nightMode) R.string.fab_mode_night else R.string.fab_mode_day)
            }
		})
		// Double-tap callbacks come to this activity, which maps them to the fullscreen toggle.
		gestureDetector.setOnDoubleTapListener(this)

		eventReceiver.register(this)
		RateMeDialog.showRateMeIfDue(this)

		// Pads the coordinator layout by the system window insets and consumes them, so content is
		// not drawn under the system bars.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById<CoordinatorLayout>(R.id.coordinatorLayout)) { view, insets ->
            view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            insets.consumeSystemWindowInsets()
        }
	}

	override fun onStart() {
        super.onStart()
        // Applies the current mode at once; the subscription then reapplies it whenever the
        // night-mode preference changes.
        updateBrightnessMode(prefs.nightModeActive.get())
        subscription = prefs.nightModeActive.asObservable().subscribe { updateBrightnessMode(it) }
        observeNextAlarm()
        clockHandler.start()
    }

	override fun onResume() {
        super.onResume()
        // Sets active, restarts the auto-hide timer, refreshes the date and starts with all FAB
        // buttons hidden.
        active = true
        uiTimer.reset()
        onTimeChanged()
        fabHandler.hideAll()
    }

	/**
	 * Stops the clock and cancels pending FAB and auto-hide callbacks, then drops the night-mode
	 * subscription made in onStart.
	 */
	override fun onStop() {
        clockHandler.stop()
        fabHandler.cancelPendingCallbacks()
        uiTimer.cancelScheduled()
        subscription.unsubscribe()
        super.onStop()
    }

    override fun onDestroy() {
        active = false
        // Unregisters the battery receiver registered in onCreate.
        eventReceiver.unregister(this)
        super.onDestroy()
    }
}
