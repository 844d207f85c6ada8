/*
 * A toggle button that keeps one label in both states and shows its state only by text colour. The
 * two colours come from XML attributes, and every change of the checked state re-applies the
 * matching colour.
 */
package com.nordetra.nightclock.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView
import android.widget.ToggleButton
import com.nordetra.nightclock.free.R

class RepeatToggle : ToggleButton {

    private var checkedColor: Int = 0
    private var uncheckedColor: Int = 0

    /**
     * Both constructors need a non-null AttributeSet, so the view can only be inflated from a
     * layout.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        readAttributes(attrs, defStyleAttr)
    }

    private fun readAttributes(attrs: AttributeSet, defStyleAttr: Int) {
        context.obtainStyledAttributes(attrs,
                R.styleable.RepeatToggle,
                defStyleAttr,
                0)
                .apply {
                    // Black and white are used when a colour is unset.
                    checkedColor = getColor(R.styleable.RepeatToggle_checkedColor, Color.BLACK)
                    uncheckedColor = getColor(R.styleable.RepeatToggle_uncheckedColor, Color.WHITE)
                }
                .recycle()

        // setChecked can run from the superclass constructor before the colours are read, so the
        // colour is applied again here with the real values.
        updateTextColor(isChecked)
    }

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)
        updateTextColor(checked)
    }

    /**
     * Copying the text into textOn and textOff keeps the same label whether the button is checked
     * or not.
     */
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        textOn = text
        textOff = text
    }

    private fun updateTextColor(checked: Boolean) {
        setTextColor(if (checked) checkedColor else uncheckedColor)
    }
}
