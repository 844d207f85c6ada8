/*
 * Compound view that stacks a MinMaxSeekBar above an auto-fitting text indicator, inflated from
 * seekbar_with_indicator. It listens to its own bar. On each progress change it first passes the
 * event to its single registered listener, then redraws the indicator through the current
 * ProgressFormatter. The indicator is also refreshed when a formatter is set and when the view is
 * attached, so the text matches the bar's present value before any change happens.
 */
package com.nordetra.nightclock.seekbar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar

import com.nordetra.nightclock.free.R

import me.grantland.widget.AutofitTextView

class SeekBarWithIndicator(context: Context, set: AttributeSet? = null) : LinearLayout(context, set), MinMaxSeekBar.OnProgressChangedListener {
    private var listener: SeekBarWithIndicator.OnProgressChangedListener? = null
    private var formatter: ProgressFormatter? = null
    val seekbar: MinMaxSeekBar
    val indicator: AutofitTextView

    init {
        orientation = LinearLayout.VERTICAL
        // Padding is given in pixels, not in density-independent units.
        setPadding(6, 6, 6, 6)
        View.inflate(getContext(), R.layout.seekbar_with_indicator, this)
        seekbar = findViewById(R.id.seekbarWidthIndicator_seekbar)
        indicator = findViewById(R.id.seekbarWidthIndicator_text)

        val a = getContext().obtainStyledAttributes(set, R.styleable.SeekbarIndicator)
        seekbar.setMin(a.getInt(R.styleable.SeekbarIndicator_seekbar_min, 0))
        seekbar.setMax(a.getInt(R.styleable.SeekbarIndicator_seekbar_max, 100))
        seekbar.setProgress(a.getInt(R.styleable.SeekbarIndicator_seekbar_progress, 0))
        // Without a format attribute, the indicator text stays untouched until setTextFormat
        // supplies a format.
        formatter = if (a.hasValue(R.styleable.SeekbarIndicator_seekbar_format)) TextFormats.fromView(this, a, R.styleable.SeekbarIndicator_seekbar_format) else null
        a.recycle()

        // Caps the size that AutofitTextView may grow the indicator text to.
        indicator.setMaxTextSize(32.0f)

        seekbar.setOnProgressChangedListener(this)
        seekbar.setDisableListenerOverride(true)
    }

    fun getTextFormat() = formatter

    fun setTextFormat(format: ProgressFormatter?) {
        formatter = format;
        if (formatter != null) {
            indicator.setText(formatter!!.formatProgress(seekbar.getAbsoluteProgress()));
        }
    }

    override fun onAttachedToWindow() {
        super<LinearLayout>.onAttachedToWindow()
        // Redraws the indicator from the bar's current value when the view is attached.
        if (formatter != null) {
            indicator.setText(formatter!!.formatProgress(seekbar.getAbsoluteProgress()));
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // The listener runs before the indicator text is updated.
        if (listener != null) {
            listener!!.onProgressChanged(seekBar, progress, fromUser);
        }
        if (formatter != null) {
            indicator.setText(formatter!!.formatProgress(progress))
        }
    }

    public fun setOnProgressChangedListener(listener: OnProgressChangedListener) {
        // Only one listener is kept, so a new call replaces any earlier one.
        this.listener = listener;
    }

    public interface OnProgressChangedListener {
        fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean);
    }
}
