/*
 * Runs a floating action button menu in which a main FAB expands into day/night and brightness
 * FABs, each with a text label, and the whole group fades away after a period without interaction.
 * The init block finds the views, hides every label and sub FAB, and wires the clicks. Every
 * interaction goes through resetHideTimer, which reposts hideRunnable on the shared handler. When
 * that runnable fires, fadeContainer animates the container out and finishes with hideAll. The
 * shared visible flag chooses the hide delay and decides whether setMainFabAlpha takes effect at
 * once. As an AutoHideController.Fadeable, an outside controller can drive it through fadeIn and
 * fadeOut.
 */
package com.nordetra.nightclock.widget

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.support.annotation.ColorInt
import android.support.design.widget.FloatingActionButton
import android.view.TouchDelegate
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.TextView
import android.support.v4.util.SimpleArrayMap
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.fadeIn
import com.nordetra.nightclock.fadeOut
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.hide
import com.nordetra.nightclock.isVisible
import com.nordetra.nightclock.show
import com.nordetra.nightclock.tintImage
import app.fade.AutoHideController
import android.support.v4.graphics.ColorUtils
import org.jetbrains.anko.dip
import org.jetbrains.anko.textResource
import app.util.MultiTouchDelegate

class FabMenuController(activity: Activity, clickHandler: (View, Boolean) -> Unit) : AutoHideController.Fadeable {

    companion object {
        /**
         * Keeps hue and saturation and scales the HSV value to 80%, so a colour with value 1.0
         * ends at 0.8.
         */
        private fun darken(color: Int): Int {
            val hsv = floatArrayOf(0f, 0f, 0f)
            Color.colorToHSV(color, hsv)
            hsv[2] *= 0.8f // value component

            return Color.HSVToColor(hsv)
        }

        /**
         * Blends each RGB channel 20% toward white and keeps alpha. For example, red 100 becomes
         * (100 × 0.8 / 255 + 0.2) × 255 ≈ 131.
         */
        private fun lighten(color: Int): Int {

            val percent = 0.2f

            var red = Color.red(color).toFloat()
            var green = Color.green(color).toFloat()
            var blue = Color.blue(color).toFloat()
            val alpha = Color.alpha(color).toFloat()

            red = red * (1 - percent) / 255 + percent
            green = green * (1 - percent) / 255 + percent
            blue = blue * (1 - percent) / 255 + percent

            red *= 255
            green *= 255
            blue *= 255

            return Color.argb(alpha.toInt(), red.toInt(), green.toInt(), blue.toInt())

        }
    }

    private val handler = Handler()

    private val container: View
    private val mainFab: FloatingActionButton
    private val dayNightFab: FloatingActionButton
    private val brightnessFab: FloatingActionButton

    /**
     * Ties each FAB, the main one included, to its label. Every loop in the class walks this map
     * instead of listing the buttons by hand.
     */
    private val labelMap: SimpleArrayMap<FloatingActionButton, TextView>

    /**
     * Read later in expandMenu through get(), so the day/night icon and label follow the current
     * preference value.
     */
    private val nightModeActive = AppPreferences.getInstance(activity).nightModeActive

    private val hideRunnable = Runnable { fadeContainer(false) }

    private var visible = false
    /**
     * Opacity of the main FAB while the menu is collapsed. It also sets the fade-in target used in
     * resetHideTimer and toggleMenu.
     */
    private var alpha = 0.7f

    val clickHandler = clickHandler

    init {
        container = activity.findViewById(R.id.settings_fabs_container)
        mainFab = activity.findViewById(R.id.settings_fab_main)
        dayNightFab = activity.findViewById(R.id.settings_fab_day_night)
        brightnessFab = activity.findViewById(R.id.settings_fab_brightness)

        labelMap = SimpleArrayMap(3)

        labelMap.put(mainFab, activity.findViewById(R.id.settings_fab_main_label))
        labelMap.put(dayNightFab, activity.findViewById(R.id.settings_fab_day_night_label))
        labelMap.put(brightnessFab, activity.findViewById(R.id.settings_fab_brightness_label))

        mainFab.alpha = alpha

        // Used by both sub FABs. It reports the click with true, fades the menu out quickly, and
        // restarts the timer first, so the fade is not cut short by an old pending hide.
        val subFabClick = { view: View? ->
            resetHideTimer()
            clickHandler(view!!, true)
            fadeContainer(true)
        }

        mainFab.setOnClickListener { view ->

            val expand = brightnessFab.visibility != View.VISIBLE
            if (expand) {
                expandMenu()
            } else {
                fadeContainer(true)
            }

            resetHideTimer()
            clickHandler(view!!, !expand)
        }

        for (index in 0..labelMap.size() - 1) {

            val fab = labelMap.keyAt(index)
            val label = labelMap.valueAt(index)

            label.hide()

            // The main FAB stays visible and keeps its own listener. Only its label is hidden
            // here.
            if (fab !== mainFab) {
                fab.setOnClickListener(subFabClick)
                fab.hide()
            }
        }
    }

    /**
     * Restarts the hide timer, which brings the main FAB back. It always reports false.
     */
    override fun fadeIn(): Boolean {
        resetHideTimer()
        return false
    }

    override fun shouldFade(prefs: AppPreferences): Boolean {
        return super.shouldFade(prefs)
    }

    override fun fadeOut() {
        fadeContainer(false)
    }

    override fun reset() {
        super.reset()
    }

    private val isMainFabShown: Boolean
        get() = mainFab.isVisible()

