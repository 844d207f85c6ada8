/*
 * Draws a single line of text itself, sized from the tight bounds of its glyphs instead of font
 * metrics, so the view hugs the digits. Measuring copies the view's text size and typeface into a
 * private paint, stores the glyph height, and replaces the measured height. Drawing then uses that
 * height to place the baseline.
 */
package com.nordetra.nightclock.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import me.grantland.widget.AutofitTextView

class TimeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : AutofitTextView(context, attrs) {

    private val paint = Paint().apply {
        isAntiAlias = true
    }

    private val textBounds = Rect()
    /**
     * Holds -1 until the first measure, and onDraw relies on measuring having run before it.
     */
    private var textHeight: Int = -1

    init {
        // Turns on autofit and keeps the text on one line.
        super.setSizeToFit()
        super.setLines(1)
    }

    private fun getTextString(): String {
        return text?.toString() ?: ""
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = currentTextColor
        // The superclass drawing is skipped. The baseline sits textHeight below the top padding,
        // so text with nothing below the baseline touches the top padding.
        canvas.drawText(getTextString(), paddingLeft.toFloat(), (paddingTop + textHeight).toFloat(), paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The paint must match the view before its bounds are taken, or the height and the drawing
        // would not agree with the fitted size.
        paint.textSize = textSize
        paint.typeface = typeface

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The width measured by the superclass is kept; only the height is replaced.
        setMeasuredDimension(measuredWidthAndState,
                measureHeight(heightMeasureSpec))
    }

    private fun measureHeight(heightMeasureSpec: Int): Int {
        paint.getTextBounds(getTextString(), 0, getTextString().length, textBounds)
        textHeight = textBounds.height()
        // For example, a glyph height of 100px gives round(105) = 105px plus the top and bottom
        // padding, clamped by the parent's spec.
        return View.resolveSizeAndState(Math.round(textHeight * HEIGHT_SCALING) + paddingTop + paddingBottom,
                heightMeasureSpec, 0)
    }

    companion object {
        /**
         * Adds 5 percent to the glyph height.
         */
        private const val HEIGHT_SCALING = 1.05f
    }

}
