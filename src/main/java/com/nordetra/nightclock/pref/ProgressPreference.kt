package com.nordetra.nightclock.pref

import android.content.Context
import android.preference.Preference
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.hide

/**
 * Preference with a progress bar as its widget. Every constructor sets the same widget layout.
 */
class ProgressPreference : Preference {
    private lateinit var progressBar: ProgressBar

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
        // progressBar exists only after binding, so setProgressVisible before onBindView throws.
        // Each rebind hides the bar again.
        progressBar = view.findViewById(R.id.preference_progress) as ProgressBar
        progressBar.hide()
    }

    fun setProgressVisible(visible: Boolean) {
        progressBar.visibility = when (visible) {
            true  -> View.VISIBLE
            false -> View.GONE
        }
    }
}
