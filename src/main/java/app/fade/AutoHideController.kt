/*
 * Fades the given views out after an inactivity delay, brings them back on demand, and drives a
 * fullscreen controller that hides the system bars. Every fade-in cancels and reposts the delayed
 * fade-out on a Handler tied to the constructing thread's looper, so each call restarts the timer.
 * A visibility change reported by the fullscreen controller is handled as a fade-in. The visible
 * flag records whether a fade-out has run, so fadeIn is only called after one.
 */
package app.fade

import android.app.Activity
import android.os.Handler
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.ui.FullscreenController

class AutoHideController(activity: Activity, systemUiVisibilityHandler: FullscreenController,
                         vararg fadeables: Fadeable) {
    private val settings = AppPreferences.getInstance(activity)
    private val fadeables = fadeables
    private val uiHandler = systemUiVisibilityHandler
    private val handler = Handler()
    private val delayProvider = settings.displayTimeout
    private var visible = true

    init {
        // A system UI visibility change is treated as user activity, so it restarts the timer and
        // restores faded views.
        uiHandler.onVisibilityChange = { fadeInAll() }
    }

    /**
     * Passing false only cancels pending callbacks and leaves the views as they are.
     */
    fun setAutoHide(start: Boolean) {
        if (start) {
            fadeInAll()
        } else {
            handler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Returns every fadeable to its initial state and restarts the timer, marking the views
     * visible without calling fadeIn.
     */
    fun reset() {
        uiHandler.applyPreference()
        fadeables.forEach { it.reset() }
        scheduleFade()
        visible = true
    }

    /**
     * Returns true only when a fade-out had happened and at least one eligible fadeable reported a
     * change.
     */
    fun fadeInAll(): Boolean {
        scheduleFade()
        uiHandler.applyPreference()
        if (!visible) {
            visible = true
            // Uses `or` rather than `||`, so fadeIn() runs on every fadeable that should fade,
            // even after one reports a change.
            val changed = fadeables.fold(false) { x, y ->
                if (y.shouldFade(settings)) x or y.fadeIn() else x
            }
            return changed
        } else {
            return false
        }
    }

    fun cancelScheduled() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun scheduleFade() {
        handler.removeCallbacksAndMessages(null)
        // The preference is in seconds. A positive value waits at least 2000 ms, e.g. 1 s gives
        // 2000 ms. Zero or less posts lowProfileRunnable after 5000 ms.
        val delay = delayProvider.get() * 1000L
        if (delay > 0) {
            handler.postDelayed(fadeOutRunnable, Math.max(delay, 2000L))
        } else {
            handler.postDelayed(lowProfileRunnable, 5000L)
        }
    }

    private val fadeOutRunnable: Runnable = Runnable { fadeOutAll() }

    private fun fadeOutAll() {
        visible = false
        fadeables.forEach {
            if (it.shouldFade(settings)) {
                it.fadeOut()
            }
        }
        uiHandler.hideAll()
    }

    /**
     * With no timeout set, only the system UI is dimmed; the visible flag and the fadeables stay
     * untouched.
     */
    private val lowProfileRunnable: Runnable = Runnable {
        uiHandler.lowProfile = true
        uiHandler.hideNavigation = true
    }

    interface Fadeable {
        fun shouldFade(prefs: AppPreferences): Boolean = true
        fun fadeIn(): Boolean
        fun fadeOut()
        fun reset() {}
    }

    companion object
}
