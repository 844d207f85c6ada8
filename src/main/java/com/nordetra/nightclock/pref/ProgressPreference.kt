package com.nordetra.nightclock.pref

import android.content.Context
import android.preference.Preference
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import com.nordetra.nightclock.free.R

/**
 * Preference with a progress bar as its widget. Every constructor sets the same widget layout.
 */
class ProgressPreference : Preference {
    private lateinit var progressBar: ProgressBar
    /** Kept here, as the list binds a row more than once, once into a view used only for measuring. */
    private var progressVisible = false

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        widgetLayoutResource = R.layout.preference_progress
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        widgetLayoutResource = R.layout.preference_progress
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        widgetLayoutResource = R.layout.preference_progress
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        // Each bind shows the wanted state.
        progressBar = view.findViewById(R.id.preference_progress)
        progressBar.visibility = when (progressVisible) {
            true  -> View.VISIBLE
            false -> View.GONE
        }
    }

    fun setProgressVisible(visible: Boolean) {
        progressVisible = visible
        // The list binds the row again, so that the bar on screen follows.
        notifyChanged()
    }
}
