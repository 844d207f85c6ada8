/*
 * Builds a fixed palette of 48 colours and derives one cell size at measure time, which onDraw
 * uses to lay out the grid and a tap uses to find a palette index. A tap goes through setColor and
 * then tells the listener, while a call to setColor from code does not.
 */
package com.nordetra.nightclock.pref

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/**
 * A grid of colour swatches: twelve hues in full, light and dark shades, and a row of greys. The
 * chosen colour is framed; tapping a swatch chooses it and tells the listener.
 */
class ColorPickerView(context: Context) : View(context) {

    interface OnColorChangedListener {
        fun onColorSelected(color: Int)
    }

    /**
     * Index i is column i % 12 and row i / 12, with the hue stepping 30 degrees per column; in the
     * grey row the value falls from 1 at column 0 to 0 at column 11.
     */
    private val colors: IntArray = IntArray(COLUMNS * ROWS) { i ->
        val column = i % COLUMNS
        when (i / COLUMNS) {
            0 -> Color.HSVToColor(floatArrayOf(column * 30f, 1f, 1f))
            1 -> Color.HSVToColor(floatArrayOf(column * 30f, 0.4f, 1f))
            2 -> Color.HSVToColor(floatArrayOf(column * 30f, 1f, 0.6f))
            else -> Color.HSVToColor(floatArrayOf(0f, 0f, 1f - column / (COLUMNS - 1f)))
        }
    }
    private val largestCell = 32 * resources.displayMetrics.density
    /** At most 32 dp, less where the grid is given less width; drawing and touch share it. */
    private var cellSize = largestCell
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var listener: OnColorChangedListener? = null
    private var color = Color.WHITE

    fun setListener(listener: OnColorChangedListener?) {
        this.listener = listener
    }

    fun setColor(color: Int) {
        this.color = color
        invalidate()
    }

    fun getColor(): Int = color

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // E.g. at density 2 the wanted width is 768 px; an at-most width of 600 px gives cells of
        // 50 px, while any larger width keeps 64.
        cellSize = minOf(largestCell, resolveSize((COLUMNS * largestCell).toInt(), widthMeasureSpec) / COLUMNS.toFloat())
        setMeasuredDimension((COLUMNS * cellSize).toInt(), (ROWS * cellSize).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        for (i in colors.indices) {
            val left = i % COLUMNS * cellSize
            val top = i / COLUMNS * cellSize
            paint.style = Paint.Style.FILL
            paint.color = colors[i]
            canvas.drawRect(left + 2, top + 2, left + cellSize - 2, top + cellSize - 2, paint)
            // Only an exact palette colour is framed.
            if (colors[i] == color) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3f
                // The frame contrasts with the swatch: black on light colours, white on dark.
                paint.color = if (Color.luminance(color) > 0.5f) Color.BLACK else Color.WHITE
                canvas.drawRect(left + 4, top + 4, left + cellSize - 4, top + cellSize - 4, paint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val column = (event.x / cellSize).toInt()
            val row = (event.y / cellSize).toInt()
            if (column in 0 until COLUMNS && row in 0 until ROWS) {
                setColor(colors[row * COLUMNS + column])
                listener?.onColorSelected(color)
            }
        }
        // Returning true takes every event, so the ACTION_UP of a tap is delivered here.
        return true
    }

    companion object {
        private const val COLUMNS = 12
        private const val ROWS = 4
    }
}
