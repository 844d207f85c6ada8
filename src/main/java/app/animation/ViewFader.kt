/*
 * Fades a single view out over 500 ms and back in, and asks to fade only when the screen is kept
 * on and the screensaver is off; fadeIn always returns true, and reset shows the view at full
 * opacity without animating.
 */
package app.animation

import android.view.View
import app.fade.AutoHideController
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.hide
import com.nordetra.nightclock.show

internal class ViewFader(private val view: View) : AutoHideController.Fadeable {
    override fun shouldFade(prefs: AppPreferences) : Boolean = prefs.keepScreenOn.get() && !prefs.screensaverEnabled.get()

    override fun fadeIn() = true.apply {
        view.alpha = 0f
        view.show()
        view.animate().alpha(1f).setDuration(500)
    }

    override fun fadeOut() {
        view.animate().alpha(0f).withLayer().setDuration(500).withEndAction { view.hide() }
    }

    override fun reset() {
        view.show()
        view.alpha = 1f
    }
}
