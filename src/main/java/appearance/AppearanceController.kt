package appearance

import android.util.TypedValue
import android.widget.TextView

/**
 * Pushes the clock's text colour and scale to the registered text views and appearances. Each
 * view keeps the text size it had when added, and every scale multiplies that size.
 */
class AppearanceController {
    private val views = ArrayList<Pair<TextView, Float>>()
    private val listeners = ArrayList<ClockAppearance>()

    interface ClockAppearance {
        fun applyColor(color: Int)
        fun applyScale(scale: Float)
    }

    fun addView(view: TextView) {
        views += view to view.textSize
    }

    fun addListener(listener: ClockAppearance) {
        listeners += listener
    }

    fun setTextScale(scale: Float) {
        views.forEach { (view, size) -> view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale) }
        listeners.forEach { it.applyScale(scale) }
    }

    fun setTextColor(color: Int) {
        views.forEach { (view, _) -> view.setTextColor(color) }
        listeners.forEach { it.applyColor(color) }
    }
}