    /**
     * While the menu is open, the main FAB stays at alpha 1 from expandMenu, so the new value is
     * only stored for later.
     */
    fun setMainFabAlpha(newAlpha: Float) {
        if (!visible) {
            mainFab.alpha = newAlpha
        }
        this.alpha = newAlpha
    }

    private fun resetHideTimer() {
        handler.removeCallbacks(hideRunnable)
        // Auto-hide waits 6 s while the menu is open and 3 s while it is collapsed. Removing the
        // old callback first means only one hide is ever pending.
        handler.postDelayed(hideRunnable, if (visible) 6000L else 3000L)
        container.alpha = 1f
        container.show()
        // Brings the main FAB back from alpha 0 to the stored alpha when an earlier hide left it
        // hidden.
        if (!isMainFabShown) {
            mainFab.alpha = 0f
            mainFab.show()
            mainFab.animate().alpha(alpha)
        }
    }

    fun hideAll() {
        for (index in 0..labelMap.size() - 1) {
            labelMap.keyAt(index).hide()
            labelMap.valueAt(index).hide()
        }

        container.hide()
        visible = false
    }

    fun toggleMenu(): Boolean {
        val wasOpen = visible
        // Folding the menu reverses the 60° spin from expandMenu and returns the main FAB to the
        // collapsed alpha. The return value tells the caller whether anything was open.
        if (visible) {
            for (index in 0..labelMap.size() - 1) {
                val fab = labelMap.keyAt(index)
                if (fab !== mainFab) {
                    labelMap.keyAt(index).fadeOut()
                }
                labelMap.valueAt(index).fadeOut()
            }
            mainFab.animate().rotationBy(-60f).alpha(alpha)
        }
        visible = false
        resetHideTimer()
        return wasOpen
    }

    fun applyTheme(@ColorInt color: Int) {
        val tintList = ColorStateList.valueOf(color)
        // The white-versus-black contrast choice decides two things. On a dark colour, icons turn
        // white and the ripple is lightened. On a light colour, icons turn black and the ripple is
        // darkened.
        val light = ColorUtils.calculateContrast(Color.WHITE, color) > ColorUtils.calculateContrast(Color.BLACK, color)
        val rippleColor = if (light) Color.WHITE else Color.BLACK
        val ripple = if (light) lighten(color) else darken(color)

        for (index in 0..labelMap.size() - 1) {
            val fab = labelMap.keyAt(index)
            fab.backgroundTintList = tintList
            fab.rippleColor = ripple
            fab.tintImage(rippleColor)
        }
    }

    fun cancelPendingCallbacks() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun fadeContainer(fast: Boolean) {
        // withLayer draws the fade on a hardware layer. The end action hides every view and resets
        // visible once the fade is done.
        container.animate().alpha(0f).setDuration(if (fast) 200L else 500L).withLayer().withEndAction { hideAll() }
        visible = false
    }

    private fun expandMenu() {
        // The icon and the label show the mode a tap would switch to, not the mode that is
        // currently active.
        dayNightFab.setImageResource(if (nightModeActive.get()) R.drawable.ic_daymode_white_24dp else R.drawable.ic_nightmode_white_24dp)
        labelMap[dayNightFab].textResource = if (nightModeActive.get())
            R.string.fab_mode_switchToDay
        else
            R.string.fab_mode_switchToNight

        // Fades a view in while sliding it down into place
        val fadeInAnimator: (View) -> ViewPropertyAnimator = { v ->
            v.alpha = 0f
            v.show()
            v.translationY = v.context.dip(-8f).toFloat()
            v.animate().alpha(1f).translationY(0f).setDuration(200L)
        }

        // Counts only sub FABs, so each one starts 50 ms after the one before it, in map order.
        var delayIndex = 0
        for (index in 0..labelMap.size() - 1) {
            val fab = labelMap.keyAt(index)
            val label = labelMap.valueAt(index)

            if (fab !== mainFab) {
                fab.scaleX = 0.7f
                fab.scaleY = 0.7f

                val startDelay = delayIndex * 50L
                fadeInAnimator(fab).setStartDelay(startDelay).scaleY(1f).scaleX(1f)
                fadeInAnimator(label).setStartDelay(startDelay)
                delayIndex++
            }
        }

        mainFab.animate().rotationBy(60f).alpha(1f).setDuration(200)
        // Touch delegates need the labels' laid-out positions, so they are built once, after the
        // expand animation, in a post. The null check keeps them from being added again on a later
        // expand.
        labelMap[mainFab].fadeIn().setDuration(200).withEndAction {
            if (container.touchDelegate == null) {
                container.post {
                    setupTouchDelegates()
                }
            }
        }

        visible = true
    }

    /**
     * Makes each label tappable by forwarding touches to its FAB. Each touch area runs from the
     * label's left edge to the FAB's left edge and spans 20 dp above and below the label's
     * vertical centre.
     */
    private fun setupTouchDelegates() {

        val parent = container
        val touchDelegate = MultiTouchDelegate(parent)

        parent.touchDelegate = touchDelegate

        val size = parent.context.dip(20)

        for (index in 0..labelMap.size() - 1) {
            val fab = labelMap.keyAt(index)
            val label = labelMap.valueAt(index)

            val top = label.top
            val bottom = label.bottom
            val centerY = (top + bottom) / 2

            val bounds = Rect()
            bounds.left = label.left
            bounds.right = fab.left
            bounds.top = centerY - size
            bounds.bottom = centerY + size

            touchDelegate.addDelegate(TouchDelegate(bounds, fab))
        }
    }
}
