/*
 * Runs the clock's screensaver motion. fadeOut fades out the info views, and the alarm view unless
 * it is set to show, then slides the time, AM/PM and optionally alarm views up to the parent's top
 * and bounces them to the bottom and back endlessly. fadeIn cancels the run and animates
 * everything back to rest and full opacity, while reset snaps back without animation. Offsets
 * depend on laid-out positions, so they are measured lazily on the first fadeOut after
 * loadPreferences, which also reads speed and alarm visibility from AppPreferences.
 */
package app.animation

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import app.fade.AutoHideController
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.free.R
import kotlin.math.abs
import kotlin.math.min

class ClockAnimator(private val activity: Activity) : AutoHideController.Fadeable {
    private val metrics: DisplayMetrics = activity.resources.displayMetrics
    /**
     * Views faded during the screensaver; starts with the date and battery info views, skipping
     * any not found.
     */
    private val animatedViews = ArrayList<View>()
    private val timeView: View = activity.findViewById(R.id.time)
    private val amPmView: View = activity.findViewById(R.id.amPm)
    private val alarmView: View = activity.findViewById(R.id.alarm_time)
    /**
     * Cleared by loadPreferences so that a changed alarm setting re-measures the end offset on the
     * next fadeOut.
     */
    private var measured = false
    private var showAlarm = false
    private var animatorSet: AnimatorSet? = null
    private var animationSpeed = 0f
    private var startOffset = 0f
    private var endOffset = 0f

    init {
        IdHelper.ids.forEach {
            addAnimatedView(activity.findViewById(it))
        }

        loadPreferences()
    }

    /**
     * False before the first fadeOut, when no set exists yet.
     */
    private val isAnimating: Boolean get() = animatorSet?.isRunning ?: false

    /**
     * Returns true only if the bounce was running and is now being reversed.
     */
    override fun fadeIn() = cancelAnimation()

    override fun shouldFade(prefs: AppPreferences): Boolean = prefs.screensaverEnabled.get()

    override fun fadeOut() {
        if (!measured) {
            measureOffsets()
        }

        // Keeps a repeated fadeOut from starting a second animator set over a running one.
        if (!isAnimating) {
            startAnimation()
        }
    }

    override fun reset() {
        animatorSet?.cancel()
        timeView.translationY = 0f
        amPmView.translationY = 0f
        alarmView.translationY = 0f
        alarmView.alpha = 1f
        alarmView.visibility = View.VISIBLE
        for (v in animatedViews) {
            // GONE views stay gone; only views hidden by the screensaver are restored.
            if (v.visibility != View.GONE) {
                v.alpha = 1f
                v.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Calculates the duration needed for a view to be transposed by the given ([distance]).
     * @param distance in pixels
     * @return duration in Milliseconds
     */
    private fun durationFor(distance: Float): Long =
        if (animationSpeed <= 0 || distance < 0) {
            // A zero or negative speed, or a negative distance, falls back to 100 ms. Otherwise
            // pixels become dp and are divided by speed in dp per second: 600 px at density 2 and
            // speed 30 gives 600 / 2 / 30 * 1000 = 10000 ms.
            100L
        } else
            (distance / metrics.density / animationSpeed * 1000).toLong()

    private fun showView(view: View) {
        if (view.visibility != View.GONE) {
            // Visibility is restored as the fade starts so the rising alpha can be seen; GONE
            // views are never touched.
            view.animate().alpha(1f).setDuration(500).withStartAction { view.visibility = View.VISIBLE }
        }
    }

    private fun hideView(view: View) {
        if (view.visibility != View.GONE) {
            // Made INVISIBLE only after the fade, keeping its layout space so it can be faded back
            // in place.
            view.animate().alpha(0f).setDuration(500).withEndAction { view.visibility = View.INVISIBLE }
        }
    }

    fun addAnimatedView(view: View?) {
        if (view != null) {
            animatedViews.add(view)
        }
    }

    private fun cancelAnimation(): Boolean {
        if (isAnimating) {
            reverseAnimation()
            return true
        }
        return false
    }

    fun loadPreferences() {
        AppPreferences.getInstance(activity).run {
            animationSpeed = screensaverSpeed.get().toFloat()
            showAlarm = screensaverShowAlarm.get()
        }
        measured = false
    }

    private fun measureOffsets() {
        // Forced visible before measuring, since the end offset may be taken from its position.
        alarmView.visibility = View.VISIBLE
        var topMost = timeView.top
        if (amPmView.visibility == View.VISIBLE) {
            // When AM/PM shows, the higher of the two tops limits how far the group can rise.
            topMost = min(topMost, amPmView.top)
        }
        val parent = timeView.parent as View
        val bottomMost = parent.height
        // Negative, so the topmost view reaches the parent's top: a time view at top 400 gives
        // -400.
        startOffset = -topMost.toFloat()
        // Brings the bottom of the alarm view, or of the time view without the alarm, to the
        // parent's bottom: parent height 1000, top 400, height 200 gives 400.
        endOffset = if (showAlarm) {
            (bottomMost - alarmView.top).toFloat() - alarmView.height
        } else {
            (bottomMost - timeView.top).toFloat() - timeView.height
        }
        measured = true
    }

    private fun startAnimation() {
        // Made visible first because hideView skips GONE views, so the alarm view can still be
        // faded out.
        alarmView.visibility = View.VISIBLE
        for (view in animatedViews) {
            hideView(view)
        }

        if (!showAlarm) {
            hideView(alarmView)
        }

        // Shared by both animators; the alarm view moves with the clock only when it stays shown.
        val updateOffset = { animation: ValueAnimator ->
            val offset = animation.animatedValue as Float
            timeView.translationY = offset
            amPmView.translationY = offset

            if (showAlarm) {
                alarmView.translationY = offset
            }
        }

        val startAnim = ValueAnimator.ofFloat(0f, startOffset).setDuration(durationFor(abs(startOffset)))
        startAnim.addUpdateListener { updateOffset(it) }
        // Covers the whole span from top to bottom: start -400 and end 400 give a distance of 800
        // px.
        val endAnim = ValueAnimator.ofFloat(startOffset, endOffset).setDuration(durationFor(-startOffset + endOffset))
        endAnim.addUpdateListener { updateOffset(it) }
        // Reversing without end bounces between top and bottom, so the set never finishes by
        // itself and must be cancelled.
        endAnim.repeatCount = ValueAnimator.INFINITE
        endAnim.repeatMode = ValueAnimator.REVERSE

        AnimatorSet().apply {
            play(startAnim).before(endAnim)
            start()
            // Kept so that isAnimating and reverseAnimation can reach the running set.
            animatorSet = this
        }
    }

    private fun reverseAnimation() {
        // Reached only through cancelAnimation after isAnimating was true, so the set exists here.
        animatorSet!!.cancel()
        // Cancelling leaves the views where they stopped; these calls slide them back to rest over
        // 500 ms.
        timeView.animate().translationY(0f).setDuration(500)
        amPmView.animate().translationY(0f).setDuration(500)

        // A hidden alarm view fades back in; a shown one moved with the clock and slides back
        // instead.
        if (!showAlarm) {
            showView(alarmView)
        } else {
            alarmView.animate().translationY(0f).setDuration(500)
        }

        for (view in animatedViews) {
            showView(view)
        }
    }

    companion object IdHelper {
        private val ids = intArrayOf(R.id.infoDate, R.id.infoBattery)
    }
}
